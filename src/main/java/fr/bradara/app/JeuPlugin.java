package fr.bradara.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import unnamed.o1;
import unnamed.of;
import unnamed.yk;
import unnamed.zk;

// Plugin « Jeu » : ouvre le site d'un jeu dans JeuActivity, ou une adresse
// dans une autre application.
@CapacitorPlugin(name = "Jeu")
public class JeuPlugin extends yk {

    @ActivityCallback
    private void retourJeu(zk r, o1 res) {
        // Appel perdu : rien à renvoyer.
        if (r == null) {
            return;
        }

        String resultat = "rien";
        int champs = 0;
        int essais = 0;

        if (res.a == Activity.RESULT_OK
                && res.b != null) {
            String r2 = res.b.getStringExtra(JeuActivity.RESULTAT);
            if ("participe".equals(r2)) {
                resultat = r2;
            }
            champs = res.b.getIntExtra(JeuActivity.CHAMPS, 0);
            essais = res.b.getIntExtra(JeuActivity.ESSAIS, 0);
        }

        of retour = new of();
        retour.i("resultat", resultat);
        retour.g(JeuActivity.CHAMPS, champs);
        retour.g(JeuActivity.ESSAIS, essais);
        r.i(retour);
    }

    // N'accepte que les adresses http(s).
    private static boolean adresseWeb(String url) {
        return url != null
            && (url.startsWith("https://") || url.startsWith("http://"));
    }

    @PluginMethod
    public void ouvrir(zk r) {
        String url = r.f(JeuActivity.URL, null);
        if (!adresseWeb(url)) {
            r.g("Adresse du jeu invalide", null, null);
            return;
        }
        Intent in = new Intent(getContext(), JeuActivity.class)
            .putExtra(JeuActivity.URL, url)
            .putExtra(JeuActivity.TITRE, r.f(JeuActivity.TITRE, ""))
            .putExtra(JeuActivity.SITE, r.f(JeuActivity.SITE, ""))
            .putExtra(JeuActivity.SCRIPT, r.f(JeuActivity.SCRIPT, ""))
            .putExtra(JeuActivity.SECRET, r.f(JeuActivity.SECRET, ""));
        startActivityForResult(r, in, "retourJeu");
    }

    // Ouvre l'adresse dans une autre application (navigateur).
    @PluginMethod
    public void ouvrirDehors(zk r) {
        String url = r.f(JeuActivity.URL, null);
        if (!adresseWeb(url)) {
            r.g("Adresse invalide", null, null);
            return;
        }
        try {
            getActivity().startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            r.h();
        } catch (ActivityNotFoundException ignore) {
            r.g("Aucune application pour ouvrir ce lien", null, null);
        }
    }
}
