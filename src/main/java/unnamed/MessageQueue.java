package unnamed;

public class MessageQueue {

	private int count = 0;

	private boolean visible;

	private int addCount = 0;

	/** 条目数组，最多保存50个条目。 */
	public ItemBlock[] entries = new ItemBlock[50];

	private boolean dirty = true;

	/**
	 * 构造消息队列。
	 * @param x 未使用
	 */
	public MessageQueue(int x) {
	}

	/**
	 * 添加物品块到队列，队列满时移除最旧条目并追加新条目。
	 * @param item 要添加的物品块
	 */
	public void add(ItemBlock item) {
		int i;
		// A full queue drops the oldest entry and shifts the rest down, so entries stay in arrival
		// order with the newest at index 49.
		if (count == 50) {
			entries[0] = null;
			for (i = 0; i < 49; ++i) {
				entries[i] = entries[i + 1];
			}
			entries[49] = null;
			entries[49] = item;
		} else {
			entries[count] = item;
			count++;
		}
		// addCount keeps growing after the queue is full, while count stays at 50.
		addCount++;
	}

	/**
	 * 设置面板是否可见。
	 * @param visible 是否显示面板
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * 返回面板是否可见。
	 * @return true表示面板已显示
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * 返回消息队列中的条目数量。
	 * @return 当前条目数
	 */
	public int size() {
		return count;
	}
}
