/*
 * Runs the building game's playfield on a full-screen canvas. paint both advances the game and
 * draws each frame, keyPressed switches modes, and the load and reset helpers prepare the block
 * images and tables for each level. In city 0 a crane travels along a rail while the scene
 * scrolls, and a random column is chosen. A key press drops that column's next block, which lands
 * if it overlaps the column top near its centre. Stages 1 to 4 differ in column count, stack
 * heights, layout widths, start x and image set, and city 1 instead stacks one tower scored by
 * horizontal accuracy. screenState selects play (0), a results table (1) or a scrolling preview
 * (2). columnOrder, stackCounts, blockWidths, stackIndex and the placed arrays must stay
 * consistent, because paint indexes them together, and unloadImages saves placement so loadImages
 * can restore progress when the canvas is shown again.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are package-visible and shared by paint, keyPressed and the reset and load helpers,
 * so the class works as one large state machine. One paint call is one game step: movement, drop
 * tests, scoring and screen changes all happen while drawing. Inside the class, only the pause
 * toggle and repaintScreen request frames.
 */
final class BuildGameCanvas extends FullCanvas {

    /**
     * Level within city 0, from 1 to 4. It decides how many screen columns exist (8, 7, 8 and 9),
     * which stack-count and width tables apply, and the digit that starts each block image name.
     * keyPressed moves it from 1 to 2 to 3 to 4 and back to 1 on the results screen.
     */
    byte stage;
    /**
     * The owning midlet supplies screenWidth, bottomY, musicState, player, display and mainCanvas.
     * cityIndex is read from its mainCanvas on every play, results and preview frame to choose
     * between the city game and the single-tower mode.
     */
    MegacityMadness_N60 midlet;
    /**
     * 0 is play, 1 the results table entered through finishLevel, and 2 the scrolling preview.
     * paint branches on it first, and keyPressed moves between the three.
     */
    byte screenState;
    int screenWidth;
    /**
     * Logical playfield height, fixed at 300 rather than read from the device. Ground level, block
     * rows, the sky gradient and the paused banner are all measured from it.
     */
    int screenHeight;
    /**
     * Makes loadImages and unloadImages alternate, so each does its work only when the other ran
     * last. It becomes true at the end of loadImages even when an image failed to load.
     */
    boolean imagesLoaded;
    /**
     * Counts play frames and advances only in screenState 0. Its multiples time the rail descent
     * (every 200), weather and wind re-rolls (every 300), flyer launches (every 50) and the
     * soldier restart (every 200). resetGameState sets it back to 0.
     */
    int tick;
    /**
     * levelScore is worked out by finishLevel for the stage just ended and cleared by
     * resetGameState. totalScore is not cleared there: city 0 adds each levelScore to it, while
     * city 1 overwrites it with blockTotal times 10.
     */
    int levelScore;
    int totalScore;
    /**
     * Raised each time a landing fills the top slot of a column, which is once per finished
     * building in city 0. Each counts 10 points on screen and in the level score.
     */
    int buildingCount;
    /**
     * Wraps from 1000 back to 0 and drives midlet.gameTimer.tickCount, which rises on every frame
     * where frameCount is a multiple of 10. It advances in every screen state but not while
     * paused.
     */
    int frameCount;
    /**
     * Successful landings since the last reset. City 0 adds it to the score one point each; city 1
     * shows it as the tower height in tens of feet and scores it at 10 each.
     */
    int blockTotal;
    /**
     * Counts completion-check calls that found every column full. The stage ends when it reaches
     * exactly 10, so the final block stays on screen for ten frames before the results appear.
     */
    int completeFrames;
    /**
     * Stages finished by filling all columns. Only the completion checks raise it and no reset
     * clears it, so it keeps growing across stages and adds 20 points per city each time
     * finishLevel runs.
     */
    int cityCount;
    /**
     * While true, paint skips all game logic and draws only the banner and the HUD panel, and
     * every key except the pause keys is ignored or does nothing.
     */
    boolean paused;
    /**
     * Shared source for column picks, weather, wind, flyers, snow drift and column shuffling.
     */
    Random random = new Random();
    /**
     * hudPanel is drawn on every frame. The other single images are scenery, sprites and labels,
     * all set by loadImages and cleared by unloadImages.
     */
    Image hudPanel;
    Image cloudImage1;
    Image cloudImage2;
    Image rainImage;
    Image scoreImage;
    Image airplaneImage;
    Image airshipImage;
    Image snowImage;
    Image craneImage;
    /**
     * Two frames of the hook drawn under the crane, indexed directly by craneState. That field
     * only ever holds 0 (block hanging) or 1 (block falling).
     */
    Image[] craneFrames;
    Image railImage;
    Image bgImage1;
    Image bgImage2;
    /**
     * Images for screen columns A to I, bottom level first. Each array's length is the stack count
     * of the art set that columnOrder puts at that position, and paint uses that same count as the
     * column's height. These arrays, the placed flags and stackCounts must therefore all be built
     * from one columnOrder.
     */
    Image[] blockImagesA;
    Image[] blockImagesB;
    Image[] blockImagesC;
    Image[] blockImagesD;
    Image[] blockImagesE;
    Image[] blockImagesF;
    Image[] blockImagesG;
    Image[] blockImagesH;
    Image[] blockImagesI;
    /**
     * Indexed by weatherKind (0 to 2) to draw the weather icon near the top right.
     */
    Image[] weatherImages;
    /**
     * Indexed by windState (0 to 2) for the wind icon at the right edge.
     */
    Image[] windImages;
    /**
     * Two frames of the miss effect: frame 0 shows on feedback ticks 1 and 2, frame 1 on ticks 3
     * and 4.
     */
    Image[] boxImages;
    /**
     * Two animation frames of the flock, toggled every frame by birdFrame while the flock crosses.
     */
    Image[] birdFrames;
    /**
     * Two frames of the climbing sprite, chosen by soldierAnimFrame.
     */
    Image[] soldierFrames;
    /**
     * Digits 0 to 9, indexed by their value in drawScoreDisplay.
     */
    Image[] digitImages;
    /**
     * Darkens the sky gradient as it grows: red by a sixth of it, green by a third and blue by a
     * half. The shown code only ever sets it to 0.
     */
    int bgOffset;
    /**
     * Weather particles. For each slot, rainX and rainY hold the precomputed positions of one
     * falling path, rainPhase is the step drawn this frame, and rainActive marks a path that
     * buildWeatherPaths is still extending. Only slots 0 to 18 are filled and drawn.
     */
    int[] rainPhase = new int[20];
    int[][] rainY = new int[20][100];
    boolean[] rainActive = new boolean[20];
    int[][] rainX = new int[20][100];
    /**
     * Length of each slot's path as returned by buildWeatherPaths. moveRain wraps a slot's phase
     * back to 0 when it reaches this value.
     */
    int[] rainLengths;
    /**
     * Per-level flags for each screen column; 1 means the level has been placed and is drawn. Slot
     * 0 starts as 1 so every column has a foundation, and a good landing sets slot stackIndex+1.
     */
    int[] placedA;
    int[] placedB;
    int[] placedC;
    int[] placedD;
    int[] placedE;
    int[] placedF;
    int[] placedG;
    int[] placedH;
    int[] placedI;
    /**
     * Maps screen position to art set. Position k draws art set columnOrder[k]; its stack count
     * and layout width are stackCounts[columnOrder[k]] and blockWidths[columnOrder[k]], and its
     * image names contain the same number. Each level reset copies the identity order and shuffles
     * it.
     */
    int[] columnOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
    /**
     * Identity orders for each stage. Their lengths (8, 7, 8, 9) set how many columns the stage
     * has, and the matching reset copies one into columnOrder before shuffling.
     */
    int[] columnOrderBase = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
    int[] columnOrderLevel2 = new int[] { 0, 1, 2, 3, 4, 5, 6 };
    int[] columnOrderLevel3 = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
    int[] columnOrderLevel4 = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
    /**
     * Saved placement for each column, ten slots so it covers the tallest stack of ten.
     * unloadImages copies the live placed flags here and loadImages copies them back, which keeps
     * progress across hide and show. Level resets overwrite them with defaultPlaced.
     */
    int[] initialPlacedA = new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    int[] initialPlacedB = new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    int[] initialPlacedC = new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    int[] initialPlacedD = new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    int[] initialPlacedE = new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    int[] initialPlacedF = new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    int[] initialPlacedG = new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    int[] initialPlacedH = new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    int[] initialPlacedI = new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Cloud anchors: cloudXs with cloudYs1 place cloudImage1, and cloudXs2 with cloudYs2 place
     * cloudImage2. paint draws each cloud three times, 2*screenWidth apart, so the drift in
     * cloudShift can wrap without a visible jump.
     */
    int[] cloudXs = new int[] { 20, 215, 260 };
    int[] cloudYs1 = new int[] { 45, 30, 75 };
    int[] cloudXs2 = new int[] { 75, 110, 170 };
    int[] cloudYs2 = new int[] { 90, 35, 70 };
    /**
     * Top placed level of each screen column. The block on the hook is image stackIndex+1, a
     * landing increments the entry, and a column is full when it equals the stack count minus one.
     * The completion checks compare every entry to that value.
     */
    int[] stackIndex = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Template copied by every reset: only the bottom level present.
     */
    int[] defaultPlaced = new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Layout widths per art set, in pixels. They place the columns side by side, with a one-pixel
     * gap after each, and set the landing tolerance. They come from the tables below, not from the
     * images.
     */
    int[] blockWidths = new int[] { 24, 31, 46, 36, 45, 59, 39, 55 };
    /**
     * Row pitch shared by every column. Level i is drawn with its top at screenHeight -
     * blockHeight - blockHeight*i, so level 0 sits at 285 and level 9 at 150.
     */
    int blockHeight = 15;
    /**
     * Width tables per stage, each as long as that stage's column order; the matching reset copies
     * one into blockWidths.
     */
    int[] baseBlockWidths = new int[] { 24, 31, 46, 36, 45, 59, 39, 55 };
    int[] baseBlockWidthsLevel2 = new int[] { 32, 48, 88, 39, 54, 30, 31 };
    int[] baseBlockWidthsLevel3 = new int[] { 68, 45, 34, 40, 39, 30, 47, 27 };
    int[] baseBlockWidthsLevel4 = new int[] { 32, 32, 43, 51, 33, 35, 36, 29, 22 };
    /**
     * Tower-mode left edge of each level. Level 0 sits at 105 and is never reassigned, so it is
     * the accuracy target and the left guide line. The other entries start at 500 and are written
     * when their level lands.
     */
    int[] blockXs = new int[] { 105, 500, 500, 500, 500, 500, 500, 500, 500, 500 };
    /**
     * Width of the tower-mode guide band. It is the spacing of the two dotted lines and also the
     * block width assumed when turning the hook x into a landing x and an error percentage.
     */
    int guideSpan = 50;
    /**
     * Stack counts for the current stage, copied from the matching level table by the reset and
     * always indexed through columnOrder.
     */
    int[] stackCounts = new int[] { 9, 6, 6, 5, 7, 8, 9, 9 };
    /**
     * Per-stage stack-count tables, one entry per art set. The loaders size the image and placed
     * arrays from these same tables.
     */
    int[] stackCountsLevel1 = new int[] { 9, 6, 6, 5, 7, 8, 9, 9 };
    int[] stackCountsLevel2 = new int[] { 10, 8, 7, 9, 8, 6, 7 };
    int[] stackCountsLevel3 = new int[] { 9, 9, 10, 7, 4, 6, 6, 9 };
    int[] stackCountsLevel4 = new int[] { 10, 8, 8, 9, 7, 8, 6, 6, 5 };
    /**
     * Seven waypoints that the soldierFrames sprite steps through in soldierPhase 2, one per
     * frame, while a white line is drawn to it from the top edge.
     */
    int[] strokeXs = new int[] { 120, 100, 80, 60, 40, 20, 0 };
    int[] strokeYs = new int[] { 255, 271, 278, 283, 287, 291, 300 };
    /**
     * Result of the last overlaps test for the falling block, rewritten on every frame of a fall.
     */
    boolean dropHit;
    /**
     * 0 draws no particles, 1 draws snowImage paths and 2 draws rainImage paths. It is re-rolled
     * every 300 play frames and by resetGameState.
     */
    int weatherKind;
    /**
     * Top of the crane rail. It starts at 23, and in city 0 it grows by 1 every 200 ticks,
     * lowering the rail, crane and hook together. The game ends when the stack last built onto
     * reaches the rail.
     */
    int railY;
    /**
     * Left edge of the crane body in screen coordinates. The hook and the hanging block are
     * centred 10 pixels to its right.
     */
    int craneX;
    /**
     * 0 while the block hangs and the crane travels, 1 while it falls. The drop key sets it to 1,
     * and a landing or a miss sets it back to 0.
     */
    int craneState;
    /**
     * Camera offset during city 0 play, from 0 to 110. It is subtracted from the backgrounds,
     * clouds, columns, soldier and flyers, but not from the crane, rail, weather or miss effect.
     */
    int scrollX;
    /**
     * Step in the crane's route. City 0 uses 0, 1, 3, 4, 5 and 6; city 1 uses 0 and 1.
     */
    int craneDirection;
    /**
     * scrollX2 pans the preview from 0 to 120 and back in steps of 4; scrollState 0 pans right and
     * 1 pans left.
     */
    int scrollX2;
    int scrollState;
    /**
     * 0 means no column is chosen yet. A value k from 1 to 9 means the hook carries the next block
     * of screen column k-1. City 1 only uses 0 and 1.
     */
    int dropState;
    /**
     * How far the falling block has dropped below its hanging position, 12 pixels per frame.
     */
    int dropOffsetY;
    /**
     * Sideways drift of the falling block from wind, 2 pixels per frame toward the wind. It is
     * reset by each landing or miss.
     */
    int swingX;
    /**
     * 0 still, 1 drifts right, 2 drifts left. Only city 0 play reads it.
     */
    int windState;
    /**
     * Pixel height of the column last landed on, (stackIndex+1)*blockHeight. The end-of-game test
     * and the tower landing height both read it, so it follows the latest landing rather than the
     * tallest column.
     */
    int stackTopY;
    /**
     * 1 makes the preview loop until key 0 is pressed again; 0 lets it return to play after one
     * pan.
     */
    int pendingRestart;
    /**
     * World x of column A's left edge: 5 in stages 1 and 3, 10 in stages 2 and 4. Later columns
     * follow at the summed widths.
     */
    int blockStartX;
    /**
     * Cleared by the drop key and set on landing, so one drop places at most one level.
     */
    int blockDropped;
    /**
     * Miss effect: feedbackState 1 arms it and 2 plays it, feedbackTimer counts its frames, and
     * feedbackX is the screen x where the block met the ground.
     */
    int feedbackTimer;
    int feedbackX;
    int feedbackState;
    /**
     * Wind drift of all clouds. It moves between -2*screenWidth and 2*screenWidth and resets to 0
     * at either end.
     */
    int cloudShift;
    /**
     * 0 waits. 1 sends a flock of four birdFrames sprites, 2 airplaneImage and 3 airshipImage,
     * each crossing from right to left.
     */
    int birdState;
    /**
     * Score shown during play, recomputed on every draw.
     */
    int displayScore;
    /**
     * Fixed heights at which the airplane, airship and flock cross.
     */
    int airplaneY = 35;
    int airshipY = 75;
    int birdY = 115;
    /**
     * Distance the current flyer has moved from its start. It grows by 2, 6 or 4 per frame,
     * according to birdState.
     */
    int birdOffsetX;
    int birdFrame;
    /**
     * Sequence state for the soldierFrames sprite: 0 waits for its trigger, 1 climbs, 2 steps
     * through the waypoints, and 3 waits before climbing again.
     */
    int soldierPhase;
    /**
     * Pixels the sprite has climbed in phase 1, one every second tick, up to 45 (three block
     * heights).
     */
    int soldierCount;
    /**
     * World x where the sprite climbs. resetGameState sets it to half the screen width.
     */
    int craneMidX;
    int soldierIndex;
    int soldierAnimFrame;
    /**
     * accuracyPart is the percentage error of the last tower landing and missedTotal is the sum of
     * these errors. Accuracy is shown as 100 minus the sum, and tower mode ends once the sum
     * passes 50.
     */
    int accuracyPart;
    int missedTotal;
    /**
     * Tower mode: stageState 0 builds, and 1 sinks the finished tower by sinkOffset pixels before
     * the next one starts.
     */
    int stageState;
    int sinkOffset;
    /**
     * Scratch colour channels for the sky gradient, rewritten for every band.
     */
    int skyRed;
    int skyGreen;
    int skyBlue;
    /**
     * Pixels per frame for crane and camera moves: 11 in city 0 and 12 otherwise, set by
     * resetGameState.
     */
    int craneSpeed = 11;

    /**
     * Copies the midlet's width but fixes the height at 300. All other state comes from the reset
     * and load methods, which paint depends on before its first play frame.
     */
    public BuildGameCanvas(MegacityMadness_N60 midlet) {
        this.midlet = midlet;
        this.screenWidth = midlet.screenWidth;
        this.screenHeight = 300;
    }

