/*
 * Adds the Swing side of printing: the page setup comes from the action registered as
 * 'page_setup_action', and preview, print and PDF export each pass it to setupPage before
 * subclasses render through renderPreview or renderPDF. Preview and print run inside a busy window
 * and show an error dialog if rendering runs out of memory. PDF export renders the whole document
 * into memory first and writes it out only if the progress activity was not asked to stop.
 */
package com.zalvevio.api.clc.print.fo;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.print.PageSetupModel;
import com.zalvevio.api.clc.print.PageSetupable;
import com.zalvevio.api.clc.print.fo.render.PreviewRenderer;
import com.zalvevio.api.clc.print.fo.viewer.PreviewDialog;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.TextObservable;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PrintStream;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.slf4j.Logger;

public abstract class AbstractPrinterGraphical extends AbstractPrinter
{
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "AbstractPrinterGraphical");
    protected WorkbenchManager manager;

    /**
     * The printed object is the editor's own object when the current container is an editor, else
     * the first of the container's current objects, and the title becomes 'History for ' plus its
     * name. With no object, an error dialog is shown and title and object stay unset.
     */
    public AbstractPrinterGraphical(WorkbenchManager manager)
    {
        super(manager.getUserContext());
        this.manager = manager;

        CurrentObjectsContainer cont = manager.getWorkspaceManager().getCurrentObjectsContainer();
        ClcObject[] objects;
        if (cont instanceof Editor)
        {
            objects = new ClcObject[] {((Editor)cont).getObject()}; 
        }
        else
        {
            objects = manager.getWorkspaceManager().getCurrentObjectsContainer().getCurrentObjects();
        }
        
        if (objects != null && objects.length > 0)
        {
            setTitle("History for " + objects[0].getName());
            setObject(objects[0]);
        }
        else
        {
            ClcMessages.showError(manager.getCurrentMainFrame(), "Error", "Something unexpected has happened");
        }
    }

    public AbstractPrinterGraphical(ClcObject object, WorkbenchManager manager)
    {
        super(manager.getUserContext(), object);
        this.manager = manager;
    }

    /**
     * Sets only the title; object stays null.
     */
    protected AbstractPrinterGraphical(String title, WorkbenchManager manager)
    {
        super(manager.getUserContext());
        this.setTitle(title);
        this.manager = manager;
    }

    /**
     * The action registered under 'page_setup_action' must implement PageSetupable, or the cast
     * throws ClassCastException.
     */
    public PageSetupModel getPageSetupModel()
    {
        PageSetupable ps = (PageSetupable)manager.getActionManager().getAction("page_setup_action");
        PageSetupModel model = ps.getPageSetupModel();
        return model;
    }

    /**
     * Page setup and rendering both run inside the runnable given to BusyWindow, so the busy
     * window stays up while the preview is built. The error dialog is created before rendering and
     * shown only if renderPreview throws OutOfMemoryError.
     */
    public void preview()
    {
        java.lang.Runnable runnable = new java.lang.Runnable()
        {
            @Override
            public void run()
            {
                setupPage(getPageSetupModel());
                final String errorMsg = "Not enough memory to perform this operation. Please contact " + StringResources.SUPPORT_MAIL + " for guidance.";
                final ClcDialog memError = ClcMessages.createError(manager.getCurrentMainFrame(), "Out of Memory Error", errorMsg);
                try
                {
                    PreviewDialog pd = renderPreview();
                    pd.setVisible(true);
                }
                catch (OutOfMemoryError e)
                {
                    LOGGER.error(errorMsg, e);
                    memError.setVisible(true);
                }
            }
        };
        BusyWindow.showNow(manager.getCurrentMainFrame(), "Generating Preview", runnable);
    }

    /**
     * Uses the same rendered PreviewDialog as preview, but starts its printer job instead of
     * making the dialog visible.
     */
    public void print()
    {
        java.lang.Runnable runnable = new java.lang.Runnable()
        {
            @Override
            public void run()
            {
                setupPage(getPageSetupModel());
                final String errorMsg = "Not enough memory to perform this operation. Please contact " + StringResources.SUPPORT_MAIL + " for guidance.";
                final ClcDialog memError = ClcMessages.createError(manager.getCurrentMainFrame(), "Out of Memory Error", errorMsg);
                try
                {
                    PreviewDialog pd = renderPreview();
                    pd.startPrinterJob(true);
                }
                catch (OutOfMemoryError e)
                {
                    LOGGER.error(errorMsg, e);
                    memError.setVisible(true);
                }
            }
        };
        BusyWindow.showNow(manager.getCurrentMainFrame(), "Printing", runnable);
    }

    /**
     * Print the contents of an InputStream.
     * @param in The stream to print
     * @param outFile If non-null, the file to print to, else System.out
     */
    public static void printStream(InputStream in, String outFile)
    {
        try
        {
            // Reads with the platform default charset and rejoins lines with '\n', so '\r\n'
            // endings become '\n'; System.out.println then adds one more newline at the end.
            BufferedReader bf = new BufferedReader(new InputStreamReader(in));
            StringBuffer sb = new StringBuffer();
            String line = bf.readLine();
            while (line != null)
            {
                sb.append(line);
                sb.append('\n');
                line = bf.readLine();
            }
            if (outFile != null)
            {
                try (PrintStream printStream = new PrintStream(new FileOutputStream(outFile));)
                {
                    printStream.print(sb.toString());
                }
                catch (IOException e)
                {
                    LOGGER.error("Unable to write to file", e);
                }
            }
            else
            {
                System.out.println(sb.toString());
            }
        }
        catch (IOException e)
        {
            LOGGER.error("", e);
        }
    }

    /**
     * Create a PreviewDialog 'AWT' previewer
     * @return PreviewDialog, or null on failure
     */
    public PreviewDialog createPreview(PipedInputStream in)
    {
        // A fresh FopFactory based on the current directory is used instead of
        // createConfiguredFOP, so fonts from fopconfig.xml do not apply here. The PreviewRenderer
        // is installed as the renderer override and told not to show its own dialog, and the
        // transform runs to completion on the calling thread before the dialog is returned; any
        // exception prints a stack trace and yields null.
        try
        {
            FopFactory fopFactory = FopFactory.newInstance(new File(".").toURI());
            FOUserAgent agent = fopFactory.newFOUserAgent();

            PreviewRenderer renderer = new PreviewRenderer(agent);
            agent.setRendererOverride(renderer);
            renderer.setPreviewDialogDisplayed(false);

            final PreviewDialog pd = new PreviewDialog(manager.getCurrentMainFrame(), agent, null);
            pd.setSize(1000, 800);

            Fop fop = fopFactory.newFop(MimeConstants.MIME_FOP_AWT_PREVIEW, agent);

            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            Source src = new StreamSource(in);
            Result res = new SAXResult(fop.getDefaultHandler());

            transformer.transform(src, res);

            return pd;
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
        return null;
    }

    /**
     * Returns false here; subclasses can override it.
     */
    public boolean showFitToPages()
    {
        return false;
    }

    public abstract PreviewDialog renderPreview();

    public abstract void renderPDF(OutputStream outStream, TextObservable textObservable, Activity progressMeasurer);

    /**
     * Shows the out-of-memory dialog and then logs the error; toPdf routes an OutOfMemoryError
     * from renderPDF here.
     */
    @Override
    public void handleOutOfMemory(OutOfMemoryError e)
    {
        final String errorMsg = "Not enough memory to perform this operation. Please contact " + StringResources.SUPPORT_MAIL + " for guidance.";
        final ClcDialog memError = ClcMessages.createError(manager.getCurrentMainFrame(), "Out of Memory Error", errorMsg);
        memError.setVisible(true);
        LOGGER.error(errorMsg, e);
    }

    /**
     * Opening the FileOutputStream creates or truncates the file before rendering starts, and the
     * stream is handed to the overload below.
     */
    public void toPdf(File file, TextObservable textObservable, Activity progressMeasurer) throws IOException
    {
        BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
        toPdf(stream, textObservable, progressMeasurer);
    }

    /**
     * Renders into a ByteArrayOutputStream, so fOut receives nothing until the whole PDF is built.
     * An OutOfMemoryError during rendering goes to handleOutOfMemory and execution continues to
     * the stop check; if progressMeasurer.shouldStop() is true, the method returns without
     * writing.
     */
    public void toPdf(BufferedOutputStream fOut, TextObservable textObservable, Activity progressMeasurer) throws IOException
    {
        textObservable.setText("Setting up page");
        setupPage(getPageSetupModel());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try
        {
            textObservable.setText("Exporting...");
            renderPDF(stream, textObservable, progressMeasurer);
            textObservable.setText("Done exporting.");
        }
        catch (OutOfMemoryError e)
        {
            handleOutOfMemory(e);
        }
        if (progressMeasurer.shouldStop())
        {
            return;
        }
        try
        {
            stream.flush();
            fOut.write(stream.toByteArray());
        }
        finally
        {
            // Close failures are ignored so that both streams still get a close attempt.
            try
            {
                fOut.close();
            }
            catch (IOException e)
            {
                // ignore
            }
            try
            {
                stream.close();
            }
            catch (IOException e)
            {
                // ignore
            }
        }
    }
}
