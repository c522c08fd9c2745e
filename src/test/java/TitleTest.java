import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;

class TitleTest {

    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @Test
    void optionsWrapBothWaysAndTheHighlightFollows() throws Exception {
        GameCanvas screen = Game.title();
        int first = screen.effectB.getAction();
        for (int i = 1; i <= 5; i++) {
            Game.key(DOWN);
            assertEquals((first + i) % 5, screen.effectB.getAction());
        }
        Game.key(UP);
        assertEquals((first + 4) % 5, screen.effectB.getAction());
        Game.key(DOWN);
    }

    @Test
    void soundScreenTurnsMusicOffAndOn() throws Exception {
        GameCanvas screen = Game.title();
        while (screen.effectB.getAction() != 2) {
            Game.key(DOWN);
        }
        Game.key(FIRE);
        assertEquals(103, GameCanvas.screenState);
        Game.key(RIGHT_SOFT);
        assertEquals(101, GameCanvas.screenState);
        assertEquals(0, GameCanvas.soundOn);

        Game.key(FIRE, LEFT_SOFT);
        assertEquals(101, GameCanvas.screenState);
        assertEquals(1, GameCanvas.soundOn);
        assertNotNull(GameCanvas.midiPlayer);
    }

    @Test
    void helpPageScrollsAndGoesBack() throws Exception {
        GameCanvas screen = Game.title();
        while (screen.effectB.getAction() != 3) {
            Game.key(DOWN);
        }
        Game.key(FIRE);
        assertEquals(102, GameCanvas.screenState);
        int[] before = Game.pixels();
        Game.key(DOWN, DOWN);
        assertFalse(java.util.Arrays.equals(before, Game.pixels()), "the help text moved");
        Game.key(RIGHT_SOFT);
        assertEquals(101, GameCanvas.screenState);
    }

    @Test
    void hidingTheScreenPausesUntilTheRightSoftKey() throws Exception {
        Game.title();
        iApp.display.setCurrent(new Form("call"));
        Game.waitFor(() -> GameCanvas.screenState == 38);
        iApp.display.setCurrent(iApp.screen);
        Game.key(LEFT_SOFT, FIRE);
        assertEquals(38, GameCanvas.screenState);
        Game.key(RIGHT_SOFT);
        assertEquals(101, GameCanvas.screenState);
        assertNotNull(GameCanvas.midiPlayer, "the music is back");
    }
}
