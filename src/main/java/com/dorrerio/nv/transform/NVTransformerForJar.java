/*
 * Subclass of NVTransformer that reverses which inputs are rewritten. Class folders are copied as
 * they are, while each jar is rebuilt entry by entry in the original order. .class entries go
 * through the inherited instrument() and every other entry is written back unchanged.
 */
package com.dorrerio.nv.transform;

import com.android.build.gradle.BaseExtension;
import com.dorrerio.nv.gradle.NVPluginExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Instruments the classes inside jar inputs (libraries) by the instrument profiles, keeping every
 * other entry as it was. Directory inputs pass through.
 */
public class NVTransformerForJar extends NVTransformer {

    public NVTransformerForJar(BaseExtension android, NVPluginExtension extension) {
        super(android, extension);
    }

    @Override
    void transformDirectory(File from, File to) throws IOException {
        FileUtils.copyDirectory(from, to);
    }

    @Override
    void transformJar(File from, File to) throws IOException {
        // FileOutputStream does not create missing folders, so the parent of the output location
        // is made first.
        to.getParentFile().mkdirs();
        try (ZipFile jar = new ZipFile(from); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(to))) {
            for (ZipEntry entry : Collections.list(jar.entries())) {
                byte[] bytes = IOUtils.toByteArray(jar.getInputStream(entry));
                // A fresh entry carrying only the name, so size and CRC are computed for the
                // possibly rewritten bytes.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(entry.getName().endsWith(".class") ? instrument(bytes) : bytes);
                out.closeEntry();
            }
        }
    }
}
