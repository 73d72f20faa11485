/*
 * Animates and draws a sprite built from layered parts, reading every frame from tables held by
 * the owning MapLoader. A frame set is found by sequenceIndex plus the row-major index columnCount
 * * row + column. Each pattern entry holds a rectangle at index 0, layer ids at index 1 and timed
 * frames from index 2. buildLayers loads part images and their transform and size records,
 * updateFrame picks the current frame and its active layers, advance steps frames over time, and
 * drawClipped paints them. All of these share stateFlags as bit flags.
 */
import javax.microedition.lcdui.Graphics;

public class AnimatedSprite extends ListNode
{
    public MapLoader owner;
    public SpriteImage[] frames;
    /**
     * Positions in the current frame's layer list that pass the mask; rebuilt by updateFrame.
     */
    public byte[] activeLayers;
    /**
     * Byte 0 is the frame's duration in tens of time units, then three bytes per layer: part index
     * (255 for none), signed x offset and signed y offset.
     */
    public byte[] currentFrame;
    /**
     * Holds x, y, width and height; x and y are set only when a draw overlaps its area.
     */
    public short[] box = new short[4];
    public int sequenceIndex;
    public int row;
    public int column;
    public int frameIndex;
    public int elapsedTime;
    /**
     * Bit 1 is set when the last draw overlapped its area, 4 means playing, and 8 stops playback
     * when the sequence wraps; start(true) also sets 32.
     */
    public int stateFlags;
    /**
     * Slot returned by owner.findSlot in buildLayers, or -1.
     */
    public int slotSet;
    public int drawX;
    public int drawY;
    public byte columnCount;
    /**
     * setLayerMask copies into this without allocating, so it must already be at least as long as
     * any mask passed.
     */
    public byte[] layerBuffer;
    public byte   layerCount;

    @Override
    public ListNode newNode()
    {
        return new AnimatedSprite(this.owner);
    }

    public AnimatedSprite(MapLoader owner) {
        this.owner = owner;
        // Runs for every instance, including each copy made by newNode.
        this.owner.clear();
    }

    public final void updateBox() {
        int frameIdx = columnCount * row + column;
        byte[] rect = this.owner.patterns[sequenceIndex][frameIdx][0];
        // Masking with 255 reads sizes as 0 to 255 instead of signed bytes.
        box[2]      = (short)(rect[2] & 255);
        box[3]      = (short)(rect[3] & 255);
    }

