/*
 * Shows high scores on a full-screen canvas. After a game it compares the score with the best one
 * kept in a local record store, collects a player name and phone number through forms, posts the
 * score to a web server, and pages through the ranking the server returns. A thread started by
 * showGameOver or showHighScoreMenu polls the last key press every 100 ms, advances the state
 * machine held in state, and repaints, while paint draws that state. sendRequest follows temporary
 * redirects, and parseScores turns the reply into rows, three strings per entry.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * The screen states are 0 best-score menu, 1 game-over result and name entry, 2 upload then query,
 * 3 query only, 4 ranking or error text, 8 notice that nothing was uploaded, and 9 phone entry.
 * The canvas is both the display and the command listener for its own input forms.
 */
public final class ScoreCanvas extends FullCanvas implements Runnable, CommandListener {

    private static Font font = Font.getDefaultFont();
    /**
     * Height of one ranking entry is two text lines plus 6 px of padding, so a 12 px font gives
     * 30.
     */
    private int MAX_ROW_HEIGHT = 2 * font.getHeight() + 6;
    private int screenWidth, screenHeight;
    /**
     * Number of ranking entries per page, set in the constructor from the screen height.
     */
    private int userCount;
    private int frameCount;
    /**
     * Sets the minimum size of rows, since parseScores allocates at least maxRows * 4 strings.
     */
    private int maxRows = 5;
    /**
     * Index of the last ranking entry to draw; entries run from 0 to lastEntry inclusive.
     */
    private int lastEntry = 5;
    /**
     * True once parseScores has filled rows with a ranking; false means rows holds a three-line
     * error message.
     */
    private boolean gotFile = false;
    private boolean running = false;
    private boolean isNewRecord = false;
    private boolean useProxy = false;
    /**
     * key holds the raw code and gameAction the mapped game action of the latest press; the run
     * loop clears both after each tick so a press acts once.
     */
    private int key;
    /**
     * Set once to the clock time of the first run and kept in record 4 of the score store; it
     * identifies this device in both requests.
     */
    private long machineId;
    private int gameId;
    private int score;
    private int bestScore;
    private String detailedUserInfo;
    private String playerName = "";
    private String phoneNumber = "";
    /**
     * Stored as record 2 on first run and sent inside the upload string.
     */
    private String accessCode = "123456";
    /**
     * Path part of the last redirect target, set by postWithRedirect and read by sendRequest.
     */
    private String redirectURL = null;
    private String[] rows;
    private Display display;
    private Displayable returnScreen;
    /**
     * These hold the connection and streams of the request in flight. closeConnection closes and
     * nulls them, and sendRequest reads the reply from is after postWithRedirect returns.
     */
    private HttpConnection hcon = null;
    private OutputStream os = null;
    private InputStream is = null;
    private TextField nameInput, phoneInput;
    private Command okCommand = new Command("确定", Command.BACK, 1);
    private Command cancelCommand = new Command("取消", Command.BACK, 1);
    private Form form;
    private int editType;
    
    
    /**
     * These flags are static, so they survive new instances. uploadDone mirrors the persisted flag
     * record, and badRecord makes the menu show the not-uploaded notice instead of querying.
     */
    public static boolean uploadDone;
    public static boolean gameOverShown = false;
    public static boolean badRecord = false;
    public int state = 0;
    /**
     * Host and port for requests; postWithRedirect overwrites it with a redirect's host, so later
     * requests go there too.
     */
    private String onlineHost = "www.scoreserver.example:80";
    private int buttonHeight = 4 + font.getHeight();
    private int buttonWidth = 2 + font.stringWidth("返回");
    private String uploadPath = "/scorewithprize/upload.aspx";
    private String downloadPath = "/scorewithprize/download.aspx";
    private String postData;
    /**
     * Current ranking page; the run loop resets it to 0 whenever state changes.
     */
    private int page;
    private int gameAction;

    public ScoreCanvas() {
    }

