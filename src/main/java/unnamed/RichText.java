/*
 * Splits markup text into colored segments that fit a pixel width, then draws them line by line.
 * layout() fills four parallel arrays (text, color, x offset, line-start flag) through addSegment.
 * Tag spans are stored separately, along with the index of the segment they belong to. drawText()
 * walks the segments, and draw() clips and scrolls that output by whole lines.
 */
package unnamed;

public class RichText
{
	/**
	 * Parallel per-segment arrays; only the first size entries are valid. They start at 15 entries
	 * and grow together by 5.
	 */
	public String[] texts = new String[15];
	public int[] colorIds = new int[15];
	public short[] widths = new short[15];
	public boolean[] lineStarts = new boolean[15];

	/**
	 * tagStarts[k] is the segment index that tags[k] was laid out as. tagCount is the number of
	 * valid entries.
	 */
	RewardData[] tags; int[] tagStarts; int tagCount;
	int segmentCount;
	
	// palette for the [c1]..[c7] markup; [c0] resets to the default color
	private static int[] colors = {
		0xFF0000,
		0x00B500,
		0x0000FF,
		0,
		0xFFFF00,
		0xFFFFFF,
		0x9400D3,
	};
	
	/**
	 * Length of the four segment arrays, kept in step by grow(). It is a byte.
	 */
	byte capacity = 15;
	public int size = 0;

	RichText()
	{
	}

	public RichText(String text, int width)
	{
		layout(text, width);
		Tools.log("Com constru    s = " + text);
	}

	/**
	 * Appends one segment, growing the arrays first when full. Returns the new segment's index so
	 * a tag can refer to it.
	 */
	private int addSegment(String text, int color, boolean newLine, int width)
	{
		if (size==capacity) grow();
		texts[size] = text; 
		colorIds[size] = color; lineStarts[size]=newLine; widths[size]=(short)width;
		size++;
		return size-1;
	}

	/**
	 * Wraps text in color markup that resets afterwards: wrapColor("x", 2) gives "[c2]x[c0]".
	 */
	public static String wrapColor(String text,int colorCode) {
		return "[c"+colorCode+"]"+text+"[c0]";
	}
	
	/**
	 * Copies all four arrays into ones 5 entries longer, so the segment indexes stay the same.
	 */
	private void grow()
	{
		String[] newTexts = new String[capacity+5];
		int[] newColorIds = new int[capacity+5];
		short[] newWidths = new short[capacity+5];
		boolean[] newLineStarts = new boolean[capacity+5];
		for (int j=0; j<capacity; j++)
		{
			newTexts[j] = texts[j]; 
			newColorIds[j] = colorIds[j]; newWidths[j] = widths[j]; newLineStarts[j]=lineStarts[j]; 
		}
		
		texts = null; colorIds = null; widths = null; lineStarts = null;
		texts = newTexts; colorIds = newColorIds; widths = newWidths; lineStarts = newLineStarts;
		capacity+=5;
	}



	/**
	 * Parses a spec of the form "type,param1,param2"; with fewer than two commas no tag is
	 * recorded. The tag arrays start with 5 entries and grow by 5 when full.
	 */
	private void addTag(int segmentIndex, String text, String tagSpec)
	{
		int comma = tagSpec.indexOf(',');
		if (comma!=-1)
		{
			int type = Tools.parseIntSafe(tagSpec.substring(0, comma));
			int paramStart = comma+1;
			comma = tagSpec.indexOf(',', paramStart);
			if (comma!=-1)
			{
				int param1 = Tools.parseIntSafe(tagSpec.substring(paramStart, comma));
				int param2 = Tools.parseIntSafe(tagSpec.substring(comma+1));
				if (tags==null)
				{
					tags = new RewardData[5];
					tagStarts = new int[5];
					tagCount = 0;
				}
				else if (tagCount == tags.length)
				{
					RewardData[] t = new RewardData[tagCount + 5];
					int[] st = new int[tagCount + 5];
					System.arraycopy(tags, 0, t, 0, tagCount);
					System.arraycopy(tagStarts, 0, st, 0, tagCount);
					tags = t; tagStarts = st;
				}
				tags[tagCount] = new RewardData();
				tags[tagCount].text = text;
				tags[tagCount].value = (short)type;
				tags[tagCount].level = (byte)param1;
				tags[tagCount].rank = (byte)param2;
				tagStarts[tagCount] = segmentIndex;
				tagCount++;
			}
		}
	}

