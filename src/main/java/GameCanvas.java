/*
 * Draws every screen of the game and turns platform input events into calls on the static Sprite
 * state. paint draws only when Sprite.repaintRequested is set. It can render into
 * Sprite.backBuffer, clears the surface when Sprite.fullRepaint is pending, and, while holding the
 * monitor of Sprite.midlet, switches on Sprite.state: states below 100 get a menu or screen
 * layout, and states 32 and 101 go to Sprite.raceView. It then adds an optional overlay panel and
 * the soft-key icons before copying the back buffer to the screen. Most screen cases set
 * fullRepaint again so the next frame starts from a cleared surface, and the pad image drawn below
 * the play area also works as a touch keypad.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as the Runnable for the game loop and as a CommandListener whose commands go to
 * Sprite.handleCommand. All the state it reads and writes lives in static fields of Sprite,
 * GameData and ScreenMetrics, so the canvas itself holds only the pad image.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Keypad image drawn below the play area. It is null until the first paint loads it, and if
     * /pad.png can't be read it stays null and the load is tried again on every later paint.
     */
    private Image pad = null;

    public GameCanvas() {
        // Full-screen mode lets the canvas cover the whole display; sizeChanged asks for it again
        // if the height later shrinks.
        setFullScreenMode(true);
    }

    public final void hideNotify() {
        // When Sprite.ignoreNotify is set, losing visibility does not pause the game; otherwise
        // pauseGame(true) is called each time the canvas is hidden.
        if (!Sprite.ignoreNotify) {
            Sprite.pauseGame(true);
        }
    }

    public final void showNotify() {
        // Counterpart to hideNotify: becoming visible restarts the game thread through Sprite
        // unless ignoreNotify suppresses it.
        if (!Sprite.ignoreNotify) {
            Sprite.startGameThread();
        }
    }

    public final void keyPressed(int keyCode) {
        // Key events pass straight through with a pressed flag, and keyReleased sends the same
        // code with false, so Sprite gets a press and a release for each physical key.
        Sprite.handleKey(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        Sprite.handleKey(keyCode, false);
    }

    public final void run() {
        // Body of whichever thread is started with this canvas as its Runnable; the whole loop
        // lives in Sprite.runGameLoop, and this method returns only when that call does.
        Sprite.runGameLoop();
    }

    public final void paint(Graphics g) {

        // Keeps the screen's own Graphics because g may be swapped for the back buffer's; the
        // final copy, the error report and the pad image all need to draw on the screen.
        Graphics canvasGraphics = g;
        // Nothing in this block runs unless a repaint was requested, while the pad image code
        // after it runs on every call. The flag is cleared only after a frame finishes without an
        // exception, so a failed frame is tried again on the next paint.
        if (Sprite.repaintRequested) {

            try {
                // With double buffering on and a buffer allocated, the whole frame is drawn off
                // screen and copied to the display at the end; otherwise it is drawn straight onto
                // the screen.
                if (Sprite.doubleBuffer && Sprite.backBuffer != null) {
                    g = Sprite.backBuffer.getGraphics();
                }

                // A full repaint requested by the previous frame wipes the surface first.
                // Resetting the clip before clearing makes the clear cover the whole area rather
                // than whatever clip rectangle was left behind.
                if (Sprite.fullRepaint) {
                    Sprite.resetClip(g);
                    Sprite.clearScreen(g);
                    Sprite.fullRepaint = false;
                }

                // The frame is built while holding the monitor of Sprite.midlet, so other code
                // that synchronizes on the same object can't run between the steps of a frame.
                // debugTag records how far the frame got, for the message shown by the catch
                // block.
                synchronized (Sprite.midlet) {
                    Sprite.debugTag = "1";

                    // States below 100, except 32, are menu and full-screen layouts. States 32 and
                    // 101 are drawn by the race view, and any other state of 100 or more draws
                    // nothing in either switch.
                    if (Sprite.state < 100 && Sprite.state != 32) {

                        // The tag carries the state, so an exception report names the screen that
                        // failed, for example 3:42.
                        Sprite.debugTag = "3:" + Sprite.state;

                        switch (Sprite.state) {

                            case 2:
                            case 3:
                            case 5:
                                // These states show only a cleared screen and, unlike most cases,
                                // leave fullRepaint as it is.
                                Sprite.resetClip(g);
                                Sprite.clearScreen(g);
                                break;

                            case 4:
                                // The language menu draws itself, and fullRepaint makes the next
                                // frame start from a cleared surface.
                                Sprite.drawLanguageMenu(g);
                                Sprite.fullRepaint = true;
                                break;

                            case 6:
                                // Two-choice dialog centered vertically on a black background, 190
                                // px wide at x 25 within the 240 px layout.
                                g.setColor(0);
                                g.fillRect(0, 0, 240, ScreenMetrics.screenHeight);

                                // The height is a two-line title band, a four-line choice area, 20
                                // px of padding and 6 px of margins. With lineHeight 14 and a
                                // mainFont line of 12 that is 4 + 28 + 48 + 20 + 2 = 102, and on a
                                // 320 px screen dialogY becomes (320 - 102) >> 1 = 109.
                                int dialogH = 4 + (Sprite.lineHeight << 1) + (Sprite.mainFont.lineHeight << 2) + 20 + 2;
                                int dialogY = (ScreenMetrics.screenHeight - dialogH) >> 1;

                                g.setColor(20110);
                                g.fillRect(25, dialogY, 190, dialogH);

                                g.setColor(37119);
                                // The dialogY += 2 inside the call steps past the 2 px border
                                // before the band is filled; the title is then centered one
                                // lineHeight down, halfway through the band.
                                g.fillRect(27, dialogY += 2, 186, Sprite.lineHeight << 1);
                                dialogY += Sprite.lineHeight;
                                Sprite.drawString(g, Sprite.getString(570360297), 120, dialogY, Graphics.VCENTER | Graphics.HCENTER);
                                dialogY += 2 + Sprite.lineHeight;

                                g.setColor(11131647);
                                g.fillRect(27, dialogY, 186, (Sprite.mainFont.lineHeight << 2) + 20);
                                g.setColor(37119);
                                dialogY += 4;
                                g.drawRect(31, dialogY, 178, (Sprite.mainFont.lineHeight << 2) + 12);
                                // Each choice box is two mainFont lines tall. choice1Y is 4 px
                                // inside the frame and choice2Y is one box height plus 8 px lower,
                                // which leaves a 4 px gap between the two boxes.
                                int choice1Y = dialogY + 4;
                                int choice2Y = dialogY + (Sprite.mainFont.lineHeight << 1) + 8;
                                g.setColor(15646464);
                                // The highlight fills the second choice when Sprite.toggleState is
                                // true and the first otherwise. Both outlines are drawn after it
                                // so they stay visible on top.
                                g.fillRect(40, Sprite.toggleState ? choice2Y : choice1Y, 160, Sprite.mainFont.lineHeight << 1);
                                g.setColor(20110);
                                g.drawRect(40, choice1Y, 160, Sprite.mainFont.lineHeight << 1);
                                g.setColor(20110);
                                g.drawRect(40, choice2Y, 160, Sprite.mainFont.lineHeight << 1);

                                // Each label is centered one line into its two-line box and
                                // clipped to the full 240 px by screenHeight area.
                                Sprite.mainFont.drawText(g, Sprite.getString(570360276), 120, choice1Y + Sprite.mainFont.lineHeight, 0, 0, 240, ScreenMetrics.screenHeight, Graphics.VCENTER | Graphics.HCENTER);
                                Sprite.mainFont.drawText(g, Sprite.getString(570360285), 120, choice2Y + Sprite.mainFont.lineHeight, 0, 0, 240, ScreenMetrics.screenHeight, Graphics.VCENTER | Graphics.HCENTER);

                                Sprite.fullRepaint = true;
                                break;

                            case 9:
                            case 10:
                            case 11:
                                Sprite.fullRepaint = true;
                                // displaySprite may be null in these states; in that case nothing
                                // is drawn for it this frame.
                                if (Sprite.displaySprite != null) Sprite.displaySprite.draw(g, Sprite.viewX, Sprite.viewY);
                                break;

                            case 12:
                                Sprite.fullRepaint = true;
                                // The intro image is drawn at the start view position, and
                                // fullRepaint makes the next frame start cleared.
                                Sprite.introSprite.draw(g, Sprite.startViewX, Sprite.startViewY);
                                break;

                            case 13:
                                Sprite.fullRepaint = true;
                                g.setColor(0);
                                // The intro image is drawn first, and lines in color 0 are then
                                // laid over it.
                                Sprite.introSprite.draw(g, Sprite.startViewX, Sprite.startViewY);

                                // Ten horizontal bands over the overlay, thicker as animTimer grows
                                int rows = ((Sprite.introSprite.height * Sprite.animTimer) << 2) / 1000 / 10 / 3 + 1;
                                // rows is the band thickness. With introSprite.height 200 and
                                // animTimer 300: (200 * 300) << 2 = 240000, / 1000 = 240, / 10 =
                                // 24, / 3 = 8, and + 1 gives 9 lines per band. At animTimer 0 the
                                // bands are still 1 line thick. Each division truncates.
                                int bandWidth, bandY, chunkIdx;

                                for (chunkIdx = 0; chunkIdx < 10; chunkIdx++) {
                                    bandWidth = Sprite.introSprite.width;
                                    // Bands start at each tenth of the image height, measured from
                                    // viewX and viewY rather than from the start view position the
                                    // image was drawn at.
                                    bandY = Sprite.viewY + (Sprite.introSprite.height * chunkIdx) / 10;
                                    // Each band is rows one-pixel lines. Once rows reaches a tenth
                                    // of the height (20 for a 200 px image) the bands touch and
                                    // cover the image.
                                    for (int k = 0; k < rows; k++) g.drawLine(Sprite.viewX, bandY + k, Sprite.viewX + bandWidth, bandY + k);
                                }
                                break;

                            case 22:
                                Sprite.drawMainMenu(g);
                                Sprite.fullRepaint = true;
                                break;

                            case 27:
                                Sprite.drawMenu(g);
                                Sprite.fullRepaint = true;
                                break;

                            case 28:
                                // boxH holds the title bar height here. It is declared in this
                                // switch block and reused by later cases, each of which assigns it
                                // before use.
                                int boxH = Sprite.titleBarSprite.height;
                                g.setColor(0);
                                g.fillRect(0, 0, 240, ScreenMetrics.screenHeight);
                                // The trailing 20 equals Graphics.TOP | Graphics.LEFT (16 | 4), so
                                // the box is placed by its top-left corner.
                                Sprite.drawBox(g, Sprite.getString(570360165), 15, 22, 210, 223, 20);
                                // The scroll text sits 10 px below the title bar and 10 px in from
                                // each side of the box. With a 30 px title bar it starts at y 62
                                // and is 223 - 30 - 20 = 173 px tall.
                                Sprite.drawScrollText(g, 25, 22 + boxH + 10, 190, 223 - boxH - 20, true);
                                Sprite.fullRepaint = true;
                                break;

                            case 29:
                                boxH = Sprite.titleBarSprite.height;
                                g.setColor(0);
                                g.fillRect(0, 0, 240, ScreenMetrics.screenHeight);
                                // Same layout as state 28, with a box 5 px narrower on each side
                                // and a different title string.
                                Sprite.drawBox(g, Sprite.getString(570360164), 20, 22, 200, 223, 20);
                                Sprite.drawScrollText(g, 30, 22 + boxH + 10, 180, 223 - boxH - 20, true);
                                Sprite.fullRepaint = true;
                                break;

                            case 40: {
                                    Sprite.drawOptions(g);
                                    Sprite.fullRepaint = true;
                                    break;
                                }

                            case 41: {
                                    Sprite.drawBackground(g);
                                    // The box height is the title bar, a two-line label panel, a
                                    // two-line option band and 15 px of gaps: 5 below the title, 5
                                    // between the panels and 5 at the bottom.
                                    boxH = Sprite.titleBarSprite.height + (Sprite.mainFont.lineHeight << 1) + (Sprite.lineHeight << 1) + 15;
                                    int boxY = 0;
                                    // The title is looked up from GameData.modeTitleIds using
                                    // Sprite.menuChoice.
                                    Sprite.drawBox(g, Sprite.getString(GameData.modeTitleIds[Sprite.menuChoice]), 15, boxY, 210, boxH, 20);
                                    int sectionY = boxY + Sprite.titleBarSprite.height + 5;

                                    g.setColor(11131647);
                                    g.fillRect(20, sectionY, 200, Sprite.mainFont.lineHeight << 1);
                                    g.setColor(37119);
                                    g.drawRect(20, sectionY, 200, Sprite.mainFont.lineHeight << 1);

                                    int labelY = sectionY + Sprite.mainFont.lineHeight;
                                    Sprite.mainFont.drawText(g, Sprite.getString(570360119), 120, labelY, 0, 0, 240, ScreenMetrics.screenHeight, Graphics.VCENTER | Graphics.HCENTER);
                                    labelY += Sprite.mainFont.lineHeight + 5;

                                    g.setColor(37119);
                                    g.fillRect(20, labelY, 200, Sprite.lineHeight << 1);

                                    int optionY = labelY + Sprite.lineHeight;
                                    // The selected tier name is centered between a left arrow at x
                                    // 20 and a right arrow placed so that its right edge lands at
                                    // x 220.
                                    Sprite.drawString(g, Sprite.tierOptions[Sprite.selectedRow], 120, optionY, Graphics.VCENTER | Graphics.HCENTER);
                                    Sprite.menuArrowSprite.draw(g, 20, optionY, Graphics.VCENTER | Graphics.LEFT);
                                    Sprite.menuArrowSprite.draw(g, 220 - Sprite.menuArrowSprite.width, optionY, Graphics.VCENTER | Graphics.LEFT, 2);
                                    Sprite.fullRepaint = true;
                                    break;
                                }

                            case 42: {
                                    Sprite.drawBackground(g);
                                    // Driver selection screen. Below the title bar it stacks a
                                    // label panel with arrows, a driver portrait panel, four stat
                                    // bars and the driver name band.
                                    Sprite.drawBox(g, Sprite.getString(GameData.modeTitleIds[Sprite.menuChoice]), 15, 0, 210, 222, 20);
                                    int boxY = Sprite.titleBarSprite.height + 5;

                                    g.setColor(11131647);
                                    g.fillRect(20, boxY, 200, Sprite.mainFont.lineHeight << 1);
                                    g.setColor(37119);
                                    g.drawRect(20, boxY, 200, Sprite.mainFont.lineHeight << 1);

                                    int labelY = boxY + Sprite.mainFont.lineHeight;
                                    Sprite.menuArrowSprite.draw(g, 20, labelY, Graphics.VCENTER | Graphics.LEFT, 0);
                                    Sprite.menuArrowSprite.draw(g, 220, labelY, Graphics.VCENTER | Graphics.RIGHT, 2);
                                    Sprite.mainFont.drawText(g, Sprite.getString(570360124), 120, labelY, 0, 0, 240, ScreenMetrics.screenHeight, Graphics.VCENTER | Graphics.HCENTER);
                                    labelY += Sprite.mainFont.lineHeight + 5;

                                    g.setColor(11131647);
                                    g.fillRect(20, labelY, 200, Sprite.driverPanelSprite.height + 10);
                                    g.setColor(37119);
                                    g.drawRect(20, labelY, 200, Sprite.driverPanelSprite.height + 10);

                                    labelY += 5;
                                    Sprite.driverPanelSprite.draw(g, 120, labelY, Graphics.TOP | Graphics.HCENTER);
                                    // The portrait is drawn 26 px below the top of its panel, on
                                    // top of the panel image.
                                    Sprite.driverSprites[Sprite.driverIndex].draw(g, 120, labelY + 26, Graphics.TOP | Graphics.HCENTER);

                                    // A driver whose carUnlocked entry is anything but 1 gets a
                                    // lock overlay on the panel, with an icon centered at half the
                                    // lock's height.
                                    if (Sprite.carUnlocked[Sprite.driverIndex] != 1) {
                                        Sprite.driverLockSprite.draw(g, 120, labelY, Graphics.TOP | Graphics.HCENTER);
                                        Sprite.iconSprite.draw(g, 120, labelY + Sprite.driverLockSprite.height / 2, Graphics.VCENTER | Graphics.HCENTER);
                                    }

                                    labelY += Sprite.driverPanelSprite.height + 10;
                                    // The clip is saved here because each stat fill below narrows
                                    // it; restoreClip after the bars brings it back for the name
                                    // band.
                                    Sprite.saveClip(g);

                                    int statLabelH = Sprite.accentFont.lineHeight;
                                    int statRowH = Sprite.accentFont.lineHeight + Sprite.statBarSprite.height + 2;
                                    // The stat box holds three full rows, then a fourth label, 2
                                    // px, the fill height and 10 px of padding. The fourth row's
                                    // height uses statFillSprite's height, where statRowH uses
                                    // statBarSprite's.
                                    int statBoxH = statRowH * 3 + statLabelH + 2 + Sprite.statFillSprite.height + 10;

                                    g.setColor(11131647);
                                    g.fillRect(20, labelY, 200, statBoxH);
                                    g.setColor(37119);
                                    g.drawRect(20, labelY, 200, statBoxH);

                                    labelY += 5;
                                    Sprite.accentFont.drawText(g, "SPEED:", 34, labelY, 0, 0, 240, ScreenMetrics.screenHeight, Graphics.TOP | Graphics.LEFT);
                                    // Each bar outline sits 1 px below its label. The fills are
                                    // drawn 1 px further right and down so they land inside the
                                    // outline.
                                    Sprite.statBarSprite.draw(g, 34, labelY + statLabelH + 1);

                                    Sprite.accentFont.drawText(g, "JUMP JACKS:", 34, labelY + statRowH, 0, 0, 240, ScreenMetrics.screenHeight, Graphics.TOP | Graphics.LEFT);
                                    Sprite.statBarSprite.draw(g, 34, labelY + statRowH + statLabelH + 1);

                                    Sprite.accentFont.drawText(g, "HANDLING:", 34, labelY + (statRowH << 1), 0, 0, 240, ScreenMetrics.screenHeight, Graphics.TOP | Graphics.LEFT);
                                    Sprite.statBarSprite.draw(g, 34, labelY + (statRowH << 1) + statLabelH + 1);

                                    Sprite.accentFont.drawText(g, "ACCELERATION:", 34, labelY + statRowH * 3, 0, 0, 240, ScreenMetrics.screenHeight, Graphics.TOP | Graphics.LEFT);
                                    Sprite.statBarSprite.draw(g, 34, labelY + statRowH * 3 + statLabelH + 1);

                                    int statWidth = Sprite.statBarSprite.width;
                                    int statHeight = Sprite.statBarSprite.height;

                                    // Each bar is clipped to the stat's percentage of the full bar width
                                    g.setClip(35, labelY + statLabelH + 2, GameData.driverStats[Sprite.driverIndex * 4] * statWidth / 100, statHeight);
                                    // driverStats holds four values per driver, in the order the
                                    // labels are drawn, so driver 2 reads entries 8 to 11. A stat
                                    // of 75 with an 80 px bar gives a 60 px clip, and the full
                                    // fill image shows only that far.
                                    Sprite.statFillSprite.draw(g, 35, labelY + statLabelH + 2);

                                    g.setClip(35, labelY + statRowH + statLabelH + 2, GameData.driverStats[Sprite.driverIndex * 4 + 1] * statWidth / 100, statHeight);
                                    Sprite.statFillSprite.draw(g, 35, labelY + statRowH + statLabelH + 2);

                                    g.setClip(35, labelY + (statRowH << 1) + statLabelH + 2, GameData.driverStats[Sprite.driverIndex * 4 + 2] * statWidth / 100, statHeight);
                                    Sprite.statFillSprite.draw(g, 35, labelY + (statRowH << 1) + statLabelH + 2);

                                    g.setClip(35, labelY + statRowH * 3 + statLabelH + 2, GameData.driverStats[Sprite.driverIndex * 4 + 3] * statWidth / 100, statHeight);
                                    Sprite.statFillSprite.draw(g, 35, labelY + statRowH * 3 + statLabelH + 2);

                                    // Advances past the whole stat box using the same sum as
                                    // statBoxH, so the name band starts right below it.
                                    labelY += statRowH * 3 + statLabelH + 2 + Sprite.statFillSprite.height + 10;
                                    Sprite.restoreClip(g);

                                    g.setColor(37119);
                                    g.fillRect(20, labelY, 200, Sprite.lineHeight << 1);
                                    g.setColor(37119);
                                    g.drawRect(20, labelY, 200, Sprite.lineHeight << 1);
                                    // The driver name is centered in a two-line band under the
                                    // stats.
                                    Sprite.drawString(g, GameData.driverNames[Sprite.driverIndex], 120, labelY + Sprite.lineHeight, Graphics.VCENTER | Graphics.HCENTER);
                                    Sprite.fullRepaint = true;
                                    break;
                                }

                            case 43: {
                                    Sprite.drawBackground(g);
                                    int boxY = 0;
                                    // menuChoice 0 uses a 135 px box and other choices a 120 px
                                    // box; the box is placed 20 px from the top.
                                    boxH = Sprite.menuChoice == 0 ? 135 : 120;
                                    Sprite.drawBox(g, Sprite.getString(GameData.modeTitleIds[Sprite.menuChoice]), 15, boxY + 20, 210, boxH, 20);
                                    boxY = boxY + 20 + Sprite.titleBarSprite.height + 5;

                                    // In mode 0 the track name heads the screen. In other modes a
                                    // label with arrows heads it, and the name moves to the bottom
                                    // band.
                                    if (Sprite.menuChoice == 0) {
                                        g.setColor(11131647);
                                        g.fillRect(20, boxY, 200, Sprite.lineHeight << 1);
                                        g.setColor(37119);
                                        g.drawRect(20, boxY, 200, Sprite.lineHeight << 1);
                                        boxY += Sprite.lineHeight;
                                        Sprite.drawString(g, GameData.trackNames[Sprite.trackIndex], 120, boxY, Graphics.VCENTER | Graphics.HCENTER);
                                        boxY += Sprite.lineHeight;
                                    } else {
                                        g.setColor(11131647);
                                        g.fillRect(20, boxY, 200, Sprite.mainFont.lineHeight << 1);
                                        g.setColor(37119);
                                        g.drawRect(20, boxY, 200, Sprite.mainFont.lineHeight << 1);
                                        boxY += Sprite.mainFont.lineHeight;
                                        Sprite.menuArrowSprite.draw(g, 25, boxY, Graphics.VCENTER | Graphics.LEFT);
                                        Sprite.menuArrowSprite.draw(g, 215, boxY, Graphics.VCENTER | Graphics.RIGHT, 2);
                                        Sprite.mainFont.drawText(g, Sprite.getString(570360123), 120, boxY, 0, 0, 240, ScreenMetrics.screenHeight, Graphics.VCENTER | Graphics.HCENTER);
                                        boxY += Sprite.mainFont.lineHeight;
                                    }

                                    boxY += 5;
                                    g.setColor(11131647);
                                    g.fillRect(20, boxY, 200, Sprite.trackSprites[Sprite.trackIndex].height + 10);
                                    g.setColor(37119);
                                    g.drawRect(20, boxY, 200, Sprite.trackSprites[Sprite.trackIndex].height + 10);
                                    boxY += 5;
                                    Sprite.trackSprites[Sprite.trackIndex].draw(g, 120, boxY, Graphics.TOP | Graphics.HCENTER);

                                    // In mode 1 a raced track shows its grade image in the
                                    // preview's lower right corner. Otherwise, a track whose
                                    // trackUnlocked entry isn't 1 gets the lock overlay. A raced
                                    // track in mode 1 never shows the lock.
                                    if (Sprite.menuChoice == 1 && Sprite.trackRaced[Sprite.trackIndex] == 1) {
                                        int grade = Sprite.trackGrades[Sprite.trackIndex];
                                        // (240 + width) >> 1 is the right edge of the centered
                                        // preview, since + binds tighter than >>. For a 160 px
                                        // preview that is 200, so the grade's bottom-right corner
                                        // sits at x 190, 10 px inside the edge.
                                        Sprite.gradeSprites[grade].draw(g, (240 + Sprite.trackSprites[Sprite.trackIndex].width >> 1) - 10,
                                                boxY + Sprite.trackSprites[Sprite.trackIndex].height - 10, Graphics.BOTTOM | Graphics.RIGHT);
                                    } else if (Sprite.trackUnlocked[Sprite.trackIndex] != 1) {
                                        Sprite.trackLockSprite.draw(g, 120, boxY, Graphics.TOP | Graphics.HCENTER);
                                        Sprite.iconSprite.draw(g, 120, boxY + Sprite.trackLockSprite.height / 2, Graphics.VCENTER | Graphics.HCENTER);
                                    }

                                    boxY += Sprite.trackSprites[Sprite.trackIndex].height + 10;

                                    if (Sprite.menuChoice == 0) {
                                        g.setColor(11131647);
                                        g.fillRect(20, boxY, 200, (Sprite.mainFont.lineHeight << 1) + 15);
                                        g.setColor(37119);
                                        g.drawRect(20, boxY, 200, (Sprite.mainFont.lineHeight << 1) + 15);

                                        // Track 6 shows two fixed strings instead of a finishing
                                        // requirement. Every other track shows the positionLabels
                                        // entry chosen by GameData.requiredRanks at its index.
                                        if (Sprite.trackIndex != 6) {
                                            boxY += 5;
                                            Sprite.mainFont.drawText(g, Sprite.getString(570360120), 120, boxY, 0, 0, 240, ScreenMetrics.screenHeight, Graphics.TOP | Graphics.HCENTER);
                                            boxY += Sprite.mainFont.lineHeight + 5;
                                            Sprite.scrollFont.drawText(g, GameData.positionLabels[GameData.requiredRanks[Sprite.trackIndex]], 120, boxY, 0, 0, 240, ScreenMetrics.screenHeight, Graphics.TOP | Graphics.HCENTER);
                                        } else {
                                            boxY += 5;
                                            Sprite.mainFont.drawText(g, Sprite.getString(570360121), 120, boxY, 0, 0, 240, ScreenMetrics.screenHeight, Graphics.TOP | Graphics.HCENTER);
                                            boxY += Sprite.mainFont.lineHeight + 5;
                                            Sprite.mainFont.drawText(g, Sprite.getString(570360122), 120, boxY, 0, 0, 240, ScreenMetrics.screenHeight, Graphics.TOP | Graphics.HCENTER);
                                        }
                                    } else {
                                        g.setColor(37119);
                                        g.fillRect(20, boxY, 200, Sprite.lineHeight << 1);
                                        g.setColor(37119);
                                        g.drawRect(20, boxY, 200, Sprite.lineHeight << 1);
                                        boxY += Sprite.lineHeight;
                                        Sprite.drawString(g, GameData.trackNames[Sprite.trackIndex], 120, boxY, Graphics.VCENTER | Graphics.HCENTER);
                                    }

                                    Sprite.fullRepaint = true;
                                    break;
                                }

                            case 44:
                                Sprite.drawStats(g);
                                Sprite.fullRepaint = true;
                                break;

                            case 45: {
                                    Sprite.drawBackground(g);
                                    int boxY = 0;
                                    boxH = Sprite.titleBarSprite.height + (Sprite.scrollFont.lineHeight << 1) + Sprite.driverPanelSprite.height + 25;
                                    Sprite.drawBox(g, Sprite.getString(570360143), 12, boxY, 215, boxH, 20);
                                    boxY += Sprite.titleBarSprite.height + 10;

                                    g.setColor(11131647);
                                    g.fillRect(17, boxY, 205, Sprite.driverPanelSprite.height + (Sprite.lineHeight << 1) + 5);
                                    g.setColor(37119);
                                    g.drawRect(17, boxY, 205, Sprite.driverPanelSprite.height + (Sprite.lineHeight << 1) + 5);

                                    boxY += Sprite.lineHeight;
                                    // The driver shown is the one GameData.driverUnlocks maps to
                                    // the level held in Sprite.raceView.levelIndex.
                                    int driverIdx = GameData.driverUnlocks[Sprite.raceView.levelIndex];
                                    Sprite.drawString(g, GameData.driverNames[driverIdx], 120, boxY, Graphics.VCENTER | Graphics.HCENTER);
                                    boxY += Sprite.lineHeight;
                                    Sprite.driverPanelSprite.draw(g, 120, boxY, Graphics.TOP | Graphics.HCENTER);
                                    // Panel and portrait share the same top-center anchor here,
                                    // unlike the 26 px portrait offset on the selection screen.
                                    Sprite.driverSprites[driverIdx].draw(g, 120, boxY, Graphics.TOP | Graphics.HCENTER);

                                    Sprite.fullRepaint = true;
                                    break;
                                }

                            case 46: {
                                    Sprite.drawBackground(g);
                                    int boxY = 0;
                                    boxH = Sprite.trackSprites[Sprite.trackIndex].height + Sprite.titleBarSprite.height + (Sprite.scrollFont.lineHeight << 1) + 25;
                                    Sprite.drawBox(g, Sprite.getString(570360142), 19, boxY, 202, boxH, 20);
                                    boxY += Sprite.titleBarSprite.height + 10;

                                    g.setColor(11131647);
                                    g.fillRect(24, boxY, 192, Sprite.trackSprites[Sprite.trackIndex].height + (Sprite.scrollFont.lineHeight << 1) + 5);
                                    g.setColor(37119);
                                    g.drawRect(24, boxY, 192, Sprite.trackSprites[Sprite.trackIndex].height + (Sprite.scrollFont.lineHeight << 1) + 5);

                                    // The track shown is the one after raceView's level,
                                    // levelIndex + 1; its name and preview both use that index.
                                    int trackIdx = Sprite.raceView.levelIndex + 1;
                                    boxY += Sprite.scrollFont.lineHeight;
                                    Sprite.drawString(g, GameData.trackNames[trackIdx], 120, boxY, Graphics.VCENTER | Graphics.HCENTER);
                                    boxY += Sprite.scrollFont.lineHeight;
                                    Sprite.trackSprites[trackIdx].draw(g, 120, boxY, Graphics.TOP | Graphics.HCENTER);

                                    Sprite.fullRepaint = true;
                                    break;
                                }

                            case 47: {
                                    Sprite.drawBackground(g);
                                    // Blinking prompt: shown for 8 of every 16 frames
                                    if ((Sprite.raceView.frameCounter++ % 16) < 8) {
                                        // frameCounter is advanced by paint itself, so the blink
                                        // follows the repaint rate: counts 0 to 7 show the prompt
                                        // and 8 to 15 hide it.
                                        Sprite.drawString(g, Sprite.getString(570360141), 120, 201, Graphics.TOP | Graphics.HCENTER);
                                    }
                                    // demoMode 1 and 2 add a second line of text at y 134.
                                    if (Sprite.demoMode == 1 || Sprite.demoMode == 2) {
                                        Sprite.scrollFont.drawText(g, Sprite.getString(570360177), 120, 134, 0, 0, 240, ScreenMetrics.screenHeight, Graphics.TOP | Graphics.HCENTER);
                                    }
                                    Sprite.fullRepaint = true;
                                    break;
                                }

                            case 48: {
                                    Sprite.drawBackground(g);
                                    // The height is four text lines of mainFont height plus 5 px
                                    // each, the title bar and 15 px, and the box is centered
                                    // vertically. With a 30 px title, 12 px lines and a 320 px
                                    // screen it is 30 + 68 + 15 = 113 px tall at y 103.
                                    boxH = Sprite.titleBarSprite.height + ((Sprite.mainFont.lineHeight + 5) << 2) + 15;
                                    int boxY = (ScreenMetrics.screenHeight - boxH) / 2;
                                    Sprite.drawBox(g, Sprite.getString(570360127), 10, boxY, 220, boxH, 20);
                                    boxY += Sprite.titleBarSprite.height + 10;
                                    Sprite.mainFont.drawText(g, Sprite.getString(570360128), 120, boxY, 0, 0, 240, ScreenMetrics.screenHeight, Graphics.TOP | Graphics.HCENTER);
                                    boxY += Sprite.mainFont.lineHeight + 5;
                                    Sprite.mainFont.drawText(g, Sprite.getString(570360129), 120, boxY, 0, 0, 240, ScreenMetrics.screenHeight, Graphics.TOP | Graphics.HCENTER);
                                    boxY += Sprite.mainFont.lineHeight + 5;
                                    Sprite.mainFont.drawText(g, Sprite.getString(570360130), 120, boxY, 0, 0, 240, ScreenMetrics.screenHeight, Graphics.TOP | Graphics.HCENTER);
                                    boxY += Sprite.mainFont.lineHeight + 5;
                                    Sprite.mainFont.drawText(g, Sprite.getString(570360131), 120, boxY, 0, 0, 240, ScreenMetrics.screenHeight, Graphics.TOP | Graphics.HCENTER);
                                    Sprite.fullRepaint = true;
                                    break;
                                }

                            case 49: {
                                    g.setColor(0);
                                    g.fillRect(0, 0, 240, ScreenMetrics.screenHeight);
                                    Sprite.drawString(g, Sprite.getString(570360154), 120, 134, Graphics.TOP | Graphics.HCENTER);
                                    // Loading screen made of a bar outline, a fill clipped to the
                                    // progress, a tip marker after the fill and a cursor above the
                                    // bar, all driven by Sprite.updateCount out of 9.
                                    int sliderWidth = Sprite.loadFillSprite.width;
                                    // This parses as ((240 - sliderWidth) >> 1) + 1, since - binds
                                    // tighter than >>; a 180 px fill starts at x 31.
                                    int sliderStartX = (240 - sliderWidth >> 1) + 1;
                                    // updateCount 3 with a 180 px fill gives 60 px, and at 9 the
                                    // fill spans its full width.
                                    int sliderFillWidth = Sprite.updateCount * sliderWidth / 9;
                                    Sprite.loadBarSprite.draw(g, 120, 201, Graphics.TOP | Graphics.HCENTER);
                                    Sprite.saveClip(g);
                                    g.setClip(sliderStartX, 201, sliderFillWidth, Sprite.loadBarSprite.height);
                                    Sprite.loadFillSprite.draw(g, 120, 201 + Sprite.loadBarSprite.height / 2, Graphics.VCENTER | Graphics.HCENTER);
                                    Sprite.restoreClip(g);
                                    // The tip is drawn only once some fill shows, 4 px past the
                                    // fill's end.
                                    if (sliderFillWidth != 0) {
                                        Sprite.loadTipSprite.draw(g, sliderStartX + sliderFillWidth + 4, 201 + Sprite.loadBarSprite.height / 2, Graphics.VCENTER | Graphics.HCENTER);
                                    }
                                    int cursorRange = Sprite.loadFillSprite.width - Sprite.cursorSprite.width;
                                    // The cursor slides from the fill's start until its right edge
                                    // meets the fill's right edge. With a 180 px fill and a 20 px
                                    // cursor, updateCount 3 puts it 160 * 3 / 9 = 53 px in, drawn
                                    // 6 px above the bar.
                                    int cursorX = Sprite.updateCount * cursorRange / 9;
                                    Sprite.cursorSprite.draw(g, sliderStartX + cursorX, 201 - Sprite.cursorSprite.height - 6);
                                    Sprite.fullRepaint = true;
                                    break;
                                }

                            case 50:
                                Sprite.drawBackground(g);
                                Sprite.drawDialog(g);
                                Sprite.fullRepaint = true;
                                break;

                            case 51:
                                Sprite.drawLevelSelect(g);
                                Sprite.fullRepaint = true;
                                break;

                            case 52:
                                boxH = Sprite.titleBarSprite.height;
                                g.setColor(0);
                                g.fillRect(0, 0, 240, ScreenMetrics.screenHeight);
                                Sprite.drawBox(g, Sprite.getString(570360175), 20, 33, 200, 201, 20);
                                Sprite.drawScrollText(g, 30, 33 + boxH + 10, 180, 201 - boxH - 20, true);
                                Sprite.fullRepaint = true;
                                break;

                            case 53:
                                Sprite.drawRecordList(g);
                                Sprite.fullRepaint = true;
                                break;

                            case 55: {
                                    Sprite.drawBackground(g);
                                    boxH = Sprite.titleBarSprite.height + 12 + (Sprite.mainFont.lineHeight << 1);
                                    int boxY = (ScreenMetrics.screenHeight - boxH) / 2;
                                    // This box is anchored top-center at x 120 rather than by its
                                    // top-left corner. The wrapped message below it is uppercased
                                    // and confined to the box's width and height.
                                    Sprite.drawBox(g, Sprite.getString(570360177), 120, boxY, 216, boxH, Graphics.TOP | Graphics.HCENTER);
                                    boxY += Sprite.titleBarSprite.height;
                                    Sprite.mainFont.drawWrappedText(g, Sprite.getString(570360186).toUpperCase(), 120, boxY, 216, boxH, Graphics.TOP | Graphics.HCENTER);
                                    Sprite.fullRepaint = true;
                                    break;
                                }

                            case 56:
                            case 57: {
                                    Sprite.drawBackground(g);
                                    boxH = Sprite.titleBarSprite.height;
                                    // States 56 and 57 share this layout and differ only in the
                                    // prompt drawn at the bottom right.
                                    int promptId = Sprite.state == 57 ? 570360166 : 570360187;

                                    // Only demoMode 1 and 2 draw anything beyond the background,
                                    // and mode 2 also adds a prompt at the bottom left. Prompts
                                    // anchor to the bottom corners of the 240 px layout.
                                    if (Sprite.demoMode == 1) {
                                        Sprite.drawBox(g, Sprite.getString(570360181), 20, 33, 200, 201, 20);
                                        Sprite.drawScrollText(g, 25, 33 + boxH + 5, 190, 201 - boxH - 10, true);
                                        Sprite.drawString(g, Sprite.getString(promptId), 240, ScreenMetrics.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                                    } else if (Sprite.demoMode == 2) {
                                        Sprite.drawBox(g, Sprite.getString(570360181), 20, 33, 200, 201, 20);
                                        Sprite.drawScrollText(g, 25, 33 + boxH + 5, 190, 201 - boxH - 10, true);
                                        Sprite.drawString(g, Sprite.getString(570360183), 0, ScreenMetrics.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                                        Sprite.drawString(g, Sprite.getString(promptId), 240, ScreenMetrics.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                                    }

                                    Sprite.fullRepaint = true;
                                    break;
                                }

                            case 58:
                                boxH = Sprite.titleBarSprite.height;
                                g.setColor(0);
                                g.fillRect(0, 0, 240, ScreenMetrics.screenHeight);
                                Sprite.drawBox(g, Sprite.getString(570360178), 20, 33, 200, 201, 20);
                                Sprite.drawScrollText(g, 30, 33 + boxH + 10, 180, 201 - boxH - 20, true);
                                Sprite.fullRepaint = true;
                                break;
                        }
                    } else {

                        Sprite.debugTag = "2";

                        switch (Sprite.state) {

                            case 32:
                            case 101:
                                // Both states draw the race view; in state 32 the pause menu is
                                // drawn over it further down.
                                Sprite.raceView.paint(g);
                                break;
                        }

                        Sprite.debugTag = "12";
                    }

                    // needsRefresh adds a layer over what the state drew: the pause menu in state
                    // 32, a framed panel when menuRepaint is set, and otherwise an 85 ms pause
                    // inside paint.
                    if (Sprite.needsRefresh) {

                        if (Sprite.state == 32) {
                            Sprite.drawPauseMenu(g);
                        } else if (!Sprite.menuRepaint) {
                            try {
                                // The wait blocks the painting thread while the monitor of
                                // Sprite.midlet is held; an interrupt simply ends the wait early.
                                Thread.sleep(85L);
                            } catch (InterruptedException e) {
                            }
                        } else {

                            // Panel geometry comes from Sprite.boxX, boxY, boxWidth and boxHeight.
                            // barY and barTopY move up for each text line present, and barWidth
                            // grows to fit the widest line.
                            int barX = Sprite.boxX;
                            int barTopY = Sprite.boxY;
                            int barY = Sprite.boxY;
                            int barWidth = Sprite.boxWidth;
                            int barHeight = Sprite.boxHeight;
                            int textYOffset = Sprite.lineHeight + 10;

                            // Text lines are stacked above the panel: bottom line first, top line above it
                            if (Sprite.subtitleChars != null) {
                                // With both lines present and lineHeight 14, textYOffset is 24, so
                                // the subtitle sits 24 px above boxY and the title 48 px above it.
                                barY -= textYOffset;
                                barWidth = Math.max(barWidth, Sprite.measureChars(Sprite.subtitleChars, 0, Sprite.subtitleChars.length));
                            }

                            if (Sprite.titleChars != null) {
                                barTopY = barY - textYOffset;
                                barWidth = Math.max(barWidth, Sprite.measureChars(Sprite.titleChars, 0, Sprite.titleChars.length));
                            }

                            int widthDelta = barWidth - Sprite.boxWidth;
                            // The clip widens evenly on both sides of the box to fit the text.
                            // boxWidth 100 with a 140 px title gives widthDelta 40, a clip
                            // starting at boxX - 20 and 140 px wide, running from barTopY down to
                            // the panel's bottom.
                            g.setClip(barX - (widthDelta / 2), barTopY, widthDelta + Sprite.boxWidth, barHeight + (Sprite.boxY - barTopY));

                            // With menuType 3 the panel is drawn over what is already there,
                            // without clearing the clipped area first.
                            if (Sprite.menuType != 3) {
                                Sprite.clearScreen(g);
                            }

                            int screenCenterX = Sprite.screenWidth / 2;
                            // Both lines are centered on the screen width rather than the panel,
                            // at their stacked positions.
                            if (Sprite.titleChars != null) Sprite.drawChars(g, Sprite.titleChars, screenCenterX, barTopY);
                            if (Sprite.subtitleChars != null) Sprite.drawChars(g, Sprite.subtitleChars, screenCenterX, barY);

                            switch (Sprite.menuType) {
                                case 1:
                                    g.setColor(7895160);
                                    g.fillRect(barX, Sprite.boxY, Sprite.boxWidth, Sprite.boxHeight);
                                    g.setColor(15906560);
                                    // When scrollRange is 1 or less the highlight starts 2 px
                                    // further right. Its width is boxWidth - 8 and it covers one
                                    // line.
                                    if (Sprite.scrollRange <= 1) barX += 2;
                                    // The highlight row is cursorLine lines below the panel's 2 px
                                    // inset, so cursorLine 2 with 14 px lines starts 30 px below
                                    // boxY.
                                    g.fillRect(barX + 2, Sprite.boxY + 2 + Sprite.cursorLine * Sprite.lineHeight,
                                            Sprite.boxWidth - 4 - 4, Sprite.lineHeight);
                                    // The text box is drawn after the highlight so its text sits
                                    // on top, and it uses the original boxX rather than the
                                    // shifted barX.
                                    Sprite.drawTextBox(g, Sprite.boxX, Sprite.boxY, Sprite.boxWidth, Sprite.boxHeight);
                                    break;

                                case 2:
                                case 5:
                                    Sprite.drawTextBox(g, Sprite.boxX, Sprite.boxY, Sprite.boxWidth, Sprite.boxHeight);
                                    break;

                                case 3:
                                    g.setColor(15906560);
                                    g.drawRect(Sprite.boxX, Sprite.boxY, Sprite.boxWidth - 1, Sprite.boxHeight - 1);
                                    // The progress fill covers loadPercent of the inner width; for
                                    // example, boxWidth 104 at 50 percent fills 50 px.
                                    g.fillRect(Sprite.boxX + 2, Sprite.boxY + 2,
                                            (Sprite.boxWidth - 4) * Sprite.loadPercent / 100, Sprite.boxHeight - 4);
                                    // Leaving menuRepaint set keeps later frames on this panel
                                    // path instead of the 85 ms pause while needsRefresh stays
                                    // set.
                                    Sprite.menuRepaint = true;
                                    break;

                                case 4:
                                    Sprite.iconSprite.draw(g, Sprite.boxX, Sprite.boxY);
                                    break;
                            }
                        }
                    }

                    // Soft-key icons are skipped in states 56 and 57 and whenever softkeyHeight is
                    // 0 or less. The clip is reset first so a clip left by the layout or the
                    // overlay can't cut the icons off.
                    if (Sprite.state != 56 && Sprite.state != 57 && Sprite.softkeyHeight > 0) {

                        Sprite.resetClip(g);
                        // softkeySprite holds three equal-width frames side by side. A mode value
                        // picks the frame, and -1 means no icon on that side.
                        int iconWidth = Sprite.softkeySprite.width / 3;
                        int iconIndex;

                        // reverseSoftkeys swaps which mode goes to which corner; normally
                        // leftSoftMode is drawn at the bottom left and rightSoftMode at the bottom
                        // right. For mode 2 with a 90 px sprite, the frame starts at x 60 within
                        // the strip.
                        if ((iconIndex = Sprite.reverseSoftkeys ? Sprite.rightSoftMode : Sprite.leftSoftMode) != -1) {
                            Sprite.softkeySprite.drawPart(g, iconIndex * iconWidth, iconWidth, Sprite.softkeyHeight,
                                    0, 0, Sprite.screenHeight - Sprite.softkeyHeight, Graphics.TOP | Graphics.LEFT);
                        }
                        if ((iconIndex = Sprite.reverseSoftkeys ? Sprite.leftSoftMode : Sprite.rightSoftMode) != -1) {
                            Sprite.softkeySprite.drawPart(g, iconIndex * iconWidth, iconWidth, Sprite.softkeyHeight,
                                    0, Sprite.screenWidth - iconWidth, Sprite.screenHeight - Sprite.softkeyHeight, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                // The finished back buffer is copied to the screen only while the game isn't
                // paused; without double buffering the frame is already on the screen.
                if (!Sprite.gamePaused && Sprite.doubleBuffer && Sprite.backBuffer != null) {
                    canvasGraphics.drawImage(Sprite.backBuffer, 0, 0, 0);
                }

                Sprite.repaintRequested = false;

            } catch (Exception e) {
                // An exception in the frame is reported on the screen itself: the real Graphics is
                // cleared, and debugTag plus the exception text are written at y 100.
                // repaintRequested stays set, so the next paint tries the frame again.
                Sprite.resetClip(canvasGraphics);
                Sprite.clearScreen(canvasGraphics);
                canvasGraphics.setColor(16777215);
                canvasGraphics.drawString(Sprite.debugTag + " : " + e.toString(), 0, 100, Graphics.TOP | Graphics.LEFT);
                e.printStackTrace();
                Sprite.debugImage = null;
            }
        }

        // The pad is loaded on the first paint and drawn on every later paint at y = screenHeight,
        // below the play area. A failed load leaves pad null, and it is tried again on the next
        // call.
        if (pad == null) {
            try {
                pad = Image.createImage(getClass().getResourceAsStream("/pad.png"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            canvasGraphics.drawImage(pad, 0, ScreenMetrics.screenHeight, 0);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Every command goes to Sprite.handleCommand without regard to which Displayable raised
        // it.
        Sprite.handleCommand(command);
    }

    public final void sizeChanged(int newWidth, int newHeight) {
        // A height smaller than the stored screen height asks for full-screen mode again and
        // leaves the stored size unchanged; an equal or larger height is passed to
        // Sprite.setScreenSize.
        if (newHeight < Sprite.screenHeight) {
            setFullScreenMode(true);
        } else {
            Sprite.setScreenSize(newWidth, newHeight);
        }
    }

    // Touches on the pad image below the play area map to soft keys and number-pad keys
    public final void pointerPressed(int x, int y) {
        // Only touches strictly below screenHeight are handled, and y is then made relative to the
        // top of the pad.
        if (y > ScreenMetrics.screenHeight) {
            y -= ScreenMetrics.screenHeight;

            // The pad is split into columns by x. Touches at x 70 or less send -6 and touches at x
            // 170 or more send -7. The columns 71 to 106, 107 to 134 and 135 to 169 each have an
            // upper row for pad y 0 to 15 and a lower row below it. For example, a touch at x 120,
            // 20 px into the pad, sends '8'.
            if (x <= 70) {
                Sprite.handleKey(-6, true);
            } else if (x >= 170) {
                Sprite.handleKey(-7, true);
            } else if (x <= 106) {
                if (y > 15) {
                    Sprite.handleKey('4', true);
                } else {
                    Sprite.handleKey('5', true);
                }
            } else if (x <= 134) {
                if (y > 15) {
                    Sprite.handleKey('8', true);
                } else {
                    Sprite.handleKey('2', true);
                }
            } else {
                if (y > 15) {
                    Sprite.handleKey('6', true);
                } else {
                    Sprite.handleKey('5', true);
                }
            }
        }
    }

    public final void pointerReleased(int x, int y) {
        // Any release clears Sprite.heldInput wherever the press landed; no key release is sent
        // through handleKey.
        Sprite.heldInput = 0;
    }
}