    /**
     * Resolves one SpriteImage per part of this sequence, reusing images cached in owner.frames
     * and letting owner.world.buildSpriteSet supply the rest, then stores them back. Cache slot 0
     * is shared, and the slot from findSlot holds the remaining parts; its count in owner.limits
     * is raised.
     */
    public void buildLayers(byte[] groupIds, byte mode, short[] key)
    {
        byte seq              = (byte)sequenceIndex;
        int frameCount        = owner.counts[seq] & 255;
        frames = null;
        frames = new SpriteImage[frameCount];
        int count  = owner.findSlot(seq, key);
        slotSet = count;
        if (count != -1) {
            owner.limits[seq][count]++;
            if (owner.frames[seq][count] == null) {
                owner.frames[seq][count] = new SpriteImage[frameCount];
            }
        }
        if (owner.frames[seq][0] == null) {
            owner.frames[seq][0] = new SpriteImage[frameCount];
        }
        // Per-part record of transform, width and height, created once per sequence.
        if (owner.blocks[sequenceIndex] == null) {
            owner.blocks[seq] = new byte[frameCount][];
            for (int j = 0; j < frameCount; j++)
                owner.blocks[seq][j] = new byte[3];
        }
        short[] partIds = new short[frameCount];
        short[][] partAttrs = new short[frameCount][];

        for (int sameIdx = 0; sameIdx < frameCount; sameIdx++)
		{
            partAttrs[sameIdx] = new short[4];
            // Parts outside the selected groups keep id -1 when passed to buildSpriteSet.
            partIds[sameIdx] = -1;
        }

        int groupCount;
        // With no ids, groups 1 to groups[seq].length - 1 are selected; for example, length 4
        // gives {1, 2, 3}.
        if (groupIds == null) {
            groupCount = owner.groups[seq].length - 1;
            groupIds = new byte[groupCount];
            
            for (int same = 0; same < groupCount; same++)
			{
                groupIds[same] = (byte)(same & 255);
                groupIds[same]++;
            }
        }

        byte width;
        short tile;
        short i;
        int count3;
        int widthh;
        // the extra pass with index == length handles group 0
        for (int i2 = 0; i2 <= groupIds.length; i2++)
		{
            width = 0;
            if (i2 != groupIds.length)
                width = groupIds[i2];

            tile = 0;
            i = 0;
            // A group's first part is the sum of the part counts of the lower groups, where each
            // group array is one header byte plus two bytes per part. Lengths 5 and 7 for groups 0
            // and 1 start group 2 at part 5.
            while (i < width)
			{
                tile += (short)((owner.groups[seq][i].length - 1) / 2);
                i++;
            }

            count3 = 1;
            while (count3 < owner.groups[seq][width].length - 1)
			{
                partIds[tile] = tile;

                partAttrs[tile][0] = (short)(owner.groups[seq][width][count3] & 255);
                partAttrs[tile][1] = (short)(owner.groups[seq][width][count3 + 1] & 255);
                owner.blocks[seq][tile][0] = (byte)owner.world.getTransform(partAttrs[tile][1]);

                partAttrs[tile][2] = 255;
                partAttrs[tile][3] = 255;

                // The header byte counts how many leading parts of the group come from shared slot
                // 0; later parts come from the found slot, if there is one.
                if ((owner.groups[seq][width][0] & 255) > (count3 - 1) / 2)
                    frames[tile] = owner.frames[seq][0][tile];
                else if (count != -1)
                    frames[tile] = owner.frames[seq][count][tile];

                tile++;
                count3 += 2;
            }
        }

        frames = owner.world.buildSpriteSet(seq, frames, partIds, partAttrs, mode, key);

        for (int i2 = 0; i2 <= groupIds.length; i2++)
		{
            width = 0;
            if (i2 != groupIds.length) {
                width = groupIds[i2];
            }

            tile = 0;
            i = 0;
            while (i < width)
			{
                tile += (short)((owner.groups[seq][i].length - 1) / 2);
                i++;
            }

            count3 = 0;
            // Widths and heights are stored as bytes and read back with & 255, so values up to 255
            // survive.
            while (count3 < (owner.groups[seq][width][0] & 255))
			{
                owner.frames[seq][0][tile] = frames[tile];
                if (frames[tile] != null) {
                    owner.blocks[seq][tile][1] = (byte)frames[tile].getWidth();
                    owner.blocks[seq][tile][2] = (byte)frames[tile].getHeight();
                }
                tile++;
                count3++;
            }

            // Parts past the header count go to the found slot; with no slot they are not stored.
            if (count != -1) {
                widthh = owner.groups[seq][width][0] & 255;
                while (widthh < (owner.groups[seq][width].length - 1) / 2)
				{
                    owner.frames[seq][count][tile] = frames[tile];

                    if (frames[tile] != null) {
                        owner.blocks[seq][tile][1] = (byte)frames[tile].getWidth();
                        owner.blocks[seq][tile][2] = (byte)frames[tile].getHeight();
                    }

                    tile++;
                    widthh++;
                }
            }
        }
    }

    /**
     * Steps only while bit 4 is set, and only when bit 1 or bit 32 is also set. Returns true if at
     * least one frame step was taken.
     */
    public boolean advance(int delta)
	{
        if ((stateFlags & 4) == 0) {
            return false;
        } else {
            elapsedTime += delta;
            if ((stateFlags & 1) != 0 || (stateFlags & 32) != 0) {
                boolean advanced = false;

                // With a duration byte of 5, each frame lasts 50, so an elapsed time of 120 takes
                // two steps and leaves 20.
                for(int frameDuration = (currentFrame[0] & 255)*10 ; elapsedTime > frameDuration; frameDuration = (currentFrame[0] & 255)*10 ) {
                    advanced = true;
                    ++frameIndex;
                    elapsedTime -= frameDuration;
                    int frameIdx = columnCount * row + column;
                    byte[][] sequence = owner.patterns[sequenceIndex][frameIdx];
                    // length - 2 is the frame count, because entries 0 and 1 hold the rectangle
                    // and the layer ids.
                    if (frameIndex == sequence.length - 2) {
                        if ((stateFlags & 8) != 0) {
                            // -13 clears bits 4 and 8, so a run begun with start() stops when it
                            // wraps.
                            stateFlags                     &= -13;
                            elapsedTime                     = 0;
                            if ((stateFlags & 32) != 0) {
                            }
                        }

                        frameIndex = 0;
                    }

                    currentFrame = sequence[2 + frameIndex];
                }

                return advanced;
            }

            return false;
        }
    }

    public void draw(Painter painter, int x, int y) {
        drawClipped(painter, x, y, owner.bounds);
    }

