/*
 * Exports tabular objects as CSV by handing each one to a fresh CsvWriter that writes into the
 * shared output stream. canExport accepts a selection whose classes are all Tabular, and the file
 * filter accepts all files. doExport reports progress and checks for a stop request before each
 * object, then closes the stream once the loop ends. Subclasses can replace the filter and also
 * the table fed to the writer, as the annotation exporter does.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.Tabular;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Map;

public class CsvExportPlugin extends ExportPlugin {

    private static final String[] strings;

    static {
        String[] decoded = new String[2];
        decoded[0] = decode("");
        decoded[1] = decode("");
        strings = decoded;
    }

    // Strings are stored XOR-encoded with a five-character key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 55;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public CsvExportPlugin() {
    }

    @Override
    public String getClassKey() {
        return strings[0];
    }

    public double getVersion() {
        return 1.0D;
    }

    public String getName() {
        return strings[1];
    }

    @Override
    public boolean canExport(Class<?>[] classes) {
        // Selections for which Null.isEmpty holds are refused before the loop looks at any class.
        if (Null.isEmpty(classes)) {
            return false;
        }

        for (Class<?> type : classes) {
            if (!Tabular.class.isAssignableFrom(type)) {
                return false;
            }
        }
        return true;
    }

    protected ClcFileFilter createFileFilter() {
        return new AllFilesFilter();
    }

    @Override
    public boolean doExport(ClcObject[] objects, BufferedOutputStream stream, Map<String, Object> map,
            Activity activity) throws IOException, PersistenceException, InterruptedException {
        int exported = 0;
        for (ClcObject object : objects) {
            // Progress is the share finished before this object: with 4 objects it reports 0,
            // 0.25, 0.5 and 0.75, and never 1.0 inside the loop.
            activity.setProgress(new Integer(exported).doubleValue() / new Integer(objects.length).doubleValue());
            // The stop check comes before each write, so the objects already written stay in the
            // stream and the rest are skipped.
            activity.checkStop();
            CsvWriter csvWriter = new CsvWriter();
            csvWriter.write(object, stream);
            ++exported;
        }

        // The stream is closed here, so the caller cannot write to it afterwards.
        stream.close();
        return true;
    }
}
