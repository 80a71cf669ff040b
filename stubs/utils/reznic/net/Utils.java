/*
 * Stand-in for the outside helper library utils.reznic.net, which no registry serves: a small
 * working replacement written from its callers in this project (logging and number parsing).
 */
package utils.reznic.net;

import android.util.Log;

import java.util.Random;

public class Utils {

    private static final Random RANDOM = new Random();

    /** Logging to android.util.Log, or to the console when not running on Android. */
    public static class LOG {
        private static final String TAG = "garant";
        private static boolean android = false;

        public static void setAndroid(boolean value) {
            android = value;
        }

        public static void d(Class<?> cls, String... msg) {
            print(Log.DEBUG, tag(cls), join(msg), null);
        }

        public static void d(String... msg) {
            print(Log.DEBUG, TAG, join(msg), null);
        }

        public static void i(Class<?> cls, String msg) {
            print(Log.INFO, tag(cls), msg, null);
        }

        public static void w(String msg) {
            print(Log.WARN, TAG, msg, null);
        }

        public static void w(Class<?> cls, String msg) {
            print(Log.WARN, tag(cls), msg, null);
        }

        public static void e(Class<?> cls, Throwable e, String msg) {
            print(Log.ERROR, tag(cls), msg, e);
        }

        private static String tag(Class<?> cls) {
            return cls == null ? TAG : cls.getSimpleName();
        }

        private static String join(String... msg) {
            StringBuilder sb = new StringBuilder();
            if (msg != null) {
                for (String m : msg) {
                    if (sb.length() > 0)
                        sb.append(' ');
                    sb.append(m);
                }
            }
            return sb.toString();
        }

        private static void print(int level, String tag, String msg, Throwable e) {
            if (android) {
                Log.println(level, tag, msg == null ? "null" : msg);
                if (e != null)
                    Log.println(level, tag, Log.getStackTraceString(e));
            } else {
                System.out.println(tag + ": " + msg);
                if (e != null)
                    e.printStackTrace(System.out);
            }
        }
    }

    public static void logE(Class<?> cls, Throwable e, String msg) {
        LOG.e(cls, e, msg);
    }

    public static void logW(Class<?> cls, String msg) {
        LOG.w(cls, msg);
    }

    public static void logI(Class<?> cls, String msg) {
        LOG.i(cls, msg);
    }

    public static long stringToLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int stringToInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** A random int from 0 (inclusive) to max (exclusive). */
    public static int getRandomInt(int max) {
        return max > 0 ? RANDOM.nextInt(max) : 0;
    }
}
