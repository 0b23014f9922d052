/*
 * Checks that RangedSetting clamps its starting and later values between two limits given
 * high-first: with limits 10 and 1, 5 stays, 15 becomes 10 and -3 becomes 1.
 */
package au.gov.sa.addinsight.settings.setting;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RangedSettingTest {

    @Test
    public void valuesAreHeldInTheRangeWhicheverLimitComesFirst() {
        RangedSetting reversed = new RangedSetting("repeats", 5, 10, 1);
        assertEquals(5, reversed.getValue().intValue());
        reversed.setValue(15);
        assertEquals(10, reversed.getValue().intValue());
        assertEquals(1, new RangedSetting("repeats", -3, 10, 1).getValue().intValue());
    }
}
