/**
 * An outfield player. Game picks who the keys steer (state 1 or 2 on the home side, through
 * steer) and which away player chases the ball (state 2); update() plays everyone else by its
 * state: 0 plays on, 4 walks back to the kick-off spot, 6 and 8 take a throw-in or a corner, 3
 * stands.
 */
public class OutfieldPlayer extends Body {

    public String name;
    public int state;
    public int spotDistance;
    public boolean atSpot;
    public Body ball;
    /**
     * Index among the side's ten, 0-9; 9 takes the kick-off.
     */
    public int number;
    /**
     * The formation spot in pitch pixels, set by setSpot(x, y, side).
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
    public OutfieldPlayer(Game game, int number, Body ball) {
        super(16, 16);
        this.game = game;
        this.number = number;
        this.ball = ball;
    }

    public void setStats(int[] stats) {
        skills(stats);
    }

    /**
     * y counts from the player's own goal line: the bottom one (240 - y) when side is
     * attackDirection, else the top. Each half starts with everyone on the kick-off spots.
     */
    public void setSpot(int x, int y, int side) {
        this.side = side;
        spotX = x;
        spotY = side == game.attackDirection ? 240 - y : y;
        state = 4;
        atSpot = false;
        placeAt(spotX, kickOffY());
    }

    // y of the kick-off spot: the side that does not kick off stays out of the centre circle
    public int kickOffY() {
        if (game.matchActiveTeam == team()) {
            return spotY;
        }
        return forward() < 0 ? Math.max(spotY, 144) : Math.min(spotY, 96);
    }

    // y of the goal line this player attacks
    public int goalY() {
        return forward() < 0 ? 0 : 240;
    }

    public OutfieldPlayer[] rivals() {
        return side == 0 ? game.matchAwayPlayers : game.matchHomePlayers;
    }

    // Running speed in 1/256 px per tick: 1.2 to 2.1 px for speed 1 to 10
    public int run() {
        return 288 + 24 * speed;
    }

    public void update() {
        if (down > 0) {
            down--;
            return;
        }
        switch (state) {
            case 3:
                return;
            case 4:
                if (moveTo(spotX, kickOffY(), run())) {
                    face(ball.posX, ball.posY);
                }
                return;
            case 6:
            case 8:
                restart();
                return;
        }
        Body holder = ball.holder;
        if (holder == this) {
            attack();
        } else if (holder == null && (state == 2 || length(ball.posX - posX, ball.posY - posY) < 24)) {
            // Runs to where the ball will be in four ticks
            moveTo(ball.posX + (ball.velX >> 6), ball.posY + (ball.velY >> 6), run());
            touch();
        } else if (holder instanceof OutfieldPlayer && holder.side != side && (state == 2
                || length(holder.posX - posX, holder.posY - posY) < (Math.abs(goalY() - holder.posY) > 140 ? 40 : 16))) {
            // The chaser, and anyone near a rival on the ball in the own half, goes for it
            moveTo(holder.posX, holder.posY, run());
            tackle((OutfieldPlayer) holder);
        } else {
            position();
        }
    }

    /**
     * Free play off the ball: the formation spot, moved half the ball's way from the centre spot
     * and, while the side has the ball, 24 px forward.
     */
    public void position() {
        int tx = spotX + (ball.posX - 90) / 2;
        int ty = spotY + (ball.posY - 120) / 2 + (game.matchActiveTeam == team() ? 24 * forward() : 0);
        if (moveTo(tx, ty, run() * 3 / 4)) {
            face(ball.posX, ball.posY);
        }
    }

    // Takes a loose ball within reach, unless this player has just kicked it
    public void touch() {
        if (ball.holder == null && length(ball.posX - posX, ball.posY - posY) < 7 && (ball.last != this || ball.free == 0)) {
            ball.holder = this;
            holdTicks = 0;
            game.matchActiveTeam = team();
        }
    }

