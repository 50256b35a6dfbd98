/*
 * Runs a full-screen game canvas whose own thread drives a 50 ms frame loop. Each pass advances
 * the current screen, requests a repaint and sleeps off the rest of the frame. The static
 * screenState selects what run, paint and the pointer and release callbacks do. After startup,
 * setScreen is the one place that changes it, loading that screen's images and buttons on first
 * use before the switch. Key presses only record a normalized code in pressedKey, which handleKey
 * consumes once per frame, while pointer callbacks act at once through the buttons' hitTest and
 * handleClick. During a match, updating, drawing and keys go to a MatchScene, and the sound and
 * vibration choices live in the midlet's settings array.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as the thread's Runnable, so run is the game loop, while paint and the input callbacks
 * arrive from the platform's event handling.
 */
public final class MainCanvas extends Canvas implements Runnable {

    /**
     * run keeps looping only while the running thread is the one referenced here, so pointing this
     * field at another thread or null ends the loop.
     */
    private Thread gameThread;
    /**
     * Milliseconds the last frame's work took. run sleeps for 50 minus this, so a 20 ms frame
     * sleeps 30 ms and a frame of 50 ms or more does not sleep at all.
     */
    private static long frameTime = 0;

    /**
     * Stamped at the start of every frame, before any screen work, and also used as the base for
     * frameTime.
     */
    public static long currentTime = 0;

    private CartoonFootBallMidlet midlet;

    /**
     * Focused main-menu row, 0 to 4, top to bottom: new game, options, help, about, exit.
     */
    private static byte menuIndex = 0;
    /**
     * Focused options row: 0 is sound and 1 is vibration, the only values the shown code assigns.
     */
    private static byte optionIndex = 0;
    /**
     * menuIndex plus one, so rows 1 to 3 give 2, 3 and 4, which are the screenState codes of
     * options, help and about.
     */
    private static byte selectedIndex = 0;

    /**
     * Mirrors settings[0] > 0. It is refreshed on every setScreen and flipped together with the
     * setting on each toggle.
     */
    private boolean soundOn;

    /**
     * Mirrors settings[1] > 0 and is kept in step the same way as soundOn.
     */
    private boolean vibrationOn;

    private Button newGameItem;
    private Button optionsItem;
    private Button helpItem;
    private Button aboutItem;
    private Button exitItem;
    private Button soundOnItem;
    private Button soundOffItem;
    private Button vibrationOnItem;
    private Button vibrationOffItem;
    private Button backItem;

    // 0 splash, 2 options, 3 help, 4 about, 6 main menu, 7 game running
    public static byte screenState = 0;

    /**
     * Incremented once per frame by run. The splash reads it for timing and it is reset to 0 when
     * the splash ends.
     */
    int frameCount = 0;

    private String helpText;

    /**
     * Single pending key in internal codes, written by keyPressed and cleared after handleKey
     * reads it, so a second press within the same frame replaces the first.
     */
    private int pressedKey = 0;
    /**
     * Kept between 0 and 10 by the up and down keys and by drags on the help screen.
     */
    private int level;

    private Image optionsImage;

    private Image menuBackground;
    private Image menuTitle;
    /**
     * Y of the last press on the help or about screen; pointerDragged compares against it.
     */
    private int dragStartY;
    private static Image fontImage;
    // glyph widths for the characters '!' .. '~' in the font image
    private static byte glyphWidths[] = {3, 4, 9, 7, 12, 9, 3, 5, 5, 7, 9, 4, 5, 3, 5, 7, 5, 7, 7, 7, 7, 7,
        7, 7, 7, 3,
        4, 8, 9, 8, 6, 11, 8, 7, 8, 8, 8, 8, 8, 8,
        5, 6, 7, 6, 9, 8, 9, 7, 9, 8, 7, 7, 8, 7, 11, 7, 7, 7,
        5, 5, 5, 9, 8,
        4, 7, 7, 6, 7, 7, 6, 7, 7, 3, 4, 7, 3, 9, 7, 7, 7, 7, 5, 6, 5, 7, 7, 9, 7, 7, 6, 6,
        3, 6, 9, 0, 0};

