/*
 * Runs a scrollable Minesweeper game on a Nokia full-screen canvas, after a splash screen and a
 * load-progress bar. Key presses are folded into the keyState bit mask: handleInput moves the
 * cursor and toggles flag mode at once, while the game thread's loop calls update each frame,
 * which advances the timer and cursor blink and hands the mask to applyAction for flagging,
 * revealing, winning and losing. Board state lives in mineGrid and coverGrid; updateView turns the
 * visible window into tile numbers for viewGrid, and revealed cells uncover pieces of a level
 * picture through boardGrid. paintGame builds each frame in an off-screen buffer and then draws
 * the counters. loadResources, run on the intro thread, must finish before any level exists, and
 * every board method relies on setupLevel having sized the grids.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* 
 A FullCanvas-based Minesweeper with custom key mappings.
*/
public class MinesweeperCanvas extends FullCanvas implements Runnable {

    Vector tempList;

    public GameController controller;
    Vector pendingList = new Vector();
    /**
     * Three parallel vectors: a clip, its resource id and its sound type sit at the same index, so
     * one indexOf on soundIds finds the matching clip and type.
     */
    Vector soundClips = new Vector();
    Vector soundIds = new Vector();
    Vector soundTypes = new Vector();

    private int frameLimit = 100;
    public Thread gameThread = null;
    /**
     * Target frame time in milliseconds; with the value 0 the loop's sleep falls back to its 5 ms
     * minimum.
     */
    int frameDelay = 0;
    /**
     * When set, arrow and fire keys set the ALT_ bits instead of posing as the 4, 6, 2, 8 and 5
     * number keys, so the number-key handlers below do not react to them.
     */
    public boolean altKeyMode = false;
    public byte[] resourceBytes;
    
    /**
     * Bit masks OR-ed into keyState; each number key owns one bit, and arrow/fire keys reuse the
     * 4/6/2/8/5 bits unless altKeyMode is on.
     */
    public static final int KEY_0 = 0x0001;
    public static final int KEY_1 = 0x0002;
    public static final int KEY_2 = 0x0004;
    public static final int KEY_3 = 0x0008;
    public static final int KEY_4 = 0x0010;
    public static final int KEY_5 = 0x0020;
    public static final int KEY_6 = 0x0040;
    public static final int KEY_7 = 0x0080;
    public static final int KEY_8 = 0x0100;
    public static final int KEY_9 = 0x0200;
    public static final int KEY_STAR = 0x0400;
    public static final int KEY_HASH = 0x0800;
    public static final int KEY_BIT_4096 = 0x1000;
    public static final int KEY_BIT_8192 = 0x2000;
    public static final int KEY_SOFT_LEFT = 0x4000;
    public static final int KEY_SOFT_RIGHT = 0x8000;
    public static final int KEY_BIT_65536 = 0x10000;
    public static final int KEY_BIT_131072 = 0x20000;
    public static final int KEY_BIT_262144 = 0x40000;
    public static final int KEY_BIT_524288 = 0x80000;
    public static final int KEY_BIT_1048576 = 0x100000;
    public static final int KEY_BIT_2097152 = 0x200000;
    public static final int ALT_LEFT = 0x400000;
    public static final int ALT_RIGHT = 0x800000;
    public static final int ALT_UP = 0x1000000;
    public static final int ALT_DOWN = 0x2000000;
    public static final int ALT_FIRE = 0x4000000;
    public static final int FLAG_TWO = 2;

    /**
     * Raw key codes of the left and right soft keys, read from controller properties 5000 and 5001
     * in initialize.
     */
    public int[] softKeyCodes = new int[2];
    /**
     * Bit mask of pressed keys built from the constants above; applyAction reads it every frame
     * through getKeyState.
     */
    protected long keyState;

    // intro
    Thread introThread = null;
    /**
     * Load bar position from 1 to 100 while resources load; 0 marks loading as finished, which
     * handleKeys checks before switching state.
     */
    int loadProgress = 1;
    Image introImage = null;
    public boolean firstStart = true;
    public int progressColor = 0;
    boolean loaded = false;
    boolean introLoaded = false;
    Image introStrip;

    // ------------------------------------ game -------------------------

    public static final int LEVEL_COUNT = 29;
    /**
     * Levels are counted from index 0 (FIRST_LEVEL - 1); setupLevel ends the game for any index
     * above LEVEL_COUNT, so indices 0 to 29 are playable.
     */
    public static final int FIRST_LEVEL = 1;

    GameController loader;

    boolean musicStarted = false;

    // layout values read from the controller's properties
    int arrowSize = 9;
    /**
     * Off-screen buffer size from the layout properties; 0 in either field means the screen's
     * width or height is used instead.
     */
    int bufferWidth = 0;
    int bufferHeight = 0;
    int digitSpacing = 3;
    int hudSpacing = 5;
    int levelLabelX = 0;
    int levelLabelY = 0;
    int mineLabelX = 0;
    int mineLabelY = 0;
    int timerX = 0;
    int timerY = 0;
    /**
     * Non-zero keeps every level picture loaded; 0 loads them one at a time and drops the previous
     * slot in setupLevel.
     */
    int imageCacheMode = 0;

    // game engine...
    // general variables
    int boardWidth = 10;
    /**
     * Board size in cells, replaced from boardSizes by setupLevel.
     */
    int boardHeight = 10;
    int mineCount = 10;
    int cellSize = 7;
    /**
     * Zero-based level index; the HUD shows levelIndex + 1.
     */
    int levelIndex = 0;
    /**
     * Play time in milliseconds, counted only after the first reveal and until the level is won.
     */
    long elapsedTime = 0;

    // coordinating the player's view of the minefield
    int viewWidth = 8;
    /**
     * Size in cells of the visible window, at most maxViewWidth by maxViewHeight and never larger
     * than the board.
     */
    int viewHeight = 8;
    int maxViewWidth = 10;
    int maxViewHeight = 10;
    /**
     * Pixel origin of the visible window, recomputed by setupLevel to centre it.
     */
    int boardX = 4;
    int boardY = 4;
    /**
     * Cursor position relative to the visible window; the board cell under it is (cursorX +
     * scrollX, cursorY + scrollY).
     */
    byte cursorX = 0;
    byte cursorY = 0;
    /**
     * Offset in cells of the visible window's top-left corner on the board.
     */
    byte scrollX = 0;
    byte scrollY = 0;

    /**
     * Running score; getScore reports it divided by 100.
     */
    int score = 0;

    // constant game data
    int[][] boardSizes /*width,height*/ = {{5, 8}, {6, 9}, {7, 11}, {8, 13}, {10, 14}, {15, 16},};
    /**
     * Row n serves level-picture slot n; only the first column, the image id for loadImage, is
     * read here, and slots with equal ids share one Image.
     */
    int[][] imageTable /*image id first*/ = {{81, 0, 8}, {82, 0, 13}, {83, 1, 13}, {84, 1, 16}, {85, 1, 21}, {86, 2, 16}, {87, 1, 26}, {88, 2, 30}, {89, 3, 33}, {48, 4, 55},};

