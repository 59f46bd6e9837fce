package fr.bradara.app;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.SystemBarStyle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

// Activité qui affiche le site du jeu dans une WebView et peut y remplir
// les champs de l'inscription : l'app envoie « remplir:<secret> » aux cadres
// du site du jeu qui se sont annoncés (« pret »), et le script injecté
// répond « rempli:n ».
// Elle renvoie le résultat (« participe » ou « rien »), le nombre de champs
// remplis et le nombre d'essais.
public class JeuActivity extends AppCompatActivity {

    public static final String URL = "url";
    public static final String TITRE = "titre";
    public static final String SITE = "site";
    public static final String SCRIPT = "script";
    public static final String SECRET = "secret";
    public static final String RESULTAT = "resultat"; // "participe" ou "rien"
    public static final String CHAMPS = "champs";     // champs remplis
    public static final String ESSAIS = "essais";     // combien de fois remplis

    private final List<JavaScriptReplyProxy> cadres = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private String secret = "";
    // Champs remplis, cumulés sur tous les cadres, pour le dernier remplissage.
    private int remplis = 0;
    // Vrai dès que la grille est remplie une fois : on demande alors en
    // quittant si l'on a participé ; faux, on quitte sans question.
    private boolean remplirUtilise = false;
    // Le meilleur résultat d'un remplissage, gardé quand un nouvel essai
    // remet le compteur à zéro.
    private int meilleur = 0;
    // Nombre de remplissages demandés.
    private int essais = 0;

    private LinearLayout pastille;
    private ImageView pastilleIcone;
    private TextView etat;
    private ProgressBar barre;
    private WebView vue;

    private static final int PAPIER = 0xFFFBF4E6;
    private static final int ENCRE = 0xFF10243A;

    // Palette
    private static final int MENTHE_TRES_FONCE = 0xFF07524A;
    private static final int MENTHE_FONCE = 0xFF0B6E64;
    private static final int MENTHE_CLAIR = 0xFFDFF6F1;
    private static final int SOLEIL = 0xFFFFC145;
    private static final int SOLEIL_CLAIR = 0xFFFFF1CC;
    private static final int TOMATE = 0xFFFF5A3C;
    private static final int TOMATE_FONCE = 0xFFC63C22;
    private static final int LIGNE = 0xFFE6DBC4;
    private static final int CARTON = 0xFFF3E6C9;
    private static final int DOUX = 0xFF5A6372;
    private static final int BRUN = 0xFF7A5200;

