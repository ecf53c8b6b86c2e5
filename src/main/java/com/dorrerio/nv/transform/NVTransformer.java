/*
 * Android build transform that rewrites compiled classes with ASM. transform() reloads the
 * instrument profiles, wipes earlier outputs, then sends every directory input through
 * transformDirectory and every jar input through transformJar. Each .class file handled there goes
 * to instrument(). It asks the profile whether the class and each method are selected, and wraps
 * chosen methods with NvCap.methodEntry and NvCap.methodExit calls. It also rebases the class
 * named by InstrumentProfileUtil.getApplicationClassName() from Application onto NvApplication.
 * NVTransformerForJar overrides the two file hooks to instrument jars instead.
 */
package com.dorrerio.nv.transform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.BaseExtension;
import com.android.build.gradle.internal.pipeline.TransformManager;
import com.dorrerio.nv.gradle.NVPluginExtension;
import com.dorrerio.nv.profile.InstrumentProfileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * Instruments the app's own classes (directory inputs) by the instrument profiles and makes the
 * application class recorded by NvIntegrationTask extend NvApplication. Jar inputs pass through.
 */
public class NVTransformer extends Transform {

    /**
     * Slash-separated internal names, the form ASM expects for call owners and superclasses.
     */
    static final String NVCAP = "com/nvcap/api/rum/NvCap";
    static final String APPLICATION = "android/app/Application";
    static final String NV_APPLICATION = "com/dorrerio/nvcap/app/NvApplication";

    BaseExtension android;
    NVPluginExtension extension;
    /**
     * One profile per transformer instance, emptied and refilled at the start of every transform()
     * run.
     */
    InstrumentProfileUtil profile = new InstrumentProfileUtil();

    public NVTransformer(BaseExtension android, NVPluginExtension extension) {
        this.android = android;
        this.extension = extension;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<QualifiedContent.Scope> getScopes() {
        return TransformManager.SCOPE_FULL_PROJECT;
    }

    @Override
    public boolean isIncremental() {
        return false;
    }

    @Override
    public void transform(TransformInvocation invocation) throws TransformException, InterruptedException, IOException {
        // Reloaded on each run so the current instrumentProfiles list is what decides, not entries
        // from an earlier run.
        profile.clear();
        profile.load(extension.instrumentProfiles);
        TransformOutputProvider output = invocation.getOutputProvider();
        // Outputs from an earlier run are removed, since everything is rewritten from scratch.
        output.deleteAll();
        for (TransformInput input : invocation.getInputs()) {
            for (DirectoryInput directory : input.getDirectoryInputs()) {
                transformDirectory(directory.getFile(), output.getContentLocation(directory.getName(),
                        directory.getContentTypes(), directory.getScopes(), Format.DIRECTORY));
            }
            for (JarInput jar : input.getJarInputs()) {
                transformJar(jar.getFile(), output.getContentLocation(jar.getName(),
                        jar.getContentTypes(), jar.getScopes(), Format.JAR));
            }
        }
    }

    void transformDirectory(File from, File to) throws IOException {
        // A null extension filter with recursion lists every file under from at any depth.
        for (File file : FileUtils.listFiles(from, null, true)) {
            // Keeps the package path, e.g. from/com/a/B.class is written to to/com/a/B.class;
            // writeByteArrayToFile creates the missing parent folders.
            File dest = new File(to, from.toPath().relativize(file.toPath()).toString());
            if (file.getName().endsWith(".class")) {
                FileUtils.writeByteArrayToFile(dest, instrument(FileUtils.readFileToByteArray(file)));
            } else {
                FileUtils.copyFile(file, dest);
            }
        }
    }

    void transformJar(File from, File to) throws IOException {
        // Library jars are copied whole without being opened.
        FileUtils.copyFile(from, to);
    }

    /**
     * Adds NvCap.methodEntry/methodExit calls to the methods that the profiles allow, and swaps the
     * recorded application class's superclass. Other classes are returned unchanged.
     */
    byte[] instrument(byte[] bytes) {
        // The reader is built once and used both to pick the case and to drive the rewrite.
        ClassReader reader = new ClassReader(bytes);
        // Dotted form, the one the profile and the application name use; e.g.
        // com/example/nvdemo/App becomes com.example.nvdemo.App.
        final String className = reader.getClassName().replace('/', '.');
        // Only a class with the recorded name that directly extends Application is rebased; one
        // extending some other class keeps its superclass.
        final boolean application = className.equals(InstrumentProfileUtil.getApplicationClassName())
                && APPLICATION.equals(reader.getSuperName());
        final boolean instrumented = profile.isInstrEnableFQC(className);
        // Returns the original array, so unselected classes stay byte-identical.
        if (!application && !instrumented) {
            return bytes;
        }
        // COMPUTE_MAXS recomputes the max stack that the two pushed string constants can raise;
        // the inserted calls add no branches.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        // EXPAND_FRAMES is required by AdviceAdapter, which builds on LocalVariablesSorter.
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                super.visit(version, access, name, signature, application ? NV_APPLICATION : superName, interfaces);
            }

            @Override
            public MethodVisitor visitMethod(int access, final String name, String descriptor, String signature, String[] exceptions) {
                MethodVisitor visitor = super.visitMethod(access, name, descriptor, signature, exceptions);
                // Inside the application class every call owned by Application, such as the super
                // constructor call and super.onCreate(), is redirected so it targets the new
                // superclass.
                if (application) {
                    visitor = new MethodVisitor(Opcodes.ASM9, visitor) {
                        @Override
                        public void visitMethodInsn(int opcode, String owner, String method, String desc, boolean isInterface) {
                            super.visitMethodInsn(opcode, APPLICATION.equals(owner) ? NV_APPLICATION : owner, method, desc, isInterface);
                        }
                    };
                }
                // Constructors and static initializers (names starting with <) are never wrapped,
                // and the per-method profile check is only made for classes the profile selects.
                if (!instrumented || name.startsWith("<") || !profile.isInstrEnableFQC(className, name)) {
                    return visitor;
                }
                // AdviceAdapter emits onMethodEnter at the start of the body and onMethodExit
                // before each return and athrow; it wraps the owner-swapping visitor, so
                // everything it emits passes through that too.
                return new AdviceAdapter(Opcodes.ASM9, visitor, access, name, descriptor) {
                    @Override
                    protected void onMethodEnter() {
                        call("methodEntry");
                    }

                    @Override
                    protected void onMethodExit(int opcode) {
                        call("methodExit");
                    }

                    void call(String method) {
                        // Pushes the dotted class name and method name, e.g.
                        // methodEntry("com.example.nvdemo.MainActivity", "onCreate"), matching
                        // NvCap's static (String, String) signature.
                        visitLdcInsn(className);
                        visitLdcInsn(name);
                        visitMethodInsn(INVOKESTATIC, NVCAP, method, "(Ljava/lang/String;Ljava/lang/String;)V", false);
                    }
                };
            }
        }, ClassReader.EXPAND_FRAMES);
        return writer.toByteArray();
    }
}
