/*
 * Lazily created singleton that caches up to 20 Animations by key in insertion order. getPicture
 * and loadPicture load /res/pic/<name>.png, scaled or as is. On a key hit they return a copy of
 * the cached animation rebound to that sheet. On a miss they build and cache a new animation and
 * return the cached instance itself. When the cache is full, the oldest entry is dropped by
 * shifting every slot down one, and the new entry goes in slot 19.
 */
package unnamed;

class SpriteCache {
	private short size = 0;
	private String[] keys = new String[20];
	private Animation[] pictures = new Animation[20];
	private static SpriteCache instance = null;

	private SpriteCache() {
	}

	private int addPicture(Picture image, String key) {
		short index = 19;
		Animation anim = new Animation();
		anim.loadFromSheet(image, key);
		// 缓存已满时丢弃最早的一项
		if (size >= 20) {
			for (int i = 0; i < 19; i++) {
				pictures[i] = pictures[i + 1];
				keys[i] = keys[i + 1];
			}
			pictures[19] = null;
			pictures[19] = anim;
			keys[19] = key;
			return index;
		} else {
			keys[size] = key;
			pictures[size] = anim;
			index = size;
			size++;
			return index;
		}
	}

	private int indexOfKey(String key) {
		for (int i = 0; i < size; i++) {
			if (keys[i].compareTo(key) == 0)
				return i;
		}
		return -1;
	}

	public static SpriteCache getInstance() {
		if (instance == null)
			instance = new SpriteCache();
		return instance;
	}

	public Animation getPicture(String name, String key) {
		Picture image = ImageManager.getInstance().getScaledByName("/res/pic/" + name + ".png");
		Animation anim = null;
		int index = indexOfKey(key);
		if (index >= 0) {
			anim = pictures[index].copy();
			anim.setSheet(image);
		} else {
			int newIndex = addPicture(image, key);
			if (newIndex >= 0)
				anim = pictures[newIndex];
		}
		return anim;
	}
	public Animation loadPicture(String name, String key) {
		Picture image = ImageManager.getInstance().getByName("/res/pic/" + name + ".png");
		Animation anim = null;
		int index = indexOfKey(key);
		if (index >= 0) {
			anim = pictures[index].copy();
			anim.setSheet(image);
		} else {
			int newIndex = addPicture(image, key);
			if (newIndex >= 0)
				anim = pictures[newIndex];
		}
		return anim;
	}
}
