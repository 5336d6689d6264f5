package unnamed;

class ItemInfo2 {
	final ChatPanel owner;
	int id;
	String name;
	String leader;
	int rank;
	int activity;
	int level;
	String slogan;

	ItemInfo2(ChatPanel owner) {
		this.owner = owner;
	}

}
