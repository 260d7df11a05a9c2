/*
 * Copies the raw bytes of streamable objects to the export stream as plain text. canExport accepts
 * exactly one output class, and only if it is a StreamableObject. doExport walks the selection,
 * gives each element an equal share of the progress, and hands it to exportObject. exportObject
 * copies StreamableObject instances and silently skips anything else. The output stream is left
 * open for the caller.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.StreamableObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Map;

public class TextExportPlugin extends ExportPlugin {

    /** {@inheritDoc} */
    @Override
    public boolean canExport(Class<?>[] outputClasses) {
        // A null array or one with more than one class is refused. With exactly one class, the
        // answer depends only on that class's type.
        if (outputClasses != null && outputClasses.length == 1) {
            return StreamableObject.class.isAssignableFrom(outputClasses[0]);
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public ChannelDescription<StreamableObject> canExport() {
        // Declares a single input channel that takes exactly one streamable object.
        return new ChannelDescription<>(
                "Text", "Text",
                StreamableObject.class, "input-elements",
                Multiplicity.ONE
        );
    }

    public ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[] { "txt", "text" }, "Plain Text (.txt/.text)");
    }

    /** {@inheritDoc} */
    @Override
    public boolean doExport(ClcObject[] selection, BufferedOutputStream out, Map<String, Object> optionsMap,
    		Activity theActivity) throws IOException, PersistenceException, InterruptedException {
        // A null selection reports failure. An empty selection reports success without writing
        // anything.
        if (selection == null) {
            return false;
        }
        for (ClcObject ds : selection) {
            // Each element gets 1/n of the progress, so a quarter each with four elements. The
            // elements' bytes are written back to back with no separator between them.
            exportObject(ds, out, theActivity.getChildActivity(1.0 / selection.length));
        }
        theActivity.setProgress(1.0);
        return true;
    }

    /**
     * It is assumed that objects can only be exported that are StreamableObjects,
     * so the current plan, is to really just copy the input to the output.
     * TODO: the error handling could be more fine-grained
     */
    private void exportObject(ClcObject element, BufferedOutputStream out, Activity activity) throws IOException {
        if (element instanceof StreamableObject) {
            copyStream((StreamableObject)element, out, activity);
        }
    }

    /**
     * Reads in 1024-byte chunks until read returns -1. Progress is set to bytes copied over the
     * length the element reports, so after 2048 of 4096 bytes the progress is 0.5.
     */
    private void copyStream(StreamableObject element, BufferedOutputStream out, Activity infoListener) throws IOException {
        BufferedInputStream input = new BufferedInputStream(element.openInputStream());
        final long len = element.length();
        int total = 0;
        int read;
        final int readAll = -1;
        final byte[] buffer = new byte[1024];
        while ((read = input.read(buffer)) != readAll) {
            out.write(buffer, 0, read);
            total += read;
            infoListener.setProgress((double)total / len);
        }
        // Only the input is closed. out stays open for the remaining elements.
        input.close();
    }

    /** {@inheritDoc} */
    @Override
    public double getVersion() {
        return 1.0;
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return "Text";
    }

    public String getDescription() {
        return "Export text-like objects, such as Blast results, as plain text";
    }

    /** {@inheritDoc} */
    @Override
    public String getClassKey() {
        return "text";
    }

}