    public ScoreCanvas(Display display, Displayable returnScreen) {
        this.display = display;
        this.returnScreen = returnScreen;

        screenWidth = getWidth();
        screenHeight = getHeight();
        // With a 30 px entry and a 208 px screen, (208 - 60) / 30 = 4 entries per page; the 60 px
        // leaves room for the title, arrows and button.
        userCount = (screenHeight - 60) / MAX_ROW_HEIGHT;

        // Loads uploadDone before the badRecord decision below depends on it.
        loadUploadFlag();

        // Any record-store or number-parse failure is swallowed, leaving the fields not yet read
        // at their defaults.
        try {
            RecordStore rs;
            rs = RecordStore.openRecordStore("score", true);
            int nRecords = rs.getNumRecords();
            // A new store gets four records in a fixed order, so their ids are 1 name, 2 access
            // code, 3 best score "0" and 4 machine id. Later code reads and writes records 3 and 4
            // by those ids.
            if (nRecords <= 0) {
                badRecord = true;
                playerName = "";
                byte userData[] = playerName.getBytes();
                rs.addRecord(userData, 0, userData.length);
                byte passWord[] = accessCode.getBytes();
                rs.addRecord(passWord, 0, passWord.length);
                String best = "0";
                byte bestData[] = best.getBytes();
                rs.addRecord(bestData, 0, bestData.length);
                machineId = System.currentTimeMillis();
                byte mcData[] = String.valueOf(machineId).getBytes();
                rs.addRecord(mcData, 0, mcData.length);
            } else {
                // An existing store counts as bad only while no upload has been recorded.
                badRecord = !uploadDone;

                byte bestScoreData[] = rs.getRecord(3);
                String bestScoreStr = new String(bestScoreData);
                bestScore = Integer.parseInt(bestScoreStr.trim());

                byte machineIdData[] = rs.getRecord(4);
                String machineIdStr = new String(machineIdData);
                machineId = Long.parseLong(machineIdStr.trim());
            }
            rs.closeRecordStore();
        } catch (Exception pe3) {
        }

    }

    /**
     * Called after a game. It stores the id and score, enters state 1, starts a new polling thread
     * and shows the canvas. isNewRecord is true only for a score strictly above the loaded best,
     * so tying the best does not count.
     */
    public final void showGameOver(int id, int newScore) {
        page = 0;
        frameCount = 0;
        gameId = id;
        score = newScore;
        playerName = "";
        state = 1;  //check whether break the best score the has saved in the local record store
        gameOverShown = true;
        isNewRecord = newScore > bestScore;
        running = true;
        new Thread(this).start();
        display.setCurrent(this);
    }

    /**
     * Opens the best-score menu in state 0 with score 0. Clearing gameOverShown lets FIRE or the
     * left soft key start a query.
     */
    public final void showHighScoreMenu(int id) {
        gameId = id;
        score = 0;
        page = 0;
        frameCount = 0;
        state = 0;
        gameOverShown = false;
        running = true;
        new Thread(this).start();
        display.setCurrent(this);
    }

