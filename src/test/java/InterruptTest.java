/*
 * Starts a match from the main menu and hides the canvas behind an empty Form. It then checks that
 * play stops at the pause menu and that the canvas repaints when it is shown again.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class InterruptTest {

    @Test
    public void hidingTheCanvasPausesTheMatchAndShowingItRedraws() throws Exception {
        final GameHost host = GameHost.start();
        final Game game = host.game;
        host.choose(game.texts[0][0]);
        host.atState(40);
        host.press(GameHost.FIRE);
        host.atMenu(11, 7);
        host.choose(game.texts[27][0]);
        host.atState(45);
        host.press(GameHost.FIRE);
        host.atState(41);
        host.press(GameHost.FIRE);
        host.atState(20);
        // Something else takes the screen, as a call does.
        Display.getDisplay(game).setCurrent(new Form(""));
        host.atMenu(25, 1);
        host.ticks(2);
        // Magenta over the buffer lets the wait below see a repaint at (88, 110).
        Game.canvas.fill(0xFF00FF);
        Display.getDisplay(game).setCurrent(Game.canvas);
        GameHost.waitFor("the screen redrawn", () -> {
            int[] pixel = new int[1];
            Game.canvas.buffer.getRGB(pixel, 0, 1, 88, 110, 1, 1);
            return (pixel[0] & 0xFFFFFF) != 0xFF00FF;
        });
        // After repainting, the game still waits on the pause menu, and its item texts[1][0]
        // resumes play.
        assertTrue(game.state == 25 && game.screenState == 22);
        host.choose(game.texts[1][0]);
        host.atState(20);
    }
}
