/*
 * Callback that receives the current sort field and order each time SortSettings loads or changes
 * them.
 */
package app.device;

public interface SortListener {
    void onSortChanged(SortSettings.SortField field, SortSettings.SortOrder order);
}
