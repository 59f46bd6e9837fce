package fr.bradara.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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

    // Poste l'appel depuis la page du bridge et attend que le fil des plug-ins
    // l'ait traité ; rend l'intent de l'activité lancée, ou null. Le fil
    // attend que le bridge ait fini de recevoir le message (et noté à quel
    // cadre répondre) avant de le traiter.
    static Intent appeler(MainActivity a, Cadre page, String appel) throws InterruptedException {
        Bridge b = a.getBridge();
        CountDownLatch recu = new CountDownLatch(1);
        CountDownLatch traite = new CountDownLatch(1);
        b.execute(() -> {
            try {
                recu.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        SupportLibReflectionUtil.poster(b.getWebView(), "androidBridge", page, appel);
        recu.countDown();
        b.execute(traite::countDown);
        while (!traite.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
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
