/**
 * An outfield player. Game picks who the keys steer (s 1 or 2 on the home side, through a(...))
 * and which away player chases the ball (s 2); b() plays everyone else by its state s: 0 plays
 * on, 4 walks back to the kick-off spot, 6 and 8 take a throw-in or a corner, 3 stands.
 */
public class e extends d {

    public String a_2;
    public int s;
    public int y;
    public boolean a_8;
    public d ball;
    /**
     * Index among the side's ten, 0-9; 9 takes the kick-off.
     */
    public int number;
    /**
     * The formation spot in pitch pixels, set by b(x, y, side).
     */
    public int spotX;
    public int spotY;
    /**
     * Ticks on the ball, or ticks waiting at the ball before a throw-in or corner.
     */
    public int holdTicks;
    /**
     * Ticks left on the ground after a missed tackle.
     */
    public int down;

    // The editor's cursor is made before Game's constructor runs, with no ball
    public e(Game game, int number, d ball) {
        super(16, 16);
        a_3 = game;
        this.number = number;
        this.ball = ball;
    }

    public void a(int[] stats) {
        skills(stats);
    }

    /**
     * y counts from the player's own goal line: the bottom one (240 - y) when side is
     * attackDirection, else the top. Each half starts with everyone on the kick-off spots.
     */
    public void b(int x, int y, int side) {
        this.side = side;
        spotX = x;
        spotY = side == a_3.attackDirection ? 240 - y : y;
        s = 4;
        a_8 = false;
        a_2(spotX, kickOffY());
    }

    // y of the kick-off spot: the side that does not kick off stays out of the centre circle
    public int kickOffY() {
        if (a_3.matchActiveTeam == team()) {
            return spotY;
        }
        return forward() < 0 ? Math.max(spotY, 144) : Math.min(spotY, 96);
    }

    // y of the goal line this player attacks
    public int goalY() {
        return forward() < 0 ? 0 : 240;
    }

    public e[] rivals() {
        return side == 0 ? a_3.matchAwayPlayers : a_3.matchHomePlayers;
    }

    // Running speed in 1/256 px per tick: 1.2 to 2.1 px for speed 1 to 10
    public int run() {
        return 288 + 24 * speed;
    }

    public void b() {
        if (down > 0) {
            down--;
            return;
        }
        switch (s) {
            case 3:
                return;
            case 4:
                if (moveTo(spotX, kickOffY(), run())) {
                    face(ball.v, ball.r);
                }
                return;
            case 6:
            case 8:
                restart();
                return;
        }
        d holder = ball.b_4;
        if (holder == this) {
            attack();
        } else if (holder == null && (s == 2 || length(ball.v - v, ball.r - r) < 24)) {
            // Runs to where the ball will be in four ticks
            moveTo(ball.v + (ball.q >> 6), ball.r + (ball.j >> 6), run());
            touch();
        } else if (holder instanceof e && holder.side != side && (s == 2
                || length(holder.v - v, holder.r - r) < (Math.abs(goalY() - holder.r) > 140 ? 40 : 16))) {
            // The chaser, and anyone near a rival on the ball in the own half, goes for it
            moveTo(holder.v, holder.r, run());
            tackle((e) holder);
        } else {
            position();
        }
    }

    /**
     * Free play off the ball: the formation spot, moved half the ball's way from the centre spot
     * and, while the side has the ball, 24 px forward.
     */
    public void position() {
        int tx = spotX + (ball.v - 90) / 2;
        int ty = spotY + (ball.r - 120) / 2 + (a_3.matchActiveTeam == team() ? 24 * forward() : 0);
        if (moveTo(tx, ty, run() * 3 / 4)) {
            face(ball.v, ball.r);
        }
    }

    // Takes a loose ball within reach, unless this player has just kicked it
    public void touch() {
        if (ball.b_4 == null && length(ball.v - v, ball.r - r) < 7 && (ball.last != this || ball.free == 0)) {
            ball.b_4 = this;
            holdTicks = 0;
            a_3.matchActiveTeam = team();
        }
    }

    /**
     * A tackle on a holder within reach wins the ball with the chance (tackling + 5) / (tackling +
     * the holder's speed + 10), a half for equal skills; a missed one leaves the tackler down for
     * 8 ticks. Either way nobody tackles again for 10 ticks.
     */
    public void tackle(e holder) {
        if (ball.free == 0 && length(holder.v - v, holder.r - r) < 9) {
            if (Game.randomInt(tackling + holder.speed + 10) < tackling + 5) {
                ball.b_4 = this;
                holdTicks = 0;
                a_3.matchActiveTeam = team();
                // One won tackle in three pokes the ball loose the way the tackler runs.
                if (Game.randomInt(3) == 0) {
                    kick(ball, 32 * (m - 2) + Game.randomInt(33) - 16, 512 + Game.randomInt(512));
                    ball.last = null;
                }
            } else {
                down = 8;
            }
            ball.free = 10;
        }
    }

