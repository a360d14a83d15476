/*
 * Runs the game as a MIDlet. The constructor shows the GameScreen canvas and starts a thread, and
 * run loads text, formation and team resources, restores saved data, then ticks about every 80 ms.
 * Each tick copies the canvas key state and keeps last tick's values, so handlers react only to
 * new presses. updateScreen then hands control to the logo sequence, the menu, or the updateState
 * state machine. setScreen builds menus with clearMenu and addMenuText, moveMenu moves through
 * them, paintMenu draws them and handleMenuAction acts on the choice. updateMatch and
 * updatePlayers run a match, and saveState, loadState and persist keep settings, both seasons and
 * five custom teams in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Also listens for the OK command of the name form. The canvas, the ball, the players and the
 * goalkeepers are each given this instance.
 */
public class Game extends MIDlet implements Runnable, CommandListener {

    /**
     * Created once by the constructor; all drawing and sound go through it, and run reads its key
     * fields each tick.
     */
    public static GameScreen canvas;
    /**
     * When set during a match tick (state 20), the game leaves for the pause state 25 as the back
     * key would; updateState resets it at the end of every call.
     */
    public boolean skipFrame = false;
    /**
     * Serialized save record; it holds bytes only between saveState or saveToStore and the end of
     * loadState or persist, which set it to null.
     */
    public byte[] saveData;
    public Thread gameThread;
    public boolean quit = false;
    public boolean paused = false;
    /**
     * Time the current tick began, used to shorten the following sleep by the tick's own run time.
     */
    public long executionTime;
    public int sleepTime;
    /**
     * Key values copied from the canvas at the start of each tick. Handlers compare them with the
     * prev* copies so a held key acts once: keyX > 0 && prevKeyX == 0 fires only on the tick the
     * right key goes down.
     */
    public int keyAction;
    public int keyX;
    public int keyY;
    public int keyA;
    public int keyB;
    public int prevKeyAction;
    public int prevKeyX;
    public int prevKeyY;
    /**
     * Selects what updateScreen runs: 0 the updateState machine, 11 the logo sequence, 22 the
     * current menu. The logo and the menu hand back to 0 when they finish.
     */
    public int screenState = 0;
    public boolean soundOn = true;
    public boolean vibOn = true;
    public boolean optionFlag = false;
    public String[][] texts;
    public String[][] legalTexts;
    /**
     * Logo sequence state: how many images, which comes next, one background colour per image, and
     * the delay between images in ms, measured from logoTimerStart.
     */
    public int logoCount = 0;
    public int logoIndex = 0;
    public int[] logoColors;
    public int logoDelay;
    public long logoTimerStart;
    public boolean frameDone;
    /**
     * Set by handleMenuAction when a choice moves to another game state; updateMenu then returns
     * true so updateScreen drops back to the state machine. setScreen clears it.
     */
    public boolean stateChanged;
    public Image screenImage;
    /**
     * paintMenu draws only when both are true and then clears needRedraw, so anything that changes
     * the menu must set needRedraw again.
     */
    public boolean menuVisible = false;
    public boolean needRedraw = false;
    /**
     * 3 is a one-item selector that cycles through items, 4 a paged text view; updateMenu treats 2
     * like 4 for the back key.
     */
    public int menuType;
    public int menuSelected;
    /**
     * Action code of the item last activated, or -2 when a paged view runs past its end.
     */
    public int menuAction;
    public int menuX;
    public int menuY;
    public int menuWidth;
    public int menuHeight;
    /**
     * Index of the first entry on the current page of a paged menu, and how many entries fit on
     * that page.
     */
    public int scrollStart;
    public int scrollCount;
    public Font menuFont;
    /**
     * One array of option strings per item; an item with several strings cycles through them each
     * time it is activated.
     */
    public String[][] menuItems;
    /**
     * Per item: font id, action code, index of the shown option, widest option in pixels (at least
     * 8), and line height.
     */
    public int[][] menuItemInfo;
    public static Form nameForm;
    public static TextField nameTextField;
    public static String nameOkLabel;
    /**
     * Current game state read by updateState; menu choices and applyName also set it.
     */
    public int state = 0;
    public int previousState;
    /**
     * Ticks spent in the current state. It is incremented before each switch and reset to 0 when
     * the state changes, so it reads 1 on a state's first tick.
     */
    public int stateTimer = 0;
    public int cameraX;
    public int cameraY;
    public int animationTimer;
    public int difficulty = 0;
    /**
     * Formation index 0 to 5 for the player's side; it is also saved.
     */
    public int selectedIndex = 0;
    public int opponentFormation;
    /**
     * Row or mode inside states 40, 54 and 56.
     */
    public int subState;
    public int domesticTeamCount;
    public int licensedTeamCount;
    public int teamListIndex = 0;
    public int teamCursorIndex = 0;
    /**
     * Set to 3 by startMatch and decremented for each substitution in state 56.
     */
    public int substitutionsLeft;
    public byte selectedTeam;
    public byte opponentTeam;
    /**
     * Indices into the opponent's player list that give its lineup; startMatch replaces it with
     * one entry per opponent player, in list order.
     */
    public byte[] opponentOrder = new byte[30];
    /**
     * Values from the first headline entry. They decide which team is preselected and whether the
     * team can be chosen in state 40.
     */
    public byte unlockedTeam1;
    public byte unlockedTeam2;
    public boolean secondHalf;
    public boolean swapSelecting = false;
    public boolean extraRound;
    public boolean specialBonusUnlocked;
    /**
     * Points at licensedTeams or domesticTeams; the state machine does every season operation
     * through it.
     */
    public Season currentTeam;
    public Season licensedTeams;
    public Season domesticTeams;
    /**
     * Per team, one row of six bytes for each player, filled by loadTeams.
     */
    public byte[][][] playerStats;
    /**
     * Five custom teams of six bytes each. Index 0 is body type (0 or 1), 1 is colour (0 to 9), 2
     * to 5 are skills (0 to 9), raised only while customTeamCost stays at most 30.
     */
    public byte[][] customTeamStats;
    public byte[] teamPrices;
    /**
     * Four rows of three values per team, which loadTeams reads as unsigned.
     */
    public short[][][] teamStrengths;
    public String[][] playerNames;
    public String[] teamNames;
    public String[] customTeamNames;
    public int currentScreen;
    public int previousScreen;
    public boolean needMenuUpdate;
    public int frame;
    /**
     * Six formations of ten outfield positions, each a row and a column on a grid; prepareKickOff
     * and startMatch turn them into pitch spots.
     */
    public static int[][][] matchFormations;
    /**
     * 0 is normal play and 3 follows a goal scored in phase 0. Phases 4 to 6 hold a pending
     * corner, throw-in or goal, and updateMatch freezes in phases 2 and 3.
     */
    public int matchPhase;
    public int matchPendingTarget;
    public int matchPhaseTimer;
    /**
     * Team that takes the pending corner, or whose possession the pending throw-in ends.
     */
    public OutfieldPlayer[] matchPendingPlayers;
    /**
     * Ten outfield players per side. The goalkeepers are kept separately, so in a lineup of
     * eleven, index 0 maps to the goalkeeper and 1 to 10 to these players.
     */
    public OutfieldPlayer[] matchHomePlayers = new OutfieldPlayer[10];
    public OutfieldPlayer[] matchAwayPlayers = new OutfieldPlayer[10];
    /**
     * Figure shown while a custom team is edited; setScreen(10) copies the team's body type and
     * colour into it.
     */
    public OutfieldPlayer matchCursor = new OutfieldPlayer(this, 1, null);
    public Goalkeeper matchHomeGoal;
    public Goalkeeper matchAwayGoal;
    public Body matchBall;
    /**
     * 0 after startMatch, 1 after prepareKickOff for the second half; it decides which end line
     * counts as a goal for which side.
     */
    public int attackDirection;
    /**
     * Side in possession, or the side taking the next restart.
     */
    public OutfieldPlayer[] matchActiveTeam;
    /**
     * Seeded at the start of run; randomInt returns 0 until then.
     */
    public static Random rng;
    public int matchHomeScore;
    public int matchAwayScore;
    /**
     * Starts at 90 and drifts by 2 each match frame in a 34-frame cycle.
     */
    public int matchScrollOffset;
    /**
     * Pitch position of the last throw-in or corner.
     */
    public int matchResetX;
    public int matchResetY;
    public byte matchPitchOffsetX;
    public byte matchPitchOffsetY;
    public boolean matchStarted;
    public String[] matchHomeNames;
    public int[][] matchHomeStats;
    public String[] matchAwayNames;
    public int[][] matchAwayStats;
    /**
     * Players swapped off in state 56, one slot per substitution; -1 marks an empty slot.
     */
    public int[] matchRecentSwaps;
    /**
     * Phase to return to when a pending restart is applied.
     */
    public int matchSavedPhase;
    /**
     * Players found back at their spot during the current 10-frame sampling window of
     * updatePlayers.
     */
    public int readyCount = 0;
    /**
     * Home player that follows the keys this frame, set by updatePlayers.
     */
    public OutfieldPlayer matchBallHolder;

    public Game() {
        // The canvas is shown before the thread starts, so run can draw to it while loading; the
        // gc calls free memory between large allocations.
        System.gc();
        canvas = new GameScreen(this);
        System.gc();
        Display.getDisplay(this).setCurrent(canvas);
        gameThread = new Thread(this);
        System.gc();
        gameThread.start();
    }

    public final void startApp() {
        // Shows the canvas again and lets the run loop resume ticking.
        Display.getDisplay(this).setCurrent(canvas);
        paused = false;
    }

    public final void pauseApp() {
        paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        // Setting quit ends the run loop. run also calls this after its loop, so the save happens
        // on either path.
        quit = true;
        persist();
        notifyDestroyed();
    }

    public final String firstWord(String s) {
        // Copies characters up to the first space: "ab cd" gives "ab", a string without spaces
        // comes back whole, and a leading space gives an empty string.
        char[] chars = s.toCharArray();
        int end = 0;
        while (end < chars.length && chars[end] != ' ') {
            end++;
        }
        return new String(chars, 0, end);
    }

