/*
 * Base for beacons whose spoken content comes from the site's downloaded broadcasts, not from the
 * beacon bits. shouldSpeak loads the broadcast for the beacon's site, asks the subclass for child
 * messages, sorts them, keeps at most two and stores them in mChildMessages. setExpiry and
 * getMessage work only on that stored list, so they rely on shouldSpeak having run first. Checks
 * are throttled through Settings, keyed on toString().
 */
package au.gov.sa.addinsight.messages;

import android.text.TextUtils;

import au.gov.sa.addinsight.Addinsight;
import au.gov.sa.addinsight.exceptions.BeaconMessageException;
import au.gov.sa.addinsight.exceptions.MissingBeaconDataException;
import au.gov.sa.addinsight.exceptions.MissingSitesBroadcastsException;
import au.gov.sa.addinsight.model.beacon.Site;
import au.gov.sa.addinsight.model.beacon.SiteBroadcast;
import au.gov.sa.addinsight.settings.Settings;
import au.gov.sa.addinsight.utils.TextToSpeechUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public abstract class MultipleMessage extends BeaconMessage {

    /**
     * This is the largest number of child messages kept after sorting, and so the most that are
     * spoken.
     */
    protected static final int MAX_MESSAGE_COUNT = 2;
    protected static final int MESSAGE_PRIORITY = 0;

    /**
     * This list is replaced on every shouldSpeak call and is empty before the first one, so
     * getMessage then returns an empty string.
     */
    protected List<BeaconMessage> mChildMessages = new ArrayList<>();

    @Override
    protected int getPriority() {
        return MESSAGE_PRIORITY;
    }

    protected MultipleMessage(BeaconData beaconData) throws BeaconMessageException {
        super(beaconData);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean shouldSpeak(Site oldSite) throws MissingBeaconDataException {
        // The check is throttled per toString() until the expiry set below, so toString() names
        // only the beacon's site and fixed fields.
        if (!Settings.canCheckIBeaconData(this.toString())) {
            return false;
        }
        SiteBroadcast broadcasts = null;
        // safeBroadcasts holds whatever was fetched before a failure, so the fallback paths can
        // still use a stale or partial record.
        SiteBroadcast safeBroadcasts = null;
        try {
            if (!Addinsight.getRepo().getSiteBroadcastDao(getUuid()).hasData()) {
                Timber.i("shouldSpeak fail: Site broadcast data has not loaded");
                throw new MissingSitesBroadcastsException("Site broadcast data has not loaded");
            } else if (Addinsight.getRepo().getSiteBroadcastDao(getUuid()).canReload()) {
                Timber.i("shouldSpeak fail: Site broadcast data is out of date");
                throw new MissingSitesBroadcastsException("Site broadcast data is out of date");
            }
            safeBroadcasts = Addinsight.getRepo().getSiteBroadcastDao(getUuid()).get(site.getId());
            if (safeBroadcasts == null) {
                Timber.i("shouldSpeak fail: Missing site broadcast data for site (id: %d)", site.getId());
                throw new MissingSitesBroadcastsException("Missing site broadcast data for site (id: %d)", site.getId());
            } else if (!safeBroadcasts.hasMessages() || safeBroadcasts.isStale()) {
                Timber.i("shouldSpeak fail: Site broadcast data for site (id: %d) is stale", site.getId());
                throw new MissingSitesBroadcastsException("Site broadcast data for site (id: %d) is stale", site.getId());
            }
            broadcasts = safeBroadcasts;
            Timber.i("Downloaded Broadcasts: %s.", broadcasts);
        } catch (MissingBeaconDataException e) {
            // While a reload is possible, the exception goes to the caller. Otherwise processing
            // carries on with safeBroadcasts, which may be null and then yields no children.
            if (Addinsight.getRepo().getSiteBroadcastDao(getUuid()).canReload()) {
                // not ready yet - pass on exception so that we might get some more data on retry
                throw e;
            } else {
                // no more reloads - just use what we have
                Timber.e(e, "Missing data, will still attempt to speak");
                broadcasts = safeBroadcasts;
            }
        } catch (Exception e) {
            // unknown exception - carry on with whatever broadcast data was found
            Timber.e(e, "Issue with site broadcasts file.");
            broadcasts = safeBroadcasts;
        }

        // Subclasses call each child's shouldSpeak here, so a MissingBeaconDataException can also
        // come from this step.
        mChildMessages = getRelevantChildMessages(broadcasts, oldSite);

        if (mChildMessages.isEmpty()) {
            Timber.i("Should not speak: no relevant messages.");
            // An expiry is recorded on both the empty and the non-empty outcome, so each path is
            // throttled.
            Settings.setIBeaconDataSpeakCheckExpiry(this.toString());
            return false;
        } else {
            // sort the relevant messages --> use the most important ones
            Collections.sort(mChildMessages);
            mChildMessages = mChildMessages.size() > MAX_MESSAGE_COUNT
                    ? mChildMessages.subList(0, MAX_MESSAGE_COUNT) : mChildMessages;
            Settings.setIBeaconDataSpeakCheckExpiry(this.toString());
            return true;
        }

    }

    protected abstract List<BeaconMessage> getRelevantChildMessages(SiteBroadcast broadcasts, Site oldSite) throws MissingBeaconDataException;

    @Override
    public void setExpiry() {
        // Expiry is passed to each kept child, not recorded for this beacon.
        for (BeaconMessage message: mChildMessages) {
            message.setExpiry();
        }
    }

    @Override
    public String getMessage() {
        // custom Addinsight delimeter
        List<String> messageStrings = new ArrayList<>();
        for (BeaconMessage message: mChildMessages) {
            String messageString = message.getMessage();
            // Skips children that return null or empty, such as an IncidentDelayMessage whose
            // tables have not loaded.
            if (messageString != null && !messageString.isEmpty()) messageStrings.add(message.getMessage());
        }
        // Joins the child sentences with the text-to-speech multiple-message marker; when no child
        // has text, the result is empty.
        return TextUtils.join(TextToSpeechUtil.MULTIPLE_MESSAGE_INDICATOR, messageStrings);
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when the superclass agrees and the other object is also a MultipleMessage.
        return super.equals(obj) && MultipleMessage.class.isAssignableFrom(obj.getClass());
    }
}
