/*
 * Keeps the device list's sort field and order in a lazily created single instance. load()
 * restores them from storage, and each setter stores its change before notifying the one listener.
 * Until load() runs, the values are Name and Ascending, the same defaults load() uses when nothing
 * is stored.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide sort state for the device list, persisted in the "selvitoDeviceList" preferences. It
 * holds one listener.
 */
public class SortSettings {
    public enum SortField {
        Name,
        Signal
    }
    public enum SortOrder {
        Ascending,
        Descending
    }

    private static SortSettings instance;
    private SortField sortField;
    private SortOrder sortOrder;
    private SortListener listener;

    private SortSettings() {
        this.sortField = SortField.Name;
        this.sortOrder = SortOrder.Ascending;
    }

    /**
     * Creates the instance on the first call; its state then lasts for the life of the process.
     */
    public static SortSettings getInstance() {
        if (SortSettings.instance == null) {
            SortSettings.instance = new SortSettings();
        }

        return  SortSettings.instance;
    }

    private void notifyListener() {
        if (this.listener != null) {
            this.listener.onSortChanged(this.sortField, this.sortOrder);
        }
    }

    public SortField getSortField() {
        return this.sortField;
    }

    public SortOrder getSortOrder() {
        return this.sortOrder;
    }

    public void load(Context context) {
        SharedPreferences settings = context.getSharedPreferences("selvitoDeviceList", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException for a stored string that is not a constant name,
        // so renaming an enum constant breaks load() for users who saved the old name.
        this.sortOrder = SortOrder.valueOf(settings.getString("sort_order", SortOrder.Ascending.name()));
        this.sortField = SortField.valueOf(settings.getString("sort_by", SortField.Name.name()));

        this.notifyListener();
    }

    /**
     * Replaces any earlier listener; passing null stops notifications. The listener stays
     * referenced until it is replaced.
     */
    public void setListener(SortListener listener) {
        this.listener = listener;
    }

    public void setSortField(Context ctx, SortField field) {
        this.sortField = field;

        SharedPreferences settings = ctx.getSharedPreferences("selvitoDeviceList", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("sort_by", this.sortField.name());
        // Stores the constant name, which load() parses back with valueOf.
        editor.apply();

        // Notifies even when the new field equals the old one.
        this.notifyListener();
    }

    public void setSortOrder(Context ctx, SortOrder order) {
        this.sortOrder = order;

        SharedPreferences sort = ctx.getSharedPreferences("selvitoDeviceList", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sort.edit();
        editor.putString("sort_order", this.sortOrder.name());
        editor.apply();

        this.notifyListener();
    }
}