    // The computer on the ball: shoots in range, clears when pressed near its own goal, passes
    // when pressed or after a while, else runs at goal, sidestepping the nearest rival
    public void attack() {
        holdTicks++;
        int goal = goalY();
        e rival = nearest(rivals(), v, r, null);
        int pressed = length(rival.v - v, rival.r - r);
        if (holdTicks > 3 && length(90 - v, goal - r) < 50 + 3 * shooting && Game.randomInt(3) == 0) {
            shoot();
        } else if (pressed < 16 && Math.abs(240 - goal - r) < 70 && Game.randomInt(2) == 0) {
            // Pressed near its own goal it clears the ball long and wide
            kick(ball, 64 * forward() + Game.randomInt(81) - 40, 16 * (80 + 5 * shooting));
        } else if (!((holdTicks > 6 && pressed < 20 && Game.randomInt(4) == 0
                || holdTicks > 40 && Game.randomInt(16) == 0) && passAhead())) {
            int tx = pressed < 24 ? v + (v < rival.v ? -40 : 40) : 90;
            moveTo(Math.max(16, Math.min(163, tx)), goal, run() * 3 / 4);
        }
    }

    // A shot at the goal mouth (x 77-104), off the line by up to (13 - shooting) / 2 256ths of
    // a turn
    public void shoot() {
        int spread = (13 - shooting) / 2;
        kick(ball, a(goalY() - ball.r, 77 + Game.randomInt(28) - ball.v)
                + Game.randomInt(2 * spread + 1) - spread, 16 * (100 + 10 * shooting));
    }

    /**
     * Passes to an unmarked team-mate 24 px away or more, within 40 + 10 * passing px, preferring
     * the one furthest forward. Returns false when there is none.
     */
    public boolean passAhead() {
        e[] mates = team();
        e best = null;
        int bestScore = -100000;
        int range = 40 + 10 * passing;
        for (int k = 0; k < 10; k++) {
            e mate = mates[k];
            int dist = length(mate.v - v, mate.r - r);
            e marker = nearest(rivals(), mate.v, mate.r, null);
            int score = (mate.r - r) * forward() + Game.randomInt(40);
            if (mate != this && dist > 24 && dist < range && score > bestScore
                    && length(marker.v - mate.v, marker.r - mate.r) > 14) {
                best = mate;
                bestScore = score;
            }
        }
        if (best == null) {
            return false;
        }
        pass(ball, best.v, best.r, range, (11 - passing) / 3);
        return true;
    }

    /**
     * A throw-in (6) or corner (8): the nearest player of the side to restart goes to the ball,
     * waits 8 ticks there and plays it, to a team-mate or into the goal area, and play resumes.
     * The others take up their places.
     */
    public void restart() {
        if (nearest(a_3.matchActiveTeam, ball.v, ball.r, null) != this) {
            position();
            return;
        }
        if (length(ball.v - v, ball.r - r) > 6) {
            moveTo(ball.v, ball.r, run());
            holdTicks = 0;
            return;
        }
        face(90, 120);
        if (++holdTicks < 8) {
            return;
        }
        if (s == 8) {
            pass(ball, 70 + Game.randomInt(40), goalY() - 24 * forward(), 200, 4);
        } else if (!passAhead()) {
            e mate = nearest(team(), v, r, this);
            pass(ball, mate.v, mate.r, 60, 2);
        }
        a_3.setPlayerState(0);
    }

    /**
     * One tick under the keys (a steered home player): runs the way they point, takes a loose ball
     * by running onto it, tackles by running into its holder; fire kicks the way the player faces,
     * a shot within 100 px of the goal, else a pass.
     */
    public void a(d ball, int keyX, int keyY, boolean fire) {
        if (s != 1 && s != 2) {
            return;
        }
        if (down > 0) {
            down--;
            return;
        }
        if (keyX != 0 || keyY != 0) {
            moveTo(v + 32 * keyX, r + 32 * keyY, ball.b_4 == this ? run() * 3 / 4 : run());
        }
        if (ball.b_4 == null) {
            touch();
        } else if (ball.b_4 instanceof e && ball.b_4.side != side && (keyX != 0 || keyY != 0)) {
            tackle((e) ball.b_4);
        }
        if (fire && ball.b_4 == this) {
            kick(ball, 32 * (m - 2), length(90 - v, goalY() - r) < 100
                    ? 16 * (100 + 10 * shooting) : 16 * (50 + 5 * passing));
        }
    }

    // Readiness for the kick-off: the distance from the spot, and a_8 once there
    public int a(e player) {
        int dist = length(player.spotX - player.v, player.kickOffY() - player.r);
        player.a_8 = dist < 3;
        return dist;
    }

    // The kick-off: a pass to the nearest team-mate
    public void a_3() {
        e mate = nearest(team(), v, r, this);
        pass(ball, mate.v, mate.r, 80, 0);
    }

    public int c_2() {
        return ball.b_4 == this ? 0 : a_3.distanceBetween(this, ball);
    }
}