    private MatchScene gameField;
    public Image bandImage;
    public Image resumeImage;
    public Image menuImage;
    public Image gameOverImage;
    public Image goalImage;
    public Image wonImage;
    public Image loseImage;
    public Image matchDrawImage;
    private Image logoImage;
    private Image splashImage;
    private Image helpImage;

    /**
     * Set by handleKey once a match frame has run. keyReleased acts only while it is set and
     * clears it, so at most one release is handled per frame.
     */
    private boolean inputReady;

    /**
     * Loads the startup images before starting the thread, so the first frame already has the
     * splash logo. A failed load is printed and skips the rest of the block, including the thread
     * start.
     */
    public MainCanvas(CartoonFootBallMidlet midlet) {
        setFullScreenMode(true);
        try {
            this.midlet = midlet;

            logoImage = Image.createImage("/soccer/logoNext.png");
            splashImage = Image.createImage("/splash.png");

            // Static because the static drawText draws from it, so text can only be drawn after a
            // canvas has been constructed.
            fontImage = Image.createImage("/soccer/font0.png");

            gameOverImage = Image.createImage("/soccer/game-over.png");
            goalImage = Image.createImage("/soccer/goal.png");

            wonImage = Image.createImage("/soccer/won.png");
            loseImage = Image.createImage("/soccer/lose.png");
            matchDrawImage = Image.createImage("/soccer/match-draw.png");

            optionsImage = Image.createImage("/menu/optio.png");

            helpImage = Image.createImage("/menu/help1.png");

            screenState = 0;
            gameThread = new Thread(this);
            gameThread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void drawText(String s, Graphics g, int x, int y)
    {
        int accX = x;
        // getBytes gives one byte per character for ASCII text. Bytes other than space, newline
        // and 33 to 126 draw nothing and do not advance the pen.
        byte bytes[] = s.getBytes();
        int clipx = g.getClipX();
        int clipy = g.getClipY();
        int clipw = g.getClipWidth();
        int cliph = g.getClipHeight();
        int yOffset = y;
        for (int i = 0; i < bytes.length; i++) {
            // Computed for every byte, but it is used as an index only inside the 33 to 126
            // branch, where it runs from 0 to 93.
            int ch = bytes[i] - 33;
            switch (bytes[i]) {
                case ' ':
                    accX += 4;
                    break;
                case '\n':
                    y += 12;
                    yOffset = y;
                    accX = x;
                    // Once the new line starts below the clip, the loop index jumps to the end so
                    // no further characters are examined.
                    if (y > clipy + cliph) {
                        i = bytes.length;
                    }
                    break;
                default:
                    if (bytes[i] > 32 && bytes[i] <= 126) {
                        // glyphs are laid out in columns of 16 cells of 12x12 pixels
                        g.clipRect(accX, yOffset, glyphWidths[ch], 12);
                        // Example: 'A' is byte 65, so ch is 32. Then ch >> 4 is 2 and ch & 15 is
                        // 0, and the font image is drawn 24 pixels left of the pen, placing that
                        // cell under the glyph-wide clip window.
                        g.drawImage(fontImage, accX - (ch >> 4) * 12, yOffset - (ch - ((ch >> 4) << 4)) * 12, Graphics.TOP | Graphics.LEFT);
                        // Advances by the glyph's width plus one pixel of spacing. A space
                        // advances a fixed 4 pixels instead.
                        accX += glyphWidths[bytes[i] - 33] + 1;
                    }
            }
            // clipRect only narrows the clip, so the caller's clip is restored after every
            // character, before the next glyph narrows it again.
            g.setClip(clipx, clipy, clipw, cliph);
            if (y > clipy + cliph) {
                break;
            }
        }
    }

    /**
     * Prepares the target screen's resources, then publishes the new state and resyncs the sound
     * and vibration flags from the midlet settings.
     */
    public final void setScreen(byte screenState) {
        switch (screenState) {

            case 6: // main menu
                System.out.println("here");

                // Menu assets are built once, guarded by menuBackground. backItem is created here
                // too, so options, help and about rely on the menu having been shown first, which
                // the splash always does.
                if (menuBackground == null) {
                    try {
                        menuBackground = Image.createImage("/menu/menuBg.png");
                        menuTitle = Image.createImage("/menu/menuname.png");
                        bandImage = Image.createImage("/soccer/band.png");
                        resumeImage = Image.createImage("/soccer/resume.png");
                        menuImage = Image.createImage("/soccer/menu.png");
                        Image selector = Image.createImage("/soccer/selector.png");
                        // The positions given to the five menu items are replaced on every menu
                        // paint by setPosition. backItem keeps the position it is given here.
                        newGameItem = new Button(-36 + 105, 216, "/menu/new-game.png", "/menu/newgame1.png");
                        Button continueItem = new Button(0, 0, "/menu/continue.png", "/menu/newgame1.png");
                        helpItem = new Button(0, 0, "/menu/help1.png", "/menu/help.png");
                        aboutItem = new Button(0, 0, "/menu/abt.png", "/menu/abt1.png");
                        exitItem = new Button(0, 0, "/menu/exit1.png", "/menu/exit.png");
                        optionsItem = new Button(0, 0, "/menu/opti.png", "/menu/opti1.png");

                        backItem = new Button(260, 215, "/menu/back1.png", "/menu/back.png");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 2: // options

                // Built on the first visit only and reused afterwards, with their positions set at
                // paint time.
                if (soundOnItem == null) {
                    soundOnItem = new Button(0, 0, "/menu/soundon.png", "/menu/soundon1.png");
                    soundOffItem = new Button(0, 0, "/menu/soundf1.png", "/menu/soundof0.png");
                    vibrationOnItem = new Button(0, 0, "/menu/vibon.png", "/menu/vibon1.png");
                    vibrationOffItem = new Button(0, 0, "/menu/viboff.png", "/menu/viboff1.png");
                }
                break;
            case 4: // about
                // The splash exit clears logoImage, so the first visit here loads a different logo
                // into the same field and later visits reuse it.
                if (logoImage == null) {
                    try {
                        logoImage = Image.createImage("/soccer/aboutLogo.png");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 3: // help
                try {
                    Image.createImage("/menu/helpterxt.png");
                } catch (Exception e) {
                }
                // The embedded newlines are the only line breaks, since drawText does no wrapping.
                // A blank line comes from two newlines in a row.
                helpText = "Use key LEFT and RIGHT to rotate a player to\n" + "choose the direction you want to hit the ball.\n\n"
                        + "Use the FIRE key to shoot the ball. When the\n"
                        + "ball is shot/passed by the opponent players,\n" + "You can use 'SHAKE' button to alter the\n"
                        + "direction of the ball.\n\n"
                        + "The player closer to the ball while the\n" + "SHAKE button is pressed will receive the ball.\n\n"
                        + "The game is time based. And if you score more\n" + "goals than your opponent, you win.\n\n"
                        + "So, shootyour way to victory!";
                break;
            case 7: // game running
                // The first match builds the scene; later matches reset the existing scene's
                // positions, clock, score and phase in place.
                if (gameField == null) {
                    gameField = new MatchScene(midlet);
                } else {
                    // restart the match on the existing scene
                    MatchScene scene = gameField;
                    scene.resetPositions();
                    scene.elapsed = 0L;
                    scene.startTime = System.currentTimeMillis();
                    scene.savedElapsed = 0L;
                    scene.timeLeft = 0L;
                    scene.goalsTeamA = 0;
                    scene.goalsTeamB = 0;
                    scene.phase = 1;
                    scene.tick = 0;
                    scene.introShown = false;
                }

                break;
        }
        // Set once the screen's parts exist, as taps reach here from the event thread.
        MainCanvas.screenState = screenState;

        // Any positive setting counts as on, so these flags always match the settings after a
        // screen change.
        if (midlet.settings[0] > 0) {
            soundOn = true;
        } else {
            soundOn = false;
        }
        if (midlet.settings[1] > 0) {
            vibrationOn = true;
        } else {
            vibrationOn = false;
        }
    }

    /**
     * Runs until gameThread no longer refers to this thread, doing one frame of work per pass and
     * pacing the passes 50 ms apart.
     */
    public final void run() {

        Thread theThread = Thread.currentThread();

        while (theThread == gameThread) {

            currentTime = System.currentTimeMillis();
            frameCount++;
            switch (screenState) {
                case 0: // splash
                    // At 50 ms a frame, the first 50 frames, about 2.5 s, only show the logo.
                    // After that a key press leaves at once, and frame 151 leaves on its own.
                    if (frameCount > 50) {
                        if (frameCount > 150 || pressedKey != 0) {

                            // Clearing the key here stops the press that ended the splash from
                            // also acting on the menu.
                            pressedKey = 0;
                            frameCount = 0;

                            setScreen((byte) 6);

                            // Dropped only after setScreen has moved the state away from the
                            // splash, so no splash paint sees it null.
                            logoImage = null;

                        }
                    }
                    break;

                case 6:
                case 2:
                case 4:
                case 3:
                    // Menu-style screens only react to keys; they have no per-frame animation.
                    handleKey();
                    break;
                case 7:
                    // Keys are handed over before update, so a press read in this frame reaches
                    // the scene before it moves.
                    handleKey();
                    gameField.update();
                    break;
            }

            repaint();

            // Measured from the stamp taken at the top of the pass, so it covers the screen work
            // and the repaint request.
            frameTime = System.currentTimeMillis() - currentTime;

            try {
                if (frameTime < 50)
                {
                    Thread.sleep(50 - frameTime);
                }
            } catch (Exception e) {
            }
        }
    }

    // key codes: -7 back, KEY_NUM2 up, KEY_NUM4 left, KEY_NUM5 fire, KEY_NUM6 right, KEY_NUM8 down
    private void handleKey() {
        // In a match, every frame forwards the pending key to the scene, even when it is 0, and
        // arms inputReady for keyReleased.
        if (screenState == 7) {
            inputReady = true;
            gameField.onKey(pressedKey);
            pressedKey = 0;
            return;
        }

        switch (pressedKey) {
            // Back returns from options, help or about to the menu and does nothing on the menu
            // itself.
            case -7:
                if (screenState == 2 || screenState == 3 || screenState == 4) {
                    setScreen((byte) 6);
                } else if (screenState == 6) {
                }
                break;
            case Canvas.KEY_NUM5:
                if (screenState == 6) {
                    // Example: menuIndex 2 (help) gives selectedIndex 3, which setScreen opens as
                    // the help screen. Row 0 starts a match and row 4 exits.
                    selectedIndex = (byte) (menuIndex + 1);

                    if (selectedIndex == 1) {
                        setScreen((byte) 7);
                    } else if (selectedIndex == 5) {
                        midlet.exitGame();
                    } else {
                        setScreen(selectedIndex);
                    }
                } else if (screenState == 2) {
                    // Fire flips whichever setting is focused, writing the midlet setting and its
                    // mirror flag together.
                    if (optionIndex == 0) {
                        if (midlet.settings[0] > 0) {
                            midlet.settings[0] = 0;
                            soundOn = false;
                        } else {
                            midlet.settings[0] = 1;
                            soundOn = true;
                        }
                    }
                    if (optionIndex == 1) {
                        if (midlet.settings[1] > 0) {
                            midlet.settings[1] = 0;
                            vibrationOn = false;
                        } else {
                            midlet.settings[1] = 1;
                            vibrationOn = true;
                        }
                    }
                }
                break;
            case Canvas.KEY_NUM2:
                if (screenState == 6) {
                    // Adding 4 before the modulo keeps the value non-negative: from row 0, (0 + 4)
                    // % 5 is 4, so up wraps to the exit row.
                    menuIndex = (byte) ((menuIndex + 5 - 1) % 5);
                }
                if (screenState == 2) {
                    optionIndex = 0;
                }
                if (screenState == 3 && level > 0) {
                    level--;
                }
                break;
            case Canvas.KEY_NUM8:
                if (screenState == 6) {
                    // Down wraps the other way: from row 4, (4 + 1) % 5 is 0.
                    menuIndex = (byte) ((menuIndex + 1) % 5);
                }
                if (screenState == 2) {
                    optionIndex = 1;
                }
                if (screenState == 3 && level < 10) {
                    level++;
                }
                pressedKey = 0;
                break;
        }

        // Cleared on every path, so each press is handled in exactly one frame.
        pressedKey = 0;
    }

    /**
     * Draws the screen chosen by screenState, using only what the constructor or setScreen loaded
     * for that screen.
     */
    public final void paint(Graphics g) {
        switch (screenState) {
            case 0: // splash

                // For the first 50 frames it shows a white 320 by 240 area with the logo centred
                // at 160, 120. After that it shows the full splash image.
                if (frameCount < 50) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 320, 240);

                    if (logoImage != null) {
                        g.drawImage(logoImage, 160, 120, Graphics.VCENTER | Graphics.HCENTER);
                    }
                } else {
                    g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 6: // main menu
                g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(menuTitle, 5, 64, Graphics.TOP | Graphics.LEFT);

                // The splash image is released the first time the menu is drawn with its
                // background loaded.
                if (menuBackground != null && splashImage != null) {
                    splashImage = null;
                }

                // Items are placed in a column at x 179, each one 40 pixels below the previous
                // item's top.
                newGameItem.setPosition(179, 40);
                optionsItem.setPosition(179, newGameItem.top + 40);
                helpItem.setPosition(179, optionsItem.top + 40);
                aboutItem.setPosition(179, helpItem.top + 40);
                exitItem.setPosition(179, aboutItem.top + 40);

                newGameItem.paint(g);
                optionsItem.paint(g);
                helpItem.paint(g);
                aboutItem.paint(g);
                exitItem.paint(g);

                // The focused row is drawn again with state 1 over its normal form, then set back
                // to 0, so the button's own state is unchanged after the paint.
                switch (menuIndex) {
                    case 0:
                        if (newGameItem.state == 0) {
                            newGameItem.state = 1;
                            newGameItem.paint(g);
                            newGameItem.state = 0;
                        }
                        break;
                    case 1:
                        if (optionsItem.state == 0) {
                            optionsItem.state = 1;
                            optionsItem.paint(g);
                            optionsItem.state = 0;
                        }
                        break;
                    case 2:
                        if (helpItem.state == 0) {
                            helpItem.state = 1;
                            helpItem.paint(g);
                            helpItem.state = 0;
                        }
                        break;
                    case 3:

                        if (aboutItem.state == 0) {
                            aboutItem.state = 1;
                            aboutItem.paint(g);
                            aboutItem.state = 0;
                        }
                        break;
                    case 4:
                        if (exitItem.state == 0) {
                            exitItem.state = 1;
                            exitItem.paint(g);
                            exitItem.state = 0;
                        }
                        break;
                }
                break;

            case 2: // options
                g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(optionsImage, 186, 29, Graphics.TOP | Graphics.LEFT);

                // Each on and off pair shares one position. Only the button matching the current
                // flag is painted, so the image itself shows the setting.
                soundOnItem.setPosition(160, 94);
                soundOffItem.setPosition(160, 94);
                vibrationOnItem.setPosition(160, 140);
                vibrationOffItem.setPosition(160, 140);
                if (soundOn) {
                    soundOnItem.paint(g);
                } else {
                    soundOffItem.paint(g);
                }

                if (vibrationOn) {
                    vibrationOnItem.paint(g);
                } else {
                    vibrationOffItem.paint(g);
                }

                // Highlights the focused row in whichever on or off form is currently visible.
                switch (optionIndex) {
                    case 0:
                        if (soundOn) {
                            if (soundOnItem.state == 0) {
                                soundOnItem.state = 1;
                                soundOnItem.paint(g);
                                soundOnItem.state = 0;
                            }
                        } else {
                            if (soundOffItem.state == 0) {
                                soundOffItem.state = 1;
                                soundOffItem.paint(g);
                                soundOffItem.state = 0;
                            }
                        }
                        break;
                    case 1:
                        if (vibrationOn) {
                            if (vibrationOnItem.state == 0) {
                                vibrationOnItem.state = 1;
                                vibrationOnItem.paint(g);
                                vibrationOnItem.state = 0;
                            }
                        } else {
                            if (vibrationOffItem.state == 0) {
                                vibrationOffItem.state = 1;
                                vibrationOffItem.paint(g);
                                vibrationOffItem.state = 0;
                            }
                        }
                        break;
                    default:
                        if (soundOn) {
                            soundOnItem.state = 0;
                        } else {
                            soundOffItem.state = 0;
                        }

                        if (vibrationOn) {
                            vibrationOnItem.state = 0;
                        } else {
                            vibrationOffItem.state = 0;
                        }
                        break;
                }

                backItem.paint(g);

                break;
            case 4: // about

                g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(logoImage, 69, 10, Graphics.TOP | Graphics.LEFT);

                backItem.paint(g);
                break;
            case 3: // help
                g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(helpImage, 0 + 105, 0 + 16, Graphics.TOP | Graphics.LEFT);

                // The help text is drawn at 13, 46 under the help heading. Its lines step down 12
                // pixels each.
                drawText(helpText, g, 13,46);

                g.setColor(0,0,0);
                backItem.paint(g);

                break;
            case 7: // game running
                // During a match, all drawing is the scene's.
                gameField.paint(g);
                break;
        }
    }

    /**
     * Repeats are ignored, so holding a key yields only the one pressedKey set by keyPressed.
     */
    protected final void keyRepeated(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
        // Only acts during a match, and only after handleKey has forwarded a frame's key since the
        // last release.
        if (screenState == 7 && inputReady) {
            inputReady = false;
            MatchScene scene = gameField;
            // The scene's pending key is cleared on every handled release, whatever the phase.
            scene.pendingKey = 0;
            switch (scene.phase) {
                case 0:
                    // release of the fire key starts a shot
                    if ((keyCode == Canvas.KEY_NUM5 || getGameAction(keyCode) == FIRE)
                            && scene.tick > 10 && scene.selectedPlayer >= 0 && scene.selectedPlayer < 5
                            && !scene.kicking) {
                        scene.kicking = true;
                        // The shot speed grows with kickFrame: kickFrame 3 gives 5 + 12 = 17.
                        scene.nextSpeed = 5 + (scene.kickFrame << 2);
                    }
                    break;
            }
        }
    }

    /**
     * Normalizes keys into the internal codes handleKey expects and returns after the first match,
     * so earlier checks take precedence.
     */
    protected final void keyPressed(int keyCode) {

        // Codes 6 and 7 are accepted in either sign. 7 maps to -7, the back code handleKey reacts
        // to.
        if (Math.abs(keyCode) == 6) {
            pressedKey = -6;
            return;
        }
        if (Math.abs(keyCode) == 7) {
            pressedKey = -7;
            return;
        }

        // Internal key codes are the KEY_NUM codes of the 2, 4, 5, 6 and 8 keys.
        // The letters T, F, G, H and B form the same cross on a QWERTY keyboard. These checks run
        // before getGameAction, so those keys are never reinterpreted as game actions.
        if (keyCode == Canvas.KEY_NUM2 || keyCode == 't' || keyCode == 'T') {
            pressedKey = Canvas.KEY_NUM2;
            return;
        }
        if (keyCode == Canvas.KEY_NUM4 || keyCode == 'f' || keyCode == 'F') {
            pressedKey = Canvas.KEY_NUM4;
            return;
        }
        if (keyCode == Canvas.KEY_NUM5 || keyCode == 'g' || keyCode == 'G') {
            pressedKey = Canvas.KEY_NUM5;
            return;
        }
        if (keyCode == Canvas.KEY_NUM6 || keyCode == 'h' || keyCode == 'H') {
            pressedKey = Canvas.KEY_NUM6;
            return;
        }
        if (keyCode == Canvas.KEY_NUM8 || keyCode == 'b' || keyCode == 'B') {
            pressedKey = Canvas.KEY_NUM8;
            return;
        }
        // Star is ignored, while pound also acts as back.
        if (keyCode == Canvas.KEY_STAR) {
            return;
        }
        if (keyCode == Canvas.KEY_POUND) {
            pressedKey = -7;
            return;
        }

        // Anything not matched above falls back to the device's game-action mapping. Unmapped keys
        // leave pressedKey unchanged.
        switch (getGameAction(keyCode)) {
            case UP:
                pressedKey = Canvas.KEY_NUM2;
                break;
            case DOWN:
                pressedKey = Canvas.KEY_NUM8;
                break;
            case RIGHT:
                pressedKey = Canvas.KEY_NUM6;
                break;
            case LEFT:
                pressedKey = Canvas.KEY_NUM4;
                break;
            case FIRE:
                pressedKey = Canvas.KEY_NUM5;
                break;
        }
    }

    /**
     * A press only moves the focus; the action happens in pointerReleased when the release lands
     * on a button.
     */
    protected final void pointerPressed(int x, int y) {
        System.out.println("here");
        switch (screenState) {
            case 0: // splash
                break;
            case 6: // main menu

                // Items are tried top to bottom, and the first hit decides the focused row.
                boolean newG = newGameItem.hitTest(x, y);
                if (newG) {
                    menuIndex = 0;
                }
                if (!newG) {
                    boolean opti = optionsItem.hitTest(x, y);
                    if (opti) {
                        menuIndex = 1;
                    }

                    if (!opti) {
                        boolean help = helpItem.hitTest(x, y);
                        if (help) {
                            menuIndex = 2;
                        }

                        if (!help) {
                            boolean about = aboutItem.hitTest(x, y);
                            if (about) {
                                menuIndex = 3;
                            }

                            if (!about) {
                                boolean exit = exitItem.hitTest(x, y);
                                if (exit) {
                                    menuIndex = 4;
                                }
                            }
                        }

                    }
                }
                break;

            case 2: // options
                // A press on back leaves the options focus unchanged.
                boolean back = backItem.hitTest(x, y);
                if (back) {
                    break;
                }
                if (soundOn) {
                    if (soundOnItem.hitTest(x, y)) {
                        optionIndex = 0;
                    }
                } else {
                    if (soundOffItem.hitTest(x, y)) {
                        optionIndex = 0;
                    }
                }
                // Sound is tested first, so a press hitting both rows ends focused on vibration.
                if (vibrationOn) {
                    if (vibrationOnItem.hitTest(x, y)) {
                        optionIndex = 1;
                        break;
                    }
                } else {
                    if (vibrationOffItem.hitTest(x, y)) {
                        optionIndex = 1;
                        break;
                    }
                }
                break;

            case 4: // about
                // About falls through to the help handling, so both screens record the press
                // position.
                backItem.hitTest(x, y);
                // falls through
            case 3: // help
                backItem.hitTest(x, y);
                // The press position is kept as the reference for pointerDragged.
                dragStartY = y;
                backItem.hitTest(x, y);
                break;

        }
    }

    /**
     * Performs the action of the button the release lands on, using the same positions the last
     * paint set.
     */
    protected final void pointerReleased(int x, int y) {
        // Back, made with the menu, is checked on every screen before the per-screen handling and
        // always returns to the main menu.
        boolean back = backItem != null && backItem.handleClick(x, y);
        if (back) {
            setScreen((byte) 6);
            // Returning through back leaves the menu focused on the options row.
            menuIndex = 1;
            return;
        }

        switch (screenState) {
            case 6: // main menu
                // Exit is tested first, and the midlet then ends the game.
                boolean exit = exitItem.handleClick(x, y);
                if (exit) {
                    midlet.exitGame();
                    break;
                }
                if (!exit) {
                    if (newGameItem.handleClick(x, y)) {
                        menuIndex = 1;
                        setScreen((byte) 7);
                        break;
                    }
                    // menuIndex keeps the item's row, one below its screen number, as the fire
                    // key does.
                    if (optionsItem.handleClick(x, y)) {
                        menuIndex = 1;
                        setScreen((byte) 2);
                        break;
                    }
                    if (helpItem.handleClick(x, y)) {
                        menuIndex = 2;
                        setScreen((byte) 3);
                        break;
                    }
                    if (aboutItem.handleClick(x, y)) {
                        menuIndex = 3;
                        setScreen((byte) 4);
                        break;
                    }
                }
                break;

            case 2: // options

                // Tapping the visible button flips the setting. On the next paint the opposite
                // button appears, because paint chooses by the flag.
                if (soundOn) {
                    boolean flag = soundOnItem.handleClick(x, y);
                    if (flag) {

                        midlet.settings[0] = 0;
                        soundOn = false;
                    }
                } else {
                    boolean flag = soundOffItem.handleClick(x, y);
                    if (flag) {

                        midlet.settings[0] = 1;
                        soundOn = true;
                    }
                }
                // Vibration is checked after sound, so one release can toggle both if both buttons
                // report a click.
                if (vibrationOn) {
                    boolean flag = vibrationOnItem.handleClick(x, y);
                    if (flag) {
                        midlet.settings[1] = 0;
                        vibrationOn = false;
                        break;
                    }
                } else {
                    boolean flag = vibrationOffItem.handleClick(x, y);
                    if (flag) {
                        midlet.settings[1] = 1;
                        vibrationOn = true;
                        break;
                    }
                }
                break;

        }
    }

    /**
     * On the help screen, each drag event above or below the press position steps level by one.
     * Because the reference point is not updated, a long drag keeps stepping as events arrive.
     */
    protected final void pointerDragged(int x, int y) {

        if (screenState == 3) {
            if (y > dragStartY && level > 0) {
                level--;
            }
            if (y < dragStartY && level < 10) {
                level++;
            }

        }
    }

    /**
     * Called when the canvas is hidden. Both branches call startCrowdSound(1), and during a match
     * the scene is also paused.
     */
    public final void hideNotify() {
        if (screenState == 7) {
            midlet.startCrowdSound(1);
            MatchScene scene = gameField;
            // In phase 3 the ball is moved to the screen centre; a 320 by 240 scene puts it at
            // 160, 120.
            if (scene.phase == 3) {
                scene.ballX = scene.screenWidth >> 1;
                scene.ballY = scene.screenHeight >> 1;
            }
            // pause the match unless it is already over
            if (scene.phase != 5) {
                // savedElapsed keeps the elapsed time so the match clock can continue from it after
                // the pause.
                scene.savedElapsed = scene.elapsed;
                scene.phase = 4;
            }
        } else {
            midlet.startCrowdSound(1);
        }
    }
}
