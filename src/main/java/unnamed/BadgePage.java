/*
 * Shows a two-tab page for badges and titles, listing each tab in a ButtonGroup that calls back
 * into this class to draw its rows. init() must run before draw() or update(): it reads the hero,
 * builds both grids for the current layout mode and derives each badge's state from the hero's
 * slots. update() switches tabs, then hands input to the active tab's click handler. The click
 * handlers change the local state arrays, set the hero's values and send the choice through the
 * GameEngine. The two tabs keep state differently: badges in a local array, titles in the hero's
 * own titleStates array.
 */
package unnamed;

class BadgePage implements BattleRenderer
{
	/**
	 * badgeStatusLabels is indexed by badge state (0 and 1 directly, any negative state uses index
	 * 2). titleStatusLabels is indexed directly by the title state 0, 1 or 2.
	 */
	String[] badgeStatusLabels = {"关闭","开启","未获得"};
	String[] titleStatusLabels = {"未获得","关闭","开启"};
	/**
	 * Maps each display row to a badge id; the hero and the server use the id plus one, so 0 can
	 * mean none. Row 0 has id 8 and is sent as 9.
	 */
	static final int[] badgeIds = {8,0,1,2,3,4,5,6,7,9,10,11,12,13,14};
	static final String[] badgeNames = {"六界金箍","魔道金冠","魔道银冠","魔道铜冠","高级师傅","金科状元","银花榜眼","探花小李","小小秀才","魅力女生","诚实男生","英雄王冠","璀璨爱心","蓝魅新月","妖泣滴血"};
	static final String[] badgeDescriptions = {"挑战英雄难度十妖副本获得（7天）","擂台赛第一名获得（7天）","擂台赛第二名获得（7天）","擂台赛第三名获得（7天）","成为高级师傅且有三名徒弟出师","答题活动第一名（7天）","答题活动第二名（7天）","答题活动第三名（7天）","答题活动初试（7天）","魅力女生活动","诚实男生活动","挑战赛或充值奖励（7天）","活动或充值奖励（7天）","活动或充值奖励（7天）","活动或挑战赛奖励（7天）"};

	private Animation[] badgeSprites;
	public ButtonGroup badgeGrid, titleGrid;

	/**
	 * Badge state per display row: -1 not owned, 0 owned but not worn, 1 worn. At most one row
	 * holds 1 after a click.
	 */
	private byte[] badgeStates; private GameEngine screen;
	private int tabIndex = 0; private Role playerData;

	public BadgePage(GameEngine a)
	{
		// badgeStates is sized to the badge list here, but its values are only filled in by
		// init().
		screen = a; badgeStates = new byte[badgeNames.length];
	}

	/** Opened by the server (its panel 2): the badge and title page, as the Role menu's 荣誉勋章. */
	static void open() { MainCanvas.getInstance().getGameView().enterLoadingState(); }

	private String getTitleName(int i) { return playerData.titleNames[i]; }

	/**
	 * Given -1, sends 0, meaning no badge. Given a row, sets the hero's badge and sends the row's
	 * id plus one.
	 */
	private void selectBadge(int i)
	{
		if (i==-1) screen.sendAmount(0);
		else {
			for (int j=0; j<badgeNames.length && j!=i; j++)
				if (badgeStates[j]==1) { badgeStates[j]=0; }

			playerData.setTitleBadge(badgeIds[i]+1); screen.sendAmount(badgeIds[i]+1);
		}
	}

	private void drawBadgeGrid(CanvasGraphics g) { badgeGrid.draw(g); }

	/**
	 * Stores the title index on the hero and sends the same index, so -1 both clears the hero's
	 * title and reports the clear.
	 */
	private void equipTitle(int i)
	{
		playerData.setTitleId(i);
		screen.sendCityName(i);
	}

	private void drawTitleGrid(CanvasGraphics g) { titleGrid.draw(g); }

