/*
 * Exports one codon frequency table as a GCG-format table. canExport accepts exactly one class,
 * and only if it is assignable to CodonFrequencyTable. createFileFilter supplies the GCG filter.
 * doExport passes that single table to CodonFrequencyTableTools.writeGCGTable, then flushes and
 * closes the stream. The name and class key come from a two-entry string table that the static
 * initializer fills before any method can run.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.translation.CodonFrequencyTable;
import com.zalvevio.api.clc.algorithms.translation.CodonFrequencyTableTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.baseimplementation.importplugins.GcgFileFilter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Map;

public class GcgExportPlugin extends ExportPlugin {

    /**
     * Index 0 backs getName and index 1 backs getClassKey; the array is built once, in the static
     * block.
     */
    private static final String[] decodedStrings;

    static {
        decodedStrings = new String[]{decode(""), decode("")};
    }

    // XOR-decodes an obfuscated string constant with a repeating five-value key
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends on the character's position through i % 5. For example, index 7
            // gives 7 % 5 = 2 and uses 7. XOR is its own inverse, so running the routine twice
            // returns the input.
            switch (i % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern() makes equal results share one String instance.
        return new String(chars).intern();
    }

    @Override
    public boolean canExport(Class<?>[] aClasses) {
        // Null, empty and multi-class selections are all rejected, so a table can only be exported
        // on its own.
        if (aClasses == null || aClasses.length != 1) {
            return false;
        }

        return CodonFrequencyTable.class.isAssignableFrom(aClasses[0]);
    }

    public ClcFileFilter createFileFilter() {
        return new GcgFileFilter();
    }

    @Override
    public boolean doExport(ClcObject[] clcObjects, BufferedOutputStream outStream, Map<String, Object> options, Activity activity) throws IOException, PersistenceException {
        // Any other input writes nothing and does not close the stream here; the method returns
        // true either way.
        if (clcObjects != null && clcObjects.length == 1 && clcObjects[0] instanceof CodonFrequencyTable) {
            CodonFrequencyTableTools.writeGCGTable((CodonFrequencyTable) clcObjects[0], outStream);
            // The stream is closed after writing, so the caller cannot write to it after doExport
            // returns.
            outStream.flush();
            outStream.close();
        }

        return true;
    }

    public double getVersion() {
        return 1.0;
    }

    public String getName() {
        return decodedStrings[0];
    }

    @Override
    public String getClassKey() {
        return decodedStrings[1];
    }
}
