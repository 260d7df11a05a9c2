/*
 * Prints plain text. append turns each newline-separated line into a text element under body, and
 * a worker thread serializes that document into a pipe. The read end goes through the text2FO
 * stylesheet to a preview dialog or a PDF, and renderPDF checks for a stop request before building
 * the XML, the FO and the PDF.
 */
package com.zalvevio.api.clc.print.fo;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.print.fo.viewer.PreviewDialog;
import com.zalvevio.api.free.gui.dialog.TextObservable;
import com.zalvevio.api.free.workbench.WorkbenchManager;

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

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TextPrinter extends AbstractPrinterGraphical {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "TextPrinter");
    /**
     * Set by the constructor. append calls split on it, so it must not be null when printing.
     */
    private String textContent = "";

    public TextPrinter(String text, WorkbenchManager manager) {
        super(manager);
        this.textContent = text;
    }

    /**
     * Public so a caller can add this text to another document. String.split drops trailing empty
     * strings: "a\n\nb\n" gives "a", "" and "b", so the blank middle line is kept but the final
     * newline adds nothing. An empty text gives one empty text element. A carriage return before a
     * newline stays at the end of its line.
     */
    public void append(Element parent, Document doc) {
        String[] paragraphs = textContent.split(String.valueOf("\n"));
        for (int i = 0; i < paragraphs.length; i++) {
            addTextElement(doc, parent, paragraphs[i]);
        }
    }

    private void addTextElement(final Document doc, final Element parent, String text) {
        Element elem = doc.createElement("text");
        parent.appendChild(elem);
        elem.appendChild(doc.createTextNode(text));
    }

    /**
     * Builds the body on the calling thread, then serializes it on a worker thread into a pipe
     * whose read end is returned. If the parser or pipe cannot be set up, it logs and returns
     * null.
     */
    private PipedInputStream createDOM() {
        try {
            DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
            final Document doc = docBuilder.newDocument();
            Element root = getRoot(doc);
            Element body = doc.createElement("body");
            root.appendChild(body);
            append(body, doc);
            final PipedOutputStream out = new PipedOutputStream();
            PipedInputStream in = new PipedInputStream(out);
            // The writer and reader of a pipe must be on different threads; otherwise the writer
            // blocks once the buffer is full and nobody reads.
            Thread thread = new Thread(new Runnable() {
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
                        throw new RuntimeException("Failed to transform org.w3c.dom.Document to PipedOutputStream", ex);
                    } finally {
                        // Closing out in finally, even after a transform failure, gives the reader
                        // end of stream.
                        try {
                            out.close();
                        } catch (IOException exception) {

                        }
                    }
                }
            });
            thread.start();
            return in;
        } catch (ParserConfigurationException | IOException e) {
            LOGGER.error("", e);
        }
        return null;
    }

    @Override
    public PreviewDialog renderPreview() {
        PipedInputStream in = createDOM();
        in = createFO("print/text2FO.xsl", in);
        return createPreview(in);
    }

    /**
     * Each stage is preceded by a stop check; stopping returns before createPDF, so outStream gets
     * nothing from this call.
     */
    @Override
    public void renderPDF(OutputStream outStream, TextObservable textUpdater, Activity progressMeasurer) {
        if (progressMeasurer.shouldStop()) {
            return;
        }
        textUpdater.setText("Creating XML...");
        PipedInputStream in = createDOM();
        if (progressMeasurer.shouldStop()) {
            return;
        }
        textUpdater.setText("Applying formatting...");
        in = createFO("print/text2FO.xsl", in);
        if (progressMeasurer.shouldStop()) {
            return;
        }
        textUpdater.setText("Creating PDF...");
        createPDF(in, outStream);
    }
}
