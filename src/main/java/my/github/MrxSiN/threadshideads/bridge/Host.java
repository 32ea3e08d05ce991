/*
 * The host side of one engine's request: the handle table that stands in for objects in requests
 * and replies, the frame of a boundary call, and the reports an op makes. end clears all three;
 * the reflector's settings are shared by every engine spawned from the same resident one.
 */
package my.github.MrxSiN.threadshideads.bridge;

import java.util.ArrayList;
import java.util.List;

/** Per-request host state of one engine. */
public final class Host {

    /** Objects registered for one request; ids start at 1, and get(0) is null. */
    public static final class Handles {
        private final List<Object> objects = new ArrayList<>();

        public int put(Object object) {
            objects.add(object);
            return objects.size();
        }

        public Object get(int id) {
            return id > 0 && id <= objects.size() ? objects.get(id - 1) : null;
        }

        void clear() {
            objects.clear();
        }
    }

    public final Handles handles = new Handles();
    /** The boundary call being inspected, or null. */
    public CallFrame frame;
    /** Int triples of site, index and count, made by boundary ops. */
    public final List<int[]> reports = new ArrayList<>();
    public final Reflector reflector;

    Host(Reflector reflector) {
        this.reflector = reflector;
    }

    void end() {
        handles.clear();
        frame = null;
        reports.clear();
    }
}
