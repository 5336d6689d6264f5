package unnamed;

public class ItemBlock{
	public byte kind;		// 列表类型
	public int senderId;		// 发送者ID
	public String senderName;	// 发送者名字
	public TextTag[] pieces;	// 列表的内容
	public int pieceCount;		// 列表现在的大小
	public boolean hasBadge;
	public int badgeType;
	private int capacity;	// 列表容量，加入内容太多时，会再多分配10条空间

	/**
	 * Sets only the header fields; hasBadge and badgeType keep their previous values.
	 */
	public void init(int tp, int id, String name){
		senderId = id;
		kind = (byte)tp;
		senderName = name;
	}

	public void initBadged(int tp, int id, String name, boolean hasBadge, int badgeType){
		senderId = id;
		kind = (byte)tp;
		senderName = name;
		this.hasBadge = hasBadge;
		this.badgeType = badgeType;
	}

	public void addPiece(TextTag t)
	{
		int i;
		if (pieces == null)
		{
			pieces = new TextTag[10]; // 初始值分配10条空间。
			pieceCount = 0;
			capacity = 10;
		}

		// The array grows by 10 slots each time it is full, so capacity goes 10, 20, 30 and pieceCount
		// never exceeds it.
		if (pieceCount == capacity) // 当内存不足时，进行重新分配。
		{
			TextTag[] tts = new TextTag[capacity + 10];
			capacity += 10;
			for(i=0; i<pieceCount; i++)
				tts[i] = pieces[i];
			pieces = null;
			pieces = tts;
		}
		pieces[pieceCount++] = t; // 添加数据。
	}

}
