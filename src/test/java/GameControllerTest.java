/*
 * Tests for the game's flow, run through GameRun, which starts the MIDlet in the headless emulator
 * with the random generator seeded with 7, so every run lays the same minefields. Each test gets a
 * fresh run in start and destroys it in stop. Keys go in through the canvas's own key handlers.
 * Results are read from the canvas's fields, the controller's state and view, and the emulated
 * screen's pixels.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class GameControllerTest {

    GameRun run;
    MinesweeperCanvas canvas;

    @Before
    public void start() {
        run = new GameRun();
        canvas = run.canvas;
    }

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void splashAndLoadingThenAKeyOpensTheMenuAndPlayShowsTheBoard() {
        // Until a key is pressed after loading, the controller stays in state 7; only then does
        // the menu open.
        GameRun.waitFor(() -> run.screenPixel(88, 110) == 0x203060);
        GameRun.waitFor(() -> run.screenPixel(88, 110) == 0x808080 && canvas.loadProgress == 0);
        assertEquals(7, run.controller.state);

        // play taps 5 here because the state is not yet 1, then selects Play, which calls
        // setState(2).
        run.play();
        assertEquals(2, run.controller.view);
        GameRun.waitFor(() -> Display.getDisplay(run.controller).getCurrent() == canvas);
        assertTrue(canvas.gameThread.isAlive());
        assertEquals(5, canvas.boardWidth);
        assertEquals(8, canvas.boardHeight);
    }

    @Test
    public void cachedPicturesAndAFullScreenBufferLoadAndCentreTheView() {
        // settings stays null until getIntProperty first parses settings.txt, so the test waits
        // for loading to finish before it puts entries into it. The values are strings because
        // getIntProperty parses them with Integer.parseInt.
        GameRun.waitFor(() -> run.controller.resourcesLoaded && canvas.loadProgress == 0);
        // 1 keeps every level picture; a buffer height of 0 takes the screen's
        run.controller.settings.put("5112", "1");
        run.controller.settings.put("5105", "0");
        canvas.loadResources();
        for (int i = 0; i < 9; i++) {
            assertNotNull(canvas.levelImages[i]);
        }
        // level 1's 5x8 view of 14-pixel cells
        assertEquals((canvas.getHeight() - 8 * 14) / 2, canvas.boardY);
    }

    @Test
    public void keysMoveDiagonallyAndScrollAtTheViewEdge() throws Exception {
        run.play();
        run.playLevel(8);
        assertEquals(10, canvas.boardWidth);
        assertEquals(14, canvas.boardHeight);

        // The cursor starts at 0,0: RIGHT takes it to 1, 6 to 2, and 4 back to 1.
        run.tap(canvas.getKeyCode(Canvas.RIGHT));
        run.tap(Canvas.KEY_NUM6);
        run.tap(Canvas.KEY_NUM4);
        assertEquals(1, canvas.cursorX);
        // 3 would cross the top edge
        run.tap(Canvas.KEY_NUM3);
        assertEquals(1, canvas.cursorX);
        assertEquals(0, canvas.cursorY);
        // From 1,0, key 9 goes to 2,1, key 7 goes to 1,0 and key 1 goes to 0,1.
        run.tap(Canvas.KEY_NUM9);
        run.tap(Canvas.KEY_NUM7);
        run.tap(Canvas.KEY_NUM1);
        assertEquals(0, canvas.cursorX);
        assertEquals(1, canvas.cursorY);

        // the view shows 11 rows of 14: the cursor stops at its edge and the view scrolls
        for (int i = 0; i < 20; i++) {
            // The cursor goes down to row 10, the last visible one, and the view then scrolls by
            // 3, so 10 + 3 reaches row 13, the board's last.
            run.tap(canvas.getKeyCode(Canvas.DOWN));
        }
        assertEquals(10, canvas.cursorY);
        assertEquals(3, canvas.scrollY);
        // Moving up inside the view changes only the cursor and leaves the scroll as it is.
        run.tap(Canvas.KEY_NUM2);
        assertEquals(9, canvas.cursorY);
        assertEquals(3, canvas.scrollY);
    }

    @Test
    public void revealFlagAndChord() {
        run.play();
        // The first reveal lays the mines, and the revealed cell never gets one.
        run.revealAt(2, 3);
        assertTrue(canvas.minesPlaced);
        assertEquals(0, canvas.coverGrid[2][3]);
        assertNotEquals(9, canvas.mineGrid[2][3]);

        // an exposed number with a covered safe cell beside it
        int cx = -1, cy = -1;
        // In mineGrid, 9 marks a mine and 1 to 8 a count. The cx < 0 checks end both loops at the
        // first match.
        for (int x = 0; x < 5 && cx < 0; x++) {
            for (int y = 0; y < 8 && cx < 0; y++) {
                if (canvas.coverGrid[x][y] == 0 && canvas.mineGrid[x][y] > 0 && coveredSafeNeighbour(x, y)) {
                    cx = x;
                    cy = y;
                }
            }
        }
        assertTrue(cx >= 0);

        // Each mine around the number gets a flag (cover value 2), so its flag count equals its
        // number, which the chord needs.
        for (int x = cx - 1; x <= cx + 1; x++) {
            for (int y = cy - 1; y <= cy + 1; y++) {
                if (inBoard(x, y) && canvas.mineGrid[x][y] == 9) {
                    run.moveTo(x, y);
                    run.act(Canvas.KEY_STAR);
                    assertEquals(2, canvas.coverGrid[x][y]);
                }
            }
        }
        // Key 0 toggles flag mode. In this mode, fire on the exposed number opens every unflagged
        // neighbour.
        run.tap(Canvas.KEY_NUM0);
        assertTrue(canvas.flagMode);
        run.moveTo(cx, cy);
        run.act(canvas.getKeyCode(Canvas.FIRE));
        assertFalse(coveredSafeNeighbour(cx, cy));
        run.tap(Canvas.KEY_NUM0);
        assertFalse(canvas.flagMode);

        // * on a flag takes it off again
        int fx = -1, fy = -1;
        // At least one flag exists here, because the number chosen above is above 0 and so has at
        // least one mine beside it, and all of those were flagged.
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 8; y++) {
                if (canvas.coverGrid[x][y] == 2) {
                    fx = x;
                    fy = y;
                }
            }
        }
        run.moveTo(fx, fy);
        run.act(Canvas.KEY_STAR);
        assertEquals(1, canvas.coverGrid[fx][fy]);
    }

    boolean inBoard(int x, int y) {
        return x >= 0 && y >= 0 && x < canvas.boardWidth && y < canvas.boardHeight;
    }

    boolean coveredSafeNeighbour(int cx, int cy) {
        for (int x = cx - 1; x <= cx + 1; x++) {
            for (int y = cy - 1; y <= cy + 1; y++) {
                if (inBoard(x, y) && canvas.coverGrid[x][y] != 0 && canvas.mineGrid[x][y] != 9) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aWonLevelAdvancesAndAHitMineShowsTheScoreThenPlayRestartsTheLevel() {
        run.play();
        run.revealAllSafeCells();
        assertTrue(canvas.levelWon);
        run.act(Canvas.KEY_NUM5);
        assertEquals(1, canvas.levelIndex);
        int score = canvas.score;
        assertTrue(score > 0);

        // Level 1's mines are laid only on its first reveal, so a cell is revealed before the scan
        // for a mine.
        run.revealAt(0, 0);
        int mx = 0, my = 0;
        for (int x = 0; x < canvas.boardWidth; x++) {
            for (int y = 0; y < canvas.boardHeight; y++) {
                if (canvas.mineGrid[x][y] == 9) {
                    mx = x;
                    my = y;
                }
            }
        }
        run.moveTo(mx, my);
        // The key stays down until endGame has set state 1; releasing it earlier could let the
        // loop miss the press.
        canvas.keyPressed(Canvas.KEY_NUM5);
        GameRun.waitFor(() -> run.controller.state == 1);
        canvas.keyReleased(Canvas.KEY_NUM5);
        GameRun.waitFor(() -> Display.getDisplay(run.controller).getCurrent() instanceof Alert);
        Alert alert = (Alert) Display.getDisplay(run.controller).getCurrent();
        // getScore reports the score divided by 100.
        assertEquals("Score: " + score / 100, alert.getString());

        // gameOver is set, so Play restarts level 1 and takes a twentieth off the score: 2000
        // would become 1900. The mines are cleared, and the hit cell is covered again.
        run.controller.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, run.controller.menu);
        GameRun.waitFor(() -> canvas.gameThread != null);
        assertEquals(1, canvas.levelIndex);
        assertEquals(score - score / 20, canvas.score);
        assertFalse(canvas.minesPlaced);
        assertEquals(1, canvas.coverGrid[mx][my]);
    }

    @Test
    public void soundOffSilencesTheGame() throws Exception {
        run.play();
        // The test waits for sound 161 to be recorded, so that sound playback has started before
        // it is switched off.
        GameRun.waitFor(() -> canvas.soundIds.contains(new Integer(161)));

        run.openMenu();
        run.select(1);
        assertFalse(run.controller.soundEnabled);
        assertEquals("Sound: off", run.controller.menu.getString(1));
        run.select(0);
        run.revealAllSafeCells();
        assertTrue(canvas.levelWon);
        // With sound off, winning the level does not record sound 162.
        assertFalse(canvas.soundIds.contains(new Integer(162)));
    }

    @Test
    public void pauseStopsTheGameLoopAndResumeStartsItAgain() throws Exception {
        run.play();
        run.revealAt(2, 3);
        Thread gameLoop = canvas.gameThread;

        // pauseApp ends the game loop's thread, and elapsedTime stops counting.
        run.controller.pauseApp();
        gameLoop.join(2000);
        assertFalse(gameLoop.isAlive());
        long time = canvas.elapsedTime;
        GameRun.sleep(100);
        assertEquals(time, canvas.elapsedTime);

        // The canvas exists and view is 2, so startApp resumes it, which starts a new loop thread.
        run.controller.startApp();
        assertTrue(canvas.gameThread.isAlive());
        GameRun.waitFor(() -> canvas.elapsedTime > time);
    }
}
