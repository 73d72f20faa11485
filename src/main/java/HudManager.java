/**
 * The action popup: the four icons of hudSprites around the map cursor (0 left: pause,
 * 1 above: the action for the cell, 2 right: options, 3 below: demolish or info).
 * The arrows select an icon that exists, fire chooses it, back closes the popup.
 */
public class HudManager {
    private static HudManager instance;
    private GameScreen state;
    /**
     * Starts on the top icon, the action for the cell.
     */
    private int selected = 1;

    private HudManager(GameScreen state) {
        this.state = state;
    }

    /**
     * The first GameScreen passed in is kept. Later arguments are ignored.
     */
    public static HudManager getInstance(GameScreen state) {
        if (instance == null) {
            instance = new HudManager(state);
        }
        return instance;
    }

    public void draw() {
        // If the selected icon is gone, the selection falls back to the top icon, or else the left
        // one.
        if (state.hudSprites[selected] == null) {
            selected = state.hudSprites[1] != null ? 1 : 0;
        }
        int cx = state.vars[210] + state.vars[198] * 12;
        int cy = state.screenY + state.vars[164] * 12;
        for (int i = 0; i < 4; i++) {
            SpriteImage icon = state.hudSprites[i];
            if (icon != null) {
                // Icons are 24 px, placed 28 px from the centre. They are clamped to stay between
                // the 24 px top bar (2 + 24 = 26) and the 15 px bottom bar (height - 15 - 24 - 2 =
                // height - 41).
                int x = Math.max(2, Math.min(state.width - 26, cx - 12 + (i == 0 ? -28 : i == 2 ? 28 : 0)));
                int y = Math.max(26, Math.min(state.height - 41, cy - 12 + (i == 1 ? -28 : i == 3 ? 28 : 0)));
                state.drawBorderedSprite(icon, x, y, i == selected ? 0xFFFF00 : 0x203040, 0xFFFFFF);
            }
        }
    }

    public void handleKey(int elapsed) {
        for (int i = 0; i < state.vars[239]; i++) {
            int event = state.events[i];
            // Up selects the top icon (1), down the bottom (3), left the left (0) and right the
            // right (2). An arrow toward a missing icon is ignored.
            int side = event == 0 ? 1 : event == 1 ? 3 : event == 2 ? 0 : event == 3 ? 2 : -1;
            if (side != -1 && state.hudSprites[side] != null) {
                selected = side;
            } else if (event == 4) {
                state.flags[12] = false;
                GameLogic.getInstance(state).update();
                GameLogic.getInstance(state).handleMenuChoice(selected);
                return;
            } else if (event == 5 || event == 7) {
                state.flags[12] = false;
                GameLogic.getInstance(state).handleMenuChoice(-2);
                return;
            }
        }
    }

    /** The labels the result screen shows for the level that is about to load. */
    public void setLevelLabels(byte level) {
        state.vars[90] = 252;
        // A negative level shows label 244. Otherwise level n shows 276 + n, so level 3 shows 279.
        state.vars[145] = level < 0 ? 244 : 276 + level;
    }
}