	/**
	 * Handles input for the badge tab and always returns false. Result type 2 toggles the chosen
	 * row. Types 3, 4 and 5 only reset the shared scroll counter.
	 */
	private boolean handleBadgeClick() {
		MainCanvas.getInstance().setPointerHandler(badgeGrid);

		ClickResult result = badgeGrid.handleKey(MainCanvas.getInstance().heroState);
		if (result.type==2)
		{
			// Unowned badges (state -1) ignore clicks.
			int i = result.value;	if (badgeStates[i]<0) {;}
			else {

				if (badgeStates[i]==0) {// 未选中变选中
					badgeStates[i]=1;

					// Other rows drop back to 0 only if owned, so unowned rows keep -1 and their
					// label.
					for (int j=0; j<badgeStates.length; j++) // 而其他的选中去掉
						if (j!=i && badgeStates[j]>=0)
							badgeStates[j]=0;

					selectBadge(i); return false;
				}
				else if (badgeStates[i]==1) {
					// Clicking the worn badge takes it off: 0 is sent to the server and the hero's
					// badge becomes -1.
					badgeStates[i]=0; //1变0就意味着取消
					selectBadge(-1);
					playerData.setTitleBadge(-1);
				}
			}

			return false;
		}

		else if (result.type == 3 || result.type == 4 || result.type == 5) {
			// Resets the scroll counter that Tools keeps for all pages.
			Tools.scrollCountA = 0;
		}

		return false;
	}

	/**
	 * Title-tab input handler, always returns false. Here the states are the hero's titleStates: 0
	 * not obtained, 1 obtained but off, 2 worn.
	 */
	private boolean handleTitleClick() {
		MainCanvas.getInstance().setPointerHandler(titleGrid);

		ClickResult result = titleGrid.handleKey(MainCanvas.getInstance().heroState);
		if (result.type==2)
		{
			int i = result.value;
			// Only obtained titles (state 1 or 2) react. 1 becomes 2 and any other worn title
			// falls back to 1, while 2 becomes 1 and the title is cleared with -1.
			if (playerData.titleStates[i]>0)	{
				if (playerData.titleStates[i]==1) { // 未选中变选中
					playerData.titleStates[i]=2;

					for (int j=0; j<playerData.titleStates.length; j++) // 而其他的选中去掉
						if (j!=i && playerData.titleStates[j]==2)
							playerData.titleStates[j]=1;

					equipTitle(i); return false;
				}
				else if (playerData.titleStates[i]==2) {
					playerData.titleStates[i]=1;
					equipTitle(-1);
				}
			}

			return false;
		}

		else if (result.type == 5) { Tools.scrollCountA = 0; }

		return false;
	}

	/**
	 * Must run before draw() and update(), since the grids and sprites are created here. Grids are
	 * built only for layout modes 0 and 1.
	 */
	public void init()
	{
		playerData = GameEngine.getHero();

		badgeSprites = new Animation[badgeNames.length];

		for (int i=0; i<badgeSprites.length; i++)
		{
			// Every row loads the same "badge" picture. The row's badge id then picks the frame
			// when drawn.
			badgeSprites[i] = SpriteCache.getInstance().loadPicture("badge", "badge");
		}

		// Mode 0 places both grids at fixed coordinates, shifted by the screen offsets on wide
		// screens. Mode 1 uses its own smaller sizes.
		if (MainCanvas.layoutMode == 0)
		{
			if (MainCanvas.isWideScreen)
			{
				badgeGrid = new ButtonGroup(542+MainCanvas.offsetX,74+MainCanvas.offsetY,177,67,5,badgeNames.length,20);
				badgeGrid.setRenderer(this);
				badgeGrid.moveScrollBar(28);
				badgeGrid.getScrollBar().setOffset(581+MainCanvas.offsetX);

				titleGrid = new ButtonGroup(542+MainCanvas.offsetX,74+MainCanvas.offsetY,177,67,5,playerData.titles.length,20);
				titleGrid.setRenderer(this);
				titleGrid.moveScrollBar(28);
				titleGrid.getScrollBar().setOffset(581+MainCanvas.offsetX);
			}
			else
			{
				badgeGrid = new ButtonGroup(542,74,177,67,5,badgeNames.length,20);
				badgeGrid.setRenderer(this);
				badgeGrid.moveScrollBar(28);
				badgeGrid.getScrollBar().setOffset(581);

				titleGrid = new ButtonGroup(542,74,177,67,5,playerData.titles.length,20);
				titleGrid.setRenderer(this);
				titleGrid.moveScrollBar(28);
				titleGrid.getScrollBar().setOffset(581);
			}
		}
		else if (MainCanvas.layoutMode ==1)
		{
			badgeGrid = new ButtonGroup(312, 52, 107, 44, 5, badgeNames.length, 20);
			badgeGrid.setRenderer(this);
			badgeGrid.moveScrollBar(24);
			badgeGrid.getScrollBar().setOffset(217);

			titleGrid = new ButtonGroup(312, 52, 107, 44, 5, playerData.titles.length, 20);
			titleGrid.setRenderer(this);
			titleGrid.moveScrollBar(24);
			titleGrid.getScrollBar().setOffset(217);
		}

		// Every badge starts unowned, then owned and worn ones are marked from the hero's data.
		for (int j=0; j<badgeIds.length; j++)
			badgeStates[j] = -1;

		// Each positive slot value, minus one, is matched against badgeIds. Slot value 9 marks row
		// 0 (id 8) as owned.
		for (int i=0; i<playerData.shortSlots.length; i++)
		{
			if (playerData.shortSlots[i]>0)
			{
				for (int j=0; j<badgeIds.length; j++)
				{
					if (playerData.shortSlots[i]-1==badgeIds[j])
					{
						badgeStates[j] = 0;
					}
				}
			}
		}

		// The worn badge is matched against getBadgeId() minus one, using the same plus-one
		// encoding.
		for (int j=0; j<badgeStates.length; j++)
			if (playerData.getBadgeId()-1==badgeIds[j])
				badgeStates[j] = 1;
	}

