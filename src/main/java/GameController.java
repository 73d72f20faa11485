/*
 * Drives a unit-catalogue card, the end-of-level result screen and an info screen, and also moves
 * map units between two states and counts down per-entry timers. Every method reads and writes the
 * one GameScreen held by the singleton: vars[55] is the current category, vars[71] the selected
 * row of unitDefs, and vars[193] the text id shown in the card's scrolling box. openCard picks a
 * row through selectPlacedUnit or advanceCursor, processEvents consumes queued key events,
 * drawCardInfo paints the card and tick pages its text. loadResultScreen or loadInfoScreen must
 * run before the matching draw method, because they load the sprites and label ids those methods
 * use.
 */
import javax.microedition.lcdui.Graphics;

public class GameController {
    /**
     * Created on the first getInstance call and kept for the rest of the run.
     */
    private static GameController instance;
    private GameScreen state;

    private GameController(GameScreen state) {
        this.state = state;
    }

    /**
     * Only the first call's state is used; later calls return the existing controller and ignore
     * the argument. The null check is not synchronized.
     */
    public static GameController getInstance(GameScreen state) {
        if (instance == null) {
            instance = new GameController(state);
        }
        return instance;
    }

    // Frame ids 100..195 come in groups of four; this maps a frame to another one of its group.
    public int remapFrame(int frameType, int frameNo) {
        // Type 3 accepts every id from 102 to 194 whose low two bits are 2 and returns the next
        // id, which has sub-frame 3; type 2 does the same for ids with low bits 1 and returns
        // sub-frame 2. For example, remapFrame(3, 146) gives 147 and remapFrame(2, 145) gives 146.
        if (frameType == 3) {
            if (frameNo == 102 || frameNo == 106 || frameNo == 110 || frameNo == 134 || frameNo == 114 || frameNo == 118 || frameNo == 122 || frameNo == 126 || frameNo == 130 || frameNo == 138 || frameNo == 142 || frameNo == 146 || frameNo == 150 || frameNo == 154 || frameNo == 158 || frameNo == 182 || frameNo == 162 || frameNo == 166 || frameNo == 170 || frameNo == 174 || frameNo == 178 || frameNo == 186 || frameNo == 190 || frameNo == 194) {
                return frameNo + 1;
            }
        } else if (frameType == 2) {
            if (frameNo == 101 || frameNo == 105 || frameNo == 109 || frameNo == 133 || frameNo == 113 || frameNo == 117 || frameNo == 121 || frameNo == 125 || frameNo == 129 || frameNo == 137 || frameNo == 141 || frameNo == 145 || frameNo == 149 || frameNo == 153 || frameNo == 157 || frameNo == 181 || frameNo == 161 || frameNo == 165 || frameNo == 169 || frameNo == 173 || frameNo == 177 || frameNo == 185 || frameNo == 189 || frameNo == 193) {
                return frameNo + 1;
            }
        } else if (frameType == 1 && frameNo >= 100 && frameNo <= 195) {
            // Clears the low two bits and adds 1, giving the group's sub-frame 1 whatever the
            // input was. Example: 146 >> 2 << 2 is 144, so the result is 145.
            return (frameNo >> 2 << 2) + 1;
        }
        // Every other case lands here, including each type-0 call and any id outside 100..195.
        // moveSteps relies on this: remapFrame(0, frame) always yields 21.
        return 21;
    }

    /**
     * For ids 100..195 the result equals frameNo & 3 (for example, 147 gives 3); anything else
     * gives -1. moveSteps uses the -1 as its test for whether a frame belongs to one of the
     * four-frame groups.
     */
    public int getSubFrame(int frameNo) {
        if (frameNo >= 100 && frameNo <= 195) {
            if ((frameNo & 3) == 0) {
                return 0;
            }
            if ((frameNo & 3) == 1) {
                return 1;
            }
            if ((frameNo & 3) == 2) {
                return 2;
            }
            if ((frameNo & 3) == 3) {
                return 3;
            }
            return -1;
        }
        return -1;
    }

