/**
 * Dispatches UI actions: menu selection, cursor movement, value changes,
 * item navigation and state transitions.
 */
public class Controller {

    /**
     * One shared instance for the whole program.
     */
    private static Controller instance;
    private GameScreen screen;

    private Controller(GameScreen screen) {
        this.screen = screen;
    }

    /**
     * Only the first call's screen is stored; later calls ignore the argument and return that same
     * instance.
     */
    public static Controller getInstance(GameScreen screen) {
        if (instance == null) instance = new Controller(screen);
        return instance;
    }

    /** Closes a page row: back to its parent row, or out of the menus. */
    public void closePage() {
        // Nothing happens unless flags[42] is set.
        if (!screen.flags[42]) return;

        // With vars[146] at 15, row 4 plays -1 instead of going to its parent row.
        if (screen.vars[146] == 15 && screen.menuRow == 4) {
            SoundManager.getInstance(screen).play(-1);
            return;
        }
        // A parentRows entry below -1 marks a top row: cursor2 is cleared and the state finished;
        // any other value is the row passed to play.
        if (screen.parentRows[screen.menuRow] < -1) {
            screen.cursor2 = -1;
            screen.finishState();
        } else {
            SoundManager.getInstance(screen).play(screen.parentRows[screen.menuRow]);
        }
    }

    /** Handle Back / Escape behavior. */
    public void handleBack() {
        // vars[146] is 20 after the first language choice in updateSelection; Back turns it to 12.
        if (screen.vars[146] == 20) {
            screen.vars[146] = 12;
            return;
        }
        // These special cases come before the flags[42] test, so they apply even when closing
        // pages is switched off.
        if (screen.vars[146] == 15 && screen.menuRow == 0) {
            screen.flags[11] = false;
            SoundManager.getInstance(screen).play(9);
            return;
        }
        if (screen.vars[146] == 15 && screen.menuRow == 3) {
            SoundManager.getInstance(screen).play(0);
            return;
        }
        if (screen.vars[146] == 15 && screen.menuRow == 4) {
            SoundManager.getInstance(screen).play(-1);
            return;
        }
        if (screen.vars[146] == 9 && screen.menuRow == 7) {
            screen.pendingUp = -1;
            SoundManager.getInstance(screen).play(4);
            return;
        }

        if (!screen.flags[42])
            return;

        if (screen.parentRows[screen.menuRow] < -1) {
            screen.cursor2 = -1;
            screen.finishState();
        } else {
            SoundManager.getInstance(screen).play(screen.parentRows[screen.menuRow]);
        }
    }

    /** Move cursor by (dx,dy) in current menu type. */
    public void moveCursor(int dx, int dy) {
        // Passes the current row of cycleTable, picked by vars[95], along with both deltas.
        SoundManager.getInstance(screen).dispatch(screen.cycleTable[screen.vars[95]], dx, dy);
    }

    /** Increase/decrease the shared value for the current control. */
    public void adjustValue(short[] item, int dir, int flag) {
        // Wraps modulo vars[10]; with vars[10] at 5, item[1] 0 and dir -1, Java's remainder gives
        // -1, which the correction turns into 4.
        if (dir != 0) {
            short dx = (short) (item[1] + dir);
            short newValue = (short) (dx % screen.vars[10]);
            if (newValue < 0)
                newValue += screen.vars[10];
            // The skipping rules apply only when tileMap holds exactly one entry.
            if (screen.tileMap.length == 1) {
                if (screen.menuRow == 0 && screen.vars[111] == 2
                        && (item[1] == 0 || item[1] != 2 || item[1] != 3 || item[1] != 5)) {
                    // Values 1 and 4 are stepped over: forward to 1 lands on 2, forward to 4 wraps
                    // to 0, backward to 1 lands on 0 and backward to 4 lands on 3.
                    if (dir > 0 && newValue == 1)
                        item[1] = 2;
                    else if (dir > 0 && newValue == 4)
                        item[1] = 0;
                    else if (dir < 0 && newValue == 1)
                        item[1] = 0;
                    else if (dir < 0 && newValue == 4)
                        item[1] = 3;
                    else
                        item[1] = newValue;
                } else if (screen.menuRow == 15 && screen.vars[111] == 1 && item[1] == 0) {
                    // value stays unchanged
                } else {
                    item[1] = newValue;
                }
            } else {
                item[1] = newValue;
            }
        }

    }

