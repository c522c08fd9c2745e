/*
 * Drives the title screen. Its five options wrap both ways, the sound and help pages lead back to
 * the title (101), and hiding the display pauses in state 38 until the right soft key.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;

class TitleTest {

    @Test
    void optionsWrapBothWaysAndTheHighlightFollows() throws Exception {
        GameCanvas screen = Game.title();
        int first = screen.titleMenuAnimation.getAction();
        for (int i = 1; i <= 5; i++) {
            Game.key(Game.DOWN);
            // Five DOWNs go once round the five options, back to the first.
            assertEquals((first + i) % 5, screen.titleMenuAnimation.getAction());
        }
        Game.key(Game.UP);
        assertEquals((first + 4) % 5, screen.titleMenuAnimation.getAction());
        // This DOWN leaves the highlight where it started.
        Game.key(Game.DOWN);
    }

    @Test
    void soundScreenTurnsMusicOffAndOn() throws Exception {
        GameCanvas screen = Game.title();
        while (screen.titleMenuAnimation.getAction() != 2) {
            Game.key(Game.DOWN);
        }
        // Option 2 opens the sound page (103). RIGHT_SOFT turns music off and LEFT_SOFT turns it
        // on, each returning to the title.
        Game.key(Game.FIRE);
        assertEquals(103, GameCanvas.screenState);
        Game.key(Game.RIGHT_SOFT);
        assertEquals(101, GameCanvas.screenState);
        assertEquals(0, GameCanvas.soundOn);

        Game.key(Game.FIRE, Game.LEFT_SOFT);
        assertEquals(101, GameCanvas.screenState);
        assertEquals(1, GameCanvas.soundOn);
        assertNotNull(GameCanvas.midiPlayer);

        // A player for an unsupported type is left null, and play and release still return
        // normally.
        MusicPlayer unsupported = new MusicPlayer("/bjsound.mid", "audio/x-none");
        assertNull(unsupported.player, "no music, and no crash");
        unsupported.play();
        unsupported.release();
    }

    @Test
    void helpPageScrollsAndGoesBack() throws Exception {
        GameCanvas screen = Game.title();
        while (screen.titleMenuAnimation.getAction() != 3) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        assertEquals(102, GameCanvas.screenState);
        // Two DOWNs scroll the text, so the drawn pixels change.
        int[] before = Game.pixels();
        Game.key(Game.DOWN, Game.DOWN);
        assertFalse(java.util.Arrays.equals(before, Game.pixels()), "the help text moved");
        Game.key(Game.RIGHT_SOFT);
        assertEquals(101, GameCanvas.screenState);
    }

    @Test
    void hidingTheScreenPausesUntilTheRightSoftKey() throws Exception {
        GameCanvas screen = Game.title();
        for (int i = 1; i <= 2; i++) {
            int hides = i;
            // Showing another Displayable hides the canvas. Each hide raises hideCount and enters
            // the pause (38), even when already paused.
            iApp.display.setCurrent(new Form("call"));
            Game.waitFor(() -> GameCanvas.screenState == 38 && screen.hideCount == hides);
            iApp.display.setCurrent(iApp.screen);
        }
        // The left soft key and FIRE leave the pause up; only RIGHT_SOFT resumes.
        Game.key(Game.LEFT_SOFT, Game.FIRE);
        assertEquals(38, GameCanvas.screenState);
        Game.key(Game.RIGHT_SOFT);
        assertEquals(101, GameCanvas.screenState);
        assertNotNull(GameCanvas.midiPlayer, "the music is back");
    }
}
