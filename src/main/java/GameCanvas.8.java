import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// Game canvas: stage loading, menu and item bookkeeping, map state restore and the script
// command interpreter.
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static byte mode;
    static final String[] statLabels;
    static final String[] eventTexts;
    static final String[] battleLabels;
    static final String[] attackLabels;
    static final String[] buttonTable;
    static final String[] itemNames;
    static final String[] buyLabels;
    static int[] cellOrder;
    static final String[] dialogTexts;
    static final String[] bagItemNames;
    static final String[] npcNames;
    static final String[] equipNames;
    static final String[] captionTexts;
    static final int[] widthTable;
    static final String[] buttonTexts;
    static final String[] creditTexts;
    static byte screenState;
    public static int focusIndex;
    static final Font smallFont;
    static final Font largeFont;
    Image backgroundImage;
    Image bagImage;
    Image frameImage;
    int chapterIndex;
    Image buttonImage;
    Image buttonImage2;
    Image iconImage;
    Image buttonImage3;
    static ResourceArchive dialogBox;
    static ResourceArchive resourceLoader;
    static Sprite player;
    static Vector sprites;
    int offsetX;
    int offsetY2;
    boolean flashing;
    int selectedIndex;
    int animCounter;
    String inputText = null;
    String lastText;
    boolean hasSave;
    int baseScrollX;
    int baseScrollY;
    int baseMinX;
    int baseMinY;
    int baseMaxX;
    int baseMaxY;
    byte baseFlags;
    Random random = new Random();
    static Vector bagItems;
    static byte[] itemCounts2;
    static byte[] equipIndices;
    byte itemTypeCount;
    byte equipCount;
    int equipCount2;
    Menu mainMenu;
    Menu itemMenu2;
    Menu confirmPanel;
    Menu equipListMenu;
    Menu exitPanel;
    Menu buyEquipMenu;
    boolean choiceReady;
    String dialogText2;
    boolean autoAdvance;
    int activeIndex;
    String currentText;
    Image currentImage;
    int flyX;
    int flyY;
    int flyFrames;
    int flyElapsed;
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
    Image infoImageD;
    String[] infoLabels;
    public String[] extraStrings;
    public int aboutScroll;
    public int difficulty2 = 1;
    public int itemMultiplier = 1;
    public int score = 0;
    public int kills = 0;
    public int deaths = 0;
    byte pendingAction = -1;
    private static int dialogIndex;
    private static Vector scriptLines;
    public static Vector itemDefs;
    public static int gameState;
    public static String defaultName;
    SmsPayment saveManager;
    byte[][] mapData;
    TileMap tileMap;
    String[] mapFileNames = {"/m01.r", "/m02.r", "/m03.r", "/m04.r", "/m05.r", "/m06.r", "/m07.r", "/m08.r"};
    SpellData animation;
    boolean autoAdvance2 = true;
    private byte menuState;

    private void loadStage(String dialogText) {
        // flashing stays true for the whole stage load and is cleared only at the end. The running
        // script is discarded first.
        this.flashing = true;
        resetScript();
        System.gc();
        this.dialogText2 = dialogText;
        if (this.backImagePath != null) {
            try {
                // The back image is loaded only once per path setting. A failed load leaves it
                // null and does not stop the stage.
                if (this.backImage == null) {
                    this.backImage = Image.createImage(this.backImagePath);
                }
            } catch (Exception e) {
            }
        }

        this.mainMenu = new Menu((CommandListener)null, battleLabels, 5, 30, 1, 4, iApp.screenWidth - 18);
        // This menu is built but not kept in any field.
        new Menu((CommandListener)null, attackLabels, 5, 30, 2, 1, iApp.screenWidth - 18);
        this.exitPanel = this.buildSkillMenu(1);
        // The spell data is loaded only when the skill menu has a selection. The selected row is
        // mapped to a map id through itemCounts2 and then to its file name.
        if (this.exitPanel.getSelected() >= 0) {
            this.animation = new SpellData(this.mapFileNames[itemCounts2[this.exitPanel.getSelected()]]);
            this.exitPanel.title = this.animation.message;
        }

        // One failed image stops the images after it from loading. Those already loaded in this
        // block are kept.
        try {
            this.bagImage = Image.createImage("/fightback.png");
            this.downArrowImage = Image.createImage("/gou.png");
            this.iconB = Image.createImage("/ji.png");
            this.centerArrowImage = Image.createImage("/gong.png");
            this.iconD = Image.createImage("/pao.png");
            this.iconE = Image.createImage("/wu.png");
            this.buttonImage = Image.createImage("/fighthp.png");
            this.buttonImage2 = Image.createImage("/fightmp.png");
            this.iconImage = Image.createImage("/fightFhp.png");
            this.buttonImage3 = Image.createImage("/guaiWu.png");
        } catch (IOException e) {
        }

        this.mainMenu.focus();
        this.resetMenuLayout();
        screenState = 19;
        this.setScreenMode(51);
        this.flashing = false;
    }

    private void removeSlot(int index) {
        // The selection is cleared before the sprite is removed.
        this.selectedIndex = -1;
        sprites.removeElementAt(findSpriteIndex(index));
    }

    private void openMenu(int kind, int size) {
        byte state;
        // Kind 1 opens the confirm panel in state 20. Kind 2 opens the equipment list in state 33.
        // Any other kind returns and leaves screenState unchanged.
        if (kind == 1) {
            this.confirmPanel = new Menu((CommandListener)null, buttonTexts, 65, 60, 2, 1, 100);
            state = 20;
        } else {
            if (kind != 2) {
                return;
            }

            GameCanvas target;
            int value;
            // The equipment count must lie in 1..equipNames.length. Anything outside becomes the
            // full length, e.g. 0 or 99 with 12 names gives 12.
            if (size > 0 && size <= equipNames.length) {
                target = this;
                value = size;
            } else {
                target = this;
                value = equipNames.length;
            }

            target.equipCount2 = value;
            this.equipListMenu = new Menu((CommandListener)null, creditTexts, 65, 60, 2, 1, 100);
            state = 33;
        }

        screenState = state;
    }

    private static int bagItemValue(int index) {
        return parseInt((String)bagItems.elementAt(index));
    }

    private static int itemPrice(int index) {
        return cellOrder[index];
    }

    private void addVisitedMap(byte mapId, boolean show) {
        String message;
        // A map id already recorded is skipped, with no message and no reload. The new id goes
        // into the next free slot.
        if (this.itemTypeCount > 0) {
            for(int i = 0; i < itemCounts2.length; ++i) {
                if (itemCounts2[i] == mapId) {
                    return;
                }
            }
        }

        itemCounts2[this.itemTypeCount] = mapId;
        ++this.itemTypeCount;
        this.animation = new SpellData(this.mapFileNames[mapId]);
        if (show) {
            message = new StringBuffer().append("掌握：").append(this.animation.name).toString();
            showTextPage(message, 1000);
        }
    }

    private void addEquip(byte equipId, boolean show) {
        String message;
        // Equipment is appended without a duplicate check.
        equipIndices[this.equipCount] = equipId;
        ++this.equipCount;
        if (show) {
            message = new StringBuffer().append("得到装备：\n  ").append(equipNames[equipId]).toString();
            showTextPage(message, 1000);
        } else {
            // A silent add returns focus to the equipment purchase menu in state 34.
            this.pendingAction = -1;
            this.buyEquipMenu.focus();
            screenState = 34;
        }
    }

    private void addBagItem(int itemIndex, boolean show) {
        int price = itemPrice(itemIndex);
        // The bag holds at most 30 entries. When it is full, nothing is added and no money is
        // taken.
        if (bagItems.size() >= 30) {
            showTextPage("物品箱已满！", 500);
        } else {
            bagItems.addElement(String.valueOf(itemIndex));
            // The item's price is taken from the player's money, and money is clamped at 0 rather
            // than going negative.
            player.money -= price;
            if (player.money < 0) {
                player.money = 0;
            }

            byte nextState;
            String message;
            if (show) {
                message = new StringBuffer().append("得到：").append(buyLabels[itemIndex]).toString();
                showTextPage(message, 800);
            } else if (this.pendingAction == 27) {
                this.pendingAction = -1;
                this.bagMenu.focus();
                nextState = 27;
                screenState = nextState;
            } else {
                if (this.pendingAction != 21) {
                    return;
                }

                this.pendingAction = -1;
                this.itemMenu2.focus();
                nextState = 21;
                screenState = nextState;
            }
        }
    }

    private void setDialog(String text) {
        this.currentText = text;
        this.animCounter = 0;
        screenState = 13;
    }

    private void restoreMapState() {
        this.fadeStep2 = 0;
        // The saved map snapshot is applied once: hasSave is cleared, so a second call only resets
        // the fade and the state.
        if (this.hasSave) {
            this.hasSave = false;
            this.offsetX = this.baseScrollX;
            this.offsetY2 = this.baseScrollY;
            player.posX = this.baseMinX;
            player.posY = this.baseMinY;
            player.velX = this.baseMaxX;
            player.velY = this.baseMaxY;
            player.facing = this.baseFlags;
            // The tile map is redrawn from the restored offsets after the player fields are put
            // back.
            this.tileMap.setMap(this.mapData, this.offsetX, this.offsetY2);
        }

        this.choiceReady = false;
        screenState = 11;
    }

    private static void initItemDefs() {
        itemDefs = new Vector();
        scriptLines = new Vector();
        // Every name starts at 0, and this order fixes each entry's index in itemDefs. Scripts can
        // add more entries through cases 55 and 104.
        String[] names = new String[]{"gs", "s", "h", "sp", "way", "kz", "as", "by", "bc", "pn", "b0", "b1", "b2", "b3", "b4", "b5", "b6", "b7", "b8", "b9", "m0", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "by1", "by2", "by3", "a1s", "a2s", "a3s", "a4s", "a5s", "a6s", "a7s", "a8s", "a9s", "bx1", "bx2", "bx3", "bx4", "bx5", "bx6", "bx7", "bx8", "bx9", "bx10", "bx11", "bx12", "bx13", "bx14", "bx15", "bx16", "bx17", "bx18", "bx19", "bx20", "bx21", "bx22", "bx23", "bx24", "bx25", "bx26", "bx27", "bx28", "bx29", "bx30", "bx31", "bx32", "bx33", "bx34", "bx35"};

        for(int i = 0; i < names.length; ++i) {
            NamedInt item = new NamedInt();
            item.name = names[i];
            item.value = 0;
            itemDefs.addElement(item);
        }

    }

    private static void addScriptLine(String line) {
        scriptLines.addElement(line);
    }

    private void resetScript() {
        // The script is cleared after the state change, and memory is collected to free the old
        // lines.
        setState(5);
        scriptLines.removeAllElements();
        System.gc();
    }

    private static boolean loadScript(ResourceArchive archive, String name) {
        int lineStart = 0;
        if (archive.indexOf(name) < 0) {
            archive = resourceLoader;
        }

        // gameState is 4 while a script loads and 3 once it has loaded. A null or blank name
        // returns false and leaves gameState at 4.
        gameState = 4;
        System.gc();
        if (name == null) {
            return false;
        }

        if (name.trim().length() <= 0) {
            return false;
        }

        String script;
        defaultName = name;
        // If the archive passed in lacks the name, the text is read from resourceLoader instead.
        script = archive.getText(name) + '\r';
        dialogIndex = 0;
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
        gameState = 3;
        return true;
    }

    private static int firstChar(String s) {
        return s.charAt(0);
    }

    /**
     * Script lines are dispatched on their first character's code, so case 48 is '0', 65 is 'A'
     * and 104 is 'h'. A line ending in ':' is a jump label and does nothing when run. This method
     * always returns true.
     */
    private boolean runScriptCommand(String command) {
        if (command.charAt(command.length() - 1) == ':') {
            return true;
        } else {
            // Every executed command is echoed to standard output with its first character's
            // numeric code.
            System.out.println(new StringBuffer().append("CID:").append((int)command.charAt(0)).append("[").append(command).append("]").toString());
            int index;
            switch (firstChar(command)) {
                case 48:
                    this.centerViewOn(getIntField(command, 1), getIntField(command, 2));
                    break;
                case 49:
                    try {
                        this.background = Image.createImage("/backsay.png");
                    } catch (IOException e) {
                    }

                    this.showPage(getField(command, 1), getField(command, 2), getField(command, 3));
                    break;
                case 50:
                    this.leaveLevel(getIntField(command, 1));
                    break;
                case 51:
                    this.startLevel(getField(command, 1), getField(command, 2));
                    this.backImagePath = getField(command, 3);
                    break;
                case 52:
                    int delay = getIntField(command, 2);
                    this.autoAdvance = this.isFieldTrue(command, 3);
                    // A delay of 0 or less falls back to 1000; case 87 uses the same default.
                    if (delay <= 0) {
                        delay = 1000;
                    }

                    this.showTextPage(getField(command, 1), delay);
                    break;
                case 53:
                    addBonus(getIntField(command, 1), this.isFieldTrue(command, 2));
                    break;
                case 54:
                    // The current input text is kept in lastText before a sub-script replaces the
                    // running one.
                    this.lastText = this.inputText;
                    gameState = 5;
                    loadScript(dialogBox, getField(command, 1));
                    // Whatever the sub-script load does, dialogIndex ends up at -1 rather than the
                    // 0 that loadScript sets.
                    dialogIndex = -1;
                    break;
                case 55:
                    String name = getField(command, 1);
                    int value = getIntField(command, 2);
                    // A variable is defined only if its name is absent. An existing one keeps its
                    // current value.
                    if (indexOfItem(name) == -1) {
                        NamedInt item = new NamedInt();
                        item.name = name;
                        item.value = value;
                        itemDefs.addElement(item);
                    }
                    break;
                case 56:
                    name = getField(command, 1);
                    value = getIntField(command, 2);
                    String op = getField(command, 3);
                    // Updates to a name that was never defined are ignored.
                    if (indexOfItem(name) == -1) {
                        break;
                    }

                    NamedInt item = (NamedInt)itemDefs.elementAt(indexOfItem(name));
                    if (op == null) {
                        item.value = value;
                        break;
                    }

                    if (op.trim().length() <= 0) {
                        item.value = value;
                        break;
                    }

                    // The operator's first character picks the update: 42 '*', 43 '+', 45 '-' and
                    // 47 '/'. Any other character assigns the value, as a missing or blank
                    // operator does.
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
                    // no label is given, dialogIndex skips forward to the next line that is
                    // exactly "a", or to the end if there is none. When it fails and a label is
                    // given, nothing happens.
                    if (this.checkCondition(getField(command, 1))) {
                        seekScriptLabel(getField(command, 2));
                    } else if (getField(command, 2).length() <= 0) {
                        index = dialogIndex;
                        scan:
                        while(index < scriptLines.size()) {
                            String line = (String)scriptLines.elementAt(index);
                            switch (line.compareTo("a")) {
                                case 0:
                                    break scan;
                                default:
                                    ++dialogIndex;
                                    ++index;
                            }
                        }
                    }
                    break;
                case 58:
                    seekScriptLabel(getField(command, 1));
                    break;
                case 59:
                    gameState = 5;
                    // Ends the script by moving the read position past the last line.
                    dialogIndex = scriptLines.size();
                    break;
                case 60:
                    // The sprite resource is "/" + name + ".r", e.g. "/m01.r" for m01.
                    String path = new StringBuffer().append("/").append(getField(command, 1)).append(".r").toString();
                    int direction = parseDirection(getField(command, 2).toLowerCase());
                    int baseX = getIntField(command, 3);
                    int baseY = getIntField(command, 4);
                    int unusedX = 0;
                    int unusedY = 0;
                    int spreadX = getIntField(command, 5);
                    int spreadY = getIntField(command, 6);
                    if (spreadX > 0 && spreadY > 0) {
                        // Random.nextInt() can be negative, so each offset falls in
                        // -(spread-1)..(spread-1). With baseX 100 and spreadX 5, x lands in
                        // 96..104. A spread of 0 or less in either axis places the sprite exactly
                        // at the base point.
                        index = baseX + this.random.nextInt() % spreadX;
                        int y = baseY + this.random.nextInt() % spreadY;
                        addSpriteAt(path, direction, index, y);
                    } else {
                        addSpriteAt(path, direction, baseX, baseY);
                    }
                    break;
                case 61:
                    startEvent(getIntField(command, 1), getIntField(command, 2), getIntField(command, 3));
                    break;
                case 62:
                    player.setFacingLeft(parseDirection(getField(command, 1).toLowerCase()));
                    break;
                case 63:
                    setCellValue(getIntField(command, 1), getIntField(command, 2), getIntField(command, 3), getIntField(command, 4));
                    break;
                case 64:
                    removeSlot(getIntField(command, 1));
                    break;
                case 65:
                    findSpriteById(findItemIdByName(getField(command, 1))).facing = (byte)parseDirection(getField(command, 2).toLowerCase());
                    break;
                case 66:
                    this.activeIndex = getIntField(command, 1);
                    startSpriteAnimation(parseDirection(getField(command, 2).toLowerCase()), getIntField(command, 3));
                    break;
                case 67:
                    findSpriteById(getIntField(command, 1)).animating = this.isFieldTrue(command, 2);
                    break;
                case 68:
                    this.loadStage(getField(command, 1));
                    break;
                case 69:
                    this.showCurrentItem();
                    break;
                case 70:
                    this.activeIndex = 0;
                    startSpriteAnimation(oppositeDirection(parseDirection(getField(command, 1).toLowerCase())), getIntField(command, 2));
                    break;
                case 71:
                    this.openMenu(getIntField(command, 1), getIntField(command, 2));
                    break;
                case 72:
                    this.setDialog(getField(command, 1));
                    break;
                case 73:
                    this.restoreMapState();
                    break;
                case 75:
                    findSpriteById(getIntField(command, 1)).extra = getField(command, 2);
                    break;
                case 76:
                    findSpriteById(getIntField(command, 1)).soundFile = getField(command, 2).trim();
                    break;
                case 77:
                    this.loadLevel(getField(command, 1));
                    break;
                case 78:
                    this.addVisitedMap((byte)getIntField(command, 1), this.isFieldTrue(command, 2));
                    break;
                case 79:
                    this.addEquip((byte)getIntField(command, 1), this.isFieldTrue(command, 2));
                    break;
                case 80:
                    this.addBagItem(getIntField(command, 1), this.isFieldTrue(command, 2));
                    break;
                case 81:
                    this.showChoices(getField(command, 1), getIntField(command, 2), (byte)getIntField(command, 3));
                    break;
                case 82:
                    this.markCell(getIntField(command, 1), getIntField(command, 2));
                    break;
                case 83:
                    this.clearCellName(getIntField(command, 1), getIntField(command, 2));
                    break;
                case 85:
                    saveGame();
                    break;
                case 86:
                    addHealth(player.exp);
                    addMana(player.maxMp);
                    break;
                case 87:
                    index = getIntField(command, 1);
                    if (index <= 0) {
                        index = 1000;
                    }

                    this.showTextPage("", index);
                    break;
                case 91:
                    name = getField(command, 1);
                    if (indexOfItem(name) == -1) {
                        break;
                    }

                    item = (NamedInt)itemDefs.elementAt(indexOfItem(name));
                    // Math.abs of nextInt() % n gives a value in 0..n-1. For n 6, that is 0..5.
                    item.value = Math.abs(this.random.nextInt() % getIntField(command, 2));
                    break;
                case 92:
                    this.currentImage = null;
                    // The fly fields are zeroed before the new image and values are read, so no
                    // values from a previous flight carry over.
                    this.flyX = this.flyY = this.flyElapsed = this.flyFrames = 0;
                    this.currentImage = dialogBox.getImage(getField(command, 1));
                    this.flyX = getIntField(command, 2);
                    this.flyY = getIntField(command, 3);
                    this.flyFrames = getIntField(command, 4);
                    break;
                case 93:
                    this.levelUp();
                    break;
                case 94:
                    try {
                        this.infoImageD = Image.createImage(getField(command, 1));
                    } catch (IOException e) {
                    }

                    this.infoLabels = wrapTextLines(getField(command, 2), iApp.screenWidth - 40);
                    break;
                case 95:
                    String text = getField(command, 1);
                    this.aboutScroll = getIntField(command, 2);
                    // The literal text "null" clears the slot to "" instead of storing the word.
                    // aboutScroll holds the slot index afterwards.
                    if (text.compareTo("null") == 0) {
                        this.extraStrings[this.aboutScroll] = "";
                    } else {
                        this.extraStrings[this.aboutScroll] = text;
                    }
                    break;
                case 98:
                    // Each variant applies its reward and saves only when the send result is 0.
                    // Otherwise it sets autoAdvance2 and shows the failure page. Variant 6 is the
                    // only one sent through sendCodeWithRetry.
                    switch (getIntField(command, 1)) {
                        case 1:
                            if (this.saveManager.sendCode((byte)11) == 0) {
                                player.money += 5000;
                                this.saveGame();
                                this.showTextPage("短信发送成功，游戏自动保存，感谢您的支持。", 1500);
                            } else {
                                this.autoAdvance2 = true;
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
                                this.autoAdvance2 = true;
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
                                this.autoAdvance2 = true;
                                this.showTextPage("短信发送失败!", 1500);
                            }
                            break;
                        case 4:
                            if (this.saveManager.sendCode((byte)11) == 0) {
                                this.deaths = 2;
                                // This assumes "bx33" (and "bx32" in variant 6) exists in
                                // itemDefs. Both are among the names initItemDefs creates.
                                item = (NamedInt)itemDefs.elementAt(indexOfItem("bx33"));
                                item.value = 3;
                                this.saveGame();
                                this.showTextPage("短信发送成功，游戏自动保存，感谢您的支持。", 1500);
                            } else {
                                this.autoAdvance2 = true;
                                this.showTextPage("短信发送失败!", 1500);
                            }
                            break;
                        case 5:
                            if (this.saveManager.sendCode((byte)11) == 0) {
                                this.score = 2;
                                this.saveGame();
                                this.showTextPage("短信发送成功，所有技能已经成功开启,游戏自动保存，感谢您的支持。", 1500);
                            } else {
                                this.autoAdvance2 = true;
                                this.showTextPage("短信发送失败!", 1500);
                            }
                            break;
                        case 6:
                            if (this.saveManager.sendCodeWithRetry((byte)11) == 0) {
                                item = (NamedInt)itemDefs.elementAt(indexOfItem("bx32"));
                                item.value = 3;
                                this.kills = 2;
                                this.saveGame();
                                this.showTextPage("短信发送成功，游戏自动保存，感谢您的支持。", 1500);
                            } else {
                                this.autoAdvance2 = true;
                                this.showTextPage("短信发送失败!", 1500);
                            }
                            break;
                        case 99:
                            if (this.saveManager.sendCode((byte)11) == 0) {
                                addHealth(player.exp);
                                addMana(player.maxMp);
                                this.showTextPage("短信发送成功，复活并加满血精，感谢您的支持", 1500);
                            } else {
                                this.autoAdvance2 = true;
                                // When variant 99 fails, no failure page is shown. The menu state
                                // resets and the level is left with code 0.
                                this.menuState = 0;
                                this.leaveLevel(0);
                            }
                    }
                    break;
                case 99:
                    findSpriteById(getIntField(command, 1)).step = getIntField(command, 2);
                    break;
                case 100:
                    findSpriteById(getIntField(command, 1)).setEffect(getIntField(command, 2));
                    break;
                case 101:
                    findSpriteById(getIntField(command, 1)).playEffect(getIntField(command, 2), 200);
                    break;
                case 103:
                    this.removeSlot(findItemIdByName(getField(command, 1)));
                    break;
                case 104:
                    int count = getIntField(command, 1);
                    index = 0;

                    // The fields after the count come in name/value pairs at positions 2,3 then
                    // 4,5 and so on. A count of 2 reads fields 2 to 5. Unlike case 55, a name
                    // already present is not checked, so a second entry is added.
                    for(int i = 0; i < count; ++i) {
                        item = new NamedInt();
                        item.name = getField(command, index + 2);
                        item.value = getIntField(command, index + 3);
                        itemDefs.addElement(item);
                        index += 2;
                    }
            }

            return true;
        }
    }
}
