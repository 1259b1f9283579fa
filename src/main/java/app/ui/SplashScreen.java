/*
 * Plays the opening logo animation and then hands off to a menu screen. reset() must run first. It
 * fixes the title box geometry and computes step, the movement per update in units of 1/1024
 * pixel. Without reset(), step is 0, scrollPos never goes negative and the slide never finishes.
 * update() advances a small phase machine, and paint() draws the matching frame from the same
 * fields. When phase 0 ends, update() frees the logos, starts the game's loading, and picks the
 * first screen depending on whether a saved language record exists.
 */
package app.ui;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import z.playw.mahjong.GameMIDlet;

public final class SplashScreen {
    public int titleX;
    public int titleY;
    public int titleWidth;
    public int titleHeight;
    /**
     * Movement per update, in fixed point with 10 fractional bits. reset() sets it to one
     * thirty-third of the starting slide offset.
     */
    public long step;
    public long startTime;
    /**
     * Horizontal slide offset of the title box, fixed point with 10 fractional bits. Painting
     * shifts it right by 10 to get pixels.
     */
    public int scrollPos;
    public int scrollWidth;
    /**
     * Fixed-point distance the box's top edge has risen. The box's height grows by twice this
     * value.
     */
    public int scrollSpeedY;
    public int scrollSpeedX;
    /**
     * Set when the horizontal slide reaches 0. After that, update() waits until 2000 ms have
     * passed since reset() before growing the box.
     */
    public boolean finished = false;
    /**
     * Set once the box's top edge reaches the top of the screen. The next update leaves phase 0.
     */
    public boolean fadeDone = false;
    public MahjongCanvas game;
    public int imageX;
    public int imageY;
    /**
     * Phase 0 animates the logos, phase 1 lasts a single update, and phase 2 idles. paint() also
     * fills the screen when the phase is 3.
     */
    public byte phase;

    static {
        String[] prompts = new String[]{"SELECCIONE IDIOMA:", "CHOOSE YOUR LANGUAGE:", "CHOISIR VOTRE LANGUE:", "WÄHLEN SIE IHRE SPRACHE:", "SCEGLIERE LA SUA LINGUA:"};
        String[] languages = new String[]{"ESPAÑOL", "ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO"};
    }

    public SplashScreen(MahjongCanvas parent) {
        this.game = parent;
    }

    public final void reset() {
        this.startTime = System.currentTimeMillis();
        this.titleX = -13;
        this.titleY = 36;
        // Keeps the title box below the Zed logo. A logo taller than 36 pixels pushes the box down
        // to 4 pixels under it.
        if (this.titleY < GameMIDlet.game.logoZedImage.getHeight()) {
            this.titleY = GameMIDlet.game.logoZedImage.getHeight() + 4;
        }

        this.titleWidth = 158;
        this.titleHeight = 99;
        // The box starts a full box width left of its resting place: 158 << 10 = 161792, and step
        // = 161792 / 33 = 4902. So the slide ends on the 34th update, because 33 steps leave 26
        // and the next step goes negative and is clamped to 0.
        this.scrollPos = this.titleWidth << 10;
        this.step = this.scrollPos / 33L;
        // Centers the PW logo horizontally in the box. For example, a 100-pixel-wide logo gives
        // -13 + 29 = 16. A logo wider than 132 pixels would give a negative position, which is
        // pinned to 0.
        this.imageX = this.titleX + (this.titleWidth - GameMIDlet.game.logoPWImage.getWidth()) / 2;
        if (this.imageX < 0) {
            this.imageX = 0;
        }

        this.imageY = this.titleY + (this.titleHeight - GameMIDlet.game.logoPWImage.getHeight()) / 2;
        this.phase = 0;
    }

