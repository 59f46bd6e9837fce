/*
 * Calls the Jeu plug-in through MainActivity's bridge the way the page does: appel wraps a method
 * and raw JSON options into a call with a fresh callbackId and hands it to Lanceur.appeler, which
 * returns any started activity's intent. The bridge's replies land in page.recus, where reponse
 * parses the latest and erreur reads its error message. For "ouvrir", a JeuActivity result is fed
 * back with receiveResult, after which the test reads the data the call resolved with.
 */
package fr.bradara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.chromium.support_lib_glue.SupportLibReflectionUtil.Cadre;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Les appels au plug-in « Jeu », postés au bridge de MainActivity comme la page.
@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    private MainActivity a;
    private Cadre page;
    /**
     * Pre-incremented, so callbackIds run "1", "2", … and each call in a test gets its own.
     */
    private int appels;

    @Before
    public void demarrer() {
        a = Robolectric.setupActivity(MainActivity.class);
        // The page frame takes the bridge's app URL as origin and is the main frame, as the app's
        // own page would be.
        page = new Cadre(a.getBridge().getAppUrl(), true);
    }

    private Intent appel(String methode, String options) throws Exception {
        // options is inserted verbatim, so it must already be valid JSON, "{}" for none.
        return Lanceur.appeler(a, page, "{\"callbackId\":\"" + ++appels + "\",\"pluginId\":\"Jeu\",\"methodName\":\""
            + methode + "\",\"options\":" + options + "}");
    }

    // La dernière réponse du bridge à la page.
    private JSONObject reponse() throws Exception {
        // Takes the last reply; a test that expects one when the bridge sent none fails with an
        // index error.
        return new JSONObject(page.recus.get(page.recus.size() - 1));
    }

    private String erreur() throws Exception {
        return reponse().getJSONObject("error").getString("message");
    }

    @Test
    public void ouvrirLanceLeJeuEtRendLaParticipation() throws Exception {
        Intent jeu = appel("ouvrir", "{\"url\":\"https://www.exemple.fr/jeu\",\"titre\":\"Grand jeu\","
            + "\"site\":\"www.exemple.fr\",\"script\":\"s()\",\"secret\":\"k\"}");
        assertEquals(JeuActivity.class.getName(), jeu.getComponent().getClassName());
        assertEquals("https://www.exemple.fr/jeu", jeu.getStringExtra(JeuActivity.URL));
        assertEquals("Grand jeu", jeu.getStringExtra(JeuActivity.TITRE));
        assertEquals("www.exemple.fr", jeu.getStringExtra(JeuActivity.SITE));
        assertEquals("s()", jeu.getStringExtra(JeuActivity.SCRIPT));
        assertEquals("k", jeu.getStringExtra(JeuActivity.SECRET));
        // Plays JeuActivity finishing OK with participe, 5 fields and 2 attempts; the call
        // resolves with exactly these three values.
        shadowOf(a).receiveResult(jeu, Activity.RESULT_OK, new Intent()
            .putExtra(JeuActivity.RESULTAT, "participe").putExtra(JeuActivity.CHAMPS, 5).putExtra(JeuActivity.ESSAIS, 2));
        assertEquals("{\"resultat\":\"participe\",\"champs\":5,\"essais\":2}", reponse().getJSONObject("data").toString());
    }

    @Test
    public void ouvrirRendRienOuRefuseLAdresse() throws Exception {
        // An http address is accepted as well as https.
        String options = "{\"url\":\"http://www.exemple.fr/jeu\"}";
        shadowOf(a).receiveResult(appel("ouvrir", options), Activity.RESULT_OK, new Intent()
            .putExtra(JeuActivity.RESULTAT, "rien").putExtra(JeuActivity.CHAMPS, 0).putExtra(JeuActivity.ESSAIS, 0));
        String rien = "{\"resultat\":\"rien\",\"champs\":0,\"essais\":0}";
        assertEquals(rien, reponse().getJSONObject("data").toString());
        // A cancelled result with no intent still resolves as rien with 0 fields and 0 attempts.
        shadowOf(a).receiveResult(appel("ouvrir", options), Activity.RESULT_CANCELED, null);
        assertEquals(rien, reponse().getJSONObject("data").toString());
        // An ftp address or a missing url starts no activity and rejects the call with the same
        // message.
        assertNull(appel("ouvrir", "{\"url\":\"ftp://x\"}"));
        assertEquals("Adresse du jeu invalide", erreur());
        assertNull(appel("ouvrir", "{}"));
        assertEquals("Adresse du jeu invalide", erreur());
    }

    @Test
    public void ouvrirDehorsLanceLeNavigateur() throws Exception {
        // Resolves with success after starting a browsable ACTION_VIEW intent whose data is the
        // given address.
        Intent vue = appel("ouvrirDehors", "{\"url\":\"https://www.exemple.fr/reglement\"}");
        assertEquals(Intent.ACTION_VIEW, vue.getAction());
        assertTrue(vue.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://www.exemple.fr/reglement", vue.getDataString());
        assertTrue(reponse().getBoolean("success"));
    }

    @Test
    public void ouvrirDehorsRefuse() throws Exception {
        appel("ouvrirDehors", "{\"url\":\"javascript:alert(1)\"}");
        assertEquals("Adresse invalide", erreur());
        // Once unhandled intents fail, a valid https address is rejected because no app can open
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        appel("ouvrirDehors", "{\"url\":\"https://www.exemple.fr/\"}");
        assertEquals("Aucune application pour ouvrir ce lien", erreur());
    }
}
