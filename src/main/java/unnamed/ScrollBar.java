/*
 * A vertical scroll bar with arrow caps of height _size1 at the top and bottom and a track between
 * them. The thumb's top (_startY) and length (_endY) are derived from _offset, _max, _size and the
 * track length, and the setters recompute them. onTouch turns arrow touches, up/down key bits,
 * track taps and drags beside the bar into offset changes. It returns 3 for up, 4 for down, 10
 * when already at the end and 11 for a jump. The normal instance and the notice instance differ in
 * image and colours, and only the notice instance registers as the input handler. The static
 * metrics and images are shared by both instances and are set per layout by the constructor.
 */
package unnamed;

/**
 * Vertical scroll bar: _max items in all, _size visible per page, _offset the first visible item.
 */
public class ScrollBar
{
  int _x;
  int _y;
  /**
   * Full height, including both arrow caps.
   */
  int _h;
  int _max;
  int _size;
  int _offset;
  /**
   * The offset saved by saveOffset, which drags are measured from.
   */
  private int _sOffset;
  /**
   * Selects the image and colours, and whether init registers this bar as the input handler.
   */
  boolean isInNotice = false;
  /**
   * Thumb length in pixels, not a coordinate; _startY is the thumb's top y.
   */
  int _endY = 0;
  int _startY = 0;
  /**
   * Width of the drag area to the left of the bar; setTouchSlop changes it.
   */
  int _w = 300;
  static ScrollBar _instance = null;
  static ScrollBar _noticeInstance = null;
  /**
   * Shared by all instances and loaded only by the first constructor that finds them null.
   */
  public static Picture _img1 = null;
  public static Picture _img2 = null;
  /**
   * Height of each arrow cap; _size2 is the bar width, which the constructor reads from _img2.
   */
  public static short _size1 = 24;
  public static short _size2;
  public static short _size3 = 607;
  public static short _size4 = 110;
  public static short _size5 = 251;

  public ScrollBar() {
    if (_img1 == null) {
      _img1 = Tools.loadVipImage("/res/pic/frame4.png");
    }
    if (_img2 == null) {
      _img2 = Tools.loadVipImage("/res/pic/nbar3.png");
    }

    // Layout mode picks the arrow height (_size1) and other metrics; in wide-screen mode some
    // positions add the config offset.
    if (MainCanvas.layoutMode == 0) {
      // A layoutMode other than 0 or 1 leaves the static metrics as they were.
      if (MainCanvas.isWideScreen) {
        _size5 = 251;
        _size3 = (short)(MainCanvas.offsetX + 607);
        _size4 = (short)(MainCanvas.offsetY + 110);
      } else {
        _size5 = 251;
        _size3 = 607;
        _size4 = 110;
      }
      _size1 = 24;
    }
    else if (MainCanvas.layoutMode == 1) {
      _size5 = 168;
      _size3 = 374;
      _size4 = 76;
      _size1 = 14;
    }

    // The bar width is taken from the image, so the image must load before this line runs.
    _size2 = (short)_img2.getWidth();
  }

  public static ScrollBar getInstance()
  {
    if (_instance == null)
    {
      _instance = new ScrollBar();
      // isInNotice is set once, when the instance is created.
      _instance.isInNotice = false;
    }
    return _instance;
  }

  public static ScrollBar getNoticeInstance()
  {
    if (_noticeInstance == null)
    {
      _noticeInstance = new ScrollBar();
      _noticeInstance.isInNotice = true;
    }
    return _noticeInstance;
  }

