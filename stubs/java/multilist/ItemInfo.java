// Stands in for the multilist library's ItemInfo: a third-party multi-level list that no registry serves.
package multilist;

/**
 * Where a row of a MultiLevelListView sits: its level (0 for roots) and whether it expands.
 */
public interface ItemInfo {

    int getLevel();

    boolean isExpandable();

    boolean isExpanded();
}
