import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes every resource file SPDR reads into src/main/resources (the jar's root).
 * Run from the repository root:   java tools/ResGen.java
 *
 * Byte formats follow the loaders: Sprite.loadBank/openStream (bank files), runGameLoop state 3
 * (resource index), loadIntArray, Sprite.loadFont and BitmapFont.load (font metrics),
 * AnimatedSprite.loadFrames (animations), RaceView.load/loadTrack (tracks, 8-bit BMP textures).
 * Art is placeholder: plain single-colour PNGs of the size the layouts need. Words the player reads
 * (strings, font glyphs, banners, labels) are real text.
 */
public class ResGen {

    /**
     * This path is relative to the working directory, so the tool must run from the repository
     * root. main creates the directory.
     */
    static final File OUT = new File("src/main/resources");

    // Bank files: bank number -> (entry number -> bytes). File name = "/" + hex(bank).
    static final Map<Integer, Map<Integer, byte[]>> BANKS = new TreeMap<>();

    /**
     * MENU and LANG share bank 7, so string entries and menu image entries need distinct numbers.
     * put() throws on a second write of one entry.
     */
    static final int MENU = 7;        // menu PNGs; also the LANG bank (the language's value is 7)
    static final int LANG = 7;
    static final int RACE_SPRITES = 6;
    static final int HORIZONS = 5;
    static final int HUD = 4;
    static final int CAR_SHEETS = 2;
    static final int CAR_DEFS = 3;
    static final int TRACK_DATA = 10;
    static final int ANIMS = 11;
    static final int CAR_PICTURES = 12;
    static final int TEXTURES = 13;
    static final int MUSIC = 14;
    static final int TABLES = 21;

    // ============================================================================================
    // 1. Strings (LANG bank, T=1, raw UTF-8). Entry number = id & 0x7FFF; id = 0x21FF0000 | entry.
    // ============================================================================================

    static final String HELP =
            "\tControls\n"
            + "The car accelerates by itself.\n"
            + "4 and 6 or left and right: steer.\n"
            + "8 or down: brake.\n"
            + "2 or up: boost, when a boost is stored in the gauge.\n"
            + "# and *: choose a power-up. 5 or fire: use it (attack, jump or warp ahead).\n"
            + "Left soft key: OK. Right soft key: back, or pause during a race.\n"
            + "Touch pad under the screen: the left and right ends are the soft keys, "
            + "the upper middle row is 5, 2, 5 and the lower row is 4, 8, 6.\n"
            + "\tRacing\n"
            + "Hold a turn at speed to drift. A drift scores 100, 300 or 800 points and fills "
            + "the boost gauge. Ramps and crests throw the car into the air for airtime points. "
            + "Hazards stop your car; walls and other cars cost time. "
            + "Your score sets the grade C, B, A or S.\n"
            + "\tModes\n"
            + "Career: reach the place shown on each track to unlock the next track and a new driver.\n"
            + "Single race: any unlocked track with any unlocked driver.\n"
            + "Elimination: the last car drops out each lap.\n"
            + "Duel: one rival. Ten seconds behind it and you lose.";

    static final String ABOUT =
            "\tSPDR\n"
            + "A pseudo-3D racing game for Java ME phones.\n"
            + "Six drivers, seven tracks from Thunderhead to the Grand Prix, four ways to race.\n"
            + "\tVersion\n"
            + "%\n"
            + "\tCredits\n"
            + "Game code by the SPDR team.\n"
            + "Placeholder art, fonts and music are made by tools/ResGen.java.";

    /**
     * These are entry numbers only. The game reads 0x21FF0000 | entry, so 0x169 is 570360169. Each
     * text is stored as bare UTF-8, with its size given by the bank table. Entries left out, such
     * as 0x154 or 0x157, read as no text.
     */
    static final Object[][] STRINGS = {
        {0x137, "Difficulty"},                  // 41 heading of the tier selector
        {0x138, "Finish at least"},             // 43 career: above "1ST/2ND/3RD"
        {0x139, "Win the Grand Prix"},          // 43 career, last track, line 1
        {0x13A, "to become champion"},          // line 2
        {0x13B, "Select track"},                // 43 other modes
        {0x13C, "Select driver"},               // 42
        {0x13D, "Are you sure?"},               // yes/no dialog: reset, exit, quit race
        {0x13E, "Progress reset"},              // settings notice
        {0x13F, "Champion!"},                   // 48 title
        {0x140, "Congratulations!"},            // 48 lines
        {0x141, "You have won"},
        {0x142, "the Grand Prix and"},
        {0x143, "finished the career."},
        {0x144, "Paused"},                      // pause menu title
        {0x145, "Results"},                     // 44 title
        {0x146, "Position"},                    // 44 row labels
        {0x147, "Race"},
        {0x148, "Lap 1"},
        {0x149, "Lap 2"},
        {0x14A, "Grade"},
        {0x14B, "Change driver"},               // 51 after-race menu
        {0x14C, "Race again"},
        {0x14D, "Press any key"},               // 47 title screen
        {0x14E, "Track unlocked"},              // 46 title
        {0x14F, "Driver unlocked"},             // 45 title
        {0x150, "Rookie"},                      // tier 0 (slower rivals)
        {0x151, "Pro"},                         // tier 1
        {0x152, "On"},
        {0x153, "Off"},
        {0x155, "High scores"},                 // compared only, never shown
        {0x156, "Sound"},
        {0x159, "Quit to menu"},                // pause and after-race menus
        {0x15A, "Loading..."},
        {0x15B, "Vibration"},
        {0x15E, "Exit|Unknown menu item. Leave the game?"},
        {0x15F, HELP},
        {0x160, ABOUT},
        {0x161, "Settings"},
        {0x162, "Reset progress"},
        {0x163, "Instructions"},                // compared only: alternative help label
        {0x164, "About"},
        {0x165, "Help"},
        {0x166, "Buy"},                         // demo: soft key prompt (57)
        {0x167, "Resume"},
        {0x168, "Restart"},
        {0x169, "Career"},                      // mode titles 0..4
        {0x16A, "Single race"},
        {0x16B, "More modes"},
        {0x16C, "Elimination"},
        {0x16D, "Duel"},
        {0x16E, "Exit"},
        {0x16F, "More games"},                  // upsell item and its screen (52)
        {0x170, "More racing games are waiting for you on the publisher's site."},
        {0x171, "Demo version"},                // demo screens (47, 55-58) up to 0x17D
        {0x172, "Play demo"},
        {0x173, "Buy full game"},
        {0x175, "Thanks for playing"},
        {0x177, "Later"},
        {0x178, "You have played the demo. Buy the full game to race all seven tracks "
                + "with all six drivers."},
        {0x179, "The demo has ended. Get the full game to keep racing."},
        {0x17A, "Only the first track can be raced in the demo."},
        {0x17B, "Buy now"},
        {0x17C, "Lap "},                        // race HUD, the lap number follows
        {0x17D, "Buy the full game to unlock every track, every driver and all race modes."},
        {0x1C9, "OK"},                          // soft key labels (loaded, not drawn)
        {0x1D3, "Menu"},
        {0x1D4, "No"},
        {0x1DD, "Yes"},
        {0x1E9, "Enable sound?"},               // 6 sound prompt
        {0x1F5, "Name"},                        // default high-score name prefix
        {0x20C, "Back"},
    };

    // ============================================================================================
    // 2. Fonts: sheet PNG (one cell per char, 16 cells a row) + metrics (Sprite.loadFont layout)
    // ============================================================================================

    static final String ASCII = ascii();
    static final Color INK = new Color(0x10205A);        // dark glyphs for light menu panels
    static final Color WHITE = Color.WHITE;
    static final Color YELLOW = new Color(0xFFD040);
    static final Color OUTLINE = new Color(0x101010);

    /**
     * Each call writes two loose files named by hex entry: the sheet PNG and the metrics. The HUD
     * fonts hold only the characters listed.
     */
    static void fonts() throws IOException {
        // global font (Sprite.drawString/drawChars): light, outlined, on blue bars and black screens
        font(0x1F0, 0x210, sans(Font.BOLD, 11), ASCII, 12, WHITE, OUTLINE);
        // mainFont: menus, values, dialogs (white / light-blue / orange rows)
        font(0x1C8, 0x1DF, sans(Font.BOLD, 11), ASCII, 10, INK, null);
        // smallFont: help and about text on light blue, "1ST/2ND/3RD", version
        font(0x1D7, 0x1C6, sans(Font.PLAIN, 11), ASCII, 10, INK, null);
        // accentFont: title bars (dark blue), results grade, state-42 stat labels (light blue)
        font(0x1DB, 0x1CB, sans(Font.BOLD, 11), ASCII, 10, YELLOW, OUTLINE);
        // race HUD: scoreFont " / 6" and km/h, labelFont position and duel countdown, timeFont laps
        font(0x1DA, 0x1E8, sans(Font.BOLD, 12), " /0123456789", 12, WHITE, OUTLINE);
        font(0x1E2, 0x202, sans(Font.BOLD, 20), " 0123456789", 17, WHITE, OUTLINE);
        font(0x209, 0x1D6, sans(Font.BOLD, 10), " .:0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ", 10,
                WHITE, OUTLINE);
    }

    /**
     * Renders one font. Glyph cells hold the whole font box; originY places the baseline so that capitals
     * are centred on a VCENTER row and sit inside [y, y+lineHeight] for TOP. Space is an alt
     * (spacing-only) char; every glyph advance gets +1 spacing so outlines don't overlap.
     */
    static void font(int sheetEntry, int metricsEntry, Font font, String chars, int lineHeight,
            Color fill, Color outline) throws IOException {
        // An outline reaches one pixel past the glyph on every side, so outlined cells get one
        // pixel of padding.
        int pad = outline == null ? 0 : 1;
        int spacing = 1;
        FontMetrics fm = graphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), font).getFontMetrics();
        int ascent = fm.getAscent();
        int cap = capHeight(font);
        // Baseline row within the line box, with capitals centred. For example, lineHeight 12 and
        // cap height 8 give 6 - 1 + 4 = 9, and (cap + 1) / 2 rounds odd cap heights up.
        int baseline = (lineHeight >> 1) - 1 + (cap + 1) / 2;
        // The space gets no sheet cell. It is written after the glyph table instead.
        char[] sorted = chars.replace(" ", "").toCharArray();
        Arrays.sort(sorted);                  // the loaders binary-search the char list
        String glyphs = new String(sorted);
        int maxAdvance = 0;
        for (char c : glyphs.toCharArray()) {
            maxAdvance = Math.max(maxAdvance, fm.charWidth(c));
        }
        // Widest advance, plus padding on both sides, plus two spare columns, one of them the
        // one-pixel left margin below.
        int cellW = maxAdvance + 2 * pad + 2;
        int cellH = ascent + fm.getDescent() + 2 * pad;
        // At most 16 cells a row. For example, " /0123456789" without its space is 11 glyphs, so
        // one row of 11.
        int columns = Math.min(16, glyphs.length());
        int rows = (glyphs.length() + columns - 1) / columns;
        BufferedImage sheet = new BufferedImage(columns * cellW, rows * cellH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(sheet, font);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: five zero bytes, line height, spacing, a zero, glyph count and 1. Then comes the
        // char list as a u16 length plus modified UTF-8. The order must match the font loaders.
        out.write(new byte[5]);
        out.writeByte(lineHeight);
        out.writeByte(spacing);
        out.writeByte(0);
        out.writeShort(glyphs.length());
        out.writeShort(1);
        out.writeUTF(glyphs);
        for (int i = 0; i < glyphs.length(); i++) {
            char c = glyphs.charAt(i);
            // The one-pixel left margin keeps the outline's dx = -1 column inside this cell.
            int x = (i % columns) * cellW + 1;
            int y = (i / columns) * cellH;
            drawText(g, String.valueOf(c), x + pad, y + pad + ascent, fill, outline);
            out.writeShort(x);
            out.writeShort(y);
            // Source width is the advance, plus the outline on both sides, plus the margin column.
            out.writeByte(fm.charWidth(c) + 2 * pad + 1);
            out.writeByte(cellH);
            // Moves the pen back by the pad so the fill lands on the pen position.
            out.writeByte(-pad);
            // Sets the cell top so the glyph baseline meets the shared baseline row. For example,
            // baseline 9, ascent 12 and pad 1 give -4.
            out.writeByte(baseline - ascent - pad);
            // This is the bare advance; the +1 comes from the spacing byte in the header.
            out.writeByte(fm.charWidth(c));
            out.writeByte(0);
        }
        // The space entry is an alt char with an advance only: its width plus spacing.
        out.writeUTF(" ");
        out.writeByte(0);
        out.writeByte(fm.charWidth(' ') + spacing);
        loose(sheetEntry, png(sheet));
        loose(metricsEntry, bytes.toByteArray());
    }

    /**
     * Printable ASCII ' '..'~', 95 chars. font() removes the space again.
     */
    static String ascii() {
        StringBuilder s = new StringBuilder();
        for (char c = ' '; c <= '~'; c++) {
            s.append(c);
        }
        return s.toString();
    }

    // ============================================================================================
    // 3. Menu images: bank 7, car pictures in bank 12, loose intro/softkeys/pad
    // ============================================================================================

    static final int DARK_BLUE = 0xFF1A3A8A;
    static final int ORANGE = 0xFFF2B700;
    static final int[] CAR_COLORS = {       // Mach 6, Cannonball Taylor, Racer X, Gray Ghost, Snake Oiler, Kabala
        0xFFE8E8E8, 0xFFD03030, 0xFFF0D020, 0xFF9090A0, 0xFF30A040, 0xFF8040C0
    };
    static final int[] LEVEL_COLORS = {     // track previews: one plain colour per level
        0xFF405070, 0xFFB0D0F0, 0xFFD0B070, 0xFF407030, 0xFF806060, 0xFF4080A0, 0xFF606060
    };
    static final int[] GRADE_COLORS = {0xFFB06030, 0xFFA0A0B0, 0xFFE0B020, 0xFF40C0E0};  // C B A S
    static final String[] GRADES = {"C", "B", "A", "S"};
    static final int PREVIEWS = 0x220;      // bank 7 entries 0x220..0x226: track previews (new ids)
    static final int GRADE_ICONS = 0x230;   // bank 7 entries 0x230..0x233: grade icons (new ids)

    static void menuImages() throws IOException {
        put(MENU, 0x206, fill(240, 268, 0xFF101830));             // backdrop, full screen
        put(MENU, 0x1E3, fill(14, 18, 0xFFC02020));               // hudSprite: corner logo (240,0) TOP|RIGHT
        put(MENU, 0x1DE, fill(8, 22, 0xFF203A70));                // rowSprite: height = main-menu row pitch
        put(MENU, 0x1F9, fill(16, 21, ORANGE));                   // highlightSprite: main-menu highlight tile
        put(MENU, 0x1D9, fill(16, 20, DARK_BLUE));                // titleBarSprite: title bar tile
        put(MENU, 0x20F, leftArrow(5, 9, DARK_BLUE));             // arrowIconSprite: beside ON/OFF (5 px gap)
        put(MENU, 0x1C5, leftArrow(8, 12, DARK_BLUE));            // menuArrowSprite (41/42/43)
        put(MENU, 0x1FD, fill(160, 48, 0xFF3060A0));              // driverPanelSprite: behind car picture
        put(MENU, 0x211, fill(160, 48, 0xA0303030));              // driverLockSprite: locked-car overlay
        put(MENU, 0x212, fill(160, 30, 0xA0303030));              // trackLockSprite: locked-track overlay
        put(MENU, 0x1EC, fill(12, 14, 0xFFF0C020));               // iconSprite: padlock
        put(MENU, 0x1FF, fill(150, 5, 0xFF404040));               // statBarSprite: empty stat bar
        // SingleRaceTest measures stat bars by counting pixels of exactly this colour, where 150
        // pixels is 100%.
        put(MENU, 0x1E1, fill(150, 5, 0xFF30C040));               // statFillSprite: full stat bar
        put(MENU, 0x1D8, fill(180, 12, DARK_BLUE));               // loadBarSprite: loading bar frame
        put(MENU, 0x1C7, fill(176, 8, ORANGE));                   // loadFillSprite: loading bar fill
        put(MENU, 0x213, fill(6, 12, 0xFFFFFFFF));                // loadTipSprite
        put(MENU, 0x1C4, fill(16, 10, CAR_COLORS[0]));            // cursorSprite (a little car)
        for (int car = 0; car < 6; car++) {
            // Entries 0x1B3..0x1B8 must match the driverSprites list in tables().
            put(CAR_PICTURES, 0x1B3 + car, fill(120, 22, CAR_COLORS[car]));   // 42 (header top + 26), 45
        }
        for (int level = 0; level < 7; level++) {
            // PREVIEWS..PREVIEWS + 6 must match trackSprites in tables(), and the grade icons must
            // match gradeSprites.
            put(MENU, PREVIEWS + level, fill(160, 30, LEVEL_COLORS[level]));  // 43/46 track previews
        }
        for (int grade = 0; grade < 4; grade++) {
            put(MENU, GRADE_ICONS + grade, label(16, 16, GRADE_COLORS[grade], GRADES[grade]));
        }
        loose(0x1F7, png(label(160, 40, 0xFF802020, "SPDR")));     // intro logo (reveals 60, 79, full)
        loose(0x1D1, png(strip(label(45, 16, DARK_BLUE, "OK"),     // soft keys: OK, back, pause
                label(45, 16, DARK_BLUE, "BACK"), label(45, 16, DARK_BLUE, "PAUSE"))));
        // Written by name rather than hex entry. It is 52 px high under the 268-px game area,
        // where the tests tap at y >= 268.
        write("pad.png", png(fill(240, 52, 0xFF202428)));           // touch pad below the game area
    }

    // ============================================================================================
    // 4. Race images: LANG labels, bank 4 HUD, bank 5 horizons, bank 6 race sprites and scenery
    // ============================================================================================

    // Scenery images, by GameData.flagIds index: {index, width, height, colour}
    static final int[][] SCENERY = {
        {0, 14, 30, 0xFF208030},    // tree
        {1, 22, 14, 0xFF707070},    // rock
        {3, 18, 24, 0xFFE0C020},    // sign
        {5, 20, 20, 0xFFC0E0FF},    // ice block
        {6, 10, 26, 0xFF40A040},    // cactus
        {7, 14, 34, 0xFF60A030},    // palm
        {8, 6, 36, 0xFFB0B0B0},     // lamp post
        {9, 16, 16, 0xFFFF6000},    // barrel (hazard)
        {10, 16, 16, 0xFF806040},   // boulder (hazard)
    };
    // flagIds index -> bank 6 entry (GameData.flagIds[i] & 0x7FFF)
    static final int[] FLAG_ENTRY = {0x17E, 0x17F, -1, 0x180, -1, 0x181, 0x182, 0x183, 0x184, 0x185, 0x186};

    /**
     * Indexed by level, so it needs as many entries as TRACKS (seven), like HILL_COLORS.
     */
    static final int[] HORIZON_ENTRY = {0x20E, 0x208, 0x1EA, 0x1F1, 0x20D, 0x1DC, 0x1EF};  // backdropIds
    static final int[] HILL_COLORS = {      // contrast with GameData.skyColors and groundColors
        0xFF6A5A78, 0xFF8FA8C0, 0xFFB06830, 0xFF2E6A2E, 0xFF706880, 0xFF3A4A70, 0xFF406040
    };

    static void raceImages() throws IOException {
        put(LANG, 0x1E5, label(120, 24, 0xFFC01010, "FINISH"));      // finish banner (120,134)
        put(LANG, 0x20B, label(120, 24, 0xFF10A020, "YOU WIN"));     // elimination/duel banners
        put(LANG, 0x1CA, label(120, 24, 0xFF602020, "YOU LOSE"));
        put(LANG, 0x1D0, fill(48, 16, 0xFF203A70));                  // speedGauge panel at (2,5)
        put(LANG, 0x201, label(64, 11, 0xFF203A70, "AIRTIME"));      // (4,60)
        put(LANG, 0x1F3, label(64, 11, 0xFF203A70, "DRIFT"));        // (4,90)
        put(LANG, 0x214, label(40, 12, 0xFF208040, "+100"));         // bonus values, slide in
        put(LANG, 0x1FA, label(40, 12, 0xFF208040, "+300"));
        put(LANG, 0x1CC, label(40, 12, 0xFF208040, "+800"));
        put(LANG, 0x1ED, label(84, 12, 0xFF203A70, "SPEED BONUS"));  // (236,135) TOP|RIGHT
        put(LANG, 0x1F6, label(84, 12, 0xFF203A70, "OVERTAKE"));     // (236,115) TOP|RIGHT

        put(HUD, 0x1E7, fill(48, 10, 0xFF3060A0));     // top-centre indicator
        put(HUD, 0x1E6, fill(48, 10, ORANGE));         // same, inside a jump zone
        put(HUD, 0x1CF, fill(16, 80, 0xFF303848));     // boost gauge back (h >= 78)
        put(HUD, 0x204, fill(16, 80, 0xFF20C0F0));     // boost gauge fill
        put(HUD, 0x1FB, fill(16, 80, 0xFFFFFFFF));     // stored-boost flash
        put(HUD, 0x207, fill(4, 4, 0xFF000000));       // loaded and dropped
        put(HUD, 0x205, label(28, 9, 0xFF203A70, "KM/H"));
        put(HUD, 0x1CD, fill(28, 8, 0xFF303848));      // gear icon right of the speed bar
        put(HUD, 0x1CE, fill(28, 8, 0xFFF04020));      // overdrive bar over it (200-300 km/h)
        BufferedImage[] medals = new BufferedImage[4];
        for (int grade = 0; grade < 4; grade++) {
            medals[grade] = label(20, 20, GRADE_COLORS[grade], GRADES[grade]);
        }
        // Four 20x20 frames side by side make an 80x20 image: C, B, A, S from left to right.
        put(HUD, 0x20A, strip(medals));                // grade medal strip, 4 frames

        for (int level = 0; level < 7; level++) {
            put(HORIZONS, HORIZON_ENTRY[level], horizon(120, 72, 16, HILL_COLORS[level]));
        }

        put(RACE_SPRITES, 0x19D, gate(64, 40, 10, 8, 0xFFD02020));   // start gate over segment 3
        put(RACE_SPRITES, 0x19E, fill(12, 8, 0xFFD0D0D0));           // drift smoke
        put(RACE_SPRITES, 0x19F, fill(24, 12, 0xFFFF8020));          // boost flame (2 cells 12x12)
        put(RACE_SPRITES, 0x1A0, fill(24, 12, 0xFFFFC040));          // boost flame, looping
        // Four 48x32 cells (192x32), matching the 4-frame 48x32 countdown definition in
        // animations().
        put(RACE_SPRITES, 0x1A1, strip(label(48, 32, 0xFFC01010, "3"), label(48, 32, 0xFFC07010, "2"),
                label(48, 32, 0xFFC0B010, "1"), label(48, 32, 0xFF10A020, "GO")));   // countdown
        put(RACE_SPRITES, 0x1A2, fill(56, 6, 0xFF202020));           // player-car shadow
        // Every scenery or hazard flag index used in TRACKS needs a row here. Indices 2 and 4 have
        // no entry (-1 in FLAG_ENTRY) and must stay out of this table.
        for (int[] s : SCENERY) {
            put(RACE_SPRITES, FLAG_ENTRY[s[0]], fill(s[1], s[2], s[3]));
        }
        for (int car = 0; car < 6; car++) {                            // car sheets: 13 x 2 cells 64x40
            // 832x80 sheets: cells 0..12 on the top row and 13..25 on the bottom, matching the
            // 26-frame car definitions.
            put(CAR_SHEETS, 0x1A7 + car, fill(13 * 64, 2 * 40, CAR_COLORS[car]));
        }
    }

    // ============================================================================================
    // 5. Animation definitions (AnimatedSprite.loadFrames): cars in bank 3, HUD sprites in bank 11
    // ============================================================================================

    static void animations() throws IOException {
        // Wheel/effect map of a 64x40 car frame, offsets from its top-left corner:
        // wheel insets, skid anchors x,y (third: none), unused, 4 smoke puffs x,y, 2 exhaust flames x,y
        byte[] map = bytes(6, 6, 12, 36, 52, 36, -1, 0, 0, 2, 30, 50, 30, 6, 34, 46, 34, 24, 34, 40, 34);
        // Layout: frame count, cell width and height, then (cell, mirror) per frame. Next the
        // sequence count, each as length plus frame numbers, then the map length and one map row
        // per frame. write(int) keeps only the low byte, so values must be 0..255.
        for (int car = 0; car < 6; car++) {
            ByteArrayOutputStream def = new ByteArrayOutputStream();
            def.write(26);                              // frames: 13 steering cells x 2 rows
            def.write(64);
            def.write(40);
            for (int frame = 0; frame < 26; frame++) {
                def.write(frame);                       // cell
                def.write(0);                           // not mirrored
            }
            def.write(2);                               // sequence 0 = on the ground, 1 = rising
            for (int seq = 0; seq < 2; seq++) {
                def.write(13);
                for (int steer = 0; steer < 13; steer++) {
                    // Sequence 1 takes the bottom row: steer 5 is frame 18.
                    def.write(seq * 13 + steer);
                }
            }
            def.write(map.length);                      // frame map: one row per frame
            for (int frame = 0; frame < 26; frame++) {
                def.write(map);
            }
            put(CAR_DEFS, 0x1AD + car, def.toByteArray());
        }
        put(ANIMS, 0x12F, flickerDef());                // boost flame, one-shot
        put(ANIMS, 0x130, flickerDef());                // boost flame, looping
        ByteArrayOutputStream countdown = new ByteArrayOutputStream();
        countdown.write(new byte[] {4, 48, 32, 0, 0, 1, 0, 2, 0, 3, 0});
        countdown.write(1);                             // sequence 0: 3, 2, 1, GO over the 45 banner ticks
        countdown.write(45);
        for (int tick = 0; tick < 45; tick++) {
            // tick / 13 shows 3 for ticks 0..12, 2 for 13..25, 1 for 26..38 and GO for 39..44. The
            // min holds GO if the sequence gets longer.
            countdown.write(Math.min(3, tick / 13));
        }
        // Zero-length frame map.
        countdown.write(0);
        put(ANIMS, 0x131, countdown.toByteArray());
        ByteArrayOutputStream shadow = new ByteArrayOutputStream();
        shadow.write(new byte[] {1, 56, 6, 0, 0});      // one frame, the whole image
        shadow.write(13);                               // 13 sequences of 13: steer frames 0..12
        for (int seq = 0; seq < 13; seq++) {
            shadow.write(13);
            // All 13 entries are frame 0, so the shadow stays the same for every steering frame.
            shadow.write(new byte[13]);
        }
        shadow.write(0);
        put(ANIMS, 0x132, shadow.toByteArray());
    }

    /** Two 12x12 cells flickering, in 13 sequences (one per steering frame). */
    static byte[] flickerDef() throws IOException {
        ByteArrayOutputStream def = new ByteArrayOutputStream();
        // Two unmirrored 12x12 frames on cells 0 and 1, matching the 24x12 flame images.
        def.write(new byte[] {2, 12, 12, 0, 0, 1, 0});
        def.write(13);
        for (int seq = 0; seq < 13; seq++) {
            // Length 2, frames 0 then 1, for every steering frame.
            def.write(new byte[] {2, 0, 1});
        }
        def.write(0);
        return def.toByteArray();
    }

    // ============================================================================================
    // 6. Road textures: bank 13, 8-bit BMP 32x32 (GameData.textureIds: slots 0..4 per level)
    // ============================================================================================

    // entry -> {fill, edge}; walls (slot 4) get a light top band instead of edge stripes
    static final int[][] ROADS = {
        {0x112, 0x555560, 0xF0F0F0}, {0x113, 0x707074, 0xFFFFFF}, {0x114, 0x604848, 0xF0F0F0},
        {0x116, 0x5A5A5A, 0xE0E0E0}, {0x117, 0x6A5050, 0xE0E0E0},
        {0x119, 0x8090A0, 0xE8F4FF}, {0x11A, 0x90A0B0, 0xE8F4FF}, {0x11B, 0x4C4C56, 0xE8E8E8},
        {0x11C, 0x585864, 0xE8E8E8}, {0x11E, 0xA0B4C8, 0xFFFFFF},
        {0x120, 0xB09060, 0xF0E0B0}, {0x121, 0xC0A070, 0xF0E0B0}, {0x123, 0x6A5030, 0xD0C080},
        {0x124, 0x7A6040, 0xD0C080}, {0x126, 0x506070, 0xE0E8F0}, {0x127, 0x5A6A7A, 0xE0E8F0},
    };
    static final int[][] WALLS = {
        {0x115, 0xC02020, 0xFFFFFF}, {0x118, 0x904028, 0xF0B090}, {0x11D, 0x2A6A9A, 0xE0E0E0},
        {0x11F, 0x7090C0, 0xFFFFFF}, {0x122, 0x9A6A30, 0xE0C080}, {0x125, 0x3A7A28, 0xA0D070},
        {0x128, 0x2A7A8A, 0xD0F0F0},
    };

    static void textures() {
        // ROADS and WALLS together fill 0x112..0x128 (23 entries) without overlap. put() throws if
        // an entry appears in both.
        for (int[] r : ROADS) {
            put(TEXTURES, r[0], bmp(32, 32, r[1], r[2], false));
        }
        for (int[] w : WALLS) {
            put(TEXTURES, w[0], bmp(32, 32, w[1], w[2], true));
        }
    }

    /** 8-bit BMP, full 256-entry palette at 54, data at 1078, rows bottom-up, two colours. */
    static byte[] bmp(int w, int h, int fill, int edge, boolean wall) {
        // 14-byte file header, plus 40-byte info header, plus a 256 x 4 palette, gives 1078 bytes
        // before the pixels.
        byte[] b = new byte[1078 + w * h];
        b[0] = 'B';
        b[1] = 'M';
        le32(b, 2, b.length);
        le32(b, 10, 1078);
        le32(b, 14, 40);
        le32(b, 18, w);
        // A positive height means rows are stored bottom-up.
        le32(b, 22, h);
        b[26] = 1;
        b[28] = 8;
        // One byte a pixel with no row padding, so w must be a multiple of 4. 32 is.
        le32(b, 34, w * h);
        // 2835 pixels per metre, about 72 dpi.
        le32(b, 38, 2835);
        le32(b, 42, 2835);
        // 256 colours are declared, but only index 0 (fill) and index 1 (edge) are set. The rest
        // stay black.
        le32(b, 46, 256);
        int[] palette = {fill, edge};
        for (int i = 0; i < 2; i++) {
            // Palette entries are blue, green, red, reserved, so the low byte of 0xRRGGBB goes
            // first.
            b[54 + 4 * i] = (byte) palette[i];
            b[55 + 4 * i] = (byte) (palette[i] >> 8);
            b[56 + 4 * i] = (byte) (palette[i] >> 16);
        }
        for (int row = 0; row < h; row++) {             // row 0 = top of the image
            for (int col = 0; col < w; col++) {
                // Walls get a light band on the top 4 rows. Roads get a 3-pixel stripe on each
                // side.
                boolean stripe = wall ? row < 4 : col < 3 || col >= w - 3;
                b[1078 + (h - 1 - row) * w + col] = (byte) (stripe ? 1 : 0);
            }
        }
        return b;
    }

    // ============================================================================================
    // 7. Tracks: bank 10 entries 0x100 + level (RaceView stage 6 + loadTrack)
    // ============================================================================================
    //
    // A lap is a half-lap drawn twice. A half-lap is a list of pieces that turns by 180 degrees in
    // total, so the second half is the first one turned round and the loop closes exactly:
    //   Sn      straight, n segments
    //   Rd:n    right turn of d degrees over n segments (heading grows)
    //   Ld:n    left turn of d degrees over n segments
    // Bends turn at most 4 degrees a segment, so that the warp power-up, which puts the car 20
    // segments further on, still lands ahead of it. Every segment is 64 units long. The start line is segment 0 (gate at 3, grid before the line);
    // the jump ramp is always on the straight where the two halves meet (segment half - 3, 6 long).
    // hills: {first segment, length, rise above the flat ground of 10}.

    static final Object[][] TRACKS = {
        // name, half-lap, road width, hills, hazard {segment, side}, scenery flag indices, hazard flag index
        {"Thunderhead", "S8 R90:24 S10 L45:12 R45:12 S8 R90:24 S8", 52,
                new int[][] {{20, 12, 8}, {150, 14, 12}}, new int[] {40, 0}, new int[] {0, 1, 8}, 10},
        {"Frozen Fortress", "S8 R60:16 S6 L60:16 S6 R120:30 S8 R60:16 S8", 56,
                new int[][] {{52, 8, 6}, {150, 14, 10}}, new int[] {27, 1}, new int[] {5, 1}, 10},
        {"The Dunes", "S8 R45:12 S6 L45:12 S6 R90:24 S6 R90:24 S8", 52,
                new int[][] {{40, 10, 10}, {64, 8, 6}, {140, 10, 12}}, new int[] {22, 0}, new int[] {6, 1, 3}, 10},
        {"Lost World", "S8 L45:12 R135:34 S6 L45:12 R135:34 S6", 50,
                new int[][] {{30, 12, 9}, {140, 10, 14}}, new int[] {57, 1}, new int[] {0, 7}, 10},
        {"Fuji Helexicon", "S8 R120:30 S6 L60:16 S6 R120:30 S8", 54,
                new int[][] {{10, 10, 12}, {140, 12, 16}}, new int[] {40, 0}, new int[] {0, 3, 8}, 9},
        {"Caspian Run", "S10 R90:24 S10 L30:8 R30:8 S8 R90:24 S8", 60,
                new int[][] {{20, 8, 8}, {130, 10, 10}}, new int[] {38, 1}, new int[] {7, 3}, 9},
        {"Grand Prix", "S8 R60:16 S6 L60:16 S6 R90:24 S6 R90:24 S8", 56,
                new int[][] {{60, 8, 6}, {150, 12, 10}}, new int[] {28, 0}, new int[] {8, 3}, 9},
    };

    static void tracks() throws IOException {
        for (int level = 0; level < TRACKS.length; level++) {
            put(TRACK_DATA, 0x100 + level, track(TRACKS[level]));
        }
    }

    /**
     * Worked example: the Thunderhead half-lap is 8+24+10+12+12+8+24+8 = 106 segments. That gives
     * n = 212 and 213 records, with the ramp at 103..109 on the straights 98..113 where the halves
     * meet.
     */
    static byte[] track(Object[] t) throws IOException {
        String name = (String) t[0];
        List<Double> turns = new ArrayList<>();        // heading change of each segment of a half-lap
        double total = 0;
        for (String piece : ((String) t[1]).split(" ")) {
            if (piece.charAt(0) == 'S') {
                for (int i = Integer.parseInt(piece.substring(1)); i > 0; i--) {
                    turns.add(0.0);
                }
            } else {
                String[] p = piece.substring(1).split(":");
                // Right turns are positive degrees, left turns negative.
                double degrees = Double.parseDouble(p[0]) * (piece.charAt(0) == 'R' ? 1 : -1);
                int count = Integer.parseInt(p[1]);
                for (int i = 0; i < count; i++) {
                    // Each segment of a bend takes an equal share: R90:24 is 3.75 degrees a
                    // segment.
                    turns.add(degrees / count);
                }
                total += degrees;
            }
        }
        // The total may be +180 or -180. Either way, the second half starts facing the opposite
        // way.
        check(Math.abs(Math.abs(total) - 180) < 1e-9, name + ": a half-lap must turn by 180 degrees");
        int half = turns.size();
        int n = 2 * half;                               // segments in a lap; records = n + 1
        // The second half repeats the turns from heading ±180, so its displacement is the exact
        // negative of the first half's and the loop closes.
        turns.addAll(new ArrayList<>(turns));
        int width = (Integer) t[2];
        int ramp = half - 3;
        int rampLength = 6;
        int[] hazard = (int[]) t[4];

        int[] height = new int[n + 1];
        Arrays.fill(height, 10);
        for (int[] hill : (int[][]) t[3]) {
            for (int i = 0; i <= hill[1]; i++) {
                // Half-sine arch over hill[1] segments, from ground 10 to a peak of 10 + rise. For
                // {20, 12, 8}, segment 26 is 18.
                height[hill[0] + i] = 10 + (int) Math.round(hill[2] * Math.sin(Math.PI * i / hill[1]));
            }
            // Hills keep clear of segments 0..6 and the last 10 records. They also end at least 2
            // segments before the ramp or start more than 16 after it.
            check(hill[0] > 6 && hill[0] + hill[1] < n - 10, name + ": hill in the start area");
            check(hill[0] + hill[1] < ramp - 2 || hill[0] > ramp + rampLength + 16, name + ": hill on the ramp");
        }
        for (int i = ramp; i <= ramp + rampLength; i++) {
            check(turns.get(i) == 0, name + ": the ramp must be on a straight");
        }
        check(turns.get(hazard[0]) == 0 && hazard[0] > 6 && hazard[0] < n - 10, name + ": hazard off a straight");
        // With ramp = half - 3, this needs half > 29.
        check(ramp + rampLength + 20 < n, name + ": ramp too close to the finish");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // n + 1 records: the last one is segment 0 again, at the origin.
        out.writeShort(n + 1);
        double x = 0;
        double y = 0;
        double heading = 0;
        for (int i = 0; i <= n; i++) {
            if (i == n) {
                check(Math.hypot(x, y) < 1e-6, name + ": loop does not close");
                // Replaces the accumulated floating-point position with the exact start once the
                // closure check passes.
                x = 0;
                y = 0;
            }
            // (i / 2) % 2 gives slots 0, 0, 1, 1, 0, 0, ...
            int slot = (i / 2) % 2;                     // slots 0/1 alternate in pairs: speed stripes
            // i % n is 0 for the first and the closing record, so both show the start line, as
            // segment 1 does.
            if (i % n < 2) {
                slot = 2;                               // start line
            } else if (i >= ramp && i <= ramp + rampLength) {
                slot = 3;                               // jump zone
            }
            // Positions are in 1/1024 units, so one 64-unit segment is 65536.
            out.writeInt((int) Math.round(x * 1024));
            out.writeInt((int) Math.round(y * 1024));
            out.writeByte(width);
            // Width and height are single bytes, so they must stay under 256. Heights here reach
            // at most 10 + 16 = 26.
            out.writeByte(height[i]);
            out.writeByte(slot);
            if (i < n) {                                // heading 0 points to -y; forward = (sin, -cos)
                double turn = turns.get(i);
                // Turning half before the step and half after moves the car along the chord of the
                // bend.
                heading += turn / 2;
                x += 64 * Math.sin(Math.toRadians(heading));
                y -= 64 * Math.cos(Math.toRadians(heading));
                heading += turn / 2;
            }
        }

        int[] scenery = (int[]) t[5];
        // Slot 0 is kind 9. Slot 1 is kind 12, named by the hazard's flag index as decimal text.
        // Each scenery flag index follows as kind 1.
        out.writeByte(2 + scenery.length);              // object slots: 0 ramp, 1 hazard, 2.. scenery
        out.writeByte(9);
        out.writeByte(0);
        out.writeByte(12);
        out.writeUTF(String.valueOf((Integer) t[6]));
        out.writeByte(0);
        for (int flag : scenery) {
            out.writeByte(1);
            out.writeUTF(String.valueOf(flag));
            out.writeByte(0);
        }
        // For each record, an object count, then entries that each start with their slot. The ramp
        // entry has 3 bytes and the others 4.
        for (int i = 0; i <= n; i++) {                  // objects of each segment
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            int count = 0;
            if (i == ramp) {
                list.write(new byte[] {0, 0, (byte) rampLength});         // kind 9 first
                count++;
            }
            if (i == hazard[0]) {
                // hazard[1] picks the road side, as k % 2 does for scenery.
                list.write(new byte[] {1, (byte) hazard[1], -24, 0});    // blocks half the road
                count++;
            }
            boolean rampZone = i >= ramp - 1 && i <= ramp + rampLength + 1;
            // Scenery goes every third segment from 7 on, never on the last two records and never
            // within one segment of the ramp. For i = 7: k = 2, slot 2 + 2 % count, side 0.
            if (i % 3 == 1 && i > 6 && i < n - 1 && !rampZone) {
                int k = i / 3;
                list.write(new byte[] {(byte) (2 + k % scenery.length), (byte) (k % 2), 6, 0});
                count++;
            }
            out.writeByte(count);
            out.write(list.toByteArray());
        }
        return bytes.toByteArray();
    }

    // ============================================================================================
    // 8. Music: tiny Standard MIDI Files (bank 14 and the loose jingle /1d5)
    // ============================================================================================

    static void music() throws IOException {
        // Written as the loose file "/1d5".
        loose(0x1D5, midi(56, 160, 72, 76, 79, 84));                                      // jingle
        put(MUSIC, 0x107, midi(30, 150, 57, 60, 64, 60, 57, 60, 64, 67, 65, 64, 62, 60, 62, 64, 60, 0));
        put(MUSIC, 0x108, midi(81, 140, 62, 0, 62, 65, 69, 0, 67, 65, 64, 0, 64, 67, 69, 67, 65, 64));
        put(MUSIC, 0x109, midi(29, 160, 52, 55, 59, 55, 52, 55, 59, 62, 60, 59, 57, 55, 57, 59, 52, 0));
        put(MUSIC, 0x10A, midi(4, 110, 60, 64, 67, 72, 67, 64, 65, 69, 72, 69, 67, 71, 74, 71, 72, 0));
    }

    /** Format-0 MIDI: one instrument, eighth notes (0 = rest). */
    static byte[] midi(int program, int bpm, int... notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Microseconds per quarter note, stored in 3 bytes. For example, 160 bpm is 375000.
        int tempo = 60000000 / bpm;
        track.write(new byte[] {0, (byte) 0xFF, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo});
        // Program change on the first channel.
        track.write(new byte[] {0, (byte) 0xC0, (byte) program});
        int rest = 0;
        for (int note : notes) {
            if (note == 0) {
                // Rests add up as the delta time before the next note, or before the end of the
                // track. 48 ticks is an eighth note at 96 ticks a quarter.
                rest += 48;
                continue;
            }
            writeVarLength(track, rest);
            track.write(new byte[] {(byte) 0x90, (byte) note, 100});
            writeVarLength(track, 48);
            track.write(new byte[] {(byte) 0x80, (byte) note, 0});
            rest = 0;
        }
        writeVarLength(track, rest);
        track.write(new byte[] {(byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return bytes.toByteArray();
    }

    /**
     * Handles variable-length values below 16384 only, at most two bytes. For example, 200 writes
     * 0x81 0x48.
     */
    static void writeVarLength(ByteArrayOutputStream out, int value) {
        if (value >= 128) {
            out.write(0x80 | (value >> 7));
        }
        out.write(value & 0x7F);
    }

    // ============================================================================================
    // 9. Bank 21: menu image arrays, preload lists and the resource index; then every bank file
    // ============================================================================================

    static void tables() throws IOException {
        // Each id is base | entry. For example, the first preview is 0x22070000 | 0x220 =
        // 0x22070220.
        put(TABLES, 0x1BA, intArray(ids(0x22070000, PREVIEWS, 7)));       // trackSprites = 7 track previews
        put(TABLES, 0x1BC, intArray(ids(0x220C0000, 0x1B3, 6)));          // driverSprites = 6 car pictures
        put(TABLES, 0x1BE, intArray());                                   // splash screens: none
        put(TABLES, 0x1C0, intArray());                                   // preload lists: empty
        put(TABLES, 0x1C1, intArray());
        put(TABLES, 0x1C2, intArray(ids(0x22070000, GRADE_ICONS, 4)));    // gradeSprites = grades C B A S
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Resource index: an int count, the language count, code and name as UTF, then that
        // language's bank number.
        out.writeInt(0);                                // no type-6 indirections
        out.writeByte(1);                               // one language
        out.writeUTF("en");
        out.writeUTF("ENGLISH");
        out.writeInt(LANG);                             // its strings and images live in bank 7
        put(TABLES, 0x1C3, bytes.toByteArray());
    }

    static int[] ids(int base, int firstEntry, int count) {
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = base | (firstEntry + i);
        }
        return ids;
    }

    static byte[] intArray(int... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A u16 count, then big-endian ints. An empty list is the two bytes 0, 0.
        out.writeShort(values.length);
        for (int v : values) {
            out.writeInt(v);
        }
        return bytes.toByteArray();
    }

    /**
     * Bank file: u16 header (0x4000 = u32 offsets), u16 count, count x (u16 id, offset), u32 end,
     * then the entries back to back in table order. Offsets are absolute.
     */
    static void writeBanks() throws IOException {
        // TreeMap keeps banks and entries in ascending number. The table loop and the data loop
        // walk the same order, so the offsets line up.
        for (Map.Entry<Integer, Map<Integer, byte[]>> bank : BANKS.entrySet()) {
            Map<Integer, byte[]> entries = bank.getValue();
            int count = entries.size();
            int dataSize = 0;
            for (byte[] data : entries.values()) {
                dataSize += data.length;
            }
            // Decided on the narrow layout's end offset. For example, 3 entries of 100 bytes end
            // at 8 + 12 + 300 = 320, so they stay narrow.
            boolean wide = 8 + 4 * count + dataSize > 0xFFFF;
            // Data starts after the 4-byte header, the table (4 or 6 bytes an entry) and the u32
            // end offset.
            int offset = wide ? 8 + 6 * count : 8 + 4 * count;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(wide ? 0x4000 : 0);
            out.writeShort(count);
            for (Map.Entry<Integer, byte[]> e : entries.entrySet()) {
                out.writeShort(e.getKey());
                if (wide) {
                    out.writeInt(offset);
                } else {
                    out.writeShort(offset);
                }
                offset += e.getValue().length;
            }
            out.writeInt(offset);
            for (byte[] data : entries.values()) {
                out.write(data);
            }
            // Named by the lower-case hex bank number, so bank 21 is "/15" and bank 10 is "/a".
            write(Integer.toHexString(bank.getKey()), bytes.toByteArray());
        }
    }

    public static void main(String[] args) throws IOException {
        // Headless, so fonts and images render without a display.
        System.setProperty("java.awt.headless", "true");
        OUT.mkdirs();
        for (Object[] s : STRINGS) {
            put(LANG, (Integer) s[0], ((String) s[1]).getBytes(StandardCharsets.UTF_8));
        }
        fonts();
        menuImages();
        raceImages();
        animations();
        textures();
        tracks();
        music();
        tables();
        // Must stay last, since it writes only what earlier steps put into BANKS. A failed check
        // stops the run before any bank file is written, but loose files already written stay.
        writeBanks();
    }

    // ============================================================================================
    // Helpers
    // ============================================================================================

    static void put(int bank, int entry, Object data) {
        // Images become PNG bytes, and a second put of the same bank entry throws.
        byte[] bytes = data instanceof BufferedImage ? png((BufferedImage) data) : (byte[]) data;
        Map<Integer, byte[]> entries = BANKS.computeIfAbsent(bank, b -> new TreeMap<>());
        check(entries.put(entry, bytes) == null, "entry " + Integer.toHexString(entry) + " written twice");
    }

    static void loose(int entry, byte[] data) throws IOException {
        write(Integer.toHexString(entry), data);
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(data);
        }
        System.out.printf("%-8s %7d bytes%n", "/" + name, data.length);
    }

    static byte[] png(BufferedImage image) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(image, "png", bytes);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static Font sans(int style, int size) {
        return new Font(Font.SANS_SERIF, style, size);
    }

    static Graphics2D graphics(BufferedImage image, Font font) {
        Graphics2D g = image.createGraphics();
        // Antialiasing is off, so glyphs and labels use only the fill and outline colours, and
        // metrics are whole pixels.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        if (font != null) {
            g.setFont(font);
        }
        return g;
    }

    static int capHeight(Font font) {
        Graphics2D g = graphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), font);
        // Pixel bounds of "H" drawn at baseline 0. Its top is negative, so negating it gives the
        // cap height.
        return -font.createGlyphVector(g.getFontRenderContext(), "H").getPixelBounds(null, 0, 0).y;
    }

    /** Text at baseline (x, y), with a one-pixel outline when outline != null. */
    static void drawText(Graphics2D g, String text, int x, int y, Color fill, Color outline) {
        if (outline != null) {
            g.setColor(outline);
            // Nine offsets including the centre, with the fill drawn over them afterwards.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    g.drawString(text, x + dx, y + dy);
                }
            }
        }
        g.setColor(fill);
        g.drawString(text, x, y);
    }

    /** Plain single-colour image (ARGB colour). */
    static BufferedImage fill(int w, int h, int argb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, argb);
            }
        }
        return image;
    }

    /** Plain colour with a word centred on it in white outlined bold, as large as fits. */
    static BufferedImage label(int w, int h, int argb, String text) {
        BufferedImage image = fill(w, h, argb);
        int size = h;
        Font font;
        FontMetrics fm;
        // Tries font sizes from h downward. The last one tried is 7, which is kept even if the
        // text still doesn't fit.
        do {
            font = sans(Font.BOLD, size--);
            fm = graphics(image, font).getFontMetrics();
        } while (size > 6 && (fm.stringWidth(text) > w - 4 || capHeight(font) > h - 4));
        Graphics2D g = graphics(image, font);
        // A baseline at (h + cap) / 2 centres the capitals. For example, h 24 and cap 12 give 18.
        drawText(g, text, (w - fm.stringWidth(text)) / 2, (h + capHeight(font)) / 2, WHITE, OUTLINE);
        return image;
    }

    /** Images side by side (frame strips and sheets). */
    static BufferedImage strip(BufferedImage... cells) {
        int w = 0;
        for (BufferedImage c : cells) {
            w += c.getWidth();
        }
        // The height comes from the first cell, so all cells should share it.
        BufferedImage image = new BufferedImage(w, cells[0].getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        int x = 0;
        for (BufferedImage c : cells) {
            g.drawImage(c, x, 0, null);
            x += c.getWidth();
        }
        return image;
    }

    /** Solid left-pointing triangle on a transparent background (drawn mirrored for "right"). */
    static BufferedImage leftArrow(int w, int h, int argb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(image, null);
        g.setColor(new Color(argb, true));
        // The tip is at the left middle, (0, h / 2).
        g.fillPolygon(new int[] {w, 0, w}, new int[] {0, h / 2, h}, 3);
        return image;
    }

    /** Transparent sky with a band of hills along the bottom. */
    static BufferedImage horizon(int w, int h, int band, int argb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(argb, true));
        g.fillRect(0, h - band, w, band);
        return image;
    }

    /** Start gate: two posts and a top bar, transparent between them so the road shows through. */
    static BufferedImage gate(int w, int h, int post, int bar, int argb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(argb, true));
        g.fillRect(0, 0, post, h);
        g.fillRect(w - post, 0, post, h);
        g.fillRect(0, 0, w, bar);
        return image;
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Keeps the low 8 bits, so -1 becomes 0xFF.
            b[i] = (byte) values[i];
        }
        return b;
    }

    static void le32(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            // Little-endian, the byte order BMP headers use.
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    static void check(boolean ok, String message) {
        if (!ok) {
            // Unchecked, so main stops at the first broken rule.
            throw new IllegalStateException(message);
        }
    }
}
