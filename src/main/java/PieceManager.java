/**
 * Keeps a pool of 20 animated pieces for a GameScreen that wander over tiles for which
 * GameView.isRoadAt is true. Each slot pairs a sprite in state.pieces with a six-byte record in
 * state.pieceData (type, direction, tile column, tile row, x and y pixel offset), where -1 marks
 * an empty slot, and state.vars[231] counts the occupied slots. setupStage must run through
 * sub-states 10, 20 and 30 before any other method touches the arrays. After that, update sets the
 * live count from vars[207], advanceTimer moves pieces a pixel per tick, and animatePieces and
 * drawPieces show them on screen at tile*24 plus the scroll in vars[139] and vars[138].
 * updateTileNeighbors stands apart: it picks tile sprites from the ids of a tile's four neighbors.
 */
public class PieceManager {
    /**
     * Shared single instance; the screen passed on the first getInstance call is the one every
     * later call uses, whatever screen they pass.
     */
    private static PieceManager instance;
    private GameScreen state;

    private PieceManager(GameScreen screen) {
        this.state = screen;
    }

    public static PieceManager getInstance(GameScreen screen) {
        if (instance == null) {
            instance = new PieceManager(screen);
        }
        return instance;
    }

    /**
     * vars[231] is the occupied-slot count that spawnPiece, placePiece and removePiece keep in
     * step with pieceData; zeroing it alone leaves the records untouched.
     */
    public void resetCarCount() {
        state.vars[231] = 0;
    }

    /**
     * Staged setup: sub-state 10 allocates the arrays, 20 fills slots 0-9 and 30 fills slots
     * 10-19, so 10 must come first or the later stages index null arrays.
     */
    public void setupStage() {
        switch (state.subState) {
            case 10: {
                state.spawnTimer = 0L;
                state.vars[231] = 0;
                if (state.pieces != null) {
                    for (int i = 0; i < state.pieces.length; i++) {
                        if (state.pieces[i] != null) {
                            state.pieces[i] = null;
                            state.pieces[i] = null;
                        }
                    }
                }
                state.pieces = null;
                // Fixed capacity of 20; the loops elsewhere in this class hard-code 20 and
                // 24-pixel tiles, so a change here must be made there too.
                state.pieces = new AnimatedSprite[20];
                state.pieceData = null;
                state.pieceData = new byte[20][];
                for (int i = 0; i < 20; i++) {
                    state.pieceData[i] = new byte[6];
                }
                state.setProgress(20);
                break;
            }
            case 20:
            case 30: {
                // Maps sub-state to first slot: 20 gives slots 0-9, 30 gives slots 10-19.
                int base = state.subState - 20;
                for (int i = base; i < base + 10; i++) {
                    short[] frames = null;
                    int type = GameView.getInstance(state).randomInRange(0, 5);
                    // Only draws below 4 get a one-entry frame list of 1792+type; any other draw
                    // passes null frames to createNode.
                    if (type < 4) {
                        frames = new short[1];
                        frames[0] = (short) (1792 + type);
                    }
                    // Progress runs 21 to 40 across the two fill stages, continuing from the 20
                    // set at allocation.
                    state.setProgress(21 + i);
                    state.pieces[i] = state.spriteFactory.createNode(2, state.spriteGroup, frames);
                    // New slots start empty (all six fields -1), so nothing draws or moves until
                    // placePiece fills them.
                    state.pieceData[i][0] = -1;
                    state.pieceData[i][1] = -1;
                    state.pieceData[i][2] = -1;
                    state.pieceData[i][3] = -1;
                    state.pieceData[i][4] = -1;
                    state.pieceData[i][5] = -1;
                }
                break;
            }
        }
    }

    /**
     * Empties every slot without releasing the sprites, so the pool can be reused without another
     * setupStage; the arrays must already exist.
     */
    public void clearPieces() {
        state.spawnTimer = 0L;
        state.vars[231] = 0;
        for (int i = 0; i < 20; i++) {
            state.pieceData[i][0] = -1;
            state.pieceData[i][1] = -1;
            state.pieceData[i][2] = -1;
            state.pieceData[i][3] = -1;
            state.pieceData[i][4] = -1;
            state.pieceData[i][5] = -1;
        }
    }

