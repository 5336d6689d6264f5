package unnamed;

/**
 * One game server of MainCanvas.serverList (packet 103, or the guest reply 157): name, host
 * address (text), port (value), handshake id (level) and status, tied to its MainCanvas owner.
 */
public class TextEntry {

	public String name;
	public String text;
	public int value;
	public int level;
	public byte serverStatus;

	final MainCanvas owner;

	/**
	 * 构造文本条目实例，关联所属的画布管理器。
	 * @param owner 主画布管理器引用
	 */
	public TextEntry(MainCanvas owner) {
		this.owner = owner;
	}
}
