/*
 * TreeNode built from a label only, adding a zero-initialised private index.
 */
package app.rennevex.app_gain_city.network.model;

public class ChildNode extends TreeNode {
    private int index = 0;

    public ChildNode(String label) {
        super(label);
    }

}
