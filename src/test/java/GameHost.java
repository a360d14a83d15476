import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real Game under MicroEmulator's headless host, in this JVM and with the record
 * stores in memory, and presses its keys the way a player does.
 */
public class GameHost {

    /** Key codes of MicroEmulator's default device. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;

    public Game game;

    public static GameHost start() throws Exception {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Game"});
        GameHost host = new GameHost();
        host.attach();
        return host;
    }

    /** Starts the MIDlet again in the same host, so that the record stores are kept. */
    public GameHost restart() throws Exception {
        game.quit = true;
        final Game old = game;
        waitFor("the game to end", new Condition() {
            public boolean holds() {
                return !old.gameThread.isAlive();
            }
        });
        Game.canvas = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
        return this;
    }

    private void attach() throws Exception {
        waitFor("the canvas", new Condition() {
            public boolean holds() {
                return Game.canvas != null;
            }
        });
        game = Game.canvas.game;
        atMenu(10, 0);
    }

    /** Waits until the game shows the menu of the given state and screen. */
    public void atMenu(final int state, final int screen) throws Exception {
        waitFor("state " + state + ", screen " + screen, new Condition() {
            public boolean holds() {
                return game.state == state && game.screenState == 22 && game.currentScreen == screen
                        && game.menuItems != null;
            }
        });
    }

    public void atState(final int state) throws Exception {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return game.state == state && game.screenState == 0;
            }
        });
    }

    /** Presses a key, holds it until the game has read it, then lets it go. */
    public void press(int keyCode) throws Exception {
        hold(keyCode, 2);
    }

    /** The host's display, which hands keys to whatever is shown: the canvas or the name form. */
    public DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
    }

    /** Gives the shown form's first command, as its soft key does in the window. */
    public void formCommand() throws Exception {
        Displayable form = display().getCurrent();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        display().commandAction((Command) ((Vector) commands.invoke(form)).elementAt(0), form);
        waitFor("the canvas again", new Condition() {
            public boolean holds() {
                return display().getCurrent() == Game.canvas;
            }
        });
        ticks(2);
    }

    /** Holds a key down for n ticks, then lets it go. */
    public void hold(int keyCode, int n) throws Exception {
        handOn(keyCode, true);
        ticks(n);
        // A key that ended the game is let go of nowhere.
        if (MIDletBridge.getMIDletContext(game) != null) {
            handOn(keyCode, false);
        }
        ticks(1);
    }

    /**
     * Gives a key press or release to the host, which hands it to the canvas from a thread of its
     * own, then waits until the game loop has read what the canvas holds.
     */
    private void handOn(int keyCode, boolean down) throws Exception {
        String before = held();
        if (down) {
            display().keyPressed(keyCode);
        } else {
            display().keyReleased(keyCode);
        }
        long end = System.currentTimeMillis() + 1000;
        while (held().equals(before) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        waitFor("the game to read the keys", new Condition() {
            public boolean holds() {
                GameScreen keys = Game.canvas;
                return game.keyAction == keys.keyAction && game.keyX == keys.keyX && game.keyY == keys.keyY
                        && game.keyA == keys.keyA && game.keyB == keys.keyB;
            }
        });
    }

    private String held() {
        GameScreen keys = Game.canvas;
        return keys.keyAction + " " + keys.keyX + " " + keys.keyY + " " + keys.keyA + " " + keys.keyB;
    }

    /** Moves the menu cursor to the item whose first label starts with text, and activates it. */
    public void choose(String text) throws Exception {
        for (int i = 0; i < 20; i++) {
            if (game.menuItems[game.menuSelected][game.menuItemInfo[game.menuSelected][2]].startsWith(text)
                    || game.menuItems[game.menuSelected][0].startsWith(text)) {
                press(FIRE);
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("no menu item " + text);
    }

    public String[] menuLabels() {
        String[] labels = new String[game.menuItems.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = game.menuItems[i][game.menuItemInfo[i][2]];
        }
        return labels;
    }

    /** Waits for n ticks of the game loop, each about 80 ms. */
    public void ticks(int n) throws Exception {
        Thread.sleep(90L * n + 20);
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