    // game state
    byte[][] mineGrid = new byte[1][1];
    /**
     * mineGrid holds 9 for a mine or 0 to 8 for the number of adjacent mines; coverGrid holds an
     * odd value for covered, an even non-zero value for flagged and 0 for exposed. Both are
     * indexed [x][y] and start as 1x1 until setupLevel sizes them.
     */
    byte[][] coverGrid = new byte[1][1];
    /**
     * Tile numbers for the visible window in row-major order, filled by updateView.
     */
    byte[] viewBuffer = new byte[1];
    /**
     * One entry per board cell for boardGrid: 0 hides that piece of the level picture, the cell's
     * 1-based index shows it.
     */
    byte[] tileBuffer = new byte[1];
    Sprite arrowSprite, digitSprite, overlaySprite;
    /**
     * leftArrowX centres the top and bottom arrows horizontally, upArrowY centres the left and
     * right arrows vertically; set in setupLevel.
     */
    int leftArrowX;
    int rightArrowX, upArrowY, downArrowY;

    // state flags
    boolean backgroundDrawn = false;
    boolean inPlay = true;
    boolean levelReady = false;
    boolean boardActive = false;
    /**
     * Set after an action so a held key is not applied again on every frame; cleared only when
     * applyAction sees an empty key mask.
     */
    boolean inputLatched = true;
    /**
     * False until the first reveal; mines are placed then, so the first revealed cell is never a
     * mine.
     */
    boolean minesPlaced = false;
    boolean levelWon = false;
    /**
     * paintGame draws a game frame only when this is set; updateView and the per-second timer tick
     * set it.
     */
    boolean needsRedraw = false;
    /**
     * While an image loads, paintGame shows the loading banner instead of the board.
     */
    boolean loading = false;
    /**
     * Set by hasUnflaggedMine once any mine lies exposed; it makes blank cells near the cursor
     * draw as tile 14 in flag mode.
     */
    boolean mineExposed = false;
    /**
     * Flag mode blinks the cursor faster, shows numbers around the cursor and lets fire on an
     * exposed cell reveal its neighbours.
     */
    boolean flagMode = false;
    boolean hasMoved = false;

    /**
     * Level-picture slots; levels use slot level % 9.
     */
    Image[] levelImages = new Image[30];
    Image tileSheet;
    TileGrid viewGrid;
    TileGrid boardGrid;
    int boardOffsetX = 0;
    int boardOffsetY = 0;
    boolean cursorVisible = true;
    /**
     * Milliseconds since the cursor last toggled; blinkPeriod is 500 normally and 250 in flag
     * mode.
     */
    int blinkTimer = 0;
    int blinkPeriod = 500;

    /**
     * Off-screen image the board and arrows are composed into before being copied to the screen in
     * one call.
     */
    Image bufferImage = null;
    Graphics bufferGraphics = null;

    /**
     * Holds elapsedTime (in ms) as of the last whole-second change, so the timer is redrawn once
     * per second.
     */
    long lastTickSecond = 0;

    public void setController(GameController c) {
        controller = c;
    }

    public void paint(Graphics g) {
        paintGame(g);
    }

    public void playEffect(int id) {
        playSound(id, false);
    }

    public void playSound(int id, boolean loop) {
        playSound(id, loop, true);
    }

    /**
     * Plays a sound, loading it on first use and caching the clip; any sound already playing is
     * stopped first, so only one clip plays at a time.
     */
    public void playSound(int id, boolean loop, boolean loadNew) {
        // sounds are loaded when first used and kept loaded afterwards

        if (!controller.soundEnabled) return;

        stopAllSounds();
        
        byte[] data = null;
       
        int soundtype = 0;
        // A known id reuses its cached clip, so the resource is read only once.
        if (soundIds.indexOf(new Integer(id)) > -1) {
            soundtype = ((Integer)
                    soundTypes.elementAt(soundIds.indexOf(new Integer(id)))).intValue();
           
            try {
                Sound s = (Sound) soundClips.elementAt(soundIds.indexOf(new Integer(id)));
                
                // Play count 0 asks the Nokia Sound API to repeat without end; 1 plays once.
                s.play(loop ? 0 : 1);
            } catch (Exception e) {
            }
        } else {
            try {
                // Unknown ids are read from resources; a missing resource or a read error plays
                // nothing and caches nothing.
                data = GameController.loadResource(id);
                if(data==null) return;
            } catch (Exception e) {
                return;
            }
            // Only sound type 2 (tone) and 4 (WAV) produce a clip; any other type leaves the
            // vectors unchanged, so the id is not cached and is read again next time.
            soundtype = controller.getSoundType();

            if (soundtype == 2) {
                Sound s = new Sound(data, Sound.FORMAT_TONE);
                try {
                    soundClips.addElement(s);
                    s.play(loop ? 0 : 1);
                } catch (Exception e) {
                }
            }else if (soundtype == 4) {
                Sound s = new Sound(data, Sound.FORMAT_WAV);
                try {
                    soundClips.addElement(s);
                    s.play(loop ? 0 : 1);
                } catch (Exception e) {
                }
            }
            // The id is kept only once its clip is, so each id stays paired with its own clip.
            if (soundClips.size() > soundIds.size()) {
                soundIds.addElement(new Integer(id));
                soundTypes.addElement(new Integer(soundtype));
            }
        }
    }

    public void stopAllSounds() {
        // Stops every cached clip, including a looping one.
        for (int i = 0; i < soundClips.size(); i++) {
            Sound s = (Sound) soundClips.elementAt(i);
            s.stop();
        }
    }

    public void setSoundEnabled(boolean enable) {
    }

    public void initialize(GameController c) {
        setController(c);
        // Fetches resource 5 into resourceBytes and reads the soft key codes from properties 5000
        // and 5001.
        resourceBytes = GameController.loadResource(5);
        for (int i = 0; i < 2; i++) {
            softKeyCodes[i] = c.getIntProperty(5000 + i);
            // Properties hold the code as an unsigned 16-bit value; values above 32767 are turned
            // negative, so 65530 becomes -6.
            if (softKeyCodes[i] > 32767) softKeyCodes[i] -= 65536;
        }
    }

    public void gameLoop() {
        // Runs on the game thread; each pass measures the time since the previous pass, advances
        // the game by it, paints and then sleeps.
        long thenTime = System.currentTimeMillis();
        long nowTime;
        long timeStep = 5;
        // Clearing gameThread (stopThread) or starting a new one ends this loop on the next pass.
        while (Thread.currentThread() == gameThread && gameThread != null) {
            nowTime = System.currentTimeMillis();
            // Real elapsed milliseconds are passed to update, so timing stays correct when frames
            // run late.
            timeStep = nowTime - thenTime;
            
            thenTime = nowTime;

            update(timeStep);

            repaint();
            serviceRepaints();
            try {
                // Sleeps for whatever is left of frameDelay after this frame's work, but at least
                // 5 ms so input and painting get time.
                Thread.currentThread().sleep(Math.max(5, frameDelay - (System.currentTimeMillis() - nowTime)));
            } catch (Exception ex) {
            }
        }
    }

    public void onKeysChanged(long keys) {
    }

    public long getKeyState() {
        return keyState;
    }

