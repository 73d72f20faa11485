/*
 * Handles menu rows, their actions, the in-game overlays and the music loop, and passes ids of
 * 6000 and up on to GameSound. selectMenuSet stores the set in vars[111]. play opens a row of that
 * set, keeps its cycleTable index in vars[95] and its item count in vars[10]. drawRow later reads
 * that same row, and the key handlers receive it. A set must be selected before play opens a row
 * of it, because play indexes MENU_BASE with vars[111]. The overlay methods share vars[111] and
 * menuRow with the menus to tell which screen is open.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The menu and screen manager: opens the menu rows of GameScreen.cycleTable, runs their actions,
 * routes keys to Controller by row type, and draws the current row and the in-game overlays.
 * Sound effect ids (6000 and up) go on to GameSound.
 */
public class SoundManager {
    private static SoundManager instance;
    private GameScreen state;
    /**
     * Milliseconds added up by updateSound since the music was last started.
     */
    private int musicTime;

    private SoundManager(GameScreen state) {
        this.state = state;
    }

    /**
     * The first call creates the only instance; later calls return it and ignore their argument.
     */
    public static SoundManager getInstance(GameScreen state) {
        if (instance == null) {
            instance = new SoundManager(state);
        }
        return instance;
    }

    /** Selects the menu set whose rows play() opens (-1: none). */
    public void selectMenuSet(int set) {
        state.vars[111] = set;
        // Set -1 clears the parent rows together with the set.
        state.parentRows = set < 0 ? null : GameScreen.MENU_PARENTS[set];
    }

    /** Opens row n of the current menu set; -1 leaves the menus; a sound id plays that sound. */
    public void play(int n) {
        // Sound ids are tested first, so they never touch the menu state below.
        if (n >= 6000) {
            GameSound.getInstance(state).play(n);
            return;
        }
        if (n < 0) {
            leave();
            return;
        }
        state.menuRow = n;
        // The set's base index plus the row number picks the cycleTable row; with a base of 10 and
        // n = 3, row 13 opens.
        state.vars[95] = GameScreen.MENU_BASE[state.vars[111]] + n;
        short[] row = GameScreen.cycleTable[state.vars[95]];
        // A row holds its type and the selected item in its first two shorts, then three shorts
        // per item, so a row of length 11 has three items; item k's last short is row[4 + 3k].
        state.vars[10] = (row.length - 2) / 3;
        state.flags[42] = true;
        state.flags[57] = true;
        state.vars[143] = 0;
        state.vars[86] = 1;
        switch (row[0]) {
            case GameScreen.LEVEL:
                // Level rows start at the value in vars[142], and cursorY is set one below it, the
                // zero-based form that START_LEVEL later reads.
                row[1] = (short) state.vars[142];
                state.cursorY = row[1] - 1;
                break;
            case GameScreen.TEXT:
            case GameScreen.PAGE:
                // With a width of 240 and a 16-pixel font the panel is 180 + 16 = 196 wide, starts
                // at (240 - 196) / 2 + 4 = 26 and has 188 pixels for text; narrow screens are
                // computed as if 128 wide.
                int panel = Math.max(state.width, 128) * 3 / 4 + state.getFontHeight();
                state.vars[76] = ((state.width - panel) >> 1) + 4;
                // The constants add up to height - 79, which is 241 on a 320-pixel screen.
                state.vars[77] = state.height - 15 - 60 - 4 - 2 + 2;
                state.vars[47] = panel - 8;
                state.vars[34] = 54;
                GameController.getInstance(state).setScrollText(row[2]);
                break;
            case GameScreen.LANGUAGE:
                // Every item is checked; when none has the current language's index, row[1] keeps
                // its old value, and the check at the end resets it if it is out of range.
                for (int i = 4; i < row.length; i += 3) {
                    if (row[i] == state.canvas.languageIndex) {
                        row[1] = (short) ((i - 4) / 3);
                    }
                }
                break;
            case GameScreen.SCORES:
                // Rows of 22 pixels fit below a 70-pixel margin; at height 320 with a 16-pixel
                // font (320 - 70 - 8) / 22 = 11, which is capped to 10.
                state.vars[108] = Math.min(10, (state.height - 70 - (state.getFontHeight() >> 1)) / 22);
                break;
            default:
                // Without a buy URL the count drops by one, so the last item, BUY, cannot be
                // reached.
                if (row[row.length - 1] == GameScreen.BUY && !state.canvas.hasBuyUrl(true)) {
                    state.vars[10]--;
                }
                if (row.length > 4 && row[4] == GameScreen.SOUND_TOGGLE) {
                    // The toggle item's label follows the current music state each time the row
                    // opens.
                    row[2] = (short) (state.canvas.musicEnabled ? 261 : 262);
                }
                break;
        }
        // Keeps the stored selection inside the item count; level rows keep the value taken from
        // vars[142].
        if (row[1] >= state.vars[10] && row[0] != GameScreen.LEVEL) {
            row[1] = 0;
        }
    }

