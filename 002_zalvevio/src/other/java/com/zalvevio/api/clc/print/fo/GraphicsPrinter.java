/*
 * Prints the current graphics editor's canvas by splitting it into pages held in a PageCollection.
 * Each page can be drawn directly into a Graphics2D for preview, images and printing, or painted
 * into SVG for PDF export. renderPreview and renderPDF fill pageCo, choosing view or full-canvas
 * paging; getPageCount, paintSVG, drawPage and getPageImage read it, so one of those two must run
 * first. For PDF, the SVG pages are gathered into one XML document. That document is piped through
 * an XSL stylesheet into XSL-FO and then into PDF. renderPage draws each page shifted by the
 * margins and adds the header, footer and page number.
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

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.batik.dom.svg.SVGDOMImplementation;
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

public class GraphicsPrinter extends AbstractPrinterGraphical {

    /**
     * Taken from the editor that is current at construction; the constructor throws
     * ClassCastException if that editor is not an AbstractGraphicsEditor.
     */
    private AbstractGraphicsEditor editor;
    private PrintSetting prS;
    /**
     * Passed as the scale to every PrintParameters built here.
     */
    private static final double defaultScale = 0.5;
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, GraphicsPrinter.class.getSimpleName());
    /**
     * Null until initViewPage or initFullCanvasPaging runs; the page accessors throw
     * NullPointerException before then.
     */
    private PageCollection pageCo = null;

    
    public GraphicsPrinter(WorkbenchManager clc, PrintSetting prs, ClcObject selObj) {
        super(selObj, clc);
        editor = (AbstractGraphicsEditor)clc.getEditorManager().getCurrentEditor();
        prS = prs;
    }

    /**
     * Unlike the inherited createPreview, no FO stream is transformed here. The renderer and the
     * dialog both receive this printer, and the dialog is returned without content being pushed
     * into it.
     */
    private PreviewDialog createPreview() {

        FopFactory fopFactory = FopFactory.newInstance(new File(".").toURI());

        FOUserAgent userAgent = fopFactory.newFOUserAgent();
        GraphicsPreviewRenderer r = new GraphicsPreviewRenderer(this, userAgent);
        userAgent.setRendererOverride(r);
        r.setPreviewDialogDisplayed(false);
        PreviewDialog prev = new PreviewDialog(manager.getCurrentMainFrame(), userAgent, null, this);
        prev.setSize(1000, 800);
        return prev;
    }

   
    public int getPageCount() {
        return pageCo.getPageCount();
    }

    public void paintSVG(SVGGraphics2D g, int num, ClcScrollPane pane){
        pane.paintGraphics(g, pageCo.getPage(num));
    }


    /**
     * Exposes SVGGraphics2D's protected DOMGroupManager accessors under public names, and stores a
     * clipless flag that nothing in this class reads.
     */
    public class ClcSVGGraphics2D extends SVGGraphics2D{

        public boolean isClipless() {
            return clipless;
        }

        public void setClipless(boolean clipless) {
            this.clipless = clipless;
        }
        private boolean clipless = false;
        public ClcSVGGraphics2D(SVGGeneratorContext generatorCtx, boolean textAsShapes) {
            super(generatorCtx,textAsShapes);
        }

        public DOMGroupManager getDomGroupManager2() {
            return super.getDOMGroupManager();
        }

        public void setDomGroupManager2(DOMGroupManager domGroupManager) {
            super.setDOMGroupManager(domGroupManager);
        }

        

    }

    @Override
    public PreviewDialog renderPreview() {
        try {
            // VIEW prints only the visible view as one page; every other setting pages the whole
            // canvas.
            if(prS == PrintSetting.VIEW){
                initViewPage();
            } else{
                initFullCanvasPaging();
            }
            
            return createPreview();
        } catch(RuntimeException e){
            throw e;
        }
    }

     
    /**
     * Collects one SVG page after another under the root element returned by getRoot, then turns
     * the finished document into a PDF on outStream.
     */
    private final class GraphicsPdfGenerator {

        private final OutputStream outStream;
        private final TextObservable textUpdater;
        private final Activity progressMeasurer;
        private final Document doc;
        private final Element root;

        public GraphicsPdfGenerator(OutputStream outStream, TextObservable textUpdater, Activity progressMeasurer) throws ParserConfigurationException {
            this.outStream = outStream;
            this.textUpdater = textUpdater;
            this.progressMeasurer = progressMeasurer;
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            root = getRoot(doc);
        }

        public void generate() throws IOException {
            
            final PipedOutputStream out = new PipedOutputStream();// this will be the source
            final PipedInputStream finalIn = new PipedInputStream(out);//create a piped input stream with the piped output stream

            // The document is written on its own thread because the reader below blocks on the
            // pipe. If writer and reader shared one thread, the writer would stall once the pipe's
            // buffer filled.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Transformer trans = TransformerFactory.newInstance().newTransformer();
                        trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                        trans.setOutputProperty(OutputKeys.INDENT, "yes");
                        
                        StreamResult r = new StreamResult(out);
                        DOMSource source = new DOMSource(doc);
                        trans.transform(source, r);
                    } catch (TransformerException ex) {
                        // This exception ends only the writer thread. The reader sees the pipe
                        // closed by the finally block.
                        throw new RuntimeException("Failed to transform org.w3c.dom.Document to PipedOutputStream", ex);
                    } finally {
                        try {
                            out.close();
                        } catch (IOException ex) {
                            //Closing is ok, inputstream will eventually end
                        }
                    }
                }
            }).start();
            textUpdater.setText("Applying formatting...");
            // The serialized document is read through the graphics2FO.xsl stylesheet, and the
            // resulting FO stream goes on to createPDF.
            PipedInputStream str2 = createFO("print/graphics2FO.xsl", finalIn);
            try{
                // A cancel after formatting stops before any PDF bytes are written.
                if (progressMeasurer.shouldStop()){
                    return;
                }
            } catch (OutOfMemoryError e){
                throw e;
            }
            textUpdater.setText("Creating PDF...");
            createPDF(str2, outStream);
        }

        public void addExternalImage(File f, SVGGraphics2D g) throws TransformerException, IOException {
            Transformer trans = TransformerFactory.newInstance().newTransformer();
            Element topLev = g.getRoot();
            // The canvas size is written onto the SVG root as pixel width and height before the
            // root is saved to f. The collected document then gets only an ext_graphics element
            // whose src holds f's URI.
            topLev.setAttribute("width", g.getSVGCanvasSize().width + "px");
            topLev.setAttribute("height", g.getSVGCanvasSize().height + "px");

            DOMSource source = new DOMSource(topLev);
            StreamResult r = new StreamResult(f);
            trans.transform(source, r);
            Element graphicsEl = doc.createElement("ext_graphics");
            root.appendChild(graphicsEl);
            graphicsEl.setAttribute("src", f.toURI().toString());


        }

        public void addImage(SVGGraphics2D graph){
            Element el = doc.createElement("graphics");
            root.appendChild(el);
            // A deep import is needed because the SVG root belongs to another Document and cannot
            // be appended to doc directly.
            Element graph2 = (Element)doc.importNode(graph.getRoot(), true);
            // Declares the xlink namespace on the imported root, since SVG content can use xlink
            // attributes.
            graph2.setAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
            graph2.setAttribute("width", graph.getSVGCanvasSize().width + "px");
            graph2.setAttribute("height", graph.getSVGCanvasSize().height + "px");
            el.appendChild(graph2);
        }

    }
    
    public void initViewPage(){
        // Asks for one page across and one page down.
        PrintParameters parameters = new PrintParameters(1, 1,
            graphicsWidth, graphicsHeight,
        defaultScale, this.model.isAllowMultiplePagesPerSheet());

        pageCo = editor.getScrollPane().createViewPage(parameters);
    }
    
    public void initFullCanvasPaging(){
        // A count applies only when fit-to-pages is enabled for that axis; otherwise 0 is passed.
        int hpages = model.getHorizontalPages();
        if(!model.isFitToPagesX()){
            hpages = 0;
        }
        
        int vpages = model.getVerticalPages();
        if(!model.isFitToPagesY()){
            vpages = 0;
        }
        PrintParameters parameters = new PrintParameters(hpages, vpages,
            graphicsWidth, graphicsHeight,
            defaultScale, this.model.isAllowMultiplePagesPerSheet());

        pageCo = editor.getScrollPane().createFullCanvasPaging(parameters, editor);
    }
    
    
    
    
        @Override
    public boolean showFitToPages(){
        try{
            return prS != PrintSetting.VIEW;
        } catch (RuntimeException e){
            throw e;
        }
    }

    @Override
    public void renderPDF(OutputStream outStream, TextObservable textU, Activity pm) {
        if(pm.shouldStop()){
            return;
        }
        textU.setText("Calculating page layouts...");
        // PDF export always pages the whole canvas, whatever prS is.
        initFullCanvasPaging();
        File tempOutputBaseDir = null;

        try {
            try {
                tempOutputBaseDir = FileUtil.getTempDir();
                GraphicsPdfGenerator gen = new GraphicsPdfGenerator(outStream, textU, pm);
                // Stops at the first cancel between pages; the finally block still removes the
                // temporary directory.
                for (int i = 0; i < pageCo.getPageCount(); i++) {
                    if (pm.shouldStop()) {
                        return;
                    }
                    String pageNumAsString = String.valueOf(i + 1);
                    textU.setText("Creating page " + pageNumAsString + " of " + pageCo.getPageCount() + "...");

                    DOMImplementation domImpl = SVGDOMImplementation.getDOMImplementation();
                    // Each page gets a fresh SVG document, so no page's drawing leaks into the
                    // next.
                    Document document = domImpl.createDocument("http://www.w3.org/2000/svg", "svg", null);

                    SVGGraphics2D svgGraphics2D = new SVGGraphics2D(document);
                    // Limits numbers in the generated SVG to five significant digits.
                    svgGraphics2D.getGeneratorContext().setPrecision(5);

                    editor.getScrollPane().paintGraphics(svgGraphics2D, pageCo.getPage(i));
                    //The first 30 pages are embedded, later pages are written to files in the temporary directory
                    if (i < 30) {
                        gen.addImage(svgGraphics2D);
                    } else {
                        // Files are named by zero-based index: the 31st page (i = 30) is written
                        // as "30.svg".
                        gen.addExternalImage(new File(tempOutputBaseDir + File.separator + i + ".svg"), svgGraphics2D);
                    }
                    svgGraphics2D.dispose();
                }

                if (pm.shouldStop()) {
                    return;
                }
                // generate reads the external SVG files while building the PDF, and the temporary
                // directory is deleted only after it returns.
                gen.generate();
                outStream.close();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // Checked exceptions from XML setup, file writes or PDF creation are only logged;
                // runtime exceptions propagate.
                LOGGER.error("Possible error writing to: " + tempOutputBaseDir, e);
            }
        } finally {
            try {
                if (tempOutputBaseDir != null) {
                    try {
                        // Runs on every exit path, including a cancel, so no external page files
                        // stay behind.
                        FileUtils.deleteDirectory(tempOutputBaseDir);
                    } catch (IOException ex) {
                        //deletion errors should not interrupt the method
                    }
                }
            } catch (RuntimeException e) {
                throw e;
            }
        }
    }

    /**
     * The image is the paper size times scale: paper of 600 by 800 units at scale 0.5 gives a 300
     * by 400 image. The graphics is scaled by the same factor, so a page drawn in full units fills
     * it.
     */
    public BufferedImage getPageImage(int i, double scale) {
        Dimension imgSize = getPageImageSize(scale);

        BufferedImage bi = new BufferedImage(imgSize.width, imgSize.height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = bi.createGraphics();
        g.scale(scale, scale);
        renderPage(g, i, scale);
        return bi;
    }

    public void drawPage(Graphics2D g2, int page) {
        renderPage(g2, page, 1);
    }

    /**
     * The Scale argument is not read; the caller must scale g2 itself.
     */
    private void renderPage(Graphics2D g2, int page, double Scale) {
        float pageHeight = (float) model.getUnitsFromMM(paperHeight);
        float pageWidth = (float) model.getUnitsFromMM(paperWidth);
        g2.setBackground(Color.WHITE);
        // Clears the whole paper area to white first, including the margins.
        g2.clearRect(0, 0, (int) pageWidth, (int) pageHeight);

        // The transform is saved so the margin translation can be undone. Header, footer and page
        // number are then placed in paper coordinates.
        final AffineTransform initialAfftransform = (AffineTransform) g2.getTransform().clone();
        g2.translate(model.getUnitsFromMM(model.getMarginLeftMM()), model.getUnitsFromMM(model.getMarginTopMM()));

        editor.getScrollPane().paintGraphics(g2, pageCo.getPage(page));
        g2.setTransform(initialAfftransform);
        // The clip is set to the whole paper, so text in the margins is not cut by clipping left
        // from drawing the canvas.
        g2.setClip(0, 0, (int) pageWidth, (int) pageHeight);

        FontRenderContext fontRenderContext = g2.getFontRenderContext();
        //draw header text

        String headerText = getModifiedText(model.getHeaderText());
        Rectangle2D rSpace = null;
        try{
            if (headerText != null && headerText.length() > 0) {
                TextLayout fontMetrics = new TextLayout(headerText, g2.getFont(), fontRenderContext);
                Rectangle2D headerSpace = fontMetrics.getBounds();

                // Centres the header horizontally: on a page 600 units wide, a text 100 wide
                // starts at 250. The baseline sits at half the top margin plus the text height.
                g2.drawString(headerText, (float) ((pageWidth - headerSpace.getWidth()) / 2.0), (float) (model.getUnitsFromMM(model.getMarginTopMM()) / 2.0 + headerSpace.getHeight()));
            }
        } catch (RuntimeException e){
            throw e;
        }
        //draw footer text
        String footerText = getModifiedText(model.getFooterText());
        if (footerText != null && footerText.length() > 0) {
            TextLayout fontMetrics = new TextLayout(footerText, g2.getFont(), fontRenderContext);
            rSpace = fontMetrics.getBounds();
            // The footer baseline sits half the bottom margin above the paper bottom, raised by
            // the text height.
            g2.drawString(footerText, (float) ((pageWidth - rSpace.getWidth()) / 2.0), (float) (pageHeight - model.getUnitsFromMM(model.getMarginBottomMM()) / 2.0 - rSpace.getHeight()));

        }
        //draw page number
        try{
            if (model.isShowPageNumber()) {
                double pageNumMargin = 0.0;
                if (rSpace != null){
                    // When a footer was drawn, rSpace holds its bounds, and the page number moves
                    // its height plus 5 units lower. With a 10-unit footer, the number drops by
                    // 15.
                    pageNumMargin = rSpace.getHeight() + 5.0;
                }
                // Page numbers shown are one-based.
                String pageText = (page + 1) + "";
                TextLayout pagenumMetrics = new TextLayout(pageText, g2.getFont(), fontRenderContext);
                Rectangle2D pageNumRect = pagenumMetrics.getBounds();
                
                g2.drawString(pageText, (float) ((pageWidth - pageNumRect.getWidth()) / 2.0), (float) (pageHeight + pageNumMargin - model.getUnitsFromMM(model.getMarginBottomMM()) / 2.0 - pageNumRect.getHeight()));
            }

        }catch(RuntimeException e){
            throw e;
        }

    }

    public Dimension getPageImageSize(double scale) {
        // Both sizes truncate to whole pixels: 801 units at scale 0.5 gives 400.
        int height = (int) (model.getUnitsFromMM(paperHeight) * scale);
        int width = (int) (model.getUnitsFromMM(paperWidth) * scale);

        return new Dimension(width, height);
    }
    
    public Dimension getPageImageSize() {
       return getPageImageSize(1.0);
    }
}
