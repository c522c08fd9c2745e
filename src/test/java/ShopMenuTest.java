/*
 * Plays one new game through the in-game menu and the inn's shops. The first test gathers one item
 * and one piece of equipment from village talks. Each test then opens a tab or shop, checks what
 * it shows or changes, and closes it again. The tests share screen and hero and run in their
 * @Order.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One game: the in-game menu's tabs, then the inn's two shops. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShopMenuTest {

    static GameCanvas screen;
    static Sprite hero;

    /** Opens a tab of the in-game menu. */
    static void tab(int index) throws Exception {
        // RIGHT_SOFT opens the in-game menu, each DOWN moves down one tab, and FIRE opens the tab.
        Game.key(Game.RIGHT_SOFT);
        for (int i = 0; i < index; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
    }

    @Test
    @Order(1)
    void theStatusTabShowsTheHero() throws Exception {
        screen = Game.newGame();
        hero = GameCanvas.player;
        Game.walkTo(160, 192);
        Game.walkTo(160, 0);
        Game.finishTalk();
        Game.walkTo(192, 96);
        Game.walkTo(192, 188);
        Game.finishTalk();
        Game.walkTo(192, 188);
        Game.walkTo(240, 188);
        Game.finishTalk();
        Game.walkTo(112, 188);
        Game.walkTo(112, 252);
        Game.finishTalk();
        // The four talks leave one item in the bag and one piece of equipment.
        assertEquals(1, GameCanvas.bagItems.size());
        assertEquals(1, screen.equipCount);

        tab(1);
        assertEquals(17, GameCanvas.screenState);
        assertArrayEquals(new String[] { "经验：0 (1级)", "银两：450", "生命：200/200", "法力：60/60", "武器：空", "护具：空", "攻/防：30/10" },
                screen.statusPanel.items);
        Game.key(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
    }

    @Test
    @Order(2)
    void theEquipmentTabEquipsAndKeepsTheEquippedPiece() throws Exception {
        tab(3);
        assertEquals(30, GameCanvas.screenState);
        assertEquals("攻击力19", screen.equipMenu.title);
        // The list's title is the highlighted piece's text. FIRE, FIRE equips slot 0, adding its
        // 19 attack to 30 for 49. FIRE on that piece again only brings up the in-use notice.
        Game.key(Game.FIRE, Game.FIRE);
        assertEquals(0, screen.equippedWeaponSlot);
        assertEquals(49, hero.attack);
        Game.key(Game.FIRE);
        assertEquals("此装备正在使用中！", GameCanvas.noticeLines[0]);
        assertEquals(30, GameCanvas.screenState);
        Game.key(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
    }

    @Test
    @Order(3)
    void theItemsTabUsesAnItem() throws Exception {
        // At hp 100 the bag's one item, a 20-hp heal, raises hp to 120 and is used up, with the
        // items tab (24) still open.
        hero.hp = 100;
        tab(2);
        assertEquals("补20点生命值", screen.itemMenu.title);
        Game.key(Game.FIRE, Game.FIRE);
        assertEquals(120, hero.hp);
        assertEquals(0, GameCanvas.bagItems.size());
        assertEquals(24, GameCanvas.screenState);
        Game.key(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
    }

    @Test
    @Order(4)
    void theSkillsTabListsSkillsWithTheirText() throws Exception {
        tab(4);
        // The skill menu's title ends with the highlighted skill's text, so DOWN changes it.
        assertArrayEquals(new String[] { "破风剑", "回春术" }, screen.skillMenu.items);
        assertTrue(screen.skillMenu.title.endsWith("剑气破风，直取敌人。"));
        Game.key(Game.DOWN);
        assertTrue(screen.skillMenu.title.endsWith("真气回转，恢复生命。"));
        Game.key(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
    }

    @Test
    @Order(5)
    void theSystemTabTurnsTheSoundOffAndOn() throws Exception {
        tab(5);
        // Option 2 shows the sound setting, and each FIRE on it flips soundOn and its label.
        assertEquals("音效：开", screen.systemMenu.items[2]);
        Game.key(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(0, GameCanvas.soundOn);
        assertEquals("音效：关", screen.systemMenu.items[2]);
        Game.key(Game.FIRE);
        assertEquals(1, GameCanvas.soundOn);
        Game.key(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        // The next test walks, so this one waits until the hero is free.
        Game.waitFor(Game::free);
    }

    @Test
    @Order(6)
    void theItemShopBuysAndSellsAtAQuarter() throws Exception {
        Game.walkTo(112, 188);
        Game.walkTo(64, 188);
        Game.intoTheInn();
        Game.walkTo(96, 112);
        Game.walkTo(32, 112);
        Game.walkTo(32, 0);
        Game.finishTalk();
        assertEquals(20, GameCanvas.screenState);

        // In the item shop (20), FIRE, FIRE asks to buy the first item and FIRE confirms: 450 - 50
        // = 400.
        Game.key(Game.FIRE, Game.FIRE);
        assertEquals("购买物品", screen.dialog.title);
        Game.key(Game.FIRE);
        assertEquals(400, hero.money);
        assertEquals(1, GameCanvas.bagItems.size());
        Game.waitFor(() -> GameCanvas.screenState == 21);

        // Twelve DOWNs reach an 800 item the hero can't afford, which brings up a coin offer
        // instead. Declining it keeps the 400.
        for (int i = 0; i < 12; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        assertEquals("购买5000游戏币", screen.dialog.title, "800 is more than the hero has");
        Game.key(Game.DOWN, Game.FIRE);
        assertEquals(21, GameCanvas.screenState);
        assertEquals(400, hero.money);

        // The sell list (22) pays a quarter of the 50 price, 12 by integer division. Money goes to
        // 412 and the bag empties.
        Game.key(Game.RIGHT_SOFT, Game.DOWN, Game.FIRE);
        assertEquals(22, GameCanvas.screenState);
        Game.key(Game.FIRE, Game.FIRE);
        assertEquals(412, hero.money);
        assertEquals(0, GameCanvas.bagItems.size());
        Game.key(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        Game.waitFor(Game::free);
    }

    @Test
    @Order(7)
    void theEquipmentShopSellsAllButTheEquippedPiece() throws Exception {
        Game.walkTo(160, 144);
        Game.walkTo(160, 0);
        Game.finishTalk();
        assertEquals(33, GameCanvas.screenState);

        // Three FIREs buy a piece for 200, taking money from 412 to 212. In the sell list the
        // equipped piece is refused with the in-use notice. The other piece sells for 50, a
        // quarter of 200, and money rises from 212 to 262.
        Game.key(Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals(212, hero.money);
        assertEquals(2, screen.equipCount);
        Game.waitFor(() -> GameCanvas.screenState == 34);
        Game.key(Game.RIGHT_SOFT);

        Game.key(Game.DOWN, Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals("此装备正在使用中！", GameCanvas.noticeLines[0]);
        assertEquals(2, screen.equipCount);
        Game.key(Game.DOWN, Game.FIRE, Game.FIRE);
        assertEquals(262, hero.money);
        assertEquals(1, screen.equipCount);
        assertEquals(35, GameCanvas.screenState);
    }
}
