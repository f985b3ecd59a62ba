import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DrawingTest {

    // settings.txt: 176x190 play area; level pictures are 168x182, so they sit at 4,4
    static final int PICTURE_X = 4;
    static final int PICTURE_Y = 4;

    GameRun run;
    MinesweeperCanvas canvas;

    @Before
    public void start() throws Exception {
        run = new GameRun();
        canvas = run.canvas;
        run.play();
    }

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void revealedCellsAndAWonLevelShowTheirOwnPieceOfThePicture() throws Exception {
        // each pixel of this picture tells where it lies
        int[] rgb = new int[168 * 182];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = (i % 168) << 16 | (i / 168) << 8 | 0x55;
        }
        canvas.levelImages[8] = Image.createRGBImage(rgb, 168, 182, false);
        // a 10x14 board: cells past 127 have tile numbers stored as negative bytes
        run.playLevel(8);

        run.revealAt(9, 13);
        GameRun.waitFor(() -> showsItsPiece(9, 13));
        assertPieces(false);

        run.revealAllSafeCells();
        assertTrue(canvas.levelWon);
        GameRun.sleep(200);
        assertPieces(true);
    }

    void assertPieces(boolean all) {
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 14; y++) {
                if (all || canvas.coverGrid[x][y] == 0) {
                    assertTrue(x + "," + y, showsItsPiece(x, y));
                } else {
                    assertEquals(x + "," + y, 0, run.screenPixel(PICTURE_X + x * 16 + 8, PICTURE_Y + y * 13 + 6));
                }
            }
        }
    }

    boolean showsItsPiece(int x, int y) {
        int px = x * 16 + 8;
        int py = y * 13 + 6;
        return run.screenPixel(PICTURE_X + px, PICTURE_Y + py) == (px << 16 | py << 8 | 0x55);
    }

    @Test
    public void arrowsAndDigitsDrawInTheirPlaces() throws Exception {
        run.playLevel(8);
        // the view shows 11 of 14 rows: only the arrow below it is shown
        GameRun.waitFor(() -> run.screenPixel(87, 176) == 0xFFFFFF && run.screenPixel(87, 13) == 0);

        for (int i = 0; i < 13; i++) {
            run.tap(Canvas.KEY_NUM8);
        }
        GameRun.waitFor(() -> run.screenPixel(87, 13) == 0xFFFFFF && run.screenPixel(87, 176) == 0);

        // level, mine count and time, each digit 8 wide, on the HUD background
        int[] digitX = {11, 19, 67, 83, 131, 163};
        for (int i = 0; i < digitX.length; i++) {
            assertEquals(0xC0C0C0, run.screenPixel(digitX[i], 204));
        }
        int[] gapX = {30, 100, 172};
        for (int i = 0; i < gapX.length; i++) {
            assertEquals(0x404040, run.screenPixel(gapX[i], 204));
        }
    }
}
