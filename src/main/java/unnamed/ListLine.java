/*
 * A single row or column of itemCount fixed-size cells with one focused cell. handleKey first
 * takes a pointer event from the BattleRenderer, so a renderer must be set before it runs. It then
 * moves focusIndex along the line's axis, clamping or wrapping at the ends, and reports each move
 * as a ClickResult. drawItems draws every cell through the same renderer, using drawFocusedItem
 * for the focused one.
 */
package unnamed;

public class ListLine {

	private int focusIndex;

	int left;

	int top;

	/**
	 * Cell extent along the axis: the width when horizontal, the height otherwise.
	 */
	int itemSize;

	int itemCount;

	/**
	 * Passed to the renderer in its style argument.
	 */
	int itemLength;

	boolean horizontal;

	boolean wrap;

	private BattleRenderer renderer;

	public ListLine(int x, int y, int size, int count, int itemLen,
			boolean h, boolean wrap_) {
		this.left = x;
		this.top = y;
		this.itemSize = size;
		this.itemCount = count;
		this.itemLength = itemLen;
		this.horizontal = h;
		this.wrap = wrap_;
	}

	public int getFocus() {
		return this.focusIndex;
	}

	public ClickResult handleKey(int keyCode) {
		ClickResult event = renderer.pollEvent();
		if (!ClickResult.isEmpty(event)) {
			if (event.type == 5) {
				// The cell comes from the last decimal digit of the value; for example, value 23
				// means cell 3. Tapping the already focused cell confirms with type 2 and the full
				// value; otherwise focus moves and type 5 is returned.
				int i = event.value % 10;
				if (this.focusIndex != i) {
					Tools
							.logDebug("ListLine pressed , focus = "
									+ this.focusIndex + ", value = "
									+ event.value);
					this.focusIndex = i;
					return new ClickResult(5, this.focusIndex);
				}
				return new ClickResult(2, event.value);
			}
			// Types 6 and 7 become the left and right key bits, so a tap on an arrow takes the
			// same path as the key.
			if (event.type == 6) {
				keyCode |= 8192;
			} else if (event.type == 7) {
				keyCode |= 16384;
			} else {
				return event;
			}
		}
		if (keyCode == 0) {
			return ClickResult.NONE;
		}
		if (this.horizontal) {
			// Right advances focus. With 3 cells and focus 2, wrap gives 0 and no wrap keeps 2,
			// and type 7 is returned either way. Up and down only report types 4 and 3 without
			// moving.
			if ((keyCode & 16384) != 0) {
				this.focusIndex++;
				if (this.wrap) {
					if (this.focusIndex == this.itemCount) {
						this.focusIndex = 0;
					}
				} else if (this.focusIndex == this.itemCount) {
					this.focusIndex--;
				}
				return new ClickResult(7, this.focusIndex);
			}

			if ((keyCode & 8192) != 0) {
				this.focusIndex--;
				if (this.wrap) {
					if (this.focusIndex < 0) {
						this.focusIndex = this.itemCount - 1;
					}
				} else if (this.focusIndex < 0) {
					this.focusIndex = 0;
				}
				return new ClickResult(6, this.focusIndex);
			}
			if ((32768 & keyCode) != 0) {
				return new ClickResult(4, this.focusIndex);
			}
			if ((keyCode & 4096) != 0) {
				return new ClickResult(3, this.focusIndex);
			}
		} else {
			if ((32768 & keyCode) != 0) {
				this.focusIndex++;
				if (this.wrap) {
					if (this.focusIndex == this.itemCount) {
						this.focusIndex = 0;
					}
				} else if (this.focusIndex == this.itemCount) {
					this.focusIndex--;
				}
				return new ClickResult(4, this.focusIndex);
			}

			if ((keyCode & 4096) != 0) {
				this.focusIndex--;
				if (this.wrap) {
					if (this.focusIndex < 0) {
						this.focusIndex = this.itemCount - 1;
					}
				} else if (this.focusIndex < 0) {
					this.focusIndex = 0;
				}
				return new ClickResult(3, this.focusIndex);
			}
			if ((keyCode & 16384) != 0) {
				Tools.logDebug("listLine return right " + this.focusIndex);
				return new ClickResult(7, this.focusIndex);
			}

			if ((keyCode & 8192) != 0) {
				Tools.logDebug("listLine return left " + this.focusIndex);
				return new ClickResult(6, this.focusIndex);
			}
		}
		// These bits are reached only when no direction bit matched: 65536 gives type 2, 131072
		// gives type 8 and 262144 gives CONTINUE.
		if ((65536 & keyCode) != 0) {
			return new ClickResult(2, this.focusIndex);
		}

		if ((131072 & keyCode) != 0) {
			return new ClickResult(8, this.focusIndex);
		}
		if ((262144 & keyCode) != 0) {
			return ClickResult.CONTINUE;
		}
		return ClickResult.NONE;
	}

	public void drawItems(CanvasGraphics g) {
		int y = this.top;
		int x = this.left;
		// Without a renderer nothing is drawn.
		if (this.renderer == null) {
			return;
		}

		if (this.horizontal) {
			for (int i = 0; i < this.itemCount; i++) {
				// The clip is reset to the cell before each callback, so a renderer that changes
				// the clip does not affect the next call. The cross dimension passed is 0.
				g.setClipRect(x, y, this.itemSize, GameConstants.baseLevel);
				this.renderer.drawFocusedItemIn(g, i, x, y, this.itemSize, 0, this.itemLength, null);
				g.setClipRect(x, y, this.itemSize, GameConstants.baseLevel);
				if (i == this.focusIndex) {
					this.renderer.drawFocusedItem(g, i, x, y, this.itemSize, 0,
							this.itemLength);
				} else {
					this.renderer
							.drawItem(g, i, x, y, this.itemSize, 0, this.itemLength);
				}
				g.setClipRect(x, y, this.itemSize, GameConstants.baseLevel);
				this.renderer.drawItemIn(g, i, x, y, this.itemSize, 0, this.itemLength, null);
				x += this.itemSize;
			}
		} else {
			for (int i = 0; i < this.itemCount; i++) {
				// Vertical cells are clipped to GameConstants.activeCount in width and itemSize in
				// height.
				g.setClipRect(x, y, GameConstants.activeCount, this.itemSize);
				this.renderer.drawFocusedItemIn(g, i, x, y, 0, this.itemSize, this.itemLength, null);
				g.setClipRect(x, y, GameConstants.activeCount, this.itemSize);
				if (i == this.focusIndex) {
					this.renderer.drawFocusedItem(g, i, x, y, 0, this.itemSize,
							this.itemLength);
				} else {
					this.renderer
							.drawItem(g, i, x, y, 0, this.itemSize, this.itemLength);
				}
				g.setClipRect(x, y, GameConstants.activeCount, this.itemSize);
				this.renderer.drawItemIn(g, i, x, y, 0, this.itemSize, this.itemLength, null);
				y += this.itemSize;
			}
		}
	}

	public void setRenderer(BattleRenderer battleBeginView) {
		this.renderer = battleBeginView;
	}

	public int getItemCount() {
		return this.itemCount;
	}
}
