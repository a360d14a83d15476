/*
 * Choosing main-menu item texts[9][0] must stop the game thread within waitFor's 30-second limit.
 */
import org.junit.Test;

public class ExitTest {

    @Test
    public void exitEndsTheGame() throws Exception {
        final GameHost host = GameHost.start();
        host.choose(host.game.texts[9][0]);
        GameHost.waitFor("the game thread to end", () -> !host.game.gameThread.isAlive());
    }
}
