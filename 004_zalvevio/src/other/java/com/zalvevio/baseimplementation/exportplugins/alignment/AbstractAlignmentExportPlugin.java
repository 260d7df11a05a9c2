/*
 * Base for export plugins that write exactly one alignment as text. It fixes what the plugin
 * accepts, a single object of an Alignment type, and wraps the output stream in a character
 * writer. Subclasses supply the text format through writeAlignment.
 */
package com.zalvevio.baseimplementation.exportplugins.alignment;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

public abstract class AbstractAlignmentExportPlugin extends ExportPlugin {

    @Override
    public final boolean canExport(Class<?> [] classes) {
        // Accepts only a one-element array whose class is Alignment or a subtype; a null array or
        // several classes are refused.
        return classes != null && classes.length==1 && Alignment.class.isAssignableFrom(classes[0]);
    }

    @Override
    public final ChannelDescription<Alignment> canExport() {
        return new ChannelDescription<>("Alignments" , "Alignments",
                                      Alignment.class, "input-elements");
    }

    @Override
    public final boolean doExport(final ClcObject [] clcObjects, final BufferedOutputStream stream,
                                  final Map<String, Object> data, final Activity process)
            throws IOException, PersistenceException, InterruptedException {
        // Returns false without writing anything when the input is not exactly one Alignment.
        if(!( clcObjects != null && clcObjects.length==1 && clcObjects[0] instanceof Alignment )) {
            return false;
        }
        // Uses the platform default charset. Closing the writer afterwards flushes buffered
        // characters and also closes the wrapped stream.
        Writer writer = new OutputStreamWriter(stream);
        writeAlignment(writer, (Alignment)clcObjects[0], process);
        writer.close();
        return true;
    }

    public abstract void writeAlignment(Writer writer, Alignment alignment, Activity process)
            throws IOException, PersistenceException, InterruptedException;

}
