/*
 * Serves as the base for printers that build an XML page description and turn it into PDF with
 * Apache FOP. getRoot creates the print root element with the page size and margins in millimeters
 * plus header and footer elements. It relies on setupPage having stored a PageSetupModel first.
 * createFO runs an XSLT stylesheet on a background thread and returns the reading end of a pipe
 * carrying its output. createPDF feeds such a stream through an identity transform into FOP's PDF
 * renderer. Header and footer text may contain tags that are replaced with the title, the date and
 * the user name.
 */
package com.zalvevio.api.clc.print.fo;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.base.session.UserContext;
import com.zalvevio.api.clc.print.PageSetupModel;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;
import java.util.Date;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.framework.ExceptionUtil;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This class represents an abstract printer that other classes inherits
 */
public abstract class AbstractPrinter
{
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, AbstractPrinter.class);
    /**
     * getModifiedText uses these tags as regular expressions, but < and > have no special meaning
     * there, so they match literally.
     */
    public static final String VIEW_TITLE_TAG = "<VIEWNAME>";
    public static final String DATE_TAG = "<DATE>";
    public static final String USERNAME_TAG = "<USERNAME>";
    public static final String CREATING_XML = "Creating XML...";
    public static final String APPLYING_XSLT = "Applying formatting...";
    public static final String CREATING_PDF = "Creating PDF...";

    private final UserContext userContext;
    private String title;
    private ClcObject object;
    protected PageSetupModel model;
    /**
     * Page and printable-area sizes are copied from the model by setupPage; getRoot writes the
     * paper sizes as millimeter values.
     */
    double graphicsHeight;
    double graphicsWidth;
    double paperHeight;
    double paperWidth;

    public AbstractPrinter(UserContext userContext)
    {
        this.userContext = userContext;
    }

    /**
     * Uses the object's name as the title; the other constructor leaves the title unset, so
     * setTitle must be called before getModifiedText.
     */
    public AbstractPrinter(UserContext userContext, ClcObject object)
    {
        this.object = object;
        this.userContext = userContext;
        title = object.getName();
    }

    void setTitle(String title)
    {
        this.title = title;
    }

    void setObject(ClcObject object)
    {
        this.object = object;
    }

    public ClcObject getObject()
    {
        return object;
    }

    /**
     * Replaces VIEW_TITLE_TAG, DATE_TAG and USERNAME_TAG in the text with the title, the current date and the user name
     *
     * @param text the text
     * @return the text with modification
     */
    protected String getModifiedText(String text)
    {
        // A $ in the title or the user name is escaped to \$ because replaceAll reads $ in a
        // replacement as a group reference; a title such as Total $5 is then inserted unchanged.
        // The date is taken fresh on each call.
        return text.replaceAll(VIEW_TITLE_TAG, title.replaceAll("\\$", "\\\\\\$")).replaceAll(DATE_TAG, new Date().toString()).replaceAll(USERNAME_TAG, userContext.getUsername().replaceAll("\\$", "\\\\\\$"));
    }

    void addHeaderFooter(Document doc, Element parent)
    {
        // A header element is added only for non-empty header text. The footer appears for footer
        // text, page numbers or both, and pagenumber is an empty marker element. The model must
        // return non-null texts.
        if (!model.getHeaderText().equals(""))
        {
            Element header = doc.createElement("header");
            parent.appendChild(header);
            Element headertext = doc.createElement("headertext");
            header.appendChild(headertext);
            headertext.appendChild(doc.createTextNode(getModifiedText(model.getHeaderText())));
        }
        if (!model.getFooterText().equals("") || model.isShowPageNumber())
        {
            Element footer = doc.createElement("footer");
            parent.appendChild(footer);
            if (!model.getFooterText().equals(""))
            {
                Element footertext = doc.createElement("footertext");
                footer.appendChild(footertext);
                footertext.appendChild(doc.createTextNode(getModifiedText(model.getFooterText())));
            }
            if (model.isShowPageNumber())
            {
                Element pagenumber = doc.createElement("pagenumber");
                footer.appendChild(pagenumber);
            }

        }
    }

    protected void setupPage(PageSetupModel model)
    {
        // Must run before getRoot and addHeaderFooter, which read model and the stored sizes.
        this.model = model;
        // assign page setup settings
        paperWidth = model.getPaperWidth();
        paperHeight = model.getPaperHeight();
        graphicsHeight = model.getGraphicsHeight();
        graphicsWidth = model.getGraphicsWidth();
    }

    public Element getRoot(Document document)
    {
        // The element becomes the document element, so the document must not already have one.
        // With a paper width of 210.0, the pagewidth attribute reads 210.0mm.
        Element root = document.createElement("print");
        document.appendChild(root);

        // setup page:
        root.setAttribute("pageheight", paperHeight + "mm");
        root.setAttribute("pagewidth", paperWidth + "mm");
        root.setAttribute("margintop", model.getMarginTopMM() + "mm");
        root.setAttribute("marginbottom", model.getMarginBottomMM() + "mm");
        root.setAttribute("marginleft", model.getMarginLeftMM() + "mm");
        root.setAttribute("marginright", model.getMarginRightMM() + "mm");
        root.setAttribute("fontname", "Helvetica");

        // Header and footer are appended first, so they precede anything added to the returned
        // root.
        addHeaderFooter(document, root);
        root.appendChild(document.createComment("This document contains a print created by software from QIAGEN Aarhus"));
        return root;
    }

    /**
     * Subclasses decide how to react to running out of memory; nothing here calls it.
     */
    public abstract void handleOutOfMemory(OutOfMemoryError err);

    /**
     * Creates PDF file specified by PipedInputStream and writes to the Outputstream
     *
     * @param inputStream
     * @param outputStream
     */
    @SuppressWarnings("deprecation")
    protected void createPDF(PipedInputStream inputStream, OutputStream outputStream)
    {
        OutputStream out = null;
        try
        {
            {
                // FOP settings come from the configured file when that file exists.
                FopFactory fopFactory = createConfiguredFOP();

                out = new BufferedOutputStream(outputStream);

                // Construct fop with desired output format
                Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, out);

                // Setup JAXP using identity transformer
                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer transformer = factory.newTransformer(); // identity transformer

                // Setup input and output for XSLT transformation
                Source src = new StreamSource(inputStream);
                // The identity transform streams the FO input as SAX events into FOP, which writes
                // PDF to the buffered stream as it reads. inputStream must be fed by another
                // thread, such as the one createFO starts.
                Result res = new SAXResult(fop.getDefaultHandler());

                transformer.transform(src, res);
            }
        }
        catch (Exception e)
        {
            // Failures are logged and not rethrown, so callers cannot tell from here whether the
            // PDF was written.
            LOGGER.error("", e);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    // Closing the buffer flushes it and also closes the caller's outputStream.
                    out.close();
                }
                catch (IOException e)
                {
                    LOGGER.error("", e);
                }
            }
        }

    }

    protected FopFactory createConfiguredFOP() throws SAXException, IOException
    {
        // The path comes from local settings; a failed lookup is only logged.
        String fopConfigFile = null;
        try
        {
            fopConfigFile = PersistenceFactory.getLocalSettingsManager().getFopConfigFile();
        }
        catch (PersistenceException e)
        {
            LOGGER.error("", e);
        }

        final File confFile = new File(fopConfigFile);
        try
        {
            // Without a config file, FOP starts with defaults and the current directory as its
            // base URI.
            if (!confFile.exists())
            {
                return FopFactory.newInstance(new File(".").toURI());
            }
        }
        catch (PersistenceException e)
        {
            throw e;
        }

        return FopFactory.newInstance(confFile);
    }

    /**
     * Transforms xml file to Piped output stream using the supplied xsl stylesheet
     *
     * @param styleSheetPath of the xsl
     * @param dataSource     pipedinputstream with the xml source
     * @return PipedInputStream for FOP
     */
    protected PipedInputStream createFO(final String styleSheetPath, final PipedInputStream dataSource)
    {
        PipedOutputStream outputStream = null;
        // The pipe is connected before the worker starts, so the returned stream is ready to read.
        // Writer and reader must be on different threads, since a piped stream blocks once its
        // buffer fills.
        outputStream = new PipedOutputStream();
        final PipedOutputStream pipedOutputStream = outputStream;
        PipedInputStream inputStream = new PipedInputStream();
        try
        {
            inputStream.connect(pipedOutputStream);
        }
        catch (IOException e)
        {
            LOGGER.error("", e);
        }

        try
        {
            Thread thread = new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // The stylesheet is a resource name resolved by the plugin class loader,
                        // not a file path.
                        URL streamURL = PluginManager.getClassLoader().getResource(styleSheetPath);
                        InputStream in = null;
                        try
                        {
                            in = new BufferedInputStream(streamURL.openStream());
                        }
                        catch (IOException e1)
                        {
                            LOGGER.error("", e1);
                        }

                        TransformerFactory factory = TransformerFactory.newInstance();

                        try
                        {
                            Transformer transformer = factory.newTransformer(new StreamSource(in));
                            // XSLT output goes into the pipe as it is produced, while the caller
                            // reads the other end.
                            transformer.transform(new StreamSource(dataSource), new StreamResult(pipedOutputStream));
                            in.close();
                        }
                        catch (TransformerException te)
                        {
                            // A transform failure ends the worker with an unchecked exception, yet
                            // the finally block still closes the pipe.
                            throw new RuntimeException("Failed to transform org.w3c.dom.Document to PipedOutputStream", te);
                        }
                    }
                    catch (IOException e)
                    {
                        LOGGER.error("", e);
                    }
                    finally
                    {
                        try
                        {
                            // Closing the writing end signals end of stream to the reader, so a
                            // transform reading the pipe can finish.
                            pipedOutputStream.close();
                        }
                        catch (IOException e)
                        {
                            LOGGER.error("", e);
                        }
                    }
                }
            });
            // Starts the worker and returns at once; the output arrives through the returned
            // stream.
            thread.start();
        }
        catch (Exception e)
        {
            LOGGER.error(ExceptionUtil.printStackTrace(e));
        }

        return inputStream;
    }

}
