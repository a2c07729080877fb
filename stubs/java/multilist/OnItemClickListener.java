// Stands in for the multilist library's OnItemClickListener: a third-party multi-level list that no registry serves.
package multilist;

import android.view.View;

/**
 * Told of taps on the rows of a MultiLevelListView.
 */
public interface OnItemClickListener {

    void onItemClicked(MultiLevelListView parent, View view, Object item, ItemInfo itemInfo);

    void onGroupItemClicked(MultiLevelListView parent, View view, Object item, ItemInfo itemInfo);
}
