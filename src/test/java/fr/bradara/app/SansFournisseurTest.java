/*
 * Opens JeuActivity on a WebView without the message and document-start features; even with a
 * script and secret, the screen must say filling is unavailable and offer no fill button.
 */
package fr.bradara.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

// Une WebView sans fournisseur (l'ombre de Robolectric seule) ; un bac à
// sable à part (instrumentedPackages), car androidx.webkit garde en mémoire
// les fonctions du fournisseur.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebView.class, instrumentedPackages = "androidx.webkit")
public class SansFournisseurTest {

    @Test
    public void remplissageIndisponible() {
        // No TITRE or SITE extras are given, so the activity must also start without them.
        JeuActivity a = Robolectric.buildActivity(JeuActivity.class, new Intent(RuntimeEnvironment.getApplication(), JeuActivity.class)
                .putExtra(JeuActivity.URL, JeuActivityTest.URL).putExtra(JeuActivity.SCRIPT, "remplir()")
                .putExtra(JeuActivity.SECRET, "k")).setup().get();
        assertNotNull(JeuActivityTest.trouver(a.getWindow().getDecorView(), TextView.class, "Remplissage indisponible"));
        assertNull(JeuActivityTest.trouver(a.getWindow().getDecorView(), Button.class, "Remplir mes infos"));
    }
}
