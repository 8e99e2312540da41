import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    private Image pad = null;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public final void hideNotify() {
        if (!Sprite.loopStarted) {
            Sprite.pauseGame(true);
        }
    }

    public final void showNotify() {
        if (!Sprite.loopStarted) {
            Sprite.startGameThread();
        }
    }

    public final void keyPressed(int keyCode) {
        Sprite.setKeyState(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        Sprite.setKeyState(keyCode, false);
    }

    public final void run() {
        Sprite.runGameLoop();
    }

    public final void paint(Graphics g) {

        Graphics canvasGraphics = g;
        if (Sprite.dirty) {

            try {
                if (Sprite.useBuffer && Sprite.buffer != null) {
                    g = Sprite.buffer.getGraphics();
                }

                if (Sprite.needsFullRedraw) {
                    Sprite.resetClip(g);
                    Sprite.clearScreen(g);
                    Sprite.needsFullRedraw = false;
                }

                synchronized (Sprite.stateLock) {
                    Sprite.debugTag = "1";

                    if (Sprite.state < 100 && Sprite.state != 32) {

                        Sprite.debugTag = "3:" + Sprite.state;

                        switch (Sprite.state) {

                            case 2:
                            case 3:
                            case 5:
                                Sprite.resetClip(g);
                                Sprite.clearScreen(g);
                                break;

                            case 4:
                                Sprite.drawSplash(g);
                                Sprite.needsFullRedraw = true;
                                break;

                            case 6:
                                g.setColor(0);
                                g.fillRect(0, 0, 240, 268);

                                int dialogH = 4 + (Sprite.rowGap << 1) + (Sprite.font.lineHeight << 2) + 20 + 2;
                                int dialogY = (268 - dialogH) >> 1;

                                g.setColor(20110);
                                g.fillRect(25, dialogY, 190, dialogH);

                                g.setColor(37119);
                                g.fillRect(27, dialogY += 2, 186, Sprite.rowGap << 1);
                                dialogY += Sprite.rowGap;
                                Sprite.drawString(g, Sprite.getString(570360297), 120, dialogY, Graphics.VCENTER | Graphics.HCENTER);
                                dialogY += 2 + Sprite.rowGap;

                                g.setColor(11131647);
                                g.fillRect(27, dialogY, 186, (Sprite.font.lineHeight << 2) + 20);
                                g.setColor(37119);
                                dialogY += 4;
                                g.drawRect(31, dialogY, 178, (Sprite.font.lineHeight << 2) + 12);
                                int choice1Y = dialogY + 4;
                                int choice2Y = dialogY + (Sprite.font.lineHeight << 1) + 8;
                                g.setColor(15646464);
                                g.fillRect(40, Sprite.highlightLow ? choice2Y : choice1Y, 160, Sprite.font.lineHeight << 1);
                                g.setColor(20110);
                                g.drawRect(40, choice1Y, 160, Sprite.font.lineHeight << 1);
                                g.setColor(20110);
                                g.drawRect(40, choice2Y, 160, Sprite.font.lineHeight << 1);

                                Sprite.font.drawText(g, Sprite.getString(570360276), 120, choice1Y + Sprite.font.lineHeight, 0, 0, 240, 268, Graphics.VCENTER | Graphics.HCENTER);
                                Sprite.font.drawText(g, Sprite.getString(570360285), 120, choice2Y + Sprite.font.lineHeight, 0, 0, 240, 268, Graphics.VCENTER | Graphics.HCENTER);

                                Sprite.needsFullRedraw = true;
                                break;

                            case 9:
                            case 10:
                            case 11:
                                Sprite.needsFullRedraw = true;
                                if (Sprite.titleSprite != null) Sprite.titleSprite.paint(g, Sprite.menuX, Sprite.menuY);
                                break;

                            case 12:
                                Sprite.needsFullRedraw = true;
                                Sprite.overlay.draw(g, Sprite.overlayX, Sprite.overlayY);
                                break;

                            case 13:
                                Sprite.needsFullRedraw = true;
                                g.setColor(0);
                                Sprite.overlay.draw(g, Sprite.overlayX, Sprite.overlayY);

                                // Ten horizontal bands over the overlay, thicker as fadeLevel grows
                                int rows = ((Sprite.overlay.height * Sprite.fadeLevel) << 2) / 1000 / 10 / 3 + 1;
                                int sx, sy, chunkIdx;

                                for (chunkIdx = 0; chunkIdx < 10; chunkIdx++) {
                                    sx = Sprite.overlay.width;
                                    sy = Sprite.menuY + (Sprite.overlay.height * chunkIdx) / 10;
                                    for (int k = 0; k < rows; k++) g.drawLine(Sprite.menuX, sy + k, Sprite.menuX + sx, sy + k);
                                }
                                break;

                            case 22:
                                Sprite.drawSummary(g);
                                Sprite.needsFullRedraw = true;
                                break;

                            case 27:
                                Sprite.drawMenu(g);
                                Sprite.needsFullRedraw = true;
                                break;

                            case 28:
                                int boxH = Sprite.titleBar.height;
                                g.setColor(0);
                                g.fillRect(0, 0, 240, 268);
                                Sprite.drawBox(g, Sprite.getString(570360165), 15, 22, 210, 223, 20);
                                Sprite.drawPanel(g, 25, 22 + boxH + 10, 190, 223 - boxH - 20, true);
                                Sprite.needsFullRedraw = true;
                                break;

                            case 29:
                                boxH = Sprite.titleBar.height;
                                g.setColor(0);
                                g.fillRect(0, 0, 240, 268);
                                Sprite.drawBox(g, Sprite.getString(570360164), 20, 22, 200, 223, 20);
                                Sprite.drawPanel(g, 30, 22 + boxH + 10, 180, 223 - boxH - 20, true);
                                Sprite.needsFullRedraw = true;
                                break;

                            case 40: {
                                    Sprite.drawOptions(g);
                                    Sprite.needsFullRedraw = true;
                                    break;
                                }

                            case 41: {
                                    Sprite.drawBackground(g);
                                    boxH = Sprite.titleBar.height + (Sprite.font.lineHeight << 1) + (Sprite.rowGap << 1) + 15;
                                    int boxY = 0;
                                    Sprite.drawBox(g, Sprite.getString(GameData.trackIds[Sprite.mode]), 15, boxY, 210, boxH, 20);
                                    int sectionY = boxY + Sprite.titleBar.height + 5;

                                    g.setColor(11131647);
                                    g.fillRect(20, sectionY, 200, Sprite.font.lineHeight << 1);
                                    g.setColor(37119);
                                    g.drawRect(20, sectionY, 200, Sprite.font.lineHeight << 1);

                                    int labelY = sectionY + Sprite.font.lineHeight;
                                    Sprite.font.drawText(g, Sprite.getString(570360119), 120, labelY, 0, 0, 240, 268, Graphics.VCENTER | Graphics.HCENTER);
                                    labelY += Sprite.font.lineHeight + 5;

                                    g.setColor(37119);
                                    g.fillRect(20, labelY, 200, Sprite.rowGap << 1);

                                    int optionY = labelY + Sprite.rowGap;
                                    Sprite.drawString(g, Sprite.optionNames[Sprite.optionIndex], 120, optionY, Graphics.VCENTER | Graphics.HCENTER);
                                    Sprite.arrows.draw(g, 20, optionY, Graphics.VCENTER | Graphics.LEFT);
                                    Sprite.arrows.draw(g, 220 - Sprite.arrows.width, optionY, Graphics.VCENTER | Graphics.LEFT, 2);
                                    Sprite.needsFullRedraw = true;
                                    break;
                                }

                            case 42: {
                                    Sprite.drawBackground(g);
                                    boxH = 0;
                                    Sprite.drawBox(g, Sprite.getString(GameData.trackIds[Sprite.mode]), 15, boxH, 210, 222, 20);
                                    int boxY = boxH + Sprite.titleBar.height + 5;

                                    g.setColor(11131647);
                                    g.fillRect(20, boxY, 200, Sprite.font.lineHeight << 1);
                                    g.setColor(37119);
                                    g.drawRect(20, boxY, 200, Sprite.font.lineHeight << 1);

                                    int labelY = boxY + Sprite.font.lineHeight;
                                    Sprite.arrows.draw(g, 20, labelY, Graphics.VCENTER | Graphics.LEFT, 0);
                                    Sprite.arrows.draw(g, 220, labelY, Graphics.VCENTER | Graphics.RIGHT, 2);
                                    Sprite.font.drawText(g, Sprite.getString(570360124), 120, labelY, 0, 0, 240, 268, Graphics.VCENTER | Graphics.HCENTER);
                                    labelY += Sprite.font.lineHeight + 5;

                                    g.setColor(11131647);
                                    g.fillRect(20, labelY, 200, Sprite.headerSprite.height + 10);
                                    g.setColor(37119);
                                    g.drawRect(20, labelY, 200, Sprite.headerSprite.height + 10);

                                    labelY += 5;
                                    Sprite.headerSprite.draw(g, 120, labelY, Graphics.TOP | Graphics.HCENTER);
                                    Sprite.characterSprites[Sprite.teamIndex].draw(g, 120, labelY + 26, Graphics.TOP | Graphics.HCENTER);

                                    if (Sprite.unlockedTeams[Sprite.teamIndex] != 1) {
                                        Sprite.lockIcon.draw(g, 120, labelY, Graphics.TOP | Graphics.HCENTER);
                                        Sprite.arrowIcon.draw(g, 120, labelY + Sprite.lockIcon.height / 2, Graphics.VCENTER | Graphics.HCENTER);
                                    }

                                    labelY += Sprite.headerSprite.height + 10;
                                    Sprite.saveClip(g);

                                    int statLabelH = Sprite.labelFont.lineHeight;
                                    int statRowH = Sprite.labelFont.lineHeight + Sprite.labelSprite.height + 2;
                                    int statBoxH = statRowH * 3 + statLabelH + 2 + Sprite.barFill.height + 10;

                                    g.setColor(11131647);
                                    g.fillRect(20, labelY, 200, statBoxH);
                                    g.setColor(37119);
                                    g.drawRect(20, labelY, 200, statBoxH);

                                    labelY += 5;
                                    Sprite.labelFont.drawText(g, "SPEED:", 34, labelY, 0, 0, 240, 268, Graphics.TOP | Graphics.LEFT);
                                    Sprite.labelSprite.draw(g, 34, labelY + statLabelH + 1);

                                    Sprite.labelFont.drawText(g, "JUMP JACKS:", 34, labelY + statRowH, 0, 0, 240, 268, Graphics.TOP | Graphics.LEFT);
                                    Sprite.labelSprite.draw(g, 34, labelY + statRowH + statLabelH + 1);

                                    Sprite.labelFont.drawText(g, "HANDLING:", 34, labelY + (statRowH << 1), 0, 0, 240, 268, Graphics.TOP | Graphics.LEFT);
                                    Sprite.labelSprite.draw(g, 34, labelY + (statRowH << 1) + statLabelH + 1);

                                    Sprite.labelFont.drawText(g, "ACCELERATION:", 34, labelY + statRowH * 3, 0, 0, 240, 268, Graphics.TOP | Graphics.LEFT);
                                    Sprite.labelSprite.draw(g, 34, labelY + statRowH * 3 + statLabelH + 1);

                                    int statWidth = Sprite.labelSprite.width;
                                    int statHeight = Sprite.labelSprite.height;

                                    // Each bar is clipped to the stat's percentage of the full bar width
                                    g.setClip(35, labelY + statLabelH + 2, GameData.speedTable[Sprite.teamIndex * 3] * statWidth / 100, statHeight);
                                    Sprite.barFill.draw(g, 35, labelY + statLabelH + 2);

                                    g.setClip(35, labelY + statRowH + statLabelH + 2, GameData.speedTable[Sprite.teamIndex * 3 + 1] * statWidth / 100, statHeight);
                                    Sprite.barFill.draw(g, 35, labelY + statRowH + statLabelH + 2);

                                    g.setClip(35, labelY + (statRowH << 1) + statLabelH + 2, GameData.speedTable[Sprite.teamIndex * 3 + 2] * statWidth / 100, statHeight);
                                    Sprite.barFill.draw(g, 35, labelY + (statRowH << 1) + statLabelH + 2);

                                    g.setClip(35, labelY + statRowH * 3 + statLabelH + 2, GameData.speedTable[Sprite.teamIndex * 3 + 3] * statWidth / 100, statHeight);
                                    Sprite.barFill.draw(g, 35, labelY + statRowH * 3 + statLabelH + 2);

                                    labelY += statRowH * 3 + statLabelH + 2 + Sprite.barFill.height + 10;
                                    Sprite.restoreClip(g);

                                    g.setColor(37119);
                                    g.fillRect(20, labelY, 200, Sprite.rowGap << 1);
                                    g.setColor(37119);
                                    g.drawRect(20, labelY, 200, Sprite.rowGap << 1);
                                    Sprite.drawString(g, GameData.driverNames[Sprite.teamIndex], 120, labelY + Sprite.rowGap, Graphics.VCENTER | Graphics.HCENTER);
                                    Sprite.needsFullRedraw = true;
                                    break;
                                }

                            case 43: {
                                    Sprite.drawBackground(g);
                                    int boxY = 0;
                                    boxH = Sprite.mode == 0 ? 135 : 120;
                                    Sprite.drawBox(g, Sprite.getString(GameData.trackIds[Sprite.mode]), 15, boxY + 20, 210, boxH, 20);
                                    boxY = boxY + 20 + Sprite.titleBar.height + 5;

                                    if (Sprite.mode == 0) {
                                        g.setColor(11131647);
                                        g.fillRect(20, boxY, 200, Sprite.rowGap << 1);
                                        g.setColor(37119);
                                        g.drawRect(20, boxY, 200, Sprite.rowGap << 1);
                                        boxY += Sprite.rowGap;
                                        Sprite.drawString(g, GameData.trackNames[Sprite.selected], 120, boxY, Graphics.VCENTER | Graphics.HCENTER);
                                        boxY += Sprite.rowGap;
                                    } else {
                                        g.setColor(11131647);
                                        g.fillRect(20, boxY, 200, Sprite.font.lineHeight << 1);
                                        g.setColor(37119);
                                        g.drawRect(20, boxY, 200, Sprite.font.lineHeight << 1);
                                        boxY += Sprite.font.lineHeight;
                                        Sprite.arrows.draw(g, 25, boxY, Graphics.VCENTER | Graphics.LEFT);
                                        Sprite.arrows.draw(g, 215, boxY, Graphics.VCENTER | Graphics.RIGHT, 2);
                                        Sprite.font.drawText(g, Sprite.getString(570360123), 120, boxY, 0, 0, 240, 268, Graphics.VCENTER | Graphics.HCENTER);
                                        boxY += Sprite.font.lineHeight;
                                    }

                                    boxY += 5;
                                    g.setColor(11131647);
                                    g.fillRect(20, boxY, 200, Sprite.labelSprites[Sprite.selected].height + 10);
                                    g.setColor(37119);
                                    g.drawRect(20, boxY, 200, Sprite.labelSprites[Sprite.selected].height + 10);
                                    boxY += 5;
                                    Sprite.labelSprites[Sprite.selected].draw(g, 120, boxY, Graphics.TOP | Graphics.HCENTER);

                                    if (Sprite.mode == 1 && Sprite.unlockedCars[Sprite.selected] == 1) {
                                        int portraitIdx = Sprite.portraitIndex[Sprite.selected];
                                        Sprite.portraits[portraitIdx].draw(g, (240 + Sprite.labelSprites[Sprite.selected].width >> 1) - 10,
                                                boxY + Sprite.labelSprites[Sprite.selected].height - 10, Graphics.BOTTOM | Graphics.RIGHT);
                                    } else if (Sprite.unlockedDrivers[Sprite.selected] != 1) {
                                        Sprite.trackBadge.draw(g, 120, boxY, Graphics.TOP | Graphics.HCENTER);
                                        Sprite.arrowIcon.draw(g, 120, boxY + Sprite.trackBadge.height / 2, Graphics.VCENTER | Graphics.HCENTER);
                                    }

                                    boxY += Sprite.labelSprites[Sprite.selected].height + 10;

                                    if (Sprite.mode == 0) {
                                        g.setColor(11131647);
                                        g.fillRect(20, boxY, 200, (Sprite.font.lineHeight << 1) + 15);
                                        g.setColor(37119);
                                        g.drawRect(20, boxY, 200, (Sprite.font.lineHeight << 1) + 15);

                                        if (Sprite.selected != 6) {
                                            boxY += 5;
                                            Sprite.font.drawText(g, Sprite.getString(570360120), 120, boxY, 0, 0, 240, 268, Graphics.TOP | Graphics.HCENTER);
                                            boxY += Sprite.font.lineHeight + 5;
                                            Sprite.smallFont.drawText(g, GameData.positionLabels[GameData.pointValues[Sprite.selected]], 120, boxY, 0, 0, 240, 268, Graphics.TOP | Graphics.HCENTER);
                                        } else {
                                            boxY += 5;
                                            Sprite.font.drawText(g, Sprite.getString(570360121), 120, boxY, 0, 0, 240, 268, Graphics.TOP | Graphics.HCENTER);
                                            boxY += Sprite.font.lineHeight + 5;
                                            Sprite.font.drawText(g, Sprite.getString(570360122), 120, boxY, 0, 0, 240, 268, Graphics.TOP | Graphics.HCENTER);
                                        }
                                    } else {
                                        g.setColor(37119);
                                        g.fillRect(20, boxY, 200, Sprite.rowGap << 1);
                                        g.setColor(37119);
                                        g.drawRect(20, boxY, 200, Sprite.rowGap << 1);
                                        boxY += Sprite.rowGap;
                                        Sprite.drawString(g, GameData.trackNames[Sprite.selected], 120, boxY, Graphics.VCENTER | Graphics.HCENTER);
                                    }

                                    Sprite.needsFullRedraw = true;
                                    break;
                                }

                            case 44:
                                Sprite.drawHelp(g);
                                Sprite.needsFullRedraw = true;
                                break;

                            case 45: {
                                    Sprite.drawBackground(g);
                                    int boxY = 0;
                                    boxH = Sprite.titleBar.height + (Sprite.smallFont.lineHeight << 1) + Sprite.headerSprite.height + 25;
                                    Sprite.drawBox(g, Sprite.getString(570360143), 12, boxY, 215, boxH, 20);
                                    boxY += Sprite.titleBar.height + 10;

                                    g.setColor(11131647);
                                    g.fillRect(17, boxY, 205, Sprite.headerSprite.height + (Sprite.rowGap << 1) + 5);
                                    g.setColor(37119);
                                    g.drawRect(17, boxY, 205, Sprite.headerSprite.height + (Sprite.rowGap << 1) + 5);

                                    boxY += Sprite.rowGap;
                                    int driverIdx = GameData.positionPoints[Sprite.screen.placeIndex];
                                    Sprite.drawString(g, GameData.driverNames[driverIdx], 120, boxY, Graphics.VCENTER | Graphics.HCENTER);
                                    boxY += Sprite.rowGap;
                                    Sprite.headerSprite.draw(g, 120, boxY, Graphics.TOP | Graphics.HCENTER);
                                    Sprite.characterSprites[driverIdx].draw(g, 120, boxY, Graphics.TOP | Graphics.HCENTER);

                                    Sprite.needsFullRedraw = true;
                                    break;
                                }

                            case 46: {
                                    Sprite.drawBackground(g);
                                    int boxY = 0;
                                    boxH = Sprite.labelSprites[Sprite.selected].height + Sprite.titleBar.height + (Sprite.smallFont.lineHeight << 1) + 25;
                                    Sprite.drawBox(g, Sprite.getString(570360142), 19, boxY, 202, boxH, 20);
                                    boxY += Sprite.titleBar.height + 10;

                                    g.setColor(11131647);
                                    g.fillRect(24, boxY, 192, Sprite.labelSprites[Sprite.selected].height + (Sprite.smallFont.lineHeight << 1) + 5);
                                    g.setColor(37119);
                                    g.drawRect(24, boxY, 192, Sprite.labelSprites[Sprite.selected].height + (Sprite.smallFont.lineHeight << 1) + 5);

                                    int trackIdx = Sprite.screen.placeIndex + 1;
                                    boxY += Sprite.smallFont.lineHeight;
                                    Sprite.drawString(g, GameData.trackNames[trackIdx], 120, boxY, Graphics.VCENTER | Graphics.HCENTER);
                                    boxY += Sprite.smallFont.lineHeight;
                                    Sprite.labelSprites[trackIdx].draw(g, 120, boxY, Graphics.TOP | Graphics.HCENTER);

                                    Sprite.needsFullRedraw = true;
                                    break;
                                }

                            case 47: {
                                    Sprite.drawBackground(g);
                                    // Blinking prompt: shown for 8 of every 16 frames
                                    if ((Sprite.screen.blinkCounter++ % 16) < 8) {
                                        Sprite.drawString(g, Sprite.getString(570360141), 120, 201, Graphics.TOP | Graphics.HCENTER);
                                    }
                                    if (Sprite.dialogType == 1 || Sprite.dialogType == 2) {
                                        Sprite.smallFont.drawText(g, Sprite.getString(570360177), 120, 134, 0, 0, 240, 268, Graphics.TOP | Graphics.HCENTER);
                                    }
                                    Sprite.needsFullRedraw = true;
                                    break;
                                }

                            case 48: {
                                    Sprite.drawBackground(g);
                                    boxH = Sprite.titleBar.height + ((Sprite.font.lineHeight + 5) << 2) + 15;
                                    int boxY = (268 - boxH) / 2;
                                    Sprite.drawBox(g, Sprite.getString(570360127), 10, boxY, 220, boxH, 20);
                                    boxY += Sprite.titleBar.height + 10;
                                    Sprite.font.drawText(g, Sprite.getString(570360128), 120, boxY, 0, 0, 240, 268, Graphics.TOP | Graphics.HCENTER);
                                    boxY += Sprite.font.lineHeight + 5;
                                    Sprite.font.drawText(g, Sprite.getString(570360129), 120, boxY, 0, 0, 240, 268, Graphics.TOP | Graphics.HCENTER);
                                    boxY += Sprite.font.lineHeight + 5;
                                    Sprite.font.drawText(g, Sprite.getString(570360130), 120, boxY, 0, 0, 240, 268, Graphics.TOP | Graphics.HCENTER);
                                    boxY += Sprite.font.lineHeight + 5;
                                    Sprite.font.drawText(g, Sprite.getString(570360131), 120, boxY, 0, 0, 240, 268, Graphics.TOP | Graphics.HCENTER);
                                    Sprite.needsFullRedraw = true;
                                    break;
                                }

                            case 49: {
                                    g.setColor(0);
                                    g.fillRect(0, 0, 240, 268);
                                    Sprite.drawString(g, Sprite.getString(570360154), 120, 134, Graphics.TOP | Graphics.HCENTER);
                                    int sliderWidth = Sprite.sliderTrack.width;
                                    int sliderStartX = (240 - sliderWidth >> 1) + 1;
                                    int sliderFillWidth = Sprite.sliderValue * sliderWidth / 9;
                                    Sprite.sliderFill.draw(g, 120, 201, Graphics.TOP | Graphics.HCENTER);
                                    Sprite.saveClip(g);
                                    g.setClip(sliderStartX, 201, sliderFillWidth, Sprite.sliderFill.height);
                                    Sprite.sliderTrack.draw(g, 120, 201 + Sprite.sliderFill.height / 2, Graphics.VCENTER | Graphics.HCENTER);
                                    Sprite.restoreClip(g);
                                    if (sliderFillWidth != 0) {
                                        Sprite.sliderKnob.draw(g, sliderStartX + sliderFillWidth + 4, 201 + Sprite.sliderFill.height / 2, Graphics.VCENTER | Graphics.HCENTER);
                                    }
                                    int cursorRange = Sprite.sliderTrack.width - Sprite.sliderCursor.width;
                                    int cursorX = Sprite.sliderValue * cursorRange / 9;
                                    Sprite.sliderCursor.draw(g, sliderStartX + cursorX, 201 - Sprite.sliderCursor.height - 6);
                                    Sprite.needsFullRedraw = true;
                                    break;
                                }

                            case 50:
                                Sprite.drawBackground(g);
                                Sprite.drawDialog(g);
                                Sprite.needsFullRedraw = true;
                                break;

                            case 51:
                                Sprite.drawLevelSelect(g);
                                Sprite.needsFullRedraw = true;
                                break;

                            case 52:
                                boxH = Sprite.titleBar.height;
                                g.setColor(0);
                                g.fillRect(0, 0, 240, 268);
                                Sprite.drawBox(g, Sprite.getString(570360175), 20, 33, 200, 201, 20);
                                Sprite.drawPanel(g, 30, 33 + boxH + 10, 180, 201 - boxH - 20, true);
                                Sprite.needsFullRedraw = true;
                                break;

                            case 53:
                                Sprite.drawPause(g);
                                Sprite.needsFullRedraw = true;
                                break;

                            case 55: {
                                    Sprite.drawBackground(g);
                                    boxH = Sprite.titleBar.height + 12 + (Sprite.font.lineHeight << 1);
                                    int boxY = (268 - boxH) / 2;
                                    Sprite.drawBox(g, Sprite.getString(570360177), 120, boxY, 216, boxH, Graphics.TOP | Graphics.HCENTER);
                                    boxY += Sprite.titleBar.height;
                                    Sprite.font.drawWrappedText(g, Sprite.getString(570360186).toUpperCase(), 120, boxY, 216, boxH, Graphics.TOP | Graphics.HCENTER);
                                    Sprite.needsFullRedraw = true;
                                    break;
                                }

                            case 56:
                            case 57: {
                                    Sprite.drawBackground(g);
                                    boxH = Sprite.titleBar.height;
                                    int promptId = Sprite.state == 57 ? 570360166 : 570360187;

                                    if (Sprite.dialogType == 1) {
                                        Sprite.drawBox(g, Sprite.getString(570360181), 20, 33, 200, 201, 20);
                                        Sprite.drawPanel(g, 25, 33 + boxH + 5, 190, 201 - boxH - 10, true);
                                        Sprite.drawString(g, Sprite.getString(promptId), 240, 268, Graphics.BOTTOM | Graphics.RIGHT);
                                    } else if (Sprite.dialogType == 2) {
                                        Sprite.drawBox(g, Sprite.getString(570360181), 20, 33, 200, 201, 20);
                                        Sprite.drawPanel(g, 25, 33 + boxH + 5, 190, 201 - boxH - 10, true);
                                        Sprite.drawString(g, Sprite.getString(570360183), 0, 268, Graphics.LEFT | Graphics.BOTTOM);
                                        Sprite.drawString(g, Sprite.getString(promptId), 240, 268, Graphics.BOTTOM | Graphics.RIGHT);
                                    }

                                    Sprite.needsFullRedraw = true;
                                    break;
                                }

                            case 58:
                                boxH = Sprite.titleBar.height;
                                g.setColor(0);
                                g.fillRect(0, 0, 240, 268);
                                Sprite.drawBox(g, Sprite.getString(570360178), 20, 33, 200, 201, 20);
                                Sprite.drawPanel(g, 30, 33 + boxH + 10, 180, 201 - boxH - 20, true);
                                Sprite.needsFullRedraw = true;
                                break;
                        }
                    } else {

                        Sprite.debugTag = "2";

                        switch (Sprite.state) {

                            case 32:
                            case 101:
                                Sprite.screen.render(g);
                                break;
                        }

                        Sprite.debugTag = "12";
                    }

                    if (Sprite.showOverlay) {

                        if (Sprite.state == 32) {
                            Sprite.drawScores(g);
                        } else if (!Sprite.barDrawn) {
                            try {
                                Thread.sleep(85L);
                            } catch (InterruptedException e) {
                            }
                        } else {

                            int barX = Sprite.panelX;
                            int barTopY = Sprite.panelY;
                            int barY = Sprite.panelY;
                            int barWidth = Sprite.panelW;
                            int barHeight = Sprite.panelH;
                            int textYOffset = Sprite.rowGap + 10;

                            // Text lines are stacked above the panel: bottom line first, top line above it
                            if (Sprite.bottomText != null) {
                                barY -= textYOffset;
                                barWidth = Math.max(barWidth, Sprite.measureChars(Sprite.bottomText, 0, Sprite.bottomText.length));
                            }

                            if (Sprite.topText != null) {
                                barTopY = barY - textYOffset;
                                barWidth = Math.max(barWidth, Sprite.measureChars(Sprite.topText, 0, Sprite.topText.length));
                            }

                            int widthDelta = barWidth - Sprite.panelW;
                            g.setClip(barX - (widthDelta / 2), barTopY, widthDelta + Sprite.panelW, barHeight + (Sprite.panelY - barTopY));

                            if (Sprite.hudType != 3) {
                                Sprite.clearScreen(g);
                            }

                            int screenCenterX = Sprite.canvasWidth / 2;
                            if (Sprite.topText != null) Sprite.drawChars(g, Sprite.topText, screenCenterX, barTopY);
                            if (Sprite.bottomText != null) Sprite.drawChars(g, Sprite.bottomText, screenCenterX, barY);

                            switch (Sprite.hudType) {
                                case 1:
                                    g.setColor(7895160);
                                    g.fillRect(barX, Sprite.panelY, Sprite.panelW, Sprite.panelH);
                                    g.setColor(15906560);
                                    if (Sprite.phase <= 1) barX += 2;
                                    g.fillRect(barX + 2, Sprite.panelY + 2 + Sprite.rowIndex * Sprite.rowGap,
                                            Sprite.panelW - 4 - 4, Sprite.rowGap);
                                    Sprite.drawBar(g, Sprite.panelX, Sprite.panelY, Sprite.panelW, Sprite.panelH);
                                    break;

                                case 2:
                                case 5:
                                    Sprite.drawBar(g, Sprite.panelX, Sprite.panelY, Sprite.panelW, Sprite.panelH);
                                    break;

                                case 3:
                                    g.setColor(15906560);
                                    g.drawRect(Sprite.panelX, Sprite.panelY, Sprite.panelW - 1, Sprite.panelH - 1);
                                    g.fillRect(Sprite.panelX + 2, Sprite.panelY + 2,
                                            (Sprite.panelW - 4) * Sprite.barPercent / 100, Sprite.panelH - 4);
                                    Sprite.barDrawn = true;
                                    break;

                                case 4:
                                    Sprite.iconSprite.draw(g, Sprite.panelX, Sprite.panelY);
                                    break;
                            }
                        }
                    }

                    if (Sprite.state != 56 && Sprite.state != 57 && Sprite.progressWidth > 0) {

                        Sprite.resetClip(g);
                        int pbSectionHeight = Sprite.progressBar.width / 3;
                        int sectionWidth;

                        if ((sectionWidth = Sprite.reversed ? Sprite.rightKey : Sprite.leftKey) != -1) {
                            Sprite.progressBar.drawSlice(g, sectionWidth * pbSectionHeight, pbSectionHeight, Sprite.progressWidth,
                                    0, 0, Sprite.canvasHeight - Sprite.progressWidth, Graphics.TOP | Graphics.LEFT);
                        }
                        if ((sectionWidth = Sprite.reversed ? Sprite.leftKey : Sprite.rightKey) != -1) {
                            Sprite.progressBar.drawSlice(g, sectionWidth * pbSectionHeight, pbSectionHeight, Sprite.progressWidth,
                                    0, Sprite.canvasWidth - pbSectionHeight, Sprite.canvasHeight - Sprite.progressWidth, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                if (!Sprite.skipBlit && Sprite.useBuffer && Sprite.buffer != null) {
                    canvasGraphics.drawImage(Sprite.buffer, 0, 0, 0);
                }

                Sprite.dirty = false;

            } catch (Exception e) {
                Sprite.resetClip(canvasGraphics);
                Sprite.clearScreen(canvasGraphics);
                canvasGraphics.setColor(16777215);
                canvasGraphics.drawString(Sprite.debugTag + " : " + e.toString(), 0, 100, Graphics.TOP | Graphics.LEFT);
                e.printStackTrace();
                Sprite.debugImage = null;
            }
        }

        if (pad == null) {
            try {
                pad = Image.createImage(getClass().getResourceAsStream("/pad.png"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            canvasGraphics.drawImage(pad, 0, 268, 0);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        Sprite.handleCommand(command);
    }

    public final void sizeChanged(int newWidth, int newHeight) {
        if (newHeight < Sprite.canvasHeight) {
            setFullScreenMode(true);
        } else {
            Sprite.setCanvasSize(newWidth, newHeight);
        }
    }

    // Touches on the pad image below the play area map to soft keys and number-pad keys
    public final void pointerPressed(int x, int y) {
        if (y > 268) {
            y -= 268;

            if (x <= 70) {
                Sprite.setKeyState(-6, true);
            } else if (x >= 170) {
                Sprite.setKeyState(-7, true);
            } else if (x <= 106) {
                if (y > 15) {
                    Sprite.setKeyState('4', true);
                } else {
                    Sprite.setKeyState('5', true);
                }
            } else if (x <= 134) {
                if (y > 15) {
                    Sprite.setKeyState('8', true);
                } else {
                    Sprite.setKeyState('2', true);
                }
            } else {
                if (y > 15) {
                    Sprite.setKeyState('6', true);
                } else {
                    Sprite.setKeyState('5', true);
                }
            }
        }
    }

    public final void pointerReleased(int x, int y) {
        Sprite.touchX = 0;
        Sprite.touchY = 0;
        Sprite.touchAction = 0;
        Sprite.touchAlt = 0;
    }
}
