/*
 * Guild details held together with the ChatPanel that created them.
 */
package unnamed;

class GuildInfo {
	final ChatPanel owner;
	int id;
	String name;
	String leader;
	int rank;
	int activity;
	int level;
	String slogan;

	GuildInfo(ChatPanel owner) {
		this.owner = owner;
	}

}