    public void keyPressed(int key) {
        // Sets the key's bit in keyState, then lets handleInput act on movement and flag-mode keys
        // at once.
        int action = 0;
        
        if (key == KEY_NUM0) {
            keyState |= KEY_0;
        }else if (key == KEY_NUM1) {
            keyState |= KEY_1;
        }else if (key == KEY_NUM2) {
            keyState |= KEY_2;
        }else if (key == KEY_NUM3) {
            keyState |= KEY_3;
        }else if (key == KEY_NUM4) {
            keyState |= KEY_4;
        }else if (key == KEY_NUM5) {
            keyState |= KEY_5;
        }else if (key == KEY_NUM6) {
            keyState |= KEY_6;
        }else if (key == KEY_NUM7) {
            keyState |= KEY_7;
        }else if (key == KEY_NUM8) {
            keyState |= KEY_8;
        }else if (key == KEY_NUM9) {
            keyState |= KEY_9;
        }else if (key == KEY_POUND) {
            keyState |= KEY_HASH;
        }else if (key == Canvas.KEY_STAR) {
            keyState |= KEY_STAR;
        }else if (key == softKeyCodes[0]) {
            keyState |= KEY_SOFT_LEFT;
        }else if (key == softKeyCodes[1]) {
            keyState |= KEY_SOFT_RIGHT;
        }else {
            try {
                // getGameAction can throw for a code with no game action; action then stays 0 and
                // no bit is set.
                action = getGameAction(key);
            } catch (Exception ex) {
            }
            
            // Arrow and fire keys become the ALT_ bits in alternate mode, otherwise the 4/6/2/8/5
            // number-key bits, so the cursor logic needs only one set of checks.
            if (action == LEFT) {
                if (altKeyMode) {
                    keyState |= ALT_LEFT;
                } else {
                    keyState |= KEY_4;
                }
            } else if (action == RIGHT) {
                if (altKeyMode) {
                    keyState |= ALT_RIGHT;
                } else {
                    keyState |= KEY_6;
                }
            } else if (action == UP) {
                if (altKeyMode) {
                    keyState |= ALT_UP;
                } else {
                    keyState |= KEY_2;
                }
            } else if (action == DOWN) {
                if (altKeyMode) {
                    keyState |= ALT_DOWN;
                } else {
                    keyState |= KEY_8;
                }
            } else if (action == FIRE) {
                if (altKeyMode) {
                    keyState |= ALT_FIRE;
                } else {
                    keyState |= KEY_5;
                }
            }
        }
        
        // Nothing is dispatched when the key matched no known bit.
        if (keyState != 0) {
            handleInput(keyState);
        }

    }

    public final void keyReleased(int key) {
        // Releasing any key empties the whole mask, so applyAction sees 0 on its next frame and
        // clears inputLatched.
        keyState = 0;
        int action = 0;
        try {
            action = getGameAction(key);
        } catch (Exception ex) {
        }

        if (action == LEFT) {
            if (altKeyMode) {
                keyState &= ~ALT_LEFT;
            } else {
                keyState &= ~KEY_4;
            }
        } else if (action == RIGHT) {
            if (altKeyMode) {
                keyState &= ~ALT_RIGHT;
            } else {
                keyState &= ~KEY_6;
            }
        } else if (action == UP) {
            if (altKeyMode) {
                keyState &= ~ALT_UP;
            } else {
                keyState &= ~KEY_2;
            }
        } else if (action == DOWN) {
            if (altKeyMode) {
                keyState &= ~ALT_DOWN;
            } else {
                keyState &= ~KEY_8;
            }
        } else if (action == FIRE) {
            if (altKeyMode) {
                keyState &= ~ALT_FIRE;
            } else {
                keyState &= ~KEY_5;
            }
        }

        if (key == KEY_NUM0) {
            keyState &= ~KEY_0;
        }else if (key == KEY_NUM1) {
            keyState &= ~KEY_1;
        }else if (key == KEY_NUM2) {
            keyState &= ~KEY_2;
        }else if (key == KEY_NUM3) {
            keyState &= ~KEY_3;
        }else if (key == KEY_NUM4) {
            keyState &= ~KEY_4;
        }else if (key == KEY_NUM5) {
            keyState &= ~KEY_5;
        }else if (key == KEY_NUM6) {
            keyState &= ~KEY_6;
        }else if (key == KEY_NUM7) {
            keyState &= ~KEY_7;
        }else if (key == KEY_NUM8) {
            keyState &= ~KEY_8;
        }else if (key == KEY_NUM9) {
            keyState &= ~KEY_9;
        }else if (key == KEY_POUND) {
            keyState &= ~KEY_HASH;
        }else if (key == Canvas.KEY_STAR) {
            keyState &= ~KEY_STAR;
        }else if (key == softKeyCodes[0]) {
            keyState &= ~KEY_SOFT_LEFT;
        }else if (key == softKeyCodes[1]) {
            keyState &= ~KEY_SOFT_RIGHT;
        }

        // Hook for key changes; the version here does nothing.
        onKeysChanged(keyState);
    }

    public void attach(GameController controller) {
        initialize(controller);
    }

    public void handleKeys(long keys) {
        // In controller state 7, or when the left soft key is held, a finished load (loadProgress
        // 0) switches the controller to state 1.
        if (controller.state == 7 || (keys & KEY_SOFT_LEFT) > 0) {
            if (loadProgress == 0) {
                controller.setState(1);
            }
            // The mask is passed as a key code; keyReleased empties keyState first, so the mask is
            // cleared whatever the value.
            keyReleased((int) keys);
        }
    }

    //{--------------------- main threads -------------------------------------

