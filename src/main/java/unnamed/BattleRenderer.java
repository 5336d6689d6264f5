/*
 * Callbacks that ButtonGroup and ListLine use to draw rows and read pointer input. For each row
 * they call drawFocusedItemIn, then drawFocusedItem or drawItem, then drawItemIn. ListLine passes
 * null as the listbox argument.
 */
package unnamed;

public interface BattleRenderer {

	void drawFocusedItem(CanvasGraphics g, int index, int x, int y, int width,
			int rowHeight, int style);

	/**
	 * 绘制列表项之前的回调，可在项的区域外绘制内容
	 */
	void drawFocusedItemIn(CanvasGraphics g, int i, int left, int top, int width,
			int rowHeight, int itemStyle, ButtonGroup listbox);

	/**
	 * ListLine calls this at the start of each handleKey. It maps types 5, 6 and 7 itself and
	 * returns any other non-empty event unchanged.
	 */
	ClickResult pollEvent();

	void drawItem(CanvasGraphics g, int i, int left, int top, int width,
			int rowHeight, int itemStyle);

	/**
	 * 绘制列表项之后的回调，可在项的区域外绘制内容
	 */
	void drawItemIn(CanvasGraphics g, int i, int left, int top, int width,
			int rowHeight, int itemStyle, ButtonGroup listbox);

}
