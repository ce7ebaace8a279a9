/*
 * Runs as one pass in main. First a stamp of the inputs decides whether anything is redone. Then
 * each AAR's classes and filtered resources are unpacked, and a pins file and an lStar overlay are
 * generated. aapt links everything into resources.ap_ plus R sources, and javac compiles only the
 * R sources that have no committed twin under src. The stamp is written last, so a failure leaves
 * the next build to start over.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Build step run by Maven before the Kotlin compile (exec-maven-plugin, single-file program).
 * Arguments: project dir, work dir (holding aars/ and test-aars/ copied by maven-dependency-plugin),
 * main classes dir, test classes dir.
 * It puts the classes of every AAR on the class path, links the app's and the AARs' resources with
 * Debian's aapt (keeping the ids of the committed R.java files), compiles the library R classes and
 * writes Robolectric's test_config.properties.
 */
public class AndroidResources {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Reads one field line of a committed R.java: "public static int app_name = 0x7f0f001b;" gives
     * app_name and 0x7f0f001b, and lines in any other shape are ignored.
     */
    static final Pattern FIELD = Pattern.compile("public static int (\\w+) = (0x[0-9a-fA-F]+);");
    static final Pattern CLASS = Pattern.compile("public static final class (\\w+)");
    /**
     * Captures the tag kind, the attributes before name, the name, and the attributes after it, so
     * collectNames can find a type attribute on either side of the name.
     */
    static final Pattern VALUE = Pattern.compile("<(string|color|dimen|bool|integer|style|attr|array|string-array|integer-array|plurals|fraction|drawable|item)\\b([^>]*?)\\bname=\"([^\"]+)\"([^>]*)>");
    static final Pattern TYPE_ATTR = Pattern.compile("\\btype=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]), work = Paths.get(args[1]);
        Path classes = Paths.get(args[2]), testClasses = Paths.get(args[3]);
        Path src = project.resolve("src/main/java"), appRes = project.resolve("src/main/res");
        Path manifest = project.resolve("src/main/AndroidManifest.xml");
        List<Path> aars = list(work.resolve("aars"));
        Set<String> mainNames = aars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        // A test AAR with the same file name as a main AAR is dropped, so its classes land only in
        // the main classes folder.
        List<Path> testAars = list(work.resolve("test-aars")).stream()
                .filter(p -> !mainNames.contains(p.getFileName().toString())).collect(Collectors.toList());

        String stamp = stamp(aars, testAars, appRes, manifest, src);
        Path stampFile = work.resolve("stamp");
        // Skipping needs both an equal stamp and both outputs in place, so deleting the classes
        // folders forces a full rerun even when no input changed.
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)
                && Files.exists(classes.resolve("androidx/appcompat/R.class"))
                && Files.exists(testClasses.resolve("com/android/tools/test_config.properties"))) {
            System.out.println("[android] resources up to date");
            return;
        }

        Path resRoot = work.resolve("res");
        // Cleared first so resources of an AAR no longer listed do not reach aapt.
        deleteTree(resRoot);
        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                unpackJars(zip, classes);
                Path out = resRoot.resolve(name);
                boolean hasRes = false;
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.isDirectory() || !e.getName().startsWith("res/")) continue;
                    // For the entry res/values-v21/values.xml, rel is values-v21/values.xml and
                    // dir is values-v21.
                    String rel = e.getName().substring(4);
                    String dir = rel.substring(0, rel.indexOf('/'));
                    Matcher v = Pattern.compile("-v(\\d+)").matcher(dir);
                    // Folders qualified for API levels above 29 are left out: values-v31 is
                    // skipped and values-v21 is kept, while values-vi has no digits after -v and
                    // is kept.
                    if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    // Only XML goes through filter; images and other files are copied byte for
                    // byte.
                    if (rel.endsWith(".xml")) data = filter(dir, new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    Path target = out.resolve(rel);
                    Files.createDirectories(target.getParent());
                    Files.write(target, data);
                    hasRes = true;
                }
                if (hasRes) resDirs.add(out);
                ZipEntry rTxt = zip.getEntry("R.txt");
                ZipEntry aarManifest = zip.getEntry("AndroidManifest.xml");
                // A package is taken only from an AAR with a non-empty R.txt and a manifest, and a
                // package shared by two AARs is listed once; aapt then writes an R class for each
                // through --extra-packages.
                if (rTxt != null && rTxt.getSize() != 0 && aarManifest != null) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(
                            new String(zip.getInputStream(aarManifest).readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
                }
            }
        }
        for (Path aar : testAars) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                unpackJars(zip, testClasses);
            }
        }

        List<Path> allRes = new ArrayList<>();
        allRes.add(appRes);
        allRes.addAll(resDirs);
        Path pins = work.resolve("pins");
        // Pins are built from the app and AAR resources together, then given to aapt as one more
        // resource folder.
        writePins(src, allRes, pins.resolve("values/pins.xml"));
        Path shim = lStarShim(work.resolve("shim"));

        Path gen = work.resolve("r");
        deleteTree(gen);
        Files.createDirectories(gen);
        Path apk = work.resolve("resources.ap_");
        // -m puts each R.java under its package folders, and --auto-add-overlay lets later -S
        // folders add new resources. aapt gives the leftmost -S folder precedence, so the app's
        // resources win over the pins and the AAR folders.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-I", shim.toString(),
                "-S", appRes.toString(), "-S", pins.toString()));
        for (Path d : resDirs) { cmd.add("-S"); cmd.add(d.toString()); }
        Path assets = project.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString(), "--extra-packages", String.join(":", packages)));
        run(cmd);

        List<File> rFiles = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(gen)) {
            for (Path p : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // A generated R.java whose relative path also exists under src/main/java is
                // dropped, so the committed file stays the one compiled for that package;
                // gen/com/a/R.java goes when src/main/java/com/a/R.java exists.
                if (Files.exists(src.resolve(gen.relativize(p).toString()))) Files.delete(p);
                else rFiles.add(p.toFile());
            }
        }
        // Needs a JDK; a runtime without javac has no system compiler.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            Files.createDirectories(classes);
            // The library R classes go straight into the main classes folder, next to the unpacked
            // AAR classes.
            boolean ok = javac.getTask(null, fm, null, List.of("-d", classes.toString(), "--release", "17", "-nowarn"),
                    null, fm.getJavaFileObjectsFromFiles(rFiles)).call();
            if (!ok) throw new IllegalStateException("library R classes did not compile");
        }

        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Robolectric reads these keys to find the manifest, the linked resource apk and the
        // package whose R class it uses.
        Files.writeString(config, "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_custom_package=com.evbevex.aura.music\n");
        // Written only after every step above succeeded, so a failed run is never taken for an
        // up-to-date one.
        Files.writeString(stampFile, stamp);
        System.out.println("[android] linked " + (resDirs.size() + 1) + " resource folders, " + rFiles.size() + " R classes");
    }

    /** Copies classes.jar and libs/*.jar of an AAR, entry by entry, into a classes folder. */
    static void unpackJars(ZipFile aar, Path out) throws IOException {
        for (ZipEntry e : Collections.list(aar.entries())) {
            String n = e.getName();
            // Only classes.jar and jars under libs/ are read; resources, R.txt and the manifest
            // are handled in main.
            if (!n.equals("classes.jar") && !(n.startsWith("libs/") && n.endsWith(".jar"))) continue;
            try (ZipInputStream jar = new ZipInputStream(aar.getInputStream(e))) {
                for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                    if (c.isDirectory()) continue;
                    Path target = out.resolve(c.getName());
                    Files.createDirectories(target.getParent());
                    // Copies just the current entry, because the ZipInputStream stops at its end.
                    // REPLACE_EXISTING lets a class from an AAR later in sorted order overwrite
                    // one of the same name.
                    Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Rewrites the AAR resource syntax that aapt1 does not read. */
    static String filter(String dir, String xml) {
        if (dir.startsWith("values")) {
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            // Only a dimen whose value ends in %, such as 50%, becomes an item of type dimen;
            // other dimens stay as they are.
            xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
            Matcher m = Pattern.compile("<declare-styleable[\\s\\S]*?</declare-styleable>").matcher(xml);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                // Inside a declare-styleable, an attr naming an android: attribute loses its
                // format, whether format comes before or after the name: <attr format="color"
                // name="android:textColor"/> becomes <attr name="android:textColor"/>.
                String block = m.group().replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1")
                        .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                // quoteReplacement keeps any $ or backslash in the block literal.
                m.appendReplacement(sb, Matcher.quoteReplacement(block));
            }
            m.appendTail(sb);
            return sb.toString();
        }
        // Outside values, every "@id/ reference becomes "@+id/, so aapt defines the id where it is
        // used rather than needing a declaration elsewhere.
        return xml.replace("\"@id/", "\"@+id/");
    }

    /** Pins every committed R field whose resource exists to its committed id. */
    static void writePins(Path src, List<Path> resDirs, Path out) throws IOException {
        // Maps resource type to R field name to resource name across all folders, for example
        // style to Theme_App to Theme.App.
        Map<String, Map<String, String>> existing = new HashMap<>();
        for (Path res : resDirs) collectNames(res, existing);
        Map<String, Integer> typeIds = new TreeMap<>();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        List<Path> rFiles;
        try (Stream<Path> walk = Files.walk(src)) {
            // Sorted, so when two R.java files hold the same type and name, the first path wins
            // the pin.
            rFiles = walk.filter(p -> p.getFileName().toString().equals("R.java")).sorted().collect(Collectors.toList());
        }
        Set<String> pinned = new HashSet<>();
        for (Path r : rFiles) {
            String type = null;
            for (String line : Files.readAllLines(r)) {
                Matcher c = CLASS.matcher(line);
                if (c.find()) { type = c.group(1); continue; }
                Matcher f = FIELD.matcher(line);
                if (type == null || !f.find()) continue;
                String name = f.group(1);
                // Parsed as a long and narrowed, so an id with the top bit set still reads without
                // an overflow error.
                int id = (int) Long.parseLong(f.group(2).substring(2), 16);
                // An id is always declared here, so it exists even when no layout names it; any
                // other type is pinned only when its resource is present.
                if (type.equals("id")) sb.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
                else if (!existing.getOrDefault(type, Map.of()).containsKey(name)) continue;
                if (pinned.add(type + "/" + name)) {
                    // The type byte is the third byte of the id: 0x7f0a0012 gives 0x0a. The last
                    // pinned field of a type sets it.
                    typeIds.put(type, (id >> 16) & 0xff);
                    // Restores the resource name behind the field, so field Theme_App pins style
                    // Theme.App; a name missing from the resources falls back to the field name.
                    String real = existing.getOrDefault(type, Map.of()).getOrDefault(name, name);
                    sb.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, real, id));
                }
            }
        }
        // Every other type gets a slot of its own, so that slot 0x01 stays empty as aapt1 requires.
        int next = 2;
        Set<Integer> used = new HashSet<>(typeIds.values());
        // Types found in the resources but with no pinned field take the lowest free slot from 2,
        // in name order. With slots 2 and 4 pinned, the first such type gets 3 and the next gets
        // 5. The alphabetically first name of the type anchors it at entry 0.
        for (String type : new TreeSet<>(existing.keySet())) {
            if (typeIds.containsKey(type)) continue;
            while (used.contains(next)) next++;
            used.add(next);
            String name = existing.get(type).values().iterator().next();
            sb.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\"/>%n", type, name, next));
        }
        sb.append("</resources>\n");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.toString());
    }

    /**
     * Fills names from one res folder: file resources by folder type and file name, ids from @+id
     * uses, and values from the tags VALUE matches. A missing folder adds nothing.
     */
    static void collectNames(Path res, Map<String, Map<String, String>> names) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (Stream<Path> walk = Files.walk(res)) {
            for (Path p : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String dir = p.getParent().getFileName().toString();
                // The type is the folder name up to its first qualifier: drawable-hdpi gives
                // drawable and values-night gives values.
                String type = dir.contains("-") ? dir.substring(0, dir.indexOf('-')) : dir;
                if (!type.equals("values")) {
                    String file = p.getFileName().toString();
                    // The name stops at the first dot, so ic_badge.9.png gives ic_badge.
                    String name = file.contains(".") ? file.substring(0, file.indexOf('.')) : file;
                    names.computeIfAbsent(type, k -> new TreeMap<>()).put(name, name);
                    if (type.equals("layout") || type.equals("xml") || type.equals("menu")) {
                        Matcher m = Pattern.compile("@\\+id/([\\w.]+)").matcher(Files.readString(p));
                        while (m.find()) names.computeIfAbsent("id", k -> new TreeMap<>()).put(m.group(1), m.group(1));
                    }
                    continue;
                }
                Matcher m = VALUE.matcher(Files.readString(p));
                while (m.find()) {
                    String name = m.group(3);
                    // Names with a namespace, such as android:textColor, are skipped.
                    if (name.contains(":")) continue;
                    String kind = m.group(1);
                    if (kind.equals("item")) {
                        Matcher t = TYPE_ATTR.matcher(m.group(2) + m.group(4));
                        // An item counts only through its type attribute, so style items, which
                        // carry none, are skipped.
                        if (!t.find()) continue;
                        kind = t.group(1);
                    }
                    // string-array and integer-array share the R class array.
                    if (kind.endsWith("-array")) kind = "array";
                    // The key is spelled as the R field, with dots as underscores; the value keeps
                    // the real name.
                    names.computeIfAbsent(kind, k -> new TreeMap<>()).put(name.replace('.', '_'), name);
                }
            }
        }
    }

    /** A one-attribute framework overlay giving android:lStar (API 31) its real id for androidx core. */
    static Path lStarShim(Path dir) throws Exception {
        Path apk = dir.resolve("lstar.apk");
        Files.createDirectories(dir.resolve("res/values"));
        // With package "android" and the -x flag below, aapt builds the overlay with the framework
        // package byte 0x01 that the pinned lStar id uses.
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(dir.resolve("res/values/public.xml"), "<resources>\n  <attr name=\"lStar\" format=\"float\"/>\n"
                + "  <public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/>\n</resources>\n");
        // Rebuilt on every run that gets past the stamp check.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a full pipe cannot stall the process.
        // stderr is merged in and printed only on failure.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.println(output);
            throw new IllegalStateException("failed: " + cmd.get(0) + " " + cmd.get(1));
        }
    }

    static String stamp(List<Path> aars, List<Path> testAars, Path res, Path manifest, Path src) throws IOException {
        StringBuilder sb = new StringBuilder();
        List<Path> inputs = new ArrayList<>(aars);
        inputs.addAll(testAars);
        inputs.add(manifest);
        for (Path dir : List.of(res, src)) {
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> walk = Files.walk(dir)) {
                // Every file under res counts, but under src only R.java files count, the ones
                // writePins and the R filtering read.
                walk.filter(p -> Files.isRegularFile(p) && (dir == res || p.getFileName().toString().equals("R.java")))
                        .sorted().forEach(inputs::add);
            }
        }
        for (Path p : inputs) {
            // Each input adds its path, size and modified time. A missing input adds nothing, and
            // an edit that keeps both size and time goes unseen.
            if (Files.exists(p)) sb.append(p).append(' ').append(Files.size(p)).append(' ').append(Files.getLastModifiedTime(p)).append('\n');
        }
        return sb.toString();
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            // Only .aar files are kept, sorted so the class copy order and the package list stay
            // the same from run to run.
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse path order puts children before their folders, so each folder is empty when
            // it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
