/*
 * Stand-in for the outside helper library utils.reznic.net, which no registry serves: a small
 * working replacement written from its callers, handing on to commons-lang3.
 */
package utils.reznic.net;

public class StringUtils {

    public static boolean isBlank(String s) {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(String s) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(s);
    }

    public static long stringToLong(String value, long defaultValue) {
        return Utils.stringToLong(value, defaultValue);
    }

    /** Cuts the text to at most size characters; null stays null. */
    public static String trimToSize(String text, int size) {
        if (text == null || text.length() <= size)
            return text;
        return text.substring(0, size);
    }
}
