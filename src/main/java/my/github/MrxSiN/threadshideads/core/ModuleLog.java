/*
 * Static entry points that forward messages, with or without a throwable, to ModuleRuntime's
 * logger.
 */
package my.github.MrxSiN.threadshideads.core;

/** Module-scoped logging facade; messages are dropped when no framework is attached. */
public final class ModuleLog {

    private ModuleLog() {}

    public static void log(String message) {
        ModuleRuntime.log(message, null);
    }

    public static void log(String message, Throwable throwable) {
        ModuleRuntime.log(message, throwable);
    }
}