    public final void paint(Graphics g) {
        int offsetY;
        switch(this.phase) {
            case 0:
                g.setColor(-6697984);
                g.fillRect(0, 0, 128, 160);
                offsetY = 0;
                // Once the box's top edge rises above the Zed logo's height, the logo is shifted
                // up by the same overlap so its bottom stays level with the box's top.
                if (this.titleY + 5 - (this.scrollSpeedY >> 10) < GameMIDlet.game.logoZedImage.getHeight()) {
                    offsetY = this.titleY + 5 - (this.scrollSpeedY >> 10) - GameMIDlet.game.logoZedImage.getHeight();
                }

                // Anchor 20 is TOP | LEFT.
                g.drawImage(GameMIDlet.game.logoZedImage, 12, offsetY, 20);
                g.setColor(-16777216);
                // The box is drawn left of its resting place by the slide offset. Its top is
                // raised by the growth amount and its height increased by twice that, so it grows
                // equally upward and downward.
                g.fillRoundRect(this.titleX - (this.scrollPos >> 10), this.titleY + 5 - (this.scrollSpeedY >> 10), this.titleWidth + (this.scrollWidth >> 10), this.titleHeight + (this.scrollSpeedY >> 10 << 1), 19, 19);

                g.drawImage(GameMIDlet.game.logoPWImage, this.imageX - (this.scrollPos >> 10) + (this.scrollSpeedX >> 10), this.imageY, 0);
                break;
            // Phases 1 and 2 draw nothing.
            case 1:
                break;
            case 2:
                break;
            case 3:
                g.setColor(-16777216);
                g.fillRect(0, 0, 128, 160);
        }

    }

    public final void update() {
        switch(this.phase) {
            case 0:
                if (!this.fadeDone) {
                    if (!this.finished) {
                        // Moves the box right by one step per update until the offset would go
                        // negative.
                        this.scrollPos = (int)(this.scrollPos - this.step);
                        if (this.scrollPos < 0) {
                            this.scrollPos = 0;
                            this.finished = true;
                        }

                    } else if (System.currentTimeMillis() - this.startTime > 2000L) {
                        int visibleStartX = this.titleX + this.titleWidth;

                        if (visibleStartX + (this.scrollWidth >> 10) < 138) {
                            this.scrollWidth = (int)(this.scrollWidth + (this.step >> 1));
                            if (this.scrollPos >> 10 > -10) {
                                this.scrollPos = (int)(this.scrollPos - (this.step >> 1));
                                if (this.scrollPos >> 10 > 10) {
                                    this.scrollPos = 10240;
                                }
                            }

                        } else if (this.titleY + 5 - (this.scrollSpeedY >> 10) > 0) {
                            // Grows the box until its top edge reaches y 0. With titleY 36 the top
                            // starts at 41, and each update adds step >> 1 = 2451. So 41 pixels
                            // (41984) is reached on the 18th update.
                            this.scrollSpeedY = (int)(this.scrollSpeedY + (this.step >> 1));
                        } else {
                            // The hand-off is done by the following update, not this one.
                            this.fadeDone = true;
                        }
                    }
                } else {
                    // The phase moves to 1 first, so the hand-off below runs only once even though
                    // update() keeps being called.
                    this.phase = 1;

                    // Releasing the logos is only valid because paint() uses them in phase 0,
                    // which the phase change above has just left.
                    this.game.releaseLogos();
                    // Resets the game's loading counters before the three load calls below.
                    this.game.maxLoad = 5;
                    this.game.loadCount = 0;
                    this.game.loading = true;
                    this.game.loadMenuLabels();
                    this.game.loadSplash();
                    this.game.loadFontAndImages();
                    // With no saved language record, the game goes to screen 7 with its menu and
                    // sets language 0.
                    if (!MahjongCanvas.hasRecords("languague.dat")) {
                        this.game.screenName = 7;
                        this.game.menuItems = this.game.getMenuItems(7);
                        this.game.setLanguage(0);
                    } else {
                        try {
                            DataInputStream stream = MahjongCanvas.openRecord("languague.dat");

                            // The record's first byte is the language index. If reading fails, the
                            // exception is only printed and the flow still moves on to screen 8.
                            MahjongCanvas.languageIndex = (byte)stream.read();
                            this.game.setLanguage(MahjongCanvas.languageIndex);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        this.game.screenName = 8;
                        this.game.menuItems = this.game.getMenuItems(8);
                        this.game.menuPos = 0;
                    }
                }
                break;
            case 1:
                // Phase 1 lasts exactly one update. Phase 2 then does nothing.
                this.phase = 2;
                break;
            case 2:
                break;
        }
    }
}
