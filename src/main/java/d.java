/**
 * The ball and every moving body of the match, with the integer trigonometry they share. A body
 * is kept at v, r in pixels and at p, i in 1/256 px, and moves by q, j in 1/256 px per tick. The
 * pitch is x 0-179 and y 0-239, y growing downward. Angles are 256ths of a turn: 0 points right,
 * 64 down, 128 left and 192 up.
 */
public class d {

    public int v;
    public int r;
    public int p;
    public int i;
    public int q;
    public int j;
    public int m;
    public int f;
    public int e;
    public d b_4;
    public Game a_3;
    public int width;
    public int height;
    /**
     * The side of a player or keeper: 0 home, 1 away.
     */
    public int side;
    /**
     * Skills 1-10 from the lineup: speed, shooting, passing, tackling (a goalkeeper saves with its
     * tackling).
     */
    public int speed;
    public int shooting;
    public int passing;
    public int tackling;
    /**
     * On the ball: the body that kicked it last, which may not take it back while free counts
     * down. Nobody may tackle its holder either until free is 0.
     */
    public d last;
    public int free;
    /**
     * sin * 1024 for each of the 256 angles of a turn, built once by a(c).
     */
    public static int[] sines;

    public d(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static void a(c canvas) {
        sines = new int[256];
        for (int k = 0; k < 256; k++) {
            sines[k] = (int) Math.floor(Math.sin(k * Math.PI / 128) * 1024 + 0.5);
        }
    }

    // Puts the body there, at rest and held by nobody
    public void a_2(int x, int y) {
        b_4 = null;
        q = 0;
        j = 0;
        p = x << 8;
        i = y << 8;
        v = x;
        r = y;
    }

    /**
     * One tick of the ball. A held ball sits 5 px in front of its holder's feet; a loose one moves
     * by (q, j) and keeps 15/16 of its speed, so a kick of speed q runs about q / 16 px in all.
     */
    public void b() {
        if (free > 0) {
            free--;
        }
        if (b_4 != null) {
            int angle = 32 * (b_4.m - 2);
            p = b_4.p + (a(angle) * 5 >> 2);
            i = b_4.i + (b(angle) * 5 >> 2);
            q = 0;
            j = 0;
        } else {
            p += q;
            i += j;
            q -= q / 16;
            j -= j / 16;
            // Under 1/16 px per tick the ball has stopped.
            if (q > -16 && q < 16) {
                q = 0;
            }
            if (j > -16 && j < 16) {
                j = 0;
            }
        }
        v = p >> 8;
        r = i >> 8;
    }

    // Angle of the vector (x, y)
    public static int a(int y, int x) {
        int ax = Math.abs(x);
        int ay = Math.abs(y);
        // Binary search for the largest first-quadrant angle k with tan k <= ay / ax, that is
        // sin k * ax <= cos k * ay. Rounding down keeps (dy << 10) / sin close to the distance.
        int lo = 0;
        int hi = 64;
        while (lo < hi) {
            int mid = (lo + hi + 1) >> 1;
            if (sines[mid] * ax <= sines[64 - mid] * ay) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        if (x < 0) {
            lo = 128 - lo;
        }
        if (y < 0) {
            lo = -lo;
        }
        return lo & 255;
    }

    // cos * 1024
    public static int a(int angle) {
        return sines[(angle + 64) & 255];
    }

    // sin * 1024
    public static int b(int angle) {
        return sines[angle & 255];
    }

    // Facing 0-7 nearest to an angle: angle 0 gives 2 (right), 192 gives 0 (up)
    public static int facing(int angle) {
        return ((((angle + 16) & 255) >> 5) + 2) & 7;
    }

    // Length of (dx, dy) within about 7%, without a square root
    public static int length(int dx, int dy) {
        dx = Math.abs(dx);
        dy = Math.abs(dy);
        return dx > dy ? dx + dy * 3 / 8 : dy + dx * 3 / 8;
    }

    /**
     * Runs step (1/256 px) toward the pixel (x, y) and faces that way, staying 2 px inside the
     * pitch. Returns true once there.
     */
    public boolean moveTo(int x, int y, int step) {
        int dx = (x << 8) - p;
        int dy = (y << 8) - i;
        boolean there = length(dx, dy) <= step;
        if (there) {
            p = x << 8;
            i = y << 8;
        } else {
            int angle = a(dy, dx);
            p += a(angle) * step >> 10;
            i += b(angle) * step >> 10;
            m = facing(angle);
        }
        p = Math.max(2 << 8, Math.min(177 << 8, p));
        i = Math.max(2 << 8, Math.min(237 << 8, i));
        v = p >> 8;
        r = i >> 8;
        return there;
    }

    // Faces the body toward the pixel (x, y)
    public void face(int x, int y) {
        if (x != v || y != r) {
            m = facing(a(y - r, x - v));
        }
    }

    // Kicks the loose or held ball toward angle with power (1/256 px per tick); the kicker's side
    // becomes the active one
    public void kick(d ball, int angle, int power) {
        ball.b_4 = null;
        ball.q = a(angle) * power >> 10;
        ball.j = b(angle) * power >> 10;
        ball.last = this;
        ball.free = 6;
        a_3.matchActiveTeam = team();
    }

    /**
     * Passes the ball to (x, y) so that it arrives still rolling, at most maxRange px, off the
     * line by up to spread 256ths of a turn.
     */
    public void pass(d ball, int x, int y, int maxRange, int spread) {
        int range = Math.min(length(x - ball.v, y - ball.r), maxRange);
        kick(ball, a(y - ball.r, x - ball.v) + Game.randomInt(2 * spread + 1) - spread, range * 19);
    }

    public e[] team() {
        return side == 0 ? a_3.matchHomePlayers : a_3.matchAwayPlayers;
    }

    // -1 when the body's own goal is the bottom one (it attacks upward), else 1
    public int forward() {
        return side == a_3.attackDirection ? -1 : 1;
    }

    // Skills are 1-10; [0] is the body type and [1] the colour
    public void skills(int[] stats) {
        f = stats[0];
        e = stats[1];
        speed = stats[2];
        shooting = stats[3];
        passing = stats[4];
        tackling = stats[5];
    }

    // The player of team nearest to (x, y), other than skip
    public static e nearest(e[] team, int x, int y, d skip) {
        e best = null;
        int bestDist = 100000;
        for (int k = 0; k < team.length; k++) {
            int dist = length(team[k].v - x, team[k].r - y);
            if (team[k] != skip && dist < bestDist) {
                best = team[k];
                bestDist = dist;
            }
        }
        return best;
    }
}
