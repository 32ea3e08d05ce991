/*
 * Stand-in for DexKit (org.luckypray.dexkit), written for this project from the module's calls;
 * not the real library. Opens the class files of a class loader's own class path, or of one jar
 * or folder, indexes them with ASM and answers method, class and field searches over the index.
 * Results come in class-path order, then declaration order. Searches after close() throw.
 */
package org.luckypray.dexkit;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.luckypray.dexkit.internal.ClassPathIndex;
import org.luckypray.dexkit.internal.ClassPathIndex.ClassInfo;
import org.luckypray.dexkit.internal.ClassPathIndex.FieldInfo;
import org.luckypray.dexkit.internal.ClassPathIndex.MethodInfo;
import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.FindField;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.query.matchers.FieldMatcher;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.ClassData;
import org.luckypray.dexkit.result.FieldData;
import org.luckypray.dexkit.result.MethodData;
import org.luckypray.dexkit.result.MethodDataList;

public final class DexKitBridge implements AutoCloseable {
    private volatile ClassPathIndex index;

    private DexKitBridge(ClassPathIndex index) {
        this.index = index;
    }

    /**
     * Indexes the jars and folders of the loader's own URLs (not its parents'). Only a
     * URLClassLoader's class path can be read; any other loader, or one with no readable jar or
     * folder, throws IllegalStateException. The flag is accepted and not used.
     */
    public static DexKitBridge create(ClassLoader loader, boolean useMemoryDexFile) {
        if (!(loader instanceof URLClassLoader)) {
            throw new IllegalStateException("Cannot read the class path of class loader "
                    + (loader == null ? "null" : loader.getClass().getName()));
        }
        ClassPathIndex index = new ClassPathIndex();
        for (URL url : ((URLClassLoader) loader).getURLs()) {
            Path path;
            try {
                if (!"file".equals(url.getProtocol())) continue;
                path = Paths.get(url.toURI());
            } catch (URISyntaxException | IllegalArgumentException notAPath) {
                continue;
            }
            if (!Files.exists(path)) continue;
            open(index, path);
        }
        if (index.rootCount() == 0) {
            throw new IllegalStateException("Class loader has no readable jar or folder on its class path");
        }
        index.finish();
        return new DexKitBridge(index);
    }

    /** Indexes the jar (any zip) or folder at the path; a null or missing path throws. */
    public static DexKitBridge create(String path) {
        if (path == null) throw new IllegalArgumentException("Class path is null");
        Path root = Paths.get(path);
        if (!Files.exists(root)) throw new UncheckedIOException(new NoSuchFileException(path));
        ClassPathIndex index = new ClassPathIndex();
        open(index, root);
        index.finish();
        return new DexKitBridge(index);
    }

    private static void open(ClassPathIndex index, Path path) {
        try {
            index.addRoot(path);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + path, e);
        }
    }

    /** Number of jars and folders read. */
    public int getDexNum() {
        return index().rootCount();
    }

    public MethodDataList findMethod(FindMethod query) {
        ClassPathIndex index = index();
        MethodMatcher matcher = query.getMatcher();
        Set<String> scope = null;
        if (query.getSearchClasses() != null) {
            scope = new HashSet<>();
            for (ClassData type : query.getSearchClasses()) scope.add(type.getName());
        }
        MethodDataList found = new MethodDataList();
        for (ClassInfo type : index.classes()) {
            if (scope != null && !scope.contains(type.className)) continue;
            for (MethodInfo method : type.methods) {
                if (matcher == null || matcher.matches(method)) found.add(new MethodData(method));
            }
        }
        return found;
    }

    public List<ClassData> findClass(FindClass query) {
        ClassMatcher matcher = query.getMatcher();
        List<ClassData> found = new ArrayList<>();
        for (ClassInfo type : index().classes()) {
            if (matcher == null || matcher.matches(type)) found.add(new ClassData(type));
        }
        return found;
    }

    public List<FieldData> findField(FindField query) {
        FieldMatcher matcher = query.getMatcher();
        List<FieldData> found = new ArrayList<>();
        for (ClassInfo type : index().classes()) {
            for (FieldInfo field : type.fields) {
                if (matcher == null || matcher.matches(field)) found.add(new FieldData(field));
            }
        }
        return found;
    }

    /** The class with this Java name ("a.b.C") or descriptor ("La/b/C;"), or null if not indexed. */
    public ClassData getClassData(String name) {
        ClassInfo type = index().find(ClassPathIndex.normalize(name));
        return type == null ? null : new ClassData(type);
    }

    /** Drops the index; later searches throw IllegalStateException. */
    @Override
    public void close() {
        index = null;
    }

    private ClassPathIndex index() {
        ClassPathIndex current = index;
        if (current == null) throw new IllegalStateException("DexKitBridge is closed");
        return current;
    }
}
