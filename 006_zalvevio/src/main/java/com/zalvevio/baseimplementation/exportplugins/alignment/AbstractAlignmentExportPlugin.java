/*
 * Base for exporters that write one alignment as text. The canExport and doExport methods are
 * final, so subclasses supply only write and their metadata. The doExport method checks the input,
 * wraps the stream in an OutputStreamWriter that uses the platform default charset, and hands that
 * writer to write.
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

    public final boolean canExport(Class[] objectTypes) {
        // Only a single type that is Alignment or a subtype of it is accepted, so multi-object
        // selections are refused.
        return objectTypes != null && objectTypes.length == 1 &&
                Alignment.class.isAssignableFrom(objectTypes[0]);
    }


    @Override
    public final ChannelDescription<Alignment> canExport() {
        return new ChannelDescription<Alignment>("Alignments", "Alignments", Alignment.class, "input-elements");
    }

    public final boolean doExport(ClcObject[] objects, BufferedOutputStream stream,
                                  Map<String, Object> properties, Activity act) throws IOException, PersistenceException, InterruptedException {
        // Input that does not fit gives false instead of an exception.
        if (objects == null || objects.length != 1 || !(objects[0] instanceof Alignment)) return false;
        Writer writer = null;
        writer = new OutputStreamWriter(stream);
        write(writer, (Alignment) objects[0], act);
        // Closing flushes the characters still held in the writer to the stream and also closes
        // the stream.
        writer.close();
        return true;
    }

    /**
     * Subclasses write the alignment's text to the writer; doExport closes it afterwards.
     */
    public abstract void write(Writer writer, Alignment alignment, Activity act) throws IOException, PersistenceException, InterruptedException;

}
