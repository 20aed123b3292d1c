/*
 * Prepares Android library archives so a plain JDK build can compile and test against them. main
 * reads two path lists, unpacks each archive under target/aar and merges its jar contents into
 * target/classes or target/test-classes. The res folders of main-scope archives are patched in
 * place and passed, together with the app's own res, to one aapt run, which writes R sources, a
 * resource package and a merged R.txt. Each library's R class is then rebuilt from that merged
 * table, so library and app code share one id numbering. A properties file pointing at the
 * manifest and the package is written last; aapt can only run once unpacking has created the res
 * folders it is given.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by the pom in generate-sources (JDK only): unpacks the AARs that
 * maven-dependency-plugin listed, copies their classes onto the class path, runs Debian's aapt over
 * the app's and the libraries' resources, writes the R classes and Robolectric's test_config.
 */
public class AarPrep {
    /**
     * Resolved against the working directory when the class loads; the relative src/main paths
     * below need that same directory.
     */
    static final Path TARGET = Paths.get("target").toAbsolutePath();
    /**
     * Given to aapt with -I so that references to the platform's android: resources resolve.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // Both list files must exist, because Files.readString throws on a missing file and stops
        // the build.
        List<Path> main = list(TARGET.resolve("aars-main.txt"));
        List<Path> test = list(TARGET.resolve("aars-test.txt"));
        // An archive named in both lists stays only in the main list, so it is unpacked once, into
        // classes, and its resources take part in the aapt run.
        test.removeAll(main);

        List<Path> resDirs = new ArrayList<>();
        List<Path> libraries = new ArrayList<>();
        for (Path aar : main) {
            // Only archives with a res folder feed aapt, and only those with an R.txt get their
            // own R class.
            Path dir = unpack(aar, TARGET.resolve("classes"));
            if (Files.isDirectory(dir.resolve("res"))) {
                // Patched in place before the single aapt call reads every folder.
                patchResources(dir.resolve("res"));
                resDirs.add(dir.resolve("res"));
            }
            if (Files.isRegularFile(dir.resolve("R.txt"))) {
                libraries.add(dir);
            }
        }
        // Test-scope archives contribute classes only; their res and R.txt are never read.
        for (Path aar : test) {
            unpack(aar, TARGET.resolve("test-classes"));
        }

        Path gen = TARGET.resolve("generated-sources/r");
        Path aapt = TARGET.resolve("aapt");
        Files.createDirectories(gen);
        Files.createDirectories(aapt);
        // The app's res is the first -S folder and each library folder follows it;
        // --auto-add-overlay lets aapt accept resources that only a later folder defines.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-S", "src/main/res"));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        // -J receives the R sources, -F the packaged resources named in test_config below, and
        // --output-text-symbols the merged R.txt read next.
        cmd.addAll(List.of("-J", gen.toString(), "-F", aapt.resolve("resources.ap_").toString(),
                "--output-text-symbols", aapt.toString()));
        // inheritIO sends aapt's messages to the build log; a non-zero exit throws before any
        // output is read.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // Each R.txt line splits into at most four fields: java type, resource type, name and
        // value, the value keeping its spaces, as in an int[] list. For example, "int string
        // app_name 0x7f0b0000" is stored under the key "string app_name". Lines with fewer than
        // four fields are skipped.
        Map<String, String> merged = new TreeMap<>();
        for (String line : Files.readAllLines(aapt.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) {
                merged.put(f[1] + " " + f[2], line);
            }
        }
        // The sorted map and sets keep the generated sources identical from one run to the next.
        Map<String, Set<String>> byPackage = new TreeMap<>();
        String appPackage = packageOf(Files.readString(Paths.get("src/main/AndroidManifest.xml")));
        for (Path dir : libraries) {
            String pkg = packageOf(Files.readString(dir.resolve("AndroidManifest.xml")));
            // aapt already wrote R.java for the app's package into gen, so a writeR call for that
            // package would overwrite it.
            if (pkg.equals(appPackage)) {
                continue;
            }
            // Libraries that declare the same package are merged into one R class.
            Set<String> symbols = byPackage.computeIfAbsent(pkg, k -> new TreeSet<>());
            for (String line : Files.readAllLines(dir.resolve("R.txt"))) {
                String[] f = line.split(" ", 4);
                // A library's R.txt supplies only the names; each kept symbol takes aapt's merged
                // line, and names missing from the merged table are dropped.
                if (f.length == 4 && merged.containsKey(f[1] + " " + f[2])) {
                    symbols.add(merged.get(f[1] + " " + f[2]));
                }
            }
        }
        for (Map.Entry<String, Set<String>> e : byPackage.entrySet()) {
            writeR(gen, e.getKey(), e.getValue());
        }

        // Written under test-classes so that it sits on the test class path, where Robolectric
        // looks for these keys.
        Path config = TARGET.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_resource_apk=" + aapt.resolve("resources.ap_")
                + "\nandroid_custom_package=" + appPackage + "\n");
    }

    /**
     * The file holds one line of paths joined by the platform path separator. trim drops the
     * trailing newline, and empty pieces are skipped, so an empty file yields an empty list. The
     * list is mutable, which main's removeAll needs.
     */
    static List<Path> list(Path file) throws IOException {
        List<Path> out = new ArrayList<>();
        for (String s : Files.readString(file).trim().split(java.io.File.pathSeparator)) {
            if (!s.isEmpty()) {
                out.add(Paths.get(s));
            }
        }
        return out;
    }