    /**
     * Moves the live count toward count with at most count steps, rechecking the target before
     * each one. Example: target 2 from 0 calls spawnPiece up to twice and stops as soon as
     * vars[231] reaches 2; a failed spawn simply uses up a step.
     */
    public void adjustPieceCount(int count) {
        int[] stats = state.vars;
        if (count == stats[231]) {
            return;
        }
        for (int i = 0; i < count; i++) {
            if (count == stats[231]) {
                return;
            }
            // Removes the slot at the loop index; if that slot is already empty removePiece does
            // nothing and the count stays above target for the next step.
            if (stats[231] > count) {
                removePiece(i);
            }
            if (stats[231] < count) {
                spawnPiece();
            }
        }
    }

    /**
     * Searches only slots 0 and 1 for a free record, and returns false once two pieces are live,
     * even when slots 2-19 are empty.
     */
    public boolean spawnPiece() {
        if (state.vars[231] == 2) {
            return false;
        }
        for (int slot = 0; slot < 2; slot++) {
            if (state.pieceData[slot][0] == -1) {
                return spawnRandom(slot);
            }
        }
        return false;
    }

    /**
     * Tries up to highest+1 random unit indices, stopping at the first that places a piece.
     * Example: highest 3 gives offset -1, 0, 1, 2, so four tries; each try draws a fresh index, so
     * the same index can repeat and another can be missed.
     */
    public boolean spawnRandom(int slot) {
        int highest = GameView.getInstance(state).findHighestIndex();
        int offset = -1;
        boolean placed = false;
        while (!placed && offset < highest) {
            int spot = GameView.getInstance(state).randomInRange(0, highest);
            placed = placePiece(slot, spot);
            offset++;
        }
        return placed;
    }

    /**
     * Places the piece on a road tile touching unit idx, checking up, down, left, right in that
     * order and taking the first match. It fails on a unit id of 0, an occupied slot or no
     * adjoining road, and then changes nothing.
     */
    public boolean placePiece(int slot, int idx) {
        if (state.unitIds[idx] == 0) {
            return false;
        }
        if (state.pieceData[slot][0] != -1) {
            return false;
        }
        byte tx = state.unitX[idx];
        byte ty = state.unitY[idx];
        int placed = 0;
        if (GameView.getInstance(state).isRoadAt(tx, ty - 1)) {
            ty--;
            placed = 1;
        } else if (GameView.getInstance(state).isRoadAt(tx, ty + 1)) {
            ty++;
            placed = 1;
        } else if (GameView.getInstance(state).isRoadAt(tx - 1, ty)) {
            tx--;
            placed = 1;
        } else if (GameView.getInstance(state).isRoadAt(tx + 1, ty)) {
            tx++;
            placed = 1;
        }
        if (placed == 0) {
            return false;
        }
        // Offsets 0 and direction 0 (idle) mean the next movement tick goes through
        // chooseDirection rather than movePiece.
        state.pieceData[slot][2] = tx;
        state.pieceData[slot][3] = ty;
        state.pieceData[slot][4] = 0;
        state.pieceData[slot][5] = 0;
        state.pieceData[slot][1] = 0;
        GameView.getInstance(state).randomInRange(0, 3);
        int[] stats = state.vars;
        if (stats[102] <= 0) {
            GameView.getInstance(state).randomInRange(0, 2);
        }
        // the piece type is always 3; the random draws above only advance the generator
        switch (3) {
            case 0:
                state.pieceData[slot][0] = 0;
                state.pieces[slot].setFrame(0);
                break;
            case 1:
                state.pieceData[slot][0] = 1;
                state.pieces[slot].setFrame(10);
                break;
            case 2:
                state.pieceData[slot][0] = 2;
                state.pieces[slot].setFrame(24);
                break;
            case 3:
                state.pieceData[slot][0] = 3;
                state.pieces[slot].setFrame(8);
                break;
        }
        state.pieces[slot].play();
        // Counted only after a successful placement, so vars[231] matches the number of records
        // with type != -1.
        stats[231]++;
        return true;
    }

