import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One league season, licensed or domestic: the fixtures, the table and the player's squad. The
 * fixtures are a double round robin of c teams (c even): every team meets every other once in the
 * first c - 1 rounds and again, home and away swapped, in the next c - 1.
 */
public class a {

    // The round now played: 0 before the first result is entered, 3 after three rounds.
    public int a;
    // Squad size, the team's players and the custom ones.
    public int b;
    // Number of teams.
    public int c;
    // Difficulty 0-2, restored into Game.difficulty when the season is continued.
    public int d;
    public boolean b_2;
    // Also play the return round; the season then ends after 2 * (c - 1) rounds, not c - 1.
    public boolean a_6;
    public byte a_3;
    /**
     * The squad order: the 11 starters first, slot 0 in goal, then the bench. Ids below 100 are
     * the team's players, ids from 100 the custom players.
     */
    public byte[] a_4;
    /**
     * [round][match] = {home, away, home goals, away goals}, c / 2 matches a round.
     */
    public int[][][] a_2;
    /**
     * [place] = {team, played, won, drawn, lost, goal difference, points}, best first: more
     * points, then the better goal difference. Before any round the teams stand in id order.
     */
    public int[][] a_5;

    public a(int teamCount, boolean licensed) {
        c = teamCount;
        b_2 = licensed;
        a_2 = new int[2 * (c - 1)][c / 2][4];
        a_5 = new int[c][7];
        a_4 = new byte[0];
        int last = c - 1;
        // The circle method: team c - 1 stays put and the others turn one place a round. In round
        // r, team r meets c - 1, and r + m meets r - m (mod c - 1), so with c = 4 round 0 is 0-3
        // and 1-2. The fixed team swaps sides every round so it is not always at home.
        for (int r = 0; r < last; r++) {
            for (int m = 0; m < c / 2; m++) {
                int home = m == 0 ? (r % 2 == 0 ? r : last) : (r + m) % last;
                int away = m == 0 ? (r % 2 == 0 ? last : r) : (r + last - m) % last;
                a_2[r][m][0] = home;
                a_2[r][m][1] = away;
                // The return round plays the same pairs, home and away swapped.
                a_2[r + last][m][0] = away;
                a_2[r + last][m][1] = home;
            }
        }
        for (int t = 0; t < c; t++) {
            a_5[t][0] = t;
        }
    }

    // The squad is players 0 to players - 1, then the custom players 100 to 100 + custom - 1
    public void a(int players, int custom) {
        b = players + custom;
        a_4 = new byte[b];
        for (int i = 0; i < b; i++) {
            a_4[i] = (byte) (i < players ? i : 100 + i - players);
        }
    }

    /**
     * Gives every match of round a but the chosen team's a result: 0-3 goals at home, 0-2 away.
     * The chosen team's match is filled in by a(byte, byte) from the match played.
     */
    public void c() {
        int[] own = match(a_3);
        for (int m = 0; m < c / 2; m++) {
            if (a_2[a][m] != own) {
                a_2[a][m][2] = Game.randomInt(4);
                a_2[a][m][3] = Game.randomInt(3);
            }
        }
    }

    // Stores the goals on the team's side of its match in round a, whether it plays home or away
    public void a(byte team, byte goals) {
        int[] f = match(team);
        f[f[0] == team ? 2 : 3] = goals;
    }

    public byte a(byte team) {
        int[] f = match(team);
        return (byte) (f[0] == team ? f[1] : f[0]);
    }

    /**
     * Enters the results of round a in the table, 3 points a win and 1 a draw, sorts the table
     * and moves on to the next round.
     */
    public void a() {
        for (int m = 0; m < c / 2; m++) {
            int[] f = a_2[a][m];
            for (int side = 0; side < 2; side++) {
                int diff = f[2 + side] - f[3 - side];
                int[] row = null;
                for (int p = 0; p < c; p++) {
                    if (a_5[p][0] == f[side]) {
                        row = a_5[p];
                    }
                }
                row[1]++;
                // Column 2 counts wins, 3 draws and 4 defeats.
                row[diff > 0 ? 2 : diff == 0 ? 3 : 4]++;
                row[5] += diff;
                row[6] += diff > 0 ? 3 : diff == 0 ? 1 : 0;
            }
        }
        // Insertion sort keeps teams that are level in their previous order.
        for (int p = 1; p < c; p++) {
            int[] row = a_5[p];
            int q = p;
            while (q > 0 && (a_5[q - 1][6] < row[6] || (a_5[q - 1][6] == row[6] && a_5[q - 1][5] < row[5]))) {
                a_5[q] = a_5[q - 1];
                q--;
            }
            a_5[q] = row;
        }
        a++;
    }

    // The match of the team in round a
    private int[] match(int team) {
        int[] f = null;
        for (int m = 0; m < c / 2; m++) {
            if (a_2[a][m][0] == team || a_2[a][m][1] == team) {
                f = a_2[a][m];
            }
        }
        return f;
    }

    /**
     * Writes the season in the order a(DataInputStream) reads it. c and b_2 are not written: the
     * reader is made with the same team count and kind. Fixtures fit bytes; table figures are
     * shorts, as points reach 3 * 2 * 29 = 174.
     */
    public void a(DataOutputStream out) throws IOException {
        out.writeInt(a);
        out.writeByte(a_3);
        out.writeInt(d);
        out.writeBoolean(a_6);
        out.writeInt(b);
        out.write(a_4, 0, b);
        for (int r = 0; r < a_2.length; r++) {
            for (int m = 0; m < c / 2; m++) {
                for (int i = 0; i < 4; i++) {
                    out.writeByte(a_2[r][m][i]);
                }
            }
        }
        for (int p = 0; p < c; p++) {
            for (int i = 0; i < 7; i++) {
                out.writeShort(a_5[p][i]);
            }
        }
    }

    public void a(DataInputStream in) throws IOException {
        a = in.readInt();
        a_3 = in.readByte();
        d = in.readInt();
        a_6 = in.readBoolean();
        b = in.readInt();
        a_4 = new byte[b];
        in.readFully(a_4);
        for (int r = 0; r < a_2.length; r++) {
            for (int m = 0; m < c / 2; m++) {
                for (int i = 0; i < 4; i++) {
                    a_2[r][m][i] = in.readByte();
                }
            }
        }
        for (int p = 0; p < c; p++) {
            for (int i = 0; i < 7; i++) {
                a_5[p][i] = in.readShort();
            }
        }
    }
}
