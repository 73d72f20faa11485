/*
 * Runs the cursor, placement and per-frame logic of a tile-based map game on the shared
 * GameScreen, writing its numbered vars and flags arrays directly. tick and paintGame dispatch
 * each frame by the same order of overlay flags. In the normal case, handleInput turns queued
 * event codes into cursor moves and mode changes, and clampCursor then recomputes bounds, arrow
 * flags, the footprint anchor and scrolling. placeUnit fills one of 512 unit slots, charges funds
 * and adds the type's effect to vars totals, and removeUnit reverses those effects. loadUnitDefs
 * must run before resetState or any placement.
 */
import javax.microedition.lcdui.Graphics;

public class GameLogic {

    /**
     * The single shared instance, created by the first getInstance call and never replaced
     * afterwards.
     */
    private static GameLogic instance;

    /**
     * Shared game state; every method reads and writes its arrays in place and keeps no copies, so
     * all state lives in GameScreen.
     */
    private GameScreen game;

    /**
     * Private, so instances come only from getInstance.
     */
    private GameLogic(GameScreen game) {
        this.game = game;
    }

    /**
     * Creates the instance lazily on the first call; the app argument of every later call is
     * ignored, so all callers share the GameScreen passed first.
     */
    public static GameLogic getInstance(GameScreen app) {
        if (instance == null) {
            instance = new GameLogic(app);
        }
        return instance;
    }

    // placeUnit — place a unit of the given type at grid coords, deduct its cost, apply its effects and set its tile
    public void placeUnit(int type, int x, int y) {
        // vars[50] counts occupied slots: it is incremented here, decremented in removeUnit and
        // zeroed in loadLevelStep. 512 is the size of the unit arrays, so a full table makes the
        // call a no-op with nothing charged.
        if (game.vars[50] >= 512) {
            return;
        }
        boolean found = false;
        // Takes the first slot whose id is 0 and whose flag 64 is clear, so flag-64 slots stay
        // reserved even when empty. The new unit starts with all flags clear and its timer taken
        // from unitDefs[type][1]. Coordinates are stored as bytes.
        for (int i = 0; i < 512; i++) {
            if (game.unitIds[i] != 0) continue;
            if ((game.unitFlags[i] & 64) != 0) continue;
            game.unitIds[i] = (byte) type;
            game.unitX[i] = (byte) x;
            game.unitY[i] = (byte) y;
            game.unitFlags[i] = 0;
            game.unitTimers[i] = game.unitDefs[type][1];
            found = true;
            game.vars[50]++;
            break;
        }
        // With every slot taken or reserved, the method returns before charging, counting or
        // painting anything.
        if (!found) return;

        // The cost byte is read unsigned and charged in units of 10: a stored byte of -106 becomes
        // 150 and deducts 1500 from funds.
        int cost = game.unitDefs[type][4];
        if (cost < 0) cost += 256;
        game.funds -= (cost * 10);

        // Type counts and upkeep are updated before the effect switch; removeUnit reverses both
        // with a decrement and adjustUpkeep(code, false).
        game.unitCounts[type]++;
        MapController.getInstance(game).adjustUpkeep((byte) type, true);

        // unitDefs[type][12] holds the type id read from the definition file (see loadUnitDefs).
        // It is read unsigned and used both as the tile painted at the end and as the key for the
        // sub-frame lookup.
        int viewId = game.unitDefs[type][12];
        if (viewId < 0) viewId += 256;
        // flags[4] records whether the placed type's tile has a sub-frame. handleInput leaves
        // build mode after a placement when it is false, so only such types stay selected for
        // repeated placement.
        if (GameController.getInstance(game).getSubFrame(viewId) != -1) {
            game.flags[4] = true;
        } else {
            game.flags[4] = false;
        }

        // Category byte [7] selects which running total receives the effect amount [8]. removeUnit
        // has a matching case for every category here and subtracts the same amounts; categories
        // not listed change nothing.
        byte heat = game.unitDefs[type][8];
        switch (game.unitDefs[type][7]) {
            // Category 1 raises vars[103] by a fixed step for two specific type ids, then adds
            // twenty times the amount to vars[115]. vars[103] is the cap that updateResources
            // applies to vars[242].
            case 1:
                if (game.unitDefs[type][12] == 50) {
                    game.vars[103] += 1000;
                } else if (game.unitDefs[type][12] == 51) {
                    game.vars[103] += 2000;
                }
                game.vars[115] += heat * 20;
                break;
            case 2:
                game.vars[104] += heat * 20;
                break;
            case 10:
                game.vars[208] += heat;
                break;
            // Categories 6, 7 and 9 saturate at 100: for example, vars[176] at 95 plus an amount
            // of 10 ends at 100.
            case 6:
                game.vars[176] += heat;
                if (game.vars[176] > 100) {
                    game.vars[176] = 100;
                }
                break;
            case 7:
                game.vars[185] += heat;
                if (game.vars[185] > 100) {
                    game.vars[185] = 100;
                }
                break;
            case 9:
                game.vars[222] += heat;
                if (game.vars[222] > 100) {
                    game.vars[222] = 100;
                }
                break;
            // Category 5 raises vars[106] by 250 (the cap updateResources applies to vars[252])
            // and vars[128] by twenty times the amount. It also counts the unit in one of three
            // counters chosen by its tile id; removeUnit picks the same counter through
            // getBaseTile.
            case 5:
                game.vars[106] += 250;
                if (viewId == 74) {
                    game.vars[152]++;
                    game.vars[128] += heat * 20;
                } else if (viewId == 73) {
                    game.vars[170]++;
                    game.vars[128] += heat * 20;
                } else {
                    game.vars[172]++;
                    game.vars[128] += heat * 20;
                }
                break;
            case 4:
                game.vars[31] += heat;
                break;
            // Category 8 sets flags[74] and stores the amount in vars[102], then trims it so that
            // vars[102] plus vars[107] plus every extraCosts entry is at most vars[133]. Example:
            // amount 50, vars[107] 10 and extraCosts summing to 30 give add 40; with vars[133] at
            // 70, 90 exceeds 70, so vars[102] becomes 30.
            case 8:
                game.flags[74] = true;
                game.vars[102] = heat;
                int add = game.vars[107];
                for (int a = 0; a < game.extraCosts.length; a++) {
                    add += game.extraCosts[a];
                }
                if (game.vars[102] + add > game.vars[133]) {
                    game.vars[102] = game.vars[133] - add;
                }
                break;
        }

        // Only the origin cell (x, y) is painted here, whatever the type's size byte.
        MapController.getInstance(game).setTileDirect(viewId, x, y);
    }

    // restoreUnitTiles — restore every unit's tile sprite to the map
    public void restoreUnitTiles() {
        // Repaints the tile of each occupied slot from its type's [12] id, reading both the slot
        // id and the tile id as unsigned bytes. Empty slots (id 0) are skipped, and nothing else
        // on the map is cleared first.
        for (int i = 0; i < 512; i++) {
            if (game.unitIds[i] != 0) {
                int typeId = game.unitIds[i];
                if (typeId < 0) typeId += 256;
                int tile = game.unitDefs[typeId][12];
                if (tile < 0) tile += 256;
                MapController.getInstance(game).setTileDirect(tile, game.unitX[i], game.unitY[i]);
            }
        }
    }

    // drawSpriteAt — place a sprite at a tile position
    public void drawSpriteAt(int spriteId, int x, int y) {
        // A thin wrapper that keeps setTileDirect's (tile, x, y) argument order; markNeighbors
        // makes every sprite change through it.
        MapController.getInstance(game).setTileDirect(spriteId, x, y);
    }

    // walkArea — preview (or commit) every cell of the area between the path start and the cursor
    public void walkArea(boolean preview) {
        // The path runs from start (vars[57], vars[61]) to target (vars[226], cursorX), with
        // cursorX used as the row throughout. There are three shapes: a vertical line (same
        // column), a horizontal line (same row) and a filled rectangle.
        int sign = 1;
        int left = 0;
        int top = 0;
        int right = 0;
        int wx = 0;
        int wy = 0;
        int startX = game.vars[57];
        int startY = game.vars[61];
        int targetX = game.vars[226];
        int count;
        // Same column: the walk covers cursorX - startY rows, stepping down or up according to
        // sign. count is the distance, so the loop below visits count + 1 cells, both ends
        // included.
        if (startX == targetX) {
            count = Math.abs(game.cursorX - startY);
            if ((game.cursorX - startY) < 0) {
                sign = -1;
            }
        } else if (startY == game.cursorX) {
            count = Math.abs(targetX - startX);
            if ((targetX - startX) < 0) {
                sign = -1;
            }
        } else {
            // Rectangle: count is the number of cells minus one, so that i <= count visits every
            // cell. Example: start (2, 3) and cursor at column 4, row 5 give 3 * 3 - 1 = 8, which
            // is nine cells.
            count = (Math.abs(game.cursorX - startY) + 1) * (Math.abs(targetX - startX) + 1) - 1;
            // Picks the top-left corner and the right column for each of the four diagonal
            // quadrants. The bottom row is never stored, because count ends the walk after the
            // last row.
            if (targetX > startX && game.cursorX > startY) {
                left = startX;
                top = startY;
                right = targetX;
            } else if (targetX < startX && game.cursorX > startY) {
                left = targetX;
                top = startY;
                right = startX;
            } else if (targetX < startX && game.cursorX < startY) {
                left = targetX;
                top = game.cursorX;
                right = startX;
            } else if (targetX > startX && game.cursorX < startY) {
                left = startX;
                top = game.cursorX;
                right = targetX;
            }
            // wx, wy is the raster walker, and it starts at the top-left cell.
            wx = left;
            wy = top;
        }
        for (int i = 0; i <= count; i++) {
            int cx;
            int cy;
            // The loop tests the row case first while the setup tested the column case first. When
            // start and cursor coincide, both give count 0, and the single cell visited is the
            // start.
            if (startY == game.cursorX) {
                cx = startX + i * sign;
                cy = startY;
            } else if (startX == targetX) {
                cx = startX;
                cy = startY + i * sign;
            } else {
                // Rectangle cells are visited row by row: the current cell is emitted, then wx
                // advances until it reaches right, after which it wraps to left and the walker
                // moves down one row.
                cx = wx;
                cy = wy;
                if (wx == right) {
                    wx = left;
                    wy = wy + 1;
                } else {
                    wx++;
                }
            }
            // Preview draws the cursor frame at the cell's pixel position: 24-pixel cells shifted
            // by the map offsets vars[139] and vars[138], plus 24 for the viewport's top edge set
            // in resetState. clampCursor uses the same mapping.
            if (preview) {
                drawCursorSprite(cx * 24 + game.vars[139], cy * 24 + game.vars[138] + 24);
            } else {
                // Commit charges the unsigned cost of the selected type vars[71] times 10 for each
                // cell and adds its upkeep once per cell, so a nine-cell rectangle at cost 5
                // deducts 450. PieceManager then updates the tile and its neighbours.
                int cost = game.unitDefs[game.vars[71]][4];
                if (cost < 0) cost += 256;
                game.funds -= (cost * 10);
                MapController.getInstance(game).adjustUpkeep((byte) game.vars[71], true);
                PieceManager.getInstance(game).updateTileNeighbors(cx, cy);
            }
        }
        // Only a commit clears the path start; clampCursor reseeds it from the cursor on its next
        // run in mode 3.
        if (preview) return;
        game.vars[57] = -1;
        game.vars[61] = -1;
    }

    // walkStraight — preview (or commit) a straight path from the path start to the cursor
    public void walkStraight(boolean preview) {
        // The path is horizontal when the cursor row equals the start row vars[61]; otherwise it
        // is vertical along the start column vars[57]. clampCursor offers arrows along only one
        // axis once the cursor has left the start, which keeps the cursor on that line.
        boolean isHorizontal = game.cursorX == game.vars[61];
        int count;
        int sign = 1;
        // Example: start (3, 5) and cursor at column 6, row 5 give count 3 and sign +1, so cells x
        // = 3 to 6 are visited.
        if (isHorizontal) {
            count = Math.abs(game.vars[226] - game.vars[57]);
            if ((game.vars[226] - game.vars[57]) < 0) {
                sign = -1;
            }
        } else {
            count = Math.abs(game.cursorX - game.vars[61]);
            if ((game.cursorX - game.vars[61]) < 0) {
                sign = -1;
            }
        }
        for (int i = 0; i <= count; i++) {
            int cx;
            int cy;
            if (isHorizontal) {
                cx = game.vars[57] + i * sign;
                cy = game.vars[61];
            } else {
                cx = game.vars[57];
                cy = game.vars[61] + i * sign;
            }
            if (preview) {
                drawCursorSprite(cx * 24 + game.vars[139], cy * 24 + game.vars[138] + 24);
            } else {
                // The per-cell charge is the same as in walkArea, but each cell is drawn through
                // markNeighbors with vars[161] rather than PieceManager.
                int cost = game.unitDefs[game.vars[71]][4];
                if (cost < 0) cost += 256;
                game.funds -= (cost * 10);
                MapController.getInstance(game).adjustUpkeep((byte) game.vars[71], true);
                markNeighbors(cx, cy, game.vars[161]);
            }
        }
        if (preview) return;
        game.vars[57] = -1;
        game.vars[61] = -1;
    }