    /**
     * The early return on an empty slot keeps vars[231] from being decremented twice for one
     * piece. All six fields go to -1, and drawPieces and animatePieces test the column field for
     * that.
     */
    public void removePiece(int slot) {
        if (state.pieceData[slot][0] == -1) {
            return;
        }
        state.pieceData[slot][0] = -1;
        state.pieceData[slot][2] = -1;
        state.pieceData[slot][3] = -1;
        state.pieceData[slot][4] = -1;
        state.pieceData[slot][5] = -1;
        state.pieceData[slot][1] = -1;
        state.vars[231]--;
    }

    /**
     * Out-of-screen removal runs first so the count adjusted below reflects pieces still visible.
     * vars[207] picks the target: 0 gives 2 pieces while vars[224] is positive and clears all
     * otherwise, 1-4 give 5, 10, 15, 20, and any other value leaves the count as it is.
     */
    public void update() {
        removeOutOfBounds();
        int[] stats = state.vars;
        switch (stats[207]) {
            case 0: {
                if (stats[224] > 0) {
                    adjustPieceCount(2);
                } else {
                    removeAll();
                }
                break;
            }
            case 1:
                adjustPieceCount(5);
                break;
            case 2:
                adjustPieceCount(10);
                break;
            case 3:
                adjustPieceCount(15);
                break;
            case 4:
                adjustPieceCount(20);
                break;
        }
    }

    /**
     * Screen position uses the same formula as drawPieces, and a piece is dropped once its whole
     * 24-pixel box lies left of or above the screen, or its corner passes width or height.
     */
    public void removeOutOfBounds() {
        for (int slot = 0; slot < 20; slot++) {
            if (state.pieceData[slot][0] != -1) {
                // Example: column 2, offset 0, vars[139] = -80 gives px = 48 - 80 = -32; -32 + 24
                // = -8 is below 0, so the piece is removed.
                int px = state.pieceData[slot][4] + state.pieceData[slot][2] * 24 + state.vars[139];
                int py = state.pieceData[slot][5] + state.pieceData[slot][3] * 24 + state.vars[138] + 24;
                if (px + 24 < 0 || py + 24 < 0 || py > state.height || px > state.width) {
                    removePiece(slot);
                    // at most one piece is removed per pass
                    slot = 20;
                }
            }
        }
    }

    /**
     * Safe to call with empty slots, since removePiece ignores them; afterwards vars[231] is 0 if
     * the count was consistent.
     */
    public void removeAll() {
        for (int i = 0; i < 20; i++) {
            removePiece(i);
        }
    }

    /**
     * Accumulates elapsed time and steps all slots once each time it exceeds 100; the total resets
     * to 0, so any excess past 100 is dropped rather than carried over.
     */
    public void advanceTimer(int delta) {
        // With no live pieces the timer is not advanced, so time spent empty does not trigger an
        // immediate step later.
        if (state.vars[231] == 0) {
            return;
        }
        state.spawnTimer += delta;
        if (state.spawnTimer > 100L) {
            state.spawnTimer = 0L;
            for (int i = 0; i < 20; i++) {
                // A piece whose tile is no longer road is removed. A moving piece (direction != 0)
                // advances one pixel; an idle one picks a new direction and starts moving on a
                // later tick.
                if (!GameView.getInstance(state).isRoadAt(state.pieceData[i][2], state.pieceData[i][3])) {
                    removePiece(i);
                } else if (state.pieceData[i][1] != 0) {
                    movePiece(i);
                } else {
                    chooseDirection(i);
                }
            }
        }
    }

