/*
 * Loads a directed scene graph and a table of map links from a bundled file, then answers
 * reachability with a breadth-first search. hasPath stores the shortest hop sequence, which
 * nextNode hands out one scene at a time, so hasPath must run first.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * 场景之间的路径查找
 *
 */
class PathGraph
{
	private FrameData[] links; //记录链接数据信息
	private byte  linkCount; //链接的数量
	/**
	 * Holds at most one node per scene index, because loadPaths looks up an index before it
	 * creates a node.
	 */
	private Vector allNodes = new Vector(); //所有节点数据信息
	private Vector path = new Vector();

	private TreeNode findNode(int index)
	{
		TreeNode node = null;
		for (int i=0; i<allNodes.size(); i++) {
			node = (TreeNode) allNodes.elementAt(i);
			if (node.index == index)
				return node;
		}
		return null;
	}

	private void buildPath(TreeNode node)
	{
		path.removeAllElements();

		// Prepends each node while walking parents, so path runs from the first step after the
		// source to the destination and leaves out the source, whose parent is null.
		for ( ; node.parent != null; node = node.parent) {
			path.insertElementAt(node, 0);
		}
	}

	public FrameData findLink(int indexX, int indexY)
	{
		for (int i=0; i<linkCount; i++) {
			if (links[i].posX==indexX && links[i].posY==indexY)
				return links[i];
		}

		return null;
	}

	/**
	 * 清除所有的数据信息
	 */
	public void clear()
	{
		int i;

		// 清除节点
		int j = allNodes.size();
		for (i=0; i<j; i++)
			((TreeNode)allNodes.elementAt(i)).clear();
		allNodes.removeAllElements();

		// 清除路经
		j = path.size();
		for (i=0; i<j; i++)
			((TreeNode)path.elementAt(i)).clear();
		path.removeAllElements();

		// 清除链表数据
		for (i=0; i<links.length; i++)
			links[i] = null;
		links = null;
	}

	/**
	 * 从/res/dat/path.dat里中读取地图行走的节点信息.
	 */
	public void loadPaths()
	{
		// 从path.dat中读取地图连接关系。
		InputStream is = null;
		try {
			is = Tools.openCommonAsset("/res/dat/path.dat");
		} catch (Exception e) {
			Tools.logDebug("open path.dat error!");
			return;
		}

		int i, j, o, t, a, n;
		byte[] buf = new byte[2048];
		try{
			// Layout: a short scene count; per scene a short index, a byte child count and that
			// many short child indices; then a byte link count; per link a short posX, byte kind,
			// byte level and short posY. Everything after the count must fit in the one 2048-byte
			// read.
			is.read(buf, 0, 2);
			n = (int) Tools.readShort(buf, 0);
			is.read(buf, 0, 2048);
			Tools.logDebug("GPath init  nscene " + n);

			for (o=0, a=0; o<n; o++) {
				t = (int) Tools.readShort(buf, a); a += 2;
				i = buf[a++];

				TreeNode node = findNode(t);
				if (node == null) {
					node = new TreeNode(this, t);
					allNodes.addElement(node);
				}
				node.allocate(i); // 分配空间

				for (j=0; j<i; j++) {
					t = (int) Tools.readShort(buf, a); a += 2;
					TreeNode child = findNode(t);
					if (child == null) {
						child = new TreeNode(this, t);
						allNodes.addElement(child);
					}
					node.addChild(child); // 添加子节点
				}
			}

			// 加载地图上路径的链接信息。
			linkCount = buf[a++];
			links = new FrameData[linkCount];

			for (i=0; i<linkCount; i++) {

				links[i] = new FrameData();

				links[i].posX = Tools.readShort(buf, a); a += 2;

				links[i].kind = buf[a++];
				links[i].level = buf[a++];

				links[i].posY = Tools.readShort(buf, a);a += 2;
			}

			is.close();
			is = null;
		} catch ( IOException e) {
		}
	}

	public boolean hasPath(int source, int target)
	{
		Vector closed = new Vector();// 存放已经查找过的节点（优先搜索）。
		Vector open = new Vector();// 将要查找的节点。

		TreeNode root = findNode(source);
		TreeNode dest = findNode(target);

		if (root == null || dest == null)
			return false;

		open.addElement(root); // 添加头节点。
		// Clears a parent left over from an earlier search so that buildPath stops at this root.
		root.parent = null;

		// 按照广度优先搜索的原则，解决最短路径问题
		while ( !open.isEmpty() ) {
			TreeNode node = (TreeNode) open.elementAt(0);//取队首元素同时从队列删除
			open.removeElementAt(0);

			// When source equals target, the root matches at once and path ends up empty.
			if (node == dest) { // 如果是我们要找的节点，则表示已找到。
				buildPath(dest);
				return true;
			}

			closed.addElement(node); // 设置为已经查找过的节点。
			for (int j=0; j<node.childCount; j++) {
				TreeNode child = node.children[j];

				// A node gets its parent only on first discovery, which keeps the shortest route.
				// With edges 1 to 2, 1 to 3 and 2 to 3, hasPath(1, 3) gives 3 parent 1 and path
				// [3].
				if (closed.contains(child) || open.contains(child))
					continue;

				child.parent = node;
				open.addElement(child);// 将子节点添加到查询目录中。
			}
		}

		return false;
	}

	/**
	 * 取出路径中的下一个节点编号，路径为空时返回0
	 */
	public int nextNode()
	{
		// An empty path and a scene with index 0 both return 0.
		if (path.isEmpty())
			return 0;
		TreeNode node = (TreeNode)path.elementAt(0);
		path.removeElementAt(0);
		return node.index;
	}

}
