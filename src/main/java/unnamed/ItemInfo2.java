package unnamed;

class ItemInfo2 {
	final ChatPanel owner;
	int id;
	String name;
	String text;
	int count;
	int price;
	int level;
	String extra;

	ItemInfo2(ChatPanel owner) {
		this.owner = owner;
	}

}
