/*
 * Tree node over a PathGraph, identified by index. allocate sizes its child array, and addChild
 * fills it in order.
 */
package unnamed;

class TreeNode
{

    TreeNode(PathGraph pathgraph, int i)
    {
        tree = pathgraph;
        index = i;
    }

    /**
     * clear needs allocate to have run first. It nulls the entries and the parent but keeps
     * childCount.
     */
    void clear()
    {
        for(int i = 0; i < children.length; i++)
            children[i] = null;

        parent = null;
    }

    void allocate(int i)
    {
        childCount = 0;
        children = new TreeNode[i];
    }

    /**
     * Adding more children than allocate sized throws an ArrayIndexOutOfBoundsException.
     */
    void addChild(TreeNode treenode)
    {
        children[childCount++] = treenode;
    }

    TreeNode children[];
    final PathGraph tree;
    TreeNode parent;
    int childCount;
    int index;
}
