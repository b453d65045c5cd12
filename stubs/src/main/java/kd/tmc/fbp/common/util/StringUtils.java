// Replacement of the suite's common library: text helpers.
package kd.tmc.fbp.common.util;

import java.util.Arrays;

public class StringUtils {

    /** Whether the text equals any of the values. */
    public static boolean equalsAny(String text, String... values) {
        return text != null && Arrays.asList(values).contains(text);
    }
}
