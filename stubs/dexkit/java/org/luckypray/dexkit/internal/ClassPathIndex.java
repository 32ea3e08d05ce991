/*
 * Stand-in for DexKit (org.luckypray.dexkit), written for this project from the module's calls;
 * not the real library. Reads the class files of jars and folders with ASM and keeps, per method,
 * its types and modifiers and the strings, numbers, calls and field accesses in its code. Classes
 * keep class-path order and members keep declaration order; a class name seen again is skipped.
 */
package org.luckypray.dexkit.internal;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Index of the classes on a set of jars and folders; read-only once finish() has run. */
public final class ClassPathIndex {
    private final List<ClassInfo> classes = new ArrayList<>();
    private final Map<String, ClassInfo> byInternalName = new HashMap<>();
    private final Map<String, MethodInfo> methods = new HashMap<>();
    private final Map<String, FieldInfo> fields = new HashMap<>();
    private int roots;

    /** Reads every class file in a folder (sorted by path) or in a jar/zip (entry order). */
    public void addRoot(Path path) throws IOException {
        if (Files.isDirectory(path)) {
            readFolder(path);
        } else if (Files.isRegularFile(path)) {
            readJar(path);
        } else {
            throw new NoSuchFileException(path.toString());
        }
        roots++;
    }

    /** Number of jars and folders read. */
    public int rootCount() {
        return roots;
    }

    public List<ClassInfo> classes() {
        return Collections.unmodifiableList(classes);
    }

    /** The class with the given Java name ("a.b.C", "a.b.C$D"), or null. */
    public ClassInfo find(String javaName) {
        return javaName == null ? null : byInternalName.get(javaName.replace('.', '/'));
    }

    /** Links every call and field access to the indexed member, or to a member made from the reference. */
    public void finish() {
        Map<String, MethodInfo> outsideMethods = new HashMap<>();
        Map<String, FieldInfo> outsideFields = new HashMap<>();
        for (ClassInfo c : classes) {
            for (MethodInfo m : c.methods) {
                List<MethodInfo> invokes = new ArrayList<>();
                for (MethodInsnNode call : m.calls.values()) {
                    String key = call.owner + "." + call.name + call.desc;
                    MethodInfo target = methods.get(key);
                    if (target == null) {
                        target = outsideMethods.computeIfAbsent(key, k -> new MethodInfo(call.owner,
                                call.name, call.desc,
                                call.getOpcode() == Opcodes.INVOKESTATIC ? Modifier.STATIC : 0));
                    }
                    invokes.add(target);
                }
                List<FieldUse> uses = new ArrayList<>();
                for (FieldInsnNode access : m.accesses.values()) {
                    String key = access.owner + "." + access.name + ":" + access.desc;
                    FieldInfo target = fields.get(key);
                    boolean isStatic = access.getOpcode() == Opcodes.GETSTATIC
                            || access.getOpcode() == Opcodes.PUTSTATIC;
                    if (target == null) {
                        target = outsideFields.computeIfAbsent(key, k -> new FieldInfo(access.owner,
                                access.name, access.desc, isStatic ? Modifier.STATIC : 0));
                    }
                    boolean read = access.getOpcode() == Opcodes.GETFIELD
                            || access.getOpcode() == Opcodes.GETSTATIC;
                    uses.add(new FieldUse(target, read));
                }
                m.invokes = Collections.unmodifiableList(invokes);
                m.fieldUses = Collections.unmodifiableList(uses);
                m.calls = null;
                m.accesses = null;
            }
        }
    }

