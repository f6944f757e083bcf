/*
 * Runs the game's main menu on a full-screen MIDP canvas. A background thread shows the splash
 * images, then polls the key code that keyPressed stores and passes it to processKey. processKey
 * runs updateScreen, which changes the menu state and draws into an off-screen image that paint
 * copies to the display. setupMenu builds the list of labels for each menu state, and only the
 * selected label is shown. Picking HELP, CREDITS or RECORDS, or confirming a new game, opens a
 * scrolling text page that wrapText lays out and drawPage draws. Settings, zones and player rows
 * live in static SaveData fields, and release clears the menu before processKey starts a
 * GameCanvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenuCanvas extends Canvas implements Runnable
{
    /**
     * Margins counted in text units: drawPage starts the first line at marginY * lineHeight and
     * each line at marginX * charWidthUnit + 1.
     */
    byte marginX;
    byte marginY;
    /**
     * Width of one character column; it starts at 6 and wrapText replaces it with the font width
     * of 'W'.
     */
    int charWidthUnit;
    int lineHeight;
    /**
     * Characters per wrapped line; with the default width of 176 this is 176 / 6 - 1 = 29 until
     * wrapText recomputes it.
     */
    int maxChars;
    int linesPerPage;
    int textX;
    int textY;
    /**
     * Shared line buffer: setupMenu writes the labels of the current menu here and wrapText writes
     * the wrapped text lines, so the two overwrite each other. It has maxLines + 2 slots.
     */
    private String[] pageLines;
    int lineCount;
    /**
     * Index in pageLines of the first line shown on the text page.
     */
    int scrollOffset;
    /**
     * How far the text page has scrolled, clamped to 0..100; 100 means the last page is visible,
     * which is also the value for text that fits on one page.
     */
    int scrollPercent;
    /**
     * Colour paint uses to draw selectedLabel over the back image.
     */
    int textColor;
    /**
     * Label that paint draws on top of the back image; updateScreen clears it to null first, so
     * paint draws no label while a text page is showing.
     */
    String selectedLabel;
    /**
     * Highest valid selectedIndex for the current menu: the count returned by setupMenu minus one.
     */
    int lastIndex;
    /**
     * Passed to drawPage as clearAll; any nonzero value makes drawPage repaint the page frame and
     * title.
     */
    byte cursorRow;
    /**
     * Set at the end of release; processKey checks it after updateScreen returns and then starts
     * the game.
     */
    boolean gameRequested;
    /**
     * Keeps processKey ignoring keys until the splash sequence in run has finished.
     */
    boolean keysLocked;
    /**
     * Set while processKey runs, so a second call that comes in meanwhile returns at once.
     */
    boolean busy;
    boolean needsBackground;
    /**
     * When true, drawTextPage loads and wraps the page text again before drawing.
     */
    boolean needsLayout;
    /**
     * True while a text page is open; updateScreen then sends keys to drawTextPage instead of the
     * menu.
     */
    boolean pageShown;
    boolean needsClear;
    private String currentTitle;
    String currentLineText;
    Thread thread;
    boolean running;
    /**
     * Key being handled, rewritten by updateScreen into number-key codes; keyReleased resets it to
     * 0.
     */
    int lastKey;
    /**
     * Key stored by keyPressed for the run loop to process; 0 means no key is waiting.
     */
    int pendingKey;
    /**
     * Number of 7 ms sleeps before a held key repeats: 70 (about 490 ms) after a new press, then
     * repeatDelayDefault, 20 (about 140 ms), for each later repeat.
     */
    long frameDelay;
    long keyRepeatDelay;
    long repeatDelayDefault;
    /**
     * Set for the introduction and records pages: each call moves the page forward by itself and
     * the text is typed out piece by piece.
     */
    boolean animated;
    /**
     * True until refreshState has loaded the record and save data.
     */
    boolean needsInit;
    /**
     * Counts calls to drawTextPage on an animated page; it is used to keep the first call from
     * closing the page.
     */
    int animFrame;
    private String pageText;
    /**
     * Index into menuItems for the open text page: 0 HELP, 1 CREDITS, 2 INTRODUCTION, 3 RECORDS.
     */
    byte screenMode;
    /**
     * Set by '#' on the credits page; the next 7, 8, 9 or 2 then turns on one of the cheat flags
     * below.
     */
    boolean poundPressed;
    /**
     * Handshake between the key callbacks and the run loop: if a key is released after the loop
     * has handled it, keyReleased clears pendingKey at once. Otherwise the keyReleased flag makes
     * the loop clear it after one pass, so even a short tap is processed once.
     */
    boolean keyHandled;
    boolean keyReleased;
    int selectedIndex;
    /**
     * Menu state: 0 main menu, 1 new-game confirmation or level choice, 2 options, 7 player slot
     * choice, 8 editing the slot's row.
     */
    int menuState;
    int lastSelection;
    int unusedIndex = -1;
    Image backImage;
    Graphics backBuffer;
    Graphics spareGraphics;
    byte[][] grid;
    /**
     * Cheat flags that processKey copies into GameCanvas2 when the game starts.
     */
    boolean flyingCheat;
    boolean invincibleCheat;
    boolean debugCheat;
    /**
     * True until run has finished the splash images; while it is set, processKey and updateScreen
     * return without doing anything.
     */
    static boolean showSplash = true;
    /**
     * When set, the next updateScreen opens the records page instead of the menu.
     */
    static boolean pendingRecords = false;
    /**
     * When set while the main menu has CONTINUE selected, updateScreen acts as if select had been
     * pressed.
     */
    static boolean continueRequested = false;
    static boolean debugFlag = false;
    Image cursorImage;
    Image logoImage;
    Image footerImage;
    Image menuBarImage;
    /**
     * Height of the menu bar image; the default of 20 is used until drawBackground loads the
     * image.
     */
    int imageHeight;
    /**
     * Upper limit on the number of lines wrapText produces.
     */
    int maxLines;
    /**
     * Set by the '#','2' cheat; starting a new game then offers a level choice instead of a
     * confirmation.
     */
    boolean levelChoice;
    /**
     * Default size, replaced in the constructor by the canvas size in full-screen mode; static
     * methods such as drawZoneTitle and drawCentered use these values.
     */
    static int screenWidth = 176;
    static int screenHeight = 220;
    Runtime runtime;
    int actionCode;
    int bufferSize;
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Titles of the four text pages, indexed by screenMode; drawTextPage also passes the title to
     * readPngText to load the page text.
     */
    private String[] menuItems;

    /**
     * Sets the default layout and state, sizes the back buffer to the full-screen canvas and
     * creates the menu thread without starting it; start() starts it.
     */
    public MainMenuCanvas()
    {
        marginX = 0;
        marginY = 1;
        charWidthUnit = 6;
        lineHeight = 10;
        maxChars = (screenWidth / charWidthUnit) - 1;
        linesPerPage = 10;
        lineCount = 1;
        scrollPercent = 100;
        gameRequested = false;
        keysLocked = true;
        pageText = currentTitle = currentLineText = null;
        menuItems = new String[]
        {
            "HELP", "CREDITS", "INTRODUCTION", "RECORDS"
        };
        cursorRow = 1;
        needsInit = true;
        bufferSize = 512;
        grid = new byte[4][16];
        needsClear = true;
        maxLines = 100;
        pageLines = new String[maxLines + 2];
        screenMode = 0;
        poundPressed = false;
        lastKey = 0;
        selectedIndex = 1;
        menuState = 0;
        lastSelection = -1;
        pendingKey = 0;
        keyHandled = false;
        keyReleased = false;
        lastIndex = 6;
        needsBackground = true;
        needsLayout = true;
        pageShown = false;
        runtime = Runtime.getRuntime();
        actionCode = 0;
        flyingCheat = invincibleCheat = debugCheat = false;
        frameDelay = 7;
        keyRepeatDelay = 70;
        repeatDelayDefault = 20;
        running = false;
        imageHeight = 20;
        animated = true;
        levelChoice = false;
        busy = false;
        // Full-screen mode must be on before getWidth and getHeight are read, or the back image
        // would miss the area the system bars used.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        backImage = Image.createImage(screenWidth, screenHeight);
        backBuffer = backImage.getGraphics();
        if (showSplash)
        {
            // Only measured when the splash will be shown, which is the first menu of a run, since
            // showSplash is static.
            measureColumns();
        }
        thread = new Thread(this);
    }

    /**
     * Clears the menu before the game starts. It draws the loading screen while the back buffer
     * still exists, stores the save and drops images and buffers. Setting running to false ends
     * the run loop after its current pass, and gameRequested, set last, tells processKey to start
     * the game.
     */
    private final void release()
    {
        pendingKey = 0;
        running = false;
        // The loading screen has to be drawn and flushed now, because backImage and backBuffer are
        // set to null just below.
        drawLoading(backBuffer);
        repaint();
        serviceRepaints();
        keysLocked = true;
        SaveData.storeSave();
        backImage = null;
        backBuffer = null;
        logoImage = footerImage = menuBarImage = cursorImage = null;
        pageText = currentTitle = currentLineText = null;
        menuItems = null;
        pageLines = null;
        grid = null;
        runtime = null;
        selectedLabel = null;
        System.gc();
        gameRequested = true;
    }

    /**
     * Handles the up and left side of value editing. In the level choice the zone wraps from 1 to
     * zoneReached, and in slot choice the slot stops at 0. In row editing, up lowers the code at
     * the cursor (below 0 it wraps to fillCode) and left moves the cursor.
     */
    private final void decrementLevel()
    {
        if (menuState == 1 & levelChoice)
        {
            SaveData.zone--;
            if (SaveData.zone < 1)
            {
                SaveData.zone = SaveData.zoneReached;
            }
        }
        if (menuState == 7 && SaveData.saveSlot > 0)
        {
            SaveData.saveSlot--;
        }
        if (menuState == 8)
        {
            if (lastKey == KEY_NUM2)
            {
                // Rows of rowWidth bytes follow headerSize bytes of header; with rowWidth 5, slot
                // 2 and cursorCol 3 the index is headerSize + 13.
                int i = SaveData.rowWidth * SaveData.saveSlot + SaveData.headerSize + SaveData.cursorCol;
                SaveData.recordData[i]--;
                if (SaveData.recordData[i] < 0)
                {
                    SaveData.recordData[i] = SaveData.fillCode;
                }
            }
            if (lastKey == KEY_NUM4 && SaveData.cursorCol > 0)
            {
                SaveData.cursorCol--;
            }
        }
    }

    /**
     * Mirror of decrementLevel for down and right: with zoneReached 4, zone 4 wraps to 1, the slot
     * stops at slotCount - 1, and a code above fillCode wraps to 0.
     */
    private final void incrementLevel()
    {
        if (menuState == 1 & levelChoice)
        {
            SaveData.zone++;
            if (SaveData.zone > SaveData.zoneReached)
            {
                SaveData.zone = 1;
            }
        }
        if (menuState == 7 && SaveData.saveSlot < SaveData.slotCount - 1)
        {
            SaveData.saveSlot++;
        }
        if (menuState == 8)
        {
            if (lastKey == KEY_NUM8)
            {
                int i = SaveData.rowWidth * SaveData.saveSlot + SaveData.headerSize + SaveData.cursorCol;
                SaveData.recordData[i]++;
                if (SaveData.recordData[i] > SaveData.fillCode)
                {
                    SaveData.recordData[i] = 0;
                }
            }
            if (lastKey == KEY_NUM6 && SaveData.cursorCol < SaveData.rowWidth - 1)
            {
                SaveData.cursorCol++;
            }
        }
    }

    /**
     * Only records the key; the run thread does the work, so drawing and delays stay off the event
     * thread. The first repeat waits the longer keyRepeatDelay.
     */
    protected final void keyPressed(int keyCode)
    {
        keyHandled = false;
        pendingKey = keyCode;
        frameDelay = keyRepeatDelay;
    }

    /**
     * Processes one key, or none when called with 0, which only redraws. The busy flag lets just
     * one call run at a time. If updateScreen ended in release, the cheat flags are copied into
     * GameCanvas2, the menu request flags are cleared and a new GameCanvas starts the game.
     */
    protected final void processKey(int actionKey)
    {
        if (showSplash)
        {
            return;
        }
        if (keysLocked || busy)
        {
            return;
        }
        busy = true;
        lastKey = actionKey;
        // The back buffer is updated and painted synchronously, so the screen shows the result
        // before any game start.
        updateScreen();
        repaint();
        serviceRepaints();
        busy = false;
        if (gameRequested)
        {
            debugFlag = false;

            if (flyingCheat)
            {
                GameCanvas2.flying = true;
            }
            if (invincibleCheat)
            {
                GameCanvas2.invincible = true;
            }
            if (debugCheat)
            {
                GameCanvas2.debugMode = true;
            }
            continueRequested = false;
            pendingRecords = false;
            new GameCanvas().startGame();
        }
    }

    /**
     * Clears lastKey; pendingKey is cleared now only if the run loop has already handled the key,
     * otherwise the loop clears it after its first pass.
     */
    protected final void keyReleased(int keyCode)
    {
        lastKey = 0;
        if (keyHandled)
        {
            pendingKey = 0;
        }
        else
        {
            keyReleased = true;
        }
    }

    /**
     * Counts how many 'A' characters fit into half the screen width, subtracts 4 and only lowers
     * rowWidth if the result is below 7, with 5 as the minimum. With 7 px characters on a 120 px
     * screen, 9 A's give 63 >= 60, so n = 9 - 4 = 5 and rowWidth becomes 5.
     */
    final void measureColumns()
    {
        int half = screenWidth / 2;
        int n = 0;
        String text;
        for (text = ""; textWidth(text) < half; ++n)
        {
            text = text + "A";
        }
        if ((n -= 4) < 7)
        {
            if (n < 5)
            {
                n = 5;
                // Reaching the minimum of 5 also clears SaveData.padded.
                SaveData.padded = false;
            }
            SaveData.rowWidth = (byte)n;
        }
    }

    /**
     * Handles one key on an open text page. Animated pages move forward a full page per call until
     * scrollPercent reaches 100, and the call after that closes the page. Manual pages scroll by
     * one line with 2 and 8 and close with 5. A close goes through setupScreenMode and draws
     * nothing. The page text is loaded and wrapped once per opening, and then the current page is
     * drawn.
     */
    private final void drawTextPage(Graphics g, int action)
    {
        if (animated)
        {
            if (scrollPercent < 100)
            {
                scrollOffset += linesPerPage;
            }
            else if (animFrame > 0)
            {
                // animFrame > 0 keeps the first call from closing the page: at that point
                // scrollPercent is still 100 from resetState, because wrapText has not yet counted
                // the lines.
                action = SaveData.keySoftRight;
            }
            animFrame++;
        }
        else
        {
            switch (action)
            {
                case KEY_NUM2: // '2'
                    if (scrollOffset > 0)
                    {
                        scrollOffset--;
                    }
                    break;

                case KEY_NUM5: // '5'
                    action = SaveData.keySoftRight;
                    break;

                case KEY_NUM8: // '8'
                    if (scrollPercent < 100)
                    {
                        // Scrolling down stops once the last page is shown.
                        scrollOffset++;
                    }
                    break;
            }
        }
        if (action == SaveData.keySoftRight)
        {
            setupScreenMode();
            return;
        }
        // Cheat input on the credits page: '#' followed by 7, 8 or 9 sets the flying, invincible
        // or debug flag.
        if (screenMode == 1)
        {
            switch (action)
            {
                case KEY_POUND: // '#'
                    poundPressed = true;
                    break;
                case KEY_NUM7: // '7'
                    if (poundPressed)
                    {
                        flyingCheat = true;
                    }
                    poundPressed = false;
                    break;
                case KEY_NUM8: // '8'
                    if (poundPressed)
                    {
                        invincibleCheat = true;
                    }
                    poundPressed = false;
                    break;
                case KEY_NUM9: // '9'
                    if (poundPressed)
                    {
                        debugCheat = true;
                    }
                    poundPressed = false;
                    break;
                case KEY_NUM2: // '2'
                    if (poundPressed)
                    {
                        // '#','2' opens every level and turns on the level choice for new games.
                        SaveData.zoneReached = GameCanvas2.maxLevel;
                        levelChoice = true;
                    }
                    break;
                default:
                    poundPressed = false;
                    // Any other key clears the pending '#' and also the flying flag.
                    flyingCheat = false; break;
            }
        }
        // The page area is filled white only the first time after leaving the menu.
        if (needsClear)
        {
            g.setColor(255, 255, 255);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            needsClear = false;
        }
        SaveData saveData;
        currentTitle = menuItems[screenMode];
        // Help, credits and the introduction read their text from a resource named by the title,
        // and records build text from the save data. If no text is returned, nothing is drawn and
        // needsLayout stays set, so the next call tries again.
        if (needsLayout)
        {
            saveData = new SaveData();
            if (screenMode != 3)
            {
                pageText = saveData.readPngText(currentTitle);
            }
            else
            {
                pageText = saveData.buildRecordsText();
            }
            if (pageText == null)
            {
                screenWidth = getWidth();
                return;
            }
            wrapText(pageText, maxChars, marginX, marginY);
            needsLayout = false;
        }
        drawPage(g, cursorRow, currentTitle, charWidthUnit, lineHeight, marginX, marginY);
    }

    /**
     * Fills the start of pageLines with the labels of the given menu state and returns how many
     * there are. The main menu uses labels 0 to 7, ending with SELECT PLAYER, and options uses 8
     * to 11. States 1, 7 and 8 show a single information line that is written directly, because
     * start and end are both 0 there.
     */
    private final byte setupMenu(int mode)
    {
        int n = 8;
        int start = 0;
        int end = 8;
        String[] labels =
        {
            "NEW GAME", "CONTINUE", "OPTIONS", menuItems[0], menuItems[1], menuItems[3], "EXIT", "SELECT PLAYER", "SOUND OFF",
            "VIBRO OFF", "LIGHT OFF", "BACK", "SOUND ON", "VIBRO ON", "LIGHT ON"
        };
        if (screenWidth < 120)
        {
            // Narrow screens get the shorter player label so it fits on one line.
            labels[7] = "SEL. PLAYER";
        }
        switch (mode)
        {
            case 1:
                n = 1;
                start = 0;
                end = 0;
                if (levelChoice)
                {
                    // With the level choice on, the only line is the zone being chosen; otherwise
                    // it is the confirmation question.
                    pageLines[0] = "Level " + SaveData.zone;
                }
                else
                {
                    pageLines[0] = "Are you sure?";
                }
                break;
            case 2:
                n = 4;
                start = 8;
                end = 12;
                break;
            case 7:
            case 8:
                n = 1;
                start = 0;
                end = 0;
                // Slot line numbered from 1, e.g. slot 0 shows "1. " followed by
                // SaveData.formatEntry for that slot.
                pageLines[0] = "" + (SaveData.saveSlot + 1) + ". " + SaveData.formatEntry(SaveData.saveSlot, false);
                break;
        }
        // An option label is swapped for its ON text when the setting is on; this happens before
        // the copy loop below, so the copy gets the current wording.
        if (SaveData.musicOn)
        {
            labels[8] = labels[12];
        }
        if (SaveData.vibrate)
        {
            labels[9] = labels[13];
        }
        if (SaveData.lightOn)
        {
            labels[10] = labels[14];
        }
        int idx = 0;
        for (int i = start; i < end; ++i)
        {
            pageLines[idx++] = labels[i];
        }
        return (byte)n;
    }

    /**
     * Draws a black screen with an image near the top and two centred lines: the given title and,
     * spacing lower, "ZONE n". Screens shorter than 81 px centre the first line and move the image
     * up to y 0; other screens draw it at y 3. The spacing is always more than the font height: a
     * font 14 px high gives fontHeight 15, and spacing 15 becomes 16.
     */
    public static final void drawZoneTitle(Graphics g, String title)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 0);
        int y;
        byte dy = 5;
        boolean smallScreen;
        if (smallScreen = screenHeight < 81)
        {
            dy = 8;
            y = screenHeight / 2;
        }
        else
        {
            y = (screenHeight / 2) - 10;
        }
        int spacing = 15;
        int fontHeight = font.getHeight() + 1;
        if (smallScreen)
        {
            spacing = 10;
        }
        if (spacing <= fontHeight)
        {
            spacing = fontHeight + 1;
        }
        // If the image cannot be loaded, the text is still drawn.
        try
        {
            Image img;
            g.drawImage(img = Image.createImage("/or_f.png"), (screenWidth - img.getWidth()) / 2, 8 - dy, Graphics.TOP | Graphics.LEFT);
        }
        catch (Exception e) { }
        int i = 0;
        while (i < 2)
        {
            if (i == 1)
            {
                y += spacing;
                title = "ZONE " + String.valueOf(SaveData.zone);
            }
            drawCenteredLine(g, title, y);
            ++i;
        }
    }

    /**
     * The loading screen is the zone title screen with "loading..." as its first line.
     */
    public static final void drawLoading(Graphics g)
    {
        drawZoneTitle(g, "loading...");
    }

    private final void playMenuMusic()
    {
        if (SaveData.musicOn)
        {
            GameCanvas2.playSound(GameCanvas2.musicTrackCount);
        }
    }

    /**
     * Loads the record and save data and chooses the first selection: NEW GAME, CONTINUE if there
     * is progress, or SELECT PLAYER when every byte of the current slot's row is 0. The last check
     * wins over the others.
     */
    final void refreshState()
    {
        needsInit = false;
        SaveData.loadRecord();
        SaveData.loadSave();
        selectedIndex = 0;
        if (hasProgress())
        {
            selectedIndex = 1;
        }
        boolean empty = true;
        for (int i = 0; i < SaveData.rowWidth; ++i)
        {
            if (SaveData.recordData[i + SaveData.saveSlot * SaveData.rowWidth + SaveData.headerSize] != 0)
            {
                empty = false;
            }
        }
        if (empty)
        {
            selectedIndex = 7;
        }
    }

    /**
     * Loads the menu bar image once (its height sets imageHeight). It redraws the logo background
     * only when needsBackground is set, but repaints the bottom bar on every call. The bar is at
     * least font height + 4 and at least as tall as the image.
     */
    private final void drawBackground(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        try
        {
            Image img;
            if (menuBarImage == null)
            {
                menuBarImage = img = Image.createImage("/or_m.png");
                imageHeight = img.getHeight();
            }
            if (needsBackground)
            {
                needsBackground = false;
                g.setColor(190, 190, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (logoImage == null)
                {
                    logoImage = Image.createImage("/or.png");
                }
                g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2, 0, Graphics.TOP | Graphics.LEFT);
                // The footer image is only drawn on screens taller than 80 px, just above the menu
                // bar image.
                if (screenHeight > 80)
                {
                    if (footerImage == null)
                    {
                        footerImage = Image.createImage("/or_f.png");
                    }
                    int footerY = imageHeight + footerImage.getHeight();
                    g.drawImage(footerImage, (screenWidth - footerImage.getWidth()) / 2, screenHeight - footerY, Graphics.TOP | Graphics.LEFT);
                }
            }
            int barH = font.getHeight() + 4;
            if (barH < imageHeight)
            {
                barH = imageHeight;
            }
            g.setColor(8388479);
            g.fillRect(0, screenHeight - barH, screenWidth, barH);
            g.drawImage(menuBarImage, (screenWidth - menuBarImage.getWidth()) / 2, screenHeight - imageHeight, Graphics.TOP | Graphics.LEFT);
        }
        catch (Exception e) { }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Main state machine for one key. It maps keys to the number keys, sends them to an open text
     * page or to the current menu and then redraws the background and selected label into the back
     * buffer. It also stores the label position for paint.
     */
    final void updateScreen()
    {
        if (showSplash)
        {
            return;
        }
        // Direction keys become 2, 8, 4, 6 and the left soft key or select becomes 5, so the
        // switches below only test number keys.
        if (lastKey == SaveData.keyUp)
        {
            lastKey = KEY_NUM2;
        }
        if (lastKey == SaveData.keyDown)
        {
            lastKey = KEY_NUM8;
        }
        if (lastKey == SaveData.keyLeft)
        {
            lastKey = KEY_NUM4;
        }
        if (lastKey == SaveData.keyRight)
        {
            lastKey = KEY_NUM6;
        }
        if (lastKey == SaveData.keySoftLeft || lastKey == SaveData.keySelect)
        {
            lastKey = KEY_NUM5;
        }
        boolean onCredits = pageShown && screenMode == 1;
        // '#' acts as back everywhere except the credits page, where it starts a cheat sequence.
        if (!onCredits && lastKey == KEY_POUND)
        {
            lastKey = SaveData.keySoftRight;
        }
        // Back and select are never repeated while held.
        if (lastKey == SaveData.keySoftRight || lastKey == KEY_NUM5)
        {
            pendingKey = 0;
        }
        selectedLabel = null;
        if (pageShown)
        {
            drawTextPage(backBuffer, lastKey);
            // setupScreenMode may have closed the page; the code then goes on to the menu in the
            // same call using the lastKey it set. After the introduction this is 5 with
            // selectedIndex -1, which reaches release and starts the game.
            if (pageShown)
            {
                return;
            }
        }
        if (pendingRecords)
        {
            pendingRecords = false;
            screenMode = 3;
            resetState();
            drawTextPage(backBuffer, 0);
            return;
        }
        boolean backToMenu = false;
        // Automatic CONTINUE only works while the main menu has CONTINUE selected; any other state
        // cancels the request.
        if (continueRequested)
        {
            if (menuState == 0 & selectedIndex == 1)
            {
                lastKey = KEY_NUM5;
            }
            else
            {
                continueRequested = false;
            }
        }
        // lastIndex is worked out before the key is handled, so wrapping uses the size of the
        // current menu.
        lastIndex = setupMenu(menuState) - 1;
        // Back: the main menu exits the application. The confirmation returns to the main menu,
        // but with the level choice it acts as select. Options selects its BACK item, and slot
        // choice saves and returns to the main menu through backToMenu.
        if (lastKey == SaveData.keySoftRight)
        {
            switch (menuState)
            {
                case 0:
                    GameCanvas2.stopAllMusic();
                    MainMidlet.exit();
                    break;
                case 1:
                    if (levelChoice)
                    {
                        selectedIndex = 3;
                        lastKey = KEY_NUM5;
                        break;
                    }
                    menuState = 0;
                    selectedIndex = 0;
                    break;
                case 2:
                    selectedIndex = 3;
                    lastKey = KEY_NUM5;
                    break;
                case 7:
                    backToMenu = true;
                    lastKey = KEY_NUM5;
                    break;
                case 8:
                    break;
            }
        }
        // On screens shorter than 80 px, up and down also move the selection; otherwise only left
        // and right do, and up and down only edit values.
        boolean compact = screenHeight < 80;
        switch (lastKey)
        {
            case KEY_NUM8:
                if (compact)
                {
                    selectedIndex++;
                }
                if (selectedIndex > lastIndex)
                {
                    selectedIndex = 0;
                }
                incrementLevel();
                break;
            case KEY_NUM2:
                if (compact)
                {
                    selectedIndex--;
                }
                if (selectedIndex < 0)
                {
                    selectedIndex = lastIndex;
                }
                decrementLevel();
                break;
            case KEY_NUM6:
                selectedIndex++;
                if (selectedIndex > lastIndex)
                {
                    selectedIndex = 0;
                }
                incrementLevel();
                break;
            case KEY_NUM4:
                selectedIndex--;
                if (selectedIndex < 0)
                {
                    selectedIndex = lastIndex;
                }
                decrementLevel();
                break;
            case KEY_NUM5:
                switch (menuState)
                {
                    case 0:
                        switch (selectedIndex)
                        {
                            // -1 is set by setupScreenMode when the introduction ends; it starts
                            // the game.
                            case -1:
                                release();
                                break;
                            case 0:
                                // With the level choice on, progress is reset now, so the chosen
                                // zone survives the confirmation step.
                                if (levelChoice)
                                {
                                    resetProgress();
                                }
                                menuState = 1;
                                selectedIndex = 0;
                                break;
                            case 1:
                                // CONTINUE does nothing without progress; otherwise menuMode 1
                                // goes with release to the game.
                                if (hasProgress())
                                {
                                    SaveData.menuMode = 1;
                                    release();
                                }
                                break;
                            case 2:
                                menuState = 2;
                                selectedIndex = 0;
                                break;
                            case 3:
                                screenMode = 0;
                                resetState();
                                drawTextPage(backBuffer, 0);
                                // Returns without drawing the menu, so the text page stays in the
                                // back buffer.
                                return;
                            case 4:
                                screenMode = 1;
                                resetState();
                                drawTextPage(backBuffer, 0);
                                return;
                            case 5:
                                screenMode = 3;
                                resetState();
                                drawTextPage(backBuffer, 0);
                                return;
                            case 6:
                                GameCanvas2.stopAllMusic();
                                MainMidlet.exit();
                                break;
                            case 7:
                                menuState = 7;
                                selectedIndex = SaveData.saveSlot;
                                break;
                        }
                        break;
                    case 1:
                        // Progress is reset here unless the level choice already did it, which
                        // keeps the chosen zone.
                        if (!levelChoice)
                        {
                            resetProgress();
                        }
                        // the introduction first; its end starts the game
                        screenMode = 2;
                        resetState();
                        drawTextPage(backBuffer, 0);
                        return;
                    case 2:
                        switch (selectedIndex)
                        {
                            case 3:
                                menuState = 0;
                                selectedIndex = 2;
                                break;
                            case 0:
                                // Every option toggle is saved at once; sound also starts or stops
                                // the menu music right away.
                                SaveData.musicOn = !SaveData.musicOn;
                                lastSelection = -1;
                                SaveData.storeSave();
                                if (!SaveData.musicOn)
                                {
                                    GameCanvas2.stopAllMusic();
                                }
                                else
                                {
                                    playMenuMusic();
                                }
                                break;
                            case 1:
                                SaveData.vibrate = !SaveData.vibrate;
                                lastSelection = -1;
                                SaveData.storeSave();
                                break;
                            case 2:
                                SaveData.lightOn = !SaveData.lightOn;
                                lastSelection = -1;
                                SaveData.storeSave();
                                break;
                        }
                        break;
                    case 7:
                        // The slot choice is stored and reloaded; back returns to the main menu
                        // with SELECT PLAYER selected, and select starts editing at column 0.
                        SaveData.persistSlot();
                        SaveData.loadSave();
                        if (backToMenu)
                        {
                            menuState = 0;
                            selectedIndex = 7;
                        }
                        else
                        {
                            menuState = 8;
                            selectedIndex = 0;
                            SaveData.cursorCol = 0;
                        }
                        break;
                    case 8:
                        // Select moves the cursor one column; on the last column the row is
                        // completed, saved and the main menu opens with NEW GAME selected.
                        if (SaveData.cursorCol >= SaveData.rowWidth - 1)
                        {
                            fillEmptyRow();
                            SaveData.persistSlot();
                            SaveData.loadSave();
                            SaveData.cursorCol = -1;
                            menuState = 0;
                            selectedIndex = 0;
                        }
                        else
                        {
                            SaveData.cursorCol++;
                        }
                        break;
                }
                break;
        }
        // After release the back buffer is gone, so nothing more may be drawn.
        if (gameRequested)
        {
            return;
        }
        drawBackground(backBuffer);
        // Recomputed because the key may have changed menuState; selectedIndex is then wrapped
        // into the new range.
        lastIndex = setupMenu(menuState) - 1;
        if (selectedIndex < 0)
        {
            selectedIndex = lastIndex;
        }
        if (selectedIndex > lastIndex)
        {
            selectedIndex = 0;
        }
        // In states 1, 7 and 8 this is the single information line.
        String label = pageLines[selectedIndex];
        // The label sits in the bottom bar. If the font fits into the bar image, it is centred in
        // it: height 220, image 20 and font 14 give labelH 17 <= 20, so titleY = 200 + (20 - 14 +
        // 2) / 2 = 204.
        int labelH = font.getHeight() + 3;
        int titleY = screenHeight - labelH;
        if (labelH <= imageHeight)
        {
            titleY = screenHeight - imageHeight + (imageHeight - font.getHeight() + 2) / 2;
        }
        backBuffer.setColor(0);
        // A black copy shifted 2 px to the right acts as a shadow; the coloured label is drawn
        // over it here and again by paint.
        drawCentered(backBuffer, label, titleY + 2, 2);
        backBuffer.setColor(16776965);
        textColor = 16776965;
        // CONTINUE is drawn in a second colour when there is no progress to continue.
        if (1 == selectedIndex & menuState == 0 && !hasProgress())
        {
            backBuffer.setColor(11184810);
            textColor = 11184810;
        }
        drawCenteredLine(backBuffer, label, titleY);
        selectedLabel = label;
        // The position is stored so each repaint draws the label at the same place.
        textX = (screenWidth - textWidth(label)) / 2;
        textY = titleY;
    }

    /**
     * Starts a new game at zone 1, clears the menu mode, status byte and GameCanvas2 counters, and
     * zeroes saveBuffer from index 10 up while keeping the first 10 bytes.
     */
    static final void resetProgress()
    {
        SaveData.zone = 1;
        SaveData.menuMode = 0;
        SaveData.statusByte = 0;
        GameCanvas2.progressState = GameCanvas2.livesLost = 0;
        for (int i = 10; i < SaveData.bufferSize; ++i)
        {
            SaveData.saveBuffer[i] = 0;
        }
    }

    /**
     * Loads the data on the first paint if start has not, copies the back image and draws the
     * selected label on top. After release the back image is null, and the exception this throws
     * is caught.
     */
    public void paint(Graphics g)
    {
        if (needsInit)
        {
            refreshState();
        }
        try
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        catch (Exception e) { }
        if (selectedLabel != null)
        {
            try
            {
                g.setColor(textColor);
                g.setFont(font);
                g.drawString(selectedLabel, textX, textY, Graphics.TOP | Graphics.LEFT);
            }
            catch (Exception e) { }
        }
    }

    /**
     * Draws the lines of the current page from scrollOffset on, at most linesPerPage and never
     * past lineCount. With clearAll nonzero it first draws the frame: background, a black title
     * bar and an "exit" box in the bottom right corner. Manual pages draw whole lines and a scroll
     * bar. Animated pages and the records page type lines out in pieces, repainting after each
     * piece and pausing 7 ms.
     */
    private final void drawPage(Graphics g, byte clearAll, String title, int charWidthUnit, int lineHeight, byte marginX, byte marginY)
    {
        int y = marginY * lineHeight;
        boolean plainText = !animated;
        // The records page always uses the piece-by-piece path because only that path splits the
        // digits into a second column.
        if (screenMode == 3)
        {
            plainText = false;
        }
        g.setFont(font);
        int fontH = font.getHeight();
        String exitLabel = "exit";
        int exitWidth = stringWidth(font, exitLabel);
        int b = 0;
        int shownLinesThisPage = 0;
        int lineIndex = 0;
        int i = 0;
        if (clearAll != 0)
        {
            try
            {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(206, 165, 12);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, fontH + 2);
                g.fillRect(screenWidth - (exitWidth + 2), screenHeight - (fontH + 2), exitWidth + 2, fontH + 2);
                g.setColor(255, 255, 255);
                g.drawString(title, 4, 2, Graphics.TOP | Graphics.LEFT);
                g.drawString(exitLabel, screenWidth - (exitWidth + 1), (screenHeight - (fontH + 2)) + 2, Graphics.TOP | Graphics.LEFT);
            }
            catch (Exception e) {}
        }
        g.setColor(0);
        for (i = scrollOffset;  (i < (scrollOffset + linesPerPage)) & i < lineCount;  ++i)
        {
            currentLineText = pageLines[i];
            try
            {
                if (plainText)
                {
                    // Vertical centre of each line is y + 9.
                    g.drawString(currentLineText, charWidthUnit * marginX + 1, y + 9 - (fontH / 2), Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    // Typewriter drawing; the records page puts the digits into a second column
                    int l = currentLineText.length();
                    int x = charWidthUnit * marginX + 1;
                    int textY = y + 9 - (fontH / 2);
                    int k = 0;
                    int half = screenWidth / 2;
                    boolean twoColumns = false;
                    // k starts at 1 and grows by up to chunkLen, so normal pieces are up to 3
                    // characters.
                    int chunkLen = 2;
                    if (screenMode == 3)
                    {
                        chunkLen = 7; twoColumns = true;
                    }
                    // On the records page the first piece is up to 8 characters and later pieces
                    // are single characters. When a piece starting with a digit is reached at or
                    // past mid-screen, x jumps to half + 7 and pieces of up to 8 characters
                    // resume, which lines the digits up in a column.
                    for (int b2 = 0; b2 < l;  b2 += k)
                    {
                        k = 1;
                        if (twoColumns && chunkLen > 0 && b2 > 0)
                        {
                            chunkLen = 0;
                        }
                        for (int c = 0; c < chunkLen; ++c)
                            if (b2 + k < l)
                            {
                                ++k;
                            }
                        String chunk = currentLineText.substring(b2, b2 + k);
                        if (twoColumns && x >= half)
                        {
                            char first = chunk.charAt(0);
                            if (first >= 48 & first <= 57)
                            {
                                x = half + 7;
                                twoColumns = false;
                                chunkLen = 7;
                            }
                        }
                        g.drawString(chunk, x, textY, Graphics.TOP | Graphics.LEFT);
                        x += stringWidth(font, chunk);
                        if (animated)
                        {
                            repaint();
                            serviceRepaints();
                            // An exception here, for example an interrupted sleep, skips the rest
                            // of that line only, because the catch is per line.
                            Thread.sleep(7);
                        }
                    }
                }
            }
            catch (Exception e) { }
            y += lineHeight;
            ++b;
            if (b - scrollOffset < linesPerPage)
            {
                ++shownLinesThisPage;
            }
        }
        // Thumb size is the share of lines visible: linesPerPage 12 and lineCount 30 give 40%.
        // With height 220, barArea is 190, thumbHeight 40 * 189 / 100 = 75 and the track is 114.
        b = linesPerPage * 100 / lineCount;
        if (b > 100)
        {
            b = 100;
        }
        int barArea = screenHeight - 30;
        int thumbHeight = b * (barArea - 1) / 100;
        int track = barArea - 1 - thumbHeight;
        // Scroll position as a percentage of the largest offset: offset 9 of 18 gives 50, and
        // thumbY = 50 * 114 / 100 = 57.
        if (lineCount > linesPerPage)
        {
            scrollPercent = (scrollOffset * 100) / (lineCount - linesPerPage);
        }
        else
        {
            scrollPercent = 100;
        }
        if (scrollPercent < 0)
        {
            scrollPercent = 0;
        }
        if (scrollPercent > 100)
        {
            scrollPercent = 100;
        }
        int thumbY = (scrollPercent * track) / 100;
        // Only manual pages get a scroll bar; animated ones move forward by themselves.
        if (!animated)
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0, 0, 0);
            g.drawRect(screenWidth - 5, 15, 3, screenHeight - 30);
            int barX = screenWidth - 5;
            int barY = 16 + thumbY;
            g.fillRect(barX, barY, 3, thumbHeight);
        }
    }

    /**
     * Centres using the summed character widths from stringWidth; offsetX moves the text to the
     * right of centre.
     */
    public static void drawCentered(Graphics g, String s, int y, int offsetX)
    {
        g.setFont(font);
        g.drawString(s, (screenWidth - stringWidth(font, s)) / 2 + offsetX, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawCenteredLine(Graphics g, String s, int y)
    {
        drawCentered(g, s, y, 0);
    }

    /**
     * Resets the layout and scroll for a newly opened page. needsLayout makes drawTextPage reload
     * the text, pageShown sends the next keys to the page, and animated is set for the
     * introduction and records.
     */
    private final void resetState()
    {
        charWidthUnit = 6;
        lineHeight = 10;
        maxChars = (screenWidth / charWidthUnit) - 1;
        marginX = 0;
        marginY = 1;
        linesPerPage = 10;
        scrollOffset = 0;
        lineCount = 1;
        scrollPercent = 100;
        currentLineText = null;
        cursorRow = 1;
        needsLayout = true;
        pageShown = true;
        animated = screenMode >= 2;
        animFrame = 0;
    }

    /**
     * Closes a text page. Help and credits return to the main menu with their own item selected,
     * and other pages leave index 1. The introduction instead sets selectedIndex -1 with a select
     * key, which updateScreen turns into release and the game start.
     */
    private final void setupScreenMode()
    {
        needsBackground = true;
        menuState = 0;
        lastSelection = 0;
        pageShown = false;
        if (screenMode != 2)
        {
            selectedIndex = 1;
            if (screenMode == 0)
            {
                selectedIndex = 3;
            }
            if (screenMode == 1)
            {
                selectedIndex = 4;
            }
            menuState = 0;
            lastSelection = -1;
            pageShown = false;
            needsClear = true;
            lastKey = 0;
        }
        else
        {
            selectedIndex = -1;
            lastKey = KEY_NUM5;
        }
    }

    /**
     * Thread body: plays the menu music, shows two splash screens of 3 seconds each, then unlocks
     * keys and draws the menu with processKey(0). It then polls pendingKey every 3 ms until
     * release clears running.
     */
    public final void run()
    {
        playMenuMusic();
        try
        {
            if (showSplash)
            {
                SaveData saveObj = new SaveData();
                backBuffer.setClip(0, 0, screenWidth, screenHeight);
                // The bytes returned by SaveData.readXorResource are decoded as the first splash
                // image; any failure here reaches the catch, which exits the application.
                byte[] b = saveObj.readXorResource("lz", 759, 42);
                Image img;
                int h = (img = Image.createImage(b, 0, b.length)).getHeight();
                // The + 10 moves the image 5 px right of centre.
                backBuffer.drawImage(img, (screenWidth - img.getWidth() + 10) / 2, (screenHeight - h) / 2, Graphics.TOP | Graphics.LEFT);
                backBuffer.setFont(font);
                int fontH = font.getHeight();
                // The text line is drawn only if it fits below the image.
                if (h + fontH < screenHeight)
                {
                    drawCenteredLine(backBuffer, "www.gamestudio.example", screenHeight - fontH - 1);
                }
                repaint();
                serviceRepaints();
                Thread.sleep(3000);
                backBuffer.setClip(0, 0, screenWidth, screenHeight);
                backBuffer.setColor(0, 0, 0);
                backBuffer.fillRect(0, 0, screenWidth, screenHeight);
                backBuffer.drawImage(img = Image.createImage("/or_f.png"), (screenWidth - img.getWidth()) / 2, (screenHeight - img.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                repaint();
                serviceRepaints();
                Thread.sleep(3000);
            }
        }
        catch (Exception e)
        {
            MainMidlet.exit();
        }
        showSplash = false;
        keysLocked = false;
        // lastKey 0 matches no key case, so this call only draws the first menu screen.
        processKey(0);
        running = true;
        while (running)
        {
            try
            {
                if (pendingKey != 0)
                {
                    keyHandled = true;
                    processKey(pendingKey);
                    // Set when the key was released before this pass, so a tap is processed
                    // exactly once.
                    if (keyReleased)
                    {
                        pendingKey = 0;
                        keyReleased = false;
                    }
                    // Waits before repeating a held key and breaks out early once keyReleased has
                    // cleared pendingKey. The first repeat waits frameDelay = 70 steps of 7 ms,
                    // and later ones 20 steps.
                    for (int i = 0; i < frameDelay; ++i)
                    {
                        Thread.sleep(7);
                        if (pendingKey == 0)
                        {
                            break;
                        }
                    }
                    frameDelay = repeatDelayDefault;
                }
                Thread.sleep(3);
            }
            catch (Exception e) { }
        }
    }

    /**
     * Splits text into pageLines and sets lineCount and scrollPercent. The layout comes from the
     * font: lineHeight is font height + 1 and charWidthUnit is the width of 'W'. linesPerPage is
     * screenHeight / lineHeight - marginY - 1, e.g. 220 / 15 - 1 - 1 = 12. At the start of each
     * row a look-ahead chooses where the row ends, and a line is cut when the column count reaches
     * that limit.
     */
    private final void wrapText(String text, int maxChars, byte marginX, byte marginY)
    {
        int lastRowY = -1;
        int lineLimit = maxChars;
        int visibleCount = 0;
        int shownCount = 0;
        int startShift = 0;
        int len = text.length();
        lineHeight = 1 + font.getHeight();
        charWidthUnit = font.charWidth('W');
        linesPerPage = screenHeight / lineHeight - marginY - 1;
        // With width 176 and 11 px for 'W' this gives 16 - 0 - 1 = 15 characters and a maxWidth of
        // 165 px.
        maxChars = screenWidth / charWidthUnit - marginX - 1;
        int endShift = 0;
        int maxWidth = charWidthUnit * maxChars;
        int column = marginX;
        int rowY = marginY * lineHeight;
        int firstRowY = rowY;
        int lineStart = 0;
        lineCount = 0;
        byte b = 0;
        for (int i = 0; i < len;  ++i)
        {
            if ((b >= scrollOffset & b - scrollOffset < linesPerPage))
            {
                ++visibleCount;
            }
            ++column;
            if (column >= lineLimit)
            {
                column = 0;
                rowY += lineHeight;
                lineLimit = maxChars;
                // endShift of -1, set by a forced break, removes the break marker from the end of
                // the line.
                currentLineText = text.substring(lineStart + startShift, i + 1 + startShift + endShift);
                pageLines[b] = currentLineText;
                endShift = 0;
                ++b;
                ++lineCount;
                lineStart = i + 1;
                if (b - scrollOffset < linesPerPage)
                {
                    ++shownCount;
                }
                // Stops at maxLines; pageLines has two spare slots above that.
                if (lineCount >= maxLines)
                {
                    break;
                }
            }
            // Look-ahead that runs once per row. It takes the last space, CR, LF or punctuation
            // mark reached while the row is still narrower than maxWidth. A '{' or a lone CR
            // forces a break there, and a CR LF pair breaks at the CR.
            if (lastRowY != rowY)
            {
                lastRowY = rowY;
                lineLimit = maxChars;
                int rowWidth = 0;
                for (int k = i + 1; k < len;  ++k)
                {
                    String theChar = text.substring(k, k + 1);
                    int charWidth = font.charWidth(theChar.charAt(0));
                    char h = theChar.charAt(0);
                    // '{' marks a forced line break
                    if (h != '{')
                    {
                        rowWidth += charWidth;
                    }
                    if ((h == ' ' | h == '\r' | h == '\n' | h == '!' | h == ')' | h == '?' | h == '.' | h == ',' | h == ':' | h == ';') && rowWidth < maxWidth)
                    {
                        // k - i characters remain in the row up to the break; the first row adds 1
                        // because the look-ahead runs after character 0 has already been counted.
                        lineLimit = k - i;
                        if (rowY == firstRowY)
                        {
                            ++lineLimit;
                        }
                    }
                    if (h == '\r')
                    {
                        if (k < len - 1 && text.charAt(k + 1) == '\n')
                        {
                            lineLimit = k - i;
                            endShift = -1;
                            ++k;
                            if (rowY == firstRowY)
                            {
                                ++lineLimit;
                            }
                            break;
                        }
                        h = '{';
                    }
                    if (h == '{')
                    {
                        lineLimit = k - i;
                        endShift = -1;
                        if (rowY == firstRowY)
                        {
                            ++lineLimit;
                        }
                        break;
                    }
                    // Once the row is wider than maxWidth, the last break found is kept.
                    if (rowWidth > maxWidth)
                    {
                        break;
                    }
                }
            }
        }
        int ratio = linesPerPage * 100 / b;
        if (ratio > 100)
        {
            ratio = 100;
        }
        // Same percentage as drawPage uses, worked out from the number of lines produced.
        if (b > linesPerPage)
        {
            scrollPercent = (scrollOffset * 100) / (b - linesPerPage);
        }
        else
        {
            scrollPercent = 100;
        }
        if (scrollPercent < 0)
        {
            scrollPercent = 0;
        }
        if (scrollPercent > 100)
        {
            scrollPercent = 100;
        }
    }

    /**
     * Shows this canvas, loads the data before the first paint and starts the thread; a Java
     * Thread can only be started once, so this method may be called only once per instance.
     */
    final void start()
    {
        Display.getDisplay(MainMidlet.instance).setCurrent(this);
        if (needsInit)
        {
            refreshState();
        }
        repaint();
        serviceRepaints();
        thread.start();
    }

    /**
     * Sums the widths of the single characters; layout and centring use this sum everywhere so
     * they match wrapText's per-character measuring.
     */
    static final int stringWidth(Font fnt, String s)
    {
        int total = 0;
        int len = s.length();
        for (int i = 0; i < len; ++i)
        {
            total += fnt.charWidth(s.charAt(i));
        }
        return total;
    }

    static final int textWidth(String s)
    {
        return stringWidth(font, s);
    }

    /**
     * There is progress when the zone is past 1, menuMode is set or any lives have been lost.
     */
    private final boolean hasProgress()
    {
        return SaveData.zone > 1
               || SaveData.menuMode != 0
               || GameCanvas2.livesLost != 0;
    }

    /**
     * Completes a row that has a first character: trailing zero bytes are set to fillCode from the
     * end back to the first nonzero byte, and column 0 is never changed. For example, [3, 7, 0, 0,
     * 0] becomes [3, 7, fillCode, fillCode, fillCode]; a row starting with 0 is left as it is.
     */
    private final void fillEmptyRow()
    {
        int base = SaveData.rowWidth * SaveData.saveSlot + SaveData.headerSize;
        if (SaveData.recordData[base] != 0)
        {
            for (int col = SaveData.rowWidth - 1; col > 0 && SaveData.recordData[base + col] == 0; --col)
            {
                SaveData.recordData[base + col] = SaveData.fillCode;
            }

        }
    }
}
