package my.github.MrxSiN.threadshideads.settings;

import java.lang.reflect.Field;
import java.util.List;

import my.github.MrxSiN.threadshideads.bridge.Policy;

final class CommentFilter {
    private CommentFilter() {}

    static void filter(Policy policy, Object response, List<Field> lists, Class<?> replyType) {}
}
