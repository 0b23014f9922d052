/*
 * Base type for a persisted setting: it holds a key, a default and a current value. Subclasses
 * decide how the value is read from and written to SharedPreferences. setValue reports and logs
 * changes, and toString formats the setting as key:value for those logs.
 */
package au.gov.sa.addinsight.settings.setting;

import android.content.SharedPreferences;

import au.gov.sa.addinsight.utils.StringUtil;

import timber.log.Timber;

public abstract class Setting<T> {

    public final String KEY;
    public final T DEFAULT;
    /**
     * Protected so that subclasses can assign it directly; this skips setValue's change logging.
     */
    protected T value;

    public Setting(final String KEY, final T DEFAULT) {
        this.KEY = KEY;
        this.DEFAULT = DEFAULT;
        this.value = DEFAULT;
    }

    public Setting(final String KEY, final T DEFAULT, final T VALUE) {
        this.KEY = KEY;
        this.DEFAULT = DEFAULT;
        this.value = VALUE;
    }

    public T getValue() {
        return value;
    }

    public boolean setValue(final T VALUE) {
        // Compares references, not equals. LocationSetting overrides this method to compare by
        // value instead.
        final boolean changed = (value != VALUE);
        this.value = VALUE;
        if (changed) Timber.i("Setting updated (%s)", this);
        return changed;
    }

    public abstract void loadValue(final SharedPreferences preferences);

    public abstract void saveValue(final SharedPreferences.Editor editor);

    public String toString() {
        return StringUtil.format("%s:%s", KEY, getValue());
    }
}
