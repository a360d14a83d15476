/**
 * The ball and every moving body of the match, with the integer trigonometry they share.
 */
public class d {

    public int v;
    public int r;
    public int p;
    public int i;
    public int q;
    public int j;
    public int m;
    public int f;
    public int e;
    public d b_4;
    public Game a_3;

    public d(int width, int height) {
    }

    public static void a(c canvas) {
    }

    public void a_2(int x, int y) {
    }

    public void b() {
    }

    public static int a(int y, int x) {
        return 0;
    }

    public static int a(int angle) {
        return 1024;
    }

    public static int b(int angle) {
        return 0;
    }
}
