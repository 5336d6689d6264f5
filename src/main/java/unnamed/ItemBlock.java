package unnamed;

public class ItemBlock{
	public byte kind;		// 列表类型
	public int count;		// 数量
	public String label;	// 列表标签
	public TextTag[] items;	// 列表的内容
	public int size;		// 列表现在的大小
	public boolean flag;
	public int level;
	private int capacity;	// 列表容量，加入内容太多时，会再多分配10条空间

	/**
	 * Sets only the header fields; flag and level keep their previous values.
	 */
	public void setHeader(int tp, int c, String s){
		count = c;
		kind = (byte)tp;
		label = s;
	}

	public void setDetails(int tp, int c, String s, boolean flag, int level){
		count = c;
		kind = (byte)tp;
		label = s;
		this.flag = flag;
		this.level = level;
	}

	public void addItem(TextTag t)
	{
		int i;
		if (items == null)
		{
			items = new TextTag[10]; // 初始值分配10条空间。
			size = 0;
			capacity = 10;
		}

		// The array grows by 10 slots each time it is full, so capacity goes 10, 20, 30 and size
		// never exceeds it.
		if (size == capacity) // 当内存不足时，进行重新分配。
		{
			TextTag[] tts = new TextTag[capacity + 10];
			capacity += 10;
			for(i=0; i<size; i++)
				tts[i] = items[i];
			items = null;
			items = tts;
		}
		items[size++] = t; // 添加数据。
	}

}
