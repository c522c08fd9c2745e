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
        waitFor(() -> GameCanvas.screenState == 101 && screen.titleAnimation != null && screen.titleAnimation.getAction() != 0);
        return screen;
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** From the title: a new game, past the prologue, free to walk on the first map. */
    static GameCanvas newGame() throws Exception {
        GameCanvas screen = title();
        while (screen.titleMenuAnimation.getAction() != 0) {
            key(DOWN);
        }
        key(FIRE);
        waitFor(() -> GameCanvas.screenState == 99);
        key(FIRE);
        waitFor(Game::free);
        frameDone();
        return screen;
    }

    /** Walking on the map with no script running. */
    static boolean free() {
        return GameCanvas.screenState == 11 && GameCanvas.scriptState == 5;
    }

    /** Once the hero is free, walks his top-left corner to the map point, across first; stops early when a script starts. */
    static void walkTo(int x, int y) throws Exception {
        waitFor(Game::free);
        frameDone();
        Sprite hero = GameCanvas.player;
        for (int i = 0; i < 200 && free() && (hero.posX != x || hero.posY != y); i++) {
            key(hero.posX < x ? RIGHT : hero.posX > x ? LEFT : hero.posY < y ? DOWN : UP);
        }
    }

    /** From below the village's inn door, through it, and past the dog that runs up to the hero. */
    static void intoTheInn() throws Exception {
        walkTo(64, 0);
        waitFor(() -> free() && "/m2.s".equals(iApp.screen.mapScriptName));
        waitFor(() -> variable("b5") == 1);
        finishTalk();
    }

    /** Pages through what a script shows until it has ended and no page or message is up. */
    static void finishTalk() throws Exception {
        for (long end = System.currentTimeMillis() + 20000; GameCanvas.scriptState != 5 || GameCanvas.screenState == 12
                || GameCanvas.screenState == 13 || GameCanvas.screenState == 14; Thread.sleep(20)) {
            if (GameCanvas.screenState == 12) {
                key(FIRE);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("still busy; screenState " + GameCanvas.screenState);
            }
        }
        frameDone();
    }

    /**
     * Waits until the game thread has finished the frame under way: a script that has just ended
     * sets scriptState to 5 before it drops its lines, and a key sent in between would lose the next
     * script.
     */
    static void frameDone() throws Exception {
        int frame = iApp.screen.animCounter;
        waitFor(() -> iApp.screen.animCounter != frame);
    }

    /** Calls one of the canvas's own methods, as the game calls it. */
    static Object call(String name, Object... args) throws Exception {
        for (java.lang.reflect.Method method : GameCanvas.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(iApp.screen, args);
            }
        }
        throw new AssertionError(name);
    }

    static int variable(String name) {
        for (Object o : GameCanvas.scriptVariables) {
            if (((NamedInt) o).name.equals(name)) {
                return ((NamedInt) o).value;
            }
        }
        throw new AssertionError(name);
    }

    /** Keys go through the emulator's event queue, one after another with the screen's paints. */
    static void key(int... keys) throws Exception {
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int key : keys) {
            display.keyPressed(key);
            display.keyReleased(key);
        }
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        iApp.display.callSerially(done::countDown);
        // Quit ends the MIDlet's event queue: the keys that quit are not waited for.
        for (long end = System.currentTimeMillis() + 20000; !done.await(20, java.util.concurrent.TimeUnit.MILLISECONDS)
                && iApp.instance != null;) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the event queue stopped; screenState " + GameCanvas.screenState);
            }
        }
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screenState " + GameCanvas.screenState + ", scriptState " + GameCanvas.scriptState + " " + iApp.screen.mapScriptName + " " + GameCanvas.player.posX + "," + GameCanvas.player.posY);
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