    /**
     * A tackle on a holder within reach wins the ball with the chance (tackling + 5) / (tackling +
     * the holder's speed + 10), a half for equal skills; a missed one leaves the tackler down for
     * 8 ticks. Either way nobody tackles again for 10 ticks.
     */
    public void tackle(OutfieldPlayer holder) {
        if (ball.free == 0 && length(holder.posX - posX, holder.posY - posY) < 9) {
            if (Game.randomInt(tackling + holder.speed + 10) < tackling + 5) {
                ball.holder = this;
                holdTicks = 0;
                game.matchActiveTeam = team();
                // One won tackle in three pokes the ball loose the way the tackler runs.
                if (Game.randomInt(3) == 0) {
                    kick(ball, 32 * (direction - 2) + Game.randomInt(33) - 16, 512 + Game.randomInt(512));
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
        OutfieldPlayer rival = nearest(rivals(), posX, posY, null);
        int pressed = length(rival.posX - posX, rival.posY - posY);
        if (holdTicks > 3 && length(90 - posX, goal - posY) < 50 + 3 * shooting && Game.randomInt(3) == 0) {
            shoot();
        } else if (pressed < 16 && Math.abs(240 - goal - posY) < 70 && Game.randomInt(2) == 0) {
            // Pressed near its own goal it clears the ball long and wide
            kick(ball, 64 * forward() + Game.randomInt(81) - 40, 16 * (80 + 5 * shooting));
        } else if (!((holdTicks > 6 && pressed < 20 && Game.randomInt(4) == 0
                || holdTicks > 40 && Game.randomInt(16) == 0) && passAhead())) {
            int tx = pressed < 24 ? posX + (posX < rival.posX ? -40 : 40) : 90;
            moveTo(Math.max(16, Math.min(163, tx)), goal, run() * 3 / 4);
        }
    }

    // A shot at the goal mouth (x 77-104), off the line by up to (13 - shooting) / 2 256ths of
    // a turn
    public void shoot() {
        int spread = (13 - shooting) / 2;
        kick(ball, angle(goalY() - ball.posY, 77 + Game.randomInt(28) - ball.posX)
                + Game.randomInt(2 * spread + 1) - spread, 16 * (100 + 10 * shooting));
    }

    /**
     * Passes to an unmarked team-mate 24 px away or more, within 40 + 10 * passing px, preferring
     * the one furthest forward. Returns false when there is none.
     */
    public boolean passAhead() {
        OutfieldPlayer[] mates = team();
        OutfieldPlayer best = null;
        int bestScore = -100000;
        int range = 40 + 10 * passing;
        for (int k = 0; k < 10; k++) {
            OutfieldPlayer mate = mates[k];
            int dist = length(mate.posX - posX, mate.posY - posY);
            OutfieldPlayer marker = nearest(rivals(), mate.posX, mate.posY, null);
            int score = (mate.posY - posY) * forward() + Game.randomInt(40);
            if (mate != this && dist > 24 && dist < range && score > bestScore
                    && length(marker.posX - mate.posX, marker.posY - mate.posY) > 14) {
                best = mate;
                bestScore = score;
            }
        }
        if (best == null) {
            return false;
        }
        pass(ball, best.posX, best.posY, range, (11 - passing) / 3);
        return true;
    }

    /**
     * A throw-in (6) or corner (8): the nearest player of the side to restart goes to the ball,
     * waits 8 ticks there and plays it, to a team-mate or into the goal area, and play resumes.
     * The others take up their places.
     */
    public void restart() {
        if (nearest(game.matchActiveTeam, ball.posX, ball.posY, null) != this) {
            position();
            return;
        }
        if (length(ball.posX - posX, ball.posY - posY) > 6) {
            moveTo(ball.posX, ball.posY, run());
            holdTicks = 0;
            return;
        }
        face(90, 120);
        if (++holdTicks < 8) {
            return;
        }
        if (state == 8) {
            pass(ball, 70 + Game.randomInt(40), goalY() - 24 * forward(), 200, 4);
        } else if (!passAhead()) {
            OutfieldPlayer mate = nearest(team(), posX, posY, this);
            pass(ball, mate.posX, mate.posY, 60, 2);
        }
        game.setPlayerState(0);
    }

    /**
     * One tick under the keys (a steered home player): runs the way they point, takes a loose ball
     * by running onto it, tackles by running into its holder; fire kicks the way the player faces,
     * a shot within 100 px of the goal, else a pass.
     */
    public void steer(Body ball, int keyX, int keyY, boolean fire) {
        if (state != 1 && state != 2) {
            return;
        }
        if (down > 0) {
            down--;
            return;
        }
        if (keyX != 0 || keyY != 0) {
            moveTo(posX + 32 * keyX, posY + 32 * keyY, ball.holder == this ? run() * 3 / 4 : run());
        }
        if (ball.holder == null) {
            touch();
        } else if (ball.holder instanceof OutfieldPlayer && ball.holder.side != side && (keyX != 0 || keyY != 0)) {
            tackle((OutfieldPlayer) ball.holder);
        }
        if (fire && ball.holder == this) {
            kick(ball, 32 * (direction - 2), length(90 - posX, goalY() - posY) < 100
                    ? 16 * (100 + 10 * shooting) : 16 * (50 + 5 * passing));
        }
    }

    // Readiness for the kick-off: the distance from the spot, and atSpot once there
    public int distanceToSpot(OutfieldPlayer player) {
        int dist = length(player.spotX - player.posX, player.kickOffY() - player.posY);
        player.atSpot = dist < 3;
        return dist;
    }

    // The kick-off: a pass to the nearest team-mate
    public void takeKickOff() {
        OutfieldPlayer mate = nearest(team(), posX, posY, this);
        pass(ball, mate.posX, mate.posY, 80, 0);
    }

    public int distanceToBall() {
        return ball.holder == this ? 0 : game.distanceBetween(this, ball);
    }
}
