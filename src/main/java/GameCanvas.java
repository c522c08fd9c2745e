/*
 * Runs a whole tile-map role-playing game on one full-screen MIDP canvas, with a single
 * screenState byte shared by input, update and drawing. A thread started in the constructor loops
 * in run(): states below 10 and from 100 up (splash, title, help, sound prompt) are ticked there,
 * and states 10 to 99 go through updateGame, which runs one script line and then moves sprites or
 * counts timers. Scripts come from resource archives and are split into lines; the first character
 * of each line is a command code that loads maps, shows pages, starts battles, opens shops or
 * changes variables. Battles advance through chained transitions started by startTransition,
 * counted by updateTransition and resolved by finishTransition. Progress goes to record store "S1"
 * in a fixed field order that saveGame and loadGame must share, while sound and difficulty go to
 * "ST".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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
    /**
     * Screen to return to after the pause screen (38). hideNotify records it only on the first
     * hide after a resume, so a second hide does not overwrite it with 38 itself.
     */
    public static byte pausedScreen;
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
    static final String[] systemMenuLabels = { "\u4fdd\u5b58\u8fdb\u5ea6", "\u8bfb\u53d6\u8fdb\u5ea6", "\u97f3\u6548\uff1a",
            "\u8fd4\u56de\u4e3b\u83dc\u5355" };
    // Battle command labels
    static final String[] battleLabels = { "\u6218\u6597", "\u7269\u54c1", "\u9632\u5fa1", "\u64a4\u9000", "\u5546" };
    // Attack sub-menu labels
    static final String[] attackLabels = { "\u653b\u51fb", "\u6b66\u672f" };
    // Purchase option titles and descriptions
    static final String[] offerTitles = { "\u8d2d\u4e70\u94f6\u4e24", "\u8d2d\u4e70\u7b49\u7ea7", "\u53cc\u500d\u7ecf\u9a8c\u91d1\u94b1" };
    /**
     * Descriptions used as the title of buyScrollMenu, indexed by the same selection as
     * offerTitles; key -6 on the map opens the menu with entry 0.
     */
    static final String[] offerDescriptions = { "\u94f6\u5b505000\u4e24", "\u76f4\u63a5\u63d0\u53475\u7ea7", "\u53cc\u500d\u7ecf\u9a8c\u91d1\u94b1" };
    /**
     * Item names for the 13 item ids. bagItems stores these ids as decimal strings, and addBagItem
     * shows the name of the id it adds; itemPrices, itemPriceLabels and itemEffects use the same
     * index.
     */
    static final String[] itemLabels = { "\u795e\u6728\u4e38", "\u4e09\u6e05\u4e38", "\u56de\u9b42\u4e39", "\u7965\u4e91\u4e39", "\u73b2\u73d1\u4e39",
            "\u5982\u610f\u4e39", "\u68a6\u6e05\u6563", "\u6e05\u98ce\u6563", "\u4ed9\u7075\u9732", "\u8fd4\u5143\u9732", "\u5f52\u5143\u9732",
            "\u5408\u4ed9\u9732", "\u743c\u6d46" };
    // Item prices, parallel to the item names
    static int[] itemPrices = { 50, 100, 250, 300, 450, 600, 50, 100, 250, 300,
            450, 600, 800 };
    /**
     * Same 13 items as itemLabels with the price in the label. A price change must match
     * itemPrices.
     */
    static final String[] itemPriceLabels = { "\u795e\u6728\u4e38 - 50\u4e24",
            "\u4e09\u6e05\u4e38 - 100\u4e24", "\u56de\u9b42\u4e39 - 250\u4e24",
            "\u7965\u4e91\u4e39 - 300\u4e24", "\u73b2\u73d1\u4e39 - 450\u4e24",
            "\u5982\u610f\u4e39 - 600\u4e24", "\u68a6\u6e05\u6563 - 50\u4e24",
            "\u6e05\u98ce\u6563 - 100\u4e24", "\u4ed9\u7075\u9732 - 250\u4e24",
            "\u8fd4\u5143\u9732 - 300\u4e24", "\u5f52\u5143\u9732 - 450\u4e24",
            "\u5408\u4ed9\u9732 - 600\u4e24", "\u743c\u6d46 - 800\u4e24" };
    /**
     * Effect text per item, in the same 13-entry order as itemLabels.
     */
    static final String[] itemEffects = { "\u886520\u70b9\u751f\u547d\u503c",
            "\u886550\u70b9\u751f\u547d\u503c", "\u8865200\u70b9\u751f\u547d\u503c",
            "\u8865500\u70b9\u751f\u547d\u503c", "\u88651000\u70b9\u751f\u547d\u503c",
            "\u751f\u547d\u503c\u8865\u6ee1", "\u52a0\u6cd5\u529b30", "\u52a0\u6cd5\u529b60",
            "\u52a0\u6cd5\u529b200", "\u52a0\u6cd5\u529b500", "\u52a0\u6cd5\u529b1000",
            "\u6cd5\u529b\u8865\u6ee1", "\u751f\u547d\u503c\u6cd5\u529b\u5168\u8865\u6ee1" };
    /**
     * The two choices of the shared dialog. In every branch of onMenuAction that reads the dialog,
     * index 0 carries out the action and any other index cancels it.
     */
    static final String[] yesNoLabels = { "\u662f", "\u5426" };
    /**
     * Names for equipment ids 0 to 15, the values stored in ownedEquips. Ids 0 to 7 have a
     * positive weaponAttack entry and are treated as weapons, ids 8 to 15 as armor. equipPrices,
     * equipCaptions, weaponAttack and armorDefense share this index.
     */
    static final String[] equipNames = { "\u7d2b\u5203\u5251", "\u4e03\u661f\u5251 ",
            "\u8d64\u7130\u5251", "\u65a9\u9f99\u5251", "\u5bd2\u51b0\u5251",
            "\u5929\u740a\u5251", "\u5434\u94a9\u5251", "\u5c11\u9633\u5251",
            "\u7d2b\u5203\u7532", "\u4e03\u661f\u7532", "\u8d64\u7130\u7532",
            "\u65a9\u9f99\u7532", "\u5bd2\u51b0\u7532", "\u5929\u740a\u7532",
            "\u5434\u94a9\u7532", "\u5c11\u9633\u7532" };
    /**
     * Buying costs the full entry; selling refunds a quarter with integer division, so a 10000
     * entry sells for 2500 and a 700 entry for 175.
     */
    static final int[] equipPrices = { 200, 300, 400, 500, 700, 1000, 2500, 10000,
            200, 300, 400, 500, 700, 1000, 2500, 10000 };
    /**
     * Shown as the menu title while an equipment row is highlighted, looked up through ownedEquips
     * for owned items and directly by id in the shop.
     */
    static final String[] equipCaptions = { "\u653b\u51fb\u529b19", "\u653b\u51fb\u529b39",
            "\u653b\u51fb\u529b50", "\u653b\u51fb\u529b69", "\u653b\u51fb\u529b80",
            "\u653b\u51fb\u529b99", "\u653b\u51fb\u529b120", "\u653b\u51fb\u529b899",
            "\u9632\u5fa1\u529b15", "\u9632\u5fa1\u529b35", "\u9632\u5fa1\u529b45",
            "\u9632\u5fa1\u529b65", "\u9632\u5fa1\u529b75", "\u9632\u5fa1\u529b99",
            "\u9632\u5fa1\u529b120", "\u9632\u5fa1\u529b899" };
    /**
     * Bonus added to player.attack while the item is the equipped weapon. levelUp takes the bonus
     * out before scaling attack and adds it back afterwards, so only the base part grows.
     */
    static final int[] weaponAttack = { 19, 39, 50, 69, 80, 99, 120, 899, 0, 0, 0,
            0, 0, 0, 0, 0 };
    /**
     * Defense for indices 8 to 15, as their captions show; entries 0 to 7 add none.
     */
    static final int[] armorDefense = { 0, 0, 0, 0, 0, 0, 0, 0, 15, 35, 45, 65,
            75, 99, 120, 899 };
    /**
     * Two entries each: onMenuAction treats index 0 as buy and 1 as sell, for this menu and for
     * equipShopLabels.
     */
    static final String[] itemShopLabels = { "\u8d2d\u4e70\u7269\u54c1", "\u5356\u51fa\u7269\u54c1" };
    static final String[] equipShopLabels = { "\u8d2d\u4e70\u88c5\u5907", "\u5356\u51fa\u88c5\u5907" };
    // Game states
    static byte screenState;
    /**
     * Assigned only in the constructor; its run() loop lasts for the whole application.
     */
    private Thread gameThread;
    /**
     * Target length of one pass of run() in milliseconds: 50 on the title screens, 80 once
     * enterGameWorld runs. Timers such as noticeElapsed and textPageElapsed add this value each
     * tick, so they count nominal time, not measured time.
     */
    public static int frameMillis;
    /**
     * largeFont is set at the start of every paint and is the font measureText and wrapTextLines
     * measure with, so wrapped lines match their drawn width.
     */
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Arrow drawn under dialog text. startGame loads it from the shared archive only while it is
     * null, so it is kept across later games.
     */
    Image dialogArrowImage;
    /**
     * Bottom control panel of the battle screen, loaded in startBattle and dropped again by
     * releaseImages.
     */
    Image battlePanelImage;
    /**
     * Splash picture for state 100. paint replaces it as animCounter passes 8, and loadTitleImages
     * drops it.
     */
    Image splashImage;
    /**
     * Index into introText for the help page opened from the title menu.
     */
    int chapterIndex;
    Image hpBarImage;
    Image mpBarImage;
    Image expBarImage;
    Image enemyLabelImage;
    /**
     * Stored as byte 0 of record 1 in the "ST" settings store.
     */
    static byte difficulty;
    /**
     * 1 means sound on, 0 off; stored as byte 1 of the same settings record and read by the
     * constructor at start-up.
     */
    static byte soundOn = 1;
    Menu helpPage;
    /**
     * Background music player. It is created on demand, and hideNotify drops it, so resuming from
     * the pause screen builds a new one.
     */
    public static MusicPlayer midiPlayer;
    /**
     * Archive of the current level. loadArchive replaces it, and loadScript falls back to
     * resourceLoader for names this archive does not contain.
     */
    static ResourceArchive levelArchive;
    /**
     * Shared archive "/co.pak", opened on the first entry into the game world and kept for later
     * games; it holds the start, end and payment scripts and common images.
     */
    static ResourceArchive resourceLoader;
    // Image Caches
    static byte imageCount;
    /**
     * Capacity of the image cache, used whenever clearImageCache reallocates the two arrays.
     */
    static byte imageCapacity = 7;
    /**
     * imageNames[i] is the resource name whose cut frames are held in imageCache[i].
     */
    static String[] imageNames = new String[imageCapacity];
    static Image[][] imageCache = new Image[imageCapacity][1];
    static int whiteColor = 0xffffff;
    /**
     * Where the item menu was opened from: 19 for battle, 24 for the game menu. keyPressed uses it
     * for the back target and the dialog state, and onMenuAction for the list to return to after
     * an item is used.
     */
    byte lastScreen;
    /**
     * Code of the transition being played, set by startTransition and set to -1 by
     * finishTransition; updateTransition dispatches on it each tick.
     */
    static int transitionMode;
    /**
     * Set by transition 52 and cleared when it ends. While it is set, paintBattle draws the hero
     * plainly instead of shaking it with damage text.
     */
    boolean isBusy;
    /**
     * True during transition 53; paintBattle then draws the hit on the opponent or the healing
     * number with the shaking target.
     */
    boolean isActive;
    /**
     * True during transition 54; from step 6 onward paintBattle slides a living opponent off to
     * the right.
     */
    boolean exiting;
    /**
     * True during transition 55; paintBattle then shakes the hero and shows damageTaken rising
     * above it.
     */
    boolean canRetry;
    /**
     * Set by transition 58 while a spell animation plays. It stops startTransition and
     * finishTransition from resetting transitionStep, lets paintBattle draw the spell, and makes
     * the windup end without starting 53 directly.
     */
    static boolean castingSpell;
    /**
     * Rolled values for one exchange, filled by computeBattleStats; heroDamage and damageTaken are
     * the final amounts applied in finishTransition.
     */
    int heroAttackRoll;
    int heroDefenseRoll;
    int enemyAttackRoll;
    int enemyDefenseRoll;
    int damageTaken;
    int heroDamage;
    /**
     * Skill id, an index into skillFiles, of the spell chosen in the battle skill menu.
     */
    int activeSkillIndex;
    /**
     * Tileset image. Overlay tiles are cut from it in 16-pixel squares, and its width fixes
     * tilesPerRow.
     */
    static Image mapImage;
    /**
     * The hero, sprite kind 0. loadMap puts it back as element 0 of sprites after every clear, and
     * canPlaceSprite relies on index 0 being the hero.
     */
    static Sprite player;
    /**
     * All sprites of the current map, hero first; clearImageCache empties it.
     */
    static Vector sprites = new Vector();
    /**
     * Number of bytes of a cell that isCellOpen checks for a negative value; at 2 it covers both
     * the ground byte and the overlay byte.
     */
    byte moveSpeed = 2;
    /**
     * View scroll in pixels. Both start at 0 and become negative as the view moves right or down;
     * drawing adds them to map positions, and drawOverlayLayer negates them to find the first
     * visible tile.
     */
    int offsetX;
    int offsetY;
    /**
     * Name of the script that was running when the current map was loaded. It is saved with the
     * game, and when a pending message notice ends, a non-null value starts a battle instead of
     * leaving the level.
     */
    String mapScriptName;
    /**
     * eventScripts[i] is the script file run when the hero enters cell eventCells[i], where a cell
     * index is row * mapWidth + column.
     */
    String[] eventScripts;
    int[] eventCells;
    /**
     * Extra offset added by setCellValue when it writes into cellData.
     */
    int dataOffset;
    /**
     * Map size in cells, read as the first two signed bytes of the map data.
     */
    static int mapWidth;
    static int mapHeight;
    /**
     * Cell size in pixels, read as the third and fourth bytes of the map data.
     */
    int tileWidth;
    int tileHeight;
    /**
     * Held-direction flags set by keyPressed and cleared together by keyReleased, hideNotify, the
     * pause screen and loadMap; handleMovementInput reads them every tick.
     */
    boolean upPressed;
    boolean downPressed;
    boolean leftPressed;
    boolean rightPressed;
    /**
     * While set, keyPressed ignores every key. The view scroll, battle start and the flying image
     * set it.
     */
    boolean inputBlocked;
    boolean fireHeld;
    /**
     * Tick counter of the running transition, incremented first in updateTransition. paintBattle
     * also uses it to shake sprites, raise damage numbers and slide the opponent.
     */
    static int transitionStep;
    boolean inTransition;
    /**
     * Kind of the sprite the hero last touched or is fighting; -1 after the hero hits the map edge
     * or a sprite is removed. All battle code finds the opponent through it.
     */
    int targetKind;
    /**
     * Index of the blocking cell found by the last canPlaceSprite call; blockedByCell tells a
     * blocked cell from a sprite collision.
     */
    int blockedCell;
    boolean blockedByCell;
    /**
     * Image drawn over the opponent while a spell plays, loaded by transition 58 and dropped at
     * the end of transition 54.
     */
    static Image spellBanner;
    /**
     * Read cursor into cellData while loadMap decodes the map.
     */
    int readPos;
    /**
     * Tick counter incremented by run() on the splash and by updateGame in play. setCaption resets
     * it, and the stripe screens use it to shift their lines.
     */
    int animCounter;
    int fireHeldTicks;
    static Scene scene = new Scene();
    /**
     * Name last passed to loadArchive; script command 54 copies it into savedArchiveName before
     * running a sub-script.
     */
    String archiveName = null;
    /**
     * Five image slots, all set to null when the game menu closes.
     */
    Image[] cachedImages;
    /**
     * Checked when a notice times out: if set, the game either starts a battle or leaves the
     * level, and then clears it.
     */
    boolean hasMessage;
    /**
     * Cell under the hero's hit-box centre at the last move; an event script runs only when this
     * value changes.
     */
    int currentCell;
    /**
     * Name of the tileset given to the last loadMap; updateGame also passes it to startBattle when
     * a message notice ends.
     */
    String tilesetName;
    /**
     * Cells added by script command 82. While the hero moves from one marked cell to another,
     * their scripts do not run again. markedCells holds 10 entries and markedCount says how many
     * are valid.
     */
    byte markedCount;
    boolean onMarkedCell;
    int[] markedCells = new int[10];
    /**
     * Archive name written into the save; loadGame queues a command that reloads it.
     */
    String savedArchiveName;
    /**
     * Name of the archive currently loaded. A single space means none, so the next loadArchive
     * call always reloads.
     */
    String loadedArchiveName = new String(" ");
    /**
     * Equipped weapon and armor as positions in ownedEquips, not equipment ids; -1 means nothing
     * is equipped in that place.
     */
    int equippedWeaponSlot = -1;
    int armorSlot = -1;
    /**
     * Last kind handed out by addSpriteAt, which increments it first. loadMap resets it to 0, the
     * hero's kind, so the sprites of a map get 1, 2, 3 and so on.
     */
    int lastSpriteKind;
    /**
     * Selected tab of the game menu; reset to 0 when the menu closes or the game returns to the
     * title.
     */
    byte gameMenuTab;
    /**
     * Set by loadGame and cleared by restoreMapState. In between, the saved* fields hold the
     * loaded position, and addSpriteAt moves new sprites off it.
     */
    boolean hasSave;
    int savedOffsetX;
    int savedOffsetY;
    int savedPosX;
    int savedPosY;
    int savedScreenX;
    int savedScreenY;
    byte savedFacing;
    /**
     * Shared source for battle rolls, sprite turning, retreat chances, spawn spreads and random
     * script values.
     */
    Random random = new Random();
    /**
     * Bag contents as item ids in decimal strings, at most 30 entries; the same id can appear many
     * times, one entry per item.
     */
    static Vector bagItems = new Vector();
    /**
     * Learned skill ids in learning order, 20 slots with -1 for empty ones; skillCount says how
     * many are valid.
     */
    static byte[] learnedSkills;
    /**
     * Owned equipment ids in 30 slots; equipCount says how many are valid, and the weapon and
     * armor slots point into this array.
     */
    static byte[] ownedEquips;
    byte skillCount;
    byte equipCount;
    /**
     * Base for the level threshold; expToNextLevel returns 110 % of it, with integer division, for
     * levels above 1.
     */
    int nextLevelExp;
    int gold;
    /**
     * How many catalog entries the equipment shop lists, counted from the start of equipNames; set
     * by openShop.
     */
    int shopEquipCount;
    Menu gameMenu;
    Menu statusPanel;
    Menu itemMenu;
    Menu systemMenu;
    Menu textPageMenu;
    Menu noticeMenu;
    Menu battleMenu;
    Menu buyItemMenu;
    Menu sellItemMenu;
    Menu itemShopMenu;
    Menu equipShopMenu;
    /**
     * Shared yes/no dialog. Its title string is the only record of what is being confirmed:
     * onMenuAction compares it to pick the action, and paint compares it to pick the panel drawn
     * behind the dialog.
     */
    Menu dialog;
    Menu skillMenu;
    Menu equipMenu;
    Menu battleSkillMenu;
    Menu buyEquipMenu;
    Menu sellEquipMenu;
    Menu buyScrollMenu;
    /**
     * Wrapped lines of the dialog page in state 12; two are drawn, starting at pageIndex.
     */
    static String[] bodyLines;
    /**
     * Name shown on the dialog page. A name matching a sprite also makes that sprite's first frame
     * the small portrait.
     */
    String speakerName;
    /**
     * Value 1 moves the dialog box to boxY -70 instead of the lower screen.
     */
    int labelX;
    /**
     * Vertical bounce of the dialog arrow, cycling through 0 to 4 in state 12.
     */
    int arrowOffset;
    /**
     * Text-page timing: in state 14 textPageElapsed gains frameMillis each tick until it reaches
     * textPageDuration.
     */
    int textPageDuration;
    int textPageElapsed;
    /**
     * Notice timing, counted the same way on every screen while noticeShowing is set.
     */
    int noticeDuration;
    int noticeElapsed;
    boolean noticeShowing;
    /**
     * First line of bodyLines shown on the dialog page.
     */
    int pageIndex = 0;
    /**
     * Script to run after winning the battle; startBattle stores it and transition 57 runs and
     * clears it.
     */
    String pendingBattleScript;
    /**
     * Whether the text page blacks out the screen behind its text.
     */
    boolean textPageDark;
    /**
     * Scripted walk: direction, steps done, last step index, and the walking sprite's kind (0 for
     * the hero, -1 when nobody walks).
     */
    int walkDirection;
    int walkStep;
    int walkSteps;
    int walkerKind;
    /**
     * Wrapped lines of the current text page and notice.
     */
    static String[] textPageLines;
    static String[] noticeLines;
    /**
     * Pixels left to scroll on each axis and the pixels moved per tick during transition 50.
     */
    int scrollRemainingX;
    int scrollRemainingY;
    int scrollStep;
    /**
     * Caption drawn in the top-left corner on most screens; null hides it.
     */
    String captionText;
    /**
     * Image drawn at flyX, flyY for flyFrames paints, set up by script command 92.
     */
    Image flyImage;
    int flyX;
    int flyY;
    int flyFrames;
    int flyElapsed;
    /**
     * Border pieces cut from "/r.i" in 8-pixel squares; drawPanel uses pieces 0 to 8, apart from
     * 4, as a 3 x 3 frame of corners and edges.
     */
    static Image[] panelFrames;
    /**
     * Counter advanced while screenState is 13 and reset by restoreMapState; state 20 uses it as
     * the clip width of its stripes, in whole screens.
     */
    int fadeStep;
    Image buyIcon;
    Image skillIcon;
    Image attackIcon;
    Image fleeIcon;
    Image itemIcon;
    Menu battleShopMenu;
    /**
     * Background image path for battles on this map, taken from the third argument of the map
     * command.
     */
    String battleBackgroundPath;
    Image battleBackground;
    Image sayBackground;
    Image portraitImage;
    Image creditsImage;
    /**
     * Credits text drawn in state 99; creditsTimer counts ticks there and raises it.
     */
    String[] creditsLines;
    int creditsTimer;
    int creditsY;
    /**
     * Quest log in 30 slots. Empty slots hold "" because saveGame writes every slot with writeUTF,
     * which cannot take null. Script command 95 fills or clears them.
     */
    public String[] questNotes;
    /**
     * Non-empty quest notes in slot order, rebuilt each time the quest tab opens.
     */
    public String[] questParagraphs;
    public int questSlot;
    /**
     * Quest display state: lines per note, all lines in order, the first visible line, the first
     * line of the selected note, and the panel itself.
     */
    String[][] questParagraphLines;
    String[] questLines;
    int questScroll = 0;
    int questSelectedRow = 0;
    Menu questPanel;
    byte questReturnScreen;
    /**
     * Target of the current spell: -1 outside a spell, 0 heals the hero in transition 53, any
     * other value damages the opponent.
     */
    int spellTarget = -1;
    /**
     * Multiplier on experience from battles; payment variant 3 raises it to 2.
     */
    public int difficulty2 = 1;
    /**
     * Multiplier on money dropped in battles; payment variant 3 raises it to 2.
     */
    public int itemMultiplier = 1;
    /**
     * While 0, choosing a battle skill shows the skill-book offer instead of casting; payment
     * variant 5 sets it to 2.
     */
    public int score = 0;
    /**
     * kills and deaths stay 0 until payment variants 6 and 4 set them to 2. While they are 0,
     * paint opens the level or box offer whenever npcA or npcB holds 1.
     */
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
    /**
     * Purchase screen to come back to after a coin offer or a finished purchase: 21 item shop, 27
     * battle shop, 34 equipment shop, -1 none.
     */
    byte pendingAction = -1;
    /**
     * Set to 19 while a battle skill choice is pending, so the offer, its cancel and the following
     * text page all return to the battle skill menu (state 32).
     */
    byte pendingSkill = -1;
    /**
     * Index of the next script line runScriptStep runs. Commands that jump leave it one line
     * before where execution should go on, because runScriptStep adds one after each command.
     */
    private static int scriptLine = 0;
    /**
     * Lines of the running script, trimmed and non-empty.
     */
    private static Vector scriptLines;
    /**
     * Script variables as NamedInt entries. initVariables fixes the order of the first names, and
     * the save stores only the values in list order, so that order must not change.
     */
    public static Vector scriptVariables;
    /**
     * Script state: 3 runs one line per tick, 4 waits for a page, walk, scroll or load to finish,
     * and 5 is idle and gives the hero control.
     */
    public static int scriptState = 0;
    /**
     * Name of the script loadScript started last; loadMap copies it into mapScriptName.
     */
    public static String scriptName;
    /**
     * Pixels equal to this ARGB value become fully transparent in splitImageFrames; it is opaque
     * white, the colour the scratch image is cleared to.
     */
    public static int transparentColor = 0xffffffff;
    /**
     * When set, keyPressed turns negative key codes positive, and the dialog box is drawn higher
     * on the screen.
     */
    public static boolean invertKeys = false;
    /**
     * Payment sender used by script command 98; a result of 0 counts as success.
     */
    SmsPayment saveManager;
    Animation titleAnimation;
    Animation titleMenuAnimation;
    /**
     * Raw map bytes. Cell c's two bytes sit at 4 + 2 * c after the four header bytes; isCellOpen
     * and setCellValue read and write there, while groundLayer and overlayLayer keep
     * absolute-value copies for drawing.
     */
    byte[] cellData;
    /**
     * Tile numbers indexed [column][row]; a 0 in overlayLayer draws nothing.
     */
    byte[][] groundLayer;
    byte[][] overlayLayer;
    TileMap tileMap;
    /**
     * Tiles per row of mapImage, for turning a tile number into a source position.
     */
    int tilesPerRow = 0;
    /**
     * Spell data files indexed by skill id; learnedSkills stores indexes into this array.
     */
    String[] skillFiles = { "/m01.r", "/m02.r", "/m03.r", "/m04.r",
            "/m05.r", "/m06.r", "/m07.r", "/m08.r" };
    SpellData currentSpell;
    static final Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * The script variables named "bx32" and "bx33", bound in enterGameWorld. paint reads their
     * values and the offer dialogs write the same entries back through scriptVariables.
     */
    NamedInt npcA;
    NamedInt npcB;
    /**
     * Hides counted since the last resume; only the first records pausedScreen.
     */
    int hideCount = 0;
    /**
     * When false, hideNotify does nothing. It is cleared before each payment script and set again
     * when the next text page ends.
     */
    boolean pauseOnHide = true;
    /**
     * While set, the title menu animation stops on its last frame and title choices wait for that
     * frame.
     */
    private boolean isLocked;
    /**
     * Highlighted title row, 0 to 4, wrapping in both directions.
     */
    private byte titleSelection;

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
        String[] skillHints = { "\u653b:50 \u6cd5:-20",
                "\u653b:100 \u6cd5:-30", "\u653b:180 \u6cd5:-60",
                "\u653b:280 \u6cd5:-100", "\u653b:400 \u6cd5:-150",
                "\u653b:600 \u6cd5:-250", "\u653b:1000 \u6cd5:-400",
                "\u653b:2000 \u6cd5:-600" };
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Fixes the logical screen at 240 x 320, starts the loop thread, reads or creates the settings
     * record, starts the music when the stored flag says so, and finally enters the splash state.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        iApp.screenWidth = 240;
        iApp.screenHeight = 320;
        saveManager = new SmsPayment();
        questNotes = new String[30];
        for (int i = 0; i < questNotes.length; i++) {
            questNotes[i] = "";
        }
        loadIntroText();
        loadHelpText();
        frameMillis = 50;
        // The thread starts while screenState is still 0, which run() has no case for, so it only
        // paces empty frames until resetScreenState sets 100 at the end of the constructor.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        RecordStore2 rs;
        byte[] arr;
        // Settings record: difficulty and sound flag
        (rs = new RecordStore2()).open("ST");
        // An existing record 1 holds difficulty in byte 0 and the sound flag in byte 1.
        if (rs.getRecordCount() > 0) {
            arr = rs.getRecord(1);
            difficulty = arr[0];
            soundOn = arr[1];
        }
        else {
            difficulty = 0;
            soundOn = 1;
            // First run writes difficulty 0 and the sound on, the entry saveRecord later overwrites
            // as record 1.
            arr = new byte[2];
            arr[1] = 1;
            arr[0] = 0;
            rs.addRecord(arr);
        }
        rs.close();
        // The music starts only when the stored flag has the sound on.
        setSoundEnabled(soundOn == 1);
        resetScreenState();
    }

    /**
     * Records the flag in soundOn and starts or stops the music, creating the player the first
     * time sound is turned on.
     */
    private static void setSoundEnabled(boolean enable) {
        if (enable) {
            soundOn = 1;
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

    /**
     * Overwrites record 1 of "ST" with difficulty and the sound flag, relying on the constructor
     * having created that record; any failure is ignored.
     */
    private static void saveRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("ST", true);
            byte[] arr = new byte[2];
            arr[0] = difficulty;
            arr[1] = soundOn;
            rs.setRecord(1, arr, 0, 2);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void commandAction(Command c, Displayable d) {
    }

    /**
     * 100 is the splash screen, which run() advances until the title loads.
     */
    private static void resetScreenState() {
        screenState = 100;
    }

    /**
     * Builds the two title animations and the panel border pieces, then enters the title state
     * 101. Both animations start on action 0, which run() plays before the menu animation moves.
     */
    private void loadTitleImages() {
        splashImage = null;
        titleAnimation = new Animation("/main.asp", "/main.png");
        titleAnimation.setAction(0);
        titleMenuAnimation = new Animation("/mainb.asp", "/mainb.png");
        titleMenuAnimation.setAction(0);
        try {
            // drawPanel needs these pieces; if the image fails to load, panelFrames keeps whatever
            // it held before.
            panelFrames = splitImageFrames(Image.createImage("/r.i"), -1,
                    8, 8);
        } catch (IOException e) {
        }
        titleSelection = 0;
        screenState = 101;
    }

    /**
     * Starts a session from the title or the system menu. Counters and multipliers return to their
     * defaults and initVariables builds fresh variables, which must exist before npcA and npcB are
     * bound to them. With a save, startGame(true) loads it; otherwise "/main.s" runs in state 99,
     * the credits screen, which restarts through startGame(false) when its timer ends.
     */
    private void enterGameWorld() {
        frameMillis = 80;
        scene.attach(this);
        setCaption("");
        score = 0;
        difficulty2 = 1;
        itemMultiplier = 1;
        kills = 0;
        deaths = 0;
        titleAnimation = null;
        titleMenuAnimation = null;
        if (resourceLoader == null) {
            resourceLoader = new ResourceArchive("/co.pak");
        }
        initVariables();
        System.gc();
        npcA = (NamedInt) scriptVariables.elementAt(indexOfVariable("bx32"));
        npcB = (NamedInt) scriptVariables.elementAt(indexOfVariable("bx33"));
        // -1 matches no case in run() or updateGame's range, so the loop stays idle while the game
        // is set up.
        screenState = -1;
        if (hasSave) {
            startGame(hasSave);
            System.gc();
            return;
        }
        loadScript(resourceLoader, "/main.s");
        setScriptState(3);
        screenState = 99;
    }

    /**
     * Never returns. Each pass handles one frame and then yields until frameMillis has passed
     * since the pass began.
     */
    public final void run() {
        while (true) {
            long millis;
            millis = System.currentTimeMillis();
            // States below 10 and from 100 up are the title side, handled here; 10 to 99 are the
            // game, handled by updateGame. -1 falls here and matches no case.
            if ((screenState < 10) || (screenState >= 100)) {
                switch (screenState) {
                case 100:
                    // Splash: paint shows one image while animCounter is below 8 and another below
                    // 16; once the counter passes 16, after 17 ticks or about 0.85 s at 50 ms, the
                    // title loads.
                    if (animCounter > 16)
                        loadTitleImages();
                    animCounter++;
                    repaint();
                    break;
                case 101:
                    if (titleAnimation != null) {
                        // titleAnimation plays action 0 once to its last frame, then moves to
                        // action 1 and keeps advancing there.
                        if (titleAnimation.getAction() == 0 && titleAnimation.getFrame() >= titleAnimation.getFrameCount() - 1) {
                            titleAnimation.setAction(1);
                        } else {
                            titleAnimation.nextFrame();
                        }
                    }
                    // titleMenuAnimation waits until titleAnimation has left action 0. While
                    // isLocked it stops on its own last frame.
                    if (titleMenuAnimation != null && titleAnimation.getAction() != 0
                            && (!this.isLocked || titleMenuAnimation.getFrame() < titleMenuAnimation.getFrameCount() - 1)) {
                        titleMenuAnimation.nextFrame();
                    }
                    repaint();
                    break;
                case 102:
                    helpPage.tickScroll();
                    repaint();
                    break;
                case 103:
                    repaint();
                    break;
                }
            } else {
                updateGame();
            }
            // Paces frames by yielding until frameMillis milliseconds have passed since the frame
            // began: 50 ms (about 20 frames a second) on the title, 80 ms (12.5 a second) in the
            // game world. A frame that runs longer starts the next one at once.
            while (System.currentTimeMillis() - millis < frameMillis)
                Thread.yield();
        }
    }

    /**
     * Adds up per-character widths in largeFont, the same way wrapTextLines measures.
     */
    public static int measureText(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += largeFont.charWidth(text.charAt(i));
        }
        return width;
    }

    /**
     * Anchor 20 is TOP | LEFT, so x and y are the image's top-left corner; a null image is
     * skipped.
     */
    public static void drawImageIfPresent(Graphics g, Image img, int x, int y) {
        if (img != null) {
            g.drawImage(img, x, y, 20);
        }
    }

    /**
     * The four offset copies in outlineColor, one pixel left, right, up and down, leave a
     * one-pixel outline around the final text drawn in textColor.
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

    /**
     * Cuts a sprite sheet into (width / fw) * (height / fh) frames in row-major order and makes
     * pixels equal to transparentColor transparent. A null image gives null.
     */
    private static Image[] splitImageFrames(Image img, int frameStride,
            int fw, int fh) {
        if (img == null) {
            return null;
        }
        int colCount = img.getWidth() / fw;
        int rowCount = img.getHeight() / fh;
        int frameCount = colCount * rowCount;
        Image[] frames = new Image[frameCount];
        int[] rgb = new int[fw * fh];
        Image scratch = Image.createImage(fw, fh);
        int frameIdx = 0;
        // The sheet is drawn at a growing negative offset to reach each frame
        int srcIndex = 0;
        while (frameIdx < frameCount) {
            // srcIndex falls by fw each frame, so the remainder walks x through 0, -fw, -2fw and
            // the quotient steps the row. For a 24 x 16 sheet with 8-pixel frames the offsets are
            // (0,0), (-8,0), (-16,0), (0,-8), (-8,-8), (-16,-8).
            int srcX = srcIndex % img.getWidth();
            int srcY = srcIndex / img.getWidth() * fh;
            Graphics sg = scratch.getGraphics();
            // Clearing to white before each draw makes empty sheet pixels come out white, and they
            // then match transparentColor below.
            sg.setColor(0xffffff);
            sg.fillRect(0, 0, scratch.getWidth(), scratch.getHeight());
            sg.drawImage(img, srcX, srcY, 0);
            scratch.getRGB(rgb, 0, fw, 0, 0, fw, fh);
            for (int i = 0; i < rgb.length; i++) {
                if (rgb[i] == transparentColor) {
                    rgb[i] = 0;
                }
            }
            // Alpha processing is on, so the pixels set to 0 above are fully transparent in the
            // frame.
            frames[frameIdx] = Image.createRGBImage(rgb, fw, fh, true);
            frameIdx++;
            srcIndex -= fw;
        }
        return frames;
    }

    /**
     * Breaks text into lines about maxW wide in largeFont and also at each '\n', which is dropped.
     * The first character is not measured, and the character that crosses the limit starts the
     * next line with its width not counted. Example: "ab\ncd" gives "ab" and "cd"; an empty string
     * gives no lines and a one-character string one line.
     */
    private static String[] wrapTextLines(String txt, int maxW) {
        int wi = 0;
        int lastBreak = 0;
        int i = 0;
        int w = 0;
        Vector ln = new Vector(90);

        while (++i < txt.length()) {
            w += largeFont.charWidth(txt.charAt(i));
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

        // wi is the start of the last line; it is 0 when nothing broke, so the whole text becomes
        // a single line.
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

    /**
     * Prepares a fresh hero, tile map and shop menus, draws the stripe screen, then either runs
     * "/start.s" for a new game or loads the save. resetProgress runs before resetInventory; only
     * resetInventory also resets skills, equipment and the view.
     */
    private void startGame(boolean resume) {
        creditsImage = null;
        creditsLines = null;
        creditsTimer = 0;
        tileMap = new TileMap(16, 16);
        player = new Sprite("/rl.r", 0);
        player.state = 1;
        resetProgress();
        // The dialog arrow is loaded once and kept across later games.
        if (dialogArrowImage == null) {
            dialogArrowImage = resourceLoader.getImage("/ad.i");
        }
        cachedImages = new Image[5];
        // The shared yes/no dialog and the shop menus are rebuilt for every game, so no selection
        // carries over from a previous one.
        this.dialog = new Menu(" ", yesNoLabels, 60, 30, 2, 1, iApp.screenWidth - 120);
        Menu.setOwner(this);
        buyItemMenu = new Menu(" ", itemPriceLabels, 16, 30, 5, 1, iApp.screenWidth - 32);
        this.buyScrollMenu = new Menu(" ", offerTitles, 10, 30, 3, 1,
                iApp.screenWidth - 32);
        Menu.setOwner(this);
        textPageDuration = 800;
        resetInventory();
        // State 13 is the stripe screen; repaintNow draws it synchronously before the start script
        // or the save is read.
        screenState = 13;
        repaintNow();
        if (!resume) {
            loadScript(resourceLoader, "/start.s");
            setScriptState(3);
            equippedWeaponSlot = -1;
            armorSlot = -1;
            return;
        }
        loadGame();
    }


    /**
     * Field order and widths here must match loadGame exactly, since the record has no tags. The
     * number of questNotes entries is not stored, so both sides rely on the current
     * questNotes.length.
     */
    private void saveGame() {
        // Only a save from the system menu (state 18) shows the confirmation page, which also
        // moves the game to state 14; saves from scripts and payments show their own pages.
        if (screenState == 18) {
            showTextPage("游戏已保存", 800);
        }

        resetKeys();

        // The old store is deleted before the new record is written, and loadGame reads only
        // record 1 of it.
        RecordStore2.delete("S1");

        RecordStore2 store = new RecordStore2();

        try {

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeShort(scriptVariables.size());
            for (int n = 0; n < scriptVariables.size(); n++) {
                out.writeInt(((NamedInt) scriptVariables.elementAt(n)).value);
            }

            for (int n = 0; n < questNotes.length; n++) {
                out.writeUTF(questNotes[n]);
            }

            out.writeInt(deaths);
            out.writeInt(kills);
            out.writeInt(difficulty2);
            out.writeInt(itemMultiplier);
            out.writeInt(score);
            // writeShort keeps 16 signed bits, enough for offsets, level and pixel positions
            // inside a map.
            out.writeShort(offsetX);
            out.writeShort(offsetY);
            out.writeShort(player.level);
            out.writeInt(player.exp);
            out.writeInt(player.money);
            out.writeInt(nextLevelExp);
            out.writeInt(player.hp);
            out.writeInt(player.maxHp);
            out.writeInt(player.mp);
            out.writeInt(player.maxMp);
            out.writeInt(player.attack);
            out.writeInt(player.defense);
            out.writeShort(player.posX);
            out.writeShort(player.posY);
            out.writeShort(player.screenX);
            out.writeShort(player.screenY);
            out.writeByte(player.facing);
            out.writeInt(gold);
            out.writeByte(skillCount);
            out.writeByte(equipCount);
            out.writeInt(equippedWeaponSlot);
            out.writeInt(armorSlot);

            // Each bag entry is written as one byte holding its item id; ids run from 0 to 12, so
            // they fit.
            out.writeShort(bagItems.size());
            for (int n = 0; n < bagItems.size(); n++) {
                out.writeByte(parseIntValue((String) bagItems.elementAt(n)));
            }

            for (int n = 0; n < skillCount; n++) {
                out.writeByte(learnedSkills[n]);
            }

            for (int n = 0; n < equipCount; n++) {
                out.writeByte(ownedEquips[n]);
            }

            // Names are written as a length byte plus raw getBytes output. loadGame reads the
            // length as a signed byte, so each name must stay under 128 bytes.
            out.writeByte(savedArchiveName.length());
            out.write(savedArchiveName.getBytes());
            out.writeByte(mapScriptName.length());
            out.write(mapScriptName.getBytes());

            store.open("S1");

            store.addRecord(bytes.toByteArray());
            store.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

    }

    /**
     * Drops every cached image and also removes all sprites, so loadMap adds the hero back after
     * calling it.
     */
    private static void clearImageCache() {
        sprites.removeAllElements();

        imageNames = null;
        imageCache = null;

        System.gc();

        imageNames = new String[imageCapacity];
        imageCache = new Image[imageCapacity][1];

        imageCount = 0;
    }

    /**
     * Images are cached by name. Between clears, at most imageCapacity distinct names may be
     * loaded. Callers share the returned array.
     */
    public static Image[] loadImages(ResourceArchive file, String name, int cols, int rows, int frames) {
        int index = -1;

        // Linear search for an exact name among the filled slots.
        for (int n = 0; n < imageCount; n++) {
            if (name.compareTo(imageNames[n]) == 0) {
                index = n;
                break;
            }
        }

        if (index == -1) {
            imageNames[imageCount] = name;
            // The three numbers reach splitImageFrames as its frameStride, fw and fh, in that
            // order.
            imageCache[imageCount] = splitImageFrames(file.getImage(name), cols, rows, frames);
            imageCount++;
            return imageCache[imageCount - 1];
        }

        return imageCache[index];
    }

    /**
     * Reads "S1", or "S1bak" when "S1" is empty. With neither, a notice appears and the system
     * menu regains focus. Otherwise every field is read in saveGame's order, and two script lines
     * are queued to reload the archive and the map script; the saved position is put back by
     * restoreMapState when a script issues command 73.
     */
    private void loadGame() {
        RecordStore2 store;

        (store = new RecordStore2()).open("S1");

        if (store.getRecordCount() <= 0) {
            store.close();
            store.open("S1bak");

            if (store.getRecordCount() <= 0) {
                showNotice("游戏没有任何存档数据！", 1000, (byte) 0);
                this.systemMenu.focus();
                setScriptState(3);
                store.close();
                return;
            }

            resetInventory();
            loadedArchiveName = " ";
            setCaption("");
            resetKeys();

        } else {
            resetInventory();
            loadedArchiveName = " ";
            setCaption("");
            resetKeys();

        }

        try {
            byte[] data = store.getRecord(1);

            ByteArrayInputStream bytes = new ByteArrayInputStream(data);

            DataInputStream in;
            // Values are written into existing NamedInt entries, so the stored count must not
            // exceed scriptVariables.size().
            short recordCount = (in = new DataInputStream(bytes)).readShort();
            for (int n = 0; n < recordCount; n++) {
                ((NamedInt) scriptVariables.elementAt(n)).value = in.readInt();
            }

            for (int n = 0; n < questNotes.length; n++) {
                questNotes[n] = in.readUTF();
            }

            this.deaths = in.readInt();
            this.kills = in.readInt();
            this.difficulty2 = in.readInt();
            this.itemMultiplier = in.readInt();
            this.score = in.readInt();
            offsetX = in.readShort();
            offsetY = in.readShort();
            player.level = in.readShort();
            player.exp = in.readInt();
            player.money = in.readInt();
            nextLevelExp = in.readInt();
            player.hp = in.readInt();
            player.maxHp = in.readInt();
            player.mp = in.readInt();
            player.maxMp = in.readInt();
            player.attack = in.readInt();
            player.defense = in.readInt();
            player.posX = in.readShort();
            player.posY = in.readShort();
            player.screenX = in.readShort();
            player.screenY = in.readShort();
            player.facing = in.readByte();
            gold = in.readInt();
            skillCount = in.readByte();
            equipCount = in.readByte();
            equippedWeaponSlot = in.readInt();
            armorSlot = in.readInt();

            // Count of bag entries; each is read as one byte and stored back as a decimal string.
            short flagCount = in.readShort();
            bagItems.removeAllElements();

            for (int n = 0; n < flagCount; n++) {
                bagItems.addElement(intToString(in.readByte()));
            }

            for (int n = 0; n < skillCount; n++) {
                learnedSkills[n] = in.readByte();
            }

            for (int n = 0; n < equipCount; n++) {
                ownedEquips[n] = in.readByte();
            }

            // Length byte, then that many raw bytes, mirroring saveGame.
            byte[] nameBytes = new byte[in.readByte()];
            in.read(nameBytes);
            savedArchiveName = new String(nameBytes);

            byte[] scriptBytes = new byte[in.readByte()];
            in.read(scriptBytes);
            String loadedScript = new String(scriptBytes);

            // Position and view are copied with hasSave set before the map and script
            // lines are queued.
            savedOffsetX = offsetX;
            savedOffsetY = offsetY;
            savedPosX = player.posX;
            savedPosY = player.posY;
            savedScreenX = player.screenX;
            savedScreenY = player.screenY;
            savedFacing = player.facing;
            hasSave = true;
            scriptLine = 0;

            // 'M' is command 77, which loads the saved archive, and '6' is command 54, which runs
            // the saved map script as a sub-script; setScriptState(3) at the end lets them run on
            // the next ticks.
            addScriptLine("M" + savedArchiveName);
            addScriptLine("6" + loadedScript);

            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        store.close();

        System.gc();
        setScriptState(3);
    }

    private static int parseIntValue(String s) {
        return parseInt(s);
    }

    private static String intToString(int value) {
        return String.valueOf(value);
    }

    private void resetProgress() {
        this.nextLevelExp = player.exp * 4;
        this.nextLevelExp = 100;

        bagItems.removeAllElements();
    }

    /**
     * Level 99 and above returns 9999999, so the level-up check never passes; level 1 needs 100.
     * Higher levels need 110 % of nextLevelExp: on reaching level 2 nextLevelExp becomes 110 and
     * the threshold 121, on reaching level 3 they become 121 and 133.
     */
    private int expToNextLevel() {
        if (player.level >= 99) {
            return 9999999;
        }

        if (player.level == 1) {
            return 100;
        }

        return this.nextLevelExp * 110 / 100;
    }

    /**
     * Raises the level by one, up to 99, and grows the stats. maxHp grows by 10 % and maxMp by a
     * factor of 110/101 (100 becomes 108), each capped at 9999, and hp and mp are refilled to the
     * new maximums.
     */
    private void levelUp() {
        if (player.level >= 99) {
            return;
        }

        player.level++;
        this.nextLevelExp = expToNextLevel();

        int growth;
        // growth uses the new level and falls as it rises; a result of 100 or less becomes 103. At
        // level 10 it is 132 - 10 - 1 = 121, at level 29 it is 101, and from level 30 it is 103.
        if ((growth = 132 - player.level - player.level / 10) <= 100) {
            growth = 103;
        }

        player.maxHp = player.maxHp * 110 / 100;

        if (player.maxHp >= 9999) {
            player.maxHp = 9999;
        }

        player.hp = player.maxHp;
        player.maxMp = player.maxMp * 110 / 101;

        if (player.maxMp >= 9999) {
            player.maxMp = 9999;
        }

        player.mp = player.maxMp;
        // Only the base part, without the equipped item's bonus, is scaled. Example: attack 50
        // with a 19 weapon at growth 121 gives 31 * 121 / 101 = 37, plus 19 makes 56.
        player.attack = (player.attack - getWeaponAttack()) * growth / 101 + getWeaponAttack();
        player.defense = (player.defense - getArmorDefense()) * growth / 102 + getArmorDefense();
    }

    /**
     * Switches levelArchive to the named archive unless that name is already loaded, freeing the
     * tileset, the image cache and the sprites first. It sets scriptState 3 so the script that
     * asked for the load continues, and it returns true in every case.
     */
    private boolean loadArchive(String name) {
        this.archiveName = name;

        if (loadedArchiveName.compareTo(name) == 0) {
            return true;
        }

        releaseTileImage();

        clearImageCache();

        levelArchive = null;
        System.gc();

        loadedArchiveName = name;

        levelArchive = new ResourceArchive(name);

        setScriptState(3);

        return true;
    }

    /**
     * Clears view offsets and the bag and allocates empty skill (20 slots, all -1) and equipment
     * (30 slots) lists with zero counts.
     */
    private void resetInventory() {
        offsetY = 0;
        offsetX = 0;

        learnedSkills = new byte[20];
        ownedEquips = new byte[30];

        skillCount = 0;
        equipCount = 0;

        for (int n = 0; n < learnedSkills.length; n++) {
            learnedSkills[n] = -1;
        }

        bagItems.removeAllElements();
    }

    /**
     * Returns the next map byte, signed, and advances readPos.
     */
    private byte readMapByte() {
        byte value = this.cellData[this.readPos];
        this.readPos++;
        return value;
    }

    /**
     * Resets the view and held keys, clears sprites and images, re-adds the hero, then decodes the
     * map from levelArchive and loads its tileset. scriptState is 4 during the load and 3 at the
     * end, so the calling script resumes on the next tick.
     */
    private boolean loadMap(String levelId, String levelName) {
        setScriptState(4);

        this.rightPressed = false;
        this.leftPressed = false;
        this.downPressed = false;
        this.upPressed = false;
        this.fireHeld = false;
        offsetY = 0;
        offsetX = 0;
        this.mapScriptName = scriptName;
        this.eventScripts = null;

        this.cellData = null;

        clearImageCache();

        System.gc();
        this.markedCount = 0;
        this.lastSpriteKind = 0;

        // The hero must be element 0 of sprites: canPlaceSprite treats index 0 as the hero when
        // another sprite bumps into it, and updateGame starts its wandering loop at 1.
        sprites.addElement(player);
        player.reset();

        this.readPos = 0;

        this.cellData = levelArchive.getBytes(levelId);

        // Layout: width, height, tile width and tile height, each one signed byte. Then, column by
        // column within each row, a pair of bytes (groundLayer, overlayLayer). Then an event count,
        // and for each event a big-endian two-byte id, a length byte and the script bytes.
        mapWidth = readMapByte();
        mapHeight = readMapByte();

        this.tileWidth = readMapByte();
        this.tileHeight = readMapByte();

        this.groundLayer = new byte[mapWidth][mapHeight];
        this.overlayLayer = new byte[mapWidth][mapHeight];
        // Rows are outer and columns inner, so cell (i, j) sits at index j * mapWidth + i, the
        // numbering cellIndexAt, the event ids and isCellOpen all use.
        for (int j = 0; j < mapHeight; j++) {
            for (int i = 0; i < mapWidth; i++) {
                // The layers keep absolute values for drawing; the raw signed bytes stay in
                // cellData, where isCellOpen treats a negative byte as blocked.
                this.groundLayer[i][j] = (byte) Math.abs(this.cellData[this.readPos]);
                this.readPos++;

                this.overlayLayer[i][j] = (byte) Math.abs(this.cellData[this.readPos]);
                this.readPos++;
            }
        }

        byte slen = readMapByte();
        this.eventScripts = new String[slen];
        this.eventCells = new int[slen];

        int t = 0;
        for (int i = 0; i < slen; i++) {
            // The two-byte id is a cell index in the same numbering. The script name is decoded
            // from the raw bytes with the platform's default encoding.
            int tt = (readMapByte() << 8) | (readMapByte() & 0xFF);

            byte len = readMapByte();

            this.eventCells[t] = tt;
            String script = new String(this.cellData, this.readPos, len);
            this.readPos += len;
            this.eventScripts[t] = script;

            t++;
        }

        this.tilesetName = levelName;

        loadTileImage(levelName);

        // tilesPerRow needs the tileset; if neither the archive nor the application resources hold
        // it, mapImage is null and this line throws.
        this.tilesPerRow = mapImage.getWidth() / this.tileWidth;
        setScriptState(3);

        return true;
    }

    private static void releaseTileImage() {
        mapImage = null;
        System.gc();
    }

    private void loadTileImage(String levelName) {
        releaseTileImage();

        // The archive is tried first, then an application resource of that name. If both fail,
        // mapImage stays null.
        if (levelArchive.indexOf(levelName) >= 0) {
            mapImage = levelArchive.getImage(levelName);
            return;
        }

        try {
            mapImage = Image.createImage(levelName);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns the first event on cell id whose script is still set; clearCellName nulls a script,
     * so that cell stops firing. -1 when there is none.
     */
    private int findEventIndex(int id) {
        for (int n = 0; n < this.eventCells.length; n++) {
            if (id == this.eventCells[n] && this.eventScripts[n] != null) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Returns true only for key codes KEY_NUM5, -5 and 20.
     */
    public static boolean isFireKey(int keyCode) {
        if (keyCode != KEY_NUM5 && keyCode != -5 && keyCode != 20) {
            return false;
        }

        return true;
    }

	/**
	 * Every key press is dispatched on screenState, and each branch sets the next state itself.
	 * When invertKeys is set, negative key codes are turned into their absolute values first;
	 * while inputBlocked is set, every key is ignored.
	 */
	public final void keyPressed(int key) {
		if (invertKeys)
			key = Math.abs(key);
		if (inputBlocked)
			return;
		switch (screenState) {
		case 11:
			switch (key) {
			case -7:
			case 21:
				// Opens the game menu on tab 0 in state 16; the same key closes it again there.
				gameMenu = new Menu(null, gameMenuTabs, 180, 92, gameMenuTabs.length, 1, iApp.screenWidth - 195);
				gameMenuTab = 0;
				gameMenu.selected = gameMenuTab;
				gameMenu.focus();
				screenState = 16;
				break;
			case -6:
			case 22:
				// Opens the purchase offers in state 39 with the first offer's description as the
				// title.
				buyScrollMenu.title = offerDescriptions[0];
				buyScrollMenu.show();
				buyScrollMenu.focus();
				screenState = 39;
				break;
			case -5:
			case 20:
			case KEY_NUM5:
				// Interaction only runs when canPlaceSprite(player) is false and scriptState is 5.
				// When blockedByCell is clear it talks to the live sprite targetKind; otherwise it
				// runs the script of cell blockedCell, which must lie inside the mapWidth *
				// mapHeight grid.
				if (!canPlaceSprite(player) && scriptState == 5) {
					if (!blockedByCell) {
						if (findSpriteById(targetKind) != null && battleMenu == null
								&& findSpriteById(targetKind).hp > 0) {
							findSpriteById(targetKind).faceOpposite(player.facing);
							loadScript(levelArchive, findSpriteById(targetKind).talkScript);
							setScriptState(3);
						}
					} else {
						int cellIndex;
						if (blockedCell >= 0 && blockedCell < mapWidth * mapHeight
								&& (cellIndex = findEventIndex(blockedCell)) > -1) {
							loadScript(levelArchive, "/" + eventScripts[cellIndex]);
							setScriptState(3);
						}
					}
				}
				break;
			case -4:
			case RIGHT:
			case KEY_NUM6:
				// Direction keys only set flags. handleMovementInput below makes the first step at
				// once, and updateGame repeats it each tick until any key is released.
				rightPressed = true;
				break;
			case -3:
			case LEFT:
			case KEY_NUM4:
				leftPressed = true;
				break;
			case -2:
			case DOWN:
			case KEY_NUM8:
				downPressed = true;
				break;
			case -1:
			case UP:
			case KEY_NUM2:
				upPressed = true;
				break;
			default:
				break;
			}
			handleMovementInput();
			// Every key press on the map restarts the fire-held count.
			fireHeldTicks = 0;
			return;
		case 12:
			// Only fire or down turns the page; other keys are ignored here.
			if (!isFireKey(key) && key != -2 && key != KEY_NUM8 && key != DOWN)
				break;
			// 翻页：每次前进两行，接近末尾时只前进一行
			if (pageIndex + 2 >= bodyLines.length - 1)
				pageIndex += 1;
			else
				pageIndex += 2;
			if (pageIndex >= bodyLines.length - 1) {
				if (sayBackground != null)
					sayBackground = null;
				portraitImage = null;
				setScriptState(3);
				screenState = 11;
				return;
			}
			break;
		case 16:
			// Keys move the tab selection. Closing with -7 or 21 drops the menu and the cached
			// images and returns to the map.
			gameMenu.handleKey(key);
			gameMenuTab = (byte) gameMenu.getSelected();
			if (key != -7 && key != 21)
				break;
			gameMenuTab = 0;
			gameMenu = null;
			for (int i = 0; i < cachedImages.length; i++)
				cachedImages[i] = null;
			System.gc();
			screenState = 11;
			return;
		case 17:
			if (!isFireKey(key) && key != -7 && key != 21)
				break;
			// Fire or back closes the status panel and gives focus back to the game menu.
			statusPanel = null;
			gameMenu.focus();
			screenState = 16;
			return;
		case 18:
			systemMenu.handleKey(key);
			if (key != -7 && key != 21)
				break;
			systemMenu = null;
			gameMenu.focus();
			screenState = 16;
			return;
		case 19:
			// Keys are ignored while the battle menu is disabled, which transitions do while they
			// play.
			if (this.battleMenu == null || !this.battleMenu.enabled)
				break;
			// 五个选项呈十字排列，方向键在其间移动光标
			switch (key) {
			case -5:
			case 20:
			case KEY_NUM5:
				this.battleMenu.handleKey(key);
				return;
			case -4:
			case RIGHT:
			case KEY_NUM6:
				// Entry 0 is the centre of the cross paintBattle draws, with 1 to its right, 3
				// left, 2 below and 4 above. Right from 0, 2 or 4 goes to 1, then wraps 1 to 3 and
				// 3 back to 0; left runs the same ring the other way.
				if (this.battleMenu.getSelected() == 0 || this.battleMenu.getSelected() == 2 || this.battleMenu.getSelected() == 4)
					this.battleMenu.selected = 1;
				else if (this.battleMenu.getSelected() == 1)
					this.battleMenu.selected = 3;
				else if (this.battleMenu.getSelected() == 3)
					this.battleMenu.selected = 0;
				return;
			case -3:
			case LEFT:
			case KEY_NUM4:
				if (this.battleMenu.getSelected() == 0 || this.battleMenu.getSelected() == 2 || this.battleMenu.getSelected() == 4)
					this.battleMenu.selected = 3;
				else if (this.battleMenu.getSelected() == 3)
					this.battleMenu.selected = 1;
				else if (this.battleMenu.getSelected() == 1)
					this.battleMenu.selected = 0;
				return;
			case -2:
			case DOWN:
			case KEY_NUM8:
				// Down and up use the vertical ring in the same way: down from 0, 1 or 3 reaches
				// 2, then 4, then 0, and up goes the other way round.
				if (this.battleMenu.getSelected() == 0 || this.battleMenu.getSelected() == 1 || this.battleMenu.getSelected() == 3)
					this.battleMenu.selected = 2;
				else if (this.battleMenu.getSelected() == 2)
					this.battleMenu.selected = 4;
				else if (this.battleMenu.getSelected() == 4)
					this.battleMenu.selected = 0;
				return;
			case -1:
			case UP:
			case KEY_NUM2:
				if (this.battleMenu.getSelected() == 0 || this.battleMenu.getSelected() == 1 || this.battleMenu.getSelected() == 3)
					this.battleMenu.selected = 4;
				else if (this.battleMenu.getSelected() == 4)
					this.battleMenu.selected = 2;
				else if (this.battleMenu.getSelected() == 2)
					this.battleMenu.selected = 0;
				return;
			default:
				return;
			}
		case 20:
			itemShopMenu.handleKey(key);
			if (key != -7 && key != 21)
				break;
			itemShopMenu = null;
			screenState = 11;
			return;
		case 21:
			buyItemMenu.handleKey(key);
			// The title follows the highlighted item's effect text.
			buyItemMenu.title = itemEffects[buyItemMenu.getSelected()];
			if (key == -7 || key == 21) {
				screenState = 20;
				itemShopMenu.focus();
				return;
			}
			// The price is only compared here: a shortfall swaps in the coin offer, and the money
			// is taken in addBagItem after confirmation. pendingAction 21 brings the player back
			// to this list afterwards.
			if (isFireKey(key)) {
				pendingAction = 21;
				int expense = itemPrice(buyItemMenu.getSelected());
				if (player.money - expense < 0) {
					String[] infoLines = wrapTextLines("对不起你的银两不足不能购买！获得5000两游戏币，只需1条（2元/条）。示例工作室客服：000-00000000",
							iApp.screenWidth - 35);
					coinPanel = new Menu(null, infoLines, 5, iApp.screenHeight - 170, infoLines.length, 1, iApp.screenWidth - 18);
					dialog.title = "购买5000游戏币";
				} else {
					dialog.title = "购买物品";
				}
				dialog.show();
				dialog.focus();
				screenState = 23;
				return;
			}
			break;
		case 22:
			sellItemMenu.handleKey(key);
			if (key == -7 || key == 21) {
				screenState = 20;
				sellItemMenu = null;
				itemShopMenu.focus();
			}
			// Selling needs at least one bag entry; the dialog then confirms the sale.
			if (isFireKey(key) && bagItems.size() > 0) {
				dialog.title = "卖出物品";
				dialog.show();
				dialog.focus();
				screenState = 23;
				return;
			}
			break;
		case 23:
		case 26:
		case 41:
			// Keys go only to the shared dialog; onMenuAction uses its title to decide what the
			// answer does.
			dialog.handleKey(key);
			return;
		case 24:
		case 25:
			itemMenu.handleKey(key);
			if (itemMenu.getSelected() >= 0)
				itemMenu.title = itemEffects[bagItemId(itemMenu.getSelected())];
			if (key == -7 || key == 21) {
				// lastScreen decides where Back returns: the main menu (19) or the attack panel
				// (16). It also picks the use-item dialog state, 26 or 23.
				if (lastScreen == 19) {
					battleMenu.focus();
					screenState = 19;
				} else {
					gameMenu.focus();
					screenState = 16;
				}
			}
			if (isFireKey(key) && itemMenu.items.length > 0 && itemMenu.getSelected() >= 0) {
				dialog.title = "使用物品";
				dialog.show();
				dialog.focus();
				if (lastScreen == 19) {
					screenState = 26;
					return;
				}
				screenState = 23;
				return;
			}
			break;
		case 27:
			if (this.battleShopMenu != null) {
				battleShopMenu.handleKey(key);
				// The title shows the effect of the highlighted catalog item. Only -7 leaves this
				// list.
				battleShopMenu.title = itemEffects[battleShopMenu.selected];
			}
			if (key == -7) {
				battleShopMenu = null;
				screenState = 19;
				return;
			}
			break;
		case 28:
			skillMenu.handleKey(key);
			if (skillMenu.getSelected() >= 0) {
				// Each key reloads the highlighted skill's SpellData to show its message;
				// learnedSkills maps the row to a skill id.
				currentSpell = new SpellData(skillFiles[learnedSkills[skillMenu.getSelected()]]);
				skillMenu.title = currentSpell.message;
			}
			if (key != -7 && key != 21)
				break;
			gameMenu.focus();
			screenState = 16;
			return;
		case 30:
			equipMenu.handleKey(key);
			if (equipMenu.getSelected() >= 0)
				equipMenu.title = equipCaptions[ownedEquips[equipMenu.getSelected()]];
			if (key == -7 || key == 21) {
				gameMenu.focus();
				screenState = 16;
				return;
			}
			if (isFireKey(key) && equipMenu.getSelected() >= 0) {
				int chosenIndex;
				if ((chosenIndex = equipMenu.getSelected()) >= 0) {
					// An item that is the equipped weapon slot or armorSlot cannot be swapped; a
					// notice is shown and the list keeps focus.
					if (chosenIndex == equippedWeaponSlot || chosenIndex == armorSlot) {
						showNotice("此装备正在使用中！", 500, (byte) 0);
						equipMenu.focus();
						break;
					}
					dialog.title = "更换装备";
					dialog.show();
					dialog.focus();
					screenState = 23;
				}
				return;
			}
			break;
		case 32:
			battleSkillMenu.handleKey(key);
			if (battleSkillMenu.getSelected() >= 0) {
				currentSpell = new SpellData(skillFiles[learnedSkills[battleSkillMenu.getSelected()]]);
				battleSkillMenu.title = currentSpell.message;
			}
			if (key == -7 || key == 21) {
				battleMenu.focus();
				screenState = 19;
				return;
			}
			if (isFireKey(key) && battleSkillMenu.getSelected() >= 0) {
				// pendingSkill 19 marks that the offer, its cancel or the mana message should come
				// back to the battle skill menu.
				pendingSkill = 19;
				activeSkillIndex = learnedSkills[battleSkillMenu.getSelected()];
				currentSpell = new SpellData(skillFiles[activeSkillIndex]);
				if (score == 0) {
					String[] infoLines = wrapTextLines("开启所有技能，保罗万象，犹如神兵天助！只需1条（2元/条）。示例工作室客服：000-00000000",
							iApp.screenWidth - 35);
					skillBookNotice = new Menu(null, infoLines, 5, iApp.screenHeight - 170, infoLines.length, 1, iApp.screenWidth - 18);
					dialog.title = "购买技能秘籍";
					dialog.show();
					dialog.focus();
					screenState = 41;
					return;
				}
				// Too little mana returns to the main battle menu with a short notice; otherwise
				// applySpell pays for the spell and transition 58 plays it.
				if (player.mp < currentSpell.manaCost) {
					showNotice("法力不足！", 400, (byte) 1);
					pendingSkill = -1;
					battleMenu.focus();
					screenState = 19;
					return;
				}
				pendingSkill = -1;
				battleMenu.focus();
				screenState = 19;
				applySpell();
				startTransition(58);
				return;
			}
			break;
		case 33:
			equipShopMenu.handleKey(key);
			if (key != -7 && key != 21)
				break;
			screenState = 11;
			return;
		case 34:
			buyEquipMenu.handleKey(key);
			// Shop rows are catalog ids, so the row index picks the caption directly.
			buyEquipMenu.title = equipCaptions[buyEquipMenu.getSelected()];
			if (key == -7 || key == 21) {
				equipShopMenu.focus();
				screenState = 33;
				buyEquipMenu = null;
			}
			if (isFireKey(key)) {
				pendingAction = 34;
				int index = buyEquipMenu.getSelected();
				// As with items, the price only decides which dialog opens; onMenuAction takes the
				// money after confirmation.
				if (player.money < equipPrices[index]) {
					String[] infoLines = wrapTextLines("对不起你的银两不足不能购买！获得5000两游戏币，只需1条（2元/条）。示例工作室客服：000-00000000",
							iApp.screenWidth - 35);
					coinPanel = new Menu(null, infoLines, 5, iApp.screenHeight - 170, infoLines.length, 1, iApp.screenWidth - 18);
					dialog.title = "购买5000游戏币";
				} else {
					dialog.title = "购买装备";
				}
				dialog.show();
				dialog.focus();
				screenState = 23;
				return;
			}
			break;
		case 35:
			sellEquipMenu.handleKey(key);
			if (key == -7 || key == 21) {
				screenState = 33;
				sellEquipMenu = null;
				equipShopMenu.focus();
			}
			// Selling needs equipCount above 0; onMenuAction refuses to sell an equipped slot.
			if (isFireKey(key) && equipCount > 0) {
				dialog.title = "卖出装备";
				dialog.show();
				dialog.focus();
				screenState = 23;
				return;
			}
			break;
		case 38:
			if (key == -7) {
				try {
					if (soundOn == 1) {
						// hideNotify dropped the player, so a new one is made when sound is on; a
						// failure to start it is ignored.
						midiPlayer = new MusicPlayer("/bjsound.mid", "audio/midi");
						midiPlayer.player.start();
					}
				} catch (Exception localException) {
				}
				// Held-key flags and hideCount are cleared so no movement carries over from before
				// the pause, and the state saved in pausedScreen is restored.
				rightPressed = false;
				leftPressed = false;
				downPressed = false;
				upPressed = false;
				fireHeld = false;
				hideCount = 0;
				screenState = pausedScreen;
				return;
			}
			break;
		case 39:
			// The title follows the highlighted offer; -7 returns to the map.
			buyScrollMenu.handleKey(key);
			buyScrollMenu.title = offerDescriptions[buyScrollMenu.getSelected()];
			if (key == -7) {
				screenState = 11;
				return;
			}
			break;
		case 40:
			// Each entry fills questParagraphLines[i].length rows and questSelectedRow is the first
			// row of the selected entry. Moving up pulls questScroll back so that row stays
			// visible.
			if (key == -1) {
				if (questPanel.getSelected() - 1 >= 0) {
					questSelectedRow -= questParagraphLines[questPanel.getSelected() - 1].length;
					questPanel.selected--;
				}
				if (this.questScroll > this.questSelectedRow) {
					this.questScroll = this.questSelectedRow;
				}
			}
			if (key == -2 && questPanel.getSelected() + 1 < questPanel.items.length) {
				questSelectedRow += questParagraphLines[questPanel.getSelected()].length;
				questPanel.selected++;
				// Example: entries of 3 and 4 rows with 5 visible rows. Moving down from entry 0
				// makes questSelectedRow 3; 0 + 5 <= 3 + 4, so questScroll becomes 7 - 5 = 2 and
				// the whole entry shows.
				if (questScroll + questPanel.rows <= questSelectedRow + questParagraphLines[questPanel.getSelected()].length) {
					questScroll = this.questSelectedRow + questParagraphLines[questPanel.getSelected()].length - questPanel.rows;
				}
			}
			if (key == -7) {
				questPanel = null;
				gameMenu.focus();
				System.gc();
				screenState = this.questReturnScreen;
			}
			repaint();
			return;
		case 99:
			// Fire (-5) sets creditsTimer to 199, so the next tick reaches 200 and paint restarts
			// the game with startGame(false).
			if (key == -5)
				creditsTimer = 199;
			refreshSoundOption();
			return;
		case 101:
			switch (key) {
			case -6:
			case -5:
			case KEY_NUM5:
				// Title input is ignored until titleAnimation reports a nonzero status. While
				// isLocked is set, it also waits until titleMenuAnimation reaches its last frame.
				if (titleAnimation.getAction() != 0)
					if (!isLocked || titleMenuAnimation.getFrame() >= titleMenuAnimation.getFrameCount() - 1)
						switch (titleSelection) {
						case 0:
							// New game: no save and all quest notes cleared before entering the
							// world.
							hasSave = false;
							for (int i = 0; i < questNotes.length; i++)
								questNotes[i] = "";
							enterGameWorld();
							break;
						case 1: {
							// Continue: hasSave is true only when "S1" holds a record; otherwise
							// enterGameWorld starts a new game.
							RecordStore2 rs = new RecordStore2();
							rs.open("S1");
							hasSave = rs.getRecordCount() > 0;
							rs.close();
							enterGameWorld();
							break;
						}
						case 2:
							// Entry 2 opens the sound prompt (state 103), entry 3 the help page,
							// and entry 4 quits.
							screenState = 103;
							break;
						case 3: {
							// The help text is wrapped 80 pixels narrower than the screen and
							// shown as a non-interactive menu of eight rows that scrolls by
							// itself; run() advances it each tick in state 102.
							String[] wrapped = wrapTextLines(introText[chapterIndex], iApp.screenWidth - 80);
							helpPage = new Menu(null, wrapped, 5, 5, 8, 1, iApp.screenWidth - 18);
							helpPage.enabled = false;
							helpPage.showFrame = false;
							helpPage.autoScroll = true;
							screenState = 102;
							repaint();
							serviceRepaints();
							break;
						}
						case 4:
							iApp.quit();
							break;
						default:
							break;
						}
				break;
			case -4:
			case -2:
			case KEY_NUM6:
			case KEY_NUM8:
				if (titleAnimation.getAction() != 0) {
					// titleSelection wraps within 0..4 in both directions, and titleMenuAnimation
					// is kept on the same index.
					titleSelection = (byte) (titleSelection < 4 ? titleSelection + 1 : 0);
					if (titleMenuAnimation != null && titleSelection < 5)
						titleMenuAnimation.setAction(titleSelection);
				}
				break;
			case -3:
			case -1:
			case KEY_NUM2:
			case KEY_NUM4:
				if (titleAnimation.getAction() != 0) {
					titleSelection = (byte) (titleSelection > 0 ? titleSelection - 1 : 4);
					if (titleMenuAnimation != null && titleSelection > -1)
						titleMenuAnimation.setAction(titleSelection);
				}
				break;
			default:
				break;
			}
			return;
		case 102:
			helpPage.handleKey(key);
			// Fire or -7 leaves the help page for the title.
			if (isFireKey(key) || key == -7)
				screenState = 101;
			repaint();
			break;
		case 103:
			// -6 turns sound on and -7 off, and either returns to the title. The flag reaches "ST"
			// when saveRecord runs on leaving a level.
			if (key == -6) {
				setSoundEnabled(true);
				screenState = 101;
			}
			if (key == -7) {
				setSoundEnabled(false);
				screenState = 101;
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Any key release clears every held direction and fire, even if another key is still down.
	 */
	public final void keyReleased(int key) {
		rightPressed = false;
		leftPressed = false;
		downPressed = false;
		upPressed = false;
		fireHeld = false;
	}

	/**
	 * Clears the held keys by reusing keyReleased.
	 */
	private void resetKeys() {
		keyReleased(0);
	}

	/**
	 * 创建武功界面菜单项列表
	 */
	private Menu buildSkillMenu(int selectedSlot) {
		// One entry per learned skill, named from the SpellData that learnedSkills points to in
		// skillFiles.
		String[] items = new String[this.skillCount];
		String[] equipName = new String[1];
		// Each iteration loads a spell file only to read its name; currentSpell ends up holding
		// the last learned skill's data.
		for (int loopIdx = 0; loopIdx < this.skillCount; ++loopIdx) {
			currentSpell = new SpellData(
					skillFiles[learnedSkills[loopIdx]]);
			items[loopIdx] = currentSpell.name;
			if (loopIdx == 0)
				equipName[0] = currentSpell.message;
		}
		byte displaySize;
		// At most five rows show at once. selectedSlot 0, the game menu, uses fewer rows when
		// fewer skills exist and titles the list with the first skill's message; the battle list
		// always has five rows and its title is set by the caller.
		if ((displaySize = this.skillCount) > 5)
			displaySize = 5;
		Menu resultMenu;
		if (selectedSlot == 0) {
			String headerTitle = "没有任何武术";
			if (this.skillCount > 0) {
				headerTitle = equipName[0];
			}
			resultMenu = new Menu(headerTitle, items, 5, 30, displaySize, 1, iApp.screenWidth - 18);
		} else {
			resultMenu = new Menu(null, items, 5, 30, 5, 1, iApp.screenWidth - 18);
		}
		return resultMenu;
	}

	/**
	 * 创建装备界面菜单
	 */
	private Menu buildEquipMenu() {
		// Labels come from ownedEquips in the order they are held. The title shows the first
		// item's caption, or a placeholder when equipCount is 0.
		String[] optionLabels = new String[this.equipCount];
		for (int loopIdx = 0; loopIdx < this.equipCount; ++loopIdx)
			optionLabels[loopIdx] = equipNames[GameCanvas.ownedEquips[loopIdx]];
		byte displaySize;
		if ((displaySize = this.equipCount) > 5)
			displaySize = 5;
		String headerTitle = "没有任何装备";
		if (this.equipCount > 0)
			headerTitle = equipCaptions[GameCanvas.ownedEquips[0]];
		return new Menu(headerTitle, optionLabels, 5, 40, displaySize, 1,
				iApp.screenWidth - 20);
	}

    /**
     * Type 1 lists the first shopEquipCount catalog entries at full price. Any other type lists
     * owned equipment at a quarter of its price. Type 2 titles the menu for selling, and other
     * non-buy types get no title.
     */
    private Menu buildEquipMenu(int type) {
        int itemCount = equipCount;
        String[] options;
        if (type == 1) {
            itemCount = shopEquipCount;
            options = new String[itemCount];
            for (int i = 0; i < itemCount; i++) {
                options[i] = equipNames[i] + " - " + equipPrices[i] + "两";
            }
        } else {
            options = new String[itemCount];
            for (int i = 0; i < itemCount; i++) {
                // Sell rows show a quarter of the price with integer division, so 700 appears as
                // 175.
                options[i] = equipNames[ownedEquips[i]] + " - " + (equipPrices[ownedEquips[i]] / 4) + "两";
            }
        }
        String firstItem = null;
        if (type == 1) {
            firstItem = equipCount > 0 ? equipCaptions[ownedEquips[0]] : "没有可出售装备";
        }
        if (type == 2) {
            firstItem = "卖出装备";
        }
        return new Menu(firstItem, options, 5, 30, 5, 1, iApp.screenWidth - 18);
    }

    /**
     * Each entry is the text after the first "-" in itemPriceLabels. sellMode 1 appends the quarter
     * sell price. sellMode 2 leaves the title empty for the battle caller to set. An empty bag
     * gives an empty menu.
     */
    private Menu buildItemMenu(int sellMode) {
        String[] menuItems = new String[bagItems.size()];

        for (int i = 0; i < menuItems.length; i++) {
            int itemIndex = bagItemId(i);
            menuItems[i] = getField(itemPriceLabels[itemIndex], 1, "-").trim();
            if (sellMode == 1) {
                menuItems[i] = menuItems[i] + " - " + (itemPrice(itemIndex) / 4) + "两";
            }
        }
        String title = "没有任何物品";
        if (menuItems.length > 0 && sellMode != 2) {
            title = itemEffects[bagItemId(0)];
        }
        if (sellMode == 2) {
            return new Menu(null, menuItems, 5, 30, 5, 1, iApp.screenWidth - 18);
        }
        return new Menu(title, menuItems, 5, 30, 5, 1, iApp.screenWidth - 18);
    }

    /**
     * 释放图片与部分菜单的引用
     */
    private void releaseImages() {
        System.gc();
        battleBackground = null;
        battlePanelImage = null;
        battleBackground = null;
        battleMenu = null;
        battleSkillMenu = null;
        itemMenu = null;
        battleShopMenu = null;
        currentSpell = null;
        battlePanelImage = null;
        buyIcon = null;
        skillIcon = null;
        attackIcon = null;
        fleeIcon = null;
        itemIcon = null;
        hpBarImage = null;
        mpBarImage = null;
        expBarImage = null;
        enemyLabelImage = null;
        System.gc();
    }

    /**
     * Runs when a battle ends, including after a successful retreat. A defeated player revives
     * with maxHp/10 hp and loses half their money, rounded down. Example: maxHp 250 and money 75
     * give hp 25 and money 37.
     */
    private void onBattleEnd() {
        if (player.hp <= 0) {
            player.hp = player.maxHp / 10; // 死亡惩罚

            player.money = player.money / 2;// 死亡惩罚
            if (player.money < 0) {
                player.money = 0;
            }
        }

        // An opponent that is still animating on the map has its tick reset and its facing set
        // from the hero's facing.
        if (findSpriteById(targetKind).animating) {
            findSpriteById(targetKind).resetTick();
            if (findSpriteById(targetKind).facing == player.facing) {
                findSpriteById(targetKind).faceOpposite(player.facing);
            } else {
                findSpriteById(targetKind).setFacing(player.facing);
            }
        }

        // scriptState 5 and state 11 hand control back to the hero on the map.
        setScriptState(5);
        screenState = 11;
    }

    // 菜单事件回调，根据当前菜单和选中索引执行对应操作。
    public final void onMenuAction(Object sender, int index) {

        // Offer 0 always goes ahead; offer 1 is refused at level 99 and offer 2 when experience
        // and money are already doubled. Any other selection does nothing.
        if (sender == buyScrollMenu) {
            switch (buyScrollMenu.getSelected()) {
                case 0 -> {
                }
                case 1 -> {
                    if (player.level >= 99) {
                        showTextPage("您的等级已经达到上限", 1500);
                        return;
                    }
                }
                case 2 -> {
                    if (difficulty2 == 2) {
                        showTextPage("您已经开启了双倍经验+金钱", 1500);
                        return;
                    }
                }
                default -> {
                    return;
                }
            }
            dialog.title = "购买秘籍";
            dialog.show();
            dialog.focus();
            screenState = 23;
            return;
        }
        // Game menu tabs: 0 quest log, 1 status, 2 items, 3 equipment, 4 skills, 5 system.
        if (sender == gameMenu) {
            switch (index) {
                case 0 -> {
                    if (questNotes != null) {
                        int nonEmptyCount = 0;
                        // Two passes: the first counts non-empty lines so questParagraphs can be
                        // sized exactly, and the second copies them. questReturnScreen keeps the
                        // current screen to return to afterwards.
                        for (int i = 0; i < questNotes.length; i++) {
                            if (questNotes[i].compareTo("") != 0) {
                                nonEmptyCount++;
                            }
                        }
                        questParagraphs = new String[nonEmptyCount];
                        int pos = 0;
                        for (int i = 0; i < questNotes.length; i++) {
                            if (questNotes[i].compareTo("") != 0) {
                                questParagraphs[pos] = questNotes[i];
                                pos++;
                            }
                        }
                        questReturnScreen = screenState;
                        showQuestLog();
                        return;
                    }
                }
                case 1 -> {
                    String[] items = new String[statLabels.length];
                    for (int i = 0; i < items.length; i++) {
                        items[i] = statLabels[i];
                    }
                    statusPanel = new Menu(null, items, 5, 30, 7, 1, iApp.screenWidth - 18);
                    statusPanel.enabled = false;
                    statusPanel.items[0] = statLabels[0] + player.exp + " (" + player.level + "" + "级" + ")";
                    statusPanel.items[1] = statLabels[1] + player.money;
                    statusPanel.items[2] = statLabels[2] + player.hp + "/" + player.maxHp;
                    statusPanel.items[3] = statLabels[3] + player.mp + "/" + player.maxMp;
                    String weapon = "空";
                    // -1 means nothing is equipped. Otherwise the slot is looked up through
                    // ownedEquips to get the equipment id.
                    if (equippedWeaponSlot != -1) {
                        weapon = equipNames[ownedEquips[equippedWeaponSlot]];
                    }
                    statusPanel.items[4] = statLabels[4] + weapon;
                    String armor = "空";
                    if (armorSlot != -1) {
                        armor = equipNames[ownedEquips[armorSlot]];
                    }
                    statusPanel.items[5] = statLabels[5] + armor;
                    statusPanel.items[6] = statLabels[6] + player.attack + "/" + player.defense;
                    statusPanel.focus();
                    screenState = 17;
                }
                case 2 -> {
                    // buildItemMenu(0) titles the list with the first item's effect; lastScreen 24
                    // sends back and item use back to this list.
                    itemMenu = buildItemMenu(0);
                    itemMenu.focus();
                    lastScreen = 24;
                    screenState = 24;
                }
                case 3 -> {
                    equipMenu = buildEquipMenu();
                    equipMenu.show();
                    equipMenu.focus();
                    screenState = 30;
                }
                case 4 -> {
                    skillMenu = buildSkillMenu(0);
                    skillMenu.show();
                    skillMenu.focus();
                    screenState = 28;
                }
                case 5 -> {
                    String[] hotkeyItems = new String[systemMenuLabels.length];
                    for (int i = 0; i < hotkeyItems.length; i++) {
                        hotkeyItems[i] = systemMenuLabels[i];
                    }
                    // The system menu is centred and its sound row is refreshed to show the
                    // current state.
                    systemMenu = new Menu(null, hotkeyItems, 45, 50, 4, 1, iApp.screenWidth - (45 * 2));
                    systemMenu.align = 1;
                    refreshSoundOption();
                    systemMenu.centerX();
                    systemMenu.centerY();
                    screenState = 18;
                }
                default -> {
                }
            }
        } else if (sender == systemMenu) {
            switch (index) {
                // System entries: save, reload the last save (or start fresh when there is none),
                // toggle sound, return to the title.
                case 0 -> saveGame();
                case 1 -> {
                    // Reloading restarts the session; hasSave decides whether enterGameWorld loads
                    // "S1" or starts a new game.
                    RecordStore2 store = new RecordStore2();
                    store.open("S1");
                    hasSave = store.getRecordCount() > 0;
                    store.close();
                    enterGameWorld();
                    repaint();
                    serviceRepaints();
                }
                case 2 -> {
                    // Same toggle as setSoundEnabled; refreshSoundOption then rewrites the row
                    // label.
                    if (soundOn == 1) {
                        soundOn = 0;
                        if (midiPlayer != null) {
                            midiPlayer.stopPlayback();
                        }
                    } else {
                        soundOn = 1;
                        if (midiPlayer == null) {
                            midiPlayer = new MusicPlayer("/bjsound.mid", "audio/midi");
                        }
                        midiPlayer.play();
                    }

                    refreshSoundOption();
                }
                case 3 -> {
                    // Back to the title: leaveLevel(0) saves the settings, frees the level data
                    // and shows the title again.
                    captionText = null;
                    titleSelection = 0;
                    gameMenuTab = 0;
                    leaveLevel(0);
                }
                default -> {
                }
            }
        } else if (sender == battleMenu) {
            switch (index) {
                // Attack: rolls this round and plays 52, which chains into 53 where the hero hits,
                // and while the opponent lives into 54 and 55 where it strikes back.
                case 0 -> { // 战斗
                    computeBattleStats(0);
                    startTransition(52);
                    battleMenu.focus();
                    screenState = 19;
                }
                case 1 -> { // 逃跑
                    // Retreat needs an even random number, about half the time, and the enemy
                    // sprite's canFlee flag. On failure the player takes a normal round of enemy
                    // damage.
                    boolean escapeReady = (random.nextInt() % 2 == 0);

                    if (!escapeReady || !findSpriteById(targetKind).canFlee) {
                        showNotice("撤退失败！", 300, (byte) 0);
                        computeBattleStats(0);

                        startTransition(54);

                        return;
                    }

                    // 执行撤退：释放资源，重置战斗状态
                    releaseImages();
                    onBattleEnd();
                }
                case 2 -> {
                    // The battle shop lists the full item catalog with prices, titled with the
                    // highlighted item's effect.
                    battleShopMenu = new Menu(null, itemPriceLabels, 5, 30, 5, 1, iApp.screenWidth - 18);
                    battleShopMenu.title = itemEffects[battleShopMenu.getSelected()];
                    battleShopMenu.centerX();
                    battleShopMenu.focus();
                    screenState = 27;
                }
                case 3 -> {
                    // Opening the bag in battle rolls defensive stats (mode 1) first. The list's
                    // title is set here because buildItemMenu(2) leaves it empty.
                    computeBattleStats(1);
                    if (screenState == 19) {
                        itemMenu = buildItemMenu(2);//加载背包物品列表
                        if (bagItems.size() > 0) {
                            itemMenu.title = itemEffects[bagItemId(0)];
                        } else {
                            itemMenu.title = "没有任何物品";
                        }
                    } else {
                        itemMenu = buildItemMenu(0);//加载背包物品列表
                    }

                    itemMenu.focus();
                    itemMenu.centerX();
                    lastScreen = 19;
                    screenState = 25;
                }
                case 4 -> {
                    // battleSkillMenu is built in startBattle, so it already lists the learned
                    // skills.
                    battleSkillMenu.focus();
                    battleSkillMenu.centerX();
                    screenState = 32;
                }
                default -> {
                }
            }
        } else if (sender == battleShopMenu) {
            // Buying in battle: a shortfall swaps in the coin offer, pendingAction 27 returns here
            // afterwards, and state 41 keeps the battle scene drawn behind the dialog.
            pendingAction = 27;
            int itemPrice = itemPrice(battleShopMenu.getSelected());
            if ((player.money - itemPrice) < 0) {
                String text = "对不起你的银两不足不能购买！获得5000两游戏币，只需1条（2元/条）。星河游戏客服：000-00000000";
                String[] lines = wrapTextLines(text, iApp.screenWidth - 35);
                coinPanel = new Menu(null, lines, 5, iApp.screenHeight - 170, lines.length, 1, iApp.screenWidth - 18);
                dialog.title = "购买5000游戏币";
            } else {
                dialog.title = "战斗购买物品";
            }
            dialog.show();
            dialog.focus();
            screenState = 41;
        } else if (sender == itemShopMenu) {
            switch (index) {
                case 0 -> { // 购买
                    // Buying shows the full catalog with the first item's effect as title.
                    buyItemMenu.show();
                    buyItemMenu.title = itemEffects[0];
                    buyItemMenu.focus();
                    screenState = 21;
                }
                case 1 -> { // 出售
                    // Selling lists the bag with quarter prices.
                    sellItemMenu = buildItemMenu(1);
                    Menu.setOwner(this);
                    sellItemMenu.title = "卖出物品";
                    sellItemMenu.focus();
                    screenState = 22;
                }
                default -> {
                }
            }
        } else if (sender == equipShopMenu) {
            switch (index) {
                case 0 -> { // 购买装备
                    // buildEquipMenu(1) lists the first shopEquipCount catalog entries, titled
                    // with entry 0's caption.
                    buyEquipMenu = buildEquipMenu(1);
                    buyEquipMenu.title = equipCaptions[0];
                    buyEquipMenu.focus();
                    buyEquipMenu.centerX();
                    screenState = 34;
                }
                case 1 -> { // 卖出装备
                    sellEquipMenu = buildEquipMenu(2);
                    Menu.setOwner(this);
                    sellEquipMenu.title = "卖出装备";
                    sellEquipMenu.focus();
                    screenState = 35;
                }
                default -> {
                }
            }
        } else if (sender == dialog) {  // 售价是购买价的1/4
            // Payment confirmations. A yes clears pauseOnHide and loads the matching payment
            // script from the shared archive; a no returns to where the offer came from. The
            // offers are told apart only by dialog.title.
            if (dialog.title.compareTo("购买秘籍") == 0) {
                if (index == 0) {
                    pauseOnHide = false;
                    // Offer rows 0, 1 and 2 load "/sms1.s", "/sms2.s" and "/sms3.s".
                    loadScript(resourceLoader, "/sms" + (buyScrollMenu.getSelected() + 1) + ".s");
                } else {
                    buyScrollMenu.focus();
                    screenState = 39;
                }
            } else if (dialog.title.compareTo("购买宝箱秘籍") == 0) {
                if (index == 0) {
                    pauseOnHide = false;
                    loadScript(resourceLoader, "/sms4.s");
                } else {
                    NamedInt bx33 = (NamedInt) scriptVariables.elementAt(indexOfVariable("bx33"));
                    // This is the same entry as npcB, so setting it to 0 stops paint from opening
                    // the box offer again.
                    bx33.value = 0;

                    screenState = 11;
                }
            } else if (dialog.title.compareTo("购买关卡秘籍") == 0) {
                if (index == 0) {
                    pauseOnHide = false;
                    loadScript(resourceLoader, "/sms6.s");
                } else {
                    NamedInt bx32 = (NamedInt) scriptVariables.elementAt(indexOfVariable("bx32"));
                    // This entry is npcA, so 0 stops paint from opening the level offer again.
                    bx32.value = 0;
                    screenState = 11;
                }
            } else if (dialog.title.compareTo("购买复活秘籍") == 0) {
                if (index == 0) {
                    pauseOnHide = false;
                    loadScript(resourceLoader, "/sms99.s");
                } else {
                    // Declining the revive returns to the title.
                    leaveLevel(0);
                }
            } else if (dialog.title.compareTo("购买5000游戏币") == 0) {
                if (index == 0) {
                    pauseOnHide = false;
                    loadScript(resourceLoader, "/sms1.s");
                } else if (pendingAction == 27) {
                    pendingAction = -1;
                    battleShopMenu.focus();
                    screenState = 27;
                } else if (pendingAction == 21) {
                    pendingAction = -1;
                    buyItemMenu.focus();
                    screenState = 21;
                } else if (pendingAction == 34) {
                    pendingAction = -1;
                    buyEquipMenu.focus();
                    screenState = 34;
                }
            } else if (dialog.title.compareTo("购买技能秘籍") == 0) {
                if (index == 0) {
                    pauseOnHide = false;
                    loadScript(resourceLoader, "/sms5.s");
                } else {
                    pendingSkill = -1;
                    battleSkillMenu.focus();
                    screenState = 32;
                }
            } else if (dialog.title.compareTo("是否升级") == 0) {
                if (index == 0) {
                    pauseOnHide = false;
                    loadScript(resourceLoader, "/sms2.s");
                } else {
                    screenState = 11;
                    setScriptState(3);
                }
            }

            // A confirmed purchase goes through addBagItem, which takes the price, keeps money at
            // 0 or above and shows a text page; when the page ends, updateGame returns to the shop
            // by pendingAction.
            if (dialog.title.compareTo("购买物品") == 0) {
                if (index == 0) {
                    addBagItem(buyItemMenu.getSelected(), true);
                } else {
                    pendingAction = -1;
                    buyItemMenu.focus();
                    screenState = 21;
                }
            } else if (dialog.title.compareTo("战斗购买物品") == 0) {
                if (index == 0) {
                    addBagItem(battleShopMenu.getSelected(), true);
                } else {
                    pendingAction = -1;
                    battleShopMenu.focus();
                    screenState = 27;
                }
            }

            if (dialog.title.compareTo("购买装备") == 0) {
                if (index == 0) {  // 选是，购买装备
                    int eIndex = buyEquipMenu.getSelected();
                    player.money -= equipPrices[eIndex];
                    if (player.money < 0) {
                        player.money = 0;
                    }
                    // addEquip with show true puts up a text page; when it ends, pendingAction 34
                    // brings back the equipment shop.
                    addEquip((byte) eIndex, true);
                    return;
                } else {
                    pendingAction = -1;
                    buyEquipMenu.focus();
                    screenState = 34;
                }
            } else if (dialog.title.compareTo("卖出装备") == 0) {
                if (index == 0) {
                    byte eIndex = ownedEquips[sellEquipMenu.getSelected()];
                    int sel = sellEquipMenu.getSelected();
                    // An equipped slot cannot be sold; the notice appears and the list keeps the
                    // item.
                    if (sel == equippedWeaponSlot || sel == armorSlot) {
                        showNotice("此装备正在使用中！", 500, (byte) 0);
                    } else {
                        player.money += equipPrices[eIndex] / 4;
                        // Equipment slots are positions in ownedEquips, not equipment ids, so
                        // selling shifts later entries left and pulls the weapon and armor slots
                        // above the sold one down by one. Example: owned [3, 7, 9] with weapon
                        // slot 2 (id 9); selling slot 0 leaves [7, 9, 9] with weapon slot 1, still
                        // id 9. Entries at or past equipCount are stale.
                        for (int i = sel; i < ownedEquips.length - 1; i++) {
                            ownedEquips[i] = ownedEquips[i + 1];
                        }
                        equipCount--;
                        if (equippedWeaponSlot > sel) {
                            equippedWeaponSlot--;
                        }
                        if (armorSlot > sel) {
                            armorSlot--;
                        }
                        sellEquipMenu.removeItem(sel);
                    }
                }
                sellEquipMenu.focus();
                screenState = 35;
            } else if (dialog.title.compareTo("卖出物品") == 0) {
                if (index == 0) {
                    // The selected row and the bag entry share an index, so both lists drop the
                    // same position. Example: item id 4, priced 450, refunds 112.
                    int sel = sellItemMenu.getSelected();
                    int itemIndex;
                    if ((itemIndex = bagItemId(sel)) >= 0) {
                        bagItems.removeElementAt(sel);
                        sellItemMenu.removeItem(sel);
                        player.money += itemPrice(itemIndex) / 4;
                    }
                }
                screenState = 22;
                sellItemMenu.focus();
                return;
            }

            if (dialog.title.compareTo("更换装备") == 0) {
                if (index == 0) {
                    int eIndex = equipMenu.getSelected();
                    // A positive weaponAttack entry marks the item as a weapon; anything else is
                    // treated as armor. The old bonus is subtracted before the new one is added,
                    // so attack or defense always carries at most one item's bonus. Re-equipping
                    // the same slot therefore changes nothing.
                    if (weaponAttack[ownedEquips[eIndex]] > 0) {
                        if (equippedWeaponSlot >= 0) {
                            player.attack -= weaponAttack[ownedEquips[equippedWeaponSlot]];
                        }
                        player.attack += weaponAttack[ownedEquips[eIndex]];
                        equippedWeaponSlot = eIndex;
                    } else {
                        if (armorSlot >= 0) {
                            player.defense -= armorDefense[ownedEquips[armorSlot]];
                        }
                        player.defense += armorDefense[ownedEquips[eIndex]];
                        armorSlot = eIndex;
                    }
                }
                screenState = 30;
                equipMenu.focus();
                return;
            } else if (dialog.title.compareTo("使用物品") == 0) {
                if (index == 0) {
                    // Using an item removes one bag entry and its row, then retitles the list with
                    // the new selection's effect or the empty-bag text.
                    int itemIdx = 0;
                    if ((itemIdx = itemMenu.getSelected()) >= 0) {
                        // When useItem returns false the item is kept and the screen is left
                        // as it is.
                        if (!useItem(bagItemId(itemIdx))) {
                            return;
                        }
                        bagItems.removeElementAt(itemIdx);
                        itemMenu.removeItem(itemIdx);
                        if (bagItems.size() > 0) {
                            itemMenu.title = itemEffects[bagItemId(itemMenu.getSelected())];
                        } else {
                            itemMenu.title = "没有任何物品";
                        }
                    }
                }
                // The player stays in the same list: state 25 in battle, 24 from the game menu.
                if (lastScreen == 19) {
                    itemMenu.focus();
                    screenState = 25;
                } else {
                    itemMenu.focus();
                    screenState = 24;
                }
            }
        }
    }

    /**
     * Hp is capped at player.maxHp, the same bound the status panel shows as hp/maxHp.
     */
    private static void addHealth(int v) {
        player.hp += v;
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        }
    }

    /**
     * Mp is capped at player.maxMp in the same way.
     */
    private static void addMana(int v) {
        player.mp += v;
        if (player.mp > player.maxMp) {
            player.mp = player.maxMp;
        }
    }

    /**
     * Resolves the weapon slot through ownedEquips to an equipment id and returns its attack
     * bonus, or 0 when nothing is equipped.
     */
    private int getWeaponAttack() {
        if (equippedWeaponSlot >= 0) {
            return weaponAttack[ownedEquips[equippedWeaponSlot]];
        } else {
            return 0;
        }
    }

    /**
     * The same for the armor slot and armorDefense.
     */
    private int getArmorDefense() {
        if (armorSlot >= 0) {
            return armorDefense[ownedEquips[armorSlot]];
        } else {
            return 0;
        }
    }

    // 计算双方本回合的攻防与伤害值
    private void computeBattleStats(int mode) {
        // Mode 1 is a defensive round: the hero deals no base damage and defends with 80 to 99 %
        // of defense. Mode 0 attacks with 80 to 119 % of attack and defends with 40 to 59 %.
        if (mode == 1) {
            heroAttackRoll = 0;
            heroDefenseRoll = player.defense * (80 + (Math.abs(random.nextInt()) % 20)) / 100;
        } else {
            heroAttackRoll = player.attack * (80 + (Math.abs(random.nextInt()) % 40)) / 100;
            heroDefenseRoll = player.defense * (40 + (Math.abs(random.nextInt()) % 20)) / 100;
        }
        // enemyAttackRoll holds the enemy's attack roll (80–124%) and enemyDefenseRoll its defense
        // roll (40–59%). heroDefenseRoll holds the player's defense roll.
        enemyAttackRoll = findSpriteById(targetKind).attack * (80 + (Math.abs(random.nextInt()) % 45)) / 100;
        enemyDefenseRoll = findSpriteById(targetKind).defense * (40 + (Math.abs(random.nextInt()) % 20)) / 100;
        // Example: attack 100 rolled at 90 % is 90, opponent defense 50 at 45 % is 22, so
        // heroDamage is 68. A negative difference is replaced by a random 0 to 19.
        heroDamage = heroAttackRoll - enemyDefenseRoll;
        damageTaken = enemyAttackRoll - heroDefenseRoll;
        if (heroDamage < 0) {
            heroDamage = Math.abs(random.nextInt() % 20);
        }
        if (damageTaken < 0) {
            damageTaken = Math.abs(random.nextInt() % 20);
        }
    }

    // Items 0-5 restore health, 6-11 restore mana, 12 restores both to full.
    private boolean useItem(int itemId) {
        int amount;
        switch (itemId) {
        case 0: {
            this.addHealth(20);
            return true;
        }
        case 1: {
            this.addHealth(50);
            return true;
        }
        case 2: {
            this.addHealth(200);
            return true;
        }
        case 3: {
            this.addHealth(500);
            return true;
        }
        case 4: {
            this.addHealth(1000);
            return true;
        }
        case 5: {
            this.addHealth(player.maxHp);
            return true;
        }
        case 6: {
            // Mana items only choose an amount here; a single addMana call after the switch
            // applies it.
            amount = 30;
            break;
        }
        case 7: {
            amount = 60;
            break;
        }
        case 8: {
            amount = 200;
            break;
        }
        case 9: {
            amount = 500;
            break;
        }
        case 10: {
            amount = 1000;
            break;
        }
        case 11: {
            amount = player.maxMp;
            break;
        }
        case 12: {
            this.addHealth(player.maxHp);
            amount = player.maxMp;
            break;
        }
        default: {
            return true;
        }
        }
        this.addMana(amount);
        return true;
    }

    /**
     * Prepares a cast: a defensive roll so the opponent's counter meets the stronger defense, the
     * mana cost paid, and the spell's shapeType used as the amount healed or dealt.
     */
    private void applySpell() {
        System.gc();
        this.computeBattleStats(1);
        // spellTarget takes the spell's target, which later decides between healing the player and
        // damaging the selected sprite.
        player.mp -= this.currentSpell.manaCost;
        this.heroDamage = this.currentSpell.shapeType;
        this.spellTarget = this.currentSpell.target;
    }

    /**
     * Starts a transition and sets the flags paintBattle and keyPressed read. 50 scrolls the view
     * with input blocked, 51 is the battle intro, 52 to 55 are the attack exchange, 57 ends the
     * battle, 58 plays a spell first, and 56 starts 52 directly.
     */
    private void startTransition(int mode) {
        // Paints the current screen synchronously before transitionMode changes.
        this.repaintNow();
        transitionMode = mode;
        if (!castingSpell) {
            transitionStep = 0;
        }
        this.inTransition = true;
        switch (mode) {
            case 50: {
                this.inputBlocked = true;
                break;
            }
            case 51: {
                this.battleMenu.enabled = false;
                break;
            }
            case 52: {
                this.battleMenu.enabled = false;
                this.isBusy = true;
                break;
            }
            case 53: {
                this.isActive = true;
                break;
            }
            case 55: {
                this.canRetry = true;
                break;
            }
            case 54: {
                this.isActive = false;
                this.isBusy = false;
                this.battleMenu.enabled = false;
                this.exiting = true;
                break;
            }
            case 57: {
                this.battleMenu.enabled = false;
                break;
            }
            case 58: {
                // Loads the battle image, then continues as 52; because castingSpell is now set,
                // that 52 ends without chaining into 53.
                spellBanner = resourceLoader.getImage("/rf.i");
                castingSpell = true;
                this.startTransition(52);
                break;
            }
            case 56: {
                this.startTransition(52);
            }
        }
    }

    private void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Advances the running transition by one tick and repaints synchronously; most modes wait a
     * fixed number of steps before calling finishTransition.
     */
    private void updateTransition() {
        ++transitionStep;
        switch (transitionMode) {
            case 50: {
                // Scroll the camera one step toward the target on each axis.
                if (this.scrollRemainingX > 0) {
                    this.scrollRemainingX -= this.scrollStep;
                    this.offsetX -= this.scrollStep;
                }
                if (this.scrollRemainingX < 0) {
                    this.scrollRemainingX += this.scrollStep;
                    this.offsetX += this.scrollStep;
                }
                if (this.scrollRemainingY > 0) {
                    this.scrollRemainingY -= this.scrollStep;
                    this.offsetY -= this.scrollStep;
                }
                if (this.scrollRemainingY < 0) {
                    this.scrollRemainingY += this.scrollStep;
                    this.offsetY += this.scrollStep;
                }
                // Ends only when both offsets land exactly on 0, so scrollRemainingX and
                // scrollRemainingY must be multiples of scrollStep.
                if (this.scrollRemainingX == 0 && this.scrollRemainingY == 0) {
                    this.finishTransition(50);
                }
                break;
            }
            case 51: {
                this.finishTransition(51);
                break;
            }
            case 52: {
                // 52 lasts until step 7 and plays the hero's effect at step 5.
                if (transitionStep > 6) {
                    this.finishTransition(52);
                }
                if (transitionStep == 5) {
                    player.playEffect(0, 200);
                    break;
                }
                break;
            }
            case 53: {
                // 53 plays the hero effect on every step and ends at step 3; 54 ends at step 9 and
                // 55 at step 3, while 51 and 57 end on their first tick.
                player.playEffect(0, 0);
                if (transitionStep < 3) break;
                this.finishTransition(53);
                break;
            }
            case 54: {
                if (transitionStep < 9) break;
                this.finishTransition(54);
                break;
            }
            case 55: {
                if (transitionStep < 3) break;
                this.finishTransition(55);
                break;
            }
            case 57: {
                this.finishTransition(57);
                break;
            }
        }
        this.repaintNow();
    }

    private void finishTransition(int prev) {
        this.inTransition = false;
        transitionMode = -1;
        // While castingSpell is set, transitionStep is not reset, so it keeps counting across
        // chained transitions.
        if (!castingSpell) {
            transitionStep = 0;
        }
        switch (prev) {
            case 52: {
                this.isBusy = false;
                // With castingSpell set, the chain stops here instead of going on to apply the
                // attack in 53.
                if (castingSpell) break;
                this.startTransition(53);
                break;
            }
            case 54: {
                // After the pause the spell state is cleared and 55 lets the opponent strike back.
                this.spellTarget = -1;
                spellBanner = null;
                System.gc();
                this.exiting = false;
                this.startTransition(55);
                break;
            }
            case 55: {
                // Each counter also costs the opponent a tenth of its maxMp, floored at 0; then
                // the hero takes damageTaken, and at 0 hp the battle ends through 57.
                this.findSpriteById(this.targetKind).mp -= this.findSpriteById(this.targetKind).maxMp / 10;
                if (this.findSpriteById(this.targetKind).mp < 0) {
                    this.findSpriteById(this.targetKind).mp = 0;
                }
                this.canRetry = false;
                this.battleMenu.enabled = true;
                player.hp -= this.damageTaken;
                if (player.hp <= 0) {
                    player.hp = 0;
                    this.startTransition(57);
                }
                break;
            }
            case 50: {
                // The view scroll is over: input returns, the map screen resumes and the script
                // continues.
                this.inputBlocked = false;
                screenState = 11;
                setScriptState(3);
                break;
            }
            case 56: {
                this.startTransition(53);
                break;
            }
            case 51: {
                // The battle intro is over, so the menu and input are enabled.
                this.battleMenu.enabled = true;
                this.inputBlocked = false;
                break;
            }
            // Resolves the chosen action: spellTarget 0 heals the player up to maxHp, any other
            // value damages the selected sprite. A dead target goes to 57, otherwise the sequence
            // continues with 54.
            case 53: {
                this.isActive = false;
                if (this.spellTarget == 0) {
                    player.hp += this.heroDamage;
                    if (player.hp >= player.maxHp) {
                        player.hp = player.maxHp;
                    }
                } else {
                    Sprite temp = this.findSpriteById(this.targetKind);
                    temp.hp -= this.heroDamage;
                }
                if (this.findSpriteById(this.targetKind).hp <= 0) {
                    this.startTransition(57);
                    break;
                }
                this.startTransition(54);
                break;
            }
            case 58: {
                // The spell animation is done; 53 now applies its amount.
                castingSpell = false;
                this.currentSpell = null;
                System.gc();
                this.startTransition(53);
                break;
            }
            case 57: {
                // Battle over. With hp above 0 it is a win: rewards are added, at most one level
                // is gained and a reward page is queued; otherwise "/end.s" runs.
                this.releaseImages();
                System.gc();
                if (player.hp > 0) {
                    String msg = new String("");
                    int exp = this.findSpriteById(this.targetKind).exp;
                    // The exp reward is 80 to 119 % of the opponent's exp times difficulty2, so 50
                    // rolled at 100 % and doubled gives 100. Money drops on about half the wins,
                    // is added without its own page and appears in the reward text.
                    exp = exp * (80 + Math.abs(this.random.nextInt()) % 40) / 100;
                    player.exp += exp * this.difficulty2;
                    msg = new StringBuffer().append(msg).append("\u7ecf\u9a8c\u589e\u52a0\uff1a").append(exp * this.difficulty2).toString();
                    if (Math.abs(this.random.nextInt()) % 2 == 1) {
                        int item = this.findSpriteById(this.targetKind).money;
                        this.addMoney(item * this.itemMultiplier, false);
                        msg = new StringBuffer().append(msg).append("\n\u5f97\u5230\u94f6\u4e24\uff1a").append(item * this.itemMultiplier).toString();
                    }
                    // Excess exp carries over: 130 exp against a threshold of 100 leaves 30 at
                    // level 2.
                    if (player.exp >= this.expToNextLevel()) {
                        player.exp -= this.expToNextLevel();
                        this.levelUp();
                        msg = new StringBuffer().append("\u5347\u7ea7\u81f3\uff1a").append(player.level).append("\n").append(msg).toString();
                    }
                    // A pendingBattleScript takes precedence over the defeated
                    // sprite's own script, and it is cleared first so it runs only once.
                    if (this.pendingBattleScript != null) {
                        String name = this.pendingBattleScript;
                        this.pendingBattleScript = null;
                        this.loadScript(levelArchive, name);
                    } else if (this.findSpriteById(this.targetKind).hp <= 0) {
                        if (this.findSpriteById(this.targetKind).defeatScript != null) {
                            this.loadScript(levelArchive, this.findSpriteById(this.targetKind).defeatScript);
                        } else {
                            this.removeTarget();
                        }
                    }
                    scriptLine = 0;
                    // Goes in at the front so the reward text is read before any lines loadScript
                    // queued just above; scriptLine is reset so reading restarts there.
                    scriptLines.insertElementAt(new StringBuffer().append("4").append(msg).toString(), 0);
                    screenState = 11;
                    setScriptState(3);
                    break;
                }
                this.loadScript(resourceLoader, "/end.s");
                screenState = 11;
                setScriptState(3);
                break;
            }
        }
        System.gc();
    }

    /**
     * Removes the current opponent; removeSprite also sets targetKind to -1.
     */
    private void removeTarget() {
        this.removeSprite(this.targetKind);
    }

    private void handleMovementInput() {
        if (scriptState != 5) {
            return;
        }
        // Only one direction is taken per frame, checked in this order: downPressed, upPressed,
        // rightPressed, leftPressed.
        if (this.downPressed) {
            this.moveHero(3);
        } else if (this.upPressed) {
            this.moveHero(1);
        } else if (this.rightPressed) {
            this.moveHero(2);
        } else if (this.leftPressed) {
            this.moveHero(4);
        }
        if (this.fireHeld) {
            ++this.fireHeldTicks;
        }
    }

    // Turns a nearby sprite toward the player; restores its direction if it cannot move that way.
    private void chaseHero(Sprite s) {
        if (s.aggression > 10) {
            // Distances are whole tiles. A sprite 1 or 2 tiles away horizontally turns along x,
            // otherwise 1 or 2 tiles away vertically it turns along y. Facing 2 steps left, 4
            // right, 3 up and 1 down, as stepSprite moves them.
            int dx = Math.abs(s.posX - player.posX) / this.tileWidth;
            int dy = Math.abs(s.posY - player.posY) / this.tileHeight;
            byte old = s.facing;
            if (dx <= 2 && dx > 0) {
                if (s.posX > player.posX) {
                    s.setFacing(2);
                } else if (s.posX < player.posX) {
                    s.setFacing(4);
                }
            } else if (dy <= 2 && dy > 0) {
                if (s.posY > player.posY) {
                    s.setFacing(3);
                } else if (s.posY < player.posY) {
                    s.setFacing(1);
                }
            }
            if (!this.canPlaceSprite(s)) {
                s.facing = old;
            }
        }
    }

    /**
     * One game tick: the notice timer, one script line, the per-screen work, then either a
     * transition step or a plain synchronous repaint.
     */
    private void updateGame() {
        // Counts frame time up to noticeDuration; when a message is pending, a non-null
        // mapScriptName starts the battle named by tilesetName, otherwise the level is left.
        if (this.noticeShowing) {
            this.noticeElapsed += frameMillis;
            if (this.noticeElapsed >= this.noticeDuration) {
                this.noticeShowing = false;
                if (this.hasMessage) {
                    if (this.mapScriptName != null) {
                        setScriptState(5);
                        scriptLines.removeAllElements();
                        this.startBattle(this.tilesetName);
                        screenState = 11;
                    } else {
                        this.leaveLevel(0);
                    }
                    this.hasMessage = false;
                }
            }
        }
        this.runScriptStep();
        ++this.animCounter;
        switch (screenState) {
            case 11: {
                this.handleMovementInput();
                // Index 0 is the hero, so wandering starts at 1; the scripted walker and inactive
                // sprites are skipped. Each turns at random one time in 30, only visible ones
                // move, and a blocked sprite calls turnRandomly with chance 1, which always picks
                // a random facing, possibly the same.
                for (int i = 1; i < sprites.size(); ++i) {
                    Sprite s = (Sprite)sprites.elementAt(i);
                    if (this.walkerKind == i || !s.active) continue;
                    this.turnRandomly(s, 30);
                    if (!this.isSpriteVisible(s)) continue;
                    if (this.canPlaceSprite(s)) {
                        this.chaseHero(s);
                        stepSprite(s);
                        continue;
                    }
                    this.turnRandomly(s, 1);
                }
                break;
            }
            case 14: {
                // When the text page times out, the script resumes and the game returns to the
                // purchase list recorded in pendingAction, to the battle skill menu when
                // pendingSkill is 19, or else to the map.
                this.textPageElapsed += frameMillis;
                if (this.textPageElapsed >= this.textPageDuration) {
                    this.textPageDark = false;
                    this.textPageElapsed = 0;
                    setScriptState(3);
                    if (!this.pauseOnHide) {
                        this.pauseOnHide = true;
                    }
                    if (this.pendingAction == 27) {
                        this.pendingAction = -1;
                        this.battleShopMenu.focus();
                        screenState = 27;
                        break;
                    }
                    if (this.pendingAction == 34) {
                        this.pendingAction = -1;
                        this.buyEquipMenu.focus();
                        screenState = 34;
                        break;
                    }
                    if (this.pendingAction == 21) {
                        this.pendingAction = -1;
                        this.buyItemMenu.focus();
                        screenState = 21;
                        break;
                    }
                    if (this.pendingSkill != 19) {
                        screenState = 11;
                        break;
                    }
                    this.pendingSkill = -1;
                    this.battleSkillMenu.focus();
                    screenState = 32;
                }
                break;
            }
            case 13: {
                // fadeStep counts ticks spent on the stripe screen until restoreMapState resets
                // it.
                ++this.fadeStep;
                break;
            }
            case 36: {
                // The post-increment runs walkSteps + 1 steps; walkSteps 3 moves on counters 0
                // to 3, then returns to state 11.
                if (this.walkStep++ <= this.walkSteps) {
                    // walkerKind 0 means the hero moves in direction walkDirection; otherwise the
                    // sprite with that id steps if it can be placed.
                    if (this.walkerKind == 0) {
                        this.moveHero(this.walkDirection);
                        break;
                    }
                    Sprite temp = this.findSpriteById(this.walkerKind);
                    if (!this.canPlaceSprite(temp)) break;
                    stepSprite(temp);
                    break;
                }
                setScriptState(3);
                screenState = 11;
                this.walkerKind = -1;
                break;
            }
            case 12: {
                // arrowOffset wraps to 0 once it passes 4, giving a five-frame cycle.
                if (this.arrowOffset++ <= 3) break;
                this.arrowOffset = 0;
                break;
            }
            case 99: {
                // creditsTimer drives both the scrolling credits and the restart once it reaches
                // 200 in paint.
                ++this.creditsTimer;
                this.repaint();
                break;
            }
        }
        // Transitions are paused while screenState is 13; updateTransition repaints on its own, so
        // repaint here only when no transition is running.
        if (this.inTransition && screenState != 13) {
            this.updateTransition();
        }
        if (!this.inTransition) {
            this.repaintNow();
        }
    }

    
    /**
     * Draws the screen in several passes over screenState: backgrounds, the map with sprites,
     * menus, dialogs and their panels, then notice, caption, flying image and soft-key labels.
     * Some screens open offer dialogs from inside paint by changing screenState, so the later
     * passes of the same call already draw the dialog.
     */
    public final void paint(final Graphics g) {
        g.setFont(GameCanvas.largeFont);
        switch (GameCanvas.screenState) {
            case 11: {
                // On the map, a dead hero, or npcA or npcB holding 1 while kills or deaths are
                // still 0, opens the matching offer dialog in state 23.
                if (player.hp <= 0) {
                    final String str = "英勇献身,想获得死亡原地复活?只需发送1条短信秘籍(2元/条）客服000-00000000";
                    final String[] array = wrapTextLines(str, iApp.screenWidth - 35);
                    this.reviveItemPanel = new Menu(null, array, 5, iApp.screenHeight - 170, array.length, 1, iApp.screenWidth - 18);
                    this.dialog.title = "购买复活秘籍";
                    this.dialog.show();
                    GameCanvas.screenState = 23;
                }
                if (this.kills == 0 && this.npcA.value == 1) {
                    final String s = "开启所有关卡，畅通无阻。只需2条（2元/条）。示例公司客服：000-00000000";
                    final String[] array2 = wrapTextLines(s, iApp.screenWidth - 35);
                    this.levelItemPanel = new Menu(null, array2, 5, iApp.screenHeight - 170, array2.length, 1, iApp.screenWidth - 18);
                    this.dialog.title = "购买关卡秘籍";
                    this.dialog.show();
                    GameCanvas.screenState = 23;
                }
                if (this.deaths == 0 && this.npcB.value == 1) {
                    final String s2 = "天下宝物尽收囊底！心动不如行动！只需1条（2元/条）。示例公司客服：000-00000000";
                    final String[] array3 = wrapTextLines(s2, iApp.screenWidth - 35);
                    this.boxItemPanel = new Menu(null, array3, 5, iApp.screenHeight - 170, array3.length, 1, iApp.screenWidth - 18);
                    this.dialog.title = "购买宝箱秘籍";
                    this.dialog.show();
                    GameCanvas.screenState = 23;
                    break;
                }
                break;
            }
            case 19:
            case 25:
            case 26:
            case 27:
            case 31:
            case 32:
            case 41: {
                // These menu states share a black backdrop and optional battleBackground. Their own
                // content is painted in a later pass through paintBattle.
                g.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                if (this.battleBackground != null) {
                    g.drawImage(this.battleBackground, 0, 0, 20);
                    break;
                }
                break;
            }
            case 20: {
                g.setColor(0);
                // The clip width is fadeStep whole screens wide. At 0 nothing shows, and at 1 or
                // more the stripes cover the full width. The stripes are 8 px apart and shift down
                // with animCounter.
                g.setClip(0, 0, this.fadeStep * iApp.screenWidth, iApp.screenHeight);
                for (int lineY = 0; lineY < iApp.screenHeight; lineY += 8) {
                    g.drawLine(0, lineY + this.animCounter - 1, iApp.screenWidth, lineY + this.animCounter - 1);
                }
                break;
            }
            case 38: {
                g.setColor(0);
                g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                g.setColor(whiteColor);
                // The pause screen only tells which key resumes; keyPressed in state 38 waits for
                // -7.
                g.drawString("游戏暂停中，请按右软键返回", 10, 148, 20);
                g.drawString("返回", 205, 290, 20);
                break;
            }
            case 99: {
                g.setColor(GameCanvas.whiteColor);
                g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                if (this.creditsImage != null) {
                    drawImageIfPresent(g, this.creditsImage, (iApp.screenWidth - this.creditsImage.getWidth()) / 2, (iApp.screenHeight - this.creditsImage.getHeight()) / 2);
                }
                if (this.creditsLines != null) {
                    for (int j = 0; j < this.creditsLines.length; ++j) {
                        // The credits start at the bottom and rise 2 px per creditsTimer step,
                        // stopping 15 px from the top. For example, a 320 px screen with
                        // creditsTimer 100 puts the first line at 120. Each further line sits 20 px
                        // lower.
                        this.creditsY = iApp.screenHeight - this.creditsTimer * 2;
                        if (this.creditsY <= 15) {
                            this.creditsY = 15;
                        }
                        drawOutlinedText(g, this.creditsLines[j], (iApp.screenWidth - measureText(this.creditsLines[j])) / 2, this.creditsY + j * 20, whiteColor, 0);
                    }
                }
                // The restart happens in paint, not in the tick, once creditsTimer reaches 200.
                if (this.creditsTimer >= 200) {
                    this.startGame(false);
                    break;
                }
                break;
            }
            case 103: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(255, 255, 255);
                // Shift binds more loosely than minus, so x is (240 - width) / 2, which centres
                // the prompt.
                g.drawString("是否开启声音", 240 - stringWidth("是否开启声音", GameCanvas.largeFont) >> 1, 150, 0);
                g.drawString("是", 5, 300, 0);
                g.drawString("否", 225, 300, 0);
                break;
            }
        }
        switch (GameCanvas.screenState) {
            case 11:
            case 12:
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 28:
            case 30:
            case 33:
            case 34:
            case 35:
            case 36:
            case 39:
            case 40: {
                // The shift that centres a narrow map, once it is applied below.
                int mapShift = 0;
                try {
                    // Nothing is drawn until a map has set the tile size.
                    if (this.tileWidth != 0 && this.tileHeight != 0 && GameCanvas.screenState != 13) {
                        g.setColor(0);
                        g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                        g.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
                        try {
                            this.tileMap.setView(this.groundLayer, this.offsetX, this.offsetY);
                            if (GameCanvas.mapWidth * this.tileWidth < iApp.screenWidth) {
                                mapShift = (iApp.screenWidth - GameCanvas.mapWidth * this.tileWidth) / 2;
                                g.translate(mapShift, 0);
                            }
                            this.tileMap.paint(g);
                        }
                        catch (Exception ex) {}
                        // bottoms holds each sprite's bottom edge (posY + height) and order its
                        // index in sprites, so the order can be sorted without touching the Vector.
                        final int[] bottoms = new int[GameCanvas.sprites.size()];
                        final int[] order = new int[GameCanvas.sprites.size()];
                        if (GameCanvas.screenState != 19 && GameCanvas.screenState != 25 && GameCanvas.screenState != 26 && GameCanvas.screenState != 41) {
                            for (int k = 0; k < bottoms.length; ++k) {
                                bottoms[k] = ((Sprite)GameCanvas.sprites.elementAt(k)).posY + ((Sprite)GameCanvas.sprites.elementAt(k)).height;
                                order[k] = k;
                            }
                            // Order sprites by their bottom edge so lower ones are drawn on top
                            for (int l = 0; l < GameCanvas.sprites.size() - 1; ++l) {
                                int minBottom = bottoms[l];
                                int minIndex = order[l];
                                int minPos = l;
                                for (int j = l + 1; j < GameCanvas.sprites.size(); ++j) {
                                    if (bottoms[j] < minBottom) {
                                        minBottom = bottoms[j];
                                        minIndex = order[j];
                                        minPos = j;
                                    }
                                }
                                bottoms[minPos] = bottoms[l];
                                bottoms[l] = minBottom;
                                order[minPos] = order[l];
                                order[l] = minIndex;
                            }
                            Sprite sprite;
                            // A sprite named "sp" is drawn first, under all others, and skipped in
                            // the sorted pass.
                            if ((sprite = findObject("sp")) != null) {
                                sprite.draw(g, this.offsetX, this.offsetY);
                            }
                            for (int i = 0; i < order.length; ++i) {
                                final Sprite other = (Sprite)GameCanvas.sprites.elementAt(order[i]);
                                if (this.isSpriteVisible(other) && other.name.compareTo("sp") != 0) {
                                    other.draw(g, this.offsetX, this.offsetY);
                                }
                            }
                        }
                        // The overlay layer is drawn after the sprites, so its tiles cover them.
                        this.drawOverlayLayer(g);
                    }
                }
                catch (Exception ex2) {}
                // This sits outside the try block, so the shift is undone even when the map or
                // sprite drawing throws, and only a shift that was applied is undone.
                g.translate(-mapShift, 0);
                if (this.questPanel != null) {
                    drawPanel(g, 5, 20, iApp.screenWidth - 10, 20 * this.questPanel.rows + 20, true);
                    if (this.questPanel.getSelected() != 0) {
                        // This highlights the open sub-list. It sits (questSelectedRow -
                        // questScroll) rows down the visible window and is 20 px tall per entry in
                        // questParagraphLines for the selected row.
                        drawPanel(g, 11, 25 + 20 * (this.questSelectedRow - this.questScroll), iApp.screenWidth - 20, this.questParagraphLines[this.questPanel.getSelected()].length * 20, true);
                    }
                    // Only a window of questPanel.rows lines starting at questScroll is shown. The
                    // loop also stops at the end of questLines, so a short list never reads past
                    // the array.
                    for (int line = this.questScroll; line < this.questScroll + this.questPanel.rows && line < this.questLines.length; ++line) {
                        g.setColor(254, 251, 1);
                        // Each visible quest line sits 20 pixels below the previous one, counted
                        // from the first visible line.
                        drawOutlinedText(g, this.questLines[line], 15, 28 + 20 * (line - this.questScroll), 0, 16776960);
                    }
                    break;
                }
                break;
            }
        }
        switch (GameCanvas.screenState) {
            case 16: {
                this.gameMenu.paint(g);
                break;
            }
        }
        switch (GameCanvas.screenState) {
            case 20: {
                this.itemShopMenu.paint(g);
                break;
            }
            case 33: {
                this.equipShopMenu.paint(g);
                break;
            }
            case 39: {
                this.buyScrollMenu.paint(g);
                // The highlighted offer's long description is drawn in a panel below the menu,
                // wrapped 24 pixels narrower than the screen, 23 pixels per line.
                switch (this.buyScrollMenu.getSelected()) {
                    case 0: {
                        this.infoText = "获得5000两游戏币，致富奔小康。只需1条（2元/条）。示例公司客服：000-00000000";
                        break;
                    }
                    case 1: {
                        this.infoText = "连升5级，超值优惠。只需1条（2元/条）。示例公司客服：000-00000000";
                        break;
                    }
                    case 2: {
                        this.infoText = "获得永久双倍经验、金钱，体验冲浪般快感！只需1条（2元/条）。示例公司客服：000-00000000";
                        break;
                    }
                }
                drawPanel(g, 0, 155, iApp.screenWidth, 110, true);
                g.setColor(GameCanvas.whiteColor);
                this.infoLines = wrapTextLines(this.infoText, iApp.screenWidth - 24);
                for (int n4 = 0; n4 < this.infoLines.length; ++n4) {
                    g.drawString(this.infoLines[n4], 7, 163 + n4 * 23, 0);
                }
                break;
            }
        }
        switch (GameCanvas.screenState) {
            case 12: {
                // boxY moves the whole dialog box: 169 normally, 65 with invertKeys, and -70 when
                // labelX is 1.
                int boxY = GameCanvas.invertKeys ? 65 : 169;
                if (this.labelX == 1) {
                    boxY = -70;
                }
                final int speakerKind = findSpriteKindByName(this.speakerName);
                int nameShift = 0;
                // A speaker with no sprite has no portrait box, so the name moves 20 px left into
                // the free space.
                if (speakerKind < 0) {
                    nameShift = 20;
                }
                if (this.sayBackground != null) {
                    g.drawImage(this.sayBackground, 0, iApp.screenHeight - this.sayBackground.getHeight(), 0);
                }
                // No name is drawn for the player's own lines or when a portrait banner is shown.
                if (this.speakerName.compareTo(GameCanvas.player.name) != 0 && this.portraitImage == null) {
                    drawOutlinedText(g, this.speakerName, 25 - nameShift, 70 + boxY, GameCanvas.whiteColor, 0);
                }
                if (speakerKind >= 0) {
                    final Sprite speaker = this.findSpriteById(speakerKind);
                    int frame;
                    if ((frame = 0 * speaker.frameCount) >= speaker.frames.length) {
                        frame = speaker.frames.length - 1;
                    }
                    if (this.portraitImage != null) {
                        g.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
                        // The banner is placed just above the background image, so sayBackground
                        // must be loaded whenever portraitImage is set.
                        drawImageIfPresent(g, this.portraitImage, 0, iApp.screenHeight - this.sayBackground.getHeight() - this.portraitImage.getHeight() + 1);
                    }
                    else {
                        g.setColor(0);
                        g.drawRect(3, 71 + boxY, 17, 17);
                        g.setColor(GameCanvas.whiteColor);
                        g.fillRect(4, 72 + boxY, 16, 16);
                        g.setClip(4, 72 + boxY, 16, 16);
                        drawImageIfPresent(g, speaker.frames[frame], 4, 68 + boxY);
                    }
                    g.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
                }
                // At most two lines are drawn from pageIndex, 20 pixels apart.
                int shown = 0;
                for (int n = this.pageIndex; n < GameCanvas.bodyLines.length; ++n) {
                    g.setFont(GameCanvas.largeFont);
                    g.setColor(0);
                    g.drawString(GameCanvas.bodyLines[n], 7, 99 + (n - this.pageIndex) * 20 + boxY, 0);
                    if (++shown >= 2) {
                        break;
                    }
                }
                if (this.dialogArrowImage != null) {
                    // arrowOffset moves this image vertically under the text.
                    drawImageIfPresent(g, this.dialogArrowImage, (iApp.screenWidth - this.dialogArrowImage.getWidth()) / 2, 128 + boxY + this.arrowOffset);
                    break;
                }
                break;
            }
            case 13: {
                g.setColor(0);
                for (int lineY = 0; lineY < iApp.screenHeight; lineY += 8) {
                    g.drawLine(0, lineY + this.animCounter - 1, iApp.screenWidth, lineY + this.animCounter - 1);
                }
                break;
            }
            case 14: {
                if (this.textPageDark) {
                    g.setColor(0);
                    g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                }
                // An empty text page, such as command 'W' makes, draws only the optional dark
                // fill.
                if (GameCanvas.textPageLines.length > 0) {
                    this.textPageMenu.paint(g);
                    break;
                }
                break;
            }
            case 17: {
                this.statusPanel.paint(g);
                break;
            }
            case 18: {
                this.systemMenu.paint(g);
                break;
            }
            case 19:
            case 25:
            case 26:
            case 27:
            case 31:
            case 32:
            case 41: {
                // The battle scene is drawn first; the shop or skill list goes on top.
                this.paintBattle(g);
                if (GameCanvas.screenState == 27) {
                    this.battleShopMenu.paint(g);
                    g.setColor(0);
                    g.drawString(new StringBuffer().append("剩余金钱:").append(GameCanvas.player.money).append("两").toString(), 10, 220, 20);
                    break;
                }
                if (GameCanvas.screenState == 32) {
                    this.battleSkillMenu.paint(g);
                    break;
                }
                break;
            }
            case 21: {
                this.buyItemMenu.paint(g);
                // Remaining money is shown at the top while buying.
                drawOutlinedText(g, new StringBuffer().append("剩余银两：").append(GameCanvas.player.money).toString(), 100, 1, GameCanvas.whiteColor, 0);
                break;
            }
            case 22: {
                this.sellItemMenu.paint(g);
                break;
            }
            case 28: {
                this.skillMenu.paint(g);
                break;
            }
            case 30: {
                this.equipMenu.paint(g);
                break;
            }
            case 34: {
                this.buyEquipMenu.paint(g);
                drawOutlinedText(g, new StringBuffer().append("剩余银两：").append(GameCanvas.player.money).toString(), 100, 1, GameCanvas.whiteColor, 0);
                break;
            }
            case 35: {
                this.sellEquipMenu.paint(g);
                break;
            }
        }
        switch (GameCanvas.screenState) {
            case 24:
            case 25:
            case 26: {
                this.itemMenu.paint(g);
                break;
            }
        }
        switch (GameCanvas.screenState) {
            case 23:
            case 26:
            case 41: {
                // The list or offer text being confirmed is drawn behind the dialog, picked by
                // dialog.title, and the dialog itself goes on top at the end.
                if (this.dialog.title.compareTo("购买物品") == 0) {
                    this.buyItemMenu.paint(g);
                    drawOutlinedText(g, new StringBuffer().append("剩余银两：").append(GameCanvas.player.money).toString(), 100, 1, GameCanvas.whiteColor, 0);
                }
                else if (this.dialog.title.compareTo("战斗购买物品") == 0) {
                    this.battleShopMenu.paint(g);
                    g.setColor(0);
                    g.drawString(new StringBuffer().append("剩余金钱:").append(GameCanvas.player.money).append("两").toString(), 10, 220, 20);
                }
                else if (this.dialog.title.compareTo("卖出物品") == 0) {
                    this.sellItemMenu.paint(g);
                }
                else if (this.dialog.title.compareTo("使用物品") == 0) {
                    this.itemMenu.paint(g);
                }
                if (this.dialog.title.compareTo("购买装备") == 0) {
                    this.buyEquipMenu.paint(g);
                    drawOutlinedText(g, new StringBuffer().append("剩余银两：").append(GameCanvas.player.money).toString(), 100, 1, GameCanvas.whiteColor, 0);
                }
                else if (this.dialog.title.compareTo("卖出装备") == 0) {
                    this.sellEquipMenu.paint(g);
                }
                else if (this.dialog.title.compareTo("更换装备") == 0) {
                    this.equipMenu.paint(g);
                }
                else if (this.dialog.title.compareTo("购买复活秘籍") == 0) {
                    this.reviveItemPanel.paint(g);
                }
                else if (this.dialog.title.compareTo("购买关卡秘籍") == 0) {
                    this.levelItemPanel.paint(g);
                }
                else if (this.dialog.title.compareTo("购买宝箱秘籍") == 0) {
                    this.boxItemPanel.paint(g);
                }
                else if (this.dialog.title.compareTo("是否升级") == 0) {
                    this.subPanelE.paint(g);
                }
                else if (this.dialog.title.compareTo("购买5000游戏币") == 0) {
                    this.coinPanel.paint(g);
                }
                else if (this.dialog.title.compareTo("购买技能秘籍") == 0) {
                    this.skillBookNotice.paint(g);
                }
                else if (this.dialog.title.compareTo("购买秘籍") == 0) {
                    this.infoText = "点击是完成购买操作 \n点击否取消购买操作";
                    drawPanel(g, 30, 130, 170, 60, true);
                    g.setColor(GameCanvas.whiteColor);
                    this.infoLines = wrapTextLines(this.infoText, iApp.screenWidth);
                    for (int n2 = 0; n2 < this.infoLines.length; ++n2) {
                        g.drawString(this.infoLines[n2], 35, 138 + n2 * 23, 0);
                    }
                }
                this.dialog.paint(g);
                break;
            }
            case 100: {
                try {
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                    // The splash images are loaded on each paint while animCounter is below 16;
                    // later paints keep the last one.
                    if (this.animCounter < 8) {
                        this.splashImage = Image.createImage("/mo.png");
                    }
                    else if (this.animCounter < 16) {
                        this.splashImage = Image.createImage("/8me8.png");
                    }
                }
                catch (Exception ex3) {}
                drawImageIfPresent(g, this.splashImage, (iApp.screenWidth - this.splashImage.getWidth()) / 2, (iApp.screenHeight - this.splashImage.getHeight()) / 2);
                break;
            }
            case 101: {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                if (this.titleAnimation != null) {
                    this.titleAnimation.draw(g, iApp.screenWidth / 2, iApp.screenHeight / 2);
                }
                // The second effect starts only once the first has left frame 0, so titleAnimation
                // must be set whenever titleMenuAnimation is.
                if (this.titleMenuAnimation != null && this.titleAnimation.getFrame() != 0) {
                    this.titleMenuAnimation.draw(g, iApp.screenWidth / 2, iApp.screenHeight / 2);
                    break;
                }
                break;
            }
            case 102: {
                g.setColor(0);
                g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                g.translate(30, 0);
                this.helpPage.paint(g);
                this.helpPage.centerY();
                g.setColor(255, 255, 255);
                drawOutlinedText(g, "返回", iApp.screenWidth - 65, iApp.screenHeight - GameCanvas.labelFont.getHeight(), 0, whiteColor);
                break;
            }
        }
        // A notice is drawn over any screen while its timer runs in updateGame.
        if (this.noticeShowing) {
            this.noticeMenu.paint(g);
        }
        // The caption is hidden on the battle screens, the offer list and text pages.
        if (this.captionText != null && GameCanvas.screenState != 19 && GameCanvas.screenState != 39 && GameCanvas.screenState != 27 && GameCanvas.screenState != 32 && GameCanvas.screenState != 25 && GameCanvas.screenState != 26 && GameCanvas.screenState != 41 && GameCanvas.screenState != 14) {
            g.setFont(GameCanvas.largeFont);
            drawOutlinedText(g, this.captionText, 2, 2, 0, GameCanvas.whiteColor);
            g.setFont(GameCanvas.smallFont);
        }
        if (this.flyImage != null) {
            // The flying image stays for flyFrames paints, not ticks. inputBlocked is true while it
            // shows and is cleared when the image is dropped.
            if (this.flyElapsed < this.flyFrames) {
                this.inputBlocked = true;
                ++this.flyElapsed;
                g.drawImage(this.flyImage, this.flyX, this.flyY, 0);
            }
            else {
                this.inputBlocked = false;
                this.flyImage = null;
            }
        }
        // The soft-key labels appear only on screen 11 during scriptState 5, and not while
        // questReturnScreen is 24.
        if (this.questReturnScreen != 24 && (GameCanvas.screenState != 24 || this.lastScreen != 19) && GameCanvas.screenState != 19 && GameCanvas.screenState != 12 && GameCanvas.screenState != 14 && GameCanvas.screenState != 100 && GameCanvas.scriptState == 5 && GameCanvas.screenState == 11) {
            g.setFont(GameCanvas.labelFont);
            g.setColor(0);
            drawOutlinedText(g, "秘笈", 2, iApp.screenHeight - GameCanvas.labelFont.getHeight(), 0, whiteColor);
            drawOutlinedText(g, "菜单", iApp.screenWidth - stringWidth("菜单", GameCanvas.labelFont), iApp.screenHeight - GameCanvas.labelFont.getHeight(), 0, whiteColor);
        }
    }

    /**
     * Paints the battle scene: the opponent, the hero, the damage numbers and
     * the status bars at the bottom and top of the screen.
     */
    private void paintBattle(Graphics g) {
        // Hit phase: the spell banner while casting, the opponent shaking on the first step, and a
        // number rising from y 112, "+" for healing or "-" for damage.
        if (isActive) {
            if (castingSpell) {
                drawImageIfPresent(g, spellBanner, 65, 85);
            }
            // The target shakes on the first step unless spellTarget is 0, which shows a "+" gain
            // instead.
            if (transitionStep == 1 && spellTarget != 0) {
                findSpriteById(targetKind).shake(3);
            }

            findSpriteById(targetKind).draw(g, 0, 0);

            if (spellTarget == 0) {
                // The number rises 2 pixels per step. At transitionStep 5 it is drawn at y 102.
                drawOutlinedText(g, "+" + heroDamage, Sprite.baseY, 112 - transitionStep * 2, 0, whiteColor);
            } else {
                drawOutlinedText(g, "-" + heroDamage, Sprite.baseX, 112 - transitionStep * 2, 0, whiteColor);
            }

        } else if (exiting && transitionStep >= 6) {
            // defeated opponent slides out to the right
            if (findSpriteById(targetKind).hp > 0) {
                // Slides 20 pixels per step, starting at 20 when transitionStep is 6.
                findSpriteById(targetKind).draw(g, (transitionStep - 5) * 20, 0);
            }
        } else if (((findSpriteById(targetKind).hp < 0
                && transitionStep % 2 == 1) || findSpriteById(targetKind).hp > 0)) {
            // draw monster's image, blinking when its hp is below zero
            findSpriteById(targetKind).draw(g);
        }

        // draw hero's image.
        if (isBusy || !canRetry) {
            // Outside the counterattack the hero is drawn plainly; in transition 55 it shakes on
            // the first step and shows damageTaken rising.
            player.draw(g);
        } else {
            if (transitionStep == 1) {
                player.shake(3);
            }

            player.draw(g, 0, 0);
            drawOutlinedText(g, "-" + damageTaken, Sprite.baseY, 112 - transitionStep * 2, 0, whiteColor);
        }

        if (castingSpell) {
            currentSpell.draw(g);
            // transitionStep advances only while castingSpell is set. After the last frame, the
            // transition finishes.
            if (transitionStep++ > currentSpell.animFrames) {
                finishTransition(58);
            }
        }

        g.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);

        drawImageIfPresent(g, battlePanelImage, 0, 240);

        // highlight the selected direction key
        if (battleMenu.getSelected() == 0) {
            // Only the highlighted battle entry's icon is drawn, at the cross positions keyPressed
            // moves between.
            drawImageIfPresent(g, attackIcon, 184, 272);
        } else if (battleMenu.getSelected() == 1) {
            drawImageIfPresent(g, fleeIcon, 207, 272);
        } else if (battleMenu.getSelected() == 2) {
            drawImageIfPresent(g, buyIcon, 184, 295);
        } else if (battleMenu.getSelected() == 3) {
            drawImageIfPresent(g, itemIcon, 161, 272);
        } else if (battleMenu.getSelected() == 4) {
            drawImageIfPresent(g, skillIcon, 184, 249);
        }

        g.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);

        drawImageIfPresent(g, hpBarImage, 59, 267);
        drawImageIfPresent(g, mpBarImage, 59, 277);
        drawImageIfPresent(g, expBarImage, 59, 285);

        drawOutlinedText(g, findSpriteById(targetKind).name, 5, 4, whiteColor, 0);
        drawImageIfPresent(g, enemyLabelImage, 138, 4);

        // opponent's hp bar
        int enemyBar;
        // The black part grows from x 232 leftward. With maxHp 100 and hp 25 it is 66 pixels wide.
        // Negative hp would exceed 88, so the width is capped. A maxHp of 0 throws.
        if ((enemyBar = 88 * (findSpriteById(targetKind).maxHp - findSpriteById(targetKind).hp) / findSpriteById(targetKind).maxHp) > 88) {
            enemyBar = 88;
        }
        g.setColor(0, 0, 0);
        g.fillRect(232 - enemyBar, 8, enemyBar, 10);

        g.setColor(0, 255, 0);
        if (player.level < 9) {
            g.drawString("" + player.level, 134, 292, 0);
        } else {
            g.drawString("" + player.level, 132, 292, 0);
        }

        g.setColor(0, 0, 0);
        int heroHp;
        // Negative hp is clamped to 0, so the black part is never wider than 91. With maxHp 200 and
        // hp 50 it is 68 pixels, ending at x 150.
        if ((heroHp = player.hp) < 0) {
            heroHp = 0;
        }
        g.fillRect(150 - 91 * (player.maxHp - heroHp) / player.maxHp, 267, 91 * (player.maxHp - heroHp) / player.maxHp, 7);

        // Mana bar: up to 76 pixels of black ending at x 135, the missing share of maxMp.
        g.fillRect(135 - 76 * (player.maxMp - player.mp) / player.maxMp, 277, 76 * (player.maxMp - player.mp) / player.maxMp, 5);

        // Same scheme for exp against expToNextLevel(): at most 61 pixels wide, ending at x
        // 120.
        g.fillRect(120 - 61 * (expToNextLevel() - player.exp) / expToNextLevel(), 285, 61 * (expToNextLevel() - player.exp) / expToNextLevel(), 7);

    }

    /**
     * Looks up a sprite by its name.
     *
     * @param name the specified name.
     * @return the kind of the first sprite with that name, or -1 if none.
     */
    private static int findSpriteKindByName(String name) {
        for (int i = 0; i < sprites.size(); i++) {
            if (name.compareTo(((Sprite) sprites.elementAt(i)).name) == 0) {
                return ((Sprite) sprites.elementAt(i)).kind;
            }
        }
        return -1;
    }

    /**
     * One step of the hero in movement codes (1 up, 2 right, 3 down, 4 left). The hero faces the
     * opposite facing code, runs the event script of the cell under its hit-box centre when it has
     * just entered that cell, and then moves, scrolls or slides around an obstacle.
     */
    private void moveHero(int direction) {
        player.faceOpposite(direction);

        int scriptIndex;

        // The centre is taken before this step's move, so an event runs on the first press after
        // the hero has arrived in a new cell.
        int cellIndex = cellIndexAt(player.posX + player.hitX + player.hitW / 2, player.posY + player.hitY + player.hitH / 2);
        if ((scriptIndex = findEventIndex(cellIndex)) != -1) {
            if (currentCell != cellIndex) {
                // a marked cell only runs its script once while the hero stays on marked cells
                if (!isMarkedCell(cellIndex) || !onMarkedCell) {
                    loadScript(levelArchive, new StringBuffer()
                            .append("/")
                            .append(eventScripts[scriptIndex])
                            .toString());

                    setScriptState(3);
                }
            }
        }

        onMarkedCell = isMarkedCell(cellIndex);

        currentCell = cellIndex;

        // canPlaceSprite must run first: it sets blockedByCell, which nudgeHero relies on.
        if (canPlaceSprite(player)) {
            moveHeroDirection(direction);
        } else // blocked: try to slide around the obstacle
        {
            nudgeHero(direction);

        }

    }

    /**
     * Slides the hero around a wall corner: when the cell straight ahead of the hit-box centre is
     * open, the hero steps sideways toward that cell's column or row. A sprite collision, with
     * blockedByCell false, gets no slide.
     */
    private void nudgeHero(int direction) {
        if (!blockedByCell) {
            return;
        }

        int left = player.posX + player.hitX;
        int top = player.posY + player.hitY;

        int centerX = left + player.hitW / 2;
        int centerY = top + player.hitH / 2;

        int right = left + player.hitW;
        int bottom = top + player.hitH;

        int st = 0;

        switch (direction) {
            case 1:
                if (isCellOpen(cellIndexAt(centerX, top - player.step))) {
                    // Example with 16-pixel tiles: centre x 40 lies in column 2, so lineX is 32;
                    // posX 30 gives delta -2 and the hero moves right (2).
                    int lineX = (centerX / tileWidth) * tileWidth;
                    int deltaX = player.posX - lineX;

                    st = deltaX < 0 ? 2 : 4;

                } else {
                    return;
                }

                break;

            case 2:
                if (isCellOpen(cellIndexAt(right + player.step, centerY))) {
                    // lineY is the top of the row above the centre's row: with 16-pixel tiles and
                    // centre y 40 it is 16, and posY 10 gives a downward (3) slide.
                    int lineY = (centerY / tileHeight - 1) * tileHeight;
                    int deltaY = player.posY - lineY;

                    st = deltaY < 0 ? 3 : 1;
                } else {
                    return;
                }

                break;

            case 3:
                // Downward looks two steps below the bottom edge instead of one.
                if (isCellOpen(cellIndexAt(centerX, bottom + player.step * 2))) {
                    int lineX = (centerX / tileWidth) * tileWidth;
                    int deltaX = player.posX - lineX;

                    st = deltaX < 0 ? 2 : 4;

                } else {
                    return;
                }
                break;

            case 4:
                if (isCellOpen(cellIndexAt(left - player.step, centerY))) {
                    int lineY = (centerY / tileHeight - 1) * tileHeight;
                    int deltaY = player.posY - lineY;

                    st = deltaY < 0 ? 3 : 1;
                } else {
                    return;
                }
                break;

            default:
                return;
        }

        moveHeroDirection(st);
    }

    /**
     * Judge if a sprite can move one step in its facing direction. Touching
     * another sprite may start that sprite's script.
     *
     * @param sprite the sprite want to move.
     * @return <code>true</code> if it can, <code>false</code> otherwise.
     */
    private boolean canPlaceSprite(Sprite sprite) {
        blockedCell = -1;
        blockedByCell = false;

        boolean result = true;

        int hitLeft = sprite.posX + sprite.hitX;
        int hitTop = sprite.posY + sprite.hitY;
        int newX = sprite.posX;
        int newY = sprite.posY;

        // Facing codes move the probe: 1 down (+y), 3 up, 2 left (-x), 4 right. The moved sprite
        // must then stay fully inside the map's pixel size.
        switch (sprite.facing) {
            case 1:
                hitTop += sprite.step;
                newY += sprite.step;
                break;

            case 3:
                hitTop -= sprite.step;
                newY -= sprite.step;
                break;

            case 2:
                hitLeft -= sprite.step;
                newX -= sprite.step;
                break;

            case 4:
                hitLeft += sprite.step;
                newX += sprite.step;
                break;
        }
        // out of the map
        if (newX < 0
                || newY < 0
                || newX + sprite.width >= mapWidth * tileWidth
                || newY + sprite.height >= mapHeight * tileHeight) {

            // A hero stopped by the map edge also drops targetKind.
            if (sprite.kind == 0) {
                targetKind = -1;

            }
            return false;
        }

        // check the cells under the edges, the corners and the center of the hit box
        blockedCell = cellIndexAt(hitLeft + sprite.hitW / 2, hitTop);
        if (!isCellOpen(blockedCell)) {
            blockedByCell = true;
            return false;
        }

        blockedCell = cellIndexAt(hitLeft + sprite.hitW / 2, hitTop + sprite.hitH);
        if (!isCellOpen(blockedCell)) {
            blockedByCell = true;
            return false;
        }

        blockedCell = cellIndexAt(hitLeft, hitTop + sprite.hitH / 2);
        if (!isCellOpen(blockedCell)) {
            blockedByCell = true;
            return false;
        }

        blockedCell = cellIndexAt(hitLeft + sprite.hitW, hitTop + sprite.hitH / 2);
        if (!isCellOpen(blockedCell)) {
            blockedByCell = true;
            return false;
        }

        blockedCell = cellIndexAt(hitLeft, hitTop);
        if (!isCellOpen(blockedCell)) {
            blockedByCell = true;
            return false;
        }

        blockedCell = cellIndexAt(hitLeft + sprite.hitW, hitTop);
        if (!isCellOpen(blockedCell)) {
            blockedByCell = true;
            return false;
        }

        blockedCell = cellIndexAt(hitLeft + sprite.hitW, hitTop + sprite.hitH);
        if (!isCellOpen(blockedCell)) {
            blockedByCell = true;
            return false;
        }

        blockedCell = cellIndexAt(hitLeft, hitTop + sprite.hitH);
        if (!isCellOpen(blockedCell)) {
            blockedByCell = true;
            return false;
        }

        blockedCell = cellIndexAt(hitLeft + sprite.hitW / 2, hitTop + sprite.hitH / 2);
        if (!isCellOpen(blockedCell)) {
            blockedByCell = true;
            return false;
        }

        // check the other sprites
        for (int i = 0; i < sprites.size(); i++) {
            // Five points of the moved hit box are tested against every other sprite. The first
            // collision ends the check and may start a talk script.
            if (!((Sprite) sprites.elementAt(i)).equals(sprite)) {
                if (((Sprite) sprites.elementAt(i)).contains(hitLeft, hitTop)
                        || ((Sprite) sprites.elementAt(i)).contains(hitLeft + sprite.hitW, hitTop)
                        || ((Sprite) sprites.elementAt(i)).contains(hitLeft, hitTop + sprite.hitH)
                        || ((Sprite) sprites.elementAt(i)).contains(hitLeft + sprite.hitW, hitTop + sprite.hitH)
                        || ((Sprite) sprites.elementAt(i)).contains(hitLeft + sprite.hitW / 2, hitTop + sprite.hitH / 2)) {
                    result = false;
                }

                if (result == false) {
                    // another sprite runs into the hero
                    if (!sprite.equals(player)
                            && i == 0
                            && sprite.visible
                            && sprite.hp > 0
                            && scriptState == 5
                            && battleMenu == null) {

                        // Element 0 is the hero, so this is a living, visible sprite walking into
                        // the hero while no script or battle runs: it becomes the target and its
                        // talk script loads while the hero lives.
                        targetKind = sprite.kind;

                        if (player.hp > 0) {
                            loadScript(levelArchive, sprite.talkScript);
                        }

                        setScriptState(3);
                    }

                    // the hero runs into another sprite
                    if (sprite.equals(player)) {
                        targetKind = ((Sprite) sprites.elementAt(i)).kind;
                        if (findSpriteById(targetKind) != null
                                && scriptState == 5
                                && battleMenu == null
                                && findSpriteById(targetKind).visible) {
                            // Sprites named "bx" keep their facing when the hero walks into them.
                            if (!findSpriteById(targetKind).name.equals("bx")) {
                                findSpriteById(targetKind).faceOpposite(player.facing);
                            }
                            if (player.hp > 0) {
                                loadScript(levelArchive, findSpriteById(targetKind).talkScript);
                            }
                            setScriptState(3);
                        }
                    }

                    return result;

                }

            }

        }

        return result;

    }

    private void resetMenuLayout() {
        // Places the battle menu just below the bottom of the 320-pixel screen; the selection is
        // shown by paintBattle's icons.
        battleMenu.y = iApp.screenHeight + 8;
    }

    private void refreshSoundOption() {
        // show the sound state in the option's label
        String state = soundOn == 0 ? "关" : "开";
        if (systemMenu != null) {
            // Option 2's label is rebuilt from systemMenuLabels[2] plus the sound state.
            systemMenu.items[2] = new StringBuffer().append(systemMenuLabels[2]).append(state).toString();
        }
    }

    /**
     * Turn a sprite to a random direction.
     *
     * @param sprite the sprite to turn.
     * @param chance the sprite turns with a chance of 1/<code>chance</code>.
     */
    private void turnRandomly(Sprite sprite, int chance) {
        int turn = 0;

        // nextInt() % chance may be negative, but only 0 turns the sprite. A chance of 0 throws
        // ArithmeticException.
        if (random.nextInt() % chance == 0) {
            // turn is 1 to 4 when a turn happens and 0 otherwise, which leaves the facing
            // unchanged.
            turn = Math.abs(random.nextInt() % 4) + 1;
        }
        switch (turn) {
            case 1:
                sprite.setFacing(1);
                break;
            case 2:
                sprite.setFacing(2);
                break;
            case 3:
                sprite.setFacing(3);
                break;
            case 4:
                sprite.setFacing(4);
                break;
        }
    }

    /**
     * Move an animating, active sprite one step and advance its frame.
     *
     * @param sprite the specified sprite.
     */
    private static void stepSprite(Sprite sprite) {
        if (!sprite.animating || !sprite.active) {
            return;
        }

        switch (sprite.facing) {
            case 1:
                sprite.posY += sprite.step;
                break;

            case 3:
                sprite.posY -= sprite.step;
                break;

            case 2:
                sprite.posX -= sprite.step;
                break;

            case 4:
                sprite.posX += sprite.step;
                break;
        }

        // The frame advances with each step and wraps to 0 at frameCount.
        if (++sprite.frameIndex >= sprite.frameCount) {
            sprite.frameIndex = 0;
        }
    }

    /**
     * Return <code>true</code> if the specified cell can be walked on.
     *
     * @param cellIndex the cell to detect.
     * @return <code>true</code> if it's open, <code>false</code> otherwise.
     */
    private boolean isCellOpen(int cellIndex) {
        try {
            // A cell whose first byte is 0 is blocked, as is a cell with a negative value among
            // its first moveSpeed bytes. An index past the end of cellData counts as open.
            if (cellData[cellIndex * 2 + 4] == 0) {
                return false;
            }
            for (int i = 0; i < moveSpeed; i++) {
                if (cellData[cellIndex * 2 + i + 4] < 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Returns the cell index at the specified geometry position.
     *
     * @param x the x position.
     * @param y the y position.
     * @return the cell index.
     */
    private int cellIndexAt(int x, int y) {
        // Row-major: with 16-pixel tiles and mapWidth 20, point (40, 35) is row 2, column 2, so
        // cell 42.
        return (y / tileHeight * mapWidth + x / tileWidth);
    }

    /**
     * Return <code>true</code> if any part of the specified sprite is drawn on
     * screen.
     *
     * @param sprite the specified sprite.
     * @return <code>true</code> if any part of it is drawn, <code>false</code>
     * otherwise.
     */
    private boolean isSpriteVisible(Sprite sprite) {
        // offsetX and offsetY are 0 or negative, so their absolute values are the view's top-left
        // in map pixels. Example: offsetX -100 on a 240-wide screen shows x 100 to 339, so a
        // sprite at x 90 with width 16 is visible.
        return (sprite.posX + sprite.width <= Math.abs(offsetX)
                || sprite.posY + sprite.height <= Math.abs(offsetY)
                || sprite.posX >= Math.abs(offsetX) + iApp.screenWidth
                || sprite.posY >= Math.abs(offsetY) + iApp.screenHeight)
                ? false : true;

    }

    /**
     * Judge if the view should scroll instead of the hero moving on screen.
     *
     * @param face where hero will move to.
     * @return <code>true</code> if the hero has reached the screen center in that direction.
     */
    private static boolean isHeroAtCenter(int face) {
        // Compares the hero's on-screen centre (screenX/screenY plus half its size) with the screen
        // centre. Facings other than 1 to 4 always report true.
        int heroCenterX = player.screenX + player.width / 2;
        int heroCenterY = player.screenY + player.height / 2;

        int screenCenterX = iApp.screenWidth / 2;
        int screenCenterY = iApp.screenHeight / 2;

        if (face == 2) {
            return !(heroCenterX < screenCenterX);
        } else if (face == 4) {
            return !(heroCenterX > screenCenterX);
        } else if (face == 3) {
            return !(heroCenterY < screenCenterY);
        } else if (face == 1) {
            return !(heroCenterY > screenCenterY);
        }
        return true;
    }

    /**
     * Search a sprite from <code>sprites</code> by its kind.
     *
     * @param idx the specified kind.
     * @return the found Sprite, or <code>null</code> if none found.
     */
    private Sprite findSpriteById(int idx) {
        // An unknown kind gives index -1, elementAt throws, and null is returned.
        try {
            int index = findSpriteIndex(idx);
            return ((Sprite) sprites.elementAt(index));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Search a sprite's position in <code>sprites</code> by its kind.
     *
     * @param idx the specified kind.
     * @return the found position, or -1 if none found.
     */
    private static int findSpriteIndex(int idx) {
        for (int i = 0; i < sprites.size(); i++) {
            if (((Sprite) sprites.elementAt(i)).kind == idx) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scroll the whole map(viewport) in a given direction, for a given number of
     * pixels.
     *
     * @param face the given direction.
     * @param pixels the given number of pixels.
     * @return <code>true</code> if successfully scrolled,
     * <code>false</code> otherwise.
     */
    private boolean tryShiftView(int face, int pixels) {
        switch (face) {
            case 1:
                // Up and left can scroll only while the view is away from the map's top or left
                // edge, that is, while the offset is below 0.
                if (offsetY < 0) {
                    offsetY += pixels;
                } else {
                    return false;
                }
                break;

            case 3:
                // Equivalent to offsetY > screenHeight - map height. With a 240-high screen and a
                // 320-high map, scrolling stops once offsetY reaches -80 or less.
                if (offsetY - pixels > iApp.screenHeight - mapHeight * tileHeight - pixels) {
                    offsetY -= pixels;
                } else {
                    return false;
                }
                break;

            case 2:
                // Right scrolls while offsetX stays above screenWidth minus the map's pixel width;
                // with a 240-wide screen and a 320-pixel map it stops at -80.
                if (offsetX - pixels > iApp.screenWidth - mapWidth * tileWidth - pixels) {
                    offsetX -= pixels;
                } else {
                    return false;
                }
                break;

            case 4:
                if (offsetX < 0) {
                    offsetX += pixels;
                } else {
                    return false;
                }
                break;
        }
        return true;
    }

    private void moveHeroDirection(int direction) {
        // At the centre the view scrolls and player.step is used; before the centre, or when the
        // view is at the map edge, player.move is used within the screen rectangle.
        if (isHeroAtCenter(direction)) {
            if (tryShiftView(direction, player.step)) {
                player.step(direction);

            } else {
                player.move(direction, 0, 0, iApp.screenWidth,
                        iApp.screenHeight);

            }

        } else // move one step.
        {
            player.move(direction, 0, 0, iApp.screenWidth, iApp.screenHeight);

        }

    }

    /**
     * Puts the hero on cell (x, y) by resetting it and the view and replaying steps right and
     * down, so the view scrolls as in a walk. From x 0 with 16-pixel tiles and step 4, cell x 3
     * takes 12 steps right.
     */
    private void centerViewOn(int x, int y) {
        offsetY = 0;
        offsetX = 0;

        player.reset();

        int newX = player.posX;
        int newY = player.posY;

        // then move right x steps successively
        for (; newX < x * tileWidth; newX += player.step) {
            moveHeroDirection(2);
        }
        // then move down y steps successively
        for (; newY < y * tileHeight; newY += player.step) {
            moveHeroDirection(3);
        }

        tileMap.setView(groundLayer, offsetX, offsetY);

    }

    /**
     * Opens a dialog page (state 12) with a speaker, an optional portrait from path and the
     * message wrapped 25 pixels narrower than the screen. scriptState 4 holds the script until the
     * page is paged through; a portrait that fails to load leaves portraitImage as it was.
     */
    private void showPage(String title, String message, String path) {
        pageIndex = 0;

        speakerName = title;
        try {
            portraitImage = Image.createImage(path);
        } catch (IOException e) {
        }

        bodyLines = wrapTextLines(message, iApp.screenWidth - 25);

        screenState = 12;

        setScriptState(4);
    }

    /**
     * Shows a timed page in state 14 and pauses the script; updateGame resumes it after duration
     * nominal milliseconds.
     */
    private void showTextPage(String text, int duration) {
        textPageDuration = duration;

        textPageLines = wrapTextLines(text, iApp.screenWidth - 40);
        textPageMenu = createTextMenu(textPageLines);

        screenState = 14;

        setScriptState(4);
    }

    /**
     * A non-interactive menu with one row per line.
     */
    private static Menu createTextMenu(String[] list) {
        Menu col = new Menu(null, list, 5, 30, list.length, 1,
                iApp.screenWidth - 18);

        col.enabled = false;

        return col;
    }

    /**
     * A notice overlays the current screen without changing screenState or scriptState; updateGame
     * hides it after duration, and align goes to the menu.
     */
    private void showNotice(String text, int duration, byte align) {
        noticeElapsed = 0;

        noticeDuration = duration;
        noticeLines = wrapTextLines(text, iApp.screenWidth - 40);
        noticeMenu = createTextMenu(noticeLines);
        noticeMenu.align = align;

        noticeShowing = true;

    }

    /**
     * Start moving the active sprite in a given direction for a number of
     * cells.
     *
     * @param face the sprite's new moving direction.
     * @param cells the number of cells to move.
     */
    private void startWalk(int face, int cells) {
        walkDirection = face;
        walkStep = 0;

        int step = findSpriteById(walkerKind).step;

        // if not hero
        if (walkerKind != 0) {
            findSpriteById(walkerKind).facing = (byte) face;
        }

        // Steps are counted with tileWidth even for vertical walks. Example: 2 cells with 16-pixel
        // tiles and step 4 give walkSteps 7, and state 36 then runs 8 steps, 32 pixels.
        walkSteps = cells * (tileWidth / step) - 1;
        screenState = 36;

        setScriptState(4);

        tileMap.setView(groundLayer, offsetX, offsetY);

    }

    /**
     * Returns <code>true</code> if <code>cellIndex</code> is one of the marked
     * cells.
     *
     * @param cellIndex the specified cell index.
     * @return <code>true</code> if it is marked, <code>false</code> otherwise.
     */
    private boolean isMarkedCell(int cellIndex) {
        // Only the first markedCount entries are searched.
        for (int i = 0; i < markedCount; i++) {
            if (cellIndex == markedCells[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a cell to the marked cells.
     *
     * @param mapX the x position.
     * @param mapY the y position.
     */
    private void markCell(int mapX, int mapY) {
        // Stores the cell as row * mapWidth + column; markedCells has room for 10.
        markedCells[markedCount] = mapY * mapWidth + mapX;
        markedCount++;
    }

    /**
     * Leave the current level. Level 0 releases the map data and goes back to
     * the title.
     *
     * @param level the level code.
     */
    private void leaveLevel(int level) {
        // The settings record is written on every call.
        saveRecord();

        captionText = null;
        if (level == 0) {
            loadedArchiveName = " ";
            mapImage = null;
            cellData = null;
            eventScripts = null;

            clearImageCache();

            levelArchive.dataBlock = null;
            // call garbage collection manually.
            System.gc();
            loadTitleImages();
            return;
        }
        // Any other level code ends the battle state and returns to the map.
        onBattleEnd();
    }

    /**
     * Add money to the player, optionally showing a hint.
     *
     * @param amount the money to give to the player
     * @param show whether to show the hint
     */
    private void addMoney(int amount, boolean show) {
        player.money += amount;
        if (show) {
            showTextPage("得到：" + String.valueOf(amount) + "银两", 800);
        }
    }

    /**
     * Add a new sprite to sprite array.
     *
     * @param file the name of the new sprite.
     * @param facing the facing direction of the new sprite.
     * @param mapX the new sprite's x cell.
     * @param mapY the new sprite's y cell.
     */
    private void addSpriteAt(String file, int facing, int mapX, int mapY) {
        lastSpriteKind++;
        setScriptState(4);

        // lastSpriteKind was already increased, so each new sprite gets a different value.
        Sprite sprite = new Sprite(file, lastSpriteKind);
        sprite.setFacing(facing);
        sprite.posX = mapX * tileWidth;
        sprite.posY = mapY * tileHeight;

        // if the new sprite covers the hero, move it away
        if (hasSave
                && (sprite.contains(savedPosX + player.hitX, savedPosY + player.hitY)
                || sprite.contains(savedPosX + player.hitX, savedPosY + player.hitY + player.hitH)
                || sprite.contains(savedPosX + player.hitX + player.hitW, savedPosY + player.hitY + player.hitH)
                || sprite.contains(savedPosX + player.hitX + player.hitW, savedPosY + player.hitY))) {
            sprite.posY += tileHeight;

            if (!canPlaceSprite(sprite)) {
                sprite.posY -= tileHeight * 2;
            } else {
                if (!canPlaceSprite(sprite)) {
                    sprite.posX += tileWidth;
                } else if (!canPlaceSprite(sprite)) {
                    sprite.posX -= tileWidth * 2;
                }
            }

        }

        sprites.addElement(sprite);

        setScriptState(3);
    }

    /**
     * Scrolls the view by (i, val) pixels, count pixels per tick, in transition 50, which blocks
     * input and resumes the script on the map once both remainders reach 0. Positive distances
     * make the offsets more negative.
     */
    private void startViewScroll(int i, int val, int count) {
        scrollRemainingX = i;
        scrollRemainingY = val;
        scrollStep = count;
        screenState = 15;
        startTransition(50);
        setScriptState(4);
    }

    private void setCellValue(int byteIndex, int mapX, int mapY, int val) {
        int index = mapY * mapWidth + mapX;
        // Writes byte byteIndex of a cell, using the same two-bytes-per-cell, four-byte-header
        // layout as isCellOpen, starting at dataOffset.
        cellData[dataOffset + index * 2 + byteIndex + 4] = (byte) val;
    }

    /**
     * Clear the script name associated with a cell.
     *
     * @param mapX the x position
     * @param mapY the y position
     */
    private void clearCellName(int mapX, int mapY) {
        int cellIndex;
        if ((cellIndex = findEventIndex(mapY * mapWidth + mapX)) >= 0) {
            eventScripts[cellIndex] = null;
        }
    }

    private void startBattle(String battleScript) {
        // inputBlocked stays true for the whole battle start and is cleared only at the end. The
        // running script is discarded first.
        this.inputBlocked = true;
        resetScript();
        System.gc();
        this.pendingBattleScript = battleScript;
        if (this.battleBackgroundPath != null) {
            try {
                if (this.battleBackground == null) {
                    this.battleBackground = Image.createImage(this.battleBackgroundPath);
                }
            } catch (Exception e) {
            }
        }

        this.battleMenu = new Menu(null, battleLabels, 5, 30, 1, 4, iApp.screenWidth - 18);
        new Menu(null, attackLabels, 5, 30, 2, 1, iApp.screenWidth - 18);
        // buildSkillMenu(1) has no title; it is set below from the first skill.
        this.battleSkillMenu = this.buildSkillMenu(1);
        // The spell data is loaded only when the skill menu has a selection. The selected row is
        // mapped to a skill id through learnedSkills and then to its file name.
        if (this.battleSkillMenu.getSelected() >= 0) {
            this.currentSpell = new SpellData(this.skillFiles[learnedSkills[this.battleSkillMenu.getSelected()]]);
            this.battleSkillMenu.title = this.currentSpell.message;
        }

        try {
            this.battlePanelImage = Image.createImage("/fightback.png");
            this.buyIcon = Image.createImage("/gou.png");
            this.skillIcon = Image.createImage("/ji.png");
            this.attackIcon = Image.createImage("/gong.png");
            this.fleeIcon = Image.createImage("/pao.png");
            this.itemIcon = Image.createImage("/wu.png");
            this.hpBarImage = Image.createImage("/fighthp.png");
            this.mpBarImage = Image.createImage("/fightmp.png");
            this.expBarImage = Image.createImage("/fightFhp.png");
            this.enemyLabelImage = Image.createImage("/guaiWu.png");
        } catch (IOException e) {
        }

        this.battleMenu.focus();
        // The menu is moved below the screen, and transition 51 enables it on the next tick.
        this.resetMenuLayout();
        screenState = 19;
        this.startTransition(51);
        this.inputBlocked = false;
    }

    /**
     * The kind must be in sprites: for an unknown kind findSpriteIndex returns -1 and
     * removeElementAt throws.
     */
    private void removeSprite(int index) {
        this.targetKind = -1;
        sprites.removeElementAt(findSpriteIndex(index));
    }

    /**
     * Kind 1 opens the item shop (state 20); kind 2 opens the equipment shop (33) listing the
     * first size catalog entries, or all 16 when size is 0 or larger than the catalog. Other kinds
     * do nothing.
     */
    private void openShop(int kind, int size) {
        byte state;
        if (kind == 1) {
            this.itemShopMenu = new Menu(null, itemShopLabels, 65, 60, 2, 1, 100);
            state = 20;
        } else {
            if (kind != 2) {
                return;
            }

            if (size > 0 && size <= equipNames.length) {
                shopEquipCount = size;
            } else {
                shopEquipCount = equipNames.length;
            }

            this.equipShopMenu = new Menu(null, equipShopLabels, 65, 60, 2, 1, 100);
            state = 33;
        }

        screenState = state;
    }

    /**
     * Turns the bag entry at index back into an item id; a non-numeric entry gives 0.
     */
    private static int bagItemId(int index) {
        return parseInt((String)bagItems.elementAt(index));
    }

    private static int itemPrice(int index) {
        return itemPrices[index];
    }

    private void learnSkill(byte skillId, boolean show) {
        String message;
        // A skill id already recorded is skipped, with no message and no reload. The new id goes
        // into the next free slot.
        if (this.skillCount > 0) {
            for(int i = 0; i < learnedSkills.length; ++i) {
                if (learnedSkills[i] == skillId) {
                    return;
                }
            }
        }

        learnedSkills[this.skillCount] = skillId;
        ++this.skillCount;
        this.currentSpell = new SpellData(this.skillFiles[skillId]);
        if (show) {
            message = new StringBuffer().append("掌握：").append(this.currentSpell.name).toString();
            showTextPage(message, 1000);
        }
    }

    /**
     * Appends an equipment id. With show a text page announces it; without, the equipment shop
     * list regains focus.
     */
    private void addEquip(byte equipId, boolean show) {
        String message;
        ownedEquips[this.equipCount] = equipId;
        ++this.equipCount;
        if (show) {
            message = new StringBuffer().append("得到装备：\n  ").append(equipNames[equipId]).toString();
            showTextPage(message, 1000);
        } else {
            this.pendingAction = -1;
            this.buyEquipMenu.focus();
            screenState = 34;
        }
    }

    /**
     * Adds one item and takes its price, keeping money at 0 or above, while the bag has fewer than
     * 30 entries. With show a text page announces it; otherwise the list recorded in pendingAction
     * (27 or 21) regains focus.
     */
    private void addBagItem(int itemIndex, boolean show) {
        int price = itemPrice(itemIndex);
        if (bagItems.size() >= 30) {
            showTextPage("物品箱已满！", 500);
        } else {
            bagItems.addElement(String.valueOf(itemIndex));
            player.money -= price;
            if (player.money < 0) {
                player.money = 0;
            }

            String message;
            if (show) {
                message = new StringBuffer().append("得到：").append(itemLabels[itemIndex]).toString();
                showTextPage(message, 800);
            } else if (this.pendingAction == 27) {
                this.pendingAction = -1;
                this.battleShopMenu.focus();
                screenState = 27;
            } else {
                if (this.pendingAction != 21) {
                    return;
                }

                this.pendingAction = -1;
                this.buyItemMenu.focus();
                screenState = 21;
            }
        }
    }

    /**
     * Also enters the stripe screen (13) with animCounter at 0; restoreMapState leaves it.
     */
    private void setCaption(String text) {
        this.captionText = text;
        this.animCounter = 0;
        screenState = 13;
    }

    /**
     * Leaves the stripe screen for the map. After loadGame it also puts back the saved view and
     * hero position and clears hasSave, so this happens once per load.
     */
    private void restoreMapState() {
        this.fadeStep = 0;
        if (this.hasSave) {
            this.hasSave = false;
            this.offsetX = this.savedOffsetX;
            this.offsetY = this.savedOffsetY;
            player.posX = this.savedPosX;
            player.posY = this.savedPosY;
            player.screenX = this.savedScreenX;
            player.screenY = this.savedScreenY;
            player.facing = this.savedFacing;
            this.tileMap.setView(this.groundLayer, this.offsetX, this.offsetY);
        }

        this.noticeShowing = false;
        screenState = 11;
    }

    private static void initVariables() {
        scriptVariables = new Vector();
        scriptLines = new Vector();
        // Every name starts at 0, and this order fixes each entry's index in scriptVariables.
        // Scripts can add more entries through cases 55 and 104.
        String[] names = new String[]{"gs", "s", "h", "sp", "way", "kz", "as", "by", "bc", "pn", "b0", "b1", "b2", "b3", "b4", "b5", "b6", "b7", "b8", "b9", "m0", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "by1", "by2", "by3", "a1s", "a2s", "a3s", "a4s", "a5s", "a6s", "a7s", "a8s", "a9s", "bx1", "bx2", "bx3", "bx4", "bx5", "bx6", "bx7", "bx8", "bx9", "bx10", "bx11", "bx12", "bx13", "bx14", "bx15", "bx16", "bx17", "bx18", "bx19", "bx20", "bx21", "bx22", "bx23", "bx24", "bx25", "bx26", "bx27", "bx28", "bx29", "bx30", "bx31", "bx32", "bx33", "bx34", "bx35"};

        for(int i = 0; i < names.length; ++i) {
            NamedInt item = new NamedInt();
            item.name = names[i];
            item.value = 0;
            scriptVariables.addElement(item);
        }

    }

    /**
     * Appends a line without touching scriptLine.
     */
    private static void addScriptLine(String line) {
        scriptLines.addElement(line);
    }

    /**
     * Ends the running script at once: idle state and no lines left.
     */
    private void resetScript() {
        setScriptState(5);
        scriptLines.removeAllElements();
        System.gc();
    }

    private static boolean loadScript(ResourceArchive archive, String name) {
        int lineStart = 0;
        if (archive.indexOf(name) < 0) {
            archive = resourceLoader;
        }

        // scriptState is 4 while a script loads and 3 once it has loaded. A null or blank name
        // returns false and leaves scriptState at 4.
        scriptState = 4;
        System.gc();
        if (name == null) {
            return false;
        }

        if (name.trim().length() <= 0) {
            return false;
        }

        String script;
        scriptName = name;
        // A '\r' is appended so the last line is closed too; each piece starts at the previous
        // '\r', which trim removes.
        script = archive.getText(name) + '\r';
        scriptLine = 0;
        scriptLines.removeAllElements();

        // split the script text into trimmed, non-empty lines
        for(int i = 0; i < script.length(); ++i) {
            if (script.charAt(i) == '\r') {
                String line = new String(script.substring(lineStart, i).trim());
                lineStart = i;
                if (line.trim().length() > 0) {
                    addScriptLine(line);
                }
            }
        }

        System.gc();
        scriptState = 3;
        return true;
    }

    /**
     * The command code is the first character's value: '4' is 52 and 'M' is 77.
     */
    private static int firstChar(String s) {
        return s.charAt(0);
    }

    /**
     * Runs one script line. Lines ending in ':' are labels and do nothing; otherwise the first
     * character selects the command and the rest is a comma-separated argument list read with
     * getArgument. Unknown codes do nothing, and every path returns true.
     */
    private boolean runScriptCommand(String command) {
        if (command.charAt(command.length() - 1) == ':') {
            return true;
        } else {
            System.out.println(new StringBuffer().append("CID:").append((int)command.charAt(0)).append("[").append(command).append("]").toString());
            int index;
            switch (firstChar(command)) {
                case 48:
                    // '0': put the hero on cell (x, y).
                    this.centerViewOn(getIntArgument(command, 1), getIntArgument(command, 2));
                    break;
                case 49:
                    try {
                        // '1': dialog page with the speech background; arguments are speaker, text
                        // and portrait path.
                        this.sayBackground = Image.createImage("/backsay.png");
                    } catch (IOException e) {
                    }

                    this.showPage(getArgument(command, 1), getArgument(command, 2), getArgument(command, 3));
                    break;
                case 50:
                    this.leaveLevel(getIntArgument(command, 1));
                    break;
                case 51:
                    // '3': map id and tileset name, then the battle background path.
                    this.loadMap(getArgument(command, 1), getArgument(command, 2));
                    this.battleBackgroundPath = getArgument(command, 3);
                    break;
                case 52:
                    // '4': text page with its duration (1000 when 0 or missing) and a
                    // dark-background flag; the reward line queued after a battle uses this
                    // command.
                    int delay = getIntArgument(command, 2);
                    this.textPageDark = this.getBooleanArgument(command, 3);
                    if (delay <= 0) {
                        delay = 1000;
                    }

                    this.showTextPage(getArgument(command, 1), delay);
                    break;
                case 53:
                    addMoney(getIntArgument(command, 1), this.getBooleanArgument(command, 2));
                    break;
                case 54:
                    // The current input text is kept in savedArchiveName before a sub-script
                    // replaces the running one.
                    this.savedArchiveName = this.archiveName;
                    scriptState = 5;
                    loadScript(levelArchive, getArgument(command, 1));
                    // Whatever the sub-script load does, scriptLine ends up at -1 rather than the
                    // 0 that loadScript sets.
                    scriptLine = -1;
                    break;
                case 55:
                    // '7': declares a variable only when no variable has that name, ignoring case.
                    String name = getArgument(command, 1);
                    int value = getIntArgument(command, 2);
                    if (indexOfVariable(name) == -1) {
                        NamedInt item = new NamedInt();
                        item.name = name;
                        item.value = value;
                        scriptVariables.addElement(item);
                    }
                    break;
                case 56:
                    name = getArgument(command, 1);
                    value = getIntArgument(command, 2);
                    // '8': name, value and optional operator. '*', '+', '-' and '/' combine with
                    // the old value; anything else assigns. Example: value 10 with '-' lowers the
                    // variable by 10; '/' with 0 throws ArithmeticException.
                    String op = getArgument(command, 3);
                    if (indexOfVariable(name) == -1) {
                        break;
                    }

                    NamedInt item = (NamedInt)scriptVariables.elementAt(indexOfVariable(name));
                    if (op == null) {
                        item.value = value;
                        break;
                    }

                    if (op.trim().length() <= 0) {
                        item.value = value;
                        break;
                    }

                    switch ((byte)op.charAt(0)) {
                        case 42:
                            item.value *= value;
                            break;
                        case 43:
                            item.value += value;
                            break;
                        case 45:
                            item.value -= value;
                            break;
                        case 47:
                            item.value /= value;
                            break;
                        default:
                            item.value = value;
                            break;
                    }
                    break;
                case 57:
                    // When the condition holds, the script jumps to the label. When it fails and
                    // no label is given, scriptLine skips forward to the next line that is
                    // exactly "a", or to the end if there is none. When it fails and a label is
                    // given, nothing happens.
                    if (this.evaluateCondition(getArgument(command, 1))) {
                        jumpToLabel(getArgument(command, 2));
                    } else if (getArgument(command, 2).length() <= 0) {
                        index = scriptLine;
                        scan:
                        while(index < scriptLines.size()) {
                            String line = (String)scriptLines.elementAt(index);
                            switch (line.compareTo("a")) {
                                case 0:
                                    break scan;
                                default:
                                    ++scriptLine;
                                    ++index;
                            }
                        }
                    }
                    break;
                case 58:
                    // ':': jump to a label; runScriptStep's increment then continues at the line
                    // after it.
                    jumpToLabel(getArgument(command, 1));
                    break;
                case 59:
                    // ';': stop the script; scriptLine moves past the end and the idle state stops
                    // further lines.
                    scriptState = 5;
                    scriptLine = scriptLines.size();
                    break;
                case 60:
                    // '<': spawn "/name.r" with a facing letter at cell (x, y). With spreads the
                    // remainder of nextInt() can be negative, so base 10 with spread 3 lands from
                    // 8 to 12.
                    String path = new StringBuffer().append("/").append(getArgument(command, 1)).append(".r").toString();
                    int direction = parseDirection(getArgument(command, 2).toLowerCase());
                    int baseX = getIntArgument(command, 3);
                    int baseY = getIntArgument(command, 4);
                    int spreadX = getIntArgument(command, 5);
                    int spreadY = getIntArgument(command, 6);
                    if (spreadX > 0 && spreadY > 0) {
                        index = baseX + this.random.nextInt() % spreadX;
                        int y = baseY + this.random.nextInt() % spreadY;
                        addSpriteAt(path, direction, index, y);
                    } else {
                        addSpriteAt(path, direction, baseX, baseY);
                    }
                    break;
                case 61:
                    // '=': scroll the view by x and y pixels at the given step.
                    startViewScroll(getIntArgument(command, 1), getIntArgument(command, 2), getIntArgument(command, 3));
                    break;
                case 62:
                    player.setFacing(parseDirection(getArgument(command, 1).toLowerCase()));
                    break;
                case 63:
                    setCellValue(getIntArgument(command, 1), getIntArgument(command, 2), getIntArgument(command, 3), getIntArgument(command, 4));
                    break;
                case 64:
                    removeSprite(getIntArgument(command, 1));
                    break;
                case 65:
                    // 'A': set the facing of the sprite with that name.
                    findSpriteById(findSpriteKindByName(getArgument(command, 1))).facing = (byte)parseDirection(getArgument(command, 2).toLowerCase());
                    break;
                case 66:
                    this.walkerKind = getIntArgument(command, 1);
                    // 'B': walk the sprite of that kind in a facing direction for a number of
                    // cells.
                    startWalk(parseDirection(getArgument(command, 2).toLowerCase()), getIntArgument(command, 3));
                    break;
                case 67:
                    findSpriteById(getIntArgument(command, 1)).animating = this.getBooleanArgument(command, 2);
                    break;
                case 68:
                    this.startBattle(getArgument(command, 1));
                    break;
                case 69:
                    this.removeTarget();
                    break;
                case 70:
                    this.walkerKind = 0;
                    // 'F': hero walk. The facing letter becomes the opposite code because moveHero
                    // takes movement codes, which are the reverse of facing codes.
                    startWalk(oppositeDirection(parseDirection(getArgument(command, 1).toLowerCase())), getIntArgument(command, 2));
                    break;
                case 71:
                    // 'G': shop kind and catalog size.
                    this.openShop(getIntArgument(command, 1), getIntArgument(command, 2));
                    break;
                case 72:
                    this.setCaption(getArgument(command, 1));
                    break;
                case 73:
                    this.restoreMapState();
                    break;
                case 75:
                    // 'K' and 'L' set a sprite's defeat and talk scripts.
                    findSpriteById(getIntArgument(command, 1)).defeatScript = getArgument(command, 2);
                    break;
                case 76:
                    findSpriteById(getIntArgument(command, 1)).talkScript = getArgument(command, 2).trim();
                    break;
                case 77:
                    this.loadArchive(getArgument(command, 1));
                    break;
                case 78:
                    // 'N', 'O' and 'P' give a skill, equipment or item, with an optional
                    // announcement.
                    this.learnSkill((byte)getIntArgument(command, 1), this.getBooleanArgument(command, 2));
                    break;
                case 79:
                    this.addEquip((byte)getIntArgument(command, 1), this.getBooleanArgument(command, 2));
                    break;
                case 80:
                    this.addBagItem(getIntArgument(command, 1), this.getBooleanArgument(command, 2));
                    break;
                case 81:
                    // 'Q': notice text, duration and alignment.
                    this.showNotice(getArgument(command, 1), getIntArgument(command, 2), (byte)getIntArgument(command, 3));
                    break;
                case 82:
                    this.markCell(getIntArgument(command, 1), getIntArgument(command, 2));
                    break;
                case 83:
                    this.clearCellName(getIntArgument(command, 1), getIntArgument(command, 2));
                    break;
                case 85:
                    saveGame();
                    break;
                case 86:
                    // 'V': refill hp and mp.
                    addHealth(player.maxHp);
                    addMana(player.maxMp);
                    break;
                case 87:
                    // 'W': a blank timed page used as a pause, 1000 when 0 or missing; the empty
                    // text wraps to no lines, so nothing is drawn on it.
                    index = getIntArgument(command, 1);
                    if (index <= 0) {
                        index = 1000;
                    }

                    this.showTextPage("", index);
                    break;
                case 91:
                    name = getArgument(command, 1);
                    if (indexOfVariable(name) == -1) {
                        break;
                    }

                    item = (NamedInt)scriptVariables.elementAt(indexOfVariable(name));
                    // '[': random value from 0 to n - 1 for an existing variable; n of 0 throws
                    // ArithmeticException.
                    item.value = Math.abs(this.random.nextInt() % getIntArgument(command, 2));
                    break;
                case 92:
                    this.flyImage = null;
                    // '\': image from the level archive drawn at (x, y) for a number of paints.
                    this.flyX = this.flyY = this.flyElapsed = this.flyFrames = 0;
                    this.flyImage = levelArchive.getImage(getArgument(command, 1));
                    this.flyX = getIntArgument(command, 2);
                    this.flyY = getIntArgument(command, 3);
                    this.flyFrames = getIntArgument(command, 4);
                    break;
                case 93:
                    this.levelUp();
                    break;
                case 94:
                    try {
                        // '^': credits image path and text.
                        this.creditsImage = Image.createImage(getArgument(command, 1));
                    } catch (IOException e) {
                    }

                    this.creditsLines = wrapTextLines(getArgument(command, 2), iApp.screenWidth - 40);
                    break;
                case 95:
                    // '_': quest text and slot; slots run from 0 to 29.
                    String text = getArgument(command, 1);
                    this.questSlot = getIntArgument(command, 2);
                    // The literal text "null" clears the slot to "" instead of storing the word.
                    // questSlot holds the slot index afterwards.
                    if (text.compareTo("null") == 0) {
                        this.questNotes[this.questSlot] = "";
                    } else {
                        this.questNotes[this.questSlot] = text;
                    }
                    break;
                case 98:
                    // Each variant applies its reward and saves only when the send result is 0.
                    // Otherwise it sets pauseOnHide and shows the failure page. Variant 6 is the
                    // only one sent through sendCodeWithRetry.
                    switch (getIntArgument(command, 1)) {
                        case 1:
                            if (this.saveManager.sendCode((byte)11) == 0) {
                                player.money += 5000;
                                this.saveGame();
                                this.showTextPage("短信发送成功，游戏自动保存，感谢您的支持。", 1500);
                            } else {
                                this.pauseOnHide = true;
                                this.showTextPage("短信发送失败!", 1500);
                            }
                            break;
                        case 2:
                            if (this.saveManager.sendCode((byte)11) == 0) {
                                for(index = 0; index < 5; ++index) {
                                    this.levelUp();
                                }

                                this.saveGame();
                                this.showTextPage("短信发送成功，等级上限99级，游戏自动保存，感谢您的支持。", 1500);
                            } else {
                                this.pauseOnHide = true;
                                this.showTextPage("短信发送失败!", 1500);
                            }
                            break;
                        case 3:
                            if (this.saveManager.sendCode((byte)11) == 0) {
                                this.difficulty2 = 2;
                                this.itemMultiplier = 2;
                                this.saveGame();
                                this.showTextPage("短信发送成功，游戏自动保存，感谢您的支持。", 1500);
                            } else {
                                this.pauseOnHide = true;
                                this.showTextPage("短信发送失败!", 1500);
                            }
                            break;
                        case 4:
                            if (this.saveManager.sendCode((byte)11) == 0) {
                                this.deaths = 2;
                                // This assumes "bx33" (and "bx32" in variant 6) exists in
                                // scriptVariables. Both are among the names initVariables creates.
                                item = (NamedInt)scriptVariables.elementAt(indexOfVariable("bx33"));
                                item.value = 3;
                                this.saveGame();
                                this.showTextPage("短信发送成功，游戏自动保存，感谢您的支持。", 1500);
                            } else {
                                this.pauseOnHide = true;
                                this.showTextPage("短信发送失败!", 1500);
                            }
                            break;
                        case 5:
                            if (this.saveManager.sendCode((byte)11) == 0) {
                                this.score = 2;
                                this.saveGame();
                                this.showTextPage("短信发送成功，所有技能已经成功开启,游戏自动保存，感谢您的支持。", 1500);
                            } else {
                                this.pauseOnHide = true;
                                this.showTextPage("短信发送失败!", 1500);
                            }
                            break;
                        case 6:
                            if (this.saveManager.sendCodeWithRetry((byte)11) == 0) {
                                item = (NamedInt)scriptVariables.elementAt(indexOfVariable("bx32"));
                                item.value = 3;
                                this.kills = 2;
                                this.saveGame();
                                this.showTextPage("短信发送成功，游戏自动保存，感谢您的支持。", 1500);
                            } else {
                                this.pauseOnHide = true;
                                this.showTextPage("短信发送失败!", 1500);
                            }
                            break;
                        case 99:
                            if (this.saveManager.sendCode((byte)11) == 0) {
                                addHealth(player.maxHp);
                                addMana(player.maxMp);
                                this.showTextPage("短信发送成功，复活并加满血精，感谢您的支持", 1500);
                            } else {
                                this.pauseOnHide = true;
                                this.titleSelection = 0;
                                this.leaveLevel(0);
                            }
                    }
                    break;
                case 99:
                    // 'c' sets a sprite's step size; 'd' and 'e' set and play its effects.
                    findSpriteById(getIntArgument(command, 1)).step = getIntArgument(command, 2);
                    break;
                case 100:
                    findSpriteById(getIntArgument(command, 1)).setEffect(getIntArgument(command, 2));
                    break;
                case 101:
                    findSpriteById(getIntArgument(command, 1)).playEffect(getIntArgument(command, 2), 200);
                    break;
                case 103:
                    // 'g': remove the sprite with that name.
                    this.removeSprite(findSpriteKindByName(getArgument(command, 1)));
                    break;
                case 104:
                    // 'h': declare count pairs of name and value. Unlike '7' it appends even when
                    // the name exists, and lookups find the first match.
                    int count = getIntArgument(command, 1);
                    index = 0;

                    for(int i = 0; i < count; ++i) {
                        item = new NamedInt();
                        item.name = getArgument(command, index + 2);
                        item.value = getIntArgument(command, index + 3);
                        scriptVariables.addElement(item);
                        index += 2;
                    }
            }

            return true;
        }
    }

    // Maps a direction letter to its code: d = 1, l = 2, u = 3, r = 4.
    private static int parseDirection(String name) {
        // Unknown letters give 1, the same as "d".
        int direction = 1;
        int code;
        if (name.compareTo("l") == 0) {
            code = 2;
        } else if (name.compareTo("r") == 0) {
            code = 4;
        } else if (name.compareTo("d") == 0) {
            code = 1;
        } else {
            if (name.compareTo("u") != 0) {
                return direction;
            }
            code = 3;
        }
        direction = code;
        return direction;
    }

    /**
     * Swaps 1 with 3 and 2 with 4; any other value gives 1.
     */
    static int oppositeDirection(int direction) {
        switch (direction) {
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 1;
            case 4:
                return 2;
            default:
                return 1;
        }
    }

    // Evaluates "variable<op>number" where op is one of < = > !.
    private boolean evaluateCondition(String condition) {
        // Operators are single characters tried in the order <, =, >, !, and the first one present
        // splits the text, so inequality is written "x!3". No operator gives false; an unknown
        // variable and a non-numeric right side both count as 0.
        String[] operators = {"<", "=", ">", "!"};
        int operator = 0;
        int position = 0;
        for (int index = 0; index < operators.length; index++) {
            if ((position = condition.indexOf(operators[index])) >= 0) {
                operator = index;
                break;
            }
        }
        if (position < 0) {
            return false;
        }
        int left = getVariableValue(condition.substring(0, position));
        int right = parseInt(condition.substring(position + 1, condition.length()));
        switch (operator) {
            case 0:
                if (left < right) {
                    return true;
                }
                return false;
            case 1:
                if (left == right) {
                    return true;
                }
                return false;
            case 2:
                if (left > right) {
                    return true;
                }
                return false;
            case 3:
                if (left != right) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    // Moves the script position to the line "label:".
    private static void jumpToLabel(String label) {
        // Case-insensitive match of "label:"; a missing label leaves scriptLine unchanged.
        for (int index = 0; index < scriptLines.size(); index++) {
            String lower = ((String) scriptLines.elementAt(index)).toLowerCase();
            label = label.toLowerCase();
            if (lower.compareTo(new StringBuffer().append(label).append(":").toString()) == 0) {
                scriptLine = index;
                return;
            }
        }
    }

    /**
     * Case-insensitive lookup of the first entry with that name, -1 when none.
     */
    private static int indexOfVariable(String name) {
        for (int index = 0; index < scriptVariables.size(); index++) {
            if (((NamedInt) scriptVariables.elementAt(index)).name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The same lookup returning the value, 0 when the name is unknown.
     */
    private static int getVariableValue(String name) {
        for (int index = 0; index < scriptVariables.size(); index++) {
            NamedInt variable;
            if ((variable = (NamedInt) scriptVariables.elementAt(index)).name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return variable.value;
            }
        }
        return 0;
    }

    // Returns the comma-separated argument at the given 1-based position, skipping the command
    // character.
    private static String getArgument(String command, int position) {
        try {
            String arguments;
            // A comma is appended, so the field one past the last argument is "" rather than null.
            // Example: "8hp,5,+" gives "hp" at 1, "5" at 2, "+" at 3, "" at 4 and null at 5; a
            // line with nothing after its code gives null.
            if ((arguments = new String(command.substring(1, command.length()).trim())).length() <= 0) {
                return null;
            }
            return getField(new StringBuffer().append(arguments).append(",").toString(), position, ",");
        } catch (Exception ex) {
            return null;
        }
    }

    private boolean getBooleanArgument(String command, int position) {
        try {
            // Only "true", in any letter case, counts as true; a missing argument gives false.
            if (getArgument(command, position).toLowerCase().compareTo("true") != 0) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Missing or non-numeric arguments give 0.
     */
    private int getIntArgument(String command, int position) {
        if (getArgument(command, position) != null) {
            try {
                return parseInt(getArgument(command, position));
            } catch (Exception ex) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Runs one line per tick while scriptState is 3 and then advances scriptLine; past the last
     * line the script goes idle and its lines are cleared. A command that changes scriptState
     * stops further lines until something sets 3 again.
     */
    private void runScriptStep() {
        if (scriptState == 3) {
            if (scriptLine < scriptLines.size()) {
                runScriptCommand((String) scriptLines.elementAt(scriptLine));
                scriptLine++;
                return;
            }
            scriptState = 5;
            scriptLines.removeAllElements();
            System.gc();
        }
    }

    private static void setScriptState(int newState) {
        scriptState = newState;
    }

    // Returns the field at the given 1-based position in a separator-delimited string.
    public static String getField(String text, int position, String separator) {
        int start;
        // Example: getField("a-b-c", 2, "-") is "b", and position 1 of "name - 50" is "name ";
        // null when there are too few fields.
        if ((start = fieldStart(text, position, separator)) == -1) {
            return null;
        }
        int end = fieldEnd(text, position, separator);
        return new String(text.substring(start, end));
    }

    /**
     * Start of the field at position: 0 for the first, otherwise just after the (position - 1)th
     * separator, or -1 when there are too few.
     */
    private static int fieldStart(String text, int position, String separator) {
        if (position < 1) {
            return -1;
        }
        if (position == 1) {
            return 0;
        }
        int from = 0;
        int field = 1;
        do {
            int indexOf = text.indexOf(separator, from);
            field++;
            if (indexOf == -1) {
                return -1;
            }
            from = indexOf + separator.length();
        } while (field != position);
        return from;
    }

    /**
     * End of the field: the position-th separator, or the text length when there is none.
     */
    private static int fieldEnd(String text, int position, String separator) {
        if (position < 1) {
            return -1;
        }
        int field = 0;
        int next = 0;
        while (true) {
            int from = next;
            int indexOf = text.indexOf(separator, from);
            field++;
            if (indexOf == -1) {
                return text.length();
            }
            if (field == position) {
                return indexOf;
            }
            next = indexOf + separator.length();
        }
    }

    /**
     * Integer.valueOf is unboxed to int; null or unparsable text gives 0.
     */
    public static int parseInt(String text) {
        try {
            return Integer.valueOf(text);
        } catch (Exception ex) {
            return 0;
        }
    }

    // Decodes UTF-8 bytes into a string.
    public static String decodeUtf8(byte[] bytes, int offset, int length) {
        char[] chars = new char[length * 2];
        int pos = 0;
        int count = 0;
        while (pos < length) {
            try {
                char ch;
                // A lead byte with bit 0x20 set starts a three-byte sequence, otherwise a two-byte
                // one; bytes below 0x80 are single characters.
                if ((bytes[pos + offset] & 0x80) != 0) {
                    if ((bytes[pos + offset] & 0x20) != 0) {
                        ch = (char) (((bytes[pos + offset] & 0xf) << 12) + ((bytes[pos + 1 + offset] & 0x3f) << 6)
                                + (bytes[pos + 2 + offset] & 0x3f));
                        pos += 3;
                    } else {
                        ch = (char) (((bytes[pos + offset] & 0x1f) << 6) + (bytes[pos + 1 + offset] & 0x3f));
                        pos += 2;
                    }
                } else {
                    ch = (char) bytes[pos + offset];
                    pos++;
                }
                chars[count++] = ch;
            } catch (Exception ex) {}
        }
        // The result drops the first decoded character, the byte-order mark.
        return new String(chars, 1, count - 1);
    }

    // Reads a big-endian 32-bit integer.
    public static int readInt(byte[] bytes) {
        return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
    }

    /**
     * First sprite with exactly that name, or null.
     */
    private static Sprite findObject(String name) {
        for (int index = 0; index < sprites.size(); index++) {
            if (name.compareTo(((Sprite) sprites.elementAt(index)).name) == 0) {
                return (Sprite) sprites.elementAt(index);
            }
        }
        return null;
    }

    /**
     * Called when the canvas is hidden. Unless pauseOnHide is off, it stops and drops the music,
     * clears held keys and switches to the pause screen 38, recording the screen only on the first
     * hide.
     */
    public final void hideNotify() {
        if (pauseOnHide) {
            hideCount++;
            if (hideCount == 1) {
                pausedScreen = screenState;
            }
            if (soundOn == 1 && midiPlayer != null) {
                midiPlayer.stopPlayback();
                midiPlayer = null;
            }
            rightPressed = false;
            leftPressed = false;
            downPressed = false;
            upPressed = false;
            fireHeld = false;
            screenState = 38;
        }
    }

    /**
     * Becoming visible again does not resume the game; the pause screen waits for -7.
     */
    public final void showNotify() {}

    // Draws the visible 18 x 21 tiles of the map.
    private void drawOverlayLayer(Graphics graphics) {
        // Tiles are 16 pixels square, and the offsets grow negative as the view scrolls. Example:
        // offsetX = -40 starts at column 2.
        int startCol = -offsetX >> 4;
        int startRow = -offsetY >> 4;
        // 18 columns by 21 rows is 288 x 336 pixels, enough to cover the 240 x 320 view at any
        // 16-pixel scroll position.
        for (int row = startRow; row < startRow + 21; row++) {
            for (int col = startCol; col < startCol + 18; col++) {
                byte tile;
                if (row < mapHeight && col < mapWidth && row >= 0 && col >= 0 && (tile = overlayLayer[col][row]) != 0) {
                    // Tile numbers start at 1: tile t comes from column (t - 1) % tilesPerRow and
                    // row (t - 1) / tilesPerRow of mapImage, 16 pixels per step.
                    graphics.drawRegion(mapImage, (tile - 1) % tilesPerRow << 4, (tile - 1) / tilesPerRow << 4, tileWidth, tileHeight, 0,
                            (col << 4) + offsetX, (row << 4) + offsetY, 20);
                }
            }
        }
    }

    // Draws a framed panel from the border pieces, optionally filling its background.
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean filled) {
        // A filled panel is at least 8 x 16 and gets a brown background inset by 3 pixels. Top and
        // bottom edges are tiled from pieces 1 and 7, the sides from 3 and 5, and the corners 0,
        // 2, 6 and 8 are drawn last with the full-screen clip restored.
        if (filled) {
            if (width < 8) {
                width = 8;
            }
            if (height < 16) {
                height = 16;
            }
            graphics.setColor(93, 38, 4);
            graphics.fillRect(x + 3, y + 3, width - 6, height - 3);
        }
        graphics.setClip(x - 3, y, width - 4, height);
        for (int index = 0; index < width / panelFrames[1].getWidth() + 1; index++) {
            drawImageIfPresent(graphics, panelFrames[1], x + panelFrames[1].getWidth() * index + 4, y);
            drawImageIfPresent(graphics, panelFrames[7], x + panelFrames[1].getWidth() * index + 4, y + height - panelFrames[7].getHeight());
        }
        if (width > 8 && height > 8) {
            graphics.setClip(x, y + 3, width, height - 6);
            for (int index = 0; index < height / panelFrames[3].getHeight() + 1; index++) {
                drawImageIfPresent(graphics, panelFrames[3], x, y + panelFrames[3].getHeight() * index);
                drawImageIfPresent(graphics, panelFrames[5], x + width - panelFrames[5].getWidth(), y + panelFrames[5].getHeight() * index);
            }
        }
        if (width > 8 && height > 8) {
            graphics.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
            drawImageIfPresent(graphics, panelFrames[0], x, y);
            drawImageIfPresent(graphics, panelFrames[2], x + width - panelFrames[2].getWidth(), y);
            drawImageIfPresent(graphics, panelFrames[6], x, y + height - panelFrames[6].getHeight());
            drawImageIfPresent(graphics, panelFrames[8], x + width - panelFrames[8].getWidth(), y + height - panelFrames[8].getHeight());
        }
    }

    // Wraps the text lines to the screen width and opens the text menu.
    private void showQuestLog() {
        // Wraps each note 35 pixels narrower than the screen and flattens all lines into
        // questLines. The panel's items are the notes, while the rows drawn come from questLines,
        // at most 8 at a time; state 40 then handles selection and scrolling.
        int lineCount = 0;
        questScroll = 0;
        questSelectedRow = 0;
        questParagraphLines = new String[questParagraphs.length][];
        Vector vector = new Vector();
        for (int paragraph = 0; paragraph < questParagraphs.length; paragraph++) {
            questParagraphLines[paragraph] = wrapTextLines(questParagraphs[paragraph], iApp.screenWidth - 35);
            lineCount += questParagraphLines[paragraph].length;
            for (int line = 0; line < questParagraphLines[paragraph].length; line++) {
                vector.addElement(questParagraphLines[paragraph][line]);
            }
        }
        questLines = new String[vector.size()];
        for (int line = 0; line < questLines.length; line++) {
            questLines[line] = (String) vector.elementAt(line);
        }
        if (lineCount > 8) {
            lineCount = 8;
        }
        questPanel = new Menu(null, questParagraphs, 5, 0, lineCount, 1, iApp.screenWidth - 18);
        questPanel.focus();
        screenState = 40;
    }

    /**
     * Width of text in the given font, summed per character.
     */
    private static int stringWidth(String text, Font textFont) {
        int width = 0;
        for (int index = 0; index < text.length(); index++) {
            width += textFont.charWidth(text.charAt(index));
        }
        return width;
    }

    private void loadHelpText() {
        new ResourceArchive("/qd.pak").getText("/0.txt").trim();
    }

    private void loadIntroText() {
        new ResourceArchive("/jx.pak").getText("/1.txt").trim();
    }
}