    // markNeighbors — mark a tile and refresh the edge sprites of its four neighbours
    public void markNeighbors(int x, int y, int placed) {
        // vars[48] counts marked cells; refreshNeighbors decrements it and loadLevelStep zeroes
        // it. Each call first redraws the sprites of road neighbours, then picks this cell's
        // sprite from which of its four neighbours are roads. Off-map cells read as tile 0, which
        // is not a road, so a map edge counts as no neighbour.
        game.vars[48]++;
        short north = getTile(x, y - 1);
        short south = getTile(x, y + 1);
        short west = getTile(x - 1, y);
        short east = getTile(x + 1, y);
        boolean hasNorth = false;
        boolean hasSouth = false;
        boolean hasWest = false;
        boolean hasEast = false;
        // A road neighbour's sprite is redrawn from its current code: certain codes are left as
        // they are, and other codes are replaced by a listed sprite or by sprite 5. Each direction
        // has its own code list.
        if (isRoadTile(north)) {
            hasNorth = true;
            if (passThrough(north) == 41) {
                drawSpriteAt(10, x, y - 1);
            } else if (passThrough(north) == 34) {
                drawSpriteAt(9, x, y - 1);
            } else if (passThrough(north) == 24 || passThrough(north) == 32) {
                // nothing
            } else {
                drawSpriteAt(5, x, y - 1);
            }
        }
        if (isRoadTile(south)) {
            hasSouth = true;
            if (passThrough(south) == 32) {
                drawSpriteAt(10, x, y + 1);
            } else if (passThrough(south) == 34) {
                drawSpriteAt(8, x, y + 1);
            } else if (passThrough(south) == 24 || passThrough(south) == 41) {
                // nothing
            } else {
                drawSpriteAt(5, x, y + 1);
            }
        }
        if (isRoadTile(west)) {
            hasWest = true;
            if (passThrough(west) == 41 || passThrough(west) == 32 || passThrough(west) == 24) {
                drawSpriteAt(5, x - 1, y);
            } else if (passThrough(west) == 33) {
                drawSpriteAt(11, x - 1, y);
            } else if (passThrough(west) == 34) {
                drawSpriteAt(6, x - 1, y);
            }
        }
        if (isRoadTile(east)) {
            hasEast = true;
            if (passThrough(east) == 41 || passThrough(east) == 32 || passThrough(east) == 24) {
                drawSpriteAt(5, x + 1, y);
            } else if (east == 40) {
                drawSpriteAt(11, x + 1, y);
            } else if (east == 34) {
                drawSpriteAt(7, x + 1, y);
            }
        }
        // The cell's own sprite has a distinct case only for exact patterns: an east-west pair, a
        // single neighbour on one side, a north-south pair, or none at all. Any other mix, such as
        // a corner (north and east), a tee or a crossing, falls through to sprite 5.
        if (!hasNorth && !hasSouth && hasWest && hasEast) {
            drawSpriteAt(11, x, y);
        } else if (hasNorth && !hasSouth && !hasWest && !hasEast) {
            drawSpriteAt(8, x, y);
        } else if (!hasNorth && hasSouth && !hasWest && !hasEast) {
            drawSpriteAt(9, x, y);
        } else if (!hasNorth && !hasSouth && !hasWest && hasEast) {
            drawSpriteAt(6, x, y);
        } else if (!hasNorth && !hasSouth && hasWest && !hasEast) {
            drawSpriteAt(7, x, y);
        } else if (hasNorth && hasSouth && !hasWest && !hasEast) {
            drawSpriteAt(10, x, y);
        } else if (!hasNorth && !hasSouth && !hasWest && !hasEast) {
            drawSpriteAt(12, x, y);
        } else {
            drawSpriteAt(5, x, y);
        }
    }

    // refreshNeighbors — clear a tile then re-mark its four adjacent neighbours
    public void refreshNeighbors(int x, int y) {
        // The cell is overwritten with tile 2, which isRoadTile rejects. When each road neighbour
        // is then re-marked, its sprite is recomputed as if this cell were gone; the neighbour
        // checks below read the tiles after that overwrite.
        drawTileAt(x, y, 2);
        game.vars[48]--;
        short north = getTile(x, y - 1);
        if (isRoadTile(north)) {
            markNeighbors(x, y - 1, getZeroValue(north));
        }
        short south = getTile(x, y + 1);
        if (isRoadTile(getTile(x, y + 1))) {
            markNeighbors(x, y + 1, getZeroValue(south));
        }
        short west = getTile(x - 1, y);
        if (isRoadTile(west)) {
            markNeighbors(x - 1, y, getZeroValue(west));
        }
        short east = getTile(x + 1, y);
        if (isRoadTile(east)) {
            markNeighbors(x + 1, y, getZeroValue(east));
        }
    }

    // clearUnitTiles — clear the tiles covered by a unit of the given type
    public void clearUnitTiles(byte viewCode, int x, int y) {
        // viewCode is used directly as an index into unitDefs, so it must be a type index rather
        // than a raw tile code. removeUnit passes either getTileClass's result or the typeToIndex
        // entry for the tile.
        int marker;
        byte size = game.unitDefs[viewCode][0];
        // Tile choice: types whose [3] byte is 0, and type 58, clear to tile 205; all others clear
        // to tile 2.
        if (game.unitDefs[viewCode][3] == 0 || viewCode == 58) {
            marker = 205;
        } else {
            marker = 2;
        }
        drawTileAt(x, y, marker);
        // Size byte [0] decides the footprint: 1 adds the cell below, and 3 adds the other three
        // cells of a 2 x 2 block. Any other size clears only (x, y). setCursorSize reads the same
        // byte, and size 3 gives a 2 x 2 cursor there too.
        switch (size) {
            case 1:
                drawTileAt(x, y + 1, marker);
                break;
            case 3:
                drawTileAt(x, y + 1, marker);
                drawTileAt(x + 1, y, marker);
                drawTileAt(x + 1, y + 1, marker);
                break;
        }
    }

    // getZeroValue — returns 0 always
    public int getZeroValue(int value) {
        return 0;
    }

    // passThrough — returns its argument unchanged
    public int passThrough(int value) {
        return value;
    }

    // drawTileAt — place a tile
    public void drawTileAt(int x, int y, int tile) {
        // Note the (x, y, tile) argument order, unlike drawSpriteAt and setTileDirect, which take
        // the tile first.
        MapController.getInstance(game).setTileDirect(tile, x, y);
    }
    
    // removeUnit — destroys the unit or path piece on the tile at (x, y)
    public void removeUnit(int x, int y) {
        // For terrain types 1 and 5 no unit slot is searched, and the cell is reverted through
        // refreshNeighbors.
        int type = getTerrainType(x, y);
        if (type == 1 || type == 5) {
            if (getZeroValue(getTile(x, y)) > 0) {
                game.vars[127]--;
            }
            refreshNeighbors(x, y);
        } else {
            // Every slot at (x, y) is released: markVisited is called, the occupancy count drops
            // and the id is zeroed. Slots are matched by exact origin, so (x, y) must be a unit's
            // top-left cell; callers pass the anchor (vars[214], cursorY).
            for (int i = 0; i < 512; i++) {
                if (game.unitIds[i] != 0 && game.unitX[i] == x && game.unitY[i] == y) {
                    game.markVisited(i);
                    game.vars[50]--;
                    byte flags = game.unitFlags[i];
                    // Flag-2 units take a separate path. Their population share is removed, their
                    // footprint is cleared using the type index of their tile, and the cursor is
                    // re-clamped. The method then returns at once, skipping the remaining slots
                    // and the type-effect reversal below.
                    if ((flags & 2) == 2) {
                        int id = game.unitIds[i];
                        if (id < 0) {
                            id += 256;
                        }
                        int tile = game.unitDefs[id][12];
                        if (tile < 0) {
                            tile += 256;
                        }
                        int weight = game.populationWeight(tile);
                        removePopulation(flags, weight);
                        game.unitFlags[i] &= ~2;
                        clearUnitTiles(game.typeToIndex[tile], x, y);
                        clampCursor();
                        game.unitIds[i] = 0;
                        return;
                    }
                    game.unitIds[i] = 0;
                }
            }
            // For other units the type comes from the map tile, through getTileClass, rather than
            // from the slot; -1 means the cell is empty and nothing is reverted. The tile must
            // still be on the map at this point, which is why clearUnitTiles is called last.
            byte code = getTileClass(x, y);
            if (code != -1) {
                MapController.getInstance(game).adjustUpkeep(code, false);
                game.unitCounts[code]--;
                // Mirrors placeUnit's category switch amount for amount. Categories 6, 7 and 9
                // floor at 0 instead of capping at 100, and category 8 zeroes flags[74], vars[102]
                // and vars[107] outright.
                switch (game.unitDefs[code][7]) {
                    case 1:
                        if (game.unitDefs[code][12] == 50) {
                            game.vars[103] -= 1000;
                        } else if (game.unitDefs[code][12] == 51) {
                            game.vars[103] -= 2000;
                        }
                        game.vars[115] -= game.unitDefs[code][8] * 20;
                        break;
                    case 2:
                        game.vars[104] -= game.unitDefs[code][8] * 20;
                        break;
                    case 4:
                        game.vars[31] -= game.unitDefs[code][8];
                        break;
                    case 5:
                        game.vars[106] -= 250;
                        // getBaseTile maps tile codes 108, 109, 116 and 117 to 74, and 106, 107,
                        // 114 and 115 to 73, matching the viewId tests in placeUnit.
                        short tile = getBaseTile(x, y);
                        if (tile == 74) {
                            game.vars[152]--;
                            game.vars[128] -= game.unitDefs[code][8] * 20;
                        } else if (tile == 73) {
                            game.vars[170]--;
                            game.vars[128] -= game.unitDefs[code][8] * 20;
                        } else {
                            game.vars[172]--;
                            game.vars[128] -= game.unitDefs[code][8] * 20;
                        }
                        break;
                    case 6:
                        game.vars[176] -= game.unitDefs[code][8];
                        if (game.vars[176] < 0) {
                            game.vars[176] = 0;
                        }
                        break;
                    case 7:
                        game.vars[185] -= game.unitDefs[code][8];
                        if (game.vars[185] < 0) {
                            game.vars[185] = 0;
                        }
                        break;
                    case 8:
                        game.flags[74] = false;
                        game.vars[102] = 0;
                        game.vars[107] = 0;
                        break;
                    case 9:
                        game.vars[222] -= game.unitDefs[code][8];
                        if (game.vars[222] < 0) {
                            game.vars[222] = 0;
                        }
                        break;
                    case 10:
                        game.vars[208] -= game.unitDefs[code][8];
                        break;
                }
                clearUnitTiles(code, x, y);
            }
        }
    }

    // removePopulation — subtract from vars[224] according to the unit's flags and the given amount
    public void removePopulation(int flags, int weight) {
        // The multiplier depends on flags 8 and 16: with both set, 30 times the weight is
        // subtracted; with only 8, 20 times; with only 16, 15 times; with neither, nothing.
        // Example: flags 24 and weight 2 remove 60. The total is floored at 0.
        if ((flags & 8) == 8) {
            if ((flags & 16) == 16) {
                game.vars[224] -= 30 * weight;
            } else {
                game.vars[224] -= 20 * weight;
            }
        } else if ((flags & 16) == 16) {
            game.vars[224] -= 15 * weight;
        }
        if (game.vars[224] < 0) {
            game.vars[224] = 0;
        }
    }

    // loadSprites — load the cursor and arrow sprite images
    public void loadSprites() {
        // These indices are the fixed slots other methods draw from: 53 for the pointer corners in
        // drawPointer, 23 for drawCursorSprite, 29 for drawInvalidPointer, and 20, 9, 8 and 5 for
        // the up, down, right-of-left order used in drawArrows (up, down, left, right).
        game.sprites[53] = new SpriteImage(game.canvas, game);
        game.sprites[23] = new SpriteImage(game.canvas, game);
        game.sprites[29] = new SpriteImage(game.canvas, game);
        game.sprites[20] = new SpriteImage(game.canvas, game);
        game.sprites[9] = new SpriteImage(game.canvas, game);
        game.sprites[8] = new SpriteImage(game.canvas, game);
        game.sprites[5] = new SpriteImage(game.canvas, game);
        game.sprites[53].loadImage("POINT3");
        game.sprites[23].loadImage("POINT1");
        game.sprites[29].loadImage("POPUPNOB");
        game.sprites[20].loadImage("ARRU");
        game.sprites[9].loadImage("ARRD");
        game.sprites[8].loadImage("ARRL");
        game.sprites[5].loadImage("ARRR");
    }

