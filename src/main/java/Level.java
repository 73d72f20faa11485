/**
 * Holds level state as fields only, with no methods, so other classes read and write them
 * directly. Arrays with an initializer are allocated when a Level is built. Every other array and
 * object field stays null, and every numeric field stays zero, until something assigns it.
 */
public class Level {
  public int[] matchTable = new int[259];
  /**
   * visited and slots both have length 82; at construction every flag is false and every slot is
   * null.
   */
  public boolean[] visited = new boolean[82];

  public SpriteImage[] slots = new SpriteImage[82];

  public GameCanvas canvas;
  int pos;
  ByteWriter source;

  /**
   * Six punctuation characters. Being static final, this one array is shared by every Level, yet
   * its elements can still be changed.
   */
  public static final char[] punctuation = {'.', ',', ';', ':', '?', '!'};

  /**
   * Eleven entries: index 0 holds 0 and indexes 1 to 10 hold 1. Like punctuation, it is shared by
   * every Level.
   */
  public static final byte[] sizeTable = {0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

  public short width;
  public short height;
  short[] tileIndex;
  byte[] input;

  int lineCount;
  int cursor;

  Painter tables;
  MapLoader map;

  long seed;
  int[][] levelData;
  int[][] rowCounts;

  int[][] colIndex;
  /**
   * window, distances, lengths, codes and literals each hold 512 bytes, all zero at construction.
   */
  byte[] window = new byte[512];
  byte[] distances = new byte[512];
  byte[] lengths = new byte[512];
  byte[] codes = new byte[512];
  byte[] literals = new byte[512];
  byte[][] tileData;

  byte[] scratch = new byte[262];
  byte[] buffer;
  int bufferPos;
  int bitCount;
  long bitBuffer;
  byte lastByte;
  int outPos;
  int outCount;
  byte[] output;

  SpriteImage[] channels = new SpriteImage[13];

  long startTime;
  long endTime;
  byte flagsByte;

  String[] labels;

  byte[] paletteData;

  byte[] pixelData;

  byte direction;
  byte speed;
  byte state;
  String title;
  byte lives;

  short[] scores;
  byte level;

  byte dirX;

  byte dirY;

  byte jumping;

  byte frame;

  short[] xPositions;

  long elapsed;
  byte[][] spriteFrames;

  short[] yPositions;

  /**
   * animTimers, spawnDelays, hitCounts and flashTimers, like delays further down, each have 10
   * entries.
   */
  byte[] animTimers = new byte[10];
  int[] spawnDelays = new int[10];

  byte[] hitCounts = new byte[10];
  byte[] flashTimers = new byte[10];

  String[] names;
  int score;
  public int density;
  long lastTick;
  long tickCount;
  int[] cellWidths;

  int[] cellHeights;

  short[] rowOffsets;

  byte[] mask;

  byte[] shadow;

  byte[] colors;

  short[] colSpans;

  int[] xs;

  int[] ys;

  int[] widths;

  int[] heights;

  int[] angles;

  byte[] checksums;

  int[] indices;

  byte[] flagsArray;

  AnimatedSprite current;

  byte health;

  short[] xOffsets;

  short[] yOffsets;

  long timestamp;

  SpriteImage[] effects = new SpriteImage[5];

  int[] counts;

  byte[] patternBytes;
  byte phase;

  int[] offsets;
  byte[] extra;

  byte turns;
  byte[] cache;

  byte maxHits;

  byte armor;

  byte ammo;

  int[] deltas;

  byte weight;

  AnimatedSprite[] monsters;

  AnimatedSprite[] items;

  AnimatedSprite[] npcs;

  AnimatedSprite hero;

  AnimatedSprite target;
  AnimatedSprite goal;

  short[] tileIds;

  byte alpha;

  int[] stops;

  byte volume;

  byte pan;
  int[] sizes;

  int[] caps;

  long lastUpdate;

  AnimatedSprite[] bullets;
  AnimatedSprite[] enemies;

  byte[][] walls;

  long lastSpawn;

  byte hue;

  byte sat;

  byte bright;

  byte fade;

  boolean paused;
  short maxScore;

  byte wind;

  byte gridX;

  String message;

  String hint;

  SpriteImage[] textures;

  int[] delays = new int[10];

  int[][] grid;

  int[] startX;

  int[] startY;
  boolean dirty;

  /**
   * Thirty rows of four shorts; every row is allocated and zeroed from the start.
   */
  short[][] table = new short[30][4];

  byte trail;

  short left;

  short right;

  short top;

  short bottom;

  long randomSeed;
  short[][] polygons;

  SpriteImage[] sprites;
  short[][] shapes;

  short radius;

  short[] faces;

  byte sound;
  byte music;

  int oldX, oldY, newX, newY;
  byte facing;
  short[] sequence;

  long startMillis;
  long endMillis;
  short minX;

  short minY;

  /**
   * Only the 399 outer slots exist, so indexing a row before it is assigned throws
   * NullPointerException.
   */
  short[][] lineTable = new short[399][];

  /**
   * Six inner arrays, each null until assigned; chunkFlags below has the same length.
   */
  short[][] chunks = new short[6][];

  byte[] chunkFlags = new byte[6];

  byte flag;

  short[][] tileMap;
}
