import javax.microedition.lcdui.Graphics;

/**
 * TextScroller - scrolling text display.
 * Supports: single-line text with ellipsis clipping or horizontal auto-scroll,
 * and wrapped multi-line text with key-driven, timed or page scroll modes.
 */
public class TextScroller {

    private GameCanvas canvas;

    private String[] lines;       // wrapped text lines
    private int[] bounds = {0, 0, 0, 0}; // paint box x, y, width, height
    private int[] lineX;          // X position per line (after alignment)
    private int[] lineWidths;     // pixel width per line

    // scroll state
    private int[] offsets = {0, 0, 0, 0, 0}; // [0]=scrollX, [2]=scrollSpeedX, [3]=scrollSpeedY, [4]=vertScrollY
    private int[] params = {0, 0, 0, 0, 0, 0}; // [0]=width of "W", [1]=fontSize, [2]=fontStyle, [3]=alignment, [4]=pauseCounter, [5]=origAlignment

    // mode state
    private int[] frameBounds = {0, 0, 0, 0}; // [0]=line pitch, [1]=visibleLines, [2]=first visible line, [3]=vertStartY
    private int textWidth;         // line height in multi-line mode
    private int gap;               // gap between lines
    private int mode;              // 0=fixed, 1=timed, 2=page
    private int scrollIndex;       // vertical window scroll counter

    private boolean[] flags = {false, false, false, false};
    // [0]=loop horizontal scroll, [1]=multi-line, [2]=scrollDown, [3]=layout in progress

    /**
     * Initialize with canvas reference.
     */
    public TextScroller(GameCanvas canvas) {
        this.canvas = canvas;
        // The scroller starts in single-line mode; only setup switches it to multi-line.
        flags[1] = false;
    }

    /**
     * Setup scrolling text — full setup with mode.
     */
    public void setup(String text, int x, int y, int lineWidth, int lineHeight, int size, int color, int align, int mode) {
        // The gap between lines is 5 pixels, or 10 for sizes below 8. flags[1] is set before
        // layout so that the text gets wrapped.
        this.mode = mode;
        flags[1] = true;
        flags[2] = true;
        scrollIndex = 0;
        gap = 5;
        if (size < 8) {
            gap += 5;
        }
        setupWrapped(text, x, y, lineWidth, lineHeight, size, color, align, false);
    }

