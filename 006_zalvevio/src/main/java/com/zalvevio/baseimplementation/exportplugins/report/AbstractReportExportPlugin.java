/*
 * Base for plugins that export one report to a stream. canExport tells the framework which object
 * types are acceptable. doExport then narrows the first object to a Report and the context to
 * ClcExportContext, and hands both, with the stream and activity, to the subclass's export method.
 */
package com.zalvevio.baseimplementation.exportplugins.report;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ExportContext;
import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.base.algo.export.pdf.ClcExportContext;
import com.zalvevio.api.clc.datatypes.report.AbstractReport;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.Report;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;

public abstract class AbstractReportExportPlugin extends ExportPlugin
{

    /**
     * Accepts exactly one type, and only when it is AbstractReport or a subtype of it; null, empty
     * or multi-type arrays all return false.
     */
    @Override public boolean canExport( final Class<?>[] objectTypes )
    {
        if ( objectTypes == null )
        {
            return false;
        }
        if ( objectTypes.length == 0 )
        {
            return false;
        }
        if ( objectTypes.length != 1 )
        {
            return false;
        }
        for ( final Class<?> objectType : objectTypes )
        {
            if ( !AbstractReport.class.isAssignableFrom( objectType ) )
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public ChannelDescription<?> canExport() {
        return new ChannelDescription<>("Reports", "Reports", Report.class, "input-elements");
    }


    protected abstract void export( final Report report, final BufferedOutputStream stream, final ClcExportContext ctx,
            final Activity activity ) throws IOException, InterruptedException, ExportException;

  
    /**
     * Requires a non-empty list whose first element is a Report, and a context that is a
     * ClcExportContext, or the casts throw ClassCastException. Any further objects are ignored,
     * and true is returned once export finishes without throwing.
     */
    public boolean doExport(final List<ClcObject> objects, BufferedOutputStream stream, ExportContext ctx,
            Activity activity)
            throws IOException, PersistenceException, InterruptedException, ExportException {
        Report report = (Report) objects.get(0);
        ClcExportContext internalCtx = (ClcExportContext) ctx;
        export(report, stream, internalCtx, activity);
        return true;

    }

}