    /**
     * Each tick bumps the frame count used for arrow animation, resets page on a state change,
     * paints synchronously, and then acts on the key captured since the last tick. Painting first
     * matters in states 2 and 3, where the wait message must be on screen before the blocking
     * network calls run on this same thread.
     */
    public final void run() {
        int lastState = 0;
        while (running) {
            frameCount++;
            if (lastState != state) {
                page = 0;
            }
            repaint();
            serviceRepaints();
            lastState = state;
            switch (state) {
            case 0: // current best score and check/upload menu
                // -7 and -6 are the Nokia right and left soft keys.
                if (key == -7) {
                    returnToMenu();
                }
                // A query is offered only from the plain menu, not while a game-over result is
                // pending; with no recorded upload it shows state 8 instead.
                if ((gameAction == FIRE || key == -6) && !gameOverShown) {
                    if (!badRecord) {
                        state = 3;
                    } else {
                        state = 8;
                    }
                }
                break;
            case 1: // check if the score smashed the record
                if (key == -7) {
                    returnToMenu();
                }
                // On a new record, the left soft key saves the score as record 3 and moves on to
                // phone entry once a name is set; otherwise it opens the name form. FIRE always
                // opens the form. Without a new record, only the right soft key does anything.
                if (isNewRecord) {
                    if (key == -6) {
                        if (playerName != " " && playerName.length() != 0) {
                            try {
                                RecordStore rs;
                                rs = RecordStore.openRecordStore("score", true);
                                bestScore = score;
                                String best = String.valueOf(bestScore).trim();
                                byte bestData[] = best.getBytes();
                                rs.setRecord(3, bestData, 0, bestData.length);
                                rs.closeRecordStore();
                            } catch (Exception pe1) {
                            }
                            state = 9;
                        } else {
                            showNameInput();
                        }
                    }
                    if (gameAction == FIRE) {
                        showNameInput();
                    }
                }
                break;
            case 2:
            case 3:
                boolean requestFailure = false;
                // The upload string joins these with underscores: machine id, game id, a fixed
                // device tag, score, player name and access code.
                detailedUserInfo = new StringBuffer("ZZ 0*SCO_").append(String.valueOf(machineId)).append(
                    "_").append(String.valueOf(gameId)).append("_").append("N7210").append(
                    "_").append(String.valueOf(score)).append("_").append(playerName).append(
                    "_").append(accessCode).toString();

                postData = new StringBuffer("phone=").append(phoneNumber).append(
                    "&str=").append(detailedUserInfo).toString();
                // Both states post the upload, but the check below makes only state 2 stop on its
                // failure, so state 3 goes on to the query either way.
                try {
                    sendRequest(uploadPath, postData);
                } catch (Exception pe) {
                    requestFailure = true;
                }
                if (state == 3) {
                    requestFailure = false;
                }
                if (requestFailure) {
                    rows = new String[3];
                    rows[0] = "网络连接失败";
                    rows[1] = "请检查手机设";
                    rows[2] = "置，然后再试！";
                    gotFile = false;
                    state = 4;
                    break;
                }

                String result = null;
                boolean bad = false;
                // The query sends machine id, score and game id as form fields, and the reply text
                // is parsed into rows.
                postData = new StringBuffer("mc=").append(String.valueOf(machineId)).append("&score=").append(
                    String.valueOf(score)).append("&gameid=").append(String.valueOf(gameId)).toString();
                try {
                    result = sendRequest(downloadPath, postData);
                } catch (Exception pe) {
                    bad = true;
                    pe.printStackTrace();
                }
                if (bad) {
                    rows = new String[3];
                    rows[0] = "网络连接失败";
                    rows[1] = "请检查手机设";
                    rows[2] = "置，然后再试！";
                    gotFile = false;
                    state = 4;
                    break;
                }
                // parseScores must run before state becomes 4, because it reads state to choose
                // the extra entry it appends: the player's rank after an upload, or best score and
                // best rank after a query.
                parseScores(result);
                gotFile = true;
                gameOverShown = false;
                // Only a real upload records success, both in the static flag and in the flag
                // record store, which clears the not-uploaded notice.
                if (state == 2) {
                    uploadDone = true;
                    saveUploadFlag();
                    badRecord = false;
                }
                state = 4;
                break;
            case 4:// show remote ranking
                // The right soft key leaves the ranking for the menu, and up and down move one
                // page within bounds.
                if (key == -7) {
                    state = 0;
                }
                if (gameAction == UP && page > 0) {
                    page--;
                }
                // For example, lastEntry 9 with 3 entries per page allows pages 0 to 3.
                if (gameAction == DOWN && page < lastEntry / userCount) {
                    page++;
                }
                break;
            case 8:
                // Either confirm key returns from the notice to the menu.
                if (gameAction == FIRE || key == -6) {
                    state = 0;
                }
                break;
            case 9:
                // The left soft key uploads (state 2) once a phone number is set and otherwise
                // opens the phone form. The right soft key goes back to the game-over screen.
                if (key == -6){
                    if (phoneNumber != "" && phoneNumber.length() != 0) {
                        state = 2;
                    } else {
                        showPhoneInput();
                    }
                }
                if (gameAction == FIRE) {
                    showPhoneInput();
                }
                if (key == -7) {
                    state = 1;
                }
            }
            // Clears the consumed input so that each press is handled on one tick only.
            gameAction = 0;
            key = 0;
            try {
                Thread.sleep(100L);
            } catch (Exception exception) {
            }
        }
        // Reached after returnToMenu clears running; this thread then ends, and the next show call
        // starts a fresh one.
        running = false;
    }

