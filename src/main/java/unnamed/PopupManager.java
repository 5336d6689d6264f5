/*
 * Runs a numeric-entry popup held as one shared instance: the constructor sizes the layout from
 * the bar image and MainCanvas.layoutMode, setInput or setInputRange fixes the maximum and start
 * value, and a show method picks what draw lays out above the keypad. handleInput turns touches on
 * a twelve-cell keypad and two bottom buttons, or key bits passed in, into edits of the typed
 * value, which never rises above the maximum, and returns a ClickResult when a button confirms.
 * Geometry lives in static fields, so draw and handleInput share one layout.
 */
package unnamed;

public class PopupManager
{
  /**
   * Screen geometry is static and shared; the starting numbers only hold until the first
   * constructor call overwrites x, width, height and, per layout, y and the key sizes.
   */
  static PopupManager _instance;
  static Picture _image = null;
  static short buttonHeight;
  static short buttonWidth;
  static short keyTop;
  static short keyWidth;
  static short keyHeight;
  static short x = 160;
  static short y = 57;
  static short width = 320;
  static short height = 224;
  public short mode;
  /**
   * m_input is the largest value allowed; m_sum is the value being typed and is what every button
   * result carries.
   */
  private int m_input;
  private int m_sum;
  public String caption;
  /**
   * Keypad picture; its width centres the keypad grid the same way in handleInput and draw.
   */
  Picture topImage = Tools.loadVipImage("/res/pic/nbar1.png");

  public String labelA;
  public String labelB;
  public String labelC;
  public int countA;
  public int countB;
  public int countC;
  String caption2 = "";
  public Paintable callback;

  /**
   * Images load only while still null, so later construction reuses them; the bar image must exist
   * before its width and height are read below.
   */
  public PopupManager() {
    if (_image == null) {
      _image = Tools.loadVipImage("/res/pic/nbar2.png");
    }
    if (MessageDialog.barImage == null)
      MessageDialog.barImage = Tools.loadVipImage("/res/pic/nbar.png");
    MessageDialog.loadTiles();

    // Subtraction binds before the shift, so this centres the bar: a 480-wide screen and a
    // 320-wide bar give x = 80.
    x = (short)(MainCanvas.screenWidth - MessageDialog.barImage.getWidth() >> 1);
    width = (short)MessageDialog.barImage.getWidth();
    height = (short)MessageDialog.barImage.getHeight();

    // Layout 0 uses larger buttons and keys and, on wide screens, pushes y and keyTop down by
    // offsetY; layout 1 uses smaller ones. Any other mode leaves the previous sizes, which are
    // zero before any constructor has set them.
    if (MainCanvas.layoutMode == 0) {
      buttonHeight = 51;
      buttonWidth = 97;
      if (MainCanvas.isWideScreen) {
        y = (short)(MainCanvas.offsetY + 57);
        keyTop = (short)(MainCanvas.offsetY + 211);
      } else {
        y = 57;
        keyTop = 211;
      }
      keyWidth = 82;
      keyHeight = 72;
    }
    else if (MainCanvas.layoutMode == 1)
    {
      y = 41;
      buttonHeight = 32;
      buttonWidth = 72;
      keyTop = 149;
      keyWidth = 51;
      keyHeight = 50;
    }

  }

  /**
   * Creates the popup on first call and returns that same object afterwards, so its typed value
   * and mode persist between uses.
   */
  public static PopupManager getInstance()
  {
    if (_instance == null)
    {
      _instance = new PopupManager();
    }
    return _instance;
  }

