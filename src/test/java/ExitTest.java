import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitEndsTheGame() throws Exception {
        final GameHost host = GameHost.start();
        host.press(GameHost.UP);
        assertEquals(host.game.texts[9][0], host.menuLabels()[host.game.menuSelected]);
        host.display().keyPressed(GameHost.FIRE);
        GameHost.waitFor("the game thread to end", () -> !host.game.gameThread.isAlive());
    }
}
