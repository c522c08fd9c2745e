import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable, CommandListener {
    public static byte gameMode;
    static final String[] menuTexts;
    static final String[] itemNames;
    static final String[] itemDescriptions;
    static final String[] skillNames;
    static final String[] skillDescriptions;
    static int[] cellOrder;
    static final String[] enemyNames;
    static final String[] mapNames;
    static final String[] equipNames;
    static final String[] equipDescriptions;
    static final String[] helpTexts;
    static final int[] priceTable;
    static final String[] shopTexts;
    static final String[] systemTexts;
    static byte gameState;
    public static int frameDelta;
    static final Font smallFont;
    Image bufferImage;
    Image backgroundImage;
    static ResourceArchive dialogBox;
    static ResourceArchive resourceLoader;
    static int screenMode;
    boolean isBusy;
    boolean isActive;
    boolean exiting;
    boolean canRetry;
    static boolean imageLoaded;
    int damageTaken;
    int attackPower;
    static Sprite player;
    static Vector sprites;
    int cameraX;
    int cameraY;
    String playerName;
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
    static Image battleSprite;
    int animCounter;
    int scrollOffset;
    boolean hasMessage;
    String dialogText;
    Random random = new Random();
    Menu mainMenu;
    Menu itemMenu2;
    Menu bagMenu;
    Menu buyEquipMenu;
    int animIndex;
    int maxHpLimit;
    int fadeStep;
    int choiceIndex;
    int choiceOffset;
    boolean choiceReady;
    String dialogText2;
    boolean showingMessage;
    int hintX;
    int animCounter2;
    int animTarget;
    int activeIndex;
    int scrollX;
    int scrollY;
    int scrollStep;
    int fadeStep2;
    Menu exitPanel;
    int closeTimer;
    int cmdSelected = -1;
    public int difficulty2 = 1;
    public int itemMultiplier = 1;
    byte pendingAction = -1;
    byte pendingSkill = -1;
    private static int dialogIndex;
    private static Vector scriptLines;
    public static int currentState;
    SpellData animation;
    boolean autoAdvance2 = true;

    // Items 0-5 restore health, 6-11 restore mana, 12 restores both to full.
    private boolean useItem(int itemId) {
        int amount;
        // Every id returns true, including unknown ones, which have no effect. Health items return
        // early so addMana is skipped; case 12 also falls through to addMana.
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

    private void applySpell() {
        System.gc();
        this.loadLevelStep(1);
        // cmdSelected takes the spell target, which later decides between healing the player and
        // damaging the selected sprite.
        player.mp -= this.animation.cost;
        this.attackPower = this.animation.power;
        this.cmdSelected = this.animation.target;
    }

    private void startTransition(int mode) {
        // Paints the current screen synchronously before screenMode changes.
        this.repaintNow();
        screenMode = mode;
        if (!imageLoaded) {
            animStep = 0;
        }
        this.inTransition = true;
        switch (mode) {
            case 50: {
                this.flashing = true;
                break;
            }
            case 51: {
                this.mainMenu.enabled = false;
                break;
            }
            case 52: {
                this.mainMenu.enabled = false;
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
                this.mainMenu.enabled = false;
                this.exiting = true;
                break;
            }
            case 57: {
                this.mainMenu.enabled = false;
                break;
            }
            case 58: {
                // Loads the battle image, then continues as 52; because imageLoaded is now set,
                // that 52 ends without chaining into 53.
                battleSprite = resourceLoader.getImage("/rf.i");
                imageLoaded = true;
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

    private void updateTransition() {
        ++animStep;
        switch (screenMode) {
            case 50: {
                // Scroll the camera one step toward the target on each axis.
                if (this.scrollX > 0) {
                    this.scrollX -= this.scrollStep;
                    this.cameraX -= this.scrollStep;
                }
                if (this.scrollX < 0) {
                    this.scrollX += this.scrollStep;
                    this.cameraX += this.scrollStep;
                }
                if (this.scrollY > 0) {
                    this.scrollY -= this.scrollStep;
                    this.cameraY -= this.scrollStep;
                }
                if (this.scrollY < 0) {
                    this.scrollY += this.scrollStep;
                    this.cameraY += this.scrollStep;
                }
                // Ends only when both offsets land exactly on 0, so scrollX and scrollY must be
                // multiples of scrollStep.
                if (this.scrollX == 0 && this.scrollY == 0) {
                    this.finishTransition(50);
                }
                break;
            }
            case 51: {
                this.finishTransition(51);
                break;
            }
            case 52: {
                // The effect is applied at step 5 and the transition ends at step 7.
                if (animStep > 6) {
                    this.finishTransition(52);
                }
                if (animStep == 5) {
                    player.setEffect(0, 200);
                    break;
                }
                break;
            }
            case 53: {
                player.setEffect(0, 0);
                if (animStep < 3) break;
                this.finishTransition(53);
                break;
            }
            case 54: {
                if (animStep < 9) break;
                this.finishTransition(54);
                break;
            }
            case 55: {
                if (animStep < 3) break;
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
        screenMode = -1;
        // While imageLoaded is set, animStep is not reset, so it keeps counting across chained
        // transitions.
        if (!imageLoaded) {
            animStep = 0;
        }
        switch (prev) {
            case 52: {
                this.isBusy = false;
                // With imageLoaded set, the chain stops here instead of going on to apply the
                // attack in 53.
                if (imageLoaded) break;
                this.startTransition(53);
                break;
            }
            case 54: {
                this.cmdSelected = -1;
                battleSprite = null;
                System.gc();
                this.exiting = false;
                this.startTransition(55);
                break;
            }
            // Each round drains a tenth of the selected sprite's maxMp, clamped at 0 (maxMp 45
            // costs 4), then the player takes damageTaken; reaching 0 hp leads to 57.
            case 55: {
                this.findSpriteById(this.selectedIndex).mp -= this.findSpriteById(this.selectedIndex).maxMp / 10;
                if (this.findSpriteById(this.selectedIndex).mp < 0) {
                    this.findSpriteById(this.selectedIndex).mp = 0;
                }
                this.canRetry = false;
                this.mainMenu.enabled = true;
                player.hp -= this.damageTaken;
                if (player.hp <= 0) {
                    player.hp = 0;
                    this.startTransition(57);
                }
                break;
            }
            case 50: {
                this.flashing = false;
                gameState = 11;
                setState(3);
                break;
            }
            case 56: {
                this.startTransition(53);
                break;
            }
            case 51: {
                this.mainMenu.enabled = true;
                this.flashing = false;
                break;
            }
            // Resolves the chosen action: cmdSelected 0 heals the player up to maxHp, any other
            // value damages the selected sprite. A dead target goes to 57, otherwise the sequence
            // continues with 54.
            case 53: {
                this.isActive = false;
                if (this.cmdSelected == 0) {
                    player.hp += this.attackPower;
                    if (player.hp >= player.maxHp) {
                        player.hp = player.maxHp;
                    }
                } else {
                    Sprite temp = this.findSpriteById(this.selectedIndex);
                    temp.hp -= this.attackPower;
                }
                if (this.findSpriteById(this.selectedIndex).hp <= 0) {
                    this.startTransition(57);
                    break;
                }
                this.startTransition(54);
                break;
            }
            case 58: {
                imageLoaded = false;
                this.animation = null;
                System.gc();
                this.startTransition(53);
                break;
            }
            case 57: {
                this.releaseImages();
                System.gc();
                if (player.hp > 0) {
                    String msg = new String("");
                    int exp = this.findSpriteById(this.selectedIndex).exp;
                    // Scales the reward by a random factor of roughly 80 to 119 percent; for
                    // example, 50 base exp with a roll of 25 gives 50 * 105 / 100 = 52 before the
                    // difficulty2 multiplier.
                    exp = exp * (80 + Math.abs(this.random.nextInt()) % 40) / 100;
                    player.exp += exp * this.difficulty2;
                    msg = new StringBuffer().append(msg).append("\u7ecf\u9a8c\u589e\u52a0\uff1a").append(exp * this.difficulty2).toString();
                    // Money drops on about one victory in two.
                    if (Math.abs(this.random.nextInt()) % 2 == 1) {
                        int item = this.findSpriteById(this.selectedIndex).money;
                        this.addBonus(item * this.itemMultiplier, false);
                        msg = new StringBuffer().append(msg).append("\n\u5f97\u5230\u94f6\u4e24\uff1a").append(item * this.itemMultiplier).toString();
                    }
                    // Only one level is gained per victory; surplus exp carries over even if it
                    // already exceeds the next cost.
                    if (player.exp >= this.computeNextCost()) {
                        player.exp -= this.computeNextCost();
                        this.levelUp();
                        msg = new StringBuffer().append("\u5347\u7ea7\u81f3\uff1a").append(player.level).append("\n").append(msg).toString();
                    }
                    // A pending dialogText2 script takes precedence over the defeated sprite's own
                    // script, and it is cleared first so it runs only once.
                    if (this.dialogText2 != null) {
                        String name = this.dialogText2;
                        this.dialogText2 = null;
                        this.runScript(dialogBox, name);
                    } else if (this.findSpriteById(this.selectedIndex).hp <= 0) {
                        if (this.findSpriteById(this.selectedIndex).script != null) {
                            this.runScript(dialogBox, this.findSpriteById(this.selectedIndex).script);
                        } else {
                            this.showCurrentItem();
                        }
                    }
                    dialogIndex = 0;
                    // Goes in at the front so the reward text is read before any lines runScript
                    // queued just above; dialogIndex is reset so reading restarts there.
                    scriptLines.insertElementAt(new StringBuffer().append("4").append(msg).toString(), 0);
                    gameState = 11;
                    setState(3);
                    break;
                }
                // The player lost, so the end script runs instead of rewards.
                this.runScript(resourceLoader, "/end.s");
                gameState = 11;
                setState(3);
                break;
            }
        }
        System.gc();
    }

    private void showCurrentItem() {
        this.removeSlot(this.selectedIndex);
    }

    private void handleMovementInput() {
        // Movement input is read only in state 5.
        if (currentState != 5) {
            return;
        }
        // Only one direction is taken per frame, checked in this order: downPressed, hasWeapon,
        // isMenuOpen, hasSkill.
        if (this.downPressed) {
            this.moveHero(3);
        } else if (this.hasWeapon) {
            this.moveHero(1);
        } else if (this.isMenuOpen) {
            this.moveHero(2);
        } else if (this.hasSkill) {
            this.moveHero(4);
        }
        if (this.fireHeld) {
            ++this.scrollOffset;
        }
    }

    // Turns a nearby sprite toward the player; restores its direction if it cannot move that way.
    private void chaseHero(Sprite s) {
        // Only sprites with aggression above 10 give chase, and only within two tiles. Horizontal
        // distance is checked first: direction 2 when the sprite is right of the player, 4 when
        // left, 3 when below, 1 when above.
        if (s.aggression > 10) {
            int dx = Math.abs(s.x - player.x) / this.tileWidth;
            int dy = Math.abs(s.y - player.y) / this.tileHeight;
            byte old = s.direction;
            if (dx <= 2 && dx > 0) {
                if (s.x > player.x) {
                    s.setDirection(2);
                } else if (s.x < player.x) {
                    s.setDirection(4);
                }
            } else if (dy <= 2 && dy > 0) {
                if (s.y > player.y) {
                    s.setDirection(3);
                } else if (s.y < player.y) {
                    s.setDirection(1);
                }
            }
            if (!this.canPlaceSprite(s)) {
                s.direction = old;
            }
        }
    }

    private void updateGame() {
        // Counts frame time up to choiceIndex; when a message is pending, a non-null playerName
        // loads the dialogText background, otherwise the level is left.
        if (this.choiceReady) {
            this.choiceOffset += frameDelta;
            if (this.choiceOffset >= this.choiceIndex) {
                this.choiceReady = false;
                if (this.hasMessage) {
                    if (this.playerName != null) {
                        setState(5);
                        scriptLines.removeAllElements();
                        this.loadBackground(this.dialogText);
                        gameState = 11;
                    } else {
                        this.leaveLevel(0);
                    }
                    this.hasMessage = false;
                }
            }
        }
        this.advanceScript();
        ++this.animCounter;
        switch (gameState) {
            case 11: {
                this.handleMovementInput();
                // Index 0 is skipped, and so is the sprite driven by the scripted move in state
                // 36.
                for (int i = 1; i < sprites.size(); ++i) {
                    Sprite s = (Sprite)sprites.elementAt(i);
                    if (this.activeIndex == i || !s.active) continue;
                    this.turnRandomly(s, 30);
                    if (!this.isSpriteVisible(s)) continue;
                    // A sprite that is blocked gets a forced turn instead of a step.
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
                this.fadeStep += frameDelta;
                if (this.fadeStep >= this.maxHpLimit) {
                    this.showingMessage = false;
                    this.fadeStep = 0;
                    setState(3);
                    if (!this.autoAdvance2) {
                        this.autoAdvance2 = true;
                    }
                    // The pending checks run in this order and each is reset to -1, so only one
                    // menu opens per message and only once.
                    if (this.pendingAction == 27) {
                        this.pendingAction = -1;
                        this.exitPanel.focus();
                        gameState = 27;
                        break;
                    }
                    if (this.pendingAction == 34) {
                        this.pendingAction = -1;
                        this.buyEquipMenu.focus();
                        gameState = 34;
                        break;
                    }
                    if (this.pendingAction == 21) {
                        this.pendingAction = -1;
                        this.itemMenu2.focus();
                        gameState = 21;
                        break;
                    }
                    if (this.pendingSkill != 19) {
                        gameState = 11;
                        break;
                    }
                    this.pendingSkill = -1;
                    this.bagMenu.focus();
                    gameState = 32;
                }
                break;
            }
            case 13: {
                ++this.fadeStep2;
                break;
            }
            case 36: {
                // The post-increment runs animTarget + 1 steps; animTarget 3 moves on counters 0
                // to 3, then returns to state 11.
                if (this.animCounter2++ <= this.animTarget) {
                    // activeIndex 0 means the hero moves in direction hintX; otherwise the sprite
                    // with that id steps if it can be placed.
                    if (this.activeIndex == 0) {
                        this.moveHero(this.hintX);
                        break;
                    }
                    Sprite temp = this.findSpriteById(this.activeIndex);
                    if (!this.canPlaceSprite(temp)) break;
                    stepSprite(temp);
                    break;
                }
                setState(3);
                gameState = 11;
                this.activeIndex = -1;
                break;
            }
            case 12: {
                // animIndex wraps to 0 once it passes 4, giving a five-frame cycle.
                if (this.animIndex++ <= 3) break;
                this.animIndex = 0;
                break;
            }
            case 99: {
                ++this.closeTimer;
                this.repaint();
                break;
            }
        }
        // Transitions are paused while gameState is 13; updateTransition repaints on its own, so
        // repaint here only when no transition is running.
        if (this.inTransition && gameState != 13) {
            this.updateTransition();
        }
        if (!this.inTransition) {
            this.repaintNow();
        }
    }
}