    /**
     * Sets the paint box and text style, then lays out the text.
     */
    public void setupWrapped(String text, int x, int y, int lineWidth, int lineHeight, int size, int color, int align, boolean wrap) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = lineWidth;
        bounds[3] = lineHeight;
        params[1] = size;
        params[2] = color;
        // Here the boolean sets looping of the single-line scroll, not line wrapping.
        flags[0] = wrap;
        params[3] = align;
        // The requested alignment is kept in params[5] because layoutText may rewrite params[3].
        params[5] = align;
        layoutText(text);
    }

    /**
     * Layout text — wrap lines, compute alignment, set up scroll mode.
     */
    public void layoutText(String text) {
        // While this is set, update and paint return at once, so they never see half-built arrays.
        flags[3] = true;

        // Clear old layout
        lines = null;
        lineX = null;
        lineWidths = null;

        if (!flags[1]) {
            // Single-line scroll mode
            lines = new String[1];
            lines[0] = text;
            // The width of "W" is the extra margin the bouncing scroll leaves at the right end.
            params[0] = canvas.measureText("W", params[2], params[1] <= 4);
            offsets[2] = 2;  // scroll speed X
            offsets[0] = 0;  // scroll X position
            params[4] = 0;   // pause counter
        } else {
            // Multi-line scroll mode
            flags[2] = true;
            scrollIndex = 0;
            offsets[4] = 0;
            lines = canvas.wrapText(text, bounds[2], params[1], params[2]);
        }

        // Allocate alignment + width arrays
        lineX = new int[lines.length];
        lineWidths = new int[lines.length];

        // Alignment values above 2 keep the text at the top of the box
        boolean isDefault = false;
        // Values above 2 place the text at the top and use the value minus 3 as the alignment; for
        // example, 5 becomes right.
        if (params[5] > 2) {
            isDefault = true;
            params[3] = params[5] - 3;
        }

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int ellipsis = canvas.measureText("...", params[2], params[1] <= 4);
            lineWidths[i] = canvas.measureText(line, params[2], params[1] < 8);

            // Clip text if it overflows (only in single-line mode)
            if (!flags[1] && lineWidths[i] > bounds[2]) {
                // Single-line text wider than the box is cut to leave room for "...".
                int clipWidth = bounds[2] - ellipsis;
                line = canvas.clipText(line, 0, params[2], params[1], clipWidth) + "...";
            }

            // Compute X position based on alignment
            if ((params[3] & 1) == 1) {
                // Center
                lineX[i] = bounds[0] + (bounds[2] - canvas.measureText(line, params[2], params[1] < 8) >> 1);
            } else if (params[3] == 2) {
                // Right
                lineX[i] = bounds[0] + bounds[2] - canvas.measureText(line, params[2], params[1] < 8);
            } else {
                // Left
                lineX[i] = bounds[0];
            }
        }

        // Multi-line window setup
        if (flags[1]) {
            // This is the line height; the big font height is used for sizes below 8.
            textWidth = params[1] < 8 ? canvas.bigCharHeight : canvas.smallCharHeight;

            frameBounds[0] = textWidth + gap;
            frameBounds[2] = 0;
            // Visible lines = (box height - 2 line heights) / pitch, capped at the line count.
            // With height 120, line height 10 and gap 5, the pitch is 15 and (120 - 20) / 15 = 6.
            frameBounds[1] = bounds[3] - (textWidth << 1);
            frameBounds[1] /= frameBounds[0];
            frameBounds[1] = frameBounds[1] >= lines.length ? lines.length : frameBounds[1];
            offsets[3] = 2; // vertical scroll speed

            // If only one line would stay hidden, all lines are shown rather than scrolling for a
            // single line.
            if (frameBounds[1] + 1 == lines.length) {
                frameBounds[1] = lines.length;
            }

            frameBounds[3] = bounds[1] + (gap >> 1);
            if (!isDefault) {
                // The block is centered vertically: 120 - 6 * 15 + 5 = 35, halved to 17 below the
                // box top.
                frameBounds[3] = bounds[1] + (bounds[3] - frameBounds[1] * frameBounds[0] + gap >> 1);
            }
        }

        flags[3] = false;
    }

    /**
     * Update scroll state per frame.
     */
    public void update() {
        if (flags[3]) {
            return;
        }

        if (!flags[1]) {
            // === Single-line horizontal scroll ===
            if (lineWidths[0] > bounds[2] && params[4]++ > 12) {
                offsets[0] -= offsets[2];

                // Looping text re-enters from the right edge once it has fully left on the left.
                // Otherwise the text bounces: it turns when its end plus one "W" width is in view,
                // and again when its start is back at the left edge.
                if (flags[0]) {
                    // Loop text
                    if (offsets[0] < -lineWidths[0]) {
                        offsets[0] = bounds[2];
                    }
                } else if ((offsets[2] > 0 && offsets[0] < -(lineWidths[0] - bounds[2] - params[0]))
                        || (offsets[2] < 0 && offsets[0] > 0)) {
                    // Reverse at edges
                    offsets[2] = -offsets[2];
                    params[4] = 0;
                }
            }
            return;
        }

        // === Multi-line modes ===
        switch (mode) {
            case 0: // Fixed mode — keys scroll lines manually
                if (canvas.leftPressed || canvas.upPressed) {
                    offsets[4] -= offsets[3];
                    // offsets[4] holds the partial-line pixel offset. A full pitch, or being at
                    // the first line, moves a whole line. The clamps keep the first visible line
                    // at 0 or more.
                    if (offsets[4] < -frameBounds[0] || frameBounds[2] == 0) {
                        offsets[4] = 0;
                        frameBounds[2]--;
                    }
                    if (frameBounds[2] < 0) {
                        frameBounds[2] = 0;
                    }
                } else if (canvas.rightPressed || canvas.downPressed) {
                    offsets[4] += offsets[3];
                    if ((offsets[4] > frameBounds[0]) || ((frameBounds[2] + frameBounds[1]) == lines.length)) {
                        offsets[4] = 0;
                        frameBounds[2]++;
                    }
                    // This clamp keeps the window from running past the last line, since paint
                    // indexes lines by first visible line plus row.
                    if (frameBounds[2] + frameBounds[1] >= lines.length) {
                        frameBounds[2] = lines.length - frameBounds[1];
                    }
                    frameBounds[2] = frameBounds[2] < 0 ? 0 : frameBounds[2];
                }
                break;

            case 1: // Timed mode — auto-scroll line by line
                // A step normally happens every second update; the -12 set at either end delays
                // the next step until the 14th update.
                if (params[4]++ > 0) {
                    params[4] = 0;

                    if (flags[2]) {
                        // Scrolling down
                        offsets[4] += offsets[3];
                        if ((offsets[4] > frameBounds[0]) || ((frameBounds[2] + frameBounds[1]) == lines.length)) {
                            offsets[4] = 0;
                            frameBounds[2]++;
                        }
                        // Reaching the bottom exactly still advances by one line, so this test
                        // catches that case, clamps back and turns upward.
                        if ((frameBounds[2] + frameBounds[1]) > lines.length) {
                            frameBounds[2] = lines.length - frameBounds[1];
                            flags[2] = false;
                            params[4] = -12; // brief pause at bottom
                        }
                        frameBounds[2] = frameBounds[2] < 0 ? 0 : frameBounds[2];
                    } else {
                        // Scrolling up
                        offsets[4] -= offsets[3];
                        if (offsets[4] < -frameBounds[0] || frameBounds[2] == 0) {
                            offsets[4] = 0;
                            frameBounds[2]--;
                        }
                        if (frameBounds[2] < 0) {
                            frameBounds[2] = 0;
                            flags[2] = true;
                            params[4] = -12; // brief pause at top
                        }
                    }
                }
                break;

            case 2: // Page mode — scroll until reaching window bottom, then clear
                if (flags[2]) {
                    // Scrolling down
                    offsets[4] += offsets[3];
                    if (offsets[4] > frameBounds[0]) {
                        offsets[4] = 0;
                        frameBounds[2]++;
                        params[4]++;
                    }
                    if (frameBounds[2] + frameBounds[1] >= lines.length) {
                        frameBounds[2] = lines.length - frameBounds[1];
                        // Once the line steps exceed the hidden lines, each further full step
                        // clears one more line off the top.
                        if (offsets[4] == 0 && params[4] > lines.length - frameBounds[1]) {
                            scrollIndex++;
                        }
                        if (scrollIndex >= frameBounds[1]) {
                            frameBounds[2] = -scrollIndex;
                            flags[2] = false;
                            params[4] = frameBounds[1] + 1;
                        }
                    }
                    // A negative first line is kept only in the second phase, which relies on it.
                    frameBounds[2] = frameBounds[2] < 0 && flags[2] ? 0 : frameBounds[2];
                } else {
                    // Second phase: bring the cleared lines back in
                    offsets[4] += offsets[3];
                    if ((offsets[4] > frameBounds[0])) {
                        offsets[4] = 0;
                        // scrollIndex and the first line move in opposite directions, so their sum
                        // stays 0 while the cleared lines return.
                        scrollIndex--;
                        frameBounds[2]++;
                    }
                    if (scrollIndex <= 0) {
                        scrollIndex = 0;
                        flags[2] = true;
                    }
                }
                break;
        }
    }

    /**
     * Returns the top y of the text window, or its height when top is false.
     */
    public int getTextTop(boolean top) {
        if (top) {
            // When lines scroll, the top is raised by half a line height.
            if (frameBounds[1] < lines.length) {
                return frameBounds[3] - (textWidth >> 1);
            }
            return frameBounds[3];
        } else {
            if (frameBounds[1] < lines.length) {
                return frameBounds[1] * (frameBounds[0] + 2);
            }
            // With all lines fitting, 6 lines at pitch 15 and gap 5 give a height of 85.
            return frameBounds[1] * frameBounds[0] - gap;
        }
    }

    /**
     * Paint scrolling text.
     */
    public void paint(Graphics g) {
        if (flags[3]) {
            return; // layout in progress
        }

        String text = "";
        int scrollX = 0;

        if (!flags[1]) {
            // === Single-line scroll ===
            text = lines[0];
            if (lineWidths[0] > bounds[2]) {
                int clipX;
                if (offsets[0] > 0) {
                    // While the text enters from the right, the drawable width shrinks by that
                    // offset; one "W" width is always held back.
                    clipX = bounds[2] - offsets[0] - params[0];
                } else {
                    clipX = bounds[2] - params[0];
                }
                scrollX = canvas.offsetAt(lines[0], offsets[0], params[2], params[1], clipX);
                text = canvas.clipText(lines[0], offsets[0], params[2], params[1], clipX);
            }
            canvas.drawText(g, text, lineX[0] + scrollX, bounds[1], params[2], params[1], 0, 0);
            return;
        }

        // === Multi-line render ===
        switch (mode) {
            case 0: // Fixed mode — draw scroll arrows, then the visible lines
                // The arrows blink, shown on 4 of every 8 frames, and appear only when lines exist
                // above or below the window.
                if (frameBounds[2] > 0 && (canvas.frameCounter & 7) > 3) {
                    canvas.drawText(g, "{", bounds[0] + (bounds[2] - canvas.measureText("{", params[2], params[1] <= 4) >> 1),
                            frameBounds[3] - textWidth, 0, params[1], 0, 0);
                }
                if ((frameBounds[2] + frameBounds[1] < lines.length) && (canvas.frameCounter & 7) > 3) {
                    canvas.drawText(g, "}", bounds[0] + (bounds[2] - canvas.measureText("{", params[2], params[1] <= 4) >> 1),
                            frameBounds[3] + frameBounds[1] * frameBounds[0] - gap, 0, params[1], 0, 0);
                }
                // fall through

            case 1: // Timed mode — draw visible lines with vertical offset
                {
                    // Fixed mode falls through to here to draw its lines. A positive offset skips
                    // the top row and a negative offset skips the bottom row, since those rows are
                    // partly outside the window.
                    int first = offsets[4] > 0 ? 1 : 0;
                    int last = offsets[4] < 0 ? frameBounds[1] - 1 : frameBounds[1];
                    for (int i = first; i < last; i++) {
                        int index = frameBounds[2] + i;
                        canvas.drawText(g, lines[index], lineX[index],
                                frameBounds[3] + i * frameBounds[0] - offsets[4],
                                params[2], params[1], 0, 0);
                    }
                    break;
                }

            case 2: // Page mode — draw visible window portion
                // Only the lines not yet cleared are drawn. In the second phase, rows shift down
                // by scrollIndex pitches, so returning lines enter from the bottom of the window.
                for (int i = 0; i < frameBounds[1] - scrollIndex; i++) {
                    int index = frameBounds[2] + scrollIndex + i;
                    canvas.drawText(g, lines[index], lineX[index],
                            frameBounds[3] + i * frameBounds[0] - offsets[4] + (!flags[2] ? scrollIndex * frameBounds[0] : 0) + textWidth,
                            params[2], params[1], 0, 0);
                }
                break;
        }
    }
}
