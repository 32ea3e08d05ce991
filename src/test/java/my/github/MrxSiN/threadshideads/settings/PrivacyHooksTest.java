/*
 * The advertising id and the analytics address, from the start and from the found cache after a
 * restart: replaced while switches 6 and 7 are on, left as the app had them when off.
 */
package my.github.MrxSiN.threadshideads.settings;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.ThreadsHost;

@RunWith(RobolectricTestRunner.class)
public class PrivacyHooksTest {

    @Test
    public void adIdIsZeroedAndAnalyticsAddressReplacedWhileSwitchedOn() throws Exception {
        String out = ThreadsHost.run("ad-id 1234-abcd", "analytics",
                "restart", "switch 6 off", "switch 7 off", "ad-id 1234-abcd", "analytics");
        assertTrue(out, out.contains("Found cache hit for app version 1/1: analytics"));
        assertTrue(out, out.contains("advertising id: 00000000-0000-0000-0000-000000000000,"
                + " limit ad tracking: true"));
        assertTrue(out, out.contains("analytics address: https://analytics.invalid\n"
                + "default address: https://analytics.invalid"));
        assertTrue(out, out.contains("advertising id: 1234-abcd, limit ad tracking: false"));
        assertTrue(out, out.contains(
                "analytics address: https://graph.analytics.example/logging/batch/threads\n"
                        + "default address: https://graph.analytics.example"));
    }
}
