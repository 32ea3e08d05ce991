/*
 * Removes suggested-account units from lists passed into hooked calls, and empties
 * suggested-thread lists on a replies response object. The unit class comes either from FoundCache
 * or from a DexKit search. Once the policy accepts it, it is stored with that policy in volatile
 * statics, which suggested and dropSuggested read on every call. Both install paths first call
 * installRelatedThreads, which hooks every constructor of the replies response type at most once,
 * guarded by repliesHooked. After a DexKit hit the class name is written to FoundCache, so
 * installFound can load it on a later start without searching.
 */
package my.github.MrxSiN.threadshideads.settings;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import my.github.MrxSiN.threadshideads.bridge.BfAbi;
import my.github.MrxSiN.threadshideads.bridge.Policy;
import my.github.MrxSiN.threadshideads.core.ModuleLog;
import my.github.MrxSiN.threadshideads.core.ModuleRuntime;
import my.github.MrxSiN.threadshideads.core.ModuleStats;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.enums.StringMatchType;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.ClassData;
import org.luckypray.dexkit.result.MethodData;

/**
 * 过滤建议关注的列表单元，以及回复下的建议串。
 */
public final class SuggestionHooks {
    /**
     * Key under which the found unit class name is written to and read from FoundCache.
     */
    private static final String SUGGESTED_UNIT = "suggested_unit";

    /** 已确认的建议关注列表单元类型。 */
    private static volatile Class<?> unit;
    /**
     * Policy captured together with unit by use; suggested reads both into locals and returns
     * false while either is still null.
     */
    private static volatile Policy policy;
    /**
     * Set just before the constructor hooks go in, so later calls skip hooking the same
     * constructors twice. It stays false when a type lookup fails, which lets the DexKit path
     * retry after the cache-only attempt.
     */
    private static volatile boolean repliesHooked;

    private SuggestionHooks() {
    }

    /**
     * 从缓存读取建议关注列表单元类型，由策略决定是否采用；随后安装建议串过滤。
     */
    public static void installFound(Policy policy, Context context, ClassLoader loader) {
        // Initialized first so the get and current calls that follow read the cache for this
        // context.
        FoundCache.init(context);
        Class<?> unit = FoundCache.type(FoundCache.get(SUGGESTED_UNIT), loader);
        // unit may be null here; the rule then gets 0 instead of 1 as its last input, with
        // FoundCache.current() as the other.
        if (policy.featureRule(BfAbi.FR_FOUND_CACHE, FoundCache.current(), unit != null ? 1 : 0)) {
            use(policy, unit);
        }
        // With a null bridge, a missing replies type returns silently, because the not-installed
        // message is only logged when a bridge is present.
        installRelatedThreads(policy, null, loader);
    }

    /** 用 DexKit 按特征字符串查找建议关注列表单元，找到后登记到缓存。 */
    public static void installSuggestedUnit(Policy policy, DexKitBridge bridge, ClassLoader loader) {
        // Runs before the early return, so the replies hook is still attempted with the bridge
        // even when the unit was already taken from the cache.
        installRelatedThreads(policy, bridge, loader);
        if (unit != null) {
            return;
        }
        try {
            // A LinkedHashSet collapses several matching constructors of one class into a single
            // name, so its size counts distinct model classes.
            Set<String> models = new LinkedHashSet<>();
            // 查找构造函数使用特征字符串的模型类。
            for (MethodData m : bridge.findMethod(FindMethod.create()
                    .matcher(MethodMatcher.create()
                            .name("<init>")
                            .usingStrings(Collections.singletonList(policy.featureString(BfAbi.FS_SUGGESTED_USERS_MODEL)),
                                    StringMatchType.Equals, false)))) {
                models.add(m.getClassName());
            }
            List<Class<?>> units = new ArrayList<>();
            // 仅当模型唯一时，查找以该模型为构造参数的单元类。
            if (models.size() == 1) {
                for (ClassData clazz : bridge.findClass(FindClass.create()
                        .matcher(ClassMatcher.create()
                                .addMethod(MethodMatcher.create().name("<init>")
                                        .paramTypes(models.iterator().next()))))) {
                    units.add(clazz.getInstance(loader));
                }
            }
            // The policy judges the match from both counts; for example, two models leave units
            // empty, and the rule sees (2, 0).
            if (!policy.featureRule(BfAbi.FR_SUGGESTED_UNIT, models.size(), units.size())) {
                ModuleLog.log("Suggested accounts unit not unique: models=" + models.size()
                        + ", units=" + units.size());
                return;
            }
            Class<?> found = units.get(0);
            use(policy, found);
            // Stored only after use succeeds, so the next start can take the installFound path.
            FoundCache.put(SUGGESTED_UNIT, found.getName());
        } catch (Throwable t) {
            ModuleLog.log("Suggested accounts filter not installed: " + t);
        }
    }

