/*
 * Node whose label is fixed at construction, plus a url, code, depth and a list of MenuItem2
 * children that can all be set later. Children are raw menu entries rather than TreeNode objects,
 * and fields never set stay null or zero.
 */
package app.rennevex.app_gain_city.network.model;

import java.util.ArrayList;

public class TreeNode {
    private String label;
    private ArrayList<MenuItem2> children;
    private String url;
    private String code;
    private int depth;

    public TreeNode(String label) {
        this.label = label;
    }

    public ArrayList<MenuItem2> getChildren() {
        return children;
    }

    public void setChildren(ArrayList<MenuItem2> children) {
        this.children = children;
    }

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setUrl(String url) {
        this.url = url;
    }



    public void setDepth(int depth) {
        this.depth = depth;
    }
}
