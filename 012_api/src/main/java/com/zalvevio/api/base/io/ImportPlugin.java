package com.zalvevio.api.base.io;

import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

/**
 * A plugin used to import data from a file.
 */
public abstract class ImportPlugin implements ClcPlugin {

    private ApplicationContext applicationContext;
    private ClcFileFilter filter = null;

    /**
     * Key name for the properties map.
     */
    public static final String FILE_KEY = "file";

    public void init(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Whether this plugin should not be presented to the user.
     *
     * @return <code>true</code> if the plugin is hidden.
     */
    public boolean isHidden() {
        return false;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * @return <code>true</code> if a custom progress measuring is used.
     */
    public boolean useCustomProgressMeasuring() {
        return false;
    }

    /**
     * Called by getImportFormat, at most once per instance unless it returns null.
     */
    protected abstract ClcFileFilter createFileFilter();

    /** Provides descriptions of the import formats of this plugin. */
    public final ClcFileFilter getImportFormat() {
        if (filter == null) {
            filter = createFileFilter();
        }
        return filter;
    }


    /**
     * Default for the chain: the properties overload falls back to this one. A subclass must
     * override one of the two, or the import throws.
     */
    public ClcObject[] doImport(BufferedInputStream stream, String filename, Activity activity) throws IOException,
            ParseException, PersistenceException, InterruptedException {
        throw new UnsupportedOperationException(
                "Use doImport(BufferedInputStream, String, Map, Activity) instead.");
    }

    /**
     * Imports the objects from the stream. By default the properties are
     * ignored and the version without properties is called.
     */
    public ClcObject[] doImport(BufferedInputStream stream, String filename, Map<String, ? extends Object> properties,
            Activity activity) throws IOException, ParseException, PersistenceException, InterruptedException {
        return doImport(stream, filename, activity);
    }

    /**
     * Always closes the file stream, even when the import throws. Objects whose runtime class is
     * exactly ignoreClass are dropped, and subclasses are kept.
     */
    public final ClcObject[] doImport(File file, String fileName, Class<?> ignoreClass,
            Map<String, ? extends Object> properties, Activity progressMeasurer) throws IOException,
            PersistenceException, ParseException, InterruptedException {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
        try {
            ClcObject[] iObjs = doImport(bufferedInputStream, fileName, properties, progressMeasurer);
            List<ClcObject> tmpList = CreateList.of();
            for (int i = 0; i < iObjs.length; i++) {
                ClcObject iObj = iObjs[i];
                if (iObj.getClass() != ignoreClass) {
                    tmpList.add(iObj);
                }
            }
            return tmpList.toArray(new ClcObject[tmpList.size()]);
        } finally {
            bufferedInputStream.close();
        }

    }


}
