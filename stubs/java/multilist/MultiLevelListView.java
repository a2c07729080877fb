// Stands in for the multilist library's MultiLevelListView: a third-party multi-level list that no registry serves.
package multilist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A list of the adapter's rows; a tap on an expandable row opens or closes it, a tap on a leaf is reported.
 */
public class MultiLevelListView extends ListView implements AdapterView.OnItemClickListener {

    private MultiLevelAdapter adapter;
    private multilist.OnItemClickListener listener;

    public MultiLevelListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnItemClickListener(this);
    }

    public void setAdapter(MultiLevelAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter);
    }

    public void setOnItemClickListener(multilist.OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ItemInfo itemInfo = adapter.getItemInfo(position);
        Object item = adapter.getItem(position);
        if (itemInfo.isExpandable()) {
            adapter.toggle(position);
            if (listener != null) {
                listener.onGroupItemClicked(this, view, item, itemInfo);
            }
        } else if (listener != null) {
            listener.onItemClicked(this, view, item, itemInfo);
        }
    }
}
