import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static byte mode;
    // Key help text, followed by a blank entry
    static final String[] introText = {""
            + "\u6309\u952e\u8bf4\u660e -\n "
            + "\n\u79fb\u52a8\uff1a\u65b9\u5411\u952e\u62162\u30014\u30016\u30018\u952e"
            + "\n\n\u786e\u5b9a\u952e\uff1a\u5de6\u529f\u80fd\u952e"
            + "\n\n\u53d6\u6d88\u53ca\u6e38\u620f\u83dc\u5355\uff1a\u53f3\u529f\u80fd\u952e"
            + "\n\n \u6253\u5f00\u5b9d\u7bb1/\u5bf9\u8bdd\u548c\u7ed9\u4e1c\u897f\uff1a"
            + "\n    5\u952e\u6216\u4e2d\u95f4\u952e"
            + "\n\n  \u793a\u4f8b\u5de5\u4f5c\u5ba4 \u5ba2\u670d\u7535\u8bdd\uff1a"
            + "\n 010-55550100" + "",
            " "};
    // In-game menu tab labels
    static final String[] gameMenuTabs = { "\u4efb\u52a1", "\u72b6\u6001", "\u7269\u54c1", "\u88c5\u5907",
            "\u6b66\u672f", "\u7cfb\u7edf" };
    // Status screen labels
    static final String[] statLabels = { "\u7ecf\u9a8c\uff1a", "\u94f6\u4e24\uff1a", "\u751f\u547d\uff1a", "\u6cd5\u529b\uff1a",
            "\u6b66\u5668\uff1a", "\u62a4\u5177\uff1a", "\u653b/\u9632\uff1a" };
    // System menu entries
    static final String[] eventTexts = { "\u4fdd\u5b58\u8fdb\u5ea6", "\u8bfb\u53d6\u8fdb\u5ea6", "\u97f3\u6548\uff1a",
            "\u8fd4\u56de\u4e3b\u83dc\u5355" };
    // Battle command labels
    static final String[] battleLabels = { "\u6218\u6597", "\u7269\u54c1", "\u9632\u5fa1", "\u64a4\u9000", "\u5546" };
    // Attack sub-menu labels
    static final String[] attackLabels = { "\u653b\u51fb", "\u6b66\u672f" };
    // Purchase option titles and descriptions
    static final String[] buttonTable = { "\u8d2d\u4e70\u94f6\u4e24", "\u8d2d\u4e70\u7b49\u7ea7", "\u53cc\u500d\u7ecf\u9a8c\u91d1\u94b1" };
    static final String[] itemNames = { "\u94f6\u5b505000\u4e24", "\u76f4\u63a5\u63d0\u53475\u7ea7", "\u53cc\u500d\u7ecf\u9a8c\u91d1\u94b1" };
    static final String[] buyLabels = { "\u795e\u6728\u4e38", "\u4e09\u6e05\u4e38", "\u56de\u9b42\u4e39", "\u7965\u4e91\u4e39", "\u73b2\u73d1\u4e39",
            "\u5982\u610f\u4e39", "\u68a6\u6e05\u6563", "\u6e05\u98ce\u6563", "\u4ed9\u7075\u9732", "\u8fd4\u5143\u9732", "\u5f52\u5143\u9732",
            "\u5408\u4ed9\u9732", "\u743c\u6d46" };
    // Item prices, parallel to the item names
    static int[] cellOrder = { 50, 100, 250, 300, 450, 600, 50, 100, 250, 300,
            450, 600, 800 };
    /**
     * Same 13 items as buyLabels with the price in the label. A price change must match cellOrder.
     */
    static final String[] dialogTexts = { "\u795e\u6728\u4e38 - 50\u4e24",
            "\u4e09\u6e05\u4e38 - 100\u4e24", "\u56de\u9b42\u4e39 - 250\u4e24",
            "\u7965\u4e91\u4e39 - 300\u4e24", "\u73b2\u73d1\u4e39 - 450\u4e24",
            "\u5982\u610f\u4e39 - 600\u4e24", "\u68a6\u6e05\u6563 - 50\u4e24",
            "\u6e05\u98ce\u6563 - 100\u4e24", "\u4ed9\u7075\u9732 - 250\u4e24",
            "\u8fd4\u5143\u9732 - 300\u4e24", "\u5f52\u5143\u9732 - 450\u4e24",
            "\u5408\u4ed9\u9732 - 600\u4e24", "\u743c\u6d46 - 800\u4e24" };
    /**
     * Effect text per item, in the same 13-entry order as buyLabels.
     */
    static final String[] bagItemNames = { "\u886520\u70b9\u751f\u547d\u503c",
            "\u886550\u70b9\u751f\u547d\u503c", "\u8865200\u70b9\u751f\u547d\u503c",
            "\u8865500\u70b9\u751f\u547d\u503c", "\u88651000\u70b9\u751f\u547d\u503c",
            "\u751f\u547d\u503c\u8865\u6ee1", "\u52a0\u6cd5\u529b30", "\u52a0\u6cd5\u529b60",
            "\u52a0\u6cd5\u529b200", "\u52a0\u6cd5\u529b500", "\u52a0\u6cd5\u529b1000",
            "\u6cd5\u529b\u8865\u6ee1", "\u751f\u547d\u503c\u6cd5\u529b\u5168\u8865\u6ee1" };
    static final String[] npcNames = { "\u662f", "\u5426" };
    static final String[] equipNames = { "\u7d2b\u5203\u5251", "\u4e03\u661f\u5251 ",
            "\u8d64\u7130\u5251", "\u65a9\u9f99\u5251", "\u5bd2\u51b0\u5251",
            "\u5929\u740a\u5251", "\u5434\u94a9\u5251", "\u5c11\u9633\u5251",
            "\u7d2b\u5203\u7532", "\u4e03\u661f\u7532", "\u8d64\u7130\u7532",
            "\u65a9\u9f99\u7532", "\u5bd2\u51b0\u7532", "\u5929\u740a\u7532",
            "\u5434\u94a9\u7532", "\u5c11\u9633\u7532" };
    /**
     * Each price serves both the entry at index i and the one at i + 8.
     */
    static final int[] equipPrices = { 200, 300, 400, 500, 700, 1000, 2500, 10000,
            200, 300, 400, 500, 700, 1000, 2500, 10000 };
    static final String[] captionTexts = { "\u653b\u51fb\u529b19", "\u653b\u51fb\u529b39",
            "\u653b\u51fb\u529b50", "\u653b\u51fb\u529b69", "\u653b\u51fb\u529b80",
            "\u653b\u51fb\u529b99", "\u653b\u51fb\u529b120", "\u653b\u51fb\u529b899",
            "\u9632\u5fa1\u529b15", "\u9632\u5fa1\u529b35", "\u9632\u5fa1\u529b45",
            "\u9632\u5fa1\u529b65", "\u9632\u5fa1\u529b75", "\u9632\u5fa1\u529b99",
            "\u9632\u5fa1\u529b120", "\u9632\u5fa1\u529b899" };
    /**
     * Attack bonus for indices 0 to 7; entries 8 to 15 add none.
     */
    static final int[] widthTable = { 19, 39, 50, 69, 80, 99, 120, 899, 0, 0, 0,
            0, 0, 0, 0, 0 };
    /**
     * Defense for indices 8 to 15 repeats the attack values of 0 to 7; entries 0 to 7 add none.
     */
    static final int[] armorDefense = { 0, 0, 0, 0, 0, 0, 0, 0, 19, 39, 50, 69,
            80, 99, 120, 899 };
    static final String[] buttonTexts = { "\u8d2d\u4e70\u7269\u54c1", "\u5356\u51fa\u7269\u54c1" };
    static final String[] creditTexts = { "\u8d2d\u4e70\u88c5\u5907", "\u5356\u51fa\u88c5\u5907" };
    // Game states
    static byte screenState;
    private Thread gameThread;
    public static int focusIndex;
    static final Font smallFont = Font.getFont(0, 1, Font.SIZE_SMALL);
    /**
     * Same face, bold style and small size as smallFont.
     */
    static final Font largeFont = Font.getFont(0, 1, Font.SIZE_SMALL);
    Image backgroundImage;
    Image bagImage;
    Image frameImage;
    int chapterIndex;
    Image buttonImage;
    Image buttonImage2;
    Image iconImage;
    Image buttonImage3;
    static byte difficulty;
    static byte soundOn = 1;
    Menu currentPage;
    public static MusicPlayer midiPlayer;
    static ResourceArchive dialogBox;
    static ResourceArchive resourceLoader;
    // Image Caches
    static byte imageCount;
    static byte imageCapacity = 7;
    /**
     * Both caches are sized from imageCapacity at class load, so changing it later does not resize
     * them.
     */
    static String[] dynamicLabels = new String[imageCapacity];
    static Image[][] imageCache = new Image[imageCapacity][1];
    static int whiteColor = 0xffffff;
    byte lastScreen;
    static int screenMode;
    boolean isBusy;
    boolean isActive;
    boolean exiting;
    boolean canRetry;
    static boolean imageLoaded;
    int damageDealt;
    int offsetY;
    int cursorX;
    int cursorY;
    int damageTaken;
    int attackPower;
    int activeSkillIndex;
    static Image mapImage;
    static Sprite player;
    static Vector sprites = new Vector();
    byte moveSpeed = 2;
    int offsetX;
    int offsetY2;
    String playerName;
    String[] cellNames;
    int[] itemCounts;
    int dataOffset;
    static int mapWidth;
    static int mapHeight;
    int tileWidth;
    int tileHeight;
    boolean hasWeapon;
    boolean downPressed;
    boolean hasSkill;
    boolean isMenuOpen;
    boolean flashing;
    boolean fireHeld;
    static int animStep;
    boolean inTransition;
    int selectedIndex;
    int enemyAtk;
    boolean canPush;
    static Image bannerImage;
    int fleeCount;
    int animCounter;
    int scrollOffset;
    static Scene scene = new Scene();
    String inputText = null;
    Image[] cachedImages;
    boolean hasMessage;
    int currentCell;
    String dialogText;
    byte dialogState;
    boolean onSpecial;
    int[] markedCells = new int[10];
    String lastText;
    String blankText = new String(" ");
    int equippedWeaponSlot = -1;
    int armorIndex = -1;
    int animTick;
    byte bpSelection;
    boolean hasSave;
    int baseScrollX;
    int baseScrollY;
    int baseMinX;
    int baseMinY;
    int baseMaxX;
    int baseMaxY;
    byte baseFlags;
    Random random = new Random();
    static Vector bagItems = new Vector();
    static byte[] itemCounts2;
    static byte[] equipIndices;
    byte itemTypeCount;
    byte equipCount;
    int leftCount;
    int gold;
    int equipCount2;
    Menu attackPanel;
    Menu itemPanel;
    Menu itemMenu;
    Menu menu;
    Menu panelE;
    Menu choiceMenu;
    Menu mainMenu;
    Menu itemMenu2;
    Menu panelH;
    Menu confirmPanel;
    Menu equipListMenu;
    Menu dialog;
    Menu skillMenu;
    Menu aboutPanel;
    Menu exitPanel;
    Menu buyEquipMenu;
    Menu loadPanel;
    Menu buyScrollMenu;
    static String[] bodyLines;
    String dialogLabel;
    int labelX;
    int animIndex;
    int maxHpLimit;
    int fadeStep;
    int choiceIndex;
    int choiceOffset;
    boolean choiceReady;
    int pageIndex = 0;
    String dialogText2;
    boolean autoAdvance;
    int hintX;
    int animCounter2;
    int animTarget;
    int activeIndex;
    static String[] skillNames;
    static String[] choiceLines;
    int eventX;
    int equipSlot;
    int equipCount3;
    String currentText;
    Image currentImage;
    int flyX;
    int flyY;
    int flyFrames;
    int flyElapsed;
    static Image[] panelFrames;
    int fadeStep2;
    Image downArrowImage;
    Image iconB;
    Image centerArrowImage;
    Image iconD;
    Image iconE;
    Menu bagMenu;
    String backImagePath;
    Image backImage;
    Image background;
    Image bannerImage2;
    Image infoImageD;
    String[] infoLabels;
    int closeTimer;
    int infoY;
    public String[] extraStrings;
    public String[] aboutLines;
    public int aboutScroll;
    String[][] cmdTable;
    String[] allLines;
    int scrollOffset2 = 0;
    int cmdIndexB = 0;
    Menu cmdPanel;
    byte cmdFlag;
    int cmdSelected = -1;
    public int difficulty2 = 1;
    public int itemMultiplier = 1;
    public int score = 0;
    public int kills = 0;
    public int deaths = 0;
    String infoText;
    String[] infoLines;
    Menu reviveItemPanel;
    Menu boxItemPanel;
    Menu levelItemPanel;
    Menu coinPanel;
    Menu subPanelE;
    Menu skillBookNotice;
    byte pendingAction = -1;
    byte pendingSkill = -1;
    private static int dialogIndex = 0;
    private static Vector scriptLines;
    public static Vector itemDefs;
    public static int gameState = 0;
    public static String defaultName;
    public static int transparentColor = 0xffffffff;
    public static boolean invertKeys = false;
    SmsPayment saveManager;
    Animation effectA;
    Animation effectB;
    byte[] cellData;
    byte[][] mapData;
    byte[][] mapDataC;
    TileMap tileMap;
    int menuIndex = 0;
    String[] mapFileNames = { "/m01.r", "/m02.r", "/m03.r", "/m04.r",
            "/m05.r", "/m06.r", "/m07.r", "/m08.r" };
    SpellData animation;
    static final Font labelFont = Font.getFont(0, 0, Font.SIZE_SMALL);
    NamedInt npcA;
    NamedInt npcB;
    int hideCount = 0;
    boolean autoAdvance2 = true;
    private boolean isLocked;
    private byte menuState;

    static {
        // Title menu labels and per-tier skill tables, built but not kept
        String[] mainMenuItems = {
                "\u65b0\u7684\u5386\u7a0b",
                "\u65e7\u7684\u56de\u5fc6",
                "\u97f3\u6548\uff1a",
                "\u6e38\u620f\u5e2e\u52a9",
                "\u5173\u4e8e\u6e38\u620f",
                "\u9000\u51fa\u6e38\u620f"
        };
        // Per-tier skill mana costs and attack values
        int[] costA = { 20, 30, 60, 100, 150, 250, 400, 600 };
        int[] costB = { 50, 100, 180, 280, 400, 600, 1000, 2000 };
        // Each hint shows costB and then costA negated; tier 0 reads 50 and -20.
        String[] skillHints = { "\u653b:50 \u6cd5:-20",
                "\u653b:100 \u6cd5:-30", "\u653b:180 \u6cd5:-60",
                "\u653b:280 \u6cd5:-100", "\u653b:400 \u6cd5:-150",
                "\u653b:600 \u6cd5:-250", "\u653b:1000 \u6cd5:-400",
                "\u653b:2000 \u6cd5:-600" };
        Font.getFont(0, 0, Font.SIZE_SMALL);
    }

    public GameCanvas() {
        ((Canvas) this).setFullScreenMode(true);
        // The logical screen size is fixed at 240x320 rather than read from the canvas.
        iApp.screenWidth = 240;
        iApp.screenHeight = 320;
        saveManager = new SmsPayment();
        extraStrings = new String[30];
        for (int i = 0; i < extraStrings.length; i++) {
            extraStrings[i] = "";
        }
        loadIntroText();
        loadHelpText();
        focusIndex = 50;
        if (gameThread == null) {
            // The loop starts before settings are read; screenState stays 0 until
            // resetScreenState, and run treats 0 as idle.
            gameThread = new Thread(this);
            gameThread.start();
        }
        RecordStore2 rs;
        byte[] arr;
        // Settings record: difficulty and sound flag
        (rs = new RecordStore2()).open("ST");
        // Record 1 holds two bytes: difficulty, then the sound flag.
        if (rs.getRecordCount() > 0) {
            arr = rs.getRecord(1);
            difficulty = arr[0];
            soundOn = arr[1];
        }
        else {
            difficulty = 0;
            soundOn = 1;
            // First run writes a two-byte zero record, the entry saveRecord later overwrites as
            // record 1.
            arr = new byte[2];
            arr[1] = 0;
            arr[0] = 0;
            rs.addRecord(arr);
        }
        rs.close();
        // This sets soundOn to 1 and starts the music whatever the stored flag held.
        setSoundEnabled(true);
        resetScreenState();
    }

    private static void setSoundEnabled(boolean enable) {
        if (enable) {
            soundOn = 1;
            // The player is created once and reused. Disabling sound only stops it, so a later
            // enable replays the same MIDI.
            if (midiPlayer == null) {
                midiPlayer = new MusicPlayer("/bjsound.mid", "audio/midi");
            }
            midiPlayer.play();
        }
        else {
            soundOn = 0;
            if (midiPlayer != null) {
                midiPlayer.stopPlayback();
            }
        }
    }

    private static void saveRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("ST", true);
            byte[] arr = new byte[2];
            arr[0] = difficulty;
            arr[1] = soundOn;
            // setRecord needs record 1 to exist already. Any failure is swallowed, leaving the
            // stored settings as they were.
            rs.setRecord(1, arr, 0, 2);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void commandAction(Command cmdA, Displayable dispA) {
    }

    private static void resetScreenState() {
        // 100 is the splash state that run counts up before the title appears.
        screenState = 100;
    }

    private void loadTitleImages() {
        frameImage = null;
        effectA = new Animation("/main.asp", "/main.png");
        effectA.setAction(0);
        effectB = new Animation("/mainb.asp", "/mainb.png");
        effectB.setAction(0);
        try {
            // The sheet is cut into 8x8 tiles. On IOException, panelFrames keeps whatever it held
            // before.
            panelFrames = splitImageFrames(Image.createImage("/r.i"), -1,
                    8, 8);
        } catch (IOException e) {
        }
        menuState = 0;
        screenState = 101;
    }

    private void enterGameWorld() {
        // The game world runs on a slower 80 ms frame period.
        focusIndex = 80;
        scene.attach(this);
        setDialog("");
        score = 0;
        difficulty2 = 1;
        itemMultiplier = 1;
        kills = 0;
        deaths = 0;
        // The title animations are released here so the gc below can reclaim them.
        effectA = null;
        effectB = null;
        // The archive is opened once and kept across later entries.
        if (resourceLoader == null) {
            resourceLoader = new ResourceArchive("/co.pak");
        }
        initItemDefs();
        System.gc();
        npcA = (NamedInt) itemDefs.elementAt(indexOfItem("bx32"));
        npcB = (NamedInt) itemDefs.elementAt(indexOfItem("bx33"));
        // -1 has no case in run, so the loop idles while the world loads.
        screenState = -1;
        if (hasSave) {
            startGame(hasSave);
            System.gc();
            return;
        }
        loadScript(resourceLoader, "/main.s");
        setState(3);
        // 99 falls in the 10 to 99 range that run hands to updateGame.
        screenState = 99;
    }

    public final void run() {
        while (true) {
            long millis;
            millis = System.currentTimeMillis();
            // States below 10 or from 100 up are handled here; 10 to 99 are driven by updateGame.
            // States with no case, such as 0 before the constructor finishes and -1 while loading,
            // only wait out the frame.
            if ((screenState < 10) || (screenState >= 100)) {
                switch (screenState) {
                case 100:
                    // The splash runs at least 17 ticks (about 0.85 s at 50 ms) before the title
                    // images load. loadTitleImages switches to state 101, and this tick still
                    // counts and repaints.
                    if (animCounter > 16)
                        loadTitleImages();
                    animCounter++;
                    repaint();
                    break;
                case 101:
                    if (effectA != null) {
                        // effectA plays action 0 once to its last frame, then moves to action 1
                        // and keeps advancing there.
                        if (effectA.getAction() == 0 && effectA.getFrame() >= effectA.getFrameCount() - 1) {
                            effectA.setAction(1);
                        } else {
                            effectA.nextFrame();
                        }
                    }
                    // effectB waits until effectA has left action 0. While isLocked it stops on
                    // its own last frame.
                    if (effectB != null && effectA.getAction() != 0
                            && (!this.isLocked || effectB.getFrame() < effectB.getFrameCount() - 1)) {
                        effectB.nextFrame();
                    }
                    repaint();
                    break;
                case 102:
                    currentPage.tickScroll();
                    repaint();
                    break;
                case 103:
                    repaint();
                    break;
                }
            } else {
                updateGame();
            }
            // Paces frames by yielding until focusIndex milliseconds have passed since the frame
            // began: 50 ms (about 20 frames a second) on the title, 80 ms (12.5 a second) in the
            // game world. A frame that runs longer starts the next one at once.
            while (System.currentTimeMillis() - millis < focusIndex)
                Thread.yield();
        }
    }

    /**
     * Width is summed per character in largeFont, the same measure wrapTextLines uses.
     */
    public static int measureText(String text) {
        int xTextA = 0;
        for (int i = 0; i < text.length(); i++) {
            xTextA += largeFont.charWidth(text.charAt(i));
        }
        return xTextA;
    }

    /**
     * Anchor 20 is TOP|LEFT; a null image draws nothing.
     */
    public static void drawImageIfPresent(Graphics g, Image img, int imgX, int yImg) {
        if (img != null) {
            g.drawImage(img, imgX, yImg, 20);
        }
    }

    /**
     * The outline is four one-pixel offsets drawn first, so the text drawn last sits on top.
     * Anchor 20 is TOP|LEFT, and the graphics color is left at textColor.
     */
    public static void drawOutlinedText(Graphics g, String str, int txtX,
            int txtY, int outlineColor, int textColor) {
        g.setColor(outlineColor);
        g.drawString(str, txtX - 1, txtY, 20);
        g.drawString(str, txtX + 1, txtY, 20);
        g.drawString(str, txtX, txtY - 1, 20);
        g.drawString(str, txtX, txtY + 1, 20);
        g.setColor(textColor);
        g.drawString(str, txtX, txtY, 20);
    }

    private static Image[] splitImageFrames(Image img, int frameStride,
            int fw, int fh) {
        if (img == null) {
            return null;
        }
        // Partial columns or rows left by the integer division are dropped. A sheet narrower than
        // fw gives an empty array.
        int colCount = img.getWidth() / fw;
        int rowCount = img.getHeight() / fh;
        int frameCount = colCount * rowCount;
        Image[] frames = new Image[frameCount];
        int[] rgb = new int[fw * fh];
        Image scratch = Image.createImage(fw, fh);
        int frameIdx = 0;
        // The sheet is drawn at a growing negative offset to reach each frame
        int srcIndex = 0;
        // Frames are read row by row. srcIndex drops by fw each frame, and Java's % and / keep the
        // sign, so for a 16-wide sheet with fw = fh = 8 the offsets run (0,0), (-8,0), (0,-8),
        // (-8,-8). The walk lines up only when the sheet width is a multiple of fw.
        while (frameIdx < frameCount) {
            int srcX = srcIndex % img.getWidth();
            int srcY = srcIndex / img.getWidth() * fh;
            Graphics sg = scratch.getGraphics();
            // Transparent pixels of the sheet show this white fill, which the loop below turns
            // into alpha 0. Any opaque white in the art becomes transparent as well.
            sg.setColor(0xffffff);
            sg.fillRect(0, 0, scratch.getWidth(), scratch.getHeight());
            sg.drawImage(img, srcX, srcY, 0);
            scratch.getRGB(rgb, 0, fw, 0, 0, fw, fh);
            for (int i = 0; i < rgb.length; i++) {
                // transparentColor is opaque white in ARGB (0xffffffff), the value getRGB yields
                // for the white fill.
                if (rgb[i] == transparentColor) {
                    rgb[i] = 0;
                }
            }
            frames[frameIdx] = Image.createRGBImage(rgb, fw, fh, true);
            frameIdx++;
            srcIndex -= fw;
        }
        return frames;
    }

    private static String[] wrapTextLines(String txt, int maxW) {
        int wi = 0;
        int lastBreak = 0;
        int i = 0;
        int w = 0;
        Vector ln = new Vector(90);

        // The pre-increment makes measuring start at index 1, so the first character's width is
        // never added.
        while (++i < txt.length()) {
            w += largeFont.charWidth(txt.charAt(i));
            // A line ends before the character that reaches maxW or before a newline (char 10).
            // The newline is dropped by moving lastBreak past it, while an overflowing character
            // opens the next line.
            if (w >= maxW || txt.charAt(i) == 10) {
                wi = i;
                ln.addElement(new String(txt.substring(lastBreak, wi)));
                lastBreak = i;
                if (txt.charAt(i) == 10) {
                    lastBreak++;
                }
                w = 0;
            }
        }

        // wi is the start of the last line, stepped past a newline the same way, so the text after
        // the final break is appended here. With no break the whole text is one line, and an empty
        // string gives an empty array.
        if (wi < txt.length()) {
            if (txt.charAt(wi) == 10) {
                wi++;
            }
            ln.addElement(new String(txt.substring(wi, txt.length())));
        }

        String[] out = new String[ln.size()];
        for (int j = 0; j < ln.size(); j++) {
            out[j] = (String) ln.elementAt(j);
        }
        return out;
    }

    private void startGame(boolean resume) {
        infoImageD = null;
        infoLabels = null;
        closeTimer = 0;
        tileMap = new TileMap(16, 16);
        player = new Sprite("/rl.r", 0);
        player.state = 1;
        resetStats();
        // The background is loaded once and kept across later games.
        if (backgroundImage == null) {
            backgroundImage = resourceLoader.getImage("/ad.i");
        }
        cachedImages = new Image[5];
        this.dialog = new Menu(" ", npcNames, 60, 30, 2, 1, iApp.screenWidth - 120);
        Menu.setOwner(this);
        itemMenu2 = new Menu(" ", dialogTexts, 16, 30, 5, 1, iApp.screenWidth - 32);
        this.buyScrollMenu = new Menu(" ", buttonTable, 10, 30, 3, 1,
                iApp.screenWidth - 32);
        Menu.setOwner(this);
        maxHpLimit = 800;
        resetState();
        // 13 falls in the range that run hands to updateGame.
        screenState = 13;
        flushScreen();
        if (!resume) {
            loadScript(resourceLoader, "/start.s");
            setState(3);
            // -1 marks no weapon or armor equipped, as in the field defaults.
            equippedWeaponSlot = -1;
            armorIndex = -1;
            return;
        }
        loadGame();
    }
}
