package com.zalvevio.api.base.io;

import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handles exporting data to a file format.
 * Key methods to implement for this class are:
 * <ol>
 *  <li>{@link #canExport(Class[]) canExport}
 *  <li>{@link #createFileFilter() createFileFilter}
 *  <li>{@link #doExport(ClcObject[], BufferedOutputStream, Map) doExport}
 * </ol>
 * Use the {@link #init(ApplicationContext) init} method to initialize an export plugin with the 
 * ApplicationContext.
 */
public abstract class ExportPlugin implements ClcPlugin
{
    /**
     * Cached file filter used in getExportFormat().
     */
    private ClcFileFilter filter = null;
    /**
     * Stays null until init is called.
     */
    private ApplicationContext applicationContext;

    public ExportPlugin()
    {

    }
    
    /**
     * Use this to initialize the export plugin with a link to the ApplicationContext
     */
    public void init(ApplicationContext applicationContext)
    {
        this.applicationContext = applicationContext;
    }
    
    /**
     * Returns the application context.
     * Use this in the implementing class to get a link for the application context which has been
     * initialized in the init method.
     */
    public final ApplicationContext getApplicationContext()
    {
        // Null if init has not been called.
        return applicationContext;
    }

    /**
     * Returns whether the export should be done on the event dispatch thread. The default is false.
     */
    public boolean exportOnEventDispatchThread()
    {
        return false;
    }

    /**
     * Whether or not the types of the passed array is handled by this plugin.
     * 
     * @param t
     *            An array of (non primitive) classes for which to decide whether these can be exported.
     * @return <code>true</code> if the subtypes of subject specified in the parameter array can be exported by this
     *         plugin.
     */
    public abstract boolean canExport(Class<?>[] t);

    /**
     * Defines the ClcFileFilter that will be used to reflect the content of the Export File
     * Will be returned by getExportFormat()
     */
    protected abstract ClcFileFilter createFileFilter();

    /**
     * Return a File Filter with description of export format
     */
    final public ClcFileFilter getExportFormat()
    {
        ClcFileFilter fileFilter = this.filter;
        boolean flag = ImportPlugin.importFlag;
        if (flag) return fileFilter;
        // The filter is created on first use and cached. If createFileFilter returns null, it is
        // called again on each request.
        if (fileFilter == null) this.filter = createFileFilter();
        return this.filter;
    }

    /**
     * Exports the objects without parameters
     */
    final public boolean doExport(ClcObject[] clcobjects, BufferedOutputStream outfile) throws IOException, PersistenceException
    {
        // The cast selects the three-argument overload with null parameters, so implementers must
        // handle null.
        return doExport(clcobjects, outfile, (Map) null);
    }

    /**
     * Exports the objects except those whose class is exactly the passed class
     */
    final public boolean doExport(ClcObject[] inarray, BufferedOutputStream outfile, Class<?> exceptionclass) throws IOException,
            PersistenceException
    {
        boolean flag = ImportPlugin.importFlag;
        List objects = new ArrayList();
        ClcObject[] array;
        if (flag && inarray.length > 0)
        {
            // with the flag set, a non-empty input is passed on unfiltered
            array = inarray;
        }
        else
        {
            for (int i = 0; i < inarray.length; i++)
            {
                ClcObject object = inarray[i];
                // The class must match exactly, so subclasses of exceptionclass are kept. Passing
                // null keeps every object, since getClass never returns null.
                boolean b = object.getClass() == exceptionclass;
                if (!b) objects.add(object);
            }
            // The array is sized to the kept objects: 5 inputs with 2 of the excluded class give
            // 3.
            array = new ClcObject[objects.size()];
        }
        int index = 0;
        for (Iterator<?> iter = objects.iterator(); iter.hasNext();)
        {
            array[index++] = (ClcObject) iter.next();
            if (flag) break;
        }
        // This goes through the two-argument doExport, so filtered exports always get null
        // parameters.
        return doExport(array, outfile);
    }

    /**
     * Export inobjects to file, with potential parameters
     * @param parameters Parameters set by the user. May be null. Implementers: remember to check for null!
     */
    public abstract boolean doExport(ClcObject[] inobjects, BufferedOutputStream outfile, Map<String, Object> parameters)
            throws IOException, PersistenceException;

}
