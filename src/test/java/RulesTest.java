/*
 * Checks the arithmetic of battle rolls, level-up growth, equipping, selling, the bag limit and
 * healing items, all in one new game made once in @BeforeAll. The tests have no fixed order, so
 * each sets the fields it reads, and those that equip something put the slots back to -1 at the
 * end.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules that battles, equipment, the bag and items rest on, on the first map of a new game. */
class RulesTest {

    static GameCanvas screen;
    static Sprite hero;

    @BeforeAll
    static void newGame() throws Exception {
        screen = Game.newGame();
        hero = GameCanvas.player;
    }

    @Test
    void battleRollsStayInTheirRanges() throws Exception {
        Sprite enemy = (Sprite) GameCanvas.sprites.elementAt(1);
        screen.targetKind = enemy.kind;
        hero.attack = 100;
        hero.defense = 100;
        enemy.attack = 100;
        enemy.defense = 0;
        // With every stat at 100 and the enemy's defence at 0, mode 0 rolls the hero's blow in
        // 80..119, his defence in 40..59 and the enemy's attack in 80..124. Damage taken is that
        // attack minus that defence. 300 draws are made to cover the random range.
        for (int i = 0; i < 300; i++) {
            Game.call("computeBattleStats", 0);
            assertTrue(screen.heroDamage >= 80 && screen.heroDamage <= 119, "attack 80% to 119%");
            assertTrue(screen.heroDefenseRoll >= 40 && screen.heroDefenseRoll <= 59, "defence 40% to 59%");
            assertTrue(screen.enemyAttackRoll >= 80 && screen.enemyAttackRoll <= 124, "the enemy's attack 80% to 124%");
            assertEquals(screen.enemyAttackRoll - screen.heroDefenseRoll, screen.damageTaken);

            // Mode 1 gives no attack roll but a higher defence roll, 80..99.
            Game.call("computeBattleStats", 1);
            assertEquals(0, screen.heroAttackRoll, "an item or skill round deals no blow");
            assertTrue(screen.heroDefenseRoll >= 80 && screen.heroDefenseRoll <= 99, "defence 80% to 99% while not attacking");
        }
        // Against defence 1000, ten times the attack, the blow drops to 0..19.
        enemy.defense = 1000;
        for (int i = 0; i < 100; i++) {
            Game.call("computeBattleStats", 0);
            assertTrue(screen.heroDamage >= 0 && screen.heroDamage <= 19, "a blow below the defence does 0 to 19");
        }
    }

    @Test
    void levelUpGrowsWhatLiesAboveTheWeapon() throws Exception {
        // Equipment 0 in weapon slot 0 adds 19 attack. From level 9, levelUp raises nextLevelExp,
        // maxHp and maxMp by 10%, 10% and 8, and refills hp. Attack grows only on the 60 above the
        // weapon: 60 * 121 / 101 is 71 by integer division, plus 19 gives 90. Defence becomes 30 *
        // 121 / 102 = 35. At level 99 the level stays put.
        GameCanvas.ownedEquips[0] = 0;
        screen.equipCount = 1;
        screen.equippedWeaponSlot = 0;
        screen.armorSlot = -1;
        hero.level = 9;
        screen.nextLevelExp = 200;
        hero.maxHp = 500;
        hero.maxMp = 100;
        hero.attack = 79;
        hero.defense = 30;
        Game.call("levelUp");
        assertEquals(10, hero.level);
        assertEquals(220, screen.nextLevelExp);
        assertEquals(550, hero.maxHp);
        assertEquals(550, hero.hp);
        assertEquals(108, hero.maxMp);
        assertEquals(60 * 121 / 101 + 19, hero.attack, "growth 132 - 10 - 1 on the part above the sword's 19");
        assertEquals(30 * 121 / 102, hero.defense);

        hero.level = 99;
        Game.call("levelUp");
        assertEquals(99, hero.level);
        screen.equippedWeaponSlot = -1;
    }

