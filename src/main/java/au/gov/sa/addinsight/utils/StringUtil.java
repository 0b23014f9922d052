package au.gov.sa.addinsight.utils;

import java.util.Locale;

public class StringUtil
{

    /** Converts the given input to title case - the first letter after any non-letter is upper-cased */
    public static String toTitleCase(String input)
    {
        // Lower-cases the whole input first, so only letters that follow a non-letter become
        // capitals. For example, "mcDONALD's road" becomes "Mcdonald'S Road".
        char[] chars = input.toLowerCase().toCharArray();
        boolean found = true;

        for (int i = 0; i < chars.length; i++)
        {
            if (found)
                chars[i] = Character.toUpperCase(chars[i]);

            found = !Character.isLetter(chars[i]);
        }

        return new String(chars);
    }

    /** Returns true if the input is not null or empty */
    public static boolean isNotEmpty(String input)
    { return (input != null) && (!input.isEmpty()); }

    /**
     * Uses {@link String#format(String, Object...)}, except that it automatically passes
     * {@link Locale#ENGLISH}. Returns the format unchanged when no values are given.
     */
    public static String format(String format, Object... values)
    {
        // With no values the format is returned untouched, so "100%" is not treated as a
        // conversion. Locale.ENGLISH keeps numbers the same whatever the device locale.
        return (values.length == 0)
                ? format
                : String.format(Locale.ENGLISH, format, values);
    }


    private static String TAB = "\n    ";
    /**
     * Indents each line after the first of the given input with four spaces
     */
    public static String indentAll(String input)
    {
        // The first line is not indented, since only text after each newline gains the four
        // spaces.
        return input.replace("\n", TAB);
    }

}