    public void drawClipped(Painter painter, int x, int y, short[] area)
	{
        int framesetIdx = columnCount * row + column;
        byte[] ptt = owner.patterns[sequenceIndex][framesetIdx][0];
        box[2] = (short)(ptt[2] & 255);
        box[3] = (short)(ptt[3] & 255);
        // Rectangle bytes 0 and 1 are signed offsets from x and y.
        int left = x + ptt[0];
        int top = y + ptt[1];
        stateFlags &= -2;
        stateFlags &= -3;

        // With left 10 and width 20 against an area at x 0 with width 15, the tests 30 > 0 and 10
        // < 15 both hold, so it overlaps horizontally.
        if (left + box[2] > area[0] && top + box[3] > area[1] && left < area[0] + area[2] && top < area[1] + area[3])
		{
            stateFlags |= 1;
            box[0] = (short)left;
            box[1] = (short)top;
            drawX = left;
            drawY = top;
            int numLayers = activeLayers.length;

            int offset1, blend;
            SpriteImage image;

            for (int i = 0; i < numLayers; i++)
			{
                // For layer 2 the part index is byte 7 and its offsets are bytes 8 and 9.
                offset1 = 3 * activeLayers[i] + 1;
                blend = currentFrame[offset1] & 255;

                if (blend == 255)
                    continue;

                image = frames[blend];
                int tileIndex = owner.blocks[sequenceIndex][blend][0] & 255;
                painter.drawFrameTransformed(image, 0, 0, owner.blocks[sequenceIndex][blend][1] & 255, owner.blocks[sequenceIndex][blend][2] & 255, tileIndex, x + currentFrame[++offset1], y + currentFrame[++offset1], Graphics.TOP | Graphics.LEFT);
            }
            // drawFrameTransformed leaves its clip in place, so the clip is widened back to the
            // whole world.
            owner.world.painter.setClipRect(0, 0, owner.world.width, owner.world.height);
        }
    }

    public final short[] getBox() {
        return box;
    }

    public final boolean isPlaying() {
        return (stateFlags & 4) != 0;
    }

    public final void setRow(int newRow) {
        row        = (byte)newRow;
        frameIndex  = 0;
        elapsedTime = 0;
        updateFrame();
    }

    public final void setFrame(int frame) {
        // Column is set first because setRow calls updateFrame, which reads it. With columnCount
        // 4, frame 9 gives column 1 and row 2.
        column = (byte)(frame % columnCount);
        setRow(frame / columnCount);
        updateBox();
    }

    public final void start(boolean loop) {
        stateFlags |= 12;
        if (loop) {
            stateFlags |= 32;
        }

        frameIndex       = 0;
        elapsedTime       = 0;
    }

    public final void play() {
        stateFlags |= 4;
        // Clearing bit 8 lets advance wrap to frame 0 and keep playing.
        stateFlags &= -9;
        elapsedTime       = 0;
        frameIndex        = 0;
    }

    public final void stop() {
        stateFlags &= -5;
    }

    public void setLayerMask(byte[] mask) {
        if (mask == null) {
            // With a count of 0, only layers with id 0 stay active.
            layerCount = 0;
        } else {
            layerCount = (byte)mask.length;

            for (int j = 0; j < layerCount; j++) {
                layerBuffer[j] = mask[j];
            }
        }

        updateFrame();
    }

    public void updateFrame() {
        int frameIdx = columnCount * row + column;
        currentFrame = owner.patterns[sequenceIndex][frameIdx][2 + frameIndex];
        byte[] layerIds = owner.patterns[sequenceIndex][frameIdx][1];
        int count = 0;
        int length = (owner.patterns[sequenceIndex][frameIdx][1]).length;
        byte[] layers = new byte[length];

        // layer id 0 is always drawn, other ids only when present in the mask
        for (byte layer = 0; layer < length; layer++) {
            byte layerId = layerIds[layer];
            if (layerId == 0) {
                layers[count++] = layer;
            } else {
                for (int j = 0; j < layerCount; j++) {
                    if (layerId == layerBuffer[j]) {
                        layers[count++] = layer;
                        // Ends the search at the first match, so a layer is added only once even
                        // if the mask repeats its id.
                        j = layerCount;
                    }
                }
            }
        }

        // Layer ids {0, 3, 5} with mask {5} give active layers {0, 2}.
        activeLayers = new byte[count];

        for (int j = 0; j < count; j++) {
            activeLayers[j] = layers[j];
        }

        layers = null;
    }
}
