/*
 * Runs the game's front end as a screen state machine on a full-screen canvas: the integer
 * `screen` picks what paint draws and how keyPressed reacts, and key presses are the only place
 * this class changes it. run keeps itself going through the display's callSerially, repainting
 * every 50 ms on most screens and every 250 ms during play, where it also advances the note
 * counters. Artwork sits in six image slots that loadScreenImages fills per stage. A five-entry
 * high-score table is held in parallel arrays, shown and edited through name entry, and kept in a
 * record store. scrollOffset is shared by the intro reveal and the box-opening animations, so
 * transitions reset it to zero.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Paint and key handling run on the UI thread, and run is queued back onto the same thread with
 * callSerially, so all of these fields are read and written from that one thread.
 */
public final class MainCanvas extends FullCanvas implements Runnable {
    /**
     * Screen centre, computed on the first paint and reused by every layout offset; it stays
     * static, so it is shared by every instance.
     */
    static int centerX   = 0;
    static int centerY   = 0;
    /**
     * Current help page, 0 to 12. It is static and never reset, so help reopens on the last page
     * viewed.
     */
    static int helpIndex = 0;

    /**
     * Slots by use: 0 intro logo, 1 title background, 2 title, 3 blinking prompt, 4 jacket art
     * behind the briefing, results and ranking, 5 game-over picture.
     */
    Image[] images = new Image[6];

    // Main menu items
    String[] menuItems = { "1.START", "2.TOP SCORES", "3.HELP", "4.OPTIONS", "5.ABOUT", "6.EXIT" };
    // Credit lines
    String[] creditLines = { "Dancing", "Hot Babes", "Published by", "Acme Co,.Ltd.", "Copyright(C)2005",
            "Acme.", "All rights", "reserved." };
    // Option items
    String[] optionItems = { "1.SOUND ON", "2.SPEED 1X", "3.CANCEL" };
    // Help page data
    String[] groovePage      = { "Prove you've got", "the groove by", "clicking to beat", "of your favorite" };
    String[] superstarPage   = { "Viva Hotbabe", "Superstar! If you", "can complete the", "song, you can" };
    String[] scoresPage      = { "save your top", "scores!" };
    String[] keysPage        = { "Use keys 4,5,6", "to hit the", "falling bars." };
    String[] startPage       = { "When the Viva", "Hotbabes song", "starts, colored", "bars will" };
    String[] fallPage        = { "fall from the", "top of the screen.", "Feel the rhythm", "as you click the" };
    String[] bottomPage      = { "colored bars as", "they reach the", "bottom of the", "screen. The better" };
    String[] timingPage      = { "your timing, the", "higher your score!", "If you're good,", "you will be" };
    String[] hearPage        = { "able to hear the", "entire song, but", "miss too many", "bars and the game" };
    String[] warningPage     = { "will end with", "no warning", "at all!" };
    String[] rhythmPage      = { "Try to get into", "the rhythm of", "the song--this way,", "your timing will" };
    String[] perfectPage     = { "be perfect. Also,", "keep an eye on", "the bars coming", "your way so you" };
    String[] prepPage        = { "can prepare for", "them. Enjoy and", "good luck!" };

    /**
     * Footer for the help screens, matching the keys handled there: star goes back, 0 closes and
     * pound goes forward.
     */
    String navHint        = "*PREV 0CAN #NEXT";
    String objectiveLabel = "OBJECTIVE:";
    String controlsLabel  = "CONTROLS";
    String rulesLabel     = "RULES";
    String tipsLabel      = "TIPS";

    /**
     * Screen codes: 0 intro, 1 title, 2 menu, 5 help from the menu, 13 help that returns to play,
     * 6 options, 7 credits, 8 play, 9 briefing, 10 game over, 11 results, 12 ranking.
     */
    int    screen        = 0;
    /**
     * Animation counter reused by screens 0, 6 and 7. The intro grows it by 5 per paint and the
     * boxes by 10, so it must be reset to 0 when one of those screens is entered.
     */
    int    scrollOffset  = 0;
    /**
     * Time of the last blink toggle on the title screen; blinkCount's parity decides whether the
     * prompt is drawn.
     */
    long   blinkTime     = 0L;
    int    blinkCount    = 0;

    // Play-over results strings
    String[] resultLabels = { "RESULT", "MAX COMBO", "KOOL", "GOOD", "FAIL", "MISS", "SCORE" };

