import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布类
 * 负责地图载入、存档读写和角色升级等
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static byte currentMode;
    static final String[] menuTexts;
    static final String[] promptTexts;
    static final String[] labelTexts;
    static final String[] nameTexts;
    static final String[] infoTexts;
    static final String[] titleTexts;
    static int[] valueTable;
    static final String[] hintTexts;
    static final String[] noteTexts;
    static final String[] captionTexts;
    static final int[] constTable;
    static final String[] messageTexts;
    static byte gameState;
    Image offscreenImage;
    int tickCount;
    static ResourceArchive archive;
    static byte cachedImageCount;
    static byte imageCacheSize;
    static String[] cachedImageNames;
    static Image[][] cachedImages;
    static Image tileImage;
    static Sprite player;
    static Vector sprites;
    int viewX;
    int viewY;
    String scriptName;
    String[] eventScripts;
    int[] eventIds;
    static int mapWidth;
    static int mapHeight;
    int tileWidth;
    int tileHeight;
    boolean upPressed;
    boolean downPressed;
    boolean leftPressed;
    boolean rightPressed;
    boolean firePressed;
    int readPos;
    String archiveName = null;
    String tilesetName;
    byte eventState;
    String mapName;
    String loadedArchiveName = new String(" ");
    int selectedIndex = -1;
    int armorIndex = -1;
    int eventTimer;
    boolean restoredFromSave;
    int savedViewX;
    int savedViewY;
    int savedPosX;
    int savedPosY;
    int savedVelX;
    int savedVelY;
    byte savedFacing;
    static Vector flagList;
    static byte[] items;
    static byte[] skills;
    byte itemCount;
    byte skillCount;
    int nextLevelExp;
    int gameCounter;
    Menu menu;
    public String[] savedTexts;
    public int gamePhase = 1;
    public int checkpoint = 1;
    public int score = 0;
    public int kills = 0;
    public int deaths = 0;
    private static int dialogIndex;
    public static Vector playerRecords;
    public static String defaultScriptName;
    byte[] cellData;
    byte[][] mapData;
    byte[][] mapDataC;
    int tilesPerRow = 0;

    /**
     * Field order and widths here must match loadGame exactly, since the record has no tags. The
     * number of savedTexts entries is not stored, so both sides rely on the current
     * savedTexts.length.
     */
    private void saveGame() {
        if (gameState == 18) {
            showMessage("游戏已保存", 800);
        }

        resetKeys();

        // S1 is deleted before writing so the store holds a single record, which loadGame reads as
        // record 1. If writing then fails, no S1 record remains and loadGame falls back to S1bak.
        RecordStore2.delete("S1");

        RecordStore2 store = new RecordStore2();

        try {

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeShort(playerRecords.size());
            for (int n = 0; n < playerRecords.size(); n++) {
                out.writeInt(((NamedInt) playerRecords.elementAt(n)).value);
            }

            for (int n = 0; n < savedTexts.length; n++) {
                out.writeUTF(savedTexts[n]);
            }

            out.writeInt(deaths);
            out.writeInt(kills);
            out.writeInt(gamePhase);
            out.writeInt(checkpoint);
            out.writeInt(score);
            // Views and positions are written as shorts, so only values in -32768..32767 come back
            // unchanged.
            out.writeShort(viewX);
            out.writeShort(viewY);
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
            out.writeShort(player.velX);
            out.writeShort(player.velY);
            out.writeByte(player.facing);
            out.writeInt(gameCounter);
            out.writeByte(itemCount);
            out.writeByte(skillCount);
            out.writeInt(selectedIndex);
            out.writeInt(armorIndex);

            // Each flag is stored as one signed byte, so only flags from -128 to 127 round-trip;
            // loadGame turns them back into decimal strings.
            out.writeShort(flagList.size());
            for (int n = 0; n < flagList.size(); n++) {
                out.writeByte(parseIntValue((String) flagList.elementAt(n)));
            }

            for (int n = 0; n < itemCount; n++) {
                out.writeByte(items[n]);
            }

            for (int n = 0; n < skillCount; n++) {
                out.writeByte(skills[n]);
            }

            // The name length is a single byte that loadGame reads as signed, so names up to 127
            // bytes round-trip.
            out.writeByte(mapName.length());
            out.write(mapName.getBytes());
            out.writeByte(scriptName.length());
            out.write(scriptName.getBytes());

            store.open("S1");

            store.write(bytes.toByteArray());
            store.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

    }

    /**
     * References are nulled before gc so the old images can be collected before the new arrays are
     * allocated. This also empties sprites.
     */
    private static void clearImageCache() {
        sprites.removeAllElements();

        cachedImageNames = null;
        cachedImages = (Image[][]) null;

        System.gc();

        cachedImageNames = new String[imageCacheSize];
        cachedImages = new Image[imageCacheSize][1];

        cachedImageCount = 0;
    }

    /**
     * Images are cached by name. Between clears, at most imageCacheSize distinct names may be
     * loaded. Callers share the returned array.
     */
    public static Image[] loadImages(ResourceArchive file, String name, int cols, int rows, int frames) {
        int index = -1;

        for (int n = 0; n < cachedImageCount; n++) {
            if (name.compareTo(cachedImageNames[n]) == 0) {
                index = n;
                break;
            }
        }

        if (index == -1) {
            cachedImageNames[cachedImageCount] = name;
            cachedImages[cachedImageCount] = splitFrames(file.getImage(name), cols, rows, frames);
            cachedImageCount++;
            return cachedImages[cachedImageCount - 1];
        }

        return cachedImages[index];
    }

    private void loadGame() {
        RecordStore2 store;

        (store = new RecordStore2()).open("S1");

        // An empty S1 falls back to S1bak. If both are empty, it shows an alert and returns to
        // state 3 without touching game data.
        if (store.count() <= 0) {
            store.close();
            store.open("S1bak");

            if (store.count() <= 0) {
                showAlert("游戏没有任何存档数据！", 1000, (byte) 0);
                this.menu.focus();
                setState(3);
                store.close();
                return;
            }

            resetGameData();
            // Setting this to " " makes the next loadArchive call reload even if the same name is
            // requested.
            loadedArchiveName = " ";
            setScript("");
            resetKeys();

        } else {
            resetGameData();
            loadedArchiveName = " ";
            setScript("");
            resetKeys();

        }

        try {
            byte[] data = store.read(1);

            ByteArrayInputStream bytes = new ByteArrayInputStream(data);

            DataInputStream in;
            // Values are written into existing NamedInt entries, so the stored count must not
            // exceed playerRecords.size().
            short recordCount = (in = new DataInputStream(bytes)).readShort();
            for (int n = 0; n < recordCount; n++) {
                ((NamedInt) playerRecords.elementAt(n)).value = in.readInt();
            }

            for (int n = 0; n < savedTexts.length; n++) {
                savedTexts[n] = in.readUTF();
            }

            this.deaths = in.readInt();
            this.kills = in.readInt();
            this.gamePhase = in.readInt();
            this.checkpoint = in.readInt();
            this.score = in.readInt();
            viewX = in.readShort();
            viewY = in.readShort();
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
            player.velX = in.readShort();
            player.velY = in.readShort();
            player.facing = in.readByte();
            gameCounter = in.readInt();
            itemCount = in.readByte();
            skillCount = in.readByte();
            selectedIndex = in.readInt();
            armorIndex = in.readInt();

            short flagCount = in.readShort();
            flagList.removeAllElements();

            for (int n = 0; n < flagCount; n++) {
                flagList.addElement(intToString(in.readByte()));
            }

            for (int n = 0; n < itemCount; n++) {
                items[n] = in.readByte();
            }

            for (int n = 0; n < skillCount; n++) {
                skills[n] = in.readByte();
            }

            byte[] nameBytes = new byte[in.readByte()];
            in.read(nameBytes);
            mapName = new String(nameBytes);

            byte[] scriptBytes = new byte[in.readByte()];
            in.read(scriptBytes);
            String loadedScript = new String(scriptBytes);

            // Position and view are copied with restoredFromSave set before the map and script
            // lines are queued.
            savedViewX = viewX;
            savedViewY = viewY;
            savedPosX = player.posX;
            savedPosY = player.posY;
            savedVelX = player.velX;
            savedVelY = player.velY;
            savedFacing = player.facing;
            restoredFromSave = true;
            dialogIndex = 0;

            addScriptLine("M" + mapName);
            addScriptLine("6" + loadedScript);

            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        store.close();

        System.gc();
        setState(3);
    }

    private static int parseIntValue(String s) {
        return toNumber(s);
    }

    private static String intToString(int value) {
        return String.valueOf(value);
    }

    private void resetProgress() {
        this.nextLevelExp = player.exp * 4;
        this.nextLevelExp = 100;

        flagList.removeAllElements();
    }

    /**
     * Level 1 needs 100. Each later level needs 110% of the previous threshold: 100, 110, 121. At
     * 99 or above it returns 9999999.
     */
    private int getExp() {
        if (player.level >= 99) {
            return 9999999;
        }

        if (player.level == 1) {
            return 100;
        }

        return this.nextLevelExp * 110 / 100;
    }

    private void checkLevelUp() {
        if (player.level >= 99) {
            return;
        }

        player.level++;
        this.nextLevelExp = getExp();

        int growth;
        // Growth shrinks with level, e.g. level 10 gives 132-10-1 = 121. From about level 30 it
        // reaches 100 or less and is floored at 103.
        if ((growth = 132 - player.level - player.level / 10) <= 100) {
            growth = 103;
        }

        // Example: maxHp 500 becomes 550; maxMp 100 becomes 108 (11000/101). Both are capped at
        // 9999, and hp and mp are refilled.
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
        // Only the part above the base grows. Base 10, attack 60, growth 121 gives 50*121/101 =
        // 59, so attack becomes 69.
        player.attack = (player.attack - getBaseAttack()) * growth / 101 + getBaseAttack();
        player.defense = (player.defense - getBaseDefense()) * growth / 102 + getBaseDefense();
    }

    private boolean loadArchive(String name) {
        this.archiveName = name;

        // archiveName is updated even when the archive is already loaded.
        if (loadedArchiveName.compareTo(name) == 0) {
            return true;
        }

        // The old tile image, image cache and archive are dropped before the new archive is
        // opened, so both are never held at once.
        releaseTileImage();

        clearImageCache();

        archive = null;
        System.gc();

        loadedArchiveName = name;

        archive = new ResourceArchive(name);

        setState(3);

        return true;
    }

    private void resetInventory() {
        viewY = 0;
        viewX = 0;

        items = new byte[20];
        skills = new byte[30];

        itemCount = 0;
        skillCount = 0;

        // Item slots start at -1, while skill slots are left at 0.
        for (int n = 0; n < items.length; n++) {
            items[n] = -1;
        }

        flagList.removeAllElements();
    }

    private byte readMapByte() {
        byte value = this.cellData[this.readPos];
        this.readPos++;
        return value;
    }

    private boolean loadMap(String levelId, String levelName) {
        setState(4);

        this.rightPressed = false;
        this.leftPressed = false;
        this.downPressed = false;
        this.upPressed = false;
        this.firePressed = false;
        viewY = 0;
        viewX = 0;
        this.scriptName = defaultScriptName;
        this.eventScripts = null;

        this.cellData = null;

        clearImageCache();

        System.gc();
        this.eventState = 0;
        this.eventTimer = 0;

        // The player is re-added here because clearImageCache emptied sprites.
        sprites.addElement(player);
        player.reset();

        this.readPos = 0;

        this.cellData = archive.getBytes2(levelId);

        // Layout: width, height, tile width and tile height, each one signed byte. Then, column by
        // column within each row, a pair of bytes (mapData, mapDataC). Then an event count, and
        // for each event a big-endian two-byte id, a length byte and the script bytes.
        mapWidth = readMapByte();
        mapHeight = readMapByte();

        this.tileWidth = readMapByte();
        this.tileHeight = readMapByte();

        this.mapData = new byte[mapWidth][mapHeight];
        this.mapDataC = new byte[mapWidth][mapHeight];
        for (int j = 0; j < mapHeight; j++) {
            for (int i = 0; i < mapWidth; i++) {
                // Math.abs makes stored cells non-negative, except -128, which stays -128 when
                // cast back to byte.
                this.mapData[i][j] = (byte) Math.abs(this.cellData[this.readPos]);
                this.readPos++;

                this.mapDataC[i][j] = (byte) Math.abs(this.cellData[this.readPos]);
                this.readPos++;
            }
        }

        byte slen = readMapByte();
        this.eventScripts = new String[slen];
        this.eventIds = new int[slen];

        int t = 0;
        for (int i = 0; i < slen; i++) {
            int tt = (readMapByte() << 8) | (readMapByte() & 0xFF);

            byte len = readMapByte();

            this.eventIds[t] = tt;
            String script = new String(this.cellData, this.readPos, len);
            this.readPos += len;
            this.eventScripts[t] = script;

            t++;
        }

        this.tilesetName = levelName;

        loadTileImage(levelName);

        // Example: a 160-pixel-wide tileset with 16-pixel tiles gives 10 tiles per row.
        this.tilesPerRow = tileImage.getWidth() / this.tileWidth;
        setState(3);

        return true;
    }

    private static void releaseTileImage() {
        tileImage = null;
        System.gc();
    }

    private void loadTileImage(String levelName) {
        releaseTileImage();

        // The archive is tried first, then an application resource of that name. If both fail,
        // tileImage stays null.
        if (archive.indexOf(levelName) >= 0) {
            tileImage = archive.getImage(levelName);
            return;
        }

        try {
            tileImage = Image.createImage(levelName);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns the first slot with this id and a non-null script, or -1.
     */
    private int findEventIndex(int id) {
        for (int n = 0; n < this.eventIds.length; n++) {
            if (id == this.eventIds[n] && this.eventScripts[n] != null) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Returns true only for key codes 53, -5 and 20.
     */
    public static boolean checkKeyState(int keyCode) {
        if (keyCode != 53 && keyCode != -5 && keyCode != 20) {
            return false;
        }

        return true;
    }

}
