package fr.bradara.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.chromium.support_lib_glue.SupportLibReflectionUtil.Cadre;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Lance l'app sous Robolectric (voir le README) : MainActivity, les plug-ins
// de son bridge, puis l'appel de plug-in donné par -Dappel='{…}', posté au
// bridge comme la page le poste.
@RunWith(RobolectricTestRunner.class)
public class Lanceur {

    // Poste l'appel depuis la page du bridge et attend sa réponse ou
    // l'activité qu'il lance ; rend l'intent de celle-ci, ou null.
    static Intent appeler(MainActivity a, Cadre page, String appel) throws InterruptedException {
        Bridge b = a.getBridge();
        int avant = page.recus.size();
        SupportLibReflectionUtil.poster(b.getWebView(), "androidBridge", page, appel);
        Intent lancee = null;
        // Une activité lancée : la réponse suit ou non, on l'attend peu.
        for (int i = 0; i < 500 && page.recus.size() == avant; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            if (lancee == null && (lancee = shadowOf(a).getNextStartedActivity()) != null) {
                i = 480;
            }
        }
        return lancee;
    }

    @Test
    public void lancer() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("Plug-ins : " + ((Map<?, ?>) plugins.get(a.getBridge())).keySet());
        String appel = System.getProperty("appel");
        if (appel != null) {
            Cadre page = new Cadre(a.getBridge().getAppUrl(), true);
            Intent lancee = appeler(a, page, appel);
            System.out.println("Réponse à la page : " + page.recus);
            System.out.println("Activité lancée : " + (lancee == null ? "aucune" : lancee.toUri(0)));
        }
    }
}
