/*
 * Plays one game from the title through the prologue, walking, walls, talks, event cells, a map
 * change, the quest log and a save brought back by continue. The tests share screen and hero and
 * run in @Order. Each starts where the last left the hero, so its coordinates depend on the one
 * before.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One game from the title: each test goes on from where the one before left the hero. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldTest {

    static GameCanvas screen;
    static Sprite hero;

    @Test
    @Order(1)
    void newGameShowsThePrologueThenPutsTheHeroOnTheFirstMap() throws Exception {
        screen = Game.title();
        // FIRE on the first option starts the prologue (99). Letting its timer pass a few ticks
        // before skipping shows that it runs.
        Game.key(Game.FIRE);
        Game.waitFor(() -> GameCanvas.screenState == 99 && screen.creditsLines != null);
        assertNotNull(screen.creditsImage);
        int timer = screen.creditsTimer;
        Game.waitFor(() -> screen.creditsTimer > timer + 2);
        Game.key(Game.FIRE);
        Game.waitFor(Game::free);
        hero = GameCanvas.player;
        assertEquals(128, hero.posX);
        assertEquals(192, hero.posY);
        assertEquals("/m1.s", screen.mapScriptName);
        assertEquals(5, GameCanvas.sprites.size());
        assertEquals("青石村", screen.captionText);
    }

    @Test
    @Order(2)
    void arrowKeysMoveTheHeroAndTheViewScrollsPastTheCentre() throws Exception {
        int x = hero.posX, view = screen.offsetX;
        Game.key(Game.RIGHT);
        assertTrue(hero.posX > x);
        assertEquals(4, hero.facing, "facing right");
        Game.walkTo(176, 192);
        assertTrue(screen.offsetX < view, "the view scrolled");
        // screenX is posX plus the negative offsetX, so the hero is drawn where the view places
        // him. Walking back west, the offset stops at 0.
        assertEquals(hero.posX + screen.offsetX, hero.screenX, "the hero stays where the view shows him");
        Game.walkTo(16, 192);
        assertEquals(0, screen.offsetX, "the view stops at the west edge");
    }

    @Test
    @Order(3)
    void wallsBlockAndTheHeroSlidesAroundCorners() throws Exception {
        Game.walkTo(128, 192);
        Game.walkTo(128, 0);
        // A wall stops the hero at y 44, and UP against it does not move him.
        assertEquals(44, hero.posY, "stopped under the sign");
        Game.key(Game.UP);
        assertEquals(44, hero.posY);

        // Four pixels short of the gap, UP moves the hero sideways to x 144, and the next UP takes
        // him north.
        Game.walkTo(140, 44);
        Game.key(Game.UP);
        assertEquals(144, hero.posX, "slid right past the corner");
        Game.key(Game.UP);
        assertTrue(hero.posY < 44);
    }

    @Test
    @Order(4)
    void bumpingIntoSomeoneStartsTheirTalk() throws Exception {
        Game.walkTo(144, 128);
        Game.walkTo(112, 128);
        Game.walkTo(112, 0);
        // Walking into someone starts a talk (12) and halts the hero at y 124. FIRE moves on to
        // the next speaker.
        Game.waitFor(() -> GameCanvas.screenState == 12);
        assertEquals(124, hero.posY);
        assertEquals("村长", screen.speakerName);
        assertTrue(GameCanvas.bodyLines[0].startsWith("云飞"));
        Game.key(Game.FIRE);
        Game.waitFor(() -> GameCanvas.screenState == 12 && "云飞".equals(screen.speakerName));
        Game.finishTalk();
        assertEquals("桥已修好，过河去看看。", screen.questNotes[1]);
        assertEquals(1, Game.variable("b4"));
        // (20 * 20 + 13) * 2 + 4 is byte 830 of cellData. The talk sets it to 2, along with b4 = 1
        // and quest note 1.
        assertEquals(2, screen.cellData[(20 * 20 + 13) * 2 + 4], "the bridge is open");
    }

    @Test
    @Order(5)
    void fireTalksToWhoeverTheHeroFaces() throws Exception {
        // speakerName is cleared so that only a new talk can set it. The hero still faces whoever
        // he bumped into in the last test.
        screen.speakerName = null;
        Game.key(Game.FIRE);
        Game.waitFor(() -> GameCanvas.screenState == 12);
        assertEquals("村长", screen.speakerName);
        Game.finishTalk();
    }

    @Test
    @Order(6)
    void anEventCellRunsItsScriptOnEntry() throws Exception {
        // The cell up the x 160 path pays 500 once, and coming back gives nothing more.
        int money = hero.money;
        Game.walkTo(160, 128);
        Game.walkTo(160, 0);
        Game.finishTalk();
        assertEquals(money + 500, hero.money);
        assertEquals("得到：500银两", GameCanvas.textPageLines[0]);

        Game.walkTo(160, 128);
        Game.walkTo(160, 88);
        Game.finishTalk();
        assertEquals(money + 500, hero.money, "the reward is given once");
    }

    @Test
    @Order(7)
    void markedCellsRunOnceWhileTheHeroStaysOnThem() throws Exception {
        // Stepping onto a marked cell shows its page, and blanking the first line shows whether a
        // page came again. Moving onto the neighbouring marked cell says nothing, but leaving and
        // coming back runs it again.
        Game.walkTo(144, 272);
        Game.walkTo(144, 280);
        Game.walkTo(144, 292);
        Game.finishTalk();
        assertEquals("花香扑鼻。", GameCanvas.textPageLines[0]);
        GameCanvas.textPageLines[0] = "";
        Game.walkTo(176, 284);
        Game.walkTo(168, 284);
        assertTrue(Game.free());
        assertEquals("", GameCanvas.textPageLines[0], "the next marked cell keeps quiet");
        Game.walkTo(168, 260);
        Game.walkTo(168, 292);
        Game.finishTalk();
        assertEquals("花香扑鼻。", GameCanvas.textPageLines[0], "entered again");
    }

    @Test
    @Order(8)
    void aDoorLoadsTheInnWhereTheHeroIsChasedAndItsDoorLeadsBack() throws Exception {
        // The door at x 64 loads /m2.s, a 12-wide map, with the hero at (96, 144). The dog, the
        // last sprite, comes within 20 pixels and b5 becomes 1. The door at the bottom leads back
        // to /m1b.s at (64, 80).
        Game.walkTo(168, 188);
        Game.walkTo(64, 188);
        Game.walkTo(64, 0);
        Game.waitFor(() -> Game.free() && "/m2.s".equals(screen.mapScriptName));
        assertEquals(96, hero.posX);
        assertEquals(144, hero.posY);
        assertEquals(12, GameCanvas.mapWidth);
        Sprite dog = (Sprite) GameCanvas.sprites.lastElement();
        Game.waitFor(() -> Game.variable("b5") == 1);
        assertTrue(Math.abs(dog.posX - hero.posX) <= 20 && Math.abs(dog.posY - hero.posY) <= 20, "the dog came to the hero");

        Game.finishTalk();
        Game.walkTo(96, 200);
        Game.waitFor(() -> Game.free() && "/m1b.s".equals(screen.mapScriptName));
        assertEquals(64, hero.posX, "back below the village's inn door");
        assertEquals(80, hero.posY);
    }

    @Test
    @Order(9)
    void theQuestLogShowsItsEntries() throws Exception {
        // The menu's first tab is the quest log (40). Each note is wrapped into lines that join
        // back to the note.
        Game.key(Game.RIGHT_SOFT, Game.FIRE);
        assertEquals(40, GameCanvas.screenState);
        assertEquals("离开家，去村里找村长。", String.join("", screen.questParagraphLines[0]));
        assertEquals("桥已修好，过河去看看。", String.join("", screen.questParagraphLines[1]));
        Game.key(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        assertEquals(11, GameCanvas.screenState);
    }

    @Test
    @Order(10)
    void continueBringsBackASave() throws Exception {
        // The sixth menu entry saves (18). The test then leaves for the title and continues with
        // its second option. The loaded game must match the position, money, bag, b4 and quest
        // note captured after saving.
        Game.key(Game.RIGHT_SOFT, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(18, GameCanvas.screenState);
        Game.key(Game.FIRE);
        assertEquals("游戏已保存", GameCanvas.textPageLines[0]);
        Game.waitFor(Game::free);
        int x = hero.posX, y = hero.posY, money = hero.money;
        int items = GameCanvas.bagItems.size();

        Game.key(Game.RIGHT_SOFT, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.key(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.title();
        Game.key(Game.DOWN, Game.FIRE);
        Game.waitFor(() -> Game.free() && !screen.hasSave);
        hero = GameCanvas.player;
        assertEquals("/m1b.s", screen.mapScriptName);
        assertEquals(x, hero.posX);
        assertEquals(y, hero.posY);
        assertEquals(money, hero.money);
        assertEquals(items, GameCanvas.bagItems.size());
        assertEquals(1, Game.variable("b4"));
        assertEquals("桥已修好，过河去看看。", screen.questNotes[1]);
    }

    @Test
    @Order(11)
    void someoneWandersAboutThePenAndTalksToTheHeroThroughItsGap() throws Exception {
        // Sprite 2 roams a pen. The test waits until it has moved, goes to the pen's gap, and
        // walks at it up to 20 times until a talk begins.
        Sprite niu = (Sprite) GameCanvas.sprites.elementAt(2);
        int x = niu.posX, y = niu.posY;
        Game.waitFor(() -> niu.posX != x || niu.posY != y);
        Game.walkTo(80, 256);
        Game.walkTo(64, 256);
        for (int i = 0; i < 20 && Game.free(); i++) {
            Game.walkTo(niu.posX, niu.posY);
        }
        Game.waitFor(() -> GameCanvas.screenState == 12);
        assertEquals("阿牛", screen.speakerName);
    }
}
