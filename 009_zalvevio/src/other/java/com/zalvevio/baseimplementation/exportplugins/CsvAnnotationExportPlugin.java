/*
 * Exports the feature annotations of sequences as CSV. It reuses the CSV plugin's writer but feeds
 * it a feature table instead of the object's own table. canExport requires every given class to be
 * a BasicSequenceAccessible. doExport builds a SequenceAccessibleFeatureTableModel for each
 * sequence and passes it to an anonymous CsvWriter, whose createTableModel returns that model. The
 * writer fills the shared stream and the model is cleaned up, and the stream is closed after the
 * last object. The name, the class key and the two file extensions come from a table filled once
 * by decode.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.tabular.feature.SequenceAccessibleFeatureTableModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Map;

public class CsvAnnotationExportPlugin extends CsvExportPlugin {

    private static final String[] strings;

    static {
        String[] decoded = new String[5];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        strings = decoded;
    }

    // Strings are stored XOR-encoded with a five-character key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public CsvAnnotationExportPlugin() {
    }

    @Override
    public boolean canExport(Class<?>[] classes) {
        // A single class that is not a BasicSequenceAccessible refuses the whole selection.
        for (Class<?> type : classes) {
            if (!BasicSequenceAccessible.class.isAssignableFrom(type)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected ClcFileFilter createFileFilter() {
        // Where the parent accepts all files, this filter is limited to two extensions taken from
        // the table.
        ClcFileFilter filter = new ClcFileFilter(new String[] {
            strings[4], strings[3]
        }, strings[2]);
        return filter;
    }

    @Override
    public String getName() {
        return strings[0];
    }

    @Override
    public final String getClassKey() {
        return strings[1];
    }

    @Override
    public boolean doExport(ClcObject[] objects, BufferedOutputStream stream, Map<String, Object> map,
            Activity activity) throws IOException, PersistenceException {
        for (ClcObject object : objects) {
            // The model is final so the anonymous writer below can capture it. The overridden
            // createTableModel ignores its argument and always returns this model, so the writer
            // exports features and not the object's own table.
            final SequenceAccessibleFeatureTableModel tableModel =
                    new SequenceAccessibleFeatureTableModel((BasicSequenceAccessible) object);
            new CsvWriter() {
                @Override
                protected ClcTableModel createTableModel(ClcObject clcObject) throws PersistenceException {
                    return tableModel;
                }
            }.write(object, stream);
            // The model is released right after its write, so only one feature model is alive at a
            // time.
            tableModel.cleanup();
        }

        // All objects are written one after another into the same stream, which is closed once,
        // after the loop.
        stream.close();
        return true;
    }
}
