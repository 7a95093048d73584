/*
 * Runs the game's screens as a state machine. init loads the config, strings, sprite sheets, fonts
 * and sound data from resources, and each call to render draws the current screen, reads keys
 * through GameCanvas and moves between screens with setState. Level data are loaded a few steps
 * per call by loadStep while a progress bar is drawn. The play state then scrolls a wrapping tile
 * cache, drives the WidgetNode list and draws the HUD or an open dialog on top. Menu and text
 * screens share one ScrollableTextList and the scratch arrays tmpRect and tmpBox, so drawPanel
 * must run before setupTextBox reads tmpRect. Most methods first compare one initGuard field with
 * an entry of SplashCanvas.decodedKeys and return at once when they differ, giving false or 0
 * where a value is due.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Apart from init, render and the resource loaders, every member is static, so state set by one
 * screen stays visible to later screens and to the public static entry points such as openDialog,
 * loadImage and the sound methods.
 */
public final class Game {

    /**
     * Number of image slots, read from /res/cfg; a null slot in images means the image is not
     * loaded, and loadImage fills it on demand.
     */
    static int imageCount;
    static Image[] images;

    /**
     * Flat bit set with one bit per image and level: bit imageIndex * levelCount + level marks the
     * image as used by that level. With levelCount 3, image 2 in level 1 is bit 7.
     */
    static int[] imageFlags;
    private static int entityCount;
    /**
     * Sprite sheets loaded from /res/a, one per entry counted in /res/cfg; fonts and widgets refer
     * to them by index.
     */
    static SpriteFrames[] entities;
    private static String[] texts;
    /**
     * Scratch buffer reused by loadStrings for every string before it is copied into a String.
     */
    private static char[] charBuffer = new char[1024];

    static int levelCount;
    /**
     * Stays -1 until a level has loaded; the menus set it to the chosen level before state 5 loads
     * it, and loadStep sets it again once the map has been read.
     */
    static int currentLevel = -1;
    /**
     * Highest finished level, read from the one-byte record "pk1" at init, or -1 when that read
     * returns 0; the level list offers unlockedLevel + 2 entries, capped at levelCount.
     */
    private static int unlockedLevel;

    /**
     * During the intro this is the animated logo widget; afterwards its sheet supplies the panels,
     * bars, arrows and HUD layers for every screen.
     */
    static WidgetNode screenObject;
    private static Image splashImage;
    /**
     * Record buffer for "pk1"; byte 0 holds unlockedLevel.
     */
    private static byte[] saveData = new byte[4];
    static TextLayout[] fonts;
    /**
     * Screen number switched on by render. Apart from the intro steps 0 to 2, which render
     * advances directly, it changes only through setState so each screen's setup runs first.
     */
    static int state;
    /**
     * Incremented at the top of every render call and reset by setState for some screens; the
     * loading screen reuses it as the loadStep position from 0 to 100 and the level-intro screen
     * as a scroll timer.
     */
    private static int frameCounter;

    /**
     * State that was current when screen 9, 10 or 14 was entered; their back keys go there.
     */
    private static int returnState;
    /**
     * Set when a screen's text box must be refilled; setupTextBox and drawTextPanel clear it after
     * rebuilding the box on the next frame.
     */
    private static boolean layoutDirty;
    /**
     * Highlighted entry of the main menu, wrapping within 0 to menuSize - 1; setState overwrites
     * it with its second argument.
     */
    private static int menuIndex;
    /**
     * Entry count of the main menu (6) or item count of the list screens 6 and 8.
     */
    private static int menuSize;

    /**
     * Each pair is passed to GameCanvas.setAllowed in init, with the pair's position as the first
     * argument.
     */
    private static int[][] keyMappings = new int[][]{{50, 16384}, {56, 16385}, {52, 16386}, {54, 16387}, {53, 16388}};

    /**
     * Starts false, and startSound does nothing while it is false, so the answer on screen 15
     * decides whether the menu music plays.
     */
    private static boolean soundEnabled;
    /**
     * One player per sound id, created when the sound is first started.
     */
    private static Player[] players;
    private static byte[][] soundData;
    /**
     * Id of the sound last started, or -1 before any; stopSound leaves it set so startSound can
     * resume the same player.
     */
    private static int currentSound;
    /**
     * Byte length of each sound block in /res/snd, in file order; entry i is the length of sound
     * i.
     */
    private static int[] soundSizes = new int[]{8192, 435, 86, 2538};

    /**
     * Each row is a run of six-value groups. init shifts them once with GameCanvas.offsetRegions,
     * and setState installs one row as GameCanvas.hitRegions: row 1 for the main menu, row 2 for
     * list and result screens, row 0 for text prompts, row 3 during play.
     */
    private static short[][] touchRegions = new short[][]{
        {514, 0, -30, 30, 0, 16389, 4626, -30, -30, 0, 0, 16390},
        {12850, -65, -23, -35, 0, 16386, 12850, 35, -23, 65, 0, 16387, 12850, -35, -23, 35, 0, 16388},
        {514, 0, -30, 50, 0, 16389, 4626, -50, -30, 0, 0, 16390},
        {514, 0, -30, 30, 0, 16389}
    };

    /**
     * True while a dialog is drawn over the play screen and takes the advance keys.
     */
    private static boolean dialogOpen;
    /**
     * Actor whose needsLayout was cleared by openDialog; closeDialog restores it.
     */
    private static GameActor currentDialog;
    /**
     * Row of GameActor.animationFrames that holds the dialog as triples of portrait value,
     * portrait layer and text index.
     */
    private static int dialogId;
    /**
     * Offset of the current triple in that row, always a multiple of 3.
     */
    private static int dialogStep;
    /**
     * Chosen from bit 0x400 of the triple's first value: clear means the portrait is drawn at the
     * left edge.
     */
    private static boolean portraitOnLeft;

    /**
     * Frame passed to drawComposite for the dialog: full screen in slots 0 to 3 and the dialog box
     * height in slot 5.
     */
    private static int[] dialogRect = new int[6];
    /**
     * Single text box shared by menus, lists, prompts and dialogs; each screen refills it before
     * use.
     */
    private static ScrollableTextList textBox;
    /**
     * Each initGuardN is compared with SplashCanvas.decodedKeys[N] at the top of the methods
     * below, which skip their work when the two differ.
     */
    public static int initGuard8 = 58825;

    public static int initGuard9 = 56919;

    public static int initGuard10 = 17415;
    public static int initGuard11 = 13277;
    public static int initGuard12 = 61668;
    public static int initGuard13 = 57227;

