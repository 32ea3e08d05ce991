/*
 * The found cache: a restart of the same app version hooks from the cache without searching, a
 * new version or an entry that no longer resolves searches again; descriptions read back as the
 * members they describe.
 */
package my.github.MrxSiN.threadshideads.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.host.ThreadsHost;

@RunWith(RobolectricTestRunner.class)
public class FoundCacheTest {

    private static final String SEARCHED = "Settings row builder found by search";
    private static final String CACHED = "Found cache hit for app version 1/1: settings_row";

    @Test
    public void sameVersionHooksFromTheCacheAndANewVersionSearchesAgain() throws Exception {
        // The log is cut at each host start marker. The first part shows the search, the second
        // the cache hit with the settings row still added, and the third the cache emptied for
        // version 2/2 and a new search.
        String[] starts = ThreadsHost.run("restart", "restart", "version 2", "restart").split("\\[host\\] starting");
        assertTrue(starts[1], starts[1].contains(SEARCHED));
        assertTrue(starts[2], starts[2].contains(CACHED));
        assertFalse(starts[2], starts[2].contains(SEARCHED));
        assertTrue(starts[2], starts[2].contains("Module row added to Threads' settings"));
        assertTrue(starts[3], starts[3].contains("Found cache emptied for app version 2/2 (was 1/1)"));
        assertTrue(starts[3], starts[3].contains(SEARCHED));
    }

    @Test
    public void anEntryThatNoLongerResolvesIsSearchedAgain() throws Exception {
        // The preferences are filled before the host starts and carry the host's own version 1/1,
        // so only the entry's unresolvable method can cause the new search.
        RuntimeEnvironment.getApplication().getSharedPreferences("threads_hide_ads_found", Context.MODE_PRIVATE)
                .edit().putString("app_version", "1/1")
                .putString("found_settings_row", "com.instagram.barcelona.settings.SettingsRows#gone(int)")
                .commit();
        String out = ThreadsHost.run();
        assertFalse(out, out.contains(CACHED));
        assertTrue(out, out.contains(SEARCHED));
    }

    @Test
    public void describedMethodsReadBackWithPrimitiveAndArrayParameters() throws Exception {
        // getChars has both primitive and array parameters, so one description covers both
        // encodings.
        Method method = String.class.getMethod("getChars", int.class, int.class, char[].class, int.class);
        ClassLoader loader = getClass().getClassLoader();
        // Primitives are written by name and arrays in JVM descriptor form, so char[] becomes [C.
        assertEquals("java.lang.String#getChars(int,int,[C,int)", FoundCache.describe(method));
        assertEquals(method, FoundCache.method(FoundCache.describe(method), loader));
        // A description whose parameters match no method reads back as null.
        assertEquals(null, FoundCache.method("java.lang.String#getChars(long)", loader));
    }
}
