import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen that draws the battle view and walks the hero and other sprites over a tile map.
 * Many fields are static, so every instance shares them.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    public static byte mode;
    static final String[] dialogTexts;
    static final String[] eventNames;
    static final String[] mainMenuLines;
    static final String[] equipNames;
    static int[] equipCounts;
    static final String[] statusMenuPage;
    static final String[] battleButtonGrounds;
    static final String[] battleButtonLows;
    static final String[] bagGrounds;
    static final int[] factorCounts;
    static final String[] battleMessageTexts;
    static final int[] factorDuras;
    static final int[] listCounts;
    static final String[] hostListTexts;
    static final String[] battleStatFactorLows;
    static byte screenState;
    static final Font font;
    Image mainMenuBagImage;
    Image bagImage;
    int storeIndex;
    Image buttonImage;
    Image buttonImage2;
    Image iconImage;
    Image buttonImage3;
    static byte difficulty;
    /** 0: sound off, otherwise on. */
    static byte soundFlag;
    Menu currentMenu;
    public static GameStore gameStore;
    static DialogBox dialogBox;
    static int textColor;
    boolean isBusy;
    boolean isActive;
    boolean exiting;
    boolean canRetry;
    static boolean imageLoaded;
    int damageTaken;
    int attackPower;
    static Image mapImage;
    static Sprite player;
    static Vector sprites;
    /**
     * isCellOpen checks this many bytes of a cell for negative values, so with 2 it checks both
     * bytes of the cell.
     */
    byte moveSpeed = 2;
    /**
     * Pixel offset of the map against the screen. isSpriteVisible takes its absolute value as the
     * left/top edge of the view.
     */
    int offsetX;
    int offsetY2;
    String[] cellNames;
    int dataOffset;
    static int mapWidth;
    static int mapHeight;
    int tileWidth;
    int tileHeight;
    static int animStep;
    int selectedIndex;
    /**
     * Set by canPlaceSprite to the cell that stopped the move, or to the last cell probed when all
     * were open. It is -1 when the map border stopped it.
     */
    int enemyAtk;
    /**
     * True only when canPlaceSprite was stopped by a closed cell, not by the border or a sprite.
     * nudgeHero does nothing otherwise.
     */
    boolean canPush;
    static Image bannerImage;
    int currentCell;
    byte dialogState;
    boolean onSpecial;
    /**
     * Holds at most ten cells. Only the first dialogState entries count.
     */
    int[] markedCells = new int[10];
    String caption = new String(" ");
    /**
     * Each sprite made by addSpriteAt gets the next value of this counter.
     */
    int animTick;
    boolean hasSave;
    int baseMinX;
    int baseMinY;
    Random random = new Random();
    Menu menu;
    Menu panelE;
    Menu choiceMenu;
    Menu mainMenu;
    static String[] bodyLines;
    String dialogLabel;
    int maxHpLimit;
    int choiceIndex;
    int choiceOffset;
    boolean choiceReady;
    int pageIndex = 0;
    int hintX;
    int animCounter;
    int animTarget;
    int activeIndex;
    static String[] skillNames;
    static String[] choiceLines;
    int eventX;
    int equipSlot;
    int equipCount3;
    String eventText;
    Image downArrowImage;
    Image upArrowImage;
    Image centerArrowImage;
    Image rightArrowImage;
    Image leftArrowImage;
    Image bannerImage2;
    int cmdSelected = -1;
    public static int gameState;
    /**
     * Two bytes per cell after a four-byte header. Cell n uses bytes 2n+4 and 2n+5.
     */
    byte[] cellData;
    byte[][] mapData;
    TileMap tileMap;
    Animation animation;

    /**
     * Paints the battle scene: the opponent, the hero, the damage numbers and
     * the status bars at the bottom and top of the screen.
     */
    private void paint2(Graphics g) {
        if (isActive) {
            if (imageLoaded) {
                drawImageIfPresent(g, bannerImage, 65, 85);
            }
            // The target shakes on the first step unless cmdSelected is 0, which shows a "+" gain
            // instead.
            if (animStep == 1 && cmdSelected != 0) {
                findSpriteById(selectedIndex).shake(3);
            }

            findSpriteById(selectedIndex).draw(g, 0, 0);

            if (cmdSelected == 0) {
                // The number rises 2 pixels per step. At animStep 5 it is drawn at y 102.
                drawOutlinedText(g, "+" + attackPower, Sprite.baseY, 112 - animStep * 2, 0, textColor);
            } else {
                drawOutlinedText(g, "-" + attackPower, Sprite.baseX, 112 - animStep * 2, 0, textColor);
            }

        } else if (exiting && animStep >= 6) {
            // defeated opponent slides out to the right
            if (findSpriteById(selectedIndex).hp > 0) {
                // Slides 20 pixels per step, starting at 20 when animStep is 6.
                findSpriteById(selectedIndex).draw(g, (animStep - 5) * 20, 0);
            }
        } else if (((findSpriteById(selectedIndex).hp < 0
                && animStep % 2 == 1) || findSpriteById(selectedIndex).hp > 0)) {
            // draw monster's image, blinking when its hp is below zero
            findSpriteById(selectedIndex).draw(g);
        }

        // draw hero's image.
        if (isBusy || !canRetry) {
            player.draw(g);
        } else {
            if (animStep == 1) {
                player.shake(3);
            }

            player.draw(g, 0, 0);
            drawOutlinedText(g, "-" + damageTaken, Sprite.baseY, 112 - animStep * 2, 0, textColor);
        }

        if (imageLoaded) {
            animation.draw(g);
            // animStep advances only while imageLoaded is set. After the last frame, the
            // transition finishes.
            if (animStep++ > animation.animFrames) {
                finishTransition(58);
            }
        }

        // Restores the full-screen clip before the lower panel is drawn.
        g.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);

        drawImageIfPresent(g, bagImage, 0, (int) 240);

        // highlight the selected direction key
        if (mainMenu.getSelected() == 0) {
            drawImageIfPresent(g, centerArrowImage, 184, 272);
        } else if (mainMenu.getSelected() == 1) {
            drawImageIfPresent(g, rightArrowImage, 207, 272);
        } else if (mainMenu.getSelected() == 2) {
            drawImageIfPresent(g, downArrowImage, 184, 295);
        } else if (mainMenu.getSelected() == 3) {
            drawImageIfPresent(g, leftArrowImage, 161, 272);
        } else if (mainMenu.getSelected() == 4) {
            drawImageIfPresent(g, upArrowImage, 184, 249);
        }

        g.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);

        drawImageIfPresent(g, buttonImage, (int) 59, (int) 267);
        drawImageIfPresent(g, buttonImage2, (int) 59, (int) 277);
        drawImageIfPresent(g, iconImage, (int) 59, (int) 285);

        drawOutlinedText(g, findSpriteById(selectedIndex).name, 5, 4, textColor, 0);
        drawImageIfPresent(g, buttonImage3, (int) 138, (int) 4);

        // opponent's hp bar
        int enemyBar;
        // exp serves as the maximum here. The black part grows from x 232 leftward. With exp 100
        // and hp 25 it is 66 pixels wide. Negative hp would exceed 88, so the width is capped. An
        // exp of 0 throws.
        if ((enemyBar = 88 * (findSpriteById(selectedIndex).exp - findSpriteById(selectedIndex).hp) / findSpriteById(selectedIndex).exp) > 88) {
            enemyBar = 88;
        }
        g.setColor(0, 0, 0);
        g.fillRect(232 - enemyBar, 8, enemyBar, 10);

        g.setColor(0, 255, 0);
        // Levels 9 and above are drawn 2 pixels further left.
        if (player.level < 9) {
            g.drawString("" + player.level, 134, 292, 0);
        } else {
            g.drawString("" + player.level, 132, 292, 0);
        }

        g.setColor(0, 0, 0);
        int heroHp;
        // Negative hp is clamped to 0, so the black part is never wider than 91. With exp 200 and
        // hp 50 it is 68 pixels, ending at x 150.
        if ((heroHp = player.hp) < 0) {
            heroHp = 0;
        }
        g.fillRect(150 - 91 * (player.exp - heroHp) / player.exp, 267, 91 * (player.exp - heroHp) / player.exp, 7);

        // Same scheme for mp: at most 76 pixels wide, ending at x 135.
        g.fillRect(135 - 76 * (player.maxMp - player.mp) / player.maxMp, 277, 76 * (player.maxMp - player.mp) / player.maxMp, 5);

        // Same scheme for energy against computeNextCost(): at most 61 pixels wide, ending at x
        // 120.
        g.fillRect(120 - 61 * (computeNextCost() - player.energy) / computeNextCost(), 285, 61 * (computeNextCost() - player.energy) / computeNextCost(), 7);

    }

    /**
     * Looks up a sprite by its name.
     *
     * @param listName the specified name.
     * @return the kind of the first sprite with that name, or -1 if none.
     */
    private static int findItemIdByName(String listName) {
        // The first sprite with a matching name wins. Its kind is returned, not its position.
        for (int i = 0; i < sprites.size(); i++) {
            if (listName.compareTo(((Sprite) sprites.elementAt(i)).name) == 0) {
                return ((Sprite) sprites.elementAt(i)).kind;
            }
        }
        return -1;
    }

    private void moveHero(int direction) {
        player.setFacingRight(direction);

        int scriptIndex;

        // The cell is taken from the centre of the hit box before moving. This means the script of
        // the cell being entered runs before the step.
        int cellIndex = cellIndexAt(player.posX + player.hitX + player.hitW / 2, player.posY + player.hitY + player.hitH / 2);
        if ((scriptIndex = findScriptIndex(cellIndex)) != -1) {
            // A script runs only when the hero enters a new cell, not on every step inside it.
            if (currentCell != cellIndex) {
                // a marked cell only runs its script once while the hero stays on marked cells
                if (!isMarkedCell(cellIndex) || !onSpecial) {
                    loadScript(dialogBox, new StringBuffer()
                            .append("/")
                            .append(cellNames[scriptIndex])
                            .toString());

                    setState(3);
                }
            }
        }

        // Updated after the script check, so the check above still sees whether the previous cell
        // was marked.
        onSpecial = isMarkedCell(cellIndex);

        currentCell = cellIndex;

        // canPlaceSprite must run first: it sets canPush, which nudgeHero relies on.
        if (canPlaceSprite(player)) {
            moveHeroDirection(direction);
        } else // blocked: try to slide around the obstacle
        {
            nudgeHero(direction);

        }

    }

    /**
     * Slides the hero sideways toward an opening when a straight move was blocked by a cell.
     */
    private void nudgeHero(int direction) {
        if (!canPush) {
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
                    // Tile-aligned column of the hit-box centre. With tileWidth 16 and centerX 40,
                    // lineX is 32. With posX 30, deltaX is -2 and the slide direction is 2.
                    int lineX = (centerX / tileWidth) * tileWidth;
                    int deltaX = player.posX - lineX;

                    st = deltaX < 0 ? 2 : 4;

                } else {
                    return;
                }

                break;

            case 2:
                if (isCellOpen(cellIndexAt(right + player.step, centerY))) {
                    // Uses the row above the centre's row. With tileHeight 16 and centerY 40,
                    // lineY is 16.
                    int lineY = (centerY / tileHeight - 1) * tileHeight;
                    int deltaY = player.posY - lineY;

                    st = deltaY < 0 ? 3 : 1;
                } else {
                    return;
                }

                break;

            case 3:
                // Looks two steps past the bottom edge, not one.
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
        // Reset first, so callers never see values left over from an earlier probe.
        enemyAtk = -1;
        canPush = false;

        boolean result = true;

        int hitLeft = sprite.posX + sprite.hitX;
        int hitTop = sprite.posY + sprite.hitY;
        int newX = sprite.posX;
        int newY = sprite.posY;

        // Facings 1 and 3 probe along y, 2 and 4 along x. Any other facing probes the current
        // spot.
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

            if (sprite.kind == 0) {
                selectedIndex = -1;

            }
            return false;
        }

        // check the cells under the edges, the corners and the center of the hit box
        enemyAtk = cellIndexAt(hitLeft + sprite.hitW / 2, hitTop);
        if (!isCellOpen(enemyAtk)) {
            canPush = true;
            return false;
        }

        enemyAtk = cellIndexAt(hitLeft + sprite.hitW / 2, hitTop + sprite.hitH);
        if (!isCellOpen(enemyAtk)) {
            canPush = true;
            return false;
        }

        enemyAtk = cellIndexAt(hitLeft, hitTop + sprite.hitH / 2);
        if (!isCellOpen(enemyAtk)) {
            canPush = true;
            return false;
        }

        enemyAtk = cellIndexAt(hitLeft + sprite.hitW, hitTop + sprite.hitH / 2);
        if (!isCellOpen(enemyAtk)) {
            canPush = true;
            return false;
        }

        enemyAtk = cellIndexAt(hitLeft, hitTop);
        if (!isCellOpen(enemyAtk)) {
            canPush = true;
            return false;
        }

        enemyAtk = cellIndexAt(hitLeft + sprite.hitW, hitTop);
        if (!isCellOpen(enemyAtk)) {
            canPush = true;
            return false;
        }

        enemyAtk = cellIndexAt(hitLeft + sprite.hitW, hitTop + sprite.hitH);
        if (!isCellOpen(enemyAtk)) {
            canPush = true;
            return false;
        }

        enemyAtk = cellIndexAt(hitLeft, hitTop + sprite.hitH);
        if (!isCellOpen(enemyAtk)) {
            canPush = true;
            return false;
        }

        enemyAtk = cellIndexAt(hitLeft + sprite.hitW / 2, hitTop + sprite.hitH / 2);
        if (!isCellOpen(enemyAtk)) {
            canPush = true;
            return false;
        }

        // check the other sprites
        for (int i = 0; i < sprites.size(); i++) {
            // Only the first colliding sprite is handled, because the method returns inside the
            // loop.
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
                            && gameState == 5
                            && mainMenu == null) {

                        selectedIndex = sprite.kind;

                        if (player.hp > 0) {
                            loadScript(dialogBox, sprite.soundFile);
                        }

                        setState(3);
                    }

                    // the hero runs into another sprite
                    if (sprite.equals(player)) {
                        selectedIndex = ((Sprite) sprites.elementAt(i)).kind;
                        if (findSpriteById(selectedIndex) != null
                                && gameState == 5
                                && mainMenu == null
                                && findSpriteById(selectedIndex).visible) {
                            // Sprites named "bx" keep their facing when the hero touches them.
                            if (!findSpriteById(selectedIndex).name.equals("bx")) {
                                findSpriteById(selectedIndex).setFacingRight(player.facing);
                            }
                            if (player.hp > 0) {
                                loadScript(dialogBox, findSpriteById(selectedIndex).soundFile);
                            }
                            setState(3);
                        }
                    }

                    return result;

                }

            }

        }

        return result;

    }

    private void resetMenuLayout() {
        // Places the main menu 8 pixels below the bottom of the screen.
        mainMenu.y = iApp.screenHeight + 8;
    }

    private void refreshToggleOption() {
        // show the sound state in the option's label
        String state = soundFlag == 0 ? "关" : "开";
        if (menu != null) {
            // Option 2's label is rebuilt from eventNames[2] plus the sound state.
            menu.items[2] = new StringBuffer().append(eventNames[2]).append(state).toString();
        }
    }

    /**
     * Turn a sprite to a random direction.
     *
     * @param sprite the sprite to turn.
     * @param numGift the sprite turns with a chance of 1/<code>numGift</code>.
     */
    private void turnRandomly(Sprite sprite, int numGift) {
        int turn = 0;

        // nextInt() % numGift may be negative, but only 0 turns the sprite. A numGift of 0 throws
        // ArithmeticException.
        if (random.nextInt() % numGift == 0) {
            // The remainder is between -3 and 3. Its absolute value plus 1 gives a facing from 1
            // to 4.
            turn = Math.abs(random.nextInt() % 4) + 1;
        }
        switch (turn) {
            case 1:
                sprite.setFacingLeft(1);
                break;
            case 2:
                sprite.setFacingLeft(2);
                break;
            case 3:
                sprite.setFacingLeft(3);
                break;
            case 4:
                sprite.setFacingLeft(4);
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

        // The frame wraps to 0 after the last frame.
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
            // Cell 10 reads bytes 24 and 25. A first byte of 0, or any negative byte among the
            // first moveSpeed bytes, closes the cell.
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
        // Row-major with mapWidth cells per row. With 16x16 tiles and mapWidth 20, the point (40,
        // 35) is row 2, column 2, which is cell 42. Integer division truncates toward zero, so x
        // from -1 to -15 still gives column 0.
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
        // A sprite that only touches the view's edge counts as not visible.
        return (sprite.posX + sprite.width <= Math.abs(offsetX)
                || sprite.posY + sprite.height <= Math.abs(offsetY2)
                || sprite.posX >= Math.abs(offsetX) + iApp.screenWidth
                || sprite.posY >= Math.abs(offsetY2) + iApp.screenHeight)
                ? false : true;

    }

    /**
     * Judge if the view should scroll instead of the hero moving on screen.
     *
     * @param face where hero will move to.
     * @return <code>true</code> if the hero has reached the screen center in that direction.
     */
    private static boolean isHeroFacingScreen(int face) {
        // Compares the hero's on-screen centre (velX/velY plus half its size) with the screen
        // centre. Facings other than 1 to 4 always report true.
        int heroCenterX = player.velX + player.width / 2;
        int heroCenterY = player.velY + player.height / 2;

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
        try {
            int index = findSpriteIndex(idx);
            // A missing kind gives index -1. elementAt then throws, and null is returned.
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
     * @param i the given direction.
     * @param specialItem the given number of pixels.
     * @return <code>true</code> if successfully scrolled,
     * <code>false</code> otherwise.
     */
    private boolean tryShiftView(int i, int specialItem) {
        switch (i) {
            case 1:
                if (offsetY2 < 0) {
                    offsetY2 += specialItem;
                } else {
                    return false;
                }
                break;

            case 3:
                // Equivalent to offsetY2 > screenHeight - map height. With a 240-high screen and a
                // 320-high map, scrolling stops once offsetY2 reaches -80 or less.
                if (offsetY2 - specialItem > iApp.screenHeight - mapHeight * tileHeight - specialItem) {
                    offsetY2 -= specialItem;
                } else {
                    return false;
                }
                break;

            case 2:
                if (offsetX - specialItem > iApp.screenWidth - mapWidth * tileWidth - specialItem) {
                    offsetX -= specialItem;
                } else {
                    return false;
                }
                break;

            case 4:
                if (offsetX < 1) {
                    offsetX += specialItem;
                } else {
                    return false;
                }
                break;
        }
        return true;
    }

    private void moveHeroDirection(int direction) {
        if (isHeroFacingScreen(direction)) {
            // When the view can scroll, the hero steps without the screen bounds that move()
            // applies.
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

    private void centerViewOn(int x, int y) {
        // Offsets and hero are reset first, so the replayed moves below start from the map's
        // top-left.
        offsetY2 = 0;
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

        // The view is set once, after the offsets reach their final values.
        tileMap.setView(mapData, offsetX, offsetY2);

    }

    private void showPage(String title, String message, String path) {
        pageIndex = 0;

        dialogLabel = title;
        try {
            bannerImage2 = Image.createImage(path);
        } catch (IOException e) {
        }

        bodyLines = wrapTextLines(message, iApp.screenWidth - 25);

        screenState = 12;

        setState(4);
    }

    private void showTextPage(String text, int itemNum) {
        maxHpLimit = itemNum;

        skillNames = wrapTextLines(text, iApp.screenWidth - 40);
        panelE = createTextMenu(skillNames);

        screenState = 14;

        setState(4);
    }

    private static Menu createTextMenu(String[] list) {
        Menu col = new Menu(null, list, 5, 30, list.length, 1,
                iApp.screenWidth - 18);

        col.enabled = false;

        return col;
    }

    private void showChoices(String label, int choice, byte align) {
        choiceOffset = 0;

        choiceIndex = choice;
        choiceLines = wrapTextLines(label, iApp.screenWidth - 40);
        choiceMenu = createTextMenu(choiceLines);
        choiceMenu.align = align;

        // Set last, after the menu and lines are ready.
        choiceReady = true;

    }

    /**
     * Start moving the active sprite in a given direction for a number of
     * cells.
     *
     * @param face the sprite's new moving direction.
     * @param mapX the number of cells to move.
     */
    private void startSpriteAnimation(int face, int mapX) {
        hintX = face;
        animCounter = 0;

        int step = findSpriteById(activeIndex).step;

        // if not hero
        if (activeIndex != 0) {
            // The hero's facing is left unchanged. Other sprites are turned to face.
            findSpriteById(activeIndex).facing = (byte) face;
        }

        // The number of steps minus one, using tileWidth even for vertical moves. For 2 cells,
        // tileWidth 16 and step 4, the result is 7. A step above tileWidth gives -1, and a step of
        // 0 throws.
        animTarget = mapX * (tileWidth / step) - 1;
        screenState = 36;

        setState(4);

        tileMap.setView(mapData, offsetX, offsetY2);

    }

    /**
     * Returns <code>true</code> if <code>cellIndex</code> is one of the marked
     * cells.
     *
     * @param cellIndex the specified cell index.
     * @return <code>true</code> if it is marked, <code>false</code> otherwise.
     */
    private boolean isMarkedCell(int cellIndex) {
        // Only the first dialogState entries are searched.
        for (int i = 0; i < dialogState; i++) {
            if (cellIndex == markedCells[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a cell to the marked cells.
     *
     * @param posX the x position.
     * @param mapY the y position.
     */
    private void markCell(int posX, int mapY) {
        markedCells[dialogState] = (mapY + 1) * mapHeight + posX;
        // Each call fills the next of the ten slots.
        dialogState++;
    }

    /**
     * Leave the current level. Level 0 releases the map data and goes back to
     * the title.
     *
     * @param level the level code.
     */
    private void leaveLevel(int level) {
        // The record is saved before any level data is dropped.
        saveRecord();

        eventText = null;
        if (level == 0) {
            caption = " ";
            mapImage = null;
            cellData = null;
            cellNames = null;

            clearImageCache();

            // All references to the map data are dropped before System.gc() and before the title
            // images load.
            dialogBox.dataBlock = null;
            // call garbage collection manually.
            System.gc();
            loadTitleImages();
            return;
        }
        onBattleEnd();
    }

    /**
     * Add money to the player, optionally showing a hint.
     *
     * @param monetaryUnit the money to give to the player
     * @param playerWantToKnow whether to show the hint
     */
    private void addBonus(int monetaryUnit, boolean playerWantToKnow) {
        player.money += monetaryUnit;
        if (playerWantToKnow) {
            showTextPage("得到：" + String.valueOf(monetaryUnit) + "银两", 800);
        }
    }

    /**
     * Add a new sprite to sprite array.
     *
     * @param soundFile the name of the new sprite.
     * @param facing the facing direction of the new sprite.
     * @param mapX the new sprite's x cell.
     * @param mapY the new sprite's y cell.
     */
    private void addSpriteAt(String soundFile, int facing, int mapX, int mapY) {
        animTick++;
        setState(4);

        // animTick was already increased, so each new sprite gets a different value.
        Sprite sprite = new Sprite(soundFile, animTick);
        sprite.setFacingLeft(facing);
        sprite.posX = mapX * tileWidth;
        sprite.posY = mapY * tileHeight;

        // if the new sprite covers the hero, move it away
        if (hasSave
                && (sprite.contains(baseMinX + player.hitX, baseMinY + player.hitY)
                || sprite.contains(baseMinX + player.hitX, baseMinY + player.hitY + player.hitH)
                || sprite.contains(baseMinX + player.hitX + player.hitW, baseMinY + player.hitY + player.hitH)
                || sprite.contains(baseMinX + player.hitX + player.hitW, baseMinY + player.hitY))) {
            // If the new sprite covers the hero, it first tries one tile below. If that fails
            // canPlaceSprite, it is put one tile above the original spot. canPlaceSprite may start
            // scripts as a side effect.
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

        setState(3);
    }

    private void startEvent(int i, int val, int count) {
        eventX = i;
        equipSlot = val;
        equipCount3 = count;
        screenState = 15;
        setScreenMode(50);
        setState(4);
    }

    private void setCellValue(int i, int mapX, int mapY, int val) {
        int index = mapY * mapWidth + mapX;
        // Writes byte i of a cell, using the same two-bytes-per-cell, four-byte-header layout as
        // isCellOpen, starting at dataOffset.
        dialogBox.dataBlock[dataOffset + index * 2 + i + 4] = (byte) val;
    }

    /**
     * Clear the script name associated with a cell.
     *
     * @param mapX the x position
     * @param mapY the y position
     */
    private void clearCellName(int mapX, int mapY) {
        int cellIndex;
        // Cells with no script (index -1) are ignored.
        if ((cellIndex = findScriptIndex(mapY * mapWidth + mapX)) >= 0) {
            cellNames[cellIndex] = null;
        }
    }
}
