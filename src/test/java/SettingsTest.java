/*
 * Starts a separate game, sets sound off and vibration on from the main menu, restarts, and checks
 * that both flags and their menu labels are kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void soundAndVibrationTogglesAreKeptAfterRestart() throws Exception {
        GameHost host = GameHost.start();
        Game game = host.game;
        host.choose(game.texts[2][1]);
        assertFalse(game.soundOn);
        host.choose(game.texts[3][0]);
        assertTrue(game.vibOn);
        host.restart();
        game = host.game;
        assertFalse(game.soundOn);
        assertTrue(game.vibOn);
        // Each toggle's menu item now shows the other label of its pair.
        assertEquals(game.texts[2][0], host.menuLabels()[2]);
        assertEquals(game.texts[3][1], host.menuLabels()[3]);
    }
}