    @Test
    void equippingReplacesTheOldBonus() throws Exception {
        // Base attack is 30 and defence 10. Slot 0 (equipment 0) adds 19 for 49. Slot 1 (equipment
        // 1) takes the weapon place, so its 39 replaces the 19, giving 69. Slot 2 (equipment 8)
        // goes to armorSlot and adds 15 defence, leaving attack at 69.
        byte[] owned = { 0, 1, 8 };
        System.arraycopy(owned, 0, GameCanvas.ownedEquips, 0, 3);
        screen.equipCount = 3;
        screen.equippedWeaponSlot = -1;
        screen.armorSlot = -1;
        hero.attack = 30;
        hero.defense = 10;
        screen.equipMenu = new Menu(null, new String[] { "a", "b", "c" }, 0, 0, 3, 1, 100);
        screen.dialog.title = "更换装备";
        int[] attack = { 49, 69, 69 }, defence = { 10, 10, 25 };
        for (int slot = 0; slot < 3; slot++) {
            screen.equipMenu.selected = slot;
            screen.onMenuAction(screen.dialog, 0);
            assertEquals(attack[slot], hero.attack);
            assertEquals(defence[slot], hero.defense);
        }
        assertEquals(1, screen.equippedWeaponSlot);
        assertEquals(2, screen.armorSlot);
        screen.equippedWeaponSlot = screen.armorSlot = -1;
    }

    @Test
    void sellingShiftsTheEquippedSlots() throws Exception {
        // The sale takes slot 0, equipment 3, for a quarter of 500, which is 125. The rest shift
        // down to {7, 9}, and the equipped index follows its piece from 2 to 1.
        byte[] owned = { 3, 7, 9 };
        System.arraycopy(owned, 0, GameCanvas.ownedEquips, 0, 3);
        screen.equipCount = 3;
        screen.equippedWeaponSlot = 2;
        screen.armorSlot = -1;
        int money = hero.money;
        screen.sellEquipMenu = (Menu) Game.call("buildEquipMenu", 2);
        screen.dialog.title = "卖出装备";
        screen.onMenuAction(screen.dialog, 0);
        assertEquals(money + 500 / 4, hero.money);
        assertEquals(2, screen.equipCount);
        assertEquals(7, GameCanvas.ownedEquips[0]);
        assertEquals(9, GameCanvas.ownedEquips[1]);
        assertEquals(1, screen.equippedWeaponSlot, "still the same piece");
        screen.equippedWeaponSlot = -1;
    }

    @Test
    void theBagHoldsThirty() throws Exception {
        GameCanvas.bagItems.removeAllElements();
        hero.money = 2000;
        // Thirty buys of item 0 at 50 each fill the bag for 1500. The thirty-first is refused with
        // a full-bag page and costs nothing.
        for (int i = 0; i < 30; i++) {
            Game.call("addBagItem", 0, false);
        }
        assertEquals(30, GameCanvas.bagItems.size());
        assertEquals(2000 - 30 * 50, hero.money);
        Game.call("addBagItem", 0, true);
        assertEquals(30, GameCanvas.bagItems.size());
        assertEquals("物品箱已满！", GameCanvas.textPageLines[0]);
        assertEquals(2000 - 30 * 50, hero.money);
        GameCanvas.bagItems.removeAllElements();
    }

    @Test
    void itemsHealUpToTheMaximum() throws Exception {
        // Item 0 adds 20 hp (1 to 21), item 4's 1000 is capped at maxHp, item 6 adds 30 mp, item
        // 11 brings mp to maxMp, and item 12 brings both to their maxima.
        hero.hp = 1;
        Game.call("useItem", 0);
        assertEquals(21, hero.hp);
        Game.call("useItem", 4);
        assertEquals(hero.maxHp, hero.hp, "1000 is capped");
        hero.mp = 0;
        Game.call("useItem", 6);
        assertEquals(30, hero.mp);
        Game.call("useItem", 11);
        assertEquals(hero.maxMp, hero.mp);
        hero.hp = 1;
        hero.mp = 0;
        Game.call("useItem", 12);
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(hero.maxMp, hero.mp);
    }
}
