/*
 * Keeps a calendar, a wrap-around scroll buffer with a dirty-rectangle list, the tile grid,
 * resource loading and a set of threshold checks, all by reading and writing the fields of one
 * shared GameScreen (mostly its vars and flags arrays), so every method's effect shows up in that
 * object rather than here. updateClock sets the calendar from a tick count and tick advances it
 * week by week; each new week re-evaluates the stage, which can rewrite a 2x2 block on the map.
 * The view buffer sprites[27] must exist before scrolling, so setViewport (which calls
 * setViewSize) comes first. scrollBy redraws only the strips it exposes, addDirtyRect queues
 * screen areas, and flushDirtyRects copies the buffer onto them. loadTiles sizes its tables from
 * vars[203] and passes attributes, both of which loadTileAttributes fills at the end of loadMap,
 * so loadMap is needed before loadLevel.
 */
import javax.microedition.lcdui.Graphics;

public class MapController {

    /**
     * Built by the first getInstance call; every later call returns this same object.
     */
    private static MapController instance;
    private GameScreen state;

    private MapController(GameScreen state) {
        this.state = state;
    }

    /**
     * The argument only matters on the first call; later calls ignore it and keep the GameScreen
     * bound the first time.
     */
    public static MapController getInstance(GameScreen state) {
        if (instance == null) {
            instance = new MapController(state);
        }
        return instance;
    }

    /**
     * Moves the running total in vars[127] by column 5 of unitDefs row index, so an add and a
     * remove with the same index cancel out; a negative index changes nothing.
     */
    public void adjustUpkeep(byte index, boolean add) {
        if (index >= 0) {
            if (add) {
                state.vars[127] += state.unitDefs[index][5];
            } else {
                state.vars[127] -= state.unitDefs[index][5];
            }
        }
    }

    /**
     * Derives the whole calendar from an elapsed tick count at 3000 ticks per step of vars[178],
     * 36000 per step of vars[149] and 144000 per step of vars[177], then folds in the start date.
     * With elapsed 0, as loadState passes, startYear 2000, startMonth 12 and startWeek 5 give
     * weekOfMonth 1, month carry 1, month (0+12+1-1)%12+1 = 1, year carry 1 and year 2001.
     */
    public void updateClock(int startYear, int startMonth, int startWeek, int elapsed) {
        state.vars[177] = elapsed / 144000;
        state.vars[149] = elapsed / 36000;
        state.vars[178] = elapsed / 3000;
        state.tickCount = elapsed;
        // The remainders seed the two timers that tick counts up against its 5000 and 1800 limits,
        // so a restored clock keeps its phase within the current period.
        state.weekTimer = elapsed % 5000;
        state.tileTimer = elapsed % 1800;
        // Wraps the week into 1..4; the quotient on the next line carries overflow into the month.
        state.weekOfMonth = (state.vars[178] + startWeek - 1) % 4 + 1;
        int monthCarry = (state.vars[178] + startWeek - 1) / 4;
        // Same wrap for the month into 1..12, with its quotient added to the year below.
        state.vars[237] = (state.vars[149] + startMonth + monthCarry - 1) % 12 + 1;
        int yearCarry = (state.vars[149] + startMonth + monthCarry - 1) / 12;
        state.vars[245] = startYear + state.vars[177] + yearCarry;
    }

    /**
     * Puts the per-session counters back to their start values before reading record index through
     * loadState, whose first byte is returned. The -1 written to vars[45], vars[64] and vars[28]
     * is the "no start recorded" mark that isBankrupt, fireLastsLong and unrestLastsLong test, and
     * clearing flags[19] lets isNearFull fire again.
     */
    public int resetAndLoad(int index) {
        state.vars[45] = -1;
        state.vars[62] = state.vars[207] = 0;
        state.flags[19] = false;
        state.vars[224] = 0;
        state.vars[176] = state.vars[222] = state.vars[185] = 0;
        state.vars[128] = state.vars[115] = state.vars[104] = state.vars[103] = state.vars[242] = 0;
        state.vars[106] = state.vars[252] = 0;
        state.vars[133] = 4;
        state.vars[102] = 0;
        state.vars[107] = 0;
        state.vars[64] = -1;
        state.vars[28] = -1;
        state.vars[208] = 0;
        return this.loadState(index);
    }

    /**
     * Replaces the scroll buffer sprites[27] with a new image of the given size built from
     * ringCursor, and keeps the size in viewWidth and viewHeight, which scrollBy and
     * flushDirtyRects use as the wrap period; the size is cut to short.
     */
    public void setViewSize(int width, int height) {
        state.sprites[27] = null;
        while (state.sprites[27] == null) {
            state.sprites[27] = new SpriteImage(state.canvas, state);
            state.sprites[27].createImage(state.ringCursor, width, height);
        }
        state.viewWidth = (short) width;
        state.viewHeight = (short) height;
    }

