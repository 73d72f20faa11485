/**
 * MapLoader — loads group and pattern data per type from data files and
 * creates pooled sprites for it.
 */
public class MapLoader {

    // [type][slot set][slot]
    public SpriteImage[][][] frames;

    // [type][slot set] — cached slot ids
    public short[][][] lookup;

    public byte[][] limits;

    public byte[][][] blocks;

    // ========== Group / Pattern / Counts ==========
    public byte[] counts;
    public byte[][][] groups;
    public byte[][][][] patterns;
    public short[] bounds;

    // ========== Sprite Pool ==========
    public RingCursor pool;
    public GameScreen world;
    public boolean loaded;

    public MapLoader(GameScreen world) {
        this.frames = new SpriteImage[3][5][];
        this.lookup = new short[3][5][];
        this.limits = new byte[3][5];
        this.blocks = new byte[3][][];
        this.patterns = new byte[3][][][];
        this.groups = new byte[3][][];
        this.counts = new byte[3];
        this.bounds = new short[4];
        this.world = world;
        pool = new RingCursor(new AnimatedSprite(this), 10, 10);
        bounds[0] = 0;
        bounds[1] = 0;
        // The bounds are copied from the world size when the loader is constructed.
        bounds[2] = this.world.width;
        bounds[3] = this.world.height;
        loaded = false;
    }

    public final void clear() {
        // nothing to release
    }

    /**
     * Returns the index (1-4) of the cached slot set equal to slotIds, caching
     * it in a free entry if needed. Returns 0 for no ids and -1 when no entry
     * is free.
     */
    public final int findSlot(int typeIndex, short[] slotIds) {
        int slotSet = 0;
        int currentLen = 0;

        // Null or empty ids mean no slot set, reported as 0; cached sets use indices 1 to 4 only.
        if (slotIds == null || slotIds.length == 0) {
            return slotSet;
        }

        boolean searching = true;
        while (searching) {
            slotSet++;
            // All four entries hold other id lists, so the result is -1.
            if (slotSet == 5) {
                slotSet = -1;
                searching = false;
                continue;
            }

            short[] existing = this.lookup[typeIndex][slotSet];
            if (existing != null) {
                currentLen = this.lookup[typeIndex][slotSet].length;
            }

            if (existing == null) {
                // Cache the ids in this free entry
                this.lookup[typeIndex][slotSet] = new short[slotIds.length];
                // The frame array length is the type's summed group length read as unsigned (0 to
                // 255). It is 0 if the type's file has not been loaded yet.
                this.frames[typeIndex][slotSet] = new SpriteImage[this.counts[typeIndex] & 0xFF];
                for (int i = 0; i < slotIds.length; i++) {
                    this.lookup[typeIndex][slotSet][i] = slotIds[i];
                    searching = false;
                }
                continue;
            }

            // A match needs the same length and every id equal; any difference moves the search on
            // to the next entry.
            if (slotIds.length == currentLen) {
                searching = false;
                for (int i = 0; i < slotIds.length; i++) {
                    if (slotIds[i] != existing[i]) {
                        searching = true;
                    }
                }
            }
        }

        return slotSet;
    }

