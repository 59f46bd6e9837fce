/*
 * Starts MainActivity under Robolectric and checks that its Capacitor bridge holds a plug-in
 * registered under the name "Jeu".
 */
package fr.bradara.app;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemarrageTest {

    @Test
    public void leBridgeTientLePluginJeu() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(a.getBridge().getPlugin("Jeu"));
    }
}
