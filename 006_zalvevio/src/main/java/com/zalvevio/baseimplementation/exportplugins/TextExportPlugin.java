/*
 * Copies the raw byte content of streamable objects straight to the export stream. doExport gives
 * each object an equal share of the activity's progress and hands it to exportObject. exportObject
 * passes only StreamableObject instances on to exportStreamableObject. That method reads the
 * object's input stream in chunks, writes each chunk out, and reports progress as bytes copied
 * over the object's length. The output stream stays open.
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

    @Override
    public boolean canExport(final Class<?>[] objectTypes) {
        // Only a single class is accepted, and it must be a StreamableObject.
        return objectTypes != null && objectTypes.length == 1
                && StreamableObject.class.isAssignableFrom(objectTypes[0]);
    }

    @Override
    public ChannelDescription<StreamableObject> canExport() {
        return new ChannelDescription<>("Text", "Text", StreamableObject.class,
                                        "input-elements", Multiplicity.ONE);
    }

    public ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{"txt", "text"},
                "Plain Text (.txt/.text)");
    }

    @Override
    public boolean doExport(final ClcObject[] objects,
                            final BufferedOutputStream out,
                            final Map<String, Object> params,
                            final Activity activity)
        throws IOException, PersistenceException, InterruptedException {
        if (objects != null) {
            // Example: four objects give each child activity a share of 0.25.
            final double partProgress = 1. / objects.length;
            for (final ClcObject object : objects)
                exportObject(object, out,
                        activity.getChildActivity(partProgress));

            // Progress is set to full after the loop, whatever the child activities reported.
            activity.setProgress(1d);
            return true;
        }
        return false;
    }

    private void exportObject(final ClcObject object,
                              final BufferedOutputStream out, final Activity act)
        throws IOException {
        // Objects that are not streamable are skipped without writing anything.
        if (object instanceof StreamableObject)
            exportStreamableObject((StreamableObject) object, out, act);
    }

    private void exportStreamableObject(final StreamableObject streamableObject,
                                        final BufferedOutputStream out,
                                        final Activity act) throws IOException {
        final BufferedInputStream bufferedInputStream =
                new BufferedInputStream(
                        streamableObject.openInputStream());


        // The declared length is only the denominator for progress; the copy itself runs until
        // read returns -1, not until this count is reached.
        final long maxIteration = streamableObject.length();
        int alreadyCopied = 0;
        int bytesToCopy = -1;
        final byte[] buffer = new byte[1024];
        while((bytesToCopy = bufferedInputStream.read(buffer)) != -1) {
            // read may fill less than the whole buffer, so only bytesToCopy bytes are written.
            // Example: with length 3000, progress after a full first chunk is 1024/3000, about
            // 0.34.
            out.write(buffer, 0, bytesToCopy);
            alreadyCopied += bytesToCopy;
            act.setProgress(((double)alreadyCopied)/((double)maxIteration));
        }

        // Only the input stream is closed, because the output belongs to the caller.
        bufferedInputStream.close();
    }


    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getName() {
        return "Text";
    }

    @Override
    public String getDescription() {
        return
            "Export text-like objects, such as Blast results, as plain text";
    }

    @Override
    public String getClassKey() {
        return "text";
    }
}
