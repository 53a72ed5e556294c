package com.selvito.sabikcontrol.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ble.device.BleDevice;
import app.device.AppUtils;
import app.device.ParameterLabels;

import com.selvito.sabikcontrol.R;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameter;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterClass;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterGroup;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameters;
import com.selvito.sabikcontrol.ble.parameters.FlashSignal;
import com.selvito.sabikcontrol.ble.parameters.FlashSignalParameter;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Shows parameters grouped under sticky headers. Rows of the extended class stay hidden until
 * their group is expanded, so list positions and indices into items differ. Every position the
 * list passes in goes through positionToIndex first.
 */
public class ParameterListAdapter
    extends BaseAdapter
    implements StickyListHeadersAdapter
{
    /**
     * The values are the view type ids from getItemViewType. They must stay within 0 to
     * getViewTypeCount() - 1.
     */
    private enum RowType {
        Parameter(0),
        Command(1);

        private int value;

        RowType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface GroupActionListener {
        void onEditRequested(DeviceParameter parameter);
        void onActionRequested(DeviceParameter parameter);
    }

    private Context context;
    private LayoutInflater inflater;

    private BleDevice session;
    private List<DeviceParameter> items;

    private HashMap<DeviceParameterGroup, Boolean> expandedGroups;
    private GroupActionListener listener;

    private boolean readOnly;

    /**
     * Default class constructor
     * @param inflater Layout inflater
     * @param listener Parameter group action listener
     */
    public ParameterListAdapter(Context context, LayoutInflater inflater, GroupActionListener listener) {
        super();
        this.context = context;
        this.inflater = inflater;

        this.expandedGroups = new HashMap<>(1);
        this.listener = listener;
    }

    /**
     * Determine whether group is expanded or not.
     *
     * @param group Parameter group
     * @return true if group is expanded, false otherwise.
     */
    private synchronized boolean isGroupExpanded(DeviceParameterGroup group) {
        // A group with no basic parameter counts as expanded. Otherwise a group holding only
        // extended rows would show nothing but its header.
        int numberOfBasicSettings = 0;
        for (DeviceParameter parameter : items) {
            if (parameter.getGroup().equals(group) && parameter.getPropertyClass() == DeviceParameterClass.DEVICE_PARAMETER_CLASS_BASIC) {
                numberOfBasicSettings++;
            }
        }

        // A group is expanded when it has any entry in expandedGroups; the stored value is never
        // read.
        return (expandedGroups.get(group) != null) || (numberOfBasicSettings < 1);
    }

    /**
     * Calculate number of hidden items based on their parameter classes.
     *
     * @return Number of hidden items in adapter.
     */
    private int countHiddenItems() {
        // Each isItemVisible call scans all items again through isGroupExpanded, so this costs n²
        // checks per call.
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            if (!isItemVisible(i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Convert item position to an array index.
     *
     * @param position View item position.
     * @return Array index.
     */
    private int positionToIndex(int position) {
        // Counts the hidden rows at array indices 0..position, then moves forward past each one,
        // also skipping hidden rows it lands on. Example: A visible, B hidden, C visible; position
        // 1 finds one hidden row and maps to index 2 (C).
        int hiddenItems = countHiddenUpTo(position);
        int index = 0;

        for (int i = 0; i < hiddenItems; i++) {
            index++;
            if (!isItemVisible(position + index)) {
                i--;
            }
        }

        return position + index;
    }

    /**
     * Determine if item is visible.
     *
     * @param index Item array index.
     * @return true if array item is visible, false otherwise.
     */
    private boolean isItemVisible(int index) {
        return isVisible(items.get(index));
    }

    /**
     * Parameter group header click event handler.
     *
     * @param v View
     */
    private void onHeaderClick(ParameterListGroupHeaderView groupHeader, ImageButton expandButton, View v) {
        // toggleGroup already notifies the adapter; only the button icon is updated here.
        boolean expanded = toggleGroup(groupHeader.getParameterGroup());
        expandButton.setImageResource(expanded ? R.drawable.expand_less : R.drawable.expand_more);
    }

    /**
     * Parameter group expand button click event handler.
     *
     * @param v View
     */
    private void onExpandButtonClick(ParameterListGroupHeaderView groupHeader, ImageButton expandButton, View v) {
        boolean expanded = toggleGroup(groupHeader.getParameterGroup());
        expandButton.setImageResource(expanded ? R.drawable.expand_less : R.drawable.expand_more);
    }

    /**
     * Command button click event handler.
     * @param v View
     */
    private void onCommandButtonClick(DeviceParameter parameter, View v) {
        if (listener != null) {
            listener.onActionRequested(parameter);
        }
    }

    /**
     * Edit parameter event handler
     */
    private void onItemLayoutClick(DeviceParameter parameter, View v) {
        if (listener != null) {
            listener.onEditRequested(parameter);
        }
    }

    /**
     * Edit parameter button click event handler
     * @param v View
     */
    private void onItemEditClick(DeviceParameter parameter, View v) {
        if (listener != null) {
            listener.onEditRequested(parameter);
        }
    }

    /**
     * Returns an empty string when intensityPercent is not an integer or the estimate comes out as 0.
     */
    private String formatRange(String intensityPercent, int maxLedIntensity, float minOnTime) {

        int powerValue = 0;
        try {
            powerValue = Integer.parseInt(intensityPercent);
        } catch (NumberFormatException nfe) {
            return "";
        }

        // Integer division. maxLedIntensity 2000 at 50 percent gives 1000; the product can
        // overflow int for very large inputs.
        float distance = AppUtils.estimateDistance(minOnTime, (maxLedIntensity * powerValue) / 100);
        if (distance == 0.0f) {
            return "";
        } else {
            return context.getString(R.string.nm, distance);
        }
    }

    /**
     * Toggle parameter group expansion.
     *
     * @param group Parameter group.
     * @return true if group was expanded, false otherwise.
     */
    private boolean toggleGroup(DeviceParameterGroup group) {
        // Expanded state is stored as presence in the map, so collapsing removes the key instead
        // of storing false.
        Boolean isExpanded = expandedGroups.get(group);
        if (isExpanded == null) {
            expandedGroups.put(group, true);
        }
        else {
            expandedGroups.remove(group);
        }
        // Needed because getCount and every position mapping change when extended rows appear or
        // disappear.
        notifyDataSetChanged();

        return isExpanded == null;
    }

    // StickyListHeadersAdapter methods

    /**
     * StickyListHeadersAdapter method
     * @param position Header item position in list view.
     * @param convertView Header item view
     * @param parent Parent viewgroup
     * @return View
     */
    @Override
    public View getHeaderView(int position, View convertView, final ViewGroup parent) {

        // convert list view position to index in content
        position = positionToIndex(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_parameterlist_group_header, null);
        }

        final ParameterListGroupHeaderView groupHeader = (ParameterListGroupHeaderView)convertView;
        final DeviceParameter parameter = items.get(position);

        // bind parameter group
        DeviceParameterGroup group = parameter.getGroup();

        int extendedParameterCount = DeviceParameters.countExtendedInGroup(items, group);
        boolean hasExtendedParameters = extendedParameterCount > 0;

        // Group name lower-cased with a fixed locale, e.g. a group named FLASH looks up drawable
        // icon_flash.
        String iconName = "icon_" + parameter.getGroup().name().toLowerCase(Locale.US);
        // getIdentifier returns 0 when no such drawable exists.
        int iconId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        ImageView icon = groupHeader.findViewById(R.id.group_header_icon_image);

        // use a transparent image when no icon is available
        iconId = iconId == 0 ? android.R.color.transparent : iconId;
        icon.setImageResource(iconId);

        // set title label
        TextView title = groupHeader.findViewById(R.id.group_header_title_label);
        title.setText(ParameterLabels.getGroupName(this.context, parameter, session.productCode));

        RelativeLayout headerPanel = convertView.findViewById(R.id.group_header_cell);
        final ImageButton expandButton = convertView.findViewById(R.id.group_header_expand_button);

        // set on-click handler for header background
        headerPanel.setOnClickListener((v) -> onHeaderClick(groupHeader, expandButton, v));

        // set on-click handler for image button
        expandButton.setOnClickListener((v) -> onExpandButtonClick(groupHeader, expandButton, v));

        // hide extended options button if there are no extended options available
        expandButton.setVisibility(hasExtendedParameters ? View.VISIBLE : View.INVISIBLE);

        // set button graphics
        if (isGroupExpanded(group)) {
            expandButton.setImageResource(R.drawable.expand_less);
        } else {
            expandButton.setImageResource(R.drawable.expand_more);
        }

        groupHeader.setParameterGroup(group);

        return convertView;
    }

    /**
     * StickyListHeadersAdapter method
     * @param position Array index
     * @return Group header id
     */
    @Override
    public long getHeaderId(int position) {
        // convert list view position to index in content
        position = positionToIndex(position);

        DeviceParameter p = items.get(position);

        // The group code is read as hexadecimal, e.g. "1A" gives id 26. Rows with equal ids share
        // one header. A code that is not hex throws NumberFormatException.
        BigInteger bi2 = new BigInteger(p.getGroup().getCode(), 16);
        return bi2.longValue();
    }

    /**
     * Inclusive of len. len is an array index and must be below items.size().
     */
    public int countHiddenUpTo(int len) {

        int count = 0;
        for (int i = 0; i <= len; i++) {
            if (!isItemVisible(i)){
                count++;
            }
        }

        return count;
    }

    public boolean isVisible(DeviceParameter parameter) {

        // Only extended parameters can be hidden; basic ones and commands of other classes always
        // show.
        if (parameter.getPropertyClass() == DeviceParameterClass.DEVICE_PARAMETER_CLASS_EXTENDED) {
            return isGroupExpanded(parameter.getGroup());
        }

        return true;
    }

    // BaseAdapter methods

    /**
     * BaseAdapter method
     * @return Reported list length
     */
    @Override
    public int getCount() {
        // The list length excludes rows of collapsed groups.
        return items.size() - countHiddenItems();
    }

    /**
     * BaseAdapter method
     * @param pos List position
     * @return List object
     */
    @Override
    public Object getItem(int pos) {
        pos = positionToIndex(pos);

        return items.get(pos);
    }

    /**
     * BaseAdapter method
     * @param pos List position
     * @return List object id
     */
    @Override
    public long getItemId(int pos) {
        pos = positionToIndex(pos);

        // Ids come from the parameter index, which is what hasStableIds relies on.
        return items.get(pos).getIndex();
    }

    /**
     * BaseAdapter method
     * @param position List position
     * @return Item control type (Parameter or Command)
     */
    @Override
    public int getItemViewType(int position) {
        position = positionToIndex(position);

        return items.get(position).isCommand() ? RowType.Command.getValue() : RowType.Parameter.getValue();
    }

    /**
     * BaseAdapter method
     * @param position List position
     * @param convertView Item view
     * @param parent Item viewgroup
     * @return List item view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convert array, not list position
        position = positionToIndex(position);

        final DeviceParameter parameter = items.get(position);

        // when parameter is a command, should present a command style UI
        if (parameter.isCommand()) {

            // A recycled view can be reused here only because getItemViewType separates command
            // rows from value rows.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_parameterlist_group_button, null);
            }

            Button button = convertView.findViewById(R.id.group_item_button);
            button.setText(ParameterLabels.getLocalizedParameterName(this.context, parameter, session.productCode));
            button.setEnabled(!parameter.isReadOnly());
            if (parameter.isConfigurable()) {
                button.setOnClickListener((v) -> onCommandButtonClick(parameter, v));
            } else {
                button.setOnClickListener(null);
            }
        } else {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_parameterlist_group_item, null);
            }

            TextView parameterName = convertView.findViewById(R.id.group_item_name_label);
            parameterName.setText(ParameterLabels.getLocalizedParameterName(this.context, parameter, session.productCode));

            // set current parameter value
            TextView parameterValue = convertView.findViewById(R.id.group_item_value_label);
            String stringValue;

            if (parameter.isFlashCharacter()) {

                FlashSignalParameter flashParameter = session.getParameters().getFlashSignal();
                stringValue = context.getString(R.string.parameter_value_n_a);

                if (flashParameter != null) {
                    FlashSignal signal = flashParameter.getSelectedSignal();
                    if (signal != null) {
                        if (signal.getType() == FlashSignal.FlashSignalType.FLASH_SIGNAL_TYPE_CUSTOM) {
                            stringValue = signal.getFormattedSignal();
                        } else {
                            stringValue = context.getString(R.string.parameter_value_format_without_unit, flashParameter.getValue());
                        }
                    }
                }

            } else if (!parameter.hasChoices()) {
                // The LED intensity value also gets a distance estimate from the selected flash
                // signal's minimum on-time.
                if (parameter.getName().equalsIgnoreCase("LED intens")) {
                    stringValue = context.getString(R.string.parameter_value_format_with_unit, parameter.getValue(), parameter.getUnit());
                    FlashSignal signal = this.session.getParameters().getFlashSignal().getSelectedSignal();
                    if (signal != null) {
                        int powerMaximumValue = this.session.getLedMaxIntensity();
                        // The estimate is appended only when the maximum intensity is known
                        // (positive).
                        if (powerMaximumValue > 0) {
                            stringValue += " " + formatRange(parameter.getValue(), powerMaximumValue, signal.getMinOnTime());
                        }
                    }
                } else if (parameter.getName().equalsIgnoreCase("datedShutdownStart") || parameter.getName().equalsIgnoreCase("datedShutdownEnd")) {
                    // The stored value is "month.suffix", e.g. "3.15" shows as "Mar 15" through
                    // the unit format.
                    String[] values = parameter.getValue().split("\\.");
                    SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.UK);
                    GregorianCalendar c = new GregorianCalendar();
                    // The day is set to 1 before the month so that a current day of 31 cannot roll
                    // e.g. February over into March.
                    c.set(Calendar.DAY_OF_MONTH, 1);
                    // Months are 1-based in the value and 0-based in Calendar. A value without a
                    // dot makes values[1] throw.
                    c.set(Calendar.MONTH, Integer.parseInt(values[0]) - 1);
                    stringValue = context.getString(R.string.parameter_value_format_with_unit, monthFormat.format(c.getTime()), values[1]);
                } else if (parameter.isPincode()) {
                    stringValue = context.getString(R.string.parameter_value_pin_code_mask);
                } else {
                    String value = parameter.getValue();
                    if (parameter.hasUnit()) {
                        String unit = parameter.getUnit();
                        stringValue = context.getString(R.string.parameter_value_format_with_unit, value, unit);
                    } else {
                        stringValue = context.getString(R.string.parameter_value_format_without_unit, value);
                    }
                }

            } else {
                stringValue = ParameterLabels.getEnumLabel(this.context, parameter.getType(), parameter.getValue());
            }

            parameterValue.setText(stringValue);

            // add extra configuration button if being able to edit
            RelativeLayout background = convertView.findViewById(R.id.group_item_background);
            ImageButton button = convertView.findViewById(R.id.group_item_edit_button);

            if (parameter.isConfigurable() && !readOnly) {
                background.setOnClickListener((v) -> onItemLayoutClick(parameter, v));
                button.setOnClickListener((v) -> onItemEditClick(parameter, v));
            } else {
                // Listeners are cleared explicitly because the row view may be recycled.
                background.setOnClickListener(null);
                button.setOnClickListener(null);
            }

            // Read-only hides the edit button, and the row above takes no clicks.
            if (readOnly) {
                button.setVisibility(View.INVISIBLE);
            } else {
                button.setVisibility(parameter.isConfigurable() ? View.VISIBLE : View.INVISIBLE);
            }

        } // Normal parameter

        return convertView;
    }

    /**
     * BaseAdapter method
     * @return Number of type of UI items this adapter can provide.
     */
    @Override
    public int getViewTypeCount() {
        return RowType.values().length;
    }

    /**
     * {@inheritDoc}
     * @return Always true, because id's are mapped to parameter index id's.
     */
    @Override
    public boolean hasStableIds() {
        // because ids are mapped to parameter's index
        return true;
    }

    /**
     * Set parameter data device.
     * @param session BLE device session
     */
    public void setSession(BleDevice session) {
        this.session = session;
    }

    /**
     * Attach parameter data source for this adapter.
     * @param parameters Parameter array.
     */
    public void setItems(List<DeviceParameter> parameters) {
        // The list is kept by reference and no notify is sent here; callers refresh the adapter
        // themselves.
        this.items = parameters;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

}
