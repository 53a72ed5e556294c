/*
 * Supplies the device screen's pages, one per DeviceParameterPage, where pager position n maps to
 * page number n + 1. The status, configuration and about pages use ParameterListFragment and the
 * command page uses CommandsFragment, each told its page through setDevicePage.
 */
package com.selvito.sabikcontrol.device;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;

import androidx.legacy.app.FragmentPagerAdapter;

import com.selvito.sabikcontrol.R;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterPage;

class DevicePagerAdapter extends FragmentPagerAdapter
{
    private final Context context;

    public DevicePagerAdapter (Context context, FragmentManager fm)
    {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount()
    {
        return DeviceParameterPage.count();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        int resId = 0;
        // Position 0 looks up page number 1; a page outside the four cases leaves resId at 0, and
        // getString(0) then throws.
        switch (DeviceParameterPage.fromNumber(1 + position))
        {
            case DEVICE_PARAMETER_PAGE_STATUS:
                resId = R.string.page_title_device_status;
                break;
            case DEVICE_PARAMETER_PAGE_CONFIG:
                resId = R.string.page_title_configuration;
                break;
            case DEVICE_PARAMETER_PAGE_ABOUT:
                resId = R.string.page_title_about;
                break;
            case DEVICE_PARAMETER_PAGE_COMMANDS:
                resId = R.string.page_title_commands;
                break;
        }

        return context.getResources().getString(resId);
    }

    /**
     * FragmentPagerAdapter calls this only when the fragment manager holds no fragment for the
     * position yet.
     */
    @Override
    public Fragment getItem(int position)
    {
        DeviceFragment fragment = null;

        switch (DeviceParameterPage.fromNumber(1 + position)) {
            case DEVICE_PARAMETER_PAGE_STATUS:
            case DEVICE_PARAMETER_PAGE_CONFIG:
            case DEVICE_PARAMETER_PAGE_ABOUT:
                fragment = new ParameterListFragment();
                break;
            case DEVICE_PARAMETER_PAGE_COMMANDS:
                fragment = new CommandsFragment();
                break;
        }

        // Every page from fromNumber must match one of the four cases above; otherwise fragment is
        // still null at this point.
        fragment.setDevicePage(DeviceParameterPage.fromNumber(1 + position));
        return fragment;
    }
}