    /**
     * policy is written before unit, and readers load unit first. Once a reader sees a non-null
     * unit, the policy written with it is already visible.
     */
    private static void use(Policy p, Class<?> clazz) {
        policy = p;
        unit = clazz;
        ModuleLog.log("Suggested accounts unit: " + clazz.getName());
    }

    /**
     * True only when the unit class is set, value is an instance of it (never true for null),
     * switch FEATURE_HIDE_SUGGESTED_ACCOUNTS is on, and rule FR_HIDE_SUGGESTED accepts (1, 1).
     */
    public static boolean suggested(Object value) {
        Class<?> clazz = unit;
        Policy p = policy;
        return clazz != null && p != null && clazz.isInstance(value)
                && FeatureSwitches.on(BfAbi.FEATURE_HIDE_SUGGESTED_ACCOUNTS)
                && p.featureRule(BfAbi.FR_HIDE_SUGGESTED, 1, 1);
    }

    /**
     * 从实参中的列表里移除建议关注单元；列表不可修改时，用过滤后的新列表替换该实参。
     */
    public static void dropSuggested(Object[] args, Object target) {
        // Returns early when no unit is known or switch FEATURE_HIDE_SUGGESTED_ACCOUNTS is off; a
        // null policy is still caught per item inside suggested.
        if (unit == null || !FeatureSwitches.on(BfAbi.FEATURE_HIDE_SUGGESTED_ACCOUNTS)) {
            return;
        }
        // Every List argument is filtered, not only the first, and each one is counted and logged
        // separately.
        for (int index = 0; index < args.length; index++) {
            Object argument = args[index];
            if (!(argument instanceof List<?>)) {
                continue;
            }
            List<?> source = (List<?>) argument;
            int actualSize = source.size();
            int firstSuggested = -1;
            // This first pass only looks for a suggested item, so lists without one are left
            // untouched and never copied.
            for (int cursor = 0; cursor < actualSize && firstSuggested < 0; cursor++) {
                if (suggested(source.get(cursor))) {
                    firstSuggested = cursor;
                }
            }
            if (firstSuggested < 0) {
                continue;
            }

            // Capacity is size minus one since at least one item goes. For example, with 5 items
            // and suggested ones at 1 and 3, indexes 0, 2 and 4 are kept, and removed is 5 - 3 =
            // 2.
            List<Object> cleaned = new ArrayList<>(source.size() - 1);
            // list.subList()返回原列表的视图，clear后访问会报ConcurrentModificationException。
            // 先复制所有保留项到ArrayList，再清空原列表并重新添加。
            cleaned.addAll(source.subList(0, firstSuggested));
            for (int cursor = firstSuggested + 1, size = source.size(); cursor < size; cursor++) {
                Object item = source.get(cursor);
                if (!suggested(item)) {
                    cleaned.add(item);
                }
            }
            int removed = source.size() - cleaned.size();
            try {
                @SuppressWarnings("unchecked")
                List<Object> unchecked = (List<Object>) source;
                // Refilled in place so every holder of this same list instance sees the filtered
                // contents.
                unchecked.clear();
                unchecked.addAll(cleaned);
            } catch (UnsupportedOperationException immutableList) {
                // When the list rejects changes, the filtered copy replaces the argument, so only
                // the hooked call sees it.
                args[index] = cleaned;
            }
            FeatureSwitches.acted("suggested accounts removed");
            ModuleStats.recordModelRemoval(removed,
                    "suggested accounts in argument " + index + " of " + target);
        }
    }

