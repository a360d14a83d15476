/**
 * A goalkeeper. It moves across its goal line within its range, tries once at a ball that comes
 * within its reach (catch, parry or miss, by its tackling skill against the ball's pace), and
 * holds a caught ball (s 1) for 16 ticks before it plays it out to a team-mate.
 */
public class b extends d {

    public String a_2;
    public int s;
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

    public b(Game game) {
        super(16, 16);
        a_3 = game;
    }

    // Same rule as e.b: y counts from its own goal line, the bottom one when side is attackDirection
    public void a(int x, int y, int side, int range) {
        this.side = side;
        this.range = range;
        spotX = x;
        spotY = side == a_3.attackDirection ? 240 - y : y;
        a_2(spotX, spotY);
        m = 2 + 2 * forward();
    }

    public void a(int[] stats) {
        skills(stats);
    }

    public void a(d ball) {
        if (wait > 0) {
            wait--;
        }
        if (s == 1) {
            if (++holdTicks >= 16) {
                playOut(ball);
            }
            return;
        }
        // Near its goal it follows the ball across; further off it keeps between ball and centre.
        int tx = Math.abs(ball.r - spotY) < 80 ? ball.v : spotX + (ball.v - 90) * range / 90;
        moveTo(Math.max(spotX - range, Math.min(spotX + range, tx)), spotY, 192 + 16 * speed);
        // It faces the pitch, so a caught ball sits in front of it.
        m = 2 + 2 * forward();
        if (ball.b_4 == null && wait == 0 && (ball.last != this || ball.free == 0)
                && length(ball.v - v, ball.r - r) < 10 + tackling / 2) {
            int pace = (Math.abs(ball.q) + Math.abs(ball.j)) >> 8;
            if (pace < 4 || Game.randomInt(24) < 12 + tackling - pace) {
                hold(ball);
            } else if (Game.randomInt(24) < 8 + tackling) {
                // A parry sends the ball back out, slower and a little aside.
                ball.j = -ball.j / 3;
                ball.q = ball.q / 2 + Game.randomInt(513) - 256;
                ball.last = this;
                ball.free = 4;
                a_3.matchActiveTeam = team();
                wait = 8;
            } else {
                wait = 8;
            }
        }
    }

    // Catches the ball and holds it; Game keeps every player in free play meanwhile
    public void hold(d ball) {
        s = 1;
        holdTicks = 0;
        ball.b_4 = this;
        a_3.matchActiveTeam = team();
    }

    // Throws or kicks the held ball to a random team-mate 30 px away or more, or to the nearest one
    public void playOut(d ball) {
        e[] mates = team();
        e mate = mates[Game.randomInt(10)];
        if (length(mate.v - v, mate.r - r) < 30) {
            mate = nearest(mates, v, r, null);
        }
        pass(ball, mate.v, mate.r, 140, 3);
        s = 0;
        wait = 8;
    }

    // A goal kick: the keeper takes the ball in the middle of its goal
    public void e() {
        d ball = a_3.matchBall;
        a_2(spotX, spotY);
        hold(ball);
        ball.b();
    }
}
