/*
 * Plays matches through emulated keys on one GameHost shared by all tests. playMatch runs before
 * each test: it restarts the MIDlet only if the game thread has died or the game has left state
 * 10, then walks from the main menu to kick-off. Setups happen under the pause menu so play cannot
 * move between steps. Each test must end on the main menu or quit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MatchTest {

    /**
     * Static so every test reuses one emulator, whose in-memory record stores survive restart.
     */
    static GameHost host;
    Game game;
    String[][] t;

    // From the main menu: new season, season menu, Play match, 45 -> 43 -> 41 -> 20, kick-off
    @Before
    public void playMatch() throws Exception {
        if (host == null) {
            host = GameHost.start();
        } else if (!host.game.gameThread.isAlive() || host.game.state != 10) {
            host.restart();
        }
        game = host.game;
        t = game.texts;
        host.choose(t[0][0]);
        host.atState(40);
        host.press(GameHost.FIRE);
        host.atMenu(11, 7);
        host.choose(t[27][0]);
        host.atState(45);
        host.press(GameHost.FIRE);
        host.atState(41);
        host.ticks(2);
        host.press(GameHost.FIRE);
        host.atState(20);
        playResumes();
    }

    // Every player in free play and the ball kicked since it was placed
    void playResumes() throws Exception {
        GameHost.waitFor("play", new GameHost.Condition() {
            public boolean holds() {
                return game.matchPhase == 0 && game.matchHomePlayers[0].state == 0
                        && game.matchAwayPlayers[0].state == 0 && game.matchBall.last != null;
            }
        });
    }

    void pause(int item) throws Exception {
        host.press(GameHost.SOFT_RIGHT);
        host.atMenu(25, 1);
        host.choose(t[item][0]);
    }

    // Pauses, puts the ball at (x, y) rolling by (velX, velY), last touched by lastTouch, and the
    // keeper (if any) aside, then resumes
    void place(int x, int y, int velX, int velY, OutfieldPlayer[] lastTouch, Goalkeeper keeper) throws Exception {
        host.press(GameHost.SOFT_RIGHT);
        host.atMenu(25, 1);
        game.matchBall.placeAt(x, y);
        game.matchBall.velX = velX;
        game.matchBall.velY = velY;
        // Cleared so that checks on last only pass after a touch made after this placement.
        game.matchBall.last = null;
        game.matchActiveTeam = lastTouch;
        if (keeper != null) {
            // Moved to x 73 at its own height, away from the x of 100 where goal shoots.
            keeper.placeAt(73, keeper.posY);
        }
        host.choose(t[1][0]);
        host.atState(20);
    }

    // Waits until a key press counts in state
    void settled(final int state) throws Exception {
        GameHost.waitFor("state " + state, new GameHost.Condition() {
            public boolean holds() {
                return game.state == state && game.stateTimer > 30;
            }
        });
    }

    void restartBy(final OutfieldPlayer[] team, final int s) throws Exception {
        GameHost.waitFor("player state " + s, new GameHost.Condition() {
            public boolean holds() {
                return team[0].state == s;
            }
        });
    }

    // A shot past the keeper, moved aside, into the goal at y; the game shows the goal
    void goal(int y, Goalkeeper keeper, int home, int away) throws Exception {
        // A y below 120 rolls the ball up at -2048, otherwise down at 2048: y 3 reaches the top
        // goal and 236 the bottom one.
        place(100, y, 0, y < 120 ? -2048 : 2048, game.matchHomePlayers, keeper);
        settled(50);
        assertEquals(home + ":" + away, game.matchHomeScore + ":" + game.matchAwayScore);
        host.press(GameHost.FIRE);
        host.atState(20);
        playResumes();
    }

    @Test
    public void theKeysSteerTakeTheBallAndKickItTheWayThePlayerFaces() throws Exception {
        assertTrue(game.matchBall.last == game.matchHomePlayers[9]);
        host.ticks(6);
        host.press(GameHost.SOFT_RIGHT);
        host.atMenu(25, 1);
        OutfieldPlayer steered = game.matchBallHolder;
        // The ball sits 4 pixels right of the player's spot at (40, 180).
        steered.placeAt(40, 180);
        game.matchBall.placeAt(44, 180);
        host.choose(t[1][0]);
        host.hold(GameHost.LEFT, 4);
        assertTrue(game.matchBall.holder == steered && steered.posX < 40 && steered.direction == 6);
        // FIRE releases the ball with negative velX, the way the player faces after LEFT, and
        // makes home the active team.
        host.press(GameHost.FIRE);
        assertTrue(game.matchBall.holder == null && game.matchBall.velX < 0);
        assertTrue(game.matchActiveTeam == game.matchHomePlayers);
    }

    @Test
    public void goalsCountForTheScorerInBothHalvesAndFullTimeStoresTheScore() throws Exception {
        assertTrue(game.matchBall.last == game.matchHomePlayers[9]);
        // Home scores in the top goal for 1:0, then the away side kicks off.
        goal(3, game.matchAwayGoal, 1, 0);
        assertTrue(game.matchBall.last == game.matchAwayPlayers[9]);
        goal(236, game.matchHomeGoal, 1, 1);
        // A full timer ends the half at once.
        game.animationTimer = game.matchDuration();
        settled(48);
        host.press(GameHost.FIRE);
        host.atState(41);
        // RIGHT before FIRE picks formation 1, which the loop checks.
        host.press(GameHost.RIGHT);
        host.press(GameHost.FIRE);
        host.atState(20);
        for (int i = 0; i < 9; i++) {
            // The home side now defends the top goal, in formation 1
            assertEquals((1 + Game.matchFormations[1][i][1]) * 22, game.matchHomePlayers[i].posX);
            // Column 1 gives x in steps of 22 and column 0 gives y in steps of 24, so an entry {2,
            // 3} puts a player at x 88, y 72.
            assertEquals((1 + Game.matchFormations[1][i][0]) * 24, game.matchHomePlayers[i].posY);
        }
        playResumes();
        assertTrue(game.matchBall.last == game.matchAwayPlayers[9]);
        // After the change of ends, home scores at the bottom and away at the top.
        goal(236, game.matchAwayGoal, 2, 1);
        goal(3, game.matchHomeGoal, 2, 2);
        game.animationTimer = game.matchDuration();
        settled(52);
        host.press(GameHost.FIRE);
        host.atMenu(46, 5);
        // The result is in the current round, which is not yet ended; the loop finds the selected
        // team's match whether it plays home or away.
        int[][] round = game.currentTeam.fixtures[game.currentTeam.round];
        int k = 0;
        while (round[k][0] != game.selectedTeam && round[k][1] != game.selectedTeam) {
            k++;
        }
        assertEquals("2:2", round[k][2] + ":" + round[k][3]);
    }

    @Test
    public void aThrowInAGoalKickAndACornerRestartPlay() throws Exception {
        // Rolling right out at x 177 after a home touch gives the away side the restart, with its
        // first player in state 6.
        place(177, 60, 1024, 0, game.matchHomePlayers, null);
        restartBy(game.matchAwayPlayers, 6);
        playResumes();
        assertEquals(1, game.matchBall.last.side);
        place(20, 2, 0, -1024, game.matchHomePlayers, null);
        GameHost.waitFor("the goal kick", new GameHost.Condition() {
            public boolean holds() {
                return game.matchBall.holder == game.matchAwayGoal;
            }
        });
        playResumes();
        assertTrue(game.matchBall.last == game.matchAwayGoal);
        // Out over the top after an away touch, the home side restarts in state 8 and becomes the
        // active team.
        place(20, 2, 0, -1024, game.matchAwayPlayers, null);
        restartBy(game.matchHomePlayers, 8);
        assertTrue(game.matchActiveTeam == game.matchHomePlayers);
        playResumes();
        assertEquals(0, game.matchBall.last.side);
    }

    @Test
    public void thePauseMenuResumesAndAsksBeforeMainMenuOrExit() throws Exception {
        host.press(GameHost.SOFT_RIGHT);
        host.atMenu(25, 1);
        // The sound and vibration labels show the variant for their current setting.
        assertArrayEquals(new String[]{t[1][0], t[34][0], t[2][game.soundOn ? 1 : 0], t[3][game.vibOn ? 1 : 0],
                t[6][0], t[8][0], t[9][0]}, host.menuLabels());
        int timer = game.animationTimer;
        host.choose(t[1][0]);
        host.atState(20);
        host.ticks(3);
        assertTrue(game.animationTimer > timer);
        // Items 8 and 9 both ask first, on screens 11 and 12; answer texts[40][2] returns to play.
        for (int i = 8; i <= 9; i++) {
            pause(i);
            host.atMenu(25, i + 3);
            assertEquals(t[40][0], Game.canvas.question);
            host.choose(t[40][2]);
            host.atState(20);
        }
        pause(9);
        host.atMenu(25, 12);
        host.choose(t[40][1]);
        assertTrue(game.quit);
    }

    @Test
    public void atMostThreeSubstitutionsNoneComesBackAndTheNewLineupPlays() throws Exception {
        pause(34);
        host.atState(56);
        // lineup is the live squad array; before keeps the old order.
        byte[] lineup = game.currentTeam.squad;
        byte[] before = (byte[]) lineup.clone();
        for (int slot = 1; slot <= 3; slot++) {
            host.press(GameHost.DOWN);
            host.press(GameHost.FIRE);
            // The cursor starts on the bench's first place, where those taken off go
            for (int k = 11; k < 10 + slot; k++) {
                // For slot 3 the cursor passes bench places 11 and 12, both holding players
                // already taken off, so FIRE there changes nothing.
                host.press(GameHost.FIRE);
                assertEquals(before[slot], lineup[slot]);
                host.press(GameHost.RIGHT);
            }
            // Swaps the starter with bench place 10 + slot and spends one substitution.
            host.press(GameHost.FIRE);
            assertEquals(before[slot], lineup[10 + slot]);
            assertEquals(3 - slot, game.substitutionsLeft);
        }
        host.press(GameHost.FIRE);
        assertFalse(game.swapSelecting);
        host.press(GameHost.SOFT_RIGHT);
        host.atMenu(25, 1);
        for (int i = 0; i < 3; i++) {
            // Home players 0 to 2 now carry the names of the three brought on.
            assertEquals(game.playerNames[game.selectedTeam][before[11 + i]], game.matchHomePlayers[i].name);
        }
        host.choose(t[1][0]);
        host.atState(20);
        // Confirming brings back the main menu at state 10, so the next setup reuses the host.
        pause(8);
        host.atMenu(25, 11);
        host.choose(t[40][1]);
        host.atMenu(10, 0);
    }
}
