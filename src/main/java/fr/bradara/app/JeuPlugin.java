/*
 * Capacitor plugin with two web-callable methods, both rejecting a missing or non-http(s) address
 * before doing anything. ouvrir passes the address, title, site, script and secret as extras to
 * JeuActivity and starts it for a result. When that activity ends, retourJeu turns its extras into
 * resultat, champs and essais and resolves the saved call. ouvrirDehors hands the address to
 * another application instead.
 */
package fr.bradara.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import androidx.activity.result.ActivityResult;

// Plugin « Jeu » : ouvre le site d'un jeu dans JeuActivity, ou une adresse
// dans une autre application.
@CapacitorPlugin(name = "Jeu")
public class JeuPlugin extends Plugin {

    @ActivityCallback
    private void retourJeu(PluginCall r, ActivityResult res) {
        // Appel perdu : rien à renvoyer.
        if (r == null) {
            return;
        }

        String resultat = "rien";
        int champs = 0;
        int essais = 0;

        // Without RESULT_OK or without data, the caller gets "rien" with 0 fields and 0 tries.
        if (res.getResultCode() == Activity.RESULT_OK
                && res.getData() != null) {
            String recu = res.getData().getStringExtra(JeuActivity.RESULTAT);
            // Only the exact string "participe" is passed on; null or any other value stays
            // "rien".
            if ("participe".equals(recu)) {
                resultat = recu;
            }
            champs = res.getData().getIntExtra(JeuActivity.CHAMPS, 0);
            essais = res.getData().getIntExtra(JeuActivity.ESSAIS, 0);
        }

        JSObject retour = new JSObject();
        retour.put("resultat", resultat);
        retour.put(JeuActivity.CHAMPS, champs);
        retour.put(JeuActivity.ESSAIS, essais);
        r.resolve(retour);
    }

    // N'accepte que les adresses http(s).
    private static boolean adresseWeb(String url) {
        return url != null
            && (url.startsWith("https://") || url.startsWith("http://"));
    }

    @PluginMethod
    public void ouvrir(PluginCall r) {
        String url = r.getString(JeuActivity.URL, null);
        if (!adresseWeb(url)) {
            r.reject("Adresse du jeu invalide");
            return;
        }
        Intent in = new Intent(getContext(), JeuActivity.class)
            .putExtra(JeuActivity.URL, url)
            .putExtra(JeuActivity.TITRE, r.getString(JeuActivity.TITRE, ""))
            .putExtra(JeuActivity.SITE, r.getString(JeuActivity.SITE, ""))
            .putExtra(JeuActivity.SCRIPT, r.getString(JeuActivity.SCRIPT, ""))
            .putExtra(JeuActivity.SECRET, r.getString(JeuActivity.SECRET, ""));
        // The callback is looked up by this string, so it must match the name of the
        // @ActivityCallback method.
        startActivityForResult(r, in, "retourJeu");
    }

    // Ouvre l'adresse dans une autre application (navigateur).
    @PluginMethod
    public void ouvrirDehors(PluginCall r) {
        String url = r.getString(JeuActivity.URL, null);
        if (!adresseWeb(url)) {
            r.reject("Adresse invalide");
            return;
        }
        try {
            // The BROWSABLE category limits the targets to activities that accept links opened
            // from a browser.
            getActivity().startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            r.resolve();
        } catch (ActivityNotFoundException ignore) {
            r.reject("Aucune application pour ouvrir ce lien");
        }
    }
}
