/*
 * Turns text into the bytes the core matches. transform applies one of the TX_ masks; encode gives
 * UTF-8 with every NUL character left out, so an encoded text never holds the zero byte that ends
 * a streamed request body.
 */
package my.github.MrxSiN.threadshideads.bridge;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Text transforms and the core's text encoding. */
public final class TextEncoder {

    private TextEncoder() {}

    public static String transform(String text, int mask) {
        if (text == null) return "";
        return (mask & BfAbi.TX_LOWER_ROOT) != 0 ? text.toLowerCase(Locale.ROOT) : text;
    }

    public static byte[] encode(String text) {
        return text.replace("\0", "").getBytes(StandardCharsets.UTF_8);
    }
}
