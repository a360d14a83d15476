import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The screen of the game. Everything is drawn into a back buffer on the game thread; flush()
 * draws the current state's screen and menu into it and shows it. It also turns keys into the held
 * values Game reads each tick, and plays the sounds and vibration.
 */
public class GameScreen extends Canvas {

    /**
     * Keys held now: keyAction 2 fire or 5, 1 left soft key, -1 right soft key or clear; keyX -1
     * left, +1 right; keyY -1 up, +1 down; keyA and keyB are '*' and '#'.
     */
    public int keyAction;
    public int keyX;
    public int keyY;
    public int keyA;
    public int keyB;
    // Screen width and height
    public int screenWidth;
    public int screenHeight;
    // Frames drawn in the current state; Game zeroes it on every state change.
    public int stateFrames;
    // Redraw the whole screen on the next frame
    public boolean redrawAll;
    // The logo of the start sequence
    public Image logo;
    // The title picture behind the main menu, help and about
    public Image titleImage;
    // The backdrop paintMenu draws under a menu's picture: black, the size of the screen
    public Image backdrop;
    // The question drawn over a yes/no menu
    public String question;
    public Game game;
    public Image buffer;
    public Graphics gfx;
    // The pitch with its lines, made once by makePitch()
    public Image pitch;
    // Player pictures by [0 home, 1 away, 2 keeper][body * 10 + colour], made by makeSprites()
    public Image[][] sprites;
    public Player player;
    public static final int[] SHIRTS = {0x2040E0, 0xE02020, 0x20C020};
    // The ten player colours a custom player can pick
    public static final int[] COLOURS = {0xF0C8A0, 0xD8A070, 0xA06840, 0x704020, 0x402010,
        0xF0E060, 0xE08030, 0x303030, 0xC0C0C0, 0x60A0E0};

    public GameScreen(Game game) {
        this.game = game;
    }

    // Full screen, and a back buffer of its size
    public void init() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        buffer = Image.createImage(screenWidth, screenHeight);
        gfx = buffer.getGraphics();
        backdrop = Image.createImage(screenWidth, screenHeight);
        Graphics g = backdrop.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    // Draws what the current state and menu need into the buffer, then shows it now
    public void flush() {
        if (gfx == null) {
            return;
        }
        if (game.screenState == 11) {
            drawImage(logo);
        } else if (game.screenState == 0 && (game.needMenuUpdate || redrawAll || stateFrames == 0)) {
            drawState(gfx);
            stateFrames++;
        } else if (game.screenState == 22 && (game.needRedraw || redrawAll)) {
            game.needRedraw = true;
            if (game.screenImage == null) {
                drawState(gfx);
            }
            game.paintMenu(gfx);
        }
        game.needMenuUpdate = false;
        redrawAll = false;
        repaint();
        serviceRepaints();
    }

    public void fill(int rgb) {
        gfx.setColor(rgb);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
    }

    // Draws the pitch once: stripes, touchlines, halfway line, centre circle and both boxes
    public void makePitch() {
        pitch = Image.createImage(180, 240);
        Graphics g = pitch.getGraphics();
        for (int y = 0; y < 240; y += 20) {
            g.setColor((y / 20) % 2 == 0 ? 0x2E8B2E : 0x349834);
            g.fillRect(0, y, 180, 20);
        }
        g.setColor(0xFFFFFF);
        g.drawRect(0, 0, 179, 239);
        g.drawLine(0, 120, 179, 120);
        g.drawArc(70, 100, 40, 40, 0, 360);
        g.drawRect(45, 0, 90, 30);
        g.drawRect(45, 209, 90, 30);
        g.drawRect(68, 0, 44, 10);
        g.drawRect(68, 229, 44, 10);
    }

