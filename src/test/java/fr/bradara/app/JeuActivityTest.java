/*
 * Drives JeuActivity from the intent the plug-in builds: ouvrir sets it up with URL, title, site,
 * script and secret, then keeps its WebView for later checks. The helpers search the window's view
 * tree by type and text, tap buttons, answer the latest dialog and press back. Each of these then
 * drains the main looper, so dialogs and posted work exist before the next assertion. verifierFin
 * reads the result intent the activity finishes with, checking resultat, champs and essais. The
 * fill tests post page messages through SupportLibReflectionUtil, whose Cadre objects record what
 * the activity sends back to each frame.
 */
package fr.bradara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.chromium.support_lib_glue.SupportLibReflectionUtil.Cadre;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

// JeuActivity telle que le plug-in l'ouvre.
@RunWith(RobolectricTestRunner.class)
public class JeuActivityTest {

    /**
     * Also used by SansFournisseurTest to open the activity on the same address.
     */
    static final String URL = "https://www.exemple.fr/jeu";

    /**
     * Kept so progressionEtRotation can recreate the same activity and read the new instance.
     */
    private ActivityController<JeuActivity> controleur;
    private JeuActivity a;
    private WebView vue;

    /**
     * An empty script makes afficheLeJeu expect the manual-fill label instead of the "Remplir mes
     * infos" button; the fill tests pass a script and the secret "k".
     */
    private void ouvrir(String script, String secret) {
        controleur = Robolectric.buildActivity(JeuActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), JeuActivity.class)
                .putExtra(JeuActivity.URL, URL).putExtra(JeuActivity.TITRE, "Grand jeu")
                .putExtra(JeuActivity.SITE, "www.exemple.fr")
                .putExtra(JeuActivity.SCRIPT, script).putExtra(JeuActivity.SECRET, secret)).setup();
        a = controleur.get();
        // Looked up after setup, so this is the WebView the activity actually placed in its
        // window; it must be looked up again after a recreate.
        vue = trouver(WebView.class, null);
    }

    /**
     * Depth-first search from v that returns the first view of the given type whose text contains
     * texte, or null; a null texte matches on type alone. A non-null texte is only meant for
     * TextView subclasses such as Button, because of the cast.
     */
    static <T extends View> T trouver(View v, Class<T> type, String texte) {
        if (type.isInstance(v) && (texte == null || ((TextView) v).getText().toString().contains(texte))) {
            return type.cast(v);
        }
        // The instanceof test sits in the loop condition, so a leaf view skips the loop and falls
        // through to null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = trouver(((ViewGroup) v).getChildAt(i), type, texte);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private <T extends View> T trouver(Class<T> type, String texte) {
        return trouver(a.getWindow().getDecorView(), type, texte);
    }

    /**
     * If no button carries this text, trouver returns null and the click fails the test with a
     * NullPointerException.
     */
    private void toucher(String texte) {
        trouver(Button.class, texte).performClick();
        // Runs what the click posted to the main looper, such as showing a dialog, before the
        // caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Le dialogue ouvert porte ce titre ; on y touche ce bouton.
    private void repondre(String titre, int bouton) {
        // Only the most recently shown dialog is checked, so each call expects the question the
        // last action raised.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The title is matched as any TextView inside the dialog's window that contains the given
        // text.
        assertNotNull(trouver(d.getWindow().getDecorView(), TextView.class, titre));
        // bouton is one of the DialogInterface.BUTTON_* constants; idling afterwards lets the
        // dismissal and any finish take effect.
        d.getButton(bouton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The -1 defaults make a missing extra fail the count checks instead of passing as zero.
     */
    private void verifierFin(String resultat, int champs, int essais) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals(resultat, r.getStringExtra(JeuActivity.RESULTAT));
        assertEquals(champs, r.getIntExtra(JeuActivity.CHAMPS, -1));
        assertEquals(essais, r.getIntExtra(JeuActivity.ESSAIS, -1));
    }

    /**
     * Goes through the OnBackPressedDispatcher so the activity's registered back callbacks run, as
     * a real back gesture would.
     */
    private void retour() {
        a.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The proxy answers every method with the parsed Uri, which is what getUrl returns; true from
     * the client means the app handled the link itself instead of loading it in the WebView.
     */
    private boolean ouvreLeLien(String url) {
        WebResourceRequest r = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (p, m, args) -> Uri.parse(url));
        return shadowOf(vue).getWebViewClient().shouldOverrideUrlLoading(vue, r);
    }

    @Test
    public void afficheLeJeu() {
        ouvrir("", "");
        assertNotNull(trouver(TextView.class, "Grand jeu"));
        TextView site = trouver(TextView.class, "exemple.fr");
        assertEquals("exemple.fr", site.getText().toString());
        assertNotNull(site.getCompoundDrawablesRelative()[0]);
        assertEquals(URL, shadowOf(vue).getLastLoadedUrl());
        assertNotNull(trouver(Button.class, "J'ai participé"));
        assertNotNull(trouver(TextView.class, "À remplir à la main"));
        assertNull(trouver(Button.class, "Remplir mes infos"));
    }

    @Test
    public void jAiParticipe() {
        ouvrir("", "");
        // The first "no" keeps the activity open; the second tap answered "yes" finishes with
        // participe, 0 fields and 0 attempts.
        toucher("J'ai participé");
        repondre("Participation validée ?", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        toucher("J'ai participé");
        repondre("Participation validée ?", DialogInterface.BUTTON_POSITIVE);
        verifierFin("participe", 0, 0);
    }

    @Test
    public void quitterSansRemplissage() {
        ouvrir("", "");
        // With two history entries, the first back is spent on one WebView goBack; the second
        // finishes with "rien" and no fill.
        shadowOf(vue).pushEntryToHistory(URL);
        shadowOf(vue).pushEntryToHistory(URL + "/regles");
        retour();
        assertEquals(1, shadowOf(vue).getGoBackInvocations());
        assertFalse(a.isFinishing());
        retour();
        verifierFin("rien", 0, 0);
    }

    @Test
    public void quitterApresRemplissage() {
        ouvrir("s()", "k");
        // One tap counts as an attempt even though no frame answered, which is why the result
        // reports 1 attempt.
        toucher("Remplir mes infos");
        retour();
        // After a fill attempt, back asks whether the user took part; the neutral button only
        // closes the dialog. The ImageButton raises the same question, and "no" ends with rien, 0
        // fields, 1 attempt.
        repondre("Avez-vous participé ?", DialogInterface.BUTTON_NEUTRAL);
        assertFalse(a.isFinishing());
        trouver(ImageButton.class, null).performClick();
        repondre("Avez-vous participé ?", DialogInterface.BUTTON_NEGATIVE);
        verifierFin("rien", 0, 1);
    }

    @Test
    public void liens() {
        ouvrir("", "");
        // mailto: and intent: links leave the WebView; both started intents must be browsable with
        // no component and no selector, so the component named in the intent: link is not kept.
        assertTrue(ouvreLeLien("mailto:jeu@exemple.fr"));
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals("mailto:jeu@exemple.fr", mail.getDataString());
        assertTrue(ouvreLeLien("intent://x#Intent;scheme=geo;component=a.b/.C;end"));
        Intent intent = shadowOf(a).getNextStartedActivity();
        for (Intent i : List.of(mail, intent)) {
            assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertNull(i.getComponent());
            assertNull(i.getSelector());
        }
        // A same-site https link stays in the WebView (false) and starts nothing.
        assertFalse(ouvreLeLien("https://www.exemple.fr/regles"));
        assertNull(shadowOf(a).getNextStartedActivity());
        // With checkActivities(true), starting an activity nobody handles fails, so the intent:
        // link falls back to its decoded S.browser_fallback_url, loaded in the WebView.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(ouvreLeLien("intent://x#Intent;scheme=geo;S.browser_fallback_url=https%3A%2F%2Fwww.exemple.fr%2Fcarte;end"));
        assertEquals("https://www.exemple.fr/carte", shadowOf(vue).getLastLoadedUrl());
    }

    @Test
    public void progressionEtRotation() {
        ouvrir("", "");
        ProgressBar barre = trouver(ProgressBar.class, null);
        // The bar follows the chrome client's progress while the page loads and becomes INVISIBLE,
        // not GONE, once it finishes.
        shadowOf(vue).getWebViewClient().onPageStarted(vue, URL, null);
        shadowOf(vue).getWebChromeClient().onProgressChanged(vue, 40);
        assertEquals(View.VISIBLE, barre.getVisibility());
        assertEquals(40, barre.getProgress());
        shadowOf(vue).getWebViewClient().onPageFinished(vue, URL);
        assertEquals(View.INVISIBLE, barre.getVisibility());
        // After recreate, the new WebView must reload the last history entry, the form page, not
        // the starting URL.
        shadowOf(vue).pushEntryToHistory(URL + "/formulaire");
        a = controleur.recreate().get();
        vue = trouver(WebView.class, null);
        assertEquals(URL + "/formulaire", shadowOf(vue).getLastLoadedUrl());
    }

    @Test
    public void remplirMesInfos() {
        ouvrir("remplir()", "k");
        // The engine record shows the document-start script "remplir()" and the "lkCanal" listener
        // both registered for every origin ("*").
        SupportLibReflectionUtil.Vue moteur = SupportLibReflectionUtil.vue(vue);
        assertEquals(List.of("*"), moteur.scripts.get("remplir()"));
        assertEquals(List.of("*"), moteur.canaux.get("lkCanal"));
        // A main frame and a sub-frame of the same origin; each posts "pret" so the activity can
        // later address both.
        Cadre haut = new Cadre("https://www.exemple.fr", true);
        Cadre cadre = new Cadre("https://www.exemple.fr", false);
        SupportLibReflectionUtil.poster(vue, "lkCanal", haut, "pret");
        SupportLibReflectionUtil.poster(vue, "lkCanal", cadre, "pret");
        // Tapping sends "remplir:" plus the secret to every ready frame, here "remplir:k" to each.
        toucher("Remplir mes infos");
        assertEquals(List.of("remplir:k"), haut.recus);
        assertEquals(List.of("remplir:k"), cadre.recus);
        assertNotNull(trouver(TextView.class, "Remplissage…"));
        // The frames' counts add up, 3 + 2 = 5, shown once the 700 ms of looper time has run.
        SupportLibReflectionUtil.poster(vue, "lkCanal", haut, "rempli:3");
        SupportLibReflectionUtil.poster(vue, "lkCanal", cadre, "rempli:2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertNotNull(trouver(TextView.class, "5 champs remplis (en vert)"));
        // A second tap with no replies reports no recognised field, yet the result keeps 5 fields
        // and counts 2 attempts.
        toucher("Remplir mes infos");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertNotNull(trouver(TextView.class, "Aucun champ reconnu sur cette page"));
        retour();
        repondre("Avez-vous participé ?", DialogInterface.BUTTON_POSITIVE);
        verifierFin("participe", 5, 2);
    }

    @Test
    public void messagesDeLaPage() {
        ouvrir("remplir()", "k");
        // The same-origin frame posts "pret" twice but still gets one fill request; the frame from
        // another origin gets none, although the channel accepts every origin.
        Cadre cadre = new Cadre("https://www.exemple.fr", true);
        Cadre pub = new Cadre("https://pub.autre.com", false);
        SupportLibReflectionUtil.poster(vue, "lkCanal", cadre, "pret");
        SupportLibReflectionUtil.poster(vue, "lkCanal", cadre, "pret");
        SupportLibReflectionUtil.poster(vue, "lkCanal", pub, "pret");
        toucher("Remplir mes infos");
        assertEquals(List.of("remplir:k"), cadre.recus);
        assertEquals(List.of(), pub.recus);
        // From a non-number, 500 and -3 the screen expects 200 fields, so neither 500 nor a
        // negative value passes through as is.
        for (String m : List.of("rempli:x", "rempli:500", "rempli:-3")) {
            SupportLibReflectionUtil.poster(vue, "lkCanal", cadre, m);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertNotNull(trouver(TextView.class, "200 champs remplis"));
    }
}
