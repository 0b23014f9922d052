/*
 * Base for beacon messages that announce one thing, built either from raw beacon data or from one
 * entry of a site broadcast under a parent message. With a parent, the id comes from the parent's
 * currentId and the UUID from the parent's beaconData; the entry's log time is passed to the base
 * constructor. shouldSpeak refuses when the repeat key was spoken and has not expired, or when the
 * user is not travelling. setExpiry stores the repeat interval under the same getRepeatMessage
 * key, so both calls depend on that method returning matching values.
 */
package au.gov.sa.addinsight.messages;

import au.gov.sa.addinsight.exceptions.BeaconMessageException;
import au.gov.sa.addinsight.exceptions.MissingBeaconDataException;
import au.gov.sa.addinsight.model.beacon.Site;
import au.gov.sa.addinsight.model.beacon.SiteBroadcast;
import au.gov.sa.addinsight.settings.Settings;

import timber.log.Timber;

public abstract class SingleMessage extends BeaconMessage {
    //Parent message when built from a site broadcast, null otherwise
    protected final BeaconMessage mParent;

    /**
     * Used for frames decoded straight from beacon data; with no parent, getUuid falls back to the
     * base class.
     */
    protected SingleMessage(BeaconMessage.BeaconData beaconData) throws BeaconMessageException {
        super(beaconData);
        mParent = null;
    }

    /**
     * Takes its id from the parent and its time from the broadcast entry, rather than decoding
     * them from bits.
     */
    protected SingleMessage(BeaconMessage parent, SiteBroadcast.Message message) throws BeaconMessageException {
        super(parent.currentId, message.logTime.getTime());
        mParent = parent;
    }

    @Override
    public boolean shouldSpeak(Site nearestSite) throws MissingBeaconDataException {
        final String repeatMessage = getRepeatMessage();
        // The repeat key defaults to the spoken text, so messages with identical text are checked
        // under the same key.
        if (Settings.messageHasBeenSpoken(repeatMessage) && !Settings.canRepeatMessage(repeatMessage)) {
            Timber.w("Cannot speak: Message cannot be repeated for %d more seconds", Settings.getMessageRepeatExpiry(getRepeatMessage()));
            return false;
        } else if (!Settings.isTravelling()) {
            Timber.w("Cannot speak: Not travelling");
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String getUuid() {
        if (mParent != null && mParent.beaconData != null)
            //If parent exists, get Uuid from the parent's beaconData object
            return mParent.beaconData.uuid;
        else
            return super.getUuid();
    }

    protected String getRepeatMessage() {
        return getMessage();
    }

    @Override
    public void setExpiry() {
        Settings.setMessageRepeatExpiry(getRepeatMessage(), getRepeatInterval());
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o))
            return false;

        if (!SingleMessage.class.isAssignableFrom(o.getClass()))
            return false;

        SingleMessage s = (SingleMessage) o;

        // Only compares whether both or neither have a parent, not which parent; every other field
        // is left to super.equals.
        return (mParent == null && s.mParent == null) || (mParent != null && s.mParent != null);
    }

    /**
     * setExpiry passes this value to Settings; subclasses may override it to change the wait.
     */
    protected int getRepeatInterval() {
        return DEFAULT_REPEAT_EXPIRY;
    }
}