    /**
     * Must run before render: it sizes the tile cache, fills the widget pool and loads every
     * resource table. An exception while reading resources is printed and the rest of init is
     * skipped, leaving later tables null.
     */
    public final void init() {
        if (initGuard11 != SplashCanvas.decodedKeys[11]) return;
        GameCanvas.offsetRegions(touchRegions);
        // A record read returning 0 is treated as no saved progress, which gives -1 so only the
        // first level is offered.
        unlockedLevel = GameCanvas.readWriteRecord("pk1", false, 1, saveData, 0, 0) == 0 ? -1 : (int) saveData[0];
        int screenW = GameCanvas.screenWidth;
        int screenH = GameCanvas.screenHeight;
        // Rounds the screen up to whole 16-pixel tiles plus at least one spare tile: width 176
        // gives 192, and width 130 gives (8 + 2) * 16 = 160. The spare tile lets the cache hold a
        // partly scrolled view.
        TileMap.cacheWidth = (screenW & 0xf) == 0 ? screenW + 16 : (screenW >> 4) + 2 << 4;
        TileMap.cacheHeight = (screenH & 0xf) == 0 ? screenH + 16 : (screenH >> 4) + 2 << 4;
        TileMap.tileCols = TileMap.cacheWidth >> 4;
        TileMap.tileRows = TileMap.cacheHeight >> 4;
        // Off-screen image that tiles are drawn into with wrapping coordinates; state 7 copies the
        // visible part of it to the screen.
        TileMap.screenGraphics = (TileMap.screenImage = Image.createImage(TileMap.cacheWidth, TileMap.cacheHeight)).getGraphics();
        TileMap.viewWidth = screenW;
        TileMap.viewHeight = screenH;
        // Pool slots 0 to 39 each get their own GameActor.
        WidgetNode.initPool(40, 10);
        for (int i = 0; i < 40; i++) WidgetNode.register(i, new GameActor());

        for (int i = 0; i < keyMappings.length; i++) GameCanvas.setAllowed(i, keyMappings[i]);
        try {
            DataInputStream stream;

            // /res/cfg is read strictly in order: sheet count, image count and level count as
            // bytes, then the image/level bit set, the widget code table, the sine table and the
            // fonts. The entities array is created first because TextLayout.read receives it,
            // although its entries are only filled by loadEntities afterwards.
            entities = new SpriteFrames[entityCount = (stream = new DataInputStream(getClass().getResourceAsStream("/res/cfg"))).readByte()];
            images = new Image[imageCount = stream.readByte()];
            levelCount = stream.readByte();
            imageFlags = Geometry.readBitSet(stream, imageCount * levelCount);

            WidgetNode.readCodeTable(stream);
            Geometry.loadSineTable(stream);
            loadFonts(stream);
            stream.close();
            loadStrings();
            loadEntities();
            loadSounds();
            // Fonts can only be bound to their sheet now that loadEntities has filled it;
            // charMap[0] is the sheet index, and the glyph image is loaded up front so text draws
            // before any level has loaded.
            for (int i = 0; i < fonts.length; i++) {
                fonts[i].setFont(entities[fonts[i].charMap[0]]);
                loadImage(fonts[i].glyphs.imageIndex);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadStrings() throws IOException {
        if (initGuard11 != SplashCanvas.decodedKeys[11]) return;
        DataInputStream stream;
        int count;
        // Count and each length are read as unsigned 16-bit values.
        texts = new String[count = (stream = new DataInputStream(getClass().getResourceAsStream("/res/t"))).readShort() & 0xffff];
        for (int i = 0; i < count; i++) {
            int length = stream.readShort() & 0xffff;
            // Each character is two bytes, big-endian, as DataInputStream.readChar reads them.
            for (int ch = 0; ch < length; ch++) charBuffer[ch] = stream.readChar();
            texts[i] = new String(charBuffer, 0, length);
        }
        stream.close();
    }

    private void loadEntities() throws IOException {
        if (initGuard9 != SplashCanvas.decodedKeys[9]) return;
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/res/a"));
        for (int i = 0; i < entityCount; i++) {
            entities[i] = new SpriteFrames();
            entities[i].load(stream);
        }
        stream.close();
    }

    private static void loadFonts(DataInputStream stream) throws IOException {
        if (initGuard12 != SplashCanvas.decodedKeys[12]) return;
        int count;
        // The count is an unsigned byte; zero leaves fonts null, and state 4 then falls back to
        // Graphics.drawString.
        if ((count = stream.readByte() & 0xff) > 0) {
            fonts = new TextLayout[count];

            for (int i = 0; i < count; i++) fonts[i] = TextLayout.read(stream, entities);
        }
    }

    public static void loadImage(int imageId) {
        if (initGuard9 != SplashCanvas.decodedKeys[9]) return;
        // Already loaded images are kept, and ids 0 and 18 are never loaded here.
        if (images[imageId] != null || imageId == 0 || imageId == 18) return;
        // Builds the resource path from the id, for example /res/i5.png for id 5.
        images[imageId] = GameCanvas.loadImage(new StringBuffer().append("/res/i").append(imageId).append(".png").toString());
    }

    public static void unloadImage(int imageId) {
        if (initGuard11 != SplashCanvas.decodedKeys[11]) return;
        // Only drops the reference; the next loadImage for this id reads the file again.
        images[imageId] = null;
    }
    
    // Incremental level loader; step -1 runs every step at once.
    private static int loadStep(int levelIndex, int step) {
        // Steps are positions on a 0 to 100 scale; each call does the work for one step and
        // returns the step the caller should continue from, with 100 meaning the level is ready.
        if (initGuard11 != SplashCanvas.decodedKeys[11]) return 0;
        try {
            // The loop adds 1 after each call: step 0 returns 9 so the next is 10, each image step
            // returns step + 3 so the next is step + 4, and the map step returns 100, which ends
            // the loop at 101.
            if (step == -1) {
                for (int i = 0; i <= 100; i = loadStep(levelIndex, i), i++)
                	;
                return 100;
            }
            
            // Frees the map and every image flagged for currentLevel, which is still the level
            // loaded before, so those images are not held beside the new level's images.
            if (step == 0) {
                TileMap.unload();
                for (int i = 0; i < imageCount; i++) if (Geometry.isBitSet(imageFlags, i * levelCount + currentLevel)) images[i] = null;

                System.gc();
                return 9;
            } 
            
            // Other steps below 10 return unchanged, so the caller's own increment moves past
            // them; any step at or beyond 10 + 4 * imageCount reads the map. With 5 images the
            // image steps are 10, 14, 18, 22 and 26, and the map loads at 30.
            if (step < 10 || step >= 10 + (imageCount << 2)) {
                if (step < 10 + (imageCount << 2)) return step;
                
                DataInputStream stream;
                // The map path is /res/l followed by the level index, such as /res/l2; a String
                // literal's class is used to reach getResourceAsStream from this static method.
                TileMap.load(stream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/res/l").append(levelIndex).toString())));
                stream.close();
                
                currentLevel = levelIndex;
                return 100;
            } 
            
            // Four steps per image: step 18 gives (18 - 10) >> 2 = image 2, which is loaded only
            // if it is flagged for the target level.
            int imageIndex = step - 10 >> 2;
            
            if (Geometry.isBitSet(imageFlags, imageIndex * levelCount + levelIndex)) loadImage(imageIndex);
        } catch (Exception ex) {
            // Any failure returns 0, so on the loading screen the progress restarts from the
            // beginning.
            return 0;
        }
        return step + 3;
    }

    /**
     * Returns false only when the guard check fails, otherwise true after drawing and handling
     * input for the current state.
     */
    public final boolean render(Graphics graphics) {
        if (initGuard12 != SplashCanvas.decodedKeys[12]) return false;
        // The loading state depends on this increment to move from one loadStep position to the
        // next.
        frameCounter++;
        switch (state) {
            // Creates intro widget 11 centred on the screen; it is drawn from the next call on.
            case 0:
                (screenObject = WidgetNode.createStatic(11, 0, 0, 0)).centerAt(GameCanvas.centerX, GameCanvas.centerY);
                state = 1;
                break;
            case 1:
                GameCanvas.fillScreen(16777215);
                screenObject.drawAndAdvance(graphics, 0, 0);
                // When the first sequence finishes, the widget is re-centred and switched to
                // sequence 1 before the second intro step.
                if (screenObject.finished) {
                    screenObject.centerAt(GameCanvas.centerX, GameCanvas.centerY);
                    screenObject.setSequence(1, 15);
                    state = 2;
                }
                break;
            case 2:
                GameCanvas.fillScreen(16777215);
                screenObject.drawAndAdvance(graphics, 0, 0);
                
                // After the second sequence the intro sheet's image is released and the widget
                // detached before the sound prompt, screen 15.
                if (screenObject.finished) {
                    images[screenObject.sheet.imageIndex] = null;
                    screenObject.detach(true);
                    screenObject = null;
                    System.gc();
                    setState(15, 0);
                }
                break;
            case 4:
                // 32768 or 32770 moves the highlight back and 32769 or 32771 forward, both
                // wrapping; with menuSize 6, going back from entry 0 lands on 5.
                if (GameCanvas.consumeKey(32768) || GameCanvas.consumeKey(32770)) {
                    menuIndex--;
                    if (menuIndex < 0) menuIndex = menuSize - 1;
                } else if ((GameCanvas.consumeKey(32769) || GameCanvas.consumeKey(32771))) {
                    if (++menuIndex >= menuSize) menuIndex = 0;
                }
                graphics.drawImage(splashImage, 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                // Labels are texts[13] to texts[18]; entry 2 also gets texts[19] or texts[20]
                // depending on soundEnabled.
                String s1 = texts[13 + menuIndex];
                if (menuIndex == 2)
                	s1 = new StringBuffer().append(s1).append(soundEnabled ? texts[19] : texts[20]).toString();
                
                int textY = GameCanvas.screenHeight - 20;
                if (fonts == null) graphics.drawString(s1, GameCanvas.centerX, textY, Graphics.TOP | Graphics.HCENTER);
                else fonts[0].drawString(s1, graphics, GameCanvas.centerX, textY, Graphics.TOP | Graphics.HCENTER);
                
                // The offset switches between 36 and 34 every two frames, and layer 27 is drawn at
                // that distance on each side, mirrored on the left.
                int arrowOffset = ((frameCounter & 3) > 1 ? 1 : -1) + 35;
                screenObject.sheet.drawLayer(graphics, 27, GameCanvas.centerX + arrowOffset, GameCanvas.screenHeight - 19, false);
                screenObject.sheet.drawLayer(graphics, 27, GameCanvas.centerX - arrowOffset, GameCanvas.screenHeight - 19, true);
                // Code 32772 activates the entry: 0 starts at level 0 via screen 14, 1 opens the
                // level list 6, 2 toggles sound and starts sound 0 looping or stops it, 3 and 4
                // open screens 9 and 10, and 5 opens screen 13.
                if (GameCanvas.consumeKey(32772)) 
                	switch (menuIndex) {
	                    case 0:
	                        currentLevel = 0;
	                        setState(14, 0);
	                        break;
	                    case 1:
	                        setState(6, 0);
	                        break;
	                    case 2:
	                        if (soundEnabled = !soundEnabled) {
	                            startSound(0, -1);
	                        } else stopSound();
	                        break;
	                    case 3:
	                        setState(9, 0);
	                        break;
	                    case 4:
	                        setState(10, 0);
	                        break;
	                    case 5:
	                        setState(13, 0);
	                        break;
                }
                
                break;

            case 5:
                // frameCounter serves as the loadStep position, advanced both by the increment at
                // the top of render and by loadStep's return value.
                frameCounter = loadStep(currentLevel, frameCounter);
                GameCanvas.fillScreen(0);
                // The bar is 70 pixels wide, as tall as the bounds of layer 21, and centred on
                // screen.
                screenObject.sheet.computeBounds(tmpBox, 21);
                tmpRect[2] = 70;

                tmpRect[3] = tmpBox[3];
                tmpRect[0] = GameCanvas.centerX - (tmpRect[2] >> 1);

                tmpRect[1] = GameCanvas.centerY - (tmpRect[3] >> 1);

                screenObject.sheet.drawBars(graphics, 22, tmpRect, true, false, true);
                // Slot 4 keeps the full width before slot 2 is scaled to progress: at frameCounter
                // 50 the filled part is 70 * 50 / 100 = 35.
                tmpRect[4] = tmpRect[2];

                tmpRect[2] = tmpRect[2] * frameCounter / 100;
                screenObject.sheet.drawBars(graphics, 23, tmpRect, true, false, true);
                
                // Layer 21 caps the bar at its left edge and, mirrored, at the full-width right
                // edge.
                screenObject.sheet.drawLayer(graphics, 21, tmpRect[0], tmpRect[1], false);
                screenObject.sheet.drawLayer(graphics, 21, tmpRect[0] + tmpRect[4], tmpRect[1], true);
                
                // Once loading reaches 100, warpTarget is cleared and the map reset before play
                // begins.
                if (frameCounter == 100) {
                    GameActor.warpTarget = -1;

                    TileMap.reset();
                    setState(7, 0);
                }
                break;
            case 6:
                updateTextBox(graphics);
                // Confirming sets currentLevel to the selected row and opens the level intro;
                // going back sets menuIndex after setState, because setState overwrites it with 0.
                if (GameCanvas.consumeKey(32772) || GameCanvas.consumeKey(16390)) {
                    currentLevel = textBox.selectedIndex;
                    setState(14, 0);
                } else if (GameCanvas.consumeKey(16389)) {
                    setState(4, 0);
                    menuIndex = 1;
                }
                
                break;
            case 7:
                // detach returns the node to continue from, so when a node is removed the loop
                // advances through that return value instead of next.
                WidgetNode node = WidgetNode.head;
                
                while (node != null) {
                    // Runs only while the map asks for a redraw; openDialog clears needsLayout on
                    // the talking actor so it is skipped until closeDialog.
                    if (TileMap.needsRedraw && node.needsLayout) node.applyMovement();
                    
                    // State 1 nodes are dropped with detach(true) once hidden or their boundsA
                    // leave the view; state 0 nodes with index 0 or more are dropped with
                    // detach(false) once their extraData area leaves the view.
                    if (node.state == 1) {
                        if (!node.visible || !TileMap.overlapsView(node.boundsA, 0)) {
                            node = node.detach(true);
                            continue;
                        }
                        node = node.next;
                        continue;
                    } 
                    
                    if (node.state == 0 && node.index >= 0 && !TileMap.overlapsView(node.extraData, 0)) {
                        node = node.detach(false);
                        continue;
                    }
                    node = node.next;
                }
                
                // Once the level has ended, scrolling, tile updates and drawing are skipped and
                // only the dialog and the screen change run.
                if (!TileMap.levelEnded) {
                    // The camera follows its target with a vertical offset taken from
                    // scriptCameraOffsetY while a script runs and from cameraOffsetY otherwise.
                    if (TileMap.cameraTarget != null) TileMap.updateCamera(TileMap.cameraTarget.xPos, TileMap.cameraTarget.yPos + (GameActor.scriptRunning ? GameActor.scriptCameraOffsetY : GameActor.cameraOffsetY));
                    
                    WidgetNode.spawnInView();
                    int cellLeft;
                    // Visible cells include partial tiles: a view width of 176 adds (176 + 15) >>
                    // 4 = 11, giving 12 columns from cellLeft, clamped to the map size below.
                    int cellRight = (cellLeft = TileMap.cameraX >> 4) + (TileMap.viewWidth + 16 - 1 >> 4);
                    int cellTop;
                    int cellBottom = (cellTop = TileMap.cameraY >> 4) + (TileMap.viewHeight + 16 - 1 >> 4);
                    if (cellRight >= TileMap.maxTileWidth) cellRight = TileMap.maxTileWidth - 1;
                    if (cellBottom >= TileMap.maxTileHeight) cellBottom = TileMap.maxTileHeight - 1;
                    // Tiles are redrawn only when the top-left cell changes. Newly exposed rows
                    // are drawn across the whole new width, and then newly exposed columns only
                    // for the remaining rows, so apart from the shared edge row or column no tile
                    // is drawn twice.
                    if (cellLeft != TileMap.cacheX0 || cellTop != TileMap.cacheY0) {
                        boolean rowsDirty = true;
                        int rangeFrom;
                        int rangeTo;
                        int rowFrom;
                        int rowTo;
                        // Scrolled up: rows cellTop to min(cellBottom, cacheY0) are new. With
                        // cacheY0 10, cellTop 9 and cellBottom 20, rows 9 and 10 are drawn fully
                        // and the column pass covers rows 11 to 20.
                        if (cellTop < TileMap.cacheY0) {
                            rangeFrom = cellTop;
                            rowFrom = (rangeTo = cellBottom < TileMap.cacheY0 ? cellBottom : TileMap.cacheY0) + 1;
                            rowTo = cellBottom;
                        } else if (cellBottom > TileMap.cacheY1) {
                            rangeTo = cellBottom;
                            rangeFrom = cellTop > TileMap.cacheY1 ? cellTop : TileMap.cacheY1;
                            rowFrom = cellTop;
                            rowTo = rangeFrom - 1;
                        } else {
                            rowsDirty = false;
                            rangeFrom = 0;
                            rangeTo = 0;
                            rowFrom = cellTop;
                            rowTo = cellBottom;
                        }
                        
                        if (rowsDirty) {
                            for (int row = rangeFrom; row <= rangeTo; row++)
                                for (int col = cellLeft; col <= cellRight; col++) TileMap.drawTiles(col, row);
                            
                        }
  
                        // rowTo is below rowFrom when the view moved a whole screen height; the
                        // row pass has then already drawn every visible tile.
                        if (rowTo >= rowFrom) {
                            boolean colsDirty = true;
                            // Columns follow the same rule as rows: left scroll redraws cellLeft
                            // to min(cellRight, cacheX0), right scroll max(cellLeft, cacheX1) to
                            // cellRight.
                            if (cellLeft < TileMap.cacheX0) {
                                rangeFrom = cellLeft;
                                rangeTo = cellRight < TileMap.cacheX0 ? cellRight : TileMap.cacheX0;
                            } else if (cellRight > TileMap.cacheX1) {
                                rangeTo = cellRight;
                                rangeFrom = cellLeft > TileMap.cacheX1 ? cellLeft : TileMap.cacheX1;
                            } else {
                                colsDirty = false;
                            }
                            
                            if (colsDirty)
                                for (int col = rangeFrom; col <= rangeTo; col++) 
                                    for (int row = rowFrom; row <= rowTo; row++) TileMap.drawTiles(col, row);
                        
                            
                        }
                        // The new extents are what the next frame compares against.
                        TileMap.cacheX0 = cellLeft;
                        TileMap.cacheY0 = cellTop;
                        TileMap.cacheX1 = cellRight;
                        TileMap.cacheY1 = cellBottom;
                    }
                    // The tile cache wraps around, so the view is blitted in up to four pieces.
                    int srcX = TileMap.cameraX % TileMap.cacheWidth;
                    // wrapX and wrapY are where the view's far edges land inside the cache. With
                    // cache width 192, view width 176 and cameraX 100: srcX is 100 and wrapX is
                    // 276 % 192 = 84, so a 92-pixel strip comes from x 100 and an 84-pixel strip
                    // from x 0 is placed at screen x 92.
                    int srcY = TileMap.cameraY % TileMap.cacheHeight;
                    int wrapX = (TileMap.cameraX + TileMap.viewWidth) % TileMap.cacheWidth;
                    int wrapY = (TileMap.cameraY + TileMap.viewHeight) % TileMap.cacheHeight;
                    
                    // A far edge greater than the start means no wrap on that axis; each wrapped
                    // axis doubles the pieces, giving one, two or four copies.
                    if (wrapX > srcX) 
                        if (wrapY > srcY) 
                            graphics.drawRegion(TileMap.screenImage, srcX, srcY, TileMap.viewWidth, TileMap.viewHeight, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
                        else {
                            graphics.drawRegion(TileMap.screenImage, srcX, srcY, TileMap.viewWidth, TileMap.viewHeight - wrapY, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
                            graphics.drawRegion(TileMap.screenImage, srcX, 0, TileMap.viewWidth, wrapY, 0, 0, TileMap.viewHeight - wrapY, Graphics.TOP | Graphics.LEFT);
                        } 
                    else if (wrapY > srcY) {
                        graphics.drawRegion(TileMap.screenImage, srcX, srcY, TileMap.viewWidth - wrapX, TileMap.viewHeight, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
                        graphics.drawRegion(TileMap.screenImage, 0, srcY, wrapX, TileMap.viewHeight, 0, TileMap.viewWidth - wrapX, 0, Graphics.TOP | Graphics.LEFT);
                        
                    } else {
                        graphics.drawRegion(TileMap.screenImage, srcX, srcY, TileMap.viewWidth - wrapX, TileMap.viewHeight - wrapY, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
                        graphics.drawRegion(TileMap.screenImage, srcX, 0, TileMap.viewWidth - wrapX, wrapY, 0, 0, TileMap.viewHeight - wrapY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawRegion(TileMap.screenImage, 0, srcY, wrapX, TileMap.viewHeight - wrapY, 0, TileMap.viewWidth - wrapX, 0, Graphics.TOP | Graphics.LEFT);
                        graphics.drawRegion(TileMap.screenImage, 0, 0, wrapX, wrapY, 0, TileMap.viewWidth - wrapX, TileMap.viewHeight - wrapY, Graphics.TOP | Graphics.LEFT);
                    } 
                    // Widgets are drawn in list order, shifted by the camera so they move with the
                    // map.
                    WidgetNode node2 = WidgetNode.head;
                    
                    while (node2 != null) {
                        if (node2.visible) node2.drawAndAdvance(graphics, -TileMap.cameraX, -TileMap.cameraY);
                        
                        node2 = node2.next;
                    }
                    // The HUD is drawn only when no script is running and a player exists;
                    // sequence 0 of the screen widget is drawn at the top-left corner.
                    if (!GameActor.scriptRunning) {
                        GameActor player;
                        if ((player = GameActor.player) != null) {
                            screenObject.setSequence(0, 1024);
                            screenObject.setPositionPixels(0, 0, true);
                            screenObject.drawAndAdvance(graphics, 0, 0);
                            if (player.lives > 0) {
                                short fullWidth = screenObject.boundsA[2];
                                // The bar's slot 2 is cut in proportion to lives out of 10 and
                                // restored after drawing: with slot 0 at 10, slot 2 at 60 and 5
                                // lives it becomes (60 - 10) * 5 / 10 = 25.
                                screenObject.boundsA[2] = (short) ((fullWidth - screenObject.boundsA[0]) * player.lives / 10);
                                screenObject.sheet.drawBarsShort(graphics, 1, screenObject.boundsA, true, false, true);
                                screenObject.boundsA[2] = (short) fullWidth;
                            }
                            screenObject.sheet.drawLayer(graphics, 3, 0, 0, false);
                            graphics.setColor(16776960);
                            graphics.drawString(String.valueOf(GameActor.counters[0]), 64, 2, Graphics.TOP | Graphics.LEFT);
                            screenObject.sheet.drawLayer(graphics, 4, 0, GameCanvas.screenHeight, false);
                        }
                    }
                }
                
                // The dialog is drawn over the play screen even after the level has ended, and
                // only here, so openDialog has an effect only during state 7.
                if (dialogOpen) {
                    SpriteFrames sheet = screenObject.sheet;
                    sheet.drawComposite(graphics, dialogRect, layouts[1], Graphics.BOTTOM | Graphics.LEFT, null, tmpRect, -1);
                    graphics.setColor(7091719);
                    textBox.paintList(graphics);
                    GameCanvas.setClipToScreen(graphics);
                    drawCenteredText("OK", graphics, tmpRect, Graphics.BOTTOM | Graphics.RIGHT);
                    // A negative first value hides the portrait; otherwise the layer in the second
                    // value is drawn above the box, at the left edge or mirrored at the right
                    // edge.
                    if (GameActor.animationFrames[dialogId][dialogStep] >= 0) 
                        if (portraitOnLeft) sheet.drawLayer(graphics, GameActor.animationFrames[dialogId][dialogStep + 1], 0, dialogRect[3] - dialogRect[5], false);
                        else sheet.drawLayer(graphics, GameActor.animationFrames[dialogId][dialogStep + 1], GameCanvas.screenWidth, dialogRect[3] - dialogRect[5], true);
                    // Layer 38 shows while the text still scrolls or more triples follow.
                    if (!textBox.isScrolledToEnd() || dialogStep < GameActor.animationFrames[dialogId].length - 3) sheet.drawLayer(graphics, 38, GameCanvas.centerX, GameCanvas.screenHeight - 10, false);
                    // If the text is fully shown, the dialog moves to the next triple, or closes
                    // on the last one at length - 3; otherwise it scrolls on by pageStep, two
                    // lines.
                    if (GameCanvas.consumeKey(32769) || GameCanvas.consumeKey(32772) || GameCanvas.consumeKey(63))
                        if (textBox.isScrolledToEnd()) {
                            if (dialogStep == GameActor.animationFrames[dialogId].length - 3) closeDialog();
                            else {
                                dialogStep += 3;
                                textBox.reset();
                                textBox.pageStep = textBox.lineHeight << 1;
                                textBox.centerWhenShort = false;
                                textBox.addItem(texts[GameActor.animationFrames[dialogId][dialogStep + 2]]);
                                // The next triple has its own portrait side, taken from bit 0x400
                                // as in openDialog.
                                portraitOnLeft = (GameActor.animationFrames[dialogId][dialogStep] & 0x400) == 0;
                            }
                        } else {
                            textBox.setScrollOffset(textBox.scrollOffset + textBox.pageStep);
                        }
                    // 16390 closes the dialog whatever its progress.
                    if (GameCanvas.consumeKey(16390)) closeDialog();
                }
                // An ended level goes to screen 12 when levelResult is -2 and to 11 otherwise;
                // during play 16390 or 16389 opens list screen 8.
                if (TileMap.levelEnded) {
                    setState(TileMap.levelResult == -2 ? 12 : 11, 0);
                } else if (GameCanvas.consumeKey(16390) || GameCanvas.consumeKey(16389)) {
                    setState(8, 0);
                } 
                
                break;
            case 8:
                updateTextBox(graphics);
                if (GameCanvas.consumeKey(32772) || GameCanvas.consumeKey(16390)) {
                    // List entries: 0 resumes, 1 resets the map and resumes, 2 asks via screen 16,
                    // 3 toggles sound and 4 opens screen 9.
                    switch (textBox.selectedIndex) {
                        case 0:
                            setState(7, 0);
                            break;
                        case 1:
                            TileMap.reset();
                            setState(7, 0);
                            break;
                        case 2:
                            setState(16, 0);
                            break;
                        case 3:
                            // Only the flag flips here, with no start or stop call; layoutDirty
                            // makes the next frame rebuild the list so entry 3 shows the new
                            // label.
                            soundEnabled = !soundEnabled;
                            layoutDirty = true;
                            break;
                        case 4:
                            setState(9, 0);
                            break;
                    } 
                } else if (GameCanvas.consumeKey(16389)) {
                    setState(7, 0);
                } 
                
                break;
            // Going back from screen 9 or 10 to the main menu highlights the entry that opened it,
            // 3 or 4; any other return state gets 4.
            case 9:
            case 10:
                drawPanelWithSelection(graphics, texts[27], null, -1);
                if (GameCanvas.consumeKey(16389) || GameCanvas.consumeKey(32772)) {
                    int returnIndex;
                    if (returnState == 4) returnIndex = (state == 9) ? 3 : 4;
                    else returnIndex = 4;
                    
                    setState(returnState, returnIndex);
                } 
                break;
            case 11:
                // The last level has no next one: it shows texts[35] and no right-hand button, and
                // 16390 then does nothing.
                boolean hasNext = currentLevel < levelCount - 1;
                drawPanel(graphics, texts[27], hasNext ? texts[37] : null);
                if (!hasNext) fonts[0].drawString(texts[35], graphics, GameCanvas.centerX, GameCanvas.centerY - 40, Graphics.TOP | Graphics.HCENTER);
                else fonts[0].drawString(new StringBuffer().append(texts[1 + currentLevel]).append(texts[36]).toString(), graphics, GameCanvas.centerX, GameCanvas.centerY - 20, Graphics.TOP | Graphics.HCENTER);
                if (GameCanvas.consumeKey(16390)) {
                    if (hasNext) {
                        currentLevel++;
                        setState(14, 0);
                    } 
                } else if (GameCanvas.consumeKey(16389)) {
                    setState(4, 0);
                } 
                
                break;
            case 12:
                // The message depends on whether warpTarget is set; 16390 resets the map and
                // replays, and 16389 unloads it and returns to the menu.
                drawTextPanel(graphics, (GameActor.warpTarget >= 0) ? texts[31] : texts[30], texts[34], texts[33]);
                if (GameCanvas.consumeKey(16390)) {
                    TileMap.reset();
                    setState(7, 0);
                } else if (GameCanvas.consumeKey(16389)) {
                    TileMap.unload();
                    setState(4, 0);
                } 
                
                break;
            case 13:
                drawTextPanel(graphics, texts[29], texts[33], texts[34]);
                if (GameCanvas.consumeKey(16390)) {
                    // 16390 returns to the menu and 16389 clears GameCanvas.running.
                    setState(4, 0);
                } else if (GameCanvas.consumeKey(16389)) GameCanvas.running = false;
                
                break;
            case 14:
                // The intro text is held for 30 frames and then scrolls one pixel per frame until
                // drawPanelWithSelection finds the target past maxScroll.
                drawPanelWithSelection(graphics, texts[27], texts[28], (frameCounter < 30) ? 0 : (frameCounter - 30));
                if (GameCanvas.consumeKey(16389)) {
                    // Back goes to the level list if that is where the intro was opened from,
                    // otherwise to the main menu.
                    setState((returnState == 6) ? 6 : 4, 0);
                } else if (GameCanvas.consumeKey(16390) || GameCanvas.consumeKey(32772)) {
                    setState(5, 0);
                } 
                
                break;
            case 15:
                drawTextPanel(graphics, texts[38], texts[34], texts[33]);
                // Confirming enables sound before setState(4), so the startSound(0, -1) call there
                // plays; declining leaves sound off and that call returns at once.
                if (GameCanvas.consumeKey(16390) || GameCanvas.consumeKey(32772)) {
                    soundEnabled = true;
                    setState(4, 0);
                } else if (GameCanvas.consumeKey(16389)) {
                    setState(4, 0);
                } 
                
                break;
            case 16:
                drawTextPanel(graphics, texts[39], texts[33], texts[34]);
                // 16389 unloads the level and returns to the menu; 16390 returns to list screen 8
                // with index 2.
                if (GameCanvas.consumeKey(16389)) {
                    TileMap.unload();
                    setState(4, 0);
                } else if (GameCanvas.consumeKey(16390))
                    setState(8, 2);
                
                break;
        } 
        
        return true;
    }

    /**
     * Clears hit regions first, so states without a case here, such as 0 to 3, have none. Each
     * case may read the old state before state is overwritten at the end, and GameCanvas.clearKeys
     * runs after the switch.
     */
    private static void setState(int newState, int newMenuIndex) {
        if (initGuard8 != SplashCanvas.decodedKeys[8]) return;
        menuIndex = newMenuIndex;
        GameCanvas.hitRegions = null;
        switch (newState) {
            // The shared text box, the sheet widget 18 and the splash image are created only when
            // missing, so returning to the menu reuses them. A loop count of -1 makes the MMAPI
            // player loop indefinitely.
            case 4:
                frameCounter = 0;
                menuSize = 6;
                if (textBox == null)
                    textBox = new ScrollableTextList(20, 0, GameCanvas.font);
                
                if (screenObject == null)
                    screenObject = WidgetNode.createStatic(18, -1, 0, 0);
                
                if (splashImage == null)
                    splashImage = GameCanvas.loadImage("/res/splash.png");
                
                startSound(0, -1);
                GameCanvas.hitRegions = touchRegions[1];
                break;
            case 6:
                layoutDirty = true;
                textBox.selectItem(0, false);
                // With nothing saved (-1) only one level is listed; with unlockedLevel 2 there are
                // four, capped at levelCount.
                menuSize = Math.min(levelCount, unlockedLevel + 2);
                GameCanvas.hitRegions = touchRegions[2];
                break;
            case 8:
                layoutDirty = true;
                textBox.selectItem(0, false);
                menuSize = 5;
                GameCanvas.hitRegions = touchRegions[2];
                break;
            case 9:
            case 10:
            case 14:
                // Remember the screen we came from so "back" can return to it.
                returnState = state;
                layoutDirty = true;
                frameCounter = 0;
                GameCanvas.hitRegions = touchRegions[2];
                break;
            case 11:
                // Progress is saved only when the finished level is above the stored one, as a
                // single byte.
                TileMap.unload();
                if (unlockedLevel < currentLevel) {
                    unlockedLevel = currentLevel;
                    saveData[0] = (byte) unlockedLevel;
                    GameCanvas.readWriteRecord("pk1", true, 1, saveData, 0, 1);
                }
                GameCanvas.hitRegions = touchRegions[2];
                break;
            case 15:
            case 16:
            case 12:
            case 13:
                layoutDirty = true;
                GameCanvas.hitRegions = touchRegions[0];
                break;
            case 7:
                GameCanvas.hitRegions = touchRegions[3];
                break;
            case 5:
                // Music stops and the splash image is released before loading so level images have
                // room; the counter restarts at 0 for loadStep.
                stopSound();
                splashImage = null;
                System.gc();
                frameCounter = 0;
                break;
        } 
        state = newState;
        GameCanvas.clearKeys();
    }

    /**
     * Layer lists for SpriteFrames.drawComposite: row 0 builds the full-screen panel in drawPanel
     * and row 1 the dialog frame.
     */
    public static int[][] layouts = new int[][] {
        {5, 10, 6, 8, 11, 9, 12, 13, 14},
        {28, 32, 29, 30, 32, 31, 33, 33, 14},
        {34, 35, 36, 37}
    };
    /**
     * Scratch rectangles whose first four slots are x, y, width and height; several methods
     * overwrite them, so a value holds only until the next call that writes the same array.
     */
    static int[] tmpBox = new int[6];
    private static int[] tmpRect = new int[6];

    /**
     * Fills the text box for the current state inside rect, which callers pass as the content area
     * drawPanel left in tmpRect.
     */
    private static void setupTextBox(int[] rect) {
        if (initGuard12 != SplashCanvas.decodedKeys[12]) return;
        textBox.reset();
        textBox.setBounds(rect[0], rect[1], rect[2], rect[3], 15);
        textBox.alignment = Graphics.TOP | Graphics.HCENTER;
        textBox.wrapMode = '+';
        // The text comes from fixed ranges: level intro texts[40 + level], level list texts[1]
        // onward, pause list texts[22] to texts[26] with the sound label on entry 3, and texts[51]
        // for screen 9 or texts[50] otherwise.
        if (state == 14) textBox.addItem(texts[40 + currentLevel]);
        else if (state == 6) {
            for (int index = 0; index < menuSize; index++) textBox.addItem(texts[index + 1]);
        } else if (state == 8) {
            for (int index = 0; index < menuSize; index++) 
                if (index == 3) textBox.addItem(new StringBuffer().append(texts[index + 22]).append(soundEnabled ? texts[19] : texts[20]).toString());
                else textBox.addItem(texts[index + 22]);
        } else textBox.addItem(texts[(state == 9) ? 51 : 50]);
        layoutDirty = false;
    }

    /**
     * Draws the panel, refills the list when layoutDirty is set, moves the selection on key input,
     * and on a pointer press that handlePointer accepts sets a key bit with
     * GameCanvas.setKeyBit(2, 16388).
     */
    private static void updateTextBox(Graphics graphics) {
        if (initGuard8 != SplashCanvas.decodedKeys[8]) return;
        drawPanel(graphics, texts[27], texts[28]);
        if (layoutDirty) setupTextBox(tmpRect);
        if (GameCanvas.consumeKey(32768) || GameCanvas.consumeKey(32770)) textBox.moveSelection(-1);
        else if ((GameCanvas.consumeKey(32769) || GameCanvas.consumeKey(32771))) textBox.moveSelection(1);
        else if (GameCanvas.consumeKey(63) && textBox.handlePointer(GameCanvas.pointerX, GameCanvas.pointerY)) GameCanvas.setKeyBit(2, 16388);
        textBox.paintList(graphics);
    }

    /**
     * Reads an unsigned 16-bit count, skips one int, then reads fixed-length blocks whose sizes
     * come from soundSizes; a failure is printed and leaves the later blocks null.
     */
    private void loadSounds() {
        if (initGuard13 != SplashCanvas.decodedKeys[13]) return;
        try {
            currentSound = -1;
            DataInputStream stream;
            int count;
            players = new Player[count = (stream = new DataInputStream(getClass().getResourceAsStream("/res/snd"))).readShort() & 0xffff];
            soundData = new byte[count][];
            stream.readInt();
            for (int i = 0; i < count; i++) {
                soundData[i] = new byte[soundSizes[i]];
                stream.readFully(soundData[i], 0, soundData[i].length);
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as startSound but checked against guard 13.
     */
    public static void playSound(int soundId, int loopCount) {
        if (initGuard13 != SplashCanvas.decodedKeys[13]) return;
        startSound(soundId, loopCount);
    }

    public static void startSound(int soundId, int loopCount) {
        if (initGuard12 != SplashCanvas.decodedKeys[12]) return;
        if (!soundEnabled) return;
        try {
            // The same sound reuses its player and restarts it only when it is not playing;
            // because stopSound keeps currentSound, this resumes a stopped sound without reading
            // it again.
            if (soundId == currentSound && players[soundId] != null) {
                if (players[soundId].getState() != Player.STARTED) {
                    players[soundId].setLoopCount(loopCount);
                    players[soundId].start();
                }
                return;
            } 
            
            // Switching sounds stops and closes the old player before a new one is built from the
            // stored bytes.
            stopSound();
            if (currentSound >= 0 && players[currentSound] != null) players[currentSound].close();
            
            ByteArrayInputStream stream = new ByteArrayInputStream(soundData[soundId]);
            // Ids 0 to 3 are handed to the player as MIDI and all others as WAV.
            players[soundId] = Manager.createPlayer(stream, (soundId <= 3) ? "audio/midi" : "audio/x-wav");
            players[soundId].realize();
            players[soundId].setLoopCount(loopCount);
            players[soundId].start();
            currentSound = soundId;
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops the current player without closing it or clearing currentSound; any exception from
     * stop is ignored.
     */
    public static void stopSound() {
        if (initGuard9 != SplashCanvas.decodedKeys[9]) return;
        if (currentSound < 0) return;
        try {
            players[currentSound].stop();
        } catch (Exception exception) {}
    }

    /**
     * Draws the full-screen panel with its corner pieces, top graphic, bottom bar and optional
     * title and footer buttons, and leaves the remaining content area in tmpRect for the caller.
     */
    private static void drawPanel(Graphics graphics, String titleText, String footerText) {
        if (initGuard10 != SplashCanvas.decodedKeys[10]) return;
        GameCanvas.setClipToScreen(graphics);
        SpriteFrames sheet = screenObject.sheet;
        tmpRect[0] = 0;
        tmpRect[1] = 0;

        tmpRect[2] = GameCanvas.screenWidth;

        tmpRect[3] = GameCanvas.screenHeight;

        tmpRect[4] = 0;

        tmpRect[5] = 0;

        // tmpRect serves as both the frame and the output area here.
        sheet.drawComposite(graphics, tmpRect, layouts[0], Graphics.TOP | Graphics.LEFT, null, tmpRect, -1);
        sheet.computeBounds(tmpBox, 7);
        tmpBox[0] = 0;
        tmpBox[4] = 0;
        tmpBox[5] = 0;
        tmpBox[2] = GameCanvas.screenWidth;

        // The corner height becomes twice the layer height plus 10 and is centred vertically: a
        // height of 20 becomes 50 and, on a 320-pixel screen, starts at y 135.
        tmpBox[3] = (tmpBox[3] << 1) + 10;
        tmpBox[1] = GameCanvas.screenHeight - tmpBox[3] >> 1;
        
        sheet.drawAnchored(graphics, 7, tmpBox, Graphics.TOP | Graphics.LEFT, null);
        sheet.drawAnchored(graphics, 7, tmpBox, Graphics.BOTTOM | Graphics.LEFT, null);
        sheet.drawAnchored(graphics, 7, tmpBox, Graphics.TOP | Graphics.RIGHT, null);
        sheet.drawAnchored(graphics, 7, tmpBox, Graphics.BOTTOM | Graphics.RIGHT, null);
        // The clip keeps layer 17, drawn at y -20, within the panel area.
        graphics.setClip(tmpRect[0], 0, tmpRect[2], tmpRect[3]);
        sheet.drawLayer(graphics, 17, GameCanvas.centerX, -20, false);
        sheet.computeBounds(tmpBox, 17);
        int innerY = tmpBox[3] - 20;

        // Moving the top down to innerY while adding the difference to the height keeps the bottom
        // edge where it was.
        tmpRect[3] += tmpRect[1] - innerY;

        tmpRect[1] = innerY;
        GameCanvas.setClipToScreen(graphics);
        // The bars' height is taken off the content area after both buttons are placed along its
        // bottom.
        int barsHeight = sheet.drawBars(graphics, 20, tmpRect, true, false, false);
        if (titleText != null) drawCenteredText(titleText, graphics, tmpRect, Graphics.BOTTOM | Graphics.LEFT);
        
        if (footerText != null) drawCenteredText(footerText, graphics, tmpRect, Graphics.BOTTOM | Graphics.RIGHT);
        
        tmpRect[3] -= barsHeight;
    }

    /**
     * Draws button layer 18 anchored in rect, with its bounds written to tmpBox, then centres the
     * text 2 pixels above the button's middle.
     */
    private static void drawCenteredText(String text, Graphics graphics, int[] rect, int anchor) {
        if (initGuard11 != SplashCanvas.decodedKeys[11]) return;
        screenObject.sheet.drawAnchored(graphics, 18, rect, anchor, tmpBox);
        fonts[0].drawString(text, graphics, tmpBox[0] + (tmpBox[2] >> 1), tmpBox[1] + (tmpBox[3] >> 1) - 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * On a black screen, refills the box only when layoutDirty is set, keeping a 10-pixel margin
     * and one text line plus 20 pixels free at the bottom for the two corner labels.
     */
    private static void drawTextPanel(Graphics graphics, String bodyText, String leftText, String rightText) {
        if (initGuard11 != SplashCanvas.decodedKeys[11]) return;
        if (layoutDirty) {
            layoutDirty = false;
            
            if (textBox == null) textBox = new ScrollableTextList(20, 0, GameCanvas.font);
            
            textBox.setBounds(10, 10, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - textBox.lineHeight - 20, 10);
            textBox.reset();
            textBox.alignment = Graphics.TOP | Graphics.HCENTER;
            textBox.addItem(bodyText);
        } 
        
        GameCanvas.fillScreen(0);
        graphics.setColor(16777215);
        textBox.paintList(graphics);
        GameCanvas.setClipToScreen(graphics);
        if (leftText != null) graphics.drawString(leftText, 2, GameCanvas.screenHeight - textBox.lineHeight, Graphics.TOP | Graphics.LEFT);
        if (rightText != null) graphics.drawString(rightText, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - textBox.lineHeight, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * A scrollTarget from 0 to maxScroll takes priority; otherwise holding 32768 or 32769 scrolls
     * by 4 pixels, and a pointer press is handled as in updateTextBox.
     */
    private static void drawPanelWithSelection(Graphics graphics, String titleText, String footerText, int scrollTarget) {
        if (initGuard9 != SplashCanvas.decodedKeys[9]) return;
        drawPanel(graphics, titleText, footerText);
        if (layoutDirty) setupTextBox(tmpRect);
        
        textBox.paintList(graphics);
        if (scrollTarget >= 0 && scrollTarget <= textBox.maxScroll) textBox.setScrollOffset(scrollTarget);
        else if (GameCanvas.isKeyDown(32768)) textBox.scrollBy(-4);
        else if (GameCanvas.isKeyDown(32769)) textBox.scrollBy(4);
        else if (GameCanvas.consumeKey(63) && textBox.handlePointer(GameCanvas.pointerX, GameCanvas.pointerY)) GameCanvas.setKeyBit(2, 16388);
        
    }

    /**
     * Needs textBox, which setState creates for the main menu. The dialog box sits at the bottom
     * of the screen and is two text lines plus 30 pixels high.
     */
    public static void openDialog(int id, GameActor actor) {
        if (initGuard10 != SplashCanvas.decodedKeys[10]) return;
        currentDialog = actor;
        actor.needsLayout = false;
        dialogOpen = true;

        dialogId = id;

        dialogStep = 0;
        dialogRect[0] = 0;
        dialogRect[1] = 0;
        dialogRect[2] = GameCanvas.screenWidth;
        dialogRect[3] = GameCanvas.screenHeight;
        dialogRect[4] = 0;
        dialogRect[5] = (textBox.lineHeight << 1) + 30;
        
        // The text area is inset 8 pixels at each side and 6 pixels below the box top, and is two
        // lines high, so each page step shows a fresh two lines.
        textBox.setBounds(dialogRect[0] + 8, dialogRect[3] - dialogRect[5] + 6, dialogRect[2] - 16, textBox.lineHeight << 1, 0);
        textBox.reset();
        textBox.pageStep = textBox.lineHeight << 1;
        textBox.centerWhenShort = false;
        textBox.addItem(texts[GameActor.animationFrames[dialogId][2]]);
        portraitOnLeft = (GameActor.animationFrames[dialogId][0] & 0x400) == 0;
    }

    /**
     * Restores the actor's needsLayout and sets TileMap.needsRedraw, so the next play frame runs
     * applyMovement for the waiting nodes again.
     */
    private static void closeDialog() {
        if (initGuard9 != SplashCanvas.decodedKeys[9]) return;
        dialogOpen = false;
        TileMap.needsRedraw = true;
        currentDialog.needsLayout = true;
        currentDialog.prepareFrame();
    }
}