    /** Apply the selected entry of the current menu. */
    public void updateSelection() {
        // These two flags hold back the sound calls until after the flags[63] check below.
        boolean loopSound = false;
        boolean chooseRestore = false;

        // Without flags[57], the only effect is clearing ready at the end.
        if (screen.flags[57]) {
            if (screen.vars[111] == 10 || screen.vars[111] == 1 && screen.menuRow == 7) {
                // In a row, index 1 holds the selected entry and entry i's language is at 3 + 3i +
                // 1; entry 2 reads index 10, the slot enterItem treats as the action id.
                short itemIndex = screen.cycleTable[screen.vars[95]][1];
                screen.canvas.languageIndex = screen.cycleTable[screen.vars[95]][3 + itemIndex * 3 + 1];
                // A savedLanguage of -1 means none has been stored yet. The first choice also
                // writes extra 1, sets vars[146] to 20 for handleBack, and clears elapsed2 and
                // sprites[72].
                if (screen.canvas.savedLanguage == -1) {

                    screen.canvas.setExtra(1, 1);
                    screen.canvas.setExtra(2, screen.canvas.languageIndex);
                    screen.canvas.saveRecords();
                    screen.canvas.savedLanguage = screen.canvas.languageIndex;
                    screen.canvas.loadTexts(false);
                    screen.vars[146] = 20;
                    screen.elapsed2 = 0;
                    screen.sprites[72] = null;
                    loopSound = true;
                } else {
                    // A later change only stores the new language and reloads the texts.
                    screen.canvas.setExtra(2, screen.canvas.languageIndex);
                    screen.canvas.saveRecords();
                    screen.canvas.savedLanguage = screen.canvas.languageIndex;
                    screen.canvas.loadTexts(false);
                    chooseRestore = true;
                }
            } else {
                // Every other menu hands its whole current row to fireRow.
                SoundManager.getInstance(screen).fireRow(screen.cycleTable[screen.vars[95]]);
            }

            if (screen.menuRow == 1 && screen.vars[111] == 0
                    && screen.flags[37]) {
                screen.flags[63] = true;
            }
            if (loopSound) {
                screen.flags[11] = false;
                SoundManager.getInstance(screen).selectMenuSet(0);
                SoundManager.getInstance(screen).play(1);
            }
            if (chooseRestore) {
                screen.flags[11] = false;
                SoundManager.getInstance(screen).play(5);
            }
        }
        // ready is cleared on every call, whichever branch ran.
        screen.ready = false;
    }

    /**
     * Adjust a direction-like value taking into account cursor position logic.
     */
    public void adjustDirection(short[] item, int dir, int flag) {
        // Falls back to adjustValue unless mode is 0, or mode is 1 with cursorX at 0; in those
        // cases the value is pinned to 1.
        if ((screen.mode != 1 || screen.cursorX != 0) && screen.mode != 0) {
            adjustValue(item, dir, flag);
        } else {
            item[1] = 1;
        }
    }

    /** Step through indexed values, wrapping around at the ends. */
    public void stepValue(short[] item, int dir, int flag) {
        // In menuRow 1, vars[142] is the last index. Here the range starts at 0 with cursorY -1;
        // in the other branch it starts at 1 with cursorY 0.
        if (screen.mode == 1 && screen.cursorX == 0) {
            if (item[1] == screen.vars[142] && dir > 0
                    && screen.menuRow == 1) {
                item[1] = 0;
                screen.cursorY = -1;
                return;
            }
            if (item[1] == 0 && dir < 0
                    && screen.menuRow == 1) {
                item[1] = (short) screen.vars[142];
                screen.cursorY = (byte) (screen.vars[142] - 1);
                return;
            }
        } else {
            if (item[1] == screen.vars[142] && dir > 0
                    && screen.menuRow == 1) {
                item[1] = 1;
                screen.cursorY = 0;
                return;
            }
            if (item[1] == 1 && dir < 0
                    && screen.menuRow == 1) {
                item[1] = (short) screen.vars[142];
                screen.cursorY = (byte) (screen.vars[142] - 1);
                return;
            }
        }

        // Otherwise a plain modulo step, with cursorY moving the same way as dir.
        if (dir != 0) {
            short dx = (short) (item[1] + dir);
            short newValue = (short) (dx % screen.vars[10]);
            if (newValue < 0)
                newValue += screen.vars[10];
            item[1] = newValue;
            if (dir > 0)
                screen.cursorY++;
            else
                screen.cursorY--;

            if (screen.mode == 1 && screen.cursorX == 0 && item[1] == 0 && dir > 0)
                screen.cursorY = -1;
        }
    }

