/*
 * Base of the FO printing pipeline: it builds a DOM whose root element carries page size, margins,
 * font and optional header and footer from the PageSetupModel, and turns XSL-FO streams into PDF
 * with Apache FOP. setupPage must run before getRoot or addHeaderFooter, since both read the model
 * it stores. createFO runs an XSLT stylesheet on a worker thread and returns the read end of a
 * pipe, which can be passed to createPDF or, together with other streams, to
 * createPDFFromMultiple. Each FOP factory made here comes from createConfiguredFOP, which looks
 * for fopconfig.xml first on the plugin class path and then in the data directory.
 */
package com.zalvevio.api.clc.print.fo;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.base.session.UserContext;
import com.zalvevio.api.clc.print.PageSetupModel;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFSerializer;
import org.apache.fop.render.intermediate.IFUtil;
import org.apache.fop.render.intermediate.util.IFConcatenator;
import org.apache.xmlgraphics.xmp.Metadata;
import org.slf4j.Logger;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public abstract class AbstractPrinter
{
    /**
     * The same name is looked up as a class-path resource and as a file in the data directory, and
     * appears in log messages.
     */
    private static final String FOPCONFIG_XML = "fopconfig.xml";
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, AbstractPrinter.class);
    /**
     * Placeholders that getModifiedText replaces with the title, the current date and the user
     * name; they are used as regular expressions, where the angle brackets match literally.
     */
    public static final String VIEW_TITLE_TAG = "<VIEWNAME>";
    public static final String DATE_TAG = "<DATE>";
    public static final String USERNAME_TAG = "<USERNAME>";

    public static final String CREATING_XML = "Creating XML...";
    public static final String APPLYING_XSLT = "Applying formatting...";
    public static final String CREATING_PDF = "Creating PDF...";

    private final UserContext userContext;
    /**
     * Text substituted for VIEW_TITLE_TAG; it must be non-null when getModifiedText runs, and only
     * the second constructor or setTitle assign it.
     */
    private String title;
    private ClcObject object;
    /**
     * Set by setupPage and null until then, so getRoot and addHeaderFooter rely on that call
     * coming first.
     */
    protected PageSetupModel model;
    /**
     * Copied from the model by setupPage; in this class only the paper sizes are read, by getRoot.
     */
    protected double graphicsHeight;
    protected double graphicsWidth;
    protected double paperHeight;
    protected double paperWidth;

    /**
     * Leaves title and object unset, so the title must be set before any header or footer text is
     * expanded.
     */
    public AbstractPrinter(UserContext userContext)
    {
        this.userContext = userContext;
    }

    /**
     * The title is taken from the object's name, so object must not be null.
     */
    public AbstractPrinter(UserContext userContext, ClcObject object)
    {
        this.object = object;
        this.userContext = userContext;
        this.title = object.getName();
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
     * Replaces the placeholders in the text with their actual values.
     */
    protected String getModifiedText(String text)
    {
        // replaceAll treats '$' in a replacement as a group reference, so each '$' in the title
        // gets a backslash in front to stay literal; a title 'Cost $5' would otherwise fail with
        // no group 5, and with the escape it is inserted as 'Cost $5'.
        String modTitle = title.replaceAll("\\$", "\\\\\\$");
        String modifiedText = text.replaceAll(VIEW_TITLE_TAG, modTitle);

        // Date.toString uses the default time zone in the form 'EEE MMM dd HH:mm:ss zzz yyyy', and
        // the date is read afresh on each call.
        Date now = new Date();
        modifiedText = modifiedText.replaceAll(DATE_TAG, now.toString());

        // The user name is escaped the same way as the title before it is used as a replacement.
        String user = userContext.getUsername().replaceAll("\\$", "\\\\\\$");
        modifiedText = modifiedText.replaceAll(USERNAME_TAG, user);
        return modifiedText;
    }

    /**
     * A header element is added only for non-empty header text; a footer element is added for
     * footer text, a page number, or both. For example, empty footer text with page numbers on
     * yields a footer holding only an empty pagenumber element.
     */
    protected void addHeaderFooter(Document doc, Element root)
    {
        if (!model.getHeaderText().equals(""))
        {
            Element headerElement = doc.createElement("header");
            root.appendChild(headerElement);
            Element headerTextElement = doc.createElement("headertext");
            headerElement.appendChild(headerTextElement);
            Text headerText = doc.createTextNode(getModifiedText(model.getHeaderText()));
            headerTextElement.appendChild(headerText);
        }

        if (!model.getFooterText().equals("") || model.isShowPageNumber())
        {
            Element footerElement = doc.createElement("footer");
            root.appendChild(footerElement);
            if (!model.getFooterText().equals(""))
            {
                Element footerTextElement = doc.createElement("footertext");
                footerElement.appendChild(footerTextElement);
                Text footerText = doc.createTextNode(getModifiedText(model.getFooterText()));
                footerTextElement.appendChild(footerText);
            }
            if (model.isShowPageNumber())
            {
                Element pageNumberElement = doc.createElement("pagenumber");
                footerElement.appendChild(pageNumberElement);
            }
        }
    }

    /**
     * Stores the model and copies its paper and graphics sizes into fields; getRoot and
     * addHeaderFooter read what is stored here.
     */
    protected void setupPage(PageSetupModel model)
    {
        this.model = model;
        paperWidth = model.getPaperWidth();
        paperHeight = model.getPaperHeight();
        graphicsHeight = model.getGraphicsHeight();
        graphicsWidth = model.getGraphicsWidth();
    }

    /**
     * Subclasses decide how an OutOfMemoryError raised while rendering is handled.
     */
    public abstract void handleOutOfMemory(OutOfMemoryError e);

    /**
     * The 'print' element becomes the document element, so doc must not have one yet, as DOM
     * allows only one. Sizes and margins are written as numbers with an 'mm' suffix, so a paper
     * width of 210.0 becomes '210.0mm'; header and footer go in before the trailing comment node.
     */
    public Element getRoot(Document doc)
    {
        Element root = doc.createElement("print");
        doc.appendChild(root);
            
        // Set attributes
        root.setAttribute("pageheight", paperHeight + "mm");
        root.setAttribute("pagewidth", paperWidth + "mm");
        root.setAttribute("margintop", model.getMarginTopMM() + "mm");
        root.setAttribute("marginbottom", model.getMarginBottomMM() + "mm");
        root.setAttribute("marginleft", model.getMarginLeftMM() + "mm");
        root.setAttribute("marginright", model.getMarginRightMM() + "mm");
        root.setAttribute("fontname", "Roboto");
        addHeaderFooter(doc, root);
        
        Comment comment = doc.createComment("This document contains a print created by software from Example Vendor");
        root.appendChild(comment);
        return root;
    }

    /**
     * An identity Transformer streams the XSL-FO input into FOP's SAX handler, which writes PDF to
     * the buffered stream. Failures are only logged, so the caller gets no signal beyond possibly
     * incomplete output, and closing the buffered wrapper also closes outStream.
     */
    protected void createPDF(InputStream in, OutputStream outStream)
    {
        OutputStream out = null;
        try
        {
            FopFactory fopFactory = createConfiguredFOP();

            out = new BufferedOutputStream(outStream);

            Fop fop = fopFactory.newFop("application/pdf", out);
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            Source src = new StreamSource(in);
            Result res = new SAXResult(fop.getDefaultHandler());

            transformer.transform(src, res);
        }
        catch (Exception e)
        {
            LOGGER.error("", e);
        }
        finally
        {
            try
            {
                if (out != null)
                {
                    out.close();
                }
            }
            catch (IOException e)
            {
                LOGGER.error("", e);
            }
        }
    }

    /**
     * Each XSL-FO stream is laid out to FOP's intermediate format by convertToIntermediate and
     * appended, in argument order, to one PDF document handler through IFConcatenator, giving a
     * single PDF. Any failure is rethrown as RuntimeException, and outStream is closed when the
     * try block ends.
     */
    protected void createPDFFromMultiple(OutputStream outStream, InputStream ... inputStreams)
    {
        try (OutputStream out = new BufferedOutputStream(outStream);)
        {
            FopFactory fopFactory = createConfiguredFOP();
            FOUserAgent userAgent = fopFactory.newFOUserAgent();

            IFDocumentHandler targetHandler = fopFactory.getRendererFactory().createDocumentHandler(userAgent,
                    MimeConstants.MIME_PDF);
            // The target handler gets its fonts and its result stream before any document is
            // appended.
            IFUtil.setupFonts(targetHandler);
            targetHandler.setResult(new StreamResult(out));

            final Metadata metadata = null;
            IFConcatenator concatenator = new IFConcatenator(targetHandler, metadata);
            for (InputStream inputStream : inputStreams)
            {
                // Each call starts its own conversion thread, and appendDocument reads that pipe
                // before the loop moves on to the next stream.
                InputStream ifInputStream = convertToIntermediate(inputStream);
                concatenator.appendDocument(new StreamSource(ifInputStream));
            }
            concatenator.finish();
        }
        catch (Exception e)
        {
            throw new RuntimeException("Error creating PDF", e);
        }
    }

    /**
     * FOP runs on one XSL-FO stream with an IFSerializer in place of the renderer, so the output
     * is intermediate-format XML rather than PDF. Because the serializer mimics a PDF document
     * handler, layout uses the same fonts and metrics as the final PDF written by
     * createPDFFromMultiple.
     */
    private InputStream convertToIntermediate(InputStream inputStream) throws SAXException, IOException,
            TransformerException
    {
        FopFactory fopFactory = createConfiguredFOP();
        FOUserAgent userAgent = fopFactory.newFOUserAgent();

        IFDocumentHandler targetHandler = userAgent.getRendererFactory().createDocumentHandler(userAgent,
                MimeConstants.MIME_PDF);
        IFSerializer ifSerializer = new IFSerializer(new IFContext(userAgent));
        ifSerializer.mimicDocumentHandler(targetHandler);
        userAgent.setDocumentHandlerOverride(ifSerializer);

        // The writer and reader of a pipe must be on different threads, or a full pipe buffer
        // blocks forever, so the transform below runs on its own thread and the read end is
        // returned at once.
        PipedInputStream resultInputStream = new PipedInputStream();
        final PipedOutputStream outputStream = new PipedOutputStream(resultInputStream);

        final Fop fop = fopFactory.newFop(null, userAgent, outputStream);

        TransformerFactory factory = TransformerFactory.newInstance();
        final Transformer transformer = factory.newTransformer();
        final Result res = new SAXResult(fop.getDefaultHandler());
        final StreamSource src = new StreamSource(inputStream);

        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    try
                    {
                        transformer.transform(src, res);
                    }
                    finally
                    {
                        // Closing the write end marks end of stream for the reader even when the
                        // transform throws; that failure is only logged, so the reader then sees
                        // the document end early.
                        outputStream.close();
                    }
                }
                catch (TransformerException | IOException e)
                {
                    LOGGER.warn("Failed to transform to intermediate format", e);
                }
            }
        };
        Thread t = new Thread(runnable, "convert-to-if");
        t.start();
        return resultInputStream;
    }

    /**
     * With no configuration file found, the factory uses the current directory as its base URI and
     * FOP's default fonts, and a warning is logged.
     */
    protected FopFactory createConfiguredFOP() throws SAXException, IOException
    {
        URI fopConfigUri = null;
        URL fopConfig = PluginManager.getClassLoader().getResource(FOPCONFIG_XML);
        if (fopConfig == null)
        {
            // Try to find the configuration file in the Data dir
            File fopConfigDataFile = new File(ProgramInfo.getDataDir(), FOPCONFIG_XML);
            if (fopConfigDataFile.exists())
            {
                fopConfigUri = fopConfigDataFile.toURI();
            }
        }
        else
        {
            try
            {
                fopConfigUri = fopConfig.toURI();
            }
            catch (URISyntaxException e)
            {
                LOGGER.warn("Unexpected error loading " + FOPCONFIG_XML + ": {}", e.getMessage());
            }
        }

        FopFactory factory;
        // Set up FOP
        if (fopConfigUri == null)
        {
            factory = FopFactory.newInstance(new File(".").toURI());
            LOGGER.warn(FOPCONFIG_XML + " could not be loaded. Using default fonts.");
        }
        else
        {
            // Read the contents of the fopconfig.xml
            String config = Files.readString(Paths.get(fopConfigUri));
            // Replace $FONTS_DIR with the fonts dir next to the fopconfig.xml
            config = config.replace("$FONTS_DIR", Paths.get(fopConfigUri).getParent().resolve("fonts").toString());
            // The base URI is the config's own directory, so relative paths in it resolve there;
            // for a config at /data/fopconfig.xml, $FONTS_DIR becomes /data/fonts and the base is
            // /data/. The edited text is passed as UTF-8 bytes, the same charset Files.readString
            // used to read it.
            factory = FopFactory.newInstance(Paths.get(fopConfigUri).getParent().toUri(),
                    new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
        }
        return factory;
    }

    /**
     * Transforms in with the stylesheet found at styleSheetPath on the plugin class path, on a new
     * thread, and returns a pipe fed by that transform. The result must be read on a thread other
     * than the worker's. If the stylesheet is missing or cannot be opened, nothing is written and
     * the returned stream ends empty, because out is always closed in the finally block.
     */
    protected PipedInputStream createFO(final String styleSheetPath, final PipedInputStream in)
    {
        Thread transform = null;

        final PipedOutputStream out = new PipedOutputStream();
        final PipedInputStream result = new PipedInputStream();

        try
        {
            // The pipe is connected before the worker starts, so its writes never meet an
            // unconnected pipe; a failure here is only logged, and assert false stops execution
            // only when assertions are enabled.
            result.connect(out);
        }
        catch (IOException ioe)
        {
            LOGGER.error("Connecting piped streams: ", ioe);
            assert false;
        }

        try
        {
            transform = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        URL url = PluginManager.getClassLoader().getResource(styleSheetPath);

                        InputStream bufIn = null;
                        if (url != null)
                        {
                            try
                            {
                                bufIn = new BufferedInputStream(url.openStream());
                            }
                            catch (IOException e)
                            {
                                LOGGER.error("Creating bufIn: ", e);
                            }
                        }
                        else
                        {
                            LOGGER.error("Failed to open resource " + styleSheetPath);
                        }

                        if (bufIn != null)
                        {
                            TransformerFactory factory = TransformerFactory.newInstance();
                            Transformer transformer = factory.newTransformer(new StreamSource(bufIn));
                            Source src = new StreamSource(in);
                            Result res = new StreamResult(out);
                            transformer.transform(src, res);

                            bufIn.close();
                        }
                    }
                    catch (TransformerException ex)
                    {
                        // This exception is thrown on the worker thread, so it reaches that
                        // thread's uncaught-exception handler rather than the caller of createFO;
                        // the finally block still closes out.
                        throw new RuntimeException("Failed to transform org.w3c.dom.Document to PipedOutputStream", ex);
                    }
                    catch (IOException e)
                    {
                        LOGGER.error("Transforming: ", e);
                    }
                    finally
                    {
                        try
                        {
                            out.close();
                        }
                        catch (IOException e)
                        {
                            LOGGER.error("Closing out: ", e);
                        }
                    }
                }
            }, "print-" + getClass().getSimpleName());
            transform.start();
        }
        catch (Exception e)
        {
            LOGGER.error("Internal error", e);
        }

        return result;
    }
}
