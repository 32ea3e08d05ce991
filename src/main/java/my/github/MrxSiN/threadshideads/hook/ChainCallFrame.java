/*
 * Wraps one hooked call's arguments, parameter types and return type as a CallFrame, letting
 * policy code read or replace arguments and the result around the call.
 */
package my.github.MrxSiN.threadshideads.hook;

import my.github.MrxSiN.threadshideads.bridge.CallFrame;

/**
 * A bridge frame backed by one libxposed chain invocation.
 */
final class ChainCallFrame implements CallFrame {
    /**
     * Not copied: setArgument writes straight into the caller's own array.
     */
    private final Object[] args;
    private final Class<?>[] parameterTypes;
    private final Class<?> returnType;
    /**
     * Null until setResult stores a value.
     */
    private Object result;

    ChainCallFrame(Object[] args, Class<?>[] parameterTypes, Class<?> returnType) {
        this.args = args;
        this.parameterTypes = parameterTypes;
        this.returnType = returnType;
    }

    @Override public int argumentCount() { return args.length; }

    @Override public Object argument(int index) { return args[index]; }

    @Override public void setArgument(int index, Object value) { args[index] = value; }

    @Override public Class<?> parameterType(int index) {
        // Indices past the declared parameters report Object.class instead of throwing.
        return index < parameterTypes.length ? parameterTypes[index] : Object.class;
    }

    @Override public Class<?> returnType() { return returnType; }

    @Override public Object result() { return result; }

    @Override public void setResult(Object value) { result = value; }
}