  public ClickResult onTouch(int keyFlags)
  {
    // When everything fits on one page, touches are ignored.
    if (this._max <= this._size)
    {
      return ClickResult.NONE;
    }
    // 0x1000 scrolls up, 0x8000 scrolls down
    if ((MainCanvas.getInstance().hitTest(this._x, this._y, 22, _size1, false)) || ((keyFlags & 0x1000) != 0))
    {
      // At offset 0 nothing is returned here, and control falls through to the tap and drag checks
      // below.
      if (this._offset > 0) {
        this._offset -= 1;
        // Thumb top = track top + offset × track length / max + 1; e.g. y 0, arrow 24, h 248,
        // offset 5, max 20 gives 0 + 24 + 5×200/20 + 1 = 81.
        this._startY = (this._y + _size1 + this._offset * (this._h - _size1 * 2) / this._max + 1);
        return new ClickResult(3, this._offset);
      }
      this._offset = 0;
    }
    else if ((MainCanvas.getInstance().hitTest(this._x, this._y + this._h - _size1, _size2, _size1, false)) || ((0x8000 & keyFlags) != 0))
    {
      // Scrolls only while items remain below the page: with max 20 and size 5, the offset stops
      // at 15.
      if (this._offset + this._size < this._max)
      {
        this._offset += 1;
        this._startY = (this._y + _size1 + this._offset * (this._h - _size1 * 2) / this._max + 1);
        return new ClickResult(4, this._offset);
      }
      // Type 10 reports a scroll-down attempt that is already at the end.
      return new ClickResult(10, this._offset);
    }
    else if (MainCanvas.getInstance().hitTest(this._x, this._y + _size1, _size2, this._h - _size1 * 2, true))
    {
      // A touch on the track above the thumb returns 3 and one below it returns 4, with the offset
      // unchanged. A touch on the thumb itself falls through.
      if (MainCanvas.getInstance().hitTest(this._x, this._y + _size1, _size2, this._startY - this._y - _size1, true))
      {
        Tools.logDebug("press up blank, " + (MainCanvas.pointerY - (this._y + _size1)) / getThumbSize());
        return new ClickResult(3, this._offset);
      }
      if (MainCanvas.getInstance().hitTest(this._x, this._startY + this._endY, _size2, this._y + this._h - _size1 - (this._startY + this._endY), true))
      {
        Tools.logDebug("press down blank");
        return new ClickResult(4, this._offset);
      }
      Tools.logDebug("press bar");
    }

    if (TouchKeyView.touchState == 0)
    {
      // The press position is clamped into the track, so taps on its edges still map to an offset.
      if (TouchKeyView.containsTouch(this._x, this._y + _size1, _size2, this._h - _size1 * 2))
      {
        int i = Tools.clampValue(TouchKeyView.pressY, this._y + _size1, this._y + this._h - _size1);

        if (i < this._startY)
        {
          // Tapping the track above the thumb jumps to an offset proportional to the tap and
          // clamps it to 0 … max−size.
          this._offset = ((i - (this._y + _size1)) / getThumbSize());
          // With y 0, arrows 24 and 10 px per item, a tap at 84 gives (84 − 24) / 10 = 6 before
          // clamping.
          if (this._offset < 0) this._offset = 0;
          if (this._offset > this._max - this._size) this._offset = (this._max - this._size);
          this._startY = (this._y + _size1 + this._offset * (this._h - _size1 * 2) / this._max + 1);
          return new ClickResult(11, this._offset);
        }if (i > this._startY + this._endY)
        {
          // A tap below the thumb is measured from the bottom end of the track.
          this._offset = (this._max - this._size - (this._y + this._h - _size1 - i) / getThumbSize());
          // With y 0, h 248, max 20, size 5 and 10 px per item, a tap at 204 gives 20 − 5 − (224 −
          // 204) / 10 = 13.
          if (this._offset < 0) this._offset = 0;
          if (this._offset > this._max - this._size) this._offset = (this._max - this._size);
          this._startY = (this._y + _size1 + this._offset * (this._h - _size1 * 2) / this._max + 1);
          return new ClickResult(11, this._offset);
        }
      }

      // dragging in the area left of the bar scrolls from the saved offset
      if (TouchKeyView.containsTouch(this._x - this._w, this._y, this._w, this._h + Tools.cellSize * 2))
      {
        // Drag distance in cells is subtracted from the offset saved by saveOffset, so call
        // saveOffset at the start of a drag.
        this._offset = (this._sOffset - (TouchKeyView.pressY - TouchKeyView.touchY) / Tools.cellSize);
        // With a saved offset of 6, pressY 200, touchY 140 and cellSize 30, the offset becomes 6 −
        // 2 = 4.
        if (this._offset < 0) this._offset = 0; else
        if (this._offset > this._max - this._size)
        {
          this._offset = (this._max - this._size);
        }
        this._startY = (this._y + _size1 + this._offset * (this._h - _size1 * 2) / this._max + 1);
        return new ClickResult(11, this._offset);
      }

    }

    return ClickResult.NONE;
  }

  public void init(int x, int y, int height, int max, int size)
  {
    this._x = x;
    this._y = y;
    this._h = height;
    this._max = max;
    this._size = size;
    if (height < _size1 * 2)
      Tools.logDebug("ScrollBar init , height is not enough !! " + height);
    // Every init starts again at the top, whatever offset was there before.
    this._offset = 0;

    // A max of 0 would divide by zero, so thumb geometry is left unchanged.
    if (max != 0)
    {
      this._startY = (_size1 + this._y + this._offset * (height - _size1 * 2) / this._max + 1);
      // Thumb length = track × size / max − 2; e.g. track 200, size 5, max 20 gives 48.
      this._endY = ((height - _size1 * 2) * size / this._max - 2);
    }

    // Only the notice instance registers itself as the input handler.
    if (this.isInNotice)
      MainCanvas.getInstance().setHandler(this);
  }

  public void draw(CanvasGraphics g)
  {
    // A thumb is drawn only when there are more items than fit on one page.
    if (this._size < this._max)
      drawBar(g);
    else
      drawFrame(g);
  }

  public void setInNotice(boolean isNotice)
  {
    Tools.logDebug("----Scrollbar set in noticebar : " + isNotice);
    this.isInNotice = isNotice;
  }

  public void setOffset(int i)
  {
    // Not clamped; the caller must keep the offset within 0 … max − size.
    this._offset = i;
    if (this._max != 0)
      this._startY = (this._y + _size1 + this._offset * (this._h - _size1 * 2) / this._max + 1);
  }

