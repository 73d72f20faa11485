/*
 * Base canvas for a game that loads packed assets, turns keys into per-frame flags, keeps a saved
 * score table and runs a timed update-and-draw loop. initialize must run first: it reads the index
 * resource into name and offset tables, sizes the screen scale, loads the saved record and then
 * calls the subclass init. showScreen starts the loop. run paces each frame, calls update, clears
 * released keys and asks for a repaint, then queues itself again through Display.callSerially.
 * paint calls draw and reopens the frame gate that run waits on. Images are rebuilt as PNG bytes
 * on demand and cached by name pair in fixed 256-slot arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameCanvas2 extends KeyCanvas implements Runnable {
  /**
   * Milliseconds per frame, set in initialize from a frames-per-second byte; run sleeps to fill
   * the rest of it.
   */
  private int frameDelay;
  public int screenWidth = 176;
  public int screenHeight = 220;
  private long lastFrameTime;
  /**
   * Layout size picked by a code in the index resource; scaleX and scaleY are measured against it.
   */
  public int baseWidth;
  public int baseHeight;
  /**
   * Fixed-point scale with 12 fractional bits, so 4096 means 1.0.
   */
  public int scaleX;
  public int scaleY;
  /**
   * Number of used slots in imageCache and imageKeys; never exceeds 256 and nothing removes
   * entries.
   */
  private int imageCount = 0;
  private Image[] imageCache = new Image[256];
  private String[] imageKeys = new String[256];
  private int resourceCount = 0;
  private Sprite[] sprites = new Sprite[256];
  private String[] spriteKeys = new String[256];
  private start midlet;
  private Thread gameThread;
  public int state;
  public boolean running;
  public boolean keyRepeat;
  public boolean keyHeld;
  public boolean softLeftPressed;
  public boolean softRightPressed;
  public boolean leftPressed;
  public boolean rightPressed;
  public boolean upPressed;
  public boolean downPressed;
  public boolean firePressed;
  public boolean hashPressed;
  public boolean starPressed;
  public boolean key0Pressed;
  public boolean key1Pressed;
  public boolean key2Pressed;
  public boolean key3Pressed;
  public boolean key4Pressed;
  public boolean key5Pressed;
  public boolean key6Pressed;
  public boolean key7Pressed;
  public boolean key8Pressed;
  public boolean key9Pressed;
  private boolean anyKeyReleased;
  private boolean softLeftReleased;
  private boolean softRightReleased;
  private boolean leftReleased;
  private boolean rightReleased;
  private boolean upReleased;
  private boolean downReleased;
  private boolean fireReleased;
  private boolean hashReleased;
  private boolean starReleased;
  private boolean key0Released;
  private boolean key1Released;
  private boolean key2Released;
  private boolean key3Released;
  private boolean key4Released;
  private boolean key5Released;
  private boolean key6Released;
  private boolean key7Released;
  private boolean key8Released;
  private boolean key9Released;
  public String appVersion;
  public String deviceModel;
  public String platformId;
  public String platformName;
  /**
   * CRC-32 lookup table filled in the constructor and read only by crc32.
   */
  private int[] crcTable;
  private int randomSeed;
  private int imageEntryCount;
  /**
   * Per-image byte offset inside its data resource, parallel to imageNames and imageFileIndexes.
   */
  private int[] imageOffsets;
  private String[] imageNames;
  private byte[] imageFileIndexes;
  private int paletteCount;
  /**
   * Per-palette offset into the palette resource, kept as a short, so decodeImage masks it with
   * 0xFFFF to read it as unsigned.
   */
  private short[] paletteOffsets;
  private String[] paletteNames;
  protected int textCount;
  /**
   * Text offsets, rebased in initialize so the first text starts at 0 within textBlock.
   */
  protected int[] textOffsets;
  protected String[] textKeys;
  protected BinaryResource textBlock;
  private int entryCount;
  /**
   * Entry offsets, parallel to entryNames and entryFileIndexes, used by findEntry.
   */
  private int[] entryOffsets;
  private String[] entryNames;
  private byte[] entryFileIndexes;
  private Display display;
  public AudioPlayer musicPlayer;
  public MidiPlayer soundPlayer;
  /**
   * Static score table of groupCount groups of rowCount slots, each group sorted from high to low
   * by insertRecord; recordNames is parallel to it.
   */
  private static int[] recordValues;
  private static String[] recordNames;
  private int rowCount;
  /**
   * Fixed byte width of each stored name; longer names are cut to it and shorter ones padded with
   * zeros on save.
   */
  private int nameLength;
  private String recordStoreName;
  private int groupCount;
  private int extraCount;
  /**
   * Extra saved integers stored after the score table in the same record.
   */
  private int[] extraValues;
  /**
   * Set by hideNotify and cleared by paint; while set, run skips update.
   */
  protected boolean paused;
  protected boolean exiting;
  public boolean pointerDown;
  public int pointerX;
  public int pointerY;
  /**
   * Chooses the raw key-code mapping in keyPressed and keyReleased over getGameAction.
   */
  private boolean blackBerry;
  /**
   * Frame gate: run clears it when it starts a frame, and only paint sets it again, so a frame is
   * not processed until the last one has been drawn.
   */
  private boolean canPaint;

  protected GameCanvas2() {
    super();
    this.exiting = false;
    this.paused = false;
    this.canPaint = true;
    this.randomSeed = (int)System.currentTimeMillis();
    this.keyRepeat = true;
    this.running = true;
    this.state = 0;
    this.crcTable = new int[256];

    // Builds the standard reflected CRC-32 table with polynomial 0xEDB88320, used to checksum the
    // PNG chunks made in decodeImage.
    int crc = 0;
    for (int n=0; n<256; n++) {
      crc = n;
      for (int k=0; k<8; k++) {
        if ((crc & 0x00000001)==0x0000000000000001) {
          crc=0xedb88320^(crc>>>1);
        } else {
          crc=crc>>>1;
        }
      }
      this.crcTable[n]=crc;
    }

    // Full-screen mode is set here so getWidth and getHeight in initialize give the whole screen.
    setFullScreenMode(true);
    
    this.musicPlayer = null;
    this.soundPlayer = null;
    this.resetKeyFlags();
  }

  /**
   * Reads a little-endian 16-bit value, e.g. bytes 0x34 then 0x12 give 0x1234; results over 0x7FFF
   * come back negative.
   */
  private short readShort(InputStream stream) throws IOException {
    int lowByte = stream.read() & 0xFF;
    return (short)((stream.read() & 0xFF) << 8 | lowByte);
  }

  /**
   * Reads a little-endian unsigned 24-bit value, e.g. bytes 0x01, 0x02, 0x03 give 0x030201.
   */
  private int readInt24(InputStream stream) throws IOException {
    int lowByte = stream.read() & 0xFF;
    int midByte = stream.read() & 0xFF;
    return (stream.read() & 0xFF) << 16 | midByte << 8 | lowByte;
  }

  /**
   * Reads a zero-terminated string whose bytes are stored inverted; a byte that inverts to 0,
   * which includes end of stream, also ends the loop.
   */
  private String readString(InputStream stream) throws IOException {
    String text = "";
    char ch = 0;

    do {
      ch = (char)stream.read();
      if (ch != 0) {
        // Each stored byte b becomes 255 minus b, e.g. 0xBE becomes 0x41.
        ch = (char)(0xFF - (ch & 0xFF));
        text = text + ch;
      }
    } while (ch != 0);
    return text;
  }

  /**
   * Returns a value in 0 to range-1; a range of 0 returns 0 and leaves the seed as it is.
   */
  public int nextRandom(int range) {
    if (range == 0)
      return 0;
    this.randomSeed = 12345 * this.randomSeed + 1103515245;
    // Masking to 28 bits keeps the value non-negative before the modulo.
    return (this.randomSeed & 0xFFFFFFF) % range;
  }

  /**
   * Sets exiting before notifyDestroyed so code that checks it can tell the shutdown apart from a
   * pause.
   */
  public void exit() {
    this.exiting = true;
    this.midlet.notifyDestroyed();
  }

  /**
   * Parses the index resource in one fixed order (palettes, images, texts, entries, then
   * settings), so every read must stay in sequence or later fields shift. Any exception ends
   * parsing early and is ignored, and init still runs after it.
   */
  protected void initialize(start midlet)
  {
    this.midlet = midlet;
    this.appVersion = midlet.getAppProperty("MIDlet-Version");
    try {
      InputStream stream = getClass().getResourceAsStream("/b.vth");

      // Each palette record is an inverted name followed by a 16-bit offset.
      this.paletteCount = readShort(stream);
      this.paletteOffsets = new short[this.paletteCount];
      this.paletteNames = new String[this.paletteCount];
      for (int i = 0; i < this.paletteCount; i++) {
        this.paletteNames[i] = readString(stream);
        this.paletteOffsets[i] = readShort(stream);
      }

      // Each image record is a name, a 24-bit offset and a byte selecting which data resource
      // holds it.
      this.imageEntryCount = readShort(stream);
      this.imageOffsets = new int[this.imageEntryCount];
      this.imageNames = new String[this.imageEntryCount];
      this.imageFileIndexes = new byte[this.imageEntryCount];
      for (int i = 0; i < this.imageEntryCount; i++) {
        this.imageNames[i] = readString(stream);
        this.imageOffsets[i] = readInt24(stream);
        this.imageFileIndexes[i] = (byte)(stream.read() & 0xFF);
      }

      this.textBlock = null;
      // Text records have no file byte; all texts are read from the one large resource below.
      this.textCount = readShort(stream);
      this.textOffsets = new int[this.textCount];
      this.textKeys = new String[this.textCount];

      for (int i = 0; i < this.textCount; i++) {
        this.textKeys[i] = readString(stream);
        this.textOffsets[i] = readInt24(stream);
      }

      this.entryCount = readShort(stream);
      this.entryOffsets = new int[this.entryCount];
      this.entryNames = new String[this.entryCount];
      this.entryFileIndexes = new byte[this.entryCount];
      for (int i = 0; i < this.entryCount; i++) {
        this.entryNames[i] = readString(stream);
        this.entryOffsets[i] = readInt24(stream);
        this.entryFileIndexes[i] = (byte)(stream.read() & 0xFF);
      }

      // Layout code 0, 1 or 2 picks the base size; any other value leaves baseWidth and baseHeight
      // at 0.
      switch (stream.read() & 0xFF) {
      case 0:
        this.baseWidth = 96;
        this.baseHeight = 65;
        break;
      case 1:
        this.baseWidth = 128;
        this.baseHeight = 128;
        break;
      case 2:
        this.baseWidth = 176;
        this.baseHeight = 208;
      }

      // Settings for the saved record: rows per group, name width, store name, group count and
      // number of extras.
      this.rowCount = (stream.read() & 0xFF);
      this.nameLength = (stream.read() & 0xFF);
      this.recordStoreName = readString(stream);
      // The group count is read as a signed byte.
      this.groupCount = ((byte)(stream.read() & 0xFF));
      this.extraCount = readShort(stream);
      this.extraValues = new int[this.extraCount];
      // These two shorts must still be read to advance the stream, though the real canvas size
      // replaces them at once.
      this.screenWidth = readShort(stream);
      this.screenHeight = readShort(stream);
      this.screenWidth = getWidth();
      this.screenHeight = getHeight();
      // The byte is frames per second, e.g. 20 gives a frameDelay of 50 ms.
      this.frameDelay = (1000 / (stream.read() & 0xFF));
      this.deviceModel = readString(stream);
      this.platformId = readString(stream);
      this.platformName = readString(stream);
      stream.close();

      // Walks the texts, each a 24-bit length followed by that many bytes, to sum their total size
      // and make offsets relative to the first. For two texts of 10 and 20 bytes, textSize is 13 +
      // 23 = 36.
      if (this.textCount > 0) {
        int textOffset = this.textOffsets[0];
        InputStream bigStream = getClass().getResourceAsStream("/a.vth");
        bigStream.skip(textOffset);
        int textSize = 0;
        for (int i = 0; i < this.textCount; i++) {
          int length = readInt24(bigStream);
          textSize += length + 3;
          this.textOffsets[i] -= textOffset;
          bigStream.skip(length);
        }

        bigStream.close();
        this.textBlock = new BinaryResource("a", textOffset + 3, textSize);
      }

      recordValues = new int[this.groupCount * this.rowCount];
      recordNames = new String[this.groupCount * this.rowCount];
      RecordStore store = RecordStore.openRecordStore(this.recordStoreName, true);

      // A new store gets one all-zero record, which becomes record 1, the id saveRecords later
      // overwrites.
      if (store.getNumRecords() == 0) {
        // Record layout: per slot a 4-byte little-endian value plus nameLength name bytes, then 4
        // bytes per extra; e.g. 5 rows, 2 groups, name width 3 and 4 extras give 10 * 7 + 16 = 86
        // bytes.
        int recordSize = this.rowCount * this.groupCount * (4 + this.nameLength) + this.extraCount * 4;
        byte[] buffer = new byte[recordSize];

        for (int i = 0; i < recordSize; i++)
          buffer[i] = 0;
        store.addRecord(buffer, 0, recordSize);

        for (int i = 0; i < this.rowCount * this.groupCount; i++) {
          recordValues[i] = 0;
          recordNames[i] = "";
        }
        for (int i = 0; i < this.extraCount; i++)
          this.extraValues[i] = 0;
      }
      else
      {
        int pos = 0;
        // Reads back the layout that saveRecords writes, in the same order.
        byte[] buffer = store.getRecord(1);
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);

        for (int i = 0; i < this.rowCount * this.groupCount; i++) {
          int value = buffer[(pos++)] & 0xFF;
          value |= (buffer[(pos++)] & 0xFF) << 8;
          value |= (buffer[(pos++)] & 0xFF) << 16;
          value |= (buffer[(pos++)] & 0xFF) << 24;
          recordValues[i] = value;

          String name = "";
          for (int j = 0; j < this.nameLength; j++) {
            // Zero padding bytes are dropped, so a name shorter than nameLength comes back at its
            // own length.
            byte b = buffer[(pos++)];
            if (b != 0)
              name = name + (char)b;
          }
          recordNames[i] = name;
        }

        for (int i = 0; i < this.extraCount; i++)
        {
          int value = buffer[(pos++)] & 0xFF;
          value |= (buffer[(pos++)] & 0xFF) << 8;
          value |= (buffer[(pos++)] & 0xFF) << 16;
          value |= (buffer[(pos++)] & 0xFF) << 24;
          this.extraValues[i] = value;
        }
      }
      // The store is closed on both paths; later saves open it again.
      store.closeRecordStore();
    }
    catch (Exception e)
    {
    }

    // Subclass init runs after the assets and records are loaded, even if loading threw.
    init();
    // Fixed-point scale, e.g. a 240-pixel screen over a base of 176 gives (240 << 12) / 176 =
    // 5585, about 1.36.
    this.scaleX = ((this.screenWidth << 12) / this.baseWidth);
    this.scaleY = ((this.screenHeight << 12) / this.baseHeight);
    this.lastFrameTime = System.currentTimeMillis(); 
    // The raw key mapping is used only for these three model strings.
    this.blackBerry = (this.deviceModel.equals("blackberry8310") || this.deviceModel.equals("blackberry8900") || this.deviceModel.equals("blackberry9000"));
  }

  /**
   * Clears every pressed flag, pointerDown and every pending release flag, so no key counts as
   * held afterwards.
   */
  public void resetKeyFlags()
  {
    this.keyHeld = false;
    this.softLeftPressed = (this.softRightPressed = this.leftPressed = this.rightPressed = this.upPressed = this.downPressed = this.firePressed = this.hashPressed = this.starPressed = this.key0Pressed = this.key1Pressed = this.key2Pressed = this.key3Pressed = this.key4Pressed = this.key5Pressed = this.key6Pressed = this.key7Pressed = this.key8Pressed = this.key9Pressed = this.pointerDown = false);

    this.anyKeyReleased = (this.softLeftReleased = this.softRightReleased = this.leftReleased = this.rightReleased = this.upReleased = this.downReleased = this.fireReleased = this.hashReleased = this.starReleased = this.key0Released = this.key1Released = this.key2Released = this.key3Released = this.key4Released = this.key5Released = this.key6Released = this.key7Released = this.key8Released = this.key9Released = false);
  }

  /**
   * Returns null instead of a player whose sound was not found, so callers need only a null check.
   */
  public MidiPlayer loadSound(String name) {
    MidiPlayer sound = new MidiPlayer(this, name);
    if (sound.isMissing()) {
      return null;
    }
    return sound;
  }

  /**
   * Finds an entry by exact name with a linear search, returning null if none matches. The
   * resource name is "e" followed by the file index, e.g. index 3 gives "e3".
   */
  public BinaryResource findEntry(String name)
  {
    int i = 0;
    for (i = 0; i < this.entryCount; i++) {
      if (name.compareTo(this.entryNames[i]) == 0)
        break;
    }
    if (i == this.entryCount) {
      return null;
    }
    return new BinaryResource(new StringBuffer().append("e").append(this.entryFileIndexes[i]).toString(), this.entryOffsets[i], 0);
  }

  /**
   * Loads a ready-made image from an entry. The key is name + "_" + name, the same key getImage
   * uses, so both methods share one cache slot per name and whichever loads first is what the
   * other gets.
   */
  public Image loadCachedImage(String name) {
    int i = 0;
    Image image = null;

    String key = new StringBuffer().append(name).append("_").append(name).toString();
    for (i = 0; i < this.imageCount; i++)
    {
      if (key.compareTo(this.imageKeys[i]) == 0)
      {
        return this.imageCache[i];
      }
    }

    try
    {
      // A missing entry makes br null; the exception is caught and a null image is still cached,
      // so later calls return null without trying again.
      BinaryResource br = findEntry(name);
      image = Image.createImage(br.data, 0, br.getLength());
    } catch (Exception e) {
    }
    // Once all 256 slots are used, images are still made but not cached, so each later call builds
    // them again.
    if (this.imageCount < 256) {
      this.imageKeys[this.imageCount] = key;
      this.imageCache[this.imageCount] = image;
      this.imageCount += 1;
    }

    return image;
  }

  /**
   * Uses the palette that has the image's own name.
   */
  public Image getImage(String name) {
    return decodeImage(name, name, 0, null);
  }

  /**
   * Lets one image be drawn with any named palette; each image and palette pair gets its own cache
   * slot.
   */
  public Image loadImage(String imageName, String paletteName) {
    return decodeImage(imageName, paletteName, 0, null);
  }

  // Rebuilds a PNG in memory from the packed image data and its 15-bit palette.
  private Image decodeImage(String imageName, String paletteName, int customPaletteLength, byte[] customPaletteData)
  {
    int i = 0;
    int j = 0;
    int pngLength = 0;
    Image image = null;

    // The cache key joins image and palette names, so one image under two palettes takes two
    // slots.
    String key = new StringBuffer().append(imageName).append("_").append(paletteName).toString();
    for (i = 0; i < this.imageCount; i++)
    {
      if (key.compareTo(this.imageKeys[i]) == 0)
      {
        return this.imageCache[i];
      }
    }

    for (i = 0; i < this.imageEntryCount; i++) {
      if (imageName.compareTo(this.imageNames[i]) == 0)
        break;
    }
    if (i == this.imageEntryCount) {
      return null;
    }
    // A missing image or palette name returns null before any resource is opened, and nothing is
    // cached.
    if (customPaletteLength == 0) {
      for (j = 0; j < this.paletteCount; j++) {
        if (paletteName.compareTo(this.paletteNames[j]) == 0)
          break;
      }
      if (j == this.paletteCount) {
        return null;
      }
    }
    try
    {
      InputStream stream = getClass().getResourceAsStream(new StringBuffer().append("/d").append(this.imageFileIndexes[i]).append(".vth").toString());
      stream.skip(this.imageOffsets[i]);
      // The 10-byte header holds width, height, bit depth, palette size, an alpha flag and a
      // 24-bit data length; the second read below skips these 10 bytes.
      short width = readShort(stream);
      short height = readShort(stream);
      int bitDepth = stream.read();
      int paletteSize = stream.read();

      int alphaFlag = stream.read();
      int dataLength = readInt24(stream);

      // The stored palette size is the count minus one, e.g. 15 means 16 colours, or 48 palette
      // bytes.
      paletteSize++;

      stream.close();
      int palPos = 0;
      byte[] palette = new byte[paletteSize * 3];

      if (customPaletteLength == 0) {
        InputStream palStream = getClass().getResourceAsStream("/c.vth");
        palStream.skip(this.paletteOffsets[j] & 0xFFFF);

        // Each palette colour is 15 bits with red in the low 5, then green, then blue; each part
        // is shifted left by 3, so 0x7FFF gives 248, 248, 248.
        while (palPos < paletteSize * 3) {
          short color = readShort(palStream);
          byte b = (byte)(((color >> 10 & 31) << 3));
          byte g = (byte)(((color >> 5 & 31) << 3));
          byte r = (byte)(((color & 31) << 3));
          palette[(palPos++)] = r;
          palette[(palPos++)] = g;
          palette[(palPos++)] = b;
        }
        palStream.close();
      } else {
        while (palPos < paletteSize * 3) {
          byte r = 0;
          byte g = 0;
          byte b = 0;
          if (palPos < customPaletteLength) {
            r = customPaletteData[(palPos * 3)];
            g = customPaletteData[(palPos * 3 + 1)];
            b = customPaletteData[(palPos * 3 + 2)];
          }
          palette[(palPos++)] = r;
          palette[(palPos++)] = g;
          palette[(palPos++)] = b;
        }
      }

      // 65 fixed bytes: an 8-byte signature, a 25-byte header chunk, 12 bytes of palette-chunk
      // framing, 8 bytes before the data and a 12-byte end chunk. With 48 palette bytes, 200 data
      // bytes and alpha, that is 326.
      pngLength = 65 + palette.length + dataLength;
      if (alphaFlag != 0)
        pngLength += 13;

      int pos = 0;
      stream = getClass().getResourceAsStream(new StringBuffer().append("/d").append(this.imageFileIndexes[i]).append(".vth").toString());
      stream.skip(this.imageOffsets[i] + 10);
      byte[] data = new byte[pngLength];

      // Each chunk below is a 4-byte big-endian length, 4 type bytes, the data, then a CRC-32 over
      // the type and data.
      data[(pos++)] = -119;
      data[(pos++)] = 80;
      data[(pos++)] = 78;
      data[(pos++)] = 71;
      data[(pos++)] = 13;
      data[(pos++)] = 10;
      data[(pos++)] = 26;
      data[(pos++)] = 10;
      data[(pos++)] = 0;
      data[(pos++)] = 0;
      data[(pos++)] = 0;
      data[(pos++)] = 13;
      data[(pos++)] = 73;
      data[(pos++)] = 72;
      data[(pos++)] = 68;
      data[(pos++)] = 82;
      // Width and height are written as 4-byte big-endian values.
      data[(pos++)] = (byte)(width >> 24 & 0xFF);
      data[(pos++)] = (byte)(width >> 16 & 0xFF);
      data[(pos++)] = (byte)(width >> 8 & 0xFF);
      data[(pos++)] = (byte)(width & 0xFF);
      data[(pos++)] = (byte)(height >> 24 & 0xFF);
      data[(pos++)] = (byte)(height >> 16 & 0xFF);
      data[(pos++)] = (byte)(height >> 8 & 0xFF);
      data[(pos++)] = (byte)(height & 0xFF);
      // Bit depth comes from the header; the fixed bytes after it complete the 13-byte header
      // data.
      data[(pos++)] = (byte)bitDepth;
      data[(pos++)] = 3;
      data[(pos++)] = 0;
      data[(pos++)] = 0;
      data[(pos++)] = 0;
      // The CRC covers the 4 type bytes at offset 12 plus the 13 data bytes, 17 bytes in all.
      int k1 = crc32(data, 12, 17);
      data[(pos++)] = (byte)(k1 >> 24 & 0xFF);
      data[(pos++)] = (byte)(k1 >> 16 & 0xFF);
      data[(pos++)] = (byte)(k1 >> 8 & 0xFF);
      data[(pos++)] = (byte)(k1 & 0xFF);
      data[(pos++)] = (byte)(palette.length >> 24 & 0xFF);
      data[(pos++)] = (byte)(palette.length >> 16 & 0xFF);
      data[(pos++)] = (byte)(palette.length >> 8 & 0xFF);
      data[(pos++)] = (byte)(palette.length & 0xFF);

      // k1 keeps the position of the palette chunk type so its CRC can start there.
      k1 = pos;
      data[(pos++)] = 80;
      data[(pos++)] = 76;
      data[(pos++)] = 84;
      data[(pos++)] = 69;

      for (int i1 = 0; i1 < paletteSize * 3; i1++) {
        data[(pos++)] = palette[i1];
      }
      k1 = crc32(data, k1, palette.length + 4);
      data[(pos++)] = (byte)(k1 >> 24 & 0xFF);
      data[(pos++)] = (byte)(k1 >> 16 & 0xFF);
      data[(pos++)] = (byte)(k1 >> 8 & 0xFF);
      data[(pos++)] = (byte)(k1 & 0xFF);

      // Only a flag of exactly 1 writes this fixed 13-byte chunk; other non-zero flags leave the
      // reserved 13 bytes unused.
      if (alphaFlag == 1) {
        data[(pos++)] = 0;
        data[(pos++)] = 0;
        data[(pos++)] = 0;
        data[(pos++)] = 1;
        data[(pos++)] = 116;
        data[(pos++)] = 82;
        data[(pos++)] = 78;
        data[(pos++)] = 83;
        data[(pos++)] = 0;
        data[(pos++)] = 64;
        data[(pos++)] = -26;
        data[(pos++)] = -40;
        data[(pos++)] = 102;
      }

      // The length written is dataLength - 4 because the packed data ends with its own 4-byte
      // checksum, which is copied as is.
      data[(pos++)] = (byte)(dataLength - 4 >> 24 & 0xFF);
      data[(pos++)] = (byte)(dataLength - 4 >> 16 & 0xFF);
      data[(pos++)] = (byte)(dataLength - 4 >> 8 & 0xFF);
      data[(pos++)] = (byte)(dataLength - 4 & 0xFF);
      data[(pos++)] = 73;
      data[(pos++)] = 68;
      data[(pos++)] = 65;
      data[(pos++)] = 84;
      for (int l = 0; l < dataLength; l++) {
        data[(pos++)] = (byte)(stream.read() & 0xFF);
      }
      stream.close();

      // Closing chunk: zero length, type and a fixed CRC.
      data[(pos++)] = 0;
      data[(pos++)] = 0;
      data[(pos++)] = 0;
      data[(pos++)] = 0;
      data[(pos++)] = 73;
      data[(pos++)] = 69;
      data[(pos++)] = 78;
      data[(pos++)] = 68;
      data[(pos++)] = -82;
      data[(pos++)] = 66;
      data[(pos++)] = 96;
      data[(pos++)] = -126;

      // Passing pos instead of data.length ignores any reserved bytes that were not written.
      image = Image.createImage(data, 0, pos);
    }
    catch (Exception e) {
    }
    // Failed decodes store null here too, so the same pair is not retried.
    if (this.imageCount < 256) {
      this.imageKeys[this.imageCount] = key;
      this.imageCache[this.imageCount] = image;
      this.imageCount += 1;
    }

    return image;
  }

  /**
   * Called once at the end of initialize, after assets and saved records are loaded.
   */
  public abstract void init();

  /**
   * Called from paint on the first draw after a pause.
   */
  public abstract void onShow();

  /**
   * Called from hideNotify once per pause, before sounds are released.
   */
  public abstract void onHide();

  /**
   * Called once per frame by run, before released keys are cleared.
   */
  public abstract void update();

  /**
   * Called from paint, with the clip already set to the screen size.
   */
  public abstract void draw(Graphics graphics);

  public void onStop()
  {
  }

  public void onStart(MIDlet midlet)
  {
  }

  /**
   * Pointer state is only stored here; update is expected to read pointerDown, pointerX and
   * pointerY.
   */
  protected void pointerPressed(int x, int y)
  {
    this.pointerDown = true;
    this.pointerX = x;
    this.pointerY = y;
  }

  protected void pointerDragged(int x, int y)
  {
    this.pointerX = x;
    this.pointerY = y;
  }

  protected void pointerReleased(int x, int y)
  {
    this.pointerDown = false;
    this.pointerX = x;
    this.pointerY = y;
  }

  /**
   * Sets pressed flags at once; they stay set until a release is handled at the end of a frame in
   * run.
   */
  protected void keyPressed(int key)
  {
    // With keyRepeat false, a new press is ignored until run has handled a release and cleared
    // keyHeld.
    if ((!this.keyHeld) || (this.keyRepeat)) {
      int action = 0;
      try
      {
        // getGameAction can throw for a code with no action, which leaves action at 0 so no
        // direction or fire flag is set.
        action = getGameAction(key);
      } catch (Exception e) {
      }
      this.keyHeld = true;
      // Raw codes are matched here instead of game actions; each digit key also accepts a second
      // code.
      if (this.blackBerry) {
        if (key == -6)
          this.softLeftPressed = true;
        if (key == -7)
          this.softRightPressed = true;
        if (key == 1)
          this.upPressed = true;
        if (key == 2)
          this.leftPressed = true;
        if (key == 6)
          this.downPressed = true;
        if (key == 5)
          this.rightPressed = true;
        if (key == -8) {
          this.firePressed = true;
        }
        if (key == 48)
          this.key0Pressed = true;
        if ((key == 49) || (key == 119))
          this.key1Pressed = true;
        // Digits 2, 4, 6 and 8 also act as up, left, right and down, and 5 as fire.
        if ((key == 50) || (key == 101)) {
          this.key2Pressed = true;
          this.upPressed = true;
        }
        if ((key == 51) || (key == 114))
          this.key3Pressed = true;
        if ((key == 52) || (key == 115)) {
          this.key4Pressed = true;
          this.leftPressed = true;
        }
        if ((key == 53) || (key == 100)) {
          this.key5Pressed = true;
          this.firePressed = true;
        }
        if ((key == 54) || (key == 102)) {
          this.key6Pressed = true;
          this.rightPressed = true;
        }
        if ((key == 55) || (key == 122))
          this.key7Pressed = true;
        if ((key == 56) || (key == 120)) {
          this.key8Pressed = true;
          this.downPressed = true;
        }
        if ((key == 57) || (key == 99)) {
          this.key9Pressed = true;
        }
      }
      else {
        if (key == -6)
          this.softLeftPressed = true;
        if (key == -7)
          this.softRightPressed = true;
        if (action == UP)
          this.upPressed = true;
        if (action == LEFT)
          this.leftPressed = true;
        if (action == DOWN)
          this.downPressed = true;
        if (action == RIGHT)
          this.rightPressed = true;
        if (action == FIRE)
          this.firePressed = true;
        if (key == KEY_NUM0)
          this.key0Pressed = true;
        if (key == KEY_NUM1)
          this.key1Pressed = true;
        if (key == KEY_NUM2)
          this.key2Pressed = true;
        if (key == KEY_NUM3)
          this.key3Pressed = true;
        if (key == KEY_NUM4)
          this.key4Pressed = true;
        // Number key 5 also counts as fire on every device.
        if (key == KEY_NUM5) {
          this.key5Pressed = true;
          this.firePressed = true;
        }
        if (key == KEY_NUM6)
          this.key6Pressed = true;
        if (key == KEY_NUM7)
          this.key7Pressed = true;
        if (key == KEY_NUM8)
          this.key8Pressed = true;
        if (key == KEY_NUM9) {
          this.key9Pressed = true;
        }
      }

      // Star and pound are checked after both mappings.
      if ((key == KEY_STAR) || ((this.blackBerry) && (key == 97)))
        this.starPressed = true;
      if (key == KEY_POUND)
        this.hashPressed = true;
    }
  }

  /**
   * Marks keys as released without clearing their pressed flags; run clears them after update, so
   * a press and release inside one frame is still seen once by update.
   */
  protected void keyReleased(int key)
  {
    int action = 0;
    try
    {
      action = getGameAction(key);
    } catch (Exception e) {
    }
    // Any release lets keyHeld be cleared at the next frame, which reopens keyPressed when
    // keyRepeat is false.
    this.anyKeyReleased = true;
    if (this.blackBerry) {
      if (key == -6)
        this.softLeftReleased = true;
      if (key == -7)
        this.softRightReleased = true;
      if (key == 1)
        this.upReleased = true;
      if (key == 2)
        this.leftReleased = true;
      if (key == 6)
        this.downReleased = true;
      if (key == 5)
        this.rightReleased = true;
      // Fire release also accepts code 32, which the press mapping does not check.
      if ((key == -8) || (key == 32)) {
        this.fireReleased = true;
      }
      if (key == 48)
        this.key0Released = true;
      if ((key == 49) || (key == 119))
        this.key1Released = true;
      if ((key == 50) || (key == 101)) {
        this.key2Released = true;
        this.upReleased = true;
      }
      if ((key == 51) || (key == 114))
        this.key3Released = true;
      if ((key == 52) || (key == 115)) {
        this.key4Released = true;
        this.leftReleased = true;
      }
      if ((key == 53) || (key == 100)) {
        this.key5Released = true;
        this.fireReleased = true;
      }
      if ((key == 54) || (key == 102)) {
        this.key6Released = true;
        this.rightReleased = true;
      }
      if ((key == 55) || (key == 122))
        this.key7Released = true;
      if ((key == 56) || (key == 120)) {
        this.key8Released = true;
        this.downReleased = true;
      }
      if ((key == 57) || (key == 99)) {
        this.key9Released = true;
      }
    }
    else {
      if (key == -6)
        this.softLeftReleased = true;
      if (key == -7)
        this.softRightReleased = true;
      if (action == UP)
        this.upReleased = true;
      if (action == LEFT)
        this.leftReleased = true;
      if (action == DOWN)
        this.downReleased = true;
      if (action == RIGHT)
        this.rightReleased = true;
      if (action == FIRE)
        this.fireReleased = true;
      if (key == KEY_NUM0)
        this.key0Released = true;
      if (key == KEY_NUM1)
        this.key1Released = true;
      if (key == KEY_NUM2)
        this.key2Released = true;
      if (key == KEY_NUM3)
        this.key3Released = true;
      if (key == KEY_NUM4)
        this.key4Released = true;
      if (key == KEY_NUM5) {
        this.key5Released = true;
        this.fireReleased = true;
      }
      if (key == KEY_NUM6)
        this.key6Released = true;
      if (key == KEY_NUM7)
        this.key7Released = true;
      if (key == KEY_NUM8)
        this.key8Released = true;
      if (key == KEY_NUM9) {
        this.key9Released = true;
      }
    }

    if ((key == KEY_STAR) || ((this.blackBerry) && (key == 97))) {
      this.starReleased = true;
    }
    if (key == KEY_POUND)
      this.hashReleased = true;
  }

  /**
   * Stops sound, drops the thread reference and calls onStop; run keeps rescheduling itself
   * through callSerially.
   */
  protected void stopGame() {
    if (this.soundPlayer != null)
      this.soundPlayer.stopAndDetach();
    if (this.musicPlayer != null) {
      this.musicPlayer.closePlayer();
    }
    this.gameThread = null;
    onStop();
  }
  /**
   * Needs initialize first for midlet, and must run before run does, since run uses display.
   */
  protected void showScreen(boolean startThread) {
    this.display = Display.getDisplay(this.midlet);
    this.display.setCurrent(this);
    if (startThread) {
      // The thread runs run once; after that the loop goes on through callSerially.
      this.gameThread = new Thread(this);
      this.gameThread.start();
    }
  }
  /**
   * The paused check makes the hide work happen once until paint resumes.
   */
  protected void hideNotify() {
    if (!this.paused) {
      onHide();
      if (this.soundPlayer != null) {
        this.soundPlayer.release();
      }
      if (this.musicPlayer != null) {
        this.musicPlayer.closePlayer();
      }
      this.paused = true;
    }
  }

  /**
   * One frame: wait for the frame time, handle hiding, update, turn release flags into cleared
   * press flags, then repaint and queue the next call.
   */
  public void run() {
    // If the last frame has not been painted yet, this call only treats the canvas as hidden.
    if (this.canPaint) {
      this.canPaint = false;

      long currentTime = System.currentTimeMillis();
      long elapsed = currentTime - this.lastFrameTime;

      // Sleeps the rest of the frame but at least 5 ms, e.g. a 50 ms frame after 12 ms sleeps 38
      // ms, and after 48 ms sleeps 5 ms.
      if (elapsed < this.frameDelay) {
        long sleepTime = this.frameDelay - elapsed;
        if (sleepTime < 5L)
          sleepTime = 5L;
        try
        {
          Thread.sleep(sleepTime);
        }
        catch (InterruptedException e) {
        }
      }
      // Time is taken before the sleep, so the next elapsed value includes this frame's sleep.
      this.lastFrameTime = currentTime;
      // A canvas that is no longer shown is paused here as well as by the system's hideNotify
      // call.
      if(!this.isShown()) {
          this.hideNotify();
      }
      if ((this.running) && (!this.paused)) {
        update();

        // Clearing a press only after update has run keeps even a short tap visible for one frame.
        if (this.anyKeyReleased) {
          this.keyHeld = false;
          this.anyKeyReleased = false;
        }
        if (this.softLeftReleased) {
          this.softLeftPressed = false;
          this.softLeftReleased = false;
        }
        if (this.softRightReleased) {
          this.softRightPressed = false;
          this.softRightReleased = false;
        }
        if (this.leftReleased) {
          this.leftPressed = false;
          this.leftReleased = false;
        }
        if (this.rightReleased) {
          this.rightPressed = false;
          this.rightReleased = false;
        }
        if (this.upReleased) {
          this.upPressed = false;
          this.upReleased = false;
        }
        if (this.downReleased) {
          this.downPressed = false;
          this.downReleased = false;
        }
        if (this.fireReleased) {
          this.firePressed = false;
          this.fireReleased = false;
        }
        if (this.hashReleased) {
          this.hashPressed = false;
          this.hashReleased = false;
        }
        if (this.starReleased) {
          this.starPressed = false;
          this.starReleased = false;
        }
        if (this.key0Released) {
          this.key0Pressed = false;
          this.key0Released = false;
        }
        if (this.key1Released) {
          this.key1Pressed = false;
          this.key1Released = false;
        }
        if (this.key2Released) {
          this.key2Pressed = false;
          this.key2Released = false;
        }
        if (this.key3Released) {
          this.key3Pressed = false;
          this.key3Released = false;
        }
        if (this.key4Released) {
          this.key4Pressed = false;
          this.key4Released = false;
        }
        if (this.key5Released) {
          this.key5Pressed = false;
          this.key5Released = false;
        }
        if (this.key6Released) {
          this.key6Pressed = false;
          this.key6Released = false;
        }
        if (this.key7Released) {
          this.key7Pressed = false;
          this.key7Released = false;
        }
        if (this.key8Released) {
          this.key8Pressed = false;
          this.key8Released = false;
        }
        if (this.key9Released) {
          this.key9Pressed = false;
          this.key9Released = false;
        }
      }
    } else {
      // canPaint is still false, so no paint came since the last frame, and the canvas is treated
      // as hidden.
      hideNotify();
    }repaint();
    // callSerially runs this again after pending repaints are serviced, which keeps one frame at a
    // time.
    this.display.callSerially(this);
  }

  /**
   * Draws only while running, but always reopens the frame gate so run can go on.
   */
  protected void paint(Graphics g) {
    if (this.running) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      draw(g);
    }
    this.canPaint = true;
    // The first paint after a pause resumes the sound and calls onShow.
    if (this.paused) {
      this.paused = false;
      if (this.soundPlayer != null) {
        this.soundPlayer.replay();
      }
      onShow();
    }
  }

  /**
   * Inserts a score into one group and returns its rank, or -1 if it is below every row. With rows
   * 50, 30, 10, a score of 30 goes at index 1, giving 50, 30, 30 and dropping 10. The change is in
   * memory until saveRecords runs.
   */
  public int insertRecord(int score, String name, int group) {
    int i = 0;
    int k = group * this.rowCount;

    // The <= test puts a new score ahead of an equal one already in the table.
    for (i = 0; i < this.rowCount; i++) {
      if (recordValues[(k + i)] <= score)
        break;
    }
    if (i == this.rowCount) {
      return -1;
    }
    // Shifts lower rows down by one; the last row of the group drops out.
    for (int j = this.rowCount - 1; j > i; j--) {
      recordValues[(k + j)] = recordValues[(k + j - 1)];
      recordNames[(k + j)] = recordNames[(k + j - 1)];
    }

    recordValues[(k + i)] = score;
    // Names are cut to nameLength to fit the stored width.
    if (name.length() > this.nameLength)
      recordNames[(k + i)] = name.substring(0, this.nameLength);
    else {
      recordNames[(k + i)] = name;
    }
    return i;
  }

  /**
   * Reads an in-memory extra; it is loaded in initialize and stored by saveRecords.
   */
  public int getExtra(int index)
  {
    return this.extraValues[index];
  }

  public void setExtra(int index, int value) {
    this.extraValues[index] = value;
  }

  /**
   * Writes the score table and extras back into record 1 in the layout initialize reads. Any
   * failure is ignored.
   */
  public void saveRecords() {
    try {
      // Same size formula as in initialize, so the record keeps one length.
      int recordSize = this.rowCount * this.groupCount * (4 + this.nameLength) + this.extraCount * 4;
      byte[] buffer = new byte[recordSize];
      int pos = 0;

      for (int group = 0; group < this.rowCount * this.groupCount; group++) {
        // Values go out little-endian to match the read in initialize.
        buffer[(pos++)] = (byte)(recordValues[group] & 0xFF);
        buffer[(pos++)] = (byte)(recordValues[group] >> 8 & 0xFF);
        buffer[(pos++)] = (byte)(recordValues[group] >> 16 & 0xFF);
        buffer[(pos++)] = (byte)(recordValues[group] >> 24 & 0xFF);

        for (int j = 0; j < this.nameLength; j++) {
          // Each char keeps only its low 8 bits; unused name bytes are zeros.
          if (j < recordNames[group].length())
            buffer[(pos++)] = (byte)recordNames[group].charAt(j);
          else
            buffer[(pos++)] = 0;
        }
      }
      for (int i = 0; i < this.extraCount; i++) {
        buffer[(pos++)] = (byte)(this.extraValues[i] & 0xFF);
        buffer[(pos++)] = (byte)(this.extraValues[i] >> 8 & 0xFF);
        buffer[(pos++)] = (byte)(this.extraValues[i] >> 16 & 0xFF);
        buffer[(pos++)] = (byte)(this.extraValues[i] >> 24 & 0xFF);
      }

      // setRecord on id 1 relies on initialize having created that record when the store was
      // empty.
      RecordStore store = RecordStore.openRecordStore(this.recordStoreName, true);
      store.setRecord(1, buffer, 0, recordSize);
      store.closeRecordStore();
    }
    catch (Exception e) {
    }
  }

  // CRC-32 as used by PNG chunks.
  private int crc32(byte[] buffer, int offset, int length) {
    // Starts at all ones and inverts at the end, as CRC-32 requires.
    int crc = -1;
    int i = offset;
    for (i = offset; i < offset + length; i++)
      crc = this.crcTable[((crc ^ buffer[i]) & 0xFF)] ^ crc >>> 8;
    return crc ^ 0xFFFFFFFF;
  }
}