    /**
     * Play counters kept by run: noteIndex goes up every second paced frame, frameCount counts
     * frames and lastFrameTime holds the start of the last frame for the 250 ms pacing.
     */
    int    noteIndex     = 0;
    int    frameCount    = 0;
    long   lastFrameTime = 0L;

    /**
     * Five fixed four-character names, kept parallel to rankScores in descending score order.
     * insertRank copies the characters from row to row and never swaps row arrays, so each row
     * stays a separate array.
     */
    char[][] rankNames    = { { 'N', 'O', 'N', 'E' }, { 'N', 'O', 'N', 'E' }, { 'N', 'O', 'N', 'E' },
            { 'N', 'O', 'N', 'E' }, { 'N', 'O', 'N', 'E' } };
    int[]    rankScores   = { 0, 0, 0, 0, 0 };
    /**
     * True only while a newly inserted row is having its name typed in; when it is false, the
     * ranking screen only displays the table, and any key leaves it.
     */
    boolean  nameEntryActive = true;
    /**
     * Position being edited within rankNames[rankRow], from 0 to 3; reaching 4 finishes entry.
     */
    int      letterIndex     = 0;
    int      rankRow         = 0;
    Font     font            = Font.getDefaultFont();

    // Stop sound when hidden
    public final void hideNotify() {
        // The sound is stopped only when the MIDI mode flag is set, so in other modes hiding the
        // canvas leaves the sound alone.
        if (DJDJ.midiMode) {
            DJDJ.instance.stopSound();
        }
    }

    MainCanvas() {
        font.charWidth('A');
        // Starts with the title-stage artwork so the intro logo in slot 0 is ready for the first
        // paint.
        loadScreenImages(0);
    }

    // Load a single image into its slot if the slot is still empty
    protected final Image loadImage(int index, String path) {
        try {
            // Loads only into an empty slot, so to reload, loadScreenImages must clear the slots
            // first; a failed load is swallowed and leaves the slot null.
            if (images[index] == null) {
                images[index] = Image.createImage(path);
            }
        } catch (Exception e) {
        }
        return null;
    }

    // Load all images for a given screen/state
    public final void loadScreenImages(int stage) {
        // Null all image references for GC
        for (int index = 0; index < images.length; index++) {
            // Every slot is cleared before gc, so the old images can be collected before the new
            // ones are decoded, which keeps both sets from being in memory at once.
            images[index] = null;
        }
        System.gc();

        // Only stage 0 has artwork; any other stage value leaves all six slots empty.
        switch (stage) {
            case 0:
                loadImage(0, "/title/widerthan.png");
                loadImage(1, "/title/titlebg.png");
                loadImage(2, "/title/title.png");
                loadImage(3, "/title/press.png");
                loadImage(4, "/title/jacket.png");
                loadImage(5, "/title/gameover.png");
                break;
        }
    }