    public final void run() {
        // Seeded before anything can call randomInt.
        rng = new Random(System.currentTimeMillis());
        initArrays();
        System.gc();
        canvas.init();
        System.gc();
        // Texts must be parsed before loadState, which builds the default custom team names from
        // entry 37.
        texts = parseTexts(readResource("/Textos.txt"));
        legalTexts = parseTexts(readResource("/clubLegal.txt"));
        canvas.flush();
        // Builds the name form now; only showNameForm puts it on screen.
        showNameInput(texts[32][0], texts[32][1], texts[32][2], 10);
        byte[] formationData = readResource("/formation.dat");
        String[][] headline = parseTexts(readResource("/headline.txt"));
        // The first headline entry holds three '|'-separated numbers: the two unlocked team values
        // and the licensed team count, which loadState needs to size its season.
        unlockedTeam1 = (byte) Integer.parseInt(headline[0][0]);
        unlockedTeam2 = (byte) Integer.parseInt(headline[0][1]);
        licensedTeamCount = Integer.parseInt(headline[0][2]);
        System.gc();
        canvas.flush();
        // Restores settings, seasons and custom teams; it relies on texts and licensedTeamCount
        // set above.
        loadState();
        matchFormations = new int[6][10][2];
        int idx = 0;
        // formation.dat holds 120 bytes, 20 per formation, as row/column pairs for ten players.
        // For example, i = 23 goes to formation 23 / 20 = 1, player (23 >> 1) % 10 = 1, coordinate
        // 23 % 2 = 1.
        for (int i = 0; i < 120; i++) {
            idx = i / 20;
            matchFormations[idx][(i >> 1) % 10][i % 2] = formationData[i];
        }
        // The pitch and the Body tables are prepared only after canvas.init has run and memory has
        // been freed.
        canvas.makePitch();
        canvas.flush();
        Body.init(canvas);
        canvas.flush();
        System.gc();
        while (!quit) {
            if (!paused) {
                executionTime = System.currentTimeMillis();
                // Previous values are saved before fresh ones are read; every new-press check in
                // the handlers depends on this order.
                prevKeyAction = keyAction;
                prevKeyX = keyX;
                prevKeyY = keyY;
                keyAction = canvas.keyAction;
                keyX = canvas.keyX;
                keyY = canvas.keyY;
                keyA = canvas.keyA;
                keyB = canvas.keyB;
                // An exception in one tick is printed and dropped, so the loop keeps running.
                try {
                    updateScreen();
                    canvas.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    e.toString();
                }
                // Sleeps for the rest of an 80 ms tick, at least 1 ms: a 30 ms tick sleeps 50 ms,
                // a 100 ms tick sleeps 1 ms.
                sleepTime = 80 - (int) (System.currentTimeMillis() - executionTime);
                if (sleepTime < 1) {
                    sleepTime = 1;
                }
                try {
                    Thread.sleep(sleepTime);
                } catch (Exception ex) {
                }
            }
        }
        // Reached once quit is set, either by the quit menu action or by destroyApp.
        canvas.stopSound();
        persist();
        destroyApp(true);
    }

    public static final int randomInt(int bound) {
        // Returns 0 until run seeds rng; otherwise it takes the absolute value of the next int
        // modulo bound, as used to pick one of 6 opponent formations. bound must not be 0.
        int result = 0;
        if (rng != null) {
            result = Math.abs(rng.nextInt()) % bound;
        }
        return result;
    }

    public final byte[] readResource(String path) {
        // Reads the resource twice: once through a 1024-byte scratch buffer just to total its
        // length, then again into an array of exactly that size. If the resource is missing, the
        // exception is swallowed and the zero-filled scratch buffer is returned.
        System.gc();
        InputStream is = getClass().getResourceAsStream(path);
        byte[] buf = new byte[1024];
        try {
            int totalRead = 0;
            int chunk;
            // First pass only measures the resource size
            while ((chunk = is.read(buf, 0, buf.length)) > 0) {
                totalRead += chunk;
            }
            is.close();
            System.gc();
            // Second pass: the stream is reopened and read until the exact-size buffer is full,
            // because one read may return fewer bytes.
            buf = new byte[totalRead];
            is = getClass().getResourceAsStream(path);
            int done = is.read(buf, 0, buf.length);
            while (done < buf.length) {
                done += is.read(buf, done, buf.length - done);
            }
            is.close();
        } catch (Exception e) {
        }
        System.gc();
        return buf;
    }