    // handleInput — process queued commands and advance cursor/state
    public void handleInput(int elapsed) {
        // anyCmd records whether any event moved the cursor or changed mode; at the end it decides
        // between one clampCursor pass and accumulating idle time. Events are read from events[0]
        // up to vars[239], and tick calls dequeueEvent afterwards.
        boolean anyCmd = false;
        for (int i = 0; i < game.vars[239]; i++) {
            // Codes 0 to 3 move the cursor: 0 and 1 decrease and increase the row cursorX, and 2
            // and 3 decrease and increase the column vars[226]. In mode 3 a move happens only if
            // its arrow flag (55, 58, 49 or 59) was set by clampCursor. In the other non-zero
            // modes each step is one cell, and clampCursor trims the result.
            switch (game.events[i]) {
                case 0:
                    if (game.mode == 0) {
                        // Mode 0 steps over multi-cell footprints: when the row differs from the
                        // anchor row cursorY, the step is bit 3 of -vars[167] plus one. Example:
                        // vars[167] = -10 gives 10 >> 3 & 1 = 1, so the cursor moves up two rows.
                        if (game.cursorX == game.cursorY) {
                            game.cursorX--;
                        } else {
                            game.cursorX = game.cursorX - ((-game.vars[167] >> 3 & 1) + 1);
                        }
                    } else if (game.mode == 3) {
                        if (game.flags[55]) {
                            game.cursorX--;
                        }
                    } else {
                        game.cursorX--;
                    }
                    anyCmd = true;
                    break;
                case 1:
                    if (game.mode == 0) {
                        // Moving down from the anchor row jumps the full cursor height vars[164];
                        // otherwise bit 2 of -vars[167] decides between one and two rows.
                        if (game.cursorX == game.cursorY) {
                            game.cursorX += game.vars[164];
                        } else {
                            game.cursorX += ((-game.vars[167] >> 2 & 1) + 1);
                        }
                    } else if (game.mode == 3) {
                        if (game.flags[58]) {
                            game.cursorX++;
                        }
                    } else {
                        game.cursorX++;
                    }
                    anyCmd = true;
                    break;
                case 2:
                    if (game.mode == 0) {
                        // Column moves mirror the row moves, using the anchor column vars[214] and
                        // the cursor width vars[198]; bits 1 and 0 of -vars[167] give the extra
                        // step.
                        if (game.vars[226] == game.vars[214]) {
                            game.vars[226]--;
                        } else {
                            game.vars[226] -= ((-game.vars[167] >> 1 & 1) + 1);
                        }
                    } else if (game.mode == 3) {
                        if (game.flags[49]) {
                            game.vars[226]--;
                        }
                    } else {
                        game.vars[226]--;
                    }
                    anyCmd = true;
                    break;
                case 3:
                    if (game.mode == 0) {
                        if (game.vars[226] == game.vars[214]) {
                            game.vars[226] += game.vars[198];
                        } else {
                            game.vars[226] += ((-game.vars[167] & 1) + 1);
                        }
                    } else if (game.mode == 3) {
                        if (game.flags[59]) {
                            game.vars[226]++;
                        }
                    } else {
                        game.vars[226]++;
                    }
                    anyCmd = true;
                    break;
                case 4:
                    // Code 4 confirms. In mode 1 the selected type vars[162] is placed at the
                    // cursor only when flags[68] allows it (clampCursor sets it from
                    // isValidPlacement). Build mode is then left if the type has no sub-frame
                    // (flags[4] false) or all 512 slots are used.
                    if (game.mode == 1) {
                        if (game.flags[68]) {
                            SoundManager.getInstance(game).play(6005);
                            placeUnit(game.vars[162], game.vars[226], game.cursorX);
                            MapController.getInstance(game).markDirty();
                            if (!game.flags[4]) {
                                cancelSelection();
                            } else if (game.vars[50] >= 512) {
                                cancelSelection();
                            }
                            anyCmd = true;
                        }
                    } else if (game.mode == 2) {
                        // In mode 2, confirming on a walkable cell enters path mode, and anyCmd
                        // forces the clampCursor pass that seeds the path start.
                        if (game.flags[68]) {
                            enterPathMode();
                            anyCmd = true;
                        }
                    } else if (game.mode == 3) {
                        // Mode 3 commits the path, straight when vars[71] is 0 and as an area
                        // otherwise, then returns to mode 2. enterTargetMode runs clampCursor
                        // itself, so anyCmd is left unset.
                        if (game.vars[71] == 0) {
                            walkStraight(false);
                        } else {
                            walkArea(false);
                        }
                        MapController.getInstance(game).markDirty();
                        clearPathStart();
                        enterTargetMode();
                    } else {
                        // In mode 0 the action popup opens unless flags[28] is set; tick sets
                        // flags[28] whenever GameView's tick returns true.
                        SoundManager.getInstance(game).play(6002);
                        if (!game.flags[28]) {
                            openActionPopup();
                        }
                    }
                    break;
                case 7:
                    // Code 7 opens the popup in mode 0 and otherwise backs out: mode 3 drops the
                    // path start and returns to mode 2, and every other mode returns to mode 0.
                    if (game.mode == 0) {
                        SoundManager.getInstance(game).play(6002);
                        if (!game.flags[28]) {
                            openActionPopup();
                        }
                    } else {
                        SoundManager.getInstance(game).play(6003);
                        if (game.mode == 3) {
                            clearPathStart();
                            enterTargetMode();
                        } else {
                            cancelSelection();
                            anyCmd = true;
                        }
                    }
                    break;
                case 5:
                    // Code 5 backs out the same way outside mode 0. In mode 0 it sets flags[21],
                    // under which tick and paintGame run the pause screen.
                    SoundManager.getInstance(game).play(6003);
                    if (game.mode == 0) {
                        game.flags[21] = true;
                    } else if (game.mode == 3) {
                        clearPathStart();
                        enterTargetMode();
                    } else {
                        cancelSelection();
                        anyCmd = true;
                    }
                    break;
            }
        }
        // idleTicks is reset by any action. It drives the pulse in pulseOffset, which folds it
        // below 500.
        if (anyCmd) {
            game.idleTicks = 0;
            clampCursor();
        } else {
            game.idleTicks += elapsed;
        }
    }

