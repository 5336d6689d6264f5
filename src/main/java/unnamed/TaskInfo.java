/*
 * Holds a task's id and name, plus details filled in later by parseInfo, which lays out the markup
 * as RichText and splits off the target and award. The item getters read that RichText and return
 * 0 or an empty string before any parse.
 */
package unnamed;

class TaskInfo {

	private RichText data;
	private String target;
	private String award;
	private short id;
	private String name;
	private boolean loaded;

	TaskInfo(int id, String name) {
		this.id = (short) id;
		this.name = name;
		this.loaded = false;
	}

	public int getRewardIndex(int index) {
		return this.data.tagStarts[index];
	}

	/**
	 * Clears only loaded and target. data and award keep their old values, so the getters still
	 * read them.
	 */
	public void reset() {
		this.loaded = false;
		this.target = null;
	}

	// Parses "markup|target" or "markup|target|award[|...]".
	public void parseInfo(String info) {
		Tools.logDebug("task getinfo " + info);

		this.loaded = true;
		// info needs at least one '|', since without one substring(0, -1) throws. Example: "m|t"
		// sets target "t" and leaves award unchanged, while "m|t|a|x" sets award "a".
		int separator = info.indexOf('|');
		String markup = info.substring(0, separator);
		this.data = new RichText();
		this.data.layout(markup, Tools.panelHeight);
		int start = separator + 1;
		separator = info.indexOf('|', start);
		if (separator == -1) {
			this.target = info.substring(start);
		} else {
			this.target = info.substring(start, separator);
			start = separator + 1;
			separator = info.indexOf('|', start);
			if (separator != -1) {
				this.award = info.substring(start, separator);
				Tools.logDebug("task getInfo target :" + markup + ", desc :" + this.target
						+ ", award:" + this.award);
			} else {
				this.award = info.substring(start);
			}
		}

	}

	public int getId() {
		return this.id;
	}

	public int getItemValue1(int index) {
		return this.data != null ? this.data.tags[index].value : 0;
	}

	public int getItemValue2(int index) {
		return this.data != null ? this.data.tags[index].level : 0;
	}

	public String getName() {
		return this.name;
	}

	public int getItemValue3(int index) {
		return this.data != null ? this.data.tags[index].rank : 0;
	}

	/**
	 * Ids of 10000 and above are never ready. Lower ids are ready from parseInfo until reset.
	 */
	public boolean isReady() {
		return this.id >= 10000 ? false : this.loaded;
	}

	public String getItemName(int index) {
		return this.data != null ? this.data.texts[this.data.tagStarts[index]] : "";
	}

	public boolean isLoaded() {
		return this.loaded;
	}

	public RichText getRewardInfo() {
		return data;
	}

	public String getTarget() {
		return target;
	}

	public String getAward() {
		return award;
	}

	public int getTotal() {
		return this.data != null ? this.data.tagCount : 0;
	}
}
