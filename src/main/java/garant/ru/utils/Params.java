package garant.ru.utils;

/**
 * Screen metrics of the running activity. GarantActivity fills them in onCreate and again on
 * every configuration change.
 */
public class Params {

    public static float screenDPI = 1.0f;
    public static int screenW;
    public static int screenH;
    /** One of the DisplayMetrics.DENSITY_* values. */
    public static int screenDensityDPI;
    public static boolean screenIsPortrait = true;
    /** Screen width relative to a 320-pixel-wide screen. */
    public static float coef = 1.0f;
    public static int orientation;

    public static String print() {
        return "Params: screenDPI=" + screenDPI + " screenW=" + screenW + " screenH=" + screenH
                + " screenDensityDPI=" + screenDensityDPI + " screenIsPortrait=" + screenIsPortrait
                + " coef=" + coef + " orientation=" + orientation;
    }
}