    /**
     * Draws the current state from fields set by the run loop. Anchor 17 is TOP|HCENTER and 20 is
     * TOP|LEFT. The two-pixel border is drawn last, over every state.
     */
    public final void paint(Graphics g) {
        g.setColor(0x8396c3);
        g.fillRect(0, 0, screenWidth, screenHeight + 20);
        g.setColor(0);

        switch (state) {
        case 0: // current best score and check/upload menu
            g.setColor(0);

            g.drawString("最高分:", 6, 30, 20);
            g.drawString(" " + bestScore, screenWidth - font.stringWidth(String.valueOf(bestScore)) - 15, 30 + font.getHeight() + 2, 20);

            drawButton(buttonWidth / 2 + 3, screenHeight - buttonHeight - 2, "查看", g);
            drawButton(screenWidth - buttonWidth / 2 - 3, screenHeight - buttonHeight - 2, "返回", g);
            break;
        case 1: 
            g.setColor(0);
            if (isNewRecord) {
                g.drawString("破纪录:", 10, 10, 20);
                g.drawString(" " +  score, screenWidth - font.stringWidth(String.valueOf(score)) - 15, 10 + font.getHeight() + 2, 20);
                g.drawString("请输入姓名:", 10, 30 + font.getHeight() + 2, 20);

                g.setColor(0xf8f8f8);
                g.fillRect(5, 53 + font.getHeight() + 2, screenWidth - 10, 20);
                g.setColor(0);
                g.drawString(playerName, screenWidth / 2, 58 + font.getHeight(), 17);

                drawButton(buttonWidth / 2 + 3, screenHeight - buttonHeight - 2, "确定", g);
            } else {
                g.drawString("没破纪录:", 10, 10, 20);
                g.drawString(" " + score, screenWidth - font.stringWidth(String.valueOf(score)) - 15, 10 + font.getHeight() + 2, 20);
                g.drawString("最高分:", 10, 30 + font.getHeight() + 2, 20);
                g.drawString(" " + bestScore, screenWidth - font.stringWidth(String.valueOf(bestScore)) - 15, 30 + 2 * (font.getHeight() + 2), 20);
            }
            drawButton(screenWidth - buttonWidth / 2 - 3, screenHeight - buttonHeight - 2, "返回", g);
            break;
        case 2:
        case 3:
            g.setColor(0);
            // States 2 and 3 index this two-message array at state - 2, giving 0 for upload and 1
            // for query.
            String message = (new String[] {"正在上传成绩", "正在查询高分"})[state - 2];
            g.drawString(message, screenWidth / 2, screenHeight / 2 - 30, 17);
            g.drawString("请稍候......", screenWidth / 2, screenHeight / 2, 17);
            break;
        case 4: // show remote ranking
            if (!gotFile) {
                // On the error path rows holds exactly three lines, drawn 20 px apart around the
                // middle of the screen.
                for (int i = 0; i < rows.length; i++)
                    g.drawString(rows[i], screenWidth / 2, screenHeight / 2 - 50 + i * 20, 17);

            } else {
                g.setColor(0xcbd8f2);
                g.drawString("网络积分榜", screenWidth / 2, 4, 17);
                // Entry j occupies rows[j*3] to rows[j*3+2]. The loop draws this page's entries,
                // stopping after lastEntry.
                for (int j = page * userCount; j < lastEntry + 1 && j < (page * userCount + userCount); j++) {
                    g.setColor(0xcbd8f2);
                    // Each entry's box is placed by its slot on the page, j - page * userCount,
                    // times MAX_ROW_HEIGHT below a 32 px header. The first string goes on the left
                    // and the other two are centered on two lines.
                    g.fillRect(5, 32 + (j - page * userCount) * MAX_ROW_HEIGHT, screenWidth - 10, MAX_ROW_HEIGHT - 4);
                    g.setColor(0x122c71);
                    g.drawRect(5, 32 + (j - page * userCount) * MAX_ROW_HEIGHT, screenWidth - 10, MAX_ROW_HEIGHT - 4);
                    g.setColor(0);
                    g.drawString(rows[j * 3], 8, 39 + (j - page * userCount) * MAX_ROW_HEIGHT, 20);
                    g.setColor(0);
                    g.drawString(rows[j * 3 + 1], screenWidth / 2 + 2, 34 + (j - page * userCount) * MAX_ROW_HEIGHT, 17);
                    g.drawString(rows[j * 3 + 2], screenWidth / 2 + 2, 34 + font.getHeight() + (j - page * userCount) * MAX_ROW_HEIGHT, 17);
                }

                // Arrows appear only where a previous or next page exists, using the same bound as
                // the run loop, and they bob by frameCount % 3 pixels.
                if (page > 0)
                    drawArrow(screenWidth / 2, 23 + frameCount % 3, g, true);
                if (page < lastEntry / userCount)
                    drawArrow(screenWidth / 2, 36 + userCount * MAX_ROW_HEIGHT - frameCount % 3, g, false);

            }
            drawButton(screenWidth - buttonWidth / 2 - 3, screenHeight - buttonHeight - 2, "返回", g);
            break;
        case 8:// did not upload previously
            g.setColor(0);
            g.drawString("你没有上传", screenWidth / 2, screenHeight / 2 - 30, 17);
            g.drawString("过记录", screenWidth / 2, screenHeight / 2, 17);
            drawButton(buttonWidth / 2 + 3, screenHeight - buttonHeight - 2, "确定", g);
            break;
        case 9:
            g.drawString("请输入", 20, 10, 20);
            g.drawString("手机号码:", 20, 30, 20);

            drawButton(buttonWidth / 2 + 3, screenHeight - buttonHeight - 2, "上传", g);
            drawButton(screenWidth - buttonWidth / 2 - 3, screenHeight - buttonHeight - 2, "返回", g);

            g.setColor(0xf8f8f8);
            g.fillRect(5, 53 + font.getHeight() + 2, screenWidth - 10, 20);
            g.setColor(0);
            g.drawString(phoneNumber, screenWidth / 2, 58 + font.getHeight(), 17);

            break;
        }
        g.setColor(0x122c71);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
        g.setClip(0, 0, 176, 208);
        g.setColor(0xff0000);
    }

