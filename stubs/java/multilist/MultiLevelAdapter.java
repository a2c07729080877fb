// Stands in for the multilist library's MultiLevelAdapter: a third-party multi-level list that no registry serves.
package multilist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a tree of items as rows; expanding an item inserts its sub-items, one level deeper, below it.
 */
public abstract class MultiLevelAdapter extends BaseAdapter {

    private final List<Node> rows = new ArrayList<Node>();

    public abstract List<?> getSubItems(Object object);

    public abstract boolean isExpandable(Object object);

    public abstract View getViewForItem(Object object, View convertView, ItemInfo itemInfo);

    public void setItems(List<?> items) {
        rows.clear();
        addRows(0, items, 0);
        notifyDataSetChanged();
    }

    private void addRows(int position, List<?> items, int level) {
        for (Object item : items) {
            rows.add(position++, new Node(item, level, isExpandable(item)));
        }
    }

    // expands a collapsed row, or removes the rows below it that are deeper than it
    void toggle(int position) {
        Node node = rows.get(position);
        if (node.expanded) {
            while (position + 1 < rows.size() && rows.get(position + 1).level > node.level) {
                rows.remove(position + 1);
            }
        } else {
            addRows(position + 1, getSubItems(node.item), node.level + 1);
        }
        node.expanded = !node.expanded;
        notifyDataSetChanged();
    }

    ItemInfo getItemInfo(int position) {
        return rows.get(position);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position).item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getViewForItem(getItem(position), convertView, rows.get(position));
    }

    private static class Node implements ItemInfo {
        final Object item;
        final int level;
        final boolean expandable;
        boolean expanded;

        Node(Object item, int level, boolean expandable) {
            this.item = item;
            this.level = level;
            this.expandable = expandable;
        }

        public int getLevel() {
            return level;
        }

        public boolean isExpandable() {
            return expandable;
        }

        public boolean isExpanded() {
            return expanded;
        }
    }
}