    // clampCursor — keep the cursor on the map, update the pointer state of the current mode and scroll the view
    public void clampCursor() {
        // Runs after every cursor or mode change. While flags[40] is set, vars[36] is saved here
        // and restored at the end, with any newly computed value parked in vars[20], so the value
        // in use under flags[40] is kept.
        int cursorOffset = 0;
        int cursorFacing = 0;
        if (game.flags[40]) {
            cursorOffset = game.vars[36];
        }
        // Values are first clamped at 0, then to the map. Mode 0 clamps the cursor cell itself;
        // other modes clamp so the whole footprint fits. Example: map width 30, footprint width 2
        // and column 29 give 29 + 2 - 1 = 30, which is out of range, so the column becomes 28.
        if (game.cursorX < 0) {
            game.cursorX = 0;
        }
        if (game.vars[226] < 0) {
            game.vars[226] = 0;
        }
        if (game.mode == 0) {
            if (game.vars[226] >= game.mapWidth) {
                game.vars[226] = game.mapWidth - 1;
            }
            if (game.cursorX >= game.mapHeight) {
                game.cursorX = game.mapHeight - 1;
            }
        } else {
            if (game.vars[226] + game.vars[198] - 1 >= game.mapWidth) {
                game.vars[226] = game.mapWidth - game.vars[198];
            }
            if (game.cursorX + game.vars[164] - 1 >= game.mapHeight) {
                game.cursorX = game.mapHeight - game.vars[164];
            }
        }
        // In mode 2 the arrows show which neighbours lie on the map, and flags[68] shows whether
        // the cursor cell is walkable; drawPointer draws the invalid sprite when it is not.
        if (game.mode == 2) {
            game.flags[55] = (outsideMap(game.vars[226], game.cursorX - 1) == 0);
            game.flags[58] = (outsideMap(game.vars[226], game.cursorX + 1) == 0);
            game.flags[49] = (outsideMap(game.vars[226] - 1, game.cursorX) == 0);
            game.flags[59] = (outsideMap(game.vars[226] + 1, game.cursorX) == 0);
            game.flags[68] = isWalkable(game.vars[226], game.cursorX);
            game.vars[36] = 118;
        } else if (game.mode == 3) {
            game.vars[36] = 119;
            // The path start is seeded from the cursor the first time mode 3 runs after
            // clearPathStart.
            if (game.vars[57] == -1) {
                game.vars[57] = game.vars[226];
                game.vars[61] = game.cursorX;
            }
            // At the start cell, every walkable direction is offered. After the cursor moves, type
            // 49 uses the rectangle rules of updateMoveArrows. Other types are locked to the axis
            // they left along: on the start row only left and right stay, otherwise only up and
            // down.
            if (game.vars[57] == game.vars[226] && game.vars[61] == game.cursorX) {
                game.flags[55] = (isWalkable(game.vars[226], game.cursorX - 1));
                game.flags[58] = (isWalkable(game.vars[226], game.cursorX + 1));
                game.flags[49] = (isWalkable(game.vars[226] - 1, game.cursorX));
                game.flags[59] = (isWalkable(game.vars[226] + 1, game.cursorX));
            } else if (game.vars[71] == 49) {
                updateMoveArrows();
            } else if (game.vars[61] == game.cursorX) {
                game.flags[49] = (isWalkable(game.vars[226] - 1, game.cursorX));
                game.flags[59] = (isWalkable(game.vars[226] + 1, game.cursorX));
                game.flags[55] = false;
                game.flags[58] = false;
            } else {
                game.flags[55] = (isWalkable(game.vars[226], game.cursorX - 1));
                game.flags[58] = (isWalkable(game.vars[226], game.cursorX + 1));
                game.flags[49] = false;
                game.flags[59] = false;
            }
        } else if (game.mode == 0) {
            // Mode 0 reads the tile under the cursor into vars[167]. cursorFacing adds 118 for
            // tiles 102 and 110, and 315 for tiles above 131, to the pointer value computed below.
            game.vars[167] = getTile(game.vars[226], game.cursorX);
            if (game.vars[167] == 102 || game.vars[167] == 110) {
                cursorFacing = 118;
            } else if (game.vars[167] > 131) {
                cursorFacing = 315;
            } else {
                cursorFacing = 0;
            }
            // The listed tile codes are replaced by negative footprint codes. Bit 1 of their
            // negation moves the anchor one column left and bit 3 moves it one row up, and
            // handleInput reads bits 0 to 3 for its step sizes. Example: -6 moves the anchor left
            // only, -8 and -9 up only, and -10 both ways. All other tiles keep non-negative codes,
            // and the anchor stays on the cursor.
            switch (game.vars[167]) {
                case 2:
                case 73:
                case 75:
                case 77:
                case 89:
                case 91:
                case 93:
                case 105:
                case 107:
                case 109:
                case 121:
                case 123:
                    game.vars[167] = -6;
                    break;
                case 9:
                case 80:
                case 82:
                case 84:
                case 96:
                case 98:
                case 100:
                case 112:
                case 114:
                case 116:
                case 128:
                case 130:
                    game.vars[167] = -9;
                    break;
                case 10:
                case 81:
                case 83:
                case 85:
                case 97:
                case 99:
                case 101:
                case 113:
                case 115:
                case 117:
                case 129:
                case 131:
                    game.vars[167] = -10;
                    break;
                case 94:
                case 95:
                case 110:
                case 111:
                    game.vars[167] = -8;
                    break;
            }
        } else {
            // Mode 1 re-tests placement for the current footprint on every move.
            game.flags[68] = isValidPlacement();
            game.vars[36] = 119;
        }
        // The anchor (vars[214], cursorY) is the cell used for menus, removal and screen position.
        // Example: vars[167] = -10 with the cursor at column 5, row 7 gives anchor (4, 6). Outside
        // mode 0, vars[167] keeps whatever it last held; selectCard sets it to the non-negative
        // size byte.
        if (game.vars[167] < 0) {
            game.vars[214] = game.vars[226] - (-game.vars[167] >> 1 & 1);
            game.cursorY = game.cursorX - (-game.vars[167] >> 3 & 1);
        } else {
            game.vars[214] = game.vars[226];
            game.cursorY = game.cursorX;
        }
        if (game.mode == 0) {
            // Maps the anchor tile to a type id for the pointer value. It follows getBaseTile's
            // groups, except that the listed codes from 43 to 79 go to 146 and unlisted codes go
            // to 49.
            game.menuX = getTile(game.vars[214], game.cursorY);
            switch (game.menuX) {
                case 0:
                    game.menuX = 81;
                    break;
                case 1:
                case 2:
                case 9:
                case 10:
                    game.menuX = 69;
                    break;
                case 17:
                case 24:
                case 32:
                case 33:
                case 34:
                case 35:
                case 40:
                case 41:
                    game.menuX = 10;
                    break;
                case 43:
                case 62:
                case 63:
                case 68:
                case 69:
                case 70:
                case 71:
                case 79:
                    game.menuX = 146;
                    break;
                case 44:
                case 45:
                case 46:
                case 52:
                case 53:
                case 54:
                case 60:
                case 61:
                    game.menuX = 146;
                    break;
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:
                case 77:
                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                case 85:
                    game.menuX = 82;
                    break;
                case 78:
                    game.menuX = 93;
                    break;
                case 86:
                case 94:
                    game.menuX = 62;
                    break;
                case 87:
                case 95:
                    game.menuX = 61;
                    break;
                case 88:
                case 89:
                case 96:
                case 97:
                    game.menuX = 64;
                    break;
                case 90:
                case 91:
                case 98:
                case 99:
                    game.menuX = 70;
                    break;
                case 92:
                case 93:
                case 100:
                case 101:
                    game.menuX = 89;
                    break;
                case 102:
                case 110:
                    game.menuX = 60;
                    break;
                case 103:
                case 111:
                    game.menuX = 80;
                    break;
                case 104:
                case 105:
                case 112:
                case 113:
                    game.menuX = 72;
                    break;
                case 106:
                case 107:
                case 114:
                case 115:
                    game.menuX = 73;
                    break;
                case 108:
                case 109:
                case 116:
                case 117:
                    game.menuX = 74;
                    break;
                case 118:
                    game.menuX = 67;
                    break;
                case 119:
                    game.menuX = 66;
                    break;
                case 120:
                case 121:
                case 128:
                case 129:
                    game.menuX = 68;
                    break;
                case 122:
                case 123:
                case 130:
                case 131:
                    game.menuX = 88;
                    break;
                case 127:
                    game.menuX = 91;
                    break;
                case 132:
                case 133:
                case 134:
                case 135:
                case 180:
                case 181:
                case 182:
                case 183:
                    game.menuX = 136;
                    break;
                case 136:
                case 137:
                case 138:
                case 139:
                case 184:
                case 185:
                case 186:
                case 187:
                    game.menuX = 144;
                    break;
                case 140:
                case 141:
                case 142:
                case 143:
                case 188:
                case 189:
                case 190:
                case 191:
                    game.menuX = 140;
                    break;
                case 144:
                case 145:
                case 146:
                case 147:
                case 192:
                case 193:
                case 194:
                case 195:
                    game.menuX = 112;
                    break;
                case 148:
                case 149:
                case 150:
                case 151:
                case 196:
                case 197:
                case 198:
                case 199:
                    game.menuX = 116;
                    break;
                case 152:
                case 153:
                case 154:
                case 155:
                case 200:
                case 201:
                case 202:
                case 203:
                    game.menuX = 120;
                    break;
                case 156:
                case 157:
                case 158:
                case 159:
                case 204:
                case 205:
                case 206:
                case 207:
                    game.menuX = 124;
                    break;
                case 160:
                case 161:
                case 162:
                case 163:
                case 208:
                case 209:
                case 210:
                case 211:
                    game.menuX = 128;
                    break;
                case 164:
                case 165:
                case 166:
                case 167:
                case 212:
                case 213:
                case 214:
                case 215:
                    game.menuX = 100;
                    break;
                case 168:
                case 169:
                case 170:
                case 171:
                case 216:
                case 217:
                case 218:
                case 219:
                    game.menuX = 108;
                    break;
                case 172:
                case 173:
                case 174:
                case 175:
                case 220:
                case 221:
                case 222:
                case 223:
                    game.menuX = 104;
                    break;
                case 176:
                case 177:
                case 178:
                case 179:
                case 224:
                case 225:
                case 226:
                case 227:
                    game.menuX = 132;
                    break;
                default:
                    game.menuX = 49;
            }
            if (game.menuX > 0) {
                // An anchor in the road group (value 10) gets a 1 x 1 cursor.
                if (isRoadBase(game.menuX)) {
                    setCursorSize(0);
                    int markerValue = getZeroValue(game.menuX);
                    if (markerValue == 2) {
                        game.vars[36] = 56;
                    } else if (markerValue == 1) {
                        game.vars[36] = 54;
                    } else {
                        game.vars[36] = 0;
                    }
                } else if (game.menuX == 146) {
                    game.vars[198] = 1;
                    game.vars[164] = 1;
                    game.vars[36] = game.menuX;
                } else {
                    // Known types size the cursor from their [0] bits and set vars[36] to
                    // cursorFacing plus twice byte [6]; for example, facing 315 and [6] = 3 give
                    // 321. Types missing from typeToIndex fall back to a 1 x 1 cursor and 117.
                    int typeIndex = game.typeToIndex[game.menuX];
                    if (typeIndex != -1) {
                        setCursorSize(game.unitDefs[typeIndex][0]);
                        game.vars[36] = cursorFacing + game.unitDefs[typeIndex][6] * 2;
                    } else {
                        game.vars[198] = 1;
                        game.vars[164] = 1;
                        game.vars[36] = 117;
                    }
                }
            } else {
                game.vars[198] = 1;
                game.vars[164] = 1;
                game.vars[36] = 117;
            }
        }
        // vars[210] and screenY are the anchor's pixel position before scrolling; mapX and mapY
        // are the footprint's size in pixels.
        game.vars[210] = game.vars[214] * 24 + game.vars[139];
        game.screenY = game.cursorY * 24 + game.vars[138];
        int mapX = game.vars[198] * 24;
        int mapY = game.vars[164] * 24;
        int scrollX = 0;
        // Horizontal scrolling happens only when the map (vars[116] pixels) is wider than the
        // screen, and it keeps a 24-pixel margin. With a 240-pixel screen and a one-cell cursor
        // the right limit is 240 - 48 = 192, so a cursor at 200 asks for 8 pixels, reduced if that
        // would pass the map's right edge. Near the left edge the request is negative and is
        // bounded by vars[139].
        if (game.vars[116] > game.width) {
            if (game.vars[210] > game.width - (24 + mapX)) {
                scrollX = game.vars[210] - (game.width - (24 + mapX));
                if (-game.vars[139] + scrollX + game.width > game.vars[116]) {
                    scrollX = game.vars[139] - game.width + game.vars[116];
                }
            } else if (game.vars[210] < 24) {
                scrollX = game.vars[210] - 24;
                if (game.vars[139] - scrollX > 0) {
                    scrollX = game.vars[139];
                }
            }
        }
        // The same logic applies vertically, over the viewport height: the screen minus 24 and 15
        // pixels, as in resetState's setViewport.
        int visibleHeight = game.height - 24 - 15;
        int scrollY = 0;
        if (game.vars[105] > visibleHeight) {
            if (game.screenY > visibleHeight - (24 + mapY)) {
                scrollY = game.screenY - (visibleHeight - (24 + mapY));
                if (-game.vars[138] + scrollY + visibleHeight > game.vars[105]) {
                    scrollY = game.vars[138] - visibleHeight + game.vars[105];
                }
            } else if (game.screenY < 24) {
                scrollY = game.screenY - 24;
                if (game.vars[138] - scrollY > 0) {
                    scrollY = game.vars[138];
                }
            }
        }
        // The scroll amount is handed to MapController and subtracted from the cursor's screen
        // position. The final +24 moves screenY below the viewport's top edge.
        MapController.getInstance(game).shiftOffset(scrollX, scrollY);
        game.vars[210] -= scrollX;
        game.screenY -= scrollY;
        game.screenY += 24;
        if (game.flags[40] && game.vars[36] != cursorOffset) {
            game.vars[20] = game.vars[36];
            game.vars[36] = cursorOffset;
        }
    }

    
    // updateMoveArrows — compute the allowed movement directions around the selected area
    public void updateMoveArrows() {
        // targetX and targetY hold the path start (vars[57], vars[61]), while cursorX and cursorY
        // hold the cursor. At the start cell, the arrows follow the walkable neighbours.
        int cursorX = game.vars[226];
        int cursorY = game.cursorX;
        int targetX = game.vars[57];
        int targetY = game.vars[61];
        if (targetX == cursorX && targetY == cursorY) {
            game.flags[55] = isWalkable(cursorX, cursorY - 1);
            game.flags[58] = isWalkable(cursorX, cursorY + 1);
            game.flags[49] = isWalkable(cursorX - 1, cursorY);
            game.flags[59] = isWalkable(cursorX + 1, cursorY);
        } else {
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            // Otherwise all four arrows start enabled, and the selection's bounding box is built
            // from the start and the cursor, whichever quadrant the cursor lies in.
            game.flags[59] = true;
            game.flags[49] = true;
            game.flags[58] = true;
            game.flags[55] = true;
            if (targetX == cursorX) {
                right = targetX;
                left = targetX;
                if (cursorY > targetY) {
                    top = targetY;
                    bottom = cursorY;
                } else {
                    top = cursorY;
                    bottom = targetY;
                }
            } else if (targetY == cursorY) {
                bottom = targetY;
                top = targetY;
                if (cursorX > targetX) {
                    left = targetX;
                    right = cursorX;
                } else {
                    left = cursorX;
                    right = targetX;
                }
            } else if (cursorX > targetX && cursorY > targetY) {
                left = targetX;
                top = targetY;
                right = cursorX;
                bottom = cursorY;
            } else if (cursorX <= targetX && cursorY > targetY) {
                left = cursorX;
                top = targetY;
                right = targetX;
                bottom = cursorY;
            } else if (cursorX <= targetX && cursorY <= targetY) {
                left = cursorX;
                top = cursorY;
                right = targetX;
                bottom = targetY;
            } else if (cursorX > targetX && cursorY <= targetY) {
                left = targetX;
                top = cursorY;
                right = cursorX;
                bottom = targetY;
            }
            // An arrow is turned off only when the cursor sits on the edge it would push and some
            // cell beyond that edge is not walkable. Example: box columns 2 to 4, rows 3 to 5,
            // cursor on row 3. If any cell in row 2 at columns 2 to 4 is blocked, up is disabled,
            // while down stays enabled because the cursor is not on row 5.
            for (int x = left; x <= right; x++) {
                if (!isWalkable(x, top - 1) && game.flags[55] && cursorY == top) {
                    game.flags[55] = false;
                }
                if (!isWalkable(x, bottom + 1) && game.flags[58] && cursorY == bottom) {
                    game.flags[58] = false;
                }
            }
            for (int y = top; y <= bottom; y++) {
                if (!isWalkable(left - 1, y) && game.flags[49] && cursorX == left) {
                    game.flags[49] = false;
                }
                if (!isWalkable(right + 1, y) && game.flags[59] && cursorX == right) {
                    game.flags[59] = false;
                }
            }
        }
    }

    // selectCard — mark a unit type as the build selection and enter build mode
    public void selectCard(int code) {
        // Enters build mode. The selected type's size byte [0] sizes the cursor and is stored in
        // vars[167]; being non-negative, it keeps the anchor on the cursor in clampCursor.
        // flags[68] is computed here and computed again inside clampCursor after clamping.
        game.vars[162] = code;
        int typ = game.unitDefs[game.vars[162]][0];
        setCursorSize(typ);
        game.vars[167] = typ;
        game.mode = 1;
        game.flags[68] = isValidPlacement();
        game.sprites[74] = game.sprites[40];
        clampCursor();
    }

    // update — remember the unit under the cursor; after a road or zone is chosen, start its path
    public void update() {
        // Records the type class under the anchor in entryTiles[selectedEntry], or -1 for an empty
        // cell. A pending vars[161] value is consumed here: it is reset to -1 and the cursor
        // enters mode 2.
        game.entryTiles[game.selectedEntry] = getTileClass(game.vars[214], game.cursorY);
        if (game.vars[161] != -1) {
            game.vars[161] = -1;
            enterTargetMode();
        }
    }

    // cancelSelection — restore normal mode and clear selection sprite
    public void cancelSelection() {
        // Returns to mode 0 with the normal pointer sprite (sprites[70]) and flags[4] cleared;
        // clampCursor then recomputes the anchor and pointer value for the cell under the cursor.
        game.mode = 0;
        game.sprites[74] = game.sprites[70];
        game.flags[4] = false;
        clampCursor();
    }

    // enterTargetMode — switch to mode 2
    public void enterTargetMode() {
        // clampCursor runs after the 1 x 1 size is set, so the mode-2 arrow flags and flags[68]
        // match the new mode.
        game.mode = 2;
        setCursorSize(0);
        clampCursor();
        game.sprites[74] = game.sprites[40];
    }

    // enterPathMode — switch to mode 3 (path placement)
    public void enterPathMode() {
        // No clampCursor call here; the caller's next clampCursor call seeds the path start from
        // the cursor, and handleInput's confirm sets anyCmd for that purpose.
        game.mode = 3;
        setCursorSize(0);
        game.sprites[74] = game.sprites[40];
    }

    // clearPathStart — reset the path origin to "no selection"
    public void clearPathStart() {
        // -1 is the marker clampCursor tests before seeding a new start; walkStraight and walkArea
        // also set it after a commit.
        game.vars[57] = -1;
        game.vars[61] = -1;
    }

    // setCursorSize — derive the cursor's width and height in tiles from the size bits
    public void setCursorSize(int dir) {
        // Bit 1 gives the width vars[198] and bit 0 the height vars[164], each 1 or 2 cells.
        // Example: 3 gives 2 x 2, 1 gives 1 wide by 2 tall, 2 gives 2 x 1 and 0 gives 1 x 1.
        // Higher bits are ignored.
        game.vars[198] = (dir >> 1 & 1) + 1;
        game.vars[164] = (dir & 1) + 1;
    }

