package au.gov.sa.addinsight.utils;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

// Class is a BroadcastReceiver but contains an abstract intentFilter method
// - means we don't have to redefine the filter every time we register the BroadcastReceiver
public abstract class FilteredBroadcastReceiver extends BroadcastReceiver
{
    protected FilteredBroadcastReceiver() { }

    /**
     * Supplies the filter to pair with this receiver at registration, so callers need not build
     * one.
     */
    public abstract IntentFilter getIntentFilter();
}
