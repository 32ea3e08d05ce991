package my.github.MrxSiN.threadshideads.settings;

import my.github.MrxSiN.threadshideads.bridge.Policy;

import org.luckypray.dexkit.DexKitBridge;

public final class SettingsRowHooks {
    private SettingsRowHooks() {}

    public static void install(Policy policy, DexKitBridge bridge, ClassLoader loader) {}

    public static Object unit(ClassLoader loader) { return null; }
}
