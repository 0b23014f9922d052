/*
 * Defines three navigation modes and converts between each mode and its stored name. The modes
 * cycle as OFF, NORMAL, ROTATE and back to OFF.
 */
package au.gov.sa.addinsight.settings.setting;

import au.gov.sa.addinsight.utils.StringUtil;

public class Navigation {

    public enum Mode {
        OFF,
        NORMAL,
        ROTATE;

        public String toString() {
            return StringUtil.format("Navigation.Mode{ %s }", name());
        }
    }

    /**
     * Matches names case-insensitively, so "rotate" gives ROTATE. Any unknown name gives OFF, and
     * a null MODE throws.
     */
    public static Mode modeForString(final String MODE) {
        for (Mode m : Mode.values()) {
            if (MODE.equalsIgnoreCase(m.name()))
                return m;
        }
        return Mode.OFF;
    }

    public static String stringForMode(final Mode MODE) {
        return MODE.name();
    }

    /**
     * Advances one step in the cycle. ROTATE wraps round to OFF.
     */
    public static Mode nextMode(final Mode CURRENT_MODE) {
        switch (CURRENT_MODE) {
            case OFF:
                return Mode.NORMAL;
            case NORMAL:
                return Mode.ROTATE;
            case ROTATE:
                return Mode.OFF;
            default:
                return Mode.OFF;
        }
    }
}
