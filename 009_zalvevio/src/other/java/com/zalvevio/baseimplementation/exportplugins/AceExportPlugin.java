/*
 * Exports assembly sequence clusters in ACE format as a plugin of the export framework. A static
 * block fills the plugin group and the table behind getClassKey and getName before any instance is
 * used. canExport accepts exactly one class that is an AssemblySequenceClusterSource. doExport
 * casts each given object to that type, wraps the output stream in a character writer and hands
 * the whole list to an AceWriter that carries the product name and the current time.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.baseimplementation.importplugins.AceFileFilter;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AceExportPlugin extends ExportPlugin {

    public static final String PLUGIN_GROUP;
    private static final String[] strings;

    static {
        PLUGIN_GROUP = decode("");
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
                    key = 104;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public AceExportPlugin() {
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

    public ClcFileFilter createFileFilter() {
        return new AceFileFilter();
    }

    @Override
    public boolean canExport(Class<?>[] classes) {
        // A null array and any selection with a length other than one are both refused, so the
        // type check below only ever sees a single class.
        if (classes == null) {
            return false;
        }
        if (classes.length != 1) {
            return false;
        }
        return AssemblySequenceClusterSource.class.isAssignableFrom(classes[0]);
    }

    @Override
    public boolean doExport(ClcObject[] objects, BufferedOutputStream stream, Map<String, Object> map,
            Activity activity) throws IOException, PersistenceException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream));
        // Each object must be an AssemblySequenceClusterSource; any other ClcObject makes the cast
        // throw ClassCastException before anything is written.
        List clusters = new ArrayList<>(objects.length);
        for (ClcObject object : objects) {
            clusters.add((AssemblySequenceClusterSource) object);
        }

        // The writer is given the product name and the time of this call.
        AceWriter aceWriter = new AceWriter(ProgramInfo.getProductName(), new Date());

        aceWriter.write(writer, clusters);
        return true;
    }
}