    private void leave() {
        // Only states 15 and 9 are handled; in any other state leaving does nothing.
        if (state.vars[146] == 15) {
            state.canvas.setState(69);
        } else if (state.vars[146] == 9) {
            state.flags[21] = false;
            state.flags[72] = false;
            state.flags[47] = false;
            selectMenuSet(-1);
            closeOverlay();
        }
    }

    /**
     * Runs a menu item's action. While a message is on screen GameLogic calls it every frame
     * with the elapsed time instead: then it reads the keys of the message box.
     */
    public void runAction(int code) {
        // While a message is shown, the argument is not used as an action code.
        if (state.flags[40]) {
            updateStatusScreen();
            return;
        }
        switch (code) {
            case GameScreen.START_LEVEL:
                startLevel(state.cursorY);
                break;
            case GameScreen.FREE_PLAY:
                startLevel(-1);
                break;
            case GameScreen.CONTINUE:
                // The same value as the opened level row's starting selection, one below
                // vars[142].
                startLevel(state.vars[142] - 1);
                break;
            case GameScreen.SOUND_ON:
            case GameScreen.SOUND_OFF:
                GameSound.getInstance(state).setEnabled(code == GameScreen.SOUND_ON, true);
                // Moves on to state 12, the state that Emulator.toMainMenu waits for after the
                // sound choice.
                state.vars[146] = 12;
                break;
            case GameScreen.SOUND_TOGGLE:
                GameSound.getInstance(state).setEnabled(!state.canvas.musicEnabled, true);
                break;
            case GameScreen.BUY:
                state.canvas.variant = 8;
                state.canvas.setState(70);
                break;
            case GameScreen.RESUME:
                leave();
                break;
            case GameScreen.QUIT_LEVEL:
                // leave runs first so that in state 9 the overlay is closed; afterwards the state
                // change is the same as startLevel's except that flags[36] is true.
                leave();
                state.vars[146] = 13;
                state.flags[36] = true;
                break;
            case GameScreen.MAIN_MENU:
                selectMenuSet(1);
                state.vars[146] = 15;
                break;
        }
    }

    private void startLevel(int level) {
        // The byte cast keeps -1 for free play, which setLevelLabels turns into label 244; levels
        // from 0 get 276 plus the level.
        state.vars[180] = level;
        HudManager.getInstance(state).setLevelLabels((byte) level);
        state.vars[146] = 13;
        state.flags[36] = false;
    }

    /** Fire on a row: the row type's handler in Controller. */
    public void fireRow(short[] row) {
        Controller control = Controller.getInstance(state);
        switch (row[0]) {
            case GameScreen.SELECT:
            case GameScreen.LEVEL:
                control.enterItem(row);
                break;
            case GameScreen.CONFIRM:
                control.confirmItem(row);
                break;
            case GameScreen.PAGE:
                control.closePage();
                break;
            default:
                control.activateItem(row);
                break;
        }
    }

    /** Arrow keys on a row: the row type's handler in Controller. */
    public void dispatch(short[] row, int dx, int dy) {
        Controller control = Controller.getInstance(state);
        switch (row[0]) {
            case GameScreen.LEVEL:
                // The horizontal step wins: dx = -1, dy = 0 steps by -1, and dx = 0, dy = 1 steps
                // by 1.
                control.stepValue(row, dx != 0 ? dx : dy, 0);
                break;
            case GameScreen.TEXT:
            case GameScreen.PAGE:
            case GameScreen.SCORES:
                control.changeCounter(row, dx, dy);
                break;
            default:
                control.adjustValue(row, dx != 0 ? dx : dy, 0);
                break;
        }
    }

    /** Draws the current menu row by its type (called by GameView.drawHud). */
    public void drawRow() {
        GameView view = GameView.getInstance(state);
        short[] row = GameScreen.cycleTable[state.vars[95]];
        switch (row[0]) {
            case GameScreen.LEVEL:
                view.drawLevelRow(row);
                break;
            case GameScreen.TEXT:
            case GameScreen.PAGE:
                view.drawMenu(row);
                break;
            case GameScreen.LANGUAGE:
                view.drawStatus(row);
                break;
            case GameScreen.SCORES:
                view.drawScoresRow(row);
                // drawTotal is drawn with row[1] set to 1; resetting it leaves the stored
                // selection of a scores row at 0 after every draw.
                row[1] = 1;
                view.drawTotal(row);
                row[1] = 0;
                break;
            default:
                // Questions are indexed like cycleTable rows, and -1 means the row has none;
                // otherwise the question is drawn as a three-short row of type, selection 0 and
                // text.
                short question = GameScreen.QUESTIONS[state.vars[95]];
                if (question != -1) {
                    view.drawStatus(new short[] { row[0], 0, question });
                }
                view.drawChoiceRow(row);
                break;
        }
    }

