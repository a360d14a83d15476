/**
 * A goalkeeper. It moves across its goal line within its range, tries once at a ball that comes
 * within its reach (catch, parry or miss, by its tackling skill against the ball's pace), and
 * holds a caught ball (state 1) for 16 ticks before it plays it out to a team-mate.
 */
public class Goalkeeper extends Body {

    public String name;
    public int state;
    /**
     * Its place in pitch pixels and how far it may move to either side of spotX.
     */
    public int spotX;
    public int spotY;
    public int range;
    /**
     * Ticks holding the ball.
     */
    public int holdTicks;
    /**
     * Ticks before it tries at the ball again after a miss or a parry.
     */
    public int wait;

    public Goalkeeper(Game game) {
        super(16, 16);
        this.game = game;
    }

    // Same rule as OutfieldPlayer.setSpot: y counts from its own goal line, the bottom one when
    // side is attackDirection
    public void setSpot(int x, int y, int side, int range) {
        this.side = side;
        this.range = range;
        spotX = x;
        spotY = side == game.attackDirection ? 240 - y : y;
        placeAt(spotX, spotY);
        direction = 2 + 2 * forward();
    }

    public void setStats(int[] stats) {
        skills(stats);
    }

    public void update(Body ball) {
        if (wait > 0) {
            wait--;
        }
        if (state == 1) {
            if (++holdTicks >= 16) {
                playOut(ball);
            }
            return;
        }
        // Near its goal it follows the ball across; further off it keeps between ball and centre.
        int tx = Math.abs(ball.posY - spotY) < 80 ? ball.posX : spotX + (ball.posX - 90) * range / 90;
        moveTo(Math.max(spotX - range, Math.min(spotX + range, tx)), spotY, 192 + 16 * speed);
        // It faces the pitch, so a caught ball sits in front of it.
        direction = 2 + 2 * forward();
        if (ball.holder == null && wait == 0 && (ball.last != this || ball.free == 0)
                && length(ball.posX - posX, ball.posY - posY) < 10 + tackling / 2) {
            int pace = (Math.abs(ball.velX) + Math.abs(ball.velY)) >> 8;
            if (pace < 4 || Game.randomInt(24) < 12 + tackling - pace) {
                hold(ball);
            } else if (Game.randomInt(24) < 8 + tackling) {
                // A parry sends the ball back out, slower and a little aside.
                ball.velY = -ball.velY / 3;
                ball.velX = ball.velX / 2 + Game.randomInt(513) - 256;
                ball.last = this;
                ball.free = 4;
                game.matchActiveTeam = team();
                wait = 8;
            } else {
                wait = 8;
            }
        }
    }

    // Catches the ball and holds it; Game keeps every player in free play meanwhile
    public void hold(Body ball) {
        state = 1;
        holdTicks = 0;
        ball.holder = this;
        game.matchActiveTeam = team();
    }

    // Throws or kicks the held ball to a random team-mate 30 px away or more, or to the nearest one
    public void playOut(Body ball) {
        OutfieldPlayer[] mates = team();
        OutfieldPlayer mate = mates[Game.randomInt(10)];
        if (length(mate.posX - posX, mate.posY - posY) < 30) {
            mate = nearest(mates, posX, posY, null);
        }
        pass(ball, mate.posX, mate.posY, 140, 3);
        state = 0;
        wait = 8;
    }

    // A goal kick: the keeper takes the ball in the middle of its goal
    public void goalKick() {
        Body ball = game.matchBall;
        placeAt(spotX, spotY);
        hold(ball);
        ball.update();
    }
}
