import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    public static byte mode;
    static final String[] statLabels;
    static final String[] eventTexts;
    static final String[] battleLabels;
    static final String[] buttonTable;
    static final String[] itemNames;
    static final String[] buyLabels;
    static int[] cellOrder;
    static final String[] dialogTexts;
    static final String[] bagItemNames;
    static final String[] npcNames;
    static final String[] equipNames;
    static final int[] equipPrices;
    static final String[] captionTexts;
    static final int[] widthTable;
    static final int[] armorDefense;
    static final String[] creditTexts;
    static byte screenState;
    public static int focusIndex;
    static final Font smallFont;
    Image backgroundImage;
    Image bgImage;
    Image buttonImage;
    Image buttonImage2;
    Image iconImage;
    Image buttonImage3;
    static byte soundOn;
    public static MusicPlayer midiPlayer;
    static ResourceArchive resourceLoader;
    byte lastScreen;
    // 战斗属性
    int damageDealt;
    int offsetY;
    int cursorX;
    int cursorY;
    int damageTaken;
    int attackPower;
    static Sprite player;
    int selectedIndex;
    /**
     * -1 means no weapon is equipped. Otherwise this is a position in equipIndices; armorIndex
     * follows the same rule.
     */
    int equippedWeaponSlot = -1;
    int armorIndex = -1;
    byte menuState;
    boolean hasSave;
    Random random = new Random();
    // 背包物品列表
    static Vector bagItems;
    /**
     * Only the first equipCount entries are valid.
     */
    static byte[] equipIndices;//当前拥有的装备索引列表
    byte equipCount;//当前已拥有装备数量
    int equipCount2;
    Menu attackPanel;
    Menu itemPanel;
    Menu itemMenu;
    Menu menu;
    Menu mainMenu;
    Menu itemMenu2;
    Menu sellItemMenu;
    Menu itemShopMenu;
    Menu equipListMenu;
    Menu dialog;
    Menu skillMenu;
    Menu aboutPanel;
    Menu exitPanel;
    Menu buyEquipMenu;
    Menu loadPanel;
    Menu buyScrollMenu;
    String currentText;
    Image downArrowImage;
    Image iconImage2;
    Image centerArrowImage;
    Image iconImage3;
    Image iconImage4;
    Menu bagMenu;
    Image backImage;
    public String[] extraStrings;
    public String[] aboutLines;
    byte cmdFlag;
    public int difficulty2 = 1;
    Menu coinPanel;
    byte pendingAction = -1;
    byte pendingSkill = -1;
    public static Vector itemDefs;
    SpellData animation;
    boolean flag = true;
    private byte bpSelection;

    /**
     * Type 1 lists the first equipCount2 catalog entries at full price. Any other type lists owned
     * equipment at a quarter of its price. Type 2 titles the menu for selling, and other non-buy
     * types get no title.
     */
    private Menu buildEquipMenu(int type) {
        int itemCount = equipCount;
        String[] options;
        if (type == 1) {
            itemCount = equipCount2;
            options = new String[itemCount];
            for (int i = 0; i < itemCount; i++) {
                options[i] = equipNames[i] + " - " + equipPrices[i] + "两";
            }
        } else {
            options = new String[itemCount];
            for (int i = 0; i < itemCount; i++) {
                options[i] = equipNames[equipIndices[i]] + " - " + (equipPrices[equipIndices[i]] / 4) + "两";
            }
        }
        String firstItem = null;
        if (type == 1) {
            firstItem = equipCount > 0 ? captionTexts[equipIndices[0]] : "没有可出售装备";
        }
        if (type == 2) {
            firstItem = "卖出装备";
        }
        return new Menu(firstItem, options, 5, 30, 5, 1, iApp.screenWidth - 18);
    }

    /**
     * Each entry is the text after the first "-" in dialogTexts. sellMode 1 appends the quarter
     * sell price. sellMode 2 leaves the title empty for the battle caller to set. An empty bag
     * gives an empty menu.
     */
    private Menu buildItemMenu(int sellMode) {
        String[] menuItems = new String[bagItems.size()];

        for (int i = 0; i < menuItems.length; i++) {
            int itemIndex = bagItemValue(i);
            menuItems[i] = splitPart(dialogTexts[itemIndex], 1, "-").trim();
            if (sellMode == 1) {
                menuItems[i] = menuItems[i] + " - " + (itemPrice(itemIndex) / 4) + "两";
            }
        }
        String title = "没有任何物品";
        if (menuItems.length > 0 && sellMode != 2) {
            title = bagItemNames[bagItemValue(0)];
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
        // The collector runs both before and after the references are dropped.
        System.gc();
        backImage = null;
        bgImage = null;
        backImage = null;
        mainMenu = null;
        exitPanel = null;
        itemMenu = null;
        bagMenu = null;
        animation = null;
        bgImage = null;
        downArrowImage = null;
        iconImage2 = null;
        centerArrowImage = null;
        iconImage3 = null;
        iconImage4 = null;
        buttonImage = null;
        buttonImage2 = null;
        iconImage = null;
        buttonImage3 = null;
        System.gc();
    }

    /**
     * Runs when a battle ends, including after a successful retreat. A defeated player revives
     * with exp/10 hp and loses half their money, rounded down. Example: exp 250 and money 75 give
     * hp 25 and money 37.
     */
    private void onBattleEnd() {
        if (player.hp <= 0) {
            // player.exp acts as maximum hp here and in addHealth.
            player.hp = player.exp / 10; // 死亡惩罚

            player.money = player.money / 2;// 死亡惩罚
            if (player.money < 0) {
                player.money = 0;
            }
        }

        if (findSpriteById(selectedIndex).animating) {
            findSpriteById(selectedIndex).resetTick();
            if (findSpriteById(selectedIndex).facing == player.facing) {
                findSpriteById(selectedIndex).setFacingRight(player.facing);
            } else {
                findSpriteById(selectedIndex).setFacingLeft(player.facing);
            }
        }

        setState(5);
        screenState = 11;
    }

    // 菜单事件回调，根据当前菜单和选中索引执行对应操作。
    public final void onMenuAction(Object sender, int index) {

        // Option 1 is refused at level 99 and option 2 once difficulty2 is already 2. Any
        // selection above 2 does nothing.
        if ((Menu) sender == buyScrollMenu) {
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
        if ((Menu) sender == attackPanel) {
            byte nextScreen;
            switch (index) {
                case 0 -> {
                    if (extraStrings != null) {
                        int nonEmptyCount = 0;
                        // Two passes: the first counts non-empty lines so aboutLines can be sized
                        // exactly, and the second copies them. cmdFlag keeps the current screen to
                        // return to afterwards.
                        for (int i = 0; i < extraStrings.length; i++) {
                            if (extraStrings[i].compareTo("") != 0) {
                                nonEmptyCount++;
                            }
                        }
                        aboutLines = new String[nonEmptyCount];
                        int pos = 0;
                        for (int i = 0; i < extraStrings.length; i++) {
                            if (extraStrings[i].compareTo("") != 0) {
                                aboutLines[pos] = extraStrings[i];
                                pos++;
                            }
                        }
                        cmdFlag = screenState;
                        buildTextPages();
                        return;
                    }
                }
                case 1 -> {
                    String[] items = new String[statLabels.length];
                    for (int i = 0; i < items.length; i++) {
                        items[i] = statLabels[i];
                    }
                    itemPanel = new Menu(null, items, 5, 30, 7, 1, iApp.screenWidth - 18);
                    // The status panel is display-only, so selection is disabled. Its rows are
                    // filled in after construction because they depend on live player values.
                    itemPanel.enabled = false;
                    itemPanel.items[0] = statLabels[0] + player.energy + " (" + player.level + "" + "级" + ")";
                    itemPanel.items[1] = statLabels[1] + player.money;
                    itemPanel.items[2] = statLabels[2] + player.hp + "/" + player.exp;
                    itemPanel.items[3] = statLabels[3] + player.mp + "/" + player.maxMp;
                    String weapon = "空";
                    // -1 means nothing is equipped. Otherwise the slot is looked up through
                    // equipIndices to get the equipment id.
                    if (equippedWeaponSlot != -1) {
                        weapon = equipNames[equipIndices[equippedWeaponSlot]];
                    }
                    itemPanel.items[4] = statLabels[4] + weapon;
                    String armor = "空";
                    if (armorIndex != -1) {
                        armor = equipNames[equipIndices[armorIndex]];
                    }
                    itemPanel.items[5] = statLabels[5] + armor;
                    itemPanel.items[6] = statLabels[6] + player.attack + "/" + player.defense;
                    itemPanel.focus();
                    nextScreen = 17;
                    screenState = nextScreen;
                }
                case 2 -> {
                    itemMenu = buildItemMenu(0);
                    itemMenu.focus();
                    nextScreen = 24;
                    lastScreen = nextScreen;
                    screenState = nextScreen;
                }
                case 3 -> {
                    aboutPanel = buildChangeEquipMenu();
                    aboutPanel.show();
                    aboutPanel.focus();
                    nextScreen = 30;
                    screenState = nextScreen;
                }
                case 4 -> {
                    skillMenu = buildSkillMenu(0);
                    skillMenu.show();
                    skillMenu.focus();
                    nextScreen = 28;
                    screenState = nextScreen;
                }
                case 5 -> {
                    String[] hotkeyItems = new String[eventTexts.length];
                    for (int i = 0; i < hotkeyItems.length; i++) {
                        hotkeyItems[i] = eventTexts[i];
                    }
                    menu = new Menu(null, hotkeyItems, 45, 50, 4, 1, iApp.screenWidth - (45 * 2));
                    menu.align = 1;
                    refreshToggleOption();
                    menu.centerX();
                    menu.centerY();
                    nextScreen = 18;
                    screenState = nextScreen;
                }
                default -> {
                }
            }
        } else if ((Menu) sender == menu) {
            switch (index) {
                case 0 -> saveGame();
                case 1 -> {
                    // The save store is checked for records before entering the world, so hasSave
                    // reflects the current storage.
                    RecordStore2 store = new RecordStore2();
                    store.openStore("S1");
                    hasSave = store.recordCount() > 0;
                    store.closeStore();
                    enterGameWorld();
                    repaint();
                    serviceRepaints();
                }
                case 2 -> {
                    if (soundOn == 1) {
                        soundOn = 0;
                        if (midiPlayer != null) {
                            midiPlayer.stopPlayback();
                        }
                    } else {
                        soundOn = 1;
                        // The music player is created only on the first switch to sound on and
                        // reused afterwards.
                        if (midiPlayer == null) {
                            midiPlayer = new MusicPlayer("/bjsound.mid", "audio/midi");
                        }
                        midiPlayer.play();
                    }

                    refreshToggleOption();
                }
                case 3 -> {
                    currentText = null;
                    bpSelection = 0;
                    menuState = 0;
                    leaveLevel(0);
                }
                default -> {
                }
            }
        } else if ((Menu) sender == mainMenu) {
            byte nextScreen;
            switch (index) {
                case 0 -> { // 战斗
                    computeBattleStats(0);
                    setScreenMode(52);
                    mainMenu.focus();
                    nextScreen = 19;
                    screenState = nextScreen;
                }
                case 1 -> { // 逃跑
                    // Retreat needs an even random number, about half the time, and the enemy
                    // sprite's loop flag. On failure the player takes a normal round of enemy
                    // damage.
                    boolean escapeReady = (random.nextInt() % 2 == 0);

                    if (!escapeReady || !findSpriteById(selectedIndex).loop) {
                        showChoices("撤退失败！", 300, (byte) 0);
                        computeBattleStats(0);

                        setScreenMode(54);

                        return;
                    }

                    // 执行撤退：释放资源，重置战斗状态
                    releaseImages();
                    onBattleEnd();
                }
                case 2 -> {
                    bagMenu = new Menu(null, dialogTexts, 5, 30, 5, 1, iApp.screenWidth - 18);
                    // The title shows the description of the currently selected entry.
                    bagMenu.title = bagItemNames[bagMenu.getSelected()];
                    bagMenu.centerX();
                    bagMenu.focus();
                    nextScreen = 27;
                    screenState = nextScreen;
                }
                case 3 -> {
                    computeBattleStats(1);
                    // In battle the item list is built without a title, so the title is set here
                    // from the first bag item.
                    if (screenState == 19) {
                        itemMenu = buildItemMenu(2);//加载背包物品列表
                        if (bagItems.size() > 0) {
                            itemMenu.title = bagItemNames[bagItemValue(0)];
                        } else {
                            itemMenu.title = "没有任何物品";
                        }
                    } else {
                        itemMenu = buildItemMenu(0);//加载背包物品列表
                    }

                    itemMenu.focus();
                    itemMenu.centerX();
                    nextScreen = 25;
                    lastScreen = 19;
                    screenState = nextScreen;
                }
                case 4 -> {
                    exitPanel.focus();
                    exitPanel.centerX();
                    nextScreen = 32;
                    screenState = nextScreen;
                }
                default -> {
                }
            }
        } else if ((Menu) sender == bagMenu) {
            byte nextScreen;
            // pendingAction records which buy screen to return to if the coin offer is declined.
            // Its values 27, 21 and 34 match the screenState of the bag, item shop and equipment
            // shop menus.
            pendingAction = 27;
            int itemPrice = itemPrice(bagMenu.getSelected());
            // When the player cannot afford the item, the coin-purchase dialog is shown instead of
            // the buy confirmation.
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
            nextScreen = 41;
            screenState = nextScreen;
        } else if ((Menu) sender == itemShopMenu) {
            byte nextScreen;
            switch (index) {
                case 0 -> { // 购买
                    itemMenu2.show();
                    itemMenu2.title = bagItemNames[0];
                    itemMenu2.focus();
                    nextScreen = 21;
                    screenState = nextScreen;
                }
                case 1 -> { // 出售
                    sellItemMenu = buildItemMenu(1);
                    Menu.setOwner(this);
                    sellItemMenu.title = "卖出物品";
                    sellItemMenu.focus();
                    nextScreen = 22;
                    screenState = nextScreen;
                }
                default -> {
                }
            }
        } else if ((Menu) sender == equipListMenu) {
            byte nextScreen;
            switch (index) {
                case 0 -> { // 购买装备
                    buyEquipMenu = buildEquipMenu(1);
                    // Replaces the title chosen by buildEquipMenu with the first catalog caption.
                    buyEquipMenu.title = captionTexts[0];
                    buyEquipMenu.focus();
                    buyEquipMenu.centerX();
                    nextScreen = 34;
                    screenState = nextScreen;
                }
                case 1 -> { // 卖出装备
                    loadPanel = buildEquipMenu(2);
                    Menu.setOwner(this);
                    loadPanel.title = "卖出装备";
                    loadPanel.focus();
                    nextScreen = 35;
                    screenState = nextScreen;
                }
                default -> {
                }
            }
        } else if ((Menu) sender == dialog) {  // 售价是购买价的1/4
            byte nextScreen;
            if (dialog.title.compareTo("购买秘籍") == 0) {
                if (index == 0) {
                    flag = false;
                    // The script number is the selection plus one, so option 0 loads /sms1.s.
                    loadScript(resourceLoader, "/sms" + (buyScrollMenu.getSelected() + 1) + ".s");
                } else {
                    buyScrollMenu.focus();
                    nextScreen = 39;
                    screenState = nextScreen;
                }
            } else if (dialog.title.compareTo("购买宝箱秘籍") == 0) {
                if (index == 0) {
                    flag = false;
                    loadScript(resourceLoader, "/sms4.s");
                } else {
                    // Declining resets the named entry's value to 0.
                    NamedInt bx33 = (NamedInt) itemDefs.elementAt(indexOfItem("bx33"));
                    bx33.value = 0;

                    screenState = 11;
                }
            } else if (dialog.title.compareTo("购买关卡秘籍") == 0) {
                if (index == 0) {
                    flag = false;
                    loadScript(resourceLoader, "/sms6.s");
                } else {
                    NamedInt bx32 = (NamedInt) itemDefs.elementAt(indexOfItem("bx32"));
                    bx32.value = 0;
                    screenState = 11;
                }
            } else if (dialog.title.compareTo("购买复活秘籍") == 0) {
                if (index == 0) {
                    flag = false;
                    loadScript(resourceLoader, "/sms99.s");
                } else {
                    leaveLevel(0);
                }
            } else if (dialog.title.compareTo("购买5000游戏币") == 0) {
                if (index == 0) {
                    flag = false;
                    loadScript(resourceLoader, "/sms1.s");
                } else if (pendingAction == 27) {
                    pendingAction = -1;
                    bagMenu.focus();
                    nextScreen = 27;
                    screenState = nextScreen;
                } else if (pendingAction == 21) {
                    pendingAction = -1;
                    itemMenu2.focus();
                    nextScreen = 21;
                    screenState = nextScreen;
                } else if (pendingAction == 34) {
                    pendingAction = -1;
                    buyEquipMenu.focus();
                    nextScreen = 34;
                    screenState = nextScreen;
                }
            } else if (dialog.title.compareTo("购买技能秘籍") == 0) {
                if (index == 0) {
                    flag = false;
                    loadScript(resourceLoader, "/sms5.s");
                } else {
                    pendingSkill = -1;
                    exitPanel.focus();
                    nextScreen = 32;
                    screenState = nextScreen;
                }
            } else if (dialog.title.compareTo("是否升级") == 0) {
                if (index == 0) {
                    flag = false;
                    loadScript(resourceLoader, "/sms2.s");
                } else {
                    screenState = 11;
                    setState(3);
                }
            }

            if (dialog.title.compareTo("购买物品") == 0) {
                if (index == 0) {
                    addBagItem(itemMenu2.getSelected(), true);
                } else {
                    pendingAction = -1;
                    itemMenu2.focus();
                    nextScreen = 21;
                    screenState = nextScreen;
                }
            } else if (dialog.title.compareTo("战斗购买物品") == 0) {
                if (index == 0) {
                    addBagItem(bagMenu.getSelected(), true);
                } else {
                    pendingAction = -1;
                    bagMenu.focus();
                    nextScreen = 27;
                    screenState = nextScreen;
                }
            }

            if (dialog.title.compareTo("购买装备") == 0) {
                if (index == 0) {  // 选是，购买装备
                    int eIndex = buyEquipMenu.getSelected();
                    // The price is charged without a prior balance check, and money is clamped at
                    // 0.
                    player.money -= equipPrices[eIndex];
                    if (player.money < 0) {
                        player.money = 0;
                    }
                    addEquip((byte) eIndex, true);
                    return;
                } else {
                    pendingAction = -1;
                    buyEquipMenu.focus();
                    nextScreen = 34;
                    screenState = nextScreen;
                }
            } else if (dialog.title.compareTo("卖出装备") == 0) {
                if (index == 0) {
                    byte eIndex = equipIndices[loadPanel.getSelected()];
                    int sel = loadPanel.getSelected();
                    // Selling the equipped weapon or armor is refused, because its slot would then
                    // point at a different item.
                    if (sel == equippedWeaponSlot || sel == armorIndex) {
                        showChoices("此装备正在使用中！", 500, (byte) 0);
                    } else {
                        player.money += equipPrices[eIndex] / 4;
                        // Equipment slots are positions in equipIndices, not equipment ids, so
                        // selling shifts later entries left and pulls the weapon and armor slots
                        // above the sold one down by one. Example: owned [3, 7, 9] with weapon
                        // slot 2 (id 9); selling slot 0 leaves [7, 9, 9] with weapon slot 1, still
                        // id 9. Entries at or past equipCount are stale.
                        for (int i = sel; i < equipIndices.length - 1; i++) {
                            equipIndices[i] = equipIndices[i + 1];
                        }
                        equipCount--;
                        if (equippedWeaponSlot > sel) {
                            equippedWeaponSlot--;
                        }
                        if (armorIndex > sel) {
                            armorIndex--;
                        }
                        loadPanel.removeItem(sel);
                    }
                }
                loadPanel.focus();
                nextScreen = 35;
                screenState = nextScreen;
            } else if (dialog.title.compareTo("卖出物品") == 0) {
                if (index == 0) {
                    int sel = sellItemMenu.getSelected();
                    int itemIndex;
                    // The sale only happens when the slot holds a valid item index. Items sell for
                    // a quarter of their price, rounded down: price 150 gives 37.
                    if ((itemIndex = bagItemValue(sel)) >= 0) {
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
                    int eIndex = aboutPanel.getSelected();
                    // A positive widthTable entry marks the item as a weapon; anything else is
                    // treated as armor. The old bonus is subtracted before the new one is added,
                    // so attack or defense always carries at most one item's bonus. Re-equipping
                    // the same slot therefore changes nothing.
                    if (widthTable[equipIndices[eIndex]] > 0) {
                        if (equippedWeaponSlot >= 0) {
                            player.attack -= widthTable[equipIndices[equippedWeaponSlot]];
                        }
                        player.attack += widthTable[equipIndices[eIndex]];
                        equippedWeaponSlot = eIndex;
                    } else {
                        if (armorIndex >= 0) {
                            player.defense -= armorDefense[equipIndices[armorIndex]];
                        }
                        player.defense += armorDefense[equipIndices[eIndex]];
                        armorIndex = eIndex;
                    }
                }
                screenState = 30;
                aboutPanel.focus();
                return;
            } else if (dialog.title.compareTo("使用物品") == 0) {
                if (index == 0) {
                    int itemIdx = 0;
                    if ((itemIdx = itemMenu.getSelected()) >= 0) {
                        // When handleAction returns false the item is kept and the screen is left
                        // as it is.
                        if (!handleAction(bagItemValue(itemIdx))) {
                            return;
                        }
                        // The bag vector and the menu are trimmed at the same position so that
                        // menu positions keep matching bag positions.
                        bagItems.removeElementAt(itemIdx);
                        itemMenu.removeItem(itemIdx);
                        if (bagItems.size() > 0) {
                            itemMenu.title = bagItemNames[bagItemValue(itemMenu.getSelected())];
                        } else {
                            itemMenu.title = "没有任何物品";
                        }
                    }
                }
                // lastScreen 19 means the bag was opened from battle, so control returns to the
                // battle item screen (25) instead of the field one (24).
                if (lastScreen == 19) {
                    itemMenu.focus();
                    nextScreen = 25;
                    screenState = nextScreen;
                } else {
                    itemMenu.focus();
                    nextScreen = 24;
                    screenState = nextScreen;
                }
            }
        }
    }

    /**
     * Hp is capped at player.exp, the same bound the status panel shows as hp/exp.
     */
    private static void addHealth(int v) {
        player.hp += v;
        if (player.hp > player.exp) {
            player.hp = player.exp;
        }
    }

    private static void addMana(int v) {
        player.mp += v;
        if (player.mp > player.maxMp) {
            player.mp = player.maxMp;
        }
    }

    private int getWeaponAttack() {
        if (equippedWeaponSlot >= 0) {
            return widthTable[equipIndices[equippedWeaponSlot]];
        } else {
            return 0;
        }
    }

    private int getArmorDefense() {
        if (armorIndex >= 0) {
            return armorDefense[equipIndices[armorIndex]];
        } else {
            return 0;
        }
    }

    // 计算双方本回合的攻防与伤害值
    private void computeBattleStats(int mode) {
        if (mode == 1) {
            damageDealt = 0;
            offsetY = player.defense * (80 + (Math.abs(random.nextInt()) % 20)) / 100;
        } else {
            damageDealt = player.attack * (80 + (Math.abs(random.nextInt()) % 40)) / 100;
            offsetY = player.defense * (40 + (Math.abs(random.nextInt()) % 20)) / 100;
        }
        // cursorX holds the enemy's attack roll (80–124%) and cursorY its defense roll (40–59%).
        // offsetY holds the player's defense roll.
        cursorX = findSpriteById(selectedIndex).attack * (80 + (Math.abs(random.nextInt()) % 45)) / 100;
        cursorY = findSpriteById(selectedIndex).defense * (40 + (Math.abs(random.nextInt()) % 20)) / 100;
        attackPower = damageDealt - cursorY;
        damageTaken = cursorX - offsetY;
        // When defense outweighs attack, the damage becomes a random 0–19 instead of a negative
        // number.
        if (attackPower < 0) {
            attackPower = Math.abs(random.nextInt() % 20);
        }
        if (damageTaken < 0) {
            damageTaken = Math.abs(random.nextInt() % 20);
        }
    }

}