    private static void installRelatedThreads(Policy policy, DexKitBridge bridge, ClassLoader loader) {
        if (repliesHooked) {
            return;
        }
        PandoTree.use(policy);
        try {
            // 定位回复响应、建议串与回复三种类型；任一缺失即不安装。
            Class<?> response = SchemaTypes.find(policy, bridge, loader, BfAbi.FS_REPLIES_RESPONSE, BfAbi.FS_REPLIES_KEYS, false);
            Class<?> thread = SchemaTypes.find(policy, bridge, loader, BfAbi.FS_RELATED_THREAD, BfAbi.FS_RELATED_KEYS, true);
            Class<?> reply = SchemaTypes.find(policy, bridge, loader, BfAbi.FS_REPLY_TYPE, BfAbi.FS_REPLY_KEYS, true);
            if (response == null || thread == null || reply == null) {
                if (bridge != null) {
                    ModuleLog.log("Suggested threads filter not installed: a replies type was not found");
                }
                return;
            }
            // Only instance List fields are collected. They are made accessible once here and
            // shared by every constructor hook for reading and writing.
            List<Field> lists = new ArrayList<>();
            for (Field field : response.getDeclaredFields()) {
                if (List.class.isAssignableFrom(field.getType())
                        && !java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    lists.add(field);
                }
            }
            // 响应构造完成后，清空建议串列表并过滤回复。
            repliesHooked = true;
            // Every declared constructor is hooked, so the filters run whichever constructor
            // builds the response.
            for (Constructor<?> constructor : response.getDeclaredConstructors()) {
                ModuleRuntime.hook(constructor, constructor.toGenericString() + "#relatedThreads", chain -> {
                    // The original constructor runs first, so the list fields are already filled
                    // when they are inspected.
                    Object result = chain.proceed();
                    Object instance = chain.getThisObject();
                    // Suggested threads are emptied before CommentFilter sees the same fields, so
                    // a replaced list reaches the reply filter empty.
                    emptyRelated(policy, instance, lists, thread);
                    CommentFilter.filter(policy, instance, lists, reply);
                    return result;
                });
            }
            ModuleLog.log("Suggested threads filter installed on " + response.getName() + ", lists " + lists.size());
        } catch (Throwable t) {
            ModuleLog.log("Suggested threads filter not installed: " + t);
        }
    }

    private static void emptyRelated(Policy policy, Object response, List<Field> lists, Class<?> threadClass)
            throws IllegalAccessException {
        // 按开关状态与列表是否全为建议串，由策略决定是否清空该列表。
        boolean enabled = FeatureSwitches.on(BfAbi.FEATURE_HIDE_SUGGESTED_THREADS);
        for (Field field : lists) {
            List<?> values = (List<?>) field.get(response);
            // Null and empty lists are skipped, so nothing is counted as removed for them.
            if (values == null || values.isEmpty()) {
                continue;
            }
            // Becomes false at the first non-thread item. For example, [thread, thread] passes
            // (enabled, 1) to rule FR_HIDE_RELATED, and [thread, reply] passes (enabled, 0).
            boolean onlySuggestedThreads = true;
            for (Object item : values) {
                if (!threadClass.isInstance(item)) {
                    onlySuggestedThreads = false;
                    break;
                }
            }
            if (policy.featureRule(BfAbi.FR_HIDE_RELATED, enabled ? 1 : 0,
                    onlySuggestedThreads ? 1 : 0)) {
                // The field gets a fresh list instead of the old one being cleared, so values
                // still reports the original size for the removal count.
                field.set(response, new ArrayList<>());
                FeatureSwitches.acted("suggested threads removed");
                ModuleStats.recordModelRemoval(values.size(), "suggested threads under replies");
            }
        }
    }
}
