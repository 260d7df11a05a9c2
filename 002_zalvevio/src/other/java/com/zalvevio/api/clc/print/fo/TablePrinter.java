/*
 * Prints one or more Swing tables under a caption. createDOM writes a body with a caption element
 * followed by one block per table, appended by PrinterHelper in list order. It streams the
 * document through a pipe filled on a background thread. renderPreview and renderPDF feed that
 * stream, with the table2FO stylesheet path, to the inherited createFO and then to createPreview
 * or createPDF. The constructors differ only in how the table list and caption are obtained.
 */
package com.zalvevio.api.clc.print.fo;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.print.fo.viewer.PreviewDialog;
import com.zalvevio.api.free.gui.dialog.TextObservable;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableModel;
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
import org.w3c.dom.Text;

/**
 * Printer for tables.
 * 
 */
public class TablePrinter extends AbstractPrinterGraphical {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, TablePrinter.class.getSimpleName());

    /**
     * Tables are printed in this list's order. The list constructor stores the list it is given
     * rather than a copy.
     */
    private List<JTable> tables = null;
    /**
     * Text for the caption element. Constructors without an explicit caption take the name of the
     * inherited getObject().
     */
    private String caption = "";

    /**
     * Constructs a table printer.
     * 
     * @param tables
     *            A list of tables.
     * @param workbenchManager
     *            workbench manager
     */
    public TablePrinter(JTable[] tables, WorkbenchManager workbenchManager) {
        // Arrays.asList gives a fixed-size list backed by the given array, so later changes to
        // array entries show up in the print.
        this(Arrays.asList(tables), workbenchManager);
    }

    /**
     * Constructs a table printer with one table per model.
     * 
     * @param models
     *            A list of models.
     * @param workbenchManager
     *            workbench manager
     */
    public TablePrinter(TableModel[] models, WorkbenchManager workbenchManager) {
        super(workbenchManager);
        // A fresh JTable is wrapped around each model, one per model and in the same order, so
        // callers that only have models can still print.
        tables = CreateList.of();
        for (int i = 0; i < models.length; i++) {
            tables.add(new JTable(models[i]));
        }
        caption = getObject().getName();
    }

    /**
     * Constructs a table printer.
     * 
     * @param tables
     *            A list of tables.
     * @param workbenchManager
     *            workbench manager
     */
    public TablePrinter(List<JTable> tables, WorkbenchManager workbenchManager) {
        super(workbenchManager);
        this.tables = tables;
        caption = getObject().getName();
    }

    /**
     * Constructs a table printer.
     * 
     * @param caption
     *            The caption
     * @param printTitle
     *            The print title
     * @param tables
     *            A list of tables.
     * @param workbenchManager
     *            workbench manager
     */
    public TablePrinter(String caption, String printTitle, List<JTable> tables, WorkbenchManager workbenchManager) {
        // Here caption and print title are independent. The title goes to the superclass, and
        // getObject is not consulted for the caption.
        super(printTitle, workbenchManager);
        this.tables = tables;
        this.caption = caption;
    }

    /**
     * Returns null after logging when the builder cannot be created or the pipe cannot be
     * connected. Otherwise the document is complete before the writer thread starts.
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

            // caption
            Element captionElement = doc.createElement("caption");
            bodyElement.appendChild(captionElement);
            Text widgetCaption = doc.createTextNode(caption);
            captionElement.appendChild(widgetCaption);

            for (JTable table : tables) {
                // Each table is appended with the width from the inherited model's
                // getGraphicsWidth, the same value for every table.
                PrinterHelper.append(bodyElement, doc, table, model.getGraphicsWidth());
            }
            final PipedOutputStream out = new PipedOutputStream();
            PipedInputStream result = new PipedInputStream(out);
            // Writing happens on another thread because reading and writing a Java pipe on one
            // thread can block when its buffer fills. Closing in finally gives the reader end of
            // stream even after a failed transform, whose exception stays on the writer thread.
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
        String xsltPath = "print/table2FO.xsl";
        return createPreview(createFO(xsltPath, createDOM()));
    }

    @Override
    public void renderPDF(OutputStream out, TextObservable textObservable, Activity activity) {
        // Stops are checked before each stage, so a request takes effect between XML, formatting
        // and PDF generation.
        if (activity.shouldStop()) {
            return;
        }
        String xsltPath = "print/table2FO.xsl";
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
