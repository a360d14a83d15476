/*
 * Opens the second entry under main-menu item texts[16][0], renames it through the name form, then
 * raises values row by row, checking the stored names and the six values that Game keeps for that
 * entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CustomPlayerTest {

    @Test
    public void editorRenamesAndSetsBodyColourAndSkillsWithinBudget() throws Exception {
        GameHost host = GameHost.start();
        Game game = host.game;
        host.choose(game.texts[16][0]);
        host.atMenu(55, 9);
        host.press(GameHost.DOWN);
        host.press(GameHost.FIRE);
        host.atMenu(55, 10);
        rename(host, "Zed");
        // The DOWN before FIRE on screen 9 picked the second entry, which is stored at index 1.
        assertEquals("Zed", game.customTeamNames[1]);
        // An empty entry keeps the old name.
        rename(host, "");
        assertEquals("Zed", game.customTeamNames[1]);
        host.choose(game.texts[31][1]);
        host.press(GameHost.DOWN);
        host.press(GameHost.FIRE);
        host.press(GameHost.DOWN);
        // Five presses on each of the next two rows.
        for (int i = 0; i < 5; i++) {
            host.press(GameHost.FIRE);
        }
        host.press(GameHost.DOWN);
        for (int i = 0; i < 5; i++) {
            host.press(GameHost.FIRE);
        }
        // Speed and shooting at 9 spend the budget of 30, so raising passing wraps it to 0.
        host.press(GameHost.DOWN);
        host.press(GameHost.FIRE);
        assertArrayEquals(new byte[]{1, 1, 9, 9, 0, 4}, game.customTeamStats[1]);
        assertEquals(game.texts[31][5] + "1", host.menuLabels()[5]);
    }

    /**
     * Starts and ends on the menu at state 55, screen 10; formCommand sends the form's first
     * command and waits until the canvas is shown again.
     */
    private void rename(GameHost host, String name) throws Exception {
        host.choose(host.game.texts[31][0]);
        GameHost.waitFor("the name form", () -> host.display().getCurrent() == Game.nameForm);
        Game.nameTextField.setString(name);
        host.formCommand();
        host.atMenu(55, 10);
    }
}
