/*
 * TreeNode built from a label only, with no behaviour of its own.
 */
package app.rennevex.app_gain_city.network.model;

public class RootNode extends TreeNode {

    public RootNode(String label) {
        super(label);
    }


}