	public void draw(CanvasGraphics g)
	{
		MainCanvas.drawDialogAtPosition(g, tabIndex==0? "荣誉勋章" : "获得称谓", "确定", "返回");

		byte b = MainCanvas.layoutMode;
		MainCanvas.drawPanelFrame(g, b);

		// The two tab labels are stacked from hintY, hintWidth apart. The active tab is drawn in a
		// different color from the other.
		int y = Tools.hintY;
		for (int j=0; j<2; j++)
		{
			if (tabIndex==j) g.setColor(0x4FFDFF);
			else g.setColor(0xA8A8A8);
			screen.drawLabelBox(g, Tools.hintX,y, j==0? "勋章" : "称谓", 20);
			y += Tools.hintWidth;
		}

		if (b==0)
		{
			MainCanvas.drawTiledFrame(g, MainCanvas.offsetX + 131, MainCanvas.offsetY + 70, 597, 341);
		}
		else if (b==1)
		{
			MainCanvas.drawTiledFrame(g, 98, 45, 332, 230);
		}

		if (tabIndex==0)
		drawBadgeGrid(g);
		else
		drawTitleGrid(g);
	}

	/**
	 * Draws the focused row. In mode 0 the badge tab scrolls "name(description)" and the title tab
	 * scrolls the title name, then the highlight piece of btnImage1 is drawn at the row. Mode 1
	 * does the same at fixed positions.
	 */
	@Override
	public void drawFocusedItem(CanvasGraphics g,int i,int x,int y,int width,int height,int lineHeight)
	{

		if (MainCanvas.layoutMode == 0)
		{
			if (tabIndex == 0)
			{
				int the_x=170;
				if (MainCanvas.isWideScreen)
				{
					the_x += MainCanvas.offsetX;
				}
				// Centers text vertically in a row about 75 pixels tall. With a 20-pixel font,
				// the_y = y + 37 - 10 = y + 27.
				int the_y=y+(37-(Tools.getFontHeight()>>1));
				Tools.scrollText(g, badgeNames[i]+"("+badgeDescriptions[i]+")", the_x+150, the_y, 178, 5, 0);
				g.setClip(0,0, GameConstants.activeCount, GameConstants.baseLevel);
				Tools.drawImageRegion(g, screen.btnImage1,641,0,177,75,x,y);
			} else {
				g.setColor(0);
				int the_x=170;
				if (MainCanvas.isWideScreen)
				{
					the_x += MainCanvas.offsetX;
				}
				int the_y=y+(37-(Tools.getFontHeight()>>1));
				Tools.resetClip(g);
				// The focused title row reads playerData.titleNames through getTitleName, while
				// unfocused rows in drawItem read playerData.titles.
				Tools.scrollText(g, getTitleName(i), the_x+75, the_y, 178, 5, 0);
				Tools.drawImageRegion(g, screen.btnImage1,641,0,177,75,x,y);
			}
		}
		else if (MainCanvas.layoutMode==1){
			if (tabIndex == 0)
			{
				Tools.scrollText(g, badgeNames[i]+"("+badgeDescriptions[i]+")",214,y+17,132,5,0);
				Tools.resetClip(g);
				Tools.drawImageRegion(g, screen.btnImage1, 107, 55, 107, 55, 319, y);
			} else {
				Tools.scrollText(g, getTitleName(i), 92+67, y+17, 154, 5, 0);
				Tools.drawImageRegion(g, screen.btnImage1, 107, 55, 107, 55, 315, y);
			}
		}
	}