    /**
     * Paints every queued rect from the wrap-around buffer: the painter is clipped to the rect
     * shifted by the viewport origin (vars[5], vars[4]), and the buffer is drawn at left/top,
     * which already subtract the scroll origin. With a 176-wide view, scrollX 40 and a rect at x
     * 150 of width 20, mapRight is 210 > 176, so a second copy drawn at right supplies buffer
     * columns 14..34 for screen columns 150..170.
     */
    public void flushDirtyRects() {
        for (int i = 0; i < state.rectCount; i++) {
            short[] rect = state.rects[i];
            // Rect coordinates are relative to the view; adding the scroll origin gives the
            // matching position inside the buffer before wrapping.
            int mapX = rect[0] + state.scrollX;
            int mapY = rect[1] + state.scrollY;
            short width = rect[2];
            short height = rect[3];
            state.painter.setClipRect(state.vars[5] + rect[0], state.vars[4] + rect[1], width, height);
            int mapRight = mapX + width;
            state.painter.drawFrame(state.sprites[27], state.left, state.top, Graphics.TOP | Graphics.LEFT);
            // the scrolled buffer wraps around, so the other quadrants may need drawing too
            if (state.scrollX != 0 || state.scrollY != 0) {
                if (mapRight > state.viewWidth) {
                    state.painter.drawFrame(state.sprites[27], state.right, state.top, Graphics.TOP | Graphics.LEFT);
                }
                if (mapY + height > state.viewHeight) {
                    state.painter.drawFrame(state.sprites[27], state.left, state.bottom, Graphics.TOP | Graphics.LEFT);
                    if (mapRight > state.viewWidth) {
                        state.painter.drawFrame(state.sprites[27], state.right, state.bottom, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        // Emptying the queue and clearing flags[1] lets addDirtyRect accept rects again, including
        // after a full-view rect had blocked it.
        state.rectCount = 0;
        state.flags[1] = false;
    }

    /**
     * Moves the buffer's scroll origin by dx, dy and redraws only the newly exposed strips through
     * drawTiles, horizontal first so the vertical strip uses the updated scrollX. Each axis
     * expects |d| below the view size, as updateScroll checks: one recursive call handles only a
     * single crossing of the buffer edge.
     */
    public void scrollBy(int dx, int dy) {
        state.vars[13] = 0;
        if (dx != 0) {
            // Crossing the right edge: scroll up to the edge first, restart at 0 and carry on with
            // the rest. With viewWidth 176, scrollX 170 and dx 10, the inner call moves 6 (170 to
            // 176), scrollX becomes 0, and the remaining 4 are drawn from column 0.
            if (state.scrollX + dx > state.viewWidth) {
                dx = state.scrollX + dx - state.viewWidth;
                this.scrollBy(state.viewWidth - state.scrollX, 0);
                state.scrollX = 0;
            } else if (state.scrollX + dx < 0) {
                dx += state.scrollX;
                this.scrollBy(-state.scrollX, 0);
                state.scrollX = state.viewWidth;
            }
            short oldScrollX = state.scrollX;
            state.scrollX += dx;
            short srcX;
            int width;
            int destX;
            if (dx < 0) {
                srcX = state.scrollX;
                width = -dx;
                destX = state.scrollX;
            } else {
                srcX = oldScrollX;
                width = dx;
                destX = -((state.viewWidth - state.scrollX) % state.viewWidth);
            }
            // The inner call subtracts its own part, so vars[139] always changes by the full
            // original dx, for example 6 + 4 for the move of 10 above.
            state.vars[139] -= dx;
            state.drawTiles(state.sprites[27], srcX, state.scrollY, width, state.viewHeight - state.scrollY, destX, state.scrollY);
            // When scrollY is not 0 the rows of the column strip are split across the vertical
            // wrap, so the part stored in buffer rows 0..scrollY needs a second draw.
            if (state.scrollY != 0) {
                state.drawTiles(state.sprites[27], srcX, 0, width, state.scrollY, destX, state.scrollY - state.viewHeight);
            }
        }
        if (dy != 0) {
            if (state.scrollY + dy > state.viewHeight) {
                dy = state.scrollY + dy - state.viewHeight;
                this.scrollBy(0, state.viewHeight - state.scrollY);
                state.scrollY = 0;
            } else if (state.scrollY + dy < 0) {
                dy += state.scrollY;
                this.scrollBy(0, -state.scrollY);
                state.scrollY = state.viewHeight;
            }
            short oldScrollY = state.scrollY;
            state.scrollY += dy;
            short srcY;
            int height;
            int destY;
            if (dy < 0) {
                srcY = state.scrollY;
                height = -dy;
                destY = state.scrollY;
            } else {
                srcY = oldScrollY;
                height = dy;
                destY = -((state.viewHeight - state.scrollY) % state.viewHeight);
            }
            // Same bookkeeping as vars[139], for the vertical offset.
            state.vars[138] -= dy;
            state.drawTiles(state.sprites[27], state.scrollX, srcY, state.viewWidth - state.scrollX, height, state.scrollX, destY);
            // Mirror of the horizontal case: the row strip is split at scrollX, so the columns
            // left of it need their own draw.
            if (state.scrollX != 0) {
                state.drawTiles(state.sprites[27], 0, srcY, state.scrollX, height, state.scrollX - state.viewWidth, destY);
            }
        }
    }

    /**
     * Applies the pending offset in vars[38] and vars[39] that shiftOffset accumulates, then
     * clears it. Moves smaller than the view in both axes scroll the buffer incrementally; larger
     * moves only update the offsets in vars[139] and vars[138] and request a full rebuild. While a
     * rebuild is already pending (flags[8]), no strips are drawn since resetView redraws
     * everything at the end of this same call.
     */
    public void updateScroll() {
        if (state.vars[38] != 0 || state.vars[39] != 0) {
            if (!state.flags[8]) {
                if (Math.abs(state.vars[38]) < state.viewWidth && Math.abs(state.vars[39]) < state.viewHeight) {
                    this.scrollBy(state.vars[38], state.vars[39]);
                } else {
                    state.vars[139] -= state.vars[38];
                    state.vars[138] -= state.vars[39];
                    this.markDirty();
                }
                // Left/top is where the buffer's origin lands on screen; right/bottom add the
                // viewport size and give the positions of the wrapped copies that flushDirtyRects
                // draws.
                state.left = state.vars[5] - state.scrollX;
                state.top = state.vars[4] - state.scrollY;
                state.right = state.left + state.vars[3];
                state.bottom = state.top + state.vars[2];
            } else {
                state.vars[139] -= state.vars[38];
                state.vars[138] -= state.vars[39];
            }
            state.vars[38] = 0;
            state.vars[39] = 0;
        }
        // This also catches a flag set just above by markDirty in the large-move branch, so the
        // rebuild happens in the same update.
        if (state.flags[8]) {
            state.flags[8] = false;
            this.resetView();
        }
    }

    /**
     * Rebuilds the buffer at scroll origin 0 and queues the whole view for the next
     * flushDirtyRects.
     */
    void resetView() {
        this.resetScroll();
        this.addFullRect();
    }

    /**
     * Only accumulates; the buffer moves at the next updateScroll, while the full-view rect is
     * queued right away.
     */
    void shiftOffset(int dx, int dy) {
        state.vars[38] += dx;
        state.vars[39] += dy;
        this.addFullRect();
    }

    /**
     * Requests a full rebuild, done at the next updateScroll.
     */
    void markDirty() {
        state.flags[8] = true;
    }

    /**
     * Sets the scroll origin to 0 so the screen rectangle and the buffer line up again, then
     * redraws the whole buffer from the tiles.
     */
    void resetScroll() {
        state.scrollX = 0;
        state.scrollY = 0;
        state.left = state.vars[5];
        state.top = state.vars[4];
        state.right = state.left + state.vars[3];
        state.bottom = state.top + state.vars[2];
        state.drawTiles(state.sprites[27], 0, 0, state.viewWidth, state.viewHeight, 0, 0);
    }

    /**
     * Writes the single tile for a type code into cell (row, col) of the row-major grid at row *
     * mapWidth + col, with no bounds check. Types 201 to 215 all give tile 53; 140 to 143 keep
     * their own number. Codes not listed here go to setTile, which also handles blocks wider than
     * one cell.
     */
    void setTileDirect(int type, int row, int col) {
        // 166666 marks "no single-tile mapping"
        int tile = 166666;
        switch (type) {
            case 2:
                tile = 38;
                break;
            case 5:
                tile = 35;
                break;
            case 6:
                tile = 40;
                break;
            case 7:
                tile = 33;
                break;
            case 8:
                tile = 41;
                break;
            case 9:
                tile = 32;
                break;
            case 10:
                tile = 24;
                break;
            case 11:
                tile = 17;
                break;
            case 12:
                tile = 34;
                break;
            case 100:
                tile = 164;
                break;
            case 101:
                tile = 165;
                break;
            case 102:
                tile = 166;
                break;
            case 103:
                tile = 167;
                break;
            case 104:
                tile = 172;
                break;
            case 105:
                tile = 173;
                break;
            case 106:
                tile = 174;
                break;
            case 107:
                tile = 175;
                break;
            case 108:
                tile = 168;
                break;
            case 109:
                tile = 169;
                break;
            case 110:
                tile = 170;
                break;
            case 111:
                tile = 171;
                break;
            case 112:
                tile = 144;
                break;
            case 113:
                tile = 145;
                break;
            case 114:
                tile = 146;
                break;
            case 115:
                tile = 147;
                break;
            case 116:
                tile = 148;
                break;
            case 117:
                tile = 149;
                break;
            case 118:
                tile = 150;
                break;
            case 119:
                tile = 151;
                break;
            case 120:
                tile = 152;
                break;
            case 121:
                tile = 153;
                break;
            case 122:
                tile = 154;
                break;
            case 123:
                tile = 155;
                break;
            case 124:
                tile = 156;
                break;
            case 125:
                tile = 157;
                break;
            case 126:
                tile = 158;
                break;
            case 127:
                tile = 159;
                break;
            case 128:
                tile = 160;
                break;
            case 129:
                tile = 161;
                break;
            case 130:
                tile = 162;
                break;
            case 131:
                tile = 163;
                break;
            case 132:
                tile = 176;
                break;
            case 133:
                tile = 177;
                break;
            case 134:
                tile = 178;
                break;
            case 135:
                tile = 179;
                break;
            case 136:
                tile = 132;
                break;
            case 137:
                tile = 133;
                break;
            case 138:
                tile = 134;
                break;
            case 139:
                tile = 135;
                break;
            case 140:
                tile = 140;
                break;
            case 141:
                tile = 141;
                break;
            case 142:
                tile = 142;
                break;
            case 143:
                tile = 143;
                break;
            case 144:
                tile = 136;
                break;
            case 145:
                tile = 137;
                break;
            case 146:
                tile = 138;
                break;
            case 147:
                tile = 139;
                break;
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 207:
            case 208:
            case 209:
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
                tile = 53;
                break;
            default:
                // tile stays at the sentinel on this path, so the write below is skipped and
                // setTile's own writes stand.
                this.setTile(type, row, col);
                break;
        }
        if (tile != 166666) {
            state.tiles[row * state.mapWidth + col] = (short) tile;
        }
    }

    /**
     * Handles the second group of type codes, several of which place a 2x1 or 2x2 block anchored
     * at (row, col): the cell to the right gets the anchor id plus 8 and the cell below the anchor
     * id plus 1, so type 69 writes 1, 9 to the right, 2 below and 10 diagonally. Such an anchor
     * must leave a column to its right and a row below, as neither index is checked. Codes not
     * listed leave every cell untouched.
     */
    void setTile(int type, int row, int col) {
        int tile = 166666;
        switch (type) {
            case 60:
                tile = 102;
                state.tiles[row * state.mapWidth + col + 1] = 110;
                break;
            case 61:
                tile = 87;
                state.tiles[row * state.mapWidth + col + 1] = 95;
                break;
            case 62:
                tile = 86;
                state.tiles[row * state.mapWidth + col + 1] = 94;
                break;
            case 64:
                tile = 88;
                state.tiles[(row + 1) * state.mapWidth + col] = 89;
                state.tiles[row * state.mapWidth + col + 1] = 96;
                state.tiles[(row + 1) * state.mapWidth + col + 1] = 97;
                break;
            case 66:
                tile = 119;
                break;
            case 67:
                tile = 118;
                break;
            case 68:
                tile = 120;
                state.tiles[(row + 1) * state.mapWidth + col] = 121;
                state.tiles[row * state.mapWidth + col + 1] = 128;
                state.tiles[(row + 1) * state.mapWidth + col + 1] = 129;
                break;
            case 69:
                tile = 1;
                state.tiles[(row + 1) * state.mapWidth + col] = 2;
                state.tiles[row * state.mapWidth + col + 1] = 9;
                state.tiles[(row + 1) * state.mapWidth + col + 1] = 10;
                break;
            case 70:
                tile = 90;
                state.tiles[(row + 1) * state.mapWidth + col] = 91;
                state.tiles[row * state.mapWidth + col + 1] = 98;
                state.tiles[(row + 1) * state.mapWidth + col + 1] = 99;
                break;
            case 72:
                tile = 104;
                state.tiles[(row + 1) * state.mapWidth + col] = 105;
                state.tiles[row * state.mapWidth + col + 1] = 112;
                state.tiles[(row + 1) * state.mapWidth + col + 1] = 113;
                break;
            case 73:
                tile = 106;
                state.tiles[(row + 1) * state.mapWidth + col] = 107;
                state.tiles[row * state.mapWidth + col + 1] = 114;
                state.tiles[(row + 1) * state.mapWidth + col + 1] = 115;
                break;
            case 74:
                tile = 108;
                state.tiles[(row + 1) * state.mapWidth + col] = 109;
                state.tiles[row * state.mapWidth + col + 1] = 116;
                state.tiles[(row + 1) * state.mapWidth + col + 1] = 117;
                break;
            case 80:
                tile = 103;
                state.tiles[row * state.mapWidth + col + 1] = 111;
                break;
            case 81:
                tile = 0;
                break;
            case 82: {
                // the 2x2 block depends on the current stage
                if (state.vars[207] >= 0 && state.vars[207] <= 1) {
                    tile = 72;
                    state.tiles[(row + 1) * state.mapWidth + col] = 73;
                    state.tiles[row * state.mapWidth + col + 1] = 80;
                    state.tiles[(row + 1) * state.mapWidth + col + 1] = 81;
                    break;
                }
                if (state.vars[207] >= 2 && state.vars[207] <= 3) {
                    tile = 74;
                    state.tiles[(row + 1) * state.mapWidth + col] = 75;
                    state.tiles[row * state.mapWidth + col + 1] = 82;
                    state.tiles[(row + 1) * state.mapWidth + col + 1] = 83;
                    break;
                }
                if (state.vars[207] >= 4) {
                    tile = 76;
                    state.tiles[(row + 1) * state.mapWidth + col] = 77;
                    state.tiles[row * state.mapWidth + col + 1] = 84;
                    state.tiles[(row + 1) * state.mapWidth + col + 1] = 85;
                }
                break;
            }
            case 88:
                tile = 122;
                state.tiles[(row + 1) * state.mapWidth + col] = 123;
                state.tiles[row * state.mapWidth + col + 1] = 130;
                state.tiles[(row + 1) * state.mapWidth + col + 1] = 131;
                break;
            case 89:
                tile = 92;
                state.tiles[(row + 1) * state.mapWidth + col] = 93;
                state.tiles[row * state.mapWidth + col + 1] = 100;
                state.tiles[(row + 1) * state.mapWidth + col + 1] = 101;
                break;
            case 91:
                tile = 127;
                break;
            case 93:
                tile = 78;
                break;
            case 148:
                tile = 212;
                break;
            case 149:
                tile = 213;
                break;
            case 150:
                tile = 214;
                break;
            case 151:
                tile = 215;
                break;
            case 152:
                tile = 220;
                break;
            case 153:
                tile = 221;
                break;
            case 154:
                tile = 222;
                break;
            case 155:
                tile = 223;
                break;
            case 156:
                tile = 216;
                break;
            case 157:
                tile = 217;
                break;
            case 158:
                tile = 218;
                break;
            case 159:
                tile = 219;
                break;
            case 160:
                tile = 192;
                break;
            case 161:
                tile = 193;
                break;
            case 162:
                tile = 194;
                break;
            case 163:
                tile = 195;
                break;
            case 164:
                tile = 196;
                break;
            case 165:
                tile = 197;
                break;
            case 166:
                tile = 198;
                break;
            case 167:
                tile = 199;
                break;
            case 168:
                tile = 200;
                break;
            case 169:
                tile = 201;
                break;
            case 170:
                tile = 202;
                break;
            case 171:
                tile = 203;
                break;
            case 172:
                tile = 204;
                break;
            case 173:
                tile = 205;
                break;
            case 174:
                tile = 206;
                break;
            case 175:
                tile = 207;
                break;
            case 176:
                tile = 208;
                break;
            case 177:
                tile = 209;
                break;
            case 178:
                tile = 210;
                break;
            case 179:
                tile = 211;
                state.tiles[row * state.mapWidth + col] = 211;
                break;
            case 180:
                tile = 224;
                break;
            case 181:
                tile = 225;
                break;
            case 182:
                tile = 226;
                break;
            case 183:
                tile = 227;
                break;
            case 184:
                tile = 180;
                break;
            case 185:
                tile = 181;
                break;
            case 186:
                tile = 182;
                break;
            case 187:
                tile = 183;
                break;
            case 188:
                tile = 188;
                break;
            case 189:
                tile = 189;
                break;
            case 190:
                tile = 190;
                break;
            case 191:
                tile = 191;
                break;
            case 192:
                tile = 184;
                break;
            case 193:
                tile = 185;
                break;
            case 194:
                tile = 186;
                break;
            case 195:
                tile = 187;
                break;
            default:
                break;
        }
        if (tile != 166666) {
            state.tiles[row * state.mapWidth + col] = (short) tile;
        }
    }

    /**
     * Clips a rect to the view (0..vars[3] by 0..vars[2]), drops it if it lies wholly outside, and
     * queues it in state.rects. A rect at x 170 of width 20 in a 176-wide view keeps width 6,
     * while one at x 180 is dropped. For negative x or y the origin moves to 0 while the size is
     * kept. Once a full-view rect is queued, flags[1] turns further calls into no-ops until
     * flushDirtyRects.
     */
    public void addDirtyRect(int x, int y, int width, int height) {
        if (!state.flags[1]) {
            boolean visible = true;
            if (x < 0) {
                if (-x >= width) {
                    visible = false;
                }
                x = 0;
            }
            if (y < 0) {
                if (-y >= height) {
                    visible = false;
                }
                y = 0;
            }
            if (x + width > state.vars[3]) {
                if (x >= state.vars[3]) {
                    visible = false;
                }
                width = state.vars[3] - x;
            }
            if (y + height > state.vars[2]) {
                if (y >= state.vars[2]) {
                    visible = false;
                }
                height = state.vars[2] - y;
            }
            if (visible) {
                state.rectCount++;
                // too many rects: fall back to redrawing the whole view
                if (state.rectCount > 30) {
                    width = state.vars[3];
                    height = state.vars[2];
                    x = 0;
                    y = 0;
                }
                // A rect that covers the whole view, by clipping or by overflow, replaces all
                // queued ones, since each of them is inside it.
                if (x == 0 && y == 0 && width == state.vars[3] && height == state.vars[2]) {
                    state.rectCount = 1;
                    state.flags[1] = true;
                }
                state.rects[state.rectCount - 1][0] = (short) x;
                state.rects[state.rectCount - 1][1] = (short) y;
                state.rects[state.rectCount - 1][2] = (short) width;
                state.rects[state.rectCount - 1][3] = (short) height;
            }
        }
    }

    /**
     * Queues the whole view unless a full-view rect is already waiting.
     */
    public void addFullRect() {
        if (!state.flags[1]) {
            this.addDirtyRect(0, 0, state.vars[3], state.vars[2]);
        }
    }

    /**
     * Reads the tile entry tables from two streams, each starting with a count byte, into one
     * entries array: the first stream's records take indices 0..firstCount-1 and the second's
     * follow. Every tile kind a record names is marked; sprites of unmarked kinds are released,
     * and the marked ids, in ascending order, go to buildSpriteSet to load the set. vars[203] must
     * already hold the kind count from loadTileAttributes, and every kind byte other than 255 must
     * be below it.
     */
    public void loadTiles(ByteReader first, ByteReader second) {
        short firstCount = first.readByteAsShort();
        state.firstCount = firstCount;
        int total = firstCount + second.readByteAsShort();
        state.entries = new short[total][];
        boolean[] registered = new boolean[state.vars[203]];
        this.readTileEntries(first, 0, state.firstCount, registered);
        this.readTileEntries(second, state.firstCount, total - state.firstCount, registered);
        // Allocated with 440 slots only when none exist, so an existing array is reused across
        // loads.
        if (state.tileSprites == null) {
            state.tileSprites = new SpriteImage[110 * 4];
        }
        int usedCount = 0;
        // Counts first to size usedIds exactly; the second loop then fills it in ascending id
        // order.
        for (short id = 0; id < state.vars[203]; id++) {
            if (registered[id]) {
                usedCount++;
            } else {
                state.releaseSprite(state.tileSprites, id);
            }
        }
        short[] usedIds = new short[usedCount];
        short next = 0;
        for (short id = 0; id < state.vars[203]; id++) {
            if (registered[id]) {
                usedIds[next] = id;
                next++;
            }
        }
        state.tileSprites = state.buildSpriteSet((byte) 0, state.tileSprites, usedIds, state.attributes, state.fillValue, state.scrollBuffer);
        System.gc();
    }

    /**
     * Each record takes four bytes: kind, levels, frames and one byte read and dropped. A kind of
     * 255 stands for no tile kind and is not marked. The row is sized 3 + levels + frames, but
     * only its three header slots are filled here.
     */
    public void readTileEntries(ByteReader reader, int start, int count, boolean[] registered) {
        state.vars[230] = 0;
        for (int i = 0; i < count; ++i) {
            short kind = reader.readByteAsShort();
            if (kind != 255) {
                registered[kind] = true;
            }
            short levels = reader.readByteAsShort();
            short frames = reader.readByteAsShort();
            state.entries[start + i] = new short[3 + levels + frames];
            state.entries[start + i][0] = kind;
            state.entries[start + i][1] = levels;
            state.entries[start + i][2] = frames;
            reader.readByte();
        }
    }

    /**
     * Reads map resource 5220 + slot: after one leading byte come the header and grid (readHeader
     * with slot - 3, so the grid comes from resource 5000 + slot), a block of 4-byte records
     * skipped by skipEntries, and a count byte followed by that many shorts read into values. It
     * ends with loadTileAttributes; a missing resource returns before any state changes.
     */
    public void loadMap(int slot, int variant) {
        byte[] data = state.loadBinary(state.archiveId, "FILE", 5220 + slot, 0);
        if (data == null) {
            return;
        }
        ByteReader reader = new ByteReader();
        reader.setData(data, data.length);
        reader.readByte();
        this.readHeader(reader, slot - 3);
        this.skipEntries(reader, variant, true);
        short[] values = new short[reader.readByteAsShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = reader.readShort();
        }
        reader.reset();
        this.loadTileAttributes();
    }

    /**
     * Builds the tile tables from level resource 5240 + level and common resource 5201, each after
     * one leading byte, and passes the level data first so its entries come before the common
     * ones. If either resource is missing it returns without touching the tiles; otherwise
     * markDirty makes the next updateScroll redraw with the new sprites.
     */
    public void loadLevel(int level, int variant) {
        byte[] data = state.loadBinary(state.archiveId, "FILE", 5240 + level, 0);
        if (data == null) {
            return;
        }
        ByteReader reader = new ByteReader();
        int length = data.length;
        reader.setData(data, length);
        reader.readByte();
        byte[] commonData = state.loadBinary(state.archiveId, "FILE", 5201, length);
        if (commonData == null) {
            return;
        }
        ByteReader commonReader = new ByteReader();
        commonReader.setData(commonData, commonData.length);
        commonReader.readByte();
        this.loadTiles(reader, commonReader);
        commonReader.reset();
        reader.reset();
        this.markDirty();
    }

    /**
     * Passes a null id list to buildSpriteSet in place of the used-id list that loadTiles passes.
     */
    public void releaseTiles(int level, int variant) {
        state.tileSprites = state.buildSpriteSet((byte) 0, state.tileSprites, null, state.attributes, state.fillValue, state.scrollBuffer);
    }

    /**
     * Zeroes the map size and vars[158], releases all tile sprites and drops the grid.
     */
    public void unload() {
        state.mapWidth = 0;
        state.mapHeight = 0;
        state.vars[158] = 0;
        this.freeTiles();
        state.tiles = null;
    }

    /**
     * Releases each slot before dropping the array; an already null array returns at once.
     */
    void freeTiles() {
        if (state.tileSprites == null) {
            return;
        }
        for (int i = 0; i < state.tileSprites.length; i++) {
            state.releaseSprite(state.tileSprites, i);
        }
        state.tileSprites = null;
        System.gc();
    }

    /**
     * Each record is a short plus two bytes, read and dropped after the leading count byte so the
     * stream is positioned at what follows.
     */
    public void skipEntries(ByteReader reader, int variant, boolean enabled) {
        short count = reader.readByteAsShort();
        for (int idx = 0; idx < count; idx++) {
            reader.readShort();
            reader.readByte();
            reader.readByte();
        }
    }

    /**
     * Reads the map size from the header, then replaces it with the size and grid from resource
     * 5003 + mapIndex. If that resource is missing, the header size stays and tiles keeps its
     * earlier array.
     */
    public void readHeader(ByteReader reader, int mapIndex) {
        state.mapHeight = reader.readByte();
        state.mapWidth = reader.readByte();
        state.vars[158] = 0;
        // 24-bit big-endian value
        for (int i = 0; i < 3; i++) {
            // Example: bytes 0x01 0x02 0x03 give 0x010203, which is 66051.
            state.vars[158] <<= 8;
            state.vars[158] += reader.readByte() & 0xff;
        }
        byte[] data = state.loadBinary(state.archiveId, "FILE", 5003 + mapIndex, 0);
        if (data == null) {
            return;
        }
        ByteReader mapReader = new ByteReader();
        mapReader.setData(data, data.length);
        // This resource stores its size as little-endian ints; the byte casts below keep the
        // stored size equal to the array's only up to 127.
        int height = mapReader.readIntLittleEndian();
        int width = mapReader.readIntLittleEndian();
        state.mapHeight = (byte) height;
        state.mapWidth = (byte) width;
        state.tiles = new short[height * width];
        // The file lists the grid column by column (all rows of column 0 first), but the array is
        // row-major, hence the outer loop over columns and the index row * width + col.
        for (int col = 0; col < width; col++) {
            for (int row = 0; row < height; row++) {
                state.tiles[row * width + col] = (short) mapReader.readIntLittleEndian();
            }
        }
        mapReader.reset();
    }

    void resetRandomSeed() {
        state.randomSeed = -2L;
    }

    /**
     * Stores the viewport origin in vars[5] and vars[4] and its size in vars[3] and vars[2], which
     * addDirtyRect clips to and flushDirtyRects offsets by, and builds the buffer at the same
     * size, so vars[3] equals viewWidth as the right-copy logic expects.
     */
    void setViewport(int x, int y, int width, int height, int reserved1, int reserved0) {
        state.vars[5] = x;
        state.vars[4] = y;
        state.vars[3] = width;
        state.vars[2] = height;
        state.vars[1] = reserved1;
        state.vars[0] = reserved0;
        this.setViewSize(state.vars[3], state.vars[2]);
    }

    void refresh() {
        this.flushDirtyRects();
    }

    /**
     * Leaves viewWidth at 0, so setViewport has to run again before scrollBy, which takes
     * remainders by the view size.
     */
    void clearSprites() {
        state.sprites[27] = null;
        state.viewWidth = 0;
        state.viewHeight = 0;
    }

    /**
     * Reads resource 5205: a leading byte, a kind count into vars[203], then one record per kind
     * with two bytes into slots 0 and 1, a byte count of pair data, a skipped short, and a short
     * whose low byte goes into rawData. Each pair of bytes overwrites slots 2 and 3, so only the
     * last pair is kept; with a count of 4 the second pair stands, and with 0 both slots stay -1.
     */
    public void loadTileAttributes() {
        byte[] data = state.loadBinary(state.archiveId, "FILE", 5205, 0);
        if (data == null) {
            return;
        }
        ByteReader reader = new ByteReader();
        reader.setData(data, data.length);
        reader.readByte();
        state.vars[203] = reader.readByteAsShort();
        state.attributes = new short[state.vars[203]][];
        for (int i = 0; i < state.vars[203]; i++) {
            state.attributes[i] = new short[4];
        }
        byte[] rawData = new byte[state.vars[203]];
        for (int i = 0; i < state.vars[203]; i++) {
            state.attributes[i][0] = reader.readByteAsShort();
            state.attributes[i][1] = reader.readByteAsShort();
            byte pairBytes = reader.readByte();
            state.attributes[i][2] = -1;
            state.attributes[i][3] = -1;
            for (int j = 0; j < pairBytes; j += 2) {
                state.attributes[i][2] = reader.readByteAsShort();
                state.attributes[i][3] = reader.readByteAsShort();
            }
            reader.readShort();
            rawData[i] = (byte) reader.readShort();
        }
        reader.reset();
        state.setRawData(rawData);
    }

    /**
     * Advances both timers by step. The map pass and the week change each run at most once per
     * call, and subtracting the period rather than zeroing keeps the rest: weekTimer 4900 plus
     * step 200 gives one week and 100 carried forward.
     */
    public void tick(int step) {
        state.weekTimer += step;
        state.tileTimer += step;
        if (state.tileTimer >= 1800L) {
            for (int row = 0; row < state.mapHeight; row++) {
                for (int col = 0; col < state.mapWidth; col++) {
                    short tile = GameLogic.getInstance(state).getTile(row, col);
                    // Only cells with a tile id of 132 or more are redrawn on this pass.
                    if (tile >= 132) {
                        state.redrawCell(tile, row, col);
                    }
                }
            }
            state.tileTimer -= 1800L;
        }
        // Each week raises weekOfMonth and the counter vars[178], then re-evaluates the stage; a
        // fifth week wraps to 1 and raises both month counters and runs the monthly update; month
        // 13 wraps to 1 and raises the year, the same fields updateClock derives.
        if (state.weekTimer >= 5000L) {
            state.weekTimer -= 5000L;
            state.weekOfMonth++;
            state.vars[178]++;
            this.updateCityStage();
            if (state.weekOfMonth > 4) {
                state.weekOfMonth = 1;
                state.vars[237]++;
                state.vars[149]++;
                this.advanceMonth();
                if (state.vars[237] > 12) {
                    state.vars[237] = 1;
                    state.vars[245]++;
                }
            }
        }
    }

    /**
     * Sets the stage in vars[207] from vars[224] with strict thresholds: above 4000 gives 4, above
     * 1500 gives 3, above 800 gives 2, above 350 gives 1, else 0, so exactly 4000 is still stage
     * 3. vars[62] is raised to 1, 2 or 3 and never lowered on those stages, set to 4 at stage 4
     * and left alone at 0; vars[133] goes to 4, 4, 9, 15 or 22. Example: 1000 gives stage 2,
     * vars[62] at least 2, vars[133] 9.
     */
    public void updateCityStage() {
        state.flags[76] = true;
        state.vars[51] = 0;
        if (state.vars[224] > 4000) {
            state.vars[207] = 4;
            state.vars[62] = 4;
            state.vars[133] = 22;
            // The block at (vars[211], vars[206]) is rewritten only on stages 0, 2 and 4;
            // setTile's case 82 gives stages 1 and 3 the same block as 0 and 2.
            this.setTileDirect(82, state.vars[211], state.vars[206]);
        } else if (state.vars[224] > 1500) {
            state.vars[207] = 3;
            if (state.vars[62] < 3) {
                state.vars[62] = 3;
            }
            state.vars[133] = 15;
        } else if (state.vars[224] > 800) {
            state.vars[207] = 2;
            this.setTileDirect(82, state.vars[211], state.vars[206]);
            if (state.vars[62] < 2) {
                state.vars[62] = 2;
            }
            state.vars[133] = 9;
        } else if (state.vars[224] > 350) {
            state.vars[207] = 1;
            if (state.vars[62] < 1) {
                state.vars[62] = 1;
            }
            state.vars[133] = 4;
        } else {
            state.vars[207] = 0;
            this.setTileDirect(82, state.vars[211], state.vars[206]);
            state.vars[133] = 4;
        }
        GameView.getInstance(state).refresh();
    }

    /**
     * Runs the monthly updates in this order: the timer update, then resources, then recovery.
     */
    public void advanceMonth() {
        GameController.getInstance(state).updateTimers();
        GameLogic.getInstance(state).updateResources();
        GameController.getInstance(state).applyRecovery();
    }

    /**
     * True only strictly below -250.
     */
    public boolean isInDebt() {
        if (state.funds < -250) {
            return true;
        }
        return false;
    }

    /**
     * Stateful check: the first call with funds below -3000 stores the current week counter
     * vars[178] in vars[45], and later calls return true once 32 or more weeks have passed while
     * funds stay that low. Any call at -3000 or above clears the mark, so the count starts over.
     * Example: first seen at week 100, true from week 132 if still below.
     */
    public boolean isBankrupt() {
        if (state.funds < -3000) {
            if (state.vars[45] == -1) {
                state.vars[45] = state.vars[178];
            } else {
                if (state.vars[178] - state.vars[45] >= 32) {
                    return true;
                }
            }
        } else {
            state.vars[45] = -1;
        }
        return false;
    }

    /**
     * True when moveSteps(1, true) returns false.
     */
    public boolean cannotGrow() {
        if (GameController.getInstance(state).moveSteps(1, true)) {
            return false;
        }
        return true;
    }

    /**
     * True only when vars[222] + vars[190] is below 35 and vars[62] is at least 2.
     */
    public boolean needsEducation() {
        if (state.vars[222] + state.vars[190] >= 35) {
            return false;
        }
        if (state.vars[62] < 2) {
            return false;
        }
        return true;
    }

    /**
     * True only when vars[185] + vars[187] is below 35, vars[224] is positive and vars[62] is at
     * least 2.
     */
    public boolean needsLeisure() {
        if (state.vars[185] + state.vars[187] >= 35) {
            return false;
        }
        if (state.vars[224] <= 0) {
            return false;
        }
        if (state.vars[62] < 2) {
            return false;
        }
        return true;
    }

    /**
     * True only when vars[176] + vars[182] is below 35 and vars[62] is at least 1.
     */
    public boolean needsHealth() {
        if (state.vars[176] + state.vars[182] >= 35) {
            return false;
        }
        if (state.vars[62] < 1) {
            return false;
        }
        return true;
    }

    /**
     * vars[64] holds a start value of vars[149], with -1 meaning none; it is cleared whenever
     * vars[254] is not positive. True when a start is recorded, vars[254] is positive and more
     * than 6 steps have passed, so start 10 and vars[149] 17 give true, while 16 does not.
     */
    public boolean fireLastsLong() {
        if (state.vars[254] <= 0) {
            state.vars[64] = -1;
        }
        if (state.vars[64] == -1) {
            return false;
        }
        if (state.vars[149] - state.vars[64] <= 6) {
            return false;
        }
        if (state.vars[254] <= 0) {
            return false;
        }
        return true;
    }

    /**
     * True when vars[99] is below 39.
     */
    public boolean isUnhappy() {
        if (state.vars[99] >= 39) {
            return false;
        }
        return true;
    }

    /**
     * Same pattern as fireLastsLong, with vars[256] as the condition and vars[28] as the start
     * mark.
     */
    public boolean unrestLastsLong() {
        if (state.vars[256] <= 0) {
            state.vars[28] = -1;
        }
        if (state.vars[28] == -1) {
            return false;
        }
        if (state.vars[149] - state.vars[28] <= 6) {
            return false;
        }
        if (state.vars[256] <= 0) {
            return false;
        }
        return true;
    }

    /**
     * True when vars[185] + vars[187] is below 15, a lower limit than needsLeisure's 35.
     */
    public boolean hasLittleLeisure() {
        if (state.vars[185] + state.vars[187] >= 15) {
            return false;
        }
        return true;
    }

    /**
     * Fires only when the week counter equals vars[181] exactly, then moves the target on by
     * vars[21]: with 8 and 12 it fires at week 8 and then at 20. A counter already past the target
     * never fires again.
     */
    public boolean isHintDue() {
        if (state.vars[178] == state.vars[181]) {
            state.vars[181] += state.vars[21];
            return true;
        }
        return false;
    }

    /**
     * True once vars[224] reaches the limit vars[85].
     */
    public boolean reachedLimit() {
        if (state.vars[224] >= state.vars[85]) {
            return true;
        }
        return false;
    }

    /**
     * Fires once, the first time vars[224] reaches 75% of vars[85] (integer division, so 2000
     * gives 1500); flags[19] then blocks it until resetAndLoad clears it.
     */
    public boolean isNearFull() {
        if (!state.flags[19] && state.vars[224] >= 75 * state.vars[85] / 100) {
            state.flags[19] = true;
            return true;
        }
        return false;
    }

    /**
     * True when vars[50] is above 15 and vars[48] is at most 12% of vars[48] + vars[50]: 2 and 20
     * give 200 / 22 = 9, so true.
     */
    public boolean needsMoreRoads() {
        if (state.vars[50] <= 15) {
            return false;
        }
        if (100 * state.vars[48] / (state.vars[48] + state.vars[50]) > 12) {
            return false;
        }
        return true;
    }

    /**
     * Folds vars[255] into 0..699 and stores it back, then maps it: up to 200 gives -1, 201..400
     * gives -2, 401..500 gives -3, and 501..699 gives -2. Example: 1450 becomes 50, so -1.
     */
    public int bounceOffset() {
        state.vars[255] = Math.abs(state.vars[255] % 700);
        if (state.vars[255] > 500) {
            return -2;
        }
        if (state.vars[255] > 400) {
            return -3;
        }
        if (state.vars[255] > 200) {
            return -2;
        }
        return -1;
    }

    /**
     * Returns the first byte of resource 5207, or 0 when it is missing; the byte is signed, so
     * values above 127 come back negative.
     */
    public int readLevelCount() {
        byte[] data = state.loadBinary(state.archiveId, "FILE", 5207, 0);
        if (data == null) {
            return 0;
        }
        ByteReader reader = new ByteReader();
        reader.setData(data, data.length);
        byte flag = reader.readByte();
        reader.reset();
        return flag;
    }

    /**
     * Locates the record for index in resource 5207 by passing index * 2, and then the short read
     * there, to readUpTo. The record fills the start values: calendar start through updateClock,
     * limits, weights, funds (stored in tens), four value pairs each with a cap clamped to 60, and
     * an event table of 11 bytes per entry. The leading record byte is returned; a missing
     * resource returns 0 and leaves state as it was.
     */
    public int loadState(int index) {
        byte[] data = state.loadBinary(state.archiveId, "FILE", 5207, 0);
        if (data == null) {
            return 0;
        }
        ByteReader reader = new ByteReader();
        reader.setData(data, data.length);
        reader.readByte();
        reader.readUpTo(index * 2);
        reader.readUpTo(reader.readShort());
        byte result = reader.readByte();
        state.vars[215] = reader.readByte();
        this.updateClock(reader.readShort(), reader.readByte(), reader.readByte(), 0);
        state.lives = reader.readByte();
        state.vars[217] = reader.readByte();
        // Both are stored in fours, matching the four weeks per month of vars[178], the counter
        // isHintDue compares them with.
        state.vars[181] = reader.readByte() * 4;
        state.vars[21] = reader.readByte() * 4;
        state.vars[85] = reader.readShort();
        state.leisureWeight = reader.readByte();
        state.educationWeight = reader.readByte();
        state.happinessWeight = reader.readByte();
        state.healthWeight = reader.readByte();
        state.funds = reader.readShort() * 10;
        state.vars[187] = state.vars[229] = reader.readByte();
        state.vars[52] = reader.readByte();
        if (state.vars[52] > 60) {
            state.vars[52] = 60;
        }
        state.vars[190] = state.vars[228] = reader.readByte();
        state.vars[53] = reader.readByte();
        if (state.vars[53] > 60) {
            state.vars[53] = 60;
        }
        state.vars[99] = state.vars[227] = reader.readByte();
        state.vars[60] = reader.readByte();
        if (state.vars[60] > 60) {
            state.vars[60] = 60;
        }
        state.vars[182] = state.vars[223] = reader.readByte();
        state.vars[58] = reader.readByte();
        if (state.vars[58] > 60) {
            state.vars[58] = 60;
        }
        byte count = reader.readByte();
        // All sixteen arrays get the event count; those not read in the loop below stay at zero.
        state.kinds = new byte[count];
        state.baseValues = new int[count];
        state.durations = new int[count];
        state.offsets = new short[count];
        state.levels = new byte[count];
        state.groups = new byte[count];
        state.colorIds = new byte[count];
        state.delays = new short[count];
        state.xCoords = new int[count];
        state.yCoords = new int[count];
        state.widths = new int[count];
        state.heights = new int[count];
        state.angles = new int[count];
        state.speeds = new byte[count];
        state.amounts = new int[count];
        state.masks = new byte[count];
        for (int i = 0; i < count; i++) {
            state.kinds[i] = reader.readByte();
            state.delays[i] = (short) (reader.readShort() * 10);
            state.levels[i] = reader.readByte();
            state.offsets[i] = (short) (reader.readByte() * 10);
            state.widths[i] = reader.readByte();
            state.heights[i] = reader.readByte();
            state.amounts[i] = reader.readByte();
            state.speeds[i] = reader.readByte();
            state.masks[i] = reader.readByte();
            // With flags[54] set, every entry loses the low five bits of its mask and its amount.
            if (state.flags[54]) {
                state.masks[i] &= ~0x1f;
                state.amounts[i] = 0;
            }
            state.groups[i] = reader.readByte();
        }
        reader.reset();
        return result;
    }

    /**
     * Loads a record as resetAndLoad does, then overwrites the start values with fixed ones. Index
     * -1 picks a random record: with vars[179] of 10 the remainder by 7 plus 2 gives 2..8. Only an
     * explicit index is kept in vars[96]. The limit vars[85] is set to 99999.
     */
    public int loadFreePlay(int index) {
        int result;
        if (index == -1) {
            state.vars[88] = Math.abs(state.nextRandom()) % (state.vars[179] - 3) + 2;
            result = this.resetAndLoad(state.vars[88]);
        } else {
            state.vars[96] = this.resetAndLoad(index);
            result = state.vars[96];
        }
        state.vars[215] = Math.abs(state.nextRandom()) % 8;
        state.funds = 2500;
        state.vars[185] = state.vars[229] = 40;
        state.vars[52] = 36;
        state.vars[222] = state.vars[228] = 80;
        state.vars[53] = 28;
        state.vars[99] = state.vars[227] = 40;
        state.vars[60] = 36;
        state.vars[176] = state.vars[223] = 60;
        state.vars[58] = 32;
        state.vars[85] = 99999;
        return result;
    }

    /**
     * Adds each increment to its value, capped at 100, and keeps the result, so every call raises
     * these three again. It then returns the weighted sum of those values and vars[99]: weights of
     * 1 with values 50, 60, 80 and 40 give 230. The short cast wraps any sum above 32767.
     */
    public short computeScore() {
        state.vars[176] = Math.min(state.vars[176] + state.vars[182], 100);
        state.vars[222] = Math.min(state.vars[222] + state.vars[190], 100);
        state.vars[185] = Math.min(state.vars[185] + state.vars[187], 100);
        return (short) (state.vars[99] * state.happinessWeight
                + state.vars[176] * state.healthWeight
                + state.vars[222] * state.educationWeight
                + state.vars[185] * state.leisureWeight);
    }
}
