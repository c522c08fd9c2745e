import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet in MicroEmulator's headless emulator, once per JVM, and drives iApp.screen as a
 * player would.
 */
final class Game {

    static GameCanvas screen() throws Exception {
        if (iApp.screen == null) {
            org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "iApp" });
        }
        return iApp.screen;
    }

    /** The title menu, ready for keys. */
    static GameCanvas title() throws Exception {
        GameCanvas screen = screen();
        waitFor(() -> GameCanvas.screenState == 101 && screen.effectA != null && screen.effectA.getAction() != 0);
        return screen;
    }

    static void key(int... keys) throws Exception {
        for (int key : keys) {
            iApp.screen.keyPressed(key);
            iApp.screen.keyReleased(key);
        }
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screenState " + GameCanvas.screenState + ", gameState " + GameCanvas.gameState);
            }
        }
    }

    /** What the screen shows now, as RGB pixels. */
    static int[] pixels() throws Exception {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        synchronized (iApp.screen) {
            iApp.screen.paint(g);
        }
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }
}
