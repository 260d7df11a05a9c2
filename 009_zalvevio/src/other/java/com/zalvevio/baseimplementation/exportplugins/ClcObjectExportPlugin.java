/*
 * Exports one ClcObject in the program's own container format. It first writes the object to a
 * file in the temporary directory through ContainerUtils and then delivers that file. canExport
 * takes a single class that is a ClcObject but neither a folder nor a file object. When an option
 * map is passed, doExport moves the temporary file to the File stored under a key from the string
 * table; without a map it streams the file's bytes into the given output stream and closes that
 * stream. The file extension serves both as the class key and as the filter's only extension.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

public class ClcObjectExportPlugin extends ExportPlugin {

    public static final String fileExtension;
    private static final String[] strings;

    static {
        fileExtension = decode("");
        String[] decoded = new String[4];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        strings = decoded;
    }

    // Strings are stored XOR-encoded with a five-character key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public ClcObjectExportPlugin() {
    }

    @Override
    public boolean canExport(Class<?>[] classes) {
        if (classes == null) {
            return false;
        }
        // Only a single-type selection is examined; any other length falls through to false.
        if (classes.length == 1) {
            Class<?> type = classes[0];
            // The folder and file checks run before the general ClcObject test, so those types are
            // refused even where they would also pass it.
            if (FolderObject.class.isAssignableFrom(type)) {
                return false;
            }
            if (FileObject.class.isAssignableFrom(type)) {
                return false;
            }
            if (ClcObject.class.isAssignableFrom(type)) {
                return true;
            }
        }
        return false;
    }

    public ClcFileFilter createFileFilter() {
        // The filter offers the single extension, paired with a text from the string table.
        ClcFileFilter fileFilter = new ClcFileFilter(new String[] {
            fileExtension
        }, strings[3]);
        return fileFilter;
    }

    @Override
    public boolean doExport(ClcObject[] objects, BufferedOutputStream stream, Map<String, Object> map,
            Activity activity) throws IOException, PersistenceException {
        // The object always goes to the temporary directory first; both branches below start from
        // this file, and objects[0] is the one exported.
        File exported = ContainerUtils.export(objects[0], FileUtil.getTempDir());
        // With options given, the exported file is moved to the target file named there
        if (map != null) {
            // A map without this entry is an error: the IOException carries a message from the
            // table, and the temporary file is not moved.
            File target = (File) map.get(strings[1]);
            if (target == null) {
                throw new IOException(strings[2]);
            }
            // renameTo can fail, for example across file systems, so FileUtil.copyFile is used as
            // the fallback; the method returns true either way.
            if (!exported.renameTo(target)) {
                FileUtil.copyFile(exported, target);
            }
            return true;
        }
        // Copies in 102400-byte chunks. read returns -1 at end of file and the last chunk may be
        // shorter, which is why only the first read bytes are written.
        byte[] buffer = new byte[102400];
        FileInputStream input = null;
        try {
            input = new FileInputStream(exported);
            int read;
            while ((read = input.read(buffer)) != -1) {
                stream.write(buffer, 0, read);
            }
        } finally {
            // The output stream is closed here as well, so the caller gets it back closed. Each
            // close has its own try, so a failure closing one still lets the other close, and such
            // failures are only printed.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public double getVersion() {
        return 1.0D;
    }

    @Override
    public String getClassKey() {
        return fileExtension;
    }

    public String getName() {
        return strings[0];
    }
}
