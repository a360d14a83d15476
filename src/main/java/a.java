import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One league season, licensed or domestic: the fixtures, the table and the player's squad.
 */
public class a {

    public int a;
    public int b;
    public int c;
    public int d;
    public boolean b_2;
    public boolean a_6;
    public byte a_3;
    public byte[] a_4;
    public int[][][] a_2;
    public int[][] a_5;

    public a(int teamCount, boolean licensed) {
        c = teamCount;
        b_2 = licensed;
        a_2 = new int[2 * (c - 1)][c / 2][4];
        a_5 = new int[c][7];
        a_4 = new byte[0];
    }

    public void a(int players, int custom) {
    }

    public void c() {
    }

    public void a(byte team, byte goals) {
    }

    public byte a(byte team) {
        return 0;
    }

    public void a() {
    }

    public void a(DataOutputStream out) throws IOException {
    }

    public void a(DataInputStream in) throws IOException {
    }
}
