/**
 * The ball and every moving body of the match, with the integer trigonometry they share. A body
 * is kept at posX, posY in pixels and at fineX, fineY in 1/256 px, and moves by velX, velY in
 * 1/256 px per tick. The pitch is x 0-179 and y 0-239, y growing downward. Angles are 256ths of
 * a turn: 0 points right, 64 down, 128 left and 192 up.
 */
public class Body {

    public int posX;
    public int posY;
    public int fineX;
    public int fineY;
    public int velX;
    public int velY;
    public int direction;
    public int bodyType;
    public int colour;
    public Body holder;
    public Game game;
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
    public Body last;
    public int free;
    /**
     * sin * 1024 for each of the 256 angles of a turn, built once by init.
     */
    public static int[] sines;

    public Body(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static void init(GameScreen canvas) {
        sines = new int[256];
        for (int k = 0; k < 256; k++) {
            sines[k] = (int) Math.floor(Math.sin(k * Math.PI / 128) * 1024 + 0.5);
        }
    }

    // Puts the body there, at rest and held by nobody
    public void placeAt(int x, int y) {
        holder = null;
        velX = 0;
        velY = 0;
        fineX = x << 8;
        fineY = y << 8;
        posX = x;
        posY = y;
    }

    /**
     * One tick of the ball. A held ball sits 5 px in front of its holder's feet; a loose one moves
     * by (velX, velY) and keeps 15/16 of its speed, so a kick of speed velX runs about velX / 16
     * px in all.
     */
    public void update() {
        if (free > 0) {
            free--;
        }
        if (holder != null) {
            int angle = 32 * (holder.direction - 2);
            fineX = holder.fineX + (cos(angle) * 5 >> 2);
            fineY = holder.fineY + (sin(angle) * 5 >> 2);
            velX = 0;
            velY = 0;
        } else {
            fineX += velX;
            fineY += velY;
            velX -= velX / 16;
            velY -= velY / 16;
            // Under 1/16 px per tick the ball has stopped.
            if (velX > -16 && velX < 16) {
                velX = 0;
            }
            if (velY > -16 && velY < 16) {
                velY = 0;
            }
        }
        posX = fineX >> 8;
        posY = fineY >> 8;
    }

    // Angle of the vector (x, y)
    public static int angle(int y, int x) {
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
    public static int cos(int angle) {
        return sines[(angle + 64) & 255];
    }

    // sin * 1024
    public static int sin(int angle) {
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
        int dx = (x << 8) - fineX;
        int dy = (y << 8) - fineY;
        boolean there = length(dx, dy) <= step;
        if (there) {
            fineX = x << 8;
            fineY = y << 8;
        } else {
            int angle = angle(dy, dx);
            fineX += cos(angle) * step >> 10;
            fineY += sin(angle) * step >> 10;
            direction = facing(angle);
        }
        fineX = Math.max(2 << 8, Math.min(177 << 8, fineX));
        fineY = Math.max(2 << 8, Math.min(237 << 8, fineY));
        posX = fineX >> 8;
        posY = fineY >> 8;
        return there;
    }

    // Faces the body toward the pixel (x, y)
    public void face(int x, int y) {
        if (x != posX || y != posY) {
            direction = facing(angle(y - posY, x - posX));
        }
    }

    // Kicks the loose or held ball toward angle with power (1/256 px per tick); the kicker's side
    // becomes the active one
    public void kick(Body ball, int angle, int power) {
        ball.holder = null;
        ball.velX = cos(angle) * power >> 10;
        ball.velY = sin(angle) * power >> 10;
        ball.last = this;
        ball.free = 6;
        game.matchActiveTeam = team();
    }

    /**
     * Passes the ball to (x, y) so that it arrives still rolling, at most maxRange px, off the
     * line by up to spread 256ths of a turn.
     */
    public void pass(Body ball, int x, int y, int maxRange, int spread) {
        int range = Math.min(length(x - ball.posX, y - ball.posY), maxRange);
        kick(ball, angle(y - ball.posY, x - ball.posX) + Game.randomInt(2 * spread + 1) - spread, range * 19);
    }

    public OutfieldPlayer[] team() {
        return side == 0 ? game.matchHomePlayers : game.matchAwayPlayers;
    }

    // -1 when the body's own goal is the bottom one (it attacks upward), else 1
    public int forward() {
        return side == game.attackDirection ? -1 : 1;
    }

    // Skills are 1-10; [0] is the body type and [1] the colour
    public void skills(int[] stats) {
        bodyType = stats[0];
        colour = stats[1];
        speed = stats[2];
        shooting = stats[3];
        passing = stats[4];
        tackling = stats[5];
    }

    // The player of team nearest to (x, y), other than skip
    public static OutfieldPlayer nearest(OutfieldPlayer[] team, int x, int y, Body skip) {
        OutfieldPlayer best = null;
        int bestDist = 100000;
        for (int k = 0; k < team.length; k++) {
            int dist = length(team[k].posX - x, team[k].posY - y);
            if (team[k] != skip && dist < bestDist) {
                best = team[k];
                bestDist = dist;
            }
        }
        return best;
    }
}
