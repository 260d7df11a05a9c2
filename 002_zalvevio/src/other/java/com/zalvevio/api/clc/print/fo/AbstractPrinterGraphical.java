/*
 * Defines the shared behaviour of printers that preview, print and export a document as PDF, while
 * subclasses supply renderPreview and renderPDF. The constructors pick the object to print and
 * keep the WorkbenchManager that gives the main frame and the page-setup action. preview and print
 * run behind a BusyWindow: they apply the page setup and then show or print a rendered
 * PreviewDialog, and they report running out of memory in a dialog. toPdf collects the whole PDF
 * in memory before writing it out. createPreview feeds an XSL-FO stream into FOP with a preview
 * renderer.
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
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.slf4j.Logger;

public abstract class AbstractPrinterGraphical extends AbstractPrinter {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, AbstractPrinterGraphical.class.getSimpleName());
    WorkbenchManager manager;

    /**
     * If the current container is an Editor, its edited object is printed; otherwise the first of
     * the container's current objects is used. With no object at all, an error dialog is shown and
     * no title or object is set.
     */
    public AbstractPrinterGraphical(WorkbenchManager clc) {
        super(clc.getUserContext());
        manager = clc;
        ClcObject[] obj;
        CurrentObjectsContainer current = clc.getWorkspaceManager().getCurrentObjectsContainer();
        if (current instanceof Editor) {
            Editor editor = (Editor)current;
            obj = new ClcObject[] {editor.getObject()};
        } else {
            obj = clc.getWorkspaceManager().getCurrentObjectsContainer().getCurrentObjects();
        }
        if (obj != null && obj.length > 0) {
            setTitle("History for " + obj[0].getName());
            setObject(obj[0]);
        } else {
            ClcMessages.showError(clc.getCurrentMainFrame(), "Error", "Something unexpected has happened");
        }
    }

    public AbstractPrinterGraphical(ClcObject obj, WorkbenchManager clc) {
        super(clc.getUserContext(), obj);
        manager = clc;
    }

    AbstractPrinterGraphical(String documentTitle, WorkbenchManager clc) {
        super(clc.getUserContext());
        setTitle(documentTitle);
        manager = clc;
    }

    /**
     * The action registered as "page_setup_action" must implement PageSetupable, or the cast
     * throws ClassCastException.
     */
    public PageSetupModel getPageSetupModel() {
        return ((PageSetupable)manager.getActionManager().getAction("page_setup_action")).getPageSetupModel();
    }

    /**
     * The page setup is applied before renderPreview, so the preview reflects the current margins
     * and paper settings.
     */
    public void preview() {

        BusyWindow.showNow(manager.getCurrentMainFrame(), "Generating Preview", new Runnable() {


            @Override
            public void run() {
                setupPage(getPageSetupModel());
                String msg = "Not enough memory to perform this operation. Please contact "+
                        StringResources.SUPPORT_MAIL+" for guidance.";
                // The error dialog is built before rendering starts, so it already exists when
                // rendering runs out of memory.
                final ClcDialog errorDialog = ClcMessages.createError(manager.getCurrentMainFrame(), "Out of Memory Error",
                        msg);
                try{
                    renderPreview().setVisible(true);
                } catch(OutOfMemoryError e){
                    LOGGER.error(msg,e);
                    errorDialog.setVisible(true);
                }

            }
        });
    }

    public abstract void renderPDF(OutputStream str, TextObservable textU, Activity pm);
    public abstract PreviewDialog renderPreview();

    /**
     * Follows the same steps as preview, but starts a printer job on the rendered dialog instead
     * of showing it.
     */
    public void print() {
        BusyWindow.showNow(manager.getCurrentMainFrame(), "Printing", new Runnable() {


            @Override
            public void run() {
                setupPage(getPageSetupModel());
                String msg = "Not enough memory to perform this operation. Please contact "+
                        StringResources.SUPPORT_MAIL+" for guidance.";
                final ClcDialog errorDialog = ClcMessages.createError(manager.getCurrentMainFrame(), "Out of Memory Error",
                        msg);
                try{
                        renderPreview().startPrinterJob(true);
                } catch(OutOfMemoryError e){
                    LOGGER.error(msg,e);
                    errorDialog.setVisible(true);
                }
            }
        });
    }

    //Writes the text of the stream to the given file, or to standard output when no path is given.
    public static void printStream(InputStream input, String filePath) {
        try {
            
            // InputStreamReader without a charset decodes with the platform default. Every line
            // gets a '\n', so input "a\nb" becomes "a\nb\n"; println then adds one more line
            // break.
            BufferedReader br = new BufferedReader(new InputStreamReader(input));
            StringBuffer sb = new StringBuffer();
            String line = br.readLine();
            while (line != null) {
                sb.append(line).append('\n');
                line = br.readLine();
            }
            if(filePath != null){
                PrintStream str = null;
                try {
                    str = new PrintStream(new FileOutputStream(filePath));
                    str.print(sb.toString());
                } catch (IOException e) {
                    LOGGER.error("Unable to write to file",e);
                } finally{
                    // The stream is closed even when writing fails; closeQuietly accepts the null
                    // left by a failed open.
                    IOUtils.closeQuietly(str);
                }
            } else{
                System.out.println(sb.toString());
            }
        } catch (IOException e) {
            LOGGER.error("",e);
        }
        
    }

    /**
     * Returns null, after printing the stack trace, if any step throws.
     */
    public PreviewDialog createPreview(PipedInputStream pSrc) {

        try {
            
            // Relative resource references are resolved against the process's current working
            // directory.
            FopFactory fopFactory = FopFactory.newInstance(new File(".").toURI());

                FOUserAgent userAgent = fopFactory.newFOUserAgent();
            PreviewRenderer r = new PreviewRenderer(userAgent);
            // The preview renderer replaces FOP's normal output, so the MIME type passed to newFop
            // only selects the renderer route.
            userAgent.setRendererOverride(r);
            r.setPreviewDialogDisplayed(false);
            PreviewDialog prev = new PreviewDialog(manager.getCurrentMainFrame(), userAgent, null);
            prev.setSize(1000, 800);


            Fop fop = fopFactory.newFop("application/X-fop-awt-preview", userAgent);

                // An identity transformer copies the FO stream unchanged into FOP's SAX handler.
                // transform blocks until the pipe ends, so whatever writes to pSrc must run on
                // another thread.
                Transformer trans = TransformerFactory.newInstance().newTransformer();
                javax.xml.transform.Source s = new StreamSource(pSrc);
                Result r2 = new SAXResult(fop.getDefaultHandler());
                trans.transform(s, r2);
            
            return prev;
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
        
        return null;
    }
    
    public boolean showFitToPages(){
        return false;
    }

    @Override
    public void handleOutOfMemory(OutOfMemoryError e){
        String msg = "Not enough memory to perform this operation. Please contact "+
                        StringResources.SUPPORT_MAIL+" for guidance.";
        ClcDialog createError = ClcMessages.createError(manager.getCurrentMainFrame(), "Out of Memory Error",
                        msg);
        createError.setVisible(true);
        LOGGER.error(msg, e);
    }
    
    public void toPdf(File f, TextObservable textU, Activity pm) throws IOException {
        // The stream opened here is closed by the overload below.
        toPdf(new BufferedOutputStream(new FileOutputStream(f)), textU, pm);
    }
    
    public void toPdf(BufferedOutputStream outStream, TextObservable textU, Activity pm) throws IOException {
        textU.setText("Setting up page");
        this.setupPage(getPageSetupModel());
        // The PDF is rendered into memory first; outStream receives bytes only after rendering
        // returns.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            textU.setText("Exporting...");
            renderPDF(byteStream, textU, pm);
            textU.setText("Done exporting.");
        } catch (OutOfMemoryError e) {
            // After an out-of-memory error, execution goes on and writes whatever bytes the buffer
            // already holds.
            handleOutOfMemory(e);
        }

        try{
            if (pm.shouldStop()){
                // Returning here skips the finally block below, so outStream is left open and
                // nothing is written.
                return;
            }
        } catch(OutOfMemoryError ex){
            throw ex;
        }
        
        try {
            byteStream.flush();
            outStream.write(byteStream.toByteArray());
        } finally {
            try{
                outStream.close();
            } catch (IOException ex){
                //failure to close is not a problem.
            }
            try{
                byteStream.close();
            } catch (IOException ex){
                //failure to close is not a problem.
            }
        }
    }
}