    /**
     * Loads the groups, patterns and counts of the given type from data file
     * 5210 + fileType.
     */
    public final void loadFile(int fileType) {
        byte[] mloaderData = this.world.loadBinary(0, "FILE", 5210 + fileType, 0);

        ByteReader reader = new ByteReader();
        reader.setData(mloaderData, mloaderData.length);

        // Groups: per group a length n followed by 2n+1 bytes
        short groupCount = reader.readByteAsShort();
        // Each group is a count n followed by 2n+1 bytes; for example, n = 3 gives 7 bytes.
        this.groups[fileType] = new byte[groupCount][];
        // Held in a byte; counts is read back with & 0xFF, so the usable range is 0 to 255.
        byte totalCounts = 0;
        for (int gi = 0; gi < groupCount; gi++) {
            short blockCount = reader.readByteAsShort();
            totalCounts += blockCount;
            int model = 2 * blockCount + 1;
            this.groups[fileType][gi] = new byte[model];
            for (int ii = 0; ii < model; ii++) {
                this.groups[fileType][gi][ii] = reader.readByte();
            }
        }

        // Sum of all group lengths
        this.counts[fileType] = totalCounts;

        // Patterns: 4-byte header, data bytes, then frames of 3 bytes per data byte
        short patternBitmapCount = reader.readByteAsShort();
        this.patterns[fileType] = new byte[patternBitmapCount][][];
        for (int i = 0; i < patternBitmapCount; i++) {
            byte[] header1 = new byte[4];
            for (int fi = 0; fi < 4; fi++) {
                header1[fi] = reader.readByte();
            }
            short data2Len = reader.readByteAsShort();
            byte[] data2 = new byte[data2Len];
            for (int di = 0; di < data2Len; di++) {
                data2[di] = reader.readByte();
            }
            short totalFrames = reader.readByteAsShort();
            // Two extra rows hold the 4-byte header (row 0) and the data bytes (row 1), so frames
            // start at row 2.
            int numFrames = totalFrames + 2;
            this.patterns[fileType][i] = new byte[numFrames][];
            this.patterns[fileType][i][0] = new byte[4];
            for (int fi = 0; fi < 4; fi++) {
                this.patterns[fileType][i][0][fi] = header1[fi];
            }
            this.patterns[fileType][i][1] = new byte[data2Len];
            for (int di = 0; di < data2Len; di++) {
                this.patterns[fileType][i][1][di] = data2[di];
            }
            int numSlots = 3 * data2Len;
            // Each frame is one duration byte plus 3 bytes per data byte; for example, 2 data
            // bytes give 7-byte frames.
            int dataSize = 1 + numSlots;

            for (int fi = 2; fi < numFrames; fi++) {
                this.patterns[fileType][i][fi] = new byte[dataSize];
                // frame duration, stored in tenths
                this.patterns[fileType][i][fi][0] = (byte) (reader.readShort() / 10);
                for (int ci = 1; ci < dataSize; ci++) {
                    this.patterns[fileType][i][fi][ci] = reader.readByte();
                }
            }
        }
        reader.reset();
    }

    /**
     * Creates a sprite with direction -1 (no direction).
     */
    public final AnimatedSprite createNode(int type, byte[] imageData, short[] slotDefs) {
        return createNodeWith(type, imageData, (byte) -1, slotDefs);
    }

    /**
     * Takes a sprite from the pool and sets it up for the given type, image
     * data, direction and slot definitions, loading the type's data if needed.
     *
     * @param type type index
     * @param imageData image data
     * @param direction direction index
     * @param slotDefs slot definitions
     * @return the configured AnimatedSprite, or null if type == -1
     */
    public final AnimatedSprite createNodeWith(int type, byte[] imageData, byte direction, short[] slotDefs) {
        // This is checked before the pool is touched, so -1 takes no sprite from it.
        if (type == -1) {
            return null;
        }

        // Take a sprite from the pool
        AnimatedSprite node = (AnimatedSprite) this.pool.advance();
        // The sprite comes from a pool, so every per-use field is reset here.
        node.sequenceIndex = (short) type;
        node.row = 0;
        node.frameIndex = 0;
        node.elapsedTime = 0;
        node.column = 0;
        node.stateFlags = 0;
        node.drawX = 0;
        node.drawY = 0;
        node.columnCount = 1;
        // Type data is loaded on first use. groups[type] is read below and is only set by
        // loadFile.
        if (this.patterns[type] == null) {
            loadFile(type);
        }

        node.buildLayers(imageData, direction, slotDefs);

        // Create layer array from group count for this type
        if (this.groups[type].length == 0) {
            node.layerBuffer = new byte[0];
        } else {
            node.layerBuffer = new byte[this.groups[type].length - 1];
        }

        node.setLayerMask(imageData);
        node.updateBox();

        return node;
    }
}
