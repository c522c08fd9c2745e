/*
 * Plays one game in the emulator through every battle command: the tests run in @Order and share
 * the static screen, hero and wolf, so each starts from where the last one left the game. The
 * first walks the hero into a wolf, the next six work inside that one battle, the eighth wins it,
 * and the ninth loses another fight and returns to the title. The helpers wait for the canvas to
 * take a command, pick commands from the centre of the cross, and fix the battle's random roll.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One game: across the river to the wolves, fighting one through every battle command. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BattleTest {

    /**
     * Set by the first test only, so the later tests fail if it does not run first.
     */
    static GameCanvas screen;
    static Sprite hero;
    static Sprite wolf;

    static boolean ready() {
        // True when a command can be entered: screenState 19, an enabled battle menu and no
        // transition under way.
        return GameCanvas.screenState == 19 && screen.battleMenu != null && screen.battleMenu.enabled && !screen.inTransition;
    }

    /** Chooses a battle command from the centre of the cross. */
    static void command(int... keys) throws Exception {
        Game.waitFor(BattleTest::ready);
        // Selecting 0 by hand puts the cursor on the centre before the keys; otherwise each
        // direction would start from where the last command left it.
        screen.battleMenu.selected = 0;
        Game.key(keys);
        Game.key(Game.FIRE);
    }

    /** Attacks round after round until the condition holds. */
    static void attackUntil(java.util.function.BooleanSupplier done) throws Exception {
        while (!done.getAsBoolean()) {
            command();
            // A round first leaves the ready state; the next wait also ends when the battle itself
            // ends, so a win or a loss stops the loop.
            Game.waitFor(() -> !ready());
            Game.waitFor(() -> ready() || GameCanvas.screenState != 19);
        }
    }

    /** A roll of the dice whose first number is even or odd. */
    static Random firstRoll(boolean even) {
        for (long seed = 0;; seed++) {
            // An odd negative first draw leaves -1 here, which still counts as odd; a fresh Random
            // with the found seed repeats that first draw for the game.
            if ((new Random(seed).nextInt() % 2 == 0) == even) {
                return new Random(seed);
            }
        }
    }

    @Test
    @Order(1)
    void touchingAMonsterOpensTheBattle() throws Exception {
        screen = Game.newGame();
        hero = GameCanvas.player;
        Game.walkTo(160, 192);
        Game.walkTo(160, 0);
        Game.finishTalk();
        Game.walkTo(160, 128);
        Game.walkTo(112, 128);
        Game.walkTo(112, 0);
        Game.finishTalk();
        Game.walkTo(112, 252);
        Game.finishTalk();
        // Two skills are needed by the skill tests below.
        assertEquals(2, screen.skillCount, "two skills learned");
        Game.walkTo(208, 252);
        Game.walkTo(208, 340);
        // Taken before the walk that touches the wolf, so the later tests hold that sprite even
        // after it leaves the list.
        wolf = (Sprite) GameCanvas.sprites.elementAt(3);
        Game.walkTo(0, 340);
        Game.waitFor(BattleTest::ready);
        assertEquals(wolf.kind, screen.targetKind);
        // 500 is the money the purchase in the fourth test starts from.
        assertEquals(500, hero.money);
    }

    @Test
    @Order(2)
    void theCrossMovesAsTheKeysSay() throws Exception {
        Game.key(Game.RIGHT);
        // From centre 0: right gives 1, down 2, left 3, and up from 3 gives 4.
        assertEquals(1, screen.battleMenu.getSelected());
        Game.key(Game.LEFT);
        assertEquals(0, screen.battleMenu.getSelected());
        Game.key(Game.DOWN);
        assertEquals(2, screen.battleMenu.getSelected());
        Game.key(Game.UP);
        assertEquals(0, screen.battleMenu.getSelected());
        Game.key(Game.LEFT);
        assertEquals(3, screen.battleMenu.getSelected());
        Game.key(Game.UP);
        assertEquals(4, screen.battleMenu.getSelected());
    }

    @Test
    @Order(3)
    void anAttackTradesBlows() throws Exception {
        int wolfHp = wolf.hp, heroHp = hero.hp;
        command();
        Game.waitFor(() -> !ready());
        Game.waitFor(BattleTest::ready);
        // Each side loses exactly the damage the canvas reports for the round.
        assertEquals(wolfHp - screen.heroDamage, wolf.hp);
        assertEquals(heroHp - screen.damageTaken, hero.hp);
        assertTrue(screen.heroDamage > 0 && screen.damageTaken > 0);
    }

    @Test
    @Order(4)
    void itemsAreBoughtAndUsedInBattle() throws Exception {
        command(Game.DOWN);
        assertEquals(27, GameCanvas.screenState);
        Game.key(Game.FIRE);
        assertEquals("战斗购买物品", screen.dialog.title);
        Game.key(Game.FIRE);
        // The item costs 50, taking the money from 500 to 450.
        assertEquals(450, hero.money);
        Game.waitFor(() -> GameCanvas.screenState == 27);
        Game.key(Game.RIGHT_SOFT);

        int hp = hero.hp;
        command(Game.LEFT);
        assertEquals(25, GameCanvas.screenState);
        Game.key(Game.FIRE);
        assertEquals("使用物品", screen.dialog.title);
        Game.key(Game.FIRE);
        // The single bought item heals 20, capped at maxHp, and leaves the bag empty.
        assertEquals(Math.min(hp + 20, hero.maxHp), hero.hp);
        assertEquals(0, GameCanvas.bagItems.size());
        Game.key(Game.RIGHT_SOFT);
        assertEquals(19, GameCanvas.screenState);
    }

    @Test
    @Order(5)
    void aSkillAsksForTheSkillBookFirst() throws Exception {
        // Without a successful purchase no book is held: score stays 0 and no mana is spent.
        int mp = hero.mp;
        command(Game.UP);
        assertEquals(32, GameCanvas.screenState);
        Game.key(Game.FIRE);
        assertEquals("购买技能秘籍", screen.dialog.title);
        Game.key(Game.FIRE);
        Game.waitFor(() -> GameCanvas.screenState == 14);
        assertEquals("短信发送失败!", GameCanvas.textPageLines[0]);
        Game.waitFor(() -> GameCanvas.screenState == 32);
        assertEquals(0, screen.score, "no book");
        assertEquals(mp, hero.mp);
        Game.key(Game.RIGHT_SOFT);
    }

    @Test
    @Order(6)
    void withTheBookBoughtASkillCastsItsAnimationAndHeals() throws Exception {
        screen.saveManager = Paid.sms();
        command(Game.UP);
        Game.key(Game.FIRE, Game.FIRE);
        Game.waitFor(() -> GameCanvas.screenState == 32);
        assertEquals(2, screen.score, "the book is bought");
        screen.saveManager = new SmsPayment();

        // With hp set to 10, the second skill's heal of 100 gives 110 before the wolf strikes, as
        // long as maxHp is at least 110.
        hero.hp = 10;
        int mp = hero.mp;
        Game.key(Game.DOWN, Game.FIRE);
        assertNotNull(screen.currentSpell, "the spell's animation plays");
        assertEquals(mp - 30, hero.mp);
        Game.waitFor(() -> screen.currentSpell == null);
        Game.waitFor(BattleTest::ready);
        assertEquals(110 - screen.damageTaken, hero.hp, "healed by 100, then the wolf strikes");
    }

    @Test
    @Order(7)
    void retreatFailsOrSucceedsByTheRoll() throws Exception {
        int hp = hero.hp;
        Game.waitFor(BattleTest::ready);
        // An odd first roll makes the retreat fail and lets the wolf strike; the even roll below
        // ends the battle, with state 11 and no battle menu.
        screen.random = firstRoll(false);
        command(Game.RIGHT);
        Game.waitFor(() -> !ready());
        Game.waitFor(BattleTest::ready);
        assertEquals(hp - screen.damageTaken, hero.hp, "the wolf strikes after a failed retreat");

        screen.random = firstRoll(true);
        command(Game.RIGHT);
        assertEquals(11, GameCanvas.screenState);
        assertNull(screen.battleMenu);
    }

    @Test
    @Order(8)
    void victoryGivesExperienceAndALevel() throws Exception {
        Game.waitFor(BattleTest::ready);
        // The victory page is the first text page; hp is then back at maxHp and variable m0 is 1.
        attackUntil(() -> wolf.hp <= 0);
        Game.waitFor(() -> GameCanvas.screenState == 14);
        assertEquals("升级至：2", GameCanvas.textPageLines[0]);
        assertEquals(2, hero.level);
        assertEquals(hero.maxHp, hero.hp);
        Game.finishTalk();
        assertFalse(GameCanvas.sprites.contains(wolf), "the beaten wolf is gone");
        assertEquals(1, Game.variable("m0"));
    }

    @Test
    @Order(9)
    void defeatRunsTheEndScriptAndTheReviveOffer() throws Exception {
        Game.walkTo(hero.posX, 340);
        Game.walkTo(272, 340);
        Game.walkTo(272, 400);
        // A stronger monster here wears the hero down until he falls; Game.title() afterwards
        // leaves the emulator at the title for other classes.
        attackUntil(() -> hero.hp <= 0);
        Game.waitFor(() -> GameCanvas.screenState == 14);
        assertEquals("胜败乃兵家常事，大侠请重新来过。", GameCanvas.textPageLines[0]);
        Game.waitFor(() -> GameCanvas.screenState == 23);
        assertEquals("购买复活秘籍", screen.dialog.title);
        Game.key(Game.FIRE);
        Game.title();
    }
}
