/*
 * Stand-in for DexKit (org.luckypray.dexkit), written for this project from the module's calls;
 * not the real library. One method or constructor found by a search, or called by one. Type names
 * are Java names ("int", "java.util.List", "java.lang.String[]").
 */
package org.luckypray.dexkit.result;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.luckypray.dexkit.internal.ClassPathIndex.FieldUse;
import org.luckypray.dexkit.internal.ClassPathIndex.MethodInfo;
import org.luckypray.dexkit.internal.Reflection;

public final class MethodData {
    private final MethodInfo info;

    /** Made by the bridge from its index. */
    public MethodData(MethodInfo info) {
        this.info = info;
    }

    /** Java name of the declaring class (for a called method, the class named by the call). */
    public String getClassName() {
        return info.className;
    }

    public boolean isConstructor() {
        return "<init>".equals(info.name);
    }

    public boolean isMethod() {
        return !info.name.startsWith("<");
    }

    public List<String> getParamTypeNames() {
        return info.paramTypeNames;
    }

    public String getReturnTypeName() {
        return info.returnTypeName;
    }

    /** The methods this one calls, each once, in the order of their first call. */
    public MethodDataList getInvokes() {
        MethodDataList list = new MethodDataList();
        for (MethodInfo invoked : info.invokes()) list.add(new MethodData(invoked));
        return list;
    }

    /** The fields this method reads or writes, each field and kind once, in code order. */
    public List<UsingFieldData> getUsingFields() {
        List<UsingFieldData> list = new ArrayList<>();
        for (FieldUse use : info.fieldUses()) {
            list.add(new UsingFieldData(new FieldData(use.field),
                    use.read ? FieldUsingType.Read : FieldUsingType.Write));
        }
        return Collections.unmodifiableList(list);
    }

    /** Loads the declaring class (not initialized) and returns the method; throws for a constructor. */
    public Method getMethodInstance(ClassLoader loader) {
        return Reflection.method(info, loader);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MethodData && ((MethodData) other).info.descriptor.equals(info.descriptor);
    }

    @Override
    public int hashCode() {
        return info.descriptor.hashCode();
    }

    /** The smali-like descriptor, "Lpkg/Cls;->name(I)V". */
    @Override
    public String toString() {
        return info.descriptor;
    }
}
