import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen of the game: keys, the back buffer, pictures and sound.
 */
public class c extends Canvas {

    public int v;
    public int k;
    public int e;
    public int b_2;
    public int h;
    public int f;
    public int r;
    public int t_2;
    public boolean d;
    public Image g_3;
    public Image q_2;
    public Image n;
    public String a_6;
    public Game game;

    public c(Game game) {
        this.game = game;
    }

    public void f() {
        f = getWidth();
        r = getHeight();
    }

    public void k() {
    }

    public void c(int rgb) {
    }

    public void c() {
    }

    public Image a(String path) {
        return null;
    }

    public void a(Image image) {
    }

    public void a(String text, int x, int y, int rgb, int flags) {
    }

    public void a(String text, int x, int y, int rgb, int outline, int flags) {
    }

    public void g() {
    }

    public void b() {
    }

    public void a(int sound, int mode) {
    }

    public void j() {
    }

    public void b(int ms) {
    }

    protected void paint(Graphics g) {
    }

    // Turns a key into the held values that Game reads each tick
    protected void keyPressed(int keyCode) {
        setKey(keyCode, 1);
    }

    protected void keyReleased(int keyCode) {
        setKey(keyCode, 0);
    }

    // Soft keys are -6 (left) and -7 (right), clear is -8; digits double as the arrows and fire
    public void setKey(int keyCode, int held) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception ex) {
        }
        if (keyCode == -6) {
            v = held;
        } else if (keyCode == -7 || keyCode == -8) {
            v = -held;
        } else if (keyCode == KEY_NUM5 || action == FIRE) {
            v = 2 * held;
        } else if (keyCode == KEY_NUM4 || action == LEFT) {
            k = -held;
        } else if (keyCode == KEY_NUM6 || action == RIGHT) {
            k = held;
        } else if (keyCode == KEY_NUM2 || action == UP) {
            e = -held;
        } else if (keyCode == KEY_NUM8 || action == DOWN) {
            e = held;
        } else if (keyCode == KEY_STAR) {
            b_2 = held;
        } else if (keyCode == KEY_POUND) {
            h = held;
        }
    }

    protected void hideNotify() {
        game.skipFrame = true;
    }

    protected void showNotify() {
        game.refreshView();
    }
}
