/*
 * An integer setting kept within an inclusive range. The default, the initial value and every
 * value passed to setValue, including values loaded from preferences, are clamped to the limits.
 */
package au.gov.sa.addinsight.settings.setting;

public class RangedSetting extends IntegerSetting {

    /**
     * The constructors sort the limits so that lowerLimit <= upperLimit.
     */
    final Integer lowerLimit, upperLimit;

    public RangedSetting(final String KEY, final Integer DEFAULT, final Integer LOWER_LIMIT, final Integer UPPER_LIMIT) {
        // The default has to be clamped in the super call, before the limit fields exist, which is
        // why the static overload takes the limits explicitly.
        super(KEY, clampToRange(DEFAULT, LOWER_LIMIT, UPPER_LIMIT));
        this.upperLimit = Math.max(UPPER_LIMIT, LOWER_LIMIT);
        this.lowerLimit = Math.min(UPPER_LIMIT, LOWER_LIMIT);
    }

    public RangedSetting(final String KEY, final int DEFAULT, final Integer VALUE, final Integer LOWER_LIMIT, final Integer UPPER_LIMIT) {
        // The initial VALUE is clamped as well, so limits of 1 and 10 with VALUE 0 start at 1.
        super(KEY, clampToRange(DEFAULT, LOWER_LIMIT, UPPER_LIMIT), clampToRange(VALUE, LOWER_LIMIT, UPPER_LIMIT));
        this.upperLimit = Math.max(UPPER_LIMIT, LOWER_LIMIT);
        this.lowerLimit = Math.min(UPPER_LIMIT, LOWER_LIMIT);
    }

    /**
     * The limits may come in either order. With 1 and 10, 15 gives 10 and -3 gives 1.
     */
    private static Integer clampToRange(Integer value, Integer lowerLimit, Integer upperLimit) {
        return Math.max(Math.min(lowerLimit, upperLimit), Math.min(Math.max(lowerLimit, upperLimit), value));
    }

    private Integer clampToRange(Integer value) {
        return clampToRange(value, lowerLimit, upperLimit);
    }

    @Override
    public boolean setValue(Integer value) {
        // Clamps before the change check. With limits 1 and 10, setValue(15) stores 10, and the
        // change flag compares against 10.
        return super.setValue(clampToRange(value));
    }

    public Integer[] valuesInRange() {
        // The array size is upper minus lower plus one, so limits of 3 and 7 give {3, 4, 5, 6, 7}.
        final Integer[] VALUES_IN_RANGE = new Integer[upperLimit - lowerLimit + 1];
        for (Integer i = lowerLimit; i <= upperLimit; ++i) {
            VALUES_IN_RANGE[i - lowerLimit] = i;
        }
        return VALUES_IN_RANGE;
    }

    public String[] stringValuesInRange() {
        // Holds the same values as valuesInRange, in decimal string form.
        final String[] VALUES_IN_RANGE = new String[upperLimit - lowerLimit + 1];
        for (Integer i = lowerLimit; i <= upperLimit; ++i) {
            VALUES_IN_RANGE[i - lowerLimit] = i.toString();
        }
        return VALUES_IN_RANGE;
    }
}