    /**
     * Takes the first package="..." anywhere in the text, without any XML parsing; a manifest with
     * no match stops the build.
     */
    static String packageOf(String manifest) {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        if (!m.find()) {
            throw new IllegalStateException("manifest without package");
        }
        return m.group(1);
    }

    /** Unzips an AAR under target/aar and copies its classes.jar and libs/*.jar contents into classes. */
    static Path unpack(Path aar, Path classes) throws IOException {
        // The directory is named after the archive without .aar, so foo.aar unpacks to
        // target/aar/foo, and two archives with the same file name share a directory.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = TARGET.resolve("aar").resolve(name);
        // all is true here, so every entry of the archive itself is kept.
        unzip(Files.newInputStream(aar), dir, true);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) {
            jars.add(dir.resolve("classes.jar"));
        }
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                s.filter(j -> j.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        for (Path jar : jars) {
            // All jars merge into one shared folder; a later jar's file at the same path replaces
            // an earlier one.
            unzip(Files.newInputStream(jar), classes, false);
        }
        return dir;
    }

    static void unzip(InputStream in, Path to, boolean all) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                // Directory entries are skipped because parent folders are created for each file.
                // For jars (all false), META-INF is dropped except META-INF/services, whose files
                // ServiceLoader reads from the class path.
                if (e.isDirectory() || (!all && n.startsWith("META-INF/") && !n.startsWith("META-INF/services/"))) {
                    continue;
                }
                // normalize folds '..' segments, so an entry such as ../x resolves outside to, and
                // the startsWith test skips it.
                Path out = to.resolve(n).normalize();
                if (!out.startsWith(to)) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                // Files.copy stops where the ZipInputStream reports the end of the current entry;
                // REPLACE_EXISTING lets a rerun overwrite earlier output.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Matches one attr tag whose name is in the android: namespace, for example <attr
     * name="android:textSize" format="dimension"/>.
     */
    static final Pattern ANDROID_ATTR = Pattern.compile("<attr [^>]*name=\"android:[^>]*>");

    /** Rewrites the few library resource forms that aapt v1 rejects. */
    static void patchResources(Path res) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            // Collected into a list first, so files are rewritten only after the walk's stream is
            // closed.
            files = s.filter(f -> f.toString().endsWith(".xml")).toList();
        }
        for (Path f : files) {
            String text = Files.readString(f, StandardCharsets.UTF_8);
            String out;
            // Folders such as values or values-v21 get the value-file rewrites; all other folders,
            // such as layout, get the id rewrite.
            if (f.getParent().getFileName().toString().startsWith("values")) {
                // <id name="x"/> becomes <item type="id" name="x"/>, and any format attribute is
                // stripped from android: attr tags, so <attr name="android:textSize"
                // format="dimension"/> becomes <attr name="android:textSize"/>.
                out = ANDROID_ATTR.matcher(text.replaceAll("<id name=", "<item type=\"id\" name="))
                        .replaceAll(m -> m.group().replaceAll("\\s+format=\"[^\"]*\"", ""));
            } else {
                // Only references that open a double-quoted value change: "@id/x" becomes
                // "@+id/x", which also declares the id.
                out = text.replace("\"@id/", "\"@+id/");
            }
            // Unchanged files are left untouched, so their timestamps stay as they were.
            if (!out.equals(text)) {
                Files.writeString(f, out, StandardCharsets.UTF_8);
            }
        }
    }

    /** Writes a library's R class: its own symbols with the ids that aapt gave them in the merged table. */
    static void writeR(Path gen, String pkg, Set<String> lines) throws IOException {
        // Lines are grouped by resource type into one nested class each, sorted by the TreeMap.
        // For example, "int string app_name 0x7f0b0000" adds "public static int app_name =
        // 0x7f0b0000;" to class string.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : lines) {
            String[] f = line.split(" ", 4);
            // f[3] is copied as written, so an int[] value such as { 0x1, 0x2 } becomes a Java
            // array initializer.
            types.computeIfAbsent(f[1], k -> new StringBuilder())
                    .append("    public static ").append(f[0]).append(' ').append(f[2]).append(" = ")
                    .append(f[3]).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
            src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        }
        src.append("}\n");
        // The package maps to folders, so a.b.c is written to gen/a/b/c/R.java.
        Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, src.toString());
    }
}