    private GradientDrawable fond(int couleur, float rayon) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(couleur);
        g.setCornerRadius(dp(rayon));
        return g;
    }

    // Bouton d'action en « relief » : le fond de dessous (plus sombre)
    // dépasse de quelques pixels en bas.
    private Button bouton(String libelle, int face, int volet, int encre, int icone) {
        Button b = new Button(this);
        b.setText(libelle);
        b.setAllCaps(false);
        b.setTextColor(encre);
        b.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f);
        b.setLetterSpacing(0f);
        Drawable[] couches = new Drawable[] {
            fond(volet, 14),
            fond(face, 14)
        };
        LayerDrawable relief = new LayerDrawable(couches);
        relief.setLayerInset(1, 0, 0, 0, dp(3));
        b.setBackground(new RippleDrawable(
            ColorStateList.valueOf(0x33FFFFFF), relief, fond(0xFF000000, 14)));
        b.setStateListAnimator(null); // le faux volume gère déjà l'enfoncement
        b.setMinHeight(dp(56));
        b.setMinimumHeight(dp(56));
        b.setMaxLines(1);
        // Sur les écrans étroits (2 boutons côte à côte), le libellé s'adapte
        // au lieu de se couper net.
        b.setAutoSizeTextTypeUniformWithConfiguration(11, 16, 1, TypedValue.COMPLEX_UNIT_SP);
        // En bas, la place du volet
        b.setPadding(dp(14), 0, dp(14), dp(3));
        // L'icône est posée en tête du libellé par un ImageSpan
        if (icone != 0) {
            Drawable d = getDrawable(icone);
            if (d != null) {
                d = d.mutate();
                d.setTint(encre);
                d.setBounds(0, 0, dp(20), dp(20));
                SpannableString s = new SpannableString("  " + libelle);
                int align = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    ? ImageSpan.ALIGN_CENTER : ImageSpan.ALIGN_BASELINE;
                s.setSpan(new ImageSpan(d, align), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                b.setText(s);
                b.setGravity(Gravity.CENTER);
            }
        }
        return b;
    }

    // --- Pastille d'état ----------------------------------------------------

    // Trois aspects : 0 = attente, 1 = bon, 2 = à vérifier.
    private void etatPastille(String texte, int bon) {
        etat.setText(texte);
        int fond = (bon == 1) ? MENTHE_CLAIR : (bon == 2) ? SOLEIL_CLAIR : CARTON;
        int encre = (bon == 1) ? MENTHE_TRES_FONCE : (bon == 2) ? BRUN : ENCRE;
        int icone = (bon == 1) ? MENTHE_FONCE : (bon == 2) ? BRUN : DOUX;
        pastille.setBackground(fond(fond, 14));
        etat.setTextColor(encre);
        pastilleIcone.setImageResource((bon == 1) ? R.drawable.ic_coche : R.drawable.ic_info);
        pastilleIcone.setColorFilter(icone);
    }

    // --- Déroulement --------------------------------------------------------

    private void onRemplirClick(View v) {
        remplir();
    }

    private void onConfirmerClick(View v) {
        confirmerParticipation();
    }

    private AlertDialog.Builder dialogue() {
        return new AlertDialog.Builder(this, R.style.AppTheme_Dialogue);
    }

    private void onQuitterClick(View v) {
        quitter();
    }

    // Demande confirmation avant de noter la participation.
    private void confirmerParticipation() {
        AlertDialog.Builder d = dialogue();
        d.setTitle("Participation validée ?");
        d.setMessage("Vous avez bien envoyé le formulaire du jeu (message de confirmation du site, par exemple) ?");
        d.setPositiveButton("Oui, c'est fait", this::onConfirmerParticipe);
        d.setNegativeButton("Pas encore", null);
        d.create().show();
    }

    private void terminer(String resultat) {
        setResult(RESULT_OK, new Intent()
            .putExtra(RESULTAT, resultat)
            .putExtra(CHAMPS, Math.max(meilleur, remplis))
            .putExtra(ESSAIS, essais));
        finish();
    }

    // Sans remplissage, on quitte sans question ; sinon on demande si l'on
    // a participé.
    private void quitter() {
        if (!remplirUtilise) {
            terminer("rien");
            return;
        }
        AlertDialog.Builder d = dialogue();
        d.setTitle("Avez-vous participé ?");
        d.setMessage("Si vous avez validé le formulaire, on le note dans votre carnet.");
        d.setPositiveButton("Oui, noter", this::onQuitterParticipe);
        d.setNegativeButton("Non", this::onQuitterRien);
        d.setNeutralButton("Rester", null);
        d.create().show();
    }

    // --- Remplissage --------------------------------------------------------

    private void remplir() {
        remplirUtilise = true;
        essais++;
        remplis = 0;
        // Demande à chaque cadre prêt de remplir ses champs
        ArrayList<JavaScriptReplyProxy> copie = new ArrayList<>(cadres);
        for (JavaScriptReplyProxy c : copie) {
            try {
                c.postMessage("remplir:" + secret);
            } catch (Exception ignore) {}
        }
        etatPastille("Remplissage…", 0);
        // Laisse le temps aux réponses d'arriver avant d'afficher le bilan.
        main.postDelayed(this::afficherResultatRemplir, 700);
    }

    private void afficherResultatRemplir() {
        meilleur = Math.max(meilleur, remplis);
        if (remplis > 0) {
            etatPastille(remplis + (remplis > 1 ? " champs remplis" : " champ rempli") +
                " (en vert). Vérifiez, cochez « je ne suis pas un robot » et le règlement s'il le faut, " +
                "puis validez sur la page.", 1);
        } else {
            etatPastille("Aucun champ reconnu sur cette page. Si le formulaire n'est pas encore affiché, " +
                "ouvrez-le puis touchez à nouveau « Remplir mes infos ».", 2);
        }
    }

    // --- Messages de la page ------------------------------------------------

    private void handleWebMessage(
        WebView v, WebMessageCompat m, Uri uri, boolean isMain, JavaScriptReplyProxy cadre) {
        String d = m.getData();
        if (d == null) {
            return;
        }

        if (d.equals("pret")) {
            // Seuls les cadres du site du jeu recevront le secret.
            if (!cadres.contains(cadre)
                && Uri.parse(getIntent().getStringExtra(URL)).getHost().equalsIgnoreCase(uri.getHost())) {
                cadres.add(cadre);
            }
        } else if (d.startsWith("rempli:")) {
            try {
                // Valeur bornée entre 0 et 200
                remplis += Math.max(0, Math.min(200, Integer.parseInt(d.substring(7))));
            } catch (NumberFormatException ignore) {
            }
        }
    }

    // --- Retour matériel, sortie, erreurs -----------------------------------

    // Ouvre hors de la WebView un lien qui n'est pas du web.
    private void ouvrirAilleurs(String url) {
        // Un lien intent: est résolu en Intent ; les autres schémas
        // s'ouvrent en ACTION_VIEW.
        try {
            Intent intent;
            if (url.startsWith("intent:")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            startActivity(intent);
        } catch (ActivityNotFoundException | URISyntaxException ignore) {
            // À défaut, un intent: peut proposer une adresse de secours à
            // charger dans la WebView.
            if (url.startsWith("intent:")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    String secours = intent.getStringExtra("browser_fallback_url");
                    if (secours != null && secours.startsWith("http")) {
                        vue.loadUrl(secours);
                    }
                } catch (Exception ignore2) {
                }
            }
        }
    }

    private void onQuitterRien(DialogInterface d, int which) {
        terminer("rien");
    }

    private void onQuitterParticipe(DialogInterface d, int which) {
        terminer("participe");
    }

    private void onConfirmerParticipe(DialogInterface d, int which) {
        terminer("participe");
    }

    // Conversion dp → pixels
    private int dp(float valeur) {
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, valeur, getResources().getDisplayMetrics()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Affichage bord à bord
        EdgeToEdge.enable(this,
            SystemBarStyle.dark(0),
            SystemBarStyle.light(0, 0)
        );

        Intent intent = getIntent();
        String site = intent.getStringExtra(URL);
        String titre = intent.getStringExtra(TITRE);
        String hote = intent.getStringExtra(SITE);
        String script = intent.getStringExtra(SCRIPT);
        secret = (intent.getStringExtra(SECRET) == null) ? "" : intent.getStringExtra(SECRET);

        // Pas de XML ici, juste du code
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(PAPIER);

        // Barre d'action faite à la main
        LinearLayout entete = new LinearLayout(this);
        entete.setOrientation(LinearLayout.HORIZONTAL);
        entete.setGravity(Gravity.CENTER_VERTICAL);
        entete.setBackgroundColor(ENCRE);

        ImageButton retour = new ImageButton(this);
        retour.setImageResource(R.drawable.ic_retour);
        retour.setBackground(new RippleDrawable(
            ColorStateList.valueOf(0x33FFFFFF), null, fond(0xFF000000, 24)));
        retour.setContentDescription("Retour à la liste des jeux");
        retour.setOnClickListener(this::onQuitterClick);
        LinearLayout.LayoutParams pRetour = new LinearLayout.LayoutParams(dp(48), dp(48));
        pRetour.setMarginStart(dp(4));
        pRetour.setMarginEnd(dp(4));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(0, dp(8), dp(16), dp(9));
        TextView titreBarre = new TextView(this);
        titreBarre.setText(titre);
        titreBarre.setTextColor(0xFFFFFFFF);
        titreBarre.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titreBarre.setTypeface(Typeface.create("serif", Typeface.BOLD));
        titreBarre.setSingleLine(true);
        titreBarre.setEllipsize(TextUtils.TruncateAt.END);
        TextView titreSite = new TextView(this);
        titreSite.setText((hote != null) ? hote.replaceFirst("^www\\.", "") : ""); // On enlève le www. de l'adresse de la barre
        titreSite.setTextColor(0xB3FFFFFF);
        titreSite.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        titreSite.setSingleLine(true);
        titreSite.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        // Petit cadenas si l'adresse du jeu est en https.
        if (site != null && site.startsWith("https://")) {
            Drawable cadenas = getDrawable(R.drawable.ic_cadenas);
            if (cadenas != null) {
                cadenas.setBounds(0, 0, dp(12), dp(12));
                titreSite.setCompoundDrawablesRelative(cadenas, null, null, null);
                titreSite.setCompoundDrawablePadding(dp(4));
            }
        }
        col.addView(titreBarre);
        col.addView(titreSite);

        entete.addView(retour, pRetour);
        entete.addView(col, new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        page.addView(entete);

        // Fin trait de progression
        barre = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        barre.setMax(100);
        barre.setProgressTintList(ColorStateList.valueOf(SOLEIL));
        barre.setProgressBackgroundTintList(ColorStateList.valueOf(ENCRE));
        page.addView(barre, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(3)));

        vue = new WebView(this);
        page.addView(vue, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // Le carnet, en bas : papier, ombre, seulement les coins du haut arrondis.
        LinearLayout carnet = new LinearLayout(this);
        carnet.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable coins = new GradientDrawable();
        coins.setColor(PAPIER);
        coins.setCornerRadii(new float[] {
            dp(22), dp(22), dp(22), dp(22), 0, 0, 0, 0
        });
        carnet.setBackground(coins);
        carnet.setElevation(dp(12));
        carnet.setPadding(dp(16), dp(14), dp(16), dp(14));

        pastille = new LinearLayout(this);
        pastille.setOrientation(LinearLayout.HORIZONTAL);
        pastille.setGravity(Gravity.CENTER_VERTICAL);
        pastille.setPadding(dp(12), dp(10), dp(12), dp(10));
        pastilleIcone = new ImageView(this);
        LinearLayout.LayoutParams pIcone = new LinearLayout.LayoutParams(dp(18), dp(18));
        pIcone.setMarginEnd(dp(10));
        pastille.addView(pastilleIcone, pIcone);
        etat = new TextView(this);
        etat.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        etat.setLineSpacing(0, 1.15f);
        pastille.addView(etat, new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams pCarte = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        pCarte.bottomMargin = dp(12);
        carnet.addView(pastille, pCarte);

        LinearLayout boutons = new LinearLayout(this);
        boutons.setOrientation(LinearLayout.HORIZONTAL);
        // Le bouton « remplir » ne se montre que si le script et le secret
        // existent et que la WebView sait recevoir les messages de la page
        boolean remplissable = script != null && !script.isEmpty()
            && !secret.isEmpty()
            && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
            // Script injecté au début du document
            && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
        if (remplissable) {
            Button btnRemplir = bouton("Remplir mes infos", MENTHE_FONCE, MENTHE_TRES_FONCE, 0xFFFFFFFF, R.drawable.ic_baguette);
            btnRemplir.setOnClickListener(this::onRemplirClick);
            LinearLayout.LayoutParams pRemplir = new LinearLayout.LayoutParams(
                0, dp(56), 1f);
            pRemplir.setMarginEnd(dp(10));
            boutons.addView(btnRemplir, pRemplir);
            etatPastille("Affichez le formulaire du jeu, puis touchez « Remplir mes infos ».", 0);
        } else {
            String raison = (script != null && !script.isEmpty()) ? "Remplissage indisponible sur ce téléphone : remplissez le formulaire, cochez la case et validez."
                    : "À remplir à la main. Validez votre participation sur la page, puis touchez « J'ai participé ».";
            etatPastille(raison, 0);
        }

        Button btnParticipe = bouton("J'ai participé", TOMATE, TOMATE_FONCE, ENCRE, R.drawable.ic_coche);
        btnParticipe.setOnClickListener(this::onConfirmerClick);
        boutons.addView(btnParticipe, new LinearLayout.LayoutParams(
            0, dp(56), 1f));
        carnet.addView(boutons);
        page.addView(carnet);

        // Bord à bord : les encarts système décalent la barre du haut et le carnet
        int margeHaut = dp(14);
        int margeBas = dp(14);

        ViewCompat.setOnApplyWindowInsetsListener(page, (v, insets) -> {
            // Barres système, encoche et clavier
            Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
            v.setPadding(i.left, 0, i.right, 0);
            entete.setPadding(0, i.top, 0, 0);
            // Le carnet remonte d'autant que le clavier montre son nez (0 le reste du temps)
            carnet.setPadding(dp(16), margeHaut, dp(16), margeBas + i.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        setContentView(page);

        // Réglages de la WebView
        WebSettings reglages = vue.getSettings();
        reglages.setJavaScriptEnabled(true); // indispensable aux sites, mais aussi pour le remplissage du formulaire
        reglages.setDomStorageEnabled(true);
        reglages.setAllowFileAccess(false);
        reglages.setAllowContentAccess(false);
        reglages.setSupportMultipleWindows(false);
        reglages.setMediaPlaybackRequiresUserGesture(true);
        reglages.setLoadWithOverviewMode(true);
        reglages.setUseWideViewPort(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(vue, true);

        vue.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView v, String url, Bitmap favicon) {
                barre.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                barre.setVisibility(View.INVISIBLE);
            }

            // Ce qui n'est pas du web s'ouvre hors de la WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                String schema = u.getScheme() == null
                    ? "" : u.getScheme().toLowerCase();

                if (!schema.equals("https") && !schema.equals("http")) {
                    ouvrirAilleurs(u.toString());
                    return true;
                }
                return false;
            }
        });

        vue.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView v, int pourcent) {
                barre.setProgress(pourcent);
            }
        });

        // Canal lkCanal : la page y envoie « pret » et « rempli:n »
        // (voir handleWebMessage).
        if (remplissable) {
            WebViewCompat.addWebMessageListener(vue, "lkCanal", Collections.singleton("*"), this::handleWebMessage);
            // Script injecté au début de chaque document
            WebViewCompat.addDocumentStartJavaScript(vue, script, Collections.singleton("*"));
        }

        getOnBackPressedDispatcher().addCallback(this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (vue.canGoBack()) {
                        vue.goBack();
                    } else {
                        quitter();
                    }
                }
            });

        if (savedInstanceState != null) {
            vue.restoreState(savedInstanceState);
        } else {
            vue.loadUrl(site);
        }
    }

    // Supprime les messages en attente, puis arrête et détruit la WebView
    @Override
    public void onDestroy() {
        main.removeCallbacksAndMessages(null);
        if (vue != null) {
            vue.stopLoading();
            vue.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        vue.saveState(outState);
    }
}
