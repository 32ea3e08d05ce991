package my.github.MrxSiN.threadshideads.settings;

import my.github.MrxSiN.threadshideads.bridge.Policy;

import org.luckypray.dexkit.DexKitBridge;

public final class ControlHooks {
    private ControlHooks() {}

    public static void installScreenCaptureCallback() {}

    public static void installScreenshots(Policy policy, DexKitBridge bridge, ClassLoader loader) {}

    public static void installSwipeSearch(Policy policy, DexKitBridge bridge, ClassLoader loader) {}
}
