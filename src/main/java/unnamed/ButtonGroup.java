/*
 * A vertical list of rows that scrolls through a window of visibleCount items starting at
 * topIndex. setup stores the geometry and counts, and places a ScrollBar just right of the rows,
 * registered with MainCanvas. draw paints each visible row through the BattleRenderer given to
 * setRenderer, so that must be set before drawing. handleKey first checks the row recorded by
 * onPress for a tap, then lets the scroll bar move topIndex, then steps selectedIndex with key
 * bits, keeping it inside the window. It reports what happened as a ClickResult type.
 */
package unnamed;

public class ButtonGroup {

	/**
	 * Absolute item index under the last press, which can point past the last item. draw skips the
	 * pressed look only when this is -10, set through setDownIndex.
	 */
	int downIndex;

	/**
	 * Zero-based row within the visible window of the last press; handleKey hit-tests this row on
	 * every call.
	 */
	int downLine;

	boolean scrollable;
	int visibleCount;
	int totalCount;
	int itemStyle;

	int left;
	int top;
	int rowHeight;
	int width;
	ScrollBar scrollBar;

	int topIndex;

	/**
	 * -1 means no hovered row; after a tap it holds the tapped selection, and isHighlighted reads
	 * it.
	 */
	int hoverIndex;

	private int selectedIndex;

	private BattleRenderer renderer;

	public int getSelectedIndex() {
		return this.selectedIndex;
	}

	/**
	 * The bar sits at the list's right edge plus dx, so dx 0 restores the position setup gives it.
	 */
	public void moveScrollBar(int dx) {
		if (this.scrollBar != null) {
			this.scrollBar.setX(this.left + this.width + dx);
		}
	}

	/**
	 * Only presses strictly inside the visible rows count, edges excluded. For example, with top
	 * 100, rowHeight 30 and y 165, downLine is 65 / 30 = 2; with topIndex 4, downIndex is 6. That
	 * item is selected only if it is below totalCount.
	 */
	public void onPress(int x, int y) {
		if (y > this.top && y < this.top + getVisibleCount() * this.rowHeight
				&& x > this.left && x < this.left + this.width) {
			this.downLine = (y - this.top) / this.rowHeight;
			this.downIndex = this.downLine + this.topIndex;
			if (this.downIndex < this.totalCount) {
				setSelectedIndex(this.downIndex);
			}
			this.hoverIndex = -1;
		}
		Tools.logDebug("superlistbox downIndex = " + this.downIndex
				+ ", downLine = " + this.downLine);
	}


	/**
	 * Geometry stays zero and scrollBar null until setup, setVisibleCount or setTotalCount
	 * supplies them.
	 */
	protected ButtonGroup() {

		this.scrollable = false;
		hoverIndex = -1;
		topIndex = 0;
		// 设置选中行
		setSelectedIndex(0);

	}

	/**
	 * 构造 x,y 起始水平 垂直位置
	 * 
	 * @param areaWidth
	 *            绘制区域宽
	 * @param lineHeight
	 *            可见行高
	 * @param visibleLine
	 *            可见行数
	 * @param itemCount
	 *            列表需要显示的数里数
	 * @param style   所有文件的样式
	 */
	public ButtonGroup(int startL, int startT, int areaWidth, int lineHeight, int visibleLine,
			int itemCount, int style) {

		this.scrollable = false;
		hoverIndex = -1;
		
		// 初始化列表内容
		setup(startL, startT, areaWidth, lineHeight, visibleLine, itemCount, style);
	}

	/**
	 * 根据列表实际宽 高 行高 可见行等信息计算出绘制列表的起始数
	 */
	public void setup(int left, int top, int areaWidth, int lineHeight,
			int visibleLine, int itemCount, int style) {
		this.left = left;
		this.top = top;
		this.visibleCount = visibleLine;
		this.width = areaWidth;
		this.rowHeight = lineHeight;
		this.itemStyle = style;
		this.totalCount = itemCount;
		// Resetting the window and selection makes a re-setup list start at its first item.
		this.topIndex = 0;

		// 设置选中行
		setSelectedIndex(0);
		
		this.scrollBar = new ScrollBar();
		this.scrollBar.init(left + areaWidth , top,
				visibleLine * lineHeight, itemCount, visibleLine);
		// Each setup replaces the canvas handler with this new bar.
		MainCanvas.getInstance().setHandler(this.scrollBar);
		int a = 5;
		// The touch slop is the area width minus a reserve of 72 in layout mode 1 and 93 in any
		// other mode. For example, width 240 in mode 1 gives 168.
		if (MainCanvas.layoutMode == 0) {
			a = 15 + 78;
		} else if (MainCanvas.layoutMode == 1) {
			a = 30 + 42;
		} else {
			a = 15 + 78;
		}
		this.scrollBar.setTouchSlop(areaWidth - a);		

	}

