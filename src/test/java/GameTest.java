/*
 * Drives the whole game inside a windowless MicroEmulator. One class-wide setup starts a local
 * HTTP server, points the JVM's HTTP proxy settings at it and launches GTSMIDlet. Each test then
 * presses keys by calling the canvas's keyPressed and polls GameCanvas's static fields until the
 * expected state shows. All tests share one running MIDlet, its statics and its record store, so
 * most begin by clearing the save and go back through menu(), which waits out any load before
 * loading the title again. The score tests depend on name order: the first fills the ranking,
 * later ones read it, and the fifth stops the server for the rest of the run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Starts GTSMIDlet in MicroEmulator without a window, as the emulator starts it, and plays the
 * jobs through the canvas's own key handling. aStart runs first and zExit last; the score tests
 * run in their number order, against the score server stand-in reached as the HTTP proxy.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Canvas game actions; key() turns them back into this device's key codes.
     */
    static final int FIRE = Canvas.FIRE;
    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;

    static HttpServer server;

    @BeforeClass
    public static void startEmulator() throws Exception {
        // Kept in a field for its port, and stopped in scores5.
        server = ScoreServer.start(0);
        // The standard proxy properties send this JVM's HTTP requests, upload()'s among them, to
        // the local server whatever host their URL names; the port is read back from the server's
        // address.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Record stores are kept in memory, and the system class loader lets these tests share
        // GameCanvas's statics with the running MIDlet, which every direct field read here depends
        // on.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GTSMIDlet"});
    }

    static GameCanvas game() {
        return GTSMIDlet.engine;
    }

    static Display display() {
        return Display.getDisplay(GTSMIDlet.instance);
    }

    /**
     * keyPressed runs on the test thread, so any effect other than a load is visible on return; a
     * load only sets state -10 and needs waitFor.
     */
    static void key(int action) {
        game().keyPressed(game().getKeyCode(action));
    }

    static void waitUntil(String what, BooleanSupplier check) {
        // Polls every 20 ms for up to 10 s; the failure message includes GameCanvas.state at the
        // moment it times out.
        long end = System.currentTimeMillis() + 10000;
        while (!check.getAsBoolean()) {
            assertTrue("waited for " + what + ", state " + GameCanvas.state, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void waitFor(int state) {
        waitUntil("state " + state, () -> GameCanvas.state == state);
    }

    static void waitForMusic() {
        waitUntil("music", () -> GameCanvas.music != null);
    }

    /** The title, loaded by the game's own loader, then a key opens the menu as a player does. */
    static void menu() throws InterruptedException {
        // A load still running, at -10 or at 13 while its bar shows, would publish its subState
        // later, so it is waited out before a new title load.
        waitUntil("a finished load", () -> GameCanvas.state != -10 && GameCanvas.state != 13);
        // The loader publishes subState, so 0 is set first; join() makes sure the title state is
        // in place before the key is pressed.
        GameCanvas.subState = 0;
        LoaderThread title = new LoaderThread(game());
        title.start();
        title.join();
        // Any key on the title calls load(1).
        key(FIRE);
        waitFor(1);
    }

    /**
     * Uses the layout saveRecord and loadRecord share, five big-endian ints. It must run on an
     * empty store, as after deleteSave(), so that addRecord returns id 1, the slot loadRecord
     * reads.
     */
    static void writeSave(int[] values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
        RecordStore store = RecordStore.openRecordStore("gts", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    static void deleteSave() {
        try {
            // A missing store throws, and that is ignored.
            RecordStore.deleteRecordStore("gts");
        } catch (Exception e) {
            // none
        }
    }

    /** New game from the menu, then the battle; the first key takes the banner away. */
    static void newBattle() throws InterruptedException {
        menu();
        // load() has cleared the cached menu, so menuIndex is 0 and FIRE picks item 0, a new game
        // that deletes the save and loads state 4; FIRE there loads the battle, state 15.
        key(FIRE);
        waitFor(4);
        key(FIRE);
        waitFor(15);
        key(FIRE);
    }

    /** Loses a battle that stands at the given score, which opens the game over screen. */
    static ScoreCanvas gameOver(int score) throws Exception {
        newBattle();
        // Leaves only unit 0, at 1 health, and puts enemy 3 at x 4, next to unit 0 at (3, 5). FIRE
        // selects the unit, RIGHT and FIRE attack (12 - 6 leaves the enemy at 6), and the enemy's
        // answer of 5 takes the unit to 0, so checkEnd loads the menu and opens game over with
        // this score.
        GameCanvas.score = score;
        GameCanvas.units[0][1] = 1;
        GameCanvas.units[1][1] = 0;
        GameCanvas.units[2][1] = 0;
        GameCanvas.units[3][4] = 4;
        key(FIRE);
        key(RIGHT);
        key(FIRE);
        waitFor(1);
        // The ScoreCanvas the game's openScores has just made.
        ScoreCanvas scores = game().menuScreen;
        waitForScreen(scores);
        return scores;
    }

    static void waitForScreen(Displayable screen) {
        waitUntil("the screen " + screen, () -> display().getCurrent() == screen);
    }

    static void waitForScores(ScoreCanvas scores, int state) {
        waitUntil("the score screen's state " + state, () -> scores.state == state);
    }

    /** The right soft key twice: from the ranking to the score menu, then back to the game. */
    static void leave(ScoreCanvas scores) {
        // -7 is the right soft key; the score screen's state 0 is waited for between the two
        // presses.
        scores.keyPressed(-7);
        waitForScores(scores, 0);
        scores.keyPressed(-7);
        waitForScreen(game());
    }

    static Form waitForForm() {
        waitUntil("a form", () -> display().getCurrent() instanceof Form);
        return (Form) display().getCurrent();
    }

    /** Fills the form's field and takes its command labelled 确定, as the emulator hands it on. */
    static void enter(ScoreCanvas scores, Form form, String text) throws Exception {
        ((TextField) form.get(0)).setString(text);
        // getCommands is a private method of the emulator's Displayable, reached by reflection;
        // each command carrying the label goes straight to the score screen's commandAction.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector list = (Vector) commands.invoke(form);
        for (int i = 0; i < list.size(); i++) {
            if (((Command) list.elementAt(i)).getLabel().equals("确定")) {
                scores.commandAction((Command) list.elementAt(i), form);
            }
        }
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so the field has to be declared
        // by ScoreCanvas itself.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** An upload from another handset, straight to the stand-in. */
    static void upload(String str) throws Exception {
        // The URL's host never has to resolve, because the proxy setting sends the request to the
        // local server; a 200 status is required before the test goes on.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://www.scoreserver.example:80/scorewithprize/upload.aspx").openConnection();
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(("phone=1&str=" + str).getBytes("UTF-8"));
        out.close();
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    static String rows(ScoreCanvas scores) throws Exception {
        StringBuffer text = new StringBuffer();
        // Each row is followed by '|', so an empty row shows up as "||" in the expected text.
        String[] rows = (String[]) field(scores, "rows");
        for (int i = 0; i < rows.length; i++) {
            text.append(rows[i]).append('|');
        }
        return text.toString();
    }

    static int[] cell(int unit) {
        return new int[] {GameCanvas.units[unit][4], GameCanvas.units[unit][5]};
    }

    /**
     * Runs first, so state 0 here is the title loaded by the first start(), with its tune.
     */
    @Test
    public void aStart_titleShowsPressKeyImageWithTune() {
        waitFor(0);
        assertNotNull(GameCanvas.pressKeyImage);
        assertNotNull(GameCanvas.images[0]);
        waitForMusic();
        assertSame(game(), display().getCurrent());
    }

    @Test
    public void menu_upDownChooseAndLeftSoftKeyTakes() throws Exception {
        // Without a save the menu holds items 0, 2, 3 and 4; DOWN, UP, DOWN ends on index 1, the
        // help item.
        deleteSave();
        menu();
        key(DOWN);
        key(UP);
        key(DOWN);
        // without a save record the second item is help
        game().keyPressed(-6);
        waitFor(3);
    }

    @Test
    public void help_pagesTurnAndRightSoftKeyReturns() throws Exception {
        deleteSave();
        menu();
        key(DOWN);
        key(FIRE);
        waitFor(3);
        assertEquals(1, game().textPage);
        key(DOWN);
        assertEquals(2, game().textPage);
        key(DOWN);
        assertEquals("the text has two pages", 2, game().textPage);
        key(UP);
        assertEquals(1, game().textPage);
        game().keyPressed(-7);
        waitFor(1);
    }

    @Test
    public void newGame_loadsChapterOneMapWithMirroredEnemies() throws Exception {
        deleteSave();
        // The record written here must be gone after a new game, because choose() deletes the
        // store.
        writeSave(new int[] {2, 5, 5, 5, 900});
        menu();
        key(FIRE);
        waitFor(4);
        assertFalse(GameCanvas.hasSaveRecord());
        assertEquals(1, GameCanvas.chapter);
        assertEquals(0, GameCanvas.score);
        assertFalse(game().levelStarted);
        assertArrayEquals(new int[] {2, 5}, cell(0));
        assertEquals(1, GameCanvas.units[0][24]);
        assertArrayEquals(new int[] {8, 6}, cell(3));
        assertEquals(0, GameCanvas.units[4][1]);

        // painted by hand with the loop paused: the party's blade stands right, the enemy's left
        GTSMIDlet.instance.pauseApp();
        // An offscreen image the size of the canvas takes the paint. Cell (cx, cy) starts at (cx *
        // 16, cy * 16), so unit 0 at (2, 5) is sampled at x 44, y 88, and the enemy at (8, 6) at x
        // 129 and 140, y 104.
        Image image = Image.createImage(game().getWidth(), game().getHeight());
        game().paint(image.getGraphics());
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int white = 0xffffff;
        assertEquals(white, rgb[(5 * 16 + 8) * image.getWidth() + 2 * 16 + 12] & white);
        assertEquals(white, rgb[(6 * 16 + 8) * image.getWidth() + 8 * 16 + 1] & white);
        assertFalse((rgb[(6 * 16 + 8) * image.getWidth() + 8 * 16 + 12] & white) == white);
        // Resuming starts a new loop without reloading.
        GTSMIDlet.instance.startApp();

        game().keyPressed(-7);
        waitFor(1);
    }

    @Test
    public void battleStart_showsBannerAndMovesCursorWithinMap() throws Exception {
        deleteSave();
        menu();
        key(FIRE);
        waitFor(4);
        key(FIRE);
        waitFor(15);
        assertTrue(game().levelStarted);
        assertArrayEquals(cell(0), game().cursorPos);
        // The cursor starts on unit 0's cell.
        assertArrayEquals(new int[] {3, 5}, game().cursorPos);
        key(RIGHT);
        assertArrayEquals("the first key only takes the banner away", new int[] {3, 5}, game().cursorPos);
        key(RIGHT);
        assertArrayEquals(new int[] {4, 5}, game().cursorPos);
        // Twenty steps left and up go past both edges; steps off the map are dropped, so the
        // cursor ends at (0, 0).
        for (int i = 0; i < 20; i++) {
            key(LEFT);
            key(UP);
        }
        assertArrayEquals(new int[] {0, 0}, game().cursorPos);
    }

    @Test
    public void pause_stopsLoopAndTuneUntilStart() throws Exception {
        menu();
        waitForMusic();
        GTSMIDlet.instance.pauseApp();
        // pause() closes the player at once; the 300 ms sleep spans about three ticks, showing
        // that none of them reopens it.
        assertNull(GameCanvas.music);
        Thread.sleep(300);
        assertNull(GameCanvas.music);
        // Only the first start loads the title, so state stays 1 and the tune returns on a later
        // tick.
        GTSMIDlet.instance.startApp();
        assertEquals(1, GameCanvas.state);
        waitForMusic();
    }

    @Test
    public void highScores_fromMenuAndBackWithTuneAgain() throws Exception {
        deleteSave();
        menu();
        waitForMusic();
        // Kept so the check below can tell a newly started player from the old one.
        Player before = GameCanvas.music;
        // Two DOWNs reach index 2, the high-score item in the four-item menu.
        key(DOWN);
        key(DOWN);
        key(FIRE);
        ScoreCanvas scores = game().menuScreen;
        waitForScreen(scores);
        assertEquals(0, scores.state);
        scores.keyPressed(-6);
        waitForScores(scores, 8);
        scores.keyPressed(-6);
        waitForScores(scores, 0);
        scores.keyPressed(-7);
        // A different, non-null player shows the tune was started again rather than kept.
        waitUntil("the menu with its tune started again", () -> display().getCurrent() == game() && GameCanvas.music != null && GameCanvas.music != before);
        assertEquals(1, GameCanvas.state);
    }

    @Test
    public void battleWon_raisesScoreAndLevelSavesAndLoadsChapterTwo() throws Exception {
        deleteSave();
        newBattle();
        // From (3, 5): select unit 0 and move it to (4, 5); the enemy at (6, 5) answers by
        // stepping to (5, 5).
        key(FIRE);
        key(RIGHT);
        key(FIRE);
        assertArrayEquals("moved next to the enemy", new int[] {4, 5}, cell(0));
        assertArrayEquals("the enemies stepped towards the party", new int[] {5, 5}, cell(3));
        // The attack leaves the level-one enemy at 12 - 6 = 6, and it strikes back for 5, taking
        // unit 0 to 24 - 5 = 19.
        key(RIGHT);
        key(FIRE);
        assertEquals(6, GameCanvas.units[3][1]);
        assertEquals("the enemy struck back", 19, GameCanvas.units[0][1]);
        // The second hit takes the enemy to 0, which scores 100 times level 1 and lifts unit 0 to
        // level 2 with its health refilled.
        key(FIRE);
        assertEquals(0, GameCanvas.units[3][1]);
        assertEquals(100, GameCanvas.score);
        assertEquals(2, GameCanvas.units[0][24]);
        // The remaining keys clear the other enemy for another 100 and a second level, so checkEnd
        // saves {2, 3, 1, 1, 200} and loads chapter 2.
        key(LEFT);
        key(DOWN);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        key(FIRE);
        waitFor(4);
        assertEquals(2, GameCanvas.chapter);
        assertEquals(200, GameCanvas.score);
        assertArrayEquals(new int[] {2, 3, 1, 1, 200}, GameCanvas.loadRecord());
        assertEquals(3, GameCanvas.units[0][24]);
    }

    @Test
    public void battleLost_showsGameOverThenMenu() throws Exception {
        ScoreCanvas scores = gameOver(0);
        assertEquals(1, scores.state);
        scores.keyPressed(-7);
        waitForScreen(game());
        assertEquals(1, GameCanvas.state);
    }

    @Test
    public void continue_restoresChapterLevelsAndScore() throws Exception {
        deleteSave();
        // With a save present the menu has five items, and DOWN reaches continue at index 1.
        writeSave(new int[] {2, 4, 3, 2, 700});
        menu();
        key(DOWN);
        key(FIRE);
        waitFor(4);
        assertEquals(2, GameCanvas.chapter);
        assertEquals(700, GameCanvas.score);
        assertEquals(3, GameCanvas.units[1][24]);
        key(FIRE);
        waitFor(15);
        // The same cell loadMap_skipsToTheChaptersSections reads from sections 2 and 3.
        assertArrayEquals(new int[] {7, 8}, cell(5));
        assertEquals(4, GameCanvas.units[0][24]);
        assertEquals(2, GameCanvas.units[2][24]);
        assertEquals(700, GameCanvas.score);
    }

    @Test
    public void rules_movesAndAttacksOnlyNextToTheSelectedUnit() throws Exception {
        deleteSave();
        newBattle();
        // FIRE selects unit 0 at (3, 5); (5, 5) is two steps away, so FIRE there does nothing and
        // no enemy turn follows.
        key(FIRE);
        key(RIGHT);
        key(RIGHT);
        key(FIRE);
        assertArrayEquals(new int[] {3, 5}, cell(0));
        // (6, 5) holds the enemy but is three steps away; 12 is its full health, 8 + 4 × 1, and it
        // has not moved.
        key(RIGHT);
        key(FIRE);
        assertEquals(12, GameCanvas.units[3][1]);
        assertArrayEquals("no turn was taken", new int[] {6, 5}, cell(3));
    }

    @Test
    public void rules_enemyStepsAlongYWhereXIsTaken() throws Exception {
        deleteSave();
        newBattle();
        // With only unit 0 left, and moved to (3, 6): enemy 3 at (6, 5) finds (5, 5) held by enemy
        // 4 and steps down to (6, 6), then enemy 4 steps left into the free (4, 5).
        GameCanvas.units[1][1] = 0;
        GameCanvas.units[2][1] = 0;
        GameCanvas.units[4][4] = 5;
        GameCanvas.units[4][5] = 5;
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertArrayEquals(new int[] {6, 6}, cell(3));
        assertArrayEquals(new int[] {4, 5}, cell(4));
    }

    @Test
    public void scores1_newRecordTakesNameAndPhoneThenUploadsAndRanks() throws Exception {
        // Five uploads fill the ranking before this handset plays; the sixth also reaches the
        // server but does not appear in the expected rows.
        for (int i = 1; i <= 5; i++) {
            upload("ZZ 0*SCO_" + i + "_10_N7210_" + i * 100 + "_p" + i + "_123456");
        }
        upload("ZZ 0*SCO_9_10_N7210_9000__123456");
        ScoreCanvas scores = gameOver(350);
        // The left soft key on a new record leads to the name form; a name with a space brings an
        // alert, and "Tom" is then accepted.
        scores.keyPressed(-6);
        Form name = waitForForm();
        enter(scores, name, "a b");
        waitUntil("the alert that refuses a name with a space", () -> display().getCurrent() instanceof Alert);
        enter(scores, name, "Tom");
        waitForScreen(scores);
        scores.keyPressed(-6);
        waitForScores(scores, 9);
        scores.keyPressed(-6);
        enter(scores, waitForForm(), "12345");
        waitForScreen(scores);
        scores.keyPressed(-6);
        waitForScores(scores, 4);
        // Tom's 350 ranks third, between 400 and 300.
        assertTrue(rows(scores), rows(scores).startsWith("1|p5|500|2|p4|400|3|Tom|350|4|p3|300|5|p2|200|6|p1|100||您的排名：|第 3|"));
        assertTrue(ScoreCanvas.uploadDone);
        // Opened with false, so the store must already exist.
        RecordStore flag = RecordStore.openRecordStore("lxx", false);
        assertEquals("the upload flag is kept", 0, flag.getRecord(1)[0]);
        flag.closeRecordStore();

        // seven entries take two pages
        scores.keyPressed(game().getKeyCode(DOWN));
        Thread.sleep(300);
        scores.keyPressed(game().getKeyCode(DOWN));
        Thread.sleep(300);
        assertEquals(1, field(scores, "page"));
        leave(scores);
    }

    @Test
    public void scores2_gameOverWithoutNewRecord() throws Exception {
        // 100 is below the best score of 350 kept from scores1, so there is no new record and the
        // left soft key leaves the screen as it is.
        ScoreCanvas scores = gameOver(100);
        assertEquals(Boolean.FALSE, field(scores, "isNewRecord"));
        assertEquals(350, field(scores, "bestScore"));
        scores.keyPressed(-6);
        Thread.sleep(300);
        assertEquals(1, scores.state);
        assertSame(scores, display().getCurrent());
        scores.keyPressed(-7);
        waitForScreen(game());
    }

    /**
     * Two DOWNs reach high scores only in the four-item menu with no save; the earlier tests' new
     * games have deleted the store.
     */
    static ScoreCanvas viewFromMenu() throws Exception {
        menu();
        key(DOWN);
        key(DOWN);
        key(FIRE);
        ScoreCanvas scores = game().menuScreen;
        waitForScreen(scores);
        scores.keyPressed(-6);
        waitForScores(scores, 4);
        return scores;
    }

    @Test
    public void scores3_menuViewShowsBestAndRank() throws Exception {
        ScoreCanvas scores = viewFromMenu();
        // The best score and rank come from scores1's upload.
        assertTrue(rows(scores), rows(scores).indexOf("|您最高分:350|最高排名:3|") > 0);
        leave(scores);
    }

    @Test
    public void scores4_redirectToAnotherHostIsFollowedAndAnEmptyRankingShowsNoPlayers() throws Exception {
        // A second server answers every request with a 302 to the same path under /moved on
        // another host, and answers that redirected request with 200 and no body; switching the
        // proxy port sends both hops through it.
        HttpServer moved = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        moved.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            boolean target = "moved.example".equals(uri.getHost()) && uri.getPath().startsWith("/moved/");
            exchange.getResponseHeaders().set("Location", "http://moved.example:80/moved" + uri.getPath());
            exchange.sendResponseHeaders(target ? 200 : 302, -1);
            exchange.close();
        });
        moved.start();
        System.setProperty("http.proxyPort", String.valueOf(moved.getAddress().getPort()));
        ScoreCanvas scores = viewFromMenu();
        assertTrue(rows(scores), rows(scores).startsWith(" |目前没有玩家|上传过成绩.|"));
        // The proxy port is set back before leaving, so later requests reach the main server
        // again.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        moved.stop(0);
        leave(scores);
    }

    @Test
    public void scores5_withoutServerConnectionFails() throws Exception {
        // The server stays stopped for the rest of the run; the remaining tests do not open the
        // score screen.
        server.stop(0);
        ScoreCanvas scores = viewFromMenu();
        assertEquals(Boolean.FALSE, field(scores, "gotFile"));
        assertTrue(rows(scores).startsWith("网络连接失败|"));
        leave(scores);
    }

    @Test
    public void sprites_readPartsAndSubEntry() {
        // A SpriteSet of its own, loaded from the same "unit" resource that loadAssets uses.
        SpriteSet sprites = new SpriteSet();
        sprites.load("unit");
        assertEquals(2, sprites.getPartCount(0));
        assertEquals("the enemy frame refers to the party's", 2, sprites.getPartCount(1));
        assertTrue(sprites.isLastPart(1, 1));
        assertEquals(1, sprites.getPartValue(0, 0, 0, (byte) 1));
        assertEquals(4, sprites.getPartValue(0, 0, 0, (byte) 4));
        assertEquals(-1, sprites.getPartValue(7, 0, 0, (byte) 1));
    }

    @Test
    public void loadMap_skipsToTheChaptersSections() {
        // Sections 0 and 1 are skipped, 2 is read as tiles and 3 as units. Enemy 5 at level 2 gets
        // 8 + 4 × 2 = 16 health, and row 6 lies past the section's units, so its health stays 0.
        game().loadMap("/map.j10", new int[] {2, 3});
        assertArrayEquals(new int[] {3, 5}, cell(0));
        assertArrayEquals(new int[] {7, 8}, cell(5));
        assertEquals(2, GameCanvas.units[5][24]);
        assertEquals(16, GameCanvas.units[5][1]);
        assertEquals(0, GameCanvas.units[6][1]);
    }

    @Test
    public void zExit_releasesEverythingAndEnds() throws Exception {
        menu();
        // UP from index 0 wraps to the last item, exit; the assertions expect the images, the key
        // image and the player all cleared.
        key(UP);
        key(FIRE);
        assertNull(GameCanvas.images[1]);
        assertNull(GameCanvas.pressKeyImage);
        assertNull(GameCanvas.music);
    }
}