    // ---- in-game overlays ----

    public void updatePauseScreen(int elapsed) {
        // The first update after another set was selected opens row 0 of set 2; later updates only
        // pass on input.
        if (state.vars[111] != 2) {
            selectMenuSet(2);
            play(0);
        }
        state.menuInput();
    }

    public void drawPauseScreen() {
        GameView.getInstance(state).drawHud();
    }

    public void openOptionsScreen(int page) {
        selectMenuSet(2);
        // Options pages are the rows of set 2 that start at row 3.
        play(3 + page);
    }

    public void updateOptionsScreen(long elapsed) {
        state.menuInput();
    }

    /** The options overlay closes when its row is left. */
    public void closeOptionsIfLeft(long elapsed) {
        // The overlay closes as soon as another menu set is selected or the open row is no longer
        // 3.
        if (state.vars[111] != 2 || state.menuRow != 3) {
            state.flags[47] = false;
            selectMenuSet(-1);
            closeOverlay();
        }
    }

    /** Back on the map from a menu: the menu rows use cursorY too, so the cursor is set again, as GameLogic.closeFiguresScreen does. */
    private void closeOverlay() {
        GameLogic.getInstance(state).clampCursor();
        MapController.getInstance(state).markDirty();
    }

    public void drawOptionsScreen() {
        GameView.getInstance(state).drawHud();
    }

    public void openFiguresScreen() {
        state.vars[36] = -1;
    }

    /** The city's figures; any key closes them. */
    public void drawFiguresScreen() {
        int w = state.width - 16;
        int pitch = state.getFontHeight() + 2;
        int y = 32;
        state.drawPanel(8, y, w, pitch * 8 + 8, 0x68D8FE);
        state.drawFrame(8, y, w, pitch * 8 + 8);
        y += 4;
        // Labels and figures are paired by index; a figure of -1 draws only its label.
        int[] labels = { 286, 287, 288, 205, 207, 206, 208, 289 };
        // A vars[85] of 99999 is turned into -1, so only its label is shown.
        int[] figures = { state.funds, state.vars[224], state.vars[85] == 99999 ? -1 : state.vars[85],
                state.vars[99], state.vars[176], state.vars[222], state.vars[185], state.vars[102] };
        for (int i = 0; i < figures.length; i++, y += pitch) {
            state.drawLabel(labels[i], 14, y, Graphics.TOP | Graphics.LEFT);
            if (figures[i] != -1) {
                state.drawNumber(figures[i], state.width - 14, y, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    public void updateFiguresScreen(int elapsed) {
        for (int i = 0; i < state.vars[239]; i++) {
            if (state.events[i] >= 4) {
                GameLogic.getInstance(state).closeFiguresScreen();
            }
        }
    }

    /** The message box over the map. */
    public void drawStatusScreen() {
        int w = state.width - 16;
        int pitch = state.getFontHeight() + 3;
        // A message whose message[3] is 7 gets a title line one pitch high, read from message[4].
        int titled = state.message[3] == 7 ? pitch : 0;
        // The box fits the wrapped text plus 8 pixels of padding; three lines with a 12-pixel font
        // give pitch 15 and h = 53, so on a 320-pixel screen the box starts at 320 - 15 - 53 - 4 =
        // 248.
        int h = state.countTextLines(state.message[1], w - 8) * pitch + titled + 8;
        int y = state.height - 15 - h - 4;
        state.drawPanel(8, y, w, h, 0x68D8FE);
        state.drawFrame(8, y, w, h);
        if (titled != 0) {
            state.drawLabel(state.message[4], state.width >> 1, y + 4, Graphics.TOP | Graphics.HCENTER);
        }
        state.drawWrappedDefault(state.message[1], 12, y + 4 + titled, w - 8, h - 8 - titled, 0, Graphics.TOP | Graphics.HCENTER);
    }

    private void updateStatusScreen() {
        for (int i = 0; i < state.vars[239]; i++) {
            // Events 4 and 5 both dismiss the message; HudManager reads the same two codes as
            // choose and back.
            if (state.events[i] == 4 || state.events[i] == 5) {
                state.clearKeyEvents();
                state.closeMessage();
            }
        }
    }

    /** Restarts the music loop while sound is on. */
    public void updateSound(int elapsed) {
        musicTime += elapsed;
        // Time keeps adding up while music is off, so after sound is turned back on the loop
        // starts on the first update once 20 seconds have passed.
        if (musicTime > 20000 && state.canvas.musicEnabled) {
            musicTime = 0;
            state.canvas.playSound(0);
        }
    }
}
