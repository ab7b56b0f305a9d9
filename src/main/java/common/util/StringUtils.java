/*
 * Static helpers that build strings by appending objects in order, plus a float blend.
 */
package common.util;

/**
 * String building helpers shared by the app.
 */
public final class StringUtils {

    public static StringBuilder builder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder builderOf(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            // append(Object) writes String.valueOf of the part, so a null part becomes the text
            // null.
            sb.append(part);
        }
        return sb;
    }

    public static String concat(Object... parts) {
        return builderOf(parts).toString();
    }

    /**
     * (to - from) * fraction + base; with base equal to from this is a linear interpolation.
     */
    public static float interpolate(float to, float from, float fraction, float base) {
        // interpolate(10, 2, 0.25, 2) gives 8 × 0.25 + 2 = 4.
        return (to - from) * fraction + base;
    }
}
