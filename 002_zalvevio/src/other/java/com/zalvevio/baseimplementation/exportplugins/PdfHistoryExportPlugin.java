/*
 * Renders the history of a single element to a PDF file. getParameters must run before doExport,
 * because it stores the page-setup parameters in a field that the inner printer reads when it lays
 * out the page. doExport reverses the element's history entries, wraps them in a HistoryPrinter
 * subclass bound to this plugin's user context, and runs it through XML, formatting and PDF
 * stages. Between stages it checks whether the activity has been asked to stop.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algo.export.pdfhistory.PdfHistoryExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.pagesetup.PageSetup;
import com.zalvevio.api.clc.print.PageSetupModel;
import com.zalvevio.api.clc.print.fo.HistoryPrinter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.util.Map;

public class PdfHistoryExportPlugin extends ExportPlugin
{

    /**
     * Set by getParameters and read by PdfHistoryPrinter.renderPdf. It stays null until
     * getParameters has been called.
     */
    private PdfHistoryExportAlgoParameters exportParameters;


    public double getVersion()
    {
        return 1.0;
    }


    public String getClassKey()
    {
        return "history_pdf";
    }


    public String getName()
    {
        return "History PDF";
    }


    public boolean canExport( Class<?>[] classes )
    {
        if ( classes == null )
        {
            return false;
        }
        // Exactly one element must be selected, and files and folders are excluded even though
        // they are elements.
        return classes.length == 1
                && ClcObject.class.isAssignableFrom( classes[0] )
                && !FileObject.class.isAssignableFrom( classes[0] )
                && !FolderObject.class.isAssignableFrom( classes[0] );
    }


    protected com.zalvevio.api.base.io.ClcFileFilter createFileFilter()
    {
        return new ClcFileFilter( new String[]{"pdf"}, "History PDF (.pdf)" );
    }


    public String getDescription()
    {
        return "Export the history of an element in Portable Document Format";
    }


    public boolean doExport( ClcObject[] objects, BufferedOutputStream outputStream, Map<String, Object> map, Activity activity)
            throws IOException, PersistenceException, InterruptedException
    {
        // Only the first element is used, since canExport allows just one.
        PdfHistoryPrinter printer = createHistoryPrinter( objects[ 0 ] );
        // The result is false when the activity stops before the PDF stage, and true once
        // createPDF has run.
        return printer.renderPdf( activity, outputStream );
    }


    public ExportAlgoParameters getParameters( AlgoParameters par )
    {
        // The parameters are kept so that the page setup they hold can be read during rendering.
        exportParameters = new PdfHistoryExportAlgoParameters( par, false );
        return exportParameters;
    }


    private PdfHistoryPrinter createHistoryPrinter( final ClcObject object )
    {
        final HistoryEntry[] entries = ( HistoryEntry[] ) object.getHistory().getEntries().toArray( new HistoryEntry[0] );
        HistoryPrinter.PrintableHistoryEntry[] pEntries = new HistoryPrinter.PrintableHistoryEntry[entries.length];
        // Entries are printed newest first
        for ( int i = 0;i < entries.length;i++ )
        {
            // For three entries, slot 0 gets entry 2, slot 1 gets entry 1 and slot 2 gets entry 0,
            // which reverses the order of the history.
            pEntries[ i ] = HistoryPrinter.createPrintableHistoryEntry( entries[entries.length - i - 1], true );

        }
        final PdfHistoryPrinter pdfHistoryPrinter = new PdfHistoryPrinter( object, pEntries );
        return pdfHistoryPrinter;
    }




    /**
     * An inner class, so it can reach the plugin's application context and the stored export
     * parameters.
     */
    private final class PdfHistoryPrinter extends HistoryPrinter
    {


        public PdfHistoryPrinter( ClcObject object, PrintableHistoryEntry[] metaHistory )
        {
            super( PdfHistoryExportPlugin.this.getApplicationContext().getUserContext(), object, metaHistory );
        }


        public boolean renderPdf( Activity a, BufferedOutputStream out )
        {

            // The page setup comes from the parameters stored by getParameters and is applied
            // before any content is built.
            final PageSetup pageSetup = exportParameters.pageSetupKey.getSetup();
            setupPage( new PageSetupModel( pageSetup ) );

            // out is passed only to createPDF, so stopping at any of these checks writes nothing
            // to it.
            if ( a.shouldStop() )
            {
                return false;
            }
            a.setCurrentActivity( "Creating XML..." );
            final PipedInputStream xml = createDOM();
            if ( a.shouldStop() )
            {
                return false;
            }
            a.setCurrentActivity( "Applying formatting..." );
            // The XML stream goes with the history stylesheet path to createFO, and the stream
            // that createFO returns feeds createPDF.
            PipedInputStream stream = createFO( "print/history2FO.xsl", xml );

            if ( a.shouldStop() )
            {
                return false;
            }
            a.setCurrentActivity( "Creating PDF..." );
            createPDF( stream, out );
            return true;
        }
    }
}
