/**
 * A goalkeeper.
 */
public class b extends d {

    public String a_2;
    public int s;

    public b(Game game) {
        super(16, 16);
    }

    public void a(int x, int y, int side, int range) {
    }

    public void a(int[] stats) {
    }

    public void a(d ball) {
    }

    public void e() {
    }
}