	public void draw(CanvasGraphics g) {
		int y = this.top;
		// The loop stops at whichever runs out first, the window or the items after topIndex. For
		// example, with total 7, topIndex 5 and visible 4, only 2 rows are drawn.
		for (int i = 0; i < this.visibleCount && i < this.totalCount - topIndex; i++) {

				int index = i + this.topIndex;

				this.renderer.drawFocusedItemIn(g, index, this.left, y, this.width, this.rowHeight, this.itemStyle, this);

				// A row gets the pressed look while a touch lies on its rectangle, measured from
				// the current top.
				if (this.downIndex != -10
						&& MainCanvas.getInstance().isAreaTouched(this.left, this.top
								+ this.rowHeight * i, this.width, this.rowHeight)) {
					Tools.logDebug("superlist hold : " + index);
					this.renderer.drawFocusedItem(g, index, this.left, y, this.width-1,
							this.rowHeight, this.itemStyle);
				} else {
					this.renderer.drawItem(g, index, this.left, y, this.width,
							this.rowHeight, this.itemStyle);
				}
				
				
				this.renderer.drawItemIn(g, index, this.left, y, this.width, this.rowHeight, this.itemStyle, this);
				y += this.rowHeight;
		}

		// The movable bar is drawn only when the items overflow the window; otherwise just its
		// frame is drawn.
		if ( this.visibleCount < this.totalCount) {
			this.scrollBar.drawBar(g);
		} else {
			this.scrollBar.drawFrame(g);
		}
	}

	public void setRenderer(BattleRenderer battleBeginView) {
		this.renderer = battleBeginView;
	}

	public void setScrollable(boolean able) {
		this.scrollable = able;
		if (scrollBar != null) {
			this.scrollBar.setInNotice(this.scrollable);
		}
	}

	/**
	 * Position of the selection within the window; it is negative or at least visibleCount when
	 * the selection is scrolled out of view.
	 */
	public int getRelativeIndex() {
		return this.selectedIndex - this.topIndex;
	}

	/**
	 * A tap on the pressed row selects it at once and returns type 2 before any key handling; the
	 * tap is used up, so a finger held over several frames answers once.
	 */
	public ClickResult handleKey(int keyCode) {
		// The list claims pointer input on every call and releases it only when a tap is answered.
		MainCanvas.getInstance().setPointerHandler(this);
		boolean changeFocus = false;
		if (MainCanvas.getInstance().hitTest(left, top + this.downLine
				* rowHeight, width, rowHeight, false)) {
			// A press below the visible rows ends the call with NONE, so keys are ignored on that
			// frame.
			if (this.downLine >= this.visibleCount)
				return ClickResult.NONE;
			if (this.downLine + this.topIndex < this.totalCount) {
				setSelectedIndex(this.downLine + this.topIndex);
				this.hoverIndex = this.selectedIndex;
				Tools.logDebug("Superlistbox return ok, index = "
						+ this.selectedIndex);
				MainCanvas.getInstance().setPointerHandler(null);
				return new ClickResult(2, this.selectedIndex);
			}
		}

		// Types 3, 4 and 11 from the bar set topIndex to event.value. Type 11 at the last page, or
		// type 10, ends with type 10 carrying totalCount. For example, with total 20 and visible
		// 8, topIndex 12 returns type 10.
		if (this.visibleCount < this.totalCount) {
			ClickResult event = this.scrollBar.onTouch(keyCode);
			if (event.type == 3) {
				topIndex = event.value;
			} else if (event.type == 4) {
				topIndex = event.value;
			} else if (event.type == 11) {
				topIndex = event.value;
				if (topIndex == this.totalCount - this.visibleCount) {
					return new ClickResult(10,
							totalCount);
				}
			} else if (event.type == 10) {
				return new ClickResult(10,
						totalCount);
			}
		}

		if (keyCode == 0)
			return ClickResult.NONE;
		// Moving down past the last item clamps the selection and reports nothing. The window
		// scrolls so the selection is its bottom row: with visible 5 and selection 7, topIndex
		// becomes 3. Type 4 is returned only when the selection actually moved.
		if ((keyCode & 32768) != 0) {
			// 下一个事件
			if (++this.selectedIndex >= this.totalCount) {
				setSelectedIndex(this.totalCount - 1);
			} else {
				changeFocus = true;
			}
			if (this.selectedIndex >= this.topIndex + this.visibleCount) {
				this.topIndex = this.selectedIndex - this.visibleCount + 1;
			}
			if (this.visibleCount < this.totalCount) {
				scrollBar.setOffset(topIndex);
			}

			if (changeFocus) {
				return new ClickResult(4, this.selectedIndex);
			}

		} else if ((keyCode & 4096) != 0) {
			// 上一个事件
			if (--this.selectedIndex < 0) {
				setSelectedIndex(0);
			} else {
				changeFocus = true;
			}
			if (this.selectedIndex < this.topIndex) {
				if (this.topIndex > 0) {
					this.topIndex--;
				}
			}
			if (this.visibleCount < this.totalCount) {
				scrollBar.setOffset(topIndex);
			}

			if (changeFocus)
				return new ClickResult(3, this.selectedIndex);
		}
		else if ((keyCode & 131072) != 0 || (keyCode & 65536) != 0) {
			// 选中事件
			Tools.logDebug("Superlistbox return ok, index = "
					+ this.selectedIndex);
			return new ClickResult(2, this.selectedIndex);
		}
		else if ((keyCode & 262144) != 0) {
			return new ClickResult(1, this.selectedIndex);
		}

		return ClickResult.NONE;
	}