    // Main paint method - routes to the correct screen
    protected final void paint(Graphics graphics) {
        // The size is read on the first paint and not in the constructor. centerX is static, so
        // this runs only once while centerX is still 0.
        if (centerX == 0) {
            centerX = getWidth() / 2;
            centerY = getHeight() / 2;
        }

        switch (screen) {
            // Screen 0 - Logo revealed by a widening clip (intro)
            case 0:
                graphics.setClip(0, 0, getWidth(), getHeight());
                graphics.setColor(0xFF, 0xFF, 0xFF);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                // Clip width is twice scrollOffset around the centre, so the logo opens from the
                // middle outward 10 px wider per paint; at the 50 ms refresh, about 200 px per
                // second.
                graphics.setClip(centerX - scrollOffset, 0, scrollOffset << 1, getHeight());
                scrollOffset += 5;
                graphics.drawImage(images[0], centerX - (images[0].getWidth() / 2),
                        centerY - (images[0].getHeight() / 2), 0);
                return;

            // Screen 1 - Title screen
            case 1:
                drawTitle(graphics);
                // blinkCount changes at most once every 500 ms, so the prompt shows for about half
                // a second on even counts and is hidden on odd ones.
                if (blinkCount % 2 == 0) {
                    // The prompt's bottom sits a quarter of the screen height below the centre: on
                    // a 208-pixel-high screen, centerY is 104, so an image 20 high is drawn from y
                    // 136 to 156.
                    graphics.drawImage(images[3], centerX - (images[3].getWidth() / 2),
                            (centerY - images[3].getHeight()) + (centerY >> 1), 0);
                }
                if (System.currentTimeMillis() - blinkTime > 500L) {
                    blinkCount++;
                    blinkTime = System.currentTimeMillis();
                }
                return;

            // Screen 2 - Main menu
            case 2: {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                // Centres the block of six 15-pixel rows: 6*15/2 = 45, so the first item sits at
                // centerY - 45.
                int itemY = centerY - (menuItems.length * 15 / 2);
                graphics.setClip(0, 0, getWidth(), getHeight());
                GfxUtil.setTextColor(0, 0, 0);
                GfxUtil.setOutlineColor(255, 255, 255);
                for (int index = 0; index < menuItems.length; index++) {
                    GfxUtil.drawOutlinedString(graphics, menuItems[index], centerX, itemY + index * 15,
                            Graphics.HCENTER | Graphics.TOP);
                }
                break;
            }

            // Screen 13/5 - Help/Rules/Tips screen
            case 5:
            // Screens 5 and 13 draw the same help box; they differ only in where the 0 key
            // returns.
            case 13:
                graphics.setClip(0, 0, getWidth(), getHeight());
                GfxUtil.drawBox(graphics, centerX - 55, centerY - 60, 110, 120);
                GfxUtil.setTextColor(0, 0, 0);
                GfxUtil.setOutlineColor(255, 255, 255);
                GfxUtil.drawOutlinedString(graphics, "-HELP-", centerX, centerY - 56,
                        Graphics.HCENTER | Graphics.TOP);

                // Draw content based on current help page index
                switch (helpIndex) {
                    case 0: {
                        GfxUtil.drawOutlinedString(graphics, objectiveLabel, centerX - 48, centerY - 42,
                                Graphics.TOP | Graphics.LEFT);
                        int lineY = centerY - groovePage.length * 14 / 2;
                        for (int index = 0; index < groovePage.length; index++) {
                            GfxUtil.drawOutlinedString(graphics, groovePage[index], centerX, lineY + index * 14,
                                    Graphics.HCENTER | Graphics.TOP);
                        }
                        break;
                    }
                    case 1: {
                        GfxUtil.drawOutlinedString(graphics, objectiveLabel, centerX - 48, centerY - 42,
                                Graphics.TOP | Graphics.LEFT);
                        int lineY = centerY - superstarPage.length * 14 / 2;
                        for (int index = 0; index < superstarPage.length; index++) {
                            GfxUtil.drawOutlinedString(graphics, superstarPage[index], centerX, lineY + index * 14,
                                    Graphics.HCENTER | Graphics.TOP);
                        }
                        break;
                    }
                    case 2: {
                        GfxUtil.drawOutlinedString(graphics, objectiveLabel, centerX - 48, centerY - 42,
                                Graphics.TOP | Graphics.LEFT);
                        int lineY = centerY - scoresPage.length * 14 / 2;
                        for (int index = 0; index < scoresPage.length; index++) {
                            GfxUtil.drawOutlinedString(graphics, scoresPage[index], centerX, lineY + index * 14,
                                    Graphics.HCENTER | Graphics.TOP);
                        }
                        break;
                    }
                    case 3: {
                        GfxUtil.drawOutlinedString(graphics, controlsLabel, centerX - 48, centerY - 42,
                                Graphics.TOP | Graphics.LEFT);
                        int lineY = centerY - keysPage.length * 14 / 2;
                        for (int index = 0; index < keysPage.length; index++) {
                            GfxUtil.drawOutlinedString(graphics, keysPage[index], centerX, lineY + index * 14,
                                    Graphics.HCENTER | Graphics.TOP);
                        }
                        break;
                    }
                    case 4: {
                        GfxUtil.drawOutlinedString(graphics, rulesLabel, centerX - 48, centerY - 42,
                                Graphics.TOP | Graphics.LEFT);
                        int lineY = centerY - startPage.length * 14 / 2;
                        for (int index = 0; index < startPage.length; index++) {
                            GfxUtil.drawOutlinedString(graphics, startPage[index], centerX, lineY + index * 14,
                                    Graphics.HCENTER | Graphics.TOP);
                        }
                        break;
                    }
                    case 5: {
                        GfxUtil.drawOutlinedString(graphics, rulesLabel, centerX - 48, centerY - 42,
                                Graphics.TOP | Graphics.LEFT);
                        int lineY = centerY - fallPage.length * 14 / 2;
                        for (int index = 0; index < fallPage.length; index++) {
                            GfxUtil.drawOutlinedString(graphics, fallPage[index], centerX, lineY + index * 14,
                                    Graphics.HCENTER | Graphics.TOP);
                        }
                        break;
                    }
                    case 6: {
                        GfxUtil.drawOutlinedString(graphics, rulesLabel, centerX - 48, centerY - 42,
                                Graphics.TOP | Graphics.LEFT);
                        int lineY = centerY - bottomPage.length * 14 / 2;
                        for (int index = 0; index < bottomPage.length; index++) {
                            GfxUtil.drawOutlinedString(graphics, bottomPage[index], centerX, lineY + index * 14,
                                    Graphics.HCENTER | Graphics.TOP);
                        }
                        break;
                    }
                    case 7: {
                        GfxUtil.drawOutlinedString(graphics, rulesLabel, centerX - 48, centerY - 42,
                                Graphics.TOP | Graphics.LEFT);
                        int lineY = centerY - timingPage.length * 14 / 2;
                        for (int index = 0; index < timingPage.length; index++) {
                            GfxUtil.drawOutlinedString(graphics, timingPage[index], centerX, lineY + index * 14,
                                    Graphics.HCENTER | Graphics.TOP);
                        }
                        break;
                    }
                    case 8: {
                        GfxUtil.drawOutlinedString(graphics, rulesLabel, centerX - 48, centerY - 42,
                                Graphics.TOP | Graphics.LEFT);
                        int lineY = centerY - hearPage.length * 14 / 2;
                        for (int index = 0; index < hearPage.length; index++) {
                            GfxUtil.drawOutlinedString(graphics, hearPage[index], centerX, lineY + index * 14,
                                    Graphics.HCENTER | Graphics.TOP);
                        }
                        break;
                    }
                    case 9: {
                        GfxUtil.drawOutlinedString(graphics, rulesLabel, centerX - 48, centerY - 42,
                                Graphics.TOP | Graphics.LEFT);
                        int lineY = centerY - warningPage.length * 14 / 2;
                        for (int index = 0; index < warningPage.length; index++) {
                            GfxUtil.drawOutlinedString(graphics, warningPage[index], centerX, lineY + index * 14,
                                    Graphics.HCENTER | Graphics.TOP);
                        }
                        break;
                    }
                    case 10: {
                        GfxUtil.drawOutlinedString(graphics, tipsLabel, centerX - 48, centerY - 42,
                                Graphics.TOP | Graphics.LEFT);
                        int lineY = centerY - rhythmPage.length * 14 / 2;
                        for (int index = 0; index < rhythmPage.length; index++) {
                            GfxUtil.drawOutlinedString(graphics, rhythmPage[index], centerX, lineY + index * 14,
                                    Graphics.HCENTER | Graphics.TOP);
                        }
                        break;
                    }
                    case 11: {
                        GfxUtil.drawOutlinedString(graphics, tipsLabel, centerX - 48, centerY - 42,
                                Graphics.TOP | Graphics.LEFT);
                        int lineY = centerY - perfectPage.length * 14 / 2;
                        for (int index = 0; index < perfectPage.length; index++) {
                            GfxUtil.drawOutlinedString(graphics, perfectPage[index], centerX, lineY + index * 14,
                                    Graphics.HCENTER | Graphics.TOP);
                        }
                        break;
                    }
                    case 12: {
                        GfxUtil.drawOutlinedString(graphics, tipsLabel, centerX - 48, centerY - 42,
                                Graphics.TOP | Graphics.LEFT);
                        int lineY = centerY - prepPage.length * 14 / 2;
                        for (int index = 0; index < prepPage.length; index++) {
                            GfxUtil.drawOutlinedString(graphics, prepPage[index], centerX, lineY + index * 14,
                                    Graphics.HCENTER | Graphics.TOP);
                        }
                        break;
                    }
                }

                GfxUtil.drawOutlinedString(graphics, navHint, centerX, centerY + 45,
                        Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0, 0, 0);
                // A rule 22 px above the box's bottom edge, separating the page text from the
                // navigation footer.
                graphics.drawLine(centerX - 55, centerY + 60 - 22, centerX + 55, centerY + 60 - 22);
                return;

            // Screen 6 - Options
            case 6: {
                // The option labels are rebuilt on every paint, so they always reflect the current
                // flags even after a toggle.
                if (DJDJ.musicOn) {
                    optionItems[0] = "1.SOUND ON";
                } else {
                    optionItems[0] = "1.SOUND OFF";
                }
                if (DJDJ.normalSpeed) {
                    optionItems[1] = "2.SPEED 1X";
                } else {
                    optionItems[1] = "2.SPEED 2X";
                }
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                int itemY = centerY - optionItems.length * 15 / 2;
                graphics.setClip(0, 0, getWidth(), getHeight());
                // Box-opening animation: for three options the target half-height is (3*15+10)/2 =
                // 27, so scrollOffset goes 10, 20, 30 across three paints before the items appear.
                // Each step returns early, so only the growing box is drawn.
                if (scrollOffset < (optionItems.length * 15 + 10) / 2) {
                    scrollOffset += 10;
                    GfxUtil.drawBox(graphics, centerX - 55, centerY - scrollOffset, 110, scrollOffset * 2);
                    return;
                }
                GfxUtil.drawBox(graphics, centerX - 55, itemY - 5, 110, optionItems.length * 15 + 10);
                GfxUtil.setTextColor(0, 0, 0);
                GfxUtil.setOutlineColor(255, 255, 255);
                for (int index = 0; index < optionItems.length; index++) {
                    GfxUtil.drawOutlinedString(graphics, optionItems[index], centerX, itemY + index * 15,
                            Graphics.HCENTER | Graphics.TOP);
                }
                break;
            }

            // Screen 7 - Credits
            case 7: {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                int itemY = centerY - creditLines.length * 15 / 2;
                graphics.setClip(0, 0, getWidth(), getHeight());
                // The same opening animation as the options box, with eight lines the target is
                // (8*15+10)/2 = 65, so it takes seven paints (10 to 70) before the credits are
                // drawn.
                if (scrollOffset < (creditLines.length * 15 + 10) / 2) {
                    scrollOffset += 10;
                    GfxUtil.drawBox(graphics, centerX - 60, centerY - scrollOffset, 120, scrollOffset * 2);
                    return;
                }
                GfxUtil.drawBox(graphics, centerX - 60, itemY - 5, 120, creditLines.length * 15 + 10);
                GfxUtil.setTextColor(0, 0, 0);
                GfxUtil.setOutlineColor(255, 255, 255);
                for (int index = 0; index < creditLines.length; index++) {
                    GfxUtil.drawOutlinedString(graphics, creditLines[index], centerX, itemY + index * 15,
                            Graphics.HCENTER | Graphics.TOP);
                }
                break;
            }

            // Screen 8 - Play screen (drawn by the game state)
            case 8:
                // Drawing during play is handed to the shared game state, which also receives the
                // keys for this screen.
                DJDJ.state.renderGame(graphics);
                return;

            // Screen 9 - Play briefing
            case 9:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                graphics.drawImage(images[4], centerX - (images[4].getWidth() / 2),
                        centerY - (images[4].getHeight() / 2), 0);
                // Both captions are anchored by their bottom edge, 40 and 20 px above the screen's
                // bottom (centerY + centerY is the full height).
                GfxUtil.drawOutlinedString(graphics, "Viva Hotbabes", centerX, centerY + centerY - 40,
                        Graphics.HCENTER | Graphics.BOTTOM);
                GfxUtil.drawOutlinedString(graphics, "Basketball", centerX, centerY + centerY - 20,
                        Graphics.HCENTER | Graphics.BOTTOM);
                return;

            // Screen 10 - Game over
            case 10:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                graphics.drawImage(images[5], centerX - (images[5].getWidth() / 2),
                        centerY - (images[5].getHeight() / 2), 0);
                return;

            // Screen 11 - Play results
            case 11: {
                graphics.setColor(0xFF, 0xFF, 0xFF);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                graphics.drawImage(images[4], centerX - (images[4].getWidth() / 2),
                        centerY - (images[4].getHeight() / 2), 0);
                // Seven rows, 15 px apart, starting 60 px above the centre. Row 0 is a bare
                // heading and each other row shows its label, a dash and its counter, for example
                // "MISS-3".
                int itemY = centerY - 60;
                for (int index = 0; index < resultLabels.length; index++) {
                    int value = 0;
                    // Maps each row to its counter in the game state; index 0 keeps value 0 but
                    // prints no number.
                    switch (index) {
                        case 1: value = DJDJ.state.bestStreak; break;
                        case 2: value = DJDJ.state.perfects; break;
                        case 3: value = DJDJ.state.goods; break;
                        case 4: value = DJDJ.state.fails; break;
                        case 5: value = DJDJ.state.misses; break;
                        case 6: value = DJDJ.state.score; break;
                    }
                    GfxUtil.drawOutlinedString(graphics,
                            resultLabels[index] + (index == 0 ? "" : ("-" + value)),
                            centerX, itemY + index * 15, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            }

            // Screen 12 - Ranking / name entry
            case 12:
                drawRanking(graphics);
                break;
        }
    }

    // Key pressed handler - routes based on current screen
    protected final void keyPressed(int key) {
        switch (screen) {
            case 0:
                // Leaving the intro clears scrollOffset, which the intro left at its last clip
                // width, so later box animations start from zero.
                screen = 1;
                scrollOffset = 0;
                return;

            case 1:
                screen = 2;
                return;

            case 2:
                switch (key) {
                    case KEY_NUM1: // START
                        screen = 9;
                        break;
                    case KEY_NUM2: // TOP SCORES
                        // Viewing scores from the menu reloads the stored table and turns off name
                        // entry, so the next key on the ranking screen returns to the menu.
                        loadRanking();
                        nameEntryActive = false;
                        screen = 12;
                        break;
                    case KEY_NUM3: // HELP
                        screen = 5;
                        break;
                    case KEY_NUM4: // OPTIONS
                        screen = 6;
                        // Options and credits need scrollOffset at 0 to replay their box-opening
                        // animation.
                        scrollOffset = 0;
                        break;
                    case KEY_NUM5: // ABOUT
                        scrollOffset = 0;
                        screen = 7;
                        break;
                    case KEY_NUM6: // EXIT
                        DJDJ.instance.stopSound();
                        DJDJ.instance.notifyDestroyed();
                        break;
                }
                return;

            // Help/Rules/Tips screens
            case 5:
            case 13:
                switch (key) {
                    case KEY_NUM0: // close help
                        // Help opened as screen 13 goes back to play (8), and help opened from the
                        // menu (5) goes back to the menu.
                        if (screen == 13) {
                            screen = 8;
                            scrollOffset = 0;
                        } else {
                            screen = 2;
                            scrollOffset = 0;
                        }
                        break;
                    case KEY_POUND: // next page
                        // Pound stops at the last page (12) and star stops at page 0, so helpIndex
                        // stays within the 13 cases drawn by paint.
                        if (helpIndex == 12) {
                            helpIndex = 12;
                        } else if (helpIndex >= 0) {
                            helpIndex++;
                        }
                        break;
                    case KEY_STAR: // prev page
                        if (helpIndex == 0) {
                            helpIndex = 0;
                        } else if (helpIndex > 0) {
                            helpIndex--;
                        }
                        break;
                }
                // Help repaints right after a key so the page change shows before the next loop
                // tick.
                repaint();
                return;

            // Options
            case 6:
                switch (key) {
                    case KEY_NUM1: // toggle music
                        DJDJ.musicOn = !DJDJ.musicOn;
                        // Each toggle is saved at once; the new label appears on the next paint,
                        // which rebuilds the option text from the flags.
                        DJDJ.instance.saveSettings();
                        break;
                    case KEY_NUM2: // toggle speed
                        DJDJ.normalSpeed = !DJDJ.normalSpeed;
                        DJDJ.instance.saveSettings();
                        break;
                    case KEY_NUM3: // cancel
                        screen = 2;
                        scrollOffset = 0;
                        break;
                }
                return;

            // Credits - any key returns
            case 7:
                screen = 2;
                scrollOffset = 0;
                return;

            // Play screen - delegate to game state
            case 8:
                DJDJ.state.handleKey(key);
                return;

            // Play briefing - any key starts game
            case 9:
                screen = 8;
                // The screen is set to play before the game state is reset, so the next run tick
                // already follows the play pacing.
                DJDJ.state.reset();
                return;

            // Game over
            case 10:
                screen = 2;
                return;

            // Play results - any key continues to ranking
            case 11:
                screen = 12;
                // Entering the ranking screen puts the latest score into the table and decides
                // whether name entry starts.
                insertRank();
                return;

            // Ranking / name entry
            case 12:
                handleNameInput(key);
                break;
        }
    }

    // Draw the title screen
    public final void drawTitle(Graphics graphics) {
        graphics.drawImage(images[1], centerX - (images[1].getWidth() / 2),
                centerY - (images[1].getHeight() / 2), 0);
        // The title image is centred horizontally and fixed to the top edge, over the centred
        // background.
        graphics.drawImage(images[2], centerX - (images[2].getWidth() / 2), 0, 0);
    }

    // Main game loop runnable - reschedules itself through Display.callSerially
    public final void run() {
        // When playing, throttle to 250ms frame intervals
        if (screen == 8 && !DJDJ.state.paused) {
            // Pacing: if the last frame started 100 ms ago, it sleeps the remaining 150 ms, so
            // each play frame is at least 250 ms apart. Slower frames are not made up.
            if (System.currentTimeMillis() - lastFrameTime < 250L) {
                try {
                    Thread.yield();
                    Thread.sleep(250L - (System.currentTimeMillis() - lastFrameTime));
                } catch (Exception e) {
                }
            }
            lastFrameTime = System.currentTimeMillis();
            // The notes advance one row every second play frame, which is about every 500 ms.
            if (frameCount % 2 == 0) {
                noteIndex++;
            }
            frameCount++;
            // frameCount goes back to 0 before it can overflow; 0 is even, so the two-frame note
            // cadence stays in step.
            if (frameCount == Integer.MAX_VALUE) {
                frameCount = 0;
            }
            repaint();
            // Queuing itself again keeps the loop alive; a paused game falls through to the 50 ms
            // branch below and keeps repainting without advancing notes.
            DJDJ.display.callSerially(this);
            return;
        }

        // All other screens: 50ms refresh
        try {
            Thread.yield();
            Thread.sleep(50L);
        } catch (Exception e) {
        }
        repaint();
        DJDJ.display.callSerially(this);
    }

    // Save ranking data to record store
    final void saveRanking() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            // Record layout: for each of the five rows, four chars (2 bytes each) and then an int,
            // 12 bytes per row and 60 in all. loadRanking reads it back in the same order.
            for (int index = 0; index < 5; index++) {
                dataOut.writeChar(rankNames[index][0]);
                dataOut.writeChar(rankNames[index][1]);
                dataOut.writeChar(rankNames[index][2]);
                dataOut.writeChar(rankNames[index][3]);
                dataOut.writeInt(rankScores[index]);
            }
            dataOut.close();
            byteOut.close();
            byte[] data = byteOut.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore("DJDJRanking", true);
            try {
                // The table is kept as the store's single record: the first save adds it, and
                // later saves overwrite it, using record ID 1.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } finally {
                // The store is closed even if the write fails; any exception is then swallowed, so
                // a failed save leaves only the in-memory table changed.
                recordStore.closeRecordStore();
            }
            System.gc();
        } catch (Exception e) {
        }
    }

