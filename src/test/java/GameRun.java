import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.assertTrue;

/*
 Runs the real MIDlet in MicroEmulator's headless mode and drives the canvas through its own
 key handlers, as the phone would.
*/
class GameRun {

    GameController controller;
    MinesweeperCanvas canvas;

    GameRun() {
        // the same minefields on every run
        GameController.randomizer = new Random(7);
        Headless.main(new String[] {"--appclassloader", "system", "GameController"});
        controller = (GameController) MIDletBridge.getCurrentMIDlet();
        canvas = controller.canvas;
    }

    void stop() {
        controller.destroyApp(true);
        controller.notifyDestroyed();
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // A key that the canvas handles as soon as it is pressed: moves, flag mode, the soft key.
    void tap(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    // A key that the game loop acts on (5, fire, *): held until the action is taken.
    void act(int key) {
        canvas.keyPressed(key);
        waitFor(() -> canvas.inputLatched);
        canvas.keyReleased(key);
        waitFor(() -> !canvas.inputLatched);
    }

    // After loading, any key opens the menu; Play starts the game.
    void play() {
        waitFor(() -> controller.resourcesLoaded && canvas.loadProgress == 0);
        if (controller.state != 1) {
            tap(Canvas.KEY_NUM5);
        }
        select(0);
        waitFor(() -> canvas.gameThread != null && canvas.boardActive);
    }

    void select(int item) {
        List menu = controller.menu;
        waitFor(() -> Display.getDisplay(controller).getCurrent() == menu);
        menu.setSelectedIndex(item, true);
        controller.commandAction(List.SELECT_COMMAND, menu);
    }

    // The left soft key leaves the game for the menu; the game loop ends.
    void openMenu() throws InterruptedException {
        Thread gameLoop = canvas.gameThread;
        tap(-6);
        gameLoop.join();
    }

    // Leaves the game for the menu, sets up the level, and plays it.
    void playLevel(int level) throws InterruptedException {
        openMenu();
        canvas.levelIndex = level;
        canvas.restartLevel();
        play();
    }

    void moveTo(int x, int y) {
        while (canvas.cursorX + canvas.scrollX < x) tap(Canvas.KEY_NUM6);
        while (canvas.cursorX + canvas.scrollX > x) tap(Canvas.KEY_NUM4);
        while (canvas.cursorY + canvas.scrollY < y) tap(Canvas.KEY_NUM8);
        while (canvas.cursorY + canvas.scrollY > y) tap(Canvas.KEY_NUM2);
    }

    void revealAt(int x, int y) {
        moveTo(x, y);
        act(Canvas.KEY_NUM5);
    }

    void revealAllSafeCells() {
        for (int y = 0; y < canvas.boardHeight; y++) {
            for (int x = 0; x < canvas.boardWidth; x++) {
                if (canvas.mineGrid[x][y] != 9 && canvas.coverGrid[x][y] != 0) {
                    revealAt(x, y);
                }
            }
        }
    }

    int screenPixel(int x, int y) {
        int[] rgb = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
