/*
 * Prints plain text as one text element per line. append splits the stored content on newlines,
 * and createDOM places those elements in a body under the inherited root. The serialized document
 * is streamed through a pipe written on a background thread. renderPreview and renderPDF pass that
 * stream, with the text2FO stylesheet path, to the inherited createFO and on to createPreview or
 * createPDF.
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

/**
 * Printer for simple texts.
 * 
 */
public class TextPrinter extends AbstractPrinterGraphical {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, TextPrinter.class.getSimpleName());

    /**
     * Holds the text as given to the constructor. append calls split on it, so it must be non-null
     * by the time printing runs.
     */
    private String textContent = "";

    /**
     * Create text printer.
     * 
     * @param textContent
     *            Text content, the elements where should be separated by new lines.
     * @param workbenchManager
     *            workbench manager
     */
    public TextPrinter(String textContent, WorkbenchManager workbenchManager) {
        super(workbenchManager);
        this.textContent = textContent;
    }

    /**
     * Adds one text child to parentElement per line, in order. For "A\n\nB\n", split yields "A",
     * "" and "B", because trailing empty strings are dropped, so three elements result with an
     * empty middle one. Being public, it can also fill an element in another document.
     */
    public void append(Element parentElement, Document doc) {

        // text
        String[] columns = textContent.split(String.valueOf("\n"));
        for (int i = 0; i < columns.length; i++) {
            addTextElement(doc, parentElement, columns[i]);
        }
    }

    /**
     * Each line becomes a separate text element directly under the given parent, with the line as
     * its only text node.
     */
    private void addTextElement(Document doc, Element fieldsElement, String textContent) {
        Element fieldElement = doc.createElement("text");
        fieldsElement.appendChild(fieldElement);
        fieldElement.appendChild(doc.createTextNode(textContent));
    }

    /**
     * Returns null after logging if no builder can be created or the pipe fails to connect.
     * Otherwise the document is finished before the writer thread starts.
     */
    private PipedInputStream createDOM() {

        try {
            DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
            final Document doc = docBuilder.newDocument();
            Element rootElement = getRoot(doc);
            // body
            Element bodyElement = doc.createElement("body");
            rootElement.appendChild(bodyElement);
            append(bodyElement, doc);
            final PipedOutputStream out = new PipedOutputStream();
            PipedInputStream result = new PipedInputStream(out);
            // The transform writes on its own thread because a pipe read and written on one thread
            // can block once its buffer is full. The close in finally lets the reader reach end of
            // stream even when the transform fails, and that failure stays on this thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Transformer transformer = TransformerFactory.newInstance().newTransformer();
                        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                        StreamResult fo = new StreamResult(out);
                        transformer.transform(new DOMSource(doc), fo);
                    } catch (TransformerException e) {
                        throw new RuntimeException("Failed to transform org.w3c.dom.Document to PipedOutputStream", e);
                    } finally {
                        try {
                            out.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
            }).start();
            return result;
        } catch (ParserConfigurationException | IOException e) {
            LOGGER.error("", e);
            return null;
        }
    }

    @Override
    public PreviewDialog renderPreview() {
        String xsltPath = "print/text2FO.xsl";
        return createPreview(createFO(xsltPath, createDOM()));
    }

    @Override
    public void renderPDF(OutputStream out, TextObservable textObservable, Activity activity) {
        // The activity is polled before each stage, and the status text is set as each stage
        // begins, so a stop takes effect between stages.
        if (activity.shouldStop()) {
            return;
        }
        String xsltPath = "print/text2FO.xsl";
        textObservable.setText("Creating XML...");
        PipedInputStream inputStream = createDOM();
        if (activity.shouldStop()) {
            return;
        }
        textObservable.setText("Applying formatting...");
        inputStream = createFO(xsltPath, inputStream);
        if (activity.shouldStop()) {
            return;
        }
        textObservable.setText("Creating PDF...");
        createPDF(inputStream, out);
    }
}
