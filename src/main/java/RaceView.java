/*
 * Runs one race: it loads a track and its assets in numbered stages, advances the game state once
 * per frame and paints a pseudo-3D road with cars, roadside objects and a HUD. load performs the
 * step chosen by the static loadStage. The steps depend on one another: stage 7 reads the player's
 * gear ratios and stage 8 calls reset, which needs sprites from stage 5. After reset places the
 * grid, update moves and ranks the cars, resolves overlaps, puts the camera behind the player and
 * sorts visible cars into per-segment slots, and paint draws segments far to near, painting each
 * slot's cars in the same pass. The static instance and Engine.view give car code this view's
 * state, and both software renderers here fill one shared pixel buffer before blitting it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class RaceView extends ScreenMetrics implements GameData {
   /**
    * Every car that is updated and projected, filled from index 0 by addCar; the array holds 200
    * and carCount tells how many entries are set.
    */
   Engine[] cars = new Engine[200];
   int carCount;
   /**
    * Number of cars in each of the ten depth slots that follow startSegment; update clears and
    * refills it every frame and paint reads it while walking the segments.
    */
   private byte[] segmentCarCounts;
   /**
    * Cars per slot, kept in decreasing depth so paint draws the farther ones first; each slot has
    * room for seven.
    */
   private Engine[][] segmentEngines;
   CarSprite player;
   private int speedKmh;
   boolean raceOver;
   /**
    * Racers in the order addCar received them, so the player, added at load stage 3, sits at index
    * 0 and the opponents follow; reset relies on this when it places racers[n + 1].
    */
   CarSprite[] racers = new CarSprite[0];
   CarSprite[] racerSnapshot;
   /**
    * Object of kind 12 for each segment, filled by loadTrack; a later one on the same segment
    * replaces an earlier one.
    */
   TrackObject[] crossings;
   /**
    * Objects of kind 10, indexed by segment and by side 0 or 1.
    */
   private TrackObject[][] crossingsByLane;
   /**
    * Camera position and height in 10-bit fixed point (1024 per unit); cameraY is compared with
    * the second coordinate of each track point.
    */
   private int cameraX;
   private int cameraHeight;
   private int cameraY;
   private int prevCameraHeight;
   private int cameraAngle;
   /**
    * Segment one behind the player, wrapped to stay non-negative; it is the nearest segment paint
    * draws and the origin of the car slots.
    */
   int startSegment;
   private int cameraHeightOffset;
   /**
    * Frames of screen shake left; collision flag value 2 sets it to 5 and update counts it down.
    */
   int resetTimer;
   private int shakeX;
   int shakeY;
   private int bannerTimer;
   boolean startPending;
   private boolean bannerVisible;
   /**
    * 1 while the start banner runs, 0 during the race, 2 after finishRace.
    */
   int raceState;
   int segmentTotal;
   /**
    * Centre point of each track segment as {x, y} in 10-bit fixed point, read at load stage 6.
    */
   int[][] segmentPoints;
   /**
    * Road height per segment; update overwrites entries near a jump, so baseHeights keeps the
    * values read from the track data.
    */
   short[] segmentHeights;
   private short[] baseHeights;
   short[] segmentWidths;
   /**
    * The low four bits pick the road texture, and the bit of value 4 also suppresses the ground
    * band fill for that segment.
    */
   private byte[] segmentFlags;
   private AnimatedSprite[] sprites;
   private int spriteCount;
   int levelIndex;
   boolean levelUnlocked;
   int sceneryIndex;
   private int prevMode;
   int lapTotal = 2;
   private boolean lost;
   private boolean[] unlockFlags;
   int driverIndex;
   private int maxSpeed;
   private int targetSpeed;
   private int currentSpeed;
   private int overtakes;
   private boolean speedUp;
   private int gearIndex;
   /**
    * Start, end and middle segment of the current jump section, or -1 when none is known; update
    * finds them from a kind-9 object and clears them once startSegment reaches checkEnd.
    */
   int checkStart = -1;
   int checkEnd = -1;
   int checkMid = -1;
   /**
    * Amount by which the ramp's rise grows per segment in update.
    */
   private int rampStep = 2;
   private Sprite backdrop;
   int lapCount;
   /**
    * Bit 0 is set while the six-phase jump backdrop sequence runs.
    */
   int renderState;
   /**
    * Per-phase backdrop scroll factor in 10-bit fixed point, cumulative phase end distance, and
    * phase flag for the jump sequence.
    */
   private int[] stepScale = new int[6];
   private int[] stepOffset = new int[6];
   boolean[] stepActive = new boolean[6];
   /**
    * stepRef is the segment where the jump sequence began; stepLapRef is where the current phase
    * began and is the origin of paint's scroll offset.
    */
   private int stepRef;
   private int stepLapRef;
   /**
    * Decoded road and wall textures, one palette-index byte per pixel with the top row first, each
    * with its own compact palette; slot 4 is the wall texture drawSpriteAt uses.
    */
   private byte[][] spriteData;
   private int[][] spritePalettes;
   /**
    * Scratch palette, refilled with fogged colours for each road strip.
    */
   private int[] palette;
   private int[] texShiftX;
   private int[] texShiftY;
   private int[] spriteWidths;
   private int[] spriteHeights;
   /**
    * Scratch ARGB buffers also installed as Sprite.rgbBuffer and Sprite.sharedInts, so Sprite
    * drawing may overwrite their contents between uses here.
    */
   private static int[] pixelBuf;
   private static int[] sampleBuf;
   AnimatedSprite boostFlame;
   AnimatedSprite boostFlameEnd;
   private AnimatedSprite startBanner;
   AnimatedSprite playerShadow;
   private Sprite finishBanner;
   private Sprite smokeSprite;
   private Sprite winBanner;
   private Sprite loseBanner;
   private byte[] bmpPixels;
   private int[] bmpPalette;
   private int bmpWidth;
   private int bmpHeight;
   private byte[] slotKinds;
   private byte[][] slotData;
   private AnimatedSprite[] slotSprites;
   private int[][] segmentKindMask;
   private TrackObject[][] segmentObjects;
   private AnimatedSprite[] racerSprites;
   private int gateImageWidth;
   private int gateImageHeight;
   private int gateHeight;
   private int gateScreenHeight;
   private int gateTop;
   private int gateLeft;
   private int gateRight;
   private int gateScreenLeft;
   private int gateScreenRight;
   private int gateClipLeft;
   private int gateClipRight;
   private int gateClipWidth;
   private int gateClipTop;
   private int gateClipBottom;
   private int gateClipHeight;
   private int[] gateImage;
   /**
    * Incremented once per update; drives blinking through frameCounter % 2 and the star count
    * change every 100 frames.
    */
   int frameCounter;
   static RaceView instance;
   /**
    * Indexed by player.rank, which starts at 1, so entry 0 is padding.
    */
   private String[] rankLabels = {"1", "1", "2", "3", "4", "5", "6"};
   /**
    * Finish bar counter; paint advances it once per frame after the race ends, and finishRace
    * resets it in modes 0 and 1.
    */
   private static int countdownTicks;
   private static int countdownFrames = 5;
   private String lapText;
   String lastSplit;
   String bestSplit;
   private BitmapFont scoreFont;
   private BitmapFont labelFont;
   private BitmapFont timeFont;
   private Sprite speedGauge;
   private Sprite gaugeBack;
   private Sprite gaugeFill;
   private Sprite[] hudFrames;
   private Sprite speedLabel;
   private Sprite gearIcon;
   private Sprite boostBar;
   private Sprite[] airIcons;
   private Sprite[] driftIcons;
   private Sprite[] bonusDigits;
   private Sprite[] medalFrames;
   private Sprite[] speedBonusIcons;
   private Sprite[] overtakeIcons;
   private Sprite[] barFrames;
   /**
    * Selects which step of load runs on the next call.
    */
   public static int loadStage;
   /**
    * In mode 4, lapBase is stamped when the player is not behind racers[1] and lapMark is
    * restamped while they are; the countdown text shows only while the two differ.
    */
   public long lapBase;
   public long lapMark;
   /**
    * Frames counted by update, each treated as 90 ms when turned into time; mode 4 resets it
    * whenever the player is not behind the single opponent.
    */
   private int lapTicks;
   /**
    * Visible star count, its change per 100 frames, and each star's position, speed and size, used
    * when sceneryIndex is 1.
    */
   private int starCount;
   private int starStep;
   private int[] starX = new int[100];
   private int[] starY = new int[100];
   private int[] starSpeed = new int[100];
   private byte[] starSize = new byte[100];
   private boolean starsReady;
   public int finishRank;
   public int score;
   public int scoreTier;
   /**
    * Time bonus: reset sets it to 1000, player collisions take 20 and applyDamage 10, both floored
    * at 0, and finishRace adds what remains to score.
    */
   public int time;
   public int bonusIndex;
   /**
    * Boost meter in steps of 400 up to 1600; boostLevel counts filled meters and is capped at 2.
    */
   private int boostCharge;
   public int boostLevel;
   /**
    * Start times of a drift, an air phase and their bonus displays in milliseconds, 0 meaning
    * inactive; driftTime is elapsed milliseconds and airTime elapsed tenths of a second.
    */
   public long driftStartTime;
   public long driftBonusTime;
   public long driftTime;
   public long airStartTime;
   public long airBonusTime;
   public long airTime;
   public long speedBonusTime;
   private long overtakeTime;
   /**
    * Slide positions for bonus icons and digits: set to 240 when a display is cleared and lowered
    * by 30 per painted frame down to 4 while shown.
    */
   private int driftIconSlide;
   private int driftDigitSlide;
   private int airIconSlide;
   private int airDigitSlide;
   private int speedIconSlide;
   private int overtakeIconSlide;
   private int damageCount;
   private int collisionCount;
   public int crashCount;
   private int leadFrames;

   /**
    * Allocates the shared scratch buffers, builds the FixedMath sine and angle tables, and
    * registers this object as the static instance and as Engine.view so car code can reach it.
    */
   public RaceView() {
      pixelBuf = new int[48240];
      sampleBuf = new int[16080];
      Sprite.rgbBuffer = pixelBuf;
      Sprite.sharedInts = sampleBuf;
      // quarter sine wave built by incremental rotation, then mirrored
      FixedMath.sinTable = new short[360];
      // Starting with cos at 1024 * 57 and sin at 0, each step subtracts sin / 57 from cos and
      // adds cos / 57 to sin, turning the vector by about 1/57 radian, close to one degree; stored
      // values use 1024 for 1.0. After the first step sinAcc is 1024, so entry 1 becomes 1024 / 57
      // = 17.
      int cosAcc = 1024 * 57;
      int sinAcc = 0;
      for (int deg = 0; deg <= 90; deg++) {
         int value = sinAcc / 57;
         FixedMath.sinTable[deg] = (short) value;
         cosAcc -= value;
         sinAcc += cosAcc / 57;
      }
      // Degrees 91 to 180 copy 89 down to 0, since sin(180 - d) equals sin(d).
      for (int deg = 1; deg <= 90; deg++) {
         FixedMath.sinTable[deg + 90] = FixedMath.sinTable[90 - deg];
      }
      // Degrees 181 to 359 are the negatives of 1 to 179.
      for (int deg = 1; deg < 180; deg++) {
         FixedMath.sinTable[deg + 180] = (short) -FixedMath.sinTable[deg];
      }
      FixedMath.setPrecision(10);
      // arctangent lookup in degrees for ratios (dy + 1) / (dx + 1)
      FixedMath.angleTable = new byte[400];
      // Entry dy * 20 + dx holds, in whole degrees, the angle whose tangent is (dy + 1) / (dx +
      // 1). The ratio r is turned into the sine r / sqrt(1 + r * r), and the arcsine is pi/2 minus
      // sqrt(1 - s) times a cubic in s. For dy = dx = 0 the ratio is 1024, the sine about 724 and
      // the stored angle about 45.
      int index = 0;
      for (int dy = 0; dy < 20; dy++) {
         for (int dx = 0; dx < 20; dx++) {
            int ratio = (dy + 1 << 10) / (dx + 1);
            int sine = FixedMath.fixedDiv(ratio, FixedMath.fixedSqrt(FixedMath.fixedOne + FixedMath.fixedMul(ratio, ratio)));
            boolean negative = false;
            if (sine < 0) {
               negative = true;
               sine = -sine;
            }
            int root = FixedMath.fixedSqrt(FixedMath.fixedOne - sine);
            int poly = FixedMath.fixedMul(FixedMath.fixedMul(FixedMath.fixedMul(FixedMath.coefA, sine) + FixedMath.coefB, sine) - FixedMath.coefC, sine) + FixedMath.coefD;
            int angle = FixedMath.pi / 2 - FixedMath.fixedMul(root, poly);
            if (negative) {
               angle = -angle;
            }
            // Multiplying by degreesPerRadian gives degrees in 10-bit fixed point; 5 is added
            // before shifting down to whole degrees, and results between 0 and 90 fit a byte.
            FixedMath.angleTable[index] = (byte) (FixedMath.fixedMul(angle, FixedMath.degreesPerRadian) + 5 >> 10);
            index++;
         }
      }
      instance = this;
      Engine.view = this;
   }

   /**
    * Draws one frame: sky and ground, the backdrop (scrolled in phases over a jump), road strips
    * with walls, objects and cars from far to near, free sprites, stars, then the HUD and race
    * banners. It also changes state while drawing: the player's stunTimer and powerUpTimer,
    * particle flags, star positions, slide counters and countdownTicks advance here, so each extra
    * paint per update alters their timing.
    */
   public final void paint(Graphics graphics) {
      // Sky fills rows 0 to 66 and ground rows 67 to 267 first, as a base for whatever the road
      // and backdrop leave uncovered.
      graphics.setClip(0, 0, 240, ScreenMetrics.screenHeight);
      graphics.setColor(GameData.skyColors[levelIndex]);
      graphics.fillRect(0, 0, 240, 67);
      graphics.setColor(GameData.groundColors[levelIndex]);
      graphics.fillRect(0, 67, 240, 201);
      Sprite.debugTag = "4";
      Sprite.debugTag = "5";
      // Over a jump the backdrop scrolls vertically: the offset is the distance since the current
      // phase began, 64 per segment minus trackDist / 1024 within the segment, times that phase's
      // stepScale. Each phase pairs fillBand calls with a backdrop draw; phase 4 reads
      // stepScale[3], which update sets equal to stepScale[4].
      if ((renderState & 1) == 1) {
         if (stepActive[0]) {
            int offset = ((player.segment - stepLapRef + 1 << 6) - (player.trackDist >> 10)) * stepScale[0] >> 10;
            fillBand(graphics, 2, offset, offset, true);
            drawScrollLayer(graphics, backdrop, offset, 240);
         } else if (stepActive[1]) {
            int offset = ((player.segment - stepLapRef + 1 << 6) - (player.trackDist >> 10)) * stepScale[1] >> 10;
            fillBand(graphics, 2, offset, offset, true);
            fillBand(graphics, 2, offset, ScreenMetrics.screenHeight - offset, false);
         } else if (stepActive[2]) {
            int offset = ((player.segment - stepLapRef + 1 << 6) - (player.trackDist >> 10)) * stepScale[2] >> 10;
            fillBand(graphics, 2, offset, ScreenMetrics.screenHeight - offset, false);
            drawTiledRow(graphics, backdrop, 0, offset, 240);
         } else if (stepActive[3]) {
            int offset = ((player.segment - stepLapRef + 1 << 6) - (player.trackDist >> 10)) * stepScale[3] >> 10;
            fillBand(graphics, 1, offset, offset, true);
            drawTiledRow(graphics, backdrop, offset, backdrop.height, 240);
         } else if (stepActive[4]) {
            int offset = ((player.segment - stepLapRef + 1 << 6) - (player.trackDist >> 10)) * stepScale[3] >> 10;
            fillBand(graphics, 1, offset, offset, true);
            fillBand(graphics, 1, offset, ScreenMetrics.screenHeight - offset, false);
         } else if (stepActive[5]) {
            int offset = ((player.segment - stepLapRef + 1 << 6) - (player.trackDist >> 10)) * stepScale[5] >> 10;
            fillBand(graphics, 1, offset, ScreenMetrics.screenHeight - offset, false);
            drawScrollLayer(graphics, backdrop, 0 - (backdrop.height - offset), 240);
         }
      } else {
         // Without a jump the backdrop sits at the top and pans horizontally with the camera
         // angle.
         drawScrollLayer(graphics, backdrop, 0, 240);
      }

      Sprite.debugTag = "6";
      // Ten segments are drawn normally and seventeen while the player is before the jump's end,
      // keeping the far side of the ramp in view; the farthest segment only seeds the prev values.
      int farSegment = startSegment + 10 - 2;
      int cos = FixedMath.cos(cameraAngle);
      int sin = FixedMath.sin(cameraAngle);
      if (player.segment < checkEnd) {
         farSegment = startSegment + 17 - 2;
      }
      int prevLeft = 0;
      int prevRight = 0;
      int prevBottom = 0;
      int prevDepth = 0;
      int prevGround = 0;
      // segments are drawn from far to near
      for (int seg = farSegment; seg >= startSegment; seg--) {
         // Segment numbers past the end of the track wrap back to the start by subtracting length
         // - 1.
         int index = seg;
         if (seg >= segmentPoints.length - 1) {
            index -= segmentPoints.length - 1;
         }
         // Camera transform in 10-bit fixed point: the offset from the camera is rotated by
         // cameraAngle into viewX across and depth along the view. Depth is clamped to 1.0 so
         // points level with or behind the camera neither divide by zero nor flip.
         int dx = segmentPoints[index][0] - cameraX;
         int dz = cameraY - segmentPoints[index][1];
         int dy = cameraHeight - (segmentHeights[index] << 10);
         int groundDy = cameraHeight - 10240;
         int viewX = dx * cos - dz * sin >> 10;
         int depth = dx * sin + dz * cos >> 10;
         if (depth < 1024) {
            depth = 1024;
         }
         // Perspective projection with a factor of 128 around screen column 120 and base row 204,
         // plus shake. Example: half width 40 units straight ahead at depth 32 units gives left =
         // -40960 * 128 / 32768 + 120 = -40. bottom is the road edge row, ground the row of a flat
         // plane at height 10.
         int leftX = viewX - (segmentWidths[index] << 10 >> 1);
         int rightX = viewX + (segmentWidths[index] << 10 >> 1);
         int left = (leftX << 7) / depth + 120 + shakeX;
         int right = (rightX << 7) / depth + 120 + shakeX;
         int bottom = (dy << 7) / depth + 204 + shakeY;
         // Bit 14 is set when side 0 of this segment carries an object of kind 14; it suppresses
         // the ground band below.
         int kindMask = segmentKindMask[index][0];
         int ground = (groundDy << 7) / depth + 204 + shakeY;
         // Fills the ground between the farther segment's ground row and this one; shade is 640
         // minus depth in whole units, raised by 150 and capped at 640 before blendFog.
         if (seg != farSegment && left < 240 && right >= 0 && (segmentFlags[index] & 4) == 0) {
            if ((kindMask & 0x4000) == 0) {
               int shade = Math.min(640 - (depth >> 10), 640);
               graphics.setColor(blendFog(GameData.groundColors[lapCount], shade + 150 > 640 ? 640 : shade + 150, 640));
               graphics.fillRect(0, prevGround, 240, ground - prevGround);
            }
         }
         if (seg != farSegment) {
            if (prevBottom < ScreenMetrics.screenHeight && bottom > 0) {
               // An index with no decoded texture, out of range or left null by a failed load,
               // falls back to texture 0.
               int tex = segmentFlags[index] & 0xf;
               if (tex >= spriteData.length || spriteData[tex] == null) {
                  tex = 0;
               }
               int texWidth = spriteWidths[tex];
               int texHeight = spriteHeights[tex];
               byte[] texels = spriteData[tex];
               int[] colors = spritePalettes[tex];
               // A segment 100 units away gets fog level 540; OR-ing 0xff000000 makes each palette
               // entry opaque even where blendFog returns no alpha bits.
               int shade = Math.min(640 - (depth >> 10), 640);
               for (int c = 0; c < colors.length; c++) {
                  palette[c] = blendFog(colors[c], shade, 640) | 0xff000000;
               }

               // textured road strip between the previous and this segment
               int minX = Math.min(prevLeft, left);
               // The strip covers the union of the far and near edges, with rows running from the
               // farther bottom row to this one. Because clipHeight > 0 implies bottom >
               // prevBottom, the divisions by rows below never see zero; strips over the area
               // limit are skipped.
               int maxX = Math.max(prevRight, right);
               int rows = bottom - prevBottom;
               int clipLeft = Math.max(0, minX);
               int clipRight = Math.min(240, maxX);
               int clipWidth = clipRight - clipLeft;
               int clipTop = Math.max(0, prevBottom);
               int clipBottom = Math.min(ScreenMetrics.screenHeight, bottom);
               int clipHeight = clipBottom - clipTop;
               if (minX < 240 && maxX > 0 && prevBottom < ScreenMetrics.screenHeight && bottom > 0 && clipWidth > 0 && clipHeight > 0 && clipWidth * clipHeight < 64320) {
                  // Both edges and the texture row advance per screen row in 10-bit fixed point;
                  // when the strip starts above the screen, all three are moved past the hidden
                  // rows so buffer row 0 matches screen row 0.
                  int leftStep = (left - prevLeft << 10) / rows;
                  int rightStep = (right - prevRight << 10) / rows;
                  int leftEdge = prevLeft << 10;
                  int rightEdge = prevRight << 10;
                  int texStep = (texHeight << 10) / rows;
                  int texRow = 0;
                  int rowOffset = 0;
                  if (prevBottom < 0) {
                     leftEdge += leftStep * -prevBottom;
                     rightEdge += rightStep * -prevBottom;
                     texRow = 0 + texStep * -prevBottom;
                  }
                  for (int row = 0; row < clipHeight; row++) {
                     int x0 = leftEdge >> 10;
                     int x1 = rightEdge >> 10;
                     if (x0 < 240 && x1 > 0) {
                        int start = x0 > 0 ? x0 : 0;
                        int end = x1 < 240 ? x1 : 240;
                        int startPos = start - clipLeft + rowOffset;
                        int endPos = end - clipLeft + rowOffset;
                        // texU is a 16.16 index into the flattened texture: the texture row times
                        // its width, plus a column that crosses the full width between x0 and x1;
                        // columns left of the screen are skipped first.
                        int texU = (texRow >> 10) * texWidth << 16;
                        int uStep = (texWidth << 16) / (x1 - x0);
                        if (x0 < 0) {
                           texU += -x0 * uStep;
                        }
                        // Buffer pixels of the clip box outside this row's road span are set to 0
                        // rather than left with data from earlier draws.
                        for (int p = rowOffset; p < startPos; p++) {
                           pixelBuf[p] = 0;
                        }
                        int rowEnd = rowOffset + clipWidth;
                        for (int p = endPos; p < rowEnd; p++) {
                           pixelBuf[p] = 0;
                        }
                        for (int p = startPos; p < endPos; p++) {
                           pixelBuf[p] = palette[texels[texU >> 16] & 0xff];
                           texU += uStep;
                        }
                     } else {
                        int rowEnd = rowOffset + clipWidth;
                        for (int p = rowOffset; p < rowEnd; p++) {
                           pixelBuf[p] = 0;
                        }
                     }
                     rowOffset += clipWidth;
                     leftEdge += leftStep;
                     rightEdge += rightStep;
                     texRow += texStep;
                  }
                  // One blit per strip from the row-packed buffer, whose stride is clipWidth.
                  FixedMath.drawRgbBlock(graphics, pixelBuf, clipLeft, clipTop, clipWidth, clipHeight);
               }
               Sprite.debugTag = "7";
               Sprite.debugTag = "77";
               // A wall is drawn on a side only when the road edge moves outward from the far
               // segment to this one, exposing its face; each side is guarded separately so one
               // failure does not stop the other or the frame.
               for (int side = 0; side < 2; side++) {
                  try {
                     if (side == 0 && left < prevLeft || side == 1 && right > prevRight) {
                        drawSpriteAt(graphics, side, 4, 15, left, prevLeft, right, prevRight, bottom + 2, prevBottom + 2, depth, prevDepth);
                     }
                  } catch (Exception e) {
                  }
               }
               Sprite.debugTag = "8";
               // Segment index 3 carries the start gate.
               if (index == 3) {
                  // start gate image stretched over the road
                  gateHeight = 92160;
                  // The gate is 92160 (90 units) tall and reaches 25600 (25 units) past each road
                  // edge, projected like the road. It is drawn only when its clipped part exceeds
                  // 10 pixels each way, begins below row 0 and fits pixelBuf, by nearest-neighbour
                  // sampling with 16.16 steps; a source index outside the image writes -65536.
                  gateScreenHeight = (gateHeight << 7) / depth;
                  gateTop = bottom - gateScreenHeight;
                  gateLeft = leftX - 25600;
                  gateRight = rightX + 25600;
                  gateScreenLeft = (gateLeft << 7) / depth + 120 + shakeX;
                  gateScreenRight = (gateRight << 7) / depth + 120 + shakeX;
                  if (gateImage != null) {
                     gateClipLeft = Math.max(0, gateScreenLeft);
                     gateClipRight = Math.min(240, gateScreenRight);
                     gateClipWidth = gateClipRight - gateClipLeft;
                     gateClipTop = Math.max(0, gateTop);
                     gateClipBottom = Math.min(ScreenMetrics.screenHeight, bottom);
                     gateClipHeight = gateClipBottom - gateClipTop;
                     if (gateClipHeight > 10 && gateClipWidth > 10 && gateClipTop > 0) {
                        int stepX = (gateImageWidth << 16) / (gateScreenRight - gateScreenLeft + 1);
                        int stepY = (gateImageHeight << 16) / (bottom - gateTop + 1);
                        int skipX = gateClipLeft - gateScreenLeft;
                        int skipY = gateClipTop - gateTop;
                        if (gateClipWidth * gateClipHeight < pixelBuf.length) {
                           for (int col = 0; col < gateClipWidth; col++) {
                              for (int row = 0; row < gateClipHeight; row++) {
                                 int src = ((row + skipY) * stepY >> 16) * gateImageWidth + ((col + skipX) * stepX >> 16);
                                 try {
                                    pixelBuf[row * gateClipWidth + col] = gateImage[src];
                                 } catch (Exception e) {
                                    pixelBuf[row * gateClipWidth + col] = -65536;
                                 }
                              }
                           }
                           FixedMath.drawRgbBlock(graphics, pixelBuf, gateClipLeft, gateClipTop, gateClipWidth, gateClipHeight);
                        }
                     }
                  }
               } else if (segmentObjects != null && index >= 0 && index < segmentObjects.length) {
                  // Kind 1, and kind 12 in state 0, draw frame 0 with both args as offsets; kind
                  // 16 outside state 2 draws the frame its state's frame map lists at args[1],
                  // offset by args[0]. Other kinds are not drawn here, and each object is guarded
                  // on its own.
                  int count = segmentObjects[index].length;
                  for (int n = 0; n < count; n++) {
                     try {
                        TrackObject object = segmentObjects[index][n];
                        int x = object.side == 0 ? left : right;
                        if (object.kind != 1 && (object.kind != 12 || object.state != 0)) {
                           if (object.kind == 16 && object.state != 2) {
                              drawSideSprite(graphics, object.side, object.sprite, object.sprite.getFrameMap(object.state)[object.args[1]], x, bottom, depth, object.args[0], (byte) 0);
                           }
                        } else {
                           drawSideSprite(graphics, object.side, object.sprite, 0, x, bottom, depth, object.args[0], object.args[1]);
                        }
                     } catch (Exception e) {
                     }
                  }
               }
            }
            Sprite.debugTag = "88";
            // When the farther segment lies below the screen the road block above is skipped, so
            // the walls are drawn here with rows not moved down by 2.
            if (prevBottom > ScreenMetrics.screenHeight) {
               for (int side = 0; side < 2; side++) {
                  try {
                     if (side == 0 && left < prevLeft || side == 1 && right > prevRight) {
                        drawSpriteAt(graphics, side, 4, 15, left, prevLeft, right, prevRight, bottom, prevBottom, depth, prevDepth);
                     }
                  } catch (Exception e) {
                  }
               }
            }
            // update puts a car on segment s into slot s - startSegment - 1, so it is painted in
            // the pass for segment s - 1, after that strip and its objects.
            int slot = seg - startSegment;
            if (slot < segmentCarCounts.length) {
               for (int n = 0; n < segmentCarCounts[slot]; n++) {
                  try {
                     Engine car = segmentEngines[slot][n];
                     if (car == player) {
                        // baseX and baseY are the top-left of the car frame, which is anchored at
                        // its bottom centre; wheelOffsets entries 9 to 16 place four smoke puffs
                        // and 17 to 20 the boost flames.
                        int baseX = car.screenX - (car.sprite.getFrameWidth() >> 1);
                        int baseY = car.screenY - car.sprite.getFrameHeight();
                        if (player.skidding) {
                           byte[] offsets = player.wheelOffsets;
                           smokeSprite.draw(graphics, baseX + offsets[9], baseY + offsets[10]);
                           smokeSprite.draw(graphics, baseX + offsets[11], baseY + offsets[12]);
                           smokeSprite.draw(graphics, baseX + offsets[13], baseY + offsets[14]);
                           smokeSprite.draw(graphics, baseX + offsets[15], baseY + offsets[16]);
                        }
                        playerShadow.offsetX = car.screenX - (playerShadow.getFrameWidth() >> 1);
                        // While hitHazard is set, stunTimer drops on every call and the car shows
                        // on two of every four values, with hitHazard cleared once the timer goes
                        // negative. In mode 3 the car shows on even powerUpTimer values except 4,
                        // and steadily at 0 or below.
                        if ((!player.hitHazard || player.hitHazard && player.stunTimer-- % 4 < 2) && (player.mode != 3
                              || player.mode == 3 && (player.powerUpTimer > 5 && player.powerUpTimer % 2 == 0
                              || player.powerUpTimer < 4 && player.powerUpTimer > 0 && player.powerUpTimer % 2 == 0 || player.powerUpTimer <= 0))) {
                           if (player.stunTimer < 0) {
                              player.hitHazard = false;
                           }
                           if (!player.airborne) {
                              playerShadow.offsetY = car.screenY + GameData.driverUnlocks[driverIndex];
                              playerShadow.paint(graphics, shakeX, shakeY);
                           } else {
                              // In the air the shadow is pushed down by the projected height above
                              // the ground, (height - groundHeight) * 128 / depth pixels.
                              int lift = (player.height - player.groundHeight << 7) / player.depth;
                              playerShadow.offsetY = car.screenY + GameData.driverUnlocks[driverIndex] + lift;
                              playerShadow.paint(graphics, shakeX, shakeY);
                           }
                           car.paint(graphics, shakeX, shakeY);
                           // Flagged particles are drawn once as lines and their flag cleared, so
                           // each must be flagged again to reappear.
                           if (player.boosting) {
                              for (int p = 0; p < 20; p++) {
                                 if (player.particles[p][0] == 1) {
                                    graphics.setColor(16777215);
                                    graphics.drawLine(player.particles[p][1], player.particles[p][2], player.particles[p][3], player.particles[p][4]);
                                    player.particles[p][0] = 0;
                                 }
                              }
                           }
                        }
                        if (player.boosting) {
                           // The main flame plays until finished, then the end flame takes over;
                           // driver 5 gets a second flame at offsets 19 and 20. Both animations
                           // advance only in state 101, where update also advances free sprites.
                           if (!boostFlame.finished) {
                              boostFlame.offsetX = baseX + player.wheelOffsets[17] - (boostFlame.getFrameWidth() >> 1);
                              boostFlame.offsetY = baseY + player.wheelOffsets[18] - 2;
                              boostFlame.paint(graphics, shakeX, shakeY);
                              if (driverIndex == 5) {
                                 boostFlame.offsetX = baseX + player.wheelOffsets[19] - (boostFlame.getFrameWidth() >> 1);
                                 boostFlame.offsetY = baseY + player.wheelOffsets[20] - 2;
                                 boostFlame.paint(graphics, shakeX, shakeY);
                              }
                              if (Sprite.state == 101) {
                                 boostFlame.update();
                              }
                           } else {
                              boostFlameEnd.offsetX = baseX + player.wheelOffsets[17] - (boostFlameEnd.getFrameWidth() >> 1);
                              boostFlameEnd.offsetY = baseY + player.wheelOffsets[18] - 2;
                              boostFlameEnd.paint(graphics, shakeX, shakeY);
                              if (driverIndex == 5) {
                                 boostFlameEnd.offsetX = baseX + player.wheelOffsets[19] - (boostFlameEnd.getFrameWidth() >> 1);
                                 boostFlameEnd.offsetY = baseY + player.wheelOffsets[20] - 2;
                                 boostFlameEnd.paint(graphics, shakeX, shakeY);
                              }
                              if (Sprite.state == 101) {
                                 boostFlameEnd.update();
                              }
                           }
                        }
                        // In mode 3, at powerUpTimer 5 power, speed and friction are multiplied by
                        // 6 and inertia by 12 with raceOver set, and at 4 the same factors are
                        // divided back out, so the burst spans one painted frame.
                        if (player.mode == 3 && player.powerUpTimer > 0) {
                           player.powerUpTimer--;
                           if (player.powerUpTimer == 5) {
                              raceOver = true;
                              player.power = player.power * 6;
                              player.speed = player.power;
                              player.friction = player.friction * 6;
                              player.inertia = player.inertia * 12;
                           } else if (player.powerUpTimer == 4) {
                              raceOver = false;
                              player.power = player.power / 6;
                              player.speed = player.power;
                              player.friction = player.friction / 6;
                              player.inertia = player.inertia / 12;
                           }
                        }
                     } else {
                        // Other cars are scaled against the player's depth, which update fixes at
                        // 32768: a car at depth 65536 gets scale 512, half size.
                        int scale = (player.depth << 10) / car.depth;
                        car.draw(graphics, shakeX, shakeY, scale);
                     }
                  } catch (Exception e) {
                  }
               }
            }
         }
         Sprite.debugTag = "9";
         // This segment's projection becomes the far edge of the next, nearer one.
         prevLeft = left;
         prevRight = right;
         prevBottom = bottom;
         prevDepth = depth;
         prevGround = ground;
      }

      try {
         // Free sprites are painted from the last added to the first, each guarded so one failure
         // does not skip the rest.
         for (int n = spriteCount - 1; n >= 0; n--) {
            Sprite.debugTag = "9-" + n;
            try {
               sprites[n].paint(graphics, 0, 0);
            } catch (Exception e) {
            }
         }
      } catch (Exception e) {
      }

      Sprite.debugTag = "10";
      // Stars for scenery 1 are seeded on the first frame without drawing. Afterwards each falls
      // by speedKmh / 16 + 2 rows and drifts sideways by its speed per frame, wrapping at the
      // screen edges; a star with nonzero size is a single point, one with size 0 a small
      // rectangle.
      if (sceneryIndex == 1) {
         if (!starsReady) {
            for (int n = 0; n < 100; n++) {
               starX[n] = FixedMath.randomNonNegative(100) * 240 / 100;
               starY[n] = FixedMath.randomNonNegative(100) * ScreenMetrics.screenHeight / 100;
               starSpeed[n] = FixedMath.randomNonNegative(2);
               starSize[n] = (byte) FixedMath.randomNonNegative(2);
            }
            starsReady = true;
            starStep = 20;
            starCount = 20;
         } else {
            graphics.setColor(255, 255, 255);
            for (int n = 0; n < starCount; n++) {
               starX[n] += starSpeed[n];
               starY[n] += (speedKmh >> 4) + 2;
               starY[n] = (starY[n] + ScreenMetrics.screenHeight) % ScreenMetrics.screenHeight;
               starX[n] = (starX[n] + 240) % 240;
               if (starSize[n] != 0) {
                  graphics.drawLine(starX[n], starY[n], starX[n], starY[n]);
               } else {
                  graphics.drawRect(starX[n], starY[n], 1, 1);
               }
            }
         }
         // Every 100 frames the visible count moves by starStep and reverses at 0 or 100: from 20
         // it climbs to 100 in four steps, then the next step clamps at 100 and turns it downward.
         if (frameCounter % 100 == 0) {
            starCount += starStep;
            if (starCount < 0) {
               starCount = 0;
               starStep = -starStep;
            } else if (starCount > 100) {
               starCount = 100;
               starStep = -starStep;
            }
         }
      }

      Sprite.debugTag = "11";
      try {
         speedGauge.draw(graphics, 2, 5);
         // Score tiers: below 1000 is 0, below 3000 is 1, below 6000 is 2, otherwise 3; finishRace
         // stores the tier as the track grade in mode 1.
         if (score < 1000) {
            scoreTier = 0;
         } else if (score < 3000) {
            scoreTier = 1;
         } else if (score < 6000) {
            scoreTier = 2;
         } else if (score >= 6000) {
            scoreTier = 3;
         }
         int medalY = 5 + speedGauge.height + 6;
         medalFrames[scoreTier].draw(graphics, 2 + (speedGauge.width >> 1) - (medalFrames[scoreTier].width >> 1), medalY, 20);
         // The " / total" text is right-aligned at 238 and the rank label is drawn just left of it
         // after measuring that text.
         lapText = " / " + racers.length;
         char[] chars = lapText.toCharArray();
         labelFont.drawText(graphics, rankLabels[player.rank], 238 - scoreFont.measureChars(chars, 0, chars.length), 18, 0, 0, 240, ScreenMetrics.screenHeight, 24);
         scoreFont.drawText(graphics, lapText, 238, 18, 0, 0, 240, ScreenMetrics.screenHeight, 24);
         // Bar frame 1 shows while the player is strictly inside the jump section.
         int inZone = player.segment > checkStart && player.segment < checkEnd ? 1 : 0;
         barFrames[inZone].draw(graphics, 120, medalY + medalFrames[scoreTier].height, 33, 0);

         // Finished laps read lapTimes, the current lap lapTime, and later laps show zero, each
         // tick counting 90 ms. Example: 1234 ticks is 111060 ms, shown as "01:51:06" with
         // hundredths last. Lap 1's text goes to lastSplit and the last lap's to bestSplit.
         for (int lap = 1; lap <= lapTotal; lap++) {
            long lapMillis;
            if (player.lap > lap) {
               lapMillis = player.lapTimes[lap - 1] * 90L;
            } else if (player.lap == lap) {
               lapMillis = player.lapTime * 90L;
            } else {
               lapMillis = 0L;
            }
            long minutes = lapMillis / 60000L;
            long seconds = (lapMillis - minutes * 60000L) / 1000L;
            long hundredths = (lapMillis - minutes * 60000L - seconds * 1000L) / 10L;
            String text = minutes < 10L ? "0" + minutes : Long.toString(minutes);
            text = text + ":";
            text = seconds < 10L ? text + "0" + seconds : text + Long.toString(seconds);
            text = text + ":";
            text = hundredths < 10L ? text + "0" + hundredths : text + Long.toString(hundredths);
            timeFont.drawText(graphics, Sprite.getString(570360188) + lap, 238, 30 + ((Sprite.lineHeight + 2) * lap << 1), 0, 0, 240, ScreenMetrics.screenHeight, 10);
            timeFont.drawText(graphics, text, 238, 30 + (Sprite.lineHeight + 2) * ((lap << 1) + 1), 0, 0, 240, ScreenMetrics.screenHeight, 10);
            if (lap == 1) {
               lastSplit = text;
            } else {
               bestSplit = text;
            }
         }

         // Readout is speed / 1024 * 200 / 15, so 15 units show 200. The lower bar fills linearly
         // up to 200, and a clip reveals boostBar from 200 to 300: at 250 half shows, below 200
         // none.
         int kmh = (player.speed >> 10) * 200 / 15;
         scoreFont.drawText(graphics, Integer.toString(kmh), 238 - speedLabel.width - 30, 254, 0, 0, 240, ScreenMetrics.screenHeight, 40);
         speedLabel.draw(graphics, 238 - speedLabel.width - 30, 254, 36, 0);
         int barWidth = 120 - speedLabel.width - 8;
         int fill = kmh >= 200 ? barWidth - 1 : kmh * (barWidth - 1) / 200;
         graphics.setColor(16777215);
         graphics.fillRect(121, 257, barWidth, 3);
         graphics.setColor(10356480);
         graphics.drawRect(120, 256, barWidth, 4);
         graphics.setColor(2547181);
         graphics.fillRect(121, 257, fill, 3);
         gearIcon.draw(graphics, 120 + barWidth + 2, 260 - gearIcon.height + 1);
         Sprite.saveClip(graphics);
         int boostWidth = Math.max(0, kmh >= 300 ? boostBar.width : (kmh - 200) * boostBar.width / 100);
         graphics.setClip(120 + barWidth + 2, 260 - gearIcon.height + 1, boostWidth, boostBar.height);
         boostBar.draw(graphics, 120 + barWidth + 2, 260 - gearIcon.height + 1);
         Sprite.restoreClip(graphics);

         // The fill image is revealed from the bottom in proportion to boostCharge out of 1600;
         // with a fill 60 pixels tall, a charge of 800 shows the lower 30 rows. boostLevel 1 or 2
         // overlays a HUD frame clipped from a different starting row.
         int gaugeY = ScreenMetrics.screenHeight - gaugeBack.height - 10;
         gaugeBack.draw(graphics, 2, gaugeY);
         int fillWidth = gaugeFill.width;
         int fillHeight = gaugeFill.height;
         int level = (boostCharge * fillHeight << 8) / 1600 >> 8;
         Sprite.saveClip(graphics);
         graphics.setClip(2, gaugeY + fillHeight - level, fillWidth, level);
         gaugeFill.draw(graphics, 2, gaugeY);
         Sprite.restoreClip(graphics);
         Sprite.saveClip(graphics);
         if (boostLevel == 1) {
            graphics.setClip(2, gaugeY + 62, fillWidth, gaugeY + 78);
            hudFrames[frameCounter % 2].draw(graphics, 2, gaugeY);
         } else if (boostLevel == 2) {
            graphics.setClip(2, gaugeY + 47, fillWidth, gaugeY + 78);
            hudFrames[frameCounter % 2].draw(graphics, 2, gaugeY);
         }

         // bonus icons slide in, then blink
         graphics.setClip(0, 0, 240, ScreenMetrics.screenHeight);
         // Each bonus icon starts blinking only after its slide value has come down from 240 to 4
         // in steps of 30, eight frames; the icons stay at fixed columns while the digit images
         // move in at their slide position.
         if (driftStartTime != 0L) {
            int frame = 0;
            if (driftIconSlide > 4) {
               driftIconSlide -= 30;
               if (driftIconSlide < 4) {
                  driftIconSlide = 4;
               }
            } else {
               frame = frameCounter % 2;
            }
            driftIcons[frame].draw(graphics, 4, 90);
         }
         if (driftBonusTime != 0L) {
            if (driftDigitSlide > 4) {
               driftDigitSlide -= 30;
               if (driftDigitSlide < 4) {
                  driftDigitSlide = 4;
               }
            }
            driftIcons[0].draw(graphics, 4, 90);
            bonusDigits[bonusIndex].draw(graphics, driftDigitSlide, 102);
         }
         if (airStartTime != 0L) {
            int frame = 0;
            if (airIconSlide > 4) {
               airIconSlide -= 30;
               if (airIconSlide < 4) {
                  airIconSlide = 4;
               }
            } else {
               frame = frameCounter % 2;
            }
            airIcons[frame].draw(graphics, 4, 60);
         }
         if (airBonusTime != 0L) {
            if (airDigitSlide > 4) {
               airDigitSlide -= 30;
               if (airDigitSlide < 4) {
                  airDigitSlide = 4;
               }
            }
            airIcons[0].draw(graphics, 4, 60);
            bonusDigits[bonusIndex].draw(graphics, airDigitSlide, 70);
         }
         if (speedBonusTime != 0L) {
            int frame = 0;
            if (speedIconSlide > 4) {
               speedIconSlide -= 30;
               if (speedIconSlide < 4) {
                  speedIconSlide = 4;
               }
            } else {
               frame = frameCounter % 2;
            }
            speedBonusIcons[frame].draw(graphics, 236, 135, 24);
         }
         if (overtakeTime != 0L) {
            int frame = 0;
            if (overtakeIconSlide > 4) {
               overtakeIconSlide -= 30;
               if (overtakeIconSlide < 4) {
                  overtakeIconSlide = 4;
               }
            } else {
               frame = frameCounter % 2;
            }
            overtakeIcons[frame].draw(graphics, 236, 115, 24);
         }

         // Mode 4 countdown: 10000 ms minus 90 ms per tick, shown as seconds and hundredths once
         // lapMark differs from lapBase; with lapTicks 50 the text is "5 50".
         if (Sprite.menuChoice == 4 && raceState != 2 && lapMark != lapBase) {
            long remaining = 10000L - lapTicks * 90L;
            int secs = 0;
            int hundredths = 0;
            if (remaining > 0L) {
               secs = (int) (remaining / 1000L);
               hundredths = (int) (remaining % 1000L / 10L);
            }
            String pad = hundredths < 10 ? "0" : "";
            labelFont.drawText(graphics, secs + " " + pad + hundredths, 120, 134, 0, 0, 240, ScreenMetrics.screenHeight, 3);
         }

         // The banner is centred on (120, 134) by subtracting half its frame size.
         if (bannerVisible) {
            startBanner.offsetX = 120;
            startBanner.offsetY = 134;
            startBanner.offsetX -= startBanner.getFrameWidth() >> 1;
            startBanner.offsetY -= startBanner.getFrameHeight() >> 1;
            startBanner.paint(graphics, 0, 0);
            if (Sprite.state == 101) {
               startBanner.update();
            }
         }

         // After the finish a striped bar grows from the centre over countdownFrames frames, width
         // 240 * ticks / 5; afterwards modes 0 and 1 show the finish banner between stripes and
         // the other modes the win or lose banner chosen by finishRace's argument.
         if (raceState == 2) {
            if (++countdownTicks > countdownFrames) {
               if (Sprite.menuChoice != 0 && Sprite.menuChoice != 1) {
                  if (lost) {
                     loseBanner.draw(graphics, 120, 134, 3);
                     return;
                  }
                  winBanner.draw(graphics, 120, 134, 3);
                  return;
               }
               graphics.setColor(16711680);
               graphics.fillRect(0, 134, (240 - finishBanner.width) / 2, 4);
               graphics.fillRect((240 + finishBanner.width) / 2, 134, (240 + finishBanner.width) / 2, 4);
               graphics.setColor(16777215);
               graphics.fillRect(0, 135, (240 - finishBanner.width) / 2, 2);
               graphics.fillRect((240 + finishBanner.width) / 2, 135, (240 + finishBanner.width) / 2, 2);
               finishBanner.draw(graphics, 120, 134, 3);
               return;
            }
            int width = 240 * countdownTicks / countdownFrames;
            graphics.setColor(16711680);
            graphics.fillRect((240 - width) / 2, 134, width, 4);
            graphics.setColor(16777215);
            graphics.fillRect((240 - width) / 2, 135, width, 2);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Advances one frame. The order matters: cars update first, then ranking and collisions, then
    * the camera is placed from the player's new position, and only then are visible cars projected
    * into depth slots for paint. It also keeps the level music playing, runs screen shake,
    * reshapes the road over a jump and ends the race after the last lap.
    */
   public final void update() {
      // In state 101 the level's music is started again if nothing is playing or a different track
      // is.
      if (Sprite.state == 101 && Sprite.soundEnabled && (!Sprite.playerActive || Sprite.currentSoundId != GameData.musicIds[levelIndex])) {
         Sprite.playSound(GameData.musicIds[levelIndex], true);
      }
      frameCounter++;
      lapTicks++;
      // Collision flag value 2 starts five frames of shake, flipping x between +2 and -2 and y
      // between +1 and -1 each frame.
      if ((player.collisionFlags & 2) != 0) {
         resetTimer = 5;
      }
      if (resetTimer-- > 0) {
         if (shakeX <= 0) {
            shakeX = 2;
         } else if (shakeX > 0) {
            shakeX = -2;
         }
         if (shakeY <= 0) {
            shakeY = 1;
         } else if (shakeY > 0) {
            shakeY = -1;
         }
      } else {
         shakeX = 0;
         shakeY = 0;
      }
      // Once the view reaches the jump's end the markers are cleared, letting the scan further
      // down find the next jump.
      if (startSegment == checkEnd) {
         checkStart = -1;
         checkEnd = -1;
         checkMid = -1;
      }

      // raise the road heights over the jump section
      int end = startSegment + 10;
      // rampStart is the later of startSegment and checkStart; with no jump checkEnd is -1, no
      // index passes the range test and heights stay unchanged. From rampStart + 4 to checkEnd,
      // heights take rampHeight, which starts at 10 and grows by a growing rise: with rampStep 2
      // near the view they run 10, 12, 16, 22. Segments past checkEnd get their base height plus
      // the accumulated lift.
      int rampStart = startSegment - checkStart >= 0 ? startSegment : checkStart;
      short rampHeight = 10;
      short rise = 0;
      if (player.segment < checkEnd) {
         end = startSegment + 17 - 2;
      }
      for (int seg = startSegment; seg < end; seg++) {
         int index = seg;
         if (seg >= segmentPoints.length) {
            index -= segmentPoints.length;
         }
         if (index >= rampStart + 4 && index <= checkEnd) {
            segmentHeights[index] = rampHeight;
            if (index - startSegment < 8) {
               rise += rampStep;
            } else {
               rise += rampStep * (index - rampStart);
            }
            rampHeight += rise;
         }
         if (startSegment <= checkEnd && index > checkEnd) {
            segmentHeights[index] = (short) (baseHeights[seg] + rampHeight - 10);
            rampHeight += rise;
         }
      }

      // Reaching the jump splits its length, 64 per segment, into six phases of 20, 10, 20, 20, 10
      // and 20 percent. Each stepScale moves the backdrop by its full height over its phase: for a
      // 10-segment jump the span is 640, phase 0 ends at 128 and its scale is backdrop.height * 8,
      // so the offset reaches backdrop.height at the phase end. stepOffset holds cumulative phase
      // ends in 10-bit fixed point.
      if ((renderState & 1) != 1 && player.segment == checkStart) {
         int[] shares = {20, 10, 20, 20, 10, 20};
         int span = checkEnd - checkStart << 6;
         stepRef = checkStart;
         stepLapRef = checkStart;
         stepScale[0] = (backdrop.height * 100 << 10) / (span * shares[0]);
         stepScale[1] = stepScale[0];
         stepScale[2] = (backdrop.height * 100 << 10) / (span * shares[2]);
         stepScale[3] = (backdrop.height * 100 << 10) / (span * shares[3]);
         stepScale[4] = stepScale[3];
         stepScale[5] = (backdrop.height * 100 << 10) / (span * shares[5]);
         stepOffset[0] = span * shares[0] / 100 << 10;
         for (int n = 1; n < 6; n++) {
            stepOffset[n] = stepOffset[n - 1] + (span * shares[n] / 100 << 10);
         }
         renderState |= 1;
         stepActive[0] = true;
      }
      // Progress is measured from stepRef; at a phase's end it is switched off, the next one on,
      // and paint's offset restarts from the current segment. Finishing phase 5 clears the whole
      // sequence.
      if ((renderState & 1) == 1) {
         for (int n = 0; n < 6; n++) {
            int progress = player.segment - stepRef << 6;
            if (stepActive[n] && progress >= stepOffset[n] >> 10) {
               if (n == 5) {
                  resetJumpView();
                  break;
               }
               stepActive[n] = !stepActive[n];
               stepActive[n + 1] = true;
               stepLapRef = player.segment;
            }
         }
      }

      // Slot counts are cleared before cars are sorted into them again below.
      for (int n = 0; n < 10; n++) {
         segmentCarCounts[n] = 0;
      }
      // Sprites that are both finished and flipped are removed by shifting later entries down,
      // with the last of the 60 slots nulled instead of reading past the array; walking backward
      // keeps the unvisited indices valid.
      if (Sprite.state == 101) {
         for (int n = spriteCount - 1; n >= 0; n--) {
            AnimatedSprite sprite = sprites[n];
            sprite.update();
            if (sprite.finished && sprite.flipped) {
               sprites[n] = null;
               for (int m = n; m < spriteCount; m++) {
                  if (m == 59) {
                     sprites[m] = null;
                  } else {
                     sprites[m] = sprites[m + 1];
                  }
               }
               spriteCount--;
            }
         }
      }
      for (int n = 0; n < carCount; n++) {
         cars[n].updateState();
      }

      // engine pitch follows the gear ratio
      targetSpeed = player.speed * player.gearRatios[gearIndex];
      // Shifts up when speed times the gear ratio exceeds maxSpeed by more than 5 percent, and
      // down when the lower gear's product stays below maxSpeed; maxSpeed is the player's power
      // times the top gear ratio, set at load stage 7.
      if (targetSpeed > maxSpeed + maxSpeed / 20) {
         if (gearIndex < player.gearRatios.length - 1) {
            gearIndex++;
            targetSpeed = player.speed * player.gearRatios[gearIndex];
         }
      } else {
         int lower;
         if (gearIndex >= 1 && (lower = player.speed * player.gearRatios[gearIndex - 1]) < maxSpeed) {
            targetSpeed = lower;
            gearIndex--;
         }
      }
      // Before and just after the start, targetSpeed alternates between maxSpeed and 90 percent
      // plus randomNonNegative(5) percent of it; speedUp ends once the car moves with a target of
      // at least 80 percent of maxSpeed.
      if (startPending || speedUp) {
         if (player.speed > 0 && targetSpeed >= maxSpeed * 80 / 100) {
            speedUp = false;
         }
         if (targetSpeed == maxSpeed) {
            targetSpeed = maxSpeed * (FixedMath.randomNonNegative(5) + 90) / 100;
         } else {
            targetSpeed = maxSpeed;
         }
      }
      // currentSpeed closes half the gap each frame, at least 1: from 0 toward 100 it runs 50, 75,
      // 87, 93 and so on; once equal it still steps by -1, so it keeps moving by one around the
      // target.
      int delta = targetSpeed - currentSpeed >> 1;
      if (delta == 0) {
         if (targetSpeed > currentSpeed) {
            delta = 1;
         } else {
            delta = -1;
         }
      }
      currentSpeed += delta;

      // aheadIndex is the racer ranked just ahead of the player before this frame's ranking, kept
      // so a pass can be detected after ranks are recomputed.
      if (raceState == 0) {
         int aheadIndex = -1;
         for (int n = 0; n < racers.length; n++) {
            if (racers[n].rank == player.rank - 1) {
               aheadIndex = n;
               break;
            }
         }
         // Mode 4: while racers[1] is ahead, lapMark is restamped and more than 10 seconds of
         // ticks ends the race as lost; otherwise the tick count and both stamps reset.
         if (Sprite.menuChoice == 4) {
            if (aheadIndex == 1) {
               lapMark = System.currentTimeMillis();
               if (lapTicks * 90L > 10000L) {
                  finishRace(true);
               }
            } else {
               lapTicks = 0;
               lapBase = System.currentTimeMillis();
               lapMark = lapBase;
            }
         }
         // Rank is 1 plus the number of racers ahead: more laps, or the same lap and a later
         // segment, or the same segment with a smaller trackDist. Equal positions are not counted,
         // so tied racers share a rank.
         for (int n = 0; n < racers.length; n++) {
            CarSprite racer = racers[n];
            racer.rank = 1;
            for (int m = 0; m < racers.length; m++) {
               CarSprite other;
               if (n != m && ((other = racers[m]).lap > racer.lap
                     || other.lap == racer.lap && (other.segment > racer.segment
                     || other.segment == racer.segment && other.trackDist < racer.trackDist))) {
                  racer.rank++;
               }
            }
         }
         // The racer that was just ahead now ranks behind the player, which counts as an overtake,
         // adds boost and shows the overtake icon.
         if (aheadIndex != -1 && racers[aheadIndex].rank > player.rank) {
            overtakes++;
            addBoost();
            overtakeTime = System.currentTimeMillis();
         }
         if (player.rank == 1) {
            leadFrames++;
         }
      }

      // push apart racers that overlap
      for (int n = 0; n < racers.length; n++) {
         // Pairs on the same or adjacent segments, including across the start line, are tested.
         // Each car is reduced to a point offset by carWidth along its heading, and the distance
         // between the points is the coordinate difference divided by sin or cos of their angle,
         // whichever axis the angle lies nearer, so the divisor stays away from zero.
         Engine first = racers[n];
         if (first.active) {
            for (int m = n + 1; m < racers.length; m++) {
               Engine second = racers[m];
               if (second.active) {
                  int gap = Math.abs(first.segment - second.segment);
                  if (gap <= 1 || gap >= Engine.view.segmentTotal - 2) {
                     int x1 = first.posX + (first.carWidth * FixedMath.sin(first.heading) >> 10);
                     int z1 = first.posY - (first.carWidth * FixedMath.cos(first.heading) >> 10);
                     int x2 = second.posX + (second.carWidth * FixedMath.sin(second.heading) >> 10);
                     int z2 = second.posY - (second.carWidth * FixedMath.cos(second.heading) >> 10);
                     int angle;
                     int distance;
                     if ((angle = FixedMath.angleBetween(x1, z1, x2, z2)) >= 45 && angle < 135 || angle >= 225 && angle < 315) {
                        distance = (x2 - x1 << 10) / FixedMath.sin(angle);
                     } else {
                        distance = (z1 - z2 << 10) / FixedMath.cos(angle);
                     }
                     int overlap;
                     // A non-positive overlap, the distance minus both half-widths, counts as
                     // contact; both cars get the midpoint as contact point and the push is split
                     // so each moves in proportion to the other's weight: with weights 1 and 3 the
                     // first gets three quarters. When the first of the pair is the player, time
                     // loses 20, floored at 0.
                     if ((overlap = distance - ((first.carWidth >> 1) + (second.carWidth >> 1))) <= 0) {
                        int hitX = x1 + (distance / 2 * FixedMath.sin(angle) >> 10);
                        int hitZ = z1 - (distance / 2 * FixedMath.cos(angle) >> 10);
                        int pushX = overlap * FixedMath.sin(angle) >> 10;
                        int pushZ = -overlap * FixedMath.cos(angle) >> 10;
                        int firstX = pushX * second.weight / (first.weight + second.weight);
                        int firstZ = pushZ * second.weight / (first.weight + second.weight);
                        first.onBump(second, hitX, hitZ, firstX, firstZ);
                        second.onBump(first, hitX, hitZ, -(pushX - firstX), -(pushZ - firstZ));
                        if (first == Engine.view.player) {
                           RaceView view = Engine.view;
                           view.collisionCount++;
                           if (view.time - 20 >= 0) {
                              view.time -= 20;
                           } else {
                              view.time = 0;
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // The view starts one segment behind the player, wrapping to the end of the track below
      // zero.
      startSegment = player.segment - 1;
      if (startSegment < 0) {
         startSegment += segmentPoints.length - 1;
      }
      // The camera sits 32 units behind the player along its heading and 13 units (13312) above
      // it. cameraHeightOffset eases by 128 per frame: down to -8 units before the jump's middle
      // and back to 0 after it, down to -8 units while airborne, and elsewhere down to -2 units
      // while climbing, back up while descending and toward 0 when level.
      cameraAngle = (player.heading + 360) % 360;
      int camX = player.posX - 32 * FixedMath.sin(cameraAngle);
      int camHeight = player.height + 13312;
      int camZ = player.posY + 32 * FixedMath.cos(cameraAngle);
      if (!player.airborne) {
         if (startSegment > checkStart && startSegment < checkEnd) {
            if (startSegment < checkMid) {
               cameraHeightOffset -= 128;
               if (cameraHeightOffset < -8192) {
                  cameraHeightOffset = -8192;
               }
            } else {
               cameraHeightOffset += 128;
               if (cameraHeightOffset > 0) {
                  cameraHeightOffset = 0;
               }
            }
         } else if (prevCameraHeight < camHeight) {
            cameraHeightOffset -= 128;
            if (cameraHeightOffset < -2048) {
               cameraHeightOffset = -2048;
            }
         } else if (prevCameraHeight > camHeight) {
            cameraHeightOffset += 128;
            if (cameraHeightOffset > 0) {
               cameraHeightOffset = 0;
            }
         } else if (cameraHeightOffset > 0) {
            cameraHeightOffset -= 128;
         } else if (cameraHeightOffset < 0) {
            cameraHeightOffset += 128;
         }
      } else {
         cameraHeightOffset -= 128;
         if (cameraHeightOffset < -8192) {
            cameraHeightOffset = -8192;
         }
      }
      prevCameraHeight = camHeight;
      cameraX = camX;
      cameraY = camZ;
      cameraHeight = camHeight + cameraHeightOffset;

      // With no known jump, the ten segments from startSegment are scanned for a first object of
      // kind 9, whose first argument, 0 to 255, is the jump length; a later match in the window
      // overrides an earlier one.
      if (checkStart < 0) {
         int scanEnd = startSegment + 10;
         for (int seg = startSegment; seg < scanEnd; seg++) {
            int index = seg;
            if (seg >= segmentPoints.length) {
               index -= segmentPoints.length;
            }
            TrackObject object;
            if (segmentObjects != null && segmentObjects[index].length > 0 && (object = segmentObjects[index][0]).kind == 9) {
               int length = object.args[0] & 0xff;
               checkStart = index;
               checkEnd = index + length;
               checkMid = checkStart + length / 2;
            }
         }
      }

      // project visible cars and insert them into their slot, sorted far to near
      for (int n = 0; n < carCount; n++) {
         // Cars within ten segments ahead of startSegment, also across the wrap, are projected
         // with the same transform as paint. The player's depth is fixed at 32768, matching the
         // 32-unit camera distance, so its size stays constant; other depths are clamped to at
         // least 1024.
         Engine car = cars[n];
         if (car.segment + (Engine.view.segmentTotal - 1 - Engine.view.startSegment) < 10
               || car.segment < Engine.view.startSegment + 10 && car.segment >= Engine.view.startSegment) {
            int dx = car.posX - Engine.view.cameraX;
            int dz = Engine.view.cameraY - car.posY;
            int viewX = dx * FixedMath.cos(Engine.view.cameraAngle) - dz * FixedMath.sin(Engine.view.cameraAngle) >> 10;
            if (car == Engine.view.player) {
               car.depth = 32768;
            } else {
               car.depth = dx * FixedMath.sin(Engine.view.cameraAngle) + dz * FixedMath.cos(Engine.view.cameraAngle) >> 10;
               if (car.depth < 1024) {
                  car.depth = 1024;
               }
            }
            int dy = Engine.view.cameraHeight - car.height;
            car.screenX = (viewX << 7) / car.depth + 120;
            car.screenY = (dy << 7) / car.depth + 204;
            // The slot is the wrapped distance from startSegment minus one, clamped at 0. The car
            // goes after every entry whose depth is greater or equal, keeping the slot in
            // decreasing depth with ties in arrival order.
            int slot;
            if ((slot = car.segment - Engine.view.startSegment) < 0) {
               slot += Engine.view.segmentTotal - 1;
            }
            if (--slot < 0) {
               slot = 0;
            }
            RaceView view = Engine.view;
            byte count = view.segmentCarCounts[slot];
            int pos = 0;
            while (pos < count && car.depth <= view.segmentEngines[slot][pos].depth) {
               pos++;
            }
            if (pos < count) {
               System.arraycopy(view.segmentEngines[slot], pos, view.segmentEngines[slot], pos + 1, count - pos);
               view.segmentEngines[slot][pos] = car;
               view.segmentCarCounts[slot]++;
            } else {
               view.segmentEngines[slot][view.segmentCarCounts[slot]++] = car;
            }
            car.updateEffects();
         }
      }

      // The banner counts down only while visible; from reset's 45 the race starts at 5, forty
      // frames later, and the banner hides at 0.
      if (bannerVisible && --bannerTimer <= 0) {
         bannerVisible = false;
      }
      if (raceState == 1) {
         if (bannerTimer == 5) {
            startPending = false;
            cameraHeightOffset = 0;
            bannerTimer = 5;
            raceState = 0;
         }
      } else if (raceState == 2 && player.speed <= 0) {
         Sprite.setState(44);
         return;
      }
      // Same scale as paint's readout but without shifting first; it sets how fast stars fall.
      speedKmh = Math.abs(player.speed * 200 / 15360);
      if (raceState == 0) {
         // Completing lapTotal laps ends the race; in mode 4 finishing behind counts as lost.
         if (lapTotal > 0 && player.lap >= lapTotal + 1) {
            if (Sprite.menuChoice == 4 && player.rank > 1) {
               finishRace(true);
            } else {
               finishRace(false);
            }
         }
         // Drift time is kept in milliseconds and air time in tenths. A bonus display clears one
         // second after it began, and a drift or air display also as soon as a new drift or air
         // phase starts; clearing resets the slides to 240 so the next display slides in again.
         long now = System.currentTimeMillis();
         if (driftStartTime != 0L) {
            driftTime = now - driftStartTime;
         }
         if (airStartTime != 0L) {
            airTime = now - airStartTime;
            airTime /= 100L;
         }
         if (driftBonusTime != 0L && (now - driftBonusTime > 1000L || driftStartTime != 0L)) {
            driftIconSlide = 240;
            driftDigitSlide = 240;
            driftBonusTime = 0L;
         }
         if (airBonusTime != 0L && (now - airBonusTime > 1000L || airStartTime != 0L)) {
            airIconSlide = 240;
            airDigitSlide = 240;
            airBonusTime = 0L;
         }
         if (speedBonusTime != 0L && now - speedBonusTime > 1000L) {
            speedIconSlide = 240;
            speedBonusTime = 0L;
         }
         if (overtakeTime != 0L && now - overtakeTime > 1000L) {
            overtakeIconSlide = 240;
            overtakeTime = 0L;
         }
      }
   }

   /**
    * Tiles the layer across 240 pixels, shifted left by the camera angle so one full turn pans
    * across all tiles: a 100-pixel layer needs three tiles, 300 pixels per turn, and angle 90
    * starts the first tile at x -74 after rounding down.
    */
   private void drawScrollLayer(Graphics graphics, Sprite layer, int y, int width) {
      int tiles = 240 / layer.width;
      if (240 % layer.width != 0) {
         tiles++;
      }
      for (int x = -((tiles * layer.width << 10) / 360 * cameraAngle >> 10) % layer.width; x < 240; x += layer.width) {
         layer.draw(graphics, x, y);
      }
   }

   /**
    * Band 1 takes the level's ground colour and band 2 its sky colour; with above set the
    * rectangle ends at y, otherwise it starts at y.
    */
   private void fillBand(Graphics graphics, int band, int y, int height, boolean above) {
      if (band == 1) {
         graphics.setColor(GameData.groundColors[levelIndex]);
      } else if (band == 2) {
         graphics.setColor(GameData.skyColors[levelIndex]);
      }
      if (above) {
         graphics.fillRect(0, y - height, 240, height);
         return;
      }
      graphics.fillRect(0, y, 240, height);
   }

   /**
    * Pans like drawScrollLayer but draws only the top height rows of each tile, at most the
    * layer's own height.
    */
   private void drawTiledRow(Graphics graphics, Sprite layer, int y, int height, int width) {
      int tiles = 240 / layer.width;
      if (240 % layer.width != 0) {
         tiles++;
      }
      for (int x = -((tiles * layer.width << 10) / 360 * cameraAngle >> 10) % layer.width; x < 240; x += layer.width) {
         layer.loadImage(null, 3);
         layer.drawPart(graphics, 0, layer.width, height > layer.height ? layer.height : height, 1, x, y, 0);
      }
   }

   /**
    * Runs the single loading step chosen by loadStage, 0 to 8, then collects garbage and sleeps
    * 200 ms. Any throwable, checked or not, leaves through rethrow unchanged.
    */
   public final void load() {
      try {
         prevMode = Sprite.menuChoice;
         int mode = prevMode;
         // Stage 0 releases the previous race; stage 1 loads the backdrop and the sorting buffers
         // of ten slots with seven cars each.
         if (loadStage == 0) {
            release();
         } else if (loadStage == 1) {
            backdrop = new Sprite(Sprite.loadBytes(GameData.backdropIds[sceneryIndex]));
            segmentCarCounts = new byte[10];
            segmentEngines = new Engine[10][7];
         } else if (loadStage == 2) {
            racerSprites = new AnimatedSprite[10];
            // The gate image is copied once into an ARGB array so paint can sample it per pixel.
            Sprite gate = new Sprite(Sprite.loadBytes(570818973));
            int[] pixels = new int[gate.width * gate.height];
            gate.image.getRGB(pixels, 0, gate.width, 0, 0, gate.width, gate.height);
            gateImage = pixels;
            gateImageWidth = gate.width;
            gateImageHeight = gate.height;
            spriteData = new byte[5][];
            spritePalettes = new int[5][];
            palette = new int[256];
            spriteWidths = new int[5];
            spriteHeights = new int[5];
            texShiftX = new int[5];
            texShiftY = new int[5];
            for (int n = 0; n < 5; n++) {
               try {
                  // 8-bit BMP: header sizes, palette at 54, rows stored bottom-up and padded to 4 bytes
                  byte[] bmp = Sprite.loadBytes(GameData.textureIds[sceneryIndex * 5 + n]);
                  // Width and height come from the low 16 bits of the BMP header fields, the pixel
                  // data offset from bytes 10 to 13, and stored rows are padded to a multiple of 4
                  // bytes: width 30 gives stride 32. The 256-entry palette at byte 54 stores blue,
                  // green, red and a spare byte per entry.
                  int width = (bmp[19] & 0xff) << 8 | bmp[18] & 0xff;
                  int height = (bmp[23] & 0xff) << 8 | bmp[22] & 0xff;
                  bmpWidth = width;
                  bmpHeight = height;
                  bmpPixels = new byte[width * height];
                  bmpPalette = new int[256];
                  int dataEnd = ((bmp[13] & 0xff) << 32 | (bmp[12] & 0xff) << 16 | (bmp[11] & 0xff) << 8 | bmp[10] & 0xff)
                        + bmpPixels.length;
                  int stride = width;
                  if (width % 4 != 0) {
                     stride += 4 - width % 4;
                  }
                  int pos = 54;
                  for (int c = 0; c < 256; c++) {
                     bmpPalette[c] = 0xff000000 | (bmp[pos + 2] & 0xff) << 16 | (bmp[pos + 1] & 0xff) << 8 | bmp[pos] & 0xff;
                     pos += 4;
                  }
                  // remap pixels onto a compact palette of the colours actually used
                  int[] colors = new int[256];
                  int colorCount = 0;
                  // Reading starts at the last stored row, the top of the image, and steps back
                  // one stride per row, so bmpPixels ends up top row first.
                  int rowOffset = dataEnd - bmpPixels.length + stride * (height - 1);
                  int column = 0;
                  // Each colour is found by linear search and appended when new, so indices stay
                  // below 256 and the final palette holds only colours in use. A texture that
                  // fails here stays null and paint substitutes texture 0.
                  for (int p = 0; p < bmpPixels.length; p++) {
                     int color = bmpPalette[bmp[rowOffset + column] & 0xff];
                     int found = 0;
                     int c;
                     for (c = 0; c < colorCount; c++) {
                        if (color == colors[c]) {
                           found = c;
                           break;
                        }
                     }
                     if (c >= colorCount) {
                        colors[colorCount] = color;
                        found = colorCount;
                        colorCount++;
                     }
                     bmpPixels[p] = (byte) found;
                     if (++column >= width) {
                        column = 0;
                        rowOffset -= stride;
                     }
                  }
                  bmpPalette = new int[colorCount];
                  System.arraycopy(colors, 0, bmpPalette, 0, colorCount);
                  spriteData[n] = bmpPixels;
                  bmpPixels = null;
                  spritePalettes[n] = bmpPalette;
                  bmpPalette = null;
                  spriteWidths[n] = bmpWidth;
                  spriteHeights[n] = bmpHeight;
                  // Floor of log base 2 of each texture dimension.
                  texShiftX[n] = log2(spriteWidths[n]);
                  texShiftY[n] = log2(spriteHeights[n]);
               } catch (Exception e) {
               }
            }
         } else if (loadStage == 3) {
            unlockFlags = new boolean[8];
            for (int n = 0; n < unlockFlags.length; n++) {
               unlockFlags[n] = false;
            }
            // The player is created and added first, making it cars[0] and racers[0].
            player = createCar(driverIndex, true);
            addCar(player);
         } else if (loadStage == 4) {
            // Modes 0, 1 and 3 add five opponents, two in mode 3, all with one car index: a random
            // offset from the player's, replaced by (driverIndex + 1) % 5 when it comes out 0;
            // their types are 0, 1, then 2. Mode 4 adds one opponent of type 1 with a random index
            // other than the player's.
            if (mode == 0 || mode == 1 || mode == 3) {
               int opponents = mode == 3 ? 2 : 5;
               int carIndex;
               if ((carIndex = (driverIndex + FixedMath.randomNonNegative(5) + 1) % 5) == 0) {
                  carIndex = (driverIndex + 1) % 5;
               }
               for (int n = 0; n < opponents; n++) {
                  CarSprite racer = createCar(carIndex, false);
                  addCar(racer);
                  if (n == 0) {
                     racer.setType(0);
                  } else if (n == 1) {
                     racer.setType(1);
                  } else {
                     racer.setType(2);
                  }
               }
            }
            if (mode == 4) {
               int pick;
               CarSprite racer = createCar((pick = FixedMath.randomNonNegative(5)) == driverIndex ? (driverIndex + 1) % 5 : pick, false);
               addCar(racer);
               racer.setType(1);
            }
         } else if (loadStage == 5) {
            // Opponents take the player's carWidth so collision sizes match; modes 3 and 4 load
            // win and lose banners, the other modes the finish banner.
            for (int n = 0; n < racers.length; n++) {
               Engine racer;
               if ((racer = racers[n]) != player) {
                  racer.carWidth = player.carWidth;
               }
            }
            boostFlame = createSprite(570818975, 0);
            boostFlameEnd = createSprite(570818976, 0);
            boostFlameEnd.playSequence(0, 0);
            smokeSprite = new Sprite(Sprite.loadBytes(570818974));
            startBanner = createSprite(570818977, 1);
            startBanner.playSequence(0, 1);
            playerShadow = createSprite(570818978, 0);
            if (Sprite.menuChoice != 4 && Sprite.menuChoice != 3) {
               finishBanner = new Sprite(Sprite.loadBytes(587137509));
            } else {
               winBanner = new Sprite(Sprite.loadBytes(587137547));
               loseBanner = new Sprite(Sprite.loadBytes(587137482));
            }
         } else if (loadStage == 6) {
            // Per-level track data: a short segment count, then per segment two ints for the
            // point, unsigned bytes for width and height and a flags byte; objects follow and are
            // read by loadTrack.
            byte[] data = Sprite.loadBytes(587858176 + levelIndex);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            segmentTotal = stream.readShort();
            segmentPoints = new int[segmentTotal][2];
            segmentHeights = new short[segmentTotal];
            baseHeights = new short[segmentTotal];
            segmentWidths = new short[segmentTotal];
            segmentFlags = new byte[segmentTotal];
            for (int n = 0; n < segmentTotal; n++) {
               segmentPoints[n][0] = stream.readInt();
               segmentPoints[n][1] = stream.readInt();
               segmentWidths[n] = (short) stream.read();
               segmentHeights[n] = (short) stream.read();
               baseHeights[n] = segmentHeights[n];
               segmentFlags[n] = (byte) stream.read();
            }
            loadTrack(stream);
            stream.close();
         } else if (loadStage == 7) {
            // Stage 7 sets maxSpeed for the gear logic and loads fonts and HUD sprites; the medal
            // strip is cut into four equal frames, one per score tier.
            maxSpeed = player.power * player.gearRatios[player.gearRatios.length - 1];
            scoreFont = new BitmapFont(33554906, 50332136);
            labelFont = new BitmapFont(33554914, 50332162);
            timeFont = new BitmapFont(33554953, 50332118);
            barFrames = new Sprite[2];
            barFrames[0] = new Sprite(Sprite.loadBytes(570687975));
            barFrames[1] = new Sprite(Sprite.loadBytes(570687974));
            gaugeBack = new Sprite(Sprite.loadBytes(570687951));
            gaugeFill = new Sprite(Sprite.loadBytes(570688004));
            new Sprite(Sprite.loadBytes(570688007));
            hudFrames = new Sprite[2];
            hudFrames[0] = new Sprite(Sprite.loadBytes(570687995));
            hudFrames[1] = hudFrames[0];
            speedLabel = new Sprite(Sprite.loadBytes(570688005));
            gearIcon = new Sprite(Sprite.loadBytes(570687949));
            boostBar = new Sprite(Sprite.loadBytes(570687950));
            medalFrames = new Sprite[4];
            Sprite strip = new Sprite(Sprite.loadBytes(570688010));
            int frameWidth = strip.width / 4;
            int frameHeight = strip.height;
            medalFrames[0] = new Sprite(strip, 0, 0, frameWidth, frameHeight);
            medalFrames[1] = new Sprite(strip, frameWidth, 0, frameWidth, frameHeight);
            medalFrames[2] = new Sprite(strip, frameWidth << 1, 0, frameWidth, frameHeight);
            medalFrames[3] = new Sprite(strip, frameWidth * 3, 0, frameWidth, frameHeight);
            speedGauge = new Sprite(Sprite.loadBytes(587137488));
            airIcons = new Sprite[2];
            airIcons[0] = new Sprite(Sprite.loadBytes(587137537));
            airIcons[1] = airIcons[0];
            driftIcons = new Sprite[2];
            driftIcons[0] = new Sprite(Sprite.loadBytes(587137523));
            driftIcons[1] = driftIcons[0];
            bonusDigits = new Sprite[3];
            bonusDigits[0] = new Sprite(Sprite.loadBytes(587137556));
            bonusDigits[1] = new Sprite(Sprite.loadBytes(587137530));
            bonusDigits[2] = new Sprite(Sprite.loadBytes(587137484));
            speedBonusIcons = new Sprite[2];
            speedBonusIcons[0] = new Sprite(Sprite.loadBytes(587137517));
            speedBonusIcons[1] = speedBonusIcons[0];
            overtakeIcons = new Sprite[2];
            overtakeIcons[0] = new Sprite(Sprite.loadBytes(587137526));
            overtakeIcons[1] = overtakeIcons[0];
         } else if (loadStage == 8) {
            // Stage 8 keeps a copy of the racer list and starts the race through reset.
            racerSnapshot = new CarSprite[racers.length];
            System.arraycopy(racers, 0, racerSnapshot, 0, racers.length);
            reset();
         }
         try {
            System.gc();
            Thread.sleep(200L);
         } catch (Exception e) {
            e.printStackTrace();
         }
      } catch (Throwable thrown) {
         // rethrow throws by itself, so the outer throw is never reached and only ends the
         // statement.
         throw rethrow(thrown);
      }
   }

   /**
    * Returns the race to its starting state: clears shake, gear, sprites and bonuses, resets each
    * car, shows the start banner with raceState 1 and places the grid. It ends by calling update
    * once so the camera and car slots are ready before the first paint; it reads the start banner
    * and track loaded by earlier stages.
    */
   public final void reset() {
      resetTimer = 0;
      shakeX = 0;
      shakeY = 0;
      speedUp = true;
      targetSpeed = 0;
      gearIndex = 0;
      spriteCount = 0;
      sprites = new AnimatedSprite[60];
      for (int n = 0; n < carCount; n++) {
         cars[n].reset();
      }
      bannerTimer = 45;
      startPending = true;
      bannerVisible = true;
      raceOver = false;
      raceState = 1;
      startBanner.playSequence(0, 1);
      speedKmh = 0;
      overtakes = 0;
      lapBase = 0L;
      lapMark = 0L;
      cameraHeightOffset = 0;
      // Opponent n starts on segment segmentTotal - 2 - n in alternating lanes -15 and 15, and the
      // player behind them with rank opponents + 1: with five opponents the player starts at
      // segmentTotal - 7 in sixth place. Mode 4 puts the player one segment ahead of its single
      // opponent.
      if (prevMode == 0 || prevMode == 1 || prevMode == 3) {
         int opponents = prevMode == 3 ? 2 : 5;
         for (int n = 0; n < opponents; n++) {
            CarSprite racer = racers[n + 1];
            if ((n & 1) == 0) {
               racer.placeOnTrack(segmentTotal - 2 - n, -15);
            } else {
               racer.placeOnTrack(segmentTotal - 2 - n, 15);
            }
         }
         player.placeOnTrack(segmentTotal - 2 - opponents, 15);
         player.rank = opponents + 1;
      }
      if (prevMode == 4) {
         player.placeOnTrack(segmentTotal - 2, 15);
         racers[1].placeOnTrack(segmentTotal - 2 - 1, -15);
      }
      finishRank = 0;
      time = 1000;
      score = 0;
      driftStartTime = 0L;
      driftTime = 0L;
      airStartTime = 0L;
      airTime = 0L;
      damageCount = 0;
      collisionCount = 0;
      crashCount = 0;
      leadFrames = 0;
      boostCharge = 0;
      boostLevel = 0;
      speedBonusTime = 0L;
      overtakeTime = 0L;
      airBonusTime = 0L;
      driftBonusTime = 0L;
      driftIconSlide = 240;
      driftDigitSlide = 240;
      airIconSlide = 240;
      airDigitSlide = 240;
      speedIconSlide = 240;
      overtakeIconSlide = 240;
      resetJumpView();
      update();
   }

   /**
    * Drops references to track, cars, textures, fonts and HUD sprites, then requests garbage
    * collection. The early return on a null segmentPoints makes a second call do nothing; racers
    * becomes an empty array because addCar copies from it.
    */
   public final void release() {
      if (segmentPoints == null) {
         return;
      }
      segmentPoints = null;
      segmentHeights = null;
      segmentWidths = null;
      segmentFlags = null;
      player = null;
      racers = new CarSprite[0];
      racerSnapshot = null;
      for (int n = 0; n < carCount; n++) {
         cars[n] = null;
      }
      carCount = 0;
      sprites = null;
      spriteCount = 0;
      spriteData = null;
      spriteWidths = null;
      spriteHeights = null;
      texShiftX = null;
      texShiftY = null;
      backdrop = null;
      segmentCarCounts = null;
      segmentEngines = null;
      sprites = null;
      racerSprites = null;
      scoreFont = null;
      labelFont = null;
      timeFont = null;
      hudFrames = null;
      gearIcon = null;
      boostBar = null;
      bonusDigits = null;
      hudFrames = null;
      speedBonusIcons = null;
      overtakeIcons = null;
      speedGauge = null;
      gaugeBack = null;
      gaugeFill = null;
      speedLabel = null;
      medalFrames = null;
      if (airIcons != null) {
         for (int n = 0; n < airIcons.length; n++) {
            airIcons[n] = null;
         }
         airIcons = null;
      }
      if (driftIcons != null) {
         for (int n = 0; n < driftIcons.length; n++) {
            driftIcons[n] = null;
         }
         driftIcons = null;
      }
      boostFlame = null;
      boostFlameEnd = null;
      startBanner = null;
      finishBanner = null;
      smokeSprite = null;
      segmentObjects = null;
      slotSprites = null;
      slotKinds = null;
      slotData = null;
      gateImage = null;
      barFrames = null;
      playerShadow = null;
      System.gc();
   }

   /**
    * Each call copies racers into an array one longer and appends the car to cars, whose capacity
    * is 200.
    */
   public final void addCar(CarSprite racer) {
      CarSprite[] grown = new CarSprite[racers.length + 1];
      System.arraycopy(racers, 0, grown, 0, racers.length);
      grown[racers.length] = racer;
      racers = grown;
      cars[carCount++] = racer;
   }

   /**
    * Adds a free sprite while fewer than 60 are stored; further ones are dropped.
    */
   public final void addSprite(AnimatedSprite sprite) {
      if (spriteCount < 60) {
         sprites[spriteCount++] = sprite;
      }
   }

   /**
    * Finds the last position of id in GameData.flagIds, using 0 when absent, and builds the sprite
    * from that index as a decimal string; any exception yields null.
    */
   private static AnimatedSprite createSprite(int id, int type) {
      try {
         int index = 0;
         for (int n = GameData.flagIds.length - 1; n >= 0; n--) {
            if (id == GameData.flagIds[n]) {
               index = n;
               break;
            }
         }
         return new AnimatedSprite(Integer.toString(index));
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Ends the jump backdrop sequence: all phases off, both references -1 and bit 0 of renderState
    * cleared, so update can start a new sequence at the next jump.
    */
   private void resetJumpView() {
      for (int n = 0; n < 6; n++) {
         stepActive[n] = false;
         stepOffset[n] = 0;
         stepScale[n] = 0;
      }
      stepRef = -1;
      stepLapRef = -1;
      renderState &= ~1;
   }

   /**
    * Reads the object part of the track data: a slot count, then per slot a kind, a sprite index
    * as a UTF string for kinds 1 and 12, and a length-prefixed byte block; then per segment a
    * count and objects given as slot and side, with one or two argument bytes depending on kind.
    * Kinds 12 and 10 are also indexed by segment, and every object sets bit kind in its segment's
    * mask for its side.
    */
   private void loadTrack(DataInputStream stream) throws IOException {
      int length = segmentPoints.length;
      segmentKindMask = new int[length][2];
      crossings = new TrackObject[length];
      crossingsByLane = new TrackObject[length][2];
      int slotCount = stream.read();
      String[] names = new String[slotCount];
      slotSprites = new AnimatedSprite[slotCount];
      slotKinds = new byte[slotCount];
      slotData = new byte[slotCount][];
      for (int n = 0; n < slotCount; n++) {
         byte kind = stream.readByte();
         slotKinds[n] = kind;
         if (kind != 1 && kind != 12) {
            slotSprites[n] = null;
         } else {
            names[n] = stream.readUTF();
            int spriteIndex = Integer.parseInt(names[n]);
            slotSprites[n] = createSprite(GameData.flagIds[spriteIndex], 1);
         }
         byte size = stream.readByte();
         slotData[n] = new byte[size];
         stream.readFully(slotData[n]);
         slotData[n] = new byte[2];
      }
      segmentObjects = new TrackObject[length][];
      for (int seg = 0; seg < length; seg++) {
         int count = stream.read();
         segmentObjects[seg] = new TrackObject[count];
         for (int n = 0; n < count; n++) {
            // A slot or side outside the arrays throws out of loadTrack, whereas a failure while
            // reading arguments is ignored and leaves the object's args as they were.
            byte slot = (byte) stream.read();
            AnimatedSprite sprite = slotSprites[slot];
            byte kind = slotKinds[slot];
            int side = stream.read();
            TrackObject object = new TrackObject(sprite, kind, side);
            try {
               switch (object.kind) {
                  case 1:
                  case 10:
                  case 11:
                  case 12:
                     object.args[0] = stream.readByte();
                     object.args[1] = stream.readByte();
                     break;
                  case 9:
                     object.args[0] = stream.readByte();
                     break;
                  case 15:
                  case 16:
                     object.args[0] = stream.readByte();
                     object.args[1] = 0;
                     break;
                  default:
                     break;
               }
            } catch (Exception e) {
            }
            segmentObjects[seg][n] = object;
            if (kind == 12) {
               crossings[seg] = object;
            } else if (kind == 10) {
               crossingsByLane[seg][side] = object;
            }
            segmentKindMask[seg][side] |= 1 << kind;
         }
      }
   }

   /**
    * The player gets its own sprite; opponents with the same index share one cached sprite in
    * racerSprites.
    */
   private CarSprite createCar(int index, boolean own) {
      AnimatedSprite sprite;
      if (own) {
         sprite = createSprite(570556839 + index, 0);
      } else {
         if (racerSprites[index] == null) {
            racerSprites[index] = createSprite(570556839 + index, 2);
         }
         sprite = racerSprites[index];
      }
      return new CarSprite(sprite, index);
   }

   /**
    * Scenery 1 fades toward white: level 200 or less returns -1, 520 or more the colour itself,
    * and in between each channel moves toward 255 by (320 - (level - 200)) / 320, so level 360
    * turns a channel of 0 into 127. Other sceneries darken by level / 640 without alpha bits:
    * level 320 halves each channel, and 0 or less gives 0.
    */
   private int blendFog(int color, int level, int max) {
      if (sceneryIndex == 1) {
         int fog = level - 200;
         if (fog <= 0) {
            return -1;
         }
         if (fog >= 320) {
            return color;
         }
         int red = color >> 16 & 0xff;
         int green = color >> 8 & 0xff;
         int blue = color & 0xff;
         return 0xff000000 | (red + (255 - red) * (320 - fog) / 320 & 0xff) << 16
               | (green + (255 - green) * (320 - fog) / 320 & 0xff) << 8
               | blue + (255 - blue) * (320 - fog) / 320 & 0xff;
      }
      if (level <= 0) {
         return 0;
      }
      if (level >= 640) {
         return color;
      }
      return (color >> 16 & 0xff) * level / 640 << 16 | (color >> 8 & 0xff) * level / 640 << 8 | (color & 0xff) * level / 640;
   }

   /**
    * Draws one frame of a roadside object with its bottom on row y: on side 0 it ends left of x,
    * on side 1 it starts right of x, pushed outward by offsetX and down by offsetY, each projected
    * as offset * 128 * 1024 / depth. At depth 32768 an offset of 10 moves it 40 pixels. Frame
    * numbers beyond the sprite's frames are skipped.
    */
   private void drawSideSprite(Graphics graphics, int side, AnimatedSprite sprite, int frame, int x, int y, int depth, byte offsetX, byte offsetY) {
      if (frame >= sprite.frames.length) {
         return;
      }
      int shiftX = (offsetX << 7 << 10) / depth;
      int shiftY = (offsetY << 7 << 10) / depth;
      Sprite image = sprite.frames[frame];
      image.bufferWidth = image.width;
      image.drawHeight = image.height;
      int top = y - image.drawHeight + shiftY;
      if (side == 0) {
         image.drawRgb(graphics, x - image.bufferWidth - shiftX, top);
         return;
      }
      image.drawRgb(graphics, x + shiftX, top);
   }

   /**
    * Floor of log base 2: 64 gives 6, 100 gives 6, and 1 or less gives 0.
    */
   private static int log2(int value) {
      int bits = 0;
      while ((value >>= 1) > 0) {
         bits++;
      }
      return bits;
   }

   /**
    * Draws a wall between two projected road edges column by column, 15 units (15360) tall at each
    * end, with texture 4. Ends are swapped so columns run left to right and the texture is
    * mirrored when they were; clipWidth > 0 implies prevX > x, so columns is positive before the
    * divisions by it.
    */
   private void drawSpriteAt(Graphics graphics, int side, int unusedA, int unusedB, int left, int prevLeft, int right, int prevRight,
         int bottom, int prevBottom, int depth, int prevDepth) {
      int top = bottom - (15360 << 7) / depth;
      int prevTop = prevBottom - (15360 << 7) / prevDepth;
      int x = side == 0 ? left : right;
      int prevX = side == 0 ? prevLeft : prevRight;
      int texWidth = spriteWidths[4];
      int texHeight = spriteHeights[4];
      byte[] texels = spriteData[4];
      int[] colors = spritePalettes[4];
      // always draw left to right, mirroring the texture when swapped
      boolean flipped = x > prevX;
      if (flipped) {
         int swap = x;
         x = prevX;
         prevX = swap;
         swap = top;
         top = prevTop;
         prevTop = swap;
         swap = bottom;
         bottom = prevBottom;
         prevBottom = swap;
      }
      int columns = prevX - x;
      int minTop = Math.min(top, prevTop);
      int maxBottom = Math.max(bottom, prevBottom);
      int clipLeft = Math.max(0, x);
      int clipRight = Math.min(240, prevX);
      int clipWidth = clipRight - clipLeft;
      int clipTop = Math.max(0, minTop);
      int clipBottom = Math.min(ScreenMetrics.screenHeight, maxBottom);
      int clipHeight = clipBottom - clipTop;
      if (x < 240 && prevX > 0 && minTop < ScreenMetrics.screenHeight && maxBottom > 0 && clipWidth > 0 && clipHeight > 0 && clipWidth * clipHeight < 64320) {
         int topStep = (prevTop - top << 10) / columns;
         int bottomStep = (prevBottom - bottom << 10) / columns;
         int uStep = (texWidth << 16) / columns;
         // Columns left of the screen are skipped by advancing the texture column and both edges;
         // a mirrored texture starts at its last column and steps back, stopping at 0.
         int skip = x >= 0 ? 0 : -x;
         int texU = skip * uStep;
         if (flipped) {
            texU = (texWidth - 1 << 16) - texU;
         }
         int topEdge = (top << 10) + skip * topStep;
         int bottomEdge = (bottom << 10) + skip * bottomStep;
         for (int column = 0; column < clipWidth; column++) {
            int y0 = topEdge >> 10;
            int y1 = bottomEdge >> 10;
            // Each column stretches the full texture height between its top and bottom rows,
            // skipping rows above the screen through vSkip; rows of the clip box outside the wall
            // are cleared to 0.
            if (y0 < ScreenMetrics.screenHeight && y1 > 0) {
               int start = y0 > 0 ? y0 : 0;
               int end = y1 < ScreenMetrics.screenHeight ? y1 : ScreenMetrics.screenHeight;
               int startRow = start - clipTop;
               int endRow = end - clipTop;
               int vStep = (texHeight << 16) / (y1 - y0);
               int vSkip = y0 >= 0 ? 0 : -y0;
               for (int row = 0; row < startRow; row++) {
                  pixelBuf[row * clipWidth + column] = 0;
               }
               for (int row = endRow; row < clipHeight; row++) {
                  pixelBuf[row * clipWidth + column] = 0;
               }
               int row = startRow;
               int v = 0;
               while (row < endRow) {
                  pixelBuf[row * clipWidth + column] = colors[texels[((v + vSkip) * vStep >> 16) * texWidth + (texU >> 16)] & 0xff];
                  row++;
                  v++;
               }
            } else {
               for (int row = 0; row < clipHeight; row++) {
                  pixelBuf[row * clipWidth + column] = 0;
               }
            }
            topEdge += topStep;
            bottomEdge += bottomStep;
            if ((texU += flipped ? -uStep : uStep) < 0) {
               texU = 0;
            }
         }
         FixedMath.drawRgbBlock(graphics, pixelBuf, clipLeft, clipTop, clipWidth, clipHeight);
      }
   }

   /**
    * Ends the race: state 2, banner timer, finishing rank and score. Score gains 2000, 1000 or 500
    * for first to third, the remaining time, and 2000 more when no other racer has a positive lap
    * time below the player's best, a tie still counting. Progress is saved except in demo modes 1
    * and 2.
    */
   public final void finishRace(boolean lost) {
      raceState = 2;
      raceOver = true;
      this.lost = lost;
      bannerTimer = 30;
      finishRank = player.rank;
      if (finishRank == 1) {
         score += 2000;
      } else if (finishRank == 2) {
         score += 1000;
      } else if (finishRank == 3) {
         score += 500;
      }
      score += time;
      int best = Integer.MAX_VALUE;
      for (int n = 0; n < lapTotal; n++) {
         if (player.lapTimes[n] > 0 && best > player.lapTimes[n]) {
            best = player.lapTimes[n];
         }
      }
      boolean fastestLap = true;
      for (int n = 0; n < racers.length; n++) {
         CarSprite racer;
         if ((racer = racers[n]) != player) {
            for (int m = 0; m < lapTotal; m++) {
               if (racer.lapTimes[m] > 0 && best > racer.lapTimes[m]) {
                  fastestLap = false;
                  break;
               }
            }
            if (!fastestLap) {
               break;
            }
         }
      }
      if (fastestLap) {
         score += 2000;
      }
      if (Sprite.menuChoice == 0 || Sprite.menuChoice == 1) {
         countdownTicks = 0;
      }
      if (Sprite.demoMode != 1 && Sprite.demoMode != 2) {
         // In mode 0, a rank at or above the level's requirement unlocks the next track and, when
         // the level lists one, a car, unless that track is already unlocked; the last level (6)
         // only sets levelUnlocked. Mode 1 records the track as raced with its score tier.
         if (Sprite.menuChoice == 0 && player.rank <= GameData.requiredRanks[levelIndex]) {
            Sprite.unlockLevel = (Sprite.unlockLevel + 1) % 7;
            if (levelIndex < 6 && Sprite.trackUnlocked[levelIndex + 1] != 1) {
               levelUnlocked = true;
               int extra;
               if ((extra = GameData.driverUnlocks[levelIndex]) != -1) {
                  Sprite.carUnlocked[extra] = 1;
               }
               if (levelIndex < 6) {
                  Sprite.trackUnlocked[levelIndex + 1] = 1;
               }
            } else if (levelIndex == 6) {
               levelUnlocked = true;
            }
         }
         if (Sprite.menuChoice == 1) {
            Sprite.trackRaced[levelIndex] = 1;
            Sprite.trackGrades[levelIndex] = (byte) scoreTier;
         }
         Sprite.saveSettings();
      }
   }

   /**
    * Stamps the drift start once; further calls do nothing until driftStartTime is set back to 0.
    */
   public final void startTimer() {
      if (driftStartTime != 0L) {
         return;
      }
      driftStartTime = System.currentTimeMillis();
   }

   /**
    * Each call adds 400, so the fourth fills the meter at 1600, which resets it to 0 and raises
    * boostLevel, capped at 2.
    */
   public final void addBoost() {
      boostCharge += 400;
      if (boostCharge >= 1600) {
         boostCharge = 0;
         boostLevel++;
         if (boostLevel > 2) {
            boostLevel = 2;
         }
      }
   }

   /**
    * Counts the hit and takes 10 from time, flooring it at 0.
    */
   public final void applyDamage() {
      damageCount++;
      if (time - 10 >= 0) {
         time -= 10;
         return;
      }
      time = 0;
   }

   // lets checked exceptions from loading pass through without a throws clause
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to the type parameter is unchecked, so the original throwable is thrown unwrapped
      // without a throws clause at the caller; callers write throw rethrow(t) so their statement
      // still ends the method.
      throw (T) thrown;
   }
}
