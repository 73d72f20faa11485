/*
 * Runs the application's front end as a numbered state machine: boot splash (1), font and language
 * filtering (2), stepwise loading (4), language choice (3), a short interstitial (7), the purchase
 * prompt (70), the exit screen (69) and the URL launch (71), then hands frames to a GameScreen in
 * state 11. setState does the one-time setup for a state, update advances it once per frame from
 * the key flags, and draw paints it, so the three must agree on state numbers. The class also owns
 * two bitmap fonts and the localized text table. loadFonts (state 2) and loadTexts(true) (load
 * step 2) must both run before getText, drawText or setSoftKeys with real ids are used.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends GameCanvas2 {

  /**
   * Allocated with twelve slots at load step 5, where only slot 0 is filled; playingIndex indexes
   * into it.
   */
  private MidiPlayer sounds[];
  /**
   * State to enter once the state-7 interstitial has shown for a few frames.
   */
  private int returnState;
  /**
   * When set, the next setState call shows state 7 first and defers the requested state to
   * returnState.
   */
  private boolean resumePending;
  private Image smallFontImage;
  private Image smallFontOverlay;
  /**
   * Glyph advance per character code (low byte), zero for codes the font table does not list.
   */
  private byte smallWidths[];
  private short smallOffsetX[];
  private byte smallCellWidth;
  private short[] bigOffsetX;
  private byte bigCellWidth;
  public byte smallSpaceWidth;
  public byte smallCharHeight;
  private short smallOffsetY[];
  private Image bigFontImage;
  private Image bigFontOverlay;
  private byte bigWidths[];
  private short bigOffsetY[];
  private byte bigSpaceWidth;
  public byte bigCharHeight;
  private String texts[];
  /**
   * Read from resource "L"; the language menu takes every fourth entry (0, 4, ... 20) as a
   * language name.
   */
  public String labels[];
  /**
   * -1 marks that no language has been chosen yet, which sends the first choice on to state 6
   * instead of state 9.
   */
  public int savedLanguage;
  public int languageIndex;
  private int textIds[];
  private BinaryResource textReader;
  private Image splashImage;
  private int cursorPos;
  public int frameCounter;
  private int reserved = 0;
  private int loadStep;
  private int bottomBarHeight;
  private int baseBarHeight;
  private int marginX;
  private String leftSoftKeyText;
  private String rightSoftKeyText;
  private String centerText;
  private boolean blinkCenterText;
  private boolean showSoftKeys;
  private String[] extraTexts;
  /**
   * Maps a language menu row to its languageCodes index; state 30 also uses an entry as a state
   * number.
   */
  private int languageMap[];
  private int pendingAction;
  private boolean introDone;
  private TextScroller overlay;
  private int leftKeyId;
  private int rightKeyId;
  private int centerKeyId;
  private boolean wasShown;
  private boolean clearBottomBar;
  public GameScreen menu;
  public MIDlet midlet2;
  public boolean demoMode;
  private int demoTimer;
  public int variant;
  private String scrollText;
  public int playingIndex;
  /**
   * Static, so the nulling done in state 2 persists for the life of the class; positions 0 to 5
   * match the T_EN to T_IT tables picked in loadTexts.
   */
  protected static String[] languageCodes = {
    "en-GB", "fr-FR", "de-DE", "es-ES", "pt-PT", "it-IT", "pl-PL"
  };
  public boolean musicEnabled;
  private int selectedSlot;

  public void init() {
    // -1 is the "nothing playing" marker checked by stopSound and playSound.
    playingIndex = -1;
    menu = null;
    setState(1);
  }

  public void onStart(MIDlet midlet) {
    // initialize runs only on the first start; later calls just replace the stored MIDlet.
    if (midlet2 == null) {
      initialize((start) midlet);
    }
    midlet2 = midlet;
  }

  public String getLabel() {
    // A per-language label from the application properties takes priority over the built-in text.
    String label = midlet2.getAppProperty("C2M-Label-" + languageCodes[languageIndex]);
    if (label == null || label.length() == 0) {
      // Text 335 holds two variants split by '*': demo mode takes the part after it, otherwise the
      // part before, e.g. "FULL*DEMO" gives "DEMO" in demo mode.
      label = getText(335);
      int idx = label.indexOf('*');
      label = label.substring(demoMode ? idx + 1 : 0, demoMode ? label.length() : idx);
    } else {
      // The property value may carry literal backslash-u escapes, which are expanded here.
      if (label.indexOf("\\u") != -1) {
        // replace \\uXXXX escapes, mapping code points through the "CH" table
        BinaryResource reader = findEntry("CH");
        // Each CH entry packs a source code in its low 16 bits and the replacement character above
        // them.
        int[] codeMap = new int[reader.readByte()];
        for (int i = 0; i < codeMap.length; i++) {
          codeMap[i] = reader.readMediumInt();
        }

        StringBuffer buf = new StringBuffer(label);
        int pos = 0;
        char[] hex = new char[4];
        do {
          char ch = buf.charAt(pos++);
          if (ch == '\\') {
            ch = buf.charAt(pos);
            if (ch == 'u') {
              buf.getChars(pos + 1, pos + 5, hex, 0);
              ch = Character.toUpperCase((char) Integer.parseInt(new String(hex), 16));
              for (int j = 0; j < codeMap.length; j++) {
                if (ch == (codeMap[j] & 0xFFFF)) {
                  ch = (char) (codeMap[j] >> 16);
                  break;
                }
              }

              // The decoded character overwrites the backslash and the five characters "uXXXX" are
              // removed, so pos already points at the next unread character.
              buf.setCharAt(pos - 1, ch);
              buf.delete(pos, pos + 5);
            }
          }
        } while (pos < buf.length() - 1);

        label = buf.toString();
      }
      // Labels are cut to 16 characters and upper-cased, presumably to fit the font's glyph set.
      if (label.length() > 16) {
        label = label.substring(0, 16);
      }

      label = label.toUpperCase();
    }
    return label;
  }

  public boolean hasBuyUrl(boolean vertical) {
    String sequence = midlet2.getAppProperty("C2M-BuySetup");
    // A purchase link counts only if C2M-BuySetup names the place ("menu" when vertical is true,
    // "exit" otherwise) and the current language has a non-empty URL property.
    if (sequence != null && sequence.indexOf(!vertical ? "exit" : "menu") != -1) {
      String url = midlet2.getAppProperty("C2M-URL-" + languageCodes[languageIndex]);
      return url != null && url.length() != 0;
    }
    return false;
  }

  public boolean hasBuyLink() {
    String sequence = midlet2.getAppProperty("C2M-BuySetup");
    // Same test as hasBuyUrl, but the place is derived from the current state: "exit" on the exit
    // screen or on the purchase prompt unless variant is 8.
    if (sequence != null && sequence.indexOf((state == 70 && variant != 8 || state == 69) ? "exit" : "menu") != -1) {
      String url = midlet2.getAppProperty("C2M-URL-" + languageCodes[languageIndex]);
      return url != null && url.length() != 0;
    }
    return false;
  }

  /**
   * Ids are text ids, with -1 meaning none; a center id replaces both side keys. With all three
   * -1, showSoftKeys stays false and draw skips the bar.
   */
  public void setSoftKeys(int leftKey, int rightKey, int centerKey, boolean clearBar) {
    clearBottomBar = clearBar;
    showSoftKeys = false;
    leftKeyId = leftKey;
    rightKeyId = rightKey;
    centerKeyId = centerKey;
    wasShown = clearBottomBar;
    blinkCenterText = false;
    if (centerKey == -1) {
      if (leftKey != -1 || rightKey != -1) {
        // Assigning the "" literal matters: draw tests these fields with != "", which relies on
        // string literal interning.
        centerText = "";
        showSoftKeys = true;
        if (leftKey == -1) {
          leftSoftKeyText = "";
        } else {
          leftSoftKeyText = getText(leftKey);
        }

        if (rightKey == -1) {
          rightSoftKeyText = "";
        } else {
          rightSoftKeyText = getText(rightKey);
        }
      }
    } else {
      // Text id 318 is the one center label that blinks in draw.
      if (centerKey == 318) {
        blinkCenterText = true;
      }

      centerText = getText(centerKey);
      leftSoftKeyText = "";
      rightSoftKeyText = "";
      showSoftKeys = true;
    }
  }

  /**
   * Each font table gives space width, glyph height and column width, then (code, width) byte
   * pairs until a 0xFF byte. Glyphs are stacked down a column of the sheet until its height is
   * used, then continue in the next column. With height 10 on a 30-pixel sheet, the first three
   * glyphs sit at y 0, 10, 20 in x 0 and the fourth at y 0, x = cellWidth.
   */
  private void loadFonts() {
    smallFontImage = getImage("FS1");
    // Second rendering of the small font, selected by styles 12 and 20 in drawText.
    smallFontOverlay = loadImage("FS1", "FS2");
    BinaryResource reader = findEntry("FS");
    smallSpaceWidth = reader.readByte();
    smallCharHeight = reader.readByte();
    smallWidths = new byte[256];
    smallCellWidth = reader.readByte();
    smallOffsetX = new short[256];
    smallOffsetY = new short[256];
    // Codes absent from the table keep width 0, so drawText does not advance past them.
    for (int i = 0; i < 256; i++) {
      smallWidths[i] = 0;
    }

    int posY = 0;
    int code = 0;
    for (int posX = 0; code != -1; code &= 255) {
      byte c = reader.readByte();
      // 0xFF reads as -1 and ends the table, so code 255 can never be a glyph.
      if (c == -1) {
        break;
      }
      code = c & 255;
      smallWidths[code] = reader.readByte();
      smallOffsetY[code] = (short) posY;
      posY += smallCharHeight;
      smallOffsetX[code] = (short) posX;
      if (posY >= smallFontImage.getHeight()) {
        posY = 0;
        posX += smallCellWidth;
      }
    }

    smallWidths[32] = smallSpaceWidth;
    // An offset far larger than the sheet places the image outside the one-glyph clip, so a space
    // draws nothing but still advances by its width.
    smallOffsetY[32] = 8000;
    bigFontImage = getImage("FB1");
    // Alternate big sheet, used by every big style other than 0.
    bigFontOverlay = loadImage("FB1", "FB2");
    BinaryResource bigReader = findEntry("FB");
    bigSpaceWidth = bigReader.readByte();
    bigCharHeight = bigReader.readByte();
    bigWidths = new byte[256];
    bigOffsetY = new short[256];
    bigCellWidth = bigReader.readByte();
    bigOffsetX = new short[256];
    for (int i = 0; i < 256; i++) {
      bigWidths[i] = 0;
    }

    int bigPosX = 0;
    int bigPosY = 0;
    code = 0;
    while (code != -1) {
      byte c = bigReader.readByte();
      if (c == -1) {
        break;
      }
      code = c & 255;
      bigWidths[code] = bigReader.readByte();
      bigOffsetY[code] = (short) bigPosY;
      bigPosY += bigCharHeight;
      bigOffsetX[code] = (short) bigPosX;
      if (bigPosY >= bigFontImage.getHeight()) {
        bigPosY = 0;
        bigPosX += bigCellWidth;
      }
    }

    bigWidths[32] = bigSpaceWidth;
    bigOffsetY[32] = 8000;
  }

  /**
   * Passing true allocates the 354-entry text array and reads the 28 labels; this must happen once
   * before any call with false, which only reloads texts.
   */
  public void loadTexts(boolean loadLabels) {
    if (loadLabels) {
      texts = new String[354];
      textIds = new int[354];
      labels = new String[28];
      BinaryResource reader = findEntry("L");
      for (int i = 0; i < 28; i++) {
        labels[i] = reader.readString();
      }
    } else {
      textReader = null;
    }

    // Language index 0 to 5 picks the text table; the strings are read in order, so table order
    // fixes each text id.
    if (languageIndex == 0) {
      textReader = findEntry("T_EN");
    }

    if (languageIndex == 1) {
      textReader = findEntry("T_FR");
    }

    if (languageIndex == 2) {
      textReader = findEntry("T_DE");
    }

    if (languageIndex == 3) {
      textReader = findEntry("T_ES");
    }

    if (languageIndex == 4) {
      textReader = findEntry("T_PT");
    }

    if (languageIndex == 5) {
      textReader = findEntry("T_IT");
    }

    for (int key = 0; key < 354; key++) {
      texts[key] = textReader.readString();
    }
  }

  /**
   * -1 is the "no text" id used by soft keys and gives the interned empty literal.
   */
  public String getText(int id) {
    if (id == -1) {
      return "";
    } else {
      return texts[id];
    }
  }

  /**
   * Styles 0 to 4 use the big font (0 plain, others the alternate sheet); larger styles use the
   * small font, with 12 and 20 using its alternate. Alignment 0 starts at x, 1 adds half of
   * maxWidth, 2 adds all of it (callers pass a width already reduced by the text width), and 3
   * spreads maxWidth over the gaps between characters.
   */
  public void drawText(Graphics g, String text, int x, int y, int spacing, int fontStyle, int alignment, int maxWidth) {
    Image font = smallFontImage;
    byte charHeight = smallCharHeight;
    byte[] widths = smallWidths;
    short[] offsetY = smallOffsetY;
    int yPos = y;
    int textLength = text.length();
    if (textLength <= 0) {
      return;
    }

    byte cellWidth = smallCellWidth;
    short[] offsetX = smallOffsetX;
    if (fontStyle > 4) {
      if (fontStyle == 12 || fontStyle == 20) {
        font = smallFontOverlay;
      }
    } else {
      charHeight = bigCharHeight;
      widths = bigWidths;
      offsetY = bigOffsetY;
      if (fontStyle == 0) {
        font = bigFontImage;
      } else {
        font = bigFontOverlay;
      }
      cellWidth = bigCellWidth;
      offsetX = bigOffsetX;
    }
    // from here on y holds the extra per-character step in 20.12 fixed point
    y = spacing << 12;
    if (alignment == 1) {
      x += maxWidth >> 1;
    } else if (alignment == 2) {
      x += maxWidth;
    } else if (alignment == 3 && textLength > 1) {
      y += (maxWidth << 12) / (textLength - 1);
      if (y < 0) {
        y = 0;
      }
    }
    int cursor = x << 12;
    for (int i = 0; i < textLength;) {
      // Only the low byte of each character indexes the font tables.
      int code = text.charAt(i++) & 255;
      int cursorX = cursor >> 12;
      // Each glyph is shown by clipping to one cell and drawing the whole sheet shifted so the
      // glyph's cell lands at the cursor; the clip is left on the last cell, so callers reset it.
      g.setClip(cursorX, yPos, cellWidth, charHeight);
      g.drawImage(font, cursorX - offsetX[code], yPos - offsetY[code], Graphics.TOP | Graphics.LEFT);
      cursor += (widths[code] << 12) + y;
    }

  }

  /**
   * Two passes run the same break rules, the first to count lines and size the array, the second
   * to fill it, so any change must go into both. A space records a break candidate; on the next
   * space, or at the last character, past maxWidth the scan rewinds to that candidate and ends the
   * line there. The two-character sequence backslash N forces a break. Widths include spacing
   * after every character.
   */
  public String[] wrapText(String text, int maxWidth, int fontStyle, int spacing) {
    cursorPos = 0;
    byte widths[] = smallWidths;
    // Styles below 8 measure with the big font here, a different threshold from drawText's 4.
    if (fontStyle < 8) {
      widths = bigWidths;
    }
    int textLength = text.length();
    int lineCount = 0;
    int width = 0;
    int breakPos = -1;
    int breakWidth = 0;
    String line = "";
    boolean flag = false;
    // first pass: count the lines
    for (int pos = 0; pos < textLength; pos++) {
      char c = text.charAt(pos);
      byte charWidth = widths[c & 255];
      if (c == ' ') {
        if (breakPos != -1) {
          if (width > maxWidth) {
            flag = true;
            // Rewinding to the candidate space means the loop's increment resumes just after it.
            pos = breakPos;
            width = breakWidth;
            breakPos = -1;
          } else {
            breakPos = pos;
            breakWidth = width;
          }
        } else {
          breakPos = pos;
          breakWidth = width;
        }
      } else if (pos == textLength - 1) {
        if (breakPos != -1 && width + charWidth > maxWidth) {
          flag = true;
          pos = breakPos;
          width = breakWidth;
          breakPos = -1;
        }
      } else if (c == '\\' && pos < textLength - 1 && text.charAt(pos + 1) == 'N') {
        if (width > maxWidth && breakPos != -1) {
          flag = true;
          pos = breakPos;
          width = breakWidth;
          breakPos = -1;
        } else {
          flag = true;
          pos++;
          breakPos = -1;
        }
      }
      if (!flag && pos != textLength - 1) {
        width += charWidth;
      } else {
        lineCount++;
        width = 0;
        flag = false;
      }
      width += spacing;
    }


    // second pass: build the lines
    String[] result = new String[lineCount];
    int lineIndex = 0;
    int spaceCount = 0;
    int startIdx = 0;
    int nextStart = 0;
    int splitIdx = -1;
    int splitW = 0;
    int textW = 0;
    line = "";
    flag = false;
    int wrapIdx = 0;
    for (int pos = 0; pos < textLength; pos++) {
      char c = text.charAt(pos);
      byte charWidth = widths[c & 255];
      if (c == ' ') {
        if (splitIdx != -1) {
          if (textW > maxWidth) {
            flag = true;
            wrapIdx = splitIdx - 1;
            nextStart = splitIdx + 1;
            pos = splitIdx;
            textW = splitW;
            splitIdx = -1;
            // Characters past the break were already appended, so the line is cut back to end just
            // before the recorded space.
            line = line.substring(0, wrapIdx - startIdx + 1);
          } else {
            splitIdx = pos;
            splitW = textW;
          }
        } else {
          splitIdx = pos;
          splitW = textW;
        }
      } else if (pos == textLength - 1) {
        if (splitIdx != -1 && textW + charWidth > maxWidth) {
          flag = true;
          wrapIdx = splitIdx - 1;
          nextStart = splitIdx + 1;
          pos = splitIdx;
          textW = splitW;
          splitIdx = -1;
          line = line.substring(0, wrapIdx - startIdx + 1);
        }
      } else if (c == '\\' && pos < textLength - 1 && text.charAt(pos + 1) == 'N') {
        if (textW > maxWidth && splitIdx != -1) {
          flag = true;
          wrapIdx = splitIdx - 1;
          nextStart = splitIdx + 1;
          pos = splitIdx;
          textW = splitW;
          splitIdx = -1;
          line = line.substring(0, wrapIdx - startIdx + 1);
        } else {
          flag = true;
          wrapIdx = pos - 1;
          // Skips both characters of the backslash N marker so neither appears in the next line.
          nextStart = pos + 2;
          pos++;
          splitIdx = -1;
          if (spaceCount == 3) {
            spaceCount = 0;
          }
        }
      }
      if (!flag && pos != textLength - 1) {
        line += c;
        textW += charWidth;
      } else {
        // Only the final character of the text reaches here without a break; it is appended before
        // the line is stored.
        if (!flag) {
          wrapIdx = textLength - 1;
          line += c;
          textW += charWidth;
        }
        result[lineIndex++] = line;
        spaceCount = 0;
        textW = 0;
        flag = false;
        startIdx = nextStart;
        line = "";
      }
      textW += spacing;
    }


    return result;
  }

  /**
   * Sums glyph widths plus spacing between characters, e.g. widths 5 and 6 with spacing 1 give 12.
   * An empty string yields -spacing.
   */
  public int measureText(String text, int spacing, boolean bigFont) {
    int textLength = text.length();
    int pixelWidth = (textLength - 1) * spacing;
    if (bigFont) {
      for (int i = 0; i < textLength; i++) {
        pixelWidth += bigWidths[text.charAt(i) & 255];
      }
    } else {
      for (int j = 0; j < textLength; j++) {
        pixelWidth += smallWidths[text.charAt(j) & 255];
      }
    }
    return pixelWidth;
  }

  /**
   * Walks the text from x; characters starting left of 0 are dropped and the rest are kept while
   * the maxWidth budget covers width plus spacing. With x = -6, width 4 and spacing 1: the first
   * character (at -6) and second (at -1) are dropped and the third, at 4, is kept.
   */
  public String clipText(String text, int x, int spacing, int fontStyle, int maxWidth) {
    byte widths[] = smallWidths;
    int charLength = text.length();
    if (charLength <= 0) {
      return "";
    }
    String result = "";
    if (fontStyle <= 4) {
      widths = bigWidths;
    }
    for (int j = 0; j < charLength; j++) {
      int c = text.charAt(j);
      int charW = widths[c & 255] + spacing;
      if (x >= 0) {
        if ((maxWidth -= charW) < 0) {
          break;
        }
        result = result + (char) c;
      }
      x += charW;
    }
    return result;
  }

  /**
   * Advances targetX by each character's width plus spacing and returns the first non-negative
   * value reached, or 0 for empty text or when it stays negative.
   */
  public int offsetAt(String text, int targetX, int spacing, int fontStyle, int maxWidth) {
    byte widths[] = smallWidths;
    int charLength = text.length();
    if (charLength <= 0) {
      return 0;
    }
    if (fontStyle <= 4) {
      widths = bigWidths;
    }
    for (int i = 0; i < charLength; i++) {
      int c = text.charAt(i);
      int charW = widths[c & 255] + spacing;
      if (targetX >= 0) {
        return targetX;
      }
      targetX += charW;
    }
    return 0;
  }

  public void setState(int newState) {
    // running is false while a state is being set up and set true again at the end, here or in
    // handleState.
    running = false;
    state = newState;
    frameCounter = 0;
    // A pending resume turns this call into the state-7 interstitial with text 309 and remembers
    // newState, skipping the usual setup until that state is entered later.
    if (resumePending) {
      resumePending = false;
      returnState = newState;
      setSoftKeys(-1, -1, 309, true);
      state = 7;
      showSoftKeys = true;
      clearBottomBar = true;
      running = true;
      return;
    }

    splashImage = null;
    extraTexts = null;
    resetKeyFlags();
    try {
      // Short pause and garbage collection between screens, after the previous splash and texts
      // were released.
      Thread.sleep(100);
    } catch (Throwable t) {
    }
    System.gc();
    loadStep = 0;
    cursorPos = 0;
    introDone = false;
    setSoftKeys(-1, -1, -1, false);
    if (state == 11) {
      stopSound();
      splashImage = null;
      System.gc();
      loadStep = 0;
      // The game screen is created once and reused; its assets are reinitialized on every entry to
      // state 11.
      if (menu == null) {
        menu = new GameScreen(this);
      }
      if (menu != null) {
        menu.initAssets();
      }

    } else if (state == 4) {
      overlay = new TextScroller(this);
      splashImage = getImage("LC2M");

    } else if (state == 3) {
      // Counts the languages that survived the C2M-LangList filter in state 2.
      int count = 0;
      if (languageCodes[0] != null) {
        count++;
      }
      if (languageCodes[1] != null) {
        count++;
      }
      if (languageCodes[2] != null) {
        count++;
      }
      if (languageCodes[3] != null) {
        count++;
      }
      if (languageCodes[4] != null) {
        count++;
      }
      if (languageCodes[5] != null) {
        count++;
      }
      // With fewer than two languages there is no menu: the loop leaves languageIndex at the
      // highest non-null code, which is saved and loaded before moving straight on to state 6.
      if (count < 2) {
        languageIndex = 0;
        int idx = 0;
        do {
          if (idx >= languageCodes.length) {
            break;
          }
          if (languageCodes[idx] != null) {
            languageIndex = idx;
          }
          idx++;
        } while (true);
        savedLanguage = languageIndex;
        setExtra(1, 1);
        setExtra(2, languageIndex);
        saveRecords();
        loadTexts(false);
        // The nested call finishes its own setup and sets running, so this call returns at once.
        setState(6);
        return;
      }
      String[] items = new String[count];
      int itemIndex = 0;
      if (languageCodes[0] != null) {
        languageMap[itemIndex] = 0;
        items[itemIndex++] = labels[0];
      }
      if (languageCodes[1] != null) {
        languageMap[itemIndex] = 1;
        items[itemIndex++] = labels[4];
      }
      if (languageCodes[2] != null) {
        languageMap[itemIndex] = 2;
        items[itemIndex++] = labels[8];
      }
      if (languageCodes[3] != null) {
        languageMap[itemIndex] = 3;
        items[itemIndex++] = labels[12];
      }
      if (languageCodes[4] != null) {
        languageMap[itemIndex] = 4;
        items[itemIndex++] = labels[16];
      }
      if (languageCodes[5] != null) {
        languageMap[itemIndex] = 5;
        items[itemIndex++] = labels[20];
      }

    } else if (state == 2) {
      firePressed = false;
      key5Pressed = false;
      loadFonts();
      splashImage = getImage("LC2M");
      String langList = "";
      langList = midlet2.getAppProperty("C2M-LangList");
      if (langList != null && langList.length() != 0) {
        for (int i2 = 0; i2 < languageCodes.length; i2++) {
          // A language is dropped unless the list names it; slot 0 also stays when the list names
          // en-US.
          if (langList.indexOf(languageCodes[i2]) == -1 && (i2 > 0 || langList.indexOf("en-US") == -1)) {
            languageCodes[i2] = null;
          }
        }

      }
      // If the default code has no purchase URL it is switched to en-US, which changes later label
      // and URL property lookups.
      if (languageCodes[0] != null) {
        // fall back to en-US when the default language has no link
        String probe = midlet2.getAppProperty("C2M-URL-" + languageCodes[0]);
        if (probe == null || probe.length() == 0) {
          languageCodes[0] = "en-US";
        }
      }
      languageCodes[6] = null;
      languageIndex = 0;
    } else if (state == 1) {
      splashImage = getImage("LC2M");
    } else if (state == 5) {
      splashImage = getImage("T");
    } else {
      handleState();
    }

    running = true;
  }

  private void handleState() {
    if (state == 22) {
      stopSound();
      exit();
    }
    if (state == 70) {
      // Text 331 holds three parts split by '*' and '#': the part before '*' is always shown,
      // followed by the middle part when a purchase link exists or the tail otherwise; "A*B#C"
      // gives "AB" or "AC".
      String prompt = getText(331);
      frameCounter = 0;
      int atIdx = prompt.indexOf('*');
      int hashIdx = prompt.indexOf('#');
      boolean hasLink = hasBuyLink();
      String message = prompt.substring(0, atIdx) + prompt.substring((hasLink ? atIdx : hashIdx)
              + 1, hasLink ? hashIdx : prompt.length());
      overlay.setup(message, marginX, bottomBarHeight, screenWidth - (marginX << 1), screenHeight - (bottomBarHeight << 1), 16, 1, 1, 0);
      scrollText = message;
      // The left key (341) appears only with a link; the right key is 306 for variant 8 and 340
      // otherwise.
      setSoftKeys(hasLink ? 341 : -1, variant == 8 ? 306 : 340, -1, false);
      stopSound();
    } else if (state == 69) {
      stopSound();
      introDone = false;
      // The exit screen lays its text below the splash image, or 5 pixels down when no image
      // loads.
      variant = 22;
      splashImage = getImage("LC2M");
      int splashH = 5;
      if (splashImage != null) {
        splashH = splashImage.getHeight();
      }
      overlay.setup("c 2011 ACME GAMES, INC\\NWWW.ACMEGAMES.EXAMPLE", 1, splashH + 1, screenWidth - 2, screenHeight - splashH - bottomBarHeight - 2, 8, 1, 1, 0);
      showSoftKeys = false;
    }
    if (state == 71) {
      stopSound();

      try {
        // Opens the language's purchase URL and exits whether or not the request succeeds.
        midlet2.platformRequest(midlet2.getAppProperty("C2M-URL-" + languageCodes[languageIndex]));
        exit();
      } catch (Throwable t) {
        exit();
      }
    }

    running = true;
  }

  public void stopSound() {
    if (playingIndex != -1) {
      try {
        // Errors while stopping are ignored, and the marker is reset either way so a new sound can
        // start.
        if (playingIndex > -1 && playingIndex < sounds.length && sounds != null && sounds[playingIndex] != null) {
          sounds[playingIndex].stopAndDetach();
        }
      } catch (Throwable t) {
      }
      playingIndex = -1;
    }
  }

  public void playSound(int soundIndex) {
    stopSound();
    // The marker is set even when the slot holds no player, and only when music is enabled.
    if (playingIndex == -1 && soundIndex != -1 && musicEnabled) {
      if (sounds[soundIndex] != null) {
        sounds[soundIndex].play(1);
      }
      playingIndex = soundIndex;
    }
  }

  public void onShow() {
    // Flags from presses made while hidden are cleared, and the game screen gets a pause followed
    // by a resume.
    resetKeyFlags();
    stopSound();
    if (menu != null) {
      menu.pauseGame();
      menu.resumeGame();
    }
  }

  public void onHide() {
    stopSound();
    if (menu != null) {
      menu.pauseGame();
    }
  }

  public void update() {
    // setState zeroes the counter, so a test of frameCounter > 2 passes on the third update after
    // entering a state.
    frameCounter++;
    if (state == 11) {
      if (menu != null) {
        menu.update();
      }

    } else if (state == 4) {
      // The counter is reset here, so this runs every update and performs one load step per frame.
      if (frameCounter > 0) {
        frameCounter = 0;
        if (loadStep == 0) {
          overlay = new TextScroller(this);
          String score = "";
          demoMode = false;
          demoTimer = 0;
          try {
            score = midlet2.getAppProperty("C2M-Demo");
            // Demo mode is on unless the C2M-Demo property equals this exact string.
            demoMode = score == null || score.compareTo("UNLOCK_KEY_PLACEHOLDER") != 0;
          } catch (Throwable t) {
          }
          pendingAction = 0;
          // On first run (extra 0 still 0) the score table is seeded and further extras are given
          // starting values.
          if (getExtra(0) == 0) {
            setExtra(0, 1);
            insertRecord(10000, "MIKE ", 0);
            insertRecord(9000, "ANNE ", 0);
            insertRecord(8000, "TIM  ", 0);
            insertRecord(7000, "TERRY", 0);
            insertRecord(6000, "KATE ", 0);
            insertRecord(5000, "PAUL ", 0);
            insertRecord(4000, "PETER", 0);
            insertRecord(3000, "LUCY ", 0);
            insertRecord(3000, "LUCY ", 0);
            insertRecord(3000, "LUCY ", 0);
            setExtra(4, 1);
            setExtra(11, 0);
            setExtra(104, 16);
          }
        }
        if (loadStep == 1) {
        }

        if (loadStep == 2) {
          loadTexts(true);
        }
        if (loadStep == 3) {
          languageMap = new int[16];
          setSoftKeys(-1, -1, -1, true);
          // The soft-key bar is one and a half big glyphs high, e.g. 18 pixels for a 12-pixel
          // font.
          bottomBarHeight = bigCharHeight + (bigCharHeight >> 1);
          baseBarHeight = bottomBarHeight;
          marginX = 16;
          if (screenWidth > 330) {
            marginX = 24;
          }
        }
        if (loadStep == 4) {
        }

        if (loadStep == 5) {
          sounds = new MidiPlayer[12];
          sounds[0] = loadSound("MS01");
        }

        // Steps 6 to 11 do nothing, so loading ends on the thirteenth update with either the first
        // available language (nothing saved yet) or the saved one reloaded.
        if (loadStep >= 12) {
          if (getExtra(1) == 0) {
            savedLanguage = -1;
            if (languageCodes[languageIndex] == null) {
              languageIndex = 0;
              while (languageIndex < languageCodes.length && languageCodes[languageIndex] == null) {
                languageIndex++;
              }
            }
          } else {
            languageIndex = getExtra(2);
            loadTexts(false);
          }
          setState(11);
          return;
        }
        loadStep++;
      }
    } else if (state == 3) {
      if (softLeftPressed || firePressed || key5Pressed) {
        key5Pressed = false;
        firePressed = false;
        softLeftPressed = false;
        // resumePending makes the next setState show the interstitial before the chosen
        // destination.
        resumePending = true;
        languageIndex = languageMap[selectedSlot];
        setExtra(1, 1);
        setExtra(2, languageIndex);
        saveRecords();
        // A first-time choice continues to state 6; changing an existing choice goes to state 9.
        if (savedLanguage == -1) {
          savedLanguage = languageIndex;
          setState(6);
        } else {
          savedLanguage = languageIndex;
          pendingAction = 3;
          setState(9);
        }
        loadTexts(false);
      }
      if (softRightPressed) {
        softRightPressed = false;
        // Back works only when a language was already chosen; on first run it is ignored.
        if (savedLanguage != -1) {
          languageIndex = savedLanguage;
          pendingAction = 3;
          setState(9);
        }
      }

    } else if (state == 1) {
      if (frameCounter > 2) {
        setState(2);
      }
    } else if (state == 2) {
      if (frameCounter > 2 || (frameCounter > 1 && (key5Pressed || firePressed))) {
        setState(4);
      }
    } else if (state == 5) {
      if (key5Pressed || firePressed || frameCounter > 2) {
        splashImage = null;
        setState(8);
      }

    } else if (state == 7) {
      if (frameCounter > 4) {
        setState(returnState);
      }
    } else if (state == 30) {
      overlay.update();
      if (softLeftPressed || firePressed || key5Pressed) {
        key5Pressed = false;
        firePressed = false;
        softLeftPressed = false;
        resumePending = true;
        setState(languageMap[selectedSlot]);
      }

    } else if (state == 70) {
      overlay.update();
      if (softRightPressed) {
        pendingAction = 71;
        // Declining goes to the game screen for variant 8 and to the exit screen otherwise.
        setState(variant == 8 ? 11 : 69);
      } else if (softLeftPressed) {
        resetKeyFlags();
        if (hasBuyLink()) {
          setState(71);
        }
      }

    } else if (state == 69) {
      overlay.update();
      // The exit screen closes on its right key when a link exists, or by itself after 80 frames
      // in demo mode and 70 otherwise.
      if ((softRightPressed && hasBuyLink()) || frameCounter > (demoMode ? 80 : 70)) {
        exit();
      } else if (softLeftPressed) {
        resetKeyFlags();
        if (hasBuyLink()) {
          setState(71);
        }
      }
    }
  }

  public void drawBackground(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(5621521);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (splashImage != null) {
      // Shift binds looser than minus, so this centers the splash: (screenWidth - width) / 2.
      g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1, screenHeight - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
    }
  }

  public void draw(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
    if (state == 70) {
      drawBackground(g);
      overlay.paint(g);

    } else if (state == 30) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      drawBackground(g);
      overlay.paint(g);

    } else if (state == 11) {
      if (menu != null) {
        menu.paintState(g);
      }

    } else if (state == 4) {
      g.setColor(0xffffff);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (splashImage != null) {
        g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1, screenHeight - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
      } else {
        String publisher = "ACME GAMES";
        int x = screenWidth - measureText(publisher, 1, false) >> 1;
        int y = screenHeight >> 1;
        drawText(g, publisher, x, y, 1, 16, 0, 0);
      }

    } else if (state == 3) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
    } else if (state == 2 || state == 1) {
      g.setColor(0xffffff);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (splashImage != null) {
        g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1, screenHeight - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
      } else {
        String publisher = "ACME GAMES";
        int x = screenWidth - measureText(publisher, 1, false) >> 1;
        int y = screenHeight >> 1;
        drawText(g, publisher, x, y, 1, 16, 0, 0);
      }

    } else if (state == 5) {
      if (splashImage != null) {
        g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1, screenHeight - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
      }

    }
    if (state == 69) {
      g.setColor(0xf8f8f7);
      g.fillRect(0, 0, screenWidth, screenHeight);
      // Centers the splash vertically in the space above the overlay's text.
      g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1, overlay.getTextTop(true) - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
      overlay.paint(g);
      if (hasBuyLink()) {
        // The label and text 340 sit on the bottom line, left and right, only while a purchase
        // link exists.
        drawText(g, getLabel(), 2, screenHeight - smallCharHeight - 2, 1, 16, 0, 0);
        drawText(g, getText(340), screenWidth - measureText(getText(340), 1, false) - 2, screenHeight - smallCharHeight - 2, 1, 16, 0, 0);
      }
    }
    if (!showSoftKeys) {
      return;
    } else {
      if (clearBottomBar) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (state == 7) {
          g.setColor(0);
          g.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
        }
      }

      int style = 16;
      int textY = screenHeight - bottomBarHeight + (bottomBarHeight - bigCharHeight >> 1);
      int margin = 4;
      // Identity comparison with "" works because setSoftKeys stores the interned literal.
      if (centerText == "") {
        if (leftSoftKeyText != "") {
          drawText(g, leftSoftKeyText, margin, textY, 1, style, 0, 0);
        }
        if (rightSoftKeyText != "") {
          int spacing = 1;
          int align = 2;
          int alignWidth = screenWidth - measureText(rightSoftKeyText, 1, false);
          // Right alignment adds alignWidth (screen width minus text width) to -margin, ending the
          // text margin pixels from the right edge.
          drawText(g, rightSoftKeyText, -margin, textY, spacing, style, align, alignWidth);
        }
      } else if (!blinkCenterText || (frameCounter & 7) > 3) {
        int centerX = screenWidth - measureText(centerText, 0, false) >> 1;
        drawText(g, centerText, centerX, textY, 0, style, 0, 0);
      }
    }
  }

}
