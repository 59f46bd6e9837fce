// STAND-IN (stubs/) : le fournisseur de la WebView (le moteur du navigateur
// d'un téléphone) n'existe pas sous Robolectric. Cette glue, qu'androidx.webkit
// cherche sous ce nom, annonce WEB_MESSAGE_LISTENER et DOCUMENT_START_SCRIPT,
// garde les écouteurs et les scripts de début de document de chaque WebView,
// et laisse un appelant qui joue la page poster un message depuis un cadre ;
// ce que l'app renvoie au cadre y est noté. Elle ne joue aucune page.
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.chromium.support_lib_boundary.util.Features;

public class SupportLibReflectionUtil {

    static final String[] FONCTIONS = {Features.WEB_MESSAGE_LISTENER, Features.DOCUMENT_START_SCRIPT};

    // Ce que l'app a posé sur une WebView.
    public static final class Vue {
        public final Map<String, List<String>> canaux = new LinkedHashMap<>();  // nom → origines
        public final Map<String, List<String>> scripts = new LinkedHashMap<>(); // script → origines
        final Map<String, InvocationHandler> ecouteurs = new LinkedHashMap<>();
    }

    // Un cadre de la page : son origine, et les messages que l'app lui renvoie.
    public static final class Cadre {
        public final List<String> recus = Collections.synchronizedList(new ArrayList<>());
        final Uri origine;
        final boolean principal;
        private Object pair;
        final InvocationHandler proxy = (p, m, a) -> switch (m.getName()) {
            case "postMessage" -> {
                recus.add((String) a[0]);
                yield null;
            }
            case "getOrCreatePeer" -> pair != null ? pair : (pair = ((Callable<?>) a[0]).call());
            default -> null;
        };

        public Cadre(String origine, boolean principal) {
            this.origine = Uri.parse(origine);
            this.principal = principal;
        }
    }

    private static final Map<WebView, Vue> VUES = new WeakHashMap<>();

    public static Vue vue(WebView v) {
        return VUES.computeIfAbsent(v, k -> new Vue());
    }

    // Le cadre poste « message » sur le canal, si l'app l'écoute pour son origine.
    public static void poster(WebView v, String canal, Cadre cadre, String message) {
        Vue vue = vue(v);
        List<String> origines = vue.canaux.get(canal);
        String origine = cadre.origine.getScheme() + "://" + cadre.origine.getAuthority();
        if (origines == null || !(origines.contains("*") || origines.contains(origine))) {
            return;
        }
        InvocationHandler msg = (p, m, a) -> switch (m.getName()) {
            case "getData" -> message;
            case "getPorts" -> new InvocationHandler[0];
            case "getSupportedFeatures" -> new String[0];
            default -> null;
        };
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, vue.ecouteurs.get(canal))
            .onPostMessage(v, msg, cadre.origine, cadre.principal, cadre.proxy);
    }

    // Appelée par androidx.webkit (WebViewGlueCommunicator).
    public static InvocationHandler createWebViewProviderFactory() {
        return (p, m, a) -> switch (m.getName()) {
            case "getSupportedFeatures" -> FONCTIONS;
            case "createWebView" -> fournisseur(vue((WebView) a[0]));
            default -> null;
        };
    }

    private static InvocationHandler fournisseur(Vue vue) {
        return (p, m, a) -> switch (m.getName()) {
            case "addWebMessageListener" -> {
                vue.canaux.put((String) a[0], Arrays.asList((String[]) a[1]));
                vue.ecouteurs.put((String) a[0], (InvocationHandler) a[2]);
                yield null;
            }
            case "removeWebMessageListener" -> {
                vue.canaux.remove(a[0]);
                vue.ecouteurs.remove(a[0]);
                yield null;
            }
            case "addDocumentStartJavaScript" -> {
                vue.scripts.put((String) a[0], Arrays.asList((String[]) a[1]));
                // ScriptHandler : remove()
                yield (InvocationHandler) (p2, m2, a2) -> {
                    vue.scripts.remove(a[0]);
                    return null;
                };
            }
            default -> null;
        };
    }
}