    // isValidPlacement — test if the selection can occupy all tiles at (game.vars[226], game.cursorX)
    public boolean isValidPlacement() {
        // Uses the cursor, not the anchor, as the top-left cell; vars[55] and vars[71] choose
        // between two rules.
        int x = game.vars[226];
        int y = game.cursorX;
        // First rule: every footprint cell must have terrain type 0. Off-map cells read as tile 0,
        // which is type 6, so a footprint that overhangs the edge fails.
        if (game.vars[55] != 0 && !(game.vars[55] == 1 && game.vars[71] == 58)) {
            int sourceTerrainType = getTerrainType(x, y);
            if (sourceTerrainType != 0) {
                return false;
            }
            if (game.vars[198] == 2) {
                int xExtentTerrainType = getTerrainType(x + 1, y);
                if (xExtentTerrainType != 0) {
                    return false;
                }
                if (game.vars[164] == 2) {
                    int bothExtentTerrainType = getTerrainType(x + 1, y + 1);
                    if (bothExtentTerrainType != 0) {
                        return false;
                    }
                }
            }
            if (game.vars[164] == 2) {
                int yExtentTerrainType = getTerrainType(x, y + 1);
                if (yExtentTerrainType != 0) {
                    return false;
                }
            }
            return true;
        }
        getTerrainType(x, y);
        // Second rule, used when vars[55] is 0, or when it is 1 with vars[71] at 58: only the
        // cursor cell is checked, and it must be one of the codes isZoneTile accepts.
        short sourceTile = getTile(x, y);
        if (sourceTile != 44 && sourceTile != 45 && sourceTile != 46 && sourceTile != 52 && sourceTile != 53 && sourceTile != 54 && sourceTile != 60 && sourceTile != 61 && sourceTile != 62 && sourceTile != 63 && sourceTile != 71 && sourceTile != 79 && sourceTile != 68 && sourceTile != 69 && sourceTile != 70) {
            return false;
        } else {
            return true;
        }
    }

    // openActionPopup — choose the action sprites and action code for the tile under the cursor
    public void openActionPopup() {
        // Builds the popup for the anchor cell. Four HUD slots get default sprites, then the
        // terrain type chooses slots 1 and 3 and the action code vars[150], which handleMenuChoice
        // reads when a choice is made.
        game.sprites[74] = game.sprites[40];
        game.vars[36] = -1;
        game.hudSprites[0] = game.sprites[24];
        game.hudSprites[2] = game.sprites[64];
        game.hudSprites[1] = null;
        game.hudSprites[3] = game.sprites[22];

        switch (getTerrainType(game.vars[214], game.cursorY)) {
            // Types 0 and 7 get action 0.
            case 0:
            case 7:{
                game.hudSprites[1] = game.sprites[52];
                game.vars[150] = 0;
                break;
            }
            case 1:
            case 5:{
                // For types 1 and 5: when the anchor is the cell held in cursorCells, slot 3 is
                // emptied and blinkTimer and vars[102] decide between action 4 and action 8. Any
                // other such cell gets action 1, whose secondary choice removes the cell's
                // content.
                if (game.cursorCells[0] == game.vars[214] && game.cursorCells[1] == game.cursorY) {
                    game.hudSprites[3] = null;
                    if (game.blinkTimer > 0) {
                        game.vars[150] = 4;
                    } else if (game.vars[102] > 0) {
                        game.hudSprites[1] = game.sprites[68];
                        game.vars[150] = 8;
                    } else {
                        game.vars[150] = 4;
                    }
                } else {
                    game.hudSprites[1] = game.sprites[52];
                    game.hudSprites[3] = game.sprites[33];
                    game.vars[150] = 1;
                }
                break;
            }
            case 2:
            case 4:{
                game.vars[150] = 4;
                break;
            }
            case 6:{
                // For type 6, the first unit slot at the anchor with flag 1 or flag 4 decides.
                // Flag 1 gives action 7 only when flag 32 is clear and vars[102] is positive, and
                // action 4 otherwise. With no such unit, action 6 is used, and slot 3 stays filled
                // unless the cursor tile is one of the codes getTileClass maps to 65.
                boolean foundUnit = false;
                for (int id = 0; id < 512; id++) {
                    if (game.unitIds[id] != 0 && game.unitX[id] == game.vars[214] && game.unitY[id] == game.cursorY) {
                        if ((game.unitFlags[id] & 1) != 0) {
                            if ((game.unitFlags[id] & 32) != 32) {
                                if (game.vars[102] > 0) {
                                    game.hudSprites[1] = game.sprites[68];
                                    game.vars[150] = 7;
                                } else {
                                    game.hudSprites[1] = null;
                                    game.vars[150] = 4;
                                }
                            } else {
                                game.hudSprites[1] = null;
                                game.vars[150] = 4;
                            }
                            game.hudSprites[3] = null;
                            foundUnit = true;
                            break;
                        }
                        if ((game.unitFlags[id] & 4) != 0) {
                            game.hudSprites[3] = null;
                            foundUnit = true;
                            break;
                        }
                    }
                }
                if (!foundUnit) {
                    game.hudSprites[1] = game.sprites[49];
                    short tile = getTile(game.vars[226], game.cursorX);
                    if (tile != 72 && tile != 73 && tile != 80 && tile != 81 && tile != 74 && tile != 75 && tile != 82 && tile != 83 && tile != 76 && tile != 77 && tile != 84 && tile != 85) {
                        game.hudSprites[3] = game.sprites[33];
                    }
                    game.vars[150] = 6;
                }
                break;
            }
        }
        // flags[12] now routes tick to HudManager.handleKey and paintGame to HUD drawing;
        // cancelAction clears it.
        MapController.getInstance(game).markDirty();
        game.flags[12] = true;
    }
    
    // loadUnitDefs — parse the unit definition block
    public void loadUnitDefs() {
        // Record layout: one count byte, then for each type an id byte, twelve bytes for indices 0
        // to 11 and one more byte for index 14. Index 12 holds the id and index 13 stays 0, so
        // each record is 14 bytes. If the data cannot be loaded, unitDefs and typeToIndex are left
        // as they were.
        byte[] data = game.loadBinary(game.archiveId, "FILE", 5208, 0);
        if (data == null) return;
        ByteReader reader = new ByteReader();
        reader.setData(data, data.length);
        byte unitTypeCount = reader.readByte();
        game.unitDefs = new byte[unitTypeCount][];
        for (int i = 0; i < unitTypeCount; i++) {
            game.unitDefs[i] = new byte[15];
        }
        // The first 262 entries of typeToIndex are reset, so ids absent from the file map to -1,
        // which clampCursor checks.
        for (int j = 0; j < 262; j++) {
            game.typeToIndex[j] = -1;
        }
        for (int i = 0; i < unitTypeCount; i++) {
            byte typeId = reader.readByte();
            // Ids are read unsigned for the lookup (byte -56 becomes index 200) but stored signed
            // in [12], so readers add 256 when the value is negative. A repeated id keeps the
            // later index.
            int idx = typeId;
            if (idx < 0) {
                idx += 256;
            }
            game.typeToIndex[idx] = (byte)i;
            game.unitDefs[i][0] = reader.readByte();
            game.unitDefs[i][1] = reader.readByte();
            game.unitDefs[i][2] = reader.readByte();
            game.unitDefs[i][3] = reader.readByte();
            game.unitDefs[i][4] = reader.readByte();
            game.unitDefs[i][5] = reader.readByte();
            game.unitDefs[i][6] = reader.readByte();
            game.unitDefs[i][7] = reader.readByte();
            game.unitDefs[i][8] = reader.readByte();
            game.unitDefs[i][9] = reader.readByte();
            game.unitDefs[i][10] = reader.readByte();
            game.unitDefs[i][11] = reader.readByte();
            game.unitDefs[i][12] = typeId;
            game.unitDefs[i][14] = reader.readByte();
        }
        reader.reset();
    }

    // resetState — reset the view and clear every unit slot
    public void resetState() {
        // unitCounts is sized from unitDefs, so loadUnitDefs must have run first. Slot arrays are
        // cleared here, while vars[50] is zeroed separately in loadLevelStep. Clearing flags[13]
        // re-arms tick's one-time event.
        MapController.getInstance(game).resetRandomSeed();
        MapController.getInstance(game).setViewport(0, 24, game.width, game.height - 24 - 15, 0, 24);
        game.unitCounts = new byte[game.unitDefs.length];

        for (int i = 0; i < 512; i++) {
            game.unitIds[i] = 0;
            game.unitFlags[i] = 0;
            game.unitX[i] = 0;
            game.unitY[i] = 0;
            game.unitTimers[i] = 0;
        }
        game.flags[13] = false;
        game.flags[34] = false;
        game.flags[67] = false;
        game.vars[214] = 0;
        game.cursorY = 0;
        game.idleTicks = 0;
    }

    // clearUnits — zero every unit slot and unload the map
    public void clearUnits() {
        // Clears the same slot arrays as resetState, then unloads the map and resets the view;
        // counters and unitCounts are left alone.
        for (int i = 0; i < 512; i++) {
            game.unitIds[i] = 0;
            game.unitFlags[i] = 0;
            game.unitX[i] = 0;
            game.unitY[i] = 0;
            game.unitTimers[i] = 0;
        }
        MapController.getInstance(game).unload();
        GameView.getInstance(game).resetGame();
    }

    // loadLevelStep — level loading state machine; each call runs one step and sets the next one
    public void loadLevelStep(int stateId) {
        // Each call runs the step named by game.subState and calls setProgress with the next one,
        // so the caller repeats the call until progress reaches 95. stateId is passed to the map
        // loaders and selects the per-level cursor placement.
        switch (game.subState) {
            case 66:
                // vars[215] selects the single scroll-buffer value, and 0 means no buffer. Values
                // outside 1 to 7 leave the one element at Java's default of 0.
                if (game.vars[215] == 0) {
                    game.scrollBuffer = null;
                } else {
                    game.scrollBuffer = new short[1];
                    if (game.vars[215] == 1) {
                        game.scrollBuffer[0] = 0;
                    } else if (game.vars[215] == 2) {
                        game.scrollBuffer[0] = 1024;
                    } else if (game.vars[215] == 3) {
                        game.scrollBuffer[0] = 256;
                    } else if (game.vars[215] == 4) {
                        game.scrollBuffer[0] = 512;
                    } else if (game.vars[215] == 5) {
                        game.scrollBuffer[0] = 768;
                    } else if (game.vars[215] == 6) {
                        game.scrollBuffer[0] = 1536;
                    } else if (game.vars[215] == 7) {
                        game.scrollBuffer[0] = 1280;
                    }
                }

                // Map offsets are zeroed here and recomputed once the level has loaded.
                game.vars[139] = 0;
                game.vars[138] = 0;
                game.setProgress(68);
                break;
            case 68:
                MapController.getInstance(game).loadMap(stateId, 0);
                game.setProgress(70);
                break;
            case 70:
                MapController.getInstance(game).loadLevel(stateId, 0);
                // Sets the map size in pixels and, when the map is smaller than the viewport,
                // offsets that centre it. Example: a screen 240 pixels wide and 8 columns give 192
                // pixels, so vars[139] = 24.
                game.vars[116] = game.mapWidth * 24;
                game.vars[105] = game.mapHeight * 24;
                if (game.vars[116] < game.width) {
                    game.vars[139] = (game.width - game.vars[116]) / 2;
                }

                if (game.vars[105] < game.height - 24 - 15) {
                    game.vars[138] = (game.height - 24 - 15 - game.vars[105]) / 2;
                }
                game.setProgress(72);
                break;
            case 72:
                // Nine identical releaseTiles steps follow, one per call, each naming the next
                // state.
                MapController.getInstance(game).releaseTiles(stateId, 0);
                game.setProgress(73);
                break;
            case 73:
                MapController.getInstance(game).releaseTiles(stateId, 0);
                game.setProgress(75);
                break;
            case 75:
                MapController.getInstance(game).releaseTiles(stateId, 0);
                game.setProgress(76);
                break;
            case 76:
                MapController.getInstance(game).releaseTiles(stateId, 0);
                game.setProgress(78);
                break;
            case 78:
                MapController.getInstance(game).releaseTiles(stateId, 0);
                game.setProgress(79);
                break;
            case 79:
                MapController.getInstance(game).releaseTiles(stateId, 0);
                game.setProgress(81);
                break;
            case 81:
                MapController.getInstance(game).releaseTiles(stateId, 0);
                game.setProgress(82);
                break;
            case 82:
                MapController.getInstance(game).releaseTiles(stateId, 0);
                game.setProgress(84);
                break;
            case 84:
                MapController.getInstance(game).releaseTiles(stateId, 0);
                game.setProgress(86);
                break;
            case 86:
                // The cursor starts at the map centre, and vars[211], vars[206] become the place
                // where step 90 puts the first unit. vars[211] is the column right of the cursor
                // for every level except 5, where it is 1. vars[206] is reassigned after the
                // switch, so it always ends as the cursor row.
                game.vars[167] = getTile(game.vars[226], game.cursorX);
                setCursorSize(game.vars[167]);
                game.vars[57] = game.vars[61] = -1;
                game.vars[226] = game.mapWidth / 2;
                game.cursorX = game.mapHeight / 2;

                switch (stateId) {
                    case 0:
                    case 1:
                    case 2:
                        game.vars[211] = game.vars[226] + 1;
                        break;
                    case 3:
                        game.vars[211] = game.vars[226] + 1;
                        game.vars[206] = game.cursorX;
                        break;
                    case 4:
                        game.cursorX = 7;
                        game.vars[211] = 2;
                        game.vars[211] = game.vars[226] + 1;
                        game.vars[206] = game.cursorX;
                        break;
                    case 5:
                        game.vars[226] = 3;
                        game.cursorX += 4;
                        game.vars[211] = 1;
                        game.vars[206] = game.cursorX;
                        break;
                    case 6:
                        game.vars[211] = game.vars[226] + 1;
                        game.vars[206] = game.cursorX;
                        break;
                    case 7:
                        game.vars[226] = 9;
                        game.cursorX = 19;
                        game.vars[211] = game.vars[226] + 1;
                        game.vars[206] = game.cursorX;
                        break;
                    case 8:
                        game.vars[226] = 17;
                        game.cursorX = 13;
                        game.vars[211] = game.vars[226] + 1;
                        game.vars[206] = game.cursorX;
                        break;
                    case 9:
                        game.vars[211] = game.vars[226] + 1;
                        game.vars[206] = game.cursorX;
                        break;
                    case 10:
                        game.vars[226] = 9;
                        game.cursorX = 17;
                        game.vars[211] = game.vars[226] + 1;
                        game.vars[206] = game.cursorX;
                        break;
                    case 11:
                        game.vars[226] = 16;
                        game.cursorX = 16;
                        game.vars[211] = game.vars[226] + 1;
                        game.vars[206] = game.cursorX;
                        break;
                    default:
                        game.vars[211] = game.vars[226] + 1;
                        game.vars[206] = game.cursorX;
                        break;
                }

                game.vars[206] = game.cursorX;
                // clampCursor runs at the new position, scrolling the view to it before the first
                // frame.
                clampCursor();
                game.sprites[74] = game.sprites[70];

                game.flags[79] = false;
                game.flags[78] = false;
                game.flags[74] = false;
                game.flags[47] = false;
                game.flags[66] = false;
                game.setProgress(88);
                break;
            case 88:
                // Counters are zeroed before step 90 places the first unit, so the slot count
                // starts from 0. flags[38] enables tick's one-time event.
                game.vars[50] = 0;
                game.vars[48] = 0;
                game.vars[31] = 0;
                game.vars[127] = 0;

                game.flags[38] = true;

                setCursorSize(0);
                game.flags[52] = false;
                game.mode = 0;
                clearPathStart();
                game.resetCounters();
                game.setProgress(90);
                break;
            case 90:
                // Places type 65 at the recorded position, charging its cost like any other
                // placement.
                placeUnit(65, game.vars[211], game.vars[206]);
                game.setProgress(95);
                break;
        }
    }
    