    /**
     * Moves one pixel in the direction stored in field 1 (1 up, 2 right, 4 down, 8 left). After 24
     * pixels the tile coordinate changes, the offset returns to 0 and the piece goes idle. The old
     * box is marked dirty first so the previous position is repainted.
     */
    public void movePiece(int slot) {
        short[] box = state.pieces[slot].getBox();
        // The box's y is shifted up 24 to match the +24 added to py in drawPieces.
        MapController.getInstance(state).addDirtyRect(box[0], box[1] - 24, box[2], box[3]);
        switch (state.pieceData[slot][1]) {
            case 1: {
                state.pieceData[slot][5]--;
                // Example: moving up from offset 0, 24 ticks bring field 5 to -24, the row drops
                // by one and the piece stops, so a piece crosses one tile per 24 timer steps.
                if (state.pieceData[slot][5] <= -24) {
                    state.pieceData[slot][3]--;
                    state.pieceData[slot][5] = 0;
                    state.pieceData[slot][1] = 0;
                }
                break;
            }
            case 2: {
                state.pieceData[slot][4]++;
                if (state.pieceData[slot][4] >= 24) {
                    state.pieceData[slot][2]++;
                    state.pieceData[slot][4] = 0;
                    state.pieceData[slot][1] = 0;
                }
                break;
            }
            case 4: {
                state.pieceData[slot][5]++;
                if (state.pieceData[slot][5] >= 24) {
                    state.pieceData[slot][3]++;
                    state.pieceData[slot][5] = 0;
                    state.pieceData[slot][1] = 0;
                }
                break;
            }
            case 8: {
                state.pieceData[slot][4]--;
                if (state.pieceData[slot][4] <= -24) {
                    state.pieceData[slot][2]--;
                    state.pieceData[slot][4] = 0;
                    state.pieceData[slot][1] = 0;
                }
                break;
            }
        }
    }

    /**
     * Builds a mask of road neighbors using the same codes as movePiece's directions (1 up, 4
     * down, 8 left, 2 right), then draws a number; 1-4 select up, down, left, right. A draw of 0,
     * or a direction not in the mask, leaves the piece idle, so it tries again on the next timer
     * step.
     */
    public void chooseDirection(int slot) {
        if (state.pieceData[slot][1] != 0) {
            return;
        }
        byte tx = state.pieceData[slot][2];
        byte ty = state.pieceData[slot][3];
        byte dirMask = 0;
        if (GameView.getInstance(state).isRoadAt(tx, ty - 1)) {
            dirMask = (byte) (dirMask | 1);
        }
        if (GameView.getInstance(state).isRoadAt(tx, ty + 1)) {
            dirMask = (byte) (dirMask | 4);
        }
        if (GameView.getInstance(state).isRoadAt(tx - 1, ty)) {
            dirMask = (byte) (dirMask | 8);
        }
        if (GameView.getInstance(state).isRoadAt(tx + 1, ty)) {
            dirMask = (byte) (dirMask | 2);
        }
        // No road around the current tile means the piece cannot move, so its slot is freed.
        if (dirMask == 0) {
            removePiece(slot);
            return;
        }
        int chosen = GameView.getInstance(state).randomInRange(0, 4);
        state.pieceData[slot][1] = 0;
        // The current box is marked dirty before the frame changes so the old image is repainted.
        short[] box = state.pieces[slot].getBox();
        MapController.getInstance(state).addDirtyRect(box[0], box[1] - 24, box[2], box[3]);
        switch (chosen) {
            case 1: {
                if ((dirMask & 1) != 0) {
                    state.pieceData[slot][1] = 1;
                    // The frame depends on the piece type from field 0. placePiece sets type 3, so
                    // in practice up shows frame 17 and the other directions show frame 8.
                    switch (state.pieceData[slot][0]) {
                        case 0:
                            state.pieces[slot].setFrame(1);
                            break;
                        case 1:
                            state.pieces[slot].setFrame(11);
                            break;
                        case 3:
                            state.pieces[slot].setFrame(17);
                            break;
                    }
                }
                break;
            }
            case 2: {
                if ((dirMask & 4) != 0) {
                    state.pieceData[slot][1] = 4;
                    switch (state.pieceData[slot][0]) {
                        case 0:
                            state.pieces[slot].setFrame(0);
                            break;
                        case 1:
                            state.pieces[slot].setFrame(10);
                            break;
                        case 3:
                            state.pieces[slot].setFrame(8);
                            break;
                    }
                }
                break;
            }
            case 3: {
                if ((dirMask & 8) != 0) {
                    state.pieceData[slot][1] = 8;
                    switch (state.pieceData[slot][0]) {
                        case 0:
                            state.pieces[slot].setFrame(0);
                            break;
                        case 1:
                            state.pieces[slot].setFrame(10);
                            break;
                        case 2:
                            state.pieces[slot].setFrame(14);
                            break;
                        case 3:
                            state.pieces[slot].setFrame(8);
                            break;
                    }
                }
                break;
            }
            case 4: {
                if ((dirMask & 2) != 0) {
                    state.pieceData[slot][1] = 2;
                    switch (state.pieceData[slot][0]) {
                        case 0:
                            state.pieces[slot].setFrame(0);
                            break;
                        case 1:
                            state.pieces[slot].setFrame(10);
                            break;
                        case 2:
                            state.pieces[slot].setFrame(24);
                            break;
                        case 3:
                            state.pieces[slot].setFrame(8);
                            break;
                    }
                }
                break;
            }
        }
        state.pieces[slot].play();
        // Offsets are reset even when the piece stays idle, so movement always starts from the
        // tile's origin.
        state.pieceData[slot][4] = 0;
        state.pieceData[slot][5] = 0;
    }

