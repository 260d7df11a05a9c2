/*
 * Prints the graphics editor that is current when the printer is built, by splitting its canvas
 * into pages and drawing them for a preview or a PDF. Paging is kept in pageCollection, which
 * either initViewPage or initFullCanvasPaging fills from the editor's scroll pane. getPageCount,
 * paintSVG, getPageImage and drawPage read that collection, so one of the two paging methods must
 * run first. For a preview, pages are drawn onto a Graphics2D with a centred header, footer and
 * page number. For a PDF, each page becomes an SVG inside an XML document, which is piped through
 * an XSL-FO stylesheet and then rendered as a PDF.
 */
package com.zalvevio.api.clc.print.fo;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.framework.ClcScrollPane;
import com.zalvevio.api.clc.graphics.framework.print.PageCollection;
import com.zalvevio.api.clc.graphics.framework.print.PrintParameters;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.clc.print.fo.render.GraphicsPreviewRenderer;
import com.zalvevio.api.clc.print.fo.viewer.PreviewDialog;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.dialog.TextObservable;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.svggen.DOMGroupManager;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.commons.io.FileUtils;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopFactory;
import org.slf4j.Logger;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Only to be used for the Graphics Printing!
 * 
 */
public class GraphicsPrinter extends AbstractPrinterGraphical {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "GraphicsPrinter");
    /**
     * Passed as the scale argument of PrintParameters by both paging methods.
     */
    private static final double DEFAULT_SCALE = 0.5d;

    /**
     * Set from the manager's current editor at construction; the cast throws ClassCastException if
     * that editor is not an AbstractGraphicsEditor.
     */
    private AbstractGraphicsEditor<?> editor;
    private PrintSetting printSetting;
    /**
     * Stays null until initViewPage or initFullCanvasPaging runs; each call replaces the previous
     * paging.
     */
    private PageCollection pageCollection = null;

    public GraphicsPrinter(WorkbenchManager manager, PrintSetting printSetting, ClcObject object) {
        super(object, manager);
        this.editor = (AbstractGraphicsEditor<?>) manager.getEditorManager().getCurrentEditor();
        this.printSetting = printSetting;
    }


    /**
     * Builds a FOP user agent whose renderer is replaced by a GraphicsPreviewRenderer tied to this
     * printer, then wraps that agent in a 1000 by 800 preview dialog.
     */
    private PreviewDialog createPreview() {
        FOUserAgent agent = FopFactory.newInstance(new File(".").toURI()).newFOUserAgent();
        GraphicsPreviewRenderer renderer = new GraphicsPreviewRenderer(this, agent);
        agent.setRendererOverride(renderer);
        renderer.setPreviewDialogDisplayed(false);
        PreviewDialog previewDialog = new PreviewDialog(manager.getCurrentMainFrame(), agent, null, this);
        previewDialog.setSize(1000, 800);
        return previewDialog;
    }

    public int getPageCount() {
        return pageCollection.getPageCount();
    }

    /**
     * The index i is zero-based within the current page collection.
     */
    public void paintSVG(SVGGraphics2D g, int i, ClcScrollPane scrollPane) {
        scrollPane.paintGraphics(g, pageCollection.getPage(i));
    }

    /**
     * Exposes the protected DOM group manager accessors of SVGGraphics2D under public names and
     * carries a clipless flag, which this class only stores.
     */
    public class ClcSVGGraphics2D extends SVGGraphics2D {
        private boolean clipless = false;
        public ClcSVGGraphics2D(SVGGeneratorContext generatorContext, boolean textAsShapes) {
            super(generatorContext, textAsShapes);
        }
        public DOMGroupManager getDomGroupManager2() {
            return getDOMGroupManager();
        }

        public void setDomGroupManager2(DOMGroupManager domGroupManager2) {
            setDOMGroupManager(domGroupManager2);
        }
        public boolean isClipless() {
            return clipless;
        }
        public void setClipless(boolean clipless) {
            this.clipless = clipless;
        }
    }

    /**
     * Collects one element per page under root; pages must all be added before generate runs once
     * to turn the document into a PDF.
     */
    private final class GraphicsPdfGenerator {

        private final Document doc;
        private final Element root;
        private final OutputStream outStream;
        private final TextObservable textUpdater;
        private final Activity progressMeasurer;

        public GraphicsPdfGenerator(OutputStream outStream, TextObservable textUpdater, Activity progressMeasurer)
            throws ParserConfigurationException {
            this.outStream = outStream;
            this.textUpdater = textUpdater;
            this.progressMeasurer = progressMeasurer;
            DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
            doc = docBuilder.newDocument();
            // Every graphics and ext_graphics element added later is appended under this root.
            root = getRoot(doc);
        }

        public void generate() throws IOException {
            // Serialising runs on its own thread because createFO reads from the other end of the
            // pipe; writing and reading on one thread could block once the pipe buffer fills.
            final PipedOutputStream out = new PipedOutputStream();
            PipedInputStream in = new PipedInputStream(out);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TransformerFactory transfac = TransformerFactory.newInstance();
                        Transformer trans = transfac.newTransformer();
                        trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                        trans.setOutputProperty(OutputKeys.INDENT, "yes");
                        StreamResult result = new StreamResult(out);
                        DOMSource source = new DOMSource(doc);
                        trans.transform(source, result);

                    } catch (TransformerException ex) {
                        // This exception ends the worker thread and does not reach the caller of
                        // generate; the reader only sees the pipe closed by the finally block.
                        throw new RuntimeException("Failed to transform org.w3c.dom.Document to PipedOutputStream", ex);
                    } finally {
                        try {
                            // Closing the pipe gives the reading side end-of-stream, both after
                            // success and after a failed transform.
                            out.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
            }).start();
            textUpdater.setText("Applying formatting...");
            PipedInputStream pipedIn = createFO("print/graphics2FO.xsl", in);
            // Returning here skips PDF creation, so outStream gets nothing from this method.
            if (progressMeasurer.shouldStop()) {
                return;
            }
            textUpdater.setText("Creating PDF...");
            createPDF(pipedIn, outStream);
        }

        /**
         * Writes the page SVG to tempFile and records only its file URI, so the file must still
         * exist when generate reads the document; renderPDF deletes the temp directory only
         * afterwards.
         */
        public void addExternalImage(File tempFile, SVGGraphics2D svgGraphics) throws TransformerException, IOException {
            // Prepare the tempfile (<ext_graphics> src)
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            Element se = svgGraphics.getRoot();
            // The size comes from the canvas, for example an 800 by 600 canvas gives width="800px"
            // and height="600px".
            se.setAttribute("width", svgGraphics.getSVGCanvasSize().width + "px");
            se.setAttribute("height", svgGraphics.getSVGCanvasSize().height + "px");
            DOMSource source = new DOMSource(se);
            StreamResult result = new StreamResult(tempFile);
            transformer.transform(source, result);


            Element graphics = doc.createElement("ext_graphics");
            root.appendChild(graphics);
            graphics.setAttribute("src", tempFile.toURI().toString());
        }


        public void addImage(SVGGraphics2D svgGraphics) {
            Element graphics = doc.createElement("graphics");
            root.appendChild(graphics);
            // The SVG root belongs to a different Document, so it is deep-imported before being
            // appended; DOM rejects appending a node owned by another document.
            Element svg = (Element) doc.importNode(svgGraphics.getRoot(), true);
            // Declares the xlink namespace on the inline svg so that xlink attributes stay bound
            // when the document is serialised.
            svg.setAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink"); // Add namespace
            svg.setAttribute("width", svgGraphics.getSVGCanvasSize().width + "px");
            svg.setAttribute("height", svgGraphics.getSVGCanvasSize().height + "px");
            graphics.appendChild(svg);
        }
    }

    /**
     * Overrides default behavior!
     */
    @Override
    public PreviewDialog renderPreview() {

        // The VIEW setting pages only the visible view; any other setting pages the whole canvas.
        if (printSetting == PrintSetting.VIEW) {
            initViewPage();
        } else {
            initFullCanvasPaging();
        }
        return createPreview();
    }

    @Override
    public void renderPDF(OutputStream outStream, TextObservable textUpdater, Activity progressMeasurer) {
        if (progressMeasurer.shouldStop()) {
            return;
        }
        textUpdater.setText("Calculating page layouts...");
        // The PDF always uses full-canvas paging, whatever printSetting holds.
        initFullCanvasPaging();

        File tempDir = null;
        try {
            tempDir = FileUtil.getTempDir();
            GraphicsPdfGenerator pdfGenerator = new GraphicsPdfGenerator(outStream, textUpdater, progressMeasurer);
            // Each page gets a fresh SVG document and generator; the zero-based index i is shown
            // to the user as i + 1.
            for (int i = 0; i < pageCollection.getPageCount(); i++) {
                if (progressMeasurer.shouldStop()) {return;}

                String pageNumber = String.valueOf(i + 1);
                textUpdater.setText("Creating page " + pageNumber + " of " + pageCollection.getPageCount() + "...");
                // Prepare the SVGGraphics2D
                DOMImplementation domImpl = SVGDOMImplementation.getDOMImplementation();
                Document document = domImpl.createDocument("http://www.w3.org/2000/svg", "svg", null);
                SVGGraphics2D svgGenerator = new SVGGraphics2D(document);
                // Limits the precision used for numbers written into the SVG.
                svgGenerator.getGeneratorContext().setPrecision(5);
                editor.getScrollPane().paintGraphics(svgGenerator, pageCollection.getPage(i));
                // The first 30 pages are embedded directly; later pages go to temp files (<ext_graphics> src)
                if (i < 30) {
                    pdfGenerator.addImage(svgGenerator);
                } else {
                    // Files are named by the zero-based index, so index 30 is written to 30.svg.
                    pdfGenerator.addExternalImage(new File(tempDir + File.separator + i + ".svg"), svgGenerator);
                }
                // The generator is disposed only after its SVG has been imported or written out.
                svgGenerator.dispose();
            }
            if (progressMeasurer.shouldStop()) {return;}
            pdfGenerator.generate();
            // The caller's stream is closed here once generate returns.
            outStream.close();
        } catch (RuntimeException e) {
            // Runtime exceptions are rethrown so that the next catch, which only logs, does not
            // absorb them.
            throw e;
        } catch (Exception e) {
            LOGGER.error("Possible error writing to: " + tempDir, e);
        } finally {
            // Runs on every exit, including the early returns for a stop request, so temp SVG
            // files do not outlive the call.
            if (tempDir != null) {
                try {
                    FileUtils.deleteDirectory(tempDir);
                } catch (IOException e) {
                    // Best effort is enough here...
                }
            }
        }
    }

    public void initViewPage() {
        // Requests one page across and one down, using the graphics size fields inherited from the
        // superclass.
        PrintParameters printParameters = new PrintParameters(1, 1, graphicsWidth, graphicsHeight, DEFAULT_SCALE,
            model.isAllowMultiplePagesPerSheet());
        pageCollection = editor.getScrollPane().createViewPage(printParameters);
    }

    public void initFullCanvasPaging() {
        // When fitting is off, the count becomes 0; for example, 3 horizontal pages with
        // isFitToPagesX false gives fitX = 0.
        int fitX = model.getHorizontalPages();
        if (!model.isFitToPagesX()) {
            fitX = 0;
        }
        int fitY = model.getVerticalPages();
        if (!model.isFitToPagesY()) {
            fitY = 0;
        }
        PrintParameters printParameters = new PrintParameters(
            fitX, fitY, graphicsWidth,
            graphicsHeight, DEFAULT_SCALE, model.isAllowMultiplePagesPerSheet()
        );
        pageCollection = editor.getScrollPane().createFullCanvasPaging(printParameters, editor);
    }

    @Override
    public boolean showFitToPages() {
        // Fit-to-pages options apply only to full-canvas paging, so they are hidden for VIEW.
        return printSetting != PrintSetting.VIEW;
    }

    /**
     * Creates the image of the given page.
     */
    public BufferedImage getPageImage(int pageIndex, double scaleFactor) {
        Dimension d = getPageImageSize(scaleFactor);
        // The image is sized as the paper at the given scale; for example, 600 by 800 units at 0.5
        // gives 300 by 400 pixels.
        BufferedImage result = new BufferedImage(d.width, d.height, BufferedImage.TYPE_3BYTE_BGR);

        Graphics2D g2d = result.createGraphics();
        // Scaling happens before rendering, so renderPage can work in unscaled page units.
        g2d.scale(scaleFactor, scaleFactor);
        renderPage(g2d, pageIndex, scaleFactor);
        return result;
    }

    public void drawPage(Graphics2D g2d, int pageIndex) {
        renderPage(g2d, pageIndex, 1.0d);
    }
    /**
     * Clears the page to white, paints the page content shifted by the left and top margins, then
     * restores the transform and clips to the page before drawing text in page coordinates.
     */
    private void renderPage(Graphics2D g2d, int currentPageIndex, double scaleFactor) {
        float pageHeightPt = (float) model.getUnitsFromMM(paperHeight);
        float pageWidthPt = (float) model.getUnitsFromMM(paperWidth);

        g2d.setBackground(Color.WHITE);
        g2d.clearRect(0, 0, (int) pageWidthPt, (int) pageHeightPt);

        // A copy of the transform is saved so that the margin translation can be undone before the
        // header and footer are placed.
        AffineTransform originalTransform = (AffineTransform) g2d.getTransform().clone();
        g2d.translate(
            model.getUnitsFromMM(model.getMarginLeftMM()),
            model.getUnitsFromMM(model.getMarginTopMM()));

        editor.getScrollPane().paintGraphics(g2d, pageCollection.getPage(currentPageIndex));

        g2d.setTransform(originalTransform);
        g2d.setClip(0, 0, (int) pageWidthPt, (int) pageHeightPt);

        FontRenderContext frc = g2d.getFontRenderContext();

        // header:
        String header = getModifiedText(model.getHeaderText());
        if (header != null && header.length() > 0) {
            TextLayout tl = new TextLayout(header, g2d.getFont(), frc);
            Rectangle2D bounds = tl.getBounds();
            // Centres the text horizontally; for example, a page 595 wide and text 95 wide gives x
            // = 250.
            float x = (float) ((pageWidthPt - bounds.getWidth())/2);
            // The baseline sits half the top margin plus the text height from the top edge.
            float y = (float) (((model.getUnitsFromMM(model.getMarginTopMM()) / 2) + bounds.getHeight()));
            g2d.drawString(header, x, y);
        }
        // footer
        Rectangle2D bounds;
        String footer = getModifiedText(model.getFooterText());
        if (footer != null && footer.length() > 0) {
            TextLayout tl = new TextLayout(footer, g2d.getFont(), frc);
            bounds = tl.getBounds();

            float x = (float) ((pageWidthPt - bounds.getWidth())/2);
            float y = (float) (pageHeightPt
                - (model.getUnitsFromMM(model.getMarginBottomMM()) / 2)
                - bounds.getHeight());
            g2d.drawString(footer, x, y);
        } else {
            // A null value tells the page-number step that there is no footer.
            bounds = null;
        }

        // page number
        if (model.isShowPageNumber()) {
            // With a footer, the number moves down by the footer height plus 5. For example, page
            // height 842, half bottom margin 20, footer height 10 and number height 8 give a
            // footer at 812 and a number at 842 + 15 - 20 - 8 = 829.
            double marginBottom = bounds != null ? bounds.getHeight() + 5 : 0;
            String s = (currentPageIndex + 1) + "";

            TextLayout tl = new TextLayout(s, g2d.getFont(), frc);
            bounds = tl.getBounds();

            float x = (float) ((pageWidthPt - bounds.getWidth())/2);
            float y = (float) (pageHeightPt + marginBottom
                - (model.getUnitsFromMM(model.getMarginBottomMM()) / 2)
                - bounds.getHeight());
            g2d.drawString(s, x, y);
        }

    }

    public Dimension getPageImageSize(double scaleFactor) {
        // Paper millimetres are converted to model units, scaled, and truncated to int.
        int h = (int) (model.getUnitsFromMM(paperHeight)*scaleFactor);
        int w = (int) (model.getUnitsFromMM(paperWidth)*scaleFactor);
        return new Dimension(w, h);
    }

    /**
     * Returns the page size at scale 1.
     */
    public Dimension getPageImageSize() {
        return getPageImageSize(1.0d);
    }
}
