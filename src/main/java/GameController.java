import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/*
 The MIDlet: starts the game canvas, serves its resources and settings, and shows the menu.
*/
public class GameController extends MIDlet implements CommandListener {

    // 7 while the splash and loading screen show, 1 in the menu, 2 while the game is played
    public int state = 7;
    public int view = 7;
    public boolean soundEnabled = true;
    public boolean resourcesLoaded = false;

    MinesweeperCanvas canvas;
    List menu;
    // set when a game has ended, so the next Play restarts the level
    boolean gameOver = false;
    Hashtable settings;
    static Random randomizer = new Random();

    protected void startApp() {
        if (canvas == null) {
            canvas = new MinesweeperCanvas(this);
            menu = new List("Minesweeper", List.IMPLICIT);
            menu.append("Play", null);
            menu.append("Sound: on", null);
            menu.append("Exit", null);
            menu.setCommandListener(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThreads();
        } else if (view == 2) {
            canvas.resume();
        }
    }

    protected void pauseApp() {
        canvas.pause();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stopThread();
        canvas.stopAllSounds();
    }

    // 1 shows the menu, 2 the game
    public void setState(int newState) {
        state = newState;
        view = newState;
        if (newState == 1) {
            canvas.pause();
            Display.getDisplay(this).setCurrent(menu);
        } else {
            if (gameOver) {
                gameOver = false;
                canvas.restartLevel();
            }
            Display.getDisplay(this).setCurrent(canvas);
            canvas.resume();
        }
    }

    // Called after a mine is hit and after the last level: shows the score, then the menu.
    public void endGame() {
        gameOver = true;
        state = 1;
        view = 1;
        canvas.pause();
        Alert scoreAlert = new Alert("Game over", "Score: " + canvas.getScore(), null, AlertType.INFO);
        Display.getDisplay(this).setCurrent(scoreAlert, menu);
    }

    public void commandAction(Command c, Displayable d) {
        int item = menu.getSelectedIndex();
        if (item == 0) {
            setState(2);
        } else if (item == 1) {
            soundEnabled = !soundEnabled;
            if (!soundEnabled) {
                canvas.stopAllSounds();
            }
            menu.set(1, soundEnabled ? "Sound: on" : "Sound: off", null);
        } else {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    // The resource with that number from the jar, or null where there is none.
    public static byte[] loadResource(int id) {
        return readResource("/res/" + id);
    }

    static byte[] readResource(String name) {
        InputStream in = GameController.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public Image loadImage(int id) {
        byte[] data = loadResource(id);
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    // Settings are lines of "id=value" in res/settings.txt; lines starting with # are comments.
    public int getIntProperty(int id) {
        if (settings == null) {
            settings = new Hashtable();
            String text = new String(readResource("/res/settings.txt"));
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                int equals = line.indexOf('=');
                if (!line.startsWith("#") && equals > 0) {
                    settings.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
                }
                start = end + 1;
            }
        }
        return Integer.parseInt((String) settings.get(Integer.toString(id)));
    }

    // 2 for Nokia tone data, 4 for WAV
    public int getSoundType() {
        return getIntProperty(5020);
    }

    // 0 to n-1
    public static int random(int n) {
        return randomizer.nextInt(n);
    }
}