  /**
   * Colours by size (black below 10000, then brighter steps at 100000 and 1000000) and inserts a
   * comma before each later character whose index modulo 3 equals the length modulo 3. For 1234567
   * the length is 7 and j is 1, so commas go before indices 1 and 4, giving 1,234,567. Colour is
   * reset to black afterwards.
   */
  public static void formatNumber(CanvasGraphics g, int x, int y, int value)
  {
    if (value < 10000) {
      g.setColor(0);
    }
    else if (value < 100000) {
      g.setColor(1026008);
    }
    else if (value < 1000000) {
      g.setColor(1366031);
    }
    else {
      g.setColor(15794495);
    }
    String str = new StringBuilder().append(value).toString();
    int i = str.length();
    if (i > 3) {
      // insert thousands separators
      int j = i % 3;
      StringBuffer buffer = new StringBuffer();
      for (int k = 0; k < i; k++) {
        if ((k != 0) && (k % 3 == j)) {
          buffer.append(",");
        }
        buffer.append(str.charAt(k));
      }

      str = buffer.toString();
    }
    g.drawString(str, x, y, 20);
    g.setColor(0);
  }

  /**
   * Draws the field background, then the text 7 pixels in, centred vertically on y + 13.
   */
  public static void label(CanvasGraphics g, int x, int y, String str)
  {
    if (PopupManager._image == null) {
      PopupManager._image = Tools.loadVipImage("/res/pic/nbar2.png");
    }
    g.drawImage(_image, x, y, 20);
    g.setColor(0);
    g.drawString(str, x + 7, y + 13 - (Tools.getFontHeight() >> 1), 20);
  }

  /**
   * Same field as label, but the number goes through formatNumber for its colour and separators.
   */
  public static void formatnb(CanvasGraphics g, int x, int y, int value)
  {
    if (_image == null) {
      _image = Tools.loadVipImage("/res/pic/nbar2.png");
    }
    g.drawImage(_image, x, y, 20);
    formatNumber(g, x + 7, y + 13 - (Tools.getFontHeight() >> 1), value);
  }

  /**
   * keys is a bit set: bits 0-9 are digits, 0x2000 deletes, 0x4000 sets the maximum, 0x10000 or
   * 0x20000 confirm as type 2 and 0x40000 gives type 1. A touched keypad cell replaces keys
   * outright rather than adding to it. Edits return NONE.
   */
  public ClickResult handleInput(int keys)
  {
    int i = x + (width - this.topImage.getWidth() >> 1);

    int j = keyTop;
    // keypad cells: 0-9 set digit bits, cell 10 deletes (0x2000), cell 11 sets the maximum (0x4000)
    for (int k = 0; k < 12; k++) {
      // Six columns by two rows: cell 8 sits in column 2, row 1, at i + 2 * keyWidth, j +
      // keyHeight, and sets bit 0x100.
      int m = i + k % 6 * keyWidth;
      int n = j + k / 6 * keyHeight;

      if (MainCanvas.getInstance().hitTest(m, n, keyWidth, keyHeight, false))
        if (k < 10)
          keys = 1 << k;
        else if (k == 10)
          keys = 8192;
        else if (k == 11) {
          keys = 16384;
        }
    }
    // Bottom buttons are tested before any key bits, so a button touch wins over a keypad edit;
    // the left one gives type 2, the right one type 1.
    if (MainCanvas.getInstance().hitTest(x, y + height - buttonHeight, buttonWidth, buttonHeight, false)) {
      return new ClickResult(2, this.m_sum);
    }

    if (MainCanvas.getInstance().hitTest(x + width - buttonWidth, y + height - buttonHeight, buttonWidth, buttonHeight, false)) {
      return new ClickResult(1, this.m_sum);
    }

    if (keys == 0) {
      return ClickResult.NONE;
    }
    // Delete drops the last digit by integer division: 345 becomes 34, and 0 stays 0.
    if ((keys & 0x2000) != 0) {
      this.m_sum /= 10;
    }
    else if ((keys & 0x4000) != 0) {
      this.m_sum = this.m_input;
    }
    else if ((keys & 0x1) != 0) {
      if (this.m_sum * 10 <= this.m_input) {
        this.m_sum *= 10;
      }
      else
        this.m_sum = this.m_input;
    }
    else if ((keys & 0x2) != 0) {
      if (this.m_sum * 10 + 1 <= this.m_input) {
        this.m_sum *= 10;
        this.m_sum += 1;
      }
      else
      {
        this.m_sum = this.m_input;
      }
    }
    else if ((keys & 0x4) != 0) {
      if (this.m_sum * 10 + 2 <= this.m_input) {
        this.m_sum *= 10;
        this.m_sum += 2;
      }
      else
      {
        this.m_sum = this.m_input;
      }
    }
    else if ((keys & 0x8) != 0) {
      if (this.m_sum * 10 + 3 <= this.m_input) {
        this.m_sum *= 10;
        this.m_sum += 3;
      }
      else
      {
        this.m_sum = this.m_input;
      }
    }
    else if ((keys & 0x10) != 0) {
      if (this.m_sum * 10 + 4 <= this.m_input) {
        this.m_sum *= 10;
        this.m_sum += 4;
      }
      else
      {
        this.m_sum = this.m_input;
      }
    }
    else if ((keys & 0x20) != 0) {
      if (this.m_sum * 10 + 5 <= this.m_input) {
        this.m_sum *= 10;
        this.m_sum += 5;
      }
      else
      {
        this.m_sum = this.m_input;
      }
    }
    else if ((keys & 0x40) != 0) {
      if (this.m_sum * 10 + 6 <= this.m_input) {
        this.m_sum *= 10;
        this.m_sum += 6;
      }
      else
      {
        this.m_sum = this.m_input;
      }
    }
    else if ((keys & 0x80) != 0) {
      if (this.m_sum * 10 + 7 <= this.m_input) {
        this.m_sum *= 10;
        this.m_sum += 7;
      }
      else
      {
        this.m_sum = this.m_input;
      }
    }
    else if ((keys & 0x100) != 0) {
      if (this.m_sum * 10 + 8 <= this.m_input) {
        this.m_sum *= 10;
        this.m_sum += 8;
      }
      else
      {
        this.m_sum = this.m_input;
      }
    }
    else if ((keys & 0x200) != 0) {
      if (this.m_sum * 10 + 9 <= this.m_input) {
        this.m_sum *= 10;
        this.m_sum += 9;
      }
      else
      {
        this.m_sum = this.m_input;
      }
    }
    else {
      // Confirm bits are read only when no edit or digit bit is set.
      if (((0x20000 & keys) != 0) || ((0x10000 & keys) != 0)) {
        Tools.logDebug("input return m_input2 : " + this.m_sum);
        return new ClickResult(2, this.m_sum);
      }
      if ((0x40000 & keys) != 0) {
        return new ClickResult(1, this.m_sum);
      }
    }
    // The caller reads the edited value through getInputValue.
    return ClickResult.NONE;
  }

