/*
 * Plays one new game through the purchase offers. With the billing service the game starts with,
 * each confirmed offer ends on a failure page and grants nothing. Once saveManager holds
 * Paid.sms(), whose sendCode returns 0, the same offers grant money, a level, doubled rewards, the
 * chest, the gate and a revive. The tests share screen and hero and must run in their @Order.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One game: the purchase offers, first as the billing service answers (unpaid), then paid. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PurchaseTest {

    static GameCanvas screen;
    static Sprite hero;

    /** Says yes to an offer; the billing service answers and its page shows. */
    static String buy() throws Exception {
        // State 14 shows the service's answer. Its first line is read while that page is up,
        // because later pages reuse textPageLines.
        Game.key(Game.FIRE);
        Game.waitFor(() -> GameCanvas.screenState == 14);
        String page = GameCanvas.textPageLines[0];
        Game.waitFor(() -> GameCanvas.screenState != 14);
        Game.frameDone();
        return page;
    }

    static void offer(String title) throws Exception {
        Game.waitFor(() -> GameCanvas.screenState == 23);
        assertEquals(title, screen.dialog.title);
    }

    @Test
    @Order(1)
    void theLeftSoftKeyOffersFailAndGrantNothing() throws Exception {
        screen = Game.newGame();
        hero = GameCanvas.player;
        Game.key(Game.LEFT_SOFT);
        assertEquals(39, GameCanvas.screenState);
        // FIRE opens the first offer, and DOWN, FIRE picks its second answer. That declines the
        // offer and leaves the offer list (39) up.
        Game.key(Game.FIRE, Game.DOWN, Game.FIRE);
        assertEquals(39, GameCanvas.screenState, "declined");
        Game.key(Game.FIRE);
        assertEquals("短信发送失败!", buy());
        assertEquals(0, hero.money);
        assertEquals(11, GameCanvas.screenState);
    }

    @Test
    @Order(2)
    void theGateAndTheChestAskForTheirOffers() throws Exception {
        Game.walkTo(64, 192);
        Game.intoTheInn();
        Game.walkTo(144, 144);
        Game.walkTo(144, 0);
        offer("购买关卡秘籍");
        assertEquals("短信发送失败!", buy());
        // Right after the failure the gate asks again. DOWN, FIRE declines, so bx32 stays 0 and
        // play (11) resumes.
        offer("购买关卡秘籍");
        Game.key(Game.DOWN, Game.FIRE);
        assertEquals(0, Game.variable("bx32"));
        assertEquals(11, GameCanvas.screenState);

        Game.walkTo(48, 144);
        Game.walkTo(0, 144);
        offer("购买宝箱秘籍");
        Game.key(Game.DOWN, Game.FIRE);
        assertEquals(0, Game.variable("bx33"));
        assertEquals(0, screen.equipCount);
    }

    @Test
    @Order(3)
    void paidOffersGrantMoneyLevelsAndDoubleRewards() throws Exception {
        screen.saveManager = Paid.sms();
        // The list's offers sit at 0, 1 and 2 DOWNs. They set money to 5000 and the level to 6,
        // then set difficulty2 and itemMultiplier both to 2.
        Game.key(Game.LEFT_SOFT, Game.FIRE);
        assertTrue(buy().startsWith("短信发送成功"));
        assertEquals(5000, hero.money);

        Game.key(Game.LEFT_SOFT, Game.DOWN, Game.FIRE);
        buy();
        assertEquals(6, hero.level);

        Game.key(Game.LEFT_SOFT, Game.DOWN, Game.DOWN, Game.FIRE);
        buy();
        assertEquals(2, screen.difficulty2);
        assertEquals(2, screen.itemMultiplier);
        // A second request for the doubling shows a page at once rather than an offer, so no buy()
        // follows.
        Game.key(Game.LEFT_SOFT, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals("您已经开启了双倍经验+金钱", GameCanvas.textPageLines[0], "bought once only");
    }

    @Test
    @Order(4)
    void paidOffersOpenTheChestAndTheGate() throws Exception {
        Game.walkTo(48, 144);
        Game.walkTo(0, 144);
        offer("购买宝箱秘籍");
        buy();
        // Buying sets bx33 to 3, and the next visit hands over equipment 7.
        assertEquals(3, Game.variable("bx33"), "the chest is bought");
        Game.walkTo(0, 144);
        Game.finishTalk();
        assertEquals(7, GameCanvas.ownedEquips[0], "the chest gave its sword");

        Game.walkTo(144, 144);
        Game.walkTo(144, 0);
        offer("购买关卡秘籍");
        buy();
        Game.walkTo(144, 0);
        Game.finishTalk();
        for (Object sprite : GameCanvas.sprites) {
            assertNotEquals("关卡", ((Sprite) sprite).name, "the gate is gone");
        }
        Game.walkTo(144, 0);
        assertTrue(hero.posY < 64, "through the gate");
    }

    @Test
    @Order(5)
    void aPaidReviveRestoresTheHero() throws Exception {
        // Hp 0 raises the revive offer. Paying refills hp to maxHp and returns to play, state 11.
        hero.hp = 0;
        offer("购买复活秘籍");
        buy();
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(11, GameCanvas.screenState);
    }
}
