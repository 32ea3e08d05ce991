/*
 * The start: the example host (the Android host's part, in Robolectric). It loads the module into
 * the stand-in Threads app as LSPosed would, performs Application.attach through the framework,
 * idles the main looper so scheduled retries run, waits for the module's background discovery,
 * then performs the lines of an actions file and prints what the app ends with, together with the
 * module's log. Run it with `mvn test -Dtest=ThreadsHost -Dactions=FILE`; README lists the lines.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.framework.CallPath;
import standin.framework.Framework;

@RunWith(RobolectricTestRunner.class)
public final class ThreadsHost {

    static final String THREADS = "com.instagram.barcelona";
    /** Where the module keeps its switches; `switch N on|off|unset` writes them. */
    static final String SWITCHES = "threads_hide_ads";

    @Test
    public void start() throws Exception {
        String file = System.getProperty("actions", "");
        if (file.isEmpty()) file = "examples/actions.txt";
        new Session(true).run(Files.readAllLines(Path.of(file)));
    }

    /** Runs the lines of an actions file and returns everything the run printed. */
    public static String run(String... lines) throws Exception {
        return new Session(false).run(List.of(lines));
    }

    /** One run of the app, across restarts and hot reloads. */
    static final class Session {
        private final boolean echo;
        private final StringBuilder out = new StringBuilder();
        private String packageName = THREADS;
        private String processName;
        private String loaderKind = "url";
        private long version = 1;
        private Framework framework;
        private Context context;
        private Object server;
        private Method handle;

        Session(boolean echo) {
            this.echo = echo;
        }

        String run(List<String> lines) throws Exception {
            try {
                for (String raw : lines) {
                    String line = raw.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    emit("> " + line);
                    int space = line.indexOf(' ');
                    String verb = space < 0 ? line : line.substring(0, space);
                    String rest = space < 0 ? "" : line.substring(space + 1).trim();
                    perform(verb, rest);
                }
                if (framework == null) startApp();
            } finally {
                stop();
            }
            return out.toString();
        }

        private void perform(String verb, String rest) throws Exception {
            switch (verb) {
                case "package": packageName = rest; return;
                case "process": processName = rest; return;
                case "loader": loaderKind = rest; return;
                case "version": version = Long.parseLong(rest); return;
                case "restart":
                    stop();
                    startApp();
                    return;
                default:
                    break;
            }
            if (framework == null) startApp();
            switch (verb) {
                case "switch": {
                    String[] parts = rest.split("\\s+");
                    int state = "on".equals(parts[1]) ? 2 : "off".equals(parts[1]) ? 1 : 0;
                    context.getSharedPreferences(SWITCHES, Context.MODE_PRIVATE).edit()
                            .putInt("feature_" + Integer.parseInt(parts[0]), state).commit();
                    emit("switch " + parts[0] + " = " + parts[1]);
                    return;
                }
                case "hot-reload":
                    framework.hotReload();
                    idle();
                    awaitDiscovery();
                    idle();
                    emit("[framework] " + framework.hookCount() + " hook(s) installed");
                    return;
                default: {
                    Object result = handle.invoke(server, verb, rest);
                    idle();
                    if (result == null) {
                        emit("unknown action: " + verb);
                    } else if (!result.toString().isEmpty()) {
                        for (String line : result.toString().split("\n")) emit(line);
                    }
                }
            }
        }

        /** Starts the app's process: module load, Application.attach, retries, discovery. */
        private void startApp() throws Exception {
            String jar = System.getProperty("threads.app.jar");
            String process = processName != null ? processName : packageName;
            ClassLoader parent = ThreadsHost.class.getClassLoader();
            ClassLoader appLoader = "opaque".equals(loaderKind)
                    ? new OpaqueLoader(jar, parent)
                    : new URLClassLoader(new URL[]{Path.of(jar).toUri().toURL()}, parent);
            Application robolectric = RuntimeEnvironment.getApplication();
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.versionName = Long.toString(version);
            info.setLongVersionCode(version);
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            info.applicationInfo.sourceDir = jar;
            shadowOf(robolectric.getPackageManager()).installPackage(info);
            context = (Context) appLoader.loadClass(THREADS + ".AppContext")
                    .getConstructor(Context.class, ClassLoader.class, String.class, String.class)
                    .newInstance(robolectric.getBaseContext(), appLoader, jar, packageName);
            emit("[host] starting " + packageName + " in process " + process + " (version " + version
                    + ", " + loaderKind + " class loader)");
            framework = Framework.start(packageName, process, appLoader, this::emit);
            Application app = (Application) appLoader.loadClass(THREADS + ".BarcelonaApplication")
                    .getDeclaredConstructor().newInstance();
            CallPath.call(Application.class.getDeclaredMethod("attach", Context.class), app, context);
            idle();
            awaitDiscovery();
            idle();
            emit("[framework] " + framework.hookCount() + " hook(s) installed");
            Class<?> serverClass = appLoader.loadClass(THREADS + ".server.Server");
            server = serverClass.getConstructor(Application.class).newInstance(app);
            handle = serverClass.getMethod("handle", String.class, String.class);
        }

        private void stop() throws InterruptedException {
            if (framework == null) return;
            awaitDiscovery();
            framework.stop();
            framework = null;
        }

        private synchronized void emit(String line) {
            out.append(line).append('\n');
            if (echo) System.out.println(line);
        }
    }

    /** Runs everything the main looper has, delayed retries included. */
    static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100 && !looper.getNextScheduledTaskTime().isZero(); i++) {
            looper.runToEndOfTasks();
        }
        looper.idle();
    }

    /** Waits for the module's background discovery thread, if one runs. */
    static void awaitDiscovery() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().endsWith("-discovery")) thread.join(120_000);
        }
    }

    /**
     * A class loader whose class path cannot be read from outside: it defines the app's classes
     * from the jar itself but is no URLClassLoader (the actions file's `loader opaque`).
     */
    static final class OpaqueLoader extends ClassLoader {
        private final String jar;

        OpaqueLoader(String jar, ClassLoader parent) {
            super(parent);
            this.jar = jar;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try (JarFile file = new JarFile(jar)) {
                JarEntry entry = file.getJarEntry(name.replace('.', '/') + ".class");
                if (entry == null) throw new ClassNotFoundException(name);
                try (InputStream in = file.getInputStream(entry)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    in.transferTo(bytes);
                    byte[] code = bytes.toByteArray();
                    return defineClass(name, code, 0, code.length);
                }
            } catch (java.io.IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }
}
