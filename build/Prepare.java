/*
 * Build helper, run by maven-antrun-plugin before compiling (java sourcefile=...).
 *
 * Maven puts no AAR on a class path, so this unpacks each AAR that maven-dependency-plugin copied
 * into target/aars: classes.jar and libs/*.jar go into target/classes, res/ into target/aar-res.
 * Libraries built on the old support library are rewritten to AndroidX with jetifier first.
 * Then Debian's aapt (v1) links the app's res with the libraries' res against the framework apk,
 * generates R for the app and every library package, and Robolectric's test_config.properties
 * is written for the linked resources.
 *
 * Arguments: project base dir, framework-res.apk path.
 */

import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Prepare {

    /** Artifacts still built against android.support (slidinguppanel, viewpagerindicator): rewritten to AndroidX. */
    private static final List<String> SUPPORT_LIBRARIES = List.of("library-3.4.0.aar", "library-2.4.1.1.aar");

    /**
     * Runs in a fixed order: clear the last run's outputs, unpack every AAR, link all resources
     * with aapt, then write the Robolectric config. args[0] is the project base dir and args[1] is
     * the framework apk handed to aapt's -I.
     */
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        String frameworkRes = args[1];
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path aarRes = target.resolve("aar-res");
        Path gen = target.resolve("generated-sources/r");
        // Extracted resources, generated R sources and jetified AARs are wiped, so a library
        // dropped from target/aars leaves nothing behind; target/classes is only created, and the
        // classes copied into it are overwritten file by file.
        deleteTree(aarRes);
        deleteTree(gen);
        deleteTree(target.resolve("jetified"));
        Files.createDirectories(classes);
        Files.createDirectories(gen);

        List<Path> aars = new ArrayList<>();
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            // Sorting makes the unpack order the same on every run, and with it the order of the
            // -S directories and of class files that overwrite one another.
            s.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(aars::add);
        }
        Set<String> packages = new LinkedHashSet<>();
        List<String> resDirs = new ArrayList<>();
        for (Path aar : aars) {
            // The directory name comes from the downloaded file name, taken before jetify swaps in
            // the rewritten copy.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            // Matched by file name alone, so any AAR with one of these names is rewritten.
            if (SUPPORT_LIBRARIES.contains(aar.getFileName().toString())) {
                aar = jetify(aar, target.resolve("jetified"));
            }
            String pkg = null;
            boolean hasR = false;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    String n = entry.getName();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    // A nested jar cannot be opened as a ZipFile where it sits, so it is copied to
                    // a temp file, unpacked and deleted.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        Path jar = Files.createTempFile("aar", ".jar");
                        try (InputStream in = zip.getInputStream(entry)) {
                            Files.copy(in, jar, StandardCopyOption.REPLACE_EXISTING);
                        }
                        extractJar(jar, classes);
                        Files.delete(jar);
                    } else if (n.startsWith("res/")) {
                        // Entry names already start with res/, so files land in
                        // target/aar-res/<name>/res/, which is the directory checked below.
                        Path out = aarRes.resolve(name).resolve(n);
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(entry)) {
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                        hasR = true;
                    } else if (n.equals("R.txt") && entry.getSize() != 0) {
                        hasR = true;
                    } else if (n.equals("AndroidManifest.xml")) {
                        String manifest = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                        // Reads the package attribute from the AAR's text manifest; without a
                        // match the library gets no R class.
                        Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(manifest);
                        if (m.find()) {
                            pkg = m.group(1);
                        }
                    }
                }
            }
            // Only a library that has both a package and resources is listed for an R class of its
            // own.
            if (pkg != null && hasR) {
                packages.add(pkg);
            }
            Path res = aarRes.resolve(name).resolve("res");
            if (Files.isDirectory(res)) {
                // The resources are rewritten in place before aapt reads them.
                fixResources(res);
                resDirs.add(res.toString());
            }
        }

        // -f overwrites earlier output, -m writes R under package directories below -J, and
        // --auto-add-overlay lets a later -S directory add resources that the earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir);
        }
        // The app's own package is taken out, so only library packages are passed as
        // --extra-packages.
        packages.remove("com.tellevik.play.video.music");
        // --extra-packages takes a colon-separated list, and aapt writes a copy of R for each
        // listed package beside the app's own; -F writes the linked resource apk that the test
        // config points to.
        cmd.addAll(List.of("-I", frameworkRes, "-J", gen.toString(),
                "--extra-packages", String.join(":", packages),
                "-F", target.resolve("app.ap_").toString()));
        // inheritIO passes aapt's messages to the build log; a non-zero exit fails the build.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // The directory mirrors the classpath name com/android/tools/test_config.properties, where
        // Robolectric looks for this file.
        Path config = target.resolve("test-config/com/android/tools");
        Files.createDirectories(config);
        // The manifest is the source one, as nothing merges manifests here; the custom package
        // tells Robolectric which R class to use.
        Files.writeString(config.resolve("test_config.properties"),
                "android_resource_apk=" + target.resolve("app.ap_") + "\n"
                        + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                        + "android_custom_package=com.tellevik.play.video.music\n");
    }

    /**
     * Writes the rewritten AAR under dir with the same file name and returns its path, which the
     * caller then reads instead of the original.
     */
    private static Path jetify(Path aar, Path dir) throws IOException {
        Files.createDirectories(dir);
        Path out = dir.resolve(aar.getFileName());
        Config config = ConfigParser.INSTANCE.loadDefaultConfig();
        Processor processor = Processor.Companion.createProcessor3(config, false, false, true, false, false, null);
        processor.transform2(Collections.singleton(new FileMapping(aar.toFile(), out.toFile())), true, false);
        return out;
    }

    /**
     * Copies only .class files into the classes directory, keeping their package paths. Anything
     * under META-INF, such as signature files or versioned class copies, is skipped, and a class
     * already present is overwritten.
     */
    private static void extractJar(Path jar, Path into) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                String n = entry.getName();
                if (entry.isDirectory() || n.startsWith("META-INF/") || !n.endsWith(".class")) {
                    continue;
                }
                Path out = into.resolve(n);
                Files.createDirectories(out.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Rewrites the aapt2-era constructs that aapt v1 rejects. */
    private static void fixResources(Path res) throws IOException {
        // Files are collected first, and the walk stream is closed before any file is rewritten.
        List<Path> files = new ArrayList<>();
        try (Stream<Path> s = Files.walk(res)) {
            s.filter(p -> p.toString().endsWith(".xml")).forEach(files::add);
        }
        // DOTALL lets a styleable span several lines, and the lazy .*? ends each match at the
        // first closing tag, so attrs outside styleables are left alone.
        Pattern styleable = Pattern.compile("<declare-styleable[^>]*>.*?</declare-styleable>", Pattern.DOTALL);
        // Matches an attr named android:... with an optional format on either side of the name,
        // and keeps only the name: <attr name="android:textSize" format="dimension"/> becomes
        // <attr name="android:textSize"/>.
        Pattern androidAttrFormat = Pattern.compile("<attr\\s+(?:format=\"[^\"]*\"\\s+)?(name=\"android:[^\"]+\")(?:\\s+format=\"[^\"]*\")?");
        for (Path file : files) {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            // <id name="x"/> becomes <item type="id" name="x"/>, and every "@id/ reference becomes
            // "@+id/ so the id is declared where it is used. Dimens with a percent value, such as
            // <dimen name="w">50%</dimen>, are dropped whole.
            String fixed = text.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replace("\"@id/", "\"@+id/")
                    .replaceAll("<dimen\\s+name=\"[^\"]+\"\\s*>[^<]*%\\s*</dimen>", "");
            Matcher m = styleable.matcher(fixed);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                // quoteReplacement keeps any $ or backslash in the styleable text literal.
                m.appendReplacement(sb, Matcher.quoteReplacement(androidAttrFormat.matcher(m.group()).replaceAll("<attr $1")));
            }
            m.appendTail(sb);
            fixed = sb.toString();
            // A file is rewritten only when something in it changed.
            if (!fixed.equals(text)) {
                Files.writeString(file, fixed, StandardCharsets.UTF_8);
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts every path after its children, so files and subdirectories are
            // deleted before the directory that holds them.
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
