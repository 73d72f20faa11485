/*
 * Draws the screen chrome of a GameScreen (bottom HUD panel, status text, choice and level rows,
 * scrolling menu text, score table, total) and runs the board's timed effects: block sprites that
 * spread to neighbouring cells, slot sprites that burn units down, a two-sprite cursor, a repeated
 * bonus-drop animation, a screen shake, marks and rings. It keeps no game data of its own; every
 * method reads and writes the vars, flags, sprite and cell arrays of the one GameScreen it was
 * built with. Setup runs through updateStage and teardown through resetGame; each frame tick gates
 * slower countdowns on an accumulated 500, then update advances animations, and render draws in a
 * fixed layer order. Cells are indices 0..511 into the parallel unitIds, unitX, unitY, unitFlags
 * and unitTimers arrays, and the unitFlags bits keep slots and blocks from claiming the same cell.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Rendering, HUD, and sprite-panel logic for GameScreen.
 */
public class GameView {
    /**
     * Single shared instance; after the first call, getInstance returns it unchanged even when
     * passed a different GameScreen.
     */
    private static GameView instance;
    /**
     * Every method reads and writes this screen's arrays, so the view has no state apart from this
     * reference.
     */
    private GameScreen state;

    private GameView(GameScreen state) {
        this.state = state;
    }
    /**
     * Creates the instance on the first call only. Later calls ignore the argument, so the first
     * screen passed stays bound.
     */
    public static GameView getInstance(GameScreen state) {
        if (instance == null) instance = new GameView(state);
        return instance;
    }