    /**
     * Runs on the UI thread and only records the press for the polling loop, so a second press
     * within one 100 ms tick replaces the first.
     */
    public final void keyPressed(int keyCode) {
        gameAction = getGameAction(keyCode);
        key = keyCode;
    }

    /**
     * Closes input, output, then the connection, nulling each so that a second call skips it.
     */
    private void closeConnection() throws Exception {
        if (is != null) {
            is.close();
            is = null;
        }
        if (os != null) {
            os.close();
            os = null;
        }
        if (hcon != null) {
            hcon.close();
            hcon = null;
        }
    }

    /**
     * Posts params to url, reposting to the target path after each temporary redirect, then reads
     * the final body to the end and decodes it as UTF-8. Any failure from a post surfaces as an
     * IOException carrying the original message, and the connection is closed in every case.
     */
    private String sendRequest(String url, String params) throws IOException {
        try { 
            // repeat the request at the redirect's target while the server answers with a redirect
            do {
                try {
                    if (!postWithRedirect(url, params)) {
                        break;
                    }
                    url = redirectURL;
                } 
                catch (Exception e) {
                    throw new IOException(e.toString());
                }
            } while (true);

            ByteArrayOutputStream bb = new ByteArrayOutputStream();
            int temp;
            while ((temp = is.read()) != -1) {
                bb.write(temp);
            }
            byte content[] = bb.toByteArray();
            return new String(content, 0, content.length, "UTF-8");
        } finally {
            try {
                closeConnection();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Closes any earlier connection and opens a new POST, through a fixed gateway with the real
     * host in a header when useProxy is set. It then writes the form body and reads the status. It
     * returns true on a temporary redirect after storing its target, false on 200, and throws for
     * any other code.
     */
    private boolean postWithRedirect(String url, String params) throws Exception {
        try {
            closeConnection();
        } catch (Exception pe) {
        }
        if (useProxy) {
            hcon = (HttpConnection) Connector.open("http://10.0.0.172:80" + url);
            hcon.setRequestMethod("POST");
            hcon.setRequestProperty("X-Online-Host", onlineHost);
        } else {
            hcon = (HttpConnection) Connector.open("http://" + onlineHost + url);
            hcon.setRequestMethod("POST");
        }
        hcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        hcon.setRequestProperty("Connection", "close");
        hcon.setRequestProperty("Pragma", "no-cache");
        os = hcon.openOutputStream();
        os.write(params.getBytes());
        is = hcon.openInputStream();
        int code = hcon.getResponseCode();
        if (code == HttpConnection.HTTP_MOVED_TEMP) {
            redirectURL = hcon.getHeaderField("Location");
            redirectURL = redirectURL.trim();
            // Cuts the Location after its 7-character scheme prefix. For example, if the text
            // after the prefix is ab:80/x.aspx, the first slash is at 5, so onlineHost becomes
            // ab:80 and redirectURL becomes /x.aspx.
            onlineHost = redirectURL.substring(7, redirectURL.length());
            int index = onlineHost.indexOf("/");
            onlineHost = redirectURL.substring(7, 7 + index);
            redirectURL = redirectURL.substring(7 + index, redirectURL.length());
            return true;
        } else if (code != HttpConnection.HTTP_OK) {
            throw new IOException("HTTP " + code);
        } else {
            return false;
        }
    }

    /**
     * editType tells which form sent the command: 1 for name, 2 for phone. OK stores the input (a
     * name only if isValidName passes, and trimmed), while cancel keeps the old value; both return
     * to the canvas and drop the form. Other commands and types are ignored, and the run loop sees
     * the new value on a later key press.
     */
    public final void commandAction(Command cmd, Displayable s) {
        switch (editType) {
        case 1:
            if (cmd == okCommand) {
                if (!isValidName()) {
                    return;
                }
                playerName = nameInput.getString().trim();
            } else if (cmd == cancelCommand) {
                // do nothing
            } else {
                return;
            }
            break;
        case 2:
            if (cmd == okCommand) {
                phoneNumber = phoneInput.getString();              
            }else if(cmd == cancelCommand){
                // do nothing
            }else{
                return;
            }
            break;
        default:
            return;
        }
        display.setCurrent(this);
        form = null;
    }

    /**
     * Accepts only a non-empty string of ASCII letters and digits; for example, "ab_1" fails at
     * the underscore. On failure it shows a 2-second alert, after which the display returns to the
     * form, which stays open for another try.
     */
    private boolean isValidName() {
        String inputStr = nameInput.getString();
        boolean isValid = true;
        if (inputStr.length() == 0) {
            isValid = false;
        }
        for (int i = 0; i < inputStr.length(); i++) {
            char c = inputStr.charAt(i);
            if ('0' <= c && c <= '9' || 'a' <= c && c <= 'z' || 'A' <= c && c <= 'Z') {
                continue;
            }
            isValid = false;
            break;
        }
        if (!isValid) {
            Alert alert = new Alert("错误！", "用户名只能由英文字母和数字组成，请正确输入您的用户名，然后再试！", null,
                null);
            alert.setTimeout(2000);
            display.setCurrent(alert);
        }
        return isValid;
    }

    private void showNameInput() {
        // The name field is prefilled with the current name and capped at 8 characters. editType
        // is set before the form is shown so commandAction knows which field to read.
        nameInput = new TextField("姓名:", playerName, 8, TextField.ANY);
        form = new Form("输入姓名");
        form.append(nameInput);
        form.append("姓名是由英文字符和数字组成，不超过8个字符。\n");
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        editType = 1;
        display.setCurrent(form);
        form.setCommandListener(this);
    }

    private void showPhoneInput() {
        // Numeric field of at most 11 digits, prefilled with the last number entered.
        phoneInput = new TextField("手机号码:", phoneNumber, 11, TextField.NUMERIC);
        form = new Form("输入手机号码");
        form.append(phoneInput);
        form.append("手机号码是由数字组成，不超过11个字符。\n");
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        editType = 2;
        display.setCurrent(form);
        form.setCommandListener(this);
    }

    /**
     * Draws a 4-row arrowhead with its tip at (x, y). Pointing up, the rows widen downward from 1
     * to 5 px; pointing down, they widen upward.
     */
    private static void drawArrow(int x, int y, Graphics g, boolean up) {
        if (up) {
            g.fillRect(x, y, 1, 1);
            g.fillRect(x - 1, y + 1, 3, 1);
            g.fillRect(x - 1, y + 2, 3, 1);
            g.fillRect(x - 2, y + 3, 5, 1);
        } else {
            g.fillRect(x, y, 1, 1);
            g.fillRect(x - 1, y - 1, 3, 1);
            g.fillRect(x - 1, y - 2, 3, 1);
            g.fillRect(x - 2, y - 3, 5, 1);
        }
    }

    /**
     * Centers label at x with its top at y over a filled box of fixed size; the outline sits one
     * pixel above the fill.
     */
    private void drawButton(int x, int y, String label, Graphics g) {
        g.setColor(0x122c71);
        g.fillRect(x - font.stringWidth(label) / 2 - 1, y - 1, buttonWidth, buttonHeight);
        g.setColor(0xffffff);
        g.drawRect(x - font.stringWidth(label) / 2 - 1, y - 2, buttonWidth, buttonHeight);
        g.drawString(label, x, y, 17);
    }

    /**
     * Parses the reply in one pass. A letter followed two places later by a colon is a marker and
     * is skipped, and a P marker also sets isRank, which stops list collection. Colons are counted
     * up to three and pipes throughout. Characters seen after one colon and one pipe go to
     * bestScoreText, after two colons and one pipe to bestRankText, and after two colons and two
     * pipes to rankText. Everything after the third colon becomes the list.
     */
    private void parseScores(String str) {
        // An empty reply leaves an earlier ranking as it was. Without one, it shows the "no players"
        // entry below.
        if (str.length() == 0 && gotFile)
            return;
        char sz[] = str.toCharArray();
        int colonCount = 0;
        int pipeCount = 0;
        boolean isRank = false;
        String bestScoreText = "";
        String bestRankText = "";
        String rankText = "";
        String list = "";
        for (int j = 0; j < sz.length; j++) {
            if (j + 2 < sz.length && sz[j] == 'P' && sz[j + 2] == ':') {
                isRank = true;
                j += 3;
            }
            if (j + 2 < sz.length && sz[j] == 'R' && sz[j + 2] == ':') {
                j += 3;
            }
            if (j < sz.length && sz[j] == ':' && colonCount < 3) {
                colonCount++;
                if (colonCount == 3) {
                    j++;
                }
            }
            if (j >= sz.length) {
                break;
            }
            if (sz[j] == '|') {
                pipeCount++;
            }
            if (sz[j] != '|' && sz[j] != ':' && sz[j] != 'P' && sz[j] != 'T' && sz[j] != '\n' && sz[j] != '\r') {
                if (colonCount == 1 && pipeCount == 1) {
                    bestScoreText = new StringBuffer(bestScoreText).append(sz[j]).toString();
                }
                if (colonCount == 2 && pipeCount == 1) {
                    bestRankText = new StringBuffer(bestRankText).append(sz[j]).toString();
                }
                if (colonCount == 2 && pipeCount == 2) {
                    rankText = new StringBuffer(rankText).append(sz[j]).toString();
                }
            }
            if (!isRank && colonCount == 3 && sz[j] != '\n' && sz[j] != '\r') {
                list = new StringBuffer(list).append(sz[j]).toString();
            }
        }

        // Sizes rows to hold every pipe-separated piece plus room for the appended entry, with at
        // least maxRows * 4 slots.
        int listPipes = 0;
        for (int p = 0; p < list.length(); p++) {
            if (list.charAt(p) == '|') {
                listPipes++;
            }
        }
        rows = new String[Math.max(maxRows * 4, listPipes + 6)];
        if (list.length() != 0) {
            // Stores each piece before a pipe in order; text after the last pipe is not kept. For
            // example, six pieces each ending in a pipe fill rows[0] to rows[5] and leave
            // indexofStr at 5, so lastEntry is 5 / 3 = 1, which means two entries.
            int k = list.indexOf('|');
            int indexofStr;
            for (indexofStr = 0; k >= 0 && k < list.length();) {
                rows[indexofStr] = list.substring(0, k);
                list = list.substring(k + 1);
                k = list.indexOf('|');
                if (k == -1)
                    break;
                indexofStr++;
            }
            lastEntry = indexofStr / 3;

            // The extra entry takes the three slots after the last full one; continuing the
            // example, lastEntry becomes 2 and rows[6] to rows[8] are filled.
            if (state == 2) {
                lastEntry++;
                rows[lastEntry * 3] = "";
                rows[lastEntry * 3 + 1] = "您的排名：";
                rows[lastEntry * 3 + 2] = new StringBuffer("第 ").append(rankText).toString();
            }
            if (state == 3) {
                lastEntry++;
                rows[lastEntry * 3] = "";
                rows[lastEntry * 3 + 1] = new StringBuffer("您最高分:").append(bestScoreText).toString();
                rows[lastEntry * 3 + 2] = new StringBuffer("最高排名:").append(bestRankText).toString();
            }
        } else {
            // An empty list shows one placeholder entry at index 0.
            lastEntry = 0;
            rows[0] = " ";
            rows[1] = "目前没有玩家";
            rows[2] = "上传过成绩.";
        }
    }

    // first byte of the flag record is 0 once a score has been uploaded
    private static void loadUploadFlag() {
        // A new flag store is seeded with {1, 1}, meaning not uploaded. An existing store can only
        // set uploadDone, never clear it, and any failure leaves the flag as it was.
        try {
            RecordStore rs;
            rs = RecordStore.openRecordStore("lxx", true);
            int nRecords = rs.getNumRecords();
            if (nRecords <= 0) {
                byte flagData[] = new byte[2];
                flagData[0] = 1;
                flagData[1] = 1;
                rs.addRecord(flagData, 0, flagData.length);
            } else {
                byte flagData[] = rs.getRecord(1);
                if (flagData[0] == 0) {
                    uploadDone = true;
                }
            }
            rs.closeRecordStore();
        } catch (Exception pe) {
        }
    }

    /**
     * Overwrites record 1 with the current uploadDone as byte 0 (0 means uploaded) and 0 as byte
     * 1. Record 1 must already exist, as loadUploadFlag creates it, and any failure is swallowed.
     */
    private static void saveUploadFlag() {
        try {
            RecordStore rs;
            rs = RecordStore.openRecordStore("lxx", true);
            byte flagData[] = new byte[2];
            if (uploadDone) {
                flagData[0] = 0;
            } else {
                flagData[0] = 1;
            }
            flagData[1] = 0;
            rs.setRecord(1, flagData, 0, flagData.length);
            rs.closeRecordStore();
        } catch (Exception pe) {
        }
    }

    /**
     * Stops the polling loop at its next check, resets to the menu state for the next visit,
     * switches back to the caller's screen and raises GameCanvas.musicChanged.
     */
    private void returnToMenu() {
        running = false;
        state = 0;
        display.setCurrent(returnScreen);
        GameCanvas.musicChanged = true;
    }
}