    /**
     * Loads every shared sprite, then the block images for the current city and stage. In city 0
     * it uses the columnOrder already chosen and the saved initialPlaced flags, so after
     * unloadImages the same layout and progress reappear. stage must be 1 to 4 here; for any other
     * value no block arrays are built.
     */
    public final void loadImages() {
        if (!this.imagesLoaded) {
            // MainCanvas.runGc runs before any allocation below.
            MainCanvas.runGc();

            try {
                this.weatherImages = new Image[3];
                this.windImages = new Image[3];
                this.boxImages = new Image[2];
                this.craneFrames = new Image[2];
                this.soldierFrames = new Image[2];
                this.birdFrames = new Image[2];
                this.digitImages = new Image[10];
                this.snowImage = Image.createImage("/snow.png");
                this.hudPanel = Image.createImage("/panel.png");
                this.craneFrames[0] = Image.createImage("/dc1.png");
                this.craneFrames[1] = Image.createImage("/dc2.png");
                this.weatherImages[0] = Image.createImage("/wth1.png");
                this.weatherImages[1] = Image.createImage("/wth2.png");
                this.weatherImages[2] = Image.createImage("/wth3.png");
                this.windImages[0] = Image.createImage("/wnd1.png");
                this.windImages[1] = Image.createImage("/wnd2.png");
                this.windImages[2] = Image.createImage("/wnd3.png");
                this.boxImages[0] = Image.createImage("/bx0.png");
                this.boxImages[1] = Image.createImage("/bx1.png");
                this.birdFrames[0] = Image.createImage("/bird1.png");
                this.birdFrames[1] = Image.createImage("/bird2.png");
                this.soldierFrames[0] = Image.createImage("/sman1.png");
                this.soldierFrames[1] = Image.createImage("/sman2.png");
                this.digitImages[0] = Image.createImage("/0.png");
                this.digitImages[1] = Image.createImage("/1.png");
                this.digitImages[2] = Image.createImage("/2.png");
                this.digitImages[3] = Image.createImage("/3.png");
                this.digitImages[4] = Image.createImage("/4.png");
                this.digitImages[5] = Image.createImage("/5.png");
                this.digitImages[6] = Image.createImage("/6.png");
                this.digitImages[7] = Image.createImage("/7.png");
                this.digitImages[8] = Image.createImage("/8.png");
                this.digitImages[9] = Image.createImage("/9.png");
                this.rainImage = Image.createImage("/rain.png");
                this.railImage = Image.createImage("/gd.png");
                this.craneImage = Image.createImage("/dcm.png");
                this.bgImage1 = Image.createImage("/bg1.png");
                this.bgImage2 = Image.createImage("/bg2.png");
                this.cloudImage1 = Image.createImage("/cld1.png");
                this.cloudImage2 = Image.createImage("/cld2.png");
                this.airplaneImage = Image.createImage("/airplane.png");
                this.airshipImage = Image.createImage("/airship.png");
                this.scoreImage = Image.createImage("/pscore.png");
                // The city picks which block set loads: city 0 builds one array per screen column,
                // city 1 only column A.
                switch (this.midlet.mainCanvas.cityIndex) {
                case 0:
                    switch (this.stage) {
                    case 1:
                        // Each array is sized by the stack count of the art set at that position,
                        // which matches the fullness test paint runs against stackCounts. For
                        // example, if shuffling put art set 5 first, A gets stackCountsLevel1[5] =
                        // 8 images.
                        this.blockImagesA = new Image[this.stackCountsLevel1[this.columnOrder[0]]];
                        this.blockImagesB = new Image[this.stackCountsLevel1[this.columnOrder[1]]];
                        this.blockImagesC = new Image[this.stackCountsLevel1[this.columnOrder[2]]];
                        this.blockImagesD = new Image[this.stackCountsLevel1[this.columnOrder[3]]];
                        this.blockImagesE = new Image[this.stackCountsLevel1[this.columnOrder[4]]];
                        this.blockImagesF = new Image[this.stackCountsLevel1[this.columnOrder[5]]];
                        this.blockImagesG = new Image[this.stackCountsLevel1[this.columnOrder[6]]];
                        this.blockImagesH = new Image[this.stackCountsLevel1[this.columnOrder[7]]];
                        this.placedA = new int[this.stackCountsLevel1[this.columnOrder[0]]];
                        this.placedB = new int[this.stackCountsLevel1[this.columnOrder[1]]];
                        this.placedC = new int[this.stackCountsLevel1[this.columnOrder[2]]];
                        this.placedD = new int[this.stackCountsLevel1[this.columnOrder[3]]];
                        this.placedE = new int[this.stackCountsLevel1[this.columnOrder[4]]];
                        this.placedF = new int[this.stackCountsLevel1[this.columnOrder[5]]];
                        this.placedG = new int[this.stackCountsLevel1[this.columnOrder[6]]];
                        this.placedH = new int[this.stackCountsLevel1[this.columnOrder[7]]];

                        // Image names join the stage prefix, the art set number and the level: art
                        // set 5, level 2 in stage 1 gives /1b52.png. Each placed flag is restored
                        // from the saved copy in the same pass.
                        for (int i = 0; i < this.blockImagesA.length; ++i) {
                            this.blockImagesA[i] = Image.createImage("/1b" + this.columnOrder[0] + i + ".png");
                            this.placedA[i] = this.initialPlacedA[i];
                        }

                        for (int i = 0; i < this.blockImagesB.length; ++i) {
                            this.blockImagesB[i] = Image.createImage("/1b" + this.columnOrder[1] + i + ".png");
                            this.placedB[i] = this.initialPlacedB[i];
                        }

                        for (int i = 0; i < this.blockImagesC.length; ++i) {
                            this.blockImagesC[i] = Image.createImage("/1b" + this.columnOrder[2] + i + ".png");
                            this.placedC[i] = this.initialPlacedC[i];
                        }

                        for (int i = 0; i < this.blockImagesD.length; ++i) {
                            this.blockImagesD[i] = Image.createImage("/1b" + this.columnOrder[3] + i + ".png");
                            this.placedD[i] = this.initialPlacedD[i];
                        }

                        for (int i = 0; i < this.blockImagesE.length; ++i) {
                            this.blockImagesE[i] = Image.createImage("/1b" + this.columnOrder[4] + i + ".png");
                            this.placedE[i] = this.initialPlacedE[i];
                        }

                        for (int i = 0; i < this.blockImagesF.length; ++i) {
                            this.blockImagesF[i] = Image.createImage("/1b" + this.columnOrder[5] + i + ".png");
                            this.placedF[i] = this.initialPlacedF[i];
                        }

                        for (int i = 0; i < this.blockImagesG.length; ++i) {
                            this.blockImagesG[i] = Image.createImage("/1b" + this.columnOrder[6] + i + ".png");
                            this.placedG[i] = this.initialPlacedG[i];
                        }

                        for (int i = 0; i < this.blockImagesH.length; ++i) {
                            this.blockImagesH[i] = Image.createImage("/1b" + this.columnOrder[7] + i + ".png");
                            this.placedH[i] = this.initialPlacedH[i];
                        }
                        break;
                    case 2:
                        this.blockImagesA = new Image[this.stackCountsLevel2[this.columnOrder[0]]];
                        this.blockImagesB = new Image[this.stackCountsLevel2[this.columnOrder[1]]];
                        this.blockImagesC = new Image[this.stackCountsLevel2[this.columnOrder[2]]];
                        this.blockImagesD = new Image[this.stackCountsLevel2[this.columnOrder[3]]];
                        this.blockImagesE = new Image[this.stackCountsLevel2[this.columnOrder[4]]];
                        this.blockImagesF = new Image[this.stackCountsLevel2[this.columnOrder[5]]];
                        this.blockImagesG = new Image[this.stackCountsLevel2[this.columnOrder[6]]];
                        this.placedA = new int[this.stackCountsLevel2[this.columnOrder[0]]];
                        this.placedB = new int[this.stackCountsLevel2[this.columnOrder[1]]];
                        this.placedC = new int[this.stackCountsLevel2[this.columnOrder[2]]];
                        this.placedD = new int[this.stackCountsLevel2[this.columnOrder[3]]];
                        this.placedE = new int[this.stackCountsLevel2[this.columnOrder[4]]];
                        this.placedF = new int[this.stackCountsLevel2[this.columnOrder[5]]];
                        this.placedG = new int[this.stackCountsLevel2[this.columnOrder[6]]];

                        for (int i = 0; i < this.blockImagesA.length; ++i) {
                            this.blockImagesA[i] = Image.createImage("/2b" + this.columnOrder[0] + i + ".png");
                            this.placedA[i] = this.initialPlacedA[i];
                        }

                        for (int i = 0; i < this.blockImagesB.length; ++i) {
                            this.blockImagesB[i] = Image.createImage("/2b" + this.columnOrder[1] + i + ".png");
                            this.placedB[i] = this.initialPlacedB[i];
                        }

                        for (int i = 0; i < this.blockImagesC.length; ++i) {
                            this.blockImagesC[i] = Image.createImage("/2b" + this.columnOrder[2] + i + ".png");
                            this.placedC[i] = this.initialPlacedC[i];
                        }

                        for (int i = 0; i < this.blockImagesD.length; ++i) {
                            this.blockImagesD[i] = Image.createImage("/2b" + this.columnOrder[3] + i + ".png");
                            this.placedD[i] = this.initialPlacedD[i];
                        }

                        for (int i = 0; i < this.blockImagesE.length; ++i) {
                            this.blockImagesE[i] = Image.createImage("/2b" + this.columnOrder[4] + i + ".png");
                            this.placedE[i] = this.initialPlacedE[i];
                        }

                        for (int i = 0; i < this.blockImagesF.length; ++i) {
                            this.blockImagesF[i] = Image.createImage("/2b" + this.columnOrder[5] + i + ".png");
                            this.placedF[i] = this.initialPlacedF[i];
                        }

                        for (int i = 0; i < this.blockImagesG.length; ++i) {
                            this.blockImagesG[i] = Image.createImage("/2b" + this.columnOrder[6] + i + ".png");
                            this.placedG[i] = this.initialPlacedG[i];
                        }
                        break;
                    case 3:
                        // Stage 3 has eight columns like stage 1, with the level-3 counts and the
                        // /3b prefix.
                        this.blockImagesA = new Image[this.stackCountsLevel3[this.columnOrder[0]]];
                        this.blockImagesB = new Image[this.stackCountsLevel3[this.columnOrder[1]]];
                        this.blockImagesC = new Image[this.stackCountsLevel3[this.columnOrder[2]]];
                        this.blockImagesD = new Image[this.stackCountsLevel3[this.columnOrder[3]]];
                        this.blockImagesE = new Image[this.stackCountsLevel3[this.columnOrder[4]]];
                        this.blockImagesF = new Image[this.stackCountsLevel3[this.columnOrder[5]]];
                        this.blockImagesG = new Image[this.stackCountsLevel3[this.columnOrder[6]]];
                        this.blockImagesH = new Image[this.stackCountsLevel3[this.columnOrder[7]]];
                        this.placedA = new int[this.stackCountsLevel3[this.columnOrder[0]]];
                        this.placedB = new int[this.stackCountsLevel3[this.columnOrder[1]]];
                        this.placedC = new int[this.stackCountsLevel3[this.columnOrder[2]]];
                        this.placedD = new int[this.stackCountsLevel3[this.columnOrder[3]]];
                        this.placedE = new int[this.stackCountsLevel3[this.columnOrder[4]]];
                        this.placedF = new int[this.stackCountsLevel3[this.columnOrder[5]]];
                        this.placedG = new int[this.stackCountsLevel3[this.columnOrder[6]]];
                        this.placedH = new int[this.stackCountsLevel3[this.columnOrder[7]]];

                        for (int i = 0; i < this.blockImagesA.length; ++i) {
                            this.blockImagesA[i] = Image.createImage("/3b" + this.columnOrder[0] + i + ".png");
                            this.placedA[i] = this.initialPlacedA[i];
                        }

                        for (int i = 0; i < this.blockImagesB.length; ++i) {
                            this.blockImagesB[i] = Image.createImage("/3b" + this.columnOrder[1] + i + ".png");
                            this.placedB[i] = this.initialPlacedB[i];
                        }

                        for (int i = 0; i < this.blockImagesC.length; ++i) {
                            this.blockImagesC[i] = Image.createImage("/3b" + this.columnOrder[2] + i + ".png");
                            this.placedC[i] = this.initialPlacedC[i];
                        }

                        for (int i = 0; i < this.blockImagesD.length; ++i) {
                            this.blockImagesD[i] = Image.createImage("/3b" + this.columnOrder[3] + i + ".png");
                            this.placedD[i] = this.initialPlacedD[i];
                        }

                        for (int i = 0; i < this.blockImagesE.length; ++i) {
                            this.blockImagesE[i] = Image.createImage("/3b" + this.columnOrder[4] + i + ".png");
                            this.placedE[i] = this.initialPlacedE[i];
                        }

                        for (int i = 0; i < this.blockImagesF.length; ++i) {
                            this.blockImagesF[i] = Image.createImage("/3b" + this.columnOrder[5] + i + ".png");
                            this.placedF[i] = this.initialPlacedF[i];
                        }

                        for (int i = 0; i < this.blockImagesG.length; ++i) {
                            this.blockImagesG[i] = Image.createImage("/3b" + this.columnOrder[6] + i + ".png");
                            this.placedG[i] = this.initialPlacedG[i];
                        }

                        for (int i = 0; i < this.blockImagesH.length; ++i) {
                            this.blockImagesH[i] = Image.createImage("/3b" + this.columnOrder[7] + i + ".png");
                            this.placedH[i] = this.initialPlacedH[i];
                        }
                        break;
                    case 4:
                        // Stage 4 is the only stage with a ninth column, I.
                        this.blockImagesA = new Image[this.stackCountsLevel4[this.columnOrder[0]]];
                        this.blockImagesB = new Image[this.stackCountsLevel4[this.columnOrder[1]]];
                        this.blockImagesC = new Image[this.stackCountsLevel4[this.columnOrder[2]]];
                        this.blockImagesD = new Image[this.stackCountsLevel4[this.columnOrder[3]]];
                        this.blockImagesE = new Image[this.stackCountsLevel4[this.columnOrder[4]]];
                        this.blockImagesF = new Image[this.stackCountsLevel4[this.columnOrder[5]]];
                        this.blockImagesG = new Image[this.stackCountsLevel4[this.columnOrder[6]]];
                        this.blockImagesH = new Image[this.stackCountsLevel4[this.columnOrder[7]]];
                        this.blockImagesI = new Image[this.stackCountsLevel4[this.columnOrder[8]]];
                        this.placedA = new int[this.stackCountsLevel4[this.columnOrder[0]]];
                        this.placedB = new int[this.stackCountsLevel4[this.columnOrder[1]]];
                        this.placedC = new int[this.stackCountsLevel4[this.columnOrder[2]]];
                        this.placedD = new int[this.stackCountsLevel4[this.columnOrder[3]]];
                        this.placedE = new int[this.stackCountsLevel4[this.columnOrder[4]]];
                        this.placedF = new int[this.stackCountsLevel4[this.columnOrder[5]]];
                        this.placedG = new int[this.stackCountsLevel4[this.columnOrder[6]]];
                        this.placedH = new int[this.stackCountsLevel4[this.columnOrder[7]]];
                        this.placedI = new int[this.stackCountsLevel4[this.columnOrder[8]]];

                        for (int i = 0; i < this.blockImagesA.length; ++i) {
                            this.blockImagesA[i] = Image.createImage("/4b" + this.columnOrder[0] + i + ".png");
                            this.placedA[i] = this.initialPlacedA[i];
                        }

                        for (int i = 0; i < this.blockImagesB.length; ++i) {
                            this.blockImagesB[i] = Image.createImage("/4b" + this.columnOrder[1] + i + ".png");
                            this.placedB[i] = this.initialPlacedB[i];
                        }

                        for (int i = 0; i < this.blockImagesC.length; ++i) {
                            this.blockImagesC[i] = Image.createImage("/4b" + this.columnOrder[2] + i + ".png");
                            this.placedC[i] = this.initialPlacedC[i];
                        }

                        for (int i = 0; i < this.blockImagesD.length; ++i) {
                            this.blockImagesD[i] = Image.createImage("/4b" + this.columnOrder[3] + i + ".png");
                            this.placedD[i] = this.initialPlacedD[i];
                        }

                        for (int i = 0; i < this.blockImagesE.length; ++i) {
                            this.blockImagesE[i] = Image.createImage("/4b" + this.columnOrder[4] + i + ".png");
                            this.placedE[i] = this.initialPlacedE[i];
                        }

                        for (int i = 0; i < this.blockImagesF.length; ++i) {
                            this.blockImagesF[i] = Image.createImage("/4b" + this.columnOrder[5] + i + ".png");
                            this.placedF[i] = this.initialPlacedF[i];
                        }

                        for (int i = 0; i < this.blockImagesG.length; ++i) {
                            this.blockImagesG[i] = Image.createImage("/4b" + this.columnOrder[6] + i + ".png");
                            this.placedG[i] = this.initialPlacedG[i];
                        }

                        for (int i = 0; i < this.blockImagesH.length; ++i) {
                            this.blockImagesH[i] = Image.createImage("/4b" + this.columnOrder[7] + i + ".png");
                            this.placedH[i] = this.initialPlacedH[i];
                        }

                        for (int i = 0; i < this.blockImagesI.length; ++i) {
                            this.blockImagesI[i] = Image.createImage("/4b" + this.columnOrder[8] + i + ".png");
                            this.placedI[i] = this.initialPlacedI[i];
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case 1:
                    // Tower mode always uses nine levels of column A. Levels 0 to 6 load /4b30.png
                    // to /4b36.png, and levels 7 and 8 load /4b30.png again.
                    this.blockImagesA = new Image[9];
                    this.placedA = new int[9];

                    for (int i = 0; i < this.blockImagesA.length; ++i) {
                        if (i <= 6) {
                            this.blockImagesA[i] = Image.createImage("/4b3" + i + ".png");
                            this.placedA[i] = this.initialPlacedA[i];
                        } else if (i >= 7 && i <= this.blockImagesA.length) {
                            this.blockImagesA[i] = Image.createImage("/4b30.png");
                            this.placedA[i] = this.initialPlacedA[i];
                        }
                    }
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                System.out.println("Error in image loading" + e);
            }

            this.imagesLoaded = true;
        }
    }

    /**
     * Saves progress, then releases the images. The placed flags of every column the stage uses
     * are copied into initialPlaced first, so a later loadImages rebuilds the same buildings.
     * stackIndex and columnOrder are left alone and stay in step with those flags.
     */
    public final void unloadImages() {
        if (this.imagesLoaded) {
            switch (this.midlet.mainCanvas.cityIndex) {
            case 0:
                switch (this.stage) {
                // Stages 1 and 3 both have eight columns, so they share one save path.
                case 1:
                case 3:
                    for (int i = 0; i < this.blockImagesA.length; ++i) {
                        this.initialPlacedA[i] = this.placedA[i];
                    }

                    for (int i = 0; i < this.blockImagesB.length; ++i) {
                        this.initialPlacedB[i] = this.placedB[i];
                    }

                    for (int i = 0; i < this.blockImagesC.length; ++i) {
                        this.initialPlacedC[i] = this.placedC[i];
                    }

                    for (int i = 0; i < this.blockImagesD.length; ++i) {
                        this.initialPlacedD[i] = this.placedD[i];
                    }

                    for (int i = 0; i < this.blockImagesE.length; ++i) {
                        this.initialPlacedE[i] = this.placedE[i];
                    }

                    for (int i = 0; i < this.blockImagesF.length; ++i) {
                        this.initialPlacedF[i] = this.placedF[i];
                    }

                    for (int i = 0; i < this.blockImagesG.length; ++i) {
                        this.initialPlacedG[i] = this.placedG[i];
                    }

                    for (int i = 0; i < this.blockImagesH.length; ++i) {
                        this.initialPlacedH[i] = this.placedH[i];
                    }
                    break;
                // Stage 2 saves its seven columns.
                case 2:
                    for (int i = 0; i < this.blockImagesA.length; ++i) {
                        this.initialPlacedA[i] = this.placedA[i];
                    }

                    for (int i = 0; i < this.blockImagesB.length; ++i) {
                        this.initialPlacedB[i] = this.placedB[i];
                    }

                    for (int i = 0; i < this.blockImagesC.length; ++i) {
                        this.initialPlacedC[i] = this.placedC[i];
                    }

                    for (int i = 0; i < this.blockImagesD.length; ++i) {
                        this.initialPlacedD[i] = this.placedD[i];
                    }

                    for (int i = 0; i < this.blockImagesE.length; ++i) {
                        this.initialPlacedE[i] = this.placedE[i];
                    }

                    for (int i = 0; i < this.blockImagesF.length; ++i) {
                        this.initialPlacedF[i] = this.placedF[i];
                    }

                    for (int i = 0; i < this.blockImagesG.length; ++i) {
                        this.initialPlacedG[i] = this.placedG[i];
                    }
                    break;
                // Stage 4 also saves column I.
                case 4:
                    for (int i = 0; i < this.blockImagesA.length; ++i) {
                        this.initialPlacedA[i] = this.placedA[i];
                    }

                    for (int i = 0; i < this.blockImagesB.length; ++i) {
                        this.initialPlacedB[i] = this.placedB[i];
                    }

                    for (int i = 0; i < this.blockImagesC.length; ++i) {
                        this.initialPlacedC[i] = this.placedC[i];
                    }

                    for (int i = 0; i < this.blockImagesD.length; ++i) {
                        this.initialPlacedD[i] = this.placedD[i];
                    }

                    for (int i = 0; i < this.blockImagesE.length; ++i) {
                        this.initialPlacedE[i] = this.placedE[i];
                    }

                    for (int i = 0; i < this.blockImagesF.length; ++i) {
                        this.initialPlacedF[i] = this.placedF[i];
                    }

                    for (int i = 0; i < this.blockImagesG.length; ++i) {
                        this.initialPlacedG[i] = this.placedG[i];
                    }

                    for (int i = 0; i < this.blockImagesH.length; ++i) {
                        this.initialPlacedH[i] = this.placedH[i];
                    }

                    for (int i = 0; i < this.blockImagesI.length; ++i) {
                        this.initialPlacedI[i] = this.placedI[i];
                    }
                    break;
                default:
                    break;
                }
                break;
            // Tower mode only saves column A.
            case 1:
                for (int i = 0; i < this.blockImagesA.length; ++i) {
                    this.initialPlacedA[i] = this.placedA[i];
                }
                break;
            default:
                break;
            }

            // Every image reference is dropped before System.gc, so the memory can be reclaimed
            // while the canvas is hidden.
            try {
                this.blockImagesA = null;
                this.blockImagesB = null;
                this.blockImagesC = null;
                this.blockImagesD = null;
                this.blockImagesE = null;
                this.blockImagesF = null;
                this.blockImagesG = null;
                this.blockImagesH = null;
                this.blockImagesI = null;
                this.snowImage = null;
                this.weatherImages = null;
                this.windImages = null;
                this.boxImages = null;
                this.craneFrames = null;
                this.rainImage = null;
                this.railImage = null;
                this.craneImage = null;
                this.bgImage1 = null;
                this.bgImage2 = null;
                this.cloudImage1 = null;
                this.cloudImage2 = null;
                this.soldierFrames = null;
                this.birdFrames = null;
                this.digitImages = null;
                this.scoreImage = null;
                this.hudPanel = null;
                System.gc();
                this.imagesLoaded = false;
            } catch (Exception e) {
                System.out.println("Error in image loading" + e);
            }
        }

    }

    /**
     * Images are reloaded each time the canvas becomes visible; loadImages does nothing if they
     * are still loaded.
     */
    public final void showNotify() {
        this.loadImages();
    }

    // True when the falling block at (x, y) touches the block at (otherX, otherY) in one of the accepted ways.
    private static boolean overlaps(Image image, Image other, int x, int y, int otherX, int otherY) {
        // Sizes come from the images themselves, not from blockWidths or blockHeight, so the test
        // follows the actual art.
        int width = image.getWidth();
        int height = image.getHeight();
        int otherWidth = other.getWidth();
        int otherHeight = other.getHeight();

        // Each clause pairs one horizontal arrangement of the falling block's edges against the
        // other block's span with one vertical arrangement, all with inclusive borders. Example
        // with 20-wide, 15-tall images: a block at x=10, y=280 against one at x=20, y=285 meets
        // the first clause, since 10<=20, its right edge 30 lies in 20..40, 280<=285, and its
        // bottom 295 lies in 285..300.
        return x <= otherX && x + width >= otherX && x + width <= otherX + otherWidth && y <= otherY && y + height >= otherY && y + height <= otherY + otherHeight
                || x >= otherX && x <= otherX + otherWidth && x + width <= otherX + otherWidth && y <= otherY && y + height >= otherY && y + height <= otherY + otherHeight
                || x >= otherX && x <= otherX + otherWidth && x + width >= otherX + otherWidth && y <= otherY && y + height >= otherY && y + height <= otherY + otherHeight
                || x <= otherX && x + width >= otherX && x + width <= otherX + otherWidth && y >= otherY && y <= otherY + otherHeight && y + height >= otherY + otherHeight
                || x >= otherX && x <= otherX + otherWidth && x + width <= otherX + otherWidth && y >= otherY && y <= otherY + otherHeight && y + height >= otherY + otherHeight
                || x >= otherX && x <= otherX + otherWidth && x + width >= otherX + otherWidth && y >= otherY && y <= otherY + otherHeight && y + height >= otherY + otherHeight
                || x >= otherX && x <= otherX + otherWidth && x + width >= otherX + otherWidth && y >= otherY && y <= otherY + otherHeight && y + height <= otherY + otherHeight
                || x <= otherX && x + width >= otherX && x + width <= otherX + otherWidth && y >= otherY && y <= otherY + otherHeight && y + height <= otherY + otherHeight
                || x > otherX && x < otherX + otherWidth && x + width < otherX + otherWidth && y >= otherY && y <= otherY + otherHeight && y + height <= otherY + otherHeight
                || x <= otherX && x + width >= otherX && x + width >= otherX + otherWidth && y <= otherY && y + height >= otherY && y + height >= otherY + otherHeight
                || x <= otherX && x + width >= otherX && x + width <= otherX + otherWidth && y <= otherY && y + height >= otherY && y + height >= otherY + otherHeight
                || x <= otherX && x + width >= otherX && x + width >= otherX + otherWidth && y <= otherY && y + height >= otherY && y + height <= otherY + otherHeight
                || x <= otherX && x + width >= otherX && x + width <= otherX + otherWidth && y <= otherY && y + height >= otherY && y + height >= otherY + otherHeight
                || x >= otherX && x <= otherX + otherWidth && x + width >= otherX + otherWidth && y <= otherY && y + height >= otherY && y + height >= otherY + otherHeight;
    }

    /**
     * Advances and draws one frame. Unless paused, it clears, then runs the branch for screenState
     * and, inside that, the branch for the city. The play branches move the crane, resolve drops,
     * animate scenery and can call finishLevel or endLevel, which change screens partway through a
     * frame. The HUD panel is drawn last in every case.
     */
    public final void paint(Graphics g) {
        if (!this.paused) {
            // frameCount runs from 0 to 1000 and wraps. With the multiple-of-10 test, tickCount
            // rises on frames 10, 20, ... 1000 and again on the 0 that follows, so at each wrap
            // two consecutive frames count.
            this.frameCount = this.frameCount < 1000 ? this.frameCount + 1 : 0;
            if (this.frameCount % 10 == 0) {
                this.midlet.gameTimer.tickCount++;
            }

            // Only a 250-by-250 area at the origin is cleared to black before the branch draws.
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 250, 250);

            switch (this.screenState) {
            case 0:
                // Music is only touched when musicState is 0. Exceptions from the player are
                // ignored and the frame continues.
                if (this.midlet.musicState == 0) {
                    try {
                        this.midlet.player.start();
                    } catch (Exception e) {
                    }
                }

                // tick advances only here, so every tick-based timer pauses outside play.
                this.tick++;
                switch (this.midlet.mainCanvas.cityIndex) {
                case 0:
                    // Every 200 frames the rail moves down one pixel. The crane, hook and hanging
                    // block are all drawn relative to railY, so they descend with it.
                    if (this.tick % 200 == 0) {
                        ++this.railY;
                    }

                    // Every 300 frames, weather and wind are each rolled again from 0 to 2.
                    // Particle paths are rebuilt only for snow or rain; when weather rolls 0, the
                    // old rainLengths are simply not used.
                    if (this.tick % 300 == 0) {
                        this.weatherKind = Math.abs(this.random.nextInt() % 3);
                        this.windState = Math.abs(this.random.nextInt() % 3);
                        if (this.weatherKind > 0) {
                            this.rainLengths = this.buildWeatherPaths(this.weatherKind);
                        }
                    }

                    // Sky gradient: 155 bands of two lines each cover y from -1 to 308. With
                    // bgOffset 0, red runs from 100 to 254, green from 170 to 221 and blue from
                    // 225 to 255.
                    for (int i = 0; i < 155; ++i) {
                        this.skyRed = 100 + i - this.bgOffset / 6;
                        this.skyGreen = 170 + i / 3 - this.bgOffset / 3;
                        this.skyBlue = 225 + i / 5 - this.bgOffset / 2;
                        // A colour is applied only when every channel is strictly between 0 and
                        // 255; otherwise the previous band's colour is kept. At band 150, blue
                        // reaches 225 + 150/5 = 255, so bands 150 to 154 reuse band 149's colour.
                        if (this.skyRed > 0 && this.skyRed < 255 && this.skyGreen > 0 && this.skyGreen < 255 && this.skyBlue > 0 && this.skyBlue < 255) {
                            g.setColor(this.skyRed, this.skyGreen, this.skyBlue);
                        }

                        g.drawLine(0, i * 2 - 1, this.screenWidth, i * 2 - 1);
                        g.drawLine(0, i * 2, this.screenWidth, i * 2);
                    }

                    // The two background images are laid side by side, the second starting one
                    // screen width to the right, and both shift left by scrollX.
                    g.drawImage(this.bgImage1, 0 - this.scrollX, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawImage(this.bgImage2, 0 + this.screenWidth - this.scrollX, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    // The crane only travels while no block is falling, so a drop freezes both
                    // crane and camera until it lands or misses.
                    switch (this.craneState) {
                    case 0:
                        // Route: 0 moves the crane to the screen centre, 1 scrolls the camera to
                        // 110, 3 moves the crane to the right edge, 4 back to the centre, 5
                        // scrolls the camera back to 0 and 6 moves the crane to the left edge,
                        // then the cycle repeats. With craneSpeed 11 the camera passes 0, 11, ...
                        // 99, 110 and stops exactly on 110 after ten steps.
                        switch (this.craneDirection) {
                        case 0:
                            // The move right to the centre is not clamped, so the crane can pass
                            // the centre by up to craneSpeed - 1 pixels before the direction
                            // changes.
                            if (this.craneX < this.screenWidth / 2 - this.craneImage.getWidth() / 2) {
                                this.craneX += this.craneSpeed;
                            } else {
                                this.craneDirection = 1;
                            }
                            break;
                        case 1:
                            if (this.scrollX < 110) {
                                this.scrollX += this.craneSpeed;
                            } else {
                                this.scrollX = 110;
                                this.craneDirection = 3;
                            }
                            break;
                        case 3:
                            if (this.craneX < this.screenWidth - this.craneImage.getWidth()) {
                                this.craneX += this.craneSpeed;
                            } else {
                                this.craneX = this.screenWidth - this.craneImage.getWidth();
                                this.craneDirection = 4;
                            }
                            break;
                        case 4:
                            if (this.craneX > this.screenWidth / 2 - this.craneImage.getWidth() / 2) {
                                this.craneX -= this.craneSpeed;
                            } else {
                                this.craneDirection = 5;
                            }
                            break;
                        case 5:
                            if (this.scrollX > 0) {
                                this.scrollX -= this.craneSpeed;
                            } else {
                                this.scrollX = 0;
                                this.craneDirection = 6;
                            }
                            break;
                        case 6:
                            if (this.craneX > 0) {
                                this.craneX -= this.craneSpeed;
                            } else {
                                this.craneX = 0;
                                this.craneDirection = 0;
                            }
                            break;
                        default:
                            break;
                        }
                        break;
                    default:
                        break;
                    }

                    // Each cloud is drawn three times, 2*screenWidth apart. When cloudShift wraps
                    // from 2*screenWidth to 0, the left copy was already where the middle copy now
                    // appears, which hides the jump.
                    for (int i = 0; i < this.cloudXs.length; ++i) {
                        g.drawImage(this.cloudImage1, this.cloudXs[i] + this.cloudShift - this.scrollX - this.screenWidth * 2, this.cloudYs1[i], Graphics.TOP | Graphics.LEFT);
                        g.drawImage(this.cloudImage2, this.cloudXs2[i] + this.cloudShift - this.scrollX - this.screenWidth * 2, this.cloudYs2[i], Graphics.TOP | Graphics.LEFT);
                        g.drawImage(this.cloudImage1, this.cloudXs[i] + this.cloudShift - this.scrollX, this.cloudYs1[i], Graphics.TOP | Graphics.LEFT);
                        g.drawImage(this.cloudImage2, this.cloudXs2[i] + this.cloudShift - this.scrollX, this.cloudYs2[i], Graphics.TOP | Graphics.LEFT);
                        g.drawImage(this.cloudImage1, this.cloudXs[i] + this.cloudShift - this.scrollX + this.screenWidth * 2, this.cloudYs1[i], Graphics.TOP | Graphics.LEFT);
                        g.drawImage(this.cloudImage2, this.cloudXs2[i] + this.cloudShift - this.scrollX + this.screenWidth * 2, this.cloudYs2[i], Graphics.TOP | Graphics.LEFT);
                    }

                    // Only placed levels are drawn. Level i of any column has its top at 285 -
                    // 15*i, and column A starts at blockStartX minus the camera offset.
                    for (int i = 0; i < this.blockImagesA.length; ++i) {
                        if (this.placedA[i] == 1) {
                            g.drawImage(this.blockImagesA[i], this.blockStartX - this.scrollX, this.screenHeight - this.blockHeight - this.blockHeight * i, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    // Each later column starts after the layout widths of the columns to its left
                    // plus one pixel per gap. In stage 1, if columnOrder began 0, 1, 2, column B
                    // would start at 5 + 24 + 1 = 30 and column C at 30 + 31 + 1 = 62 before
                    // scrolling.
                    for (int i = 0; i < this.blockImagesB.length; ++i) {
                        if (this.placedB[i] == 1) {
                            g.drawImage(this.blockImagesB[i], this.blockStartX - this.scrollX + this.blockWidths[this.columnOrder[0]] + 1, this.screenHeight - this.blockHeight - this.blockHeight * i, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    for (int i = 0; i < this.blockImagesC.length; ++i) {
                        if (this.placedC[i] == 1) {
                            g.drawImage(this.blockImagesC[i], this.blockStartX - this.scrollX + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1, this.screenHeight - this.blockHeight - this.blockHeight * i, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    for (int i = 0; i < this.blockImagesD.length; ++i) {
                        if (this.placedD[i] == 1) {
                            g.drawImage(this.blockImagesD[i], this.blockStartX - this.scrollX + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1 + this.blockWidths[this.columnOrder[2]] + 1, this.screenHeight - this.blockHeight - this.blockHeight * i, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    for (int i = 0; i < this.blockImagesE.length; ++i) {
                        if (this.placedE[i] == 1) {
                            g.drawImage(this.blockImagesE[i], this.blockStartX - this.scrollX + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1 + this.blockWidths[this.columnOrder[2]] + 1 + this.blockWidths[this.columnOrder[3]] + 1, this.screenHeight - this.blockHeight - this.blockHeight * i, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    for (int i = 0; i < this.blockImagesF.length; ++i) {
                        if (this.placedF[i] == 1) {
                            g.drawImage(this.blockImagesF[i], this.blockStartX - this.scrollX + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1 + this.blockWidths[this.columnOrder[2]] + 1 + this.blockWidths[this.columnOrder[3]] + 1 + this.blockWidths[this.columnOrder[4]] + 1, this.screenHeight - this.blockHeight - this.blockHeight * i, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    for (int i = 0; i < this.blockImagesG.length; ++i) {
                        if (this.placedG[i] == 1) {
                            g.drawImage(this.blockImagesG[i], this.blockStartX - this.scrollX + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1 + this.blockWidths[this.columnOrder[2]] + 1 + this.blockWidths[this.columnOrder[3]] + 1 + this.blockWidths[this.columnOrder[4]] + 1 + this.blockWidths[this.columnOrder[5]] + 1, this.screenHeight - this.blockHeight - this.blockHeight * i, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    if (this.stage == 1 || this.stage == 3 || this.stage == 4) {
                        for (int i = 0; i < this.blockImagesH.length; ++i) {
                            if (this.placedH[i] == 1) {
                                g.drawImage(this.blockImagesH[i], this.blockStartX - this.scrollX + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1 + this.blockWidths[this.columnOrder[2]] + 1 + this.blockWidths[this.columnOrder[3]] + 1 + this.blockWidths[this.columnOrder[4]] + 1 + this.blockWidths[this.columnOrder[5]] + 1 + this.blockWidths[this.columnOrder[6]] + 1, this.screenHeight - this.blockHeight - this.blockHeight * i, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }

                    if (this.stage == 4) {
                        for (int i = 0; i < this.blockImagesI.length; ++i) {
                            if (this.placedI[i] == 1) {
                                g.drawImage(this.blockImagesI[i], this.blockStartX - this.scrollX + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1 + this.blockWidths[this.columnOrder[2]] + 1 + this.blockWidths[this.columnOrder[3]] + 1 + this.blockWidths[this.columnOrder[4]] + 1 + this.blockWidths[this.columnOrder[5]] + 1 + this.blockWidths[this.columnOrder[6]] + 1 + this.blockWidths[this.columnOrder[7]] + 1, this.screenHeight - this.blockHeight - this.blockHeight * i, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }

                    // The rail is six copies of railImage side by side, not scrolled with the
                    // camera.
                    for (int i = 0; i < 6; ++i) {
                        g.drawImage(this.railImage, 0 + this.railImage.getWidth() * i, this.railY, Graphics.TOP | Graphics.LEFT);
                    }

                    // Drop cycle. State 0 picks a column at random, and the matching case then
                    // hangs that column's next block under the hook. Once the drop key sets
                    // craneState to 1 the block falls, and it either lands on the column or
                    // reaches the ground as a miss. Both outcomes return to state 0 for a new
                    // pick.
                    switch (this.dropState) {
                    case 0:
                        switch (this.stage) {
                        case 1:
                        case 3:
                            // Math.abs of the remainder gives 0 to n-1, so the column is 1 to 8 in
                            // stages 1 and 3, 1 to 7 in stage 2 and 1 to 9 in stage 4, matching
                            // each column count. A full column may be picked; its case resets the
                            // state to 0 and the next frame picks again.
                            this.dropState = 1 + Math.abs(this.random.nextInt() % 8);
                            break;
                        case 2:
                            this.dropState = 1 + Math.abs(this.random.nextInt() % 7);
                            break;
                        case 4:
                            this.dropState = 1 + Math.abs(this.random.nextInt() % 9);
                            break;
                        default:
                            break;
                        }
                        break;
                    case 1:
                        // The column has room while stackIndex is below its stack count minus one.
                        // For a count of 9, the hook offers levels 1 to 8 and stops offering once
                        // level 8 is placed.
                        if (this.stackIndex[0] < this.stackCounts[this.columnOrder[0]] - 1) {
                            // The hanging block is centred on the hook at craneX + 10 + swingX, 25
                            // pixels below the rail plus however far it has fallen.
                            g.drawImage(this.blockImagesA[this.stackIndex[0] + 1], this.craneX + 10 + this.swingX, this.railY + 25 + this.dropOffsetY, Graphics.TOP | Graphics.HCENTER);
                            if (this.craneState == 1) {
                                // The block moves 12 pixels before the test, so the test sees its
                                // new position. With railY at 23 it sits at 48 + 12n after n
                                // frames, and if nothing stops it, it reaches the ground line of
                                // 285 on the 20th frame.
                                this.dropOffsetY += 12;
                                // The falling block's left edge is its centre minus half its image
                                // width. It is tested against the column's current top level at
                                // that level's screen position.
                                this.dropHit = overlaps(this.blockImagesA[this.stackIndex[0] + 1], this.blockImagesA[this.stackIndex[0]], this.craneX + 10 + this.swingX - this.blockImagesA[this.stackIndex[0] + 1].getWidth() / 2, this.railY + 25 + this.dropOffsetY, this.blockStartX - this.scrollX, this.screenHeight - this.blockHeight - this.blockHeight * this.stackIndex[0]);
                                // A landing needs an overlap plus a centre within 30% of the
                                // column's layout width of the column centre, in integer maths.
                                // For a 46-wide column the limit is 46*30/100 = 13, so the centres
                                // may differ by at most 12 pixels. An overlap that is off-centre
                                // is not a landing: the block keeps falling and ends as a miss.
                                if (this.dropHit && Math.abs(this.craneX + 10 + this.swingX - (this.blockStartX - this.scrollX + this.blockWidths[this.columnOrder[0]] / 2)) < this.blockWidths[this.columnOrder[0]] * 30 / 100) {
                                    this.swingX = 0;
                                    this.dropOffsetY = 0;
                                    // blockDropped is cleared only by the drop key, so each drop
                                    // places at most one level.
                                    if (this.blockDropped == 0) {
                                        this.placedA[this.stackIndex[0] + 1] = 1;
                                        ++this.stackIndex[0];
                                        this.blockDropped = 1;
                                    }

                                    // stackTopY becomes the height of this column, not of the
                                    // tallest one, and the end-of-game test reads it.
                                    this.stackTopY = (this.stackIndex[0] + 1) * this.blockHeight;
                                    ++this.blockTotal;
                                    // Filling the column's top slot finishes a building. It is
                                    // counted once, because a full column is never offered again.
                                    if (this.placedA[this.blockImagesA.length - 1] == 1) {
                                        ++this.buildingCount;
                                    }

                                    this.dropState = 0;
                                    this.craneState = 0;
                                } else if (this.railY + 25 + this.dropOffsetY >= this.screenHeight - this.blockHeight) {
                                    this.feedbackX = this.craneX + 10 + this.swingX;
                                    this.feedbackState = 1;
                                    this.swingX = 0;
                                    this.dropOffsetY = 0;
                                    this.dropState = 0;
                                    this.craneState = 0;
                                }
                            }
                        } else {
                            // A full column cannot take another block, so the cycle returns to
                            // picking.
                            this.dropState = 0;
                        }
                        break;
                    case 2:
                        // Same cycle for screen column B. Its x adds column A's layout width and
                        // one gap, and each column to the right adds one more width and gap.
                        if (this.stackIndex[1] < this.stackCounts[this.columnOrder[1]] - 1) {
                            g.drawImage(this.blockImagesB[this.stackIndex[1] + 1], this.craneX + 10 + this.swingX, this.railY + 25 + this.dropOffsetY, Graphics.TOP | Graphics.HCENTER);
                            if (this.craneState == 1) {
                                this.dropOffsetY += 12;
                                this.dropHit = overlaps(this.blockImagesB[this.stackIndex[1] + 1], this.blockImagesB[this.stackIndex[1]], this.craneX + 10 + this.swingX - this.blockImagesB[this.stackIndex[1] + 1].getWidth() / 2, this.railY + 25 + this.dropOffsetY, this.blockStartX - this.scrollX + this.blockWidths[this.columnOrder[0]] + 1, this.screenHeight - this.blockHeight - this.blockHeight * this.stackIndex[1]);
                                if (this.dropHit && Math.abs(this.craneX + 10 + this.swingX - (this.blockStartX - this.scrollX + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] / 2)) < this.blockWidths[this.columnOrder[1]] * 30 / 100) {
                                    this.swingX = 0;
                                    this.dropOffsetY = 0;
                                    if (this.blockDropped == 0) {
                                        this.placedB[this.stackIndex[1] + 1] = 1;
                                        ++this.stackIndex[1];
                                        this.blockDropped = 1;
                                    }

                                    ++this.blockTotal;
                                    this.stackTopY = (this.stackIndex[1] + 1) * this.blockHeight;
                                    if (this.placedB[this.blockImagesB.length - 1] == 1) {
                                        ++this.buildingCount;
                                    }

                                    this.dropState = 0;
                                    this.craneState = 0;
                                } else if (this.railY + 25 + this.dropOffsetY >= this.screenHeight - this.blockHeight) {
                                    this.feedbackX = this.craneX + 10 + this.swingX;
                                    this.feedbackState = 1;
                                    this.swingX = 0;
                                    this.dropOffsetY = 0;
                                    this.dropState = 0;
                                    this.craneState = 0;
                                }
                            }
                        } else {
                            this.dropState = 0;
                        }
                        break;
                    case 3:
                        // Column C, offset by the widths of A and B plus two gaps.
                        if (this.stackIndex[2] < this.stackCounts[this.columnOrder[2]] - 1) {
                            g.drawImage(this.blockImagesC[this.stackIndex[2] + 1], this.craneX + 10 + this.swingX, this.railY + 25 + this.dropOffsetY, Graphics.TOP | Graphics.HCENTER);
                            if (this.craneState == 1) {
                                this.dropOffsetY += 12;
                                this.dropHit = overlaps(this.blockImagesC[this.stackIndex[2] + 1], this.blockImagesC[this.stackIndex[2]], this.craneX + 10 + this.swingX - this.blockImagesC[this.stackIndex[2] + 1].getWidth() / 2, this.railY + 25 + this.dropOffsetY, this.blockStartX - this.scrollX + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1, this.screenHeight - this.blockHeight - this.blockHeight * this.stackIndex[2]);
                                if (this.dropHit && Math.abs(this.craneX + 10 + this.swingX - (this.blockStartX - this.scrollX + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1 + this.blockWidths[this.columnOrder[2]] / 2)) < this.blockWidths[this.columnOrder[2]] * 30 / 100) {
                                    this.swingX = 0;
                                    this.dropOffsetY = 0;
                                    if (this.blockDropped == 0) {
                                        this.placedC[this.stackIndex[2] + 1] = 1;
                                        ++this.stackIndex[2];
                                        this.blockDropped = 1;
                                    }

                                    ++this.blockTotal;
                                    this.stackTopY = (this.stackIndex[2] + 1) * this.blockHeight;
                                    if (this.placedC[this.blockImagesC.length - 1] == 1) {
                                        ++this.buildingCount;
                                    }

                                    this.dropState = 0;
                                    this.craneState = 0;
                                } else if (this.railY + 25 + this.dropOffsetY >= this.screenHeight - this.blockHeight) {
                                    this.feedbackX = this.craneX + 10 + this.swingX;
                                    this.feedbackState = 1;
                                    this.swingX = 0;
                                    this.dropOffsetY = 0;
                                    this.dropState = 0;
                                    this.craneState = 0;
                                }
                            }
                        } else {
                            this.dropState = 0;
                        }
                        break;
                    case 4:
                        // Column D, offset by the widths of the three columns before it.
                        if (this.stackIndex[3] < this.stackCounts[this.columnOrder[3]] - 1) {
                            g.drawImage(this.blockImagesD[this.stackIndex[3] + 1], this.craneX + 10 + this.swingX, this.railY + 25 + this.dropOffsetY, Graphics.TOP | Graphics.HCENTER);
                            if (this.craneState == 1) {
                                this.dropOffsetY += 12;
                                this.dropHit = overlaps(this.blockImagesD[this.stackIndex[3] + 1], this.blockImagesD[this.stackIndex[3]], this.craneX + 10 + this.swingX - this.blockImagesD[this.stackIndex[3] + 1].getWidth() / 2, this.railY + 25 + this.dropOffsetY, this.blockStartX - this.scrollX + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1 + this.blockWidths[this.columnOrder[2]] + 1, this.screenHeight - this.blockHeight - this.blockHeight * this.stackIndex[3]);
                                if (this.dropHit && Math.abs(this.craneX + 10 + this.swingX - (this.blockStartX - this.scrollX + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1 + this.blockWidths[this.columnOrder[2]] + 1 + this.blockWidths[this.columnOrder[3]] / 2)) < this.blockWidths[this.columnOrder[3]] * 30 / 100) {
                                    this.swingX = 0;
                                    this.dropOffsetY = 0;
                                    if (this.blockDropped == 0) {
                                        this.placedD[this.stackIndex[3] + 1] = 1;
                                        ++this.stackIndex[3];
                                        this.blockDropped = 1;
                                    }

                                    ++this.blockTotal;
                                    this.stackTopY = (this.stackIndex[3] + 1) * this.blockHeight;
                                    if (this.placedD[this.blockImagesD.length - 1] == 1) {
                                        ++this.buildingCount;
                                    }

                                    this.dropState = 0;
                                    this.craneState = 0;
                                } else if (this.railY + 25 + this.dropOffsetY >= this.screenHeight - this.blockHeight) {
                                    this.feedbackX = this.craneX + 10 + this.swingX;
                                    this.feedbackState = 1;
                                    this.swingX = 0;
                                    this.dropOffsetY = 0;
                                    this.dropState = 0;
                                    this.craneState = 0;
                                }
                            }
                        } else {
                            this.dropState = 0;
                        }
                        break;
                    case 5:
                        // Column E, offset by the widths of four columns.
                        if (this.stackIndex[4] < this.stackCounts[this.columnOrder[4]] - 1) {
                            g.drawImage(this.blockImagesE[this.stackIndex[4] + 1], this.craneX + 10 + this.swingX, this.railY + 25 + this.dropOffsetY, Graphics.TOP | Graphics.HCENTER);
                            if (this.craneState == 1) {
                                this.dropOffsetY += 12;
                                this.dropHit = overlaps(this.blockImagesE[this.stackIndex[4] + 1], this.blockImagesE[this.stackIndex[4]], this.craneX + 10 + this.swingX - this.blockImagesE[this.stackIndex[4] + 1].getWidth() / 2, this.railY + 25 + this.dropOffsetY, this.blockStartX - this.scrollX + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1 + this.blockWidths[this.columnOrder[2]] + 1 + this.blockWidths[this.columnOrder[3]] + 1, this.screenHeight - this.blockHeight - this.blockHeight * this.stackIndex[4]);
                                if (this.dropHit && Math.abs(this.craneX + 10 + this.swingX - (this.blockStartX - this.scrollX + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1 + this.blockWidths[this.columnOrder[2]] + 1 + this.blockWidths[this.columnOrder[3]] + 1 + this.blockWidths[this.columnOrder[4]] / 2)) < this.blockWidths[this.columnOrder[4]] * 30 / 100) {
                                    this.swingX = 0;
                                    this.dropOffsetY = 0;
                                    if (this.blockDropped == 0) {
                                        this.placedE[this.stackIndex[4] + 1] = 1;
                                        ++this.stackIndex[4];
                                        this.blockDropped = 1;
                                    }

                                    ++this.blockTotal;
                                    this.stackTopY = (this.stackIndex[4] + 1) * this.blockHeight;
                                    if (this.placedE[this.blockImagesE.length - 1] == 1) {
                                        ++this.buildingCount;
                                    }

                                    this.dropState = 0;
                                    this.craneState = 0;
                                } else if (this.railY + 25 + this.dropOffsetY >= this.screenHeight - this.blockHeight) {
                                    this.feedbackX = this.craneX + 10 + this.swingX;
                                    this.feedbackState = 1;
                                    this.swingX = 0;
                                    this.dropOffsetY = 0;
                                    this.dropState = 0;
                                    this.craneState = 0;
                                }
                            }
                        } else {
                            this.dropState = 0;
                        }
                        break;
                    case 6:
                        // Column F, offset by the widths of five columns.
                        if (this.stackIndex[5] < this.stackCounts[this.columnOrder[5]] - 1) {
                            g.drawImage(this.blockImagesF[this.stackIndex[5] + 1], this.craneX + 10 + this.swingX, this.railY + 25 + this.dropOffsetY, Graphics.TOP | Graphics.HCENTER);
                            if (this.craneState == 1) {
                                this.dropOffsetY += 12;
                                this.dropHit = overlaps(this.blockImagesF[this.stackIndex[5] + 1], this.blockImagesF[this.stackIndex[5]], this.craneX + 10 + this.swingX - this.blockImagesF[this.stackIndex[5] + 1].getWidth() / 2, this.railY + 25 + this.dropOffsetY, this.blockStartX - this.scrollX + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1 + this.blockWidths[this.columnOrder[2]] + 1 + this.blockWidths[this.columnOrder[3]] + 1 + this.blockWidths[this.columnOrder[4]] + 1, this.screenHeight - this.blockHeight - this.blockHeight * this.stackIndex[5]);
                                if (this.dropHit && Math.abs(this.craneX + 10 + this.swingX - (this.blockStartX - this.scrollX + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1 + this.blockWidths[this.columnOrder[2]] + 1 + this.blockWidths[this.columnOrder[3]] + 1 + this.blockWidths[this.columnOrder[4]] + 1 + this.blockWidths[this.columnOrder[5]] / 2)) < this.blockWidths[this.columnOrder[5]] * 30 / 100) {
                                    this.swingX = 0;
                                    this.dropOffsetY = 0;
                                    if (this.blockDropped == 0) {
                                        this.placedF[this.stackIndex[5] + 1] = 1;
                                        ++this.stackIndex[5];
                                        this.blockDropped = 1;
                                    }

                                    ++this.blockTotal;
                                    this.stackTopY = (this.stackIndex[5] + 1) * this.blockHeight;
                                    if (this.placedF[this.blockImagesF.length - 1] == 1) {
                                        ++this.buildingCount;
                                    }

                                    this.dropState = 0;
                                    this.craneState = 0;
                                } else if (this.railY + 25 + this.dropOffsetY >= this.screenHeight - this.blockHeight) {
                                    this.feedbackX = this.craneX + 10 + this.swingX;
                                    this.feedbackState = 1;
                                    this.swingX = 0;
                                    this.dropOffsetY = 0;
                                    this.dropState = 0;
                                    this.craneState = 0;
                                }
                            }
                        } else {
                            this.dropState = 0;
                        }
                        break;
                    case 7:
                        // Column G, the last column of stage 2, offset by the widths of six
                        // columns.
                        if (this.stackIndex[6] < this.stackCounts[this.columnOrder[6]] - 1) {
                            g.drawImage(this.blockImagesG[this.stackIndex[6] + 1], this.craneX + 10 + this.swingX, this.railY + 25 + this.dropOffsetY, Graphics.TOP | Graphics.HCENTER);
                            if (this.craneState == 1) {
                                this.dropOffsetY += 12;
                                this.dropHit = overlaps(this.blockImagesG[this.stackIndex[6] + 1], this.blockImagesG[this.stackIndex[6]], this.craneX + 10 + this.swingX - this.blockImagesG[this.stackIndex[6] + 1].getWidth() / 2, this.railY + 25 + this.dropOffsetY, this.blockStartX - this.scrollX + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1 + this.blockWidths[this.columnOrder[2]] + 1 + this.blockWidths[this.columnOrder[3]] + 1 + this.blockWidths[this.columnOrder[4]] + 1 + this.blockWidths[this.columnOrder[5]] + 1, this.screenHeight - this.blockHeight - this.blockHeight * this.stackIndex[6]);
                                if (this.dropHit && Math.abs(this.craneX + 10 + this.swingX - (this.blockStartX - this.scrollX + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1 + this.blockWidths[this.columnOrder[2]] + 1 + this.blockWidths[this.columnOrder[3]] + 1 + this.blockWidths[this.columnOrder[4]] + 1 + this.blockWidths[this.columnOrder[5]] + 1 + this.blockWidths[this.columnOrder[6]] / 2)) < this.blockWidths[this.columnOrder[6]] * 30 / 100) {
                                    this.swingX = 0;
                                    this.dropOffsetY = 0;
                                    if (this.blockDropped == 0) {
                                        this.placedG[this.stackIndex[6] + 1] = 1;
                                        ++this.stackIndex[6];
                                        this.blockDropped = 1;
                                    }

                                    ++this.blockTotal;
                                    this.stackTopY = (this.stackIndex[6] + 1) * this.blockHeight;
                                    if (this.placedG[this.blockImagesG.length - 1] == 1) {
                                        ++this.buildingCount;
                                    }

                                    this.dropState = 0;
                                    this.craneState = 0;
                                } else if (this.railY + 25 + this.dropOffsetY >= this.screenHeight - this.blockHeight) {
                                    this.feedbackX = this.craneX + 10 + this.swingX;
                                    this.feedbackState = 1;
                                    this.swingX = 0;
                                    this.dropOffsetY = 0;
                                    this.dropState = 0;
                                    this.craneState = 0;
                                }
                            }
                        } else {
                            this.dropState = 0;
                        }
                        break;
                    case 8:
                        // Column H exists only in stages 1, 3 and 4.
                        if (this.stage != 1 && this.stage != 3 && this.stage != 4) {
                            break;
                        }

                        if (this.stackIndex[7] < this.stackCounts[this.columnOrder[7]] - 1) {
                            g.drawImage(this.blockImagesH[this.stackIndex[7] + 1], this.craneX + 10 + this.swingX, this.railY + 25 + this.dropOffsetY, Graphics.TOP | Graphics.HCENTER);
                            if (this.craneState == 1) {
                                this.dropOffsetY += 12;
                                this.dropHit = overlaps(this.blockImagesH[this.stackIndex[7] + 1], this.blockImagesH[this.stackIndex[7]], this.craneX + 10 + this.swingX - this.blockImagesH[this.stackIndex[7] + 1].getWidth() / 2, this.railY + 25 + this.dropOffsetY, this.blockStartX - this.scrollX + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1 + this.blockWidths[this.columnOrder[2]] + 1 + this.blockWidths[this.columnOrder[3]] + 1 + this.blockWidths[this.columnOrder[4]] + 1 + this.blockWidths[this.columnOrder[5]] + 1 + this.blockWidths[this.columnOrder[6]] + 1, this.screenHeight - this.blockHeight - this.blockHeight * this.stackIndex[7]);
                                if (this.dropHit && Math.abs(this.craneX + 10 + this.swingX - (this.blockStartX - this.scrollX + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1 + this.blockWidths[this.columnOrder[2]] + 1 + this.blockWidths[this.columnOrder[3]] + 1 + this.blockWidths[this.columnOrder[4]] + 1 + this.blockWidths[this.columnOrder[5]] + 1 + this.blockWidths[this.columnOrder[6]] + 1 + this.blockWidths[this.columnOrder[7]] / 2)) < this.blockWidths[this.columnOrder[7]] * 30 / 100) {
                                    this.swingX = 0;
                                    this.dropOffsetY = 0;
                                    if (this.blockDropped == 0) {
                                        this.placedH[this.stackIndex[7] + 1] = 1;
                                        ++this.stackIndex[7];
                                        this.blockDropped = 1;
                                    }

                                    ++this.blockTotal;
                                    this.stackTopY = (this.stackIndex[7] + 1) * this.blockHeight;
                                    if (this.placedH[this.blockImagesH.length - 1] == 1) {
                                        ++this.buildingCount;
                                    }

                                    this.dropState = 0;
                                    this.craneState = 0;
                                } else if (this.railY + 25 + this.dropOffsetY >= this.screenHeight - this.blockHeight) {
                                    this.feedbackX = this.craneX + 10 + this.swingX;
                                    this.feedbackState = 1;
                                    this.swingX = 0;
                                    this.dropOffsetY = 0;
                                    this.dropState = 0;
                                    this.craneState = 0;
                                }
                            }
                        } else {
                            this.dropState = 0;
                        }
                        break;
                    case 9:
                        if (this.stage == 4) {
                            if (this.stackIndex[8] >= this.stackCounts[this.columnOrder[8]] - 1) {
                                this.dropState = 0;
                            } else {
                                g.drawImage(this.blockImagesI[this.stackIndex[8] + 1], this.craneX + 10 + this.swingX, this.railY + 25 + this.dropOffsetY, Graphics.TOP | Graphics.HCENTER);
                                if (this.craneState == 1) {
                                    this.dropOffsetY += 12;
                                    this.dropHit = overlaps(this.blockImagesI[this.stackIndex[8] + 1], this.blockImagesI[this.stackIndex[8]], this.craneX + 10 + this.swingX - this.blockImagesI[this.stackIndex[8] + 1].getWidth() / 2, this.railY + 25 + this.dropOffsetY, this.blockStartX - this.scrollX + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1 + this.blockWidths[this.columnOrder[2]] + 1 + this.blockWidths[this.columnOrder[3]] + 1 + this.blockWidths[this.columnOrder[4]] + 1 + this.blockWidths[this.columnOrder[5]] + 1 + this.blockWidths[this.columnOrder[6]] + 1 + this.blockWidths[this.columnOrder[7]] + 1, this.screenHeight - this.blockHeight - this.blockHeight * this.stackIndex[8]);
                                    if (this.dropHit && Math.abs(this.craneX + 10 + this.swingX - (this.blockStartX - this.scrollX + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1 + this.blockWidths[this.columnOrder[2]] + 1 + this.blockWidths[this.columnOrder[3]] + 1 + this.blockWidths[this.columnOrder[4]] + 1 + this.blockWidths[this.columnOrder[5]] + 1 + this.blockWidths[this.columnOrder[6]] + 1 + this.blockWidths[this.columnOrder[7]] + 1 + this.blockWidths[this.columnOrder[8]] / 2)) < this.blockWidths[this.columnOrder[8]] * 30 / 100) {
                                        this.swingX = 0;
                                        this.dropOffsetY = 0;
                                        if (this.blockDropped == 0) {
                                            this.placedI[this.stackIndex[8] + 1] = 1;
                                            ++this.stackIndex[8];
                                            this.blockDropped = 1;
                                        }

                                        ++this.blockTotal;
                                        this.stackTopY = (this.stackIndex[8] + 1) * this.blockHeight;
                                        if (this.placedI[this.blockImagesI.length - 1] == 1) {
                                            ++this.buildingCount;
                                        }

                                        this.dropState = 0;
                                        this.craneState = 0;
                                    } else if (this.railY + 25 + this.dropOffsetY >= this.screenHeight - this.blockHeight) {
                                        this.feedbackX = this.craneX + 10 + this.swingX;
                                        this.feedbackState = 1;
                                        this.swingX = 0;
                                        this.dropOffsetY = 0;
                                        this.dropState = 0;
                                        this.craneState = 0;
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                    }

                    // The soldierFrames sequence starts once level 3 of both columns B and C is
                    // placed. It then loops through climbing, stepping and waiting.
                    switch (this.soldierPhase) {
                    case 0:
                        if (this.placedB[3] == 1 && this.placedC[3] == 1) {
                            this.soldierPhase = 1;
                        }
                        break;
                    case 1:
                        // Climbs one pixel every second tick, toggling between the two frames,
                        // until it has risen 45 pixels (three block heights), then moves on.
                        if (this.soldierCount < this.blockHeight * 3) {
                            if (this.tick % 2 == 0) {
                                this.soldierAnimFrame = this.soldierAnimFrame < 1 ? this.soldierAnimFrame + 1 : 0;
                                ++this.soldierCount;
                            }
                        } else {
                            // On the frame that switches phase, one white line is drawn from the
                            // first waypoint to the origin and the waypoint index starts at 0.
                            g.setColor(255, 255, 255);
                            g.drawLine(this.strokeXs[0], this.strokeYs[0], 0, 0);
                            this.soldierIndex = 0;
                            this.soldierPhase = 2;
                        }

                        // The sprite's centre is drawn soldierCount pixels above the 300-pixel
                        // ground at craneMidX, shifted with the camera.
                        g.drawImage(this.soldierFrames[this.soldierAnimFrame], this.craneMidX - this.scrollX, this.screenHeight - this.soldierCount, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 2:
                        // One waypoint per frame: index 1 to 6 over six frames, then one more
                        // frame at index 6 before the climb counter is cleared and phase 3 begins
                        // waiting. A white line runs from the top edge at x = -scrollX to the
                        // current waypoint.
                        if (this.soldierIndex < 6) {
                            ++this.soldierIndex;
                        } else {
                            this.soldierCount = 0;
                            this.soldierPhase = 3;
                        }

                        g.setColor(255, 255, 255);
                        g.drawLine(0 - this.scrollX, 0, this.strokeXs[this.soldierIndex] - this.scrollX, this.strokeYs[this.soldierIndex]);
                        g.drawImage(this.soldierFrames[0], this.strokeXs[this.soldierIndex] - this.scrollX, this.strokeYs[this.soldierIndex], Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 3:
                        // Waits for the next multiple of 200 ticks, then climbs again from the
                        // ground, since soldierCount was cleared.
                        if (this.tick % 200 == 0) {
                            this.soldierPhase = 1;
                        }
                        break;
                    default:
                        break;
                    }

                    // Miss effect. State 1 only arms it, so drawing starts on the frame after the
                    // miss. State 2 draws three boxImages 15 pixels apart on the ground line,
                    // frame 0 for timer 1 to 2 and frame 1 for 3 to 4, and clears itself on timer
                    // 5.
                    if (this.feedbackState > 0) {
                        switch (this.feedbackState) {
                        case 1:
                            this.feedbackState = 2;
                            break;
                        case 2:
                            ++this.feedbackTimer;
                            if (this.feedbackTimer <= 2) {
                                g.drawImage(this.boxImages[0], this.feedbackX, this.screenHeight - 15, Graphics.TOP | Graphics.HCENTER);
                                g.drawImage(this.boxImages[0], this.feedbackX - 15, this.screenHeight - 15, Graphics.TOP | Graphics.HCENTER);
                                g.drawImage(this.boxImages[0], this.feedbackX + 15, this.screenHeight - 15, Graphics.TOP | Graphics.HCENTER);
                            } else if (this.feedbackTimer <= 4) {
                                g.drawImage(this.boxImages[1], this.feedbackX, this.screenHeight - 15, Graphics.TOP | Graphics.HCENTER);
                                g.drawImage(this.boxImages[1], this.feedbackX - 15, this.screenHeight - 15, Graphics.TOP | Graphics.HCENTER);
                                g.drawImage(this.boxImages[1], this.feedbackX + 15, this.screenHeight - 15, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                this.feedbackTimer = 0;
                                this.feedbackState = 0;
                            }
                            break;
                        default:
                            break;
                        }
                    }

                    // Completion check that matches the stage's column count. It can end the stage
                    // from inside this frame.
                    switch (this.stage) {
                    case 1:
                    case 3:
                        this.checkEightStacksComplete();
                        break;
                    case 2:
                        this.checkSevenStacksComplete();
                        break;
                    case 4:
                        this.checkNineStacksComplete();
                        break;
                    default:
                        break;
                    }

                    // Flyers: every 50 ticks, while none is active, one of three is chosen at
                    // random. Each starts at x = 2.25 screen widths in world space and moves left
                    // until that start minus birdOffsetX is more than a quarter width past the
                    // left edge.
                    switch (this.birdState) {
                    case 0:
                        if (this.tick % 50 == 0) {
                            this.birdState = 1 + Math.abs(this.random.nextInt() % 3);
                        }
                        break;
                    case 1:
                        this.birdFrame = this.birdFrame < 1 ? this.birdFrame + 1 : 0;
                        // Stops once birdOffsetX reaches 2.5 screen widths. On a screen 200 wide
                        // the start is 450 and the limit -50, so the flock moves until its offset
                        // reaches 500, 250 frames at 2 pixels each.
                        if (this.screenWidth * 2 + this.screenWidth / 4 - this.birdOffsetX > -1 * this.screenWidth / 4) {
                            this.birdOffsetX += 2;
                        } else {
                            this.birdOffsetX = 0;
                            this.birdState = 0;
                        }

                        // The flock is four sprites around one point: two 10 pixels lower, one 10
                        // higher and one on the point, all sharing one animation frame.
                        g.drawImage(this.birdFrames[this.birdFrame], this.screenWidth * 2 + this.screenWidth / 4 - this.scrollX - this.birdOffsetX - 10, this.birdY + 10, Graphics.TOP | Graphics.HCENTER);
                        g.drawImage(this.birdFrames[this.birdFrame], this.screenWidth * 2 + this.screenWidth / 4 - this.scrollX - this.birdOffsetX - 5, this.birdY - 10, Graphics.TOP | Graphics.HCENTER);
                        g.drawImage(this.birdFrames[this.birdFrame], this.screenWidth * 2 + this.screenWidth / 4 - this.scrollX - this.birdOffsetX + 5, this.birdY + 10, Graphics.TOP | Graphics.HCENTER);
                        g.drawImage(this.birdFrames[this.birdFrame], this.screenWidth * 2 + this.screenWidth / 4 - this.scrollX - this.birdOffsetX, this.birdY, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 2:
                        if (this.screenWidth * 2 + this.screenWidth / 4 - this.birdOffsetX > -1 * this.screenWidth / 4) {
                            this.birdOffsetX += 6;
                        } else {
                            this.birdOffsetX = 0;
                            this.birdState = 0;
                        }

                        g.drawImage(this.airplaneImage, this.screenWidth * 2 + this.screenWidth / 4 - this.scrollX - this.birdOffsetX, this.airplaneY, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 3:
                        if (this.screenWidth * 2 + this.screenWidth / 4 - this.birdOffsetX > -1 * this.screenWidth / 4) {
                            this.birdOffsetX += 4;
                        } else {
                            this.birdOffsetX = 0;
                            this.birdState = 0;
                        }

                        g.drawImage(this.airshipImage, this.screenWidth * 2 + this.screenWidth / 4 - this.scrollX - this.birdOffsetX, this.airshipY, Graphics.TOP | Graphics.HCENTER);
                        break;
                    default:
                        break;
                    }

                    // The hook frame is chosen by craneState and hangs just below the crane body.
                    // The body image is centred half its own width to the right of craneX.
                    g.drawImage(this.craneFrames[this.craneState], this.craneX + 10, this.railY + this.craneImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(this.craneImage, this.craneX + this.craneImage.getWidth() / 2, this.railY, Graphics.TOP | Graphics.HCENTER);
                    // Weather particles move one path step per frame. Each of the 19 paths is then
                    // drawn several times at fixed vertical offsets (snow) or horizontal offsets
                    // (rain), so a few precomputed paths fill the sky.
                    switch (this.weatherKind) {
                    case 1:
                        this.moveRain();

                        for (int i = 0; i < 19; ++i) {
                            g.drawImage(this.snowImage, this.rainX[i][this.rainPhase[i]], this.rainY[i][this.rainPhase[i]] + 120, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(this.snowImage, this.rainX[i][this.rainPhase[i]], this.rainY[i][this.rainPhase[i]] + 60, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(this.snowImage, this.rainX[i][this.rainPhase[i]], this.rainY[i][this.rainPhase[i]], Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    case 2:
                        this.moveRain();

                        for (int i = 0; i < 19; ++i) {
                            g.drawImage(this.rainImage, this.rainX[i][this.rainPhase[i]], this.rainY[i][this.rainPhase[i]] + 50, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(this.rainImage, this.rainX[i][this.rainPhase[i]] + this.screenWidth / 2, this.rainY[i][this.rainPhase[i]] + 50, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    default:
                        break;
                    }

                    // The weather icon is chosen by weatherKind; the wind icon, chosen by
                    // windState, sits to its right.
                    g.drawImage(this.weatherImages[this.weatherKind], this.screenWidth - 40, 5, Graphics.TOP | Graphics.RIGHT);
                    switch (this.windState) {
                    case 0:
                        g.drawImage(this.windImages[0], this.screenWidth - 15, 5, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 1:
                        // Wind 1 pushes the clouds right one pixel per frame and a falling block
                        // right 2 pixels per frame; wind 2 pushes both left. Wind 0 moves nothing.
                        this.cloudShift = this.cloudShift < this.screenWidth * 2 ? this.cloudShift + 1 : 0;
                        g.drawImage(this.windImages[1], this.screenWidth - 15, 5, Graphics.TOP | Graphics.HCENTER);
                        if (this.craneState == 1) {
                            this.swingX += 2;
                        }
                        break;
                    case 2:
                        g.drawImage(this.windImages[2], this.screenWidth - 15, 5, Graphics.TOP | Graphics.HCENTER);
                        this.cloudShift = this.cloudShift > -1 * this.screenWidth * 2 ? this.cloudShift - 1 : 0;
                        if (this.craneState == 1) {
                            this.swingX -= 2;
                        }
                        break;
                    default:
                        break;
                    }

                    // The score shown is blocks plus ten per finished building; the city bonus
                    // appears only on the results screen.
                    this.drawScoreDisplay(g);
                    // The stack has reached the crane rail
                    if (this.screenHeight - this.stackTopY - (this.railY + this.railImage.getHeight()) <= 0) {
                        // stackTopY is at most 150, for a ten-level column, so this test passes
                        // only when railY plus the rail image height reaches 150 or more. railY
                        // growing every 200 ticks moves the rail toward the stacks. endLevel
                        // scores the stage without adding a city.
                        this.endLevel();
                    }
                    break;
                case 1:
                    // Tower mode shares the weather, sky, backgrounds and clouds of city 0, but
                    // its camera does not move: scrollX stays at its reset value of 0, and wind is
                    // never applied to drops, so swingX stays 0.
                    if (this.tick % 300 == 0) {
                        this.weatherKind = Math.abs(this.random.nextInt() % 3);
                        this.windState = Math.abs(this.random.nextInt() % 3);
                        if (this.weatherKind > 0) {
                            this.rainLengths = this.buildWeatherPaths(this.weatherKind);
                        }
                    }

                    for (int i = 0; i < 155; ++i) {
                        this.skyRed = 100 + i - this.bgOffset / 6;
                        this.skyGreen = 170 + i / 3 - this.bgOffset / 3;
                        this.skyBlue = 225 + i / 5 - this.bgOffset / 2;
                        if (this.skyRed > 0 && this.skyRed < 255 && this.skyGreen > 0 && this.skyGreen < 255 && this.skyBlue > 0 && this.skyBlue < 255) {
                            g.setColor(this.skyRed, this.skyGreen, this.skyBlue);
                        }

                        g.drawLine(0, i * 2 - 1, this.screenWidth, i * 2 - 1);
                        g.drawLine(0, i * 2, this.screenWidth, i * 2);
                    }

                    g.drawImage(this.bgImage1, 0 - this.scrollX, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawImage(this.bgImage2, 0 + this.screenWidth - this.scrollX, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);

                    for (int i = 0; i < this.cloudXs.length; ++i) {
                        g.drawImage(this.cloudImage1, this.cloudXs[i] + this.cloudShift - this.scrollX - this.screenWidth * 2, this.cloudYs1[i], Graphics.TOP | Graphics.LEFT);
                        g.drawImage(this.cloudImage2, this.cloudXs2[i] + this.cloudShift - this.scrollX - this.screenWidth * 2, this.cloudYs2[i], Graphics.TOP | Graphics.LEFT);
                        g.drawImage(this.cloudImage1, this.cloudXs[i] + this.cloudShift - this.scrollX, this.cloudYs1[i], Graphics.TOP | Graphics.LEFT);
                        g.drawImage(this.cloudImage2, this.cloudXs2[i] + this.cloudShift - this.scrollX, this.cloudYs2[i], Graphics.TOP | Graphics.LEFT);
                        g.drawImage(this.cloudImage1, this.cloudXs[i] + this.cloudShift - this.scrollX + this.screenWidth * 2, this.cloudYs1[i], Graphics.TOP | Graphics.LEFT);
                        g.drawImage(this.cloudImage2, this.cloudXs2[i] + this.cloudShift - this.scrollX + this.screenWidth * 2, this.cloudYs2[i], Graphics.TOP | Graphics.LEFT);
                    }

                    // stageState 0 builds the tower; 1 sinks it and resets for the next one.
                    switch (this.stageState) {
                    case 0:
                        switch (this.craneState) {
                        case 0:
                            switch (this.craneDirection) {
                            case 0:
                                // The crane sweeps the full width, right to the edge and then left
                                // to 0, with no camera stops.
                                if (this.craneX < this.screenWidth - this.craneImage.getWidth()) {
                                    this.craneX += this.craneSpeed;
                                } else {
                                    this.craneDirection = 1;
                                }
                                break;
                            case 1:
                                if (this.craneX > 0) {
                                    this.craneX -= this.craneSpeed;
                                } else {
                                    this.craneX = 0;
                                    this.craneDirection = 0;
                                }
                                break;
                            default:
                                break;
                            }
                            break;
                        default:
                            break;
                        }

                        // Two dotted guides mark the target band, from blockXs[0] at 105 to 105 +
                        // guideSpan at 155.
                        g.setStrokeStyle(Graphics.DOTTED);
                        g.setColor(255, 255, 255);
                        g.drawLine(this.blockXs[0], 0, this.blockXs[0], this.screenHeight);
                        g.drawLine(this.blockXs[0] + this.guideSpan, 0, this.blockXs[0] + this.guideSpan, this.screenHeight);
                        g.setStrokeStyle(Graphics.SOLID);

                        // Each level is drawn at its own landing x, so the tower shows every
                        // placement error.
                        for (int i = 0; i < this.blockImagesA.length; ++i) {
                            if (this.placedA[i] == 1) {
                                g.drawImage(this.blockImagesA[i], this.blockXs[i], this.screenHeight - this.blockHeight - this.blockHeight * i, Graphics.TOP | Graphics.LEFT);
                            }
                        }

                        // Only column A exists, so state 0 selects it at once.
                        switch (this.dropState) {
                        case 0:
                            this.dropState = 1;
                            break;
                        case 1:
                            // Nine levels, 0 to 8. The hook offers levels 1 to 8 and stops
                            // offering once level 8 is placed.
                            if (this.stackIndex[0] < 8) {
                                g.drawImage(this.blockImagesA[this.stackIndex[0] + 1], this.craneX + 10 + this.swingX, this.railY + 25 + this.dropOffsetY, Graphics.TOP | Graphics.HCENTER);
                                if (this.craneState == 1) {
                                    // Unlike city 0, the overlap is tested before the 12-pixel
                                    // step, and the falling block's left edge assumes it is
                                    // guideSpan wide instead of using its image width.
                                    this.dropHit = overlaps(this.blockImagesA[this.stackIndex[0] + 1], this.blockImagesA[this.stackIndex[0]], this.craneX + 10 + this.swingX - this.guideSpan / 2, this.railY + 25 + this.dropOffsetY, this.blockXs[this.stackIndex[0]], this.screenHeight - this.blockHeight - this.blockHeight * this.stackIndex[0]);
                                    this.dropOffsetY += 12;
                                    if (this.dropHit) {
                                        // A touching block keeps falling until its top reaches 300
                                        // - stackTopY - 15. With only the base placed that is 270;
                                        // after three more levels (stackTopY 60) it is 225.
                                        if (this.railY + 25 + this.dropOffsetY >= this.screenHeight - this.stackTopY - this.blockHeight) {
                                            if (this.blockDropped == 0) {
                                                // The landing x is taken from the hook, not from the
                                                // level below, so the tower can lean.
                                                this.blockXs[this.stackIndex[0] + 1] = this.craneX + 10 + this.swingX - this.guideSpan / 2;
                                                // The error is the distance from the base's x as a
                                                // percentage of guideSpan. Landing at 115 against
                                                // 105 gives 10*100/50 = 20, and missedTotal grows by
                                                // 20.
                                                this.accuracyPart = Math.abs(this.blockXs[this.stackIndex[0] + 1] - this.blockXs[0]) * 100 / this.guideSpan;
                                                this.missedTotal += this.accuracyPart;
                                                this.placedA[this.stackIndex[0] + 1] = 1;
                                                ++this.stackIndex[0];
                                                this.blockDropped = 1;
                                            }

                                            this.swingX = 0;
                                            this.dropOffsetY = 0;
                                            this.stackTopY = (this.stackIndex[0] + 1) * this.blockHeight;
                                            ++this.blockTotal;
                                            // Placing level 8 completes the tower and starts the
                                            // sink.
                                            if (this.placedA[this.blockImagesA.length - 1] == 1) {
                                                this.stageState = 1;
                                            }

                                            this.dropState = 0;
                                            this.craneState = 0;
                                        }
                                    } else if (this.railY + 25 + this.dropOffsetY >= this.screenHeight - this.blockHeight) {
                                        this.feedbackX = this.craneX + 10 + this.swingX;
                                        this.feedbackState = 1;
                                        this.swingX = 0;
                                        this.dropOffsetY = 0;
                                        this.dropState = 0;
                                        this.craneState = 0;
                                    }
                                }
                            } else {
                                this.dropState = 0;
                            }
                            break;
                        default:
                            break;
                        }

                        if (this.feedbackState > 0) {
                            switch (this.feedbackState) {
                            case 1:
                                this.feedbackState = 2;
                                break;
                            case 2:
                                ++this.feedbackTimer;
                                if (this.feedbackTimer <= 2) {
                                    g.drawImage(this.boxImages[0], this.feedbackX, this.screenHeight - 15, Graphics.TOP | Graphics.HCENTER);
                                    g.drawImage(this.boxImages[0], this.feedbackX - 15, this.screenHeight - 15, Graphics.TOP | Graphics.HCENTER);
                                    g.drawImage(this.boxImages[0], this.feedbackX + 15, this.screenHeight - 15, Graphics.TOP | Graphics.HCENTER);
                                } else if (this.feedbackTimer <= 4) {
                                    g.drawImage(this.boxImages[1], this.feedbackX, this.screenHeight - 15, Graphics.TOP | Graphics.HCENTER);
                                    g.drawImage(this.boxImages[1], this.feedbackX - 15, this.screenHeight - 15, Graphics.TOP | Graphics.HCENTER);
                                    g.drawImage(this.boxImages[1], this.feedbackX + 15, this.screenHeight - 15, Graphics.TOP | Graphics.HCENTER);
                                } else {
                                    // In tower mode a miss is final: after the effect's last
                                    // frame, endLevel scores the run and leaves the canvas.
                                    this.feedbackTimer = 0;
                                    this.feedbackState = 0;
                                    this.endLevel();
                                }
                                break;
                            default:
                                break;
                            }
                        }
                        break;
                    case 1:
                        // The finished tower sinks out of view before a new one starts
                        for (int i = 0; i < this.blockImagesA.length; ++i) {
                            g.drawImage(this.blockImagesA[i], this.blockXs[i], this.screenHeight - this.blockHeight - this.blockHeight * i + this.sinkOffset, Graphics.TOP | Graphics.LEFT);
                        }

                        // Sinks 10 pixels per frame until it has moved the full tower height plus
                        // one level. After nine levels stackTopY is 135, so the sink runs until
                        // sinkOffset reaches 150, fifteen steps.
                        if (this.sinkOffset < this.stackTopY + this.blockHeight) {
                            this.sinkOffset += 10;
                        } else {
                            // The next tower starts from the base only: stackIndex is cleared, the
                            // live and saved flags of column A are reset, and stackTopY is back to
                            // one level. blockXs above level 0 keep old values, but each is
                            // rewritten when its level lands, before it is drawn.
                            this.stackIndex = new int[9];

                            for (int i = 0; i < 9; ++i) {
                                this.stackIndex[i] = 0;
                            }

                            for (int i = 0; i < this.placedA.length; ++i) {
                                this.initialPlacedA[i] = this.defaultPlaced[i];
                                this.placedA[i] = this.initialPlacedA[i];
                            }

                            this.stackTopY = this.blockHeight;
                            this.sinkOffset = 0;
                            this.stageState = 0;
                        }
                        break;
                    default:
                        break;
                    }

                    for (int i = 0; i < 6; ++i) {
                        g.drawImage(this.railImage, 0 + this.railImage.getWidth() * i, this.railY, Graphics.TOP | Graphics.LEFT);
                    }

                    g.drawImage(this.craneFrames[this.craneState], this.craneX + 10, this.railY + this.craneImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(this.craneImage, this.craneX + this.craneImage.getWidth() / 2, this.railY, Graphics.TOP | Graphics.HCENTER);
                    switch (this.weatherKind) {
                    case 1:
                        this.moveRain();

                        for (int i = 0; i < 19; ++i) {
                            g.drawImage(this.snowImage, this.rainX[i][this.rainPhase[i]], this.rainY[i][this.rainPhase[i]] + 120, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(this.snowImage, this.rainX[i][this.rainPhase[i]], this.rainY[i][this.rainPhase[i]] + 60, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(this.snowImage, this.rainX[i][this.rainPhase[i]], this.rainY[i][this.rainPhase[i]], Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    case 2:
                        this.moveRain();

                        for (int i = 0; i < 19; ++i) {
                            g.drawImage(this.rainImage, this.rainX[i][this.rainPhase[i]], this.rainY[i][this.rainPhase[i]] + 50, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(this.rainImage, this.rainX[i][this.rainPhase[i]] + this.screenWidth / 2, this.rainY[i][this.rainPhase[i]] + 50, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    default:
                        break;
                    }

                    g.drawImage(this.weatherImages[this.weatherKind], this.screenWidth - 5, 5, Graphics.TOP | Graphics.RIGHT);
                    // Height label: ten feet per landed block.
                    TextRenderer.drawText(g, this.blockTotal * 10 + " ft", 5, 5, 0);
                    // Accuracy is 100 minus missedTotal, shown in a 50-pixel bar at half scale.
                    // With missedTotal 20 the label reads 80% and the red part is 40 pixels wide.
                    TextRenderer.drawText(g, "Accuracy:" + (100 - this.missedTotal) + "%", 5, 14, 0);
                    g.setColor(255, 255, 255);
                    g.fillRect(88, 13, 50, 6);
                    g.setColor(255, 0, 0);
                    g.fillRect(88, 13, (100 - this.missedTotal) / 2, 6);
                    g.setColor(0, 0, 0);
                    g.drawRect(88, 13, 50, 6);
                    // Tower mode ends once the total error passes 50 percent.
                    if (this.missedTotal > 50) {
                        this.endLevel();
                    }
                    break;
                default:
                    break;
                }
                break;
            case 1:
                // Results screen: the music stops and city 0 draws the summary. There is no branch
                // for city 1 here, so only the clear and the HUD panel appear.
                if (this.midlet.musicState == 0) {
                    try {
                        this.midlet.player.stop();
                    } catch (Exception e) {
                    }
                }

                switch (this.midlet.mainCanvas.cityIndex) {
                case 0:
                    g.setColor(91, 184, 255);
                    g.fillRect(0, 0, this.screenWidth, this.midlet.bottomY);
                    // The message lines are stored on mainCanvas.textLines and then passed to
                    // drawPagedText.
                    this.midlet.mainCanvas.textLines = new String[] { "That's an awesome city,", "built in record time.", "Move over to the", "next challenge now!" };
                    this.midlet.mainCanvas.drawPagedText(g, this.midlet.mainCanvas.textLines, 20, 5);
                    g.setColor(0, 125, 200);

                    // Table grid: seven horizontal rules 10 pixels apart from y 100, side borders
                    // and a divider at x 129 on the six rows, and an extra divider at x 110 only
                    // on rows 1 to 3, which hold a count as well as a score.
                    for (int i = 0; i < 7; ++i) {
                        g.fillRect(5, 100 + 10 * i, this.screenWidth - 10, 1);
                        if (i < 6) {
                            g.fillRect(5, 100 + 10 * i, 1, 10);
                            g.fillRect(this.screenWidth - 5 - 1, 100 + 10 * i, 1, 10);
                            g.fillRect(129, 100 + 10 * i, 1, 10);
                            if (i > 0 && i < 4) {
                                g.fillRect(110, 100 + 10 * i, 1, 10);
                            }
                        }
                    }

                    TextRenderer.drawText(g, "Construction", 8, 103, 0);
                    TextRenderer.drawText(g, "score", 132, 103, 0);
                    TextRenderer.drawText(g, "Blocks complete", 8, 113, 0);
                    TextRenderer.drawText(g, "Building complete", 8, 123, 0);
                    TextRenderer.drawText(g, "Cities complete", 8, 133, 0);
                    TextRenderer.drawText(g, "level score", 8, 143, 0);
                    TextRenderer.drawText(g, "total score", 8, 153, 0);
                    // Counts go in the narrow column, with the multiplied terms beside them. The
                    // rows follow finishLevel's formula: level score is blocks plus 10 per
                    // building plus 20 per city.
                    TextRenderer.drawText(g, "" + this.blockTotal, 113, 113, 0);
                    TextRenderer.drawText(g, "" + this.buildingCount, 113, 123, 0);
                    TextRenderer.drawText(g, "" + this.cityCount, 113, 133, 0);
                    TextRenderer.drawText(g, this.blockTotal + "x1", 132, 113, 0);
                    TextRenderer.drawText(g, this.buildingCount + "x10", 132, 123, 0);
                    TextRenderer.drawText(g, this.cityCount + "x20", 132, 133, 0);
                    TextRenderer.drawText(g, "" + this.levelScore, 132, 143, 0);
                    TextRenderer.drawText(g, "" + this.totalScore, 132, 153, 0);
                    // The back button image is drawn 4 pixels above the 300-pixel bottom, centred.
                    g.drawImage(this.midlet.mainCanvas.backButtonImage, this.screenWidth / 2, this.screenHeight - 4, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                default:
                    break;
                }
                break;
            case 2:
                if (this.midlet.musicState == 0) {
                    try {
                        this.midlet.player.stop();
                    } catch (Exception e) {
                    }
                }

                // Preview: the whole target city is drawn, every level of every column regardless
                // of placed flags, while scrollX2 pans across it.
                switch (this.midlet.mainCanvas.cityIndex) {
                case 0:
                    for (int i = 0; i < 155; ++i) {
                        this.skyRed = 100 + i - this.bgOffset / 6;
                        this.skyGreen = 170 + i / 3 - this.bgOffset / 3;
                        this.skyBlue = 225 + i / 5 - this.bgOffset / 2;
                        if (this.skyRed > 0 && this.skyRed < 255 && this.skyGreen > 0 && this.skyGreen < 255 && this.skyBlue > 0 && this.skyBlue < 255) {
                            g.setColor(this.skyRed, this.skyGreen, this.skyBlue);
                        }

                        g.drawLine(0, i * 2 - 1, this.screenWidth, i * 2 - 1);
                        g.drawLine(0, i * 2, this.screenWidth, i * 2);
                    }

                    // Clouds are drawn before the backgrounds here, so the background images cover
                    // them; during play they are drawn after.
                    for (int i = 0; i < this.cloudXs.length; ++i) {
                        g.drawImage(this.cloudImage1, this.cloudXs[i] + this.cloudShift - this.scrollX2 - this.screenWidth * 2, this.cloudYs1[i], Graphics.TOP | Graphics.LEFT);
                        g.drawImage(this.cloudImage2, this.cloudXs2[i] + this.cloudShift - this.scrollX2 - this.screenWidth * 2, this.cloudYs2[i], Graphics.TOP | Graphics.LEFT);
                        g.drawImage(this.cloudImage1, this.cloudXs[i] + this.cloudShift - this.scrollX2, this.cloudYs1[i], Graphics.TOP | Graphics.LEFT);
                        g.drawImage(this.cloudImage2, this.cloudXs2[i] + this.cloudShift - this.scrollX2, this.cloudYs2[i], Graphics.TOP | Graphics.LEFT);
                        g.drawImage(this.cloudImage1, this.cloudXs[i] + this.cloudShift - this.scrollX2 + this.screenWidth * 2, this.cloudYs1[i], Graphics.TOP | Graphics.LEFT);
                        g.drawImage(this.cloudImage2, this.cloudXs2[i] + this.cloudShift - this.scrollX2 + this.screenWidth * 2, this.cloudYs2[i], Graphics.TOP | Graphics.LEFT);
                    }

                    g.drawImage(this.bgImage1, 0 - this.scrollX2, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawImage(this.bgImage2, 0 + this.screenWidth - this.scrollX2, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);

                    for (int i = 0; i < this.blockImagesA.length; ++i) {
                        g.drawImage(this.blockImagesA[i], this.blockStartX - this.scrollX2, this.screenHeight - this.blockHeight - this.blockHeight * i, Graphics.TOP | Graphics.LEFT);
                    }

                    for (int i = 0; i < this.blockImagesB.length; ++i) {
                        g.drawImage(this.blockImagesB[i], this.blockStartX - this.scrollX2 + this.blockWidths[this.columnOrder[0]] + 1, this.screenHeight - this.blockHeight - this.blockHeight * i, Graphics.TOP | Graphics.LEFT);
                    }

                    for (int i = 0; i < this.blockImagesC.length; ++i) {
                        g.drawImage(this.blockImagesC[i], this.blockStartX - this.scrollX2 + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1, this.screenHeight - this.blockHeight - this.blockHeight * i, Graphics.TOP | Graphics.LEFT);
                    }

                    for (int i = 0; i < this.blockImagesD.length; ++i) {
                        g.drawImage(this.blockImagesD[i], this.blockStartX - this.scrollX2 + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1 + this.blockWidths[this.columnOrder[2]] + 1, this.screenHeight - this.blockHeight - this.blockHeight * i, Graphics.TOP | Graphics.LEFT);
                    }

                    for (int i = 0; i < this.blockImagesE.length; ++i) {
                        g.drawImage(this.blockImagesE[i], this.blockStartX - this.scrollX2 + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1 + this.blockWidths[this.columnOrder[2]] + 1 + this.blockWidths[this.columnOrder[3]] + 1, this.screenHeight - this.blockHeight - this.blockHeight * i, Graphics.TOP | Graphics.LEFT);
                    }

                    for (int i = 0; i < this.blockImagesF.length; ++i) {
                        g.drawImage(this.blockImagesF[i], this.blockStartX - this.scrollX2 + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1 + this.blockWidths[this.columnOrder[2]] + 1 + this.blockWidths[this.columnOrder[3]] + 1 + this.blockWidths[this.columnOrder[4]] + 1, this.screenHeight - this.blockHeight - this.blockHeight * i, Graphics.TOP | Graphics.LEFT);
                    }

                    for (int i = 0; i < this.blockImagesG.length; ++i) {
                        g.drawImage(this.blockImagesG[i], this.blockStartX - this.scrollX2 + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1 + this.blockWidths[this.columnOrder[2]] + 1 + this.blockWidths[this.columnOrder[3]] + 1 + this.blockWidths[this.columnOrder[4]] + 1 + this.blockWidths[this.columnOrder[5]] + 1, this.screenHeight - this.blockHeight - this.blockHeight * i, Graphics.TOP | Graphics.LEFT);
                    }

                    if (this.stage == 1 || this.stage == 3 || this.stage == 4) {
                        for (int i = 0; i < this.blockImagesH.length; ++i) {
                            g.drawImage(this.blockImagesH[i], this.blockStartX - this.scrollX2 + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1 + this.blockWidths[this.columnOrder[2]] + 1 + this.blockWidths[this.columnOrder[3]] + 1 + this.blockWidths[this.columnOrder[4]] + 1 + this.blockWidths[this.columnOrder[5]] + 1 + this.blockWidths[this.columnOrder[6]] + 1, this.screenHeight - this.blockHeight - this.blockHeight * i, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    if (this.stage == 4) {
                        for (int i = 0; i < this.blockImagesI.length; ++i) {
                            g.drawImage(this.blockImagesI[i], this.blockStartX - this.scrollX2 + this.blockWidths[this.columnOrder[0]] + 1 + this.blockWidths[this.columnOrder[1]] + 1 + this.blockWidths[this.columnOrder[2]] + 1 + this.blockWidths[this.columnOrder[3]] + 1 + this.blockWidths[this.columnOrder[4]] + 1 + this.blockWidths[this.columnOrder[5]] + 1 + this.blockWidths[this.columnOrder[6]] + 1 + this.blockWidths[this.columnOrder[7]] + 1, this.screenHeight - this.blockHeight - this.blockHeight * i, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    // Pans right to 120 and back to 0 in steps of 4. At 0 it returns to play when
                    // pendingRestart is 0, or pans again when it is 1, so the key-0 preview loops
                    // until key 0 is pressed again.
                    switch (this.scrollState) {
                    case 0:
                        if (this.scrollX2 < 120) {
                            this.scrollX2 += 4;
                        } else {
                            this.scrollState = 1;
                        }
                        break;
                    case 1:
                        if (this.scrollX2 > 0) {
                            this.scrollX2 -= 4;
                        } else {
                            this.scrollX2 = 0;
                            switch (this.pendingRestart) {
                            case 0:
                                this.screenState = 0;
                                break;
                            case 1:
                                this.scrollState = 0;
                                break;
                            default:
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case 1:
                    // The tower-mode preview shows the sky and all nine levels of column A centred
                    // on the screen; the drop key returns to play.
                    for (int i = 0; i < 155; ++i) {
                        this.skyRed = 100 + i - this.bgOffset / 6;
                        this.skyGreen = 170 + i / 3 - this.bgOffset / 3;
                        this.skyBlue = 225 + i / 5 - this.bgOffset / 2;
                        if (this.skyRed > 0 && this.skyRed < 255 && this.skyGreen > 0 && this.skyGreen < 255 && this.skyBlue > 0 && this.skyBlue < 255) {
                            g.setColor(this.skyRed, this.skyGreen, this.skyBlue);
                        }

                        g.drawLine(0, i * 2 - 1, this.screenWidth, i * 2 - 1);
                        g.drawLine(0, i * 2, this.screenWidth, i * 2);
                    }

                    for (int i = 0; i < this.blockImagesA.length; ++i) {
                        g.drawImage(this.blockImagesA[i], this.screenWidth / 2, this.screenHeight - this.blockHeight - this.blockHeight * i, Graphics.TOP | Graphics.HCENTER);
                    }

                    g.drawImage(this.midlet.mainCanvas.backButtonImage, this.screenWidth / 2, this.screenHeight - 4, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
        } else {
            // Paused: only a white band with PAUSED, centred at half the 300-pixel height, is
            // drawn, and the screen is not cleared first.
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(255, 255, 255);
            g.fillRect(0, this.screenHeight / 2 - 10, this.screenWidth, 20);
            g.setColor(0, 0, 0);
            g.drawString("PAUSED", this.screenWidth / 2, this.screenHeight / 2 - 8, Graphics.TOP | Graphics.HCENTER);
        }

        // The HUD panel is drawn in every state, bottom-centred on the midlet's bottomY.
        g.drawImage(this.hudPanel, this.screenWidth / 2, this.midlet.bottomY, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Maps keys to game actions. A raw code and a number key lead to each action: -7 or # toggles
     * pause, -6 or * leaves, -5 or 5 drops and confirms, and 0 controls the preview loop. The
     * remaining direction and digit keys change nothing, whether paused or not.
     */
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
        case -7:
        case KEY_POUND:
            // Pause toggles in any screen state and repaints at once, so the banner appears
            // without waiting for the next frame.
            this.paused = !this.paused;
            this.repaint();
            break;
        // Leaving is allowed only during unpaused play; nextScreen is set to 15 before mainCanvas
        // becomes current.
        case -6:
        case KEY_STAR:
            if (!this.paused && this.screenState == 0) {
                MegacityMadness_N60.nextScreen = 15;
                this.midlet.display.setCurrent(this.midlet.mainCanvas);
                return;
            }
            break;
        case -5:
        case KEY_NUM5:
            // Ignored while paused.
            if (this.paused) {
                return;
            }

            switch (this.screenState) {
            case 0:
                // A drop starts only while building (stageState 0), with the hook idle and a
                // column chosen. dropState is 0 on the frame when city 0 picks a column, so a
                // press on that frame is lost. blockDropped is cleared so the coming landing may
                // place one level.
                if (this.stageState == 0 && this.craneState == 0 && this.dropState > 0) {
                    this.blockDropped = 0;
                    this.craneState = 1;
                }
                break;
            // On the results screen, the key loads the next stage, which resets the stage
            // counters, shuffles a new layout and opens the preview. Only city 0 reacts.
            case 1:
                switch (this.midlet.mainCanvas.cityIndex) {
                case 0: {
                    byte nextStage;
                    // Stages cycle 1, 2, 3, 4 and back to 1; any other stage value leaves
                    // everything unchanged.
                    switch (this.stage) {
                    case 1:
                        this.loadLevelTwoImages();
                        nextStage = 2;
                        break;
                    case 2:
                        this.loadLevelThreeImages();
                        nextStage = 3;
                        break;
                    case 3:
                        this.loadLevelFourImages();
                        nextStage = 4;
                        break;
                    case 4:
                        this.loadLevelOneImages();
                        nextStage = 1;
                        break;
                    default:
                        return;
                    }

                    // stage is set after loading, because the load helpers read the level tables
                    // directly rather than stage. pendingRestart is 0 after the reset, so the
                    // preview pans once and play starts.
                    this.stage = nextStage;
                    this.screenState = 2;
                    break;
                }
                default:
                    break;
                }
                break;
            // In the preview, city 1 returns to play on this key; city 0 ignores it and waits for
            // the pan to finish or for key 0.
            case 2:
                switch (this.midlet.mainCanvas.cityIndex) {
                case 1:
                    this.screenState = 0;
                    return;
                default:
                    return;
                }
            default:
                break;
            }
            break;
        // Direction keys: returning and breaking both end the method, so these keys do nothing in
        // either case.
        case -4:
        case KEY_NUM6:
            if (!this.paused) {
                return;
            }
            break;
        case -3:
        case KEY_NUM4:
            if (!this.paused) {
                return;
            }
            break;
        case -2:
        case KEY_NUM8:
            if (!this.paused) {
                return;
            }
            break;
        case -1:
        case KEY_NUM2:
            if (!this.paused) {
                return;
            }
            break;
        // Key 0 during unpaused play opens a looping preview; in a looping preview it resets the
        // pan and resumes play. It does nothing in other states.
        case KEY_NUM0:
            if (!this.paused) {
                byte nextState;
                switch (this.screenState) {
                case 0:
                    this.pendingRestart = 1;
                    nextState = 2;
                    break;
                case 2:
                    if (this.pendingRestart != 1) {
                        return;
                    }

                    this.scrollState = 0;
                    this.scrollX2 = 0;
                    this.pendingRestart = 0;
                    nextState = 0;
                    break;
                default:
                    return;
                }

                this.screenState = nextState;
                return;
            }
            break;
        case KEY_NUM1:
            if (!this.paused) {
                return;
            }
            break;
        case KEY_NUM3:
            if (!this.paused) {
                return;
            }
            break;
        case KEY_NUM7:
            if (!this.paused) {
                return;
            }
            break;
        case KEY_NUM9:
            if (!this.paused) {
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Releases are ignored; all input is handled on press.
     */
    public final void keyReleased(int keyCode) {
    }

    /**
     * Prepares stage 1 without loading images. It resets the shared fields, copies the level
     * tables into the active arrays, returns every column to its base level and shuffles the
     * column order. Column I's saved flags are left alone because stage 1 has only eight columns.
     */
    public final void resetLevelOne() {
        this.resetGameState();
        // The active arrays are reallocated to the stage's column count, so stackIndex,
        // columnOrder and the completion checks agree on eight columns.
        this.columnOrder = new int[this.columnOrderBase.length];
        this.stackIndex = new int[this.columnOrderBase.length];
        this.blockWidths = new int[this.baseBlockWidths.length];
        this.stackCounts = new int[this.stackCountsLevel1.length];

        for (int i = 0; i < this.stackCountsLevel1.length; ++i) {
            this.stackCounts[i] = this.stackCountsLevel1[i];
        }

        for (int i = 0; i < this.columnOrderBase.length; ++i) {
            this.columnOrder[i] = this.columnOrderBase[i];
            this.stackIndex[i] = 0;
        }

        for (int i = 0; i < this.baseBlockWidths.length; ++i) {
            this.blockWidths[i] = this.baseBlockWidths[i];
        }

        // The saved flags go back to the template, so a following load shows only base levels.
        for (int i = 0; i < this.defaultPlaced.length; ++i) {
            this.initialPlacedA[i] = this.defaultPlaced[i];
            this.initialPlacedB[i] = this.defaultPlaced[i];
            this.initialPlacedC[i] = this.defaultPlaced[i];
            this.initialPlacedD[i] = this.defaultPlaced[i];
            this.initialPlacedE[i] = this.defaultPlaced[i];
            this.initialPlacedF[i] = this.defaultPlaced[i];
            this.initialPlacedG[i] = this.defaultPlaced[i];
            this.initialPlacedH[i] = this.defaultPlaced[i];
        }

        // Shuffling must come after the identity copy and before images load, because image names
        // and array sizes follow the shuffled order.
        this.shuffleColumns(this.columnOrder);
        // Column A starts 5 pixels from the world's left edge in stages 1 and 3, and 10 pixels in
        // stages 2 and 4.
        this.blockStartX = 5;
    }

    /**
     * Starts stage 1 from scratch. It resets state, drops all block arrays and requests garbage
     * collection, then loads the shuffled stage-1 set. Unlike loadImages, it does not reload the
     * shared sprites, which stay loaded.
     */
    private void loadLevelOneImages() {
        this.resetLevelOne();
        this.blockImagesA = null;
        this.blockImagesB = null;
        this.blockImagesC = null;
        this.blockImagesD = null;
        this.blockImagesE = null;
        this.blockImagesF = null;
        this.blockImagesG = null;
        this.blockImagesH = null;
        this.blockImagesI = null;
        System.gc();

        try {
            // Sizes and names follow the new columnOrder, with the /1b prefix.
            this.blockImagesA = new Image[this.stackCountsLevel1[this.columnOrder[0]]];
            this.blockImagesB = new Image[this.stackCountsLevel1[this.columnOrder[1]]];
            this.blockImagesC = new Image[this.stackCountsLevel1[this.columnOrder[2]]];
            this.blockImagesD = new Image[this.stackCountsLevel1[this.columnOrder[3]]];
            this.blockImagesE = new Image[this.stackCountsLevel1[this.columnOrder[4]]];
            this.blockImagesF = new Image[this.stackCountsLevel1[this.columnOrder[5]]];
            this.blockImagesG = new Image[this.stackCountsLevel1[this.columnOrder[6]]];
            this.blockImagesH = new Image[this.stackCountsLevel1[this.columnOrder[7]]];
            this.placedA = new int[this.stackCountsLevel1[this.columnOrder[0]]];
            this.placedB = new int[this.stackCountsLevel1[this.columnOrder[1]]];
            this.placedC = new int[this.stackCountsLevel1[this.columnOrder[2]]];
            this.placedD = new int[this.stackCountsLevel1[this.columnOrder[3]]];
            this.placedE = new int[this.stackCountsLevel1[this.columnOrder[4]]];
            this.placedF = new int[this.stackCountsLevel1[this.columnOrder[5]]];
            this.placedG = new int[this.stackCountsLevel1[this.columnOrder[6]]];
            this.placedH = new int[this.stackCountsLevel1[this.columnOrder[7]]];

            // Every placed flag comes from initialPlaced, which the reset has just set to the base
            // level only.
            for (int i = 0; i < this.blockImagesA.length; ++i) {
                this.blockImagesA[i] = Image.createImage("/1b" + this.columnOrder[0] + i + ".png");
                this.placedA[i] = this.initialPlacedA[i];
            }

            for (int i = 0; i < this.blockImagesB.length; ++i) {
                this.blockImagesB[i] = Image.createImage("/1b" + this.columnOrder[1] + i + ".png");
                this.placedB[i] = this.initialPlacedB[i];
            }

            for (int i = 0; i < this.blockImagesC.length; ++i) {
                this.blockImagesC[i] = Image.createImage("/1b" + this.columnOrder[2] + i + ".png");
                this.placedC[i] = this.initialPlacedC[i];
            }

            for (int i = 0; i < this.blockImagesD.length; ++i) {
                this.blockImagesD[i] = Image.createImage("/1b" + this.columnOrder[3] + i + ".png");
                this.placedD[i] = this.initialPlacedD[i];
            }

            for (int i = 0; i < this.blockImagesE.length; ++i) {
                this.blockImagesE[i] = Image.createImage("/1b" + this.columnOrder[4] + i + ".png");
                this.placedE[i] = this.initialPlacedE[i];
            }

            for (int i = 0; i < this.blockImagesF.length; ++i) {
                this.blockImagesF[i] = Image.createImage("/1b" + this.columnOrder[5] + i + ".png");
                this.placedF[i] = this.initialPlacedF[i];
            }

            for (int i = 0; i < this.blockImagesG.length; ++i) {
                this.blockImagesG[i] = Image.createImage("/1b" + this.columnOrder[6] + i + ".png");
                this.placedG[i] = this.initialPlacedG[i];
            }

            for (int i = 0; i < this.blockImagesH.length; ++i) {
                this.blockImagesH[i] = Image.createImage("/1b" + this.columnOrder[7] + i + ".png");
                this.placedH[i] = this.initialPlacedH[i];
            }
        } catch (Exception e) {
            System.out.println("Error in image loading" + e);
        }
    }

    /**
     * Stage 2 reset: seven columns, the level-2 count and width tables, and blockStartX 10. The
     * saved flags of an eighth column are reset too, though stage 2 does not draw it.
     */
    private void resetLevelTwo() {
        this.resetGameState();
        this.columnOrder = new int[this.columnOrderLevel2.length];
        this.stackIndex = new int[this.columnOrderLevel2.length];
        this.blockWidths = new int[this.baseBlockWidthsLevel2.length];
        this.stackCounts = new int[this.stackCountsLevel2.length];

        for (int i = 0; i < this.stackCountsLevel2.length; ++i) {
            this.stackCounts[i] = this.stackCountsLevel2[i];
        }

        for (int i = 0; i < this.columnOrderLevel2.length; ++i) {
            this.columnOrder[i] = this.columnOrderLevel2[i];
            this.stackIndex[i] = 0;
        }

        for (int i = 0; i < this.baseBlockWidthsLevel2.length; ++i) {
            this.blockWidths[i] = this.baseBlockWidthsLevel2[i];
        }

        for (int i = 0; i < this.defaultPlaced.length; ++i) {
            this.initialPlacedA[i] = this.defaultPlaced[i];
            this.initialPlacedB[i] = this.defaultPlaced[i];
            this.initialPlacedC[i] = this.defaultPlaced[i];
            this.initialPlacedD[i] = this.defaultPlaced[i];
            this.initialPlacedE[i] = this.defaultPlaced[i];
            this.initialPlacedF[i] = this.defaultPlaced[i];
            this.initialPlacedG[i] = this.defaultPlaced[i];
            this.initialPlacedH[i] = this.defaultPlaced[i];
        }

        this.shuffleColumns(this.columnOrder);
        this.blockStartX = 10;
    }

    private void loadLevelTwoImages() {
        this.resetLevelTwo();
        this.blockImagesA = null;
        this.blockImagesB = null;
        this.blockImagesC = null;
        this.blockImagesD = null;
        this.blockImagesE = null;
        this.blockImagesF = null;
        this.blockImagesG = null;
        this.blockImagesH = null;
        this.blockImagesI = null;
        System.gc();

        try {
            this.blockImagesA = new Image[this.stackCountsLevel2[this.columnOrder[0]]];
            this.blockImagesB = new Image[this.stackCountsLevel2[this.columnOrder[1]]];
            this.blockImagesC = new Image[this.stackCountsLevel2[this.columnOrder[2]]];
            this.blockImagesD = new Image[this.stackCountsLevel2[this.columnOrder[3]]];
            this.blockImagesE = new Image[this.stackCountsLevel2[this.columnOrder[4]]];
            this.blockImagesF = new Image[this.stackCountsLevel2[this.columnOrder[5]]];
            this.blockImagesG = new Image[this.stackCountsLevel2[this.columnOrder[6]]];
            this.placedA = new int[this.stackCountsLevel2[this.columnOrder[0]]];
            this.placedB = new int[this.stackCountsLevel2[this.columnOrder[1]]];
            this.placedC = new int[this.stackCountsLevel2[this.columnOrder[2]]];
            this.placedD = new int[this.stackCountsLevel2[this.columnOrder[3]]];
            this.placedE = new int[this.stackCountsLevel2[this.columnOrder[4]]];
            this.placedF = new int[this.stackCountsLevel2[this.columnOrder[5]]];
            this.placedG = new int[this.stackCountsLevel2[this.columnOrder[6]]];

            for (int i = 0; i < this.blockImagesA.length; ++i) {
                this.blockImagesA[i] = Image.createImage("/2b" + this.columnOrder[0] + i + ".png");
                this.placedA[i] = this.initialPlacedA[i];
            }

            for (int i = 0; i < this.blockImagesB.length; ++i) {
                this.blockImagesB[i] = Image.createImage("/2b" + this.columnOrder[1] + i + ".png");
                this.placedB[i] = this.initialPlacedB[i];
            }

            for (int i = 0; i < this.blockImagesC.length; ++i) {
                this.blockImagesC[i] = Image.createImage("/2b" + this.columnOrder[2] + i + ".png");
                this.placedC[i] = this.initialPlacedC[i];
            }

            for (int i = 0; i < this.blockImagesD.length; ++i) {
                this.blockImagesD[i] = Image.createImage("/2b" + this.columnOrder[3] + i + ".png");
                this.placedD[i] = this.initialPlacedD[i];
            }

            for (int i = 0; i < this.blockImagesE.length; ++i) {
                this.blockImagesE[i] = Image.createImage("/2b" + this.columnOrder[4] + i + ".png");
                this.placedE[i] = this.initialPlacedE[i];
            }

            for (int i = 0; i < this.blockImagesF.length; ++i) {
                this.blockImagesF[i] = Image.createImage("/2b" + this.columnOrder[5] + i + ".png");
                this.placedF[i] = this.initialPlacedF[i];
            }

            for (int i = 0; i < this.blockImagesG.length; ++i) {
                this.blockImagesG[i] = Image.createImage("/2b" + this.columnOrder[6] + i + ".png");
                this.placedG[i] = this.initialPlacedG[i];
            }
        } catch (Exception e) {
            System.out.println("Error in image loading" + e);
        }
    }

    /**
     * Stage 3 reset: eight columns with the level-3 tables and blockStartX 5.
     */
    private void resetLevelThree() {
        this.resetGameState();
        this.columnOrder = new int[this.columnOrderLevel3.length];
        this.stackIndex = new int[this.columnOrderLevel3.length];
        this.blockWidths = new int[this.baseBlockWidthsLevel3.length];
        this.stackCounts = new int[this.stackCountsLevel3.length];

        for (int i = 0; i < this.stackCountsLevel3.length; ++i) {
            this.stackCounts[i] = this.stackCountsLevel3[i];
        }

        for (int i = 0; i < this.columnOrderLevel3.length; ++i) {
            this.columnOrder[i] = this.columnOrderLevel3[i];
            this.stackIndex[i] = 0;
        }

        for (int i = 0; i < this.baseBlockWidthsLevel3.length; ++i) {
            this.blockWidths[i] = this.baseBlockWidthsLevel3[i];
        }

        for (int i = 0; i < this.defaultPlaced.length; ++i) {
            this.initialPlacedA[i] = this.defaultPlaced[i];
            this.initialPlacedB[i] = this.defaultPlaced[i];
            this.initialPlacedC[i] = this.defaultPlaced[i];
            this.initialPlacedD[i] = this.defaultPlaced[i];
            this.initialPlacedE[i] = this.defaultPlaced[i];
            this.initialPlacedF[i] = this.defaultPlaced[i];
            this.initialPlacedG[i] = this.defaultPlaced[i];
            this.initialPlacedH[i] = this.defaultPlaced[i];
        }

        this.shuffleColumns(this.columnOrder);
        this.blockStartX = 5;
    }

    /**
     * Same loading as stage 1, but with the /3b prefix and the level-3 counts, which include a
     * column of only 4 levels and one of 10.
     */
    private void loadLevelThreeImages() {
        this.resetLevelThree();
        this.blockImagesA = null;
        this.blockImagesB = null;
        this.blockImagesC = null;
        this.blockImagesD = null;
        this.blockImagesE = null;
        this.blockImagesF = null;
        this.blockImagesG = null;
        this.blockImagesH = null;
        this.blockImagesI = null;
        System.gc();

        try {
            this.blockImagesA = new Image[this.stackCountsLevel3[this.columnOrder[0]]];
            this.blockImagesB = new Image[this.stackCountsLevel3[this.columnOrder[1]]];
            this.blockImagesC = new Image[this.stackCountsLevel3[this.columnOrder[2]]];
            this.blockImagesD = new Image[this.stackCountsLevel3[this.columnOrder[3]]];
            this.blockImagesE = new Image[this.stackCountsLevel3[this.columnOrder[4]]];
            this.blockImagesF = new Image[this.stackCountsLevel3[this.columnOrder[5]]];
            this.blockImagesG = new Image[this.stackCountsLevel3[this.columnOrder[6]]];
            this.blockImagesH = new Image[this.stackCountsLevel3[this.columnOrder[7]]];
            this.placedA = new int[this.stackCountsLevel3[this.columnOrder[0]]];
            this.placedB = new int[this.stackCountsLevel3[this.columnOrder[1]]];
            this.placedC = new int[this.stackCountsLevel3[this.columnOrder[2]]];
            this.placedD = new int[this.stackCountsLevel3[this.columnOrder[3]]];
            this.placedE = new int[this.stackCountsLevel3[this.columnOrder[4]]];
            this.placedF = new int[this.stackCountsLevel3[this.columnOrder[5]]];
            this.placedG = new int[this.stackCountsLevel3[this.columnOrder[6]]];
            this.placedH = new int[this.stackCountsLevel3[this.columnOrder[7]]];

            for (int i = 0; i < this.blockImagesA.length; ++i) {
                this.blockImagesA[i] = Image.createImage("/3b" + this.columnOrder[0] + i + ".png");
                this.placedA[i] = this.initialPlacedA[i];
            }

            for (int i = 0; i < this.blockImagesB.length; ++i) {
                this.blockImagesB[i] = Image.createImage("/3b" + this.columnOrder[1] + i + ".png");
                this.placedB[i] = this.initialPlacedB[i];
            }

            for (int i = 0; i < this.blockImagesC.length; ++i) {
                this.blockImagesC[i] = Image.createImage("/3b" + this.columnOrder[2] + i + ".png");
                this.placedC[i] = this.initialPlacedC[i];
            }

            for (int i = 0; i < this.blockImagesD.length; ++i) {
                this.blockImagesD[i] = Image.createImage("/3b" + this.columnOrder[3] + i + ".png");
                this.placedD[i] = this.initialPlacedD[i];
            }

            for (int i = 0; i < this.blockImagesE.length; ++i) {
                this.blockImagesE[i] = Image.createImage("/3b" + this.columnOrder[4] + i + ".png");
                this.placedE[i] = this.initialPlacedE[i];
            }

            for (int i = 0; i < this.blockImagesF.length; ++i) {
                this.blockImagesF[i] = Image.createImage("/3b" + this.columnOrder[5] + i + ".png");
                this.placedF[i] = this.initialPlacedF[i];
            }

            for (int i = 0; i < this.blockImagesG.length; ++i) {
                this.blockImagesG[i] = Image.createImage("/3b" + this.columnOrder[6] + i + ".png");
                this.placedG[i] = this.initialPlacedG[i];
            }

            for (int i = 0; i < this.blockImagesH.length; ++i) {
                this.blockImagesH[i] = Image.createImage("/3b" + this.columnOrder[7] + i + ".png");
                this.placedH[i] = this.initialPlacedH[i];
            }
        } catch (Exception e) {
            System.out.println("Error in image loading" + e);
        }
    }

    /**
     * Stage 4 reset: nine columns, so it is the only level reset that also restores column I's
     * saved flags.
     */
    private void resetLevelFour() {
        this.resetGameState();
        this.columnOrder = new int[this.columnOrderLevel4.length];
        this.stackIndex = new int[this.columnOrderLevel4.length];
        this.blockWidths = new int[this.baseBlockWidthsLevel4.length];
        this.stackCounts = new int[this.stackCountsLevel4.length];

        for (int i = 0; i < this.stackCountsLevel4.length; ++i) {
            this.stackCounts[i] = this.stackCountsLevel4[i];
        }

        for (int i = 0; i < this.columnOrderLevel4.length; ++i) {
            this.columnOrder[i] = this.columnOrderLevel4[i];
            this.stackIndex[i] = 0;
        }

        for (int i = 0; i < this.baseBlockWidthsLevel4.length; ++i) {
            this.blockWidths[i] = this.baseBlockWidthsLevel4[i];
        }

        for (int i = 0; i < this.defaultPlaced.length; ++i) {
            this.initialPlacedA[i] = this.defaultPlaced[i];
            this.initialPlacedB[i] = this.defaultPlaced[i];
            this.initialPlacedC[i] = this.defaultPlaced[i];
            this.initialPlacedD[i] = this.defaultPlaced[i];
            this.initialPlacedE[i] = this.defaultPlaced[i];
            this.initialPlacedF[i] = this.defaultPlaced[i];
            this.initialPlacedG[i] = this.defaultPlaced[i];
            this.initialPlacedH[i] = this.defaultPlaced[i];
            this.initialPlacedI[i] = this.defaultPlaced[i];
        }

        this.shuffleColumns(this.columnOrder);
        this.blockStartX = 10;
    }

    private void loadLevelFourImages() {
        this.resetLevelFour();
        this.blockImagesA = null;
        this.blockImagesB = null;
        this.blockImagesC = null;
        this.blockImagesD = null;
        this.blockImagesE = null;
        this.blockImagesF = null;
        this.blockImagesG = null;
        this.blockImagesH = null;
        this.blockImagesI = null;
        System.gc();

        try {
            this.blockImagesA = new Image[this.stackCountsLevel4[this.columnOrder[0]]];
            this.blockImagesB = new Image[this.stackCountsLevel4[this.columnOrder[1]]];
            this.blockImagesC = new Image[this.stackCountsLevel4[this.columnOrder[2]]];
            this.blockImagesD = new Image[this.stackCountsLevel4[this.columnOrder[3]]];
            this.blockImagesE = new Image[this.stackCountsLevel4[this.columnOrder[4]]];
            this.blockImagesF = new Image[this.stackCountsLevel4[this.columnOrder[5]]];
            this.blockImagesG = new Image[this.stackCountsLevel4[this.columnOrder[6]]];
            this.blockImagesH = new Image[this.stackCountsLevel4[this.columnOrder[7]]];
            this.blockImagesI = new Image[this.stackCountsLevel4[this.columnOrder[8]]];
            this.placedA = new int[this.stackCountsLevel4[this.columnOrder[0]]];
            this.placedB = new int[this.stackCountsLevel4[this.columnOrder[1]]];
            this.placedC = new int[this.stackCountsLevel4[this.columnOrder[2]]];
            this.placedD = new int[this.stackCountsLevel4[this.columnOrder[3]]];
            this.placedE = new int[this.stackCountsLevel4[this.columnOrder[4]]];
            this.placedF = new int[this.stackCountsLevel4[this.columnOrder[5]]];
            this.placedG = new int[this.stackCountsLevel4[this.columnOrder[6]]];
            this.placedH = new int[this.stackCountsLevel4[this.columnOrder[7]]];
            this.placedI = new int[this.stackCountsLevel4[this.columnOrder[8]]];

            for (int i = 0; i < this.blockImagesA.length; ++i) {
                this.blockImagesA[i] = Image.createImage("/4b" + this.columnOrder[0] + i + ".png");
                this.placedA[i] = this.initialPlacedA[i];
            }

            for (int i = 0; i < this.blockImagesB.length; ++i) {
                this.blockImagesB[i] = Image.createImage("/4b" + this.columnOrder[1] + i + ".png");
                this.placedB[i] = this.initialPlacedB[i];
            }

            for (int i = 0; i < this.blockImagesC.length; ++i) {
                this.blockImagesC[i] = Image.createImage("/4b" + this.columnOrder[2] + i + ".png");
                this.placedC[i] = this.initialPlacedC[i];
            }

            for (int i = 0; i < this.blockImagesD.length; ++i) {
                this.blockImagesD[i] = Image.createImage("/4b" + this.columnOrder[3] + i + ".png");
                this.placedD[i] = this.initialPlacedD[i];
            }

            for (int i = 0; i < this.blockImagesE.length; ++i) {
                this.blockImagesE[i] = Image.createImage("/4b" + this.columnOrder[4] + i + ".png");
                this.placedE[i] = this.initialPlacedE[i];
            }

            for (int i = 0; i < this.blockImagesF.length; ++i) {
                this.blockImagesF[i] = Image.createImage("/4b" + this.columnOrder[5] + i + ".png");
                this.placedF[i] = this.initialPlacedF[i];
            }

            for (int i = 0; i < this.blockImagesG.length; ++i) {
                this.blockImagesG[i] = Image.createImage("/4b" + this.columnOrder[6] + i + ".png");
                this.placedG[i] = this.initialPlacedG[i];
            }

            for (int i = 0; i < this.blockImagesH.length; ++i) {
                this.blockImagesH[i] = Image.createImage("/4b" + this.columnOrder[7] + i + ".png");
                this.placedH[i] = this.initialPlacedH[i];
            }

            for (int i = 0; i < this.blockImagesI.length; ++i) {
                this.blockImagesI[i] = Image.createImage("/4b" + this.columnOrder[8] + i + ".png");
                this.placedI[i] = this.initialPlacedI[i];
            }
        } catch (Exception e) {
            System.out.println("Error in image loading" + e);
        }
    }

    /**
     * Resets shared state for tower mode and empties nine stack slots. Only column A's saved flags
     * matter there, and they go back to the base level. It loads nothing; loadImages later builds
     * column A from those flags.
     */
    public final void resetTowerMode() {
        this.resetGameState();
        this.stackIndex = new int[9];

        for (int i = 0; i < this.stackIndex.length; ++i) {
            this.stackIndex[i] = 0;
        }

        for (int i = 0; i < this.defaultPlaced.length; ++i) {
            this.initialPlacedA[i] = this.defaultPlaced[i];
        }
    }

    // Draws the score (blocks plus ten per finished building) with digit images, up to three digits.
    private void drawScoreDisplay(Graphics g) {
        this.displayScore = this.blockTotal + this.buildingCount * 10;
        g.drawImage(this.scoreImage, 5, 5, Graphics.TOP | Graphics.LEFT);
        // Digit images sit just right of the score label, bottom-aligned 5 pixels below the
        // label's height. Each further digit is offset by the widths of the digits before it.
        if (this.displayScore >= 0 && this.displayScore <= 9) {
            g.drawImage(this.digitImages[this.displayScore], this.scoreImage.getWidth() + 10, this.scoreImage.getHeight() + 5, Graphics.BOTTOM | Graphics.LEFT);
        } else if (this.displayScore >= 10 && this.displayScore <= 99) {
            g.drawImage(this.digitImages[this.displayScore / 10], this.scoreImage.getWidth() + 10, this.scoreImage.getHeight() + 5, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(this.digitImages[this.displayScore - this.displayScore / 10 * 10], this.scoreImage.getWidth() + this.digitImages[this.displayScore / 10].getWidth() + 10, this.scoreImage.getHeight() + 5, Graphics.BOTTOM | Graphics.LEFT);
        } else if (this.displayScore >= 100 && this.displayScore <= 999) {
            // For three digits, the hundreds are split off first and the remainder gives tens and
            // ones: 137 gives 1, then 37 gives 3 and 7. For values above 999 the label is drawn
            // with no digits.
            int rest = this.displayScore - this.displayScore / 100 * 100;
            g.drawImage(this.digitImages[this.displayScore / 100], this.scoreImage.getWidth() + 10, this.scoreImage.getHeight() + 5, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(this.digitImages[rest / 10], this.scoreImage.getWidth() + this.digitImages[this.displayScore / 100].getWidth() + 10, this.scoreImage.getHeight() + 5, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(this.digitImages[rest - rest / 10 * 10], this.scoreImage.getWidth() + this.digitImages[this.displayScore / 100].getWidth() + this.digitImages[rest / 10].getWidth() + 10, this.scoreImage.getHeight() + 5, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Advances each of the 19 used paths one step per call and wraps it to 0 at its length. A path
     * of length 15 shows steps 0 to 14, so the point past the cut-off is never drawn.
     */
    private void moveRain() {
        for (int i = 0; i < 19; ++i) {
            this.rainPhase[i]++;
            if (this.rainPhase[i] == this.rainLengths[i]) {
                this.rainPhase[i] = 0;
            }
        }
    }

    // Precomputes the falling paths of snow (kind 1) or rain (kind 2); returns each path's length.
    private int[] buildWeatherPaths(int kind) {
        // Seed tables. Snow seeds use only the first 15 entries, chosen separately for x and y.
        // Rain seeds use the entry that matches the slot, so rain paths start at the same places
        // every time.
        int[] snowXs = { 175, 98, 48, 168, 145, 158, 123, 108, 87, 37, 14, 30, 55, 67, 78, 45, 59, 68, 136, 159 };
        int[] snowYs = { 57, 15, 39, 22, 28, 32, 40, 8, 37, 17, 45, 58, 51, 66, 78, 28, 68, 15, 48, 72 };
        int[] rainXs = { 50, 70, 100, 120, 150, 160, 125, 58, 88, 175, 90, 100, 110, 70, 130, 40, 20, 148, 162, 10 };
        int[] rainYs = { 10, 35, 40, 60, 80, 95, 105, 77, 45, 70, 20, 40, 30, 80, 30, 30, 60, 88, 43, 80 };
        // lengths has 20 entries, but only the first 19 are filled, matching the slots moveRain
        // walks.
        int[] lengths = new int[20];
        int step = 0;

        for (int column = 0; column < 19; ++column) {
            // Every slot is inactive once its path is finished, so each call reseeds all 19 and
            // restarts their phases at 0.
            if (!this.rainActive[column]) {
                this.rainActive[column] = true;
                if (kind == 1) {
                    this.rainPhase[column] = 0;
                    this.rainY[column][0] = snowYs[Math.abs(this.random.nextInt()) % 15];
                    this.rainX[column][0] = snowXs[Math.abs(this.random.nextInt()) % 15];
                } else if (kind == 2) {
                    this.rainPhase[column] = 0;
                    this.rainY[column][0] = rainYs[column];
                    this.rainX[column][0] = rainXs[column];
                }
            }

            // Extends the path one step at a time until it passes y 208. Snow drifts sideways by
            // -5 to 5 and falls 1 to 4 pixels per step; rain moves 2 left and 14 down. Rain
            // starting at y 10 needs 15 steps, reaching 220, so its length is 15.
            while (this.rainActive[column]) {
                try {
                    ++step;
                    if (this.rainActive[column]) {
                        if (kind == 1) {
                            this.rainX[column][step] = this.rainX[column][step - 1] + this.random.nextInt() % 6;
                            int fall = Math.abs(this.random.nextInt()) % 5;
                            // A fall of 0 becomes 1, so every snow path keeps descending and ends.
                            // The lowest seed is 8, so the longest snow path ends by step 201,
                            // which fits the 202 steps resetGameState allocates.
                            if (fall == 0) {
                                fall = 1;
                            }
                            this.rainY[column][step] = this.rainY[column][step - 1] + fall;
                        } else if (kind == 2) {
                            this.rainX[column][step] = this.rainX[column][step - 1] - 2;
                            this.rainY[column][step] = this.rainY[column][step - 1] + 14;
                        }
                    }

                    if (this.rainY[column][step] > 208) {
                        this.rainActive[column] = false;
                        lengths[column] = step;
                    }
                } catch (Exception e) {
                    // If a path outruns its arrays, the error is printed, the slot is marked
                    // inactive and the whole call returns null instead of the lengths.
                    System.out.println(e.getMessage());
                    System.out.println(step);
                    this.rainActive[column] = false;
                    return null;
                }
            }

            // step restarts for the next slot; lengths already holds this slot's count.
            step = 0;
        }

        return lengths;
    }

    /**
     * Scores the stage that just ended and switches to the results screen. In city 0, 40 blocks, 3
     * buildings and 1 city give 30 + 40 + 20 = 90, which is added to totalScore. In city 1,
     * totalScore becomes blockTotal times 10.
     */
    private void finishLevel() {
        switch (this.midlet.mainCanvas.cityIndex) {
        case 0:
            this.levelScore = this.buildingCount * 10 + this.blockTotal + this.cityCount * 20;
            this.totalScore = this.totalScore + this.levelScore;
            break;
        case 1:
            this.totalScore = this.blockTotal * 10;
            break;
        default:
            break;
        }

        this.screenState = 1;
    }

    /**
     * Ends a stage once all eight columns are full, each stackIndex equal to its count minus one.
     * The exact test against 10 means finishLevel runs and one city is added only on the tenth
     * call that finds them all full.
     */
    private void checkEightStacksComplete() {
        if (this.stackIndex[0] == this.stackCounts[this.columnOrder[0]] - 1 && this.stackIndex[1] == this.stackCounts[this.columnOrder[1]] - 1 && this.stackIndex[2] == this.stackCounts[this.columnOrder[2]] - 1 && this.stackIndex[3] == this.stackCounts[this.columnOrder[3]] - 1
                && this.stackIndex[4] == this.stackCounts[this.columnOrder[4]] - 1 && this.stackIndex[5] == this.stackCounts[this.columnOrder[5]] - 1 && this.stackIndex[6] == this.stackCounts[this.columnOrder[6]] - 1 && this.stackIndex[7] == this.stackCounts[this.columnOrder[7]] - 1) {
            ++this.completeFrames;
            if (this.completeFrames == 10) {
                ++this.cityCount;
                this.finishLevel();
            }
        }
    }

    /**
     * Seven-column version for stage 2.
     */
    private void checkSevenStacksComplete() {
        if (this.stackIndex[0] == this.stackCounts[this.columnOrder[0]] - 1 && this.stackIndex[1] == this.stackCounts[this.columnOrder[1]] - 1 && this.stackIndex[2] == this.stackCounts[this.columnOrder[2]] - 1 && this.stackIndex[3] == this.stackCounts[this.columnOrder[3]] - 1
                && this.stackIndex[4] == this.stackCounts[this.columnOrder[4]] - 1 && this.stackIndex[5] == this.stackCounts[this.columnOrder[5]] - 1 && this.stackIndex[6] == this.stackCounts[this.columnOrder[6]] - 1) {
            ++this.completeFrames;
            if (this.completeFrames == 10) {
                ++this.cityCount;
                this.finishLevel();
            }
        }
    }

    /**
     * Nine-column version for stage 4. It reads stackIndex[8], which the stage-4 reset sizes for.
     */
    private void checkNineStacksComplete() {
        if (this.stackIndex[0] == this.stackCounts[this.columnOrder[0]] - 1 && this.stackIndex[1] == this.stackCounts[this.columnOrder[1]] - 1 && this.stackIndex[2] == this.stackCounts[this.columnOrder[2]] - 1 && this.stackIndex[3] == this.stackCounts[this.columnOrder[3]] - 1
                && this.stackIndex[4] == this.stackCounts[this.columnOrder[4]] - 1 && this.stackIndex[5] == this.stackCounts[this.columnOrder[5]] - 1 && this.stackIndex[6] == this.stackCounts[this.columnOrder[6]] - 1 && this.stackIndex[7] == this.stackCounts[this.columnOrder[7]] - 1
                && this.stackIndex[8] == this.stackCounts[this.columnOrder[8]] - 1) {
            ++this.completeFrames;
            if (this.completeFrames == 10) {
                ++this.cityCount;
                this.finishLevel();
            }
        }
    }

    /**
     * Ends play without a city bonus. It scores through finishLevel, sets nextScreen to 17 and
     * makes mainCanvas current, leaving this canvas in screenState 1.
     */
    private void endLevel() {
        this.finishLevel();
        MegacityMadness_N60.nextScreen = 17;
        this.midlet.display.setCurrent(this.midlet.mainCanvas);
    }

    /**
     * Clears everything that a stage or a tower run changes: crane, camera, drops, counters,
     * flyers, the soldier sequence, tower progress and weather. totalScore and cityCount are kept,
     * so scores carry over between stages.
     */
    private void resetGameState() {
        this.craneX = 0;
        // The rail starts with its top 23 pixels below the top of the playfield.
        this.railY = 23;
        this.bgOffset = 0;
        this.tick = 0;
        this.craneDirection = 0;
        this.scrollX = 0;
        this.craneState = 0;
        this.scrollState = 0;
        this.scrollX2 = 0;
        this.dropState = 0;
        this.dropOffsetY = 0;
        this.swingX = 0;
        this.completeFrames = 0;
        // One level high, which counts the base every column starts with.
        this.stackTopY = this.blockHeight;
        this.pendingRestart = 0;
        this.blockDropped = 0;
        this.buildingCount = 0;
        this.blockTotal = 0;
        this.levelScore = 0;
        this.feedbackTimer = 0;
        this.feedbackState = 0;
        this.birdOffsetX = 0;
        this.birdState = 0;
        this.birdFrame = 0;
        this.cloudShift = 0;
        this.soldierPhase = 0;
        this.soldierCount = 0;
        this.craneMidX = this.screenWidth / 2;
        this.soldierAnimFrame = 0;
        this.accuracyPart = 0;
        this.missedTotal = 0;
        this.stageState = 0;
        this.sinkOffset = 0;
        this.dropHit = false;
        // Weather is rolled fresh for each stage, from 0 to 2.
        this.weatherKind = Math.abs(this.random.nextInt() % 3);
        this.rainPhase = new int[20];
        // Paths get 202 steps, enough for the slowest snow path, which ends by step 201.
        this.rainY = new int[20][202];
        this.rainActive = new boolean[20];
        this.rainX = new int[20][202];
        // City 0 re-rolls the wind and uses speed 11. Other cities keep the old windState, which
        // their paint branch does not read, and use speed 12.
        if (this.midlet.mainCanvas.cityIndex == 0) {
            this.windState = Math.abs(this.random.nextInt() % 3);
            this.craneSpeed = 11;
        } else {
            this.craneSpeed = 12;
        }

        // Paths are built now only when the new weather needs particles.
        if (this.weatherKind > 0) {
            this.rainLengths = this.buildWeatherPaths(this.weatherKind);
        }
    }

    // Randomly swaps entries as many times as the array is long.
    private void shuffleColumns(int[] order) {
        // Each pass swaps two random positions, which may be the same one. The result is always a
        // permutation of the original entries, so every art set still appears exactly once.
        for (int i = 0; i < order.length; ++i) {
            int length = order.length;
            // Math.abs of the remainder keeps each index between 0 and length - 1.
            int first = Math.abs(this.random.nextInt() % length);
            int second = Math.abs(this.random.nextInt() % length);
            int swap = order[first];
            order[first] = order[second];
            order[second] = swap;
        }
    }

    /**
     * Requests a repaint of the playfield rectangle: full width and 300 pixels high.
     */
    public final void repaintScreen() {
        this.repaint(0, 0, this.screenWidth, this.screenHeight);
    }
}
