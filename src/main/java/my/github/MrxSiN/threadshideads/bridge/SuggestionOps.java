/*
 * The core's suggestion and reply rules: the suggested-accounts unit search, hiding suggested
 * accounts and related threads, the spam-reply signals, the schema parser search, and TEXT_MATCH,
 * which looks for the words of one of the core's text tables in a streamed text.
 */
package my.github.MrxSiN.threadshideads.bridge;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

final class SuggestionOps {

    private SuggestionOps() {}

    static void install(NativeCore.Engine engine) {
        // (models, units): exactly one model class and one unit class built from it.
        engine.rules[BfAbi.FR_SUGGESTED_UNIT] = v -> v[0] == 1 && v[1] == 1;
        // (instance of the unit, switch on) and (switch on, list of only related threads).
        engine.rules[BfAbi.FR_HIDE_SUGGESTED] = SuggestionOps::all;
        engine.rules[BfAbi.FR_HIDE_RELATED] = SuggestionOps::all;
        // (link preview, link scheme, www) and (spam word): any one signal marks spam.
        engine.rules[BfAbi.FR_SPAM_LINK] = SuggestionOps::any;
        engine.rules[BfAbi.FR_SPAM_WORD] = SuggestionOps::any;
        // (parsers, widest builders): some parser and exactly one class built widest.
        engine.rules[BfAbi.FR_SCHEMA_PARSER] = v -> v[0] > 0 && v[1] == 1;
        engine.ops[BfAbi.OP_TEXT_MATCH] = SuggestionOps::textMatch;
    }

    private static boolean all(int[] values) {
        for (int value : values) if (value == 0) return false;
        return values.length > 0;
    }

    private static boolean any(int[] values) {
        for (int value : values) if (value != 0) return true;
        return false;
    }

    /** [kind, text..., 0]: whether the text holds a word of the kind's table. */
    private static int textMatch(Host host, ByteBuffer in, ByteBuffer out) {
        String[] words = CoreTables.textTable(in.get() & 0xff);
        if (words == null) return BfAbi.ST_NOT_FOUND;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte b = in.get(); b != 0; b = in.get()) bytes.write(b);
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        boolean found = false;
        for (String word : words) found |= text.contains(word);
        out.put(LifecycleOps.flag(found));
        return BfAbi.ST_OK;
    }
}
