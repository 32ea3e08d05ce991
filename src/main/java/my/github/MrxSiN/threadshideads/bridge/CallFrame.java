/*
 * Declares only methods and no logic: implementers expose a hooked call's arguments by index and
 * let callers replace them or the result.
 */
package my.github.MrxSiN.threadshideads.bridge;

/** Host side of one hooked call: its arguments, parameter types and result. */
public interface CallFrame {
    int argumentCount();
    Class<?> parameterType(int index);
    Class<?> returnType();
    Object argument(int index);
    Object result();
    void setArgument(int index, Object value);
    void setResult(Object value);
}