    // Load ranking data from record store
    final void loadRanking() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("DJDJRanking", true);
            // If the store is empty, getRecord throws and the in-memory defaults are kept; the
            // store is closed either way.
            byte[] data;
            try {
                data = recordStore.getRecord(1);
            } finally {
                recordStore.closeRecordStore();
            }
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(byteIn);
            // The fields must be read in exactly the order saveRanking wrote them, four chars and
            // then the score for each row.
            for (int index = 0; index < 5; index++) {
                rankNames[index][0] = dataIn.readChar();
                rankNames[index][1] = dataIn.readChar();
                rankNames[index][2] = dataIn.readChar();
                rankNames[index][3] = dataIn.readChar();
                rankScores[index] = dataIn.readInt();
            }
            dataIn.close();
            byteIn.close();
        } catch (Exception e) {
        }
    }

    // Draw the ranking screen
    final void drawRanking(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.drawImage(images[4], centerX - (images[4].getWidth() / 2),
                centerY - (images[4].getHeight() / 2), 0);
        GfxUtil.setTextColor(0, 0, 0);
        GfxUtil.setOutlineColor(255, 255, 255);
        // Six font-heights are centred around the middle (6*h/2 = 3h), and the heading is drawn 10
        // px above that start.
        int lineY = centerY - 6 * font.getHeight() / 2;
        GfxUtil.drawOutlinedString(graphics, "RANKING", centerX, lineY - 10, Graphics.HCENTER | Graphics.TOP);
        // Names are right-aligned to end 10 px left of centre, and scores are left-aligned from 6
        // px right of it, so the two columns meet around a central gap on rows 15 px apart.
        GfxUtil.drawOutlinedString(graphics, "1." + new String(rankNames[0]), centerX - 10, lineY + 15, Graphics.RIGHT);
        GfxUtil.drawOutlinedString(graphics, "2." + new String(rankNames[1]), centerX - 10, lineY + 30, Graphics.RIGHT);
        GfxUtil.drawOutlinedString(graphics, "3." + new String(rankNames[2]), centerX - 10, lineY + 45, Graphics.RIGHT);
        GfxUtil.drawOutlinedString(graphics, "4." + new String(rankNames[3]), centerX - 10, lineY + 60, Graphics.RIGHT);
        GfxUtil.drawOutlinedString(graphics, "5." + new String(rankNames[4]), centerX - 10, lineY + 75, Graphics.RIGHT);
        GfxUtil.drawOutlinedString(graphics, "" + rankScores[0], centerX + 6, lineY + 15, Graphics.LEFT);
        GfxUtil.drawOutlinedString(graphics, "" + rankScores[1], centerX + 6, lineY + 30, Graphics.LEFT);
        GfxUtil.drawOutlinedString(graphics, "" + rankScores[2], centerX + 6, lineY + 45, Graphics.LEFT);
        GfxUtil.drawOutlinedString(graphics, "" + rankScores[3], centerX + 6, lineY + 60, Graphics.LEFT);
        GfxUtil.drawOutlinedString(graphics, "" + rankScores[4], centerX + 6, lineY + 75, Graphics.LEFT);
    }

    // Insert new score into ranking
    final void insertRank() {
        // Each stored score less than or equal to the new one moves the slot up by one. For the
        // table 50,40,30,20,10 and a score of 35, the three lower scores give slot 2, and a tie is
        // placed above the equal old score.
        int insertSlot = 5;
        for (int index = 0; index < 5; index++) {
            if (rankScores[index] <= DJDJ.state.score) {
                insertSlot--;
            }
        }
        // A slot of 5 means the score beat none of the five entries, so nothing is inserted and
        // the ranking screen only displays the table.
        if (insertSlot > 4) {
            nameEntryActive = false;
            return;
        }
        // Shift scores down
        for (int index = 4; index >= insertSlot; index--) {
            // Moving rows down from the bottom overwrites the old fifth entry. When the slot is 0,
            // the guard skips index 0 so that index - 1 is never read.
            if (index != 0) {
                rankScores[index] = rankScores[index - 1];
                rankNames[index][0] = rankNames[index - 1][0];
                rankNames[index][1] = rankNames[index - 1][1];
                rankNames[index][2] = rankNames[index - 1][2];
                rankNames[index][3] = rankNames[index - 1][3];
            }
        }
        rankScores[insertSlot] = DJDJ.state.score;
        // The new row starts as "A___": the first letter is editable right away and the others
        // stay placeholders until the cursor reaches them.
        rankNames[insertSlot][0] = 'A';
        rankNames[insertSlot][1] = '_';
        rankNames[insertSlot][2] = '_';
        rankNames[insertSlot][3] = '_';
        rankRow = insertSlot;
        nameEntryActive = true;
        letterIndex = 0;
    }

    // Handle letter-by-letter name input for ranking
    final void handleNameInput(int key) {
        if (nameEntryActive) {
            // Keys are mapped to game actions, so both direction keys and their number-pad
            // equivalents cycle letters; any other action is ignored during entry.
            switch (getGameAction(key)) {
                case RIGHT:
                    // Right moves the letter forward and wraps from Z back to A; left does the
                    // reverse, from A to Z, so each letter stays within A to Z.
                    rankNames[rankRow][letterIndex]++;
                    if (rankNames[rankRow][letterIndex] > 'Z') {
                        rankNames[rankRow][letterIndex] = 'A';
                    }
                    break;
                case FIRE:
                    letterIndex++;
                    // Confirming the fourth letter ends entry, saves the table and returns to the
                    // menu; otherwise a placeholder under the cursor becomes 'A' so it can be
                    // cycled.
                    if (letterIndex >= 4) {
                        nameEntryActive = false;
                        saveRanking();
                        screen = 2;
                    } else if (rankNames[rankRow][letterIndex] == '_') {
                        rankNames[rankRow][letterIndex] = 'A';
                    }
                    break;
                case LEFT:
                    rankNames[rankRow][letterIndex]--;
                    if (rankNames[rankRow][letterIndex] < 'A') {
                        rankNames[rankRow][letterIndex] = 'Z';
                    }
                    break;
            }
        } else {
            // When no name is being entered, any key leaves the ranking screen for the menu.
            screen = 2;
        }
    }
}