	/**
	 * Paints the focused row's background from pieces of btnImage1, with a different set of pieces
	 * for each tab and each layout mode.
	 */
	@Override
	public void drawFocusedItemIn(CanvasGraphics g,int i, int x, int y, int width, int height,int lineHeight, ButtonGroup list)
	{

		if (MainCanvas.layoutMode == 0)
		{
			int the_x=138;
			if (MainCanvas.isWideScreen)
			{
				the_x += MainCanvas.offsetX;
			}
			if (tabIndex == 0)
			{
				g.setClip(the_x,y,581,75);
				Tools.drawImageRegion(g, screen.btnImage1, 135,0,50,75,the_x,y);
				Tools.drawImageRegion(g, screen.btnImage1, 177,0,25,75,the_x+50,y);
				Tools.drawImageRegion(g, screen.btnImage1, 135,0,506,75,the_x+75,y);
			} else {
				g.setClip(the_x,y,581,75);
				Tools.drawImageRegion(g, screen.btnImage1, 135,0,75,75,the_x,y);
				Tools.drawImageRegion(g, screen.btnImage1, 210,0,239,75,the_x+75,y);
				Tools.drawImageRegion(g, screen.btnImage1, 374,0,90,75,the_x+75+239,y);
				Tools.drawImageRegion(g, screen.btnImage1, 464,0,177,75,the_x+75+329,y);
			}
		} else if (MainCanvas.layoutMode==1)
		{
			if (tabIndex == 0) {
				Tools.drawImageRegion(g, screen.btnImage1, 0,0,28,55,102,y);
				Tools.drawImageRegion(g, screen.btnImage1, 16,0,28,55,129,y);
				Tools.drawImageRegion(g, screen.btnImage1, 0,0,28,55,157,y);
				Tools.drawImageRegion(g, screen.btnImage1, 16,0,28,55,184,y);
				Tools.drawImageRegion(g, screen.btnImage1, 0,55,107,55,212,y);
				Tools.drawImageRegion(g, screen.btnImage1, 0,55,107,55,319,y);
			} else {
				Tools.drawImageRegion(g, screen.btnImage1, 0,0,55,55,102,y);
				Tools.drawImageRegion(g, screen.btnImage1, 55,0,25,55,157,y);
				Tools.drawImageRegion(g, screen.btnImage1, 80,0,80,55,182,y);
				Tools.drawImageRegion(g, screen.btnImage1, 80,0,28,55,262,y);
				Tools.drawImageRegion(g, screen.btnImage1, 174,0,25,55,290,y);
				Tools.drawImageRegion(g, screen.btnImage1, 0,55,107,55,315,y);
			}
		}
	}

	/**
	 * Never reports an event of its own, always returns null.
	 */
	@Override
	public ClickResult pollEvent() { return null; }

	/**
	 * Draws an unfocused row's name in color 0 with the clip reset to the full screen. Badge names
	 * sit further right than title names.
	 */
	@Override
	public void drawItem(CanvasGraphics g, int i, int x, int y, int width, int height, int lineHeight)
	{
		int the_x=170;
		if (MainCanvas.layoutMode == 0)
		{
			if (tabIndex == 0) {
				g.setClip(0,0, MainCanvas.screenWidth, MainCanvas.screenHeight);
				if (MainCanvas.isWideScreen)
				{
					the_x = 170 + MainCanvas.offsetX;
				}
				int the_y=37-(Tools.getFontHeight()>>1)+y;
				g.setColor(0);
				g.drawString(badgeNames[i],the_x+150, the_y, 20);
			} else {
				g.setClip(0,0, MainCanvas.screenWidth, MainCanvas.screenHeight);
				g.setColor(0);
				if (MainCanvas.isWideScreen)
				{
					the_x = 170 + MainCanvas.offsetX;
				}
				int the_y=37-(Tools.getFontHeight()>>1)+y;
				String str = playerData.titles[i];
				g.drawString(str, the_x+75, the_y, 20);
			}
		} else if (MainCanvas.layoutMode==1) {
			int the_y = y+17;
			g.setClip(0,0,MainCanvas.screenWidth,MainCanvas.screenHeight);
			g.setColor(0);
			if (tabIndex == 0)
			{
				g.drawString(badgeNames[i],232, the_y,20);
			} else {
				g.drawString(playerData.titles[i], 177, the_y, 20);
			}
		}
	}

