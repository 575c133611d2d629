/*
 * Runs one play of a three-lane rhythm game on a MIDP Graphics canvas. renderGame is called once
 * per frame: it draws the panel, the scrolling notes and the effects, and judges the key presses
 * that handleKey stored as the hitLeft, hitMid and hitRight flags. Judging reads and clears slots
 * of the static notes array around DJDJ.canvas.noteIndex, which this class only reads and resets
 * to 0. The results update score, streak, the gage and the counters that the draw helpers then
 * show. reset must run before each play, and the constructor's loadImages(0) must have filled the
 * image slots every draw helper reads. When noteIndex passes the last slot or the gage reaches
 * zero, renderGame sets DJDJ.canvas.screen to 11 or 10.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RhythmScreen {

    // ===== IMAGE HOLDER =====
    Image[] spotFrames = new Image[6];
    /**
     * Slots 1 to 10 hold the sprites loaded by loadImages(0), and the draw code reads them by
     * fixed index: 3 is the panel skin, 5 the note strip, 9 the press sprite, 10 the gage bar.
     */
    Image[] images = new Image[19];
    /**
     * Only slots 0 to 2 are loaded, which matches the frameCount % 3 cycle in drawAniOverlay.
     */
    Image[] aniFrames = new Image[6];
    /**
     * Entry 2 is rewritten by updateMenuLabels before every drawMenu pass, so its initial text is
     * never drawn.
     */
    String[] menuItems = {"1.Resume", "2.Help", "3.Speed 1x", "4.Main Menu"};

    // ===== GAME STATE =====
    String menuTitle = "*-MENU";
    String mainMenuTitle = "*-MAIN MENU";
    /**
     * Life gage, kept in 0..23 by the clamps in renderGame; drawGage shows 2 pixels per point, and
     * reaching 0 ends the play.
     */
    int gage = 23;
    /**
     * Highest streak in this play; drawStreak raises it and adds a score bonus each time streak
     * passes it.
     */
    int bestStreak = 0;
    /**
     * Count of consecutive perfects; a good, fail or miss sets it back to 0.
     */
    int streak = 0;
    int perfects = 0;
    int goods = 0;
    int fails = 0;
    int misses = 0;
    int score = 0;
    /**
     * Makes renderGame start the sound on the first frame of each play only.
     */
    boolean firstFrame = true;
    boolean paused = false;

    // ===== EFFECT TIMERS =====
    int leftEffectTimer = 0;
    int midEffectTimer = 0;
    int rightEffectTimer = 0;
    /**
     * Judgement to display: -2 none, -1 miss, 0 fail, 1 good, 2 or 3 perfect (two sprite
     * variants); drawJudgement maps it to a sprite column.
     */
    int judgement = -2;
    /**
     * Animation step of the judgement sprite, 0 to 2; drawJudgement advances it each frame and
     * clears judgement after step 2.
     */
    int judgementFrame = 0;

    /**
     * Set by handleKey and reset to false by the next unpaused renderGame, so each press is judged
     * at most once.
     */
    boolean hitLeft = false;
    boolean hitMid = false;
    boolean hitRight = false;

    // Rhythm data: -1=none, 0=left, 1=mid, 2=right
    static long[] noteTemplate =
            {-1L, -1L, -1L, -1L, -1L, -1L, -1L, 1L, 1L, 1L, 0L, 0L, 0L, -1L, 1L, 1L, 1L, 2L, 2L, 2L, 2L, -1L, 1L, 1L, 1L, 1L, 0L, 0L, 0L, 1L, 1L, 1L, 1L,
                    1L, 1L, 1L, -1L, -1L, 0L, 1L, 0L, 1L, 0L, 0L, 1L, -1L, 0L, 0L, 1L, 0L, 0L, 0L, 2L, 2L, 2L, 2L, -1L, 1L, 1L, 1L, 0L, 0L, 0L, -1L, 1L, 1L, 1L,
                    2L, 2L, 2L, 2L, -1L, 1L, 1L, 2L, 2L, 2L, 2L, -1L, 0L, 0L, 0L, -1L, 1L, -1L, -1L, -1L, -1L, -1L, -1L, 1L, 0L, 1L, 2L, 1L, 2L, -1L, 2L, 2L,
                    2L, 2L, 1L, 0L, 0L, -1L, 1L, 1L, 1L, 2L, 2L, 2L, 1L, 1L, 1L, 0L, 0L, 0L, 0L, 1L, -1L, 1L, 1L, 1L, 2L, 2L, 2L, -1L, 0L, 0L, 0L, 1L, 1L, -1L,
                    -1L, -1L, -1L, -1L, -1L, 0L, 0L, 0L, 0L, 1L, 1L, 1L, 1L, 1L, 1L, 2L, 2L, 2L, 2L, 0L, 0L, 0L, 0L, 1L, 1L, 1L, -1L, 2L, 2L, 2L, 1L, 1L, 2L,
                    2L, -1L, -1L, -1L, -1L, -1L, -1L, 0L, 0L, 0L, -1L, 1L, 1L, 1L, 2L, 2L, 2L, 1L, 1L, 2L, 2L, -1L, 1L, 1L, 1L, 0L, 0L, 0L, 0L, 1L, 1L, 1L, 0L,
                    0L, 1L, 1L, 2L, 2L, 2L, 2L, 1L, 1L, 1L, 2L, 2L, 2L, 2L, 2L, 2L, -1L, -1L, -1L, -1L, -1L, -1L, 2L, 2L, 2L, 1L, 1L, 1L, 1L, 1L, 1L, 1L, 0L,
                    0L, 1L, 1L, -1L, 2L, 2L, 2L, 1L, 1L, 1L, 1L, 0L, 0L, 0L, 1L, 1L, 0L, 0L, -1L, -1L, -1L, -1L, -1L, -1L, 2L, 2L, 2L, 1L, 1L, 2L, 2L, 1L, 1L,
                    1L, 1L, 1L, 1L, 1L, -1L, -1L, 2L, 2L, 2L, 1L, 1L, 1L, 2L, 2L, 2L, 1L, 1L, 2L, 2L, -1L, -1L, -1L, -1L, -1L, -1L, 2L, 2L, 2L, -1L, 1L, 1L, 1L,
                    2L, 2L, 2L, 1L, 1L, 0L, 0L, -1L, 1L, 1L, 1L, -1L, 2L, 2L, 2L, 0L, 0L, 0L, 1L, 1L, 0L, 0L, -1L, 1L, 1L, 1L, 2L, 2L, 2L, 0L, 0L, 1L, 1L, 0L,
                    0L, -1L, -1L, -1L, -1L, -1L, -1L, 1L, 1L, 1L, 2L, 2L, 2L, 0L, 0L, 0L, 0L, 1L, 1L, 0L, 0L, -1L, 1L, 1L, 1L, 2L, 2L, 2L, -1L, 1L, 1L, 1L, 2L,
                    2L, 1L, 1L, -1L, -1L, -1L, -1L, -1L, -1L, 0L, 0L, 0L, 0L, 1L, 1L, 1L, -1L, 0L, 0L, 0L, 1L, 1L, 2L, 2L, -1L, 0L, 0L, 0L, 1L, 1L, 1L, 2L, 2L,
                    2L, 1L, 1L, 2L, 2L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, 0L, -1L, 0L, 0L, 0L, 0L, -1L, 0L, 0L, 0L, 1L, 1L, 1L, -1L, 2L, 2L, 2L, 2L, 1L, 1L,
                    1L, 0L, 0L, 0L, 1L, 1L, -1L, 1L, -1L, -1L, -1L, -1L, -1L, 1L, 1L, 1L, 1L, 2L, 2L, 2L, 0L, 0L, 0L, 1L, 1L, 0L, 0L, -1L, 1L, 1L, 1L, 1L, 2L, 2L,
                    2L, 0L, 0L, 0L, 1L, 1L, 0L, 0L, -1L, -1L, -1L, -1L, 1L, 1L, 1L, 2L, 2L, 2L, 0L, 0L, 0L, 0L, -1L, 1L, 1L, 1L, 2L, 2L, 2L, 0L, 0L, 0L, 0L, 1L,
                    1L, 0L, 0L, -1L, -1L, -1L, -1L, 0L, 0L, 0L, 0L, 0L, 0L, -1L, -1L, -1L, -1L, -1L, -1L, 1L, 2L, 1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L,
                    -1L, -1L, -1L, -1L};

    /**
     * Working copy changed during play: judged or missed slots are overwritten with -1, so reset
     * must copy noteTemplate back before a replay. Being static, it is shared by every instance.
     */
    static long[] notes = new long[noteTemplate.length];

    // ===== HELPERS =====
    static Random random = new Random();
    /**
     * Scratch space for drawNumber; its 20 slots exceed the 10 decimal digits of any int.
     */
    static byte[] digitBuffer = new byte[20];

    // ===== CONSTRUCTOR =====

    RhythmScreen() {
        // Loads the game images up front, because renderGame and its helpers read the images and
        // frame arrays without null checks.
        loadImages(0);
    }

    // ===== IMAGE LOADING =====

    public final Image loadImage(int index, String path) {
        // Loads into images[index] only when the slot is empty, so repeated calls reuse a loaded
        // image; a failed load is only printed and leaves the slot null.
        try {
            if (images[index] == null) {
                images[index] = Image.createImage(path);
            }
        } catch (Exception e) {
            System.out.println("Load error! = " + path);
        }
        // The result is null in every case; callers read the images array instead.
        return null;
    }

    public final void loadImages(int screen) {
        // Release all image references before loading new set
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        // Asks for a collection after the references are dropped, so the old set can be freed
        // before the new one is allocated.
        System.gc();
        // Only screen 0 loads anything; any other value just leaves every images slot null.
        switch (screen) {
            case 0:
                loadImage(1, "/game/combo_font.png");
                loadImage(2, "/game/combo_number_8.png");
                loadImage(3, "/game/game_skin.png");
                loadImage(4, "/game/impact_18.png");
                loadImage(5, "/game/note_20.png");
                loadImage(6, "/game/panjung_message_normal_43.png");
                loadImage(7, "/game/panjung_message_slim.png");
                loadImage(8, "/game/panjung_message_small_51.png");
                loadImage(9, "/game/push_20.png");
                loadImage(10, "/game/gage.png");

                // One try block covers all nine frames, so the first load that fails skips the
                // rest and leaves them null, and the exception is discarded.
                try {
                    aniFrames[0] = Image.createImage("/ani/ani1.png");
                    aniFrames[1] = Image.createImage("/ani/ani2.png");
                    aniFrames[2] = Image.createImage("/ani/ani3.png");
                    spotFrames[0] = Image.createImage("/ani/spot1.png");
                    spotFrames[1] = Image.createImage("/ani/spot2.png");
                    spotFrames[2] = Image.createImage("/ani/spot3.png");
                    spotFrames[3] = Image.createImage("/ani/spot4.png");
                    spotFrames[4] = Image.createImage("/ani/spot5.png");
                    spotFrames[5] = Image.createImage("/ani/spot6.png");
                } catch (Exception e) {

                }
                break;
        }
    }

    // ===== RESET GAME =====

    final void reset() {
        gage = 23;
        bestStreak = 0;
        streak = 0;
        perfects = 0;
        goods = 0;
        fails = 0;
        misses = 0;
        score = 0;
        firstFrame = true;
        paused = false;
        leftEffectTimer = 0;
        midEffectTimer = 0;
        rightEffectTimer = 0;
        judgementFrame = 0;
        judgement = -2;
        // Restarting at 0 puts the first template slot at the hit line.
        DJDJ.canvas.noteIndex = 0;

        // Restores every slot that hits and misses cleared in the previous play.
        for (int i = 0; i < notes.length; i++) {
            notes[i] = noteTemplate[i];
        }
    }

    // ===== MAIN GAME RENDER =====
    public final void renderGame(Graphics g) {
        // Flipping the flag means playSound(0) runs once per reset.
        if (firstFrame) {
            firstFrame = !firstFrame;
            DJDJ.instance.playSound(0);
        }

        int cx = MainCanvas.centerX;
        int cy = MainCanvas.centerY;

        // Dark background
        g.setClip(0, 0, getScreenWidth(), getScreenHeight());
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());

        // Game skin background
        g.drawImage(images[3], cx - images[3].getWidth(), cy - images[3].getHeight() / 2, Graphics.TOP | Graphics.LEFT);

        // The panel's right edge sits at cx and it is centred vertically; for example, a 120x200
        // skin with cx 120 and cy 160 gives panelLeft 0 and panelTop 60.
        int panelLeft = cx - images[3].getWidth();
        int panelTop = cy - images[3].getHeight() / 2;

        // Note trail
        drawNotes(g, panelLeft + 8, panelTop);


        // Check if song finished
        if (DJDJ.canvas.noteIndex >= notes.length) {
            // The song ends once noteIndex runs past the last slot; notes are already drawn this
            // frame, and the method returns before any judging or gage check.
            DJDJ.canvas.loadRanking();
            DJDJ.canvas.screen = 11;

            if (DJDJ.midiMode) {
                MusicPlayer.getInstance().paused = false;
            }

            DJDJ.instance.stopSound();
            return;
        }

        // Spot and animation frames are centred on x = cx + cx/2, the middle of the screen's right
        // half.
        drawSpot(g, cx + (cx >> 1) - spotFrames[0].getWidth() / 2, cy - spotFrames[0].getHeight() / 2);
        drawAniOverlay(g, cx + (cx >> 1) - aniFrames[0].getWidth() / 2, cy - aniFrames[0].getHeight() / 2);

        // While paused, the menu is drawn over the panel and judging is skipped, so counters and
        // notes do not change.
        if (paused) {
            drawMenu(g);
            return;
        }

        // ===== JUDGEMENT LOGIC =====

        if (hitLeft) {
            // Draws the lane's 20-pixel press sprite with its bottom on the hit line at panelTop +
            // 179; lanes are 21 pixels apart, at offsets 0, 21 and 42.
            drawClipped(images[9], panelLeft + 8, panelTop + 179 - images[9].getHeight(), 0, 0, 20,
                    images[9].getHeight(), g);
            hitLeft = false;

            // A hit is judged against notes[noteIndex], the slot now at the hit line; the even/odd
            // frame parity decides perfect or good, so the same press can score differently one
            // frame apart.
            if (DJDJ.canvas.noteIndex >= 0 && notes[DJDJ.canvas.noteIndex] == 0L) {
                if (DJDJ.canvas.frameCount % 2 == 0) {
                    // randomInt(2) gives 0 or 1, so a perfect shows sprite variant 2 or 3 at
                    // random.
                    judgement = 2 + randomInt(2);
                    judgementFrame = 0;
                    perfects++;
                    streak++;
                    gage++;
                    if (gage >= 23) {
                        gage = 23;
                    }
                    score += 100;
                } else {
                    // A good scores 50 and breaks the streak, but like a perfect it raises the
                    // gage by one, capped at 23.
                    judgement = 1;
                    judgementFrame = 0;
                    goods++;
                    streak = 0;
                    gage++;
                    if (gage >= 23) {
                        gage = 23;
                    }
                    score += 50;
                }
                leftEffectTimer = 1;
                // The hit note is used up at once: a second press on it is a FAIL, and it is never
                // counted as a miss.
                notes[DJDJ.canvas.noteIndex] = -1L;
            } else {
                if (DJDJ.canvas.noteIndex >= 1) {
                    // A wrong lane press also clears the note that just passed, so that note is
                    // not counted again as a miss.
                    notes[DJDJ.canvas.noteIndex - 1] = -1L;
                }
                // A fail adds no score and costs one gage point, floored at 0.
                judgement = 0;
                judgementFrame = 0;
                fails++;
                streak = 0;
                gage--;
                if (gage <= 0) {
                    gage = 0;
                }
            }
        }

        if (hitMid) {
            drawClipped(images[9], panelLeft + 8 + 21, panelTop + 179 - images[9].getHeight(), 20, 0, 20,
                    images[9].getHeight(), g);
            hitMid = false;

            // Same scheme as the left lane, matched against note value 1.
            if (DJDJ.canvas.noteIndex >= 0 && notes[DJDJ.canvas.noteIndex] == 1L) {
                if (DJDJ.canvas.frameCount % 2 == 0) {
                    judgement = 2 + randomInt(2);
                    judgementFrame = 0;
                    perfects++;
                    streak++;
                    gage++;
                    if (gage >= 23) {
                        gage = 23;
                    }
                    score += 100;
                } else {
                    judgement = 1;
                    judgementFrame = 0;
                    goods++;
                    streak = 0;
                    gage++;
                    if (gage >= 23) {
                        gage = 23;
                    }
                    score += 50;
                }
                midEffectTimer = 1;
                notes[DJDJ.canvas.noteIndex] = -1L;
            } else {
                if (DJDJ.canvas.noteIndex >= 1) {
                    notes[DJDJ.canvas.noteIndex - 1] = -1L;
                }
                judgement = 0;
                judgementFrame = 0;
                streak = 0;
                fails++;
                gage--;
                if (gage <= 0) {
                    gage = 0;
                }
            }
        }

        if (hitRight) {
            drawClipped(images[9], panelLeft + 8 + 42, panelTop + 179 - images[9].getHeight(), 0, 0, 20,
                    images[9].getHeight(), g);
            hitRight = false;

            // Same scheme again, matched against note value 2.
            if (DJDJ.canvas.noteIndex >= 0 && notes[DJDJ.canvas.noteIndex] == 2L) {
                if (DJDJ.canvas.frameCount % 2 == 0) {
                    judgement = 2 + randomInt(2);
                    judgementFrame = 0;
                    streak++;
                    perfects++;
                    gage++;
                    if (gage >= 23) {
                        gage = 23;
                    }
                    score += 100;
                } else {
                    judgement = 1;
                    judgementFrame = 0;
                    streak = 0;
                    goods++;
                    gage++;
                    if (gage >= 23) {
                        gage = 23;
                    }
                    score += 50;
                }
                rightEffectTimer = 1;
                notes[DJDJ.canvas.noteIndex] = -1L;
            } else {
                if (DJDJ.canvas.noteIndex >= 1) {
                    notes[DJDJ.canvas.noteIndex - 1] = -1L;
                }
                judgement = 0;
                judgementFrame = 0;
                streak = 0;
                fails++;
                gage--;
                if (gage <= 0) {
                    gage = 0;
                }
            }
        }

        // A hit or FAIL judged while the passed note stood at the hit line (set in an earlier frame
        // and still showing) clears that note, so it is not counted again as a miss. A miss still
        // showing, or a judgement set this frame, clears nothing: an unhit note that passes then
        // is still a miss.
        if (DJDJ.canvas.noteIndex >= 1 && judgement >= 0 && judgementFrame > 0) {
            notes[DJDJ.canvas.noteIndex - 1] = -1L;
        }

        // A note left in the slot that just scrolled past the hit line with no key press is a
        // miss: the slot is cleared so it is counted once, streak resets and the gage drops by
        // one, floored at 0.
        if (DJDJ.canvas.noteIndex >= 1 && notes[DJDJ.canvas.noteIndex - 1] != -1L) {
            judgement = -1;
            judgementFrame = 0;
            notes[DJDJ.canvas.noteIndex - 1] = -1L;
            streak = 0;
            misses++;
            gage--;
            if (gage <= 0) {
                gage = 0;
            }
        }

        // Flash effects
        drawEffects(g, panelLeft + 8 + 1, panelTop + 179);

        // Combo indicator
        if (judgement >= 2) {
            // drawStreak is reached only while a perfect judgement is showing.
            drawStreak(g, panelLeft + 10, panelTop + 50);
        }

        // Judgement text
        drawJudgement(g, panelLeft + images[3].getWidth() / 2, panelTop + 179 - 30);

        // Gage bar
        drawGage(g, panelLeft + 76, panelTop + 20);

        // Menu hint
        if (DJDJ.midiMode) {
            // In midiMode '*' pauses, so the menu title is shown; otherwise '*' leaves for the
            // main menu, so the other title is drawn.
            g.setClip(0, 0, getScreenWidth(), getScreenHeight());
            GfxUtil.setTextColor(255, 255, 255);
            GfxUtil.setOutlineColor(0, 0, 0);
            GfxUtil.drawOutlinedString(g, menuTitle, getScreenWidth() - 50, getScreenHeight() - 15, 0);
        } else {
            g.setClip(0, 0, getScreenWidth(), getScreenHeight());
            GfxUtil.setTextColor(255, 255, 255);
            GfxUtil.setOutlineColor(0, 0, 0);
            GfxUtil.drawOutlinedString(g, mainMenuTitle, getScreenWidth() - 80, getScreenHeight() - 15, 0);
        }

        // Check if gage depleted
        if (gage == 0) {
            // This check runs after the frame is drawn, so the emptied gage is shown once before
            // screen 10 takes over.
            DJDJ.instance.stopSound();
            DJDJ.canvas.screen = 10;
        }
    }

    // ===== DRAWING HELPERS =====

    public final void drawClipped(Image src, int x, int y, int sx, int sy, int w, int h, Graphics g) {
        // Clips to a w by h window at (x, y) and shifts the image so source pixel (sx, sy) lands
        // at (x, y); for example, sx 40 with w 20 shows source columns 40 to 59.
        g.setClip(x, y, w, h);
        g.drawImage(src, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        // Restores the full-screen clip so later draws are not cut off.
        g.setClip(0, 0, getScreenWidth(), getScreenHeight());
    }

    // ===== PAUSE =====

    public final void drawMenu(Graphics g) {
        g.setClip(0, 0, getScreenWidth(), getScreenHeight());
        GfxUtil.setTextColor(255, 255, 255);
        GfxUtil.setOutlineColor(0, 0, 0);
        updateMenuLabels();
        // The box is 100 wide and centred; with 4 items it is 70 tall, with 5 pixels of margin
        // above and below the 60-pixel text block.
        GfxUtil.drawBox(g, MainCanvas.centerX - 50, MainCanvas.centerY - menuItems.length * 15 / 2 - 5, 100, menuItems.length * 15 + 10);
        int y = MainCanvas.centerY - menuItems.length * 15 / 2;
        for (int i = 0; i < menuItems.length; i++) {
            GfxUtil.drawOutlinedString(g, menuItems[i], MainCanvas.centerX, y + i * 15, Graphics.TOP | Graphics.HCENTER);
        }

    }

    // ===== DRAWING =====

    public final void drawStreak(Graphics g, int x, int y) {
        // Shown only from a streak of 2 upward.
        if (streak > 1) {
            g.drawImage(images[1], x, y, Graphics.TOP | Graphics.LEFT);
            drawNumber(streak, x + images[1].getWidth() + 5, y, g, 0);
            // Each new record adds 75 times the new best, so a run climbing 2, 3, 4 adds 150, 225
            // and 300; later frames with the same streak add nothing.
            if (streak > bestStreak) {
                bestStreak = streak;
                score += bestStreak * 75;
            }
        }
    }

    // ===== HIT EFFECTS =====

    public final void drawEffects(Graphics g, int x, int y) {
        int impactX;
        if (leftEffectTimer != 0) {
            // Timer 1 draws column 0 and timer 2 draws column 18; the timer then reaches 3 and
            // resets, so each hit shows two 18-pixel impact frames on consecutive frames.
            impactX = (leftEffectTimer - 1) * 18;
            drawClipped(images[4], x + 1, y - images[4].getHeight() / 2, impactX, 0, 18, images[4].getHeight(), g);
            leftEffectTimer++;
            if (leftEffectTimer == 3) {
                leftEffectTimer = 0;
            }
        }

        if (midEffectTimer != 0) {
            impactX = (midEffectTimer - 1) * 18;
            drawClipped(images[4], x + 1 + 21, y - images[4].getHeight() / 2, impactX, 0, 18, images[4].getHeight(),
                    g);
            midEffectTimer++;
            if (midEffectTimer == 3) {
                midEffectTimer = 0;
            }
        }

        if (rightEffectTimer != 0) {
            impactX = (rightEffectTimer - 1) * 18;
            drawClipped(images[4], x + 1 + 42, y - images[4].getHeight() / 2, impactX, 0, 18, images[4].getHeight(),
                    g);
            rightEffectTimer++;
            if (rightEffectTimer == 3) {
                rightEffectTimer = 0;
            }
        }
    }

    final void drawJudgement(Graphics g, int x, int y) {
        if (judgement == -2) {
            return;
        }

        // sx counts sprite columns: miss uses column 4, fail 3, good 2, and the perfect variants 1
        // and 0.
        int sx = 0;
        switch (judgement) {
            case -1:
                sx = 4;
                break;
            case 0:
                sx = 3;
                break;
            case 1:
                sx = 2;
                break;
            case 2:
                sx = 1;
                break;
            case 3:
                sx = 0;
                break;
        }

        // Step 0 uses the 43-pixel normal sheet and step 1 the 51-pixel small sheet; step 2 uses
        // the first 53 pixels of the slim sheet for every judgement.
        switch (judgementFrame) {
            case 0:
                drawClipped(images[6], x - 21, y - images[6].getHeight() / 2, sx * 43, 0, 43, images[6].getHeight(), g);
                break;
            case 1:
                drawClipped(images[8], x - 25, y - images[8].getHeight() / 2, sx * 51, 0, 51, images[8].getHeight(), g);
                break;
            case 2:
                drawClipped(images[7], x - 26, y - images[7].getHeight() / 2, 0, 0, 53, images[7].getHeight(), g);
                break;
        }
        // After three drawn steps, judgement returns to -2 and drawing stops; a new judgement sets
        // judgementFrame back to 0.
        judgementFrame++;
        if (judgementFrame > 2) {
            judgement = -2;
        }
    }

    final void updateMenuLabels() {

        // The menu label follows normalSpeed, the same flag drawNotes uses to choose the spacing.
        if (DJDJ.normalSpeed) {
            menuItems[2] = "3.Speed 1X";
        } else {
            menuItems[2] = "3.Speed 2X";
        }

    }

    protected final void handleKey(int keyCode) {

        // While paused only '1' to '4' act, so the lane keys cannot set hit flags.
        if (paused) {

            // keyCode is compared with characters, which equal MIDP's KEY_NUM codes for the number
            // keys.
            switch (keyCode) {
                case '1': // resume
                {
                    paused = false;
                    DJDJ.instance.resumeSound();
                    break;
                }

                case '2': // help
                {
                    DJDJ.canvas.screen = 13;
                    break;
                }

                case '3': // speed
                {
                    // saveSettings runs at once, and drawNotes and updateMenuLabels read the
                    // flipped flag on the next frame.
                    DJDJ.normalSpeed = !DJDJ.normalSpeed;
                    DJDJ.instance.saveSettings();
                    break;
                }

                case '4': // main menu
                {
                    // Music handling runs only when DJDJ.musicOn is set; either way the screen
                    // switches to 2.
                    if (DJDJ.musicOn) {

                        if (DJDJ.midiMode) {
                            MusicPlayer.getInstance().paused = false;
                            MusicPlayer.getInstance().reloadTrack(0);
                        } else {
                            SoundManager.getInstance().stopAll();
                        }
                    }
                    DJDJ.canvas.screen = 2;
                    DJDJ.canvas.scrollOffset = 0;
                    break;
                }
            }

            return;
        }

        // GAME KEYS
        switch (keyCode) {

            // Keys 4, 5 and 6 map to lanes 0, 1 and 2; the flag is judged on the next renderGame,
            // not here.
            case '4':
                hitLeft = true;
                break;

            case '5':
                hitMid = true;
                break;

            case '6':
                hitRight = true;
                break;

            case '*': // menu
            {
                // Pausing is offered only in midiMode; otherwise '*' stops the sound and leaves
                // play for screen 2, matching the two hint titles renderGame draws.
                if (DJDJ.midiMode) {
                    DJDJ.instance.pauseSound();
                    paused = true;
                } else {
                    DJDJ.instance.stopSound();
                    DJDJ.canvas.screen = 2;
                    DJDJ.canvas.scrollOffset = 0;
                }
                break;
            }
        }
    }

    /**
     * Returns a value in 0..max-1 for a positive max, and 0 when max is 0.
     */
    static final int randomInt(int max) {
        if (max == 0) {
            return 0;
        }
        // nextInt() % max lies in -(max-1)..max-1, and negating a negative remainder moves it into
        // range; for example, -7 % 2 = -1 becomes 1.
        int r = random.nextInt() % max;
        if (r < 0) {
            r *= -1;
        }
        return r;
    }


    final void drawNotes(Graphics g, int startX, int startY) {

        // draw notes coming toward hit zone
        int from = DJDJ.canvas.noteIndex;
        // Rows are counted from the hit line upward.
        int span = 37; // visible ahead count

        int sp = DJDJ.normalSpeed ? 1 : 2; // note spacing multiplier

        for (int i = 0; i < span; i++) {
            int index = from + i;

            // Rows past the end of notes are skipped, so fewer notes appear near the song's end.
            if (index < 0 || index >= notes.length)
                continue;

            if (notes[index] == -1)
                continue;

            int lane = (int) notes[index]; // 0..2
            // Lanes sit 21 pixels apart, the same offsets the press and impact sprites use.
            int laneX = startX + (21 * lane);

            // vertical position (bottom -> hitzone)
            int baseY = startY + 179;
            // With speed 2X (normalSpeed false) rows are 12 pixels apart instead of 6, so the 37
            // visible rows span 444 pixels rather than 222.
            int blockH = 6 * sp;

            // half-step offset on odd frames
            int tick = DJDJ.canvas.frameCount % 2; // 0..1
            // The half step is 3 pixels at 1X and 6 at 2X.
            int yOff = tick * (3 * sp);

            // Row i is drawn i rows above the hit line; for example, at 1X on an odd frame row 2
            // sits at baseY - 15.
            int py = baseY - (i * blockH + yOff);

            // source X in the note strip: lane 1 uses the second frame
            int sx = (notes[index] == 1) ? 20 : 0;

            drawClipped(images[5], laneX, py, sx, 0, 20, images[5].getHeight(), g);
        }
    }

    final void drawAniOverlay(Graphics g, int x, int y) {
        int frameIndex = DJDJ.canvas.frameCount % 3; // 3 frames: ani1, ani2, ani3
        g.drawImage(aniFrames[frameIndex], x, y, Graphics.TOP | Graphics.LEFT);
    }

    final void drawSpot(Graphics g, int x, int y) {
        int frameIndex = DJDJ.canvas.frameCount % 6;
        g.drawImage(spotFrames[frameIndex], x, y, Graphics.TOP | Graphics.LEFT);
    }

    final void drawGage(Graphics g, int x, int y) {
        // The clip keeps only the bottom 2*gage pixels of the bar, so it drains from the top: gage
        // 10 shows the lowest 20 pixels, and a full gage shows 46.
        g.setClip(x, y + images[10].getHeight() - (2 * gage), images[10].getWidth(), 2 * gage);
        g.drawImage(images[10], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final int getScreenWidth() {
        // Screen size is read from DJDJ.canvas on every call, so it follows any size change.
        return DJDJ.canvas.getWidth();
    }

    public final int getScreenHeight() {
        return DJDJ.canvas.getHeight();
    }

    final void drawNumber(int number, int x, int y, Graphics g, int align) {
        int digitCount = 0;

        // Digits are written from the end of digitBuffer backwards; for example, 305 puts 3, 0 and
        // 5 in slots 17, 18 and 19, giving digitCount 3.
        if (number != 0) {
            for (int i = 0; i < 20; i++) {
                digitBuffer[19 - i] = (byte) (number % 10);
                number /= 10;
                digitCount++;
                if (number == 0) {
                    break;
                }
            }
        } else {
            // Zero takes this branch so that it still draws one digit.
            digitCount = 1;
            digitBuffer[19] = 0;
        }

        int bufPos = 20 - digitCount;
        if (align == 1) {
            // Align 1 right-aligns by moving x left 8 pixels per digit.
            x -= 8 * digitCount;
        }

        for (int i = 0; i < digitCount; i++) {
            int digit = digitBuffer[bufPos + i];
            // Each glyph is an 8x7 cell taken from column digit*8 of the number sheet, and glyphs
            // are placed 6 pixels apart.
            drawClipped(images[2], x + i * 6, y, digit * 8, 0, 8, 7, g);
        }
    }
}
