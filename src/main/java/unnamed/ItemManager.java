/*
 * Keeps item definitions in an array sorted by id, loaded from a resource file and searched by
 * binary search. getItem is the entry point: on a miss it inserts a placeholder and asks the
 * engine for the definition. Once the placeholder is stored, later lookups find it instead of
 * asking again.
 */
package unnamed;

import java.io.InputStream;

class ItemManager {

	/** 物品管理器的全局唯一实例。 */
	private static ItemManager instance;

	/** 物品定义数组，持有所有已缓存的物品静态信息。 */
	private ItemInfo[] items;

	/** 当前已加载的物品总数。 */
	private short count;

	/** 数组的容量上限，比加载的物品数多10个，供后续追加物品使用。 */
	private short capacity;

	/** 构造物品管理器，根据路径加载物品定义文件。 */
	private ItemManager(String path) {
		this.load(path);
	}

	/**
	 * 获取物品管理器的单例实例，首次调用时加载物品定义文件。
	 * @return 物品管理器的全局唯一实例
	 */
	public static ItemManager getInstance() {
		if (instance == null) {
			instance = new ItemManager("/res/dat/item.dat");
		}
		return instance;
	}

	/**
	 * 在已排序的物品数组中通过二分查找定位指定ID的物品下标。
	 * @param id 要查找的物品ID
	 * @return 找到时返回数组下标，未找到时返回-1
	 */
	private int findIndex(int id) {
		if (items == null) {
			// Loads lazily if the array is missing. The search assumes ids ascend, which the file
			// order and addItem keep.
			this.load("/res/dat/item.dat");
		}
		int lo = 0;
		int hi = (int)this.count - 1;
		int idx;
		while (true) {
			idx = (hi + lo) / 2;
			if (id == items[idx].id) break;
			// Example with ids 3, 7, 9 and id 8: idx 1 sends lo to 2, then idx 2 holds 9 and
			// equals lo, so the result is -1.
			if (lo == hi) { idx = -1; break; }
			if (id < items[idx].id) {
				if (idx == lo) { idx = -1; break; }
				hi = idx - 1;
			} else {
				if (idx == hi) { idx = -1; break; }
				lo = idx + 1;
			}
		}
		return idx;
	}

	/**
	 * 根据物品ID获取物品定义信息，若不存在则创建默认对象并请求其定义。
	 * @param id 物品ID
	 * @return 物品定义对象的引用
	 */
	public ItemInfo getItem(int id) {
		ItemInfo info;
		int idx = this.findIndex(id);
		if (idx == -1) {
			Tools.logDebug("<ItemManager>getItem:no such item(" + id + ")");
			info = new ItemInfo(id);
			ItemManager.getInstance().addItem(info);
			GameEngine.requestItemDef(id);
		} else {
			info = items[idx];
		}
		return info;
	}

	/**
	 * 将物品定义添加到已排序的数组中，保持按ID升序排列顺序。
	 * @param item 要添加的物品定义对象
	 */
	public void addItem(ItemInfo item) {
		// When count has reached capacity the item is not stored.
		if (count < capacity) {
			short pos = count;
			Tools.logDebug("<GameEngine>addItem:" + item.id + "," + pos);
			int insertAt = pos;
			// Inserts before the first larger id and after any equal ones: adding 5 to 3, 7, 9
			// shifts 7 and 9 right, giving 3, 5, 7, 9.
			for (int i = 0; i < count; ++i) {
				if (item.id < items[i].id) {
					insertAt = i;
					break;
				}
			}
			for (int i = count - 1; i >= insertAt; --i) {
				items[i + 1] = items[i];
			}
			items[insertAt] = item;
			count++;
		}
	}

	/**
	 * 从资源文件中加载物品定义数据，将每条记录解析并存入数组。
	 * @param path 物品定义资源路径
	 * @return 始终返回true
	 */
	public boolean load(String path) {
		byte[] header = new byte[2048];
		InputStream in = null;
		try {
			in = Tools.openCommonAsset(path);
		} catch (Exception e) {}
		try {
			in.read(header, 0, 2);
			count = Tools.readShort(header, 0);
			capacity = (short)(count + 10);
			items = new ItemInfo[capacity];
			for (int i = 0; i < count; ++i) {
				// Each record has a six-byte head (id short, level, posX, enabled flag, name
				// length n), then n name bytes and a posY short. With n 4 the second read fills
				// bytes 6 to 11, name 6 to 9 and posY 10 to 11.
				in.read(header, 0, 6);
				in.read(header, 6, header[5] + 2);
				ItemInfo info = new ItemInfo();
				info.id = Tools.readShort(header, 0);
				info.level = header[2];
				info.posX = header[3];				
				if (header[4] == 0) {
					info.enabled = false;
				}
				else {
					info.enabled = true;
				}
				int off = header[5];
				info.name = Tools.readString(header, 6, off);
				info.posY = Tools.readShort(header, off + 6);
				int end = off + 6 + 2;
				info.visible = true;
				items[i] = info;
			}
			in.close();
			return true;
		} catch (Exception e2) {
			Tools.logDebug(e2.toString());
		}
		return true;
	}
}
