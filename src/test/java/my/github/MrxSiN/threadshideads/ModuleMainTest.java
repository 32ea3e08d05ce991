/*
 * The module as the framework loads it into the stand-in Threads app: the attach guard, the
 * initialization attempt and the install sequence in Threads' main process, nothing elsewhere.
 */
package my.github.MrxSiN.threadshideads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.ThreadsHost;

/**
 * An empty script starts the app in Threads' main process. The scripts below change the package,
 * the process name or the class loader before the start.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleMainTest {

    @Test
    public void threadsMainProcessRunsTheInstallSequenceFromAttach() throws Exception {
        // These checks assert only that each line is present, not the order in which the install
        // sequence writes them.
        String out = ThreadsHost.run();
        assertTrue(out, out.contains("Brainfuck core loaded; ABI 1"));
        assertTrue(out, out.contains("Application attach guard installed"));
        assertTrue(out, out.contains("Application.attach observed"));
        assertTrue(out, out.contains("Initialization attempt 1 via Application.attach"));
        assertTrue(out, out.contains("DexKit native library loaded"));
        assertTrue(out, out.contains("DexKit parsed dex count: 1"));
    }

    @Test
    public void otherPackagesAndProcessesGetNoModelHooks() throws Exception {
        // For a package other than Threads, the framework reports zero hooks and the attach guard
        // never appears.
        String other = ThreadsHost.run("package com.example.other");
        assertFalse(other, other.contains("attach guard"));
        assertTrue(other, other.contains("[framework] 0 hook(s) installed"));

        // The background process of the Threads package is checked only for the missing guard.
        String secondary = ThreadsHost.run("process com.instagram.barcelona:background");
        assertFalse(secondary, secondary.contains("attach guard"));
    }

    @Test
    public void unreadableClassLoaderFallsBackToTheBaseApkPath() throws Exception {
        // When DexKit cannot open the app from its class loader, the module retries with the base
        // APK path and still parses one dex file.
        String out = ThreadsHost.run("loader opaque");
        assertTrue(out, out.contains("Class-loader DexKit open failed; retrying base APK path"));
        assertTrue(out, out.contains("DexKit parsed dex count: 1"));
    }
}
