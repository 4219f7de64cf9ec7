/*
 * Runs a small turn-based tactics game on a Nokia full-screen canvas: a title, a menu with help
 * and high scores, and chapters of battles on a tile map. A thread ticking every 100 ms advances
 * the sprites' animation part, starts or stops the menu tune and repaints. keyPressed moves
 * between states, and load() hands each change to a LoaderThread, holding state at -10 until that
 * thread publishes subState. Battles live in the static units table: act() applies the player's
 * step, enemyTurn() answers, and checkEnd() either saves and loads the next chapter or ends the
 * game. Progress is kept as five ints in one record of an RMS store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas and engine. The game loop steps the sprites, keeps the menu's tune and
 * repaints; every load runs on a LoaderThread, which publishes subState as the new state.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Passed to ScoreCanvas both for the high-score menu and for game over.
     */
    private static final int GAME_ID = 10;
    /**
     * checkEnd loads a further chapter only while chapter is below this, so clearing chapter 2
     * ends the game.
     */
    private static final int CHAPTERS = 2;
    /**
     * Pixel size of a map cell: cell (x, y) is drawn at (x * 16, y * 16), and each row of the tile
     * sheet is 16 pixels high.
     */
    private static final int TILE = 16;
    private static final int ANCHOR = Graphics.TOP | Graphics.LEFT;
    private static final String SAVE_STORE = "gts";
    /**
     * The menu arrays hold indices into this table, and choose() switches on those same indices.
     */
    private static final String[] MENU_ITEMS = {"新游戏", "继续游戏", "帮助", "高分榜", "退出"};

    /**
     * paint uses the slots as follows: 0 for the title, 1 for the menu marker and map cursor, 2
     * for the tile sheet, 3 for the panel under the map, and 4 for the menu background.
     */
    public static String[] imageNames = {"title", "cursor", "tiles", "panel", "menu"};
    public static Image[] images = new Image[imageNames.length];
    // Row 0 lists the title's image slots, row 1 those of the menu and of play; slot 4 is the
    // menu's picture.
    public static int[][] stateImageSlots = {{0}, {1, 2, 3, 4}};
    public static Image pressKeyImage;
    /**
     * Set to -10 while a load runs. paint and keyPressed both switch on it: a value with no case
     * draws the wait text and ignores keys.
     */
    public static int state = -10;
    /**
     * The state that the running load will publish. updateMusic reads this field, so the tune
     * follows where a load is heading rather than the -10 shown meanwhile.
     */
    public static int subState;
    /**
     * A percentage; paint turns it into the width of the bar shown in state 13.
     */
    public static int loadProgress;
    public static int chapter = 1;
    public static int score;
    /**
     * The record id in the save store that loadRecord reads and saveRecord overwrites.
     */
    public static int slot = 1;
    private static Font font = Font.getDefaultFont();
    /**
     * Measured once from the default font; every text line and banner box is sized from this
     * height.
     */
    public static int lineHeight = font.getHeight();
    public static int cjkWidth = font.charWidth('中');
    /**
     * Nothing in this class sets it. Once it is set, the next tick closes the player and clears
     * the flag, and opens a fresh player if the tune is still wanted.
     */
    public static boolean musicChanged;
    /**
     * One row per unit: rows 0 to 2 are the party, the rest the chapter's enemies. [0] is the
     * side (0 party, 1 enemy), which is also its frame id in unit.j10; [1] its health, 0 when it
     * is gone; [2] its attack; [4], [5] its cell; [24] its level.
     */
    public static int[][] units = new int[11][25];
    /**
     * The map's size in cells; the cursor is kept inside it and the panel is drawn just below it.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * One byte per cell, row by row; each byte chooses a row of the tile sheet.
     */
    private static byte[] tiles;
    /**
     * Rendered once by refreshAllTiles, so paint copies one image instead of drawing every tile.
     */
    private static Image mapImage;
    private static SpriteSet sprites;
    static Player music;
    private static boolean musicOn;
    // The canvas whose paint the sprites draw through.
    private static GameCanvas owner;

    /**
     * The most recent ScoreCanvas made by openScores.
     */
    public ScoreCanvas menuScreen;
    /**
     * Cleared only by choosing a new game in this class.
     */
    public boolean continueGame = true;
    /**
     * The cursor, the selection box and the unit line show only while this is true; while it is
     * false the chapter banner shows instead.
     */
    public boolean levelStarted;
    /**
     * The cursor cell {x, y}; keyPressed keeps it within the map.
     */
    public int[] cursorPos = new int[2];
    /**
     * run() loops only while this holds its own thread, so nulling it in pause() or replacing it
     * in start() ends the old loop at its next check.
     */
    private Thread loop;
    private boolean started;
    /**
     * The Graphics of the latest paint, which drawPixelsRgb4444 draws through.
     */
    private Graphics screen;
    /**
     * Cached item list; null means menuItems() rebuilds it and resets menuIndex.
     */
    private int[] menu;
    private int menuIndex;
    /**
     * The laid-out help lines; paint shows pageLines of them starting from page textPage, which
     * counts from 1.
     */
    private Vector textLines = new Vector();
    int textPage;
    private int pageLines = 1;
    /**
     * A banner text with its position; while it is non-null, the next key in battle only dismisses
     * it.
     */
    private String wordText;
    private int wordX;
    private int wordY;
    /**
     * Shared animation step passed to every sprite draw.
     */
    private int spritePart;
    /**
     * Index of the selected party unit, 0 to 2, or -1 for none.
     */
    private int selected = -1;

    /**
     * Runs on every start or resume. Only the first call loads the title; later calls just show
     * the canvas and start a fresh loop thread.
     */
    public void start() {
        Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
        if (!started) {
            started = true;
            load(0);
        }
        loop = new Thread(this);
        loop.start();
    }

    /**
     * Synchronized with updateMusic. Because updateMusic checks loop under the same lock, a tick
     * that follows this sees null and cannot reopen the player just closed.
     */
    public synchronized void pause() {
        loop = null;
        stopMusic();
    }

    /**
     * Pauses the engine first so the loop stops, then drops every image and the sprite set;
     * anything drawn from them later would need a new load.
     */
    public static void release() {
        GTSMIDlet.engine.pause();
        for (int k = 0; k < images.length; k++) {
            images[k] = null;
        }
        pressKeyImage = null;
        mapImage = null;
        sprites = null;
        SpriteSet.clearCache();
    }

    public void run() {
        while (loop == Thread.currentThread()) {
            // Advances the part, wrapping to 0 after frame 0's last part and staying at 0 while no
            // sprites are loaded; with two parts it runs 0, 1, 0, 1, one step per tick.
            spritePart = sprites == null || sprites.isLastPart(0, spritePart) ? 0 : spritePart + 1;
            updateMusic();
            repaint();
            // serviceRepaints waits for the paint to finish, so each tick draws one frame before
            // the 100 ms sleep, which gives at most ten frames a second.
            serviceRepaints();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One looping tune plays while the title and the menu show or load (subState 0 or 1);
     * musicChanged starts it again. Where the machine has no sound the game goes on without it.
     */
    private synchronized void updateMusic() {
        // Only the current loop thread can want the tune. An old loop finishing its last tick, or
        // a pause, therefore turns the tune off.
        boolean wanted = subState <= 1 && loop == Thread.currentThread();
        if (musicChanged || !wanted) {
            musicChanged = false;
            stopMusic();
        }
        if (wanted && !musicOn) {
            musicOn = true;
            try {
                // The resource is opened anew each time the tune starts; a loop count of -1 makes
                // the player repeat without end.
                music = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
                music.setLoopCount(-1);
                music.start();
            } catch (Exception e) {
                System.out.println("no music: " + e);
            }
        }
    }

    /**
     * Clears the flag even when there is no player, which is what lets updateMusic start the tune
     * again later.
     */
    private static void stopMusic() {
        musicOn = false;
        if (music != null) {
            music.close();
            music = null;
        }
    }

    // The menu is built again for its next showing; state -10 at once keeps keys from starting a
    // second load before the LoaderThread runs.
    private void load(int next) {
        menu = null;
        state = -10;
        subState = next;
        new LoaderThread(this).start();
    }

    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        switch (state) {
            case 0:
                // Any key on the title opens the menu.
                load(1);
                break;
            case 1:
                int[] items = menuItems();
                if (action == UP) {
                    // Adding the length before subtracting keeps the index non-negative: with four
                    // items, UP at 0 gives (0 + 4 - 1) % 4 = 3.
                    menuIndex = (menuIndex + items.length - 1) % items.length;
                }
                if (action == DOWN) {
                    menuIndex = (menuIndex + 1) % items.length;
                }
                // -6 is the left soft key on this platform and works as a second way to choose.
                if (action == FIRE || keyCode == -6) {
                    choose(items[menuIndex]);
                }
                break;
            case 3:
                if (action == UP && textPage > 1) {
                    textPage--;
                }
                // DOWN turns a page only while lines remain past it. With 5 lines at 3 a page,
                // page 1 goes to 2 (3 < 5) but not on to 3 (6 is not below 5).
                if (action == DOWN && textPage * pageLines < textLines.size()) {
                    textPage++;
                }
                // -7, the right soft key, leaves help for the menu.
                if (keyCode == -7) {
                    load(1);
                }
                break;
            case 4:
                if (action == FIRE) {
                    // FIRE on the chapter banner loads subState 19; the right soft key returns to
                    // the menu instead.
                    load(19);
                }
                if (keyCode == -7) {
                    load(1);
                }
                break;
            case 15:
                // While a word banner shows, the key only dismisses it, so the cursor does not
                // move on that press.
                if (wordText != null) {
                    wordText = null;
                } else if (action == FIRE) {
                    act(cursorPos[0], cursorPos[1]);
                } else {
                    int x = cursorPos[0] + (action == LEFT ? -1 : action == RIGHT ? 1 : 0);
                    int y = cursorPos[1] + (action == UP ? -1 : action == DOWN ? 1 : 0);
                    // A step that would leave the map is dropped rather than clamped, so x stays
                    // in 0..mapWidth-1 and y in 0..mapHeight-1.
                    if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
                        cursorPos[0] = x;
                        cursorPos[1] = y;
                    }
                }
        }
    }

    // The menu's items, as indices of MENU_ITEMS; "continue" only while a save record exists.
    private int[] menuItems() {
        // The items and menuIndex are fixed when the list is built. A save record that appears or
        // disappears later shows only after load() clears menu.
        if (menu == null) {
            menuIndex = 0;
            menu = hasSaveRecord() ? new int[] {0, 1, 2, 3, 4} : new int[] {0, 2, 3, 4};
        }
        return menu;
    }

    private void choose(int item) {
        switch (item) {
            // Deleting the store makes hasSaveRecord false and lets saveRecord's first addRecord
            // land at record 1.
            case 0:
                continueGame = false;
                chapter = 1;
                score = 0;
                try {
                    RecordStore.deleteRecordStore(SAVE_STORE);
                } catch (Exception e) {
                    // there was no save record
                }
                load(4);
                break;
            case 1:
                // Item 1 is offered only when hasSaveRecord held as the menu was built.
                chapter = loadRecord()[0];
                load(18);
                break;
            case 2:
                load(3);
                break;
            case 3:
                openScores().showHighScoreMenu(GAME_ID);
                break;
            case 4:
                // The exit item hands over to the MIDlet's destroyApp.
                GTSMIDlet.instance.destroyApp(true);
        }
    }

    /**
     * A new ScoreCanvas on every call, given the display and this canvas; the reference kept in
     * menuScreen is replaced each time.
     */
    private ScoreCanvas openScores() {
        menuScreen = new ScoreCanvas(Display.getDisplay(GTSMIDlet.instance), this);
        return menuScreen;
    }

    /**
     * Fire on a party unit selects it; on a free cell next to the selected unit moves it there,
     * on an enemy next to it attacks. The enemies answer each move or attack.
     */
    private void act(int x, int y) {
        // Pressing on another party unit just moves the selection to it, and selecting takes no
        // turn.
        int target = unitAt(x, y);
        if (target >= 0 && target < 3) {
            selected = target;
            return;
        }
        // Nothing happens, and the enemies do not move, unless a living unit is selected and (x,
        // y) is exactly one orthogonal step away: from (3, 5), the cell (4, 5) is 1 away but (4,
        // 6) is 2.
        if (selected < 0 || units[selected][1] == 0
                || Math.abs(x - units[selected][4]) + Math.abs(y - units[selected][5]) != 1) {
            return;
        }
        // target is -1 for an empty cell; otherwise it is an enemy index of 3 or more, because
        // party indices returned earlier.
        if (target < 0) {
            units[selected][4] = x;
            units[selected][5] = y;
        } else {
            strike(units[selected], units[target]);
        }
        // The enemies answer before the end check, so a party unit struck down in that answer is
        // counted.
        enemyTurn();
        checkEnd();
    }

    // An enemy that falls raises the score by 100 times its level and its attacker by a level.
    private void strike(int[] attacker, int[] target) {
        // Damage is floored at zero so that health 0 means gone: an enemy at 12 hit for 6 drops to
        // 6, and the next hit takes it to 0.
        target[1] = Math.max(0, target[1] - attacker[2]);
        // Only a party attacker scores. loadUnits then rebuilds health and attack from the new
        // level, which refills health: a level-1 party unit at 19 becomes level 2 with 20 + 8 = 28
        // health and 4 + 4 = 8 attack.
        if (target[1] == 0 && attacker[0] == 0) {
            score += 100 * target[24];
            attacker[24]++;
            loadUnits(attacker);
        }
    }

    // Each living enemy attacks a party unit next to it, or steps towards the nearest one.
    private void enemyTurn() {
        for (int i = 3; i < units.length; i++) {
            int[] enemy = units[i];
            int nearest = -1;
            int distance = Integer.MAX_VALUE;
            // The enemy[1] > 0 test makes a gone enemy skip the search, so nearest stays -1 and
            // the enemy is passed over. The strict < keeps the lower party index on a tie.
            for (int p = 0; p < 3 && enemy[1] > 0; p++) {
                int d = Math.abs(units[p][4] - enemy[4]) + Math.abs(units[p][5] - enemy[5]);
                if (units[p][1] > 0 && d < distance) {
                    nearest = p;
                    distance = d;
                }
            }
            if (nearest < 0) {
                continue;
            }
            // An enemy that is already next to its target attacks instead of moving.
            if (distance == 1) {
                strike(enemy, units[nearest]);
                continue;
            }
            // x first; where that cell is taken or x is already reached, y
            int x = enemy[4] + sign(units[nearest][4] - enemy[4]);
            int y = enemy[5];
            // The y step is tried when x needs no change or its cell is taken. If dy is 0 as well,
            // (x, y) is the enemy's own cell, which isUnitAt reports as taken, so the enemy stays.
            // For example, an enemy at (6, 5) heading for (3, 6) with (5, 5) taken tries (6, 6).
            if (x == enemy[4] || isUnitAt(x, y)) {
                x = enemy[4];
                y = enemy[5] + sign(units[nearest][5] - enemy[5]);
            }
            // Cells are checked as they stand at this moment, so enemies earlier in the loop have
            // already moved out of or into them.
            if (!isUnitAt(x, y)) {
                enemy[4] = x;
                enemy[5] = y;
            }
        }
    }

    private static int sign(int value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    /**
     * All enemies gone clears the chapter: the save record gets the next chapter, the party's
     * levels and the score, and that chapter loads. The party gone, or the last chapter cleared,
     * ends the game.
     */
    private void checkEnd() {
        boolean partyLeft = false;
        boolean enemiesLeft = false;
        for (int i = 0; i < units.length; i++) {
            if (units[i][1] > 0) {
                // Only living units count toward either side.
                partyLeft |= i < 3;
                enemiesLeft |= i >= 3;
            }
        }
        // When chapter 1 is cleared, chapter becomes 2 and the record {2, level 0, level 1, level
        // 2, score} is written before the load.
        if (!enemiesLeft && chapter < CHAPTERS) {
            chapter++;
            saveRecord(new int[] {chapter, units[0][24], units[1][24], units[2][24], score});
            load(18);
        } else if (!enemiesLeft || !partyLeft) {
            load(1);
            openScores().showGameOver(GAME_ID, score);
        }
    }

    /**
     * Gone units are skipped, so a cell where a unit fell counts as free; the first match in row
     * order wins.
     */
    private int unitAt(int x, int y) {
        for (int i = 0; i < units.length; i++) {
            if (units[i][1] > 0 && units[i][4] == x && units[i][5] == y) {
                return i;
            }
        }
        return -1;
    }

    public boolean isUnitAt(int x, int y) {
        return unitAt(x, y) >= 0;
    }

    /**
     * Clears the whole canvas to black on every paint and keeps g in screen for drawPixelsRgb4444,
     * which draws through it.
     */
    public void paint(Graphics g) {
        screen = g;
        int width = getWidth();
        g.setColor(0);
        g.fillRect(0, 0, width, getHeight());
        g.setColor(0xffffff);
        switch (state) {
            case 0:
                g.drawImage(images[0], 0, 0, ANCHOR);
                // The key prompt is centred 40 pixels above the bottom edge.
                g.drawImage(pressKeyImage, width / 2, getHeight() - 40, Graphics.TOP | Graphics.HCENTER);
                break;
            case 1:
                g.drawImage(images[4], 0, 0, ANCHOR);
                int[] items = menuItems();
                for (int i = 0; i < items.length; i++) {
                    // Rows start 50 pixels down and step by lineHeight + 8; the marker image sits
                    // 50 pixels left of centre on the selected row.
                    int y = 50 + i * (lineHeight + 8);
                    if (i == menuIndex) {
                        g.drawImage(images[1], width / 2 - 50, y, ANCHOR);
                    }
                    g.setColor(0xffffff);
                    g.drawString(MENU_ITEMS[items[i]], width / 2, y, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case 3:
                for (int i = 0; i < pageLines && (textPage - 1) * pageLines + i < textLines.size(); i++) {
                    g.drawString((String) textLines.elementAt((textPage - 1) * pageLines + i), 10,
                                 10 + i * lineHeight, ANCHOR);
                }
                g.drawString(String.valueOf(textPage), width / 2, 10 + (pageLines + 1) * lineHeight,
                             Graphics.TOP | Graphics.HCENTER);
                break;
            case 13:
                g.drawRect(20, 100, width - 41, 10);
                // The bar fills in proportion to loadProgress: with a width of 128 and 50 percent,
                // 88 * 50 / 100 = 44 pixels.
                g.fillRect(20, 100, (width - 40) * loadProgress / 100, 10);
                break;
            case 4:
            case 15:
                drawMap(g, width);
                break;
            default:
                // Every state without a case, -10 during a load among them, shows the wait text.
                g.drawString("请稍候......", width / 2, 100, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawMap(Graphics g, int width) {
        // The cursor is drawn over the map and the living units over it, in row order, so later
        // rows cover earlier ones.
        g.drawImage(mapImage, 0, 0, ANCHOR);
        if (levelStarted) {
            g.drawImage(images[1], cursorPos[0] * TILE, cursorPos[1] * TILE, ANCHOR);
        }
        for (int i = 0; i < units.length; i++) {
            if (units[i][1] > 0) {
                // A unit's side doubles as its frame, and every unit shares spritePart.
                sprites.draw(g, units[i][4] * TILE, units[i][5] * TILE, units[i][0], spritePart);
            }
        }
        // Sets a full-canvas clip, whatever clip was left before, for the selection box, panel and
        // banners.
        g.setClip(0, 0, width, getHeight());
        if (selected >= 0 && levelStarted) {
            g.setColor(0xffff00);
            g.drawRect(units[selected][4] * TILE, units[selected][5] * TILE, TILE - 1, TILE - 1);
        }
        // The panel starts right under the map, at mapHeight * 16 pixels.
        int y = mapHeight * TILE;
        g.drawImage(images[3], 0, y, ANCHOR);
        g.setColor(0xffffff);
        g.drawString("第" + chapter + "章  分数 " + score, 4, y + 2, ANCHOR);
        // The level and health line is for whichever living unit stands under the cursor.
        int unit = unitAt(cursorPos[0], cursorPos[1]);
        if (levelStarted && unit >= 0) {
            g.drawString("等级 " + units[unit][24] + "  生命 " + units[unit][1], 4, y + 2 + lineHeight, ANCHOR);
        }
        if (!levelStarted) {
            String banner = "第" + chapter + "章";
            // The chapter banner is centred horizontally, halfway down the map.
            drawBanner(g, banner, (width - font.stringWidth(banner)) / 2, y / 2);
        } else if (wordText != null) {
            drawBanner(g, wordText, wordX, wordY);
        }
    }

    /**
     * The box extends 3 pixels beyond the text on every side.
     */
    private static void drawBanner(Graphics g, String text, int x, int y) {
        g.setColor(0x122c71);
        g.fillRect(x - 3, y - 3, font.stringWidth(text) + 6, lineHeight + 6);
        g.setColor(0xffffff);
        g.drawString(text, x, y, ANCHOR);
    }

    /**
     * Text id from the table /text.txt: one "id=text" line each, in UTF-8. An unknown id is "".
     */
    private String loadText(int id) {
        // The = in the prefix stops id 1 from matching a line for id 12.
        String prefix = id + "=";
        StringBuffer line = new StringBuffer();
        try {
            Reader reader = new InputStreamReader(getClass().getResourceAsStream("/text.txt"), "UTF-8");
            int c;
            do {
                c = reader.read();
                // A line is tested when its newline or the end of input arrives, so a last line
                // without a newline is still found; carriage returns are dropped, so CRLF files
                // match too.
                if (c == '\n' || c == -1) {
                    if (line.toString().startsWith(prefix)) {
                        reader.close();
                        return line.toString().substring(prefix.length());
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Lays text id out in lines no wider than width, height / lineHeight lines to a page, and
     * shows page page (1 = first).
     */
    public void showLayoutText(int id, int width, int height, int page) {
        String text = loadText(id);
        textLines.removeAllElements();
        int start = 0;
        // Measures from start through character i; when taking character i would pass width, the
        // line ends before it. Testing i == length first means substringWidth is never asked for a
        // character past the end. With width 30 and 12-pixel characters, "abcde" becomes "ab",
        // "cd", "e"; empty text gives no lines.
        for (int i = 1; i <= text.length(); i++) {
            if (i == text.length() || font.substringWidth(text, start, i + 1 - start) > width) {
                textLines.addElement(text.substring(start, i));
                start = i;
            }
        }
        // Integer division, so a partial last line of height is not used.
        pageLines = height / lineHeight;
        textPage = page;
    }

    // Shows text id as a banner at (x, y) over the map until the next key.
    public void showWordText(int id, int x, int y) {
        wordText = loadText(id);
        wordX = x;
        wordY = y;
    }

    public void setOwner(GameCanvas owner) {
        GameCanvas.owner = owner;
    }

    // Health comes with the battle map's units (loadMap); the selection starts empty.
    public void initBattle(GameCanvas owner) {
        setOwner(owner);
        selected = -1;
    }

    public void loadAssets() {
        // Each call builds a new SpriteSet that replaces the previous one.
        sprites = new SpriteSet();
        sprites.load("unit");
    }

    /**
     * Reads sections[0] of the map file as the tiles and sections[1] (a later one) as the units.
     * A map file is a run of sections, each a 16-bit big-endian byte count and that many bytes.
     * Tiles: width, height, then a byte per cell, row by row, each a row of the tile sheet. Units:
     * 4 bytes each, x, y, side and level, the party's three first.
     */
    public void loadMap(String path, int[] sections) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            // Sections are read strictly in order up to sections[1], so sections[0] must be the
            // lower index or no tiles are read; every other section is skipped by its length.
            for (int s = 0; s <= sections[1]; s++) {
                // The tiles section's length is not used: two size bytes and then width * height
                // cell bytes are read, so that section must hold exactly that many bytes.
                int length = in.readUnsignedShort();
                if (s == sections[0]) {
                    mapWidth = in.readUnsignedByte();
                    mapHeight = in.readUnsignedByte();
                    tiles = new byte[mapWidth * mapHeight];
                    in.readFully(tiles);
                } else if (s == sections[1]) {
                    // Every row is reset, and rows past length / 4 keep health 0 and count as
                    // gone: a 16-byte section gives the three party units and one enemy. Since
                    // this is the last section read and the stream closes next, bytes for rows
                    // past 10 are simply left unread.
                    for (int i = 0; i < units.length; i++) {
                        units[i][1] = 0;
                        if (i < length / 4) {
                            units[i][4] = in.readUnsignedByte();
                            units[i][5] = in.readUnsignedByte();
                            units[i][0] = in.readUnsignedByte();
                            units[i][24] = in.readUnsignedByte();
                            // Fills health and attack from the side and level just read.
                            loadUnits(units[i]);
                        }
                    }
                } else {
                    in.readFully(new byte[length]);
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Draws every tile into the image that the map states paint; the black left between tiles
    // marks the cells.
    public void refreshAllTiles() {
        // A new image on every call; the black fill is what shows through the one-pixel gaps.
        mapImage = Image.createImage(mapWidth * TILE, mapHeight * TILE);
        Graphics g = mapImage.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, mapWidth * TILE, mapHeight * TILE);
        for (int i = 0; i < tiles.length; i++) {
            // Copies a 15 by 15 region from column 0 of the sheet at row tiles[i]; cell i sits at
            // column i % mapWidth and row i / mapWidth, so with mapWidth 10, i = 23 draws at (48,
            // 32).
            g.drawRegion(images[2], 0, tiles[i] * TILE, TILE - 1, TILE - 1, Sprite.TRANS_NONE,
                         i % mapWidth * TILE, i / mapWidth * TILE, ANCHOR);
        }
    }

    // Health and attack from the level; the party is sturdier than enemies of its level.
    public void loadUnits(int[] row) {
        // At level 1 a party unit gets 24 health and 6 attack and an enemy 12 and 5; an enemy at
        // level 2 gets 16 and 7.
        row[1] = (row[0] == 0 ? 20 : 8) + 4 * row[24];
        row[2] = (row[0] == 0 ? 4 : 3) + 2 * row[24];
    }

    public static Image loadImage(String name) {
        try {
            // Any IOException, such as a missing resource, returns null.
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    // A PNG resource as {{width, height}, pixels}, each pixel 16-bit ARGB 4444.
    public static short[][] loadShortGrid(String path) throws IOException {
        // Reads every pixel as a 32-bit ARGB int, row by row.
        Image image = Image.createImage(path);
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, 0, 0, width, height);
        short[] pixels = new short[argb.length];
        for (int i = 0; i < argb.length; i++) {
            // keeps the top 4 bits of each 8-bit channel
            for (int shift = 0; shift < 32; shift += 8) {
                // Each step moves a channel's top nibble into its 4-bit place, blue to bits 0 to 3
                // and alpha to bits 12 to 15, so 0xFF336699 becomes 0xF369.
                pixels[i] |= ((argb[i] >>> (shift + 4)) & 0xf) << (shift / 2);
            }
        }
        // Width and height travel as shorts in the first row.
        return new short[][] {{(short) width, (short) height}, pixels};
    }

    public static void drawPixelsRgb4444(short[] pixels, int x, int y, int width, int height,
                                         int destx, int desty, int manipulation, int scanWidth) {
        // y * scanWidth + x is the source rectangle's first pixel in a row-major array scanWidth
        // pixels wide. owner.screen is the Graphics of the owner's latest paint, so this has to
        // run while that paint is drawing.
        DirectUtils.getDirectGraphics(owner.screen).drawPixels(pixels, true, y * scanWidth + x,
                scanWidth, destx, desty, width, height, manipulation,
                DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    public static boolean hasSaveRecord() {
        // True only when the store opens and the record at slot reads as five ints.
        return loadRecord() != null;
    }

    // Record slot of the save store: {chapter, level of unit 0, of unit 1, of unit 2, score}.
    public static int[] loadRecord() {
        int[] record = new int[5];
        try {
            // Passing false makes a missing store throw, which the catch below turns into null.
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(slot)));
                for (int i = 0; i < record.length; i++) {
                    record[i] = in.readInt();
                }
            } finally {
                // The store is closed even when the record is missing or too short.
                store.closeRecordStore();
            }
            return record;
        } catch (Exception e) {
            // Every failure, a missing store included, gives null, which hasSaveRecord reports as
            // no save.
            return null;
        }
    }

    // A new game deletes the store, so its first record is the one at slot 1.
    private static void saveRecord(int[] record) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < record.length; i++) {
                out.writeInt(record[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
            // An empty store gets addRecord; otherwise the record at slot is overwritten and any
            // other records stay.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(slot, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