    /**
     * Only slots with a column set are animated; the dirty rect is added only when advance returns
     * true, using the same -24 y shift as movePiece.
     */
    public void animatePieces(int delta) {
        for (int i = 0; i < 20; i++) {
            if (state.pieceData[i][2] != -1 && state.pieces[i].advance(delta)) {
                short[] box = state.pieces[i].getBox();
                MapController.getInstance(state).addDirtyRect(box[0], box[1] - 24, box[2], box[3]);
            }
        }
    }

    /**
     * Draws each occupied slot at offset + tile*24 + scroll, with 24 added to y. removeOutOfBounds
     * uses the same formula, so a change here must be matched there.
     */
    public void drawPieces() {
        for (int i = 0; i < 20; i++) {
            byte col = state.pieceData[i][2];
            byte row = state.pieceData[i][3];
            byte offX = state.pieceData[i][4];
            byte offY = state.pieceData[i][5];
            if (col != -1) {
                int[] stats = state.vars;
                int px = offX + col * 24 + stats[139];
                int py = offY + row * 24 + stats[138] + 24;
                state.pieces[i].draw(state.painter, px, py);
            }
        }
    }

    /**
     * Checks each of the four neighbors of (tx, ty) against the same fifteen tile ids. A matching
     * neighbor sets its flag, and for some ids it is redrawn with a sprite chosen by its id and
     * side. The centre tile then gets a sprite picked from which of the four flags are set.
     */
    public void updateTileNeighbors(int tx, int ty) {
        short up = GameLogic.getInstance(state).getTile(tx, ty - 1);
        short down = GameLogic.getInstance(state).getTile(tx, ty + 1);
        short left = GameLogic.getInstance(state).getTile(tx - 1, ty);
        short right = GameLogic.getInstance(state).getTile(tx + 1, ty);
        int hasUp = 0;
        int hasRight = 0;
        int hasDown = 0;
        int hasLeft = 0;

        if (left == 44 || left == 45 || left == 46 || left == 52 || left == 53 || left == 54 || left == 60 || left == 61 || left == 62
                || left == 68 || left == 69 || left == 70 || left == 63 || left == 71 || left == 79) {
            short nx = GameLogic.getInstance(state).getTile(tx - 1, ty - 1);
            short ny = GameLogic.getInstance(state).getTile(tx - 1, ty + 1);
            // For id 53 an extra sprite is drawn only when neither diagonal neighbor on that
            // column holds one of the listed ids; 53 is not in the chain below, so this is the
            // only redraw it gets.
            if (left == 53 && (nx != 53 && nx != 45) && (ny != 53 && ny != 61)) {
                GameLogic.getInstance(state).drawSpriteAt(210, tx - 1, ty);
            }
            if (left == 70) {
                GameLogic.getInstance(state).drawSpriteAt(211, tx - 1, ty);
            } else if (left == 63) {
                GameLogic.getInstance(state).drawSpriteAt(201, tx - 1, ty);
            } else if (left == 71) {
                GameLogic.getInstance(state).drawSpriteAt(204, tx - 1, ty);
            } else if (left == 79) {
                GameLogic.getInstance(state).drawSpriteAt(207, tx - 1, ty);
            } else if (left == 46) {
                GameLogic.getInstance(state).drawSpriteAt(202, tx - 1, ty);
            } else if (left == 54) {
                GameLogic.getInstance(state).drawSpriteAt(205, tx - 1, ty);
            } else if (left == 62) {
                GameLogic.getInstance(state).drawSpriteAt(208, tx - 1, ty);
            }
            // The flag is set for every matching id, including those the chain above does not
            // redraw.
            hasLeft = 1;
        }

        if (right == 44 || right == 45 || right == 46 || right == 52 || right == 53 || right == 54 || right == 60 || right == 61 || right == 62
                || right == 68 || right == 69 || right == 70 || right == 63 || right == 71 || right == 79) {
            short nx = GameLogic.getInstance(state).getTile(tx + 1, ty - 1);
            short ny = GameLogic.getInstance(state).getTile(tx + 1, ty + 1);
            if (right == 53 && (nx != 53 && nx != 45) && (ny != 53 && ny != 61)) {
                GameLogic.getInstance(state).drawSpriteAt(212, tx + 1, ty);
            }
            if (right == 68) {
                GameLogic.getInstance(state).drawSpriteAt(211, tx + 1, ty);
            } else if (right == 63) {
                GameLogic.getInstance(state).drawSpriteAt(203, tx + 1, ty);
            } else if (right == 71) {
                GameLogic.getInstance(state).drawSpriteAt(206, tx + 1, ty);
            } else if (right == 79) {
                GameLogic.getInstance(state).drawSpriteAt(209, tx + 1, ty);
            } else if (right == 44) {
                GameLogic.getInstance(state).drawSpriteAt(202, tx + 1, ty);
            } else if (right == 52) {
                GameLogic.getInstance(state).drawSpriteAt(205, tx + 1, ty);
            } else if (right == 60) {
                GameLogic.getInstance(state).drawSpriteAt(208, tx + 1, ty);
            }
            hasRight = 1;
        }

        if (up == 44 || up == 45 || up == 46 || up == 52 || up == 53 || up == 54 || up == 60 || up == 61 || up == 62
                || up == 68 || up == 69 || up == 70 || up == 63 || up == 71 || up == 79) {
            short nx = GameLogic.getInstance(state).getTile(tx - 1, ty - 1);
            short ny = GameLogic.getInstance(state).getTile(tx + 1, ty - 1);
            if (up == 53 && (nx != 53 && nx != 52) && (ny != 53 && ny != 54)) {
                GameLogic.getInstance(state).drawSpriteAt(213, tx, ty - 1);
            }
            if (up == 79) {
                GameLogic.getInstance(state).drawSpriteAt(214, tx, ty - 1);
            } else if (up == 68) {
                GameLogic.getInstance(state).drawSpriteAt(201, tx, ty - 1);
            } else if (up == 69) {
                GameLogic.getInstance(state).drawSpriteAt(202, tx, ty - 1);
            } else if (up == 70) {
                GameLogic.getInstance(state).drawSpriteAt(203, tx, ty - 1);
            } else if (up == 60) {
                GameLogic.getInstance(state).drawSpriteAt(204, tx, ty - 1);
            } else if (up == 61) {
                GameLogic.getInstance(state).drawSpriteAt(205, tx, ty - 1);
            } else if (up == 62) {
                GameLogic.getInstance(state).drawSpriteAt(206, tx, ty - 1);
            }
            hasUp = 1;
        }

        if (down == 44 || down == 45 || down == 46 || down == 52 || down == 53 || down == 54 || down == 60 || down == 61 || down == 62
                || down == 68 || down == 69 || down == 70 || down == 63 || down == 71 || down == 79) {
            short nx = GameLogic.getInstance(state).getTile(tx - 1, ty + 1);
            short ny = GameLogic.getInstance(state).getTile(tx + 1, ty + 1);
            if (down == 53 && (nx != 53 && nx != 52) && (ny != 53 && ny != 54)) {
                GameLogic.getInstance(state).drawSpriteAt(215, tx, ty + 1);
            }
            if (down == 63) {
                GameLogic.getInstance(state).drawSpriteAt(214, tx, ty + 1);
            } else if (down == 68) {
                GameLogic.getInstance(state).drawSpriteAt(207, tx, ty + 1);
            } else if (down == 69) {
                GameLogic.getInstance(state).drawSpriteAt(208, tx, ty + 1);
            } else if (down == 70) {
                GameLogic.getInstance(state).drawSpriteAt(209, tx, ty + 1);
            } else if (down == 44) {
                GameLogic.getInstance(state).drawSpriteAt(204, tx, ty + 1);
            } else if (down == 45) {
                GameLogic.getInstance(state).drawSpriteAt(205, tx, ty + 1);
            } else if (down == 46) {
                GameLogic.getInstance(state).drawSpriteAt(206, tx, ty + 1);
            }
            hasDown = 1;
        }

        // The explicit branches cover fifteen of the sixteen flag combinations, so the final else
        // is reached only when all four neighbors match, and it draws the same sprite as the
        // no-neighbor case.
        if (hasLeft == 0 && hasRight == 0 && hasUp == 0 && hasDown == 0) {
            GameLogic.getInstance(state).drawSpriteAt(205, tx, ty);
        } else if (hasLeft != 0 && hasRight == 0 && hasUp == 0 && hasDown == 0) {
            GameLogic.getInstance(state).drawSpriteAt(212, tx, ty);
        } else if (hasLeft == 0 && hasRight != 0 && hasUp == 0 && hasDown == 0) {
            GameLogic.getInstance(state).drawSpriteAt(210, tx, ty);
        } else if (hasLeft != 0 && hasRight != 0 && hasUp == 0 && hasDown == 0) {
            GameLogic.getInstance(state).drawSpriteAt(211, tx, ty);
        } else if (hasLeft == 0 && hasRight == 0 && hasUp != 0 && hasDown == 0) {
            GameLogic.getInstance(state).drawSpriteAt(215, tx, ty);
        } else if (hasLeft == 0 && hasRight == 0 && hasUp == 0 && hasDown != 0) {
            GameLogic.getInstance(state).drawSpriteAt(213, tx, ty);
        } else if (hasLeft == 0 && hasRight == 0 && hasUp != 0 && hasDown != 0) {
            GameLogic.getInstance(state).drawSpriteAt(214, tx, ty);
        } else if (hasLeft != 0 && hasRight != 0 && hasUp == 0 && hasDown != 0) {
            GameLogic.getInstance(state).drawSpriteAt(202, tx, ty);
        } else if (hasLeft == 0 && hasRight != 0 && hasUp != 0 && hasDown != 0) {
            GameLogic.getInstance(state).drawSpriteAt(204, tx, ty);
        } else if (hasLeft != 0 && hasRight == 0 && hasUp != 0 && hasDown != 0) {
            GameLogic.getInstance(state).drawSpriteAt(206, tx, ty);
        } else if (hasLeft != 0 && hasRight != 0 && hasUp != 0 && hasDown == 0) {
            GameLogic.getInstance(state).drawSpriteAt(208, tx, ty);
        } else if (hasLeft == 0 && hasRight != 0 && hasUp == 0 && hasDown != 0) {
            GameLogic.getInstance(state).drawSpriteAt(201, tx, ty);
        } else if (hasLeft != 0 && hasRight == 0 && hasUp == 0 && hasDown != 0) {
            GameLogic.getInstance(state).drawSpriteAt(203, tx, ty);
        } else if (hasLeft == 0 && hasRight != 0 && hasUp != 0 && hasDown == 0) {
            GameLogic.getInstance(state).drawSpriteAt(207, tx, ty);
        } else if (hasLeft != 0 && hasRight == 0 && hasUp != 0 && hasDown == 0) {
            GameLogic.getInstance(state).drawSpriteAt(209, tx, ty);
        } else {
            GameLogic.getInstance(state).drawSpriteAt(205, tx, ty);
        }
    }
}