    // paintGame — decide mode-specific rendering for the current frame
    public void paintGame() {
        // The whole screen is marked dirty every frame. Overlays are checked in the same order
        // tick uses (12, 34, 40, 62, 47, 21), and only the first flag that is set is drawn; input
        // and drawing stay matched only while both methods keep this order.
        MapController.getInstance(game).markDirty();
        MapController.getInstance(game).refresh();
        MapController.getInstance(game).addDirtyRect(0, 0, game.width, game.height);
        if (game.flags[12]) {
            MapController.getInstance(game).flushDirtyRects();
            GameView.getInstance(game).render();
            HudManager.getInstance(game).draw();
            return;
        }
        if (game.flags[34]) {
            // bgDirty forces one more full-screen flush before the card info is drawn, and is then
            // cleared.
            if (game.bgDirty != 0) {
                MapController.getInstance(game).addDirtyRect(0, 0, game.width, game.height);
                game.bgDirty = 0;
                MapController.getInstance(game).flushDirtyRects();
            }
            GameController.getInstance(game).drawCardInfo();
            return;
        }
        if (game.flags[40]) {
            MapController.getInstance(game).flushDirtyRects();
            GameView.getInstance(game).render();
            SoundManager.getInstance(game).drawStatusScreen();
            return;
        }
        if (game.flags[62]) {
            MapController.getInstance(game).flushDirtyRects();
            SoundManager.getInstance(game).drawFiguresScreen();
            return;
        }
        if (game.flags[47]) {
            MapController.getInstance(game).flushDirtyRects();
            SoundManager.getInstance(game).drawOptionsScreen();
            return;
        }
        if (game.flags[21]) {
            MapController.getInstance(game).flushDirtyRects();
            SoundManager.getInstance(game).drawPauseScreen();
            return;
        }
        // Normal play draws the map, then the pointer for the current mode.
        MapController.getInstance(game).flushDirtyRects();
        GameView.getInstance(game).render();
        drawPointer();
    }

    // drawPointer — draw the cursor sprite and walk-path indicators
    public void drawPointer() {
        // effectOffset is -2 to -4, from pulseOffset. Mode 1 draws one cursor frame per footprint
        // cell when placement is valid and the invalid sprite otherwise. Mode 3 previews the path
        // through the walk methods and draws the arrows. Mode 2 draws a single cell.
        int effectOffset = pulseOffset();
        int cursorDrawX = game.vars[210];
        int cursorDrawY = game.screenY;
        int halfWidth = game.vars[198] * 24;
        int halfHeight = game.vars[164] * 24;
        if (game.mode == 1) {
            if (game.flags[68]) {
                drawCursorSprite(cursorDrawX, cursorDrawY);
                if (game.vars[198] == 2) {
                    drawCursorSprite(cursorDrawX + 24, cursorDrawY);
                    if (game.vars[164] == 2) {
                        drawCursorSprite(cursorDrawX + 24, cursorDrawY + 24);
                        drawCursorSprite(cursorDrawX, cursorDrawY + 24);
                    }
                } else if (game.vars[164] == 2) {
                    drawCursorSprite(cursorDrawX, cursorDrawY + 24);
                }
            } else {
                drawInvalidPointer();
            }
        } else if (game.mode == 3) {
            if (game.vars[71] == 0) {
                walkStraight(true);
            } else {
                walkArea(true);
            }
            drawArrows(cursorDrawX, cursorDrawY, effectOffset);
        } else if (game.mode == 2) {
            if (game.flags[68]) {
                drawCursorSprite(cursorDrawX, cursorDrawY);
            } else {
                drawInvalidPointer();
            }
        }
        // Outside mode 3, the four corners of sprites[53] frame the footprint. Each clip is a
        // quarter of the sprite, and the draw is shifted so the matching quarter lands inside it;
        // for the right corners the sprite is drawn one full width left of the clip. A negative
        // effectOffset pushes each corner outward, so the frame pulses with idle time.
        if (game.mode != 3) {
            int spriteWidth = game.sprites[53].getWidth() >> 1;
            int spriteHeight = game.sprites[53].getHeight() >> 1;
            game.painter.setClipRect(cursorDrawX + effectOffset, cursorDrawY + effectOffset, spriteWidth, spriteHeight);
            game.painter.drawFrameAt(game.sprites[53], cursorDrawX + effectOffset, cursorDrawY + effectOffset, Graphics.TOP | Graphics.LEFT, true, true);
            game.painter.setClipRect(cursorDrawX - effectOffset + halfWidth - spriteWidth, cursorDrawY + effectOffset, spriteWidth, spriteHeight);
            game.painter.drawFrameAt(game.sprites[53], cursorDrawX - effectOffset + halfWidth - spriteWidth - spriteWidth, cursorDrawY + effectOffset, Graphics.TOP | Graphics.LEFT, true, true);
            game.painter.setClipRect(cursorDrawX + effectOffset, cursorDrawY - effectOffset + halfHeight - spriteHeight, spriteWidth, spriteHeight);
            game.painter.drawFrameAt(game.sprites[53], cursorDrawX + effectOffset, cursorDrawY - effectOffset + halfHeight - spriteHeight - spriteHeight, Graphics.TOP | Graphics.LEFT, true, true);
            game.painter.setClipRect(cursorDrawX - effectOffset + halfWidth - spriteWidth, cursorDrawY - effectOffset + halfHeight - spriteHeight, spriteWidth, spriteHeight);
            game.painter.drawFrameAt(game.sprites[53], cursorDrawX - effectOffset + halfWidth - spriteWidth - spriteWidth, cursorDrawY - effectOffset + halfHeight - spriteHeight - spriteHeight, Graphics.TOP | Graphics.LEFT, true, true);
            // The clip is restored to the full screen so later drawing is unaffected.
            game.painter.setClipRect(0, 0, game.width, game.height);
        }
        // Marks the area around the pointer for redraw: the footprint plus 8 pixels on each side,
        // lifted by a further 26 pixels.
        MapController.getInstance(game).addDirtyRect(cursorDrawX - 8, cursorDrawY - 8 - 24 - 2, halfWidth + 16, halfHeight + 16);
    }

    // drawInvalidPointer — draw the invalid-position sprite centred on the cursor
    public void drawInvalidPointer() {
        // Centred on the footprint, since 12 pixels per cell is half of a 24-pixel cell. Example:
        // a 2 x 2 footprint at (100, 60) centres at (124, 84).
        game.painter.drawFrame(game.sprites[29], (game.vars[210] + game.vars[198] * 12), game.screenY + game.vars[164] * 12, Graphics.VCENTER | Graphics.HCENTER);
    }

    // drawCursorSprite — blit the cursor frame at offset
    public void drawCursorSprite(int x, int y) {
        // Drawn 6 pixels inside the 24-pixel cell; callers pass the cell's top-left corner.
        game.painter.drawFrame(game.sprites[23], x + 6, y + 6, Graphics.TOP | Graphics.LEFT);
    }