    private void readFolder(Path folder) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".class"))
                    .sorted((a, b) -> folder.relativize(a).toString().replace('\\', '/')
                            .compareTo(folder.relativize(b).toString().replace('\\', '/')))
                    .collect(Collectors.toList());
        }
        for (Path file : files) {
            String relative = folder.relativize(file).toString().replace('\\', '/');
            if (skipped(relative)) continue;
            readClass(Files.readAllBytes(file));
        }
    }

    private void readJar(Path jar) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory() || !entry.getName().endsWith(".class") || skipped(entry.getName())) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    readClass(in.readAllBytes());
                }
            }
        }
    }

    private static boolean skipped(String relative) {
        return relative.startsWith("META-INF/") || relative.endsWith("module-info.class");
    }

    private void readClass(byte[] bytes) {
        ClassNode node = new ClassNode();
        try {
            new ClassReader(bytes).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (RuntimeException unreadable) {
            // A file that is not a class file ASM can read is left out.
            return;
        }
        if ((node.access & Opcodes.ACC_MODULE) != 0 || byInternalName.containsKey(node.name)) return;
        ClassInfo info = new ClassInfo(node.name);
        for (FieldNode f : node.fields) {
            FieldInfo field = new FieldInfo(node.name, f.name, f.desc, f.access & Modifier.fieldModifiers());
            info.fields.add(field);
            fields.put(node.name + "." + f.name + ":" + f.desc, field);
        }
        for (MethodNode m : node.methods) {
            if ("<clinit>".equals(m.name)) continue;
            MethodInfo method = new MethodInfo(node.name, m.name, m.desc, m.access & Modifier.methodModifiers());
            scan(m, method);
            info.methods.add(method);
            methods.put(node.name + "." + m.name + m.desc, method);
        }
        classes.add(info);
        byInternalName.put(node.name, info);
    }

    /** Records the constants, calls and field accesses of one method's code. */
    private static void scan(MethodNode node, MethodInfo method) {
        Set<String> strings = new LinkedHashSet<>();
        Set<Number> numbers = new LinkedHashSet<>();
        for (AbstractInsnNode insn = node.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            int op = insn.getOpcode();
            if (insn instanceof LdcInsnNode) {
                Object cst = ((LdcInsnNode) insn).cst;
                if (cst instanceof String) strings.add((String) cst);
                else if (cst instanceof Number) numbers.add((Number) cst);
            } else if (op == Opcodes.BIPUSH || op == Opcodes.SIPUSH) {
                numbers.add(((IntInsnNode) insn).operand);
            } else if (op >= Opcodes.ICONST_M1 && op <= Opcodes.ICONST_5) {
                numbers.add(op - Opcodes.ICONST_0);
            } else if (op == Opcodes.LCONST_0 || op == Opcodes.LCONST_1) {
                numbers.add((long) (op - Opcodes.LCONST_0));
            } else if (op >= Opcodes.FCONST_0 && op <= Opcodes.FCONST_2) {
                numbers.add((float) (op - Opcodes.FCONST_0));
            } else if (op == Opcodes.DCONST_0 || op == Opcodes.DCONST_1) {
                numbers.add((double) (op - Opcodes.DCONST_0));
            } else if (insn instanceof MethodInsnNode) {
                MethodInsnNode call = (MethodInsnNode) insn;
                method.calls.putIfAbsent(call.owner + "." + call.name + call.desc, call);
            } else if (insn instanceof FieldInsnNode) {
                FieldInsnNode access = (FieldInsnNode) insn;
                boolean read = op == Opcodes.GETFIELD || op == Opcodes.GETSTATIC;
                method.accesses.putIfAbsent(access.owner + "." + access.name + ":" + access.desc
                        + (read ? "/r" : "/w"), access);
            }
        }
        method.strings = List.copyOf(strings);
        method.numbers = List.copyOf(numbers);
    }

    /** Java name of a type in descriptor form: "I" is "int", "[Ljava/lang/String;" is "java.lang.String[]". */
    private static String javaName(Type type) {
        return type.getClassName();
    }

    /**
     * Brings a type name to Java form; descriptors ("Ljava/util/List;", "[I") and slashed names are
     * converted, Java names are returned as they are.
     */
    public static String normalize(String name) {
        if (name == null) return null;
        if (name.startsWith("[") || (name.length() > 2 && name.startsWith("L") && name.endsWith(";"))) {
            return Type.getType(name).getClassName();
        }
        return name.replace('/', '.');
    }

    /** One indexed class with its fields and methods (constructors included, static initializer left out). */
    public static final class ClassInfo {
        public final String internalName;
        public final String className;
        public final List<FieldInfo> fields = new ArrayList<>();
        public final List<MethodInfo> methods = new ArrayList<>();

        ClassInfo(String internalName) {
            this.internalName = internalName;
            this.className = Type.getObjectType(internalName).getClassName();
        }
    }

    /** One method, indexed or made from a call to a method outside the index (then with no code data). */
    public static final class MethodInfo {
        public final String owner;
        public final String className;
        public final String name;
        public final String desc;
        /** java.lang.reflect.Modifier bits; for a method outside the index only STATIC is known. */
        public final int modifiers;
        public final List<String> paramTypeNames;
        public final String returnTypeName;
        /** Smali-like form, "Lpkg/Cls;->name(Ljava/lang/String;J)V". */
        public final String descriptor;
        List<String> strings = List.of();
        List<Number> numbers = List.of();
        List<MethodInfo> invokes = List.of();
        List<FieldUse> fieldUses = List.of();
        Map<String, MethodInsnNode> calls = new LinkedHashMap<>();
        Map<String, FieldInsnNode> accesses = new LinkedHashMap<>();

        MethodInfo(String owner, String name, String desc, int modifiers) {
            this.owner = owner;
            this.className = Type.getObjectType(owner).getClassName();
            this.name = name;
            this.desc = desc;
            this.modifiers = modifiers;
            List<String> params = new ArrayList<>();
            for (Type t : Type.getArgumentTypes(desc)) params.add(javaName(t));
            this.paramTypeNames = Collections.unmodifiableList(params);
            this.returnTypeName = javaName(Type.getReturnType(desc));
            this.descriptor = (owner.startsWith("[") ? owner : "L" + owner + ";") + "->" + name + desc;
        }

        /** String constants, distinct, in code order. */
        public List<String> strings() {
            return strings;
        }

        /** Number constants, distinct, in code order. */
        public List<Number> numbers() {
            return numbers;
        }

        /** Methods called, distinct, in code order. */
        public List<MethodInfo> invokes() {
            return invokes;
        }

        /** Field reads and writes, distinct per field and kind, in code order. */
        public List<FieldUse> fieldUses() {
            return fieldUses;
        }
    }

    /** One field, indexed or made from an access to a field outside the index. */
    public static final class FieldInfo {
        public final String owner;
        public final String className;
        public final String name;
        public final String desc;
        public final String typeName;
        /** java.lang.reflect.Modifier bits; for a field outside the index only STATIC is known. */
        public final int modifiers;

        FieldInfo(String owner, String name, String desc, int modifiers) {
            this.owner = owner;
            this.className = Type.getObjectType(owner).getClassName();
            this.name = name;
            this.desc = desc;
            this.typeName = javaName(Type.getType(desc));
            this.modifiers = modifiers;
        }
    }

    /** A read (GETFIELD/GETSTATIC) or write (PUTFIELD/PUTSTATIC) of a field by a method. */
    public static final class FieldUse {
        public final FieldInfo field;
        public final boolean read;

        FieldUse(FieldInfo field, boolean read) {
            this.field = field;
            this.read = read;
        }
    }
}
