/*
 * Shares one game, started once in start, so each test depends on the one before it leaving the
 * cursor as the class comment requires. Covers the start images and main-menu labels, cursor
 * wrapping at both ends, and paging through the help and about texts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start and the main menu; each test begins and ends on the main menu's first item. */
public class MainMenuTest {

    static GameHost host;

    @BeforeClass
    public static void start() throws Exception {
        host = GameHost.start();
    }

    @Test
    public void startShowsLogosCreditsThenMainMenu() throws Exception {
        Game game = host.game;
        assertNotNull(Game.canvas.logo);
        assertNotNull(game.screenImage);
        assertEquals(Game.canvas.titleImage, game.screenImage);
        // Eight items in order; the third shows variant texts[2][1].
        assertArrayEquals(new String[]{game.texts[0][0], game.texts[13][0], game.texts[2][1],
                game.texts[3][0], game.texts[16][0], game.texts[6][0], game.texts[7][0],
                game.texts[9][0]}, host.menuLabels());
    }

    @Test
    public void upAndDownCycleTheItems() throws Exception {
        // From item 0, UP wraps to the last item and DOWN wraps back to 0.
        host.press(GameHost.UP);
        assertEquals(host.game.texts[9][0], host.menuLabels()[host.game.menuSelected]);
        host.press(GameHost.DOWN);
        assertEquals(0, host.game.menuSelected);
        host.press(GameHost.DOWN);
        assertEquals(1, host.game.menuSelected);
        host.press(GameHost.UP);
        assertEquals(0, host.game.menuSelected);
    }

    @Test
    public void helpAndAboutPageThroughTheirTextAndBack() throws Exception {
        Game game = host.game;
        host.choose(game.texts[6][0]);
        host.atMenu(10, 2);
        // The first page starts the help text, so its first line is a prefix of texts[11][0].
        assertTrue(game.texts[11][0].startsWith(game.menuItems[0][0]));
        pageToTheEnd();
        host.choose(game.texts[7][0]);
        host.atMenu(10, 3);
        assertTrue(game.texts[12][0].startsWith(game.menuItems[0][0]));
        // The about pages close with the end of legalTexts[0][0], on the next-to-last item.
        assertTrue(game.legalTexts[0][0].endsWith(game.menuItems[game.menuItems.length - 2][0]));
        pageToTheEnd();
    }

    // Each key shows the next page; after the last one the main menu comes back.
    private void pageToTheEnd() throws Exception {
        // Starting at -1 lets the first page, at scrollStart 0, pass the strictly growing check.
        int start = -1;
        while (host.game.currentScreen != 0) {
            assertTrue(host.game.scrollStart > start);
            start = host.game.scrollStart;
            host.press(GameHost.FIRE);
        }
        host.atMenu(10, 0);
    }
}
