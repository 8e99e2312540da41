import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class Sprite {
  public Image image;
  public int width;
  public int height;
  public int originX;
  public int originY;
  public int flags;
  public int transform;
  public static int[] sharedInts;
  public int bufferWidth;
  public int drawHeight;
  public static int[] rgbBuffer;
  public static Sprite currentSprite;
  private static String[] menuItems;
  private static int[] scoreValues;
  private static int menuDelay;
  public static int menuType;
  public static int loadPercent;
  public static char[] titleChars;
  public static char[] subtitleChars;
  public static int boxX;
  public static int boxY;
  public static int boxWidth;
  public static int boxHeight;
  private static int textFlags;
  public static boolean needsRefresh = false;
  private static int[] layoutOut = new int[2];
  private static int selectedIndex;
  static int cursorLine;
  private static char[][] wrappedLines;
  private static int visibleLines;
  static int scrollRange;
  private static int scrollTop;
  public static boolean fullRepaint = true;
  private static int streamLength;
  private static boolean testLocalisation;
  private static int loadIndex;
  private static boolean loadPaused;
  private static int currentBank;
  private static int bankPosition;
  private static int[] bankEntries;
  private static int[] bankOffsets;
  private static DataInputStream bankStream;
  private static byte[] copyBuffer = new byte[128];
  private static Hashtable spriteCache = new Hashtable();
  private static String[] languageCodes;
  private static String[] languageNames;
  private static int[] languageBanks;
  private static int[] resourceIndex;
  private static int languageIndex;
  private static String[] stringCache = new String[74];
  public static String debugTag;
  static Image debugImage;
  public static int state = 2;
  public static boolean toggleState = false;
  private static int dialogYesState;
  private static int dialogNoState = 1;
  private static String dialogText;
  private static int pendingState;
  private static String messageText;
  private static String linkUrl;
  private static Vector optionList;
  private static int[] stateStack = new int[10];
  private static int stackDepth = 0;
  private static String[] mainMenuItems;
  private static String[] setupOptions;
  static String[] tierOptions;
  private static String[] subMenuItems;
  private static String[] confirmItems;
  private static String[] pauseItems;
  private static String[] settingsItems;
  private static int mainMenuWidth;
  static int viewX;
  static int viewY;
  private static int slideX;
  private static int slideY;
  static int animTimer;
  static int startViewX;
  static int startViewY;
  static Sprite introSprite;
  static Sprite displaySprite;
  private static Sprite[] introFrames;
  static Sprite loadBarSprite;
  static Sprite loadFillSprite;
  static Sprite loadTipSprite;
  static Sprite cursorSprite;
  private static int loadedCount;
  private static int loadTotal;
  private static int introIndex;
  static byte[] trackGrades = {
      -1,
      -1,
      -1,
      -1,
      -1,
      -1,
      -1
  };
  static byte[] trackRaced = new byte[7];
  static byte[] trackUnlocked = new byte[7];
  static byte[] carUnlocked = new byte[6];
  static int unlockLevel = 0;
  private static int selectedCar = -1;
  static int updateCount;
  private static Sprite hudSprite = null;
  private static Sprite backdrop = null;
  private static Sprite highlightSprite = null;
  private static Sprite rowSprite = null;
  public static Sprite[] driverSprites = null;
  public static Sprite[] trackSprites = null;
  public static Sprite[] gradeSprites = null;
  public static Sprite iconSprite = null;
  public static Sprite driverPanelSprite = null;
  public static Sprite trackLockSprite = null;
  public static Sprite driverLockSprite = null;
  public static Sprite menuArrowSprite = null;
  public static Sprite statFillSprite = null;
  public static Sprite statBarSprite = null;
  public static Sprite titleBarSprite = null;
  private static Sprite arrowIconSprite = null;
  static int selectedRow = 0;
  public static BitmapFont mainFont;
  private static BitmapFont smallFont;
  public static BitmapFont scrollFont;
  public static BitmapFont accentFont;
  private static int cheatCode = 0;
  private static boolean confirmOpen;
  private static boolean infoOpen;
  private static boolean keepPlaying = false;
  private static boolean cheatUnlocked;
  static int driverIndex = 0;
  static int trackIndex = 0;
  private static final String[] driverNames = GameData.driverNames;
  private static String[] trackNames = GameData.trackNames;
  private static int[] statLabelIds = {570360134, 570360135, 570360136, 570360137, 570360138};
  private static String[] tierLetters = {"C", "B", "A", "S"};
  private static int dialogWidth;
  private static int dialogHeight;
  private static char[][] scrollLines;
  private static int scrollVisible;
  private static int scrollTotal;
  private static int scrollPos;
  private static byte[] sinTableBytes;
  private static boolean resumePending;
  static RaceView raceView = new RaceView();
  public static int menuChoice;
  public static int tierChoice;
  private static long stateStartTime;
  public static GameCanvas gameCanvas;
  public static Game_SPDR midlet;
  private static int idleTimeoutMs = 0;
  public static Thread[] threads = new Thread[4];
  public static boolean repaintRequested = true;
  private static boolean threadStopped = true;
  public static boolean gamePaused = false;
  public static Display display;
  public static int screenHeight;
  public static int screenWidth;
  private static int clipHeightMax;
  private static int clipWidthMax;
  public static boolean doubleBuffer;
  public static Image backBuffer = null;
  private static String requestUrl = null;
  private static long lastFrameMs;
  private static long frameDeltaMs;
  private static long totalElapsedMs;
  public static int loaderThreads = 0;
  public static Thread gameThread;
  private static Thread activeThread;
  private static String demoUrl;
  private static String demoText;
  private static String upgradeUrl;
  private static String upgradePrompt;
  private static String demoMenuLabel;
  private static String demoInfo;
  private static String playExpiredText;
  private static String timeExpiredText;
  private static int demoPlayLimit;
  private static int demoPlaysLeft;
  private static int demoTimeLimit;
  private static int demoTimeUsed;
  private static boolean demoEnabled;
  private static int upsellModeDefault;
  private static int demoModeDefault;
  public static int demoMode;
  private static int upsellMode;
  private static String upsellUrl;
  private static String demoModeUrl;
  private static String defaultPlayerName;
  private static String upsellFlag;
  private static String upsellLinkUrl;
  private static boolean settingsDisabled = false;
  public static boolean ignoreNotify = true;
  public static int extraHeight;
  private static String versionString;
  public static boolean menuRepaint = true;
  private static boolean[] timerActive = new boolean[5];
  private static int[] timerRemaining = new int[5];
  private static int[] timerReload = new int[5];
  private static Sprite fontSheet;
  static int lineHeight;
  private static int charSpacing;
  private static int glyphTotal;
  private static int[] charCodes;
  private static int[] charIndices;
  private static short[] glyphOffsetX;
  private static short[] glyphOffsetY;
  private static byte[] glyphWidths;
  private static byte[] glyphHeights;
  private static byte[] glyphOriginX;
  private static byte[] glyphOriginY;
  private static byte[] glyphAdvances;
  private static byte[] accentOffsets;
  private static byte[] accentAdvances;
  private static Random random = new Random(System.currentTimeMillis());
  public static int inputState;
  public static int pendingInput;
  public static int heldInput;
  public static int numberKey;
  private static int leftKeyCode;
  private static int rightKeyCode;
  private static int backKeyCode;
  public static boolean reverseSoftkeys;
  private static Command plusCommand;
  private static Command minusCommand;
  private static char[] leftSoftText;
  private static char[] rightSoftText;
  private static char[] altLeftText;
  private static char[] altRightText;
  private static char[] okText;
  public static Sprite softkeySprite;
  static int leftSoftMode;
  static int rightSoftMode;
  private static int plusPriority;
  private static int minusPriority;
  private static final char[] emptyChars;
  public static int softkeyHeight = 0;
  private static int savedClipX;
  private static int savedClipY;
  private static int savedClipW;
  private static int savedClipH;
  public static boolean soundEnabled = false;
  private static boolean vibrateEnabled = true;
  private static Player currentPlayer = null;
  private static boolean playerLoop;
  static boolean playerActive;
  static int currentSoundId;
  private static int[] highScores = new int[5];
  private static String[] highScoreNames = new String[5];
  private static int scoreRevision = 0;

  static {
    emptyChars = "".toCharArray();
  }

  protected Sprite() {
  }

  protected Sprite(byte[] data) {
    loadImage(data, 0);
  }

  protected Sprite(Sprite base, int x, int y, int width, int height) {
    this.width = width;
    this.height = height;
    image = base.image;
    originX = x;
    originY = y;
    flags = -2147483647;
  }

  public final void loadImage(byte[] data, int index) {
    if (this.image == null) {
      this.image = Image.createImage(data, 0, data.length);
      this.width = this.image.getWidth();
      this.height = this.image.getHeight();
    }
    this.flags |= 1 << index;
  }

  public final void draw(Graphics g, int x, int y) {
    draw(g, x, y, 20, this.transform);
  }

  public final void draw(Graphics g, int x, int y, int anchor) {
    draw(g, x, y, anchor, 0);
  }

  public final void draw(Graphics g, int x, int y, int anchor, int transform) {
    if (((this.flags & Integer.MIN_VALUE) == 0) && (transform == 0))
      g.drawImage(this.image, x, y, anchor);
    else
      drawRegion(g, this.image, this.originX, this.originY, this.width,
          this.height, transform, x, y, anchor);
  }

  public final void drawPart(Graphics g, int srcX, int w, int h, int transform,
      int x, int y, int anchor) {
    drawRegion(g, this.image, srcX, 0, w, h, transform, x, y, anchor);
  }

  static void scaleInto(int[] src, int srcWidth, int srcHeight, int[] dst,
      int dstWidth, int dstHeight, int dstPad, int unused1, int unused2) {
    int fracY = 0;
    int skipPad = 0;

    if ((dstWidth == 0) || (dstHeight == 0)) {
      return;
    }

    int absW = Math.abs(dstWidth);
    int absH = Math.abs(dstHeight);
    int stepX = (srcWidth << 16) / absW;
    int stepY = (srcHeight << 16) / absH;
    if ((dstWidth > 0) && (dstHeight > 0))
      skipPad = dstPad - absW;
    else if ((dstWidth > 0) && (dstHeight < 0))
      skipPad = -dstPad - absW;
    else if ((dstWidth < 0) && (dstHeight > 0))
      skipPad = dstPad + absW;
    else if ((dstWidth < 0) && (dstHeight < 0)) {
      skipPad = -dstPad + absW;
    }
    int srcRow = 0;
    int dstIndex = 0;
    for (int row = 0; row < absH; row++) {
      int xFix = srcRow << 16;
      for (int col = 0; col < absW; col++) {
        dst[dstIndex] = src[(xFix >> 16)];
        dstIndex++;
        xFix += stepX;
      }
      dstIndex += skipPad;

      int nextFracY = fracY + stepY;
      srcRow += (nextFracY >> 16) * srcWidth;
      fracY = nextFracY & 0xFFFF;
    }
  }

  public final void drawRgb(Graphics g, int x, int y) {
    if ((this.bufferWidth == this.width)
        && (this.drawHeight == this.height)) {
      draw(g, x, y);
      return;
    }
    g.drawRGB(rgbBuffer, 0, this.bufferWidth, x, y, this.bufferWidth,
        this.drawHeight, true);
  }

  public final void drawCentered(Graphics g, int x, int y) {
    int drawX = x - (this.bufferWidth >> 1);
    int drawY = y - this.drawHeight;
    if ((this.bufferWidth == this.width)
        && (this.drawHeight == this.height)) {
      draw(g, drawX, drawY);
      return;
    }
    g.drawRGB(rgbBuffer, 0, this.bufferWidth, drawX, drawY,
        this.bufferWidth, this.drawHeight, true);
  }

  private static void drawRegion(Graphics g, Image image, int srcX, int srcY, int w,
      int h, int transform, int x, int y, int anchor) {
    g.drawRegion(image, srcX, srcY, w, h, transform, x, y, anchor);
  }

  public static byte[] loadData(int key) {
    if ((key & 0x1F000000) == 100663296) {
      int index = key & 0x7FFF;
      if ((key & 0xFF0000) == 0) {
        int firstId = resourceIndex[index];
        int secondId = resourceIndex[(index + 2)];

        byte[] first = loadData(firstId);
        byte[] second = loadBytes(secondId);

        if (second == null) {
          return first;
        }

        // the second resource patches the first one from byte 41 on
        byte[] merged = new byte[first.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, 41, second.length);
        return merged;
      }
    }
    return loadBytes(key);
  }

  private static void beginMenu(int type) {
    menuType = type;
    needsRefresh = false;
    boxX = 0;
    boxY = 0;
    boxWidth = screenWidth;
    boxHeight = screenHeight;
    textFlags = 0;
    currentSprite = null;
    menuItems = null;
    wrappedLines = null;
    setTitle(null, null);
  }

  private static void openMenu(String[] items, String title, String subtitle) {
    beginMenu(1);
    menuItems = items;
    selectedIndex = 0;
    cursorLine = 0;
    setTitle(title, subtitle);
    layoutMenu();
  }

  private static void setTitle(String title, String subtitle) {
    titleChars = null;
    subtitleChars = null;
    if (title != null) {
      titleChars = title.toCharArray();
    }
    if (subtitle != null)
      subtitleChars = subtitle.toCharArray();
  }

  private static void openMessage(String text) {
    beginMenu(2);
    menuItems = new String[] {
      text
    };
    setTitle(null, null);
    layoutMenu();
  }

  private static void layoutMenu() {
    String text = null;
    switch (menuType) {
      case 1: {
        StringBuffer buffer = new StringBuffer(500);
        for (int i = 0; i < menuItems.length; i++) {
          buffer.append('\u000b').append(menuItems[i]).append('\n');
        }
        text = buffer.toString();
        break;
      }
      case 2:
        text = menuItems[0];
        break;
      case 3:
        resizeBox(boxWidth, boxHeight);
        break;
      case 4:
        resizeBox(currentSprite.width, currentSprite.height);
        break;
      case 5:
        text = buildScoreText();
    }
    if (text != null) {
      layoutText(text);
    }
    needsRefresh = true;
  }

  private static String buildScoreText() {
    int labelWidth = charAdvance(' ');
    StringBuffer buffer = new StringBuffer(500);

    String[] numbers = new String[scoreValues.length];
    int numberWidth = 0;
    for (int i = 0; i < scoreValues.length; i++) {
      numbers[i] = String.valueOf(i + 1);
      numberWidth = Math.max(numberWidth, measureText(numbers[i]));
    }
    int dotWidth = numberWidth + measureText(". ");

    for (int row = 0; row < scoreValues.length; row++) {
      String value = String.valueOf(scoreValues[row]);

      int gap = boxWidth - 4 - 4 - 1 - dotWidth
          - measureText(menuItems[row]) - measureText(value);
      int pad = numberWidth - measureText(numbers[row]);
      while (--pad >= 0) {
        buffer.append('\u0002');
      }
      buffer.append(numbers[row]).append(". ").append(menuItems[row]);

      // fill the gap with spaces, then with 1-pixel spacers
      int spaces = gap / labelWidth;
      int rest = gap - spaces * labelWidth;
      while (--spaces >= 0) { buffer.append(' ');}
      while (--rest >= 0) { buffer.append('\u0002');}
      buffer.append(value).append('\n');
    }

    return buffer.toString();
  }

  private static void layoutText(String text) {
    if (text == null)
      return;
    int lineCount;
    visibleLines = Math.min(
        lineCount = (wrappedLines = wrapText(text, boxWidth - 4 - 4))[1].length,
        getVisibleHeight() / lineHeight);
    scrollRange = (lineCount - visibleLines + 1);
    scrollTop = 0;

    int maxWidth = 0;
    if ((textFlags & 0x40) != 0) {
      for (int i = 0; i < wrappedLines[3].length; i++) {
        maxWidth = Math.max(wrappedLines[3][i], maxWidth);
      }
    } else {
      maxWidth = boxWidth;
    }
    resizeBox(maxWidth + 4 + 4, visibleLines * lineHeight + 4);
  }

  private static void selectItem(int index) {
    if (menuType == 1) {
      cursorLine = (selectedIndex =
          (index + menuItems.length) % menuItems.length) - scrollTop;
    }
  }

  static void drawTextBox(Graphics g, int x, int y, int w, int h) {
    if (wrappedLines == null) {
      return;
    }

    g.setColor(15906560);
    g.drawRect(x, y, w - 1, h - 1);

    g.setColor(16777215);
    if (scrollRange > 1) {
      int visibleHeight = getVisibleHeight();
      int thumbHeight = Math.max(10, visibleHeight / scrollRange);
      g.fillRect(x + w - 2 - 4 + 1, y + 2 + (visibleHeight - thumbHeight)
          * 100 * scrollTop / (scrollRange - 1) / 100, 3, thumbHeight);
    } else {
      x += 2;
    }

    int lineY = y + 2;
    for (int line = scrollTop; line < scrollTop + visibleLines; line++) {
      int align = 20;
      int prefix = 0;
      int tx = x + 2;

      char[] chars = wrappedLines[0];
      char[] offsets = wrappedLines[1];
      char[] widths = wrappedLines[2];

      switch (chars[offsets[line]]) {
        case 11:
          align = 17;
          tx = x + w / 2 - 2 * (w % 2);
          prefix = 1;
          break;
        case 12:
          align = 24;
          tx += boxWidth - 4 - 4;
          prefix = 1;
      }

      mainFont.drawChars(g, chars, offsets[line] + prefix,
          widths[line] - prefix, tx, lineY + 1, x, y, w, h,
          align);

      lineY += lineHeight;
    }
  }

  private static int getVisibleHeight() {
    int height = boxHeight - 4;
    if (titleChars != null)
      height -= lineHeight + 2;
    if (subtitleChars != null)
      height -= lineHeight + 2;
    return height;
  }

  private static void layoutBox(int x, int y, int w, int flagBits) {
    boxX = x;
    boxY = y;
    boxWidth = w;
    boxHeight = 0;
    textFlags = flagBits;

    alignAxis(boxX, boxWidth, screenWidth, (textFlags & 0x10) != 0,
        (textFlags & 0x2) != 0, (textFlags & 0x100) != 0,
        (textFlags & 0x40) != 0);
    boxX = layoutOut[0];
    boxWidth = layoutOut[1];

    alignAxis(boxY, boxHeight, screenHeight, (textFlags & 0x20) != 0,
        (textFlags & 0x8) != 0, (textFlags & 0x200) != 0,
        (textFlags & 0x80) != 0);
    boxY = layoutOut[0];
    boxHeight = layoutOut[1];
    layoutMenu();
  }

  private static void resizeBox(int w, int h) {
    alignAxisSimple(boxX, boxWidth, w, (textFlags & 0x10) != 0,
        (textFlags & 0x2) != 0, (textFlags & 0x40) != 0);
    boxX = layoutOut[0];
    boxWidth = layoutOut[1];

    alignAxisSimple(boxY, boxHeight, h, (textFlags & 0x20) != 0,
        (textFlags & 0x8) != 0, (textFlags & 0x80) != 0);
    boxY = layoutOut[0];
    boxHeight = layoutOut[1];
    textFlags = 0;
  }

  private static void alignAxis(int pos, int size, int total, boolean center,
      boolean end, boolean stretchA, boolean stretchB) {
    if ((stretchA) || (stretchB)) {
      if (center)
        size = total;
      else if (end)
        size = pos;
      else {
        size = total - pos;
      }

    }

    if (center)
      pos -= (size / 2);
    else if (end) {
      pos -= size;
    }

    layoutOut[0] = pos;
    layoutOut[1] = size;
  }

  private static void alignAxisSimple(int pos, int size, int total,
      boolean center, boolean end, boolean stretch) {
    if (stretch) {
      if (center)
        pos += ((size - total) / 2);
      else if (end)
        pos = (size - total);
      size = total;
    }

    layoutOut[0] = pos;
    layoutOut[1] = size;
  }

  private static void selectLanguage(String code) {
    languageIndex = 0;
    if (!"multi".equals(code)) {
      for (int i = 0; i < languageCodes.length; i++) {
        if (languageCodes[i].equals(code)) {
          languageIndex = i;
          break;
        }
      }
    } else {
      languageIndex = -1;
    }
    spriteCache.clear();
  }

  public static byte[] loadBytes(int id) {
    if ((id & 0x1F000000) == 100663296) {
      id = resourceIndex[(id & 0x7FFF)];
    }
    byte[] bytes = null;

    DataInputStream stream;
    if ((stream = openStream(id)) != null) {
      try {
        if (streamLength >= 0) {
          byte[] result = new byte[streamLength];
          stream.readFully(result);
          bytes = result;
        } else {
          ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
          int read;
          while ((read = stream.read(copyBuffer)) != -1)
            bufferStream.write(copyBuffer, 0, read);
          stream.close();
          bytes = bufferStream.toByteArray();
        }
      } catch (IOException _ex) {
      }
    }
    return bytes;
  }

  public static DataInputStream openStream(int id) {
    if ((id & 0x1F000000) == 100663296)
      id = resourceIndex[(id & 0x7FFF)];
    streamLength = -1;
    try {
      if ((id & 0x20000000) != 0) {
        // entry inside a packed bank: seek the shared bank stream to it
        int bank = (id & 0xFF0000) >>> 16;
        int entry = id & 0x7FFF;
        if (bank == 255) {
          bank = languageBanks[languageIndex] & 0x7FFF;
        }
        if (bank != currentBank) {
          loadBank(bank);
        }

        int pos;
        for (pos = 0; (pos < bankEntries.length) && ((bankEntries[pos]
            & 0x7FFF) != entry); pos++) {
        }

        int offset = bankOffsets[pos];
        int size = bankOffsets[(pos + 1)] - offset;
        if (offset < bankPosition)
          loadBank(bank);
        int skip;
        if ((skip = offset - bankPosition) > 0) {
          bankStream.skip(skip);
        }
        streamLength = size;
        bankPosition += (skip + size);
        return bankStream;
      }
      InputStream resourceAsStream;
      String name;
      if ((resourceAsStream =
          (name = new StringBuffer().append("/").append(
              Integer.toHexString(id & 0x7FFF)).toString()).getClass().getResourceAsStream(
              name)) == null) {
        return null;
      }

      return new DataInputStream(resourceAsStream);
    } catch (IOException ex) {
    }
    return null;
  }

  private static void loadBank(int bank) {
    try {
      if (bankStream != null) {
        try {
          bankStream.close();
        } catch (Exception _ex) {
          bankStream = null;
        }
      }

      int header;
      int compactIds = ((header = (bankStream = openStream(currentBank = bank & 0x7FFF)).readUnsignedShort()) & 0x8000) != 0 ? 1 : 0;

      int wideOffsets = (header & 0x4000) != 0 ? 1 : 0;

      int count;
      bankEntries = new int[count = bankStream.readUnsignedShort()];
      bankOffsets = new int[count + 1];

      bankPosition = (4 + (count << 1) + 4);

      if (wideOffsets != 0) {
        bankPosition += (count << 1);
      }
      int firstId = 0;

      if (compactIds != 0) {
        firstId = bankStream.readUnsignedShort();
        bankPosition += 2;
      }

      for (int i = 0; i < count; i++) {
        if (compactIds != 0)
          bankEntries[i] = (firstId + i);
        else {
          bankEntries[i] = bankStream.readUnsignedShort();
          bankPosition += 2;
        }

        bankEntries[i] |= (currentBank << 16 | 0x20000000);

        bankOffsets[i] = (wideOffsets != 0 ? bankStream.readInt()
            : bankStream.readUnsignedShort());
      }

      bankOffsets[count] = bankStream.readInt();
    } catch (IOException _ex) {
    }
  }

  public static String getString(int id) {
    if ((testLocalisation) && ((id & 0x20000000) != 0)
        && ((id & 0xFF0000) >> 16 == 255)) {
      return String.valueOf(id);
    }
    if ((id == 0) || (id == 32767)) {
      return null;
    }
    try {
      String s;
      if ((id >= 570360115) && (id <= 570360188)) {
        if (stringCache[(id - 570360115)] == null) {
          s = new String(loadBytes(id), "UTF-8");
          stringCache[(id - 570360115)] = s;
        } else {
          s = stringCache[(id - 570360115)];
        }
      } else {
        s = new String(loadBytes(id), "UTF-8");
      }
      return s;
    } catch (Exception _ex) {
    }
    return null;
  }

  private static int[] loadIntArray(int id) {
    if ((id & 0x1F000000) == 83886080) {
      try {
        DataInputStream stream;
        int[] values = new int[(stream = openStream(id)).readUnsignedShort()];
        for (int i = 0; i < values.length; i++) {
          values[i] = stream.readInt();
        }
        return values;
      } catch (IOException _ex) {
      }
    }
    if ((id & 0x1F000000) == 134217728) {
      loadBank(id);
      return bankEntries;
    }
    return new int[] {
      id
    };
  }

  private static byte[][] loadDataArray(int[] ids) {
    byte[][] result = new byte[ids.length][];
    loadIndex = 0;
    while (loadIndex < ids.length) {
      while (loadPaused) {
        try {
          Thread.sleep(100L);
        } catch (InterruptedException _ex) {
        }
      }
      result[loadIndex] = loadBytes(ids[loadIndex]);

      loadIndex += 1;
    }

    return result;
  }

  private static int maxLabelWidth() {
    int maxWidth = 0;
    if (mainMenuItems != null) {
      for (int index = mainMenuItems.length - 1; index >= 0; index--)
        maxWidth = Math.max(maxWidth,
            mainFont.measureWidth(
            mainMenuItems[index].toUpperCase()));
    }
    return maxWidth;
  }

  public static void setState(int nextState) {
    selectedRow = 0;
    switch (state) {
      case 27:
        saveSettingsData();
        break;
      case 33:
        dialogText = null;
        dialogYesState = 0;
        dialogNoState = 1;
    }

    int menuFlags = 0;
    int savedSel = 0;
    switch (nextState) {
      case 1:
        // pop the previous state and its cursor position
        nextState = stateStack[(--stackDepth)];

        savedSel = (nextState >>> 16);
        nextState &= 65535;
        break;
      case 6:
        if (settingsDisabled) {
          soundEnabled = false;
          nextState = 9;
        }
        break;
      case 14:
        if (introIndex < introFrames.length) {
          displaySprite = introFrames[introIndex];
          introIndex += 1;
        } else {
          introFrames = null;
          introIndex = 0;
          displaySprite = null;
          nextState = 21;
        }
        break;
      case 37:
        if ("1".equals(upsellFlag)) {
          linkUrl = upsellLinkUrl;
          dialogText = getString(0);
          dialogYesState = 38;
          nextState = 33;
        }
        break;
      case 35:
        if ("1".equals(upsellFlag)) {
          linkUrl = demoUrl;
          dialogText = upgradePrompt;
          dialogYesState = 38;

          dialogNoState = pendingState;
          nextState = 33;
        }
        break;
      case 30:
        if (demoEnabled)
          if ((demoPlayLimit != 0) && (demoPlaysLeft <= 0)) {
            messageText = playExpiredText;
            nextState = 36;
          } else {
            nextState = 34;
          }
    }

    if (nextState >= 100) {
      stackDepth = 0;

      state = nextState;
      resumePending = false;
      switch (nextState) {
        case 100: {
          needsRefresh = false;
          raceView.racers = new CarSprite[0];

          for (int idx = 0; idx < raceView.carCount; idx++) {
            raceView.cars[idx] = null;
          }
          raceView.carCount = 0;

          for (int idx = 0; idx < raceView.racerSnapshot.length; idx++) {
            raceView.addCar(raceView.racerSnapshot[idx]);
          }
          for (int idx = 0; idx < raceView.racers.length; idx++) {
            if (raceView.player == raceView.racers[idx]) {
              raceView.racers[idx].setTuning(180, 15);
            } else {
              raceView.racers[idx].setType(raceView.racers[idx].aiType);
            }
          }
          raceView.reset();
          break;
        }
        case 101:
          needsRefresh = false;
          setSoftkeys(8);
          raceView.lapMark = System.currentTimeMillis();
          stateStartTime = (raceView.lapMark - stateStartTime);
          raceView.lapBase += stateStartTime;
          stateStartTime = 0L;
      }
    } else {
      switch (nextState) {
        case 4:
          menuFlags = 1;
          break;
        case 6:
        case 53:
          needsRefresh = false;
          menuFlags = 1;
          break;
        case 9: {
          needsRefresh = false;
          int bandHeight = introSprite.height;

          (introFrames = new Sprite[3])[0] = new Sprite(introSprite,
              0, 0, 60, bandHeight);
          introFrames[1] =
              new Sprite(introSprite, 0, 0, 79, bandHeight);
          introFrames[2] = introSprite;
          animTimer = 0;
          slideX = screenWidth + introSprite.width >> 1;
          slideY = (screenHeight - bandHeight) / 2;
          startViewX = (screenWidth - introSprite.width) / 2;
          startViewY = slideY;
          playSound(184549845, false);
          break;
        }
        case 10: {
          animTimer = 0;
          viewX = startViewX;
          viewY = startViewY;

          setTimer(1, 250);
          timerReload[1] = 250;
          break;
        }
        case 11:
          displaySprite = introSprite;
          setTimer(1, 800);
          break;
        case 12: {
          (threads[0] = new Thread(midlet)).start();
          break;
        }
        case 13:
          animTimer = 0;
          needsRefresh = false;
          setTimer(1, 1000);
          break;
        case 14:
          if (displaySprite != null) {
            beginMenu(4);
            currentSprite = displaySprite;

            menuDelay = 3000;
            layoutMenu();
            layoutBox(screenWidth / 2, screenHeight / 2, 0, 240);
          }
          break;
        case 21: {
          stopSound();
          carUnlocked[0] = 1;
          trackUnlocked[0] = 1;
          optionList = new Vector(20);
          if ((demoMode == 1) || (demoMode == 2)) {
            optionList.addElement(getString(570360178));
            optionList.addElement(getString(570360179));
            if ((upsellMode == 1) || (upsellMode == 2)) {
              optionList.addElement(getString(570360175));
            }
          } else {
            if ((upsellMode == 1) || (upsellMode == 2)) {
              optionList.addElement(getString(570360175));
            }
            optionList.addElement(getString(570360169));
            optionList.addElement(getString(570360170));
            optionList.addElement(getString(570360171));
          }
          optionList.addElement(getString(570360161));
          optionList.addElement(getString(570360165));
          optionList.addElement(getString(570360164));
          optionList.addElement(getString(570360174));
          mainMenuItems = toStringArray(optionList);
          mainMenuWidth = maxLabelWidth();

          Vector settings;
          (settings = new Vector(5)).addElement(getString(570360150));
          settings.addElement(getString(570360155));
          settings.addElement(getString(570360162));
          settingsItems = toStringArray(settings);
          setupOptions = new String[] {
              getString(570360172), getString(570360173)
          };

          tierOptions = new String[] {
              getString(570360144), getString(570360145)
          };
          subMenuItems = new String[] {
              getString(570360139), getString(570360140),
              getString(570360153)
          };

          (optionList = new Vector(5)).addElement(getString(570360167));
          optionList.addElement(getString(570360168));
          optionList.addElement(getString(570360150));
          optionList.addElement(getString(570360155));
          optionList.addElement(getString(570360165));
          optionList.addElement(getString(570360153));
          pauseItems = toStringArray(optionList);
          break;
        }
        case 22:
          raceView.release();
          needsRefresh = false;
          currentSprite = null;
          linkUrl = null;
          stackDepth = 0;
          loadSprites();
          menuFlags = 1;
          if ((!playerActive)
              || (currentSoundId != 722338058)) {
            playSound(722338058, true);
          }
          heldInput = 0;
          break;
        case 24: {
          beginMenu(5);
          menuItems = highScoreNames;
          scoreValues = highScores;
          setTitle(null, null);
          layoutMenu();
          layoutBox(screenWidth / 2, screenHeight / 2, screenWidth * 3 / 4,
              176);

          if (state == 31) {
            stackDepth = 0;
            menuFlags = 1;
          }
          break;
        }
        case 27:
          confirmOpen = false;
        case 50:
          toggleState = false;
        case 40:
        case 41:
        case 42:
        case 43:
          if (menuChoice == 0)
            trackIndex = unlockLevel;
          needsRefresh = false;
          menuFlags = 3;
          break;
        case 28:
          pushState();
          needsRefresh = false;
          setDialogY(223 - titleBarSprite.height - 20);
          layoutScrollText(getString(570360159));
          menuFlags = 2;
          break;
        case 29:
          setDialogY(223 - titleBarSprite.height - 20);
          layoutScrollText(getString(570360160));
          menuFlags = 2;
          break;
        case 30:
          if ((demoEnabled) && (demoPlayLimit > 0)) {
            demoPlaysLeft -= 1;
            writeRecord(2, 1, new byte[] {
                (byte) demoPlaysLeft });
          }
          stackDepth = 0;
          heldInput = 0;
          break;
        case 32:
          openMenu(pauseItems, null, null);
          layoutBox(screenWidth / 2, screenHeight / 2, 200, 176);
          stopSound();
          menuFlags = 1;
          break;
        case 33: {
          String title = dialogText;
          String body = null;

          int sep;
          if ((dialogText != null)
              && ((sep = dialogText.indexOf('|')) != -1)) {
            title = dialogText.substring(0, sep);
            body = dialogText.substring(sep + 1);
          }
          openMenu(confirmItems, title, body);
          layoutBox(screenWidth / 2, screenHeight / 2, screenWidth / 3,
              176);
          menuFlags = 1;
          break;
        }
        case 34: {
          String[] args = {
              String.valueOf(demoPlaysLeft),
              String.valueOf(demoTimeLimit / 1000)
          };
          openMessage(formatArgs(
              replaceAll(demoInfo, "|", "\n"), args));
          layoutBox(screenWidth / 2, screenHeight / 2, 0, 240);
          menuFlags = 1;
          break;
        }
        case 35: {
          String text = replaceAll(upgradeUrl, "|", "\n");
          Object placeholder = null;
          openMessage(formatArgs(text, new String[] {
              demoUrl
          }));
          layoutBox(screenWidth / 2, screenHeight / 2, 0, 240);
          stackDepth = 0;
          menuFlags = 1;
          break;
        }
        case 36: {
          String text = replaceAll(messageText, "|", "\n");
          Object placeholder = null;
          openMessage(text);
          layoutBox(screenWidth / 2, screenHeight / 2, 0, 240);
          stackDepth = 0;
          menuFlags = 1;
          break;
        }
        case 37: {
          String text = replaceAll(getString(0), "|", "\n");
          Object placeholder = null;
          openMessage(replaceAll(text, "%0s", linkUrl));
          layoutBox(screenWidth / 2, screenHeight / 2, 0, 240);
          break;
        }
        case 38:
        case 39:
          needsRefresh = false;
          stackDepth = 0;
          break;
        case 44:
          raceView.release();
          stopSound();
          currentPlayer = null;
          loadSprites();
          needsRefresh = false;
          menuFlags = 1;
          menuRepaint = true;
          break;
        case 45:
        case 46:
        case 51:
          stackDepth = 0;
          needsRefresh = false;
          menuFlags = 1;
          menuRepaint = true;
          break;
        case 47:
          needsRefresh = false;
          currentSprite = null;
          linkUrl = null;
          stackDepth = 0;
          loadSprites();
          break;
        case 48:
          menuFlags = 1;
          break;
        case 49:
          releaseSprites();
          break;
        case 52:
          pushState();
          needsRefresh = false;
          setDialogY(223 - titleBarSprite.height - 20);
          layoutScrollText(getString(570360176));
          menuFlags = 2;
          break;
        case 54:
          pushState();
          needsRefresh = false;
          setDialogY(223 - titleBarSprite.height - 20);
          layoutScrollText(getString(570360176));
          menuFlags = 2;
          break;
        case 55:
          needsRefresh = false;
          menuFlags = 3;
          break;
        case 56:
          needsRefresh = false;
          currentSprite = null;
          stopSound();
          currentPlayer = null;
          loadSprites();
        case 57:
          stackDepth = 0;
          setDialogY(223 - titleBarSprite.height - 20);
          if (demoMode == 1) {
            layoutScrollText(getString(570360184));
            menuFlags = 2;
          } else if (demoMode == 2) {
            layoutScrollText(getString(570360185));
            menuFlags = 3;
          }
          break;
        case 58:
          pushState();
          needsRefresh = false;
          setDialogY(201 - titleBarSprite.height - 20);
          layoutScrollText(getString(570360189));
          break;
      }

      selectItem(savedSel);

      if ((stackDepth > 0) && (nextState != 32)
          && (nextState != 48)
          && (nextState != 49)) {
        menuFlags |= 2;
      }
      setSoftkeys(menuFlags);

      if (nextState != 32) {
        fullRepaint = true;
        menuRepaint = true;
      }
    }
    state = nextState;
  }

  private static void loadSprites() {
    if (backdrop != null) {
      return;
    }

    hudSprite = new Sprite(loadBytes(570884579));
    backdrop = new Sprite(loadBytes(570884614));
    highlightSprite = new Sprite(loadBytes(570884601));
    rowSprite = new Sprite(loadBytes(570884574));
    trackLockSprite = new Sprite(loadBytes(570884626));
    driverLockSprite = new Sprite(loadBytes(570884625));
    driverPanelSprite = new Sprite(loadBytes(570884605));
    menuArrowSprite = new Sprite(loadBytes(570884549));
    statFillSprite = new Sprite(loadBytes(570884577));
    statBarSprite = new Sprite(loadBytes(570884607));
    titleBarSprite = new Sprite(loadBytes(570884569));
    arrowIconSprite = new Sprite(loadBytes(570884623));
    iconSprite = new Sprite(loadBytes(570884588));

    int[] driverSpriteIds;
    driverSprites = new Sprite[(driverSpriteIds = loadIntArray(622133692)).length];
    for (int i = 0; i < driverSpriteIds.length; i++) {
      driverSprites[i] = new Sprite(loadData(driverSpriteIds[i]));
    }

    int[] trackSpriteIds;
    trackSprites = new Sprite[(trackSpriteIds = loadIntArray(622133690)).length];
    for (int i = 0; i < trackSpriteIds.length; i++) {
      trackSprites[i] = new Sprite(loadData(trackSpriteIds[i]));
    }

    int[] gradeSpriteIds;
    gradeSprites = new Sprite[(gradeSpriteIds = loadIntArray(622133698)).length];
    for (int i = 0; i < gradeSpriteIds.length; i++) {
      gradeSprites[i] = new Sprite(loadData(gradeSpriteIds[i]));
    }
  }

  private static void releaseSprites() {
    backdrop = null;

    hudSprite = null;

    highlightSprite = null;

    rowSprite = null;

    for (int index = 0; index < driverSprites.length; index++) {
      driverSprites[index] = null;
    }

    for (int index = 0; index < trackSprites.length; index++) {
      trackSprites[index] = null;
    }

    iconSprite = null;

    driverPanelSprite = null;

    trackLockSprite = null;

    driverLockSprite = null;

    menuArrowSprite = null;

    statFillSprite = null;

    statBarSprite = null;

    gradeSprites = null;
    System.gc();
  }

  public static void drawLanguageMenu(Graphics g){
    g.setColor(0);
    g.fillRect(0,0,240,ScreenMetrics.screenHeight);
    int length=languageNames.length;
    int rowHeight=(mainFont.lineHeight << 1) + 4;
    int totalHeight=(rowHeight*length+10);
    int top=(ScreenMetrics.screenHeight-totalHeight>>1);

    g.setColor(20110);
    g.fillRect(30, top, 180, totalHeight);
    top+=2;
    g.setColor(11131647);
    g.fillRect(32, top, 176, totalHeight - 4);
    top+=4;
    int selectedY = top + rowHeight * selectedRow;

    g.setColor(15646464);
    g.fillRect(36, selectedY, 168, mainFont.lineHeight << 1);
    g.setColor(20110);
    for (int i = 0; i < length; i++) {
      g.drawRect(36, top, 168, (mainFont.lineHeight << 1));
      mainFont.drawText(g, languageNames[i], 120, top + mainFont.lineHeight, 0, 0, 240, ScreenMetrics.screenHeight, 3);
      top+=rowHeight;
    }
  }

  static void drawRecordList(Graphics g) {
    drawBackground(g);

    int panelHeight = titleBarSprite.height + 20 + (mainFont.lineHeight * ((Object[])null).length << 1);

    int panelY = (ScreenMetrics.screenHeight - panelHeight) / 2;
    drawBox(g, getString(570360177), 15, panelY, 210, panelHeight, 20);
    panelY += titleBarSprite.height + 5;
    g.setColor(12500670);
    g.drawRect(25, panelY, 190, (mainFont.lineHeight * ((Object[])null).length << 1) + 10);
    panelY += 5;
    int rowStart = panelY;
    int length = ((Object[])null).length;

    int selectedRowY = 0;

    for (int index = 0; index < length; index++) {
      if (index == selectedRow) {
        selectedRowY = rowStart;
      } else {
        mainFont.drawText(g, null, 120, rowStart + mainFont.lineHeight, 0, 0, 240, ScreenMetrics.screenHeight, 3);
      }

      rowStart += (mainFont.lineHeight << 1);
    }

    g.setColor(11131647);
    g.fillRect(26, panelY + (selectedRow * (mainFont.lineHeight << 1)), 189, mainFont.lineHeight << 1);
    mainFont.drawText(g, null, 120, selectedRowY + mainFont.lineHeight, 0, 0, 240, ScreenMetrics.screenHeight, 3);
  }

  static void drawMainMenu(Graphics g) {
    drawBackground(g);

    int rowY = 60;
    int visible = mainMenuItems.length > 10 ? 10 : mainMenuItems.length;

    g.setColor(37119);

    g.fillRect(0, 55, mainMenuWidth + 10 + 4 + 6,
        rowSprite.height * visible + 10);

    int selectedOffset = 0;
    int selectedTop = 0;

    for (int index = 0; index < visible; index++) {
      g.setColor(16777215);
      g.fillRect(0, rowY, mainMenuWidth + 10 + 4, rowSprite.height);

      if (index == selectedRow) {
        selectedOffset = index;
        selectedTop = rowY;
      } else {
        mainFont.drawText(g, mainMenuItems[index], 4, rowY + rowSprite.height / 2, 0, 0, 240, ScreenMetrics.screenHeight, 6);
      }

      rowY += rowSprite.height;
    }

    int trackWidth = mainMenuWidth + 10;
    int step = highlightSprite.width - 2;

    for (int x = 0; x < trackWidth; x += step){
      if (x + step > trackWidth){
        x = (trackWidth - step);
      }
      highlightSprite.draw(g, x, selectedTop + 1);
    }

    mainFont.drawText(g, mainMenuItems[selectedOffset], 6, selectedTop + rowSprite.height / 2, 0, 0, 240, ScreenMetrics.screenHeight, 6);
  }

  public static void drawMenu(Graphics g){
    drawBackground(g);

    if ((!confirmOpen) && (!infoOpen)) {
      int panelHeight = titleBarSprite.height + 20 + mainFont.lineHeight * 6;
      drawBox(g, getString(570360161), 15, 0, 210, panelHeight, 20);
      int valueWidth =
          mainFont.measureWidth(getString(570360147).toUpperCase());
      int rowY = 0 + titleBarSprite.height + 5;
      g.setColor(12500670);
      g.drawRect(25, rowY, 190, mainFont.lineHeight * 6 + 10);

      rowY += 5;

      int rowStart = rowY;
      int length = settingsItems.length;

      int selectedRowY = 0;
      String value = null;

      for (int index = 0; index < length; index++) {
        if (index == selectedRow) {
          selectedRowY = rowStart;
        } else {
          mainFont.drawText(g, settingsItems[index], 30, rowStart + mainFont.lineHeight, 0, 0, 240, ScreenMetrics.screenHeight, 6);
          if (!settingsItems[index].equals(getString(570360162))) {
            if (settingsItems[index].equals(getString(570360150)))
              value = soundEnabled ? getString(570360146) : getString(570360147);
            else if (settingsItems[index].equals(getString(570360155)))
              value = vibrateEnabled ? getString(570360146) : getString(570360147);
            if (value != null) {
              mainFont.drawText(g, value, 205 - (valueWidth >> 1), rowStart + mainFont.lineHeight, 0, 0, 240, ScreenMetrics.screenHeight, 3);
            }

            arrowIconSprite.draw(g, 205 - valueWidth - 5, rowStart + mainFont.lineHeight, 6, 0);
            arrowIconSprite.draw(g, 210, rowStart + mainFont.lineHeight, 10, 2);
          }
        }
        rowStart += (mainFont.lineHeight << 1);
      }

      g.setColor(11131647);
      g.fillRect(26, rowY + selectedRow * (mainFont.lineHeight << 1), 189, mainFont.lineHeight << 1);
      mainFont.drawText(g, settingsItems[(selectedRow)], 30, selectedRowY + mainFont.lineHeight, 0, 0, 240, ScreenMetrics.screenHeight, 6);

      if (!settingsItems[(selectedRow)].equals(getString(570360162))) {
        if (settingsItems[(selectedRow)].equals(getString(570360150)))
          value = soundEnabled ? getString(570360146) : getString(570360147);
        else if (settingsItems[(selectedRow)].equals(getString(570360155)))
          value = vibrateEnabled ? getString(570360146) : getString(570360147);
        if (value != null) {
          mainFont.drawText(g, value, 205 - (valueWidth >> 1), selectedRowY + mainFont.lineHeight, 0, 0, 240, ScreenMetrics.screenHeight, 3);
        }

        arrowIconSprite.draw(g, 205 - valueWidth - 5, selectedRowY + mainFont.lineHeight, 6, 0);
        arrowIconSprite.draw(g, 210, selectedRowY + mainFont.lineHeight, 10, 2);
      }
    }

    if (confirmOpen)
      drawDialog(g);

    if (infoOpen) {
      int panelHeight = (mainFont.lineHeight << 2) + 10;
      int panelY = (ScreenMetrics.screenHeight - panelHeight) / 2;
      g.setColor(16777215);
      g.fillRect(15, panelY, 210, panelHeight);
      g.setColor(0);
      g.drawRect(15, panelY, 210, panelHeight);
      panelY += 5;
      g.setColor(12500670);
      g.drawRect(25, panelY, 190, (mainFont.lineHeight << 1) + 10);
      panelY += 5;
      g.setColor(11131647);
      g.fillRect(26, panelY, 189, mainFont.lineHeight << 1);
      mainFont.drawText(g, getString(570360126), 120, panelY + mainFont.lineHeight, 0, 0, 240, ScreenMetrics.screenHeight, 3);
    }
  }

  public static void drawOptions(Graphics g) {
    drawBackground(g);

    int panelHeight = titleBarSprite.height + (mainFont.lineHeight << 2) + 35;
    int panelY = (ScreenMetrics.screenHeight - panelHeight) / 2;
    drawBox(g, getString(GameData.modeTitleIds[menuChoice]), 30, panelY, 180, panelHeight, 20);
    panelY += titleBarSprite.height + 10;
    g.setColor(12500670);
    g.drawRect(40, panelY, 160, (mainFont.lineHeight << 2) + 15);
    panelY += 5;
    int rowStart = panelY;
    int length = setupOptions.length;

    int selectedRowY = 0;

    for (int index = 0; index < length; index++) {
      if (index == selectedRow) {
        selectedRowY = rowStart;
      } else {
        mainFont.drawText(g, setupOptions[index], 120, rowStart + mainFont.lineHeight, 0, 0, 240, ScreenMetrics.screenHeight, 3);
      }

      rowStart += (mainFont.lineHeight << 1) + 5;
    }

    g.setColor(11131647);
    g.fillRect(41, panelY + selectedRow * ((mainFont.lineHeight << 1) + 5), 159, mainFont.lineHeight << 1);
    mainFont.drawText(g, setupOptions[(selectedRow)], 120, selectedRowY + mainFont.lineHeight, 0, 0, 240, ScreenMetrics.screenHeight, 3);
  }

  public static void drawBox(Graphics g, String text, int x, int y, int w,
      int h, int anchor) {
    saveClip(g);
    if ((anchor &0x1) != 0) {
      x -= (w >> 1);
    }
    if ((anchor & 0x2) != 0) {
      y -= (h >> 1);
    }
    g.setClip(x, y, w + 1, h + 1);
    int count = w / titleBarSprite.width + 1;
    for (int index = 0; index < count; index++) {
      titleBarSprite.draw(g, x + index * titleBarSprite.width, y);
    }

    accentFont.drawText(g, text, x + (w >> 1), y + (titleBarSprite.height >> 1), 0, 0, 240, ScreenMetrics.screenHeight, 3);

    g.setColor(16777215);
    g.fillRect(x, y + titleBarSprite.height, w, h - titleBarSprite.height);
    g.setColor(0);
    g.drawRect(x, y, w, titleBarSprite.height);
    g.drawRect(x, y + titleBarSprite.height, w, h - titleBarSprite.height);
    restoreClip(g);
  }

  static void drawStats(Graphics g) {
    drawBackground(g);

    int panelHeight = titleBarSprite.height + mainFont.lineHeight * 10 + 20;
    int panelY = (ScreenMetrics.screenHeight - panelHeight) / 2;

    drawBox(g, getString(570360133), 12, panelY, 215, panelHeight, 20);
    panelY += (titleBarSprite.height + 10);

    g.drawRect(22, panelY, 195, mainFont.lineHeight * 10 + 1);

    String raceCount;
    if (menuChoice == 0)
      raceCount = "" + (GameData.sequence[raceView.levelIndex] + 1);
    else {
      raceCount = "1";
    }

    String[] values = { "" + raceView.finishRank,
        raceCount, raceView.lastSplit,
        raceView.bestSplit, tierLetters[raceView.scoreTier] };

    panelY++;

    for (int index = 0; index < statLabelIds.length; index++) {
      if (index % 2 == 0) {
        g.setColor(14145495);
        g.fillRect(23, panelY + (mainFont.lineHeight << 1) * index, 194, mainFont.lineHeight << 1);
      }

      mainFont.drawText(g, getString(statLabelIds[index]), 32, panelY + (mainFont.lineHeight << 1) * index + mainFont.lineHeight, 0, 0, 240, ScreenMetrics.screenHeight, 6);
      (index == statLabelIds.length - 1 ?
          accentFont : mainFont).drawText(g, values[index], 207, panelY + (mainFont.lineHeight << 1) * index + mainFont.lineHeight, 0, 0, 240, ScreenMetrics.screenHeight, 10);
    }
  }

  static void drawLevelSelect(Graphics g) {
    drawBackground(g);

    int panelHeight = titleBarSprite.height + mainFont.lineHeight * 6 + 30;
    int panelY = (ScreenMetrics.screenHeight - panelHeight) / 2;
    drawBox(g, getString(GameData.modeTitleIds[menuChoice]), 30, panelY, 180, panelHeight, 20);
    panelY += titleBarSprite.height + 10;
    g.setColor(12500670);
    g.drawRect(40, panelY, 160, mainFont.lineHeight * 6 + 10);
    panelY += 5;
    int rowStart = panelY;
    int length = subMenuItems.length;

    int selectedRowY = 0;

    for (int index = 0; index < length; index++) {
      if (index == selectedRow) {
        selectedRowY = rowStart;
      } else {
        mainFont.drawText(g, subMenuItems[index], 120, rowStart + mainFont.lineHeight, 0, 0, 240, ScreenMetrics.screenHeight, 3);
      }

      rowStart += (mainFont.lineHeight << 1);
    }

    g.setColor(11131647);
    g.fillRect(41, panelY + (selectedRow * (mainFont.lineHeight << 1)), 159, mainFont.lineHeight << 1);
    mainFont.drawText(g, subMenuItems[(selectedRow)], 120, selectedRowY + mainFont.lineHeight, 0, 0, 240, ScreenMetrics.screenHeight, 3);
  }

  static void drawPauseMenu(Graphics g) {
    if (dialogText == null) {
      int panelHeight = titleBarSprite.height +
          (mainFont.lineHeight * pauseItems.length << 1) + 20;

      int panelY = (ScreenMetrics.screenHeight - panelHeight) / 2;

      int valueWidth =
          mainFont.measureWidth(getString(570360147).toUpperCase());

      drawBox(g, getString(570360132), 120, panelY, 216, panelHeight, 17);
      panelY += (titleBarSprite.height + 5);
      g.setColor(12500670);
      g.drawRect(22, panelY, 196, (mainFont.lineHeight * pauseItems.length << 1) + 10);
      panelY += 5;
      int rowStart = panelY;
      int length = pauseItems.length;

      int selectedRowY = 0;

      for (int index = 0; index < length; index++) {
        if (index == selectedIndex) {
          selectedRowY = rowStart;
        } else {
          mainFont.drawText(g, pauseItems[index], 32, rowStart + mainFont.lineHeight, 0, 0, 240, ScreenMetrics.screenHeight, 6);
          String value = null;
          if (pauseItems[index].equals(getString(570360150))) {
            value = soundEnabled ? getString(570360146) : getString(570360147);
          } else if (pauseItems[index].equals(getString(570360155))) {
            value = vibrateEnabled ? getString(570360146) : getString(570360147);
          }
          if (value != null) {
            mainFont.drawText(g, value, 208 - (valueWidth >> 1),
                rowStart + mainFont.lineHeight, 0, 0, 240, ScreenMetrics.screenHeight, 3);

            arrowIconSprite.draw(g, 228 - valueWidth - 20 - 5,
                rowStart + mainFont.lineHeight, 6, 0);

            arrowIconSprite.draw(g, 213, rowStart +
                mainFont.lineHeight, 10, 2);
          }
        }
        rowStart += (mainFont.lineHeight << 1);
      }

      g.setColor(11131647);
      g.fillRect(23, panelY + selectedIndex * (mainFont.lineHeight << 1), 195, mainFont.lineHeight << 1);
      mainFont.drawText(g, pauseItems[(selectedIndex)], 32, selectedRowY + mainFont.lineHeight, 0, 0, 240, ScreenMetrics.screenHeight, 6);

      String value = null;
      if (pauseItems[(selectedIndex)].equals(getString(570360150))) {
        value = soundEnabled ? getString(570360146) : getString(570360147);
      } else if (pauseItems[(selectedIndex)].equals(getString(570360155))) {
        value = vibrateEnabled ? getString(570360146) : getString(570360147);
      }
      if (value != null) {
        mainFont.drawText(g, value, 208 - (valueWidth >> 1), selectedRowY + mainFont.lineHeight, 0, 0, 240, ScreenMetrics.screenHeight, 3);

        arrowIconSprite.draw(g, 228 - valueWidth - 20 - 5,
            selectedRowY + mainFont.lineHeight, 6, 0);

        arrowIconSprite.draw(g, 213, selectedRowY + mainFont.lineHeight, 10, 2);
      }
      return;
    }
    drawDialog(g);
  }

  static void drawDialog(Graphics g) {
    int panelHeight = (mainFont.lineHeight << 2) + 35;
    int panelY = (ScreenMetrics.screenHeight - panelHeight) / 2;
    g.setColor(16777215);
    g.fillRect(24, panelY, 192, panelHeight);
    g.setColor(0);
    g.drawRect(24, panelY, 192, panelHeight);
    panelY += 10;
    g.setColor(12500670);
    g.drawRect(34, panelY, 172, (mainFont.lineHeight << 1) + 10);
    panelY += 5;
    g.setColor(11131647);
    g.fillRect(35, panelY, 171, mainFont.lineHeight << 1);
    mainFont.drawText(g, getString(570360125), 120, panelY + mainFont.lineHeight, 0, 0, 240, ScreenMetrics.screenHeight, 3);

    int buttonY = panelY + ((mainFont.lineHeight << 1) + 10);
    if (toggleState) {
      g.setColor(11131647);
      g.fillRect(34, buttonY, 40, mainFont.lineHeight << 1);
      g.setColor(12500670);
      g.drawRect(34, buttonY, 40, mainFont.lineHeight << 1);
    } else {
      g.setColor(11131647);
      g.fillRect(166, buttonY, 40, mainFont.lineHeight << 1);
      g.setColor(12500670);
      g.drawRect(166, buttonY, 40, mainFont.lineHeight << 1);
    }
    mainFont.drawText(g, getString(570360285), 54, buttonY +
        mainFont.lineHeight, 0, 0, 240, ScreenMetrics.screenHeight, 3);

    mainFont.drawText(g, getString(570360276), 186, buttonY + mainFont.lineHeight, 0, 0, 240, ScreenMetrics.screenHeight, 3);
  }

  public static void drawBackground(Graphics g) {
    backdrop.draw(g, 0, 0);
    hudSprite.draw(g, 240, 0, 24, 0);
  }

  private static void pushState(){
    stateStack[(stackDepth++)] = (state | selectedIndex << 16);
  }

  private static void toggleOption(int option) {
    boolean oldSound = soundEnabled;
    boolean oldVibrate = vibrateEnabled;
    if (option == 0)
      soundEnabled = (!soundEnabled);
    else
      vibrateEnabled = (!vibrateEnabled);
    if ((soundEnabled) && (!oldSound))
      playSound(184549845, false);
    else if ((vibrateEnabled) && (!oldVibrate)) {
      vibrate(800);
    }
    if (!soundEnabled) {
      stopSound();
    }
  }

  public static void loadResources() {
    int[] stages = loadIntArray(622133697);
    int[] frames = loadIntArray(622133694);
    loadTotal = 77;
    loadedCount = 0;
    loadDataArray(stages);
    introFrames = new Sprite[frames.length];
    for (int i = 0; i < frames.length; i++) {
      introFrames[i] = new Sprite(loadData(frames[i]));
      loadedCount += 1;
    }
    defaultPlayerName = getString(570360309);

    if (demoText == null) {
      demoText = getString(570360184);
    }

    loadSprites();
  }

  private static void layoutScrollText(String text) {
    if (text != null) {
      int lineCount;
      scrollVisible = Math.min(
          lineCount = (scrollLines = wrapText(text,
          dialogWidth - 8 - 8))[1].length,
          (dialogHeight - 8) / (smallFont.lineHeight + 4));
      scrollTotal = lineCount;
      scrollPos = 0;
    }
  }

  static void drawScrollText(Graphics g, int x, int y, int w, int h,
      boolean stretch) {
    if (scrollLines == null)
      return;
    g.setColor(11131647);
    g.fillRect(x, y, w, h);
    g.setColor(37119);
    g.drawRect(x, y, w, h);

    if ((scrollTotal > 1) && (scrollTotal != scrollVisible)) {
      int thumb = Math.max(10, h / scrollTotal);
      int thumbX = x + w - 8;
      int thumbY = y + (h - thumb) * scrollPos
          / (scrollTotal - scrollVisible) + 1;
      g.setColor(37119);
      g.drawLine(x + w - 8, y, x + w - 8, y + h);
      g.fillRect(thumbX, thumbY, 8, thumb);
    }
    int lineY = y + 4;
    for (int line = scrollPos; line < scrollPos + scrollVisible; line++) {
      int prefix = 0;

      char[] chars = scrollLines[0];
      char[] offsets = scrollLines[1];
      char[] widths = scrollLines[2];

      int globalFont = 0;
      int versionLine = 0;
      // '\t' lines use the global font, '%' lines show the version
      switch (chars[offsets[line]]) {
        case 9:
          globalFont = 1;
          break;
        case 11:
          prefix = 1;
          break;
        case 12:
          prefix = 1;
          break;
        case 37:
          versionLine = 1;
      }

      if (globalFont != 0)
        drawGlyphs(g, chars, offsets[line] + prefix, widths[line] - prefix,
            120, lineY + 1, 0, 0, 240, ScreenMetrics.screenHeight, 17);
      else if (versionLine != 0)
        smallFont.drawText(g, versionString, 120, lineY + 1, 0, 0, 240, ScreenMetrics.screenHeight, 17);
      else {
        smallFont.drawChars(g, chars, offsets[line] + prefix,
            widths[line] - prefix, 120, lineY + 1, 0, 0, 240, ScreenMetrics.screenHeight, 17);
      }

      lineY += smallFont.lineHeight + 4;
    }
  }

  private static void setDialogY(int y) {
    dialogWidth = 180;
    dialogHeight = y;
  }

  static void saveSettings() {
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream(1024);

      DataOutputStream out;
      (out = new DataOutputStream(stream)).write(trackGrades);
      out.write(trackRaced);
      out.write(trackUnlocked);
      out.write(carUnlocked);
      out.writeByte(unlockLevel);
      out.writeByte(selectedCar);
      stream.close();
      writeRecord(1, 1, stream.toByteArray());
    } catch (IOException _ex) {
    }
  }

  public static final int sin(int angle){
    int flipSign = 0;
    int negativeInput = 0;

    if (angle < 0) {
      angle = -angle;
      negativeInput = 1;
    }
    while (angle >= 360) {
      angle -= 360;
    }
    if (angle > 180) {
      angle = 360 - angle;
      flipSign = 1;
    }
    if ((angle > 90) && (angle <= 180)) {
      angle = 180 - angle;
    }
    int tableIndex;
    int value;
    if ((tableIndex = angle * 90 / 90) < 90) {
      // quarter-wave table, values stored as unsigned bytes
      if (sinTableBytes == null) {
        sinTableBytes = new byte[90];
        sinTableBytes[0] = 0;
        sinTableBytes[1] = 4;
        sinTableBytes[2] = 8;
        sinTableBytes[3] = 13;
        sinTableBytes[4] = 17;
        sinTableBytes[5] = 22;
        sinTableBytes[6] = 26;
        sinTableBytes[7] = 31;
        sinTableBytes[8] = 35;
        sinTableBytes[9] = 40;
        sinTableBytes[10] = 44;
        sinTableBytes[11] = 48;
        sinTableBytes[12] = 53;
        sinTableBytes[13] = 57;
        sinTableBytes[14] = 61;
        sinTableBytes[15] = 66;
        sinTableBytes[16] = 70;
        sinTableBytes[17] = 74;
        sinTableBytes[18] = 79;
        sinTableBytes[19] = 83;
        sinTableBytes[20] = 87;
        sinTableBytes[21] = 91;
        sinTableBytes[22] = 95;
        sinTableBytes[23] = 100;
        sinTableBytes[24] = 104;
        sinTableBytes[25] = 108;
        sinTableBytes[26] = 112;
        sinTableBytes[27] = 116;
        sinTableBytes[28] = 120;
        sinTableBytes[29] = 124;
        sinTableBytes[30] = -128;
        sinTableBytes[31] = -125;
        sinTableBytes[32] = -121;
        sinTableBytes[33] = -117;
        sinTableBytes[34] = -113;
        sinTableBytes[35] = -110;
        sinTableBytes[36] = -106;
        sinTableBytes[37] = -102;
        sinTableBytes[38] = -99;
        sinTableBytes[39] = -95;
        sinTableBytes[40] = -92;
        sinTableBytes[41] = -89;
        sinTableBytes[42] = -85;
        sinTableBytes[43] = -82;
        sinTableBytes[44] = -79;
        sinTableBytes[45] = -75;
        sinTableBytes[46] = -72;
        sinTableBytes[47] = -69;
        sinTableBytes[48] = -66;
        sinTableBytes[49] = -63;
        sinTableBytes[50] = -60;
        sinTableBytes[51] = -58;
        sinTableBytes[52] = -55;
        sinTableBytes[53] = -52;
        sinTableBytes[54] = -49;
        sinTableBytes[55] = -47;
        sinTableBytes[56] = -44;
        sinTableBytes[57] = -42;
        sinTableBytes[58] = -39;
        sinTableBytes[59] = -37;
        sinTableBytes[60] = -35;
        sinTableBytes[61] = -33;
        sinTableBytes[62] = -30;
        sinTableBytes[63] = -28;
        sinTableBytes[64] = -26;
        sinTableBytes[65] = -24;
        sinTableBytes[66] = -23;
        sinTableBytes[67] = -21;
        sinTableBytes[68] = -19;
        sinTableBytes[69] = -18;
        sinTableBytes[70] = -16;
        sinTableBytes[71] = -14;
        sinTableBytes[72] = -13;
        sinTableBytes[73] = -12;
        sinTableBytes[74] = -10;
        sinTableBytes[75] = -9;
        sinTableBytes[76] = -8;
        sinTableBytes[77] = -7;
        sinTableBytes[78] = -6;
        sinTableBytes[79] = -5;
        sinTableBytes[80] = -4;
        sinTableBytes[81] = -4;
        sinTableBytes[82] = -3;
        sinTableBytes[83] = -2;
        sinTableBytes[84] = -2;
        sinTableBytes[85] = -1;
        sinTableBytes[86] = -1;
        sinTableBytes[87] = -1;
        sinTableBytes[88] = -1;
        sinTableBytes[89] = -1;
      }

      if ((value = sinTableBytes[tableIndex]) < 0)
        value += 256;
    } else {
      value = 256;
    }
    if (flipSign != 0)
      value = -value;
    if (negativeInput != 0)
      value = -value;
    return value <<2;
  }

  private static void saveSettingsData() {
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream(512);

      DataOutputStream out;
      (out = new DataOutputStream(stream)).writeBoolean(vibrateEnabled);
      if (!demoEnabled)
        writeScores(out);
      int padding = 512 - stream.size();
      while (padding-- > 0) {
        stream.write(0);
      }
      stream.close();
      writeRecord(0, 1, stream.toByteArray());
    } catch (IOException _ex) {
    }
  }

  public static void setScreenSize(int w, int h) {
    int height = h + extraHeight;
    if ((doubleBuffer) && ((height > screenHeight) || (w > screenWidth))) {
      backBuffer = null;
      backBuffer = Image.createImage(w, height);
    }

    clipHeightMax = 416;
    clipWidthMax = 352;
    screenWidth = 240;
    screenHeight = ScreenMetrics.screenHeight;
  }

  public static void runGameLoop() {
    Thread thread = Thread.currentThread();
    synchronized (gameCanvas) {
      while (activeThread != null) {
        if (gameThread != thread) {
          return;
        }

        try {
          Thread.sleep(100L);
        } catch (InterruptedException _ex) {
        }
      }
      activeThread = thread;
    }
    while (gameThread == activeThread) {

      gamePaused = false;
      try {
        long now;
        long frameMs;
        while ((frameMs =
            (now = System.currentTimeMillis()) - lastFrameMs) < 10L) {
        }
        lastFrameMs = now;

        if ((idleTimeoutMs > 0) && (frameMs > idleTimeoutMs)) {
          pauseGame(false);
        }

        if (frameMs > 1000L)
          frameMs = frameDeltaMs;
        frameDeltaMs = frameMs;

        if (threadStopped) {
          try {
            Thread.sleep(100L);
          } catch (InterruptedException _ex) {
          }
        }
        else {
          synchronized (midlet) {
            inputState = pendingInput;
            pendingInput = 0;

            int dt = (int) frameMs;
            int inputPresent = inputState != 0 ? 1 : 0;
            int menuKind = menuType;
            boolean cancelPressed = isKeyPressed(8388608);
            int anyKeyPressed = (!isKeyPressed(16777216)) &&
                (!isKeyPressed(32768)) ? 0 : 1;

            int action = 0;
            viewX = startViewX;
            viewY = startViewY;
            if (state >= 100) {
              if (demoEnabled) {
                demoTimeUsed += dt;
                if ((demoTimeLimit > 0) && (demoTimeUsed > demoTimeLimit)) {
                  messageText = timeExpiredText;
                }
              }
              boolean backKey = isKeyPressed(2097152);

              switch (state) {
                case 100:
                  action = 101;
                  break;
                case 101:
                  if ((backKey) || (resumePending)) {
                    pushState();
                    action = 32;
                    stateStartTime = System.currentTimeMillis();
                  } else {
                    raceView.update();
                  }
              }
            }
            else {
              if ((cancelPressed) && (stackDepth > 0)) {
                action = 1;
              }
              if(anyKeyPressed != 0) {

                switch (state) {
                  case 44:
                    loadSprites();
                    if (menuChoice == 0) {
                      if ((demoMode == 1) || (demoMode == 2))
                        action = 56;
                      else if (raceView.levelUnlocked) {
                        raceView.levelUnlocked = false;
                        if (raceView.levelIndex == 6)
                          action = 48;
                        else if (raceView.levelIndex == 5)
                          action = 43;
                        else
                          action = 46;
                      }
                      else
                        action = 43;
                    } else {
                      action = 51;
                    }
                    break;
                  case 45:
                    action = 43;
                    break;
                  case 46:
                    action = 45;
                    break;
                  case 48:
                    action = 22;
                }
                if (action != 0) {
                  pushState();
                }
                switch (state) {
                  case 24:
                    action = 22;
                    break;
                  case 33: {
                    String label = getString(570360285);
                    String selected = null;
                    if (menuType == 1) {
                      selected = menuItems[(selectedIndex)];
                    }
                    action = (toggleState = label.equals(selected)) ? dialogYesState : dialogNoState;
                    break;
                  }
                  case 34:
                    action = 30;
                    break;
                  case 35:
                    action = 39;
                    break;
                  case 36:
                    pendingState = 39;
                    action = 35;
                    break;
                }
              }

              switch (state) {
                case 2:
                  state = 3;
                  break;
                case 3: {
                  try {
                    DataInputStream stream;
                    resourceIndex = new int[(stream =
                        openStream(538247619)).readInt()];
                    for (int i = 0; i < resourceIndex.length; i++) {
                      resourceIndex[i] = stream.readInt();
                    }
                    int languageCount;
                    languageCodes = new String[(languageCount = stream.readUnsignedByte())];
                    languageNames = new String[languageCount];
                    languageBanks = new int[languageCount];
                    for (int i = 0; i < languageCount; i++) {
                      languageCodes[i] = stream.readUTF();
                      languageNames[i] = stream.readUTF();
                      languageBanks[i] = stream.readInt();
                    }
                  }
                  catch (IOException _ex) {
                  }
                  versionString =
                      midlet.getPropertyOr("MIDlet-Version", "0.0.0");
                  leftKeyCode =
                      Integer.parseInt(
                      midlet.getPropertyOr("Glu-Left-Key-Code", String.valueOf(-6)));

                  rightKeyCode =
                      Integer.parseInt(
                      midlet.getPropertyOr("Glu-Right-Key-Code", String.valueOf(-7)));

                  backKeyCode =
                      Integer.parseInt(
                      midlet.getPropertyOr("Glu-Back-Key-Code", String.valueOf(-8)));

                  initCommands(parseBool(midlet.getPropertyOr("Glu-Softkey-Reverse", null)));
                  initCommands(reverseSoftkeys || Integer.parseInt(midlet.getPropertyOr("ms-skPos", "0")) == 1);

                  if (demoEnabled = parseBool(midlet.getPropertyOr("Glu-Demo-Enabled", null))) {
                    demoUrl = midlet.getPropertyOr("Glu-Demo-URL", null);
                    demoText = midlet.getPropertyOr("Glu-Demo-Text", null);
                    demoMenuLabel = midlet.getPropertyOr("Glu-Demo-Menu", null);
                    demoPlayLimit =
                        Integer.parseInt(midlet.getPropertyOr("Glu-Demo-Play-Limit", "0"));

                    demoTimeLimit =
                        Integer.parseInt(midlet.getPropertyOr("Glu-Demo-Time-Limit", "0"));

                    Integer.parseInt(midlet.getPropertyOr("Glu-Demo-Game-Limit", "0"));

                    // "head~play-limit part~time-limit part~tail": keep the part matching the limit
                    String info = midlet.getPropertyOr("Glu-Demo-Info-Text", "");
                    int firstTilde = info.indexOf('~') + 1;
                    int secondTilde = info.indexOf('~', firstTilde);
                    int lastTilde = info.lastIndexOf('~');
                    demoInfo = info.substring(0, firstTilde - 1);

                    if (demoPlayLimit != 0)
                      demoInfo = new StringBuffer().append(demoInfo).append(info.substring(firstTilde,
                          secondTilde)).toString();

                    else {
                      demoInfo = new StringBuffer().append(demoInfo).append(info.substring(secondTilde + 1,
                          lastTilde)).toString();

                    }
                    demoInfo = new StringBuffer().append(demoInfo).append(info.substring(lastTilde + 1)).toString();
                    playExpiredText =
                        midlet.getPropertyOr("Glu-Demo-Play-Expired-Text", null);

                    timeExpiredText =
                        midlet.getPropertyOr("Glu-Demo-Time-Expired-Prompt-Text", null);
                    midlet.getPropertyOr("Glu-Demo-Time-Expired-URL-Text", null);
                    upgradePrompt =
                        midlet.getPropertyOr("Glu-Demo-Upgrade-Prompt-Text", null);
                    upgradeUrl =
                        midlet.getPropertyOr("Glu-Demo-Upgrade-URL-Text", null);
                    midlet.getPropertyOr("Glu-Demo-Unavailable-Text", null);
                  }
                  if ((upsellUrl =
                      midlet.getPropertyOr("ms-upSellUrl",
                      null)) == null) {
                    upsellMode = 0;
                  } else
                    upsellMode =
                        Integer.parseInt(
                        midlet.getPropertyOr("ms-upSell",
                        "0"));
                  if ((demoModeUrl =
                      midlet.getPropertyOr("ms-demoUrl",
                      null)) == null) {
                    demoMode = 0;
                  } else
                    demoMode =
                        Integer.parseInt(
                        midlet.getPropertyOr("ms-demoMode",
                        "0"));
                  upsellModeDefault = 2;

                  demoModeDefault = 2;

                  ignoreNotify =
                      parseBool(midlet.getPropertyOr("Glu-Ignore-Notify", null));
                  upsellFlag =
                      midlet.getPropertyOr("Glu-Upsell", "0");
                  upsellLinkUrl =
                      midlet.getPropertyOr("Glu-Upsell-URL", null);
                  parseBool(midlet.getPropertyOr("Glu-No-Vibration", null));

                  settingsDisabled =
                      parseBool(midlet.getPropertyOr("Glu-No-Settings", null));

                  doubleBuffer =
                      parseBool(midlet.getPropertyOr("Glu-Use-Double-Buffer", null));

                  parseBool(midlet.getPropertyOr("Glu-Cheats-Enable", null));

                  testLocalisation =
                      parseBool(midlet.getPropertyOr("Glu-Test-Localisation", null));

                  idleTimeoutMs = 2000;
                  selectLanguage("multi");
                  setScreenSize(
                      gameCanvas.getWidth(),
                      gameCanvas.getHeight());

                  int loaded = 0;
                  if (hasBank(0)) {
                    try {
                      byte[] bytes = readRecord(0, 1);
                      DataInputStream stream;
                      vibrateEnabled =
                          (stream = new DataInputStream(
                          new ByteArrayInputStream(
                          bytes))).readBoolean();
                      readScores(stream);
                      loaded = 1;
                    } catch (IOException _ex) {
                      deleteRecordStore(0);
                      throw new RuntimeException("Control:  Could not load settings");
                    }
                  }

                  if (loaded == 0) {
                    vibrateEnabled = true;
                    resetScores(defaultPlayerName);
                  }
                  if (demoEnabled) {
                    if (hasBank(2)) {
                      byte[] bytes = readRecord(2, 1);
                      Object placeholder = null;
                      demoPlaysLeft = bytes[0];
                    } else {
                      demoPlaysLeft = demoPlayLimit;
                    }
                  }

                  int loadedSettings = 0;
                  if (hasBank(1)) {
                    try {
                      byte[] bytes = readRecord(1, 1);
                      DataInputStream stream;

                      (stream =
                          new DataInputStream(new ByteArrayInputStream(
                          bytes))).readFully(trackGrades);

                      stream.readFully(trackRaced);

                      stream.readFully(trackUnlocked);

                      stream.readFully(carUnlocked);

                      unlockLevel = stream.readByte();

                      selectedCar = stream.readByte();

                      loadedSettings = 1;
                    } catch (IOException _ex) {
                      deleteRecordStore(1);
                      throw new RuntimeException("Control:  Could not load settings");
                    }
                  }
                  if (loadedSettings == 0) {
                    trackGrades = new byte[]{-1, -1, -1, -1, -1, -1, -1};

                    trackRaced = new byte[7];

                    trackUnlocked = new byte[7];

                    carUnlocked = new byte[6];

                    unlockLevel = 0;

                    selectedCar = -1;
                  }

                  beginMenu(0);
                  loadFont(33554928, 50332176);
                  mainFont = new BitmapFont(33554888, 50332127);
                  smallFont = new BitmapFont(33554903, 50332102);
                  scrollFont = smallFont;
                  accentFont = new BitmapFont(33554907, 50332107);
                  action = languageIndex == -1 ? 4 : 5;
                  break;
                }
                case 4: {
                  int next = 0;
                  anyKeyPressed = (inputState != 0) ? 1 : 0;

                  if (anyKeyPressed != 0) {
                    boolean fire = isKeyPressed(4194304);
                    anyKeyPressed = ((isKeyPressed(16777216)) ||
                        (isKeyPressed(32768))) ?
                        1 : 0;
                    int bits = inputState;
                    int length = languageNames.length;

                    if ((bits & 0x100) != 0) {
                      selectedRow = ((selectedRow + length - 1) % length);
                    } else if ((bits & 0x80) != 0) {
                      selectedRow = ((selectedRow + length + 1) % length);
                    } else if ((fire) || (anyKeyPressed != 0)) {
                      selectLanguage(languageCodes[selectedRow]);
                      next = 5;
                    }
                  }
                  action = next;
                  break;
                }
                case 5:
                  loadDataArray(loadIntArray(622133696));
                  confirmItems = new String[] {
                      getString(570360276), getString(570360285)
                  };

                  introSprite = new Sprite(loadData(33554935));
                  okText = getString(570360265).toCharArray();
                  altRightText = getString(570360332).toCharArray();
                  altLeftText = getString(570360275).toCharArray();
                  loadBarSprite = new Sprite(loadData(570884568));
                  loadFillSprite = new Sprite(loadData(570884551));

                  loadTipSprite = new Sprite(loadData(570884627));
                  cursorSprite = new Sprite(loadData(570884548));
                  action = 6;
                  break;
                case 6: {
                  int next = 0;
                  anyKeyPressed = (inputState != 0) ? 1 : 0;
                  if (anyKeyPressed != 0) {
                    // typed digit sequences switch the demo and upsell modes
                    cheatCode *= 10;
                    cheatCode %= 100000;
                    cheatCode += numberKey;
                    if (cheatCode == 13791) {
                      demoMode = 1;
                      demoModeUrl = "http://www.publisher.example";
                    } else if (cheatCode == 13792) {
                      demoMode = 2;
                      demoModeUrl = "http://www.publisher.example";
                    } else if (cheatCode == 13793) {
                      upsellMode = 1;
                      upsellUrl = "http://www.publisher.example";
                    } else if (cheatCode == 13794) {
                      upsellMode = 2;
                      upsellUrl = "http://www.publisher.example";
                    } else if (cheatCode == 13796) {
                      demoMode = demoModeDefault;
                      upsellMode = upsellModeDefault;
                      demoModeUrl = "http://www.publisher.example";
                      upsellUrl = "http://www.publisher.example";
                    }

                    boolean fire = isKeyPressed(4194304);
                    anyKeyPressed = ((isKeyPressed(16777216)) ||
                        (isKeyPressed(32768))) ?
                        1 : 0;
                    int bits;
                    if ((((bits = inputState) & 0x100) == 0) && ((bits & 0x80) == 0)) {
                      if ((fire) || (anyKeyPressed != 0)) {
                        next = 7;
                      }
                    } else {
                      toggleState = (!toggleState);
                    }
                  }
                  action = next;
                  break;
                }
                case 7:
                case 8:
                  if (toggleState)
                    soundEnabled = true;
                  action = 9;
                  break;
                case 9:
                  animTimer += Math.min(dt, 200);
                  if (inputPresent != 0) {
                    action = 12;
                  } else if (animTimer > 1500) {
                    action = 10;
                  } else {
                    int phase = animTimer % 500 - 250;
                    viewY = (slideY * (phase * phase) / 62500);
                    viewX = (screenWidth - slideX + slideX
                          * (1500 - animTimer) / 1500);
                    displaySprite = introFrames[0];
                  }
                  break;
                case 10:
                  if (inputPresent != 0) {
                    action = 12;
                  } else {
                    if (tickTimer(1, dt)) {
                      animTimer += 1;
                    }
                    if (animTimer < introFrames.length) {
                      displaySprite = introFrames[(animTimer)];
                    }
                    else
                      action = 11;
                  }
                  break;
                case 11:
                  if ((inputPresent != 0) || (tickTimer(1, dt))) {
                    action = 12;
                  }
                  break;
                case 12:
                  if (threads[0] == null) {
                    action = 13;
                  } else {
                    loadPercent = ((loadedCount + loadIndex) * 100 / (loadTotal + 1));
                  }
                  break;
                case 13:
                  if ((inputPresent == 0)
                       && (!tickTimer(1, dt))) {
                    animTimer += dt;
                  } else {
                    introSprite = null;
                    action = 14;
                  }
                  break;
                case 14:
                  if (menuKind == 6)
                    action = 14;
                  break;
                case 21:
                  action = 47;
                  break;
                case 22: {
                  int act = 0;
                  anyKeyPressed = (inputState != 0) ? 1 : 0;
                  if (anyKeyPressed != 0) {
                    cheatCode *= 10;
                    cheatCode %= 10000;
                    cheatCode += numberKey;
                    if (cheatCode == 1379) {
                      cheatUnlocked = true;
                    }
                    boolean fire = isKeyPressed(4194304);
                    anyKeyPressed = ((isKeyPressed(16777216)) ||
                        (isKeyPressed(32768))) ?
                        1 : 0;

                    int bits = inputState;
                    int count = mainMenuItems.length > 10 ? 10 : mainMenuItems.length;
                    if ((bits & 0x100) != 0) {
                      selectedRow = ((selectedRow + count - 1) % count);
                    } else if ((bits & 0x80) != 0) {
                      selectedRow = ((selectedRow + 1) % count);
                    } else if ((fire) || (anyKeyPressed != 0)) {
                      String label;
                      if ((label = mainMenuItems[selectedRow]).equals(getString(570360169))) {
                        menuChoice = 0;
                        if (selectedCar < 0)
                          act = 41;
                        else {
                          tierChoice = selectedCar;
                          RaceView.instance.driverIndex = 0;
                          act = 43;
                        }
                      } else if (label.equals(getString(570360170))) {
                        if ((demoMode != 1) && (demoMode != 2)) {
                          menuChoice = 1;
                          act = 41;
                        }
                      } else if (label.equals(getString(570360171))) {
                        menuChoice = 2;
                        act = 40;
                      } else if (label.equals(getString(570360165))) {
                        act = 28;
                      } else if (label.equals(getString(570360149))) {
                        act = 24;
                      } else if (label.equals(getString(570360161))) {
                        act = 27;
                      } else if (label.equals(getString(570360163))) {
                        act = 28;
                      } else if (label.equals(getString(570360164))) {
                        act = 29;
                      } else if (label.equals(getString(0))) {
                        act = 37;
                      } else if (label.equals(getString(570360174))) {
                        act = 50;
                      } else if ((demoEnabled) && (label.equals(demoMenuLabel))) {
                        pendingState = 1;
                        act = 35;
                      } else if (label.equals(getString(570360175))) {
                        if (upsellMode == 2) {
                          stopSound();
                          linkUrl = upsellUrl;
                          act = 38;
                        } else if (upsellMode == 1) {
                          act = 52;
                        }
                      } else if (label.startsWith(getString(570360178))) {
                        if (demoMode == 2) {
                          stopSound();
                          linkUrl = demoModeUrl;
                          act = 38;
                        } else if (demoMode == 1) {
                          act = 58;
                        }
                      } else if (label.startsWith(getString(570360179))) {
                        act = 55;
                      } else {
                        dialogText = getString(570360158);
                        dialogYesState = 39;
                        act = 33;
                      }
                    }
                  }
                  action = act;
                  break;
                }
                case 27: {
                  int act = 0;
                  anyKeyPressed = inputState != 0 ? 1 : 0;
                  if (anyKeyPressed != 0) {
                    boolean fire = isKeyPressed(4194304);
                    boolean back = isKeyPressed(2097152);

                    anyKeyPressed = ((isKeyPressed(16777216)) ||
                        (isKeyPressed(32768))) ?
                        1 : 0;
                    int bits = inputState;
                    boolean dismissedInfo = false;
                    if ((!confirmOpen) && (!infoOpen)) {
                      if ((bits & 0x100) != 0)
                        selectedRow =
                            ((selectedRow + settingsItems.length - 1) % settingsItems.length);
                      else if ((bits & 0x80) != 0)
                        selectedRow = ((selectedRow + 1) % settingsItems.length);
                      else if (((bits & 0x40) == 0) && ((bits & 0x20) == 0)) {
                        if ((fire) || (anyKeyPressed != 0)) {
                          String label;
                          if ((label = settingsItems[(selectedRow)]).startsWith(getString(570360150)))
                            toggleOption(0);
                          else if (label.startsWith(getString(570360155)))
                            toggleOption(1);
                          else if (label.startsWith(getString(570360162))) {
                            confirmOpen = true;
                          }
                        }
                      } else {
                        String label;
                        if ((label = settingsItems[(selectedRow)]).startsWith(getString(570360150)))
                          toggleOption(0);
                        else if (label.startsWith(getString(570360155)))
                          toggleOption(1);
                      }
                    } else if (confirmOpen) {
                      if (((bits & 0x40) == 0) && ((bits & 0x20) == 0)) {
                        if ((fire) || (anyKeyPressed != 0)) {
                          if (toggleState) {
                            trackGrades = new byte[] {
                                -1, -1, -1, -1, -1, -1, -1
                            };

                            trackRaced = new byte[7];

                            trackUnlocked = new byte[7];

                            carUnlocked = new byte[6];

                            trackUnlocked[0] = 1;
                            carUnlocked[0] = 1;
                            unlockLevel = 0;
                            selectedCar = -1;
                            saveSettings();
                            infoOpen = true;
                          }
                          confirmOpen = false;
                          toggleState = false;
                        }
                      } else {
                        toggleState = (!toggleState);
                      }
                    } else if (infoOpen) {
                      // any key only closes the info box
                      infoOpen = false;
                      dismissedInfo = true;
                    }

                    if ((back) && (!dismissedInfo)) {
                      if (confirmOpen) {
                        confirmOpen = false;
                        toggleState = false;
                      } else {
                        act = 22;
                      }
                    }
                  }

                  action = act;
                  break;
                }
                case 28:
                case 52:
                case 58: {
                  int act = 0;
                  anyKeyPressed = inputState != 0 ? 1 : 0;
                  if (anyKeyPressed != 0) {
                    boolean back = isKeyPressed(2097152);

                    int bits;
                    if (((bits = inputState) & 0x100) != 0) {
                      if (scrollPos > 0) {scrollPos -= 1;}
                    } else if (((bits & 0x80) != 0) && (scrollPos < scrollTotal - scrollVisible)) {
                      scrollPos += 1;
                    }

                    if(back) {
                      act = 1;
                    }
                  }
                  action = act;
                  break;
                }
                case 29: {
                  int act = 0;
                  anyKeyPressed = inputState != 0 ? 1 : 0;

                  if (anyKeyPressed != 0) {
                    boolean back = isKeyPressed(2097152);

                    int bits;
                    if (((bits = inputState) & 0x100) != 0) {
                      if (scrollPos > 0)
                        scrollPos -= 1;
                    }
                    else if (((bits & 0x80) != 0) &&
                        (scrollPos < scrollTotal - scrollVisible))
                      scrollPos += 1;

                    if (back)
                      act = 22;
                  }
                  action = act;
                  break;
                }
                case 30:
                  action = 41;
                  break;
                case 31:
                  insertScore(0, null);
                  saveSettingsData();

                  action = 24;
                  break;
                case 32: {
                  int act = 0;
                  anyKeyPressed = inputState != 0 ? 1 : 0;
                  if (anyKeyPressed != 0) {
                    boolean back = isKeyPressed(2097152);
                    boolean fire = isKeyPressed(4194304);

                    anyKeyPressed = ((isKeyPressed(16777216)) ||
                        (isKeyPressed(32768))) ?
                        1 : 0;

                    int bits = inputState;
                    String label = pauseItems[(selectedIndex)];

                    if (dialogText == null) {
                      if (((bits & 0x40) != 0)
                          || ((bits & 0x20) != 0)) {
                        if (label.startsWith(getString(570360150)))
                          toggleOption(0);
                        else if (label.startsWith(getString(570360155)))
                          toggleOption(1);
                      }

                      if ((fire) || (anyKeyPressed != 0)) {
                        if (label.equals(getString(570360168))) {
                          act = 100;
                        } else if (label.equals(getString(570360165))) {
                          act = 28;
                        } else if (label.equals(getString(570360161))) {
                          act = 27;
                        } else if (label.equals(getString(570360153))) {
                          dialogText = "";
                          toggleState = false;
                        } else if (label.startsWith(getString(570360150)))
                          toggleOption(0);
                        else if (label.startsWith(getString(570360155)))
                          toggleOption(1);
                        else {
                          act = 101;
                        }
                        heldInput = 0;
                      }
                    } else {
                      if (((bits & 0x40) != 0)
                          || ((bits & 0x20) != 0)) {
                        toggleState = (!toggleState);
                      }
                      else if ((fire) || (anyKeyPressed != 0)) {
                        dialogText = null;
                        if (toggleState) {
                          if ((demoMode == 1) || (demoMode == 2))
                            act = 56;
                          else
                            act = 22;
                          raceView.release();
                        }
                      }
                    }
                    if (back) {
                      act = 101;
                    }
                  }
                  action = act;
                  break;
                }
                case 38:
                  requestUrl = linkUrl;
                  action = 39;
                  break;
                case 40: {
                  int act = 0;
                  anyKeyPressed = inputState != 0 ? 1 : 0;
                  if (anyKeyPressed != 0) {
                    boolean fire = isKeyPressed(4194304);
                    boolean back = isKeyPressed(2097152);

                    anyKeyPressed = ((isKeyPressed(16777216)) ||
                        (isKeyPressed(32768))) ?
                        1 : 0;

                    int bits = inputState;
                    int length = setupOptions.length;
                    if ((bits & 0x100) != 0)
                      selectedRow = ((selectedRow + length - 1) % length);
                    else if ((bits & 0x80) != 0)
                      selectedRow = ((selectedRow + length + 1) % length);
                    else if ((!fire) && (anyKeyPressed == 0)) {
                      if (back) {
                        act = 22;
                      }
                    } else if ((demoMode != 1) && (demoMode != 2)) {
                      String label;
                      if ((label = setupOptions[selectedRow]).equals(getString(570360172))) {
                        menuChoice = 3;
                        act = 41;
                      } else if (label.equals(getString(570360173))) {
                        menuChoice = 4;
                        act = 41;
                      }
                    }
                  }

                  action = act;
                  break;
                }
                case 41: {
                  int act = 0;
                  anyKeyPressed = inputState != 0 ? 1 : 0;
                  if (anyKeyPressed != 0) {
                    boolean fire = isKeyPressed(4194304);
                    boolean back = isKeyPressed(2097152);

                    anyKeyPressed = ((isKeyPressed(16777216)) ||
                        (isKeyPressed(32768))) ?
                        1 : 0;
                    int bits;
                    if ((((bits = inputState) & 0x40) == 0) && ((bits & 0x20) == 0)) {
                      if ((!fire) && (anyKeyPressed == 0)) {
                        if (back) {
                          act = 22;
                        }
                      } else {
                        String label;
                        if ((label = tierOptions[(selectedRow)]).equals(getString(570360144)))
                          tierChoice = 0;
                        else if (label.equals(getString(570360145))) {
                          tierChoice = 1;
                        }
                        if (menuChoice == 0) {
                          if ((demoMode == 1) || (demoMode == 2)) {
                            unlockLevel = 0;
                          }
                          selectedCar = tierChoice;
                          RaceView.instance.driverIndex = 0;
                          act = 43;
                        } else {
                          act = 42;
                        }
                      }
                    } else {
                      selectedRow = (1 - selectedRow);
                    }
                  }
                  action = act;
                  break;
                }
                case 42: {
                  int act = 0;
                  anyKeyPressed = inputState != 0 ? 1 : 0;
                  if (anyKeyPressed != 0) {
                    boolean fire = isKeyPressed(4194304);
                    boolean back = isKeyPressed(2097152);

                    anyKeyPressed = ((isKeyPressed(16777216)) ||
                        (isKeyPressed(32768))) ?
                        1 : 0;
                    int bits = inputState;
                    int length = driverNames.length;
                    if ((bits & 0x40) != 0)
                      driverIndex = ((driverIndex + length - 1) % length);
                    else if ((bits & 0x20) != 0)
                      driverIndex = ((driverIndex + 1) % length);
                    else if (((fire) || (anyKeyPressed != 0)) &&
                        ((carUnlocked[driverIndex] == 1) || (cheatUnlocked))) {
                      RaceView.instance.driverIndex = driverIndex;
                      act = 43;
                    } else if (back) {
                      act = 22;
                    }
                  }
                  action = act;
                  break;
                }
                case 43: {
                  int act = 0;
                  anyKeyPressed = inputState != 0 ? 1 : 0;
                  if (anyKeyPressed != 0) {
                    boolean fire = isKeyPressed(4194304);
                    boolean back = isKeyPressed(2097152);

                    anyKeyPressed = ((isKeyPressed(16777216)) ||
                        (isKeyPressed(32768))) ?
                        1 : 0;
                    int bits = inputState;
                    int length = trackNames.length;
                    if ((menuChoice != 0) &&
                        ((bits & 0x40) != 0))
                      trackIndex = ((trackIndex + length - 1) % length);
                    else if ((menuChoice != 0) &&
                        ((bits & 0x20) != 0))
                      trackIndex = ((trackIndex + 1) % length);
                    else if (((fire) || (anyKeyPressed != 0)) &&
                        ((trackUnlocked[trackIndex] == 1) || (cheatUnlocked))) {
                      stopSound();
                      currentPlayer = null;
                      RaceView.instance.levelIndex = trackIndex;
                      RaceView.instance.sceneryIndex = GameData.sequence[trackIndex];

                      RaceView.instance.lapCount =
                          GameData.sequence[trackIndex];

                      act = 49;
                    } else if (back) {
                      if (menuChoice == 0)
                        act = 22;
                      else {
                        act = 42;
                      }
                    }
                  }
                  action = act;
                  break;
                }
                case 47: {
                  int act = 0;
                  if ((inputState != 0) || (keepPlaying)) {
                    act = 22;
                    if (keepPlaying)
                      keepPlaying = false;
                  }
                  action = act;
                  break;
                }
                case 49: {
                  int act = 0;
                  RaceView.loadStage = (updateCount++);
                  try {
                    raceView.load();
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                  if (updateCount == 10) {
                    act = 101;
                    updateCount = 0;
                    RaceView.loadStage = 0;
                  }
                  action = act;
                  break;
                }
                case 50: {
                  int act = 0;
                  anyKeyPressed = inputState != 0 ? 1 : 0;
                  if (anyKeyPressed != 0) {
                    boolean back = isKeyPressed(2097152);
                    boolean fire = isKeyPressed(4194304);

                    anyKeyPressed = ((isKeyPressed(16777216)) ||
                        (isKeyPressed(32768))) ?
                        1 : 0;

                    int bits;
                    if (((bits = inputState) & 0x40) != 0) {
                      toggleState = (!toggleState);
                    } else if ((bits & 0x20) != 0) {
                      toggleState = (!toggleState);
                    } else if ((fire) || (anyKeyPressed != 0)) {
                      if (toggleState)
                        act = 39;
                      else {
                        act = 22;
                      }
                    } else if (back) {
                      act = 22;
                    }
                  }
                  action = act;
                  break;
                }
                case 51: {
                  int act = 0;
                  anyKeyPressed = inputState != 0 ? 1 : 0;
                  if (anyKeyPressed != 0) {
                    boolean fire = isKeyPressed(4194304);

                    anyKeyPressed = ((isKeyPressed(16777216)) ||
                        (isKeyPressed(32768))) ?
                        1 : 0;

                    int bits = inputState;
                    int length = subMenuItems.length;

                    if ((bits & 0x100) != 0)
                      selectedRow = ((selectedRow + length - 1) % length);
                    else if ((bits & 0x80) != 0)
                      selectedRow = ((selectedRow + length + 1) % length);
                    else if ((fire) || (anyKeyPressed != 0)) {
                      String label;
                      if ((label = subMenuItems[(selectedRow)]).equals(getString(570360139)))
                        act = 42;
                      else if (label.equals(getString(570360140)))
                        act = 49;
                      else if (label.equals(getString(570360153))) {
                        act = 22;
                      }
                    }
                  }
                  action = act;
                  break;
                }
                case 53:
                  anyKeyPressed = inputState != 0 ? 1 : 0;
                  if (anyKeyPressed != 0) {
                    int bits;
                    if (((bits = inputState) & 0x100) != 0)
                      selectedRow =
                          ((selectedRow + ((Object[])null).length - 1) % ((Object[])null).length);
                    else if ((bits & 0x80) != 0) {
                      selectedRow =
                          ((selectedRow + 1) % ((Object[])null).length);
                    }
                  }
                  action = 0;
                  break;
                case 55: {
                  int act = 0;
                  anyKeyPressed = inputState != 0 ? 1 : 0;
                  if (anyKeyPressed != 0) {
                    boolean fire = isKeyPressed(4194304);
                    boolean back = isKeyPressed(2097152);

                    anyKeyPressed = ((isKeyPressed(16777216)) ||
                        (isKeyPressed(32768))) ?
                        1 : 0;
                    if ((fire) || (anyKeyPressed != 0)) {
                      menuChoice = 0;
                      act = 41;
                    }
                    else if (back) {
                      act = 22;
                    }
                  }
                  action = act;
                  break;
                }
                case 56:
                case 57: {
                  int act = 0;
                  anyKeyPressed = inputState != 0 ? 1 : 0;
                  if (anyKeyPressed != 0) {
                    boolean fire = isKeyPressed(4194304);
                    boolean back = isKeyPressed(2097152);

                    anyKeyPressed = ((isKeyPressed(16777216)) ||
                        (isKeyPressed(32768))) ?
                        1 : 0;

                    int bits;
                    if (((bits = inputState) & 0x100) != 0) {
                      if (scrollPos > 0)
                        scrollPos -= 1;
                    } else if (((bits & 0x80) != 0) &&
                        (scrollPos < scrollTotal - scrollVisible))
                      scrollPos += 1;

                    if (demoMode == 1) {
                      if (back) {
                        if (state == 57)
                          act = 39;
                        else {
                          act = 22;
                        }
                      }
                    } else if (demoMode == 2) {
                      if ((fire) || (anyKeyPressed != 0)) {
                        stopSound();

                        linkUrl = demoModeUrl;

                        act = 38;
                      } else if (back) {
                        if (state == 57)
                          act = 39;
                        else {
                          act = 22;
                        }
                      }
                    }
                  }
                  action = act;
                  break;
                }
              }
            }
            if (action != 0) {
              setState(action);
            }

            if (needsRefresh) {
              boolean anyInput = inputState != 0;
              boolean upHeld = isKeyPressed(256);
              boolean downHeld = isKeyPressed(128);
              boolean adjustScroll = false;
              switch (menuType) {
                case 1:
                  if (upHeld) {
                    selectItem(selectedIndex - 1);
                  } else if (downHeld) {
                    selectItem(selectedIndex + 1);
                  } else {
                    break;
                  }

                  // scroll only when the cursor left the visible lines
                  adjustScroll = (selectedIndex - scrollTop >= visibleLines)
                      || (selectedIndex <= scrollTop);
                  break;
                case 2:
                case 5:
                  adjustScroll = true;
                  break;
                case 4:
                  if (!timerActive[0]) {
                    setTimer(0, menuDelay);
                  } else if ((tickTimer(0, dt)) || (anyInput)) {
                    menuType = 6;
                  }
                  break;
              }
              if (adjustScroll) {
                if (upHeld)
                  scrollTop = Math.max(0, scrollTop - 1);
                else if (downHeld) {
                  scrollTop = Math.min(scrollTop + 1, scrollRange - 1);
                }
              }
            }

          }

          if (state == 39) {
            gameThread = null;
            if (requestUrl != null)
            {
              try
              {
                midlet.platformRequest(requestUrl);
                midlet.notifyDestroyed();
              }
              catch (Exception localException)
              {
              }
              midlet.notifyDestroyed();
            }
            else
            {
              midlet.notifyDestroyed();
            }
          }
        }
        if (!threadStopped) {
          repaintRequested = true;
          gameCanvas.repaint();
          gameCanvas.serviceRepaints();
        }

        long sleepMs = 200L;
        if (loaderThreads == 0) { sleepMs = Math.max(90L - frameMs, 0L);}

        totalElapsedMs += frameMs;
        if (sleepMs > 0L) {
          try {
            Thread.sleep(sleepMs);
          } catch (InterruptedException _ex) {
          }
        }
      } catch (Exception ex) {
        gameThread = null;
      }

    }
    activeThread = null;

  }

  protected static void pauseGame(boolean stopAll) {
    if (!threadStopped) {
      gameCanvas.setFullScreenMode(true);
      if (stopAll) {
        stopPlayer();
        gameThread = null;
        threadStopped = true;
        loadPaused = true;
      }

      resumePending = true;
      heldInput = 0;
      menuRepaint = true;
      fullRepaint = true;

    }

    gamePaused = true;
  }

  protected static void startGameThread() {
    fullRepaint = true;
    if (threadStopped) {
      if ((state != 101) && (state != 32)) {
        playSound(currentSoundId, playerLoop);}
      threadStopped = false;
      loadPaused = false;
      lastFrameMs = System.currentTimeMillis();
      frameDeltaMs = 1000L;
      gameThread = new Thread(gameCanvas);
      gameThread.start();

    }
  }

  private static void setTimer(int timerIndex, int ticks) {
    timerReload[timerIndex] = 0;
    timerRemaining[timerIndex] = ticks;
    timerActive[timerIndex] = true;
  }

  private static boolean tickTimer(int timerIndex, int amount) {
    boolean expired = false;
    if (timerActive[timerIndex]) {
      timerRemaining[timerIndex] -= amount;
      if (timerRemaining[timerIndex] <= 0) {
        if (timerReload[timerIndex] > 0) {
          timerRemaining[timerIndex] += timerReload[timerIndex];
        } else {
          timerActive[timerIndex] = false;
        }
        expired = true;
      }
    }
    return expired;
  }

  private static String recordStoreName(int slot) {
    return
        new StringBuffer().append("speed_racer_2d").append("_").append(slot).toString();
  }

  private static void deleteRecordStore(int slot) {
    try {
      RecordStore.deleteRecordStore(recordStoreName(slot));
    }
    catch (Exception _ex) {
    }
  }

  private static boolean hasBank(int slot) {
    RecordStore store = null;
    int count = 0;
    try {
      count =
          (store = RecordStore.openRecordStore(
          recordStoreName(slot), false)).getNumRecords();
    } catch (Exception _ex) {
    }
    closeStore(store);
    if (count != 0) {
      return true;
    }
    return false;
  }

  private static byte[] readRecord(int slot, int index) {
    RecordStore store = null;
    byte[] bytes = null;
    try {
      bytes = (store = RecordStore.openRecordStore(
          recordStoreName(slot), false)).getRecord(1);
    } catch (Exception _ex) {
    }
    closeStore(store);
    return bytes;
  }

  private static boolean writeRecord(int slot, int index, byte[] data) {
    boolean ok = false;
    RecordStore store = null;
    String name = recordStoreName(slot);
    try {
      try {
        store = RecordStore.openRecordStore(name, false);
      } catch (Exception _ex) {
        closeStore(null);
        store = RecordStore.openRecordStore(name, true);
      }
      store.setRecord(1, data, 0, data.length);
      ok = true;
    } catch (InvalidRecordIDException _ex) {
      try {
        store.addRecord(data, 0, data.length);
        ok = true;
      } catch (Exception _ex1) {
      }
    } catch (Exception _ex) {
    }
    closeStore(store);
    return ok;
  }

  private static void closeStore(RecordStore store) {
    if (store != null)
      try {
        store.closeRecordStore();
      } catch (Exception _ex) {
      }
  }

  private static void loadFont(int sheetId, int metricsId) {
    try {
      fontSheet = new Sprite(loadData(sheetId));
      DataInputStream stream;
      (stream = new DataInputStream(openStream(metricsId))).readUnsignedByte();
      stream.readUnsignedByte();
      stream.readUnsignedByte();
      stream.readUnsignedByte();
      stream.readUnsignedByte();
      lineHeight = stream.readUnsignedByte();

      charSpacing = stream.readByte();
      stream.readByte();

      int glyphCount = stream.readUnsignedShort();
      int accents = stream.readUnsignedShort();

      charCodes = new int[glyphTotal = (glyphCount + accents)];
      charIndices = new int[glyphTotal];

      glyphOffsetX = new short[glyphCount];

      glyphOffsetY = new short[glyphCount];

      glyphWidths = new byte[glyphCount];

      glyphHeights = new byte[glyphCount];

      glyphOriginX = new byte[glyphCount];

      glyphOriginY = new byte[glyphCount];

      glyphAdvances = new byte[glyphCount];

      accentOffsets = new byte[accents];

      accentAdvances = new byte[accents];

      char[] glyphChars = stream.readUTF().toCharArray();
      for (int glyph = 0; glyph < glyphCount; glyph++) {
        glyphOffsetX[glyph] = stream.readShort();

        glyphOffsetY[glyph] = stream.readShort();

        glyphWidths[glyph] = stream.readByte();

        glyphHeights[glyph] = stream.readByte();

        glyphOriginX[glyph] = stream.readByte();

        glyphOriginY[glyph] = stream.readByte();

        glyphAdvances[glyph] = stream.readByte();

        stream.readByte();
      }

      char[] accentChars = stream.readUTF().toCharArray();
      for (int accent = 0; accent < accents; accent++) {
        accentOffsets[accent] = stream.readByte();

        accentAdvances[accent] = stream.readByte();
      }

      // merge both sorted char lists; positive index = glyph, negative = spacing-only char
      int pos = 0;
      int glyphPos = 0;
      int accentPos = 0;

      while (pos < glyphTotal) {
        if ((accentPos == accents)
            || ((glyphPos < glyphCount) && (glyphChars[glyphPos] < accentChars[accentPos]))) {
          charIndices[pos] = (glyphPos + 1);

          charCodes[(pos++)] = glyphChars[(glyphPos++)];
        } else {
          charIndices[pos] = (-accentPos - 1);

          charCodes[(pos++)] = accentChars[(accentPos++)];
        }
      }
      stream.close();
    }
    catch (Exception _ex) {
    }
  }

  private static int findCharIndex(char c) {
    int index;
    if ((index = binarySearch(charCodes, c, -1, glyphTotal - 1)) >= 0) {
      return charIndices[index];
    }
    return 0;
  }

  private static int measureText(String text) {
    int length = text.length();
    int total = 0;
    if (text != null) {
      for (int i = 0; i < length; i++) total += charAdvance(text.charAt(i));
    }
    return total;
  }

  private static int charAdvance(char c) {
    if (c == '\001') {
      return 0;
    }
    if (c == '\002') {
      return 1;
    }
    int width = 0;
    int index;
    if ((index = findCharIndex(c)) > 0) {
      width = glyphAdvances[(index - 1)] + charSpacing;
    } else if (index < 0)
      width = accentAdvances[(-1 - index)];

    return width;
  }

  public static int measureChars(char[] chars, int start, int count) {
    int width = 0;
    int end = start + count;
    for (; start < end; start++) width += charAdvance(chars[start]);
    return width;
  }

  public static void drawChars(Graphics g, char[] chars, int x, int y) {
    drawGlyphs(g, chars, 0, chars.length, x, y, g.getClipX(),
        g.getClipY(), g.getClipWidth(), g.getClipHeight(), 17);
  }

  public static void drawString(Graphics g, String text, int x, int y,
      int anchor) {
    drawGlyphs(g, text.toCharArray(), 0, text.length(), x, y, 0, 0, 240,
        ScreenMetrics.screenHeight, anchor);
  }

  private static void drawGlyphs(Graphics g, char[] chars, int start,
      int count, int x, int y, int clipX, int clipY, int clipW, int clipH,
      int anchor) {
    try {
      if ((anchor & 0x1) != 0) {
        x -= (measureChars(chars, start, count) / 2);
      }

      if ((anchor & 0x8) != 0) {
        x -= measureChars(chars, start, count);
      }
      if ((anchor & 0x20) != 0) {
        y -= lineHeight;
      }
      if ((anchor & 0x2) != 0) {
        y -= (lineHeight >> 1);
      }

      int end = start + count;
      for (; start < end; start++) {
        if (chars[start] == '\001') {
          continue;
        }
        if (chars[start] == '\002') {
          x++;
        } else {
          int glyph;
          if ((glyph = findCharIndex(chars[start])) > 0) {
            glyph--;

            byte glyphW = glyphWidths[glyph];

            byte glyphH = glyphHeights[glyph];

            byte originX = glyphOriginX[glyph];

            byte originY = glyphOriginY[glyph];

            byte advance = glyphAdvances[glyph];

            int gx = x + originX;
            int gy = y + originY;
            int clipLeft = Math.max(gx, clipX);
            int clipTop = Math.max(gy, clipY);
            int cw =
                ((clipW < 0 ? gx + glyphW : Math.min(gx + glyphW, clipX + clipW))
                - clipLeft);
            int ch =
                ((clipH < 0 ? gy + glyphH : Math.min(gy + glyphH, clipY + clipH)) -
                clipTop);
            if ((cw > 0) && (ch > 0)) {
              g.setClip(clipLeft, clipTop, cw, ch);
              fontSheet.draw(g, x + originX - glyphOffsetX[glyph],
                  y + originY - glyphOffsetY[glyph]);
            }
            x += (advance + charSpacing);
          } else if (glyph < 0)
            x += accentAdvances[(-1 - glyph)];
        }
      }
      g.setClip(clipX, clipY, clipW, clipH);
    }
    catch (Exception _ex) {
    }
  }

  private static char[][] wrapText(String text, int maxWidth) {
    int pos = 0;
    int lineWidth = 0;
    int lineStart = 0;
    int lastSpace = 0;
    int length = text.length();
    StringBuffer starts = new StringBuffer(200);
    StringBuffer lengths = new StringBuffer(200);
    StringBuffer widths = new StringBuffer(200);
    char[] chars = text.toCharArray();
    while (pos < length) {
      char c;
      switch (c = chars[pos]) {
      case '\n':
        starts.append((char) lineStart);
        lengths.append((char) (pos - lineStart));
        widths.append((char) lineWidth);

        lineWidth = 0;
        pos++;
        lastSpace = pos;

        lineStart = pos;
        continue;
      case '\013':
      case '\f':
        if (lineWidth == 0) {
          pos++;
          continue;
        }
      case ' ':
        lastSpace = pos;
      }

      int prevWidth = lineWidth;

      if ((lineWidth += charAdvance(c)) >= maxWidth) {
        starts.append((char) lineStart);

        widths.append((char) prevWidth);
        if (lineStart == lastSpace) {
          lengths.append((char) (pos - lineStart));

          lastSpace = pos;

          lineWidth = charAdvance(c);
        } else {
          lengths.append((char) (lastSpace - lineStart));
          if (chars[lastSpace] == ' ')
            lastSpace++;
          lineWidth = measureChars(chars, lastSpace, pos + 1 - lastSpace);
        }

        lineStart = lastSpace;
      }
      pos++;
    }
    if (length - lineStart > 0) {
      starts.append((char) lineStart);
      lengths.append((char) (length - lineStart));
      widths.append((char) measureChars(chars, lineStart, length - lineStart));
    }

    return new char[][] { chars, starts.toString().toCharArray(),
        lengths.toString().toCharArray(),
        widths.toString().toCharArray() };
  }

  private static String formatArgs(String text, String[] values) {
    for (int i = 0; i < values.length; i++) {
      text =
          replaceAll(text, new StringBuffer().append("%").append(i).append("s").toString(),
          values[i]);
    }
    return replaceAll(text, "%s", "s");
  }

  private static String replaceAll(String text, String target,
      String with) {
    if (with == null)
      with = "";
    int indexOf;
    for (; (indexOf = text.indexOf(target)) != -1;
      text =
          new StringBuffer().append(text.substring(0, indexOf)).append(with).append(text.substring(indexOf + target.length())).toString()) {
    }
    return text;
  }

  private static String[] toStringArray(Vector vector) {
    String[] ss = new String[vector.size()];
    vector.copyInto(ss);
    return ss;
  }

  private static boolean parseBool(String value) {
    if ((!"true".equals(value)) && (!"1".equals(value)))
      return false;
    return true;
  }

  public static int randomInt(int lo, int hi) {
    return lo + Math.abs(random.nextInt()) % (hi - lo + 1);
  }

  public static int binarySearch(int[] values, int key, int low, int high) {
    if (high < 0)
      high = values.length;
    low = 0;
    while (low <= high) {
      int mid = low + high >> 1;
      int midValue;
      if ((midValue = values[mid]) == key)
        return mid;
      if (key < midValue)
        high = mid - 1;
      else if (key > midValue)
        low = mid + 1;
    }
    return -1;
  }

  private static void initCommands(boolean reverse) {
    reverseSoftkeys = reverse;
    if (reverse) { plusPriority = 2;
      minusPriority = 1; } else {
      plusPriority = 1;
      minusPriority = 2;
    }
    softkeySprite = new Sprite(loadBytes(33554897));

    okText = "OK".toCharArray();

    plusCommand = new Command("+", 1, plusPriority);

    minusCommand = new Command("-", 1, minusPriority);
  }

  public static void handleKey(int keyCode, boolean pressed) {
    int input = keyToInput(keyCode);
    if (pressed) {
      if (state == 47)
        keepPlaying = true;
      int dir = 1;
      int revDir = -1;
      if (reverseSoftkeys) {
        dir = -1;
        revDir = 1;
      }

      int handled;
      softkey: {
        if ((keyCode != leftKeyCode) && (keyCode != -leftKeyCode)) {
          if ((keyCode != rightKeyCode) && (keyCode != -rightKeyCode)) {
            handled = 0;
            break softkey;
          }
          dir = revDir;
        }
        Command cmd = plusCommand;
        char[] text = leftSoftText;
        if (dir == -1) {
          cmd = minusCommand;
          text = rightSoftText;
        }
        if (text != emptyChars) {
          handleCommand(cmd);
        }
        handled = 1;
      }
      if (handled != 0) {
        return;
      }

      if (keyCode == backKeyCode) {
        queueInput(10485760);
        return;
      }
      if ((input != 4194304) && (input != 2097152)) {
        heldInput |= input;
      }

      queueInput(input);
    } else {
      heldInput = 0;
    }
  }

  private static int keyToInput(int keyCode) {
    numberKey = -1;

    switch (keyCode) {
    case 48:
      numberKey = 0;
      return 1048576;
    case 49:
      numberKey = 1;
      return 524288;
    case 50:
      numberKey = 2;
      return 262400;
    case 51:
      numberKey = 3;
      return 131072;
    case 52:
      numberKey = 4;
      return 65600;
    case 53:
      numberKey = 5;
      return 32784;
    case 54:
      numberKey = 6;
      return 16416;
    case 55:
      numberKey = 7;
      return 8192;
    case 56:
      numberKey = 8;
      return 4224;
    case 57:
      numberKey = 9;
      return 2048;
    case 35:
      return 1024;

    case 42:
      return 512;
    }

    int action = 0;
    try {
      action = gameCanvas.getGameAction(keyCode);
    } catch (Exception _ex) {
    }
    switch (action) {
    case 8:
      return 16777232;
    case 1:
      return 256;
    case 5:
      return 32;
    case 2:
      return 64;
    case 6:
      return 128;

    case 12:
      return 1;
    case 11:
      return 2;
    case 10:
      return 4;
    case 9:
      return 8;
    }
    return 0;
  }

  public static boolean isKeyPressed(int bits) {
    if ((inputState & bits) == bits) {
      return true;
    }
    return false;
  }

  private static void queueInput(int bits) {
    pendingInput |= bits;
  }

  public static void handleCommand(Command command) {
    if (command != null) {
      int priority;
      if ((priority = command.getPriority()) == plusPriority)
        queueInput(20971520);
      else if (priority == minusPriority)
        queueInput(10485760);
    }
  }

  private static void setSoftkeys(int flags) {
    switch (flags & 0x5) {
    case 1:
      leftSoftText = okText;
      leftSoftMode = 0;
      break;
    case 4:
      leftSoftText = altLeftText;
      leftSoftMode = 0;
      break;
    case 8:
      leftSoftText = okText;
      leftSoftMode = 2;
      break;
    default:
      leftSoftText = emptyChars;
      leftSoftMode = -1;
    }

    switch (flags & 0xA) {
    case 2:
      rightSoftText = altRightText;
      rightSoftMode = 1;
      break;
    case 8:
      rightSoftText = okText;
      rightSoftMode = 2;
      break;
    default:
      rightSoftText = emptyChars;
      rightSoftMode = -1;
    }

    softkeyHeight = softkeySprite.height;
  }

  public static void clearScreen(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
  }

  public static void saveClip(Graphics g) {
    savedClipX = g.getClipX();
    savedClipY = g.getClipY();
    savedClipW = g.getClipWidth();
    savedClipH = g.getClipHeight();
  }

  public static void restoreClip(Graphics g) {
    g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
  }

  public static void resetClip(Graphics g) {
    g.setClip(0, 0, clipWidthMax, clipHeightMax);
  }

  private static Player createPlayer(int id) {
    Player player = null;
    int type;
    String mime;
    if ((type = id & 0x1F000000) == 184549376) {
      mime = "audio/midi";
    } else if (type == 167772160) {
      mime = "audio/mpeg";
    } else {
      mime = "audio/x-wav";
    }
    try {
      player = Manager.createPlayer(openStream(id), mime);
    } catch (Exception _ex) {
    }
    return player;
  }

  public static void playSound(int soundId, boolean loopFlag){
    if ((!soundEnabled) || (soundId == 0)) {
      return;
    }
    if ((soundEnabled) && (soundId != 0)) {
      stopSound();
      Player player;
      currentPlayer = player = createPlayer(soundId);
      try {
        if (loopFlag) {
          player.setLoopCount(-1);
        }
        player.start();
      } catch (Exception ex) {
      }
    }
    playerActive = true;
    playerLoop = loopFlag;
    currentSoundId = soundId;
  }

  private static void stopSound(){
    currentSoundId = 0;
    playerLoop = false;
    stopPlayer();
  }

  private static void stopPlayer() {
    playerActive = false;
    Player player;
    if ((player = currentPlayer) == null) {
      return;
    }
    try {
      player.stop();
    } catch (Exception _ex) {
    }
    player.close();
    currentPlayer = null;
  }

  public static void vibrate(int ms) {
    if (!vibrateEnabled)
      return;
    display.vibrate(ms);
  }

  private static void readScores(DataInputStream stream) throws IOException {
    scoreRevision = stream.readInt();
    for (int index = 0; index < 5; index++) {
      highScoreNames[index] = stream.readUTF();
      highScores[index] = stream.readInt();
    }
  }

  private static void writeScores(DataOutputStream stream) throws IOException {
    stream.writeInt(scoreRevision);
    for (int index = 0; index < 5; index++) {
      stream.writeUTF(highScoreNames[index]);
      stream.writeInt(highScores[index]);
    }
  }

  private static void resetScores(String prefix) {
    for (int index = 0; index < 5; index++) {
      highScores[index] = ((5 - index) * 10);
      highScoreNames[index] = new StringBuffer().append(prefix).append(" ").append(index + 1).toString();
    }
  }

  private static void insertScore(int score, String name) {
    int index = 4;
    int insertAt;
    while (true) {
      if (index <= 0) {
        insertAt = 0;
        break;
      }
      if ((score > highScores[index]) && (score <= highScores[(index - 1)])) {
        insertAt = index;
        break;
      }
      index--;
    }
    for (int i = 4; i > insertAt; i--) {
      highScores[i] = highScores[(i - 1)];
      highScoreNames[i] = highScoreNames[(i - 1)];
    }
    highScores[insertAt] = score;
    highScoreNames[insertAt] = name;
  }
}