    public final void readResourceInto(byte[] buffer, String path) {
        // Fills the whole given buffer one byte at a time, so the buffer's length sets how much is
        // read. Exceptions are swallowed and leave the rest of the buffer as it was.
        System.gc();
        InputStream is = getClass().getResourceAsStream(path);
        try {
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = (byte) is.read();
            }
            is.close();
        } catch (Exception e) {
        }
        System.gc();
    }

    // Splits text into entries; "{...}" groups several lines into one entry, '|' separates values
    public final String[][] parseTexts(byte[] data) {
        // The first pass records a start and an end position in offsets for every value. For each
        // '{' block it adds a header slot that counts down once per value, so a block of three
        // values stores -3. Outside a block, each value becomes its own one-string entry. The
        // table has 1024 slots.
        int count = 0;
        int headerIdx = 0;
        short[] offsets = new short[1024];
        boolean inText = false;
        boolean inBlock = false;
        boolean skipFirstNewline = true;
        int blockCount = 0;
        String raw = new String(data);
        for (int pos = 0; pos < raw.length(); pos++) {
            // Codes used: 123 '{', 125 '}', 124 '|', 10 newline, 32 space. Inside a value, any
            // code below 32 also ends it.
            int charCode = raw.charAt(pos) & 0xFF;
            if (inText) {
                if (charCode == 125) {
                    inBlock = false;
                }
                // The end position goes into the slot after the start, which completes the pair.
                if (charCode < 32 || charCode == 124 || charCode == 125) {
                    offsets[count + 1] = (short) pos;
                    count += 2;
                    inText = false;
                }
            } else {
                if (charCode == 125) {
                    inBlock = false;
                } else if (charCode == 123) {
                    headerIdx = count;
                    count++;
                    inBlock = true;
                    blockCount++;
                    skipFirstNewline = true;
                } else if (inBlock && charCode == 10) {
                    if (skipFirstNewline) {
                        skipFirstNewline = false;
                    } else {
                        count++;
                        offsets[count++] = -1;
                        offsets[headerIdx]--;
                    }
                } else if (charCode >= 32) {
                    inText = true;
                    offsets[count] = (short) pos;
                    if (!inBlock) {
                        blockCount++;
                    } else {
                        offsets[headerIdx]--;
                    }
                    skipFirstNewline = true;
                }
            }
        }
        // Second pass: a negative slot is a block header that gives its value count, otherwise the
        // entry is a single value. For "{A|B}" the header is -2 and the pairs are (1,2) and (3,4),
        // which gives {"A","B"}.
        String[][] result = new String[blockCount][];
        int idx = 0;
        for (int b = 0; b < blockCount; b++) {
            int len;
            short marker = offsets[idx];
            if (marker < 0) {
                len = marker * -1;
                idx++;
            } else {
                len = 1;
            }
            result[b] = new String[len];
            for (int k = 0; k < len; k++) {
                short start = offsets[idx++];
                short end = offsets[idx++];
                result[b][k] = end < 0 ? " " : raw.substring(start, end);
            }
        }
        return result;
    }

    public final void updateScreen() {
        // The logo and menu modes return true when done and hand control back to updateState.
        switch (screenState) {
            case 0:
                updateState();
                break;
            case 11:
                if (updateLogo()) {
                    screenState = 0;
                    break;
                }
                break;
            case 22:
                if (updateMenu()) {
                    screenState = 0;
                    break;
                }
                break;
        }
    }

    public final void refreshView() {
        // Forces a full canvas redraw and, in menu mode, a menu redraw. It then plays sound 0 in
        // states 10, 40 and 55, and sound 1 in 11, 41, 43, 45, 53, 54 and 57.
        needMenuUpdate = true;
        canvas.redrawAll = true;
        switch (screenState) {
            case 22:
                needRedraw = true;
                break;
        }
        switch (state) {
            case 10:
            case 40:
            case 55:
                canvas.playSound(0, 0);
                break;
            case 11:
            case 41:
            case 43:
            case 45:
            case 53:
            case 54:
            case 57:
                canvas.playSound(1, 0);
                break;
        }
    }

    public final void startLogo(int count, int[] colors, int delay) {
        logoCount = count;
        logoIndex = 0;
        logoColors = colors;
        logoDelay = delay;
        // Backdated by one delay so the first image appears on the first update, not after a wait.
        logoTimerStart = System.currentTimeMillis() - logoDelay;
        screenState = 11;
    }

    public final boolean updateLogo() {
        boolean done = false;
        // Each time the delay passes, it paints the next background colour and loads an image:
        // index 0 gets the first logo, later indices the second. With count 2 and 3000 ms, the
        // first shows at once, the second after 3 s, and done is returned at 6 s.
        if (System.currentTimeMillis() - logoTimerStart >= logoDelay) {
            if (logoIndex == logoCount) {
                done = true;
            } else {
                canvas.fill(logoColors[logoIndex]);
                if (logoIndex == 0) {
                    canvas.logo = canvas.loadImage("/jamdat.png");
                } else {
                    canvas.logo = canvas.loadImage("/codemasters.png");
                }
                logoIndex++;
                logoTimerStart = System.currentTimeMillis();
            }
        }
        return done;
    }

    public final boolean updateMenu() {
        // For every menu type except 2 and 4, keys go to moveMenu. For types 2 and 4, a new press
        // of keyAction -1 is taken as back (-2) instead.
        if ((menuType != 2 && menuType != 4) || keyAction != -1 || keyAction == prevKeyAction) {
            // Direction is the new keyY value if it changed, otherwise the new keyX, otherwise 0.
            // Activation is a change of keyAction to a positive value.
            if (moveMenu(keyY != prevKeyY ? keyY : keyX != prevKeyX ? keyX : 0,
                    keyAction != prevKeyAction ? keyAction > 0 : false)) {
                handleMenuAction(menuAction);
            }
        } else {
            handleMenuAction(-2);
        }
        // A choice that changed the game state ends menu mode.
        if (stateChanged) {
            return true;
        }
        if (needRedraw) {
            canvas.redrawAll = true;
        }
        frameDone = true;
        return false;
    }

    // Sets the area the menu is laid out in
    public final void setMenuBounds(int x, int y, int width, int height) {
        menuX = x;
        menuY = y;
        menuWidth = width;
        menuHeight = height;
    }

    public final void clearMenu() {
        // Also clears canvas.question, so a screen that shows a question must set it after calling
        // this.
        menuVisible = false;
        needRedraw = false;
        menuItems = null;
        menuItemInfo = null;
        menuSelected = 0;
        canvas.question = null;
    }

    // Adds a text, wrapped over several entries if it is wider than the menu
    public final void addMenuText(int fontId, String text) {
        // Items added here carry action 0.
        Font font = fontFor(fontId);
        if (font.stringWidth(text) <= menuWidth) {
            addMenuText(fontId, new String[]{text}, 0, 0);
            return;
        }
        String[] wrapped = wrapText(fontId, text);
        for (int i = 0; i < wrapped.length; i++) {
            addMenuText(fontId, new String[]{wrapped[i]}, 0, 0);
        }
    }

    public final void addMenuText(int fontId, String[] texts) {
        // Each string becomes a separate item, wrapped as needed.
        for (int i = 0; i < texts.length; i++) {
            addMenuText(fontId, texts[i]);
        }
    }

    public final void addMenuText(int fontId, String text, int action) {
        addMenuText(fontId, new String[]{text}, action, 0);
    }

    public final void addMenuText(int fontId, String[] texts, int action) {
        // Only the first string is used, so the item has a single option.
        String[] item = new String[]{texts[0]};
        addMenuText(fontId, item, action, 0);
    }

    public final void addMenuText(int fontId, String[] texts, int action, int defaultOption) {
        // Grows both parallel arrays by one and copies the existing items, so menuItems[i] and
        // menuItemInfo[i] describe the same item.
        int count = menuItemInfo != null ? menuItemInfo.length : 0;
        String[][] newItems = new String[count + 1][];
        int[][] newInfo = new int[count + 1][];
        int i = 0;
        while (i < count) {
            newInfo[i] = menuItemInfo[i];
            newItems[i] = menuItems[i];
            i++;
        }
        Font font = fontFor(fontId);
        // Width of the widest option, at least 8.
        int maxWidth = 8;
        for (int j = 0; j < texts.length; j++) {
            int w = font.stringWidth(texts[j]);
            if (maxWidth < w) {
                maxWidth = w;
            }
        }
        newItems[i] = texts;
        newInfo[i] = new int[]{fontId, action, defaultOption, maxWidth, font.getHeight()};
        menuItems = newItems;
        menuItemInfo = newInfo;
    }

    public final Font fontFor(int code) {
        // Every font id maps to the same bold, medium, proportional font.
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public final void showMenuDefault() {
        showMenu(0);
    }

    public final void showMenu(int actionIndex) {
        // Shows a type 3 selector that starts at item actionIndex.
        menuSelected = actionIndex;
        menuVisible = true;
        needRedraw = true;
        menuType = 3;
    }

    public final void showScrollMenu() {
        // Counts the entries of the first page; an entry fits while the running height stays below
        // menuHeight. With heights of 20 and menuHeight 100 four entries fit, since the fifth
        // brings the total to 100. At least one item must have been added.
        menuVisible = true;
        needRedraw = true;
        menuType = 4;
        scrollStart = 0;
        scrollCount = 0;
        int totalHeight = 0;
        int i = 0;
        while (i < menuItemInfo.length) {
            totalHeight += menuItemInfo[i][4];
            if (totalHeight >= menuHeight) {
                break;
            }
            scrollCount++;
            i++;
        }
    }

    public final boolean moveMenu(int direction, boolean activate) {
        // Type 3: direction -1 or 1 moves the selection, wrapping from the first item to the last
        // and back.
        if (menuType == 3) {
            if (direction == -1 && menuSelected > 0) {
                menuSelected--;
                needRedraw = true;
            } else if (direction == 1 && menuSelected < menuItemInfo.length - 1) {
                menuSelected++;
                needRedraw = true;
            } else if (direction == -1 && menuSelected == 0) {
                menuSelected = menuItemInfo.length - 1;
                needRedraw = true;
            } else if (direction == 1 && menuSelected == menuItemInfo.length - 1) {
                menuSelected = 0;
                needRedraw = true;
            }
            // Activation advances the item's option index and wraps at its option count: a
            // two-option item toggles between 0 and 1, a one-option item stays at 0. The action
            // code is passed on through menuAction.
            if (activate) {
                int[] item = menuItemInfo[menuSelected];
                item[2]++;
                if (menuItemInfo[menuSelected][2] == menuItems[menuSelected].length) {
                    menuItemInfo[menuSelected][2] = 0;
                }
                menuAction = menuItemInfo[menuSelected][1];
                needRedraw = true;
                return true;
            }
        }
        // Type 4: any key or activation turns to the next page.
        if (menuType == 4 && (activate || direction != 0)) {
            scrollStart += scrollCount;
            scrollCount = 0;
            int totalHeight = 0;
            // Skips leading blank entries. The != compares references, so it matches only the " "
            // literal produced by parseTexts and setScreen, not other strings.
            while (scrollStart < menuItemInfo.length) {
                if (menuItems[scrollStart][0] != " ") {
                    break;
                }
                scrollStart++;
            }
            int i = scrollStart;
            // Counts the entries that fit, the same way showScrollMenu does.
            while (i < menuItemInfo.length) {
                totalHeight += menuItemInfo[i][4];
                if (totalHeight >= menuHeight) {
                    break;
                }
                scrollCount++;
                i++;
            }
            // Drops trailing blank entries from the page but keeps at least the first entry.
            i = (scrollStart + scrollCount) - 1;
            while (i > scrollStart) {
                if (menuItems[i][0] != " ") {
                    break;
                }
                scrollCount--;
                i--;
            }
            // No entries left means the view ran past its end; -2 is reported the same way as the
            // back key.
            if (scrollCount == 0) {
                menuAction = -2;
                return true;
            }
            needRedraw = true;
            return false;
        }
        return false;
    }

    public final int selectedMenuValue() {
        // Read after activation, so it is the option just moved to.
        return menuItemInfo[menuSelected][2];
    }

    public final void paintMenu(Graphics g) {
        // Draws only when the menu is visible and marked dirty, then clears the mark. When
        // screenImage is set, the backdrop and that image are drawn first.
        if (!menuVisible || !needRedraw) {
            return;
        }
        needRedraw = false;
        if (screenImage != null) {
            canvas.drawImage(canvas.backdrop);
            canvas.drawImage(screenImage);
        }
        menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(menuFont);
        switch (menuType) {
            case 3:
                if (canvas.question != null) {
                    canvas.drawMessage(canvas.question, 0, 0, 0x00FFFF00, 0x0000100A, 1);
                }
                // Shows only the selected item's current option, wrapped and centred on 7/8 of the
                // menu height. With menuHeight 160 and two lines of 16, it starts at menuY + 140 -
                // 16 = menuY + 124. The arrows go before the first line and after the last.
                String[] lines = wrapText(0, menuItems[menuSelected][menuItemInfo[menuSelected][2]]);
                int textY = menuY + (menuHeight / 8) * 7
                        - (lines.length * menuItemInfo[menuSelected][4]) / 2;
                for (int l = 0; l < lines.length; l++) {
                    String line = lines[l];
                    String prefix = l == 0 ? "< " : "";
                    String suffix = l == lines.length - 1 ? " >" : "";
                    drawOutlinedText(g, 0, prefix + line + suffix, 0, textY);
                    textY += menuItemInfo[menuSelected][4];
                }
                break;
            case 4:
                // Centres the page vertically. Entries of one character or less, such as the " "
                // spacers, are not drawn but still take up their height.
                int totalH = 0;
                for (int k = scrollStart; k < scrollStart + scrollCount; k++) {
                    totalH += menuItemInfo[k][4];
                }
                int drawY = (menuHeight - totalH) / 2;
                for (int k = scrollStart; k < scrollStart + scrollCount; k++) {
                    if (menuItems[k][0].length() > 1) {
                        drawOutlinedText(g, 0, menuItems[k][0], 0, drawY);
                    }
                    drawY += menuItemInfo[k][4];
                }
                break;
        }
    }

    // Draws horizontally centred text with a black outline
    public final void drawOutlinedText(Graphics g, int unused, String text, int unused2, int y) {
        // Centres the text within the menu bounds using menuFont, so paintMenu must set menuFont
        // first. Four black copies, offset diagonally by one pixel, form the outline under the
        // yellow text.
        int textX = menuX + (menuWidth - menuFont.stringWidth(text)) / 2;
        g.setColor(0);
        g.drawString(text, textX - 1, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, textX + 1, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, textX - 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, textX + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x00FFFF00);
        g.drawString(text, textX, y, Graphics.TOP | Graphics.LEFT);
    }

    // Splits text into lines that fit the menu width, breaking at spaces where possible
    public final String[] wrapText(int fontId, String text) {
        // Measures byte by byte from lineStart until the width reaches menuWidth, remembering the
        // last space as the break; at the end of the text, the break is the end. Byte positions
        // are used as character indices, which line up for single-byte text.
        String[] result = new String[0];
        int lineStart = 0, lineEnd = 0;
        byte[] bytes = text.getBytes();
        Font font = fontFor(fontId);
        // With menuWidth 60 and 10-pixel glyphs, "ab cd efgh" stops after the second space and
        // gives "ab cd", then "efgh".
        while (lineEnd < bytes.length) {
            int l = lineStart;
            int byteVal = 0;
            int lineWidth = 0;
            while (lineWidth < menuWidth) {
                if (l == bytes.length) {
                    lineEnd = l;
                    break;
                }
                byteVal = bytes[l++];
                if (byteVal == 32) {
                    lineEnd = l - 1;
                }
                lineWidth += font.charWidth((char) byteVal);
            }
            // If no space was found since lineStart, lineEnd is still the previous break, below
            // lineStart. The line is then extended from where measuring stopped to the next byte
            // below 48, such as a space or most punctuation, or to the end, so it may be wider
            // than the menu.
            if (lineEnd - lineStart < 1) {
                int k = l;
                while (k < bytes.length && bytes[k] >= 48) {
                    k++;
                }
                lineEnd = k;
            }
            String[] newResult = new String[result.length + 1];
            for (int n = 0; n < result.length; n++) {
                newResult[n] = result[n];
            }
            newResult[result.length] = text.substring(lineStart, lineEnd);
            result = newResult;
            // The next line starts after the break character.
            lineStart = lineEnd + 1;
        }
        return result;
    }

    public final void sleep(int ms) {
        // Blocks the game thread; an interruption ends the wait early without error.
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    // Creates the record on first use, otherwise writes (save) or reads it
    public final void saveToStore(boolean save) {
        // When the store has no record yet, saveData is added as record 1 whatever save says; this
        // is how loadState stores its defaults on the first run. Any exception is swallowed and
        // leaves saveData as it was.
        try {
            RecordStore store = RecordStore.openRecordStore("prefs", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(saveData, 0, saveData.length);
            } else if (save) {
                store.setRecord(1, saveData, 0, saveData.length);
            } else {
                saveData = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception unused) {
        }
    }

    public final void showNameInput(String title, String label, String ok, int maxLen) {
        // The OK label is kept so commandAction can recognise the command; the text field is
        // limited to maxLen characters.
        nameOkLabel = ok;
        Command cmd = new Command(ok, Command.OK, 1);
        nameForm = new Form(title);
        nameTextField = new TextField(label, "", maxLen, TextField.ANY);
        nameTextField.setMaxSize(maxLen);
        nameForm.append(nameTextField);
        nameForm.addCommand(cmd);
        nameForm.setCommandListener(this);
    }

    public final void showNameForm() {
        Display.getDisplay(this).setCurrent(nameForm);
    }

    public final void applyName(String input) {
        // Control characters become spaces, and an empty entry keeps the old name. Afterwards the
        // custom team edit screen (10) is shown in state 55.
        char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] < 32) {
                chars[i] = 32;
            }
        }
        String name = new String(chars);
        if (name.length() > 0) {
            customTeamNames[teamListIndex] = name;
        }
        state = 55;
        setScreen(10);
        menuSelected = 0;
        canvas.playSound(0, 0);
    }

    public final void commandAction(Command command, Displayable disp) {
        // Only the OK command of the name form is handled; the canvas is shown again before the
        // name is applied.
        if (command.getLabel() == nameOkLabel) {
            Display.getDisplay(this).setCurrent(canvas);
            applyName(nameTextField.getString());
        }
    }

    public final void loadTeams(int resourceId, int offset, int count, int highlight1, int highlight2) {
        // Parses a team file. For each team: a name length and the name, a price byte, 4 × 3
        // strength bytes and a player count; then for each player a name length, the name and six
        // stat bytes.
        int dataIdx = 0;
        // Names from earlier loads are dropped first.
        clearTeams();
        byte[] data = readResource(resourceId == 0 ? "/Domestic.bin" : "/Licensed.bin");
        for (int t = 0; t < count; t++) {
            byte nameLen = data[dataIdx++];
            teamNames[t] = new String(data, dataIdx, nameLen);
            dataIdx += nameLen;
            teamPrices[t] = data[dataIdx++];
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 3; j++) {
                    // Read as unsigned, so the byte -56 becomes 200.
                    teamStrengths[t + offset][i][j] =
                        data[dataIdx] < 0 ? (short) (256 + data[dataIdx]) : data[dataIdx];
                    dataIdx++;
                }
            }
            byte playerCount = data[dataIdx++];
            // Every player gets a name slot, so the array length gives the squad size even for
            // teams whose names are skipped.
            playerNames[t + offset] = new String[playerCount];
            playerStats[t + offset] = new byte[playerCount][6];
            for (int p = 0; p < playerCount; p++) {
                byte pNameLen = data[dataIdx++];
                // Player names are kept only for the highlighted teams
                if (t == highlight1 || t == highlight2) {
                    // Stored at index t, which equals t + offset because every call in this class
                    // passes offset 0.
                    playerNames[t][p] = new String(data, dataIdx, pNameLen);
                }
                dataIdx += pNameLen;
                for (int s = 0; s < 6; s++) {
                    playerStats[t + offset][p][s] = data[dataIdx++];
                }
            }
            System.gc();
        }
        System.gc();
    }

    public final void clearTeams() {
        // Drops the names in all 30 slots; stats and strengths stay until they are overwritten.
        for (int i = 0; i < 30; i++) {
            teamNames[i] = null;
            playerNames[i] = null;
        }
        System.gc();
    }

    public final void initArrays() {
        // Sized for 30 teams, the capacity loadTeams fills; the domestic league has a fixed 16
        // teams.
        domesticTeamCount = 16;
        playerStats = new byte[30][][];
        teamStrengths = new short[30][4][3];
        teamNames = new String[30];
        playerNames = new String[30][];
        teamPrices = new byte[30];
    }

    public final void showMessage() {
        // Paints entry 21 in white on black and flushes at once, so it shows before the slow
        // loading that follows each call.
        canvas.fill(0);
        canvas.drawMessage(texts[21][0], 0, 0, 16777215, 10);
        canvas.flush();
    }

    public final void updateState() {
        // previousState lets the end of the method detect a state change and reset the per-state
        // timers.
        previousState = state;
        stateTimer++;
        switch (state) {
            case 0:
                // Two logos on white, 3 s apart. startLogo switches to logo mode, so state 1 runs
                // only once they finish.
                startLogo(2, new int[]{16777215, 16777215}, 3000);
                state = 1;
                break;
            case 1:
                // Credit screen: the tick blocks for 3 s, then the main menu follows.
                canvas.fill(16777215);
                String credit = texts[39][0] + texts[39][1] + texts[39][2];
                canvas.drawMessage(credit, 0, 0, 0, 10);
                canvas.flush();
                sleep(3000);
                state = 10;
                break;
            // Main menu
            case 10:
                // Main menu: setScreen switches to menu mode, and the state changes only through a
                // menu choice.
                canvas.loadTitle();
                clearTeams();
                canvas.fill(0);
                screenImage = canvas.titleImage;
                canvas.playSound(0, 0);
                setScreen(0);
                break;
            case 11:
                // Round menu shown between matches.
                canvas.playSound(1, 0);
                setScreen(7);
                break;
            case 20: {
                // Match tick. A new press of keyAction -1, or skipFrame, opens the pause menu
                // through state 25.
                if ((keyAction == -1 && prevKeyAction == 0) || skipFrame) {
                    state = 25;
                    break;
                }
                animationTimer++;
                updateMatch();
                int targetX, targetY;
                // The camera aims at the loose ball, or just ahead of the holder along its facing.
                if (matchBall.holder == null) {
                    targetX = matchBall.posX;
                    targetY = matchBall.posY;
                } else {
                    targetX = matchBall.holder.posX + (Body.cos(32 * (matchBall.holder.direction - 2)) >> 6);
                    targetY = matchBall.holder.posY + (Body.sin(32 * (matchBall.holder.direction - 2)) >> 6);
                }
                // Moves a quarter of the remaining distance per tick: from 0 towards 100 it goes
                // to 25, then 43.
                cameraX += (targetX - cameraX) / 4;
                cameraY += (targetY - cameraY) / 4;
                // Time and goals are checked in phases 0, 2 and 3. After matchDuration ticks,
                // state 48 (half time) or 52 (full time) follows. Phase 3, set by kickOff after a
                // goal, leads to goal screen 50 and overrides the time check on the same tick.
                if (matchPhase != 1 && matchPhase < 4) {
                    int duration = matchDuration();
                    if (animationTimer > duration) {
                        if (secondHalf) {
                            canvas.playSound(6, 1);
                            state = 52;
                        } else {
                            canvas.playSound(6, 1);
                            state = 48;
                        }
                    }
                    if (matchPhase == 3) {
                        canvas.playSound(3, 1);
                        canvas.vibrate(200);
                        state = 50;
                    }
                }
                needMenuUpdate = true;
                break;
            }
            case 25:
                setScreen(1);
                break;
            case 40:
                // Season setup rows: 0 team, 1 return-round toggle, 2 difficulty.
                switch (subState) {
                    case 0:
                        // The team can be changed only for a domestic season with the bonus
                        // unlocked, or when unlockedTeam1 is negative. The choice wraps, so left
                        // from team 0 of 16 gives 15.
                        if ((!currentTeam.licensed && specialBonusUnlocked) || unlockedTeam1 < 0) {
                            if (keyX > 0 && prevKeyX == 0) {
                                selectedTeam = (byte) ((selectedTeam + 1) % currentTeam.teamCount);
                            }
                            if (keyX < 0 && prevKeyX == 0) {
                                selectedTeam = (byte) ((currentTeam.teamCount + selectedTeam - 1) % currentTeam.teamCount);
                            }
                        }
                        break;
                    case 1:
                        if (keyX != 0 && prevKeyX == 0) {
                            extraRound = !extraRound;
                        }
                        break;
                    case 2:
                        if (keyX > 0 && prevKeyX == 0) {
                            difficulty = (difficulty + 1) % 3;
                        }
                        if (keyX < 0 && prevKeyX == 0) {
                            difficulty = (3 + difficulty - 1) % 3;
                        }
                        break;
                }
                if (keyY > 0 && prevKeyY == 0) {
                    subState = (subState + 1) % 3;
                }
                if (keyY < 0 && prevKeyY == 0) {
                    subState = (3 + subState - 1) % 3;
                }
                // Confirming replaces the season of the current kind and discards its progress. It
                // then copies the choices into the new season, sets up the squad, and reloads the
                // teams with names kept for the chosen one.
                if (keyAction > 0 && prevKeyAction == 0) {
                    showMessage();
                    if (currentTeam.licensed) {
                        licensedTeams = new Season(licensedTeamCount, true);
                        currentTeam = licensedTeams;
                    } else {
                        domesticTeams = new Season(domesticTeamCount, false);
                        currentTeam = domesticTeams;
                    }
                    System.gc();
                    state = 11;
                    currentTeam.selectedTeam = selectedTeam;
                    currentTeam.difficulty = difficulty;
                    currentTeam.returnRound = extraRound;
                    currentTeam.setSquad(playerNames[selectedTeam].length, 5);
                    showMessage();
                    int team = currentTeam.licensed ? 0 : 1;
                    int teamCount = currentTeam.licensed ? licensedTeamCount : domesticTeamCount;
                    loadTeams(team, 0, teamCount, selectedTeam, -1);
                }
                if (keyAction < 0 && prevKeyAction == 0) {
                    state = 10;
                }
                // Redraws only when a key changed or on the state's first tick.
                needMenuUpdate = keyX != prevKeyX || keyY != prevKeyY || keyAction != prevKeyAction || stateTimer == 1;
                break;
            case 41:
                // Formation choice, wrapping over the 6 formations.
                if ((keyX > 0 && prevKeyX == 0) || (keyY > 0 && prevKeyY == 0)) {
                    selectedIndex = (selectedIndex + 1) % 6;
                }
                if ((keyX < 0 && prevKeyX == 0) || (keyY < 0 && prevKeyY == 0)) {
                    selectedIndex = (6 + selectedIndex - 1) % 6;
                }
                // The opponent formation is random. The first half builds everything with
                // startMatch; the second half only repositions the players with prepareKickOff.
                if (keyAction != 0 && prevKeyAction == 0) {
                    opponentFormation = randomInt(6);
                    if (secondHalf) {
                        prepareKickOff(selectedIndex, opponentFormation);
                    } else {
                        startMatch(selectedIndex, opponentFormation);
                    }
                    state = 20;
                    stateChanged = true;
                    canvas.stopSound();
                }
                needMenuUpdate = true;
                break;
            case 43:
                // Loads the teams again, this time keeping names for both the player's team and
                // the opponent, then resets score and timer for a new match.
                showMessage();
                canvas.loadTitle();
                int team = currentTeam.licensed ? 0 : 1;
                int teamCount = currentTeam.licensed ? licensedTeamCount : domesticTeamCount;
                loadTeams(team, 0, teamCount, selectedTeam, opponentTeam);
                canvas.makeSprites();
                animationTimer = 0;
                secondHalf = false;
                matchHomeScore = 0;
                matchAwayScore = 0;
                state = 41;
                break;
            case 44:
                // Second half: the timer restarts and the formation choice follows.
                animationTimer = 0;
                secondHalf = true;
                canvas.playSound(1, 0);
                state = 41;
                break;
            case 45:
                // Pre-match screen, left on any new press.
                if (keyAction != 0 && prevKeyAction == 0) {
                    state = 43;
                }
                needMenuUpdate = true;
                break;
            case 46:
                canvas.loadTitle();
                setScreen(5);
                break;
            case 47:
                // Closes the round and saves before checking whether the season is over.
                currentTeam.endRound();
                persist();
                stateChanged = true;
                // With teamCount = 16 the end is reached at round == 15, or at 30 when returnRound
                // is set.
                if ((!currentTeam.returnRound && currentTeam.round == currentTeam.teamCount - 1)
                        || (currentTeam.returnRound && currentTeam.round == (currentTeam.teamCount - 1) * 2)) {
                    state = 53;
                } else {
                    state = 11;
                }
                break;
            case 48:
                // Half-time screen; presses count only after 15 ticks, about 1.2 s at the 80 ms
                // tick.
                if (keyAction != 0 && prevKeyAction == 0 && stateTimer >= 15) {
                    state = 44;
                }
                needMenuUpdate = true;
                break;
            case 50:
                // Goal screen; play resumes in phase 0 after 15 ticks.
                if (keyAction != 0 && prevKeyAction == 0 && stateTimer >= 15) {
                    matchPhase = 0;
                    matchStarted = true;
                    state = 20;
                }
                needMenuUpdate = true;
                break;
            case 52:
                // Full time: after 30 ticks, a press simulates the other matches, records this
                // match's score and shows the round results.
                if (keyAction != 0 && prevKeyAction == 0 && stateTimer >= 30) {
                    canvas.playSound(2, 1);
                    currentTeam.playOtherMatches();
                    currentTeam.setGoals(selectedTeam, (byte) matchHomeScore);
                    currentTeam.setGoals(opponentTeam, (byte) matchAwayScore);
                    state = 46;
                }
                needMenuUpdate = true;
                break;
            case 53:
                if (keyAction != 0 && prevKeyAction == 0) {
                    // Season over: the round resets, and when the first table row holds the
                    // player's team, the bonus is unlocked, which opens team choice for domestic
                    // seasons.
                    currentTeam.round = 0;
                    if (currentTeam.table[(0)][0] == selectedTeam) {
                        specialBonusUnlocked = true;
                    }
                    persist();
                    state = 10;
                }
                needMenuUpdate = true;
                break;
            case 54: {
                // Squad screen between matches: row 0 picks the formation, row 1 walks the eleven
                // lineup slots. Down from row 0 enters slot 0, up enters slot 10, and moving past
                // either end of the slots returns to row 0.
                int squadSize = currentTeam.squadSize;
                if (!swapSelecting) {
                    if (keyY > 0 && prevKeyY == 0) {
                        switch (subState) {
                            case 0:
                                subState = 1;
                                teamListIndex = 0;
                                break;
                            case 1:
                                if (teamListIndex < 10) {
                                    teamListIndex++;
                                } else {
                                    subState = 0;
                                }
                                break;
                        }
                    }
                    if (keyY < 0 && prevKeyY == 0) {
                        switch (subState) {
                            case 0:
                                subState = 1;
                                teamListIndex = 10;
                                break;
                            case 1:
                                if (teamListIndex > 0) {
                                    teamListIndex--;
                                } else {
                                    subState = 0;
                                }
                                break;
                        }
                    }
                    if (keyAction < 0 && prevKeyAction == 0) {
                        state = 11;
                    }
                }
                switch (subState) {
                    case 0:
                        if (keyX > 0 && prevKeyX == 0) {
                            selectedIndex = (selectedIndex + 1) % 6;
                        }
                        if (keyX < 0 && prevKeyX == 0) {
                            selectedIndex = (6 + selectedIndex - 1) % 6;
                        }
                        break;
                    case 1:
                        // Swap mode: the cursor runs over the whole squad, and a press exchanges
                        // that player with the chosen lineup slot.
                        if (swapSelecting) {
                            if ((keyX > 0 && prevKeyX == 0) || (keyY > 0 && prevKeyY == 0)) {
                                teamCursorIndex = (teamCursorIndex + 1) % squadSize;
                            }
                            if ((keyX < 0 && prevKeyX == 0) || (keyY < 0 && prevKeyY == 0)) {
                                teamCursorIndex = (squadSize + teamCursorIndex - 1) % squadSize;
                            }
                            if (keyAction < 0 && prevKeyAction == 0) {
                                swapSelecting = false;
                            }
                            if (keyAction > 0 && prevKeyAction == 0) {
                                byte temp = currentTeam.squad[teamListIndex];
                                currentTeam.squad[teamListIndex] = currentTeam.squad[teamCursorIndex];
                                currentTeam.squad[teamCursorIndex] = temp;
                                swapSelecting = false;
                            }
                        } else {
                            if (keyX > 0 && prevKeyX == 0) {
                                teamListIndex = (teamListIndex + 1) % 11;
                            }
                            if (keyX < 0 && prevKeyX == 0) {
                                teamListIndex = (11 + teamListIndex - 1) % 11;
                            }
                            if (keyAction > 0 && prevKeyAction == 0) {
                                swapSelecting = true;
                            }
                        }
                }
                needMenuUpdate = keyX != prevKeyX || keyY != prevKeyY || keyAction != prevKeyAction;
                break;
            }
            // Custom team management
            case 55:
                showMessage();
                canvas.loadTitle();
                canvas.makeSprites();
                matchCursor.posX = 0;
                matchCursor.posY = 0;
                setScreen(9);
                break;
            case 56: {
                // In-match substitutions. teamListIndex picks one of the eleven on the pitch, and
                // back copies the new lineup into the match players before returning to the pause
                // menu.
                subState = 1;
                int squadSize = currentTeam.squadSize;
                if (!swapSelecting) {
                    if (keyAction < 0 && prevKeyAction == 0) {
                        assignPlayers();
                        state = 25;
                    }
                    if (keyY > 0 && prevKeyY == 0) {
                        teamListIndex = (teamListIndex + 1) % 11;
                    }
                    if (keyY < 0 && prevKeyY == 0) {
                        teamListIndex = (11 + teamListIndex - 1) % 11;
                    }
                }
                if (swapSelecting) {
                    // The cursor only moves over the bench (indices 11 and up), wrapping around
                    if ((keyX > 0 && prevKeyX == 0) || (keyY > 0 && prevKeyY == 0)) {
                        teamCursorIndex++;
                    }
                    if (teamCursorIndex >= squadSize) {
                        teamCursorIndex = 11;
                    }
                    if ((keyX < 0 && prevKeyX == 0) || (keyY < 0 && prevKeyY == 0)) {
                        teamCursorIndex--;
                    }
                    if (teamCursorIndex < 11) {
                        teamCursorIndex = squadSize - 1;
                    }
                    if (keyAction < 0 && prevKeyAction == 0) {
                        swapSelecting = false;
                    }
                    byte temp = currentTeam.squad[teamListIndex];
                    // Substituted players may not come back on
                    if (!(currentTeam.squad[teamCursorIndex] == matchRecentSwaps[0]
                            || currentTeam.squad[teamCursorIndex] == matchRecentSwaps[1])
                            && teamCursorIndex != teamListIndex) {
                        if (keyAction > 0 && prevKeyAction == 0) {
                            // The outgoing player is recorded in slot 3 - substitutionsLeft: slot
                            // 0 for the first substitution, then 1, then 2.
                            matchRecentSwaps[3 - substitutionsLeft] = temp;
                            currentTeam.squad[teamListIndex] = currentTeam.squad[teamCursorIndex];
                            currentTeam.squad[teamCursorIndex] = temp;
                            swapSelecting = false;
                            substitutionsLeft--;
                        }
                    }
                } else {
                    if (keyX > 0 && prevKeyX == 0) {
                        teamListIndex = (teamListIndex + 1) % 11;
                    }
                    if (keyX < 0 && prevKeyX == 0) {
                        teamListIndex = (11 + teamListIndex - 1) % 11;
                    }
                    // Swap mode starts on the first bench slot, 11, and only while substitutions
                    // remain.
                    if (keyAction > 0 && prevKeyAction == 0 && substitutionsLeft > 0) {
                        swapSelecting = true;
                        teamCursorIndex = 11;
                    }
                }
                needMenuUpdate = keyX != prevKeyX || keyY != prevKeyY || keyAction != prevKeyAction;
                break;
            }
            case 57:
                // League table.
                setScreen(8);
                break;
        }
        // A state change resets both timers, so the new state's first tick sees stateTimer 1.
        if (previousState != state) {
            stateTimer = 0;
            canvas.stateFrames = 0;
        }
        skipFrame = false;
    }

    public final int matchDuration() {
        // Ticks per half: 960 by default, 2400 at difficulty 1 and 4800 at difficulty 2; at the 80
        // ms tick, 960 ticks is about 77 s.
        switch (difficulty) {
            case 1:
                return 2400;
            case 2:
                return 4800;
            default:
                return 960;
        }
    }

    public final void saveState() {
        // Writes four booleans, the formation and the team, both seasons, then five custom teams
        // as a name plus six bytes. loadState reads in exactly this order, so the two methods must
        // change together. A failure leaves saveData unchanged.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(soundOn);
            dos.writeBoolean(vibOn);
            dos.writeBoolean(optionFlag);
            dos.writeBoolean(specialBonusUnlocked);
            dos.writeInt(selectedIndex);
            dos.writeInt(selectedTeam);
            licensedTeams.write(dos);
            domesticTeams.write(dos);
            for (int t = 0; t < 5; t++) {
                dos.writeUTF(customTeamNames[t]);
                for (int p = 0; p < 6; p++) {
                    dos.writeByte(customTeamStats[t][p]);
                }
            }
            dos.flush();
            dos.close();
            saveData = baos.toByteArray();
        } catch (Exception e) {
        }
    }

    public final void loadState() {
        // Defaults are set first so anything the record lacks keeps them. The five custom teams
        // start with body and colour 0 and all skills at 4, a cost of 20.
        soundOn = true;
        vibOn = false;
        optionFlag = false;
        specialBonusUnlocked = false;
        difficulty = 1;
        selectedIndex = 0;
        selectedTeam = 0;
        licensedTeams = new Season(licensedTeamCount, true);
        domesticTeams = new Season(domesticTeamCount, false);
        currentTeam = licensedTeams;
        customTeamStats = new byte[5][6];
        customTeamNames = new String[5];
        for (int t = 0; t < 5; t++) {
            customTeamNames[t] = texts[37][0] + (t + 1);
            customTeamStats[t][0] = 0;
            customTeamStats[t][1] = 0;
            for (int p = 2; p < 6; p++) {
                customTeamStats[t][p] = 4;
            }
        }
        // Serialize the defaults so a missing record gets created with them
        try {
            saveState();
        } catch (Exception e) {
        }
        // Reads record 1 into saveData, or on the first run creates it from the defaults.
        saveToStore(false);
        try {
            // Fields are read in saveState's order; if reading stops early, the fields not yet
            // read keep their defaults.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(saveData, 0, saveData.length));
            soundOn = dis.readBoolean();
            vibOn = dis.readBoolean();
            optionFlag = dis.readBoolean();
            specialBonusUnlocked = dis.readBoolean();
            selectedIndex = dis.readInt();
            selectedTeam = (byte) dis.readInt();
            licensedTeams.read(dis);
            domesticTeams.read(dis);
            for (int t = 0; t < 5; t++) {
                customTeamNames[t] = dis.readUTF();
                for (int p = 0; p < 6; p++) {
                    customTeamStats[t][p] = dis.readByte();
                }
            }
        } catch (Exception e) {
        }
        // The buffer is released once it has been parsed.
        saveData = null;
        System.gc();
    }

    public final void persist() {
        // Serializes the data and writes the record; called after each round, at the end of a
        // season and on exit.
        saveState();
        saveToStore(true);
        saveData = null;
        System.gc();
    }

    public final void setScreen(int screenId) {
        // Remembers the previous screen for the back action, resets stateChanged, and uses the
        // full height with 10-pixel side margins. It then builds the chosen menu and switches to
        // menu mode (screenState 22) for any id.
        previousScreen = currentScreen;
        currentScreen = screenId;
        stateChanged = false;
        setMenuBounds(10, 0, canvas.screenWidth - 20, canvas.screenHeight);
        switch (screenId) {
            case 0:
                clearMenu();
                // The continue entries appear only for seasons already under way.
                if (licensedTeams.round > 0) {
                    addMenuText(0, texts[19], 11);
                }
                addMenuText(0, texts[0], 0);
                if (domesticTeams.round > 0) {
                    addMenuText(0, texts[14], 18);
                }
                addMenuText(0, texts[13], 17);
                // Two-option toggles start on the option that matches the current setting.
                addMenuText(0, texts[2], 6, soundOn ? 1 : 0);
                addMenuText(0, texts[3], 7, vibOn ? 1 : 0);
                addMenuText(0, texts[16], 20);
                addMenuText(0, texts[6], 2);
                addMenuText(0, texts[7], 3);
                addMenuText(0, texts[9], 4);
                showMenuDefault();
                break;
            case 1:
                clearMenu();
                // Pause menu during a match.
                addMenuText(0, texts[1], 1);
                addMenuText(0, texts[34], 30);
                addMenuText(0, texts[2], 6, soundOn ? 1 : 0);
                addMenuText(0, texts[3], 7, vibOn ? 1 : 0);
                addMenuText(0, texts[6], 2);
                addMenuText(0, texts[8], 50);
                addMenuText(0, texts[9], 51);
                showMenuDefault();
                break;
            case 2:
                clearMenu();
                // Paged text; which entry is shown depends on optionFlag.
                addMenuText(0, texts[optionFlag ? 24 : 11]);
                showScrollMenu();
                break;
            case 3:
                clearMenu();
                addMenuText(0, texts[12]);
                addMenuText(0, texts[39]);
                // Legal text framed by blank entries, which the paged view skips at page edges.
                addMenuText(0, new String[]{" ", legalTexts[0][0], " "});
                showScrollMenu();
                break;
            case 5:
                clearMenu();
                // Results of the current round: for each fixture a spacer, then 'home :goals -
                // away :goals'.
                addMenuText(0, texts[20][0] + " " + (currentTeam.round + 1));
                for (int fIdx = 0; fIdx < currentTeam.fixtures[0].length; fIdx++) {
                    addMenuText(0, "   ");
                    int home = currentTeam.fixtures[currentTeam.round][fIdx][0];
                    int away = currentTeam.fixtures[currentTeam.round][fIdx][1];
                    addMenuText(0, teamNames[home]
                            + " :" + currentTeam.fixtures[currentTeam.round][fIdx][2]
                            + " - " + teamNames[away]
                            + " :" + currentTeam.fixtures[currentTeam.round][fIdx][3]);
                }
                showScrollMenu();
                break;
            case 7:
                clearMenu();
                addMenuText(0, texts[27], 16);
                addMenuText(0, texts[28], 19);
                addMenuText(0, texts[29], 15);
                addMenuText(0, texts[30], 5);
                showMenuDefault();
                break;
            case 8:
                clearMenu();
                // League table: position, team name and six columns, each after its label from
                // entry 36, with spacers between rows.
                for (int fIdx = 0; fIdx < currentTeam.table.length; fIdx++) {
                    addMenuText(0, (1 + fIdx) + ": "
                            + teamNames[currentTeam.table[fIdx][0]]
                            + texts[36][0] + currentTeam.table[fIdx][1]
                            + texts[36][1] + currentTeam.table[fIdx][2]
                            + texts[36][2] + currentTeam.table[fIdx][3]
                            + texts[36][3] + currentTeam.table[fIdx][4]
                            + texts[36][4] + currentTeam.table[fIdx][5]
                            + texts[36][5] + (currentTeam.table[fIdx][6]));
                    if (fIdx != currentTeam.table.length - 1) {
                        addMenuText(0, "   ");
                    }
                }
                showScrollMenu();
                break;
            case 9:
                clearMenu();
                // The five custom team names come first, so menuSelected equals the team index
                // when action 21 runs.
                for (int fIdx = 0; fIdx < 5; fIdx++) {
                    addMenuText(0, customTeamNames[fIdx], 21);
                }
                addMenuText(0, texts[30], 5);
                showMenuDefault();
                break;
            case 10:
                // The preview figure follows the team's body type and colour.
                matchCursor.bodyType = customTeamStats[teamListIndex][0];
                matchCursor.colour = customTeamStats[teamListIndex][1];
                clearMenu();
                addMenuText(0, texts[31][0], 23);
                for (int fIdx = 0; fIdx < 6; fIdx++) {
                    // Values are shown one higher than stored, so a stored 0 reads 1.
                    addMenuText(0, texts[31][1 + fIdx]
                            + (customTeamStats[teamListIndex][fIdx] + 1),
                            24 + fIdx);
                }
                addMenuText(0, texts[30], 22);
                showMenuDefault();
                break;
            case 11:
            case 12:
                clearMenu();
                // Confirmation: one option resumes the match, the other leads to the main menu
                // (screen 11) or quits (screen 12).
                addMenuText(0, texts[40][2], 1);
                addMenuText(0, texts[40][1], screenId == 11 ? 5 : 4);
                showMenuDefault();
                // Set after clearMenu, which clears canvas.question.
                canvas.question = texts[40][0];
                break;
        }
        screenState = 22;
    }

    public final void handleMenuAction(int action) {
        // -2 comes from back on paged views or from running past their last page.
        switch (action) {
            case -3:
            case -2:
                // Back from round results closes the round (state 47), and back from the table
                // returns to the round menu. Elsewhere previousScreen is reopened, and since
                // setScreen then records the current screen as previous, back toggles between the
                // last two screens.
                if (currentScreen == 5) {
                    stateChanged = true;
                    canvas.playSound(1, 0);
                    state = 47;
                } else if (currentScreen == 8) {
                    stateChanged = true;
                    state = 11;
                } else {
                    setScreen(previousScreen);
                }
                return;
            case 0:
                // New licensed season: the teams are loaded and setup starts in state 40, on
                // unlockedTeam2 when unlockedTeam1 is positive, else on team 0.
                showMessage();
                screenImage = null;
                System.gc();
                loadTeams(0, 0, licensedTeamCount, selectedTeam, -1);
                currentTeam = licensedTeams;
                stateChanged = true;
                state = 40;
                selectedTeam = unlockedTeam1 > 0 ? unlockedTeam2 : (byte) 0;
                subState = 0;
                difficulty = 1;
                selectedIndex = 0;
                extraRound = true;
                return;
            case 1:
                state = 20;
                stateChanged = true;
                return;
            case 2:
                setScreen(2);
                return;
            case 3:
                setScreen(3);
                return;
            case 4:
                // Ends the run loop, which then saves and exits.
                quit = true;
                return;
            case 5:
                stateChanged = true;
                state = 10;
                return;
            case 6:
                // Sound is on when the toggle's new option index is not 0. Turning it on plays
                // sound 0 on the main menu and sound 5 elsewhere.
                soundOn = selectedMenuValue() != 0;
                if (!soundOn) {
                    canvas.stopSound();
                } else if (currentScreen == 0) {
                    canvas.playSound(0, 0);
                } else {
                    canvas.playSound(5, 1);
                }
                return;
            case 7:
                vibOn = selectedMenuValue() != 0;
                if (vibOn) {
                    canvas.vibrate(200);
                }
                return;
            case 10:
                difficulty = (difficulty + 1) % 3;
                return;
            case 11:
                showMessage();
                screenImage = null;
                System.gc();
                stateChanged = true;
                currentTeam = licensedTeams;
                // Continue the licensed season: team and difficulty come from the saved season,
                // then the round menu opens.
                selectedTeam = currentTeam.selectedTeam;
                loadTeams(0, 0, licensedTeamCount, selectedTeam, -1);
                difficulty = currentTeam.difficulty;
                state = 11;
                return;
            case 12:
                screenImage = null;
                stateChanged = true;
                state = 49;
                return;
            case 13:
                return;
            case 15:
                stateChanged = true;
                state = 57;
                return;
            case 16:
                // Next match: the season picks the opponent for the player's team.
                opponentTeam = currentTeam.opponent(selectedTeam);
                stateChanged = true;
                state = 45;
                return;
            case 17:
                showMessage();
                screenImage = null;
                System.gc();
                // New domestic season, like action 0 but starting on unlockedTeam1.
                loadTeams(1, 0, domesticTeamCount, selectedTeam, -1);
                currentTeam = domesticTeams;
                stateChanged = true;
                state = 40;
                selectedTeam = unlockedTeam1 > 0 ? unlockedTeam1 : (byte) 0;
                subState = 0;
                difficulty = 1;
                selectedIndex = 0;
                extraRound = true;
                return;
            case 18:
                showMessage();
                screenImage = null;
                System.gc();
                stateChanged = true;
                currentTeam = domesticTeams;
                selectedTeam = currentTeam.selectedTeam;
                loadTeams(1, 0, domesticTeamCount, selectedTeam, -1);
                difficulty = currentTeam.difficulty;
                state = 11;
                return;
            case 19:
                stateChanged = true;
                subState = 0;
                teamListIndex = 0;
                state = 54;
                return;
            case 20:
                screenImage = null;
                stateChanged = true;
                state = 55;
                return;
            case 21:
                stateChanged = true;
                // The item index doubles as the custom team index.
                teamListIndex = menuSelected;
                setScreen(10);
                return;
            case 22:
                setScreen(9);
                return;
            case 23:
                showNameForm();
                // Shows the text form. State 100 has no case in updateState, and applyName sets
                // state 55 once the name is entered.
                state = 100;
                return;
            case 24:
                // Body type toggles between 0 and 1; the screen is rebuilt with the cursor kept on
                // the same row.
                customTeamStats[teamListIndex][0] = (byte) ((customTeamStats[teamListIndex][0] + 1) % 2);
                setScreen(10);
                menuSelected = 1;
                return;
            case 25:
                // Colour cycles from 0 to 9.
                customTeamStats[teamListIndex][1] = (byte) ((customTeamStats[teamListIndex][1] + 1) % 10);
                setScreen(10);
                menuSelected = 2;
                return;
            case 26:
            case 27:
            case 28:
            case 29:
                // Raising a skill wraps to 0 at 10 or when the team exceeds its point budget
                customTeamStats[teamListIndex][action - 24]++;
                // Actions 26 to 29 raise skills 2 to 5 and keep the cursor on rows 3 to 6. Skills
                // 9, 9, 8, 0 cost 30; raising the last to 1 makes the cost 31, so it resets to 0.
                customTeamStats[teamListIndex][action - 24] =
                        customTeamStats[teamListIndex][action - 24] >= 10
                        || customTeamCost(teamListIndex) > 30
                        ? 0 : customTeamStats[teamListIndex][action - 24];
                setScreen(10);
                menuSelected = action - 23;
                return;
            case 30:
                // Substitutions during a match.
                stateChanged = true;
                state = 56;
                break;
            case 50:
                setScreen(11);
                return;
            case 51:
                setScreen(12);
                return;
        }
    }

    public final int customTeamCost(int i) {
        // Skills are shown one higher than stored, so the cost equals the sum of the four
        // displayed skills; the starting 4, 4, 4, 4 costs 20.
        return customTeamStats[i][2] + customTeamStats[i][3]
                + customTeamStats[i][4] + customTeamStats[i][5] + 4;
    }

    public final void kickOff(int scoringSide) {
        // Side 0 means the home side scored. The conceding side restarts from the centre (90, 120)
        // of the 180 × 240 pitch, and setPlayerState(4) clears atSpot so updatePlayers waits for
        // readiness. Phase 3 is set only from phase 0, which makes updateState show the goal
        // screen.
        matchBallHolder = null;
        if (scoringSide == 0) {
            matchHomeScore++;
            matchActiveTeam = matchAwayPlayers;
            matchBall.placeAt(90, 120);
        } else {
            matchAwayScore++;
            matchActiveTeam = matchHomePlayers;
            matchBall.placeAt(90, 120);
        }
        setPlayerState(4);
        matchHomeGoal.state = 0;
        matchAwayGoal.state = 0;
        if (matchPhase == 0) {
            matchPhase = 3;
        }
    }

    public final void throwIn(OutfieldPlayer[] attackers) {
        // Taken from the nearer side line (x 0 or 179) at the ball's height, clamped to 1 to 239,
        // by the team opposite attackers.
        matchBallHolder = null;
        matchResetX = matchBall.posX < 90 ? 0 : 179;
        if (attackers == matchHomePlayers) {
            matchActiveTeam = matchAwayPlayers;
        } else {
            matchActiveTeam = matchHomePlayers;
        }
        if (matchBall.posY < 0) {
            matchBall.posY = 1;
        }
        if (matchBall.posY >= 240) {
            matchBall.posY = 239;
        }
        matchBall.placeAt(matchResetX, matchBall.posY);
        setPlayerState(6);
    }

    public final void cornerKick(OutfieldPlayer[] attackers) {
        matchBallHolder = null;
        // Goes to the nearest corner: posX = 150, posY = 200 gives (179, 239).
        matchResetX = matchBall.posX < 90 ? 0 : 179;
        matchResetY = matchBall.posY < 120 ? 0 : 239;
        matchBall.placeAt(matchResetX, matchResetY);
        setPlayerState(8);
        matchActiveTeam = attackers;
    }

    public final void prepareKickOff(int sideA, int sideB) {
        // Second-half restart: keeps players and score, gives the kick-off to the away side, sets
        // attackDirection to 1, and puts everyone back on formation spots with the pitch offsets
        // of startMatch negated.
        matchStarted = true;
        matchBallHolder = null;
        matchBall.placeAt(90, 120);
        matchActiveTeam = matchAwayPlayers;
        attackDirection = 1;
        // A spot is ((1 + column) × 22, (1 + row) × 24), so row 2, column 3 gives (88, 72).
        for (int i = 0; i < 10; i++) {
            matchHomePlayers[i].setSpot((1 + matchFormations[sideA][i][1]) * 22,
                    (1 + matchFormations[sideA][i][0]) * 24, 0);
            matchAwayPlayers[i].setSpot((1 + matchFormations[sideB][i][1]) * 22,
                    (1 + matchFormations[sideB][i][0]) * 24, 1);
        }
        matchHomeGoal.setSpot(90, 6, 0, 17);
        matchAwayGoal.setSpot(90, 6, 1, 17);
        matchHomeGoal.state = 0;
        matchAwayGoal.state = 0;
        matchPitchOffsetX = 112;
        matchPitchOffsetY = 16;
    }

    public final void startMatch(int sideA, int sideB) {
        // Builds a new match: ball at the centre, ten players and a goalkeeper per side, names and
        // skills from assignPlayers, then formation spots. The home side kicks off, and 3
        // substitutions are allowed.
        matchScrollOffset = 90;
        matchStarted = true;
        matchHomeScore = 0;
        matchAwayScore = 0;
        substitutionsLeft = 3;
        matchPhase = 0;
        attackDirection = 0;
        matchActiveTeam = matchHomePlayers;
        // The opponent fields its players in list order: player 0 in goal, players 1 to 10
        // outfield.
        opponentOrder = new byte[playerNames[opponentTeam].length];
        for (int i = 0; i < opponentOrder.length; i++) {
            opponentOrder[i] = (byte) i;
        }
        matchPitchOffsetX = -112;
        matchPitchOffsetY = -16;
        matchBall = new Body(8, 8);
        matchBall.game = this;
        matchBall.placeAt(90, 120);
        for (int i = 0; i < 10; i++) {
            matchHomePlayers[i] = new OutfieldPlayer(this, i, matchBall);
            matchAwayPlayers[i] = new OutfieldPlayer(this, i, matchBall);
        }
        matchHomeGoal = new Goalkeeper(this);
        matchAwayGoal = new Goalkeeper(this);
        // Must come after the players and goalkeepers are created, because it fills them in.
        assignPlayers();
        for (int i = 0; i < 10; i++) {
            matchHomePlayers[i].setSpot((1 + matchFormations[sideA][i][1]) * 22,
                    (1 + matchFormations[sideA][i][0]) * 24, 0);
            matchAwayPlayers[i].setSpot((1 + matchFormations[sideB][i][1]) * 22,
                    (1 + matchFormations[sideB][i][0]) * 24, 1);
        }
        matchHomeGoal.setSpot(90, 6, 0, 17);
        matchAwayGoal.setSpot(90, 6, 1, 17);
        frame = 0;
        matchBallHolder = null;
        matchRecentSwaps = new int[3];
        for (int i = 0; i < 3; i++) {
            matchRecentSwaps[i] = -1;
        }
    }

    // Copies names and skills of the lineups into the match players; ids from 100 are custom players
    public final void assignPlayers() {
        // Home ids below 100 index the player's team; ids 100 to 104 index a custom team. Skill
        // columns 2 to 5 are raised by one, and columns 0 and 1 are copied as they are. Lineup
        // slot 0 goes to the goalkeeper, slots 1 to 10 to outfield players 0 to 9, and the
        // temporary arrays are dropped afterwards.
        matchHomeNames = new String[11];
        matchAwayNames = new String[11];
        matchHomeStats = new int[11][6];
        matchAwayStats = new int[11][6];
        for (int i = 0; i < 11; i++) {
            byte homeId = currentTeam.squad[i];
            matchHomeNames[i] = homeId < 100 ? playerNames[selectedTeam][homeId] : customTeamNames[homeId - 100];
            byte awayId = opponentOrder[i];
            matchAwayNames[i] = playerNames[opponentTeam][awayId];
            for (int j = 0; j < 6; j++) {
                matchHomeStats[i][j] = (homeId < 100 ? playerStats[selectedTeam][homeId][j]
                        : customTeamStats[homeId - 100][j]) + (j >= 2 ? 1 : 0);
                matchAwayStats[i][j] = playerStats[opponentTeam][opponentOrder[i]][j] + (j >= 2 ? 1 : 0);
            }
        }
        for (int i = 0; i < 10; i++) {
            matchHomePlayers[i].name = matchHomeNames[i + 1];
            matchHomePlayers[i].setStats(matchHomeStats[i + 1]);
            matchAwayPlayers[i].name = matchAwayNames[i + 1];
            matchAwayPlayers[i].setStats(matchAwayStats[i + 1]);
        }
        matchHomeGoal.name = matchHomeNames[0];
        matchHomeGoal.setStats(matchHomeStats[0]);
        matchAwayGoal.name = matchAwayNames[0];
        matchAwayGoal.setStats(matchAwayStats[0]);
        matchHomeNames = null;
        matchHomeStats = null;
        matchAwayNames = null;
        matchAwayStats = null;
        System.gc();
    }

    public final void queueCornerKick(OutfieldPlayer[] attackers) {
        // Defers the corner: the current phase is saved, and phase 4 lets the ball run on for 5
        // frames before updateMatch calls cornerKick.
        matchBallHolder = null;
        matchSavedPhase = matchPhase;
        matchPendingPlayers = attackers;
        matchPhase = 4;
        matchPhaseTimer = 5;
        canvas.playSound(5, 1);
    }

    public final void queueThrowIn(OutfieldPlayer[] attackers) {
        // Defers a throw-in the same way, in phase 5.
        matchBallHolder = null;
        matchSavedPhase = matchPhase;
        matchPendingPlayers = attackers;
        matchPhase = 5;
        matchPhaseTimer = 5;
        canvas.playSound(5, 1);
    }

    public final void goalPhase(int sideToScore) {
        // Defers a goal the same way, in phase 6; sideToScore is later passed to kickOff.
        matchBallHolder = null;
        matchSavedPhase = matchPhase;
        matchPendingTarget = sideToScore;
        matchPhase = 6;
        matchPhaseTimer = 5;
    }

    public final void updateMatch() {
        // Phases 2 and 3 freeze the ball and the players.
        if (matchPhase == 3 || matchPhase == 2) {
            return;
        }
        if (matchPhase >= 4) {
            // Let the ball run on for a few frames before the restart
            matchBallHolder = null;
            matchPhaseTimer--;
            matchBall.update();
            if (matchPhase == 6) {
                // A goal phase also keeps posY within -9 to 249.
                if (matchBall.posX <= 76 || matchBall.posX > 104) {
                    // Outside the goal mouth, x 77 to 104, this frame's horizontal step is taken
                    // back and the ball stops moving sideways.
                    matchBall.fineX -= matchBall.velX;
                    matchBall.velX = 0;
                }
                if (matchBall.posY < -9) {
                    matchBall.posY = -9;
                }
                if (matchBall.posY > 249) {
                    matchBall.posY = 249;
                }
            }
            // After 5 frames the saved phase is restored and the restart applied; kickOff may then
            // move phase 0 on to 3.
            if (matchPhaseTimer <= 0) {
                int pendingPhase = matchPhase;
                matchPhase = matchSavedPhase;
                switch (pendingPhase) {
                    case 4:
                        cornerKick(matchPendingPlayers);
                        return;
                    case 5:
                        throwIn(matchPendingPlayers);
                        return;
                    case 6:
                        kickOff(matchPendingTarget);
                        break;
                }
            }
            return;
        }
        frame++;
        // The scroll offset gains 2 for 17 frames and loses 2 for 17, shifted by 8 frames, so
        // frame 1 adds 2.
        if (((frame + 8) % 34) < 17) {
            matchScrollOffset += 2;
        } else {
            matchScrollOffset -= 2;
        }
        matchBall.update();
        updatePlayers();
        // Top end line. Wide of x 74 to 107, it is a corner or a goal kick, depending on
        // attackDirection and who had the ball. Between x 77 and 104 it is a goal, and at x 74 to
        // 76 or 105 to 107 the ball bounces back.
        if (matchBall.posY < 0) {
            if (matchBall.posX <= 73 || matchBall.posX > 107) {
                // With attackDirection 1, a home touch gives the away side a corner; otherwise the
                // home goalkeeper takes a goal kick.
                if (attackDirection == 1) {
                    if (matchActiveTeam == matchHomePlayers) {
                        queueCornerKick(matchAwayPlayers);
                    } else {
                        matchBall.holder = null;
                        matchHomeGoal.goalKick();
                    }
                } else if (matchActiveTeam == matchAwayPlayers) {
                    queueCornerKick(matchHomePlayers);
                } else {
                    matchBall.holder = null;
                    matchAwayGoal.goalKick();
                }
            } else if (matchBall.posX > 76 && matchBall.posX <= 104) {
                goalPhase(attackDirection);
            } else {
                matchBall.fineY = 0;
                // The bounce reverses velY and keeps 65%: 40 becomes -26.
                matchBall.velY = -(matchBall.velY * 65) / 100;
            }
        } else if (matchBall.posY >= 240) {
            // Bottom end line, mirrored: goals here go to side 1 - attackDirection.
            if (matchBall.posX <= 73 || matchBall.posX > 107) {
                if (attackDirection == 0) {
                    if (matchActiveTeam == matchHomePlayers) {
                        queueCornerKick(matchAwayPlayers);
                    } else {
                        matchBall.holder = null;
                        matchHomeGoal.goalKick();
                    }
                } else if (matchActiveTeam == matchAwayPlayers) {
                    queueCornerKick(matchHomePlayers);
                } else {
                    matchBall.holder = null;
                    matchAwayGoal.goalKick();
                }
            } else if (matchBall.posX > 76 && matchBall.posX <= 104) {
                goalPhase(1 - attackDirection);
            } else {
                matchBall.fineY = 61184;
                matchBall.velY = -(matchBall.velY * 65) / 100;
            }
        } else if (matchBall.posX < 0 || matchBall.posX >= 180) {
            // Crossing a side line gives a throw-in against the side in possession.
            queueThrowIn(matchActiveTeam);
        }
    }

    public final void setPlayerState(int playerState) {
        // Covers all twenty outfield players; callers set the goalkeepers' state separately.
        for (int i = 0; i < 10; i++) {
            matchHomePlayers[i].state = playerState;
            matchAwayPlayers[i].state = playerState;
            // Clearing atSpot makes every player report readiness again before play resumes.
            if (playerState == 4) {
                matchHomePlayers[i].atSpot = false;
                matchAwayPlayers[i].atSpot = false;
            }
        }
    }

    public final void updatePlayers() {
        // Updates the away players and the uncontrolled home players, then both goalkeepers. After
        // that, the controlled home player steers with the keys, and a new press of keyAction 2
        // kicks.
        for (int i = 0; i < 10; i++) {
            // Home players with state 1 or 2 get the keys instead of update(). If several match,
            // the highest index wins.
            if (matchHomePlayers[i].state == 2) {
                matchBallHolder = matchHomePlayers[i];
            } else if (matchHomePlayers[i].state != 1) {
                matchHomePlayers[i].update();
            } else {
                matchBallHolder = matchHomePlayers[i];
            }
            matchAwayPlayers[i].update();
        }
        matchHomeGoal.update(matchBall);
        matchAwayGoal.update(matchBall);
        if (matchBallHolder != null) {
            matchBallHolder.steer(matchBall, keyX, keyY, keyAction == 2 && prevKeyAction == 0);
        }
        // One player per side is checked each frame; the count restarts every 10 frames
        int idx;
        if ((idx = frame % 10) == 0) {
            readyCount = 0;
        }
        matchHomePlayers[idx].spotDistance = matchHomePlayers[idx].distanceToSpot(matchHomePlayers[idx]);
        if (matchHomePlayers[idx].state == 4 && matchHomePlayers[idx].atSpot) {
            readyCount++;
        }
        matchAwayPlayers[idx].spotDistance = matchAwayPlayers[idx].distanceToSpot(matchAwayPlayers[idx]);
        if (matchAwayPlayers[idx].state == 4 && matchAwayPlayers[idx].atSpot) {
            readyCount++;
        }
        // Over a 10-frame window each of the 20 players is sampled once. With at least 19 ready
        // and the restart side's player 9 waiting, play resumes and player 9 kicks off.
        if (readyCount >= 19 && matchActiveTeam[9].state == 4) {
            canvas.playSound(5, 1);
            setPlayerState(0);
            matchActiveTeam[9].takeKickOff();
        }
        // A goalkeeper in state 1 stops all outfield players and skips the control switch.
        if (matchHomeGoal.state == 1 || matchAwayGoal.state == 1) {
            setPlayerState(0);
            return;
        }
        // Every 4th frame, unless a direction key is held while steering, control passes to the
        // home player nearest the ball if that player is idle (state 0), and the previous one
        // returns to 0. The away side does the same two frames later.
        if (frame % 4 == 0 && (matchBallHolder == null || (keyX == 0 && keyY == 0))
                && (idx = findClosestPlayer(matchHomePlayers)) != -1 && matchHomePlayers[idx].state == 0) {
            for (int i = 0; i < 10; i++) {
                if (matchHomePlayers[i].state == 2) {
                    matchHomePlayers[i].state = 0;
                }
            }
            matchHomePlayers[idx].state = 2;
        }
        if (frame % 4 != 2
                || (idx = findClosestPlayer(matchAwayPlayers)) == -1
                || matchAwayPlayers[idx].state != 0) {
            return;
        }
        for (int i = 0; i < 10; i++) {
            if (matchAwayPlayers[i].state == 2) {
                matchAwayPlayers[i].state = 0;
            }
        }
        matchAwayPlayers[idx].state = 2;
    }

    /**
     * Skips players with state == 3. Returns -1 when none qualify or all are at 10000 or more.
     */
    public final int findClosestPlayer(OutfieldPlayer[] team) {
        // Ties keep the lower index, because only a strictly smaller distance replaces the best.
        int closestIdx = -1;
        int closestDist = 10000;
        for (int i = 0; i < 10; i++) {
            if (team[i].state != 3) {
                int dist = team[i].distanceToBall();
                if (dist < closestDist) {
                    closestDist = dist;
                    closestIdx = i;
                }
            }
        }
        return closestIdx;
    }

    public final int distanceBetween(Body from, Body to) {
        // The length is dy divided by the sine of the direction, with dy shifted left by 10 to
        // match Body.sin's scale. A zero sine means the line is horizontal, so |dx| is the
        // distance.
        int dx = from.posX - to.posX;
        int dy = from.posY - to.posY;
        int angle = Body.angle(dy, dx);
        int sin = Body.sin(angle);
        if (sin == 0) {
            return Math.abs(dx);
        }
        int dist = (dy << 10) / sin;
        return Math.abs(dist);
    }

    public final int angleBetween(Body from, Body to) {
        // Direction of from as seen from to, taken as Body.angle of the difference.
        int dx = from.posX - to.posX;
        int dy = from.posY - to.posY;
        return Body.angle(dy, dx);
    }
}