    /** Handle increment/decrement of numeric counters. */
    public void changeCounter(short[] item, int dx, int dy) {
        // vars[86] stays between 1 and 11 - vars[108], so vars[108] of 3 caps it at 8; vars[143]
        // stays between 0 and vars[43] - vars[25].
        if (dy > 0) {
            if (screen.vars[86] < 10 - screen.vars[108] + 1)
                screen.vars[86]++;
            if (screen.vars[143] < screen.vars[43] - screen.vars[25])
                screen.vars[143]++;
        } else if (dy < 0) {
            if (screen.vars[86] > 1)
                screen.vars[86]--;
            if (screen.vars[143] > 0)
                screen.vars[143]--;
        }
    }

    /** Apply an item entry into the selection instance. */
    public void enterItem(short[] item) {
        // Clears the flag that confirmItem sets before running an action.
        screen.flags[15] = false;
        screen.cursorY = (byte) (item[1] - 1);
        // vars[142] becomes 10 when either flags[30] or flags[29] is set.
        if (!screen.flags[30]) {
            if (screen.flags[29]) {
                screen.vars[142] = 10;
            }
        } else
            screen.vars[142] = 10;

        if (screen.vars[111] != 0)
            screen.flags[5] = true;

        // Entry triple: pos+1 is the target passed to play and pos+2 the action id, with a
        // negative id meaning no action; item[1] 2 gives pos 8.
        int pos = item[1] * 3 + 2;
        if (item[pos + 2] >= 0) {
            SoundManager.getInstance(screen).runAction(item[pos + 2]);
        }

        // In this one case the next target, pos+1 plus one, is played instead.
        if (screen.vars[142] < 3 && screen.menuRow == 0 && item[1] == 1
                && screen.vars[111] == 1) {
            screen.flags[11] = false;
            SoundManager.getInstance(screen).play(item[pos + 1] + 1);
        } else {
            screen.flags[11] = false;
            SoundManager.getInstance(screen).play(item[pos + 1]);
        }
    }

    /** Execute a special item action. */
    public void activateItem(short[] item) {
        int pos = item[1] * 3 + 2;
        if (item[pos + 2] >= 0) {
            SoundManager.getInstance(screen).runAction(item[pos + 2]);
        }

        // Row 3 entry 0 with vars[111] at 1 sets flags[0] and always plays 0.
        if (screen.menuRow == 3 && screen.vars[111] == 1 && item[1] == 0) {
            screen.flags[0] = true;
            SoundManager.getInstance(screen).play(0);
        } else {
            SoundManager.getInstance(screen).play(item[pos + 1]);
        }
    }

    /** Confirm selection of an item. */
    public void confirmItem(short[] item) {
        // Does nothing when the action id is negative. Row 2 entry 1 runs its action only in mode
        // 0; in other modes it resets cursorY and plays 4.
        int pos = item[1] * 3 + 2;
        if (item[pos + 2] >= 0) {
            if (screen.menuRow == 2 && item[1] == 1) {
                if (screen.mode == 0) {
                    SoundManager.getInstance(screen).runAction(item[pos + 2]);
                } else {
                    screen.cursorY = -1;
                    SoundManager.getInstance(screen).play(4);
                }
            } else {
                screen.flags[15] = true;
                SoundManager.getInstance(screen).runAction(item[pos + 2]);
            }
        }
    }
}
