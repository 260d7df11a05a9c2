/*
 * Base for exporters that turn an export target into text. writeToFile opens the file and hands
 * its stream to writeToStream. writeToStream wraps that stream in a buffered writer held in the
 * writer field, runs the subclass's write method, then flushes and closes the writer even when
 * write throws. Subclasses read the target field and write only through writer while write runs.
 */
package com.zalvevio.api.structure.base.io;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.structure.base.utils.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public abstract class AbstractExporter implements Exporter {

    protected BufferedWriter writer;
    protected ExportTarget target;
    private Activity activity;

    protected AbstractExporter(ExportTarget t) {
        target = t;
    }

    @Override
    public void setActivity(Activity a) {
        activity = a;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void setExportTarget(ExportTarget t) {
        target = t;
    }

    @Override
    public void writeToFile(File f) throws IOException {
        Logger.clcInfo("AbstractExporter started writing file: " + f.getAbsolutePath());
        OutputStream out = new FileOutputStream(f);
        writeToStream(out);
        out.close();
    }

    @Override
    public void writeToStream(OutputStream out) throws IOException {
        // The field is replaced on every call, so it refers to the current stream only while write
        // runs.
        writer = new BufferedWriter(new OutputStreamWriter(out));
        try {
            write();
        } finally {
            if (writer != null) {
                writer.flush();
                writer.close();
            }
        }
    }

    protected abstract void write() throws IOException;
}