  /**
   * A start value above the maximum is replaced by 0 rather than clamped to it.
   */
  public void setInputRange(int value, int max, String text, Paintable callback)
  {
    this.m_input = max;
    this.m_sum = value;
    if (this.m_sum > this.m_input) this.m_sum = 0;
    this.caption2 = text;
    this.callback = callback;
  }

  public void setInput(int max, String text, Paintable callback)
  {
    this.m_input = max;
    this.m_sum = 0;
    this.caption2 = text;
    this.callback = callback;
  }

  /**
   * Paints in layers: dimmed tiles, the bar, the header caption, the rows for the current mode,
   * the keypad and the two button labels. n is the row step, i the left column's offset and j the
   * right column's offset from the bar's centre; layouts other than 0 and 1 keep the first
   * defaults.
   */
  public void draw(CanvasGraphics g)
  {
    int n = 30;

    int i = 80;
    int j = 100;

    g.setClipRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    MessageDialog.drawLightTiles(g);

    g.drawImage(MessageDialog.barImage, x, y, 20);

    g.setColor(16777215);
    // Centres the caption vertically within a header as tall as a button.
    g.drawString(this.caption2, x + 8, y + (buttonHeight - Tools.getFontHeight() >> 1), 20);

    int k = x + 10;

    int m = y + buttonHeight + 4;
    if (MainCanvas.layoutMode == 0) {
      n = 30;

      i = 80;
      j = 100;
    }
    else if (MainCanvas.layoutMode == 1) {
      n = 25;

      i = 47;
      j = 40;
    }

    g.setColor(0);

    // Mode 1 lets the callback draw at the top left and puts the value one row lower; mode 2 puts
    // countA at the left and the value at the right; mode 4 shows countA and countB on the first
    // row and countC with the value on the second. Other modes draw no rows.
    if (this.mode == 1) {
      if (this.callback != null) {
        this.callback.draw(g, k, m);
      }
      m += n;
      formatnb(g, x + j + (width >> 1), m, this.m_sum);

      // Captions end 7 pixels left of their field and share its vertical centre.
      g.drawString(this.caption, x + j + (width >> 1) - 7, m + 13 - (Tools.getFontHeight() >> 1), 24);
    } else if (this.mode == 2) {
      m += n;
      label(g, x + i, m, Integer.toString(this.countA));
      g.drawString(this.labelA, x + i - 7, m + 13 - (Tools.getFontHeight() >> 1), 24);

      formatnb(g, x + j + (width >> 1), m, this.m_sum);

      g.drawString(this.caption, x + j + (width >> 1) - 7, m + 13 - (Tools.getFontHeight() >> 1), 24);
    } else if (this.mode == 4) {
      label(g, x + i, m, Integer.toString(this.countA));
      g.drawString(this.labelA, x + i - 7, m + 13 - (Tools.getFontHeight() >> 1), 24);

      label(g, x + j + (width >> 1), m, Integer.toString(this.countB));
      g.drawString(this.labelB, x + j + (width >> 1) - 7, m + 13 - (Tools.getFontHeight() >> 1), 24);

      m += n;
      label(g, x + i, m, Integer.toString(this.countC));
      g.drawString(this.labelC, x + i - 7, m + 13 - (Tools.getFontHeight() >> 1), 24);

      formatnb(g, x + j + (width >> 1), m, this.m_sum);

      g.drawString(this.caption, x + j + (width >> 1) - 7, m + 13 - (Tools.getFontHeight() >> 1), 24);
    }

    // Uses the same origin as handleInput, so drawn digits sit on the cells that are hit-tested.
    int i1 = x + (width - this.topImage.getWidth() >> 1);

    int i2 = keyTop;

    g.drawImage(this.topImage, i1, i2, 20);

    int i3 = i1 + 30;
    int i4 = i2 + (30 - (Tools.getFontHeight() >> 1));

    g.setColor(0);

    // Digits 0-5 fill the top row and 6-9 the first four cells of the second; cells 10 and 11 get
    // no text here.
    for (int i5 = 0; i5 < 10; i5++) {
      if (i5 < 6) {
        g.drawString(Integer.toString(i5), i3 - 8 + keyWidth * i5, i4 - 5, 20);
      }
      else {
        g.drawString(Integer.toString(i5), i3 - 8 + (i5 - 6) * keyWidth, i4 - 5 + keyHeight, 20);
      }

    }

    g.setColor(16777215);

    // Label 0 sits over the left button, which yields type 2; label 1 over the right one, which
    // yields type 1.
    g.drawString(MessageDialog.defaultButtonLabels[0], x + (buttonWidth >> 1), y + height - (buttonHeight - Tools.getFontHeight() >> 1), 33);

    g.drawString(MessageDialog.defaultButtonLabels[1], x + width - (buttonWidth >> 1), y + height - (buttonHeight - Tools.getFontHeight() >> 1), 33);
  }

  /**
   * Mode 1: caption only, plus whatever the callback draws.
   */
  public void showCaption(String caption)
  {
    this.mode = 1;
    this.caption = caption;
  }

  /**
   * Mode 2: one labelled count beside the value.
   */
  public void showValueLine(String label, int count, String caption)
  {
    this.mode = 2;
    this.caption = caption;
    this.labelA = label;
    this.countA = count;
  }

  /**
   * Mode 4: three labelled counts and the value, on two rows.
   */
  public void showFourLines(String labelA, int countA, String labelB, int countB, String labelC, int countC, String caption)
  {
    this.mode = 4;
    this.caption = caption;
    this.labelA = labelA;
    this.countA = countA;
    this.labelB = labelB;
    this.countB = countB;
    this.labelC = labelC;
    this.countC = countC;
  }

  public int getInputValue()
  {
    return this.m_sum;
  }
}
