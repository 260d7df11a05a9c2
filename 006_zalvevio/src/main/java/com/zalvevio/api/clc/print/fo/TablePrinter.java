/*
 * Prints one or more Swing tables. createDOM writes a caption element followed by each table,
 * which PrinterHelper appends at the graphics width of the inherited model. A worker thread
 * serializes that document into a pipe, and the read end passes through the table2FO stylesheet to
 * a preview dialog or a PDF. renderPDF checks for a stop request between stages.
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

public class TablePrinter extends AbstractPrinterGraphical {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "TablePrinter");
    /**
     * Printed in list order; every constructor sets it. caption starts as the empty string, but
     * each constructor replaces it.
     */
    private List<JTable> tables = null;
    private String caption = "";

    /**
     * Arrays.asList gives a fixed-size list view backed by the array, so element changes made to
     * the array before printing show up in the output.
     */
    public TablePrinter(JTable[] tables, WorkbenchManager manager) {
        this(Arrays.asList(tables), manager);
    }

    /**
     * Each model is wrapped in a new JTable, and the caption is taken from the name of the
     * printer's object.
     */
    public TablePrinter(TableModel[] models, WorkbenchManager manager) {
        super(manager);
        tables = CreateList.of();
        for (int i = 0; i < models.length; i++) {
            tables.add(new JTable(models[i]));
        }
        caption = getObject().getName();
    }

    /**
     * The list is stored as given, so later edits by the caller change what gets printed.
     */
    public TablePrinter(List<JTable> tables, WorkbenchManager manager) {
        super(manager);
        this.tables = tables;
        caption = getObject().getName();
    }

    /**
     *
     * @param caption name of the table to be printed
     * @param tables the tables to print
     */
    public TablePrinter(String caption, String title, List<JTable> tables, WorkbenchManager manager) {
        // Unlike the other constructors, the caption comes from the caller rather than the object
        // name, and title is passed on to the superclass.
        super(title, manager);
        this.tables = tables;
        this.caption = caption;
    }

    /**
     * The document is built on the calling thread, then serialized on a separate thread that
     * writes to out while the caller reads the returned in. If the parser or pipe cannot be set
     * up, the error is logged and null is returned. With an empty table list, the body holds only
     * the caption.
     */
    private PipedInputStream createDOM() {
        try {
            DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
            final Document doc = docBuilder.newDocument();
            Element root = getRoot(doc);
            Element body = doc.createElement("body");
            root.appendChild(body);
            Element elem = doc.createElement("caption");
            body.appendChild(elem);
            Text text = doc.createTextNode(caption);
            elem.appendChild(text);
            for (JTable each : tables) {
                PrinterHelper.append(body, doc, each, model.getGraphicsWidth());
            }
            final PipedOutputStream out = new PipedOutputStream();
            PipedInputStream in = new PipedInputStream(out);
            // The worker thread is needed because a single thread that both writes and reads a
            // full pipe would block forever.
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
        in = createFO("print/table2FO.xsl", in);
        return createPreview(in);
    }

    /**
     * A stop check precedes each stage, so a stop request returns before createPDF and leaves
     * outStream untouched by this call.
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
        in = createFO("print/table2FO.xsl", in);
        if (progressMeasurer.shouldStop()) {
            return;
        }
        textUpdater.setText("Creating PDF...");
        createPDF(in, outStream);
    }
}
