/*
 * Runs small scripts through GameCanvas's private interpreter from the title screen. It reads what
 * they did from the variables and from questNotes, where a "_name,index" line writes name at
 * index. run() loads each script from an archive written on the spot.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/** The script interpreter's variables, conditions and jumps, run at the title where no game runs it. */
class ScriptTest {

    /** Runs the script to its end; questNotes (the quest log) records which lines ran. */
    static GameCanvas run(String... lines) throws Exception {
        GameCanvas screen = Game.title();
        Method init = GameCanvas.class.getDeclaredMethod("initVariables");
        Method load = GameCanvas.class.getDeclaredMethod("loadScript", ResourceArchive.class, String.class);
        Method step = GameCanvas.class.getDeclaredMethod("runScriptStep");
        init.setAccessible(true);
        load.setAccessible(true);
        step.setAccessible(true);
        init.invoke(null);
        java.util.Arrays.fill(screen.questNotes, "");
        ResourceArchive pak = StorageTest.writePak("/s.pak", new String[] { "t.s" },
                ("\uFEFF" + String.join("\r\n", lines)).getBytes("UTF-8"));
        load.invoke(null, pak, "/t.s");
        // State 3 is a running script and 5 an ended one. The 100-step bound stops a script that
        // never ends.
        for (int i = 0; i < 100 && GameCanvas.scriptState == 3; i++) {
            step.invoke(screen);
        }
        assertEquals(5, GameCanvas.scriptState, "the script ended");
        return screen;
    }

    @Test
    void variablesAreDefinedOnceAndUpdatedByTheirOperator() throws Exception {
        // The first 7 line defines v as 5 and the second leaves it alone. The 8 lines with
        // operators then give 5+3=8, *2=16, -4=12, /3=4, so the v=4 test holds and b is noted.
        // 8v,9 sets 9, whose test jumps to nine:, past the c line.
        run("7v,5", "7v,100", "8v,3,+", "8v,2,*", "8v,4,-", "8v,3,/", "_a,0", "9v=4", "_b,1", "a",
                "8v,9", "8w,1", "9v=9,nine", "_c,2", "nine:", "_d,3");
        assertEquals(9, Game.variable("v"));
        assertThrows(AssertionError.class, () -> Game.variable("w"), "an unknown name is not defined by 8");
        assertEquals("b", iApp.screen.questNotes[1], "5 + 3, * 2, - 4, / 3 is 4");
        assertEquals("", iApp.screen.questNotes[2], "the jump skipped the line");
        assertEquals("d", iApp.screen.questNotes[3]);
    }

    @Test
    void conditionsCompareAVariableWithANumber() throws Exception {
        // b0 is 7, so < 8 and = 7 hold while > 8 and ! 7 fail. A test on an undefined name ran its
        // lines, and a bare name skipped them.
        GameCanvas screen = run("8b0,7", "9b0<8", "_lt,0", "a", "9b0>8", "_gt,1", "a", "9b0!7", "_ne,2", "a",
                "9b0=7", "_eq,3", "a", "9nothing=0", "_unknown,4", "a", "9b0", "_none,5", "a", "_end,6");
        assertArrayEquals(new String[] { "lt", "", "", "eq", "unknown", "", "end" },
                java.util.Arrays.copyOf(screen.questNotes, 7));
    }

    @Test
    void aGotoJumpsToItsLabelAndSemicolonEndsTheScript() throws Exception {
        // :Later reaches later: despite the case, and ; stops the script before _ended.
        GameCanvas screen = run(":Later", "_skipped,0", "later:", "_jumped,1", ";", "_ended,2");
        assertArrayEquals(new String[] { "", "jumped", "" }, java.util.Arrays.copyOf(screen.questNotes, 3));
    }
}
