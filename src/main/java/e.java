/**
 * An outfield player.
 */
public class e extends d {

    public String a_2;
    public int s;
    public int y;
    public boolean a_8;

    public e(Game game, int number, d ball) {
        super(16, 16);
    }

    public void a(int[] stats) {
    }

    public void b(int x, int y, int side) {
    }

    public void b() {
    }

    public void a(d ball, int keyX, int keyY, boolean fire) {
    }

    public int a(e player) {
        return 0;
    }

    public void a_3() {
    }

    public int c_2() {
        return 10000;
    }
}
