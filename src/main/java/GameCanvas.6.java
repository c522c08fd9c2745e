import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static byte mode;
    static final String[] statLabels;
    static final String[] eventTexts;
    static final String[] battleLabels;
    static final String[] equipNames;
    static final String[] captionTexts;
    static final int[] widthTable;
    static final String[] buttonTexts;
    static byte screenState;
    static final Font smallFont;
    static final Font largeFont;
    Image backgroundImage;
    Image frameImage;
    Image buttonImage;
    Image buttonImage3;
    Menu currentPage;
    static int themeColor;
    byte lastScreen;
    static Sprite player;
    static Vector sprites;
    int offsetX;
    int offsetY2;
    static int mapWidth;
    int tileWidth;
    int tileHeight;
    boolean flashing;
    int animCounter;
    Menu attackPanel;
    Menu itemPanel;
    Menu itemMenu;
    Menu menu;
    Menu panelE;
    Menu choiceMenu;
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
    boolean choiceReady;
    int pageIndex = 0;
    boolean autoAdvance;
    static String[] skillNames;
    String currentText;
    Image currentImage;
    int flyX;
    int flyY;
    int flyFrames;
    int flyElapsed;
    int fadeStep2;
    Menu bagMenu;
    Image backImage;
    Image background;
    Image bannerImage2;
    Image infoImageD;
    String[] infoLabels;
    int closeTimer;
    int infoY;
    String[][] cmdTable;
    String[] allLines;
    int cmdIndex = 0;
    int cmdIndexB = 0;
    Menu cmdPanel;
    byte cmdFlag;
    public int kills = 0;
    public int deaths = 0;
    String infoText;
    String[] infoLines;
    Menu reviveItemPanel;
    Menu levelItemPanel;
    Menu boxItemPanel;
    Menu coinPanel;
    Menu subPanelE;
    Menu skillBookNotice;
    public static int gameState;
    public static boolean invertKeys;
    Animation effectA;
    Animation effectB;
    byte[][] mapData;
    TileMap tileMap;
    static final Font labelFont;
    NamedInt npcA;
    NamedInt npcB;
    
    /**
     * The frame is built in layered passes over screenState: backgrounds, then the map, then
     * panels, then dialogs, then overlays. Each pass paints over the one before. Case 11 and case
     * 99 can change the state or start the game during a pass, so later passes in the same frame
     * already see the new state.
     */
    public final void paint(final Graphics g) {
        g.setFont(GameCanvas.largeFont);
        switch (GameCanvas.screenState) {
            case 11: {
                // Each check that fires builds its own panel, overwrites the dialog title and
                // switches to state 23. If several fire together, the last title wins, and only
                // the panel matching that title is painted. Once the state is 23, none of these
                // panels are rebuilt.
                if (player.hp <= 0) {
                    final String str = "英勇献身,想获得死亡原地复活?只需发送1条短信秘籍(2元/条）客服000-00000000";
                    final String[] array = wrapTextLines(str, iApp.screenWidth - 35);
                    this.reviveItemPanel = new Menu(null, array, 5, iApp.screenHeight - 170, array.length, 1, iApp.screenWidth - 18);
                    this.dialog.title = "购买复活秘籍";
                    this.dialog.layout();
                    this.dialog.reset();
                    GameCanvas.screenState = 23;
                }
                if (this.kills == 0 && this.npcA.value == 1) {
                    final String s = "开启所有关卡，畅通无阻。只需2条（2元/条）。示例公司客服：000-00000000";
                    final String[] array2 = wrapTextLines(s, iApp.screenWidth - 35);
                    this.levelItemPanel = new Menu(null, array2, 5, iApp.screenHeight - 170, array2.length, 1, iApp.screenWidth - 18);
                    this.dialog.title = "购买关卡秘籍";
                    this.dialog.layout();
                    this.dialog.reset();
                    GameCanvas.screenState = 23;
                }
                if (this.deaths == 0 && this.npcB.value == 1) {
                    final String s2 = "天下宝物尽收囊底！心动不如行动！只需1条（2元/条）。示例公司客服：000-00000000";
                    final String[] array3 = wrapTextLines(s2, iApp.screenWidth - 35);
                    this.boxItemPanel = new Menu(null, array3, 5, iApp.screenHeight - 170, array3.length, 1, iApp.screenWidth - 18);
                    this.dialog.title = "购买宝箱秘籍";
                    this.dialog.layout();
                    this.dialog.reset();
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
                // These menu states share a black backdrop and optional backImage. Their own
                // content is painted in a later pass through paint2.
                g.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                if (this.backImage != null) {
                    g.drawImage(this.backImage, 0, 0, 20);
                    break;
                }
                break;
            }
            case 20: {
                g.setColor(0);
                // The clip width is fadeStep2 whole screens wide. At 0 nothing shows, and at 1 or
                // more the stripes cover the full width. The stripes are 8 px apart and shift down
                // with animCounter.
                g.setClip(0, 0, this.fadeStep2 * iApp.screenWidth, iApp.screenHeight);
                for (int screenHeight2 = 0; screenHeight2 < iApp.screenHeight; screenHeight2 += 8) {
                    g.drawLine(0, screenHeight2 + this.animCounter - 1, iApp.screenWidth, screenHeight2 + this.animCounter - 1);
                }
                break;
            }
            case 38: {
                g.setColor(0);
                g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                g.setColor(16777215);
                g.drawString("游戏暂停中，请按右软键返回", 10, 148, 20);
                g.drawString("返回", 205, 290, 20);
                break;
            }
            case 99: {
                g.setColor(GameCanvas.themeColor);
                g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                if (this.infoImageD != null) {
                    drawImageIfPresent(g, this.infoImageD, (iApp.screenWidth - this.infoImageD.getWidth()) / 2, (iApp.screenHeight - this.infoImageD.getHeight()) / 2);
                }
                if (this.infoLabels != null) {
                    for (int j = 0; j < this.infoLabels.length; ++j) {
                        // The credits start at the bottom and rise 2 px per closeTimer step,
                        // stopping 15 px from the top. For example, a 320 px screen with
                        // closeTimer 100 puts the first line at 120. Each further line sits 20 px
                        // lower.
                        this.infoY = iApp.screenHeight - this.closeTimer * 2;
                        if (this.infoY <= 15) {
                            this.infoY = 15;
                        }
                        drawOutlinedText(g, this.infoLabels[j], (iApp.screenWidth - measureText(this.infoLabels[j])) / 2, this.infoY + j * 20, 16777215, 0);
                    }
                }
                // After 200 steps the credits end and the game starts directly from paint.
                if (this.closeTimer >= 200) {
                    this.startGame(false);
                    break;
                }
                break;
            }
            case 103: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(255, 255, 255);
                // The shift binds after the subtraction, so this is (240 - width) / 2, which
                // centres the text. This screen assumes a fixed 240x320 layout, as does the pause
                // screen.
                g.drawString("是否开启声音", 240 - measureText("是否开启声音", GameCanvas.largeFont) >> 1, 150, 0);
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
                try {
                    if (this.tileWidth != 0 && this.tileHeight != 0 && GameCanvas.screenState != 13) {
                        g.setColor(0);
                        g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                        g.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
                        try {
                            this.tileMap.setView(this.mapData, this.offsetX, this.offsetY2);
                            if (GameCanvas.mapWidth * this.tileWidth < iApp.screenWidth) {
                                // This centres a map that is narrower than the screen. For
                                // example, 10 tiles of 16 px is 160 px on a 240 px screen, giving
                                // a 40 px shift. The matching shift back below keeps the later
                                // overlays in screen coordinates.
                                g.translate((iApp.screenWidth - GameCanvas.mapWidth * this.tileWidth) / 2, 0);
                            }
                            this.tileMap.paint(g);
                        }
                        catch (Exception ex) {}
                        // The first array holds each sprite's bottom edge (posY + height). The
                        // second holds its index in sprites, so the order can be sorted without
                        // touching the Vector.
                        final int[] array4 = new int[GameCanvas.sprites.size()];
                        final int[] array5 = new int[GameCanvas.sprites.size()];
                        if (GameCanvas.screenState != 19 && GameCanvas.screenState != 25 && GameCanvas.screenState != 26 && GameCanvas.screenState != 41) {
                            for (int k = 0; k < array4.length; ++k) {
                                array4[k] = ((Sprite)GameCanvas.sprites.elementAt(k)).posY + ((Sprite)GameCanvas.sprites.elementAt(k)).height;
                                array5[k] = k;
                            }
                            // Order sprites by their bottom edge so lower ones are drawn on top
                            for (int l = 0; l < GameCanvas.sprites.size() - 1; ++l) {
                                int n2 = array4[l];
                                int n3 = array5[l];
                                int n4 = l;
                                for (int n5 = l + 1; n5 < GameCanvas.sprites.size(); ++n5) {
                                    if (array4[n5] < n2) {
                                        n2 = array4[n5];
                                        n3 = array5[n5];
                                        n4 = n5;
                                    }
                                }
                                // Both arrays are swapped together, so each bottom edge stays
                                // paired with its sprite index.
                                array4[n4] = array4[l];
                                array4[l] = n2;
                                array5[n4] = array5[l];
                                array5[l] = n3;
                            }
                            Sprite sprite;
                            // The sprite named "sp" is drawn first, underneath everything, with no
                            // visibility check. The loop below skips it so it is drawn exactly
                            // once.
                            if ((sprite = findItem("sp")) != null) {
                                sprite.draw(g, this.offsetX, this.offsetY2);
                            }
                            for (int n6 = 0; n6 < array5.length; ++n6) {
                                final Sprite sprite2 = (Sprite)GameCanvas.sprites.elementAt(array5[n6]);
                                if (this.isSpriteVisible(sprite2) && sprite2.name.compareTo("sp") != 0) {
                                    sprite2.draw(g, this.offsetX, this.offsetY2);
                                }
                            }
                        }
                        this.drawTileMap(g);
                    }
                }
                catch (Exception ex2) {}
                // This sits outside the try block, so the shift is undone even when the map or
                // sprite drawing throws.
                if (GameCanvas.mapWidth * this.tileWidth < iApp.screenWidth) {
                    g.translate(-(iApp.screenWidth - GameCanvas.mapWidth * this.tileWidth) / 2, 0);
                }
                if (this.cmdPanel != null) {
                    drawPanel(g, 5, 20, iApp.screenWidth - 10, 20 * this.cmdPanel.rows + 20, true);
                    int n7 = 0;
                    if (this.cmdPanel.getSelected() != 0) {
                        // This highlights the open sub-list. It sits (cmdIndexB - cmdIndex) rows
                        // down the visible window and is 20 px tall per entry in cmdTable for the
                        // selected row.
                        drawPanel(g, 11, 25 + 20 * (this.cmdIndexB - this.cmdIndex), iApp.screenWidth - 20, this.cmdTable[this.cmdPanel.getSelected()].length * 20, true);
                    }
                    // Only a window of cmdPanel.rows lines starting at cmdIndex is shown. The loop
                    // also stops at the end of allLines, so a short list never reads past the
                    // array.
                    for (int n2 = this.cmdIndex; n2 < this.cmdIndex + this.cmdPanel.rows && n2 < this.allLines.length; ++n2) {
                        g.setColor(254, 251, 1);
                        drawOutlinedText(g, this.allLines[n2], 15, 28 + 20 * (n2 - this.cmdIndex), 0, 16776960);
                    }
                    break;
                }
                break;
            }
        }
        switch (GameCanvas.screenState) {
            case 16: {
                this.attackPanel.paint(g);
                break;
            }
        }
        switch (GameCanvas.screenState) {
            case 20: {
                this.confirmPanel.paint(g);
                break;
            }
            case 33: {
                this.equipListMenu.paint(g);
                break;
            }
            case 39: {
                this.buyScrollMenu.paint(g);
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
                g.setColor(GameCanvas.themeColor);
                this.infoLines = wrapTextLines(this.infoText, iApp.screenWidth - 24);
                for (int n4 = 0; n4 < this.infoLines.length; ++n4) {
                    g.drawString(this.infoLines[n4], 7, 163 + n4 * 23, 0);
                }
                break;
            }
        }
        switch (GameCanvas.screenState) {
            case 12: {
                // This is the vertical offset of the whole dialog box: 169 normally, 65 with
                // invertKeys, and -70 when labelX is 1.
                int n8 = GameCanvas.invertKeys ? 65 : 169;
                if (this.labelX == 1) {
                    n8 = -70;
                }
                final int findItemIdByName = findItemIdByName(this.dialogLabel);
                int n5 = 0;
                // A speaker with no item id has no portrait box, so the name moves 20 px left into
                // the free space.
                if (findItemIdByName < 0) {
                    n5 = 20;
                }
                if (this.background != null) {
                    g.drawImage(this.background, 0, iApp.screenHeight - this.background.getHeight(), 0);
                }
                if (this.dialogLabel.compareTo(GameCanvas.player.name) != 0 && this.bannerImage2 == null) {
                    drawOutlinedText(g, this.dialogLabel, 25 - n5, 70 + n8, GameCanvas.themeColor, 0);
                }
                if (findItemIdByName >= 0) {
                    final Sprite findSpriteById = this.findSpriteById(findItemIdByName);
                    int n2;
                    // The frame index is clamped to the last frame of the speaker sprite.
                    if ((n2 = 0 * findSpriteById.frameCount) >= findSpriteById.frames.length) {
                        n2 = findSpriteById.frames.length - 1;
                    }
                    if (this.bannerImage2 != null) {
                        g.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
                        // The banner is placed just above the background image, so background must
                        // be loaded whenever bannerImage2 is set.
                        drawImageIfPresent(g, this.bannerImage2, 0, iApp.screenHeight - this.background.getHeight() - this.bannerImage2.getHeight() + 1);
                    }
                    else {
                        g.setColor(0);
                        g.drawRect(3, 71 + n8, 17, 17);
                        g.setColor(GameCanvas.themeColor);
                        g.fillRect(4, 72 + n8, 16, 16);
                        // The clip keeps the portrait inside the 16x16 box. The frame is drawn 4
                        // px higher than the box, so its top 4 rows are cut off.
                        g.setClip(4, 72 + n8, 16, 16);
                        drawImageIfPresent(g, findSpriteById.frames[n2], 4, 68 + n8);
                    }
                    g.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
                }
                int n9 = 0;
                // At most two body lines are shown per page, starting at pageIndex and spaced 20
                // px apart.
                for (int n = this.pageIndex; n < GameCanvas.bodyLines.length; ++n) {
                    g.setFont(GameCanvas.largeFont);
                    g.setColor(0);
                    g.drawString(GameCanvas.bodyLines[n], 7, 99 + (n - this.pageIndex) * 20 + n8, 0);
                    if (++n9 >= 2) {
                        break;
                    }
                }
                if (this.backgroundImage != null) {
                    // animIndex moves this image vertically under the text.
                    drawImageIfPresent(g, this.backgroundImage, (iApp.screenWidth - this.backgroundImage.getWidth()) / 2, 128 + n8 + this.animIndex);
                    break;
                }
                break;
            }
            case 13: {
                g.setColor(0);
                for (int screenHeight = 0; screenHeight < iApp.screenHeight; screenHeight += 8) {
                    g.drawLine(0, screenHeight + this.animCounter - 1, iApp.screenWidth, screenHeight + this.animCounter - 1);
                }
                break;
            }
            case 14: {
                if (this.autoAdvance) {
                    g.setColor(0);
                    g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                }
                if (GameCanvas.skillNames.length > 0) {
                    this.panelE.paint(g);
                    break;
                }
                break;
            }
            case 17: {
                this.itemPanel.paint(g);
                break;
            }
            case 18: {
                this.menu.paint(g);
                break;
            }
            case 19:
            case 25:
            case 26:
            case 27:
            case 31:
            case 32:
            case 41: {
                this.paint2(g);
                // The bag screen adds the bag list and the player's remaining money on top of the
                // shared backdrop.
                if (GameCanvas.screenState == 27) {
                    this.bagMenu.paint(g);
                    g.setColor(0);
                    g.drawString(new StringBuffer().append("剩余金钱:").append(GameCanvas.player.money).append("两").toString(), 10, 220, 20);
                    break;
                }
                if (GameCanvas.screenState == 32) {
                    this.exitPanel.paint(g);
                    break;
                }
                break;
            }
            case 21: {
                this.itemMenu2.paint(g);
                drawOutlinedText(g, new StringBuffer().append("剩余银两：").append(GameCanvas.player.money).toString(), 100, 1, GameCanvas.themeColor, 0);
                break;
            }
            case 22: {
                this.panelH.paint(g);
                break;
            }
            case 28: {
                this.skillMenu.paint(g);
                break;
            }
            case 30: {
                this.aboutPanel.paint(g);
                break;
            }
            case 34: {
                this.buyEquipMenu.paint(g);
                drawOutlinedText(g, new StringBuffer().append("剩余银两：").append(GameCanvas.player.money).toString(), 100, 1, GameCanvas.themeColor, 0);
                break;
            }
            case 35: {
                this.loadPanel.paint(g);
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
                // The dialog title picks which list is painted under the dialog. These strings
                // must match exactly the titles set elsewhere, such as the three set in case 11,
                // or nothing is drawn behind the dialog.
                if (this.dialog.title.compareTo("购买物品") == 0) {
                    this.itemMenu2.paint(g);
                    drawOutlinedText(g, new StringBuffer().append("剩余银两：").append(GameCanvas.player.money).toString(), 100, 1, GameCanvas.themeColor, 0);
                }
                else if (this.dialog.title.compareTo("战斗购买物品") == 0) {
                    this.bagMenu.paint(g);
                    g.setColor(0);
                    g.drawString(new StringBuffer().append("剩余金钱:").append(GameCanvas.player.money).append("两").toString(), 10, 220, 20);
                }
                else if (this.dialog.title.compareTo("卖出物品") == 0) {
                    this.panelH.paint(g);
                }
                else if (this.dialog.title.compareTo("使用物品") == 0) {
                    this.itemMenu.paint(g);
                }
                if (this.dialog.title.compareTo("购买装备") == 0) {
                    this.buyEquipMenu.paint(g);
                    drawOutlinedText(g, new StringBuffer().append("剩余银两：").append(GameCanvas.player.money).toString(), 100, 1, GameCanvas.themeColor, 0);
                }
                else if (this.dialog.title.compareTo("卖出装备") == 0) {
                    this.loadPanel.paint(g);
                }
                else if (this.dialog.title.compareTo("更换装备") == 0) {
                    this.aboutPanel.paint(g);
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
                    g.setColor(GameCanvas.themeColor);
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
                    // The first logo shows while animCounter is under 8 and the second while it is
                    // under 16. After that the last loaded image stays on screen. The image is
                    // reloaded on every paint in this range.
                    if (this.animCounter < 8) {
                        this.frameImage = Image.createImage("/mo.png");
                    }
                    else if (this.animCounter < 16) {
                        this.frameImage = Image.createImage("/8me8.png");
                    }
                }
                catch (Exception ex3) {}
                drawImageIfPresent(g, this.frameImage, (iApp.screenWidth - this.frameImage.getWidth()) / 2, (iApp.screenHeight - this.frameImage.getHeight()) / 2);
                break;
            }
            case 101: {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                if (this.effectA != null) {
                    this.effectA.draw(g, iApp.screenWidth / 2, iApp.screenHeight / 2);
                }
                // The second effect starts only once the first has left frame 0, so effectA must
                // be set whenever effectB is.
                if (this.effectB != null && this.effectA.getFrame() != 0) {
                    this.effectB.draw(g, iApp.screenWidth / 2, iApp.screenHeight / 2);
                    break;
                }
                break;
            }
            case 102: {
                g.setColor(0);
                g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                // This translation is not undone within this call. The "返回" label and any later
                // overlays are shifted 30 px right, which puts that label 35 px from the right
                // edge.
                g.translate(30, 0);
                this.currentPage.paint(g);
                this.currentPage.centerY();
                g.setColor(255, 255, 255);
                drawOutlinedText(g, "返回", iApp.screenWidth - 65, iApp.screenHeight - GameCanvas.labelFont.getHeight(), 0, 16777215);
                break;
            }
        }
        if (this.choiceReady) {
            this.choiceMenu.paint(g);
        }
        // The top-left caption is hidden on full-screen menu states, where it would overlap the
        // menu.
        if (this.currentText != null && GameCanvas.screenState != 19 && GameCanvas.screenState != 39 && GameCanvas.screenState != 27 && GameCanvas.screenState != 32 && GameCanvas.screenState != 25 && GameCanvas.screenState != 26 && GameCanvas.screenState != 41 && GameCanvas.screenState != 14) {
            g.setFont(GameCanvas.largeFont);
            drawOutlinedText(g, this.currentText, 2, 2, 0, GameCanvas.themeColor);
            g.setFont(GameCanvas.smallFont);
        }
        if (this.currentImage != null) {
            // The flying image stays for flyFrames paints, not ticks. flashing is true while it
            // shows and is cleared when the image is dropped.
            if (this.flyElapsed < this.flyFrames) {
                this.flashing = true;
                ++this.flyElapsed;
                g.drawImage(this.currentImage, this.flyX, this.flyY, 0);
            }
            else {
                this.flashing = false;
                this.currentImage = null;
            }
        }
        // The soft-key labels appear only on screen 11 during gameState 5, and not while cmdFlag
        // is 24.
        if (this.cmdFlag != 24 && (GameCanvas.screenState != 24 || this.lastScreen != 19) && GameCanvas.screenState != 19 && GameCanvas.screenState != 12 && GameCanvas.screenState != 14 && GameCanvas.screenState != 100 && GameCanvas.gameState == 5 && GameCanvas.screenState == 11) {
            g.setFont(GameCanvas.labelFont);
            g.setColor(0);
            drawOutlinedText(g, "秘笈", 2, iApp.screenHeight - GameCanvas.labelFont.getHeight(), 0, 16777215);
            drawOutlinedText(g, "菜单", iApp.screenWidth - measureText("菜单", GameCanvas.labelFont), iApp.screenHeight - GameCanvas.labelFont.getHeight(), 0, 16777215);
        }
    }
}
