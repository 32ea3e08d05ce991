/*
 * Stand-in for DexKit (org.luckypray.dexkit), written for this project from the module's calls;
 * not the real library. Conditions on a method; every condition set must hold. Type names may be
 * given as Java names ("int", "java.util.List", "java.lang.String[]") or descriptors ("[I").
 */
package org.luckypray.dexkit.query.matchers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.luckypray.dexkit.internal.ClassPathIndex;
import org.luckypray.dexkit.internal.ClassPathIndex.MethodInfo;
import org.luckypray.dexkit.query.enums.StringMatchType;

public final class MethodMatcher {
    private String name;
    private int minParams = -1;
    private int maxParams = -1;
    private List<String> paramTypes;
    private String returnType;
    private int modifiers;
    private final List<StringCondition> strings = new ArrayList<>();
    private final List<Number> numbers = new ArrayList<>();
    private final List<MethodMatcher> invokeMatchers = new ArrayList<>();
    private final List<String> invokeDescriptors = new ArrayList<>();

    private MethodMatcher() {
    }

    public static MethodMatcher create() {
        return new MethodMatcher();
    }

    /** Exact method name; constructors are "<init>". */
    public MethodMatcher name(String name) {
        this.name = name;
        return this;
    }

    public MethodMatcher paramCount(int count) {
        return paramCount(count, count);
    }

    /** Parameter count from min to max, both included. */
    public MethodMatcher paramCount(int min, int max) {
        this.minParams = min;
        this.maxParams = max;
        return this;
    }

    /** Exact parameter list; a null entry matches any type at that position. */
    public MethodMatcher paramTypes(String... types) {
        List<String> list = new ArrayList<>();
        for (String type : types) list.add(ClassPathIndex.normalize(type));
        this.paramTypes = list;
        return this;
    }

    public MethodMatcher returnType(String type) {
        this.returnType = ClassPathIndex.normalize(type);
        return this;
    }

    /** java.lang.reflect.Modifier bits that must all be set. */
    public MethodMatcher modifiers(int modifiers) {
        this.modifiers = modifiers;
        return this;
    }

    /** Each string must be used by the method, compared case-sensitively. */
    public MethodMatcher usingStrings(Collection<String> strings, StringMatchType type) {
        return usingStrings(strings, type, false);
    }

    /** Each string must be used by the method, compared by type and, if ignoreCase, without case. */
    public MethodMatcher usingStrings(Collection<String> strings, StringMatchType type, boolean ignoreCase) {
        for (String string : strings) this.strings.add(new StringCondition(string, type, ignoreCase));
        return this;
    }

    /**
     * Each number must be a constant in the method's code; whole numbers match whole constants
     * (int or long) of the same value, fractions match float or double constants of the same value.
     */
    public MethodMatcher usingNumbers(Number... numbers) {
        this.numbers.addAll(Arrays.asList(numbers));
        return this;
    }

    /** The method calls some method matching the given matcher. */
    public MethodMatcher addInvoke(MethodMatcher invoked) {
        invokeMatchers.add(invoked);
        return this;
    }

    /** The method calls the method with this smali-like descriptor, "Lpkg/Cls;->name(Ljava/lang/String;J)V". */
    public MethodMatcher addInvoke(String descriptor) {
        String trimmed = descriptor == null ? "" : descriptor.trim();
        int arrow = trimmed.indexOf("->");
        if (arrow <= 0 || trimmed.indexOf('(', arrow) < 0 || trimmed.indexOf(')', arrow) < 0) {
            throw new IllegalArgumentException("Not a method descriptor like Lpkg/Cls;->name(I)V: "
                    + descriptor);
        }
        invokeDescriptors.add(trimmed);
        return this;
    }

    /** True when the indexed method meets every condition; used by the bridge. */
    public boolean matches(MethodInfo method) {
        if (name != null && !name.equals(method.name)) return false;
        int count = method.paramTypeNames.size();
        if (minParams >= 0 && (count < minParams || count > maxParams)) return false;
        if (paramTypes != null) {
            if (paramTypes.size() != count) return false;
            for (int i = 0; i < count; i++) {
                String wanted = paramTypes.get(i);
                if (wanted != null && !wanted.equals(method.paramTypeNames.get(i))) return false;
            }
        }
        if (returnType != null && !returnType.equals(method.returnTypeName)) return false;
        if ((method.modifiers & modifiers) != modifiers) return false;
        for (StringCondition condition : strings) {
            if (!condition.usedBy(method.strings())) return false;
        }
        for (Number number : numbers) {
            if (!usesNumber(method.numbers(), number)) return false;
        }
        for (String descriptor : invokeDescriptors) {
            if (!calls(method, descriptor)) return false;
        }
        for (MethodMatcher matcher : invokeMatchers) {
            if (!calls(method, matcher)) return false;
        }
        return true;
    }

    private static boolean calls(MethodInfo method, String descriptor) {
        for (MethodInfo invoked : method.invokes()) {
            if (invoked.descriptor.equals(descriptor)) return true;
        }
        return false;
    }

    private static boolean calls(MethodInfo method, MethodMatcher matcher) {
        for (MethodInfo invoked : method.invokes()) {
            if (matcher.matches(invoked)) return true;
        }
        return false;
    }

    private static boolean usesNumber(List<Number> used, Number wanted) {
        boolean wantedWhole = whole(wanted);
        for (Number number : used) {
            if (whole(number) != wantedWhole) continue;
            if (wantedWhole ? number.longValue() == wanted.longValue()
                    : (number instanceof Float || wanted instanceof Float)
                            ? number.floatValue() == wanted.floatValue()
                            : number.doubleValue() == wanted.doubleValue()) {
                return true;
            }
        }
        return false;
    }

    private static boolean whole(Number number) {
        return !(number instanceof Float || number instanceof Double);
    }

    private static final class StringCondition {
        private final String value;
        private final StringMatchType type;
        private final boolean ignoreCase;

        StringCondition(String value, StringMatchType type, boolean ignoreCase) {
            this.value = ignoreCase ? value.toLowerCase(Locale.ROOT) : value;
            this.type = type;
            this.ignoreCase = ignoreCase;
        }

        boolean usedBy(List<String> used) {
            for (String string : used) {
                String s = ignoreCase ? string.toLowerCase(Locale.ROOT) : string;
                if (type == StringMatchType.Contains ? s.contains(value) : s.equals(value)) return true;
            }
            return false;
        }
    }
}