    // Loads a picture resource; a missing one gives null, which drawImage skips
    public Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            return null;
        }
    }

    // Draws a picture centred on the screen
    public void drawImage(Image image) {
        if (image != null) {
            gfx.drawImage(image, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Draws text wrapped to the screen less margin px each side, centred on the screen and moved
     * by x and y.
     */
    public void drawMessage(String text, int x, int y, int rgb, int margin) {
        drawLines(text, x, y, rgb, -1, margin);
    }

    // The same with a one-pixel outline
    public void drawMessage(String text, int x, int y, int rgb, int outline, int margin) {
        drawLines(text, x, y, rgb, outline, margin);
    }

    public void drawLines(String text, int x, int y, int rgb, int outline, int margin) {
        Font font = game.fontFor(0);
        gfx.setFont(font);
        String[] lines = new String[16];
        int count = 0;
        int start = 0;
        int width = screenWidth - 2 * margin;
        // A line takes words while they fit; a single word too wide still gets a line of its own.
        while (start < text.length() && count < lines.length) {
            int end = text.length();
            if (font.stringWidth(text.substring(start)) > width) {
                end = start;
                int space = text.indexOf(' ', start + 1);
                while (space > 0 && font.stringWidth(text.substring(start, space)) <= width) {
                    end = space;
                    space = text.indexOf(' ', space + 1);
                }
                if (end == start) {
                    end = space < 0 ? text.length() : space;
                }
            }
            lines[count++] = text.substring(start, end);
            start = end + 1;
        }
        int top = (screenHeight - count * font.getHeight()) / 2 + y;
        for (int i = 0; i < count; i++) {
            int lx = screenWidth / 2 + x;
            int ly = top + i * font.getHeight();
            if (outline >= 0) {
                gfx.setColor(outline);
                gfx.drawString(lines[i], lx - 1, ly - 1, Graphics.TOP | Graphics.HCENTER);
                gfx.drawString(lines[i], lx + 1, ly + 1, Graphics.TOP | Graphics.HCENTER);
            }
            gfx.setColor(rgb);
            gfx.drawString(lines[i], lx, ly, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Frees the player pictures and loads the title picture
    public void loadTitle() {
        sprites = null;
        if (titleImage == null) {
            titleImage = loadImage("/title.png");
        }
        System.gc();
    }

    // Makes the player pictures of every side, body and colour
    public void makeSprites() {
        sprites = new Image[3][20];
        for (int side = 0; side < 3; side++) {
            for (int i = 0; i < 20; i++) {
                sprites[side][i] = figure(side, i / 10, i % 10, 1);
            }
        }
    }

    /**
     * A player seen from above, 11 x 11 pixels times scale: a shirt in the side's colour, broader
     * for body 1, and the head in the player's colour.
     */
    public Image figure(int side, int body, int colour, int scale) {
        int size = 11 * scale;
        int[] pixels = new int[size * size];
        int half = size / 2;
        int shirtX = (body == 0 ? 4 : 5) * scale;
        int shirtY = 3 * scale;
        int head = 2 * scale;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int dx = x - half;
                int dy = y - half;
                if (dx * dx + dy * dy <= head * head) {
                    pixels[y * size + x] = 0xFF000000 | COLOURS[colour % 10];
                } else if (dx * dx * shirtY * shirtY + dy * dy * shirtX * shirtX <= shirtX * shirtX * shirtY * shirtY) {
                    pixels[y * size + x] = 0xFF000000 | SHIRTS[side];
                }
            }
        }
        return Image.createRGBImage(pixels, size, size, true);
    }

    // Plays a sound resource, looped (mode 0) or once (mode 1), unless the sound is off
    public void playSound(int sound, int mode) {
        if (!game.soundOn) {
            return;
        }
        stopSound();
        try {
            InputStream in = getClass().getResourceAsStream("/sound" + sound + ".wav");
            player = Manager.createPlayer(in, "audio/x-wav");
            player.setLoopCount(mode == 0 ? -1 : 1);
            player.start();
        } catch (Throwable ex) {
            player = null;
        }
    }

    // Stops what plays
    public void stopSound() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable ex) {
            }
            player = null;
        }
    }

    public void vibrate(int ms) {
        if (game.vibOn) {
            Display.getDisplay(game).vibrate(ms);
        }
    }

    protected void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draws the screen of the current state from Game's fields
    public void drawState(Graphics g) {
        Game gm = game;
        String[][] t = gm.texts;
        // States without a screen of their own keep what was drawn, such as showMessage's text,
        // unless a menu is to be drawn over them.
        switch (gm.state) {
            case 11:
            case 20:
            case 25:
            case 40:
            case 41:
            case 45:
            case 48:
            case 50:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 100:
                break;
            default:
                if (gm.screenState != 22) {
                    return;
                }
        }
        g.setColor(0x003000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        switch (gm.state) {
            case 11:
                drawTitle(g, gm.teamNames[gm.selectedTeam]);
                break;
            case 20:
            case 25:
            case 50:
                drawMatch(g);
                if (gm.state == 50) {
                    drawMessage(t[25][0], 0, -20, 0xFFFF00, 0, 1);
                    drawScore(g, screenHeight / 2);
                }
                break;
            case 40: {
                boolean open = (!gm.currentTeam.licensed && gm.specialBonusUnlocked) || gm.unlockedTeam1 < 0;
                drawTitle(g, t[gm.currentTeam.licensed ? 0 : 13][0]);
                String team = gm.teamNames[gm.selectedTeam];
                drawRow(g, 0, t[4][0], open ? "< " + team + " >" : team);
                drawRow(g, 1, t[5][0], "< " + t[17][gm.extraRound ? 1 : 0] + " >");
                drawRow(g, 2, t[10][0], "< " + t[15][gm.difficulty] + " >");
                drawPrompt(g);
                break;
            }
            case 41:
                drawTitle(g, t[18][0]);
                drawFormation(g, gm.selectedIndex);
                drawPrompt(g);
                break;
            case 45:
                drawTitle(g, t[20][0] + " " + (gm.currentTeam.round + 1));
                drawMessage(gm.teamNames[gm.selectedTeam], 0, -12, 0xFFFFFF, 0, 4);
                drawMessage(gm.teamNames[gm.opponentTeam], 0, 12, 0xFFFFFF, 0, 4);
                drawPrompt(g);
                break;
            case 48:
            case 52:
                drawTitle(g, t[gm.state == 48 ? 23 : 26][0]);
                drawScore(g, screenHeight / 2 - 20);
                drawPrompt(g);
                break;
            case 53: {
                int place = 0;
                while (gm.currentTeam.table[place][0] != gm.selectedTeam) {
                    place++;
                }
                drawTitle(g, t[33][0]);
                drawMessage(t[42][0] + (place + 1), 0, -10, 0xFFFFFF, 0, 4);
                if (place == 0) {
                    drawMessage(t[35][0], 0, 12, 0xFFFF00, 0, 4);
                }
                drawPrompt(g);
                break;
            }
            case 54:
            case 56:
                drawLineup(g);
                break;
            case 55:
            case 100: {
                Body cursor = gm.matchCursor;
                g.drawImage(figure(0, cursor.bodyType, cursor.colour, 6), screenWidth / 2, screenHeight / 3, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
        }
    }

    public void drawTitle(Graphics g, String title) {
        g.setFont(game.fontFor(0));
        g.setColor(0xFFFF00);
        g.drawString(title, screenWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);
    }

    // Blinks the prompt at the foot of the screen
    public void drawPrompt(Graphics g) {
        if ((stateFrames / 6) % 2 == 0) {
            g.setFont(game.fontFor(0));
            g.setColor(0xFFFFFF);
            g.drawString(game.texts[38][0], screenWidth / 2, screenHeight - 4, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // One row of the season setup, marked when it is the row being changed
    public void drawRow(Graphics g, int row, String label, String value) {
        int y = 40 + row * 44;
        Font font = game.fontFor(0);
        if (game.subState == row) {
            g.setColor(0x206020);
            g.fillRect(4, y - 2, screenWidth - 8, 2 * font.getHeight() + 4);
        }
        g.setFont(font);
        g.setColor(0xFFFF00);
        g.drawString(label, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        g.drawString(value, screenWidth / 2, y + font.getHeight(), Graphics.TOP | Graphics.HCENTER);
    }

    public void drawScore(Graphics g, int y) {
        Game gm = game;
        drawMessage(gm.teamNames[gm.selectedTeam] + " " + gm.matchHomeScore, 0, y - screenHeight / 2 + 16, 0xFFFFFF, 0, 4);
        drawMessage(gm.teamNames[gm.opponentTeam] + " " + gm.matchAwayScore, 0, y - screenHeight / 2 + 36, 0xFFFFFF, 0, 4);
    }

    // The formation on a small pitch, the goal at the bottom, with its name
    public void drawFormation(Graphics g, int formation) {
        int x0 = (screenWidth - 90) / 2;
        int y0 = 30;
        g.setColor(0x2E8B2E);
        g.fillRect(x0, y0, 90, 120);
        g.setColor(0xFFFFFF);
        g.drawRect(x0, y0, 89, 119);
        g.drawLine(x0, y0 + 60, x0 + 89, y0 + 60);
        g.setColor(SHIRTS[0]);
        for (int i = 0; i < 10; i++) {
            int x = x0 + (1 + Game.matchFormations[formation][i][1]) * 11;
            int y = y0 + 120 - (1 + Game.matchFormations[formation][i][0]) * 12;
            g.fillArc(x - 3, y - 3, 7, 7, 0, 360);
        }
        g.setColor(SHIRTS[2]);
        g.fillArc(x0 + 42, y0 + 113, 7, 7, 0, 360);
        g.setFont(game.fontFor(0));
        g.setColor(0xFFFF00);
        g.drawString("< " + game.texts[22][formation] + " >", screenWidth / 2, y0 + 126, Graphics.TOP | Graphics.HCENTER);
    }

    public String playerName(int id) {
        return id < 100 ? game.playerNames[game.selectedTeam][id] : game.customTeamNames[id - 100];
    }

    /**
     * The team sheet (54) and the substitutions (56): the formation or the substitutions left,
     * the eleven starters with the cursor, and the player they would swap with.
     */
    public void drawLineup(Graphics g) {
        Game gm = game;
        Font font = Font.getFont(64, 0, 8);
        int line = font.getHeight();
        g.setFont(font);
        String head = gm.state == 54 ? gm.texts[18][0] + ": < " + gm.texts[22][gm.selectedIndex] + " >"
                : gm.texts[41][0] + gm.substitutionsLeft;
        if (gm.state == 54 && gm.subState == 0) {
            g.setColor(0x206020);
            g.fillRect(0, 2, screenWidth, line);
        }
        g.setColor(0xFFFF00);
        g.drawString(head, screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
        byte[] order = gm.currentTeam.squad;
        for (int i = 0; i < 11; i++) {
            int y = 4 + (i + 1) * line;
            if (gm.subState == 1 && i == gm.teamListIndex) {
                g.setColor(0x206020);
                g.fillRect(0, y, screenWidth, line);
            }
            g.setColor(0xFFFFFF);
            g.drawString((i + 1) + " " + playerName(order[i]), 4, y, Graphics.TOP | Graphics.LEFT);
        }
        if (gm.swapSelecting) {
            g.setColor(0xFFFF00);
            g.drawString("< " + playerName(order[gm.teamCursorIndex]) + " >", screenWidth / 2, 6 + 12 * line,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The match around the camera: the pitch, goals, keepers, players, the ball, the name of the
     * player on the ball and of the one the keys steer, the score and the minute.
     */
    public void drawMatch(Graphics g) {
        Game gm = game;
        if (gm.matchBall == null || sprites == null) {
            return;
        }
        int ox = Math.max(screenWidth - 188, Math.min(8, screenWidth / 2 - gm.cameraX));
        int oy = Math.max(screenHeight - 256, Math.min(16, screenHeight / 2 - gm.cameraY));
        g.drawImage(pitch, ox, oy, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawRect(ox + 77, oy - 6, 27, 6);
        g.drawRect(ox + 77, oy + 240, 27, 6);
        drawBody(g, gm.matchHomeGoal, 2, ox, oy);
        drawBody(g, gm.matchAwayGoal, 2, ox, oy);
        for (int i = 0; i < 10; i++) {
            drawBody(g, gm.matchHomePlayers[i], 0, ox, oy);
            drawBody(g, gm.matchAwayPlayers[i], 1, ox, oy);
        }
        Body ball = gm.matchBall;
        g.setColor(0x104010);
        g.fillArc(ox + ball.posX - 2, oy + ball.posY - 1, 5, 5, 0, 360);
        g.setColor(0xFFFFFF);
        g.fillArc(ox + ball.posX - 3, oy + ball.posY - 3, 5, 5, 0, 360);
        Font font = Font.getFont(64, 0, 8);
        g.setFont(font);
        for (int i = 0; i < 10; i++) {
            OutfieldPlayer p = gm.matchHomePlayers[i];
            if (p.state == 1 || p.state == 2 || ball.holder == p) {
                drawName(g, p, 0xFFFF00, ox, oy);
            }
            if (ball.holder == gm.matchAwayPlayers[i]) {
                drawName(g, gm.matchAwayPlayers[i], 0xFFFFFF, ox, oy);
            }
        }
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, font.getHeight());
        g.setColor(0xFFFFFF);
        g.drawString(gm.teamNames[gm.selectedTeam] + " " + gm.matchHomeScore + " - " + gm.matchAwayScore
                + " " + gm.teamNames[gm.opponentTeam], 2, 0, Graphics.TOP | Graphics.LEFT);
        int minute = gm.animationTimer * 45 / gm.matchDuration() + (gm.secondHalf ? 45 : 0);
        g.drawString("" + Math.min(minute, gm.secondHalf ? 90 : 45), screenWidth - 2, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void drawName(Graphics g, OutfieldPlayer player, int rgb, int ox, int oy) {
        g.setColor(rgb);
        g.drawString(player.name, ox + player.posX, oy + player.posY - 7, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public void drawBody(Graphics g, Body body, int side, int ox, int oy) {
        g.drawImage(sprites[side][(body.bodyType % 2) * 10 + body.colour % 10], ox + body.posX, oy + body.posY,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    // Turns a key into the held values that Game reads each tick
    protected void keyPressed(int keyCode) {
        setKey(keyCode, 1);
    }

    protected void keyReleased(int keyCode) {
        setKey(keyCode, 0);
    }

    // Soft keys are -6 (left) and -7 (right), clear is -8; digits double as the arrows and fire
    public void setKey(int keyCode, int held) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception ex) {
        }
        if (keyCode == -6) {
            keyAction = held;
        } else if (keyCode == -7 || keyCode == -8) {
            keyAction = -held;
        } else if (keyCode == KEY_NUM5 || action == FIRE) {
            keyAction = 2 * held;
        } else if (keyCode == KEY_NUM4 || action == LEFT) {
            keyX = -held;
        } else if (keyCode == KEY_NUM6 || action == RIGHT) {
            keyX = held;
        } else if (keyCode == KEY_NUM2 || action == UP) {
            keyY = -held;
        } else if (keyCode == KEY_NUM8 || action == DOWN) {
            keyY = held;
        } else if (keyCode == KEY_STAR) {
            keyA = held;
        } else if (keyCode == KEY_POUND) {
            keyB = held;
        }
    }

    // Keys released while something else is shown never reach the canvas, so none stays held.
    protected void hideNotify() {
        keyAction = keyX = keyY = keyA = keyB = 0;
        game.skipFrame = true;
    }

    protected void showNotify() {
        game.refreshView();
    }
}