    /**
     * Draws the bottom panel: 60 px tall when menuRow or vars[111] is nonzero, otherwise 30 px. bw
     * is three quarters of the width (at least 128) plus the font height. For width 176 and font
     * height 16: 132 + 16 = 148, so the panel starts at x = (176 - 148) >> 1 = 14.
     */
    public void drawHud() {
        state.painter.setClipRect(0,0,state.width,state.height);
        int bw=Math.max(state.width,128)*3/4+state.getFontHeight();
        if(state.menuRow != 0 || state.vars[111] != 0){
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the demo text is centred half a
            // font height below the top edge. It is skipped when vars[146] is 9.
            if(state.canvas.demoMode && state.vars[146] != 9 ){
                state.drawText(state.canvas.getText(330),state.width>>1,state.getFontHeight()>>1, 17);
            }
            state.drawPanel(((state.width-bw)>>1),state.height-15-60-4-2,bw,60,0x68D8FE);
            state.drawFrame(((state.width-bw)>>1),state.height-15-60-4-2,bw,60);

            // flags[11] is set by drawStatus and cleared by drawMenu. When set, a divider is drawn
            // at height - 49, which is 32 px below the tall panel's top at height - 81.
            if(state.flags[11]){
                state.painter.setColor(0x5C667C);
                state.painter.drawLine((state.width-bw)>>1, state.height-15-30-4, ((state.width-bw)>>1)+bw-2, state.height-15-30-4);
            }
        }else{
            // The short panel is filled from 2 px above the frame's top edge.
            state.painter.setColor(0x68D8FE);
            state.painter.setColor2(0x68D8FE);
            state.drawPanel(((state.width-bw)>>1),state.height-15-30-4-2,bw,30,0x68D8FE);
            state.drawFrame(((state.width-bw)>>1),state.height-15-30-4,bw,30);
        }
        // sprites[74] aliases sprites[40] only while flags[5] is set; drawTitle sets that flag and
        // some drawMenu rows clear it.
        if(state.flags[5]){
            state.sprites[74] = state.sprites[40];
        }else{
            state.sprites[74] = null;
        }
        // The sound row is drawn unless flags[25] is set. vars[146] values 20 and 15 still draw it
        // even then.
        if(!state.flags[25] || state.vars[146]==20 || state.vars[146] == 15){
            SoundManager.getInstance(state).drawRow();
        }
    }
    /** Draw the status text panel. */
    public void drawStatus(short P[]) {
        // Setting this flag makes the next drawHud draw the divider line inside the tall panel.
        state.flags[11] = true;
        state.painter.setClipRect(0,0,state.width,state.height);
        // Element 2 of the array is kept in questionText, so the text stays available after this
        // call.
        state.questionText=P[2];
        // This width subtracts the font height where drawHud adds it. Width 176 and font height 16
        // give 132 - 16 = 116, so the text sits inside the panel frame.
        int bw = Math.max(state.width, 128) * 3/4-state.getFontHeight();
        // In these two modes a label from cycleTable replaces the wrapped text, and the method
        // returns before that text is drawn.
        if(state.vars[111] == 10 || (state.vars[111] == 1 && state.menuRow == 7)){
            // The cycleTable row for vars[95] holds the chosen index at element 1, then three
            // shorts per entry starting at element 4. Index 2 reads element 4 + 2*3 = 10.
            short row = state.cycleTable[state.vars[95]][1];
            short labelIndex = state.cycleTable[state.vars[95]][4 + row * 3];
            // labels holds four entries per id, and entry +1 is drawn. For labelIndex 5 that is
            // labels[21].
            state.drawLabelId(state.canvas.labels[(labelIndex << 2) + 1], 0, -1, state.width >> 1, state.height - 13-60 + 6, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // With flags[25] set, the text appears only when vars[17] > 0 and vars[146] is 9.
        if(!state.flags[25] || (state.flags[25] && state.vars[17] > 0 && state.vars[146] == 9)){
            state.drawWrappedDefault(state.questionText, (state.width - bw) / 2, state.height - 13-60-4 + 6, bw, 33, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * draw a choice row: the chosen item between its arrows
     */
    public void drawChoiceRow( short P[]) {
        state.painter.setClipRect(0,0,state.width,state.height);
        // RW, the bounce offset from MapController, moves both arrows by the same amount in
        // opposite directions. bw uses the same narrower width as drawStatus.
        int RW = MapController.getInstance(state).bounceOffset(),
            bw = Math.max(state.width, 128) * 3/4
                -state.getFontHeight();
                // vars[200] holds the row's y for drawLevelRow, which places its number after this
                // call. For height 208 and font height 16: 208 - 49 + (15 - 16) = 158.
                state.vars[200]=state.height-15-30-4+(15 - state.getFontHeight());
        // Entries are three shorts wide starting at offset 2, and element 1 picks one. With P[1] =
        // 2 the label id is P[8].
        state.vars[83] = P[P[1]*3 + 2];

        // Forcing vars[10] to 1 makes wrapIndex's modulus 1, so the index always wraps to 0 here.
        if(state.menuRow == 5 && state.vars[111] == 1 && state.languageCount < 2){
            state.vars[10] = 1;
        }
        // The arrows are hidden only when tileMap has a single entry and one of the two menu
        // states tested here holds. Any other tileMap length always shows them.
        if(state.tileMap.length != 1 || (state.tileMap.length == 1  && (!(state.menuRow == 1 && state.vars[111] == 1 && state.vars[142] == 1 && state.stage == 0)) && !(state.menuRow == 5 && state.vars[111] == 1 && state.languageCount < 2))){
            // The left arrow is right-anchored at the panel's left edge plus RW; the right arrow
            // mirrors it from the right edge.
            state.painter.drawFrame(
                state.sprites[8],
                (state.width - bw >> 1) + RW,state.vars[200] ,Graphics.TOP | Graphics.RIGHT);
            state.painter.drawFrame(
                state.sprites[5],
                state.width - (state.width - bw >> 1) - RW,state.vars[200] ,Graphics.TOP | Graphics.LEFT);
        }

        // These two label ids are centred 5 px left of centre; every other id is centred exactly.
        if(state.vars[83] == 297|| state.vars[83] ==264)
            state.drawLabel(state.vars[83], (state.width >> 1)-5, state.vars[200], Graphics.TOP | Graphics.HCENTER);
        else
            state.drawLabel(state.vars[83], state.width >> 1, state.vars[200], Graphics.TOP | Graphics.HCENTER);

        // Same condition as above: with vars[10] at 1, stepping by 1 pins P[1] to 0.
        if(state.menuRow == 5 && state.vars[111] == 1 && state.languageCount < 2){
            wrapIndex(P,1,0);
        }

        // Fixed label id for the bottom-right corner, anchored at the screen's bottom-right.
        state.vars[36] =291;
        state.drawLabel(state.vars[36],state.width,state.height-4,Graphics.BOTTOM | Graphics.RIGHT);

        // Progress bar: an outline from width/6 to width*5/6, 5 px tall, filled in proportion to
        // vars[110] out of 100. For width 176 and vars[110] = 50: 176*2/3 = 117, then 117*50/100 =
        // 58 px, evaluated left to right in integers.
        if(state.flags[24])
        {
            state.painter.setClipRect(0,0,state.width,state.height);
            state.painter.setColor(0xFF0000);
            state.painter.setColor2(0xFF0000);
            state.painter.drawLine(state.width/6, state.height-15-60-4-10, state.width*2/3+state.width/6, state.height-15-60-4-10);
            state.painter.drawLine(state.width/6, state.height-15-60-4-5, state.width*2/3+state.width/6, state.height-15-60-4-5);
            state.painter.drawLine(state.width/6, state.height-15-60-4-10, state.width/6, state.height-15-60-4-5);
            state.painter.drawLine(state.width*2/3+state.width/6, state.height-15-60-4-10, state.width*2/3+state.width/6, state.height-15-60-4-5);
            state.painter.fillRect(state.width/6, state.height-15-60-4-10, state.width*2/3*state.vars[110]/100, 5);
        }
    }

    /**
     * Steps element 1 by step, wrapping modulo vars[10]. A step of 0 leaves it unchanged. vars[10]
     * must be nonzero, since % by zero throws.
     */
    public void wrapIndex(short P[],int step,int maxOffset){
        if(step != 0){
            // Java % keeps the sign of the dividend, so a negative step can yield a negative
            // remainder. For P[1] = 0, step -1 and vars[10] = 4: -1 % 4 = -1, which the next step
            // turns into 3.
            short index = (short)((short)(P[1] + step) % state.vars[10]);
            if(index < 0){
                index += state.vars[10];
            }
            P[1] = index;
        }
    }
    /**
     * draw the level row: the choice row and the chosen level
     */
    public void drawLevelRow(short P[]) {
        // drawChoiceRow runs first because it sets vars[83] and vars[200], which the number
        // placement below reads.
        drawChoiceRow(P);
        // Level 0 shows only the choice row, with no number.
        if (P[1] != 0) {
            // The number is centred at centre + labelWidth/2 + numberWidth/2 + 5, so its left edge
            // sits 5 px right of the centred label's right edge.
            state.drawNumber(P[1], (state.width >> 1) + (state.textWidthById(state.vars[83]) >> 1)+ (state.textWidth( "" + P[1]) >> 1)+5, state.vars[200], Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Draw the scrolling menu text with its buttons. */
    public void drawMenu(short P[]) {
        // Clearing flags[11] removes the divider line from the next drawHud.
        state.flags[11] = false;
        state.painter.setClipRect(0,0,state.width,state.height);
        int RW = MapController.getInstance(state).bounceOffset();
        // Row y for this screen: height - 13 - 60 - 4 + 60 - 6, which is height - 23.
        state.vars[200]=state.height-13-60-4+60-6;
        // The up arrow appears while vars[143], the start value passed to drawWrappedDefault
        // below, is nonzero. Otherwise the whole screen is marked dirty so the arrow's old pixels
        // get repainted.
        if (state.vars[143] != 0) {
            state.painter.drawFrame(state.sprites[20],state.width / 2 - state.sprites[20].getWidth() / 2,state.height - 13-60-4 + 2 - RW / 2 ,Graphics.BOTTOM | Graphics.LEFT);
        }else{
            MapController.getInstance(state).addDirtyRect(0,0,state.width, state.height);
        }
        // The down arrow shows while vars[143] < vars[43] - vars[25]. It is positioned with
        // sprites[20]'s width so both arrows share one column, and the two bounce in opposite
        // directions by RW/2.
        if (state.vars[143] < state.vars[43] - state.vars[25]) {
            state.painter.drawFrame(state.sprites[9],state.width / 2 - state.sprites[20].getWidth() / 2,state.height - 13-60-4 + 60 + RW / 2,Graphics.TOP | Graphics.LEFT);
        }else{
            MapController.getInstance(state).addDirtyRect(0,0,state.width, state.height);
        }

        // vars[76], vars[77], vars[47] and vars[34] give the text box's x, y, width and the fifth
        // argument. vars[143] is the start value checked by the arrows above.
        state.drawWrappedDefault(state.vars[193], state.vars[76], state.vars[77] + 2, state.vars[47],state.vars[34],state.vars[143],Graphics.TOP | Graphics.LEFT);

        // On these three menu rows with entry 0 chosen, vars[191] becomes -1 and flags[5] is
        // cleared, so the next drawHud drops the sprites[74] alias.
        if ((state.menuRow == 3 && state.vars[111] == 1 && P[1] == 0)||(state.menuRow == 6 && state.vars[111] == 2 && P[1] == 0)||(state.menuRow == 8 && state.vars[111] == 2 && P[1] == 0)) {
            state.vars[191]=-1;
            state.vars[36] = 291;
            state.flags[5] = false;
        }else{
            // In demo mode, an array whose element 0 is 10 uses its own pair of label ids; every
            // other case uses 295 and 294.
            if(state.canvas.demoMode && P[0] == 10){
                state.vars[191] = 1004;
                state.vars[36]= 1003;
            }else{
                state.vars[191] =295;
                state.vars[36] = 294;
            }
        }
        state.drawLabel(state.vars[36],state.width,state.height-4,Graphics.BOTTOM | Graphics.RIGHT);
        // The same progress bar as drawChoiceRow, but measured from height - 13 instead of height
        // - 15, so it sits 2 px lower.
        if(state.flags[24])
        {
            state.painter.setClipRect(0,0,state.width,state.height);
            state.painter.setColor(0xFF0000);
            state.painter.setColor2(0xFF0000);
            state.painter.drawLine(state.width/6, state.height-13-60-4-10, state.width*2/3+state.width/6, state.height-13-60-4-10);
            state.painter.drawLine(state.width/6, state.height-13-60-4-5, state.width*2/3+state.width/6, state.height-13-60-4-5);
            state.painter.drawLine(state.width/6, state.height-13-60-4-10, state.width/6, state.height-13-60-4-5);
            state.painter.drawLine(state.width*2/3+state.width/6, state.height-13-60-4-10, state.width*2/3+state.width/6, state.height-13-60-4-5);
            state.painter.fillRect(state.width/6, state.height-13-60-4-10, state.width*2/3*state.vars[110]/100, 5);
        }
    }
    /**
     * Draws the chosen entry's label at the top-left and sets flags[5], so the next drawHud
     * aliases sprites[74] to sprites[40].
     */
    public void drawTitle(short P[]) {
        state.vars[83] = P[P[1]*3+2];
        // The width and height terms cancel: x reduces to 4, and y to 11 - 1 = 10, vertically
        // centred.
        state.drawLabel(state.vars[83],(state.width-state.width)/2+4,state.height - 15 - (state.height - 15) + 11 - 1,Graphics.VCENTER | Graphics.LEFT);
        state.flags[5] = true;
    }
    /**
     * draw the level scores row with the high scores.
     */
    public void drawScoresRow(short P[]) {
        // RW makes the two scroll arrows bounce in opposite directions by half its value.
        int RW = MapController.getInstance(state).bounceOffset();
        state.vars[83] = P[P[1]*3+2];
        state.painter.setClipRect(0,0,state.width,state.height);

        //background
        state.painter.setColor(0x68D8FE);
        state.painter.setColor2(0x68D8FE);
        // Fills the whole area above the bottom 15 px, inset by 2 px, then frames it.
        state.painter.fillRect(
            (state.width - state.width) / 2 + 2, 2, state.width - 4, state.height - 15 - 4);
        state.drawFrame(
            (state.width - state.width) / 2, 0, state.width, state.height - 15);
        state.painter.setColor(0x5E6679);
        state.painter.setColor2(0x5E6679);

        // Two 2 px separators: one at y = 22 under the header, and one above the total line,
        // lifted by half a font height.
        state.painter.fillRect((state.width - state.width) / 2, 22, state.width - 2, 2);
        state.painter.fillRect((state.width - state.width) / 2, state.height - 15 - 2 - 22 -  (state.getFontHeight() >> 1), state.width - 2, 2);

        // vars[86] is the 1-based number of the first visible row, so there is nothing above row 1
        // and no up arrow is drawn.
        if(state.vars[86] != 1){
            state.painter.drawFrame(
                state.sprites[20],state.width / 2 - state.sprites[20].getWidth() / 2,23 - RW / 2 ,Graphics.BOTTOM | Graphics.LEFT);
        }
        // The down arrow shows until the last visible row reaches 10. With vars[108] = 4 rows, it
        // shows while vars[86] < 7, so the last page starts at row 7 and covers rows 7..10.
        if (state.vars[86] < 10 - state.vars[108] + 1) {
            state.painter.drawFrame(
                state.sprites[9],state.width / 2 - state.sprites[20].getWidth() / 2,state.height - 15 - 2 - 22 + RW / 2+2 - state.getFontHeight(),Graphics.TOP | Graphics.LEFT);
        }
        state.painter.setColor(0);
        // Rows are 22 px apart, starting below the header line by half the arrow sprite's height.
        for (int i = 0; i < state.vars[108]; i++) {
            state.drawText( ".",
                (state.width - state.width) / 2 + 8, 22 + state.sprites[20].getHeight()/2+ i  * 22+1,Graphics.TOP | Graphics.LEFT);
        }

        // Each row has the label, the row number vars[86] + i, and the right-aligned score. With
        // vars[86] = 7 and i = 3 it shows 10 and scores[9], so vars[86] + vars[108] - 1 must not
        // exceed the length of scores.
        for (int i = 0; i < state.vars[108]; i++) {
            state.drawLabel(state.vars[83],13, 22 +state.sprites[20].getHeight()/2 + i * 22+1,
                Graphics.TOP | Graphics.LEFT);
            state.drawNumber(state.vars[86] + i, 13 + (state.textWidthById(state.vars[83])) + 5,  22 +state.sprites[20].getHeight()/2+ i * 22 + 1,
                Graphics.TOP | Graphics.LEFT);
            state.drawNumber(state.scores[state.vars[86] - 1 + i], state.width - 12,
                22 +state.sprites[20].getHeight()/2 + i * 22+ 1,Graphics.TOP | Graphics.RIGHT);
        }
        // Unlike the other rows, this one leaves vars[36] at -1 instead of a label id.
        state.vars[36] = -1;
    }
    /*draw total*/
    public void drawTotal(short P[]) {
        // The label comes from the chosen entry, as in the other rows.
        state.vars[83] = P[P[1]*3+2];
        state.drawLabel(state.vars[83],(state.width-state.width)/2+4,state.height - 15-22-2,Graphics.TOP | Graphics.LEFT);
        // The sum is recomputed from zero on every draw. vars[148] is shared state, so it must be
        // cleared before accumulating scores[0..9].
        state.vars[148] = 0;
        for (int i = 0; i < 10; i++) {
            state.vars[148] += state.scores[i];
        }
        state.drawNumber(state.vars[148],state.width - 12,state.height -15-22-2,Graphics.TOP | Graphics.RIGHT);
    }

    // ============================================================
    // Neighbour expansion into block sprites
    // ============================================================

    public void exposeCell(int i1,int i2)
    {
        // Bounds are inclusive: gridSize itself is a valid coordinate. Spreading stops once
        // vars[16] reaches 0. tryAssignBlock resets it to 10 for the first block and decrements it
        // for each new block.
        if(i1<0||i2<0||i1>state.gridSize||i2>state.gridSize) return;
        if(state.vars[16] == 0) return;
        // Tile 0 is empty, so there is nothing to expose.
        short k = GameLogic.getInstance(state).getTile(i1,i2);
        if(k == 0) return;
        int x=i1,y=i2;
        // A negative tile points back to its anchor: bit 1 of -k gives the x step and bit 3 the y
        // step. For k = -10 (binary 1010) both bits are set, so the anchor is (i-1, j-1). For k =
        // -2 only x moves back by one.
        if(k<0) { x = i1-((-k>>1)&1);y = i2-((-k>>3)&1); k=GameLogic.getInstance(state).getTile(x,y); }
        // Road tiles and tiles whose class is -1 never become blocks.
        if(GameLogic.getInstance(state).isRoadTile(k)) return;
        if(GameLogic.getInstance(state).getTileClass(x,y) == -1) return;

        // Only the first unit anchored at (x, y) is tried. The method returns after that attempt
        // even if tryAssignBlock refuses it.
        for(int i3=0;i3<512;i3++)
        {
            if(state.unitIds[i3] == 0 || state.unitX[i3] != x || state.unitY[i3] != y) continue;
            tryAssignBlock(i3);
            return;
        }
    }

    public void exposeNeighbours(int i)
    {
        // W and H are the unit's anchor cell, and unitDefs[k][0] gives the footprint. The switch
        // visits every cell bordering that footprint.
        byte W=state.unitX[i],H=state.unitY[i];
        int k = state.unitIds[i];
        // unitIds are stored as signed bytes; adding 256 turns the value into an unsigned index
        // into unitDefs. For example, -56 becomes 200.
        if(k < 0) k += 256;
        switch(state.unitDefs[k][0])
        {
        // One-cell footprint: the four orthogonal neighbours.
        case 0:
            exposeCell(W,H-1);
            exposeCell(W,H+1);
            exposeCell(W-1,H);
            exposeCell(W+1,H);
            break;
        // One column, two rows tall: above, below the second row (H+2), and left and right of both
        // rows.
        case 1:
            exposeCell(W,H-1);exposeCell(W,H+2);
            exposeCell(W-1,H);exposeCell(W+1,H);
            exposeCell(W-1,H+1);exposeCell(W+1,H+1);
            break;
        // Two-by-two footprint: the eight cells bordering it, two on each side. Shape 2 has no
        // case, so such units spread nowhere.
        case 3:
            exposeCell(W,H-1);
            exposeCell(W,H+2);
            exposeCell(W+1,H-1);
            exposeCell(W+1,H+2);
            exposeCell(W-1,H);
            exposeCell(W+2,H);
            exposeCell(W-1,H+1);
            exposeCell(W+2,H+1);
            break;
        }
    }

    // Draw the active block sprites.
    public void drawBlocks()
    {
        // Only slots whose cell is not -1 are drawn. Grid cells are 24 px, shifted by vars[139]
        // and vars[138], plus 24 px for the top bar. flags[9] is true only during the draw call.
        for(int i1=0;i1<10;i1++)
        {
            int C=state.blockCells[i1];
            if(C==-1) continue;
            state.flags[9] = true;
            state.blockSprites[i1].draw(state.painter,state.unitX[C]*24+state.vars[139],state.unitY[C]*24+state.vars[138]+24);
            state.flags[9] = false;
        }
    }

    public void stopCursor()
    {
        // cursorCells[0] == -1 marks the cursor as idle, so stopping it again does nothing.
        if(state.cursorCells[0] == -1) return;
        short[] cb=state.cursorFrom.getBox();
        state.cursorFrom.stop();
        // Sprite boxes are in drawing coordinates, which include the 24 px top bar. Subtracting 24
        // converts them back to the dirty-rect coordinates used by every addDirtyRect call here.
        MapController.getInstance(state).addDirtyRect(cb[0],cb[1]-24,cb[2],cb[3]);

        cb=state.cursorTo.getBox();
        state.cursorTo.stop();
        MapController.getInstance(state).addDirtyRect(cb[0],cb[1]-24,cb[2],cb[3]);
        // Both cells go back to -1 and both timers to 0, so tickTimers and drawSelection treat the
        // cursor as idle.
        state.cursorCells[0]=-1;
        state.cursorCells[1]=-1;
        state.moveTimer = 0;
        state.blinkTimer = 0;
    }

    public void initCursor()
    {
        if(state.cursorFrom != null) state.cursorFrom = null;state.cursorFrom = null;
        // Two nodes from the same sprite group: the first on row 18 is always drawn while active,
        // the second on row 9 only while blinkTimer runs.
        state.cursorFrom = state.spriteFactory.createNode(2,state.spriteGroup,state.spriteIndex);
        state.cursorFrom.setRow(18);
        if(state.cursorTo != null) state.cursorTo = null;state.cursorTo = null;
        state.cursorTo = state.spriteFactory.createNode(2,state.spriteGroup,state.spriteIndex);
        state.cursorTo.setRow(9);
        // A fresh two-byte cell pair starts idle. updateCursor, tickTimers and sendEngine index
        // this array without a null check, so this must run before them.
        state.cursorCells = null;state.cursorCells=new byte[2];
        state.cursorCells[0]=-1;state.cursorCells[1]=-1;
        state.moveTimer = 0;
        state.blinkTimer = 0;
    }

    public void releaseCursor()
    {
        // Drops both cursor sprites and the cell pair. Cursor methods other than initCursor must
        // not run again until initCursor has rebuilt them.
        if(state.cursorFrom != null) state.cursorFrom = null;state.cursorFrom = null;
        if(state.cursorTo != null) state.cursorTo = null;state.cursorTo=null;
        state.cursorCells=null;
        state.moveTimer = 0;
        state.blinkTimer = 0;
    }

    public boolean sendEngine()
    {
        // Does nothing and returns false while the cursor is idle.
        if(state.cursorCells[0]==-1) return false;

        // Starts the second sprite and a 20-tick blink. tickTimers counts this down and, at zero,
        // stops the cursor and moves one unit from vars[107] back to vars[102].
        state.cursorTo.play();
        state.blinkTimer = 20;
        // Only when flags[74] is set is one unit moved from vars[102] to vars[107] here. The
        // reverse move in tickTimers does not check the flag.
        if(state.flags[74]) {state.vars[102]--;state.vars[107]++;}
        return true;
    }

    /**
     * Always returns 0. Each sprite is advanced by k and, when advance reports true, its old box
     * is queued for repaint. The second sprite only advances while blinking.
     */
    public int updateCursor(int k)
    {
        if(state.cursorCells[0] != -1)
        {
            if(state.cursorFrom.advance(k))
            {
                short[] cb=state.cursorFrom.getBox();
                MapController.getInstance(state).addDirtyRect(cb[0],cb[1]-24,cb[2],cb[3]);
            }
            if(state.blinkTimer>0)
            {
                if(state.cursorTo.advance(k))
                {
                    short[] cb=state.cursorTo.getBox();
                    MapController.getInstance(state).addDirtyRect(cb[0],cb[1]-24,cb[2],cb[3]);
                }
            }
        }
        return 0;
    }

    public void tickTimers()
    {
        // Runs from tick once per 500 of accumulated time. It reads cursorCells[0] directly, so
        // initCursor must have run.
        if(state.cursorCells[0] == -1) return;

        // The blink phase takes priority: while it runs, moveTimer is left untouched and the
        // method returns early.
        if(state.blinkTimer>0){
            state.blinkTimer--;
            if(state.blinkTimer <= 0){
                stopCursor();
                MapController.getInstance(state).markDirty();
                state.vars[102]++;
                state.vars[107]--;
            }
            return;
        }

        // moveTimer counts down by one per tick. At exactly 16 the cursor cell becomes the
        // selection and an event is queued and dequeued at once.
        state.moveTimer--;
        if(state.moveTimer==16){
            setSelection(state.cursorCells[0],state.cursorCells[1]);
            GameLogic.getInstance(state).cancelSelection();
            GameLogic.getInstance(state).clearPathStart();

            state.queueEvent(2,138,0,1);
            state.dequeueEvent();
        }
        // When the countdown ends, each of the four orthogonal neighbours goes through removeCell,
        // which can start a slot on it; then the cursor stops and the map is redrawn.
        if(state.moveTimer <= 0){
            int i=state.cursorCells[0],j=state.cursorCells[1];

            removeCell(i,j-1);
            removeCell(i,j+1);
            removeCell(i-1,j);
            removeCell(i+1,j);
            stopCursor();
            MapController.getInstance(state).markDirty();
        }
    }

    public void drawSelection()
    {
        // The cursor is drawn on its grid cell using the same 24 px grid and offsets as the other
        // board sprites.
        byte cx=state.cursorCells[0],cy=state.cursorCells[1];
        if(cx == -1) return;

        // flags[17] is true only while the first sprite draws.
        state.flags[17] = true;
        state.cursorFrom.draw(state.painter,cx*24+state.vars[139],cy*24+state.vars[138]+24);
        state.flags[17] = false;
        if(state.blinkTimer>0){
            state.cursorTo.draw(state.painter,cx*24+state.vars[139],cy*24+state.vars[138]+24);
        }
    }
    // ============================================================
    // Meteor shower
    // ============================================================

    public void resetDrops()
    {
        // Drops the bonus sprite and the drop list. Position -1 and count -1 leave nothing for the
        // drop loop to read.
        state.dropTimer = 0;
        state.bonusSprite = null;
        state.vars[251]=state.vars[249]=-1;
        state.dropCells=null;
        state.vars[188] = -1;
    }

    public void initDrops()
    {
        state.dropTimer = 0;
        state.bonusSprite = null;
        // The sprite's box is cached in bonusBox; its width [2] and height [3] keep every random
        // position fully on screen.
        state.bonusSprite=state.spriteFactory.createNode(2,state.spriteGroup,state.spriteIndex);
        state.bonusSprite.setRow(12);
        state.bonusBox=state.bonusSprite.getBox();
        state.vars[251]=state.vars[249]=-1;
        // 96 entries, all starting at -1 (empty). vars[188] counts how many entries the damage
        // pass reads.
        state.dropCells = new int[96];
        for(int i1=0;i1<96;i1++)
            state.dropCells[i1] = -1;
        state.vars[188] = 0;
    }

    public void fillDrops()
    {
        // The count is the highest occupied index, capped at 96. Even entries take the cell with
        // that index, plus a random 0 or 1 below the top. For top index 5: entries 0, 2 and 4 get
        // cells 0 or 1, 2 or 3, and 4 or 5; odd entries keep their earlier value. With no units
        // the count is -1 and nothing is filled.
        int i1=findHighestIndex();
        state.vars[188] = i1;
        if(state.vars[188] > 96) state.vars[188] = 96;
        for(int i2=0;i2<state.vars[188];i2+=2)
        {
            if(i2>=96) break;
            state.dropCells[i2] = i2;
            if(state.dropCells[i2] < i1) state.dropCells[i2] += randomInRange(0,1);
        }
    }

    public boolean startDrop()
    {
        // Refuses to start while a drop sequence is running (dropTimer nonzero).
        if(state.dropTimer != 0) return false;
        state.flags[6]=false;
        // x is in 0..width - box width and y in 24..height - 39 - box height, keeping the sprite
        // on the board. For width 176 and a 32 px box, x is 0..144.
        state.vars[251]=randomInRange(0,state.width-state.bonusBox[2]);
        state.vars[249]=randomInRange(24,state.height-24-15-state.bonusBox[3]);

        // Six passes: after the first play the event fires, then the sprite replays at new random
        // spots until the count reaches 0, and the cells are damaged at the end.
        state.dropTimer = 6;
        state.bonusSprite.start(true);
        fillDrops();
        SoundManager.getInstance(state).play(6013);
        return true;
    }

    public int updateDrops(int events)
    {
        // While the sprite plays it is only advanced. Each time it stops, dropTimer drops by one,
        // and the branch below picks what follows.
        if(state.dropTimer>0){
            if(!state.bonusSprite.isPlaying()){
                state.dropTimer--;
                short[] cb=state.bonusSprite.getBox();
                MapController.getInstance(state).addDirtyRect(cb[0],cb[1]-24,cb[2],cb[3]);
                // At 5 (the first stop) the event is queued and dequeued once. flags[6] then hides
                // the sprite in drawDrops until the next restart.
                if(5 == state.dropTimer){
                    if(!state.flags[6]){
                        state.queueEvent(2, 141, 2, 5);
                        state.dequeueEvent();
                        state.flags[6]=true;
                        MapController.getInstance(state).markDirty();
                        return 1;
                    }
                }

                // While time remains, flags[6] is cleared and the sprite replays at a fresh random
                // position. Its new box is queued for repaint.
                if(state.dropTimer>0){
                    state.flags[6]=false;
                    state.vars[251]=randomInRange(0,state.width-state.bonusBox[2]);
                    state.vars[249]=randomInRange(24,state.height-24-15-state.bonusBox[3]);
                    state.bonusSprite.start(true);
                    short[] nextBox=state.bonusSprite.getBox();
                    MapController.getInstance(state).addDirtyRect(nextBox[0],nextBox[1]-24,nextBox[2],nextBox[3]);
                    return 1;
                }

                // Final pass: each listed cell except id 65 loses 125 from its timer and is
                // removed when below 1. A timer of 200 survives at 75; a timer of 100 falls to -25
                // and the unit is removed.
                for(int i=0;i<state.vars[188];i++)
                {
                    int k=state.dropCells[i];
                    if(k == -1) continue;
                    if(state.unitIds[k]==65) continue;
                    if(state.unitTimers[k] > 0) state.unitTimers[k] -= 125;
                    if(state.unitTimers[k] < 1)
                    {
                        // The entry is cleared before removeUnit so the cell is not processed
                        // again.
                        state.dropCells[i] = -1;
                        GameLogic.getInstance(state).removeUnit(state.unitX[k], state.unitY[k]);
                    }
                }
                MapController.getInstance(state).markDirty();

                return 0;
            }else if(state.bonusSprite.advance(events)){
                short[] cb=state.bonusSprite.getBox();
                MapController.getInstance(state).addDirtyRect(cb[0],cb[1]-24,cb[2],cb[3]);
                return 1;
            }
        }
        return 0;
    }

    public void drawDrops(){
        // Draws only during a running sequence, and not while flags[6] hides the sprite after the
        // event.
        if(state.dropTimer>0){
            if(!state.flags[6]){
                state.bonusSprite.draw(state.painter,state.vars[251],state.vars[249]);
            }
        }
    }
    // ============================================================
    // Earthquake (screen shake)
    // ============================================================

    public void clearQuake(){
        // Zero shake and no targets. vars[155] = -1 makes the target loops run zero times.
        state.shakeX = 0;
        state.shakeY = 0;
        state.quakeCells = null;
        state.vars[155]=-1;
    }

    public void initQuake()
    {
        state.shakeX = 0;
        // Shake starts at +3 px. If that would move the view past the limit in vars[105], it
        // starts at -3. For a 169 px board and vars[138] = -100: 100 + 169 + 3 = 272, and if that
        // exceeds vars[105] the direction is reversed.
        state.shakeY = 3;
        if(-state.vars[138] + (state.height-24-15) + state.shakeY > state.vars[105]) state.shakeY = -3;
        // vars[157] = -1 means no quake is running; startQuake accepts a new one only in that
        // state.
        state.vars[157]=-1;
        state.quakeCells = new int[20];
        for(int i1=0;i1<20;i1++)
            state.quakeCells[i1] = -1;
        state.vars[155] = 0;
    }

    public boolean isQuakeTarget(int C)
    {
        // Linear scan over the first vars[155] entries, which is how duplicate picks are refused.
        for(int i2=0;i2<state.vars[155];i2++)
        {
            if(C==state.quakeCells[i2])
            {
                return true;
            }
        }
        return false;
    }

    public void pickQuakeTargets()
    {
        int i1=findHighestIndex();
        if(i1 == -1 ) return;
        // About a third of the cells up to the highest occupied one are targeted, capped at 20. A
        // top index of 29 gives 30*33/100 = 9; a top index of 99 gives 33, capped to 20.
        state.vars[155] = (i1 + 1) * 33/100;
        if(state.vars[155] > 20) state.vars[155] = 20;
        for(int i=0;i<state.vars[155];i++)
        {
            // Each pick is random within 0..top. An empty cell, a repeat, or id 65 leaves that
            // entry at -1, so fewer targets than counted can result.
            int cell = randomInRange(0,i1);
            state.quakeCells[i]=-1;
            if( state.unitIds[cell] != 0 && !isQuakeTarget(cell) && state.unitIds[cell]!=65)
            {
                state.quakeCells[i] = cell;
            }
        }
    }

    public boolean startQuake()
    {
        // A quake already running blocks a new one. vars[157] = 10 is the countdown that tickQuake
        // decrements once per slow tick.
        if(state.vars[157]!=-1) return false;
        state.shakeX = 0;
        state.shakeY = 3;
        if(-state.vars[138] + (state.height-24-15) + state.shakeY > state.vars[105]) state.shakeY = -3;
        state.vars[157] = 10;
        pickQuakeTargets();

        SoundManager.getInstance(state).play(6008);
        return true;
    }

    public int updateShake(int k)
    {
        // While a quake runs, every frame shifts the view by shakeY and then negates it, so the
        // shift alternates +3 / -3. The direction flips first if the shift would pass the bottom
        // limit vars[105] or the top (0).
        if(state.vars[157]!=-1){
            if(-state.vars[138] + (state.height-24-15) + state.shakeY > state.vars[105]) state.shakeY = (byte)-state.shakeY;
            if(-state.vars[138] + state.shakeY < 0) state.shakeY = (byte)-state.shakeY;
            MapController.getInstance(state).shiftOffset(state.shakeX,state.shakeY);
            state.shakeY = (byte)-state.shakeY;

            // Returns 1 so that update reports activity; update then skips the drop and ring
            // updates for this frame.
            return 1;
        }
        return 0;
    }

    public void tickQuake()
    {
        if(state.vars[157]!=-1)
        {
            // From 10 the counter reaches 6 on the fourth tick, when the event is queued, and -1
            // on the eleventh, when the damage below is applied.
            if(--state.vars[157] ==6)
            {
                state.queueEvent(2, 140, 0, 4);
                state.dequeueEvent();
            }
            if(state.vars[157] < 0)
            {
                state.vars[157]=-1;
                for(int i=0;i<state.vars[155];i++)
                {
                    int k = state.quakeCells[i];
                    if(k == -1) continue;
                    // Each target loses 65 from its timer and is removed when below 1. Entries
                    // left at -1 by pickQuakeTargets are skipped.
                    state.unitTimers[k] -= 65;
                    if(state.unitTimers[k] < 1)
                    {
                        state.quakeCells[i] = -1;
                        GameLogic.getInstance(state).removeUnit(state.unitX[k], state.unitY[k]);
                    }
                }
                MapController.getInstance(state).markDirty();
            }
        }
    }
    /**
     * Dropping the array and setting the count to -1 makes containsMark and the loot loop do
     * nothing.
     */
    public void clearMarks(){
        state.markCells =null;
        state.vars[78] = -1;
    }
    public void initMarks()
    {
        // 64 entries, all starting at -1, with a count of zero.
        state.markCells = new int[64];
        for(int i1=0;i1<64;i1++)
        {
            state.markCells[i1] = -1;
        }
        state.vars[78] = 0;
    }
    public boolean containsMark(int C)
    {
        for(int i2=0;i2<state.vars[78];i2++)
        {
            if(C==state.markCells[i2])
            {
                return true;
            }
        }
        return false;
    }
    public void fillMarks()
    {
        int i1=findHighestIndex();
        if(i1 == -1 ) return;

        // The mark count depends on vars[112] compared with vars[208] + vars[102]. At or below
        // that sum there are no marks; at or below twice the sum, 2 * vars[112]; above it, 4 *
        // vars[112], capped at 64. With a sum of 10: vars[112] = 15 gives 30; vars[112] = 25 gives
        // 100, capped to 64.
        int i2= state.vars[208]+state.vars[102];
        if (state.vars[112] <= i2) state.vars[78] = 0;
        else if (state.vars[112] <=2*i2) state.vars[78] = state.vars[112] * 2;
        else state.vars[78] = (state.vars[112] * 2)*2;

        if(state.vars[78] > 64) state.vars[78] = 64;
        for(int i=0;i<state.vars[78];i++)
        {
            // i2 is reused as the random cell. As with quakes, empty cells, repeats and id 65
            // leave an entry at -1.
            i2 = randomInRange(0,i1);
            state.markCells[i]=-1;
            if( state.unitIds[i2] != 0 && !containsMark(i2) && state.unitIds[i2]!=65 )
            {
                state.markCells[i] = i2;
            }
        }
    }
    /**
     * Picks marks, plays the sound, and removes every marked unit at once. Setting the timer to 0
     * makes the check below pass for each listed cell. Always returns true.
     */
    public boolean startLooting()
    {
        fillMarks();
        SoundManager.getInstance(state).play(6016);
        for(int i=0;i<state.vars[78];i++)
        {
            int k = state.markCells[i];
            if(k == -1) continue;
            state.unitTimers[k] = 0;
            if(state.unitTimers[k] < 1)
            {
                state.markCells[i] = -1;
                GameLogic.getInstance(state).removeUnit(state.unitX[k], state.unitY[k]);
            }
        }
        MapController.getInstance(state).markDirty();

        return true;
    }
    // ============================================================
    // Rings (max 4 concurrent)
    // ============================================================

    public void initRings()
    {
        // Four ring slots. ringCount counts rings playing; pendingRings counts cells waiting for a
        // ring, and updateRings decrements it as rings finish.
        state.pendingRings = 0;
        state.ringCount = 0;
        if(state.ringSprites != null){
            for(int i=0;i<state.ringSprites.length;i++)
            {
                if(state.ringSprites[i] != null){
                    state.ringSprites[i] = null;state.ringSprites[i] = null;
                }
            }
        }
        state.ringSprites = new AnimatedSprite[4];
        state.ringCells = new int[4];
        for(int i1=0;i1<4;i1++)
        {
            state.ringSprites[i1] = null;
            state.ringSprites[i1] = state.spriteFactory.createNode(2,state.spriteGroup,state.spriteIndex);
            state.ringCells[i1] = -1;
        }
    }

    public void clearRings()
    {
        if(state.ringSprites != null){
            for(int i=0;i<state.ringSprites.length;i++)
            {
                if(state.ringSprites[i] != null){
                    state.ringSprites[i] = null;state.ringSprites[i] = null;
                }
            }
        }
        state.ringSprites = null;

        state.ringCells = null;
        state.pendingRings = 0;
        state.ringCount = 0;
    }

    /**
     * Takes the first free slot and returns false when all four are busy. Neither pendingRings nor
     * the cell's 0x40 bit is changed here.
     */
    public boolean tryLaunchRing(int C)
    {
        // look for an empty slot
        for(int i=0;i<4;i++)
        {
            if(state.ringCells[i] == -1)
            {
                state.ringCells[i] = C;
                int k = state.unitIds[C];
                if(k < 0) k += 256;
                // Footprint shape 3 uses row 4 and shapes 0 to 2 use row 3. Any other shape keeps
                // the row left from the slot's previous use.
                switch(state.unitDefs[k][0])
                {
                case 0:
                    state.ringSprites[i].setRow(3);
                    break;
                case 1:
                    state.ringSprites[i].setRow(3);
                    break;
                case 2:
                    state.ringSprites[i].setRow(3);
                    break;
                case 3:
                    state.ringSprites[i].setRow(4);
                    break;
                }

                state.ringSprites[i].start(true);

                state.ringCount++;
                SoundManager.getInstance(state).play(6006);
                return true;
            }

        }
        // no slot available
        return false;
    }

    /**
     * Reapplies each active ring's row and restarts it, using the same shape-to-row mapping as
     * tryLaunchRing.
     */
    public void redrawRings()
    {

        for(int i1=0;i1<4;i1++)
        {
            if(state.ringCells[i1] == -1) continue;
            int k = state.unitIds[state.ringCells[i1]];
            if(k < 0) k += 256;
            switch(state.unitDefs[k][0])
                {
                case 0:
                    state.ringSprites[i1].setRow(3);
                    break;
                case 1:
                    state.ringSprites[i1].setRow(3);
                    break;
                case 2:
                    state.ringSprites[i1].setRow(3);
                    break;
                case 3:
                    state.ringSprites[i1].setRow(4);
                    break;
                }

            state.ringSprites[i1].start(true);

        }
    }

    public int updateRings(int k)
    {
        // Nothing to do while no ring is playing.
        if(state.ringCount == 0) return 0;
        for(int i1=0;i1<4;i1++)
        {
            if(state.ringCells[i1] != -1 )
            {
                // A finished ring frees its slot, decrements both counters, clears the cell's 0x40
                // bit, and queues its box for repaint.
                if(!state.ringSprites[i1].isPlaying())
                {
                    state.ringCount--;
                    state.pendingRings--;

                    short[] cb=state.ringSprites[i1].getBox();
                    MapController.getInstance(state).addDirtyRect(cb[0],cb[1]-24,cb[2],cb[3]);
                    state.unitFlags[state.ringCells[i1]] &= ~0x40;
                    state.ringCells[i1] = -1;
                    MapController.getInstance(state).markDirty();
                    // Once no ring is running, relaunch rings for cells still flagged as pending
                    if(state.ringCount == 0 && state.pendingRings > 0)
                    {
                        // Scans all 512 cells for the 0x40 bit. tryLaunchRing fills at most the
                        // four free slots; further calls return false. The cell just finished had
                        // its bit cleared above, so it is not relaunched.
                        for(int i2=0;i2<512;i2++)
                        {
                            if((state.unitFlags[i2] & 0x40) != 0)
                            {
                                tryLaunchRing(i2);
                            }
                            if(state.ringCount == 512) break;
                        }
                    }
                }else{
                    if(state.ringSprites[i1].advance(k)){
                        short[] cb=state.ringSprites[i1].getBox();
                        MapController.getInstance(state).addDirtyRect(cb[0],cb[1]-24,cb[2],cb[3]);
                        MapController.getInstance(state).markDirty();
                    }
                }
            }

        }
        return 0;
    }

    /**
     * Only rings that are still playing are drawn, each at its unit's anchor on the 24 px grid.
     */
    public void drawRings(){
        for(int i1=0;i1<4;i1++){
            int k=state.ringCells[i1];
            if(k==-1) continue;
            if(!state.ringSprites[i1].isPlaying()) continue;

            state.ringSprites[i1].draw(state.painter,state.unitX[k]*24+state.vars[139],state.unitY[k]*24+state.vars[138]+24);
        }
    }



    // ============================================================
    // Level / Stage Management
    // ============================================================

    public void updateStage()
    {
        // Setup runs in three stages. The values passed to setProgress at the end of cases 25 and
        // 30 match the labels of the next cases, and case 35 finishes at 40.
        switch(state.subState)
        {
        case 25:
            // Clears any selection before the slots, blocks and cursor are rebuilt.
            state.vars[30]=state.vars[29]=-1;
            initSlots();
            state.setProgress(27);
            initBlocks();
            state.setProgress(29);
            initCursor();
            state.setProgress(30);
            break;
        case 30:
            initDrops();
            state.setProgress(33);
            initQuake();
            state.setProgress(35);
            break;
        case 35:
            initMarks();
            initRings();
            state.setProgress(38);
            PieceManager.getInstance(state).update();
            state.setProgress(40);
            break;
        }
    }

    public void resetGame()
    {
        // Releases every effect. Afterwards the cursor and ring arrays are null, so tick, update
        // and render must not run again until updateStage has rebuilt them.
        state.vars[30]=state.vars[29]=-1;
        resetSlots();
        resetBlocks();
        releaseCursor();
        resetDrops();
        clearQuake();
        clearMarks();
        clearRings();
        PieceManager.getInstance(state).resetCarCount();
    }

    /**
     * Restarts the animation of every occupied slot, block and ring with its current row.
     */
    public void redrawAll()
    {
        redrawSlots();
        redrawBlocks();
        redrawRings();
    }

    /**
     * Slots, blocks, the cursor and the piece timer advance every frame. The last three updates
     * short-circuit: while the shake returns 1, drops and rings are not advanced. Returns 1 when
     * the shake or drops did work.
     */
    public int update(int k)
    {
        updateSlots(k);
        updateBlockSprites(k);
        updateCursor(k);
        PieceManager.getInstance(state).advanceTimer(k);
        if(updateShake(k) != 0 ||
            updateDrops(k) != 0 ||
            updateRings(k) != 0)  return 1;
        return 0;
    }

    public void refresh()
    {
        PieceManager.getInstance(state).update();
    }

    /**
     * When not playing, pieces animate every call, and the slow countdowns (slots, blocks, cursor,
     * quake) run once the accumulated k exceeds 500. When playing, only the quake counts down.
     * Returns whether update did any work.
     */
    public boolean tick(int k, boolean is_playing)
    {
        if(!is_playing)
        {
            PieceManager.getInstance(state).animatePieces(k);
            state.lastUpdate += k;
            // The sum is reset to 0, not reduced by 500, so any excess is lost. With k = 100 per
            // call, the slow tick fires on every sixth call (600 > 500).
            if(state.lastUpdate > 500L)
            {
                tickSlots();
                tickBlocks();
                tickTimers();
                tickQuake();
                state.lastUpdate = 0L;
            }
        }else{
            state.lastUpdate += k;
            if(state.lastUpdate > 500L){
                tickQuake();
                state.lastUpdate=0L;
            }
        }
        if(0 == update(k))
        {
            return false;
        }
        return true;
    }
    public void render()
    {
        // The clip covers only the board, between the 24 px top bar and the 15 px bottom bar.
        // Later calls draw over earlier ones: pieces, cursor, slots, blocks, drops, then rings.
        state.painter.setClipRect(0, 24, state.width, state.height - 24-15);
        PieceManager.getInstance(state).drawPieces();
        drawSelection();
        drawSlotSprites();
        drawBlocks();
        drawDrops();
        drawRings();
    }
    // ============================================================
    // Helpers
    // ============================================================

    public int findHighestIndex()
    {
        // Scans downward from 511 and returns the first cell with a nonzero id, or -1 when there
        // are no units or no array. Callers use it as the upper bound for random picks.
        if(state.unitIds == null) return -1;
        for(int i1=511;i1>-1;i1--) if(state.unitIds[i1] != 0) return i1;
        return -1;
    }

    public int randomInRange(int r1,int r2)
    {
        // The result is inclusive of both ends: (0,1) gives 0 or 1, and (24,100) gives one of 77
        // values from 24. A span of zero, when r2 = r1 - 1, returns r1.
        int k = r2 - r1 + 1;
        if(k == 0) return r1;
        return Math.abs(state.nextRandom())%k+r1;
    }

    public boolean isRoadAt(int i,int j)
    {
        // Resolves negative tiles to their anchor the same way exposeCell does, then reports
        // whether that anchor is a road tile.
        if(i<0||j<0||i>state.gridSize||j>state.gridSize) return false;
        short k = GameLogic.getInstance(state).getTile(i,j);
        if(k == 0) return false;
        int x=i,y=j;
        if(k<0) { x = i-((-k>>1)&1);y = j-((-k>>3)&1); k=GameLogic.getInstance(state).getTile(x,y); }
        if(GameLogic.getInstance(state).isRoadTile(k)) return true;
        return false;
    }

    // ============================================================
    // Selection
    // ============================================================

    public boolean hasSelection()
    {
        // vars[30] holds the selected x and vars[29] the selected y. -1 in vars[30] means no
        // selection.
        return state.vars[30] != -1;
    }

    public void setSelection(int i,int j)
    {
        state.vars[30] = i;
        state.vars[29] = j;
    }

    public void unselect()
    {
        state.vars[30]=state.vars[29]=-1;
    }

    public void commitSelection()
    {
        // Copies the selection into the cursor and screen fields, clamps and scrolls the view,
        // repaints the whole screen, then clears the selection.
        if(state.vars[30] == -1) return;
        state.vars[226]=state.vars[30];
        state.cursorX=state.vars[29];
        state.vars[210]=state.vars[30];
        state.screenY=state.vars[29];
        GameLogic.getInstance(state).clampCursor();
        MapController.getInstance(state).markDirty();
        MapController.getInstance(state).updateScroll();

        MapController.getInstance(state).addDirtyRect(0,0,state.width,state.height);
        state.vars[30]=state.vars[29] = -1;
    }

    public void spawnMonthlyFire()
    {
        // Has an effect only once vars[224] reaches 1200.
        if(state.vars[224]>=1200){
            spawnRandomFire();
        }
    }

    public void spawnMonthlyUnrest()
    {
        if(state.vars[224]>=1200){
            int i1=0;
            // The number of blocks depends on vars[222] + vars[190]: below 25 it is
            // 5*(vars[207]+1), below 40 it is 2*(vars[207]+1), otherwise 0. With vars[207] = 2 and
            // a sum of 30, six spawn attempts run, each with its own retries.
            if(state.vars[222]+state.vars[190]<25){
                i1=5*(state.vars[207]+1);
            }else if(state.vars[222]+state.vars[190]<40){
                i1=2*(state.vars[207]+1);
            }else if(state.vars[222]+state.vars[190]<55){
                i1=0*(state.vars[207]+1);
            }

            for(int i2=0;i2<i1;i2++)
            {
                spawnRandomBlock();
            }
        }
    }


    // unitFlags bits:
    //   0x1: slot sprite active
    //   0x2: cell may become a block
    //   0x4: block sprite active
    //   0x20: slot frozen
    //   0x40: ring pending
    public void triggerDrop()
    {
        // Discards startDrop's result, so a call during a running drop does nothing.
        startDrop();
    }

    public void triggerQuake()
    {
        // Discards startQuake's result, so a call during a running quake does nothing.
        startQuake();
    }

    public boolean spawnRandomFire()
    {
        // Up to top+1 random cells are tried, stopping at the first slot assigned. A top index of
        // 9 allows 10 tries; with no units there are none and the result is false.
        int i1=findHighestIndex();
        boolean bl=false;
        for (int i2=-1; !bl && i2 < i1; i2++) {
            int cell=randomInRange(0,i1);
            bl = tryAssignSlot(cell);
            // When vars[207] is at least 3, a successful fire also spreads straight away to its
            // bordering cells through removeTile.
            if(bl && state.vars[207] >= 3){
                removeTile(cell);
            }

        }
        return bl;
    }

    // ============================================================
    // Slot lookup by cell index
    // ============================================================

    public int indexOfSlot(int i1)
    {
        // Returns the slot holding the cell, or -1 if none of the three does.
        for(int k1=0;k1<3;k1++)
        {
            if(state.slotCells[k1]==i1) return k1;
        }
        return -1;
    }

    public void releaseSlot(int i)
    {
        // A free slot does nothing. Otherwise both sprite boxes are queued for repaint, the slot
        // is freed, the active count vars[254] is decremented, and the cell's slot bit (0x1) and
        // frozen bit (0x20) are cleared.
        int C = state.slotCells[i];
        if( C == -1 ) return;
        short[] cb=state.slotSprites[i].getBox();
        MapController.getInstance(state).addDirtyRect(cb[0],cb[1]-24,cb[2],cb[3]);
        cb=state.slotEffects[i].getBox();
        MapController.getInstance(state).addDirtyRect(cb[0],cb[1]-24,cb[2],cb[3]);
        state.slotCells[i] = -1;
        state.slotTimers[i] = 0;
        state.vars[254]--;
        state.unitFlags[C] &= ~1;
        state.unitFlags[C] &= ~0x20;
    }

    // ---- slot management ----

    public void initSlots()
    {
        // Three slots, each with a main sprite, an effect sprite and a freeze countdown. vars[254]
        // counts the occupied slots.
        state.vars[254]=0;
        if(state.slotSprites != null){
            for(int i=0;i<state.slotSprites.length;i++)
            {
                if(state.slotSprites[i] != null){
                    state.slotSprites[i] = null;state.slotSprites[i] = null;
                }
            }
        }
        state.slotSprites = null;
        state.slotSprites = new AnimatedSprite[3];
        state.slotCells = null;
        state.slotCells = new int[3];
        if(state.slotEffects != null){
            for(int i=0;i<state.slotEffects.length;i++)
            {
                if(state.slotEffects[i] != null){
                    state.slotEffects[i] = null;state.slotEffects[i] = null;
                }
            }
        }
        state.slotEffects = null;
        state.slotEffects = new AnimatedSprite[3];

        state.slotTimers = null;
        state.slotTimers = new byte[3];
        for(int i1=0;i1<3;i1++)
        {
            state.slotSprites[i1] = state.spriteFactory.createNode(2,state.spriteGroup,state.spriteIndex);
            state.slotCells[i1] = -1;
            state.slotEffects[i1] = state.spriteFactory.createNode(2,state.spriteGroup,state.spriteIndex);
            state.slotTimers[i1] = 0;
        }
        // slotHintTimer 0 means no hint is pending until the first slot is assigned.
        state.slotHintTimer = 0;
    }

    public void resetSlots()
    {
        // Nulls all slot arrays. The zero count makes updateSlots and tickSlots return before
        // touching them.
        state.vars[254]=0;
        if(state.slotSprites != null){
            for(int i=0;i<state.slotSprites.length;i++)
            {
                if(state.slotSprites[i] != null){
                    state.slotSprites[i] = null;state.slotSprites[i] = null;
                }
            }
        }
        state.slotSprites = null;

        state.slotCells = null;

        if(state.slotEffects != null){
            for(int i=0;i<state.slotEffects.length;i++)
            {
                if(state.slotEffects[i] != null){
                    state.slotEffects[i] = null;state.slotEffects[i] = null;
                }
            }
        }
        state.slotEffects = null;
        state.slotTimers = null;
        state.slotHintTimer = 0;
    }

    public boolean tryAssignSlot(int C)
    {
        // At most three slots. Empty cells, cells already slotted, frozen, blocked or
        // ring-pending, and units whose unitDefs entry 10 is 0 are refused. Id 65 never gets a
        // slot.
        if(state.vars[254]==3) return false;
        int k = state.unitIds[C];
        if(k < 0) k += 256;
        if(state.unitIds[C] == 0 || (state.unitFlags[C] & 1) != 0 || (state.unitFlags[C] & 0x20) != 0 || (state.unitFlags[C] & 4) != 0 || (state.unitFlags[C] & 0x40) != 0 || state.unitDefs[k][10] == 0 ) return false;

        for(int i1=0;i1<3;i1++){
            if(state.slotCells[i1] == -1 && state.unitIds[C]!=65)
            {
                state.unitFlags[C] |= 1;
                state.slotCells[i1]=C;
                switch(state.unitDefs[k][0])
                {
                // Shape 3 uses row 19 and shapes 0 to 2 use row 6. Other shapes keep the row left
                // from the slot's previous use.
                case 0:
                    state.slotSprites[i1].setRow(6);
                    break;
                case 1:
                    state.slotSprites[i1].setRow(6);
                    break;
                case 2:
                    state.slotSprites[i1].setRow(6);
                    break;
                case 3:
                    state.slotSprites[i1].setRow(19);
                    break;
                }

                state.slotSprites[i1].play();
                // The first slot starts a one-tick hint countdown; tickSlots fires the hint event
                // on the next slow tick.
                if(state.vars[254] == 0) state.slotHintTimer = 1;
                state.vars[254]++;
                SoundManager.getInstance(state).play(6014);
                return true;
            }
        }
        return false;
    }

    /**
     * Restarts each occupied slot's sprite, and its effect sprite too while it is frozen.
     */
    public void redrawSlots()
    {
        for(int i1=0;i1<3;i1++)
        {
            if(state.slotCells[i1] == -1) continue;
            int k = state.unitIds[state.slotCells[i1]];
            if(k < 0) k += 256;
            switch(state.unitDefs[k][0])
                {
                case 0:
                    state.slotSprites[i1].setRow(6);
                    break;
                case 1:
                    state.slotSprites[i1].setRow(6);
                    break;
                case 2:
                    state.slotSprites[i1].setRow(6);
                    break;
                case 3:
                    state.slotSprites[i1].setRow(19);
                    break;
                }

            state.slotSprites[i1].play();
            if(state.slotTimers[i1] > 0)
            {
                state.slotEffects[i1].setRow(9);
                state.slotEffects[i1].play();
            }
        }
    }

    // Freezes the slot on the given cell for a while, paid from vars[102].
    public void freezeSlotAt(int x,int y)
    {
        // Costs one unit of vars[102], moved to vars[107]. The first unit at (x,y) with a positive
        // timer must already hold a slot (bit 0x1) and not be frozen. Bit 0x1 is only set together
        // with a slotCells entry, so indexOfSlot finds the slot. The freeze lasts 20 slow ticks.
        if(state.vars[102] <= 0) return;
        int cell = -1;
        for(int i=0;i<512;i++)
        {
            if(state.unitIds[i] != 0 && state.unitX[i] == x && state.unitY[i] == y && state.unitTimers[i] > 0)
            {
                cell = i;
                break;
            }
        }
        if(cell == -1) return;
        if((state.unitFlags[cell] & 1) == 0) return;
        if((state.unitFlags[cell] & 0x20) != 0) return;
        state.unitFlags[cell] |= 0x20;
        state.vars[102]--;
        state.vars[107]++;
        int slot = indexOfSlot(cell);
        state.slotTimers[slot] = 20;
        state.slotEffects[slot].setRow(9);
        state.slotEffects[slot].play();
    }

    public int updateSlots(int k)
    {
        // Does nothing while no slot is occupied. Frozen slots also advance their effect sprite.
        if(state.vars[254]==0 ) return 0;
        for(int i1=0;i1<3;i1++)
        {
            if(state.slotCells[i1] == -1) continue;
            if(state.slotSprites[i1].advance(k))
            {
                short[] cb=state.slotSprites[i1].getBox();
                MapController.getInstance(state).addDirtyRect(cb[0],cb[1]-24,cb[2],cb[3]);
            }
            if(state.slotTimers[i1] > 0)
            {
                if(state.slotEffects[i1].advance(k))
                {
                    short[] cb=state.slotEffects[i1].getBox();
                    MapController.getInstance(state).addDirtyRect(cb[0],cb[1]-24,cb[2],cb[3]);
                }
            }
        }
        return 0;
    }

    public void tickSlots()
    {
        if(state.vars[254]==0) return;
        // When the hint countdown ends, the first slot's cell is selected if vars[102] is
        // positive, the current selection and path start are cancelled, the event is queued, and
        // vars[149] is copied into vars[64].
        if(state.slotHintTimer > 0)
        {
            state.slotHintTimer--;
            if(state.slotHintTimer == 0)
            {
                if(state.slotCells[0] != -1 && state.vars[102] > 0)
                {
                    setSelection(state.unitX[state.slotCells[0]], state.unitY[state.slotCells[0]]);
                }
                GameLogic.getInstance(state).cancelSelection();
                GameLogic.getInstance(state).clearPathStart();
                state.queueEvent(2, 139, 0, 3);
                state.dequeueEvent();
                state.vars[64] = state.vars[149];
            }
        }
        for(int i1=0;i1<3;i1++)
        {
            int i = state.slotCells[i1];
            if( i == -1 ) continue;
            // An unfrozen slot burns its unit by 3 per slow tick; a timer of 9 lasts three ticks.
            // At 0 or below, the fire first spreads through removeTile, while the cell's
            // coordinates and id still describe this unit, then the slot is freed and the unit
            // removed.
            if(state.slotTimers[i1] == 0)
            {
                state.unitTimers[i] -= 3;
                if(state.unitTimers[i] <= 0)
                {
                    removeTile(i);
                    releaseSlot(i1);
                    GameLogic.getInstance(state).removeUnit(state.unitX[i], state.unitY[i]);
                    MapController.getInstance(state).markDirty();
                }
            }else{
                // A frozen slot only counts down. At the end the slot is freed but the unit stays,
                // and vars[102] gets its unit back only when flags[74] is set.
                state.slotTimers[i1]--;
                if(state.slotTimers[i1] <= 0)
                {
                    releaseSlot(i1);
                    MapController.getInstance(state).markDirty();
                    if(state.flags[74]) state.vars[102]++;
                    state.vars[107]--;
                }
            }
        }
    }

    /**
     * Visits the same bordering cells as exposeNeighbours, but through removeCell, so fire spreads
     * as slots rather than blocks.
     */
    public void removeTile(int C){
        byte bx=state.unitX[C],by=state.unitY[C];
        int k = state.unitIds[C];
        if(k < 0) k += 256;
        switch(state.unitDefs[k][0])
        {
        case 0:
            removeCell(bx,by-1);
            removeCell(bx,by+1);
            removeCell(bx-1,by);
            removeCell(bx+1,by);
            break;
        case 1:
            removeCell(bx,by-1);removeCell(bx,by+2);
            removeCell(bx-1,by);removeCell(bx+1,by);
            removeCell(bx-1,by+1);removeCell(bx+1,by+1);
            break;
        case 3:
            removeCell(bx,by-1);
            removeCell(bx,by+2);
            removeCell(bx+1,by-1);
            removeCell(bx+1,by+2);
            removeCell(bx-1,by);
            removeCell(bx+2,by);
            removeCell(bx-1,by+1);
            removeCell(bx+2,by+1);
            break;
        }
    }

    public void removeCell(int i,int j)
    {
        // Same bounds check and anchor resolution as exposeCell, without the vars[16] limit. The
        // first matching unit is tried with tryAssignSlot; units with y at 0 or below are skipped.
        if(i<0||j<0||i>state.gridSize||j>state.gridSize) return;
        short k = GameLogic.getInstance(state).getTile(i,j);
        if(k == 0) return;
        int x=i,y=j;
        if(k<0) { x = i-((-k>>1)&1);y = j-((-k>>3)&1); k=GameLogic.getInstance(state).getTile(x,y);  }
        if(GameLogic.getInstance(state).isRoadTile(k)) return;
        if(GameLogic.getInstance(state).getTileClass(x,y) == -1) return;

        for(int i1=0;i1<512;i1++)
        {
            if(state.unitIds[i1] == 0 || state.unitX[i1] != x || state.unitY[i1] != y || state.unitY[i1]<=0 ) continue;
            tryAssignSlot(i1);
            return;
        }
    }

    /**
     * vars[233] holds the slot index and flags[18] is true while each main sprite draws.
     */
    public void drawSlotSprites() {
        for(int i1=0;i1<3;i1++)
        {
            int i2=state.slotCells[i1];
            if(i2 == -1) continue;
            state.flags[18] = true;
            state.vars[233] = i1;
            state.slotSprites[i1].draw(state.painter,state.unitX[i2]*24+state.vars[139],state.unitY[i2]*24+state.vars[138]+24);
            state.flags[18] = false;
            if(state.slotTimers[i1] > 0)
            {
                int k = state.unitIds[i2];
                if(k < 0) k += 256;
                // The effect sprite is moved by footprint: shape 1 one cell down, shape 3 one cell
                // down and right. For anchor (3,4) with zero offsets, the main sprite is at
                // (72,120) and a shape-3 effect at (96,144).
                byte shape = state.unitDefs[k][0];
                int y = state.unitY[i2]*24+state.vars[138]+24;
                int x = state.unitX[i2]*24+state.vars[139];
                if(shape == 1) y += 24;
                if(shape == 3) { y += 24; x += 24; }
                state.slotEffects[i1].draw(state.painter,x,y);
            }
        }
    }

    // ============================================================
    // Block sprite operations
    // ============================================================
    public boolean spawnRandomBlock()
    {
        // Same retry pattern as spawnRandomFire: up to top+1 random cells, stopping at the first
        // block assigned.
        int i1=findHighestIndex();
        boolean bl=false;
        for (int i2=-1; !bl && i2 < i1; i2++) {
            bl = tryAssignBlock(randomInRange(0,i1));
        }
        return bl;
    }

    public void releaseBlock(int i)
    {
        // A free slot does nothing. Otherwise the box is queued for repaint, the slot and its
        // timer are cleared, vars[256] is decremented, and the cell's block bit (0x4) is cleared.
        int C = state.blockCells[i];
        if( C == -1 ) return;
        short[] cb=state.blockSprites[i].getBox();
        MapController.getInstance(state).addDirtyRect(cb[0],cb[1]-24,cb[2],cb[3]);
        state.blockCells[i] = -1;
        state.blockTimers[i] = 0;
        state.vars[256]--;
        state.unitFlags[C] &= ~4;
    }

    public void initBlocks()
    {
        // Ten block slots with countdowns. vars[256] counts the occupied ones and vars[16] is the
        // spread limit checked by exposeCell.
        state.vars[256] = 0;

        if(state.blockSprites != null){
            for(int i=0;i<state.blockSprites.length;i++)
            {
                if(state.blockSprites[i] != null){
                    state.blockSprites[i] = null;state.blockSprites[i] = null;
                }
            }
        }
        state.blockSprites = null;
        state.blockSprites = new AnimatedSprite[10];
        state.blockCells = null;
        state.blockCells = new int[10];
        state.blockTimers = null;
        state.blockTimers = new byte[10];
        for(int j1=0;j1<10;j1++)
        {
            state.blockSprites[j1] = state.spriteFactory.createNode(2,state.spriteGroup,state.spriteIndex);
            state.blockCells[j1] = -1;
            state.blockTimers[j1] = 0;
        }
        state.blockHintTimer = 0;
        state.vars[16] = 10;
    }

    public void resetBlocks()
    {
        // Nulls all block arrays. The zero count makes updateBlockSprites and tickBlocks return
        // before touching them.
        state.vars[256] = 0;

        if(state.blockSprites != null){
            for(int i=0;i<state.blockSprites.length;i++)
            {
                if(state.blockSprites[i] != null){
                    state.blockSprites[i] = null;state.blockSprites[i] = null;
                }
            }
        }
        state.blockSprites = null;

        state.blockCells = null;

        state.blockTimers = null;

        state.blockHintTimer = 0;
        state.vars[16] = 10;
    }

    public boolean tryAssignBlock(int C)
    {
        // At most ten blocks. The cell must have bit 0x2 set and none of 0x4, 0x40, 0x1 or 0x20.
        // Id 65 never becomes a block.
        if(state.vars[256]==10) return false;
        if(state.unitIds[C] == 0 || (state.unitFlags[C] & 2) == 0 || (state.unitFlags[C] & 4) != 0|| (state.unitFlags[C] & 0x40) != 0 || (state.unitFlags[C] & 1) != 0 || (state.unitFlags[C] & 0x20) != 0) return false;
        for(int j=0;j<10;j++)
        {
            if(state.blockCells[j] == -1 && state.unitIds[C]!=65)
            {
                state.unitFlags[C] |= 4;
                state.blockCells[j]=C;
                state.blockTimers[j] = 20;
                state.blockSprites[j].setRow(2);
                state.blockSprites[j].play();
                // The first block starts a two-tick hint countdown and resets the limit to 10.
                // Each new block then decrements it, so the first block leaves 9.
                if(state.vars[256] == 0){
                    state.blockHintTimer = 2;
                    state.vars[16] = 10;
                }
                state.vars[256]++;
                state.vars[16]--;
                SoundManager.getInstance(state).play(6007);
                return true;
            }
        }
        return false;
    }

    public void redrawBlocks()
    {

        // Restarts every occupied block's sprite on row 2.
        for(int i1=0;i1<10;i1++)
        {
            if(state.blockCells[i1] == -1) continue;

            state.blockSprites[i1].setRow(2);
            state.blockSprites[i1].play();
        }
    }

    public int updateBlockSprites(int k)
    {
        // Does nothing while no block is active; otherwise it advances each sprite and queues
        // repaints.
        if(state.vars[256]==0 ) return 0;
        for(int i1=0;i1<10;i1++)
        {
            if(state.blockCells[i1] == -1 ) continue;
            if(state.blockSprites[i1].advance(k))
            {
                short[] cb=state.blockSprites[i1].getBox();
                MapController.getInstance(state).addDirtyRect(cb[0],cb[1]-24,cb[2],cb[3]);
            }
        }
        return 0;
    }

    public void tickBlocks()
    {
        if(state.vars[256]==0)
        {
            return;
        }
        // Two slow ticks after the first block, the hint event is queued and dequeued, and
        // vars[149] is copied into vars[28].
        if(state.blockHintTimer > 0)
        {
            state.blockHintTimer--;
            if(state.blockHintTimer == 0)
            {
                state.queueEvent(2, 142, 0, 2);
                state.dequeueEvent();
                state.vars[28] = state.vars[149];
            }
        }
        for(int i1=0;i1<10;i1++)
        {
            int i=state.blockCells[i1];
            if(i == -1 ) continue;
            // Timers start at 20 and lose 2 per slow tick, so a block lasts 10 ticks.
            state.blockTimers[i1] -= 2;
            if(state.blockTimers[i1] <= 0 )
            {
                // Spreads before releasing, so the expiring block still occupies its slot while
                // its neighbours try to claim the others.
                exposeNeighbours(i);
                releaseBlock(i1);
                if( (state.unitFlags[i] & 2) !=0 )
                {
                    state.unitFlags[i] &= ~2;
                    int k;
                    // The base tile picks the category passed to removePopulation: 100 gives 4;
                    // 104, 112, 116 and 120 give 2; 108, 124 and 128 give 3; 132 to 144 in steps
                    // of 4 give 1; anything else gives 0.
                    switch(GameLogic.getInstance(state).getBaseTile(state.unitX[i], state.unitY[i])){
                        case 100: k = 4;break;
                        case 104: case 112: case 116: case 120: k = 2;break;
                        case 108: case 124: case 128: k = 3;break;
                        case 132: case 136: case 140: case 144: k = 1;break;
                        default: k = 0;break;
                    }
                    GameLogic.getInstance(state).removePopulation(state.unitFlags[i],k);
                    GameLogic.getInstance(state).removeUnit(state.unitX[i],state.unitY[i]);
                }

                MapController.getInstance(state).markDirty();
            }
        }
    }

}
