package com.zalvevio.cloud.db.api;

import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.free.datatypes.project.FileObject;

import java.io.File;
import java.io.IOException;

/**
 * A file object pointing to a file saved in cloud storage.
 * The getFile() method of this class downloads the file contents into a
 * read-only temporary file that is deleted on exit.
 */
public class CloudStorageFileObject extends FileObject {

    private static final long serialVersionUID = 809063742933286592L;

    /**
     * Constructor
     * @param file File pointing to the cloud item.
     */
    public CloudStorageFileObject(File file) {
        super(file);
    }

    @Override
    public File getFile()  {
        try {
            CloudFolderObject folder = (CloudFolderObject)getParent();
            File tempDir = FileUtil.getTempDir();
            String name = super.getName();
            File file = new File(tempDir, name);
            file.deleteOnExit();
            folder.download(file);
            file.setReadOnly();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return super.getFile();
    }

}
