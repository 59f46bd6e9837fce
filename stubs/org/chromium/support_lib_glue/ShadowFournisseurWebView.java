// STAND-IN (stubs/) : l'ombre Robolectric de la WebView, réglée pour tout
// l'hôte (robolectric.properties), qui montre à androidx.webkit la glue de
// SupportLibReflectionUtil comme si elle venait du fournisseur de la WebView.
package org.chromium.support_lib_glue;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowFournisseurWebView extends ShadowWebView {

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return WebView.class.getClassLoader();
    }

    // Le paquet du fournisseur : une version assez récente pour les
    // fonctions annoncées (le bridge de Capacitor la vérifie).
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = SupportLibReflectionUtil.class.getPackageName();
        info.versionName = "124.0 (stand-in)";
        return info;
    }
}