    /**
     * A positive stepCount marks that many unmarked units one at a time, and a negative stepCount
     * unmarks that many marked ones. A unit counts as marked when bit 2 of its unitFlags entry is
     * set. The method returns false as soon as one step finds no unit to act on, so earlier steps
     * of the same call stay applied. Zero does nothing and returns true. With testOnly set, no
     * state changes, but the search still runs.
     */
    public boolean moveSteps(int stepCount, boolean testOnly) {
        if (stepCount > 0) {
            for (int s = 0; s < stepCount; s++) {
                boolean stepped = false;
                for (int i = 0; i < 512; i++) {
                    if (this.state.unitIds[i] != 0) {
                        int kind = this.state.unitIds[i];
                        // Reads the stored id as unsigned, so -1 becomes 255 and can index
                        // unitDefs rows above 127.
                        if (kind < 0) {
                            kind += 256;
                        }
                        int frame = this.state.unitDefs[kind][12];
                        if (frame < 0) {
                            frame += 256;
                        }
                        // A candidate must have a frame in 100..195 in column 12 of its row and
                        // must not already have bit 2 set. Slots are scanned from 0, so the lowest
                        // such slot is always chosen first.
                        if (getSubFrame(frame) != -1 && (this.state.unitFlags[i] & 2) != 2) {
                            // The weight comes from the frame before the id is changed below, so
                            // it matches the tile that is being replaced.
                            int weight = this.state.populationWeight(frame);
                            if (!testOnly) {
                                this.state.unitFlags[i] |= 2;
                                // -17 is every bit except 16, so this clears bit 16 while bits 2
                                // and 8 are set around it.
                                this.state.unitFlags[i] &= -17;
                                this.state.unitFlags[i] |= 8;
                                // The slot now points at the next unitDefs row. The reverse branch
                                // reads column 12 through this new id when it restores the tile.
                                this.state.unitIds[i] += 1;
                                // For example, a weight of 4 adds 60 to vars[224].
                                this.state.vars[224] += 15 * weight;
                                // Swaps the map tile at the unit's position for sub-frame 1 of its
                                // frame group.
                                GameLogic.getInstance(this.state).replaceTile(remapFrame(1, frame), this.state.unitX[i], this.state.unitY[i]);
                            }
                            stepped = true;
                            // Only one unit changes per step. The outer loop then starts a fresh
                            // scan from slot 0.
                            break;
                        }
                    }
                }
                if (!stepped) {
                    return false;
                }
            }
        } else if (stepCount < 0) {
            // Each step unmarks the lowest slot whose bit 2 is set.
            for (int s = 0; s < (-stepCount); s++) {
                boolean nothingCleared = true;
                for (int i = 0; i < 512; i++) {
                    byte mark = this.state.unitFlags[i];
                    if ((mark & 2) == 2) {
                        if (!testOnly) {
                            // An empty slot keeps a weight of 0, so removePopulation is still
                            // called for it but with no weight.
                            int weight = 0;
                            int kind = this.state.unitIds[i];
                            if (kind < 0) {
                                kind += 256;
                            }
                            if (this.state.unitIds[i] != 0) {
                                int frame = this.state.unitDefs[kind][12];
                                if (frame < 0) {
                                    frame += 256;
                                }
                                weight = this.state.populationWeight(frame);
                            }
                            // Receives the flag byte as read before the bits are cleared below, so
                            // it still sees bits 2, 8 and 16 as they were.
                            GameLogic.getInstance(this.state).removePopulation(mark, weight);
                            // Clears bits 2, 8 and 16, undoing what the marking branch set.
                            this.state.unitFlags[i] &= -3;
                            this.state.unitFlags[i] &= -9;
                            this.state.unitFlags[i] &= -17;
                            // When the slot's id is 0 there is no tile to restore, and this step
                            // is not counted: scanning moves on to the next slot in search of
                            // another marked unit.
                            if (this.state.unitIds[i] == 0) {
                                continue;
                            }
                            int frame = this.state.unitDefs[kind][12];
                            if (frame < 0) {
                                frame += 256;
                            }
                            // remapFrame(0, ...) always returns 21, so each unmarked unit's tile
                            // becomes tile 21.
                            GameLogic.getInstance(this.state).replaceTile(remapFrame(0, frame), this.state.unitX[i], this.state.unitY[i]);
                        }
                        nothingCleared = false;
                        break;
                    }
                }
                if (nothingCleared) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Fills fonts[0..8], one image per category index that drawCardInfo looks up through
     * fonts[category]. Slots 5 and 8 load the same id. The method then frees memory and resets the
     * cursor to category 7.
     */
    public void loadCategoryIcons() {
        this.state.fonts[0] = this.state.getFont(this.state.fonts[0], (short) 25108, (byte) -1, this.state.tempBuffer);
        this.state.fonts[1] = this.state.getFont(this.state.fonts[1], (short) 25094, (byte) -1, this.state.tempBuffer);
        this.state.fonts[2] = this.state.getFont(this.state.fonts[2], (short) 25090, (byte) -1, this.state.tempBuffer);
        this.state.fonts[3] = this.state.getFont(this.state.fonts[3], (short) 25095, (byte) -1, this.state.tempBuffer);
        this.state.fonts[4] = this.state.getFont(this.state.fonts[4], (short) 25093, (byte) -1, this.state.tempBuffer);
        this.state.fonts[5] = this.state.getFont(this.state.fonts[5], (short) 25089, (byte) -1, this.state.tempBuffer);
        this.state.fonts[6] = this.state.getFont(this.state.fonts[6], (short) 25088, (byte) -1, this.state.tempBuffer);
        this.state.fonts[7] = this.state.getFont(this.state.fonts[7], (short) 25107, (byte) -1, this.state.tempBuffer);
        this.state.fonts[8] = this.state.getFont(this.state.fonts[8], (short) 25089, (byte) -1, this.state.tempBuffer);
        update();
        System.gc();
        resetPosition();
    }

    public void resetPosition() {
        // With the cursor on row 1, advanceCursor(1) starts its search at row 2 and wraps round.
        // Row 1 is kept only if no other row matches.
        this.state.vars[55] = 7;
        this.state.vars[71] = 1;
        advanceCursor(1);
    }

    public void update() {
    }

    // Steps through the tile table (wrapping around) until a tile of the current category is found.
    public void advanceCursor(int dir) {
        // Searches rows 0 to unitDefs.length - 49 only, so the last 48 rows are never selected. A
        // row matches when its column 3 equals the category in vars[55] and its column 11 is not
        // 99. With dir 0 the loop never runs and the current row stays selected. If no row
        // matches, the loop stops when it comes back to the starting row, and that row is kept.
        int idx = this.state.vars[71] + dir;
        while (idx != this.state.vars[71]) {
            boolean inBounds;
            // Running past the end wraps to row 0. Because inBounds is false, that row is tested
            // again on the next pass instead of being skipped.
            if (idx >= this.state.unitDefs.length - 48) {
                idx = 0;
                inBounds = false;
            } else if (idx < 0) {
                idx = (this.state.unitDefs.length - 1) - 48;
                inBounds = false;
            } else {
                inBounds = true;
            }
            if (this.state.unitDefs[idx][3] != this.state.vars[55] || this.state.unitDefs[idx][11] == 99) {
                if (inBounds) {
                    idx += dir;
                }
            } else {
                this.state.vars[71] = idx;
                break;
            }
        }
        // flags[43] tells processEvents whether confirming the card may go ahead. The two
        // rejecting branches below clear it.
        this.state.flags[43] = true;
        byte maxCount = this.state.unitDefs[this.state.vars[71]][9];
        // The row is refused, with text 80, while vars[62] is below the row's column 11, unless
        // flags[30] is set. drawCardInfo hides the price and second stat while text 80 is shown.
        if (this.state.vars[62] < this.state.unitDefs[this.state.vars[71]][11] && !this.state.flags[30]) {
            this.state.vars[193] = 80;
            this.state.flags[43] = false;
            this.state.vars[36] = -1;
            setScrollText(this.state.vars[193]);
            return;
        }
        // The row is available while its count is below the limit in column 9 (a limit of -1 means
        // there is none) and vars[50] is below 512, the number of unit slots.
        if ((this.state.unitCounts[this.state.vars[71]] < maxCount || maxCount == -1) && this.state.vars[50] < 512) {
            int dst = 1;
            int kind = this.state.unitDefs[this.state.vars[71]][12];
            // The text base depends on column 12: 316 when it is 100 or more or negative as a
            // byte, 119 when it is 10 or 60, otherwise 1. For example, a kind of 105 with column 6
            // equal to 3 gives 316 + 6 = 322. drawCardInfo uses a base one lower for the name, so
            // the name id is always the description id minus one.
            if (kind >= 100 || kind < 0) {
                dst = 316;
            } else if (kind == 10 || kind == 60) {
                dst = 119;
            }
            this.state.vars[193] = dst + this.state.unitDefs[this.state.vars[71]][6] * 2;
            this.state.vars[36] = 99;
            setScrollText(this.state.vars[193]);
            return;
        }
        // Reached when the row's count limit is used up or all 512 slots are taken.
        this.state.vars[193] = 81;
        this.state.flags[43] = false;
        this.state.vars[36] = -1;
        setScrollText(this.state.vars[193]);
    }

    /**
     * Shows the card for the map entry in selectedEntry. A negative index means nothing is
     * selected, and the method returns without changes. The entry's row becomes the cursor, and
     * its column 3 becomes the category, with -1 read as category 0.
     */
    public void selectPlacedUnit() {
        if (this.state.selectedEntry < 0) {
            return;
        }
        byte block = this.state.entryTiles[this.state.selectedEntry];
        // A negative tile entry is refreshed through GameLogic.update, and the entry is read
        // again.
        if (block < 0) {
            GameLogic.getInstance(this.state).update();
            block = this.state.entryTiles[this.state.selectedEntry];
        }
        this.state.vars[55] = this.state.unitDefs[block][3];
        if (this.state.vars[55] == -1) {
            this.state.vars[55] = 0;
        }
        this.state.vars[71] = block;
        if (this.state.flags[22]) {
            // In placed-unit mode, a row whose column 12 is 82 compares vars[102] plus vars[107]
            // plus every extraCosts element against vars[133]. Below that limit, flags[3] is set
            // and text 82 is shown. flags[3] lets event 4 in processEvents spend 500 funds and
            // raise vars[102]; that event then calls this method again, so the sum grows and the
            // purchase closes once it reaches the limit.
            if (this.state.unitDefs[this.state.vars[71]][12] == 82) {
                int total = this.state.vars[102] + this.state.vars[107];
                for (int i = 0; i < this.state.extraCosts.length; i++) {
                    total += this.state.extraCosts[i];
                }
                if (total < this.state.vars[133]) {
                    this.state.flags[3] = true;
                    this.state.vars[36] = 120;
                    this.state.vars[193] = 82;
                } else {
                    this.state.flags[3] = false;
                    this.state.vars[36] = -1;
                    this.state.vars[193] = 83;
                }
            } else {
                // Other rows get the same description id as in advanceCursor, but with purchasing
                // switched off.
                int dst = 1;
                int kind = this.state.unitDefs[this.state.vars[71]][12];
                if (kind >= 100 || kind < 0) {
                    dst = 316;
                } else if (kind == 10 || kind == 60) {
                    dst = 119;
                }
                this.state.vars[193] = dst + this.state.unitDefs[this.state.vars[71]][6] * 2;
                this.state.flags[3] = false;
            }
        } else {
            int dst = 1;
            int kind = this.state.unitDefs[this.state.vars[71]][12];
            if (kind >= 100 || kind < 0) {
                dst = 316;
            } else if (kind == 10 || kind == 60) {
                dst = 119;
            }
            this.state.vars[193] = dst + this.state.unitDefs[this.state.vars[71]][6] * 2;
            this.state.vars[36] = -1;
        }
        setScrollText(this.state.vars[193]);
    }

    /**
     * flags[22] chooses the mode for the whole card: true shows the entry already placed on the
     * map, false lets the user browse the catalogue. In browse mode, advanceCursor(0) rechecks the
     * current row without moving.
     */
    public void openCard(boolean placedUnit) {
        this.state.flags[22] = placedUnit;
        this.state.vars[36] = -1;
        update();
        if (this.state.flags[22]) {
            selectPlacedUnit();
        } else {
            advanceCursor(0);
        }
        // Swaps sprite slot 74 while the card is open. Closing the card in processEvents restores
        // it from slot 70 and clears flags[34].
        this.state.sprites[74] = this.state.sprites[40];
        this.state.flags[34] = true;
    }

    /**
     * Handles the vars[239] queued events in order. Which handler applies depends on flags[22] and
     * is checked for each event, so an event that changes the mode also changes how the later
     * events in the same batch are handled. In every case, elapsed is added to gameTicks after the
     * loop.
     */
    public void processEvents(int elapsed) {
        for (int i = 0; i < this.state.vars[239]; i++) {
            if (this.state.flags[22]) {
                switch (this.state.events[i]) {
                    case 4:
                        GameSound.getInstance(this.state).play(6002);
                        if (this.state.flags[3]) {
                            // Funds are only spent here when selectPlacedUnit has set flags[3];
                            // the call that follows recomputes that flag.
                            this.state.funds -= 500;
                            this.state.vars[102]++;
                            selectPlacedUnit();
                        }
                        break;
                    case 5:
                    case 7:
                        GameSound.getInstance(this.state).play(6003);
                        this.state.flags[34] = false;
                        // Both close paths cancel the selection, restore sprite 74, redraw the
                        // whole map and open the action popup. This path also resets the cursor to
                        // category 7.
                        GameLogic.getInstance(this.state).cancelSelection();
                        this.state.sprites[74] = this.state.sprites[70];
                        selectPlacedUnit();
                        resetPosition();
                        GameLogic.getInstance(this.state).update();
                        MapController.getInstance(this.state).markDirty();
                        MapController.getInstance(this.state).updateScroll();
                        MapController.getInstance(this.state).addDirtyRect(0, 0, this.state.width, this.state.height);
                        GameLogic.getInstance(this.state).update();
                        GameLogic.getInstance(this.state).openActionPopup();
                        break;
                    default:
                        break;
                }
            } else {
                switch (this.state.events[i]) {
                    case 0:
                        // Cycles through categories 0..7 and wraps, so 7 + 1 gives 0 and 0 - 1
                        // gives 7. Category 8 is never reached this way. The cursor restarts at
                        // row 1 and searches forward.
                        this.state.vars[55]++;
                        if (this.state.vars[55] >= 8) {
                            this.state.vars[55] = 0;
                        }
                        this.state.vars[71] = 1;
                        advanceCursor(1);
                        GameSound.getInstance(this.state).play(6004);
                        break;
                    case 1:
                        this.state.vars[55]--;
                        if (this.state.vars[55] < 0) {
                            this.state.vars[55] = 7;
                        }
                        this.state.vars[71] = 1;
                        advanceCursor(1);
                        GameSound.getInstance(this.state).play(6004);
                        break;
                    case 2:
                        GameSound.getInstance(this.state).play(6004);
                        advanceCursor(-1);
                        break;
                    case 3:
                        GameSound.getInstance(this.state).play(6004);
                        advanceCursor(1);
                        break;
                    case 4:
                        // Confirmation only goes ahead when advanceCursor or selectPlacedUnit left
                        // flags[43] set. The map is redrawn either way.
                        if (this.state.flags[43]) {
                            GameSound.getInstance(this.state).play(6002);
                            this.state.flags[34] = false;
                            this.state.flags[66] = false;
                            this.state.sprites[74] = this.state.sprites[70];
                            this.state.vars[36] = -1;
                            // The three rewrites run in sequence, so 18 becomes 10, 60 becomes 18
                            // (the check for 18 has already passed), and 61 becomes 80. A row with
                            // 10 or 18 therefore clears the path start with vars[161] = 0, while a
                            // row with 60 sets flags[66] and then calls selectCard.
                            byte flag = this.state.unitDefs[this.state.vars[71]][12];
                            if (flag == 18) {
                                flag = 10;
                            }
                            if (flag == 60) {
                                flag = 18;
                            }
                            if (flag == 61) {
                                flag = 80;
                            }
                            if (flag == 10) {
                                GameLogic.getInstance(this.state).clearPathStart();
                                this.state.vars[161] = 0;
                            } else if (flag == 60) {
                                GameLogic.getInstance(this.state).clearPathStart();
                                this.state.vars[161] = 1;
                            } else if (flag == 61) {
                                GameLogic.getInstance(this.state).clearPathStart();
                                this.state.vars[161] = 2;
                            } else {
                                if (flag == 18) {
                                    this.state.flags[66] = true;
                                }
                                GameLogic.getInstance(this.state).selectCard(this.state.vars[71]);
                            }
                        }
                        MapController.getInstance(this.state).markDirty();
                        MapController.getInstance(this.state).updateScroll();
                        MapController.getInstance(this.state).addDirtyRect(0, 0, this.state.width, this.state.height);
                        if (this.state.flags[43]) {
                            GameLogic.getInstance(this.state).update();
                        }
                        break;
                    case 5:
                    case 7:
                        GameSound.getInstance(this.state).play(6003);
                        this.state.flags[34] = false;
                        GameLogic.getInstance(this.state).cancelSelection();
                        this.state.sprites[74] = this.state.sprites[70];
                        this.state.vars[36] = -1;
                        MapController.getInstance(this.state).markDirty();
                        MapController.getInstance(this.state).updateScroll();
                        MapController.getInstance(this.state).addDirtyRect(0, 0, this.state.width, this.state.height);
                        GameLogic.getInstance(this.state).update();
                        GameLogic.getInstance(this.state).openActionPopup();
                        break;
                    default:
                        break;
                }
            }
        }
        this.state.gameTicks += elapsed;
    }

    /**
     * Draws the card as a box centred on screen: width minus a sixteenth of the width, and half
     * the height but at least 160. For example, a 240x320 screen gives a 225x160 box at (7, 80),
     * with statWidth 115. The subtraction binds before the shift, so boxX is (width - boxWidth) >>
     * 1.
     */
    public void drawCardInfo() {
        int offset = GameLogic.getInstance(this.state).pulseOffset();
        int margin = 3;
        int boxWidth = this.state.width - (this.state.width >> 4);
        int boxHeight = this.state.height >> 1;
        if (boxHeight < 160) {
            boxHeight = 160;
        }
        int boxX = this.state.width - boxWidth >> 1;
        int boxY = this.state.height - boxHeight >> 1;
        int statWidth = (boxWidth >> 1) + margin;
        this.state.painter.setColor(9743012);
        this.state.painter.fillRect(boxX, boxY, boxWidth, boxHeight);
        this.state.drawFrame(boxX - 2, boxY - 2, boxWidth + 4, boxHeight + 4);
        int category = this.state.vars[55];
        int titleText;
        // The title id comes from the category: 0 gives 148, 7 gives 149, 6 gives 74, 8 gives 40,
        // and 1..5 give 75..79.
        if (category == 0) {
            titleText = 148;
        } else if (category == 7) {
            titleText = 149;
        } else if (category == 6) {
            titleText = 74;
        } else if (category == 8) {
            titleText = 40;
        } else {
            titleText = 74 + category;
        }
        int nameBase = 0;
        int kind = this.state.unitDefs[this.state.vars[71]][12];
        if (kind >= 100 || kind < 0) {
            nameBase = 315;
        } else if (kind == 10 || kind == 60) {
            nameBase = 118;
        }
        int iconY = boxY + this.state.getFontHeight();
        drawButton(boxX + this.state.fonts[category].getWidth() + (margin >> 1), boxY + this.state.getFontHeight(), boxWidth - this.state.fonts[category].getWidth() - (margin << 1) - 1, (this.state.fonts[category].getHeight() >> 1) + 1, titleText, 1);
        int iconRight = boxX + this.state.fonts[category].getWidth();
        int nameX = iconRight + (this.state.sprites[8].getWidth() << 1) + margin;
        int nameInner = boxWidth - this.state.fonts[category].getWidth() - (margin << 2);
        int nameWidth = nameInner - (this.state.sprites[8].getWidth() << 2);
        int nameY = boxY + this.state.getFontHeight() + ((this.state.fonts[category].getHeight() >> 1) + 2);
        int nameHeight = (this.state.fonts[category].getHeight() >> 1);
        drawButton(nameX - (margin >> 1), nameY, nameWidth + (margin << 1), nameHeight, nameBase + this.state.unitDefs[this.state.vars[71]][6] * 2, 1);
        // Left and right arrows appear only in browse mode and not for rows whose column 12 is 64.
        // Each arrow moves by the pulse offset in the opposite direction.
        if (!this.state.flags[22] && this.state.unitDefs[this.state.vars[71]][12] != 64) {
            this.state.painter.drawFrame(this.state.sprites[8], nameX - (margin >> 1) + offset - this.state.sprites[8].getWidth() - (margin >> 1), nameY + 2, Graphics.TOP | Graphics.LEFT);
            this.state.painter.drawFrame(this.state.sprites[5], nameX + (margin << 1) + nameWidth - offset + (margin >> 1), nameY + 2, Graphics.TOP | Graphics.LEFT);
        }
        this.state.drawBorderedSprite(this.state.fonts[category], boxX, iconY, 6186617, 16777215);
        int iconBottom = iconY + this.state.fonts[category].getHeight();
        // The up and down arrows for changing category are also shown only in browse mode. They
        // move vertically by the same offset.
        if (!this.state.flags[22]) {
            int iconWidth = this.state.fonts[category].getWidth();
            int arrowX = boxX + (margin >> 1) + (iconWidth - this.state.sprites[20].getWidth() >> 1);
            this.state.painter.drawFrame(this.state.sprites[20], arrowX, boxY + (this.state.getFontHeight() >> 1) + offset, Graphics.TOP | Graphics.LEFT);
            this.state.painter.drawFrame(this.state.sprites[9], arrowX, iconBottom - offset, Graphics.TOP | Graphics.LEFT);
        }
        int statY = iconBottom + ((this.state.getFontHeight() << 1) - (this.state.getFontHeight() >> 2));
        boolean compact = false;
        // Screens under 160 pixels tall draw only the first stat, half a font height higher.
        if (this.state.height < 160) {
            compact = true;
            statY -= this.state.getFontHeight() >> 1;
        }
        drawStatLabel(boxX + margin + 2, statY, statWidth, 72);
        if (this.state.vars[193] != 80) {
            // The price is read unsigned and multiplied by 10. For example, a stored -56 reads as
            // 200 and is shown as 2000.
            int price = this.state.unitDefs[this.state.vars[71]][4];
            if (price < 0) {
                price += 256;
            }
            this.state.drawNumber(price * 10, boxX + 2 + statWidth - margin, statY, Graphics.TOP | Graphics.RIGHT);
        }
        this.state.painter.setClip(0, 0, this.state.width, this.state.height);
        if (!compact) {
            int secondY = statY + (this.state.getFontHeight() + this.state.getFontHeight());
            drawStatLabel(boxX + margin + 2, secondY, statWidth, 73);
            if (this.state.vars[193] != 80) {
                this.state.drawNumber(this.state.unitDefs[this.state.vars[71]][5], boxX + 2 + statWidth - margin, secondY, Graphics.TOP | Graphics.RIGHT);
            }
            this.state.painter.setClip(0, 0, this.state.width, this.state.height);
        }
        int textHeight = this.state.sprites[44].getHeight();
        int textY = boxY + boxHeight - textHeight - (this.state.getFontHeight() >> 1);
        // vars[47] and vars[34] store the width and height of the text box. setScrollText reads
        // them to count lines and lines per page, so those counts follow the most recent layout
        // drawn here.
        this.state.vars[47] = this.state.width - this.state.sprites[44].getWidth() - (margin << 2) - (margin << 1) - (boxX << 1);
        int freeWidth = this.state.width - this.state.sprites[44].getWidth();
        int portraitX = boxX + margin + (freeWidth - this.state.vars[47] - (margin << 2) - (boxX << 1) >> 1);
        this.state.painter.drawFrame(this.state.sprites[44], portraitX, textY, Graphics.TOP | Graphics.LEFT);
        int textBoxX = portraitX + this.state.sprites[44].getWidth();
        this.state.painter.setColor(6871294);
        this.state.painter.setColor2(6871294);
        this.state.painter.fillRect(textBoxX, textY, this.state.vars[47] + (margin << 1), textHeight);
        this.state.vars[76] = textBoxX + margin;
        this.state.vars[77] = textY;
        this.state.vars[34] = textHeight;
        // Draws text vars[193] starting from line vars[11], which tick advances by one page every
        // three seconds.
        this.state.drawWrappedDefault(this.state.vars[193], this.state.vars[76], this.state.vars[77] + (this.state.getFontHeight() >> 1), this.state.vars[47], this.state.vars[34], this.state.vars[11], Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * sprites[54] must be loaded before drawStatLabel runs, because that method takes its own size
     * from this image.
     */
    public void loadPopupImages() {
        this.state.sprites[54] = new SpriteImage(this.state.canvas, this.state);
        this.state.sprites[54].loadImage("POPUPB");
        this.state.sprites[73] = new SpriteImage(this.state.canvas, this.state);
        this.state.sprites[73].loadImage("BORDER");
    }

    public void setScrollText(int textId) {
        this.state.vars[193] = textId;
        this.state.vars[11] = 0;
        this.state.vars[43] = this.state.countTextLines(textId, this.state.vars[47]);
        this.state.textPageTimer = 0L;
        this.state.vars[25] = this.state.vars[34] / (this.state.getFontHeight() + 3);
    }

    /**
     * Draws sprites[54] at the right end and a bar to its left. The bar is made of a 2-pixel top
     * edge, a body 6 pixels shorter than the image, a 2-pixel bottom edge and a 2-pixel shadow, so
     * its total height equals the image's.
     */
    public void drawStatLabel(int x, int y, int width, int labelId) {
        int imageWidth = this.state.sprites[54].getWidth();
        int imageHeight = this.state.sprites[54].getHeight() - 6;
        this.state.painter.drawFrame(this.state.sprites[54], x + width - imageWidth, y, Graphics.TOP | Graphics.LEFT);
        this.state.painter.setColor(14131543);
        this.state.painter.setColor2(14131543);
        this.state.painter.fillRect(x, y, width - imageWidth, 2);
        int y3 = y + 2;
        this.state.painter.setColor(12385530);
        this.state.painter.setColor2(12385530);
        this.state.painter.fillRect(x, y3, width - imageWidth, imageHeight);
        this.state.painter.setColor(14131543);
        this.state.painter.setColor2(14131543);
        this.state.painter.fillRect(x, y3, 2, imageHeight);
        int y4 = y3 + imageHeight;
        this.state.painter.setColor(14131543);
        this.state.painter.setColor2(14131543);
        this.state.painter.fillRect(x, y4, width - imageWidth, 2);
        int y5 = y4 + 2;
        this.state.painter.setColor(0);
        this.state.painter.setColor2(0);
        this.state.painter.fillRect(x, y5, width - imageWidth, 2);
        this.state.drawLabel(labelId, x + 6, y + 0, Graphics.TOP | Graphics.LEFT);
        this.state.painter.setClip(0, 0, this.state.width, this.state.height);
    }

    /**
     * Draws each edge twice: the first colour in strips just outside the rectangle, and the second
     * in strips just inside it. The corner squares outside the rectangle are left unpainted.
     */
    public void drawBorder(int x, int y, int width, int height, int thickness) {
        this.state.painter.setColor(16777215);
        this.state.painter.setColor2(16777215);
        this.state.painter.fillRect(x, y - thickness, width, thickness);
        this.state.painter.fillRect(x - thickness, y, thickness, height);
        this.state.painter.fillRect(x + width, y, thickness, height);
        this.state.painter.fillRect(x, y + height, width, thickness);
        this.state.painter.setColor(6186617);
        this.state.painter.setColor2(6186617);
        this.state.painter.fillRect(x, y, width, thickness);
        this.state.painter.fillRect(x, y, thickness, height);
        this.state.painter.fillRect((x + width) - thickness, y, thickness, height);
        this.state.painter.fillRect(x, (y + height) - thickness, width, thickness);
    }

    public void drawButton(int x, int y, int width, int height, int textLines, int thickness) {
        drawBorder(x, y, width, height, thickness);
        this.state.painter.setColor(6871294);
        this.state.painter.setColor2(6871294);
        // Fills inside the border, so the border stays visible on every side.
        this.state.painter.fillRect(x + thickness, y + thickness, width - (thickness * 2), height - (thickness * 2));
        int y2 = y - (this.state.getFontHeight() >> 2);
        // When vars[146] is 10, the text sits 2 pixels lower.
        if (this.state.vars[146] == 10) {
            this.state.drawWrappedDefault(textLines, x + 5, y2 + 1 + 2, width - 10, height, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            this.state.drawWrappedDefault(textLines, x + 5, y2 + 1, width - 10, height, 0, Graphics.TOP | Graphics.LEFT);
        }
        this.state.painter.setClip(0, 0, this.state.width, this.state.height);
    }

    /**
     * Every 3000 ms of accumulated time, moves the card text forward one page and wraps to the
     * first line after the last. The modulo keeps the remainder: 2900 plus 250 advances once and
     * leaves 150. Even a very large elapsed value advances only one page per call.
     */
    public void tick(int elapsed) {
        this.state.textPageTimer += elapsed;
        if (this.state.textPageTimer > 3000L) {
            this.state.vars[11] += this.state.vars[25];
            if (this.state.vars[11] >= this.state.vars[43]) {
                this.state.vars[11] = 0;
            }
            this.state.textPageTimer %= 3000L;
        }
    }

    /**
     * flags[73] decides which picture is loaded, slot 34 or slot 35, and drawResultScreen tests
     * the same flag to choose between them. vars[92] is reset so that the first confirm press in
     * handleEventQueue is counted again.
     */
    public void loadResultScreen() {
        createResultLabels();
        if (this.state.flags[73]) {
            if (this.state.sprites[34] == null) {
                this.state.sprites[34] = new SpriteImage(this.state.canvas, this.state);
            }
            this.state.sprites[34].setImage(this.state.canvas, "FILE", 5409);
        } else {
            if (this.state.sprites[35] == null) {
                this.state.sprites[35] = new SpriteImage(this.state.canvas, this.state);
            }
            this.state.sprites[35].setImage(this.state.canvas, "FILE", 5405);
        }
        if (this.state.sprites[2] == null) {
            this.state.sprites[2] = new SpriteImage(this.state.canvas, this.state);
        }
        this.state.sprites[2].setImage(this.state.canvas, "FILE", 5439);
        this.state.vars[92] = 0;
    }

    /**
     * Lays out the result screen from font height f: the list is 7f - (3f >> 2) tall, and the
     * picture area is the height minus 10f minus the list. With f = 12 on a 240x320 screen, that
     * is 75 and 125; landscape screens add f to the area.
     */
    public void drawResultScreen() {
        this.state.painter.setClip(0, 0, this.state.width, this.state.height);
        this.state.painter.setColor(6871294);
        this.state.painter.setColor2(6871294);
        this.state.painter.fillRect(0, 0, this.state.width, this.state.height);
        this.state.painter.setColor(6871294);
        this.state.painter.setColor2(6871294);
        this.state.painter.fillRect(0, 0, this.state.width, this.state.getFontHeight() * 3);
        this.state.painter.drawLine(0, (this.state.getFontHeight() * 3) + 2, this.state.width, (this.state.getFontHeight() * 3) + 2);
        this.state.painter.fillRect(0, this.state.height - 15, this.state.width, 15);
        this.state.painter.setColor(0);
        this.state.painter.setColor2(0);
        this.state.painter.fillRect(0, (this.state.height - 15) - 2, this.state.width, 3);
        // A vars[180] of -1 hides the heading and level number. Otherwise the number is shown
        // one-based.
        if (this.state.vars[180] != -1) {
            int titleWidth = this.state.textWidthById(this.state.vars[90]);
            int numberWidth = this.state.textWidth("" + (this.state.vars[180] + 1));
            this.state.drawLabel(this.state.vars[90], (this.state.width >> 1) - (numberWidth >> 1), 2, Graphics.TOP | Graphics.HCENTER);
            this.state.drawNumber(this.state.vars[180] + 1, (this.state.width + titleWidth >> 1) + 7, 2, Graphics.TOP | Graphics.HCENTER);
            this.state.drawLabel(this.state.vars[145], this.state.width / 2, 4 + this.state.getFontHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        int listHeight = 7 * this.state.getFontHeight() - (3 * this.state.getFontHeight() >> 2);
        int areaHeight = this.state.height - this.state.getFontHeight() * 10 - listHeight;
        if (this.state.width > this.state.height) {
            areaHeight += this.state.getFontHeight();
        }
        int areaTop = this.state.getFontHeight() * 3;
        this.state.painter.setClip(0, 0, this.state.width, this.state.height);
        if (this.state.flags[73]) {
            this.state.painter.drawFrame(this.state.sprites[34], (this.state.width - this.state.sprites[34].getWidth()) / 2, areaTop + (areaHeight - this.state.sprites[34].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        } else {
            this.state.painter.drawFrame(this.state.sprites[35], (this.state.width - this.state.sprites[35].getWidth()) / 2, areaTop + (areaHeight - this.state.sprites[35].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }
        if (this.state.flags[73]) {
            this.state.drawFrame((this.state.width - this.state.sprites[34].getWidth()) / 2 - 3, areaTop + (areaHeight - this.state.sprites[34].getHeight() >> 1) - 3, this.state.sprites[34].getWidth() + 6, this.state.sprites[34].getHeight() + 6);
        } else {
            this.state.drawFrame((this.state.width - this.state.sprites[35].getWidth()) / 2 - 3 + 1, areaTop + (areaHeight - this.state.sprites[35].getHeight() >> 1) - 3, this.state.sprites[35].getWidth() + 6, this.state.sprites[35].getHeight() + 6);
        }
        // Rows are sized to the widest of the four labels plus room for " 999" and label 203, then
        // centred.
        int labelWidth = 0;
        if (labelWidth < this.state.textWidthById(this.state.vars[26])) {
            labelWidth = this.state.textWidthById(this.state.vars[26]);
        }
        if (labelWidth < this.state.textWidthById(this.state.vars[63])) {
            labelWidth = this.state.textWidthById(this.state.vars[63]);
        }
        if (labelWidth < this.state.textWidthById(this.state.vars[123])) {
            labelWidth = this.state.textWidthById(this.state.vars[123]);
        }
        if (labelWidth < this.state.textWidthById(this.state.vars[79])) {
            labelWidth = this.state.textWidthById(this.state.vars[79]);
        }
        int rowWidth = labelWidth + (this.state.textWidth(" 999") + this.state.textWidthById(203));
        int rowLeft = this.state.width - rowWidth >> 1;
        int rowRight = rowLeft + rowWidth;
        int rankY = areaTop + areaHeight;
        this.state.painter.setColor(6871294);
        this.state.painter.setColor2(6871294);
        this.state.painter.drawLine(0, rankY - this.state.getFontHeight(), this.state.width, rankY - this.state.getFontHeight());
        this.state.painter.fillRect(0, rankY - this.state.getFontHeight() + 2, this.state.width, this.state.getFontHeight() * 2 - 4);
        this.state.painter.drawLine(0, rankY + this.state.getFontHeight(), this.state.width, rankY + this.state.getFontHeight());
        this.state.drawLabel(this.state.vars[137], rowLeft, rankY - 1, Graphics.VCENTER | Graphics.LEFT);
        this.state.drawNumber(this.state.levelScore, rowRight, rankY - 1, Graphics.VCENTER | Graphics.RIGHT);
        int listY = rankY + (this.state.getFontHeight() + (this.state.getFontHeight() >> 1));
        this.state.painter.setColor(9823742);
        this.state.painter.fillRect(2, listY, this.state.width - 2, listHeight);
        this.state.drawFrame(0, listY, this.state.width, listHeight);
        int coinY = listY + this.state.getFontHeight() + (this.state.getFontHeight() >> 2);
        this.state.drawLabel(this.state.vars[26], rowLeft, coinY, Graphics.VCENTER | Graphics.LEFT);
        // Label 203 is added to each row whose weight is 2 or more.
        if (this.state.happinessWeight >= 2) {
            this.state.drawLabel(203, rowRight - 2 * this.state.getFontHeight(), coinY, Graphics.VCENTER | Graphics.RIGHT);
        }
        this.state.drawNumber(this.state.vars[99], rowRight, coinY, Graphics.VCENTER | Graphics.RIGHT);
        int hueY = coinY + (this.state.getFontHeight() + (this.state.getFontHeight() >> 2));
        this.state.drawLabel(this.state.vars[63], rowLeft, hueY, Graphics.VCENTER | Graphics.LEFT);
        if (this.state.healthWeight >= 2) {
            this.state.drawLabel(203, rowRight - 2 * this.state.getFontHeight(), hueY, Graphics.VCENTER | Graphics.RIGHT);
        }
        this.state.drawNumber(this.state.vars[176], rowRight, hueY, Graphics.VCENTER | Graphics.RIGHT);
        int itemY = hueY + (this.state.getFontHeight() + (this.state.getFontHeight() >> 2));
        this.state.drawLabel(this.state.vars[123], rowLeft, itemY, Graphics.VCENTER | Graphics.LEFT);
        if (this.state.educationWeight >= 2) {
            this.state.drawLabel(203, rowRight - 2 * this.state.getFontHeight(), itemY, Graphics.VCENTER | Graphics.RIGHT);
        }
        this.state.drawNumber(this.state.vars[222], rowRight, itemY, Graphics.VCENTER | Graphics.RIGHT);
        int playY = itemY + (this.state.getFontHeight() + (this.state.getFontHeight() >> 2));
        this.state.drawLabel(this.state.vars[79], rowLeft, playY, Graphics.VCENTER | Graphics.LEFT);
        if (this.state.leisureWeight >= 2) {
            this.state.drawLabel(203, rowRight - 2 * this.state.getFontHeight(), playY, Graphics.VCENTER | Graphics.RIGHT);
        }
        this.state.drawNumber(this.state.vars[185], rowRight, playY, Graphics.VCENTER | Graphics.RIGHT);
        int messageY = listY + (listHeight + (this.state.getFontHeight() >> 1));
        // vars[180] equal to 9 gets its own footer: with flags[73] set, only label 291 is shown,
        // and without it, the usual message and both soft-key labels.
        int lastSlot = 9;
        if (this.state.vars[180] != lastSlot) {
            if (this.state.flags[73]) {
                this.state.drawWrappedDefault(this.state.vars[82], this.state.width >> 5, messageY, this.state.width - (this.state.width >> 5 << 1), this.state.getFontHeight() * 3, 0, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                this.state.drawWrappedDefault(this.state.vars[122], this.state.width >> 5, messageY, this.state.width - (this.state.width >> 5 << 1), this.state.getFontHeight() * 3, 0, Graphics.VCENTER | Graphics.HCENTER);
            }
            this.state.drawLabel(this.state.vars[218], 2, this.state.height - 4, Graphics.BOTTOM | Graphics.LEFT);
            this.state.drawLabel(this.state.vars[194], this.state.width, this.state.height - 4, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (this.state.flags[73]) {
            this.state.drawLabel(291, this.state.width, this.state.height - 4, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            this.state.drawWrappedDefault(this.state.vars[122], this.state.width >> 5, messageY, this.state.width - (this.state.width >> 5 << 1), this.state.getFontHeight() * 3, 0, Graphics.VCENTER | Graphics.HCENTER);
            this.state.drawLabel(this.state.vars[218], 2, this.state.height - 4, Graphics.BOTTOM | Graphics.LEFT);
            this.state.drawLabel(this.state.vars[194], this.state.width, this.state.height - 4, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (this.state.flags[73]) {
            this.state.drawLabel(this.state.vars[12], this.state.width / 2, this.state.height / 6 - 3 - 2, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            this.state.drawLabel(this.state.vars[98], this.state.width / 2, this.state.height / 6 - 3 - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Confirm (event 4) leaves to state 13 when vars[180] is -1. Otherwise vars[92] counts presses
     * and only the first calls handleSelect(true), so repeated presses don't advance twice. Event
     * 5 calls handleSelect(false), except at vars[180] 9 with flags[73] set, where it is ignored.
     */
    public void handleEventQueue(int elapsed) {
        for (int i = 0; i < this.state.vars[239]; i++) {
            switch (this.state.events[i]) {
                case 4:
                    if (this.state.vars[180] == -1) {
                        this.state.vars[146] = 13;
                        this.state.flags[36] = true;
                        releaseResultImages();
                    } else {
                        this.state.vars[92]++;
                        if (this.state.vars[92] == 1) {
                            handleSelect(true);
                        }
                        this.state.clearKeyEvents();
                    }
                    break;
                case 5:
                    if (this.state.vars[180] == 9) {
                        if (!this.state.flags[73]) {
                            handleSelect(false);
                        }
                    } else {
                        handleSelect(false);
                    }
                    this.state.clearKeyEvents();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets waitingForKey. updateInfoScreen does nothing until some other code clears that flag.
     */
    public void loadInfoScreen() {
        createResultLabels();
        if (this.state.sprites[37] == null) {
            this.state.sprites[37] = new SpriteImage(this.state.canvas, this.state);
        }
        this.state.sprites[37].setImage(this.state.canvas, "FILE", 5015);
        if (this.state.sprites[2] == null) {
            this.state.sprites[2] = new SpriteImage(this.state.canvas, this.state);
        }
        this.state.sprites[2].setImage(this.state.canvas, "FILE", 5439);
        this.state.vars[92] = 0;
        this.state.waitingForKey = true;
    }

    public void releaseInfoImage() {
        this.state.sprites[37] = null;
    }

    public void releaseResultImages() {
        this.state.sprites[34] = null;
        this.state.sprites[35] = null;
    }

    /**
     * Stores the text ids that drawResultScreen reads from vars, so this must run before that
     * method draws.
     */
    public void createResultLabels() {
        this.state.vars[12] = 201;
        this.state.vars[98] = 202;
        this.state.vars[137] = 204;
        this.state.vars[26] = 205;
        this.state.vars[63] = 207;
        this.state.vars[123] = 206;
        this.state.vars[79] = 208;
        this.state.vars[82] = 209;
        this.state.vars[122] = 210;
        this.state.vars[194] = 113;
        this.state.vars[218] = 114;
        this.state.vars[97] = 211;
        this.state.vars[119] = 291;
    }

    public void drawInfoScreen() {
        this.state.painter.setClip(0, 0, this.state.width, this.state.height);
        this.state.painter.setColor(6871294);
        this.state.painter.setColor2(6871294);
        this.state.painter.fillRect(0, 0, this.state.width, (this.state.height - 15) - 2);
        this.state.painter.setColor(6871294);
        this.state.painter.setColor2(6871294);
        int stripeY = this.state.height * 3 / 5;
        for (int i = 0; i < 2; i++) {
            this.state.painter.fillRect(0, stripeY + i * 70, this.state.width, 9);
            this.state.painter.drawLine(0, stripeY + i * 70 - 2, this.state.width, stripeY + i * 70 - 2);
            this.state.painter.drawLine(0, stripeY + i * 70 + 9 + 1, this.state.width, stripeY + i * 70 + 9 + 1);
        }
        this.state.painter.drawFrame(this.state.sprites[37], this.state.width >> 1, this.state.height >> 1, Graphics.VCENTER | Graphics.HCENTER);
        this.state.painter.setColor(6871294);
        this.state.painter.setColor2(6871294);
        this.state.painter.fillRect(0, this.state.height - 15, this.state.width, 15);
        this.state.painter.setColor(0);
        this.state.painter.setColor2(0);
        this.state.painter.fillRect(0, (this.state.height - 15) - 2, this.state.width, 3);
        // The panel sits above the 15-pixel footer and holds text 308, which is wrapped inside it.
        int panelY = this.state.height - 15 - 2 - (this.state.getFontHeight() << 2) - 2 - (this.state.getFontHeight() >> 1);
        int panelHeight = (this.state.getFontHeight() << 1) + this.state.getFontHeight() + 4 + (this.state.getFontHeight() >> 1);
        this.state.drawPanel(3, panelY, this.state.width - 6, panelHeight, 8715515);
        this.state.drawFrame(3, panelY, this.state.width - 6, panelHeight);
        this.state.drawWrappedDefault(308, 5, this.state.height - 15 - 2 - (this.state.getFontHeight() << 2) + (this.state.getFontHeight() >> 1), this.state.width - 10, (this.state.getFontHeight() << 1) + this.state.getFontHeight(), 0, Graphics.VCENTER | Graphics.HCENTER);
    }

    public void updateInfoScreen(int elapsed) {
        // Once waitingForKey is false, leaves for state 13, frees the info image and drops any
        // pending key events.
        if (!this.state.waitingForKey) {
            this.state.waitingForKey = false;
            this.state.vars[146] = 13;
            this.state.flags[36] = true;
            releaseInfoImage();
            this.state.clearKeyEvents();
        }
    }

    /**
     * In demo mode, switches the canvas to state 70 and returns before any other state changes or
     * image release. With flags[73] set, vars[142] is raised to at least vars[180] + 2 unless it
     * is 10: vars[180] of 3 with vars[142] of 4 gives 5. A save then advances vars[180], and
     * reaching vars[179] selects state 16 instead of 13.
     */
    public void handleSelect(boolean save) {
        if (this.state.canvas.demoMode) {
            this.state.canvas.setState(70);
            return;
        }
        if (this.state.flags[73]) {
            if (this.state.vars[142] != 10) {
                if (this.state.vars[142] < this.state.vars[180] + 2) {
                    this.state.vars[142] = this.state.vars[180] + 2;
                }
            }
            GameSound.getInstance(this.state).setEnabled(true, true);
            if (save) {
                this.state.vars[180]++;
                if (this.state.vars[180] >= this.state.vars[179]) {
                    this.state.vars[146] = 16;
                    this.state.flags[20] = false;
                } else {
                    HudManager.getInstance(this.state).setLevelLabels((byte) this.state.vars[180]);
                    this.state.vars[146] = 13;
                }
            } else {
                this.state.vars[146] = 13;
                this.state.flags[36] = true;
            }
        } else if (save) {
            HudManager.getInstance(this.state).setLevelLabels((byte) this.state.vars[180]);
            this.state.vars[146] = 13;
            this.state.flags[36] = false;
        } else {
            this.state.vars[146] = 13;
            this.state.flags[36] = true;
        }
        releaseResultImages();
    }

    /**
     * Each entry with mask bit 64 and a positive delay gives up one delay unit and adds 35 to
     * vars[99]. The cap of 100 applies only after the loop: three entries starting from 0 reach
     * 105 and end at 100.
     */
    public void applyRecovery() {
        for (int i = 0; i < this.state.delays.length; i++) {
            if (((this.state.masks[i] & 64) >> 6) == 1 && this.state.delays[i] > 0) {
                this.state.delays[i]--;
                this.state.vars[99] += 35;
            }
        }
        if (this.state.vars[99] > 100) {
            this.state.vars[99] = 100;
        }
    }

    /**
     * An entry counts down only while its delay is positive and mask bits 4 and 64 are both clear.
     * A skipped entry with bit 2 set has its two lowest mask bits cleared, because -4 keeps every
     * other bit.
     */
    public void updateTimers() {
        for (int i = 0; i < this.state.delays.length; i++) {
            if (this.state.delays[i] <= 0 || ((this.state.masks[i] & 4) >> 2) == 1 || ((this.state.masks[i] & 64) >> 6) == 1) {
                if (((this.state.masks[i] & 2) >> 1) == 1) {
                    this.state.masks[i] = (byte) (this.state.masks[i] & (-4));
                }
            } else {
                this.state.delays[i]--;
                // When a countdown reaches 0 without bit 2, the entry takes the title of the first
                // eventKinds match among the first vars[101] entries, gets bit 32, reloads its
                // delay from offsets, puts its amount in vars[112], refreshes the view and queues
                // an event. If there is no match, the title stays as it was.
                if (this.state.delays[i] == 0 && ((this.state.masks[i] & 2) >> 1) != 1) {
                    int j = 0;
                    while (true) {
                        if (j >= this.state.vars[101]) {
                            break;
                        } else if (this.state.eventKinds[j] == this.state.kinds[i]) {
                            this.state.title = this.state.eventTitles[j];
                            break;
                        } else {
                            j++;
                        }
                    }
                    this.state.masks[i] = (byte) (this.state.masks[i] | 32);
                    this.state.delays[i] = this.state.offsets[i];
                    this.state.vars[112] = this.state.amounts[i];
                    GameView.getInstance(this.state).refresh();
                    this.state.queueEvent(2, 143, 1, 7);
                }
            }
        }
        // Runs on every call, whether or not a timer fired.
        this.state.dequeueEvent();
    }
}
