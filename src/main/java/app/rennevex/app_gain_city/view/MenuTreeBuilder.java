/*
 * Turns menu item lists into tree nodes for display. Entries that have children become ChildNode
 * objects that carry those children for later expansion, and leaf entries become RootNode objects.
 * Top-level nodes come from the global menu list, and deeper levels come from a node's stored
 * children through the same conversion. isCategory tells the two kinds apart.
 */
package app.rennevex.app_gain_city.view;

import java.util.ArrayList;
import java.util.List;

import app.rennevex.app_gain_city.AppGlobals;
import app.rennevex.app_gain_city.network.model.ChildNode;
import app.rennevex.app_gain_city.network.model.MenuItem2;
import app.rennevex.app_gain_city.network.model.RootNode;
import app.rennevex.app_gain_city.network.model.TreeNode;

public class MenuTreeBuilder {

    public static List<TreeNode> buildRootNodes() {
        ChildNode root = new ChildNode("root");
        return buildChildNodes(root);
    }

    /**
     * Builds nodes from the global menu items; the given parent is not used.
     */
    public static List<TreeNode> buildChildNodes(TreeNode parent) {
        return convertItems(AppGlobals.menuItems);
    }

    public static List<TreeNode> buildNodeChildren(TreeNode node) {
        return convertItems(node.getChildren());
    }

    public static List<TreeNode> convertItems(ArrayList<MenuItem2> items) {
        List<TreeNode> treeNodes = new ArrayList<>();
        TreeNode treeNode;
        for (MenuItem2 item : items) {
            // A non-null, non-empty child list makes a ChildNode that keeps the children so
            // buildNodeChildren can expand it later; a null or empty list makes a RootNode with
            // none.
            if (item.getChildren() != null && item.getChildren().size() != 0) {
                treeNode = new ChildNode(item.getItemName());
                treeNode.setChildren(item.getChildren());
                // A blank or whitespace-only item id gives depth 0; otherwise the id is parsed as
                // an int, so "2" gives depth 2 and a non-numeric id throws NumberFormatException,
                // ending the whole conversion.
                if (item.getItemId().trim().length() == 0) {
                    treeNode.setDepth(0);
                } else {
                    treeNode.setDepth(Integer.parseInt(item.getItemId()));
                }
                treeNode.setUrl(item.getUrlPath());
                treeNode.setCode(item.getGroup());
            } else {
                treeNode = new RootNode(item.getItemName());
                if (item.getItemId().trim().length() == 0) {
                    treeNode.setDepth(0);
                } else {
                    treeNode.setDepth(Integer.parseInt(item.getItemId()));
                }
                treeNode.setUrl(item.getUrlPath());
                treeNode.setCode(item.getGroup());
            }
            // Output order and size match the input list one for one.
            treeNodes.add(treeNode);
        }

        return treeNodes;
    }

    public static boolean isCategory(TreeNode treeNode) {

        // True only for nodes built from items that had children.
        return treeNode instanceof ChildNode;
    }
}
