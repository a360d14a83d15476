import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One league season, licensed or domestic: the fixtures, the table and the player's squad. The
 * fixtures are a double round robin of teamCount teams (an even count): every team meets every
 * other once in the first teamCount - 1 rounds and again, home and away swapped, in the next
 * teamCount - 1.
 */
public class Season {

    // The round now played: 0 before the first result is entered, 3 after three rounds.
    public int round;
    // Squad size, the team's players and the custom ones.
    public int squadSize;
    // Number of teams.
    public int teamCount;
    // Difficulty 0-2, restored into Game.difficulty when the season is continued.
    public int difficulty;
    public boolean licensed;
    // Also play the return round; the season then ends after 2 * (teamCount - 1) rounds, not
    // teamCount - 1.
    public boolean returnRound;
    public byte selectedTeam;
    /**
     * The squad order: the 11 starters first, slot 0 in goal, then the bench. Ids below 100 are
     * the team's players, ids from 100 the custom players.
     */
    public byte[] squad;
    /**
     * [round][match] = {home, away, home goals, away goals}, teamCount / 2 matches a round.
     */
    public int[][][] fixtures;
    /**
     * [place] = {team, played, won, drawn, lost, goal difference, points}, best first: more
     * points, then the better goal difference. Before any round the teams stand in id order.
     */
    public int[][] table;

    public Season(int teamCount, boolean licensed) {
        this.teamCount = teamCount;
        this.licensed = licensed;
        fixtures = new int[2 * (teamCount - 1)][teamCount / 2][4];
        table = new int[teamCount][7];
        squad = new byte[0];
        int last = teamCount - 1;
        // The circle method: team last stays put and the others turn one place a round. In round
        // r, team r meets last, and r + m meets r - m (mod last), so with four teams round 0 is
        // 0-3 and 1-2. The fixed team swaps sides every round so it is not always at home.
        for (int r = 0; r < last; r++) {
            for (int m = 0; m < teamCount / 2; m++) {
                int home = m == 0 ? (r % 2 == 0 ? r : last) : (r + m) % last;
                int away = m == 0 ? (r % 2 == 0 ? last : r) : (r + last - m) % last;
                fixtures[r][m][0] = home;
                fixtures[r][m][1] = away;
                // The return round plays the same pairs, home and away swapped.
                fixtures[r + last][m][0] = away;
                fixtures[r + last][m][1] = home;
            }
        }
        for (int t = 0; t < teamCount; t++) {
            table[t][0] = t;
        }
    }

    // The squad is players 0 to players - 1, then the custom players 100 to 100 + custom - 1
    public void setSquad(int players, int custom) {
        squadSize = players + custom;
        squad = new byte[squadSize];
        for (int i = 0; i < squadSize; i++) {
            squad[i] = (byte) (i < players ? i : 100 + i - players);
        }
    }

    /**
     * Gives every match of the round but the chosen team's a result: 0-3 goals at home, 0-2 away.
     * The chosen team's match is filled in by setGoals from the match played.
     */
    public void playOtherMatches() {
        int[] own = match(selectedTeam);
        for (int m = 0; m < teamCount / 2; m++) {
            if (fixtures[round][m] != own) {
                fixtures[round][m][2] = Game.randomInt(4);
                fixtures[round][m][3] = Game.randomInt(3);
            }
        }
    }

    // Stores the goals on the team's side of its match this round, whether it plays home or away
    public void setGoals(byte team, byte goals) {
        int[] f = match(team);
        f[f[0] == team ? 2 : 3] = goals;
    }

    public byte opponent(byte team) {
        int[] f = match(team);
        return (byte) (f[0] == team ? f[1] : f[0]);
    }

    /**
     * Enters the results of the round in the table, 3 points a win and 1 a draw, sorts the table
     * and moves on to the next round.
     */
    public void endRound() {
        for (int m = 0; m < teamCount / 2; m++) {
            int[] f = fixtures[round][m];
            for (int side = 0; side < 2; side++) {
                int diff = f[2 + side] - f[3 - side];
                int[] row = null;
                for (int p = 0; p < teamCount; p++) {
                    if (table[p][0] == f[side]) {
                        row = table[p];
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
        for (int p = 1; p < teamCount; p++) {
            int[] row = table[p];
            int q = p;
            while (q > 0 && (table[q - 1][6] < row[6] || (table[q - 1][6] == row[6] && table[q - 1][5] < row[5]))) {
                table[q] = table[q - 1];
                q--;
            }
            table[q] = row;
        }
        round++;
    }

    // The match of the team this round
    private int[] match(int team) {
        int[] f = null;
        for (int m = 0; m < teamCount / 2; m++) {
            if (fixtures[round][m][0] == team || fixtures[round][m][1] == team) {
                f = fixtures[round][m];
            }
        }
        return f;
    }

    /**
     * Writes the season in the order that read takes it back. teamCount and licensed are not
     * written: the reader is made with the same team count and kind. Fixtures fit bytes; table
     * figures are shorts, as points reach 3 * 2 * 29 = 174.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(round);
        out.writeByte(selectedTeam);
        out.writeInt(difficulty);
        out.writeBoolean(returnRound);
        out.writeInt(squadSize);
        out.write(squad, 0, squadSize);
        for (int r = 0; r < fixtures.length; r++) {
            for (int m = 0; m < teamCount / 2; m++) {
                for (int i = 0; i < 4; i++) {
                    out.writeByte(fixtures[r][m][i]);
                }
            }
        }
        for (int p = 0; p < teamCount; p++) {
            for (int i = 0; i < 7; i++) {
                out.writeShort(table[p][i]);
            }
        }
    }

    public void read(DataInputStream in) throws IOException {
        round = in.readInt();
        selectedTeam = in.readByte();
        difficulty = in.readInt();
        returnRound = in.readBoolean();
        squadSize = in.readInt();
        squad = new byte[squadSize];
        in.readFully(squad);
        for (int r = 0; r < fixtures.length; r++) {
            for (int m = 0; m < teamCount / 2; m++) {
                for (int i = 0; i < 4; i++) {
                    fixtures[r][m][i] = in.readByte();
                }
            }
        }
        for (int p = 0; p < teamCount; p++) {
            for (int i = 0; i < 7; i++) {
                table[p][i] = in.readShort();
            }
        }
    }
}