  public void drawBar(CanvasGraphics g)
  {
    if (!this.isInNotice)
    {
      // The top cap comes from the image's top rows and the bottom cap from its bottom rows, so
      // the image must be at least _size1 tall.
      g.setClipRect(this._x, this._y, _size2, this._h);
      g.setColor(15120229);
      g.fillRect(this._x, this._y, _size2, this._h);
      g.drawImageRegion(_img1, 0, 0, _size2, _size1, 0, this._x, this._y, 20);

      g.drawImageRegion(_img1, 0, _img1.getHeight() - _size1, _size2, _size1, 0, this._x, this._y + this._h - _size1, 20);

      g.setColor(8210991);
      g.fillRect(this._x, this._startY, _size2, this._endY);
    }
    else
    {
      g.setClipRect(this._x, this._y, _size2, this._h);
      g.setColor(12957368);
      g.fillRect(this._x, this._y, _size2, this._h);
      g.drawImageRegion(_img2, 0, 0, _size2, _size1, 0, this._x, this._y, 20);
      g.drawImageRegion(_img2, 0, _img2.getHeight() - _size1, _size2, _size1, 0, this._x, this._y + this._h - _size1, 20);
      g.setColor(6639699);
      g.fillRect(this._x, this._startY, _size2, this._endY);
    }
    // Restores the clip to the screen size that Tools.initData stores in GameConstants.activeCount
    // and baseLevel.
    g.setClipRect(0, 0, GameConstants.activeCount, GameConstants.baseLevel);
  }

  public int getThumbSize()
  {
    // Pixels of track per item, rounded down; at least 1 so that callers can divide by it.
    return Math.max(1, (this._h - _size1 * 2) * 100 / this._max / 100);
  }

  /**
   * No thumb is drawn; the whole track is filled with the colour drawBar uses for the thumb.
   */
  public void drawFrame(CanvasGraphics g)
  {
    if (!this.isInNotice)
    {
      g.setClipRect(this._x, this._y, _size2, this._h);
      g.setColor(8210991);
      g.fillRect(this._x, this._y, _size2, this._h);
      g.drawImageRegion(_img1, 0, 0, _size2, _size1, 0, this._x, this._y, 20);
      g.drawImageRegion(_img1, 0, _img1.getHeight() - _size1, _size2, _size1, 0, this._x, this._y + this._h - _size1, 20);
    }
    else
    {
      g.setClipRect(this._x, this._y, _size2, this._h);
      g.setColor(6639699);
      g.fillRect(this._x, this._y, _size2, this._h);
      g.drawImageRegion(_img2, 0, 0, _size2, _size1, 0, this._x, this._y, 20);
      g.drawImageRegion(_img2, 0, _img2.getHeight() - _size1, _size2, _size1, 0, this._x, this._y + this._h - _size1, 20);
    }
    g.setClipRect(0, 0, GameConstants.activeCount, GameConstants.baseLevel);
  }

  public void setMax(int i)
  {
    // Geometry is recomputed only when max changes, and the offset is not clamped to the new max.
    if (this._max != i) {
      this._max = i;
      if (i != 0)
      {
        this._endY = (this._size * (this._h - _size1 * 2) / i - 2);
        this._startY = (this._y + _size1 + this._offset * (this._h - _size1 * 2) / i + 1);
      }
    }
  }

  public int getMax()
  {
    return this._max;
  }

  public void setPageSize(int i)
  {
    // Recomputes only the thumb length; the thumb top depends on the offset and max, not on the
    // page size.
    this._size = i;
    if (this._max != 0)
      this._endY = ((this._h - _size1 * 2) * i / this._max - 2);
  }

  public int getOffset()
  {
    return this._offset;
  }

  public void setX(int x)
  {
    // _startY is not recomputed, so the thumb keeps the old position until the next offset, max or
    // height change; setY behaves the same.
    this._x = x;
  }

  public void setTouchSlop(int width)
  {
    this._w = width;
  }

  public void setY(int y)
  {
    this._y = y;
  }

  public void setOffsetClamped(int offset)
  {
    // An offset at or past max becomes max−1; with max 0 it is not applied at all.
    if (offset >= this._max)
      offset = this._max - 1;
    if (this._max != 0) {
      this._offset = offset;
      this._startY = (this._y + _size1 + this._offset * (this._h - _size1 * 2) / this._max + 1);
    }
  }

  public void setHeight(int height)
  {
    // Recomputes both the length and the top, because both depend on the track length.
    this._h = height;
    if (this._max != 0)
    {
      this._endY = (this._size * (this._h - _size1 * 2) / this._max - 2);
      this._startY = (this._y + _size1 + this._offset * (this._h - _size1 * 2) / this._max + 1);
    }
  }

  /**
   * The argument is ignored; the current offset is kept as the start point for drags.
   */
  public void saveOffset(int value)
  {
    // Call this at the start of a drag; onTouch subtracts the drag distance from this value.
    this._sOffset = this._offset;
  }
}
