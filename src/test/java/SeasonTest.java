/*
 * Tests season play in one game that is started once and shared by every test. The first test
 * checks fixture generation on a Season object directly. The others drive the game through
 * GameHost by choosing menu labels, pressing keys and waiting for game states or menus, then
 * inspect the Season objects the game holds. Because host and game are static, each test must end
 * back at the main menu so the next test, in any order, starts from it. The helpers keys,
 * toMainMenu, newSeason and playRound hold the key sequences the tests share.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each test starts and ends at the main menu of one running game. */
public class SeasonTest {

    /**
     * Shared by all tests; restart gives the host a new game, so game must be read from it again
     * afterwards.
     */
    static GameHost host;
    static Game game;

    /**
     * Runs once for the class, so every test acts on the same running game.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        host = GameHost.start();
        game = host.game;
    }

    @Test
    public void doubleRoundRobinPairsEveryTeamOnceEachWay() {
        Season season = new Season(16, false);
        boolean[][] met = new boolean[16][16];
        for (int r = 0; r < 30; r++) {
            boolean[] playing = new boolean[16];
            for (int m = 0; m < 8; m++) {
                int home = season.fixtures[r][m][0], away = season.fixtures[r][m][1];
                // Fails on a team meeting itself, a team playing twice in one round, or a home and
                // away pairing repeated; met is indexed by home then away, so the two directions
                // count separately.
                assertFalse(home == away || playing[home] || playing[away] || met[home][away]);
                playing[home] = playing[away] = met[home][away] = true;
            }
        }
        // 30 rounds of 8 distinct pairs are all 16 * 15 ordered pairs.
        assertEquals(30, season.fixtures.length);
    }

    @Test
    public void newSeasonsTakeTheSetupRowsAndBackLeaves() throws Exception {
        // One RIGHT press moves the setup's team selection from its default to team 2, which the
        // season must then take.
        host.choose(game.texts[0][0]);
        host.atState(40);
        host.press(GameHost.RIGHT);
        assertEquals(2, game.selectedTeam);
        keys(GameHost.DOWN, GameHost.RIGHT, GameHost.DOWN, GameHost.RIGHT, GameHost.FIRE);
        host.atMenu(11, 7);
        Season season = game.licensedTeams;
        assertTrue(game.currentTeam == season && !season.returnRound && season.selectedTeam == 2 && season.difficulty == 2);
        // The squad holds that team's player names plus five more entries.
        assertEquals(game.playerNames[2].length + 5, season.squadSize);
        toMainMenu();
        // Once this season has been started, the main menu no longer offers the texts[19][0] item.
        assertFalse(Arrays.asList(host.menuLabels()).contains(game.texts[19][0]));
        host.choose(game.texts[13][0]);
        host.atState(40);
        // SOFT_RIGHT backs out of the setup without starting a season.
        host.press(GameHost.SOFT_RIGHT);
        host.atMenu(10, 0);
    }

    @Test
    public void playedRoundShowsResultsAndFillsTable() throws Exception {
        newSeason(game.texts[0][0]);
        Season season = game.currentTeam;
        byte team = season.selectedTeam;
        // Read before the round is played, while the opponent is still the first round's.
        byte opponent = season.opponent(team);
        String page = playRound();
        host.atMenu(11, 7);
        assertEquals(1, season.round);
        for (int m = 0; m < season.teamCount / 2; m++) {
            int[] f = season.fixtures[0][m];
            // Fixture entries are home, away, home goals and away goals, and the results page
            // prints each match in that order.
            assertTrue(page.contains(game.teamNames[f[0]] + " :" + f[2] + " - " + game.teamNames[f[1]] + " :" + f[3]));
            for (int side = 0; side < 2; side++) {
                // Goal difference from this side's view: side 0 gives f[2] - f[3], side 1 gives
                // f[3] - f[2].
                int diff = f[2 + side] - f[3 - side];
                if (f[side] == team) {
                    // The player's side holds the goals just played, at home or away.
                    assertArrayEquals(new int[]{opponent, game.matchHomeScore, game.matchAwayScore},
                            new int[]{f[1 - side], f[2 + side], f[3 - side]});
                }
                // The team's row: played 1, a win, draw or defeat, the goal difference, 3 or 1 or 0 points
                int[] row = {f[side], 1, 0, 0, 0, diff, diff > 0 ? 3 : diff == 0 ? 1 : 0};
                // The columns are team, played, won, drawn, lost, difference, points, so a diff of
                // 2 gives signum 1 and sets column 2, a diff of 0 sets drawn, and a diff of -1
                // sets column 4.
                row[3 - Integer.signum(diff)] = 1;
                // The row may be at any position, so it is matched by content.
                assertTrue(Arrays.asList(season.table).stream().anyMatch(r -> Arrays.equals(r, row)));
            }
        }
        // Best first: more points, then the better goal difference
        for (int p = 1; p < season.teamCount; p++) {
            int[] prev = season.table[p - 1], row = season.table[p];
            assertTrue(prev[6] > row[6] || prev[6] == row[6] && prev[5] >= row[5]);
        }
        // This page lists the table, and its last line must be the bottom team with one game
        // played.
        host.choose(game.texts[29][0]);
        host.atMenu(57, 8);
        page = String.join(" ", host.menuLabels());
        assertTrue(page.contains(season.teamCount + ": " + game.teamNames[season.table[season.teamCount - 1][0]] + game.texts[36][0] + "1"));
        host.press(GameHost.SOFT_RIGHT);
        host.atMenu(11, 7);
        toMainMenu();
    }

    @Test
    public void seasonSurvivesRestart() throws Exception {
        newSeason(game.texts[13][0]);
        playRound();
        host.atMenu(11, 7);
        // Kept from before the restart so the reloaded season can be compared with it field by
        // field.
        Season before = game.domesticTeams;
        host.restart();
        game = host.game;
        host.choose(game.texts[14][0]);
        host.atMenu(11, 7);
        Season after = game.currentTeam;
        assertTrue(after == game.domesticTeams && after.round == 1 && after.selectedTeam == before.selectedTeam);
        assertArrayEquals(before.squad, after.squad);
        assertTrue(Arrays.deepEquals(before.fixtures, after.fixtures) && Arrays.deepEquals(before.table, after.table));
        toMainMenu();
    }

    @Test
    public void lastRoundEndsSeasonAndWinningUnlocksDomesticTeams() throws Exception {
        // A single domestic season, moved on to its last round with the player far ahead.
        host.choose(game.texts[13][0]);
        host.atState(40);
        host.press(GameHost.RIGHT);
        assertEquals(1, game.selectedTeam);
        keys(GameHost.DOWN, GameHost.RIGHT, GameHost.FIRE);
        host.atMenu(11, 7);
        Season season = game.currentTeam;
        // Sets the round to one before the last of a single round robin; with 16 teams round
        // becomes 14, and playing it makes 15 rounds, or teamCount - 1.
        season.round = season.teamCount - 2;
        // 99 points keep the player's team first whatever this round's results are.
        season.table[season.selectedTeam][6] = 99;
        playRound();
        host.atState(53);
        host.press(GameHost.FIRE);
        host.atMenu(10, 0);
        // Ending the season resets its round to 0.
        assertTrue(game.specialBonusUnlocked && season.round == 0);
        host.choose(game.texts[13][0]);
        host.atState(40);
        host.press(GameHost.RIGHT);
        // After the win, the same RIGHT press now reaches team 2 instead of team 1.
        assertEquals(2, game.selectedTeam);
        host.press(GameHost.SOFT_RIGHT);
        host.atMenu(10, 0);
        // With the return round the end comes after 2 * (teamCount - 1) rounds.
        newSeason(game.texts[0][0]);
        season = game.currentTeam;
        // With 16 teams this is round 29, so playing it completes 30 rounds.
        season.round = 2 * season.teamCount - 3;
        playRound();
        host.atState(53);
        host.press(GameHost.FIRE);
        host.atMenu(10, 0);
        assertFalse(Arrays.asList(host.menuLabels()).contains(game.texts[19][0]));
    }

    @Test
    public void teamSheetChangesFormationAndSwapsPlayers() throws Exception {
        newSeason(game.texts[0][0]);
        // Copied so the order before the swap can still be read.
        byte[] squad = game.currentTeam.squad.clone();
        host.choose(game.texts[28][0]);
        host.atState(54);
        host.press(GameHost.RIGHT);
        assertEquals(1, game.selectedIndex);
        keys(GameHost.DOWN, GameHost.DOWN, GameHost.FIRE, GameHost.UP);
        // The bench slot is whatever the cursor rests on after UP, read rather than assumed.
        int bench = game.teamCursorIndex;
        host.press(GameHost.FIRE);
        assertEquals(squad[bench], game.currentTeam.squad[1]);
        assertEquals(squad[1], game.currentTeam.squad[bench]);
        host.press(GameHost.SOFT_RIGHT);
        host.atMenu(11, 7);
        toMainMenu();
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            host.press(code);
        }
    }

    // Leaves the season menu by its Back item
    static void toMainMenu() throws Exception {
        host.choose(game.texts[30][0]);
        host.atMenu(10, 0);
    }

    // Confirms a new season with the setup's defaults
    static void newSeason(String label) throws Exception {
        host.choose(label);
        host.atState(40);
        host.press(GameHost.FIRE);
        host.atMenu(11, 7);
    }

    // Plays the round with each half's clock run out; returns the results page, lines rejoined
    static String playRound() throws Exception {
        host.choose(game.texts[27][0]);
        long end = System.currentTimeMillis() + 60000;
        // State 20 waits on a clock, so animationTimer is pushed far past its end and one tick
        // lets the game move on; any other state is pushed along with FIRE. The 60 second deadline
        // makes the test fail instead of hanging.
        while (game.state != 46 || game.screenState != 22) {
            assertTrue("round played in time", System.currentTimeMillis() < end);
            if (game.state == 20) {
                game.animationTimer = 100000;
                host.ticks(1);
            } else {
                host.press(GameHost.FIRE);
            }
        }
        host.atMenu(46, 5);
        String page = String.join(" ", host.menuLabels());
        // Leaves the results page; callers then wait for the season menu themselves.
        host.press(GameHost.SOFT_RIGHT);
        return page;
    }
}
