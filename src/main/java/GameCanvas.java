/*
 * Runs a small MIDP game on a 128 by 110 pixel screen. The static byte state chooses what paint
 * draws and how keyPressed reacts, moving through the logo, loading, title, level selection, text
 * pages, play and end screens. The run loop repaints every frameDelay milliseconds, and in state 1
 * it calls updateLoading, which reads the resources for the chosen stage and then picks the next
 * state through resumeAfterLoad. During play the canvas holds an isometric map read from packed
 * resources, a table of actors keyed by their code as text, and a script interpreter whose
 * commands come from readBlock and advance one step per frame or per key. Many fields are public
 * and static, such as state, subState, paused, busy and the fade values, so other classes can read
 * and set them.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as the game loop through run, and as the command listener that turns its two soft-key
 * commands into key presses.
 */
public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener {
    /**
     * Read from the application property in readAppProperty. A value of "0", or no value, turns
     * off the extra main-menu entry, and that entry passes this string to platformRequest.
     */
    public static String gmgUrl = null;
    private Command exitCommand = new Command(" ", Command.EXIT, 1);
    private Command selectCommand = new Command(" ", Command.SCREEN, 1);
    /**
     * Top-level screen selector. paint and keyPressed each switch on it, and a value of 1 also
     * makes run call updateLoading. keyPressed has cases for -1, 99 and 100, but paint does not.
     */
    public static byte state;
    /**
     * Which loading job updateLoading and resumeAfterLoad perform. Only startLoading sets it, and
     * the values used are 0, 2, 3, 5 and 6.
     */
    private static byte stage;
    /**
     * Play-mode selector inside state 2. Value 2 is free play with the HUD, 4 runs the current
     * script, 13 fades and then moves to the next level, and 14 draws the world and starts script
     * block 0.
     */
    public static byte subState;
    /**
     * While state is 2, this makes paint draw the pause menu instead of the world and sends keys
     * to onMenuKey.
     */
    public static boolean paused;
    /**
     * Set while a script is starting or running. drawTiles draws a visited cell with viewImage
     * only while this is false.
     */
    public static boolean busy;
    public static RectDrawer renderer;
    /**
     * Cleared by loadLevel. While it is false, subState 4 draws the world under the running
     * script.
     */
    public boolean loaded;
    public Actor player;
    /**
     * messageShown, message and messageTimer drive the timed banner set by showMessage and drawn
     * by drawMessage.
     */
    private boolean messageShown;
    private String message;
    private byte messageTimer;
    private Image[] logoFrames;
    private int[] logoDurations;
    /**
     * logoIndex picks the logo frame and frameCounter counts paints on that frame. A key press in
     * state 0 advances logoIndex at once.
     */
    private byte logoIndex = 0;
    private byte frameCounter = 0;
    private boolean gmgEnabled;
    public String[] menuItems;
    public static FontData textFont;
    private boolean introDone;
    private boolean loadDone;
    private boolean allowExit;
    public byte subScreen;
    private boolean returnToMenu;
    private Image coverImage;
    /**
     * Counts 0 to 4 in run and then wraps to 0. It is not read elsewhere in this class.
     */
    private byte animTick = 0;
    private short coverScrollX;
    private short coverScrollY;
    /**
     * menuBlink is the sideways offset of the menu arrows, from 0 to 5, and blinkDir says whether
     * it is growing. drawTitle, drawMenu and drawLevelSelect share both fields, so the bounce
     * carries over between screens.
     */
    public int menuBlink;
    public boolean blinkDir;
    /**
     * Selects the page shown in state 8. Value 1 is the game introduction, 2 is the control
     * settings and 3 is the credits.
     */
    private byte introType;
    private byte menuCursor;
    /**
     * Static, so the control mode is kept across canvases. Mode 2 rotates the direction keys in
     * mapKeyCode, and the mode is saved as the "ctrl" record value.
     */
    public static boolean directionMode1 = true;
    private byte optionCursor;
    public PagedTextBox textBox;
    public String[] textLines;
    public String textContent;
    private byte textTimer;
    /**
     * blinkPhase flips every eight paints, driven by blinkCounter at the end of paint. It hides
     * the start hints on alternate phases.
     */
    private boolean blinkPhase;
    private byte blinkCounter;
    public boolean inputLocked;
    /**
     * cheatBuffer collects the digits 1, 3, 7 and 9 pressed during play. cheatStartTime and
     * cheatActive bound the collection to a five-second window.
     */
    public StringBuffer cheatBuffer = new StringBuffer();
    public long cheatStartTime = 0;
    public boolean cheatActive;
    /**
     * cursorBase is the highlighted row inside the visible window of the level list, and
     * scrollOffset is the level number of the top row. Their sum is the level that selectLevel
     * loads.
     */
    private int cursorBase;
    private int scrollOffset;
    private int lastIndex;
    /**
     * Extra pixels between rows of the level list. initLayout also uses it to work out how many
     * rows fit.
     */
    public byte rowPadding = 4;
    private byte visibleRows = 0;
    /**
     * progressWidth is the filled width of the loading bar in pixels and progressMax is its outer
     * width. startLoading sets the outer width to 108.
     */
    public static int progressWidth, progressMax;
    public boolean resourcesLoaded;
    private boolean linksShown;
    private boolean linksDone;
    public boolean actionPending;
    /**
     * Highest level number the player may pick. loadProgress overwrites the starting value with
     * the stored "plan" value, and nextLevel raises it.
     */
    private byte unlockedLevels = 15;
    /**
     * The initializer uses Fonts.fontHeight as it is when the class loads. initLayout recomputes
     * maxLines once the font has been read.
     */
    public static byte lineHeight, maxLines = (byte) (73 / Fonts.fontHeight);
    private boolean running = true;
    /**
     * Milliseconds that run sleeps after each repaint request.
     */
    private byte frameDelay = 50;
    /**
     * Cleared by showMissionFailed and showMissionComplete, and set again by paint in states 5 and
     * 6. keyPressed drops every key while it is false.
     */
    private boolean inputEnabled = true;
    public byte currentLevel;
    public boolean mapLoaded;
    public static Image shadowImage;
    public Image viewImage;
    /**
     * fadeColor holds an alpha byte in its top eight bits and a colour in the low 24. fadeIn gives
     * the direction the alpha moves, and fadeActive lets fadeRect do anything at all.
     */
    public static boolean fadeIn;
    public static boolean fadeActive;
    public static int fadeColor;
    /**
     * The helper thread from startLoading repaints until updateLoading clears this.
     */
    public static boolean threadRunning;
    public String dialogText;
    private Image arrowImage;
    /**
     * Set to -1 for levels 0, 6, 11 and 16 and to 0 for every other level, each time a level load
     * is started.
     */
    public short selectedTile = -1;
    /**
     * scriptCommands is the command list being run, which alternates type strings with data
     * tables. scriptBlocks holds every block of the current level, and scriptIndex is the read
     * position in scriptCommands.
     */
    private Vector scriptCommands, scriptBlocks;
    /**
     * scriptOp is the type of the last command run. runScriptFrame and handleScriptKey use it to
     * decide when the next step may run.
     */
    private byte scriptOp, scriptCounter;
    /**
     * Pixels still to pan for command 8. stepX and stepY are the signed pixels moved per frame.
     */
    private int moveDx, moveDy;
    private byte stepX, stepY;
    /**
     * True when the script is stepped frame by frame through setScriptBlocks, and false when
     * runScriptBlocks runs it all at once. addPending waits for actor animations only when it is
     * true.
     */
    public boolean recording;
    private short scriptIndex;
    private String scriptText;
    /**
     * Frames left to wait for command 9.
     */
    private byte waitTicks;
    public Vector pendingActors;
    /**
     * Tile offsets per direction code: 0 moves up one row, 1 down one row, 2 left one column and 3
     * right one column. neighbor, turnDirection, oppositeDir and computeDirection all follow this
     * numbering.
     */
    public static final byte[] dirX = {0, 0, -1, 1};
    public static final byte[] dirY = {-1, 1, 0, 0};
    /**
     * Pixel offset of the map origin on screen. Camera commands and centerCameraOn change it, and
     * drawTiles and drawActors read it.
     */
    public int scrollX;
    public int scrollY;
    public int viewWidth;
    public int viewHeight;
    public byte tileWidth;
    public byte tileHeight;
    /**
     * Tile ids per layer from the map definition. loadMap drops them again right after readTiles
     * fills them.
     */
    public short[][] tileIds;
    /**
     * Per tile-type tables built from the flag bytes in loadMap. tileGfx maps a tile type to an
     * index into tileImages.
     */
    private boolean[] tileWalkable;
    private byte[] tileType;
    private byte[] tileSolid;
    private byte[] tileBlockAll;
    private byte[] tileGfx;
    public byte tileCount;
    private byte tilesWide;
    private byte tilesHigh;
    /**
     * Two building images. Object type 0 draws image 0 in drawObject, and type 1 draws image 1
     * over the cell in drawActors.
     */
    public Image[] buildImages;
    /**
     * Per object-type tables filled by readActor: the footprint offset, the sprite anchor, the
     * footprint size and cells, and the frame value handed to renderers.
     */
    private byte[] actorOffsetX;
    private byte[] actorOffsetY;
    private byte[] actorSpriteX;
    private byte[] actorSpriteY;
    private byte[][] actorFrames;
    private byte[] actorCols;
    private byte[] actorRows;
    public byte[] tileIndex;
    /**
     * Per-level grids indexed [row][column]. In mapObjects and mapActors the value -128 means an
     * empty cell, and a negative object value stands for the actor with that absolute code.
     */
    public byte[][] mapTiles;
    public byte[][] mapObjects;
    public byte[][] mapActors;
    public boolean[][] mapBlocked;
    public byte mapWidth;
    public byte mapHeight;
    /**
     * One byte per cell at index row * mapWidth + column, as tileIndexAt computes. readActorList
     * resets it to zero for each level.
     */
    public byte[] visited;

    /**
     * Every actor of the current level, keyed by its code written as a decimal string. It is
     * static, so it is shared by all canvases.
     */
    public static Hashtable actorTable = new Hashtable();
    /**
     * Set to this canvas by loadMap. The player is read and written through it.
     */
    public GameCanvas game;
    public String bombSpriteName;
    public String enemySpriteName;
    public String heroSpriteName;
    public Hashtable imageCache;
    /**
     * Per-role tables read from the role file by loadRoles and copied onto each actor by
     * readActorList.
     */
    public Image[] roleImages;
    public String[] roleNames;
    public String[] roleFiles;
    public boolean[] roleSolid;
    public boolean[] roleSwim;
    public boolean[] roleFly;
    public boolean[] roleFixed;
    public boolean[] roleHidden;
    public boolean[] roleBlock;
    public boolean[] roleLoop;
    public boolean[] roleTrigger;
    public boolean[] roleStatic;
    public short[] roleKind;
    /**
     * Actors of kind 2 in the current level, refilled by readActorList.
     */
    public Vector guards;
    public BombTask bomb;

    /**
     * Per object-type path data read by readActor. loadMap drops it after reading.
     */
    private short[][] actorPaths;
    private short[] actorStartX;
    private short[] actorStartY;
    private Actor defaultActor;
    private int cameraX;
    private int cameraY;
    private byte cameraStepX;
    private byte cameraStepY;
    public static int drawCount = 0;
    private Image[] tileImages;

    /**
     * Maps the select command to key code 6 and the exit command to key code 7, so both take the
     * same paths as the physical soft keys in keyPressed.
     */
    public final void commandAction(Command command, Displayable d) {
        if (command == exitCommand) {
            keyPressed(7);
        }
        if (command == selectCommand) {
            keyPressed(6);
        }
    }

    /**
     * textFont is static, so the font file is read only by the first canvas. Fonts.fontHeight must
     * be set before initLayout, because that method divides by it. Any failure while loading the
     * logo, properties or roles is printed, and the canvas is still built.
     */
    public GameCanvas() throws Exception {
        this.addCommand(selectCommand);
        this.addCommand(exitCommand);
        setCommandListener(this);
        if (textFont == null) {
            textFont = new FontData(new DataInputStream(this.getClass().getResourceAsStream("/res/font.ssf")));
            Fonts.fontHeight = (byte) textFont.height;
        }
        this.pendingActors = new Vector(5);
        initLayout();
        try {
            // A single logo frame shown for about 111 paints, after which paint starts loading
            // stage 6.
            this.logoFrames = new Image[]{Image.createImage("/res/logo2.png")};
            this.logoDurations = new int[]{110};
            state = 0;
            // The app-property lookup needs the running application, so it is skipped when
            // Main.main is not yet set, and gmgEnabled then stays false.
            if (Main.main != null) {
                readAppProperty();
            }
            loadRoles();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private void initLayout() {
        // Fits rows into the 110-pixel height. With a font height of 10, maxLines is 110 / 10 - 4
        // = 7, Fonts.spacing is 110 / 14 - 4 = 3 and visibleRows is 2. With a height of 12, the
        // results are 5, 2 and 1.
        maxLines = (byte) (110 / Fonts.fontHeight - 4);
        lineHeight = 10;
        Fonts.spacing = (byte) (110 / (Fonts.fontHeight + rowPadding) - 4);
        // The level list shows at most six rows, however small the font is.
        if (Fonts.spacing > 6) {
            Fonts.spacing = 6;
        }
        visibleRows = (byte) (Fonts.spacing - 1);
    }

    public final void paint(Graphics g) {
        // The renderer is fetched again on every paint because it wraps the current Graphics
        // object. fadeRect and the fade steps of the script draw through it.
        renderer = GraphicsUtil.getRenderer(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        try {
            switch (state) {
                case 0: {
                    // Once the last frame has had its time, the frames are released and stage 6
                    // loading begins. That loading reads records, images and the cover, and then
                    // opens state 13.
                    if (this.logoIndex >= this.logoFrames.length) {
                        this.logoFrames = null;
                        System.gc();
                        startLoading((byte) 6);
                        return;
                    }
                    // The last logo frame is drawn on a background of colour 0 and earlier frames
                    // on the other colour. The image is centred in the 128 by 110 screen.
                    g.setColor(this.logoIndex == this.logoFrames.length - 1 ? 0 : 16777215);
                    g.fillRect(0, 0, 128, 110);
                    int logoX = (128 - this.logoFrames[this.logoIndex].getWidth()) / 2;
                    int logoY = (110 - this.logoFrames[this.logoIndex].getHeight()) / 2;
                    g.drawImage(this.logoFrames[this.logoIndex], logoX, logoY, 0x0);
                    // Each frame stays while frameCounter runs from 0 up to its duration. With 110
                    // the frame lasts 111 paints before logoIndex moves on.
                    if (this.frameCounter >= this.logoDurations[this.logoIndex]) {
                        this.logoIndex++;
                        this.frameCounter = 0;
                    } else {
                        this.frameCounter++;
                    }
                    break;
                }
                case 1: {
                    drawProgress(g);
                    break;
                }
                case 2: {
                    drawGameState(g);
                    break;
                }
                case 3: {
                    drawTitle(g);
                    break;
                }
                case 4: {
                    clearScreen(g);
                    drawLevelName(g);
                    // The box is built only to count the wrapped lines, so the hint sits just
                    // above the bottom edge. The hint is hidden on alternate blink phases.
                    PagedTextBox textBox = new PagedTextBox(GameText.padStartHint, 116, Fonts.fontHeight, 10, Fonts.font, true);
                    if (!blinkPhase) {
                        drawTextBlock(g, GameText.padStartHint, 6, 110 - Fonts.fontHeight * textBox.lines.length - Fonts.fontHeight / 2 - 2, (byte) 2, new int[]{10679285, 6710886}, 116, 10);
                    }
                    break;
                }
                case 5: {
                    // Drawing the failure screen turns input back on, so a key pressed while
                    // switching to this state is dropped.
                    this.inputEnabled = true;
                    clearScreen(g);
                    // Centres a block two font lines tall plus 10 pixels. The restart prompt goes
                    // three pixels below however many lines the failure text wrapped to.
                    int blockH = Fonts.fontHeight * 2 + 10;
                    int textY = (110 - blockH) / 2;
                    int lines = drawTextBlock(g, GameText.missionFailed, 6, textY, (byte) 1, new int[]{10679285, 0}, 116, 10);
                    int promptY = textY + Fonts.fontHeight * lines;
                    drawTextBlock(g, GameText.restartPrompt, 6, promptY + 3, (byte) 1, new int[]{10679285, 0}, 116, 10);
                    drawSoftKeys(g, "", "");
                    return;
                }
                case 6: {
                    this.inputEnabled = true;
                    clearScreen(g);
                    // The frame height comes from the wrapped line count. With three lines of
                    // height 12, textH is 38, frameH is 54 and frameY is (110 - 54) / 2 = 28.
                    int textH = new PagedTextBox(GameText.missionComplete, 85, Fonts.fontHeight, 10, Fonts.font, true).lines.length * Fonts.fontHeight + 2;
                    int frameH = textH + 16;
                    int frameY = (110 - frameH) / 2;
                    drawFrame(g, 21, frameY, 85, frameH + 2);
                    drawTextBlock(g, GameText.missionComplete, 29, frameY + 8 - 5, (byte) 0, new int[]{10679285, 10679285}, 69, 10);
                    drawSoftKeys(g, "", null);
                    return;
                }
                case 7: {
                    switch (subScreen) {
                        case 0: {
                            clearScreen(g);
                            // Only sub-screen 0 has content. The soft keys below are drawn for any
                            // sub-screen.
                            drawTextBlock(g, GameText.quitPrompt, 6, 55 - Fonts.fontHeight, (byte) 2, new int[]{10679285, 6710886}, 116, 10);
                            break;
                        }
                    }
                    drawSoftKeys(g, "", "");
                    break;
                }
                case 8: {
                    drawHelp(g);
                    break;
                }
                case 9: {
                    drawLevelSelect(g);
                    drawSoftKeys(g, "", "");
                    break;
                }
                case 12: {
                    clearScreen(g);
                    // The first paint only sets linksShown. The list is drawn from the second paint
                    // on, and only then does linksDone let fire leave.
                    if (linksShown) {
                        g.setClip(0, 0, 128, 110);
                        String[] promoLinks = GameText.promoLinks;
                        int bannerY = (110 - promoLinks.length * (Fonts.fontHeight + 2)) / 2;
                        for (int i = 0; i < promoLinks.length; i++) {
                            int bannerLines = drawTextBlock(g, promoLinks[i], -2, bannerY, (byte) 2, new int[]{10679285, 6710886}, 132, 10);
                            bannerY += Fonts.fontHeight * bannerLines;
                        }
                        drawSoftKeys(g, "", null);
                        linksDone = true;
                        return;
                    }
                    linksShown = true;
                    break;
                }
                case 13: {
                    drawCover(g);
                    PagedTextBox textBox = new PagedTextBox(GameText.startHint, 104, Fonts.fontHeight, 10, Fonts.font, true);
                    if (!blinkPhase) {
                        drawTextBlock(g, GameText.startHint, 12, 110 - Fonts.fontHeight * textBox.lines.length - 6, (byte) 2, new int[]{10679285, 0}, 104, 10);
                    }
                    break;
                }
                case 14: {
                    // Steps the fade started by the mission-complete key. When the fade reports
                    // done, advance loads the next level or opens the links screen.
                    if (fadeRect(g, 0, 0, 128, 110)) {
                        advance();
                    }
                    break;
                }
                case 15: {
                    drawWorld(g);
                    // Draws the world, then covers the bottom with a black panel just tall enough
                    // for the wrapped dialog text. FIRE in keyPressed returns to play.
                    PagedTextBox textBox = new PagedTextBox(dialogText, 118, Fonts.fontHeight, 10, Fonts.font, true);
                    textBox.setStyle((byte) 0, 16776960, 0, 0);
                    int panelH = textBox.lines.length * Fonts.fontHeight + 5;
                    int panelY = 110 - panelH + 5;
                    g.setColor(0x000000);
                    g.fillRect(0, 110 - panelH, 128, panelH);
                    textBox.draw(g, 5, panelY);
                    drawSoftKeys(g, "", null);
                    break;
                }
            }
        } catch (Exception e2) {
            Main.Fake(e2);
            e2.printStackTrace();
        }
        // The counter reaches 8 and is reset before it is incremented again, so blinkPhase flips
        // once every eight paints.
        if (this.blinkCounter >= 8) {
            this.blinkCounter = 0;
            this.blinkPhase = !this.blinkPhase;
        }
        this.blinkCounter++;
        // Resets the clip to cover the whole screen, so that a clip left by one of the screens
        // above does not cut into the next paint.
        g.setClip(0, 0, 200, 200);
        g.setColor(16777215);
    }

    // Returns the number of lines drawn.
    private int drawTextBlock(Graphics g, String text, int x, int y, byte align, int[] colors, int width, int lineHeight) {
        // Style 0 draws plain text, style 1 adds a one-pixel shadow, and style 2 draws through
        // layoutText with both colours. Any other style draws nothing and reports one line.
        int lineCount = 1;
        switch (align) {
            case 0: {
                lineCount = drawShadowText(g, text, x, y, colors[0], false, width, lineHeight, Fonts.font, (byte) 3);
                break;
            }
            case 1: {
                lineCount = drawShadowText(g, text, x, y, colors[0], true, width, lineHeight, Fonts.font, (byte) 3);
                break;
            }
            case 2: {
                lineCount = layoutText(g, text, x, y, colors[0], colors[1], true, width, lineHeight, Fonts.font, 3);
                break;
            }
        }
        return lineCount;
    }

    private void drawProgress(Graphics g) {
        // The bar fills from progressX + 2 up to barEnd. With progressMax 108, barEnd is 104 and
        // progressX is (128 - 108) / 2 = 10.
        int barEnd = progressMax - 4;
        clearScreen(g);
        int progressX = (128 - progressMax) / 2;
        g.setColor(10679285);
        g.fillRect(progressX + 2, 82, progressWidth, 5);
        g.setColor(11920359);
        g.drawRect(progressX, 80, progressMax, 8);
        // Stage 6 shows the title and year lines during the first load. Stage 2 shows the name of
        // the level being loaded.
        if (stage == 6) {
            int titleY = 55 - Fonts.fontHeight * 2;
            int titleLines = drawTextBlock(g, GameText.gameTitle, 6, titleY, (byte) 2, new int[]{10679285, 0}, 116, 10);
            int yearY = titleY + Fonts.fontHeight * titleLines;
            drawTextBlock(g, "2006-2008", 6, yearY + Fonts.fontHeight * titleLines, (byte) 2, new int[]{10679285, 0}, 116, 10);
        } else if (stage == 2) {
            drawLevelName(g);
        }
        // Grows the bar by three pixels per paint. From 0 it passes 104 after 35 paints, at 105,
        // unless updateLoading has already set it to 104.
        if (progressWidth <= barEnd) {
            progressWidth += 3;
        }
        // loadDone tells updateLoading that the bar has been seen full. introDone tells run that
        // the progress screen has been painted at least once, so loading may start.
        this.loadDone = progressWidth >= barEnd;
        this.introDone = true;
    }

    /**
     * Opens the confirm screen. returnToMenu sends back to the pause menu (state 2) instead of the
     * title (state 3). allowExit makes FIRE destroy the application instead of calling
     * restartGame.
     */
    private void showConfirm(boolean returnToMenu, boolean allowExit, byte subScreen) {
        this.allowExit = allowExit;
        this.returnToMenu = returnToMenu;
        state = 7;
        this.subScreen = subScreen;
    }

    /**
     * Opens a text page in state 8. Type 1 is the introduction, 3 is the credits with the
     * application version appended, and 2 is the settings page, which builds no text box.
     * returnToMenu decides where the back key goes.
     */
    private void showText(boolean returnToMenu, byte introType) {
        this.introType = introType;
        state = 8;
        this.returnToMenu = returnToMenu;
        this.optionCursor = 0;
        this.textLines = null;
        if (this.introType == 1) {
            this.textContent = "Game Introduction\n\nDr.King is working on a secret weapon that threatens all humanity. Michael, knowing his evil plan, is determined to stop him. Will Michael succeed and save Ellen confronted with the looming dangers?\n\nInstructions:\n\nPlayer should try to avoid detection and complete all the missions .\n\nHow to play:\n\n1.Use navigation key or number keys 2 ,4 ,6 ,8 to move .\n2.Press Center key on pad or number 5 key to confirm.\n3.Press 0 key to plant and detonate the bomb.";
        } else if (this.introType == 3) {
            this.textContent = "Solid Weapon 2\n\nDeveloped and published by brightforge - 100% game juice\nDeveloping and distributing high-quality games .\n\nWebsite\nwww.brightforge.example\n\nCredits\n\nProducer\nAlex\nR.Q\n\nDesign\nR.Q\nMorgan\nAlex\nSam\n\nGRAPHIC DESIGN\nSam\nDana\nLee\nKim\nRobin\n\nORIGINAL MUSIC\nChris\n\nPROGRAMMER\nAlex\nJordan\nT.K\n\nMarketing\nCasey\n\nQUALITY ASSURANCE\nTaylor\nJamie\nChris\nRiley\n\nVersion\n";
        }
        // The settings page never sets textContent, so this returns when no text has been set. If
        // an earlier page left text behind, the method carries on, but neither branch below builds
        // a box.
        if (this.textLines == null && this.textContent == null) {
            return;
        }
        if (this.introType == 1) {
            // Wraps the text to 116 pixels with maxLines rows per page. drawHelp shows one page,
            // and keys passed to textBox.handleKey turn the pages.
            this.textBox = new PagedTextBox(this.textContent, 116, Fonts.fontHeight, maxLines, Fonts.font, true);
            this.textBox.setStyle((byte) 3, 10679285, 6710886, 0);
        } else if (this.introType == 3) {
            // The version comes from the MIDlet-Version application property, so Main.main must be
            // set before the credits are opened.
            this.textContent += Main.main.getAppProperty("MIDlet-Version") + "\n(c) 2007 Brightforge.";
            this.textBox = new PagedTextBox(this.textContent, 116, Fonts.fontHeight, maxLines, Fonts.font, true);
            this.textBox.setStyle((byte) 3, 10679285, 6710886, 0);
        }
    }

    private void drawCover(Graphics g) {
        // The scroll values count down one per paint and wrap from -128 back to 128. The image
        // itself is drawn at the top left.
        this.coverScrollX--;
        this.coverScrollY--;
        if (this.coverScrollX <= -128) {
            this.coverScrollX = 128;
        }
        if (this.coverScrollY <= -128) {
            this.coverScrollY = 128;
        }
        g.drawImage(this.coverImage, 0, 0, 0x0);
    }

    private void drawTitle(Graphics g) {
        drawCover(g);
        // The menu list is chosen again on every paint from gmgEnabled, so keyPressed must use the
        // same list and order.
        if (!gmgEnabled) {
            this.menuItems = GameText.mainMenu;
        } else {
            this.menuItems = GameText.mainMenuWithGames;
        }
        // Only the selected entry is drawn, with an arrow on each side. With an entry width of 40,
        // arrowX is (128 - 40) / 2 - 9 = 35, and the right arrow sits at 35 + 40 + 9 = 84. Both
        // arrows move outward by menuBlink.
        int menuItemWidth = Fonts.font.stringWidth(this.menuItems[this.menuCursor]);
        int arrowX = (128 - menuItemWidth) / 2 - 9;
        int titleY = 110 - Fonts.fontHeight - Fonts.fontHeight / 4 + (Fonts.fontHeight - 9) / 2;
        drawArrow(g, arrowX - this.menuBlink, titleY - 2, 0);
        drawArrow(g, arrowX + menuItemWidth + 9 + this.menuBlink, titleY - 2, 3);
        drawTextBlock(g, this.menuItems[this.menuCursor], 0, 110 - Fonts.fontHeight - Fonts.fontHeight / 2, (byte) 0, new int[]{10679285, -14277081}, 128, 10);
        // The arrow offset bounces between 0 and 5, one pixel per paint, and turns around at each
        // end.
        if (this.blinkDir) {
            if (this.menuBlink < 5) {
                this.menuBlink++;
            } else {
                this.blinkDir = false;
            }
        } else if (this.menuBlink > 0) {
            this.menuBlink--;
        } else {
            this.blinkDir = true;
        }
    }

    private static void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 110);
    }

    private void drawMenu(Graphics g) throws Exception {
        clearScreen(g);
        int menuH = Fonts.fontHeight + 4;
        // Rows are menuH pixels apart, centred on a 128-pixel height. With menuH 16 and six
        // entries, the first row starts at (128 - 96) / 2 = 16.
        int startY = (128 - menuH * GameText.pauseMenu.length) / 2;
        for (int i = 0; i < GameText.pauseMenu.length; i++) {
            // Only the row under menuCursor uses style 0 and gets arrows. The other rows use style
            // 2 with the dimmer colour pair.
            if (i == menuCursor) {
                drawTextBlock(g, GameText.pauseMenu[i], 19, startY + 3, (byte) 0, new int[]{10679285, 10679285}, 90, 10);
                drawArrow(g, 14 - menuBlink - 9, startY + 3, 3);
                drawArrow(g, 114 + menuBlink, startY + 3, 0);
            } else {
                drawTextBlock(g, GameText.pauseMenu[i], 19, startY + 3, (byte) 2, new int[]{9276813, 997176}, 90, 10);
            }
            startY += menuH;
        }
        drawSoftKeys(g, "", "");
        if (blinkDir) {
            if (menuBlink < 5) {
                menuBlink++;
            } else {
                blinkDir = false;
            }
        } else if (menuBlink > 0) {
            menuBlink--;
        } else {
            blinkDir = true;
        }
    }

    private void drawHelp(Graphics g) throws Exception {
        clearScreen(g);
        switch (introType) {
            case 1:
            case 3: {
                // The up arrow shows when there is an earlier page and the down arrow when there
                // is a later one. Both sit just above the bottom edge.
                if (textBox.pageIndex > 0) {
                    drawArrow(g, 59, 95, 2);
                }
                if (textBox.pageIndex < textBox.pageCount - 1) {
                    drawArrow(g, 59, 100, 1);
                }
                if (textBox != null) {
                    textBox.draw(g, 6, 15);
                }
                drawSoftKeys(g, null, "");
                return;
            }
            case 2: {
                int paramBaseY = 10;
                int optionRow = 0;
                // Lays out the settings rows. Row 0 shows the direction mode and row 1 adds no
                // height, so paramBaseY ends below the lines used by row 0.
                for (int i = 0; i < 2; i++) {
                    switch (i) {
                        case 0:
                        case 2: {
                            String label = new StringBuffer().append("Direction Control  ").append(directionMode1 ? "Mode1" : "Mode2").toString();
                            optionRow = layoutText(g, label, 10, 10, 10679285, 6710886, true, 108, 10, Fonts.font, 3);
                            break;
                        }
                        case 1: {
                            optionRow = 0;
                            break;
                        }
                    }
                    paramBaseY += Fonts.fontHeight * optionRow;
                }
                // While the cursor is on the direction option, shows which number key moves in
                // each diagonal direction. The digits swap with directionMode1, and the hint lines
                // are stacked by their wrapped line counts.
                if (optionCursor == 0) {
                    int hintY = paramBaseY + (Fonts.fontHeight + 2);
                    int hintLines = layoutText(g, new StringBuffer().append("Up Left").append(directionMode1 ? "2" : "4").append(" ").append("Up Right").append(directionMode1 ? "6" : "2").toString(), 10, hintY, 10679285, 6710886, true, 108, 10, Fonts.font, 3);
                    hintY += Fonts.fontHeight * hintLines;
                    layoutText(g, new StringBuffer().append("Down Left").append(directionMode1 ? "4" : "8").append(" ").append("Down Right").append(directionMode1 ? "8" : "6").toString(), 10, hintY + 4, 10679285, 6710886, true, 108, 10, Fonts.font, 3);
                }
                drawSoftKeys(g, "", "");
                break;
            }
        }
    }

    private void onGameKey(int keyCode, int action) {
        // The back key leaves any text page, to the pause menu or the title as set by returnToMenu
        // in showText.
        if (keyCode == 7) {
            state = this.returnToMenu ? (byte) 2 : (byte) 3;
            return;
        }
        switch (introType) {
            case 0:
            case 1:
            case 3: {
                // Paging keys go to the text box. The third argument is handled by PagedTextBox.
                if (textBox != null) {
                    textBox.handleKey(keyCode, action, (byte) 1);
                    return;
                }
                break;
            }
            case 2: {
                // Row 1 is bumped to 2, so FIRE does something only on row 0. There it flips the
                // direction mode and saves "0" for mode 1 and "1" for mode 2, which matches how
                // updateLoading reads the record back.
                if (action == FIRE) {
                    int cursor = this.optionCursor;
                    if (cursor == 1) {
                        ++cursor;
                    }
                    switch (cursor) {
                        case 0: {
                            directionMode1 = !directionMode1;
                            GameCanvas.saveRecord("ctrl", "value", directionMode1 ? "0" : "1");
                            break;
                        }
                        case 2: {
                            return;
                        }
                    }
                    return;
                }
                if (action == UP) {
                    if (this.optionCursor > 0) {
                        --this.optionCursor;
                        return;
                    }
                    break;
                }
                if (action == DOWN && this.optionCursor < 0) {
                    ++this.optionCursor;
                }
                break;
            }
        }
    }

    private void onMenuKey(int keyCode, int action) throws Exception {
        // Key code 7 is the back soft key after Math.abs in keyPressed. It closes the pause menu.
        if (keyCode == 7) {
            paused = false;
            return;
        }
        if (action == FIRE) {
            // Pause-menu entries in order: resume, reload the current level through stage 2,
            // introduction, settings, a confirm screen whose FIRE restarts the game, and a confirm
            // screen whose FIRE exits.
            switch (menuCursor) {
                case 0: {
                    paused = false;
                    break;
                }
                case 1: {
                    startLoading((byte) 2);
                    break;
                }
                case 2: {
                    showText(true, (byte) 1);
                    break;
                }
                case 3: {
                    showText(true, (byte) 2);
                    break;
                }
                case 4: {
                    showConfirm(true, false, (byte) 0);
                    break;
                }
                case 5: {
                    showConfirm(true, true, (byte) 0);
                    break;
                }
            }
            return;
        }
        // Up from the first entry wraps to the last, and down from the last wraps to the first.
        switch (action) {
            case UP: {
                if (this.menuCursor > 0) {
                    --this.menuCursor;
                    break;
                }
                this.menuCursor = (byte) (GameText.pauseMenu.length - 1);
                break;
            }
            case DOWN: {
                if (this.menuCursor < GameText.pauseMenu.length - 1) {
                    ++this.menuCursor;
                    break;
                }
                this.menuCursor = 0;
                break;
            }
        }
    }

    private void drawGameState(Graphics g) throws Exception {
        // The pause menu replaces the play screen completely, and the message banner is not drawn
        // while paused.
        if (paused) {
            drawMenu(g);
            return;
        }
        switch (subState) {
            case 2: {
                drawWorld(g);
                drawHud(g);
                // The arrow image cell 1 is drawn at the bottom left of the play screen next to
                // the HUD.
                drawArrow(g, 0, 101, 1);
                break;
            }
            case 4: {
                if (!loaded) {
                    drawWorld(g);
                }
                drawLetterbox(g, 0);
                // Each paint in subState 4 gives the script one frame. runScriptFrame decides
                // whether the next command runs now.
                runScriptFrame(g);
                break;
            }
            case 13: {
                if (actionPending) {
                    drawLetterbox(g, 0);
                }
                // Once the fade finishes, stepLevel loads the next level and clears actionPending.
                if (fadeRect(g, 0, 0, 128, 110)) {
                    stepLevel();
                }
                break;
            }
            case 14: {
                drawWorld(g);
                // Starting block 0 runs its first command at once and switches to subState 4, so
                // the block is entered only once.
                startScriptAt(0);
                break;
            }
        }
        drawMessage(g);
    }

    private void drawHud(Graphics g) {
        // The bomb counter is shown only while the player holds at least one bomb.
        if (player.bombCount > 0) {
            layoutText(g, "C4:", 5, 5, 10679285, 9276813, true, 128, 10, Fonts.font, 0);
            drawPlainText(g, new StringBuffer().append(player.bombCount).append("").toString(), 25, 5);
        }
    }

    public final void showMessage(String msg) {
        // Resets the timers, so a new message restarts the opening animation even when a banner is
        // already up.
        messageShown = true;
        messageTimer = 0;
        this.message = msg;
        this.textTimer = 10;
    }

    private void drawMessage(Graphics g) {
        if (messageShown) {
            // The width is the text width plus 8, capped at 84. The text is wrapped to that width
            // less a tenth on each side. A 100-pixel message gives width 84, margin 8 and 68
            // pixels for the text.
            int msgW = Fonts.font.stringWidth(this.message) + 8;
            if (msgW > 84) {
                msgW = 84;
            }
            int margin = msgW / 10;
            PagedTextBox textBox = new PagedTextBox(this.message, msgW - margin * 2, Fonts.fontHeight, 10, Fonts.font, true);
            textBox.setStyle((byte) 3, 10679285, -1, 0);
            int msgH = textBox.lines.length * Fonts.fontHeight + 8;
            g.setClip(0, 0, 128, 110);
            // textTimer shrinks the frame from both ends and moves it down. Starting at 10, the
            // frame opens over paints with 10, 6, 2 and -2.
            drawFrame(g, 4, 2 + this.textTimer, msgW, msgH - this.textTimer * 2 + 2);
            // messageTimer is checked before it is incremented, so the banner stays for 11 paints.
            // The banner is still drawn on the paint that hides it.
            if (this.messageTimer >= 10) {
                messageShown = false;
            }
            messageTimer++;
            // The text appears only once textTimer has dropped to 0 or below, which is the fourth
            // paint after showMessage. It then stays at 0.
            if (this.textTimer > 0) {
                this.textTimer -= 4;
                return;
            }
            textBox.draw(g, 4 + margin, 6);
            this.textTimer = 0;
        }
    }

    /**
     * Takes a game action, not a raw key code. In mode 2 the four directions are rotated: up gives
     * right, left gives up, right gives down and down gives left. Every other action passes
     * through unchanged.
     */
    private int mapKeyCode(int keyCode) {
        int mapped = keyCode;
        if (!directionMode1) {
            switch (keyCode) {
                case UP: {
                    mapped = RIGHT;
                    break;
                }
                case LEFT: {
                    mapped = UP;
                    break;
                }
                case RIGHT: {
                    mapped = DOWN;
                    break;
                }
                case DOWN: {
                    mapped = LEFT;
                    break;
                }
            }
        }
        return mapped;
    }

    private void enterFirstMap() {
        // The player is the first actor whose roleIndex is 0, found by findActorByType.
        // enterGameState then prepares it, so an actor with that role must exist.
        this.player = findActorByType((byte) 0);
        enterGameState();
    }

    private static boolean drawLetterbox(Graphics g, int height) {
        g.setColor(0);
        g.fillRect(0, 0, 128, height);
        g.fillRect(0, 110, 128, 0);
        g.setColor(6710886);
        g.drawLine(0, height, 128, height);
        g.drawLine(0, 110, 128, 110);
        return true;
    }

    private void enterGameState() {
        busy = false;
        state = 2;
        subState = 2;
        this.player.prepare();
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
        // Leaving the screen pauses only a game in progress. All other states are left as they
        // are.
        switch (state) {
            case 2: {
                pauseGame();
                break;
            }
            case 12: {
                return;
            }
        }
    }

    private void pauseGame() {
        if (state == 2) {
            paused = true;
        }
    }

    public final void keyPressed(int keyCode) {
        // showMissionFailed and showMissionComplete clear inputEnabled, and paint sets it again
        // when it first draws state 5 or 6. Keys pressed before those screens appear are dropped.
        if (!inputEnabled) {
            return;
        }
        // Negative key codes become positive, so soft keys reported as -6 and -7 match the checks
        // for 6 and 7 below.
        keyCode = Math.abs(keyCode);
        int action = getGameAction(keyCode);
        try {
            switch (state) {
                case -1: {
                    return;
                }
                case 0: {
                    // Any key skips the rest of the current logo frame.
                    ++this.logoIndex;
                    this.frameCounter = 0;
                    return;
                }
                case 2: {
                    // Key 6 (the left soft key or the select command) opens the pause menu with
                    // its cursor on the first entry.
                    if (!paused && isLeftSoftKey(keyCode)) {
                        this.menuCursor = 0;
                        pauseGame();
                        return;
                    }
                    if (paused) {
                        onMenuKey(keyCode, action);
                        return;
                    }
                    // The # key is ignored in play, and the sequence check below is skipped for it.
                    if (keyCode == KEY_POUND) {
                        break;
                    }
                    switch (subState) {
                        case 2: {
                            // The game action is remapped for the direction mode before it reaches
                            // the player. The raw key code goes along unchanged.
                            int direction = mapKeyCode(action);
                            this.player.onKey(keyCode, direction);
                            break;
                        }
                        case 4: {
                            handleScriptKey(keyCode, action);
                            break;
                        }
                    }
                    // Number-key cheat sequence, reset after five seconds
                    if (!this.cheatActive) {
                        this.cheatActive = true;
                        this.cheatStartTime = System.currentTimeMillis();
                        this.cheatBuffer = new StringBuffer();
                    }
                    // Only 1, 3, 7 and 9 are recorded. Other keys neither add to the buffer nor reset
                    // it.
                    switch (keyCode) {
                        case KEY_NUM1: {
                            this.cheatBuffer.append("1");
                            break;
                        }
                        case KEY_NUM3: {
                            this.cheatBuffer.append("3");
                            break;
                        }
                        case KEY_NUM7: {
                            this.cheatBuffer.append("7");
                            break;
                        }
                        case KEY_NUM9: {
                            this.cheatBuffer.append("9");
                            break;
                        }
                    }
                    // The five-second limit is checked after the digit is added. A digit pressed
                    // late clears the buffer, and the next key starts a fresh window because
                    // cheatActive is then false.
                    if (System.currentTimeMillis() - this.cheatStartTime > 5000) {
                        this.cheatActive = false;
                        this.cheatBuffer = new StringBuffer();
                    }
                    // The full sequence jumps to the mission-complete screen and starts a new
                    // window.
                    if (this.cheatBuffer.toString().equals("97319731")) {
                        showMissionComplete();
                        this.cheatBuffer = new StringBuffer();
                        this.cheatActive = false;
                        return;
                    }
                    return;
                }
                case 3: {
                    if (action == FIRE) {
                        // With gmgEnabled the menu has an extra entry at index 3 that hands gmgUrl to
                        // the phone and moves the later entries down by one. Each switch must follow
                        // the order of GameText.mainMenuWithGames or GameText.mainMenu.
                        if (gmgEnabled) {
                            switch (menuCursor) {
                                case 0: {
                                    computeLevelWindow();
                                    state = 9;
                                    return;
                                }
                                case 1: {
                                    showText(false, (byte) 1);
                                    return;
                                }
                                case 2: {
                                    showText(false, (byte) 2);
                                    return;
                                }
                                case 3: {
                                    Main.main.platformRequest(gmgUrl);
                                    return;
                                }
                                case 4: {
                                    showText(false, (byte) 3);
                                    return;
                                }
                                case 5: {
                                    showConfirm(false, true, (byte) 0);
                                    return;
                                }
                            }
                            return;
                        }
                        switch (menuCursor) {
                            case 0: {
                                computeLevelWindow();
                                state = 9;
                                return;
                            }
                            case 1: {
                                showText(false, (byte) 1);
                                return;
                            }
                            case 2: {
                                showText(false, (byte) 2);
                                return;
                            }
                            case 3: {
                                showText(false, (byte) 3);
                                return;
                            }
                            case 4: {
                                showConfirm(false, true, (byte) 0);
                                return;
                            }
                        }
                        return;
                    }
                    // Action 7 comes from getGameAction for key codes 7 and 11 and acts as back,
                    // asking whether to exit.
                    if (action == 7) {
                        showConfirm(false, true, (byte) 0);
                        return;
                    }
                    // Left and up move to the previous entry and right and down to the next. Both
                    // wrap around menuItems, the list drawTitle chose on the last paint.
                    switch (action) {
                        case UP:
                        case LEFT: {
                            if (menuCursor > 0) {
                                --menuCursor;
                                return;
                            }
                            menuCursor = (byte) (menuItems.length - 1);
                            return;
                        }
                        case RIGHT:
                        case DOWN: {
                            if (menuCursor < menuItems.length - 1) {
                                ++menuCursor;
                                return;
                            }
                            menuCursor = 0;
                            return;
                        }
                    }
                    return;
                }
                case 4: {
                    // Either way, FIRE on the level-name screen switches to subState 14. There the
                    // world is drawn and script block 0 starts.
                    if (currentLevel != 0) {
                        if (action == FIRE) {
                            startLevel();
                        }
                        return;
                    }
                    if (action == FIRE) {
                        startLevel();
                    }
                    return;
                }
                case 5: {
                    // FIRE retries the same level through stage 2. Back unloads and returns to the
                    // title through stage 5.
                    if (action == FIRE) {
                        this.selectedTile = currentLevel == 0 || currentLevel == 6 || currentLevel == 11 || currentLevel == 16 ? (short) -1 : (short) 0;
                        this.startLoading((byte) 2);
                        return;
                    }
                    if (action == 7) {
                        this.restartGame();
                    }
                    return;
                }
                case 6: {
                    // FIRE starts a fade with alpha climbing from 0 in state 14. When the fade is
                    // done, paint calls advance.
                    if (action == FIRE) {
                        state = 14;
                        setFade(true, 0);
                    }
                    return;
                }
                case 7: {
                    switch (subScreen) {
                        case 0: {
                            // Key code 7 cancels the confirm screen back to the pause menu or the
                            // title, whichever showConfirm recorded.
                            if (keyCode == 7) {
                                state = this.returnToMenu ? (byte) 2 : (byte) 3;
                                return;
                            }
                            if (action == FIRE) {
                                if (allowExit) {
                                    Main.main.destroyApp(true);
                                    return;
                                }
                                restartGame();
                            }
                            return;
                        }
                    }
                    return;
                }
                case 8: {
                    this.onGameKey(keyCode, action);
                    return;
                }
                case 9: {
                    // Back returns to the title and FIRE loads the highlighted level. Other keys
                    // move the selection.
                    if (keyCode == 7) {
                        state = 3;
                        return;
                    }
                    if (action == FIRE) {
                        selectLevel();
                        return;
                    }
                    this.handleLevelKey(action);
                    return;
                }
                case 12: {
                    // linksDone is set only after the links have been painted once, so a key
                    // pressed before they appear is ignored.
                    if (action == FIRE && this.linksDone) {
                        this.restartGame();
                    }
                    return;
                }
                case 13: {
                    if (action == FIRE) {
                        state = 3;
                    }
                    return;
                }
                case 15: {
                    if (action == FIRE) {
                        state = 2;
                    }
                    return;
                }
                // State 99 starts the level on FIRE, and state 100 moves to the links screen on
                // FIRE.
                case 99: {
                    if (action == FIRE) {
                        this.startLevel();
                    }
                    return;
                }
                case 100: {
                    if (action == FIRE) {
                        state = 12;
                    }
                    return;
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private void drawLevelSelect(Graphics g) {
        // Centres Fonts.spacing rows of height font plus rowPadding. Row i shows level i +
        // scrollOffset, and the row at cursorBase is highlighted.
        int optionRowY = (110 - Fonts.spacing * (Fonts.fontHeight + rowPadding)) / 2;
        g.setClip(0, 0, 128, 110);
        clearScreen(g);
        g.setColor(16777215);
        for (int i = 0; i < Fonts.spacing; i++) {
            int optionNo = i + scrollOffset;
            String missionName = GameText.getMissionName((byte) optionNo);
            // With spacing 3, scrollOffset 2 and cursorBase 1, levels 2, 3 and 4 are listed and
            // level 3 is highlighted. Any unhighlighted level above unlockedLevels reads
            // "Deactivated".
            if (optionNo == cursorBase + scrollOffset) {
                drawTextBlock(g, missionName, 6, optionRowY + i * (rowPadding + Fonts.fontHeight), (byte) 0, new int[]{10679285, 10679285}, 116, 10);
                drawArrow(g, 32 - menuBlink - 9, optionRowY + i * (rowPadding + Fonts.fontHeight), 3);
                drawArrow(g, 96 + menuBlink, optionRowY + i * (rowPadding + Fonts.fontHeight), 0);
            } else {
                drawTextBlock(g, optionNo <= unlockedLevels ? missionName : "Deactivated", 6, optionRowY + i * (rowPadding + Fonts.fontHeight), (byte) 2, new int[]{9276813, 997176}, 116, 10);
            }
        }
        if (blinkDir) {
            if (menuBlink < 5) {
                menuBlink++;
            } else {
                blinkDir = false;
            }
        } else if (menuBlink > 0) {
            menuBlink--;
        } else {
            blinkDir = true;
        }
    }

    private void handleLevelKey(int action) {
        switch (action) {
            case UP: {
                // Up moves the highlight within the window first. Only at the top row does the
                // window scroll, and it stops at level 0.
                if (cursorBase > 0) {
                    --cursorBase;
                    break;
                }
                if (cursorBase <= 0 && scrollOffset > 0) {
                    --scrollOffset; break;
                }
                break;
            }
            case DOWN: {
                lastIndex = cursorBase + scrollOffset;
                // Down moves the highlight to at most row min(visibleRows, unlockedLevels), then
                // scrolls while the selected level is below unlockedLevels. With visibleRows 2 and
                // 15 levels unlocked, the highlight reaches row 2, then scrollOffset climbs to 13,
                // so level 15 is the last one reachable.
                int maxK = visibleRows > unlockedLevels ? unlockedLevels : visibleRows;
                if (cursorBase < maxK) {
                    cursorBase++; break;
                }
                if (cursorBase >= visibleRows && lastIndex < unlockedLevels) {
                    scrollOffset++;
                }
                break;
            }
        }
    }

    public final int getGameAction(int keyCode) {
        // Empty cases fall through, so device codes 1 to 7 share results with the number keys 2, 8,
        // 4, 6 and 5, which return the MIDP game actions UP, DOWN, LEFT, RIGHT and FIRE. Codes 7
        // and 11 give 7, used as back. Any other code gives 10000, which matches no case.
        switch (keyCode) {
            case 1: {
            }
            case KEY_NUM2: {
                return UP;
            }
            case 2: {
            }
            case KEY_NUM8: {
                return DOWN;
            }
            case 3: {
            }
            case KEY_NUM4: {
                return LEFT;
            }
            case 4: {
            }
            case KEY_NUM6: {
                return RIGHT;
            }
            case 5: {
            }
            case 6: {
            }
            case KEY_NUM5: {
                return FIRE;
            }
            case 7: {
            }
            case 11: {
                return 7;
            }
        }
        return 10000;
    }

    private static boolean isLeftSoftKey(int keyCode) {
        // Key 6 after Math.abs is the left soft key, which also comes from the select command.
        if (keyCode == 6) {
            return true;
        }
        return false;
    }

    public final void keyReleased(int keyCode) {
        // Only the game action reaches the player on release. It is not remapped for the direction
        // mode, unlike on press.
        int action = getGameAction(Math.abs(keyCode));
        if (this.player != null) {
            this.player.onKeyReleased(action);
        }
    }

    private void startLoading(byte stage) throws Exception {
        // Every loading job starts from an empty bar with all three flags clear. introDone is then
        // set by the first progress paint and loadDone by a paint that sees the full bar.
        state = 1;
        GameCanvas.stage = stage;
        progressWidth = 0;
        progressMax = 108;
        introDone = false;
        loadDone = false;
        resourcesLoaded = false;
        // Releases the cover image before the load. Stages 0, 3, 5 and 6 read it again.
        clearCover();
        // Keeps repainting the progress screen until loading finishes
        new Thread() {
            private final GameCanvas canvas;
            {
                this.canvas = GameCanvas.this;
                // threadRunning is set before start, so updateLoading can stop the thread even if
                // the thread has not run yet.
                threadRunning = true;
            }
            public final void run() {
                while (true) {
                    try {
                        while (true) {
                            this.canvas.repaint();
                            if (!threadRunning) break;
                            // Repaints every 80 milliseconds. Once the flag is cleared, it makes
                            // one last repaint and ends.
                            sleep(80L);
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        // An exception in the repaint loop is printed and the loop goes on. The
                        // thread ends only through the flag.
                        continue;
                    }
                    this.canvas.repaint();
                    return;
                }
            }
        }.start();
    }

    private void updateLoading() throws Exception {
        // resourcesLoaded keeps each job from running twice while run waits for the bar to be seen
        // full. Stage 3 never sets it.
        if (!resourcesLoaded) {
            switch (stage) {
                case 0:
                case 6: {
                    GameCanvas.loadRecord("rms", "record");
                    String controlValue = loadRecord("ctrl", "value");
                    // A missing control record gives mode 1. Only the stored value "1" selects
                    // mode 2.
                    directionMode1 = controlValue == null || !controlValue.equals("1");
                    String mapValue = loadRecord("ctrl", "smap");
                    if (mapValue != null) {
                        mapValue.equals("1");
                    }
                    // loadProgress needs visibleRows, so initLayout must already have run.
                    loadProgress();
                    loadGameImages();
                    loadCover();
                    resourcesLoaded = true;
                    break;
                }
                case 2: {
                    // Computes selectedTile before the load, the same way selectLevel and
                    // nextLevel do.
                    this.selectedTile = currentLevel == 0 || currentLevel == 6 || currentLevel == 11 || currentLevel == 16 ? (short) -1 : (short) 0;
                    // Loads the map, actors and script of currentLevel, then stores unlockedLevels
                    // so the progress survives a restart.
                    loadLevel(false);
                    saveProgress();
                    resourcesLoaded = true;
                    break;
                }
                case 3: {
                    // Releases the level before the links screen and reloads the cover.
                    unloadLevel();
                    loadCover();
                    break;
                }
                case 5: {
                    loadCover();
                    resourcesLoaded = true;
                    break;
                }
            }
        }
        // Marks the bar as full and stops the helper thread. The next paint then sees the full bar
        // and sets loadDone.
        progressWidth = progressMax - 4;
        threadRunning = false;
        repaint();
        // Moves on only once a paint has shown the full bar. Until then run calls this again on
        // its next loop.
        if (loadDone) {
            resumeAfterLoad();
        }
    }

    private void startScriptAt(int index) throws Exception {
        // Enters script mode and runs the first command of block index at once. Later commands run
        // from paint through runScriptFrame.
        busy = true;
        state = 2;
        subState = 4;
        startScriptIndex(index);
    }

    /**
     * Runs an arbitrary command list in frame-stepped mode. Any failure is printed and the states
     * stay switched.
     */
    public final void startScriptVector(Vector commands) {
        try {
            busy = true;
            state = 2;
            subState = 4;
            runScriptVector(commands);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private void loadScript(String path, byte levelIndex) throws Exception {
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
        // The event file holds one block per level. After the script blocks come actor states for
        // codes 1 through actorCount, and each actor in actorTable reads its own part of the
        // stream.
        skipToLevel(in, levelIndex);
        readScriptHeader(in);
        byte actorCount = in.readByte();
        int i = 0;
        while (i < actorCount) {
            Actor actor = findActor((byte) (i + 1));
            if (actor != null) {
                actor.loadState(in);
            }
            ++i;
        }
        in.close();
    }

    private void restartGame() throws Exception {
        // Releases the level, resets the title cursor and loads stage 5, which ends on the title
        // screen.
        unloadLevel();
        this.menuCursor = 0;
        startLoading((byte) 5);
    }

    public final void showMissionFailed() {
        // Input stays off until paint first draws the failure screen, so keys still in flight from
        // play are dropped.
        state = 5;
        this.inputEnabled = false;
    }

    private void showLinks() throws Exception {
        // The flags are cleared after loading starts, so state 12 first paints without the links.
        // Only a later paint lets FIRE leave.
        startLoading((byte) 3);
        this.linksDone = false;
        this.linksShown = false;
    }

    private void showMissionComplete() {
        state = 6;
        this.inputEnabled = false;
    }

    private void selectLevel() throws Exception {
        // The level is the highlighted row plus the window offset. The load ends on the level-name
        // screen through resumeAfterLoad.
        this.currentLevel = (byte) (this.cursorBase + this.scrollOffset);
        this.selectedTile = this.currentLevel == 0 || this.currentLevel == 6 || this.currentLevel == 11 || this.currentLevel == 16 ? (short) -1 : (short) 0;
        this.startLoading((byte) 2);
    }

    private void advance() throws Exception {
        this.nextLevel();
    }

    private void nextLevel() throws Exception {
        // Six levels, 0 to 5, are played in sequence. From level 5 the game goes to the links
        // screen instead of loading level 6.
        if (currentLevel + 1 >= 6) {
            showLinks();
            return;
        }
        // When the current level is already at or above unlockedLevels, both values grow. With
        // both at 2, the next load is level 3 and 3 becomes unlocked.
        if (currentLevel < unlockedLevels) {
            ++this.currentLevel;
        } else if (this.currentLevel >= unlockedLevels) {
            ++this.currentLevel;
            ++this.unlockedLevels;
        }
        this.selectedTile = this.currentLevel == 0 || this.currentLevel == 6 || this.currentLevel == 11 || this.currentLevel == 16 ? (short) -1 : (short) 0;
        this.startLoading((byte) 2);
    }

    private void stepLevel() throws Exception {
        this.nextLevel();
        this.actionPending = false;
    }

    private void drawDialog(Graphics g, String text) {
        // Wraps the text to 110 pixels. The frame is (font + 2) per line plus 10 pixels tall and
        // sits 3 pixels above the bottom edge.
        PagedTextBox textBox = new PagedTextBox(text, 110, Fonts.fontHeight, 10, Fonts.font, true);
        textBox.setStyle((byte) 0, 9298906, 0, 0);
        int boxHeight = textBox.lines.length * (Fonts.fontHeight + 2) + 8;
        boxHeight += 2;
        int boxY = 110 - boxHeight - 3;
        drawFrame(g, 5, boxY, 118, boxHeight);
        textBox.draw(g, 9, boxY + 4);
    }

    public final void run() {
        // One loop per frame. It requests a repaint, ends a cheat window older than five seconds,
        // and in state 1 also steps the loading work.
        while (running) {
            try {
                repaint();
                if (cheatActive && System.currentTimeMillis() - cheatStartTime > 5000) {
                    cheatActive = false;
                }
                switch (state) {
                    case 1:
                        // Loading waits for the first progress paint. Until then the loop runs
                        // again without sleeping.
                        if (!introDone) {
                            break;
                        }
                        updateLoading();
                        Thread.sleep(this.frameDelay);
                        break;
                    default:
                        Thread.sleep(this.frameDelay);
                        break;
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            // animTick advances even when the loop body threw.
            ++animTick;
            if (animTick >= 5) {
                animTick = 0;
            }
        }
    }

    private void startLevel() {
        // subState 14 makes the next paint draw the world and start script block 0.
        paused = false;
        state = 2;
        subState = 14;
    }

    private void showLevelName() {
        state = 4;
    }

    private void loadLevel(boolean reload) throws Exception {
        busy = false;
        // The map definition is read only once per canvas, and each level reuses the tile and
        // object tables. The order of the later calls matters: loadActors sets the player that
        // centerCameraOn reads, and loadScript looks up the actors it fills.
        if (!this.mapLoaded) {
            loadMap(this, "/res/0.mpd");
            this.mapLoaded = true;
        }
        unloadLevel();
        loadMapFile("/res/map.pak", currentLevel);
        setViewSize(128, 110);
        this.loaded = false;
        paused = false;
        loadActors("/res/spit.pak", reload, currentLevel);
        loadScript("/res/event.pak", currentLevel);
        centerCameraOn(this.player.tileX, this.player.tileY);
    }

    private void saveProgress() {
        try {
            RecordStore rs = new RecordStore();
            rs.open("rms");
            // Stores unlockedLevels as decimal text under "plan" in the "rms" store.
            rs.put("plan", new StringBuffer().append("").append(this.unlockedLevels).toString());
            rs.close();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private void loadProgress() {
        try {
            RecordStore rs = new RecordStore();
            rs.open("rms");
            // Reads the stored level count and places the level-list window on it.
            this.unlockedLevels = (byte) RecordStore.getInt("plan", 0);
            rs.close();
            computeLevelWindow();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private void computeLevelWindow() {
        // Puts the highlight on the highest unlocked level. With visibleRows 2 and 15 levels
        // unlocked, cursorBase is 2 and scrollOffset is 13. With 1 level unlocked, they are 1 and
        // 0.
        this.cursorBase = this.unlockedLevels > this.visibleRows ? this.visibleRows : this.unlockedLevels;
        this.scrollOffset = (byte) (this.unlockedLevels - this.cursorBase);
    }

    private void loadGameImages() throws Exception {
        shadowImage = Image.createImage("/res/shadow.png");
        arrowImage = Image.createImage("/res/jiantou.png");
        this.viewImage = Image.createImage("/res/view.png");
    }

    private void drawSoftKeys(Graphics g, String leftLabel, String rightLabel) {
        // Passing null hides a label. Any non-null value shows the fixed word, "OK" on the left or
        // "Back" on the right.
        int softkeyY = 110 - Fonts.fontHeight - 1;
        int softkeyRightX = 128 - Fonts.font.stringWidth("Back") + 5;
        if (leftLabel != null) {
            layoutText(g, "OK", 3, softkeyY, 10679285, 9276813, true, 128, 10, Fonts.font, 0);
        }
        if (rightLabel != null) {
            layoutText(g, "Back", softkeyRightX, softkeyY, 10679285, 9276813, true, 128, 10, Fonts.font, 0);
        }
    }

    private static void setFade(boolean fadeIn, int color) {
        GameCanvas.fadeIn = fadeIn;
        // A fade-in starts with alpha 0 and climbs. A fade-out starts with alpha 0xee in the top
        // byte and falls. Both take the given colour in the low 24 bits.
        GameCanvas.fadeColor = fadeIn ? 0x000000 | color : 0xee000000 | color;
        GameCanvas.fadeActive = true;
    }

    // Steps the overlay alpha once per call; returns true when the fade has finished.
    private static boolean fadeRect(Graphics g, int x, int y, int w, int h) {
        // The step is 0x11 in the alpha byte. A fade-in climbs from 0 to 0xee, which is -301989888
        // as a signed int, in 14 steps, then fills the area with colour 0 and reports done.
        int alphaStep = 285212672;
        if (GameCanvas.fadeActive) {
            if (GameCanvas.fadeIn) {
                if ((GameCanvas.fadeColor & ~0xffffff) == -301989888) {
                    g.setColor(0);
                    g.fillRect(x, y, w, h);
                    return true;
                }
                // The rectangle goes to the renderer as four corner points with fadeColor, alpha
                // included. Each call draws one step.
                renderer.fillRect(new int[]{x, x + w, x + w, x}, new int[]{y, y, y + h, y + h}, fadeColor);
                GameCanvas.fadeColor += alphaStep;
            } else {
                // A fade-out steps down from 0xee and reports done once the alpha byte is 0x11,
                // after 13 drawn steps. Nothing is drawn on the paint that reports done.
                if ((GameCanvas.fadeColor & ~0xffffff) == alphaStep) {
                    return true;
                }
                renderer.fillRect(new int[]{x, x + w, x + w, x}, new int[]{y, y, y + h, y + h}, fadeColor);
                GameCanvas.fadeColor -= alphaStep;
            }
        }
        return false;
    }

    private static int layoutText(Graphics g, String text, int x, int y, int baseColor, int shadowColor, boolean bold, int width, int lineHeight, Font font, int align) {
        PagedTextBox box = new PagedTextBox(text, width, Fonts.fontHeight, lineHeight, font, true);
        // When bold is false the shadow colour is negated before it reaches the text box.
        // Alignment values other than 0, 1 and 3 keep the text box's own default style.
        if (!bold) {
            shadowColor = -shadowColor;
        }
        switch (align) {
            case 0: {
                box.setStyle((byte) 0, baseColor, shadowColor, 0);
                break;
            }
            case 1: {
                box.setStyle((byte) 1, baseColor, shadowColor, 0);
                break;
            }
            case 3: {
                box.setStyle((byte) 3, baseColor, shadowColor, 0);
                break;
            }
        }
        box.draw(g, x, y);
        return box.lines.length;
    }

    private static int drawShadowText(Graphics g, String text, int x, int y, int color, boolean shadow, int width, int lineHeight, Font font, byte align) {
        PagedTextBox box = new PagedTextBox(text, width, Fonts.fontHeight, lineHeight, font, true);
        box.setStyle(align, color, -1, 0);
        // The shadow copy is drawn first, in colour 0 and one pixel down and to the right, so the
        // coloured text lands on top.
        if (shadow) {
            PagedTextBox shadowBox = new PagedTextBox(text, width, Fonts.fontHeight, lineHeight, font, true);
            shadowBox.setStyle(align, 0, -1, 0);
            shadowBox.draw(g, x + 1, y + 1);
        }
        box.draw(g, x, y);
        return box.lines.length;
    }

    private static void drawPlainText(Graphics g, String text, int tagX, int tagY) {
        // Resets the clip first, so a clip left by drawArrow does not hide the text.
        g.setClip(0, 0, 128, 110);
        g.setColor(10679285);
        g.drawString(text, tagX, tagY, 0);
    }

    private static void saveRecord(String storeName, String recordName, String data) {
        // Opens the named store, writes one value and closes it. Errors are only printed, so a
        // failed write goes unnoticed by the caller.
        try {
            RecordStore rs = new RecordStore();
            rs.open(storeName);
            rs.put(recordName, data);
            rs.close();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private static String loadRecord(String storeName, String recordName) {
        String data = null;
        try {
            // Returns null when the store cannot be opened or read, so callers must treat null as
            // "not set".
            RecordStore rs = new RecordStore();
            rs.open(storeName);
            data = RecordStore.getString(recordName);
            rs.close();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return data;
    }

    private void resumeAfterLoad() {
        // Maps the finished loading job to the next screen. Stages 0 and 5 lead to the title, 2 to
        // the level name, 3 to the links screen with a falling fade, and 6 to the start screen.
        switch (stage) {
            case 0:
            case 5: {
                state = 3;
                break;
            }
            case 2: {
                showLevelName();
                return;
            }
            case 3: {
                setFade(false, 0);
                state = 12;
                return;
            }
            case 6: {
                state = 13;
                return;
            }
        }
    }

    private static void drawFrame(Graphics g, int x, int y, int w, int h) {
        GraphicsUtil.getRenderer(g);
        // Draws two outline rectangles and two filled ones, each inset further. The inner fill
        // starts four pixels in.
        g.setColor(6545616);
        g.drawRect(x, y, w, h);
        g.setColor(4697506);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(71447);
        g.fillRect(x + 2, y + 2, w - 3, h - 3);
        g.setColor(473402);
        g.fillRect(x + 4, y + 4, w - 7, h - 7);
    }

    private void loadCover() throws Exception {
        this.coverImage = Image.createImage("/res/coverb.png");
        // Restarts the cover scroll counters that drawCover moves on each paint.
        this.coverScrollX = 0;
        this.coverScrollY = 128;
    }

    private void clearCover() {
        this.coverImage = null;
    }

    private void drawArrow(Graphics g, int objX, int offsetY, int dirX) {
        // The arrow image holds 9-pixel-wide cells side by side. Clipping to one 9 by 9 cell and
        // shifting the image left by dirX * 9 shows cell dirX at (objX, offsetY).
        g.setClip(objX, offsetY, 9, 9);
        g.drawImage(this.arrowImage, objX - dirX * 9, offsetY, 0x0);
        g.setClip(0, 0, 128, 110);
    }

    private void drawLevelName(Graphics g) {
        // Centres one line of the current level's name vertically.
        drawTextBlock(g, GameText.getMissionName(this.currentLevel), 6, (110 - (Fonts.fontHeight + 2)) / 2 + 1, (byte) 2, new int[]{10679285, 997176}, 116, 10);
    }

    private void readAppProperty() {
        try {
            if (Main.main != null) {
                gmgUrl = Main.main.getAppProperty("URL_ECAP_GMG");
            }
            if (gmgUrl != null) {
                if(gmgUrl.equals("0")) {
                    this.gmgEnabled = false;
                }else {
                    this.gmgEnabled = true;
                }
            } else {
                this.gmgEnabled = false;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            this.gmgEnabled = false;
        }
    }

    /**
     * The vectors are created once and then emptied for each level, so any holder of an old block
     * sees it cleared. Each block read becomes one entry, addressed by startScriptIndex and by
     * command 32.
     */
    private void readScriptHeader(DataInputStream in) throws Exception {
        if (scriptCommands == null) {
            scriptBlocks = new Vector();
            scriptCommands = new Vector();
        } else {
            scriptBlocks.removeAllElements();
            scriptCommands.removeAllElements();
        }
        byte scriptCount = in.readByte();
        for (int i = 0; i < scriptCount; ++i) {
            Vector commandVec = readBlock(in);
            scriptBlocks.addElement(commandVec);
        }
    }

    // Each command is its type as a string followed by an optional typed table.
    public static Vector readBlock(DataInputStream in) throws Exception {
        // The counts are signed bytes. dataType 4 means a command with no table, so the next
        // command follows at once.
        byte commandCount = in.readByte();
        Vector commands = new Vector(commandCount);
        for (int i = 0; i < commandCount; ++i) {
            byte actionType = in.readByte();
            // The type is stored as decimal text, and the script runner parses it back with
            // Byte.parseByte. A block with one command of type 9, data type 0, one row, one column
            // and the byte 5 gives ["9", {{5}}], a five-tick wait.
            commands.addElement(new StringBuffer().append("").append(actionType).toString());
            byte dataType = in.readByte();
            if (dataType == 4) continue;
            byte rowCount = in.readByte();
            byte colCount = in.readByte();
            switch (dataType) {
                case 0: {
                    byte[][] bytes = new byte[rowCount][];
                    for (int r = 0; r < rowCount; ++r) {
                        bytes[r] = GameCanvas.readBytes(in, colCount);
                    }
                    commands.addElement(bytes);
                    break;
                }
                // For string tables the column count is read but not used. Each row is one UTF
                // string.
                case 1: {
                    String[] names = new String[rowCount];
                    for (int r = 0; r < rowCount; ++r) {
                        names[r] = in.readUTF();
                    }
                    commands.addElement(names);
                    break;
                }
                case 2: {
                    int[][] ints = new int[rowCount][];
                    for (int r = 0; r < rowCount; ++r) {
                        int[] values = new int[colCount];
                        for (int c = 0; c < colCount; ++c) {
                            values[c] = in.readInt();
                        }
                        ints[r] = values;
                    }
                    commands.addElement(ints);
                    break;
                }
                case 3: {
                    short[][] shorts = new short[rowCount][];
                    for (int r = 0; r < rowCount; ++r) {
                        short[] values = new short[colCount];
                        for (int c = 0; c < colCount; ++c) {
                            values[c] = in.readShort();
                        }
                        shorts[r] = values;
                    }
                    commands.addElement(shorts);
                }
            }
        }
        return commands;
    }

    private Object nextScriptItem() {
        // Returns the item at scriptIndex and moves past it. Every command type and its table are
        // read through here, in pairs.
        Object next = this.scriptCommands.elementAt(this.scriptIndex);
        ++this.scriptIndex;
        return next;
    }

    public final boolean checkConditions(Vector conditions) {
        // Uses the same scriptCommands and scriptIndex fields as the script runner, so calling it
        // while a frame-stepped script is waiting replaces that script's position.
        this.scriptCommands = conditions;
        this.scriptIndex = 0;
        while (this.scriptIndex < this.scriptCommands.size()) {
            Actor roleActor;
            byte conditionType = Byte.parseByte((String)this.nextScriptItem());
            switch (conditionType) {
                // Type 1 requires each listed actor to hold a positive count of the item in column
                // 1. Otherwise it shows a keycard message and fails.
                case 1: {
                    byte[][] requirements = (byte[][])this.nextScriptItem();
                    int i = 0;
                    while (i < requirements.length) {
                        roleActor = findActor(requirements[i][0]);
                        if (roleActor.getCount(requirements[i][1]) <= 0) {
                            this.showMessage("You need a keycard !");
                            return false;
                        }
                        ++i;
                    }
                    break;
                }
                // Type 2 requires each listed actor to have status 2.
                case 2: {
                    byte[][] statuses = (byte[][])this.nextScriptItem();
                    int i = 0;
                    while (i < statuses.length) {
                        Actor roleActor2 = findActor(statuses[i][0]);
                        if (roleActor2.status != 2) return false;
                        ++i;
                    }
                    break;
                }
                // Type 3 requires each listed actor code to be missing from actorTable.
                case 3: {
                    byte[][] actors = (byte[][])this.nextScriptItem();
                    int i = 0;
                    while (i < actors.length) {
                        roleActor = findActor(actors[i][0]);
                        if (roleActor != null) {
                            return false;
                        }
                        ++i;
                    }
                    break;
                }
                // Type 4 requires each listed actor to stand on the tile given in columns 1 and 2.
                case 4: {
                    byte[][] positions = (byte[][])this.nextScriptItem();
                    int i = 0;
                    while (i < positions.length) {
                        roleActor = findActor(positions[i][0]);
                        if (roleActor.tileX != positions[i][1] || roleActor.tileY != positions[i][2]) {
                            return false;
                        }
                        ++i;
                    }
                }
            }
        }
        return true;
    }

    private boolean scriptDone() {
        if (this.scriptIndex >= this.scriptCommands.size()) {
            return true;
        }
        return false;
    }

    // Executes the next script command; returns true once control goes back to the player.
    private boolean runScriptStep() throws Exception {
        if (this.scriptDone()) {
            // When the list is used up, control goes back to the player in free play. The true
            // result tells runScriptBlocks to stop.
            this.enterFirstMap();
            return true;
        }
        // The pending list holds only actors touched by this command. runScriptFrame waits on them
        // before the next step.
        this.pendingActors.removeAllElements();
        byte commandType = Byte.parseByte((String)this.nextScriptItem());
        // Remembered so runScriptFrame and handleScriptKey know what the command is waiting for.
        this.scriptOp = commandType;
        switch (commandType) {
            // Command 3 sets each listed actor's facing. Actors of kind 2 also refresh their
            // slots.
            case 3: {
                byte[][] facings = (byte[][])this.nextScriptItem();
                for (int i = 0; i < facings.length; ++i) {
                    Actor actor = findActor(facings[i][0]);
                    actor.setFacing(facings[i][1]);
                    if (actor.kind == 2) {
                        actor.updateSlots();
                    }
                }
                break;
            }
            // Command 4 resets each listed actor and places it on the tile in columns 1 and 2.
            case 4: {
                byte[][] placements = (byte[][])this.nextScriptItem();
                for (int i = 0; i < placements.length; ++i) {
                    Actor actor = findActor(placements[i][0]);
                    actor.reset();
                    actor.placeAt(placements[i][1], placements[i][2]);
                    if (actor.kind == 2) {
                        actor.updateSlots();
                    }
                }
                break;
            }
            // Command 5 starts an animation on each actor, and the next step waits until none of
            // them is animating.
            case 5: {
                byte[][] animations = (byte[][])this.nextScriptItem();
                for (int i = 0; i < animations.length; ++i) {
                    Actor actor = findActor(animations[i][0]);
                    actor.setAnimation(animations[i][1]);
                    this.addPending(actor);
                }
                break;
            }
            // Command 6 changes map cells and their blocked state. moveCameraTo only records a
            // target and a step, so scrollX and scrollY stay as they are.
            case 6: {
                byte[][] cells = (byte[][])this.nextScriptItem();
                for (int i = 0; i < cells.length; ++i) {
                    this.setTile(cells[i][0], cells[i][1], cells[i][2]);
                    this.moveCameraTo(cells[i][0], cells[i][1]);
                }
                break;
            }
            // Command 7 places objects, stamping their footprints, and snaps the camera to each
            // one in turn, so the last entry decides the view.
            case 7: {
                byte[][] worldObjects = (byte[][])this.nextScriptItem();
                for (int i = 0; i < worldObjects.length; ++i) {
                    this.setMapObject(worldObjects[i][0], worldObjects[i][1], worldObjects[i][2]);
                    this.centerCameraOn(worldObjects[i][0], worldObjects[i][1]);
                }
                break;
            }
            // Command 8 pans from tile (path[0], path[1]) toward (path[2], path[3]) at 4 pixels a
            // frame. Panning from screen x 80 to 48 gives moveDx 32 with stepX +4, so scrollX
            // rises by 32 over eight frames.
            case 8: {
                byte[] path = ((byte[][])this.nextScriptItem())[0];
                this.centerCameraOn(path[0], path[1]);
                int fromX = this.tileToX(path[0], path[1]);
                int fromY = this.tileToY(path[0], path[1]);
                int toX = this.tileToX(path[2], path[3]);
                int toY = this.tileToY(path[2], path[3]);
                this.moveDx = fromX - toX;
                this.moveDy = fromY - toY;
                this.stepX = (byte) (this.moveDx > 0 ? 4 : -4);
                this.stepY = (byte) (this.moveDy > 0 ? 4 : -4);
                this.moveDx = Math.abs(this.moveDx);
                this.moveDy = Math.abs(this.moveDy);
                break;
            }
            // Command 9 waits. runScriptFrame checks waitTicks before decrementing it, so a value
            // of 3 lets the next step run on the fourth frame.
            case 9: {
                this.waitTicks = ((byte[][])this.nextScriptItem())[0][0];
                break;
            }
            // Command 29 activates each actor and waits for it, and command 11 deactivates it.
            // Codes missing from actorTable are skipped.
            case 11:
            case 29: {
                byte[][] targets = (byte[][])this.nextScriptItem();
                for (int i = 0; i < targets.length; ++i) {
                    Actor actor = this.findActor(targets[i][0]);
                    if (actor == null) continue;
                    if (commandType == 29) {
                        this.addPending(actor);
                        actor.activate();
                        continue;
                    }
                    actor.deactivate();
                }
                break;
            }
            // Command 12 marks each actor dead and command 13 clears the mark.
            case 12:
            case 13: {
                byte[][] groups = (byte[][])this.nextScriptItem();
                for (int i = 0; i < groups.length; ++i) {
                    Actor actor = findActor(groups[i][0]);
                    actor.dead = commandType == 12;
                }
                break;
            }
            case 14: {
                byte[][] lookups = (byte[][])this.nextScriptItem();
                for (int i = 0; i > lookups.length; ++i) {
                    this.findActor(lookups[i][0]);
                }
                break;
            }
            case 15: {
                byte[][] resets = (byte[][])this.nextScriptItem();
                for (int i = 0; i < resets.length; ++i) {
                    Actor actor = findActor(resets[i][0]);
                    actor.reset();
                }
                break;
            }
            // Command 16 moves each actor with placeAndRefresh and waits for it.
            case 16: {
                byte[][] placements = (byte[][])this.nextScriptItem();
                for (int i = 0; i < placements.length; ++i) {
                    Actor actor = findActor(placements[i][0]);
                    actor.placeAndRefresh(placements[i][1], placements[i][2]);
                    this.addPending(actor);
                }
                break;
            }
            // Command 17 adds column 2 to the count of item column 1 and command 31 subtracts it.
            // The result is stored as a byte, so 3 plus 2 gives 5 and 3 minus 2 gives 1.
            case 17:
            case 31: {
                byte[][] deltas = (byte[][])this.nextScriptItem();
                for (int i = 0; i < deltas.length; ++i) {
                    Actor actor = this.findActor(deltas[i][0]);
                    int count = actor.getCount(deltas[i][1]);
                    int newCount;
                    if (commandType == 17) {
                        newCount = count + deltas[i][2];
                    } else {
                        newCount = count - deltas[i][2];
                    }
                    actor.setCount((byte)newCount, deltas[i][1]);
                }
                break;
            }
            case 18: {
                byte[][] states = (byte[][])this.nextScriptItem();
                for (int i = 0; i < states.length; ++i) {
                    Actor actor = this.findActor(states[i][0]);
                    actor.state = states[i][1];
                }
                break;
            }
            // Command 30 toggles each actor open. Command 19 advances its phase and waits for it.
            case 19:
            case 30: {
                byte[][] toggles = (byte[][])this.nextScriptItem();
                for (int i = 0; i < toggles.length; ++i) {
                    Actor actor = this.findActor(toggles[i][0]);
                    if (commandType == 30) {
                        actor.toggleOpen();
                        continue;
                    }
                    this.addPending(actor);
                    actor.advancePhase();
                }
                break;
            }
            // Commands 20 and 21 start a fade with alpha falling or rising. runScriptFrame holds
            // the next step until fadeRect reports done.
            case 20: {
                setFade(false, 0);
                break;
            }
            case 21: {
                setFade(true, 0);
                break;
            }
            case 22: {
                byte[][] keys = (byte[][])this.nextScriptItem();
                // The table's second column indexes this array: the game actions up, down, left,
                // right and fire, then the 0 key. The same value is passed as both key code and
                // direction.
                int[] keyCodes = new int[]{UP, DOWN, LEFT, RIGHT, FIRE, KEY_NUM0};
                // Command 22 feeds each listed actor a key as if the player had pressed it.
                for (int i = 0; i < keys.length; ++i) {
                    Actor actor = this.findActor(keys[i][0]);
                    actor.onKey(keyCodes[keys[i][1]], keyCodes[keys[i][1]]);
                }
                break;
            }
            // Commands 23 to 25 switch to the mission-complete, mission-failed and links screens.
            // The script stays where it is.
            case 23: {
                this.showMissionComplete();
                break;
            }
            case 24: {
                this.showMissionFailed();
                break;
            }
            case 25: {
                this.showLinks();
                break;
            }
            // Command 26 ends the script and hands control to the player at once.
            case 26: {
                this.enterFirstMap();
                return true;
            }
            // Command 27 empties the current list, so the next step finds it done and returns to
            // play. The vector is emptied in place, so the block stored in scriptBlocks is emptied
            // too.
            case 27: {
                this.scriptCommands.removeAllElements();
                break;
            }
            // Command 28 shows a dialog line. handleScriptKey moves on only when FIRE or back is
            // pressed.
            case 28: {
                String[] textParts = (String[])this.nextScriptItem();
                this.scriptText = textParts[0];
                break;
            }
            // Command 32 jumps to the block numbered in its table and starts it from the beginning
            // in frame-stepped mode.
            case 32: {
                byte[][] indices = (byte[][])this.nextScriptItem();
                Vector blockData = (Vector)scriptBlocks.elementAt(indices[0][0]);
                this.setScriptBlocks(blockData);
                break;
            }
            case 33: {
                this.nextLevel();
                break;
            }
        }
        // Returning false tells runScriptBlocks that control has not yet gone back to the player.
        this.scriptCounter = 0;
        return false;
    }

    private void addPending(Actor actor) {
        // In frame-stepped mode the actor is prepared and marked animating, so pendingDone holds
        // the script until the animation clears the flag. runScriptBlocks does not wait.
        if (this.recording) {
            actor.prepare();
            actor.animating = true;
        }
        this.pendingActors.addElement(actor);
    }

    private boolean pendingDone() {
        int count = this.pendingActors.size();
        // Stops at the first actor still animating. finishStep runs on each actor before it, so
        // earlier actors can get finishStep on several frames before the list clears.
        for (int i = 0; i < count; i++) {
            Actor actor = (Actor)this.pendingActors.elementAt(i);
            if (actor.animating) {
                return false;
            }
            actor.finishStep();
        }
        return true;
    }

    private void handleScriptKey(int keyCode, int action) throws Exception {
        // Only the dialog command waits for a key. FIRE or key code 7 moves the script on.
        switch (this.scriptOp) {
            case 28: {
                if (action != FIRE && keyCode != 7) break;
                this.runScriptStep();
                break;
            }
        }
    }

    private void startScriptIndex(int index) throws Exception {
        Vector commands = (Vector)this.scriptBlocks.elementAt(index);
        this.runScriptVector(commands);
    }

    private void runScriptVector(Vector commands) throws Exception {
        // Frame-stepped mode: the first command runs now and runScriptFrame handles the rest.
        this.setScriptBlocks(commands);
        this.runScriptStep();
    }

    private void setScriptBlocks(Vector commands) {
        this.recording = true;
        this.scriptIndex = 0;
        this.scriptCommands = commands;
    }

    public final void runScriptBlocks(Vector commands) {
        // Runs the whole list at once in one call, with no waits on animations. The loop ends when
        // runScriptStep reports the end of the list or command 26, and both hand control back to
        // the player.
        this.recording = false;
        this.scriptIndex = 0;
        this.scriptCommands = commands;
        try {
            while (!this.runScriptStep()) {
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private void runScriptFrame(Graphics g) throws Exception {
        // Commands that started animations wait on pendingDone. The pan moves the view each frame
        // until both distances reach zero, and the wait and the fades wait on their counters.
        switch (this.scriptOp) {
            case 16: 
            case 29: 
            case 1: 
            case 2: {
                if (!this.pendingDone()) break;
                this.runScriptStep();
                break;
            }
            case 5: {
                if (!this.pendingDone()) break;
                this.runScriptStep();
                break;
            }
            case 8: {
                // Moves 4 pixels per frame on each axis and clamps the remaining distance at zero.
                // A distance that is not a multiple of 4 still ends after the last whole step.
                if (this.moveDx != 0) {
                    this.scrollX += this.stepX;
                    this.moveDx -= Math.abs(this.stepX);
                    if (this.moveDx <= 0) {
                        this.moveDx = 0;
                    }
                }
                if (this.moveDy != 0) {
                    this.scrollY += this.stepY;
                    this.moveDy -= Math.abs(this.stepY);
                    if (this.moveDy <= 0) {
                        this.moveDy = 0;
                    }
                }
                if (this.moveDx != 0 || this.moveDy != 0) break;
                this.runScriptStep();
                break;
            }
            case 9: {
                if (this.waitTicks-- <= 0) {
                    this.runScriptStep();
                }
                break;
            }
            case 19: {
                if (!this.pendingDone()) break;
                this.runScriptStep();
                break;
            }
            case 20: 
            case 21: {
                if (!GameCanvas.fadeRect(g, 0, 0, 128, 110)) break;
                this.runScriptStep();
                break;
            }
            case 28: {
                this.drawDialog(g, this.scriptText);
                break;
            }
            // Commands with nothing to wait for run one per frame, so a run of instant commands
            // takes one paint each.
            default: {
                this.runScriptStep();
            }
        }
        ++this.scriptCounter;
    }

    /**
     * The three sprite names set here are loaded into imageCache for each level by loadMapFile.
     */
    private void loadRoles() throws Exception {
        this.bombSpriteName = "bom";
        this.heroSpriteName = "hero1";
        this.enemySpriteName = "enemy1";
        this.guards = new Vector(5);
        try {
            this.imageCache = new Hashtable();
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/res/role.bin"));
            // Reads a role count, then for each role a kind byte, a name, a file name and nine
            // flag bytes. A flag byte of 0 means true.
            short roleCount = in.readShort();
            this.roleImages = new Image[roleCount];
            this.roleNames = new String[roleCount];
            this.roleFiles = new String[roleCount];
            this.roleSolid = new boolean[roleCount];
            this.roleBlock = new boolean[roleCount];
            this.roleLoop = new boolean[roleCount];
            this.roleTrigger = new boolean[roleCount];
            this.roleFly = new boolean[roleCount];
            this.roleSwim = new boolean[roleCount];
            this.roleFixed = new boolean[roleCount];
            this.roleHidden = new boolean[roleCount];
            this.roleStatic = new boolean[roleCount];
            this.roleKind = new short[roleCount];
            int i = 0;
            // The flags are read in the order solid, fixed, swim, fly, hidden, block, loop,
            // trigger and static, and this order must match the file.
            while (i < roleCount) {
                this.roleKind[i] = (short)in.readUnsignedByte();
                this.roleNames[i] = in.readUTF();
                this.roleFiles[i] = in.readUTF();
                this.roleSolid[i] = in.readByte() == 0;
                this.roleFixed[i] = in.readByte() == 0;
                this.roleSwim[i] = in.readByte() == 0;
                this.roleFly[i] = in.readByte() == 0;
                this.roleHidden[i] = in.readByte() == 0;
                this.roleBlock[i] = in.readByte() == 0;
                this.roleLoop[i] = in.readByte() == 0;
                this.roleTrigger[i] = in.readByte() == 0;
                this.roleStatic[i] = in.readByte() == 0;
                ++i;
            }
            in.close();
        } catch (Exception e2) {
            Main.Fake(e2);
            e2.printStackTrace();
        }
    }

    private void loadMap(GameCanvas gameCanvas, String path) throws Exception {
        this.game = gameCanvas;
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
            // Reads tile width and height, but the height is then set to 16, and the byte from the
            // file is only skipped over.
            this.tileWidth = in.readByte();
            this.tileHeight = in.readByte();
            this.tileHeight = 16;
            this.tilesWide = in.readByte();
            this.tilesHigh = in.readByte();
            // tileCount, the tile columns times the tile rows, is both the number of layers read
            // by readTiles and the limit used in drawTileGfx.
            this.tileCount = (byte)(this.tilesWide * this.tilesHigh);
            this.buildImages = new Image[2];
            int i = 0;
            while (i < this.buildImages.length) {
                 this.buildImages[i] = Image.createImage(new StringBuffer().append("/res/build").append(i).append(".png").toString());
                 i++;
            }
            // Twelve tile images. A missing file leaves its slot null, and drawing that slot
            // throws inside drawTileGfx's try block, where the error is printed.
            this.tileImages = new Image[12];
            int j = 0;
            while (j < 12) {
                try {
                    this.tileImages[j] = Image.createImage(new StringBuffer().append("/res/").append(j).append(".png").toString());
                } catch (Exception e1) {
                     this.tileImages[j] = null;
                }
                j++;
            }
            readTiles(in, this.tileCount);
            this.tileIds = null;
            byte tileTypeSize = in.readByte();
            // Three tables of tileTypeSize bytes follow: the graphics index, one table that is
            // skipped, and the flag bits.
            this.tileGfx = readBytes(in, tileTypeSize);
            readBytes(in, tileTypeSize);
            this.tileWalkable = new boolean[tileTypeSize];
            this.tileType = new byte[tileTypeSize];
            this.tileSolid = new byte[tileTypeSize];
            this.tileBlockAll = new byte[tileTypeSize];
            byte[] tileFlags = readBytes(in, tileTypeSize);
            // Flag bits per tile type, lowest bit first
            int k = 0;
            while (k < tileTypeSize) {
                // Bit 0 gives tileBlockAll and bit 1 gives tileSolid. Bits 2 and 3 are dropped,
                // bit 4 makes the type 2 and bit 5 makes it 1 (bit 4 wins if both are set), and
                // bit 6 fills tileWalkable. A flag value of 0x43 sets tileBlockAll, tileSolid and
                // tileWalkable.
                this.tileBlockAll[k] = (byte)(tileFlags[k] & 1);
                tileFlags[k] = (byte)(tileFlags[k] >> 1);
                this.tileSolid[k] = (byte)(tileFlags[k] & 1);
                tileFlags[k] = (byte)(tileFlags[k] >> 1);
                tileFlags[k] = (byte)(tileFlags[k] >> 1);
                tileFlags[k] = (byte)(tileFlags[k] >> 1);
                byte isLeft = (byte)(tileFlags[k] & 1);
                tileFlags[k] = (byte)(tileFlags[k] >> 1);
                byte isRight = (byte)(tileFlags[k] & 1);
                tileFlags[k] = (byte)(tileFlags[k] >> 1);
                // setTile and loadMapFile store this value straight into mapBlocked, so a set bit
                // 6 marks cells of this type as blocked.
                this.tileWalkable[k] = (tileFlags[k] & 1) == 1;
                if (isLeft == 1) {
                    this.tileType[k] = 2;
                } else if (isRight == 1) {
                    this.tileType[k] = 1;
                }
                k++;
            }
            byte actorTypeSize = in.readByte();
            this.actorOffsetX = new byte[actorTypeSize];
            this.actorOffsetY = new byte[actorTypeSize];
            this.actorSpriteX = new byte[actorTypeSize];
            this.actorSpriteY = new byte[actorTypeSize];
            this.actorFrames = new byte[actorTypeSize][];
            this.actorCols = new byte[actorTypeSize];
            this.actorRows = new byte[actorTypeSize];
            this.tileIndex = new byte[actorTypeSize];
            this.actorPaths = new short[actorTypeSize][];
            this.actorStartX = new short[actorTypeSize];
            this.actorStartY = new short[actorTypeSize];
            i = 0;
            // One record per object type fills the footprint, sprite and frame tables. The path
            // data is then dropped.
            while (i < actorTypeSize) {
                readActor(in, i);
                i++;
            }
            this.actorPaths = null;
            in.close();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    // Layers 2 and 3 are read but not kept.
    private void readTiles(DataInputStream in, int count) throws Exception {
        this.tileIds = new short[count][];
        this.tileCount = (byte)(this.tilesWide * this.tilesHigh);
        int i = 0;
        while (i < count) {
            // Layers 2 and 3 are still read, to keep the stream aligned. Every layer is tileWidth
            // * 15 shorts, which is 480 when tileWidth is 32.
            if (i == 2 || i == 3) {
                this.tileIds[i] = null;
                int k = 0;
                while (k < this.tileWidth * 15) {
                    in.readShort();
                    ++k;
                }
                ++i;
                continue;
            }
            this.tileIds[i] = new short[this.tileWidth * 15];
            int j = 0;
            int n = this.tileWidth * 15;
            while (j < n) {
                this.tileIds[i][j] = in.readShort();
                ++j;
            }
            ++i;
        }
    }

    private void readActor(DataInputStream in, int i) throws Exception {
        // Record layout: start x and y as shorts, an int count and that many path shorts, seven
        // bytes for offsets, sprite anchor, columns, rows and frame value, then columns times rows
        // footprint bytes.
        this.actorStartX[i] = in.readShort();
        this.actorStartY[i] = in.readShort();
        this.actorPaths[i] = new short[in.readInt()];
        int pathTileCount = this.actorPaths[i].length;
        int j = 0;
        while (j < pathTileCount) {
            this.actorPaths[i][j] = in.readShort();
            ++j;
        }
        this.actorOffsetX[i] = in.readByte();
        this.actorOffsetY[i] = in.readByte();
        this.actorSpriteX[i] = in.readByte();
        this.actorSpriteY[i] = in.readByte();
        this.actorCols[i] = in.readByte();
        this.actorRows[i] = in.readByte();
        this.tileIndex[i] = in.readByte();
        this.actorFrames[i] = GameCanvas.readBytes(in, this.actorCols[i] * this.actorRows[i]);
    }

    private void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    private void setTile(int tileX, int tileY, byte tile) {
        // The blocked state follows the new tile's type. Like the tile, the cell is indexed
        // [row][column].
        this.mapTiles[tileY][tileX] = tile;
        this.setBlocked(tileX, tileY, this.tileWalkable[tile]);
    }

    public final void setBlocked(int tileX, int tileY, boolean flag) {
        this.mapBlocked[tileY][tileX] = flag;
    }

    private void setMapObject(int tileX, int tileY, byte obj) {
        this.mapObjects[tileY][tileX] = obj;
        // Setting -128 clears the object but leaves the cells its footprint blocked.
        if (obj != -128) {
            this.stampFootprint(tileX, tileY, obj);
        }
    }

    public final Actor getActorAt(int tileX, int tileY) {
        return findActor(this.mapActors[tileY][tileX]);
    }

    public final Actor getObjectAt(int tileX, int tileY) {
        byte obj = this.mapObjects[tileY][tileX];
        // A negative object value refers to the actor with that absolute code.
        if (obj < 0) {
            return findActor((byte) Math.abs(obj));
        }
        return null;
    }

    private Actor findActor(byte code) {
        // Looks the actor up by code, as text. A code of 5 looks for "5", and a code with no
        // actor, such as -128, returns null.
        return (Actor)actorTable.get(new StringBuffer().append("").append(code).toString());
    }

    private Actor findActorByType(byte kind) {
        // Returns the first actor found whose roleIndex matches. If several match, which one comes
        // back depends on the Hashtable's enumeration order.
        Enumeration keys = actorTable.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Actor actor = (Actor)actorTable.get(key);
            if (actor.roleIndex != kind) continue;
            return actor;
        }
        return null;
    }

    // Skips the size-prefixed blocks of the levels before the wanted one.
    private static void skipToLevel(DataInputStream in, int levelIndex) throws Exception {
        // Layout: one header byte, then for each level a short length and that many bytes. The
        // wanted level's own length is read and left, so the stream stands at that level's data.
        in.readByte();
        int i = 0;
        while (i++ < levelIndex) {
            in.skipBytes(in.readShort());
        }
        in.readShort();
    }

    private void loadMapFile(String path, int levelIndex) {
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
            GameCanvas.skipToLevel(in, levelIndex);
            // After one byte, the map size is read. Tiles come as mapHeight rows of mapWidth
            // bytes.
            in.readByte();
            this.mapWidth = in.readByte();
            this.mapHeight = in.readByte();
            this.mapActors = new byte[this.mapHeight][this.mapWidth];
            this.visited = new byte[this.mapWidth * this.mapHeight];
            this.mapTiles = new byte[this.mapHeight][this.mapWidth];
            int y = 0;
            while (y < this.mapHeight) {
                this.mapTiles[y] = GameCanvas.readBytes(in, this.mapWidth);
                ++y;
            }
            this.mapObjects = new byte[this.mapHeight][this.mapWidth];
            int ty = 0;
            while (ty < this.mapHeight) {
                int tx = 0;
                while (tx < this.mapWidth) {
                    // Every object cell starts as -128, meaning empty.
                    this.mapObjects[ty][tx] = -128;
                    ++tx;
                }
                ++ty;
            }
            // Objects come as three byte lists of objCount entries each: ids, then columns, then
            // rows. Each object stamps its footprint into mapBlocked as soon as it is placed.
            int objCount = in.readInt();
            this.mapBlocked = new boolean[this.mapHeight][this.mapWidth];
            if (objCount > 0) {
                byte[] ids = GameCanvas.readBytes(in, objCount);
                byte[] xs = GameCanvas.readBytes(in, objCount);
                byte[] ys = GameCanvas.readBytes(in, objCount);
                int i = 0;
                while (i < objCount) {
                    this.mapObjects[ys[i]][xs[i]] = ids[i];
                    this.stampFootprint(xs[i], ys[i], ids[i]);
                    ++i;
                }
            }
            int cy = 0;
            while (cy < this.mapHeight) {
                int cx = 0;
                while (cx < this.mapWidth) {
                    byte tile = this.mapTiles[cy][cx];
                    // A cell with no tile (-1), no object and no footprint becomes blocked. A cell
                    // with a known tile type takes that type's bit-6 flag, unless a footprint
                    // already blocked it.
                    if (tile == -1 && !this.mapBlocked[cy][cx] && this.mapObjects[cy][cx] == -128) {
                        this.mapBlocked[cy][cx] = true;
                    } else if (tile >= 0 && tile < this.tileWalkable.length && !this.mapBlocked[cy][cx]) {
                        this.mapBlocked[cy][cx] = this.tileWalkable[tile];
                    }
                    ++cx;
                }
                ++cy;
            }
            // Caches one image per listed role name, skipping names already cached. A file that
            // fails to load is printed and left out of the cache.
            short actorCount = in.readShort();
            int i = 0;
            while (i < actorCount) {
                byte nameIndex = in.readByte();
                if (this.imageCache.get(this.roleNames[nameIndex]) == null) {
                    try {
                        Image img = Image.createImage(new StringBuffer().append("/res/").append(this.roleNames[nameIndex]).append(".png").toString());
                        this.imageCache.put(this.roleNames[nameIndex], img);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                ++i;
            }
            // The bomb, enemy and hero sprites are loaded for every level. readActorList uses the
            // enemy and hero images as mirror images.
            this.loadImage(this.bombSpriteName);
            this.loadImage(this.enemySpriteName);
            this.loadImage(this.heroSpriteName);
            in.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private void loadImage(String name) {
        // Loads each name at most once while it stays in the cache. unloadLevel empties the cache
        // between levels.
        if (this.imageCache.get(name) == null) {
            try {
                Image image = Image.createImage(new StringBuffer().append("/res/").append(name).append(".png").toString());
                this.imageCache.put(name, image);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    private void loadActors(String path, boolean spawnFromStart, byte levelIndex) throws Exception {
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
        GameCanvas.skipToLevel(in, levelIndex);
        this.readActorList(in, spawnFromStart);
        in.close();
    }

    private void clearMap() {
        int ty = 0;
        while (ty < this.mapHeight) {
            int tx = 0;
            while (tx < this.mapWidth) {
                this.mapActors[ty][tx] = -128;
                if (this.mapObjects[ty][tx] < 0) {
                    this.mapObjects[ty][tx] = -128;
                }
                ++tx;
            }
            ++ty;
        }
        this.defaultActor = this.findActorByType((byte) 0);
        actorTable.clear();
    }

    private void readActorList(DataInputStream in, boolean isStartLevel) throws Exception {
        // Clears the old actors first. clearMap removes actor-backed objects from the map and
        // empties actorTable.
        this.guards.removeAllElements();
        this.clearMap();
        byte actorCount = in.readByte();
        int length = this.visited.length;
        int i = 0;
        while (i < length) {
            this.visited[i] = 0;
            ++i;
        }
        if (actorCount > 0) {
            // Actors come as three byte lists of actorCount entries each: role indices, columns
            // and rows. Each actor's own data follows those lists.
            byte[] nameIndices = GameCanvas.readBytes(in, actorCount);
            byte[] xs = GameCanvas.readBytes(in, actorCount);
            byte[] ys = GameCanvas.readBytes(in, actorCount);
            int index = 0;
            while (index < actorCount) {
                byte roleIndex = nameIndices[index];
                String framePath = new StringBuffer().append("/res/").append(this.roleFiles[nameIndices[index]]).append(".dat").toString();
                // The actor's code is its position in the list, which is the key used in
                // actorTable and in scripts.
                Actor actor = new Actor(this, (byte)index, roleIndex);
                actor.sprite = new Animation(framePath, (Image)this.imageCache.get(this.roleNames[roleIndex]));
                // Roles named "hero" and "enemy" also get the second sprite image as their mirror
                // image.
                if (this.roleNames[roleIndex].equals("hero")) {
                    actor.sprite.data.mirrorImage = (Image)this.imageCache.get(this.heroSpriteName);
                }
                if (this.roleNames[roleIndex].equals("enemy")) {
                    actor.sprite.data.mirrorImage = (Image)this.imageCache.get(this.enemySpriteName);
                }
                actor.tileX = xs[index];
                actor.tileY = ys[index];
                // The role tables are copied onto the actor. jumpHeight takes roleKind, the value
                // drawObjectAt returns for solid actors.
                actor.jumpHeight = (byte) this.roleKind[roleIndex];
                actor.pickable = this.roleSolid[roleIndex];
                actor.solid = this.roleBlock[roleIndex];
                actor.locked = this.roleLoop[roleIndex];
                actor.active = this.roleFly[roleIndex];
                actor.breakable = this.roleSwim[roleIndex];
                actor.explosive = this.roleHidden[roleIndex];
                actor.fixed = this.roleFixed[roleIndex];
                actor.refresh(true);
                if (this.roleTrigger[roleIndex]) {
                    actor.markLinked(actor.locked);
                }
                // For each actor the stream holds the kind, then Actor.load's data, then the path.
                // Kind 0 becomes the player, and kind 2 is also listed in guards.
                actor.kind = in.readByte();
                Actor.load(actor, in);
                actor.loadPath(in);
                if (actor.kind == 0) {
                    this.game.player = actor;
                } else if (actor.kind == 2) {
                    this.guards.addElement(actor);
                }
                actorTable.put(new StringBuffer().append("").append(actor.code).toString(), actor);
                ++index;
            }
        }
        // A new bomb task is made for each level. canMove, drawActors and updateActors all read
        // it.
        this.bomb = new BombTask(this);
    }

    public final boolean isWalkable(byte[] path) {
        // The path is a coordinate pair from neighbor. A null, meaning off the map, counts as not
        // walkable.
        if (path == null) {
            return false;
        }
        if (this.mapBlocked[path[1]][path[0]]) {
            return false;
        }
        return true;
    }

    public static byte turnDirection(boolean clockwise, byte direction) {
        // The clockwise flag maps 0 to 2, 2 to 1, 1 to 3 and 3 to 0. The other value walks that
        // cycle backwards, and unknown codes give 0.
        switch (direction) {
            case 0: {
                return clockwise ? (byte) 2 : (byte) 3;
            }
            case 1: {
                return clockwise ? (byte) 3 : (byte) 2;
            }
            case 2: {
                return clockwise ? (byte) 1 : (byte) 0;
            }
            case 3: {
                return clockwise ? (byte) 0 : (byte) 1;
            }
        }
        return 0;
    }

    private void updateActors() {
        Enumeration keys = actorTable.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Actor roleActor = (Actor)actorTable.get(key);
            // Every other actor updates before the player, and the bomb updates last. drawWorld
            // calls this, so the game advances once per world paint.
            if (roleActor == null || roleActor.kind == 0) continue;
            roleActor.update();
        }
        this.player.update();
        this.bomb.update();
    }

    // Isometric screen position of a tile
    public final int tileToX(int tileX, int tileY) {
        // With tileWidth 32, tile (2, 3) is at x 80.
        return tileX * (this.tileWidth / 2) + tileY * (this.tileWidth / 2);
    }

    public final int tileToY(int tileX, int tileY) {
        // The top edge of the diamond is at tile (mapWidth - 1, 0). With mapWidth 10 and
        // tileHeight 16, the start is 72, and tile (2, 3) is at 72 - 16 + 24 = 80.
        int startTileY = (this.mapWidth - 1) * (this.tileHeight / 2);
        return startTileY - tileX * (this.tileHeight / 2) + tileY * (this.tileHeight / 2);
    }

    public final void centerCameraOn(byte tileX, byte tileY) {
        int px = this.tileToX(tileX, tileY);
        int py = this.tileToY(tileX, tileY);
        // Puts the tile at the middle of the view, shifted half a tile left, and sets the scroll
        // at once. A tile at (80, 80) in a 128 by 110 view with tileWidth 32 gives scroll (-32,
        // -25).
        this.cameraX = -px + this.viewWidth / 2 - this.tileWidth / 2;
        this.cameraY = -py + this.viewHeight / 2;
        this.scrollX = this.cameraX;
        this.scrollY = this.cameraY;
    }

    private void moveCameraTo(short tileX, short tileY) {
        int px = this.tileToX(tileX, tileY);
        int py = this.tileToY(tileX, tileY);
        // Records a target scroll and a fixed step of 5 pixels toward it on each axis. scrollX and
        // scrollY are not changed here.
        this.cameraX = -px + this.viewWidth / 2;
        this.cameraY = -py + 55;
        this.cameraStepX = (byte) ((this.cameraX - this.scrollX) / 8);
        this.cameraStepX = (byte)(this.cameraStepX >= 0 ? 5 : -5);
        this.cameraStepY = (byte) ((this.cameraY - this.scrollY) / 8);
        this.cameraStepY = (byte)(this.cameraStepY >= 0 ? 5 : -5);
    }

    private void drawWorld(Graphics g) {
        // Tiles go down before objects and actors, so sprites cover the floor.
        g.setColor(3865);
        g.fillRect(0, 0, 128, 110);
        try {
            this.drawTiles(g);
            this.drawActors(g);
            g.setClip(0, 0, 128, 110);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // The view size is reset and the actors are updated after drawing, so each paint that
        // draws the world also advances the game.
        this.setViewSize(128, 110);
        this.updateActors();
    }

    private void drawActors(Graphics g) {
        drawCount = 0;
        Actor actor = this.game.player;
        int startX = this.scrollX;
        int startY = this.scrollY;
        int halfW = this.tileWidth / 2;
        int halfH = this.tileHeight / 2;
        // Walks the map row by row, and each row from its last column to its first. Every step
        // goes half a tile left and half a tile down, which draws nearer cells later. baseX puts
        // column mapWidth - 1 of row 0 at the screen x that tileToX gives it.
        int baseX = this.mapWidth * halfW - halfW;
        int ty = 0;
        while (ty < this.mapHeight) {
            int px = baseX + startX + ty * halfW;
            int py = startY + ty * halfH;
            int tx = this.mapWidth - 1;
            while (tx >= 0) {
                // Cells outside the view are skipped. A tile height of margin is kept above and
                // below for tall sprites.
                if (px + this.tileWidth > 0 && px < this.viewWidth && py + this.tileHeight > 0 && py - this.tileHeight <= this.viewHeight) {
                    short tileFrame;
                    byte objId = this.mapObjects[ty][tx];
                    if (objId != -128) {
                        this.drawObject(g, px, py, objId);
                    }
                    // Objects of a known type raise whatever is drawn after them on the same cell
                    // by their frame value. Actors that are solid raise the frame again through
                    // drawObjectAt.
                    if (objId >= 0) {
                        tileFrame = this.tileIndex[objId];
                    } else {
                        tileFrame = 0;
                    }
                    byte actorId = this.mapActors[ty][tx];
                    if (actorId != -128) {
                        tileFrame = this.drawObjectAt(g, actorId, tileFrame);
                    }
                    if (this.bomb.tileX == tx && this.bomb.tileY == ty) {
                        this.bomb.render(g, tileFrame);
                    }
                    if (actor.tileX == tx && actor.tileY == ty) {
                        actor.render(g, 0, 0, tileFrame);
                    }
                    g.setClip(0, 0, 128, 110);
                    // Building image 1 is drawn last on its cell so it covers the actors standing
                    // there.
                    if (objId == 1) {
                        g.drawImage(this.buildImages[objId], px - this.actorSpriteX[objId], py - this.actorSpriteY[objId], 0x0);
                    }
                }
                px -= halfW;
                py += halfH;
                --tx;
            }
            ++ty;
        }
    }

    private void drawTiles(Graphics g) {
        int startX = this.scrollX;
        int startY = this.scrollY;
        int halfW = this.tileWidth / 2;
        int halfH = this.tileHeight / 2;
        int baseX = this.mapWidth * halfW - halfW;
        int ty = 0;
        while (ty < this.mapHeight) {
            int px = baseX + startX + ty * halfW;
            int py = startY + ty * halfH;
            int tx = this.mapWidth - 1;
            while (tx >= 0) {
                int tileId = ty * this.mapWidth + tx;
                if (px + this.tileWidth >= 0 && px < this.viewWidth && py + this.tileHeight >= 0 && py < this.viewHeight) {
                    // Once a cell is marked visited and no script is starting or running, it shows
                    // viewImage instead of its tile.
                    if (this.visited[tileId] != 0 && !busy) {
                        g.setClip(0, 0, 128, 110);
                        g.drawImage(this.game.viewImage, px, py, 0x0);
                    } else {
                        byte data = this.mapTiles[ty][tx];
                        // Bit 6 hides the tile; the low six bits are the tile type
                        if ((data >> 6 & 1) != 1) {
                            this.drawTileGfx(g, px, py, (byte)(data & 0x3f));
                        }
                    }
                }
                px -= halfW;
                py += halfH;
                --tx;
            }
            ++ty;
        }
    }

    public final boolean isInBounds(int tileX, int tileY) {
        if (tileX >= 0 && tileX < this.mapWidth && tileY >= 0 && tileY < this.mapHeight) {
            return true;
        }
        return false;
    }

    private byte drawObjectAt(Graphics g, byte actorId, short frame) {
        // Looks the actor up by absolute code. A solid actor returns its jumpHeight so later
        // drawing on the cell is raised. Otherwise the result is 0.
        Actor actor = (Actor)actorTable.get(new StringBuffer().append("").append(Math.abs(actorId)).toString());
        if (actor != null) {
            actor.render(g, 0, 0, frame);
            if (actor.solid) {
                return actor.jumpHeight;
            }
        }
        return 0;
    }

    public static byte computeDirection(byte dx1, byte dy1, byte dx2, byte dy2) {
        // Same row: 3 if x grows, else 2. Same column: 1 if y grows, else 0. Diagonal: 3 if x
        // grows, else 1, so (1, 1) to (2, 2) gives 3.
        if (dy2 == dy1) {
            if (dx2 > dx1) {
                return 3;
            }
            return 2;
        }
        if (dx2 == dx1) {
            if (dy2 > dy1) {
                return 1;
            }
            return 0;
        }
        if (dx2 > dx1) {
            return 3;
        }
        return 1;
    }

    public final boolean isTileSolid(int tileX, int tileY) {
        // Only a cell with a tile and no object can be solid, and then only when its type has the
        // block-all bit.
        byte tile = this.mapTiles[tileY][tileX];
        byte obj = this.mapObjects[tileY][tileX];
        byte tileIndex = (byte)(tile & 63);
        if (tile != -1 && tileIndex >= 0 && obj == -128) {
            if (this.tileBlockAll[tileIndex] == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean canMove(int tileX, int tileY) {
        // True for an actor, a static object, the bomb while not done, a blocked cell that
        // isTileSolid does not flag, a tile type with the solid bit, or no tile at all. A free
        // cell whose tile type has the solid bit clear gives false.
        byte actor = this.mapActors[tileY][tileX];
        if (actor != -128) {
            return true;
        }
        byte obj = this.mapObjects[tileY][tileX];
        if (obj != -128 && obj >= 0) {
            return true;
        }
        if (!this.bomb.done && this.bomb.tileX == tileX && this.bomb.tileY == tileY) {
            return true;
        }
        byte tile = this.mapTiles[tileY][tileX];
        byte tileIndex = (byte)(tile & 63);
        if (this.mapBlocked[tileY][tileX] && !this.isTileSolid(tileX, tileY)) {
            return true;
        }
        if (tile != -1 && tileIndex >= 0) {
            if (this.tileSolid[tileIndex] == 1) {
                return true;
            }
            return false;
        }
        if (tile < 0) {
            return true;
        }
        return false;
    }

    public final boolean isBlocked(int x, int y, boolean checkActors) {
        // Off-map coordinates count as blocked.
        if (y >= 0 && x >= 0 && y < this.mapHeight && x < this.mapWidth && y < 128) {
            if (this.mapBlocked[y][x]) {
                return true;
            }
            // With checkActors set, an actor on the cell blocks only when isDangerous says so. The
            // player's own cell blocks when the player's clearCell flag is set.
            if (checkActors) {
                Actor roleActor;
                byte actorCode = this.mapActors[y][x];
                if (actorCode != -128 && (roleActor = this.findActor(actorCode)) != null) {
                    return GameCanvas.isDangerous(roleActor);
                }
                if (x == this.game.player.tileX && y == this.game.player.tileY && this.game.player.clearCell) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private static boolean isDangerous(Actor actor) {
        if (actor != null) {
            // An actor counts as dangerous when it is locked, from the role's loop flag, and its
            // state is not 10.
            if (actor.state != 10 && actor.locked) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static byte oppositeDir(byte direction) {
        // Swaps up with down and left with right. Unknown codes give 0.
        switch (direction) {
            case 0: {
                return 1;
            }
            case 1: {
                return 0;
            }
            case 2: {
                return 3;
            }
            case 3: {
                return 2;
            }
        }
        return 0;
    }

    public final byte[] neighbor(int tileX, int tileY, byte direction) {
        byte[] coords = new byte[2];
        // Returns the neighbouring cell as a byte pair [column, row], or null when it lies off the
        // map.
        int nx = tileX + dirX[direction];
        int ny = tileY + dirY[direction];
        coords[0] = (byte)nx;
        coords[1] = (byte)ny;
        if (nx < 0 || ny < 0 || nx >= this.mapWidth || ny >= this.mapHeight) {
            return null;
        }
        return coords;
    }

    private void drawObject(Graphics g, int x, int y, int type) {
        ++drawCount;
        // Type 0 draws building image 0 at the object's anchor. A negative value draws the actor
        // with that code. Type 1 is drawn later by drawActors, and other types draw nothing here.
        if (type == 0) {
            g.drawImage(this.buildImages[type], x - this.actorSpriteX[type], y - this.actorSpriteY[type], 0x0);
        } else if (type < 0) {
            this.drawObjectAt(g, (byte) Math.abs(type), (short)0);
        }
    }

    public final int tileIndexAt(int tileX, int tileY) {
        // The same flat index that drawTiles uses for the visited array.
        return tileY * this.mapWidth + tileX;
    }

    private void drawTileGfx(Graphics g, int drawX, int drawY, int tileIndex) {
        byte tid;
        if (tileIndex >= this.tileCount) {
            return;
        }
        // Turns a tile type into a tile image index. Indices 2 and 3 both use image 1, and indices
        // at or above tileCount are skipped.
        tid = this.tileGfx[tileIndex];
        try {
            if (tid < this.tileCount) {
                if (tid == 2 || tid == 3) {
                    tid = 1;
                }
                g.drawImage(this.tileImages[tid], drawX, drawY, 0x0);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private void unloadLevel() {
        // Releases level data and images. actorTable itself is emptied later, by clearMap when the
        // next actor list is read.
        this.textBox = null;
        this.textLines = null;
        this.bomb = null;
        this.imageCache.clear();
        int i = 0;
        while (i < this.roleImages.length) {
            this.roleImages[i] = null;
            ++i;
        }
        this.mapActors = null;
        this.mapObjects = null;
        this.mapBlocked = null;
        this.mapTiles = null;
        this.visited = null;
        // Releases each actor's sprite image and drops the sprite, so old actors cannot be drawn
        // after this.
        Enumeration keys = actorTable.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Actor actor = (Actor)actorTable.get(key);
            if (actor.sprite == null) continue;
            actor.sprite.releaseImage();
            actor.sprite = null;
        }
        System.gc();
        Thread.yield();
    }

    public static final byte[] readBytes(DataInputStream in, int count) throws Exception {
        byte[] buffer = new byte[count];
        // readFully throws an EOFException if the stream ends before count bytes have arrived.
        in.readFully(buffer, 0, count);
        return buffer;
    }

    // Stamps an object's footprint into the blocked map.
    private void stampFootprint(int tileX, int tileY, int objType) {
        // Moves the anchor by the type's offsets, then stamps rows going up the map and columns
        // going right. An offset (1, 0) with a 2 by 2 footprint placed at (5, 5) covers columns 4
        // and 5 of rows 5 and then 4.
        tileY += this.actorOffsetY[objType];
        tileX -= this.actorOffsetX[objType];
        byte w = this.actorCols[objType];
        byte h = this.actorRows[objType];
        int startY = tileY;
        byte[] data = this.actorFrames[objType];
        int ty = 0;
        while (ty < h) {
            int tx;
            int sx = tileX;
            tx = 0;
            while (tx < w) {
                if (sx >= 0 && startY >= 0 && sx < this.mapWidth && startY < this.mapHeight) {
                    byte cell = data[ty * w + tx];
                    // Cells off the map are skipped. A footprint cell of 1 blocks the map cell,
                    // and any other value clears it, overwriting what was there.
                    this.mapBlocked[startY][sx] = cell == 1;
                }
                ++sx;
                ++tx;
            }
            --startY;
            ++ty;
        }
    }
}
