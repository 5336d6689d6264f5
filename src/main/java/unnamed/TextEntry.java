package unnamed;

/**
 * Plain record with name, text, rank and position, tied to its MainCanvas owner.
 */
public class TextEntry {

	public String name;
	public String text;
	public int rank;
	public int position;

	final MainCanvas owner;

	/**
	 * 构造文本条目实例，关联所属的画布管理器。
	 * @param owner 主画布管理器引用
	 */
	public TextEntry(MainCanvas owner) {
		this.owner = owner;
	}
}
