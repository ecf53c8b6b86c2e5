/*
 * Integration tests that copy the example project under build/tmp, run real Gradle builds on it
 * and inspect the result. They check the manifest and launcher activity source that preBuild
 * edits, and the classes both transforms write under the intermediates folder, read back with
 * ASM's tree API. The repository path comes from the nv.repo system property and is passed to each
 * build as the nvRepo project property. The two transform tests share one assembleDebug build
 * cached in assembled, so that slow build runs once per test JVM.
 */
package com.dorrerio.nv.gradle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Runs the plugin in real builds (gradle --offline --no-daemon) of copies of example/. */
public class NVPluginTest {

    /**
     * new File rejects a null path, so the class fails to load if nv.repo is not set; every path
     * below is relative to this one.
     */
    static final File REPO = new File(System.getProperty("nv.repo"));
    static final String TRANSFORMS = "app/build/intermediates/transforms/";
    static File assembled;

    static File copy(String name) throws Exception {
        // Deleting first gives each test a fresh copy, not one carrying edits from an earlier run.
        File dir = new File(REPO, "build/tmp/" + name);
        FileUtils.deleteDirectory(dir);
        FileUtils.copyDirectory(new File(REPO, "example"), dir);
        return dir;
    }

    static String gradle(File dir, String task) throws Exception {
        File log = new File(dir, "build.log");
        ProcessBuilder builder = new ProcessBuilder("gradle", "--offline", "--no-daemon", "-PnvRepo=" + REPO, task)
                .directory(dir).redirectErrorStream(true).redirectOutput(log);
        // Points the build at the SDK kept under build/sdk.
        builder.environment().put("ANDROID_HOME", new File(REPO, "build/sdk").getPath());
        int exit = builder.start().waitFor();
        String output = read(log);
        // On a nonzero exit the message is the last 3000 characters of the log; Math.max keeps
        // shorter logs whole.
        assertEquals(output.substring(Math.max(0, output.length() - 3000)), 0, exit);
        return output;
    }