    public void startThreads() {
        // The first call starts the intro thread, which shows the splash and loads resources;
        // every later call starts a fresh game thread running gameLoop.
        if (firstStart) {
            firstStart = false;
            introThread = new Thread(this);
            introThread.start();
        } else {
            introThread = null;
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public void stopThread() {
        // Nulling the thread fields makes gameLoop's identity check fail, so the running loop
        // exits after its current pass.
        gameThread = null;
        introThread = null;
    }

    public void run() {
        Thread thisThread = Thread.currentThread();
        // Both threads run this same method, told apart by comparing the current thread with the
        // stored fields.
        if (thisThread == introThread) {
            showIntro();
        } else if (thisThread == gameThread) {
            // The splash images are not needed once play starts, so they are dropped before the
            // loop begins.
            introImage = null;
            introStrip = null;
            System.gc();
            gameLoop();
        }
    }

    public void showIntro() {
        try {
            if (!introLoaded) {
                // The splash (image 0) is shown for two seconds, only on the first pass.
                introImage = controller.loadImage(0);
                if (introImage != null) {
                    repaint();
                    Thread.currentThread().sleep(2000);
                }
                introLoaded = true;
            }
        } catch (Exception ex) {
        }
        introImage = controller.loadImage(2);
        // Builds a 4-pixel strip holding the bottom rows of image 2, shown in place of the
        // progress bar when loading reaches 100.
        introStrip = Image.createImage(getWidth(), 4);
        // Drawing the image shifted up by screen height minus 4 leaves the rows that would sit at
        // the screen's bottom inside the strip.
        introStrip.getGraphics().drawImage(introImage, 0, 4 - getHeight(), Graphics.TOP | Graphics.LEFT);
        repaint();
        // Resources are loaded only once per controller, even if the intro runs again.
        if (!controller.resourcesLoaded) {
            loadResources();
            controller.resourcesLoaded = true;
        }
        System.out.println("intro komplett");
    }

    public void setLoadProgress(int p) {
        // Repaints and waits 10 ms so each progress step appears on screen while loading runs on
        // this thread.
        loadProgress = p;
        repaint();
        serviceRepaints();
        try {
            Thread.currentThread().sleep(10);
        } catch (Exception ex) {
        }
    }

    public void drawLoading(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        // The splash and progress bar appear only while the controller is in view 7.
        if (controller.view == 7) {
            if (introImage
                    != null) {
                g.setColor(0x0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(introImage, (getWidth() - introImage.getWidth()) / 2, (getHeight() - introImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                // The splash is released after it is drawn once.
                introImage = null;
            }
            if (loadProgress == 100) {

                if (introStrip != null) {
                    g.drawImage(introStrip, 0, getHeight() - 4, Graphics.TOP | Graphics.LEFT);
                }
            } else if (loadProgress > 0) {
                g.setColor(progressColor);
                // The bar width is (loadProgress - 1) percent of the screen; at 50 on a 128-pixel
                // screen it is 49 * 128 / 100 = 62 pixels.
                g.fillRect(0, getHeight() - 4, ((loadProgress - 1) * getWidth()) / 100, 4);
            }
        }
    }

    public void playSoundIfEnabled(int id) {
        if (controller.soundEnabled) {
            this.playEffect(id);
        }
    }

    // very first constructor
    public MinesweeperCanvas(GameController gameController) {
        // Reads soft keys and resource 5 through initialize, then keeps the controller as the
        // loader of images and properties.
        attach(gameController);
        loader = gameController;
    }

    public void loadResources() {
        // Layout must be read first, since the buffer size and later level geometry depend on it.
        loadLayout();

        // The off-screen buffer takes the layout size, or the screen size when the layout gives 0.
        this.bufferImage = Image.createImage(bufferWidth == 0 ? getWidth() : bufferWidth, bufferHeight == 0 ? getHeight() : bufferHeight);
        this.bufferGraphics = bufferImage.getGraphics();

        setLoadProgress(10);
        {
            Image arrowImgSource = loader.loadImage(17);
            // The arrow sheet is cut into a 2x2 grid; frames 0 to 3 are the up, right, down and
            // left arrows painted in paintGame.
            arrowSprite = new Sprite(arrowImgSource, arrowImgSource.getWidth() / 2, arrowImgSource.getHeight() / 2);

            setLoadProgress(20);
            Image digitImgSource = loader.loadImage(19);
            // The digit sheet is one row of 13 frames: 0 to 9 digits, 10 minus, 11 colon, 12
            // blank.
            digitSprite = new Sprite(digitImgSource, digitImgSource.getWidth() / 13, digitImgSource.getHeight());

            setLoadProgress(35);
            backgroundImage = loader.loadImage(20);
        }

        setLoadProgress(50);
        tileSheet = loader.loadImage(16);
        {
            // The tile sheet is cut into square frames half its height.
            overlaySprite = new Sprite(tileSheet, tileSheet.getHeight() / 2, tileSheet.getHeight() / 2);
        }

        setLoadProgress(75);
/*
         by default, load the first image
         */
        loadLevelImage(0);

        /*
         load all images if the game is setup to do so
         */
        if (imageCacheMode != 0) {
            // Levels use the nine slots 0-8 (level mod 9), so slots 1-8 are loaded here.
            for (int i = 1; i < 9; i++) {
                // Progress runs from 10 + 80/8, which is 20, up to 90.
                setLoadProgress(10 + (80 * i) / 8);
                loadLevelImage(i);
            }
        }

        // The first level is prepared here so the board exists before the first game frame is
        // painted.
        setupLevel(0);

        setLoadProgress(100);
        // The jump to 100 shows the finished strip; 0 then marks loading done for handleKeys.
        setLoadProgress(0);
    }

    public void restartLevel() {
        // Restarting the first level clears the score; any other level costs 5 percent of it, so
        // 2000 becomes 2000 - 100 = 1900.
        mineExposed = false;
        blinkPeriod = 500;
        if (levelIndex == FIRST_LEVEL - 1) {
            score = 0;
        } else {
            score -= score / 20;
        }
        setupLevel(levelIndex);
    }

    public void resume() {
        // Starts a new game thread and forces the background to be drawn again on the next frame.
        startThreads();
        backgroundDrawn = false;
        if (musicStarted) {
            // If music had already started, it is restarted in a loop and the view redrawn at
            // once.
            playSound(161, true);
            updateView();
            repaint();
            serviceRepaints();
        }
    }

    public void pause() {
        stopThread();
    }

    public void update(long elapsedMillis) {
        // The clock runs only between the first reveal and a win.
        if (!levelWon && minesPlaced) {
            elapsedTime += elapsedMillis;

            // Capped at 5999 seconds, which drawNumber shows as 99:59 and which still fits its
            // five characters.
            if (elapsedTime > 5999000) {
                elapsedTime = 5999000;
            }

            // Comparing whole seconds makes the timer redraw once per second, not every frame.
            if (elapsedTime / 1000 != lastTickSecond / 1000) {
                lastTickSecond = elapsedTime;
                needsRedraw = true;
            }
        }

        blinkTimer += elapsedMillis;

        // Each time blinkTimer passes blinkPeriod the cursor toggles and the remainder is kept; at
        // period 500 a timer of 530 toggles and leaves 30.
        if (blinkTimer / blinkPeriod > 0) {
            cursorVisible = !cursorVisible;
            blinkTimer %= blinkPeriod;
            updateView();
        }

        // Fire and flag actions are taken from the held keys once per frame, with inputLatched
        // keeping one press from acting twice.
        applyAction(getKeyState());
    }

    public synchronized void paintGame(Graphics g) {
        // Outside view 2 only the loading screen is drawn, and the buffer is blanked so no stale
        // board shows when play starts.
        if (controller.view != 2) {
            drawLoading(g);

            if (bufferGraphics != null) {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
            }
            return;
        }

        if (bufferGraphics == null) {
            return;
        }

        // Background music starts on the first game frame; setupLevel resets musicStarted so it
        // restarts with each level.
        if (!musicStarted) {
            playSound(161, true);
            musicStarted = true;
        }

        // While a level picture loads, a banner is drawn twice, one pixel apart, in two colours
        // for a shadow effect.
        if (loading) {
            final String LOADING = "...loading...";

            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            int height = f.getHeight() + 7;
            int width = f.stringWidth(LOADING);

            g.setColor(0, 0, 255);
            g.fillRect(0, (getHeight() - height) / 2, getWidth(), height);

            g.setFont(f);

            g.setColor(128, 96, 32);
            g.drawString(LOADING, getWidth() / 2, getHeight() / 2 + 4, Graphics.BASELINE | Graphics.HCENTER);

            g.setColor(255, 255, 0);
            g.drawString(LOADING, getWidth() / 2 - 1, getHeight() / 2 - 1 + 4, Graphics.BASELINE | Graphics.HCENTER);

            return;
        }

        if (!musicStarted) {
            return;
        }

        // Frames are skipped until something changed, so an idle board is not redrawn.
        if (!needsRedraw) {
            return;
        }

        // An exposed mine turns the buffer red and covers the board picture with a plain light
        // fill.
        boolean forcedDraw = hasUnflaggedMine();

        // The black screen, background image and level number are drawn once per level; later
        // frames only redraw the buffer and counters.
        if (!backgroundDrawn) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());

            // The background is placed at the buffer's bottom-right corner, beside the area the
            // buffer covers.
            g.drawImage(backgroundImage, bufferWidth, bufferHeight, Graphics.TOP | Graphics.LEFT);

            drawNumber(g, levelLabelX, levelLabelY, levelIndex + 1, false, 2);

            backgroundDrawn = true;
        }

        if (forcedDraw) {
            bufferGraphics.setColor(0xff, 0x20, 0x20);
        } else {
            bufferGraphics.setColor(0, 0, 0);
        }
        bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());

        if (!levelWon) {
            // The four arrow areas are filled with the background colour so arrows that no longer
            // apply vanish.
            bufferGraphics.fillRect(leftArrowX, boardY - arrowSize, arrowSize, arrowSize);
            bufferGraphics.fillRect(rightArrowX, upArrowY, arrowSize, arrowSize);
            bufferGraphics.fillRect(leftArrowX, downArrowY, arrowSize, arrowSize);
            bufferGraphics.fillRect(boardX - arrowSize, upArrowY, arrowSize, arrowSize);
        }

        if (forcedDraw) {
            bufferGraphics.setColor(0xff, 0xff, 0xc0);
            bufferGraphics.fillRect(boardOffsetX, boardOffsetY, levelImages[levelIndex % 9].getWidth(), levelImages[levelIndex % 9].getHeight());
        } else {
            // The revealed pieces of the level picture are drawn first, and the cell grid goes on
            // top of them.
            boardGrid.paint(bufferGraphics, boardOffsetX, boardOffsetY);
        }

        if (!levelWon) {
            viewGrid.paint(bufferGraphics, boardX, boardY);

            // Each arrow appears only when more board lies beyond the window in that direction.
            if (scrollY > 0) {
                arrowSprite.setFrame(0);
                arrowSprite.paint(bufferGraphics, leftArrowX, boardY - arrowSize);
            }

            if (scrollX < boardWidth - viewWidth) {
                arrowSprite.setFrame(1);
                arrowSprite.paint(bufferGraphics, rightArrowX, upArrowY);
            }

            if (scrollY < boardHeight - viewHeight) {
                arrowSprite.setFrame(2);
                arrowSprite.paint(bufferGraphics, leftArrowX, downArrowY);
            }

            if (scrollX > 0) {
                arrowSprite.setFrame(3);
                arrowSprite.paint(bufferGraphics, boardX - arrowSize, upArrowY);
            }
        }

        if (controller.view == 2) {
            g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Counters are drawn straight to the screen after the buffer: three characters for mines
        // left and five for the m:ss timer.
        drawNumber(g, mineLabelX, mineLabelY, countRemainingMines(), false, 3);
        drawNumber(g, timerX, timerY, elapsedTime / 1000, true, 5);

        needsRedraw = false;
    }

    public void handleInput(long keys) {
        handleKeys(keys);

        // Movement and flag-mode keys act at once on key press, but not while inputLatched is set.
        if (!inputLatched && keys > 0) {
            // diagonal keys are turned into two combined moves
            if ((keys & KEY_1) != 0) {
                // A diagonal key becomes the two matching straight moves; key 1 at board cell (3,
                // 0) does nothing, since the move up is blocked.
                if (cursorX + scrollX != 0 && cursorY + scrollY != 0) {
                    handleInput(KEY_2 | KEY_4);
                }
                return;
            }

            if ((keys & KEY_3) != 0) {
                if (cursorX + scrollX != boardWidth - 1 && cursorY + scrollY != 0) {
                    handleInput(KEY_6 | KEY_2);
                }
                return;
            }

            if ((keys & KEY_7) != 0) {
                if (cursorX + scrollX != 0 && cursorY + scrollY != boardHeight - 1) {
                    handleInput(KEY_4 | KEY_8);
                }
                return;
            }

            if ((keys & KEY_9) != 0) {
                if (cursorX + scrollX != boardWidth - 1 && cursorY + scrollY != boardHeight - 1) {
                    handleInput(KEY_6 | KEY_8);
                }
                return;
            }

            // The cursor moves inside the window while there is room; at the window's edge, or
            // when play has ended, the window scrolls instead, up to boardWidth - viewWidth.
            if ((keys & KEY_6) != 0) {
                hasMoved = true;
                if (cursorX < viewWidth - 1 && inPlay) {
                    cursorX++;
                    updateView();
                } else if (scrollX < boardWidth - viewWidth) {
                    scrollX++;
                    updateView();
                }
                // Any move shows the cursor and restarts its blink, so it is visible right after
                // moving.
                cursorVisible = true;
                blinkTimer = 0;
                updateView();
            }

            if ((keys & KEY_4) != 0) {
                hasMoved = true;
                if (cursorX > 0 && inPlay) {
                    cursorX--;
                    updateView();
                } else if (scrollX > 0) {
                    scrollX--;
                    updateView();
                }
                cursorVisible = true;
                blinkTimer = 0;
                updateView();
            }

            if ((keys & KEY_8) != 0) {
                hasMoved = true;
                if (cursorY < viewHeight - 1 && inPlay) {
                    cursorY++;
                    updateView();
                } else if (scrollY < boardHeight - viewHeight) {
                    scrollY++;
                    updateView();
                }
                cursorVisible = true;
                blinkTimer = 0;
                updateView();
            }

            if ((keys & KEY_2) != 0) {
                hasMoved = true;
                if (cursorY > 0 && inPlay) {
                    cursorY--;
                    updateView();
                } else if (scrollY > 0) {
                    scrollY--;
                    updateView();
                }
                cursorVisible = true;
                blinkTimer = 0;
                updateView();
            }

            // Key 0 toggles flag mode, blinking the cursor twice as fast while it is on.
            if ((keys & KEY_0) != 0) {
                if (!flagMode) {
                    flagMode = true;
                    blinkPeriod = 250;
                    cursorVisible = true;
                    blinkTimer = 0;
                    updateView();

                } else {
                    flagMode = false;
                    blinkPeriod = 500;
                    cursorVisible = true;
                    blinkTimer = 0;
                    updateView();
                }
            }
        }
    }

    private void floodReveal(int x, int y) {
        // Reveals a covered cell and, if it has no adjacent mines, spreads to all eight
        // neighbours; cells off the board are ignored.
        if (x < 0 || x >= boardWidth || y < 0 || y >= boardHeight) {
            return;
        }
        // Only odd (covered) cells are revealed; exposed and flagged cells stop the spread, which
        // also keeps the recursion from revisiting cells.
        if (coverGrid[x][y] % 2 != 1) {
            return;
        }
        coverGrid[x][y] = 0;
        // Marks the cell's piece of the level picture shown; on a 5-wide board cell (2, 1) gets 2
        // + 5 + 1 = 8.
        tileBuffer[x + y * boardWidth] = (byte) (x + y * boardWidth + 1);

        // A numbered cell or a mine is revealed but does not spread.
        if (mineGrid[x][y] != 0) {
            return;
        }
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                if (i == 0 && j == 0) {
                    continue;
                }

                floodReveal(x + i, y + j);
            }
        }
    }

    /**
     * Mines left to find: the real number of mines minus the flags set; before mines are placed,
     * mineCount stands in for the total. A negative result means more flags than mines.
     */
    private int countRemainingMines() {
        int count = 0;
        if (!minesPlaced) {
            count = mineCount;
        }
        for (int i = 0; i < boardWidth; i++) {
            for (int j = 0; j < boardHeight; j++) {
                if (mineGrid[i][j] == 9) {
                    ++count;
                }
                if (coverGrid[ i ][ j ] != 0 && coverGrid[ i ][ j ] % 2 == 0) {
                    --count;
                }
            }
        }
        return count;
    }

    /**
     * Builds a fresh board for the given level index: picks its size and mine density, loads its
     * picture, sizes the window and resets all play state.
     */
    private void setupLevel(int level) {
        flagMode = false;
        levelReady = false;
        boardActive = false;

        if (level > LEVEL_COUNT) {
            playSoundIfEnabled(163);
            loader.endGame();
            return;
        }

        // set up look-up variables
        if (true) {
            // Mine density grows 3 points per level from 8 percent; level 7 gives 29 percent.
            int minePercentage = 8 + 3 * level;
            int imageSlot = level % 9;
            // Board size steps every two levels through boardSizes, wrapping after six; level 7
            // gives index 3, an 8 by 13 board.
            int boardIndex = ((level / 2) % boardSizes.length);

            switch (level) {
                case 21:
                case 23:
                    boardIndex = 3;
                    break;
                case 10:
                case 11:
                case 22:
                    boardIndex = 4;
                    break;
            }

            // The level picture is loaded if its slot is still empty.
            if (levelImages[imageSlot] == null) {
                loadLevelImage(imageSlot);
            }

            /*
             drop the previous slot's image unless all images are cached
             */
            if (imageCacheMode == 0) {
                // Without full caching the previous slot is freed; slot 0 frees slot 8.
                levelImages[(imageSlot + 9 - 1) % 9] = null;
            }

            int lBoardWidth = boardSizes[boardIndex][0];
            int lBoardHeight = boardSizes[boardIndex][1];

            // A zeroed buffer hides the whole level picture until cells are revealed.
            this.tileBuffer = new byte[lBoardWidth * lBoardHeight];
            for (int i = 0; i < tileBuffer.length; i++) {
                tileBuffer[i] = 0;
            }
            // Picture tiles are the picture's size divided by the board's size, so each board cell
            // uncovers one piece.
            boardGrid = new TileGrid(lBoardWidth, lBoardHeight, levelImages[imageSlot], levelImages[imageSlot].getWidth() / lBoardWidth, levelImages[imageSlot].getHeight() / lBoardHeight, tileBuffer, getWidth(), getHeight());

            // The picture is centred in the buffer, or on the screen when the buffer size is 0.
            boardOffsetX = ((bufferWidth == 0 ? getWidth() : bufferWidth) - levelImages[imageSlot].getWidth()) / 2;
            boardOffsetY = ((bufferHeight == 0 ? getHeight() : bufferHeight) - levelImages[imageSlot].getHeight()) / 2;

            boardWidth = lBoardWidth;
            boardHeight = lBoardHeight;
            scrollX = 0;
            cursorX = 0;
            scrollY = 0;
            cursorY = 0;

            // determine the minimum and maximum number of mines
            mineCount = boardWidth * boardHeight * minePercentage / 100;
            // For level 7 on 8 by 13 this gives 104 * 29 / 100 = 30 mines; at least one mine is
            // always set.
            if (mineCount < 1) {
                mineCount = 1;
            }
            if (mineCount > boardWidth * boardHeight) {
                mineCount = boardWidth * boardHeight - 2;
            }

            // now determine the view width and height
            if (maxViewWidth > boardWidth) {
                // The window is the smaller of the board and the configured maximum, in each
                // direction.
                viewWidth = boardWidth;
            } else {
                viewWidth = maxViewWidth;
            }

            if (maxViewHeight > boardHeight) {
                viewHeight = boardHeight;
            } else {
                viewHeight = maxViewHeight;
            }

            // make sure our buffer is the right size
            viewBuffer = new byte[ viewWidth * viewHeight ];
            // A new buffer and grid are made since the window size may change between levels.
            viewGrid = new TileGrid(viewWidth, viewHeight, tileSheet, cellSize, cellSize, viewBuffer, getWidth(), getHeight());

            if (bufferWidth != 0) {
                // The window is centred in the buffer area horizontally and on the screen
                // vertically when a buffer width is set.
                boardX = (bufferWidth - viewWidth * cellSize) / 2;
                boardY = (getHeight() - viewHeight * cellSize) / 2;
            } else {
                boardX = (getWidth() - viewWidth * cellSize) / 2;
                boardY = ((bufferHeight == 0 ? getHeight() : bufferHeight) - viewHeight * cellSize) / 2;
            }

            // Top and bottom arrows are centred over the window's width, side arrows over its
            // height, and they sit just outside its edges.
            leftArrowX = boardX + (viewWidth * cellSize - arrowSprite.getFrameWidth()) / 2;
            rightArrowX = boardX + viewWidth * cellSize;
            upArrowY = boardY + (viewHeight * cellSize - arrowSprite.getFrameHeight()) / 2;
            downArrowY = boardY + viewHeight * cellSize;

            mineGrid = new byte[ boardWidth ][ boardHeight ];
            coverGrid = new byte[ boardWidth ][ boardHeight ];

            for (int i = 0; i < boardWidth; ++i) {
                for (int j = 0; j < boardHeight; ++j) {
                    mineGrid[ i ][ j ] = 0;
                    // Each cell starts covered with an odd value, so floodReveal and the flag
                    // toggle treat it as covered.
                    coverGrid[ i ][ j ] = (byte) (1 + 2 * GameController.random(1));
                    // odd = covered, even = flagged, 0 = exposed
                }
            }

            minesPlaced = false;
            inPlay = true;
            boardActive = true;
            levelReady = true;
            levelWon = false;
            backgroundDrawn = false;
            // Cleared so the next game frame restarts the music.
            musicStarted = false;

            updateView();

            elapsedTime = 0;
        }
    }

    /**
     * Clears the mine grid and places mineCount mines at random, keeping the first revealed cell
     * free of mines.
     */
    private void placeMines(int startX, int startY) {
        mineGrid = new byte[ boardWidth ][ boardHeight ];
        for (int i = 0; i < boardWidth; ++i) {
            for (int j = 0; j < boardHeight; ++j) {
                mineGrid[ i ][ j ] = 0;
            }
        }

        // make sure the first place that the player clicks
        // is guaranteed to have a bland cell
        {
            // Giving the start cell a value of 10 or more makes placeMine treat it as occupied,
            // while incrementNeighbor still counts mines next to it.
            mineGrid[ startX ][ startY ] = 10;
        }

        for (int i = 0; i < mineCount; ++i) {
            placeMine(GameController.random(boardWidth),
                    GameController.random(boardHeight));
        }

        // Removing the 10 leaves the neighbour count; two adjacent mines raise 10 to 12, which
        // becomes 2.
        mineGrid[ startX ][ startY ] -= 10;

        minesPlaced = true;
    }

    /**
     * Puts a mine at the given cell, or elsewhere if that cell is already a mine or the reserved
     * start cell, and raises the counts around it.
     */
    private void placeMine(int startX, int startY) {
        int x = startX, y = startY;

        // if there is other mine, choose a free one
        if (mineGrid[ x ][ y ] >= 9) {
            // Searches, wrapping around from the chosen cell, for one holding less than 9.
            x = startX;
            y = startY;
            for (int i = 0; i < boardWidth; ++i) {
                for (int j = 0; j < boardHeight; ++j) {
                    int dx = (x + i) % boardWidth;
                    int dy = (y + j) % boardHeight;
                    if (mineGrid[ dx ][ dy ] < 9) {
                        x = dx;
                        y = dy;
                        break;
                    }
                }
            }

            // game is full!
            // we'll just forget placing a bomb
            if (mineGrid[ x ][ y ] >= 9) {
                // When the search ends on a taken cell no mine is placed, so the board can hold
                // fewer than mineCount mines.
                return;
            }
        }

        // The mine's own cell is part of the 3x3 loop, but incrementNeighbor skips cells holding
        // 9, so it stays 9.
        mineGrid[ x ][ y ] = 9;

        for (int dx = -1; dx <= 1; ++dx) {
            for (int dy = -1; dy <= 1; ++dy) {
                incrementNeighbor(x + dx, y + dy);
            }
        }
    }

    /**
     * Adds one to a cell's mine count; off-board cells and mines are left alone.
     */
    private void incrementNeighbor(int x, int y) {
        if (x < 0 || y < 0 || x >= boardWidth || y >= boardHeight) {
            return;
        }
        if (mineGrid[ x ][ y ] == 9) {
            return;
        }
        ++mineGrid[ x ][ y ];
    }

    /**
     * Won when the cells still covered or flagged are exactly the mines; on 40 cells with 3 mines
     * that is when 3 cells remain unrevealed. Any exposed mine means no win.
     */
    private boolean checkWin() {
        int coveredCount = 0;
        int mineTotal = 0;

        for (int i = 0; i < boardWidth; ++i) {
            for (int j = 0; j < boardHeight; ++j) {
                if (coverGrid[ i ][ j ] != 0) {
                    coveredCount++;
                }
                if (mineGrid[ i ][ j ] == 9) {
                    mineTotal++;
                }

                if (coverGrid[ i ][ j ] == 0 && mineGrid[ i ][ j ] == 9) {
                    return false;// player has exposed a mine -- game over
                }
            }
        }

        if (mineTotal == coveredCount) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * At a win every mine is flagged and every other cell exposed.
     */
    private void flagAllMines() {
        for (int i = 0; i < boardWidth; ++i) {
            for (int j = 0; j < boardHeight; ++j) {
                if (mineGrid[ i ][ j ] == 9) {
                    coverGrid[ i ][ j ] = 2;
                } else {
                    coverGrid[ i ][ j ] = 0;
                }
            }
        }
    }

    /**
     * Reports whether any mine lies exposed, and records that in mineExposed.
     */
    private boolean hasUnflaggedMine() {
        for (int i = 0; i < boardWidth; ++i) {
            for (int j = 0; j < boardHeight; ++j) {
                if (mineGrid[ i ][ j ] == 9 && coverGrid[ i ][ j ] == 0) {
                    mineExposed = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True for the eight cells around the cursor, in window coordinates; the cursor cell itself is
     * excluded.
     */
    private boolean isAdjacentToCursor(int x, int y) {
        int xdist, ydist;
        xdist = Math.abs(x - cursorX);
        ydist = Math.abs(y - cursorY);

        if (xdist > 1 || ydist > 1) {
            return false;
        } else if (xdist == 0 && ydist == 0) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Turns the visible part of the board into tile numbers, copies them to viewGrid and asks for
     * a redraw.
     */
    private synchronized void updateView() {
        byte cellNumber;

        // Skips the rebuild while the view buffer does not match the window size, as during
        // setupLevel.
        if (viewBuffer.length != viewWidth * viewHeight) {
            return;
        }

        byte bufferIndex = 0;
        for (int j = 0; j < viewHeight; ++j) {
            for (int i = 0; i < viewWidth; ++i) {
                int status;

                // The visible cursor cell adds 13 to its tile number, selecting the highlighted
                // tile variant.
                if (i == cursorX && j == cursorY && inPlay && cursorVisible) {
                    status = 13; // tile offset for the highlighted cursor cell
                } else {
                    status = 0;
                }

                // In flag mode the cursor's neighbours use a separate tile range: numbered exposed
                // cells add 14, blank exposed cells use 14 or 1, covered or flagged cells add 24.
                if (flagMode && isAdjacentToCursor(i, j)) {
                    if (coverGrid[ i + scrollX ][ j + scrollY ] == 0) {
                        if (mineGrid[ i + scrollX ][ j + scrollY ] != 0) {
                            cellNumber = (byte) (mineGrid[ i + scrollX ][ j + scrollY ] + 14);
                        } else if (mineExposed) {
                            cellNumber = 14;
                        } else {
                            cellNumber = 1;
                        }
                    } else {
                        cellNumber = (byte) (coverGrid[ i + scrollX ][ j + scrollY ] + 24);
                    }
                } else {
                    // Other cells: covered or flagged values add 11 and exposed counts add 1, plus
                    // 13 under the cursor; an exposed 3 shows tile 4, or 17 under the cursor.
                    if (coverGrid[ i + scrollX ][ j + scrollY ] != 0) {
                        cellNumber = (byte) (coverGrid[ i + scrollX ][ j + scrollY ] + status + 11);
                    } else {
                        cellNumber = (byte) (mineGrid[ i + scrollX ][ j + scrollY ] + status + 1);
                    }
                }

                viewBuffer[ bufferIndex++ ] = cellNumber;
            }
        }

        copyToGrid(viewGrid, viewBuffer);
        needsRedraw = true;
    }

    /**
     * Takes the flag and fire actions from the current key mask; runs once per frame from update.
     */
    private void applyAction(long action) {
        if (!inputLatched && action > 0) {

            // Star swaps a covered cell with a flagged one: 1 becomes 2, 2 back to 1; exposed
            // cells are ignored.
            if ((action & KEY_STAR) != 0) {
                if (coverGrid[ cursorX + scrollX ][ cursorY + scrollY ] != 0) {
                    if (coverGrid[ cursorX + scrollX ][ cursorY + scrollY ] % 2 == 1) {
                        coverGrid[ cursorX + scrollX ][ cursorY + scrollY ]++;
                    } else {
                        coverGrid[ cursorX + scrollX ][ cursorY + scrollY ]--;
                    }

                    inputLatched = true;
                    updateView();
                }
            }

            if ((action & KEY_5) != 0) {
                int x = cursorX + scrollX;
                int y = cursorY + scrollY;
                // In flag mode, fire on an exposed number whose count matches the adjacent flags
                // reveals all its unflagged neighbours.
                if ((flagMode && coverGrid[ x ][ y ] == 0)) {
                    if (mineGrid[ x ][ y ]
                            == countAdjacentFlags(x, y)) {
                        for (int i = -1; i <= 1; ++i) {
                            for (int j = -1; j <= 1; ++j) {
                                floodReveal(x + i, y + j);
                            }
                        }
                    }
                } else if (levelWon) {
                    // After a win, fire moves to the next level.
                    levelIndex++;
                    setupLevel(levelIndex);
                    inputLatched = true;
                    return;
                } else {
                    // Mines are placed on the first reveal, around the chosen cell.
                    if (!minesPlaced) {
                        placeMines(x, y);
                    }

                    // Only covered cells are revealed; fire on a flagged cell does nothing.
                    if (coverGrid[ x ][ y ] % 2 == 1) {
                        levelReady = true;
                        {
                            floodReveal(x, y);
                        }
                        // Shows the picture pieces that floodReveal marked.
                        copyToGrid(boardGrid, tileBuffer);

                        inputLatched = true;
                        cursorVisible = true;
                        blinkTimer = 0;
                        updateView();
                    }
                }

                if (checkWin()) {
                    // The time bonus is added once per win; see computeTimeBonus.
                    score += computeTimeBonus(elapsedTime / 1000);
                    flagMode = false;
                    blinkPeriod = 500;
                    inPlay = false;
                    playSoundIfEnabled(162);
                    flagAllMines();
                    // Sleeps the game thread for a second so the flagged board is seen before the
                    // full picture.
                    pauseFor(1000);
                    boardActive = false;
                    // Every tile index is set so the whole level picture shows.
                    for (int i = 0; i < tileBuffer.length; i++) {
                        tileBuffer[i] = (byte) (i + 1);
                    }
                    copyToGrid(boardGrid, tileBuffer);
                    levelWon = true;

                    updateView();
                }

                // An exposed mine ends the game: the picture is hidden and every cell except
                // flagged mines is exposed.
                if (hasUnflaggedMine()) {

                    for (int i = 0; i < tileBuffer.length; i++) {
                        tileBuffer[i] = 0;
                    }
                    copyToGrid(boardGrid, tileBuffer);
                    if (mineGrid[ x ][ y ] == 9) {
                        flagMode = false;
                    }
                    clearCoverExceptFlags();
                    cursorVisible = true;
                    updateView();
                    playSoundIfEnabled(163);
                    // Pauses the game thread for 3.5 seconds so the revealed board is seen before
                    // the game ends.
                    pauseFor(3500);
                    inPlay = false;
                    loader.endGame();
                } else {
                    updateView();
                    inputLatched = true;
                }
            }
        }

        // An empty key mask means all keys are up, so the next press may act again.
        if (action == 0) {
            inputLatched = false;
        }
    }

    private void loadLayout() {
        // Reads window limits and origin from properties 5010 to 5013 and sizes and HUD positions
        // from 5100 to 5112.
        maxViewWidth = loader.getIntProperty(5010);
        maxViewHeight = loader.getIntProperty(5011);
        boardX = loader.getIntProperty(5012);
        boardY = loader.getIntProperty(5013);

        cellSize = loader.getIntProperty(5100);
        arrowSize = loader.getIntProperty(5101);
        digitSpacing = loader.getIntProperty(5102);
        hudSpacing = loader.getIntProperty(5103);
        bufferWidth = loader.getIntProperty(5104);
        bufferHeight = loader.getIntProperty(5105);
        levelLabelX = loader.getIntProperty(5106);
        levelLabelY = loader.getIntProperty(5107);
        mineLabelX = loader.getIntProperty(5108);
        mineLabelY = loader.getIntProperty(5109);
        timerX = loader.getIntProperty(5110);
        timerY = loader.getIntProperty(5111);
        imageCacheMode = loader.getIntProperty(5112);
    }

    /**
     * Redraws and then blocks the calling thread, which is the game thread when called from
     * applyAction, so no updates run meanwhile; returns true if interrupted.
     */
    private boolean pauseFor(int milliseconds) {
        updateView();
        repaint();
        try {
            Thread.sleep(milliseconds);
            return false;
        } catch (InterruptedException e) {
            return true;
        }
    }

    Image backgroundImage;

    /**
     * Draws a number with the digit sprite, right-aligned in predigits characters; time mode
     * treats the number as seconds.
     */
    private synchronized void drawNumber(Graphics g, int x, int y, long number, boolean time, int predigits) {

        int digitPlacer = digitSpacing + 1;

        String numberString = "";
        if (time) {
            // Time is shown as minutes, colon and two-digit seconds; 125 becomes 2:05.
            numberString = Long.toString(number / 60) + ":";
            if ((number % 60) < 10) {
                numberString += "0";
            }
            numberString += Long.toString(number % 60);
        } else {
            numberString = Long.toString(number);
        }

        // Below -99 the number would not fit three characters, so dashes are shown.
        if (number < -99) {
            numberString = "---";
        }

        // insert spaces in front of the number so it becomes the correct length
        for (int i = numberString.length(); i
                < predigits; ++i) {
            // Left padding with blanks right-aligns the text; -5 in three characters becomes "
            // -5".
            numberString = " " + numberString;
        }

        for (int i = 0; i
                < predigits; ++i) {
            // Characters map to the 13 digit-sheet frames; any other character keeps the previous
            // frame.
            switch (numberString.charAt(i)) {
                case ' ':
                    digitSprite.setFrame(12);
                    break;
                case '-':
                    digitSprite.setFrame(10);
                    break;
                case ':':
                    digitSprite.setFrame(11);
                    break;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    digitSprite.setFrame(
                            numberString.charAt(i) - '0');
                    break;
                default:
            }
            // Characters are spaced digitSpacing + 1 pixels apart.
            digitSprite.paint(g, x + i * digitPlacer, y);
        }
    }

    public int getScore() {
        // Past the last level the index goes back to the first level before the score is reported.
        if (levelIndex > LEVEL_COUNT) {
            levelIndex = FIRST_LEVEL - 1;
        }
        return score / 100;
    }

    /**
     * Copies a row-major buffer into the grid cell by cell; the buffer must hold at least rows
     * times columns entries.
     */
    private synchronized void copyToGrid(TileGrid grid, byte[] buffer) {
        int bufferIndex = 0;
        for (int j = 0; j < grid.getRows(); ++j) {
            for (int i = 0; i < grid.getColumns(); ++i) {
                grid.setTile(i, j, buffer[ bufferIndex++]);
            }
        }
    }

    private void loadLevelImage(int ixLevelImage) {
        // A slot whose image id matches an earlier loaded slot shares that Image instead of
        // loading again.
        for (int i = ixLevelImage - 1; i
                >= 0; i--) {
            if (imageTable[ixLevelImage][0] == imageTable[i][0] && levelImages[i] != null) {
                levelImages[ixLevelImage] = levelImages[i];
                return;
            }
        }

        // Input is blocked and the loading banner shown while the image loads.
        inputLatched = true;
        loading = true;

        /*
         if we're running, pause while we load
         */
        if (musicStarted) {
            // During play the banner is shown at once and the timer restarts from 0.
            repaint();
            serviceRepaints();
            elapsedTime = 0;
        }
        /*
         do the actual load
         */
        levelImages[ixLevelImage] = loader.loadImage(imageTable[ixLevelImage][0]);

        loading = false;
        inputLatched = false;
    }

    /**
     * On a loss every cell is exposed except flagged mines, which stay flagged.
     */
    private void clearCoverExceptFlags() {
        for (int i = 0; i < boardWidth; i++) {
            for (int j = 0; j < boardHeight; j++) {
                if (mineGrid[i][j] == 9 && (coverGrid[i][j] % 2) == 0) {
                    continue;
                }
                coverGrid[i][j] = 0;
            }
        }
    }

    /**
     * Counts flagged cells among the eight neighbours of (x, y).
     */
    private int countAdjacentFlags(int x, int y) {

        int n = 0;
        for (int j = 1; j > -2; j--) {
            for (int i = 1; i > -2; i--) {
                // Neighbours off the board throw and are skipped by the catch.
                try {
                    if (i == 0 && j == 0) {
                        continue;
                    }
                    if (coverGrid[x + i][y + j] != 0 && (coverGrid[x + i][y + j] % 2) == 0) {
                        n++;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                }
            }
        }
        return n;
    }

    /**
     * Starts at 1000 per level number and, for each full 10 seconds, takes away 1/i with i rising
     * from 10; level 1 in 25 seconds gives 1000 - 100 = 900, then 900 - 81 = 819.
     */
    private long computeTimeBonus(long time) {

        int i = 10;
        long bonus = (levelIndex + 1) * 1000;
        long tm = time / 10;
        for (; tm-- > 0; i++) {
            bonus -= bonus / i;
        }
        return bonus;
    }
}