    // drawArrows — draw whichever of the four arrow sprites are enabled
    public void drawArrows(int x, int y, int offset) {
        // Each arrow sits 12 pixels from the cell centre and is shifted by offset. Because offset
        // is negative, all four arrows move away from the centre together. Example: offset -3 puts
        // the up arrow 15 pixels above the centre.
        int centerX = x + 12;
        int centerY = y + 12;
        if (game.flags[55]) {
            game.painter.drawFrame(game.sprites[20], centerX, centerY - 12 + offset, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (game.flags[58]) {
            game.painter.drawFrame(game.sprites[9], centerX, centerY + 12 - offset, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (game.flags[59]) {
            game.painter.drawFrame(game.sprites[5], centerX + 12 - offset, centerY, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (game.flags[49]) {
            game.painter.drawFrame(game.sprites[8], centerX + offset - 12, centerY, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    // tick — per-frame update dispatcher
    public void tick(int elapsed) {
        // Only the first overlay flag that is set, in the same order as paintGame, receives the
        // frame; the sound update at the end runs on every path.
        if (game.flags[12]) {
            HudManager.getInstance(game).handleKey(elapsed);
        } else if (game.flags[34]) {
            GameController.getInstance(game).processEvents(elapsed);
            GameController.getInstance(game).tick(elapsed);
        } else if (game.flags[40]) {
            SoundManager.getInstance(game).runAction(elapsed);
        } else if (game.flags[62]) {
            SoundManager.getInstance(game).updateFiguresScreen(elapsed);
        } else if (game.flags[47]) {
            SoundManager.getInstance(game).updateOptionsScreen(elapsed);
            SoundManager.getInstance(game).closeOptionsIfLeft(elapsed);
        } else if (game.flags[21]) {
            SoundManager.getInstance(game).updatePauseScreen(elapsed);
        } else {
            // While flags[52] is set, flags[39] toggles every 200 ms, and the blinking stops once
            // pressTime has accumulated past 2000 ms.
            if (game.flags[52]) {
                game.pressTime += elapsed;
                game.blinkTime += elapsed;
                if (game.blinkTime > 200) {
                    game.flags[39] = (game.flags[39] ? false : true);
                    MapController.getInstance(game).markDirty();
                    game.blinkTime = 0;
                }
                if (game.pressTime > 2000) {
                    game.flags[52] = false;
                }
            }
            // GameView's tick returns the new flags[67]. While it is true, the map, city and input
            // do not advance, and flags[28] is set, which handleInput checks before opening the
            // action popup.
            game.flags[67] = GameView.getInstance(game).tick(elapsed, game.flags[67]);
            if (!game.flags[67]) {
                MapController.getInstance(game).tick(elapsed);
                game.updateCity(elapsed);
                handleInput(elapsed);
                game.dequeueEvent();
            } else {
                game.flags[28] = true;
            }
            MapController.getInstance(game).refresh();
            // One-time event: once a level has loaded (flags[38]) and vars[180] is set, addEvent
            // fires once, and flags[13] blocks repeats until resetState clears it.
            if (game.flags[38]) {
                if (game.vars[180] != -1 && !game.flags[13]) {
                    game.addEvent(2, 234 + game.vars[180], 0);
                    game.flags[13] = true;
                }
            }
        }
        SoundManager.getInstance(game).updateSound(elapsed);
    }

    // handleMenuChoice — process a menu selection from the player
    public void handleMenuChoice(int choice) {
        // Choice -2 returns to the normal sprite and re-clamps; 0 and 2 open the pause and options
        // overlays. Any other value is interpreted against the popup's action code vars[150],
        // where 1 is the primary entry and 3 the secondary one.
        if (choice == -2) {
            game.sprites[74] = game.sprites[70];
        } else {
            game.sprites[74] = game.sprites[40];
        }
        game.vars[36] = -1;
        if (choice == -2) {
            clampCursor();
        } else if (choice == 0) {
            game.flags[21] = true;
            game.flags[72] = true;
        } else if (choice == 2) {
            SoundManager.getInstance(game).openOptionsScreen(0);
            game.flags[47] = true;
        } else {
            switch (game.vars[150]) {
                case 0:
                    // Action 0 opens a card or cancels; action 1 opens a card or removes what is
                    // at the anchor.
                    if (choice == 1) {
                        GameController.getInstance(game).openCard(false);
                    } else if (choice == 3) {
                        cancelAction();
                    }
                    break;
                case 1:
                    if (choice == 1) {
                        GameController.getInstance(game).openCard(false);
                    } else if (choice == 3) {
                        removeUnit(game.vars[214], game.cursorY);
                        MapController.getInstance(game).markDirty();
                        clampCursor();
                        game.sprites[74] = game.sprites[70];
                    }
                    break;
                // Action 6 refuses removal for the tile codes getTileClass maps to 65, the type
                // loadLevelStep places when a level starts; those cells fall back to cancelAction.
                case 6:
                    if (choice == 1) {
                        GameController.getInstance(game).openCard(true);
                    } else if (choice == 3) {
                        short tile = getTile(game.vars[226], game.cursorX);
                        if (tile == 72 || tile == 73 || tile == 80 || tile == 81 || tile == 74 || tile == 75 || tile == 82 || tile == 83 || tile == 76 || tile == 77 || tile == 84 || tile == 85) {
                            cancelAction();
                        } else {
                            removeUnit(game.vars[214], game.cursorY);
                            MapController.getInstance(game).markDirty();
                            clampCursor();
                            game.sprites[74] = game.sprites[70];
                        }
                    }
                    break;
                // Actions 7 and 8 pass the anchor cell, or the engine call, to GameView.
                case 7:
                    if (choice == 1) {
                        GameView.getInstance(game).freezeSlotAt(game.vars[214], game.cursorY);
                        MapController.getInstance(game).markDirty();
                        game.sprites[74] = game.sprites[70];
                    } else if (choice == 3) {
                        cancelAction();
                    }
                    break;
                case 8:
                    if (choice == 1) {
                        GameView.getInstance(game).sendEngine();
                        MapController.getInstance(game).markDirty();
                        game.sprites[74] = game.sprites[70];
                    } else if (choice == 3) {
                        cancelAction();
                    }
                    break;
                // Any other action code, 4 among them, reacts only to the secondary entry.
                default:
                    if (choice == 3) {
                        cancelAction();
                    }
                    break;
            }
        }
        // Repaints the whole screen after every choice.
        MapController.getInstance(game).addDirtyRect(0, 0, game.width, game.height);
        MapController.getInstance(game).refresh();
    }

    // cancelAction — close the action popup and open the figures screen
    public void cancelAction() {
        // Closes the popup and opens the figures screen; tick and paintGame then route to the
        // figures handlers under flags[62].
        game.flags[12] = false;
        MapController.getInstance(game).markDirty();
        SoundManager.getInstance(game).openFiguresScreen();
        game.vars[36] = -1;
        game.flags[62] = true;
    }

    // closeFiguresScreen — close the figures screen and refresh the map
    public void closeFiguresScreen() {
        // Re-clamps only when vars[146] is 9; otherwise the cursor state is left untouched.
        if (game.vars[146] == 9) {
            clampCursor();
        }
        MapController.getInstance(game).markDirty();
        game.flags[62] = false;
    }

    // outsideMap — non-zero when the point lies outside the map (0 if inside)
    public int outsideMap(int x, int y) {
        // Codes are 1 for x off either side, 4 for y above the map and 8 for y below it. A point
        // off two sides returns the sum: (-1, mapHeight) gives 9. Callers only compare the result
        // with 0.
        int result = 0;
        if (x >= 0) {
            if (x >= game.mapWidth) {
                result++;
            }
        } else {
            result++;
        }
        if (y >= 0) {
            if (y >= game.mapHeight) {
                result += 8;
            }
        } else {
            result += 4;
        }
        return result;
    }

    // getTile — tile code at (x, y), 0 when outside the map
    public short getTile(int x, int y) {
        // Tiles are stored column-major at index x * mapHeight + y: with mapHeight 20, (3, 5)
        // reads index 65. Off-map points return 0, which every classifier here treats as a
        // non-road cell of terrain type 6.
        short result = 0;
        if (outsideMap(x, y) == 0) {
            result = game.tiles[x * game.mapHeight + y];
        }
        return result;
    }

    // getTileClass — map the tile at (x, y) to a unit type id, or -1 for an empty tile
    public byte getTileClass(int x, int y) {
        // Maps tile codes to the type indices used with unitDefs and unitCounts. Only tile 0,
        // off-map points included, returns -1; any non-zero code missing from the table returns 0,
        // the same value as the road group.
        short tile = getTile(x, y);
        int result = 0;
        if (tile != 0) {
            switch (tile) {
                case 1:
                case 2:
                case 9:
                case 10:
                    result = 60;
                    break;
                case 17:
                case 24:
                case 32:
                case 33:
                case 34:
                case 35:
                case 40:
                case 41:
                    result = 0;
                    break;
                case 44:
                case 45:
                case 46:
                case 52:
                case 53:
                case 54:
                case 60:
                case 61:
                    result = 49;
                    break;
                case 62:
                case 63:
                case 68:
                case 69:
                case 70:
                case 71:
                case 79:
                    result = 49;
                    break;
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:
                case 77:
                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                case 85:
                    result = 65;
                    break;
                case 78:
                    result = 58;
                    break;
                case 86:
                case 94:
                    result = 53;
                    break;
                case 87:
                case 95:
                    result = 52;
                    break;
                case 88:
                case 89:
                case 96:
                case 97:
                   result = 55;
                    break;
                case 90:
                case 91:
                case 98:
                case 99:
                    result = 54;
                    break;
                case 92:
                case 93:
                case 100:
                case 101:
                    result = 66;
                    break;
                case 102:
                case 110:
                    result = 51;
                    break;
                case 103:
                case 111:
                    result = 64;
                    break;
                case 104:
                case 105:
                case 112:
                case 113:
                    result = 61;
                    break;
                case 106:
                case 107:
                case 114:
                case 115:
                    result = 62;
                    break;
                case 108:
                case 109:
                case 116:
                case 117:
                    result = 63;
                    break;
                case 118:
                    result = 59;
                    break;
                case 119:
                    result = 56;
                    break;
                case 120:
                case 121:
                case 128:
                case 129:
                    result = 50;
                    break;
                case 122:
                case 123:
                case 130:
                case 131:
                    result = 67;
                    break;
                case 127:
                    result = 57;
                    break;
                case 132:
                case 133:
                case 134:
                case 135:
                case 180:
                case 181:
                case 182:
                case 183:
                    result = 17;
                    break;
                case 136:
                case 137:
                case 138:
                case 139:
                case 184:
                case 185:
                case 186:
                case 187:
                    result = 25;
                    break;
                case 140:
                case 141:
                case 142:
                case 143:
                case 188:
                case 189:
                case 190:
                case 191:
                    result = 21;
                    break;
                case 144:
                case 145:
                case 146:
                case 147:
                case 192:
                case 193:
                case 194:
                case 195:
                    result = 29;
                    break;
                case 148:
                case 149:
                case 150:
                case 151:
                case 196:
                case 197:
                case 198:
                case 199:
                    result = 33;
                    break;
                case 152:
                case 153:
                case 154:
                case 155:
                case 200:
                case 201:
                case 202:
                case 203:
                    result = 37;
                    break;
                case 156:
                case 157:
                case 158:
                case 159:
                case 204:
                case 205:
                case 206:
                case 207:
                    result = 41;
                    break;
                case 160:
                case 161:
                case 162:
                case 163:
                case 208:
                case 209:
                case 210:
                case 211:
                    result = 45;
                    break;
                case 164:
                case 165:
                case 166:
                case 167:
                case 212:
                case 213:
                case 214:
                case 215:
                    result = 13;
                    break;
                case 168:
                case 169:
                case 170:
                case 171:
                case 216:
                case 217:
                case 218:
                case 219:
                    result = 1;
                    break;
                case 172:
                case 173:
                case 174:
                case 175:
                case 220:
                case 221:
                case 222:
                case 223:
                    result = 9;
                    break;
                case 176:
                case 177:
                case 178:
                case 179:
                case 224:
                case 225:
                case 226:
                case 227:
                    result = 5;
                    break;
            }
            return (byte)result;
        }
        return -1;
    }

    // getBaseTile — map the tile at (x, y) to its base tile code, or -1 when empty or outside the map
    public short getBaseTile(int x, int y) {
        // Like getTileClass, but returns the group's base code. Unlisted non-zero codes come back
        // unchanged, and tile 0 or an off-map point gives -1.
        if (outsideMap(x, y) == 0) {
            short result = getTile(x, y);
            if (result > 0) {
                switch(result){
                    case 0:
                        result = 81;
                        break;
                    case 1:
                    case 2:
                    case 9:
                    case 10:
                        result = 69;
                        break;
                    case 17:
                    case 24:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 40:
                    case 41:
                        result = 10;
                        break;
                    case 44:
                    case 45:
                    case 46:
                    case 52:
                    case 53:
                    case 54:
                    case 60:
                    case 61:
                        result = 10;
                        break;
                    case 72:
                    case 73:
                    case 74:
                    case 75:
                    case 76:
                    case 77:
                    case 80:
                    case 81:
                    case 82:
                    case 83:
                    case 84:
                    case 85:
                        result = 82;
                        break;
                    case 78:
                        result = 93;
                        break;
                    case 86:
                    case 94:
                        result = 62;
                        break;
                    case 87:
                    case 95:
                        result = 61;
                        break;
                    case 88:
                    case 89:
                    case 96:
                    case 97:
                        result = 64;
                        break;
                    case 90:
                    case 91:
                    case 98:
                    case 99:
                        result = 70;
                        break;
                    case 92:
                    case 93:
                    case 100:
                    case 101:
                        result = 89;
                        break;
                    case 102:
                    case 110:
                        result = 60;
                        break;
                    case 103:
                    case 111:
                        result = 80;
                        break;
                    case 104:
                    case 105:
                    case 112:
                    case 113:
                        result = 72;
                        break;
                    case 106:
                    case 107:
                    case 114:
                    case 115:
                        result = 73;
                        break;
                    case 108:
                    case 109:
                    case 116:
                    case 117:
                        result = 74;
                        break;
                    case 118:
                        result = 67;
                        break;
                    case 119:
                        result = 66;
                        break;
                    case 120:
                    case 121:
                    case 128:
                    case 129:
                        result = 68;
                        break;
                    case 122:
                    case 123:
                    case 130:
                    case 131:
                        result = 88;
                        break;
                    case 127:
                        result = 91;
                        break;
                    case 132:
                    case 133:
                    case 134:
                    case 135:
                    case 180:
                    case 181:
                    case 182:
                    case 183:
                        result = 136;
                        break;
                    case 136:
                    case 137:
                    case 138:
                    case 139:
                    case 184:
                    case 185:
                    case 186:
                    case 187:
                        result = 144;
                        break;
                    case 140:
                    case 141:
                    case 142:
                    case 143:
                    case 188:
                    case 189:
                    case 190:
                    case 191:
                        result = 140;
                        break;
                    case 144:
                    case 145:
                    case 146:
                    case 147:
                    case 192:
                    case 193:
                    case 194:
                    case 195:
                        result = 112;
                        break;
                    case 148:
                    case 149:
                    case 150:
                    case 151:
                    case 196:
                    case 197:
                    case 198:
                    case 199:
                        result = 116;
                        break;
                    case 152:
                    case 153:
                    case 154:
                    case 155:
                    case 200:
                    case 201:
                    case 202:
                    case 203:
                        result = 120;
                        break;
                    case 156:
                    case 157:
                    case 158:
                    case 159:
                    case 204:
                    case 205:
                    case 206:
                    case 207:
                        result = 124;
                        break;
                    case 160:
                    case 161:
                    case 162:
                    case 163:
                    case 208:
                    case 209:
                    case 210:
                    case 211:
                        result = 128;
                        break;
                    case 164:
                    case 165:
                    case 166:
                    case 167:
                    case 212:
                    case 213:
                    case 214:
                    case 215:
                        result = 100;
                        break;
                    case 168:
                    case 169:
                    case 170:
                    case 171:
                    case 216:
                    case 217:
                    case 218:
                    case 219:
                        result = 108;
                        break;
                    case 172:
                    case 173:
                    case 174:
                    case 175:
                    case 220:
                    case 221:
                    case 222:
                    case 223:
                        result = 104;
                        break;
                    case 176:
                    case 177:
                    case 178:
                    case 179:
                    case 224:
                    case 225:
                    case 226:
                    case 227:
                        result = 132;
                        break;
                    default:
                        break;
                }
                return result;
            }
        }
        return -1;
    }

    // getTerrainType — classify terrain type at (x, y)
    public int getTerrainType(int x, int y) {
        // Classifies a tile as 0 (the only type accepted by isValidPlacement's first rule), 1 or 2
        // for road codes, 5 for zone codes, 6 for the long listed groups including tile 0, and 2
        // for anything else. Off-map cells read tile 0 and so are type 6.
        short tile = getTile(x, y);
        if (tile == 29 || tile == 37 || tile == 38 || tile == 55) {
            return 0;
        } else if (tile == 32 || tile == 33 || tile == 34 || tile == 35 || tile == 40 || tile == 41 || tile == 17 || tile == 24) {
            // When the selected type vars[71] is 49, road cells become type 2, so isWalkable
            // rejects them and the mode-3 arrows stop at them.
            if (game.vars[71] != 49) {
                return 1;
            }
            return 2;
        } else if (tile == 44 || tile == 45 || tile == 46 || tile == 52 || tile == 53 || tile == 54 || tile == 60 || tile == 61 || tile == 62 || tile == 68 || tile == 69 || tile == 70 || tile == 63 || tile == 71 || tile == 79) {
            return 5;
        } else if (tile == 72 || tile == 73 || tile == 80 || tile == 81 || tile == 74 || tile == 75 || tile == 82 || tile == 83 || tile == 76 || tile == 77 || tile == 84 || tile == 85) {
            return 6;
        } else if (tile == 90 || tile == 91 || tile == 98 || tile == 99 || tile == 88 || tile == 89 || tile == 96 || tile == 97 || tile == 104 || tile == 105 || tile == 112 || tile == 113 || tile == 106 || tile == 107 || tile == 114 || tile == 115 || tile == 108 || tile == 109 || tile == 116 || tile == 117 || tile == 92 || tile == 93 || tile == 100 || tile == 101 || tile == 122 || tile == 123 || tile == 130 || tile == 131 || tile == 120 || tile == 121 || tile == 128 || tile == 129 || tile == 102 || tile == 110 || tile == 87 || tile == 95 || tile == 86 || tile == 94 || tile == 103 || tile == 111 || tile == 119 || tile == 127 || tile == 78 || tile == 118) {
            return 6;
        } else if (tile == 176 || tile == 177 || tile == 178 || tile == 179 || tile == 164 || tile == 165 || tile == 166|| tile == 167 || tile == 172 || tile == 173 || tile == 174 || tile == 175 || tile == 168 || tile == 169 || tile == 170 || tile == 171 || tile == 224 || tile == 225 || tile == 226 || tile == 227
            || tile == 212 || tile == 213 || tile == 214 || tile == 215 || tile == 220 || tile == 221|| tile == 222 || tile == 223|| tile == 216 || tile == 217 || tile == 218 || tile == 219 || tile == 0 || tile == 124
            || tile == 1 || tile == 8 || tile == 9) {
            return 6;
        }
        else if (tile == 132 || tile == 133 || tile == 134 || tile == 135 || tile == 136 || tile == 137 || tile == 138 || tile == 139 || tile == 140 || tile == 141 || tile == 142 || tile == 143 || tile == 144 || tile == 145 || tile == 146 || tile == 147 || tile == 148 || tile == 149 || tile == 150 || tile == 151 || tile == 152 || tile == 153 || tile == 154 || tile == 155 || tile == 156 || tile == 157 || tile == 158 || tile == 159 || tile == 160 || tile == 161 || tile == 162 || tile == 163
                || tile == 180 || tile == 181 || tile == 182 || tile == 183 || tile == 184 || tile == 185 || tile == 186 || tile == 187 || tile == 188 || tile == 189 || tile == 190 || tile == 191 || tile == 192 || tile == 193 || tile == 194 || tile == 195 || tile == 196 || tile == 197 || tile == 198 || tile == 199 || tile == 200 || tile == 201 || tile == 202 || tile == 203 || tile == 204 || tile == 205 || tile == 206 || tile == 207 || tile == 208 || tile == 209 || tile == 210 || tile == 211) {
            return 6;
        } else {
            return 2;
        }
    }

    // isWalkable — true when the terrain type at (x, y) is 0 or 1
    public boolean isWalkable(int x, int y) {
        // Types 0 and 1 are walkable. Since type 1 depends on vars[71], road cells count as
        // walkable only while the selected type is not 49.
        int terrainType = getTerrainType(x, y);
        if (terrainType == 0 || terrainType == 1) {
            return true;
        }
        return false;
    }

    // isRoadTile
    public boolean isRoadTile(int tile) {
        // The same eight codes as getTerrainType's road group and getTileClass's group 0; the
        // lists must be changed together.
        if (tile == 32 || tile == 33 || tile == 34 || tile == 35 || tile == 40 || tile == 41 || tile == 17 || tile == 24) {
            return true;
        }
        return false;
    }

    // isZoneTile
    public boolean isZoneTile(int tile) {
        // The same fifteen codes as terrain type 5 and as isValidPlacement's second rule.
        if (tile == 44 || tile == 45 || tile == 46 || tile == 52 || tile == 53 || tile == 54 || tile == 60 || tile == 61 || tile == 62 || tile == 68 || tile == 69 || tile == 70 || tile == 63 || tile == 71 || tile == 79) {
            return true;
        }
        return false;
    }

    // isRoadBase — true for base tile code 10
    public boolean isRoadBase(int tile) {
        // 10 is the value that clampCursor and getBaseTile assign to the road group.
        if (tile == 10) {
            return true;
        }
        return false;
    }

    // pulseOffset — pulsing cursor offset derived from the idle time
    public int pulseOffset() {
        // Folds idleTicks into the range 0 to 499 and stores it back, so the value never grows
        // without limit. Up to 200 gives -2, 201 to 300 gives -3, 301 to 400 gives -4 and above
        // 400 gives -3. Example: 1234 folds to 234 and gives -3.
        game.idleTicks = (Math.abs(game.idleTicks % 500L));
        if (game.idleTicks > 400L) {
            return -3;
        }
        if (game.idleTicks > 300L) {
            return -4;
        }
        if (game.idleTicks > 200L) {
            return -3;
        }
        return -2;
    }

    // replaceTile — set a tile and mark its 48x48 screen area for redraw
    public void replaceTile(int tile, int x, int y) {
        // Marks a 48 x 48 area starting at the cell's top-left pixel (24 per cell, plus 24 on y),
        // enough to cover a 2 x 2 footprint.
        MapController.getInstance(game).setTileDirect(tile, x, y);
        MapController.getInstance(game).addDirtyRect(x * 24 + game.vars[139], y * 24 + 24 + game.vars[138], 48, 48);
        MapController.getInstance(game).markDirty();
    }

    // updateResources — periodic update of funds, stocks and ratings
    public void updateResources() {
        // Each call settles one period. vars[252] gains vars[128], which category-5 units raise,
        // and funds pay vars[127]. flags[69] is set when vars[224] exceeds vars[252].
        game.vars[252] = game.vars[252] + game.vars[128];
        game.funds = game.funds - game.vars[127];
        if (game.vars[224] * 1 > game.vars[252]) {
            game.flags[69] = true;
        } else {
            game.flags[69] = false;
        }
        // Income is ten sixteenths of the smaller of vars[224] and vars[252], capped so funds
        // never pass 99999; a minimum of 160 adds 100. That minimum is then taken out of
        // vars[252].
        int min = Math.min(game.vars[224] * 1, game.vars[252]);
        if (game.funds + 10 * min / 16 < 99999) {
            game.funds += 10 * min / 16;
        } else {
            game.funds = 99999;
        }
        game.vars[252] -= min;
        // vars[252] is capped at vars[106] (250 per category-5 unit), and flags[61] marks an
        // overflow.
        if (game.vars[252] > game.vars[106]) {
            game.flags[61] = true;
        } else {
            game.flags[61] = false;
        }
        game.vars[252] = Math.min(game.vars[252], game.vars[106]);
        // vars[242] gains vars[115] and pays vars[224]. flags[70] is clear only when the balance
        // covered vars[224] and was non-zero. The remainder is floored at 0 and capped by
        // vars[103], with flags[64] marking the cap.
        game.vars[242] = game.vars[242] + game.vars[115];
        if (game.vars[242] >= game.vars[224] * 1) {
            if (game.vars[242] != 0) {
                game.flags[70] = false;
            } else {
                game.flags[70] = true;
            }
        } else {
            game.flags[70] = true;
        }
        game.vars[242] = game.vars[242] - game.vars[224] * 1;
        if (game.vars[242] < 0) {
            game.vars[242] = 0;
        }
        if (game.vars[242] > game.vars[103]) {
            game.flags[64] = true;
            game.vars[242] = game.vars[103];
        } else {
            game.flags[64] = false;
        }
        // vars[99] starts from vars[227] and loses 6 for each unit by which vars[149] exceeds
        // vars[60]. Example: vars[227] 70, vars[149] 15 and vars[60] 10 give 40; the result is
        // floored at 0.
        if (game.vars[149] < game.vars[60]) {
            game.vars[99] = game.vars[227];
        } else {
            game.vars[99] = game.vars[227] - (game.vars[149] - game.vars[60]) * 6;
            if (game.vars[99] < 0) {
                game.vars[99] = 0;
            }
        }
        // Bonuses of 20 apply for a clear flags[70] and for a positive vars[104] of at least
        // vars[224]; vars[31], raised by category-4 units, is then added and the total capped at
        // 100.
        if (!game.flags[70]) {
            game.vars[99] += 20;
        }
        if (game.vars[104] >= 1 * game.vars[224]) {
            if (game.vars[104] > 0) {
                game.vars[99] += 20;
            }
        }
        game.vars[99] = game.vars[99] + game.vars[31];
        if (game.vars[99] > 100) {
            game.vars[99] = 100;
        }
        // The tiers of vars[99] set how many unit upgrades and moveSteps run, scaled by k =
        // vars[207] + 1. At 80 or above: 3k upgrades and 2k steps. From 60 to 79: k of each. From
        // 50 to 59: no upgrades, because tickUnits(0) does nothing, and k steps. From 39 to 49: k
        // steps. Below 39: moveSteps with -k.
        if (game.vars[99] >= 80) {
            tickUnits(3 * (game.vars[207] + 1));
            GameController.getInstance(game).moveSteps(2 * (game.vars[207] + 1), false);
        } else if (game.vars[99] >= 60) {
            tickUnits(1 * (game.vars[207] + 1));
            GameController.getInstance(game).moveSteps(1 * (game.vars[207] + 1), false);
        } else if (game.vars[99] >= 50) {
            tickUnits(0 * (game.vars[207] + 1));
            GameController.getInstance(game).moveSteps(1 * (game.vars[207] + 1), false);
        } else if (game.vars[99] >= 39) {
            GameController.getInstance(game).moveSteps(1 * (game.vars[207] + 1), false);
        } else {
            GameController.getInstance(game).moveSteps(-1 * (game.vars[207] + 1), false);
        }
        // The same rule, a start value minus 6 per unit over a threshold, derives vars[187],
        // vars[182] and vars[190] from vars[229], vars[223] and vars[228] against the thresholds
        // vars[52], vars[58] and vars[53].
        if (game.vars[149] < game.vars[52]) {
            game.vars[187] = game.vars[229];
        } else {
            game.vars[187] = game.vars[229] - (game.vars[149] - game.vars[52]) * 6;
            if (game.vars[187] < 0) {
                game.vars[187] = 0;
            }
        }
        if (game.vars[149] < game.vars[58]) {
            game.vars[182] = game.vars[223];
        } else {
            game.vars[182] = game.vars[223] - (game.vars[149] - game.vars[58]) * 6;
            if (game.vars[182] < 0) {
                game.vars[182] = 0;
            }
        }
        if (game.vars[149] < game.vars[53]) {
            game.vars[190] = game.vars[228];
        } else {
            game.vars[190] = game.vars[228] - (game.vars[149] - game.vars[53]) * 6;
            if (game.vars[190] < 0) {
                game.vars[190] = 0;
            }
        }
    }

    // tickUnits — advance the animation stage of up to dt units, starting from a random slot
    public void tickUnits(int dt) {
        // Each of the dt rounds upgrades at most one unit: starting after a random slot, the scan
        // moves forward with wrap-around and stops at the first occupied slot whose tile has
        // sub-frame 1 or 2. A dt of 0 or less does nothing.
        while (dt > 0) {
            int initial = game.nextRandom() % 512;
            int slot = initial + 1;
            if (slot >= 512) {
                slot = 0;
            }
            while (slot != initial) {
                int id = game.unitIds[slot];
                if (id < 0) {
                    id += 256;
                }
                if (id > 0) {
                    int baseViewId = game.unitDefs[id][12];
                    if (baseViewId < 0) {
                        baseViewId += 256;
                    }
                    int currentSub = GameController.getInstance(game).getSubFrame(baseViewId);
                    if (currentSub != -1 && currentSub < 3 && currentSub >= 1) {
                        // The sub-frame goes up by one, and remapFrame turns it into the tile
                        // painted through replaceTile. Flag 8 is cleared and flag 16 set; reaching
                        // 3 also sets flag 8 and adds ten times the population weight instead of
                        // five. The slot's type id goes up by one, so later lookups use the next
                        // type's tile.
                        int nextSub = GameController.getInstance(game).remapFrame(++currentSub, baseViewId);
                        replaceTile(nextSub, game.unitX[slot], game.unitY[slot]);
                        game.unitFlags[slot] &= ~8;
                        game.unitFlags[slot] &= ~16;
                        game.unitFlags[slot] |= 16;
                        int weight = game.populationWeight(baseViewId);
                        if (currentSub == 3) {
                            game.unitFlags[slot] |= 8;
                            game.vars[224] += weight * 10;
                            game.unitIds[slot] = (byte)(id + 1);
                        } else {
                            game.vars[224] += weight * 5;
                            game.unitIds[slot] = (byte)(id + 1);
                        }
                        slot++;
                        if (slot >= 512) {
                            slot = 0;
                        }
                        break;
                    }
                }
                slot++;
                if (slot >= 512) {
                    slot = 0;
                }
            }
            dt--;
        }
    }
}