    static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, "UTF-8");
    }

    static int count(String text, String part) {
        // Quoting makes part literal, and limit -1 keeps trailing empty strings so a match at the
        // end counts. E.g. count("abab", "ab") gets three empty strings and returns 2, where the
        // default split would give -1.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** The example as it is (its manifest names .App), assembled once for the transform tests. */
    static synchronized File assembled() throws Exception {
        // Synchronized lazy init, so only the first caller runs the build and later callers get
        // the cached copy.
        if (assembled == null) {
            File dir = copy("assembled");
            gradle(dir, "assembleDebug");
            assembled = dir;
        }
        return assembled;
    }

    static File find(File root, String suffix) {
        for (File file : FileUtils.listFiles(root, null, true)) {
            // Returns the first match in listing order, so with several matches the result depends
            // on that order.
            if (file.getPath().endsWith(suffix)) return file;
        }
        throw new AssertionError(suffix + " not under " + root);
    }

    static ClassNode node(InputStream in) throws Exception {
        ClassNode node = new ClassNode();
        new ClassReader(IOUtils.toByteArray(in)).accept(node, 0);
        // The stream is closed here, so callers can open one inline.
        in.close();
        return node;
    }

    /** The methods that the given method calls on the owner, in order. */
    static List<String> calls(ClassNode node, String method, String owner) {
        List<String> calls = new ArrayList<>();
        for (MethodNode m : node.methods) {
            // Every method with this name is searched, so overloads are merged in declaration
            // order.
            if (!m.name.equals(method)) continue;
            for (AbstractInsnNode insn : m.instructions.toArray()) {
                if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(owner)) {
                    calls.add(((MethodInsnNode) insn).name);
                }
            }
        }
        return calls;
    }

    @Test
    public void integratesManifestAndLauncherActivityOnceOverTwoRuns() throws Exception {
        File dir = copy("twice");
        File manifest = new File(dir, "app/src/main/AndroidManifest.xml");
        // Removing the application attribute leaves the app without its own application class, so
        // the integration must add NvApplication to the manifest.
        FileUtils.write(manifest, read(manifest).replace("android:name=\".App\" ", ""), "UTF-8");
        gradle(dir, "preBuild");
        // Two preBuild runs: the second log must still mention the integration task, and the
        // counts below show it added nothing twice.
        assertTrue(gradle(dir, "preBuild").contains(":app:NvIntegrationTask"));

        String xml = read(manifest);
        for (String permission : new String[] {"ACCESS_NETWORK_STATE", "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION",
                "INTERNET", "ACCESS_WIFI_STATE", "SET_ORIENTATION", "READ_PHONE_STATE", "WAKE_LOCK",
                "RECEIVE_BOOT_COMPLETED", "DEVICE_POWER"}) {
            // Each permission must appear exactly once after both runs.
            assertEquals(permission, 1, count(xml, "\"android.permission." + permission + "\""));
        }
        assertEquals(1, count(xml, "android:name=\"com.dorrerio.nvcap.app.NvApplication\""));
        assertEquals(1, count(xml, "com.dorrerio.nvcap.service.NvBackGroundService"));
        assertEquals(1, count(xml, "com.dorrerio.nvcap.service.AndroidCrashService"));
        assertEquals(1, count(xml, "android:name=\"nvAuthUrl\""));
        assertTrue(xml.contains("android:value=\"http://127.0.0.1:9014/rum/auth?op=accountAuth\""));

        String activity = read(new File(dir, "app/src/main/java/com/example/nvdemo/MainActivity.java"));
        assertEquals(1, count(activity, "NvCap.start"));
        // Exactly one start call, on a tab-indented line right after setContentView(text), with an
        // empty key.
        assertTrue(activity.contains("setContentView(text);\n\tcom.nvcap.api.rum.NvCap.start(this,\"\");\n"));
    }

    @Test
    public void addsNothingWithoutTheAndroidApplicationPlugin() throws Exception {
        // Without the Android application plugin, applying this plugin must register neither the
        // nvconfig extension nor NvIntegrationTask. The build script prints both lookups, and the
        // log must show null for each.
        File dir = new File(REPO, "build/tmp/plain");
        FileUtils.deleteDirectory(dir);
        FileUtils.write(new File(dir, "settings.gradle"), "", "UTF-8");
        FileUtils.write(new File(dir, "build.gradle"), "buildscript {\n"
                + "  repositories { maven { url 'file:///usr/share/maven-repo' } }\n"
                + "  dependencies { classpath 'com.android.tools.build:gradle:2.2.2', files(nvRepo + '/build/libs/nv.jar') }\n"
                + "}\n"
                + "apply plugin: 'com.dorrerio.nv'\n"
                + "println \"nvconfig=${extensions.findByName('nvconfig')} task=${tasks.findByName('NvIntegrationTask')}\"\n", "UTF-8");
        assertTrue(gradle(dir, "help").contains("nvconfig=null task=null"));
    }

    @Test
    public void instrumentsTheAppsClassesAndSwapsTheRecordedApplicationClass() throws Exception {
        File dir = assembled();
        assertTrue(new File(dir, "app/build/outputs/apk/app-debug.apk").exists());
        String xml = read(new File(dir, "app/src/main/AndroidManifest.xml"));
        // This copy keeps .App in its manifest, so the manifest stays untouched and App is rebased
        // in bytecode instead.
        assertTrue(xml.contains("android:name=\".App\""));
        assertFalse(xml.contains("NvApplication"));

        File classes = new File(dir, TRANSFORMS + "NVTransformer/debug/folders");
        ClassNode activity = node(FileUtils.openInputStream(find(classes, "com/example/nvdemo/MainActivity.class")));
        String nvCap = "com/nvcap/api/rum/NvCap";
        // Entry hook first, then the start call inserted into the source, then the exit hook
        // before the return.
        assertEquals(Arrays.asList("methodEntry", "start", "methodExit"), calls(activity, "onCreate", nvCap));
        assertEquals(Collections.emptyList(), calls(activity, "describe", nvCap));
        // The constructor is skipped by the transformer's name check.
        assertEquals(Collections.emptyList(), calls(activity, "<init>", nvCap));

        ClassNode app = node(FileUtils.openInputStream(find(classes, "com/example/nvdemo/App.class")));
        String nvApplication = "com/dorrerio/nvcap/app/NvApplication";
        // App now extends NvApplication, and its super constructor call and super.onCreate() both
        // go to NvApplication, with nothing left targeting Application.
        assertEquals(nvApplication, app.superName);
        assertEquals(Arrays.asList("<init>"), calls(app, "<init>", nvApplication));
        assertEquals(Arrays.asList("onCreate"), calls(app, "onCreate", nvApplication));
        assertEquals(Collections.emptyList(), calls(app, "onCreate", "android/app/Application"));
    }

    @Test
    public void instrumentsLibraryClassesInsideJarsAndKeepsTheirOtherEntries() throws Exception {
        File jar = find(new File(assembled(), TRANSFORMS + "NVTransformerForJar/debug/jars"), ".jar");
        try (ZipFile out = new ZipFile(jar);
             ZipFile in = new ZipFile("/usr/share/maven-repo/commons-cli/commons-cli/1.5.0/commons-cli-1.5.0.jar")) {
            List<String> names = new ArrayList<>();
            // Every entry except Options.class must come out byte-for-byte identical, so
            // unselected classes and resources are untouched.
            for (ZipEntry entry : Collections.list(in.entries())) {
                names.add(entry.getName());
                if (!entry.getName().equals("org/apache/commons/cli/Options.class")) {
                    assertArrayEquals(entry.getName(), IOUtils.toByteArray(in.getInputStream(entry)),
                            IOUtils.toByteArray(out.getInputStream(out.getEntry(entry.getName()))));
                }
            }
            // The same entry count, so nothing was dropped or added.
            assertEquals(names.size(), out.size());
            ClassNode options = node(out.getInputStream(out.getEntry("org/apache/commons/cli/Options.class")));
            List<String> calls = calls(options, "addOption", "com/nvcap/api/rum/NvCap");
            // addOption overloads are merged, so only the shape is checked: an even count starting
            // with methodEntry and ending with methodExit.
            assertTrue(calls.size() > 0 && calls.size() % 2 == 0);
            assertEquals("methodEntry", calls.get(0));
            assertEquals("methodExit", calls.get(calls.size() - 1));
            assertEquals(Collections.emptyList(), calls(options, "getOption", "com/nvcap/api/rum/NvCap"));
        }
    }
}