	/**
	 * Draws a row's number (i + 1), in another color when the list marks it highlighted. On the
	 * badge tab it also draws the badge frame and the state label, and on the title tab the title
	 * state label.
	 */
	@Override
	public void drawItemIn(CanvasGraphics g,int i, int x, int y, int width, int height,int lineHeight, ButtonGroup list)
	{

		if (MainCanvas.layoutMode == 0)
		{
			if (tabIndex == 0){
				Tools.resetClip(g);
				int the_x=170;
				if (MainCanvas.isWideScreen)
				{
					the_x += MainCanvas.offsetX;
				}
				int the_y=y+(37-(Tools.getFontHeight()>>1));
				g.setColor(0);
				if (list!=null && list.isHighlighted(i)) {
					g.setColor(0xFF0000);
				}
				g.drawString( Integer.toString((i + 1)),the_x,the_y,17);
				if (badgeSprites[i]!=null)
				{
					badgeSprites[i].drawFrame(g,badgeIds[i],the_x+75,the_y+15,true,0);
				}
				// A state of -1 shows badgeStatusLabels[2], and states 0 and 1 show the label at
				// that index.
				g.drawString(badgeStates[i]<0? badgeStatusLabels[2] : badgeStatusLabels[badgeStates[i]],the_x+147+255,the_y,20);
			} else {
				Tools.resetClip(g);
				int the_x=170;
				if (MainCanvas.isWideScreen)
				{
					the_x += MainCanvas.offsetX;
				}
				int the_y=37-(Tools.getFontHeight()>>1)+y;
				g.setColor(0);
				if (list!=null && list.isHighlighted(i)) {
					g.setColor(0xFF0000);
				}
				g.drawString( Integer.toString((i + 1)),the_x,the_y,17);
				// titleStates values index this array directly, so they must stay within 0 to 2.
				String str = titleStatusLabels[playerData.titleStates[i]];
				g.drawString(str, the_x+147+255, the_y, 20);
			}
		} else if (MainCanvas.layoutMode==1) {
			int the_y = y + 16;
			if (tabIndex == 0) {
				Tools.resetClip(g);
				g.setColor(0);
				if (list!=null && list.isHighlighted(i)) {
					g.setColor(0xFF0000);
				}
				g.drawString(Integer.toString((i + 1)),92+35,the_y,17);
				if (badgeSprites[i]!=null)
				{
					badgeSprites[i].drawFrame(g,badgeIds[i],152+30,the_y+15,true,0);
				}
				g.drawString(badgeStates[i]<0? badgeStatusLabels[2] : badgeStatusLabels[badgeStates[i]],314+30,the_y+0,20);
			} else {
				Tools.resetClip(g);
				g.setColor(0);
				if (list!=null && list.isHighlighted(i)) {
					g.setColor(0xFF0000);
				}
				g.drawString(Integer.toString((i + 1)),92+35,the_y,17);
				g.drawString(titleStatusLabels[playerData.titleStates[i]],310+30,the_y,20);
			}
		}
	}

	/**
	 * Returns true only when flag 262144 is set, because both click handlers always return false.
	 */
	public boolean update() {

		for (int tabIdx=0; tabIdx<2; tabIdx++)
		{
			// Touching a tab label switches to that tab and moves its grid's selection to the
			// first row. Touching the tab already open does nothing.
			if (screen.hitTest(Tools.hintX,Tools.hintY+Tools.hintWidth*tabIdx,Tools.itemWidth,Tools.itemHeight, false) && tabIndex != tabIdx)
			{
				tabIndex = tabIdx;
				if (tabIndex == 0) badgeGrid.setSelectedIndex(0);
				else titleGrid.setSelectedIndex(0);
			}
		}

		// Flags 2 and 4 force the badge or title tab and reset that grid's selection. They are
		// checked in order, so flag 2 wins if both are set.
		if ( screen.hasFlag(2) ) {
			tabIndex = 0;
			badgeGrid.setSelectedIndex(0);
		}
		else if ( screen.hasFlag(4) ) {
			tabIndex = 1;
			titleGrid.setSelectedIndex(0);
		}
		else if ( screen.hasFlag(262144) ) {
			return true;
		}



		// Input then goes to whichever tab is active after the switches above.
		return tabIndex==0? handleBadgeClick() : handleTitleClick();
	}
}
