/*
 * Copies the raw content of streamable objects, such as text results, byte for byte into the
 * export stream. canExport offers this export for exactly one StreamableObject. doExport gives
 * each object an equal share of the activity's progress, and copyStream reads each object's input
 * stream in fixed chunks while updating that share.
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

    public boolean canExport(Class<?>[] objects) {
        if (objects!= null && objects.length==1) {
            return StreamableObject.class.isAssignableFrom(objects[0]);
        }
        return false;
    }

    public ChannelDescription<StreamableObject> canExport() {
        return new ChannelDescription<StreamableObject>("Text", "Text", StreamableObject.class, "input-elements", Multiplicity.ONE);
    }

    public ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[] {"txt", "text"}, "Plain Text (.txt/.text)");
    }

    public boolean doExport(ClcObject[] objects, BufferedOutputStream bufferedOutputStream, Map<String, Object> parameters, Activity activity) throws IOException, PersistenceException, InterruptedException {
        if (objects == null) {
            return false;
        }
        // Each object gets a child activity worth 1/n of the total, so four objects get 0.25 each.
        // This plugin leaves the output stream open.
        for (ClcObject o : objects) {
            copyObject(o, bufferedOutputStream, activity.getChildActivity(1.0/objects.length));
        }
        activity.setProgress(1.0);
        return true;
    }

    private void copyObject(ClcObject o, BufferedOutputStream bos, Activity a) throws IOException {
        // Objects that are not a StreamableObject are skipped and write nothing.
        if (o instanceof StreamableObject) {
            copyStream((StreamableObject)o, bos, a);
        }
    }

    private void copyStream(StreamableObject o, BufferedOutputStream bos, Activity a) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(o.openInputStream());
        // Progress is the number of bytes copied divided by the length the object reports. After
        // 512 of 2048 bytes it is 0.25.
        long totalSize = o.length();
        int read = 0;
        int totalRead = 0;
        // Data moves in 1024-byte chunks. Only the read count of each chunk is written, since the
        // last read may fill the buffer only partly.
        byte[] buf = new byte[1024];
        while ((read = bis.read(buf)) != -1) {
            bos.write(buf, 0, read);
            totalRead += read;
            a.setProgress(((double)totalRead)/((double)totalSize));
        }
        bis.close();
    }

    public double getVersion() {
        return 1;
    }

    public String getName() {
        return "Text";
    }

    public String getDescription() {
        return "Export text-like objects, such as Blast results, as plain text";
    }

    public String getClassKey() {
        return "text";
    }

}
