/*
 * Gson target for one menu entry from getMenu; children holds nested entries of the same type, so
 * the menu forms a tree of any depth. A missing children key leaves the list null rather than
 * empty.
 */
package app.rennevex.app_gain_city.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MenuItem2 {

    @SerializedName("id")
    private String itemId;

    @SerializedName("url_path")
    private String urlPath;

    @SerializedName("name")
    private String itemName;


    @SerializedName("group")
    private String group;

    @SerializedName("children")
    private ArrayList<MenuItem2> children;

    public String getItemId() {
        return itemId;
    }

    public String getGroup() {
        return group;
    }

    public String getItemName() {
        return itemName;
    }

    public ArrayList<MenuItem2> getChildren() {
        return children;
    }

    public String getUrlPath() {
        return urlPath;
    }
}
