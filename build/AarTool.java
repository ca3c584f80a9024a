import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android build steps that Maven has no plugin for (run as `java build/AarTool.java MODE ...`).
 *
 * merge AARS CLASSES RES: every AAR's classes.jar and libs/*.jar into CLASSES (META-INF/services
 * concatenated, *.kotlin_module kept); each AAR's res/, AndroidManifest.xml and R.txt into RES/NAME,
 * with the values that Debian's aapt (v1, API 29 framework) can't read rewritten.
 *
 * aapt [+]MANIFEST APK JAVA APPRES LIBRES...: one aapt run over the app's res and every library's res,
 * writing the resource table (and the app's assets) to APK and R classes for the app and each library
 * package to JAVA. +MANIFEST: the test manifest, the main one plus ComponentActivity, written beside APK.
 */
public class AarTool {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        if (args[0].equals("merge")) merge(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]));
        else if (args[0].equals("aapt")) aapt(args);
        else throw new IllegalArgumentException(args[0]);
    }

    static void merge(Path aars, Path classes, Path res) throws Exception {
        Files.createDirectories(classes);
        Set<String> frameworkAttrs = frameworkAttrs();
        Map<String, ByteArrayOutputStream> services = new TreeMap<>();
        List<Path> files;
        try (Stream<Path> s = Files.list(aars)) { files = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
        for (Path aar : files) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = res.resolve(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes, services);
                    } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
                        Path target = out.resolve(n);
                        Files.createDirectories(target.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        if (n.startsWith("res/") && n.endsWith(".xml")) data = fixXml(new String(data, StandardCharsets.UTF_8), frameworkAttrs).getBytes(StandardCharsets.UTF_8);
                        Files.write(target, data);
                    }
                }
            }
        }
        for (Map.Entry<String, ByteArrayOutputStream> s : services.entrySet()) {
            Path p = classes.resolve(s.getKey());
            Files.createDirectories(p.getParent());
            Files.write(p, s.getValue().toByteArray());
        }
    }

    static void unjar(InputStream in, Path classes, Map<String, ByteArrayOutputStream> services) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
            byte[] data = zin.readAllBytes();
            if (n.startsWith("META-INF/services/")) {
                ByteArrayOutputStream b = services.computeIfAbsent(n, k -> new ByteArrayOutputStream());
                b.write(data);
                b.write('\n');
                continue;
            }
            Path target = classes.resolve(n);
            Files.createDirectories(target.getParent());
            Files.write(target, data);
        }
    }

    /** Attribute names in the android namespace that the API-29 framework defines. */
    static Set<String> frameworkAttrs() throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        String dump = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        Set<String> attrs = new HashSet<>();
        Matcher m = Pattern.compile("android:attr/(\\w+)").matcher(dump);
        while (m.find()) attrs.add(m.group(1));
        if (attrs.isEmpty()) throw new IllegalStateException("no attributes in " + FRAMEWORK);
        return attrs;
    }

    static String fixXml(String xml, Set<String> frameworkAttrs) {
        // aapt v1 rejects <id name="x"/> inside values.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
        // Framework attributes newer than API 29: a local attr in declare-styleable (so R.styleable.X_android_name
        // still exists), dropped where a file sets them.
        StringBuffer sb = new StringBuffer();
        Matcher m = Pattern.compile("<attr name=\"android:(\\w+)\"").matcher(xml);
        while (m.find()) m.appendReplacement(sb, frameworkAttrs.contains(m.group(1)) ? m.group() : "<attr name=\"android_" + m.group(1) + "\" format=\"float\"");
        m.appendTail(sb);
        xml = sb.toString();
        sb = new StringBuffer();
        m = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"").matcher(xml);
        while (m.find()) m.appendReplacement(sb, frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
        m.appendTail(sb);
        xml = sb.toString();
        sb = new StringBuffer();
        m = Pattern.compile("<item name=\"android:(\\w+)\"[^>]*>[^<]*</item>").matcher(xml);
        while (m.find()) m.appendReplacement(sb, frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
        m.appendTail(sb);
        return sb.toString();
    }

    static void aapt(String[] args) throws Exception {
        Path apk = Path.of(args[2]), java = Path.of(args[3]);
        Path manifest = Path.of(args[1].replaceFirst("^\\+", ""));
        if (args[1].startsWith("+")) {
            // Tests: no manifest merger here, so the main manifest plus the activity that compose ui-test launches.
            String text = Files.readString(manifest).replace("</application>",
                    "    <activity android:name=\"androidx.activity.ComponentActivity\" android:exported=\"true\" />\n    </application>");
            manifest = apk.resolveSibling("test-manifest").resolve("AndroidManifest.xml");
            Files.createDirectories(manifest.getParent());
            Files.writeString(manifest, text);
        }
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-F", apk.toString(), "-m", "--non-constant-id", "-J", java.toString()));
        List<String> packages = new ArrayList<>();
        List<String> resDirs = new ArrayList<>();
        if (Files.isDirectory(Path.of(args[4]))) resDirs.add(args[4]);
        for (int i = 5; i < args.length; i++) {
            List<Path> libs;
            try (Stream<Path> s = Files.list(Path.of(args[i]))) { libs = s.sorted().collect(Collectors.toList()); }
            for (Path lib : libs) {
                Path res = lib.resolve("res"), rtxt = lib.resolve("R.txt"), man = lib.resolve("AndroidManifest.xml");
                boolean hasRes = Files.isDirectory(res);
                if (hasRes) resDirs.add(res.toString());
                if (Files.exists(man) && (hasRes || (Files.exists(rtxt) && Files.size(rtxt) > 0))) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(man));
                    if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
                }
            }
        }
        Files.createDirectories(java);
        Files.createDirectories(apk.getParent());
        Path assets = Path.of(args[4]).resolveSibling("assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
    }
}