	/**
	 * Number of items below the selection; for example, total 10 with selection 3 gives 6.
	 */
	public int getRowsAfter() {
		return this.totalCount - 1 - this.selectedIndex;

	}

	public void setSelectedIndex(int i) {
		Tools.logDebug("super list set index = " + i);
		this.selectedIndex = i;
	}

	public int getTopIndex() {
		return this.topIndex;
	}

	/**
	 * 在外面实时画起始Top
	 * 
	 * @param top
	 */
	public void setTop(int top) {
		this.top = top;
	}

	public ScrollBar getScrollBar() {
		return this.scrollBar;
	}

	public void setVisibleCount(int visiableCount) {
		this.visibleCount = visiableCount;
		// An existing bar only gets the new page size. A new bar is made only when items overflow,
		// and unlike setup it is not registered with MainCanvas.
		if (this.scrollBar != null) {
			this.scrollBar.setPageSize(this.visibleCount);
		} else if (this.visibleCount < this.totalCount) {
			this.scrollBar = new ScrollBar();
			this.scrollBar.setInNotice(scrollable);
			this.scrollBar.init(this.left + this.width
					, this.top, this.rowHeight
					* this.visibleCount, this.totalCount, this.visibleCount);
			this.scrollBar.setHeight(this.rowHeight * this.visibleCount);
			this.scrollBar.setPageSize(this.visibleCount);
		}

	}

	public int getVisibleCount() {
		return this.visibleCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
		// The same rule as setVisibleCount applies: update the existing bar's maximum, or create
		// an unregistered bar only on overflow.
		if (this.scrollBar != null) {
			this.scrollBar.setMax(this.totalCount);
		} else if (this.visibleCount < this.totalCount) {
			this.scrollBar = new ScrollBar();
			this.scrollBar.setInNotice(scrollable);
			this.scrollBar.init(this.left + this.width , this.top,
					this.visibleCount * this.rowHeight, this.totalCount,
					this.visibleCount);
			this.scrollBar.setHeight(this.visibleCount * this.rowHeight);
			this.scrollBar.setPageSize(this.visibleCount);
		}
	}

	public int getLeft() {
		return this.left;
	}

	public void setTopIndex(int i) {
		this.topIndex = i;
	}

	public int getTop() {
		return this.top;
	}

	/**
	 * True for the hovered row or for the pressed item.
	 */
	public boolean isHighlighted(int index) {
		return this.hoverIndex == index || index==this.downIndex;
	}

	public int getWidth() {
		return this.width;
	}

	public void setDownIndex(int j) {
		this.downIndex = j;
	}
}