	/**
	 * Color id -1 is drawn as color 0. A line-start segment first moves y down one lineHeight and
	 * draws at x, so the first line lands at y + lineHeight. Other segments draw at x plus their
	 * stored offset.
	 */
	public static void drawText(CanvasGraphics g,RichText text,int x,int y,int lineHeight)
	{
		for (int j=0; j<text.size; j++)
		{
			if (text.colorIds[j]== -1) {
				g.setColor(0);
			} else {
				g.setColor(text.colorIds[j]);
			}
			int drawX;
			if (text.lineStarts[j])
			{
				y+= lineHeight;
				drawX = x;
			}

			else {
				drawX = x + text.widths[j];
			}
			g.drawString(text.texts[j], drawX, y, 20);
		}

	}

	public int countLines()
	{
		int lines = 0;
		int i=0;
		while ( i<size) {
			if(lineStarts[i]) {
				lines++;
			}
			i++;
		}

		return lines;
	}

	/**
	 * Clips to maxWidth by lineCount lines and shifts drawing up by scrollLines lines, so
	 * scrolling moves in whole lines.
	 */
	public void draw(CanvasGraphics g, RichText text, int x,int y,int lineHeight,int scrollLines,int lineCount)
	{
		g.setClipRect(x,y,maxWidth,lineCount*lineHeight);
		g.setColor(0xFFFFFF);
		drawText(g,this,x,y-scrollLines*lineHeight,lineHeight);
	}


	int maxWidth;

	/**
	 * Greedy wrap: characters are added while the line's width stays within width. '|' forces a
	 * break, [cN] changes color and [d...]text[/d] adds a tag. A segment's offset is the line
	 * width reached when it began.
	 */
	public void layout(String text,int width)
	{
		maxWidth = width;
		int length = text.length();
		String laststr = "";
		boolean new_line = true;
		int segX = 0;
		widths[0] = 0;
		int start = 0;
		int lastc = -1, curW = 0;
		while (start<length) {
			char ch = text.charAt(start);
			// A forced break flushes the pending text even when it is empty, so "||" gives an
			// empty line.
			if (ch == '|') {
				addSegment(laststr, lastc, new_line, segX);
				curW = 0;
				laststr = "";
				new_line = true;
				start++;
				continue;
			}
			// Markup is only recognised with at least four characters left from the '['.
			if (ch == '[' && start + 3 < length) {
				char cNum = text.charAt(start + 2);
				// color markup: [c0]..[c7]
				if (text.charAt(start + 1) == 'c' && cNum >= '0' && cNum <= '7' && text.charAt(start + 3) == ']') {
					start += 4;
					if (laststr.length() > 0) {
						segmentCount++;
						addSegment(laststr, lastc, new_line, segX);
						new_line = false;
					}
					laststr = "";
					if (cNum == '0') {
						lastc = -1; segX = curW;
						continue;
					}
					// [c1] to [c7] index colors[0] to colors[6]. The offset is set so the next
					// segment starts where the previous text ended.
					lastc = colors[cNum - '1']; segX = curW;
					continue;
				}
				// tag markup: [d<type>,<param1>,<param2>]text[/d]
				if (text.charAt(start + 1) == 'd') {
					if (laststr.length() > 0) {
						addSegment(laststr, lastc, new_line, segX);
						laststr = "";
						new_line = false;
					} else {
						curW = segX;
					}
					int closeIdx = text.indexOf(']', start + 1), endIdx = text.indexOf("[/d]", closeIdx + 1);
					start += 2;
					String tagSpec = text.substring(start, closeIdx), tagText = text.substring(closeIdx + 1, endIdx);
					if (Tools.getStringWidth(tagText) + curW > width) {
						curW = 0;
						new_line = true;
					}
					// A tag's text becomes its own segment with color 255, moved to a new line if
					// it would overflow. Its index is then passed to addTag with the text between
					// "[d" and ']'.
					addTag(addSegment(tagText, 255, new_line, curW), tagText, tagSpec);
					endIdx += 4;
					curW = Tools.getStringWidth(tagText) + curW;
					new_line = false;
					start = endIdx;
					segX = curW;
					continue;
				}
			}
			// With width 100 and 10-pixel characters, ten characters fit (100 <= 100). The
			// eleventh flushes them and starts a new line with itself, with curW = 10.
			int len = Tools.measureChar(ch);
			if (len + curW <= width) {
				curW += len;
				laststr += ch;
				start++;
				continue;
			}
			if (laststr.length() > 0) addSegment(laststr, lastc, new_line, segX);
			segX = 0;
			new_line = true;
			laststr = String.valueOf (ch);
			start++;
			curW = len;
		}

		// Flushes the last pending text. Trailing empty text adds no segment.
		if (laststr.length() > 0) addSegment(laststr, lastc, new_line, segX);
	}
}
