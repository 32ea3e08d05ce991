/*
 * Drops spam replies from a replies response while switch 8 is on. Each reply's caption text and
 * post info are read from its Pando tree; rule 19 judges the link signals (a link preview, a link
 * scheme or a www address in the text) and rule 20 whether the text holds one of the core's spam
 * words. The other items of each list field keep their order, and the field gets the filtered
 * copy, so an immutable list is never changed in place.
 */
package my.github.MrxSiN.threadshideads.settings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import my.github.MrxSiN.threadshideads.bridge.BfAbi;
import my.github.MrxSiN.threadshideads.bridge.Policy;
import my.github.MrxSiN.threadshideads.core.ModuleLog;
import my.github.MrxSiN.threadshideads.core.ModuleStats;

/** 过滤带链接或垃圾词的回复。 */
final class CommentFilter {
    /** The core's text table of spam words; BfAbi's MT_ kinds end at 14. */
    private static final int SPAM_WORDS = 15;

    private CommentFilter() {}

    static void filter(Policy policy, Object response, List<Field> lists, Class<?> replyType) {
        if (!FeatureSwitches.on(BfAbi.FEATURE_COMMENT_FILTER)) {
            return;
        }
        try {
            for (Field field : lists) {
                List<?> values = (List<?>) field.get(response);
                if (values == null || values.isEmpty()) {
                    continue;
                }
                List<Object> kept = new ArrayList<>(values.size());
                for (Object item : values) {
                    if (!replyType.isInstance(item) || !spam(policy, item)) {
                        kept.add(item);
                    }
                }
                int removed = values.size() - kept.size();
                if (removed > 0) {
                    field.set(response, kept);
                    FeatureSwitches.acted("spam replies removed");
                    ModuleStats.recordModelRemoval(removed, "spam replies");
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            ModuleLog.log("Comment filter failed: " + e);
        }
    }

    /** A reply whose tree or caption cannot be read is kept. */
    private static boolean spam(Policy policy, Object reply) throws ReflectiveOperationException {
        Object root = PandoTree.tree(reply);
        if (root == null) {
            return false;
        }
        Object caption = PandoTree.child(root, policy.featureString(BfAbi.FS_CAPTION));
        String text = caption == null ? null : PandoTree.string(caption, policy.featureString(BfAbi.FS_CAPTION_TEXT));
        Object info = PandoTree.child(root, policy.featureString(BfAbi.FS_POST_INFO));
        Object preview = info == null ? null : PandoTree.child(info, policy.featureString(BfAbi.FS_LINK_PREVIEW));
        String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
        return policy.featureRule(BfAbi.FR_SPAM_LINK, preview != null ? 1 : 0,
                        lower.contains(policy.featureString(BfAbi.FS_LINK_SCHEME)) ? 1 : 0,
                        lower.contains(policy.featureString(BfAbi.FS_LINK_WWW)) ? 1 : 0)
                || policy.featureRule(BfAbi.FR_SPAM_WORD, text != null
                        && policy.textMatch(SPAM_WORDS, BfAbi.TX_LOWER_ROOT, text) ? 1 : 0);
    }
}
