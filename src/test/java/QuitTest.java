/*
 * From the title, UP wraps the highlight to option 4 with sound on, and FIRE there quits, clearing
 * iApp.instance and the MIDI player.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class QuitTest {

    @Test
    void quitDestroysTheMidletAndReleasesTheMusic() throws Exception {
        GameCanvas screen = Game.title();
        Game.key(Game.UP);
        assertEquals(4, screen.titleMenuAnimation.getAction());
        assertEquals(1, GameCanvas.soundOn);
        Game.key(Game.FIRE);
        assertNull(iApp.instance);
        assertNull(GameCanvas.midiPlayer);
    }
}
