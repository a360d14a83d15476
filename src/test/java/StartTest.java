import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsLogosCreditsThenMainMenu() throws Exception {
        GameHost host = GameHost.start();
        Game game = host.game;
        assertArrayEquals(new String[]{game.texts[0][0], game.texts[13][0], game.texts[2][1],
                game.texts[3][0], game.texts[16][0], game.texts[6][0], game.texts[7][0],
                game.texts[9][0]}, host.menuLabels());
    }
}
