/*
 * Chooses Continue on the title with no save in the in-memory record store and expects a new
 * game's opening.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ContinueTest {

    @Test
    void continueWithNoSaveStartsANewGame() throws Exception {
        GameCanvas screen = Game.title();
        Game.key(Game.DOWN, Game.FIRE);
        Game.waitFor(() -> GameCanvas.screenState == 99 && screen.creditsLines != null);
        assertFalse(screen.hasSave);
    }
}
