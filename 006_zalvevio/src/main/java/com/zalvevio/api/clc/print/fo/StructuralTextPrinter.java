/*
 * Renders the object info editor's widgets as a printable document. createDOM asks the widgets
 * facade for the widgets of the current object and keeps those that are visible and not marked to
 * skip in print. It groups them by widget group and writes each group as a header plus a list of
 * name and value fields. The DOM is then serialized on a worker thread into a pipe, and the
 * reading end goes through the structuralText2FO stylesheet to a preview dialog or a PDF. The
 * inner input class lets the facade treat this printer as an editor input that supplies only the
 * object and the manager.
 */
package com.zalvevio.api.clc.print.fo;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidget;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetsFacade;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetsFacadeManager;
import com.zalvevio.api.clc.print.fo.viewer.PreviewDialog;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.dialog.TextObservable;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Printer for structural text output. Prints the printable, visible widgets of the object info
 * editor, grouped by widget group.
 */
public class StructuralTextPrinter extends AbstractPrinterGraphical {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "StructuralTextPrinter");

    public StructuralTextPrinter(WorkbenchManager manager) {
        super(manager);
    }

    /**
     * Appends a field element holding a name element and, unless value is null, one value element
     * per line of value. For example, "Main\nBackup" yields two value elements, "Main" and
     * "Backup". An empty string yields no value element, and a null value leaves a field with only
     * its name.
     */
    private void addFieldElement(final Document doc, final Element parent, String name, String value) {
        final Element fieldElem = doc.createElement("field");
        parent.appendChild(fieldElem);
        Element elem = doc.createElement("name");
        fieldElem.appendChild(elem);
        Text text = doc.createTextNode(name);
        elem.appendChild(text);
        if (value != null) {
            // One value element per line of the value
            List<String> lines;
            // Reading from a StringReader is not expected to fail, so the checked IOException is
            // rethrown unchecked instead of being declared by the method.
            try {
                lines = IOUtils.readLines(new StringReader(value));
            } catch (IOException exception) {
                throw new RuntimeException("Unexpectedly failed to read string", exception);
            }
            for (String line : lines) {
                elem = doc.createElement("value");
                fieldElem.appendChild(elem);
                text = doc.createTextNode(line);
                elem.appendChild(text);
            }
        }
    }

    /**
     * Builds the whole document on the calling thread, then returns a PipedInputStream whose data
     * is written by a separate thread, so the caller reads the XML while it is being produced. If
     * the parser cannot be configured or the pipe cannot be connected, the error is logged and
     * null is returned.
     */
    private PipedInputStream createDOM() {
        try {
            DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
            final Document doc = docBuilder.newDocument();
            Element root = getRoot(doc);
            Element body = doc.createElement("body");
            root.appendChild(body);

            MapOfLists<ClcObjectInfoEditorWidgetGroup, ClcObjectInfoEditorWidget> groupToWidgets = MapOfLists.createEmpty();
            ClcObjectInfoEditorWidgetsFacade widgetsFacade = ClcObjectInfoEditorWidgetsFacadeManager.getWidgetsFacade();
            // The facade needs an editor input; the adapter below answers with this printer's
            // object and manager and rejects font, color and permission requests.
            ClcObjectInfoEditorContributionInput input = new PrinterAsClcObjectInfoEditorContributionInput();
            List<? extends ClcObjectInfoEditorWidget> widgets = widgetsFacade.getWidgets(input);

            // A widget must pass both checks to be printed: skip-in-print is tested first, then
            // visibility, and only the widgets that remain are filed under their group.
            for (ClcObjectInfoEditorWidget widget : widgets) {
                if (widget.isSkipInPrint()) {
                    continue;
                }
                if (widget.isVisible()) {
                    groupToWidgets.add(widget.getGroup(), widget);
                }
            }

            // Each group yields a bodyheader element with the group caption, followed by a sibling
            // fields element, so body alternates header and fields. A group with no printable
            // widget never enters the map and gets no header.
            for (Map.Entry<ClcObjectInfoEditorWidgetGroup, List<ClcObjectInfoEditorWidget>> entry : groupToWidgets.asMap().entrySet()) {
                ClcObjectInfoEditorWidgetGroup group = entry.getKey();
                Element elem = doc.createElement("bodyheader");
                body.appendChild(elem);
                Element textElem = doc.createElement("bodyheadertext");
                elem.appendChild(textElem);
                textElem.appendChild(doc.createTextNode(group.getCaption()));
                Element fields = doc.createElement("fields");
                body.appendChild(fields);
                List<ClcObjectInfoEditorWidget> printables = entry.getValue();
                // Field order within a group follows the order in which the facade returned the
                // widgets.
                for (ClcObjectInfoEditorWidget printable : printables) {
                    String name = printable.getCaption();
                    String value = printable.getStringForPrint();
                    addFieldElement(doc, fields, name, value);
                }
            }

            // Writing and reading a piped stream pair from one thread can deadlock once the pipe
            // buffer fills, so serialization runs on its own thread while the caller consumes in.
            final PipedOutputStream out = new PipedOutputStream();
            PipedInputStream in = new PipedInputStream(out);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TransformerFactory transfac = TransformerFactory.newInstance();
                        Transformer trans = transfac.newTransformer();
                        // The output omits the XML declaration and is indented; the stylesheet
                        // applied next reads this stream.
                        trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                        trans.setOutputProperty(OutputKeys.INDENT, "yes");
                        StreamResult result = new StreamResult(out);
                        DOMSource source = new DOMSource(doc);
                        trans.transform(source, result);
                    } catch (TransformerException ex) {
                        throw new RuntimeException("Failed to transform org.w3c.dom.Document to PipedOutputStream", ex);
                    } finally {
                        // Closing the writing end is what signals end of stream to the reader; an
                        // error while closing is ignored.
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

    /**
     * Preview takes the same XML-to-FO path as the PDF output but hands the result to a preview
     * dialog.
     */
    @Override
    public PreviewDialog renderPreview() {
        PipedInputStream in = createDOM();
        in = createFO("print/structuralText2FO.xsl", in);
        return createPreview(in);
    }

    /**
     * Runs the XML, FO and PDF stages in order and checks before each one whether the activity
     * asks to stop. A stop returns before createPDF, so outStream receives nothing from this call.
     * textUpdater shows the stage about to run.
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
        in = createFO("print/structuralText2FO.xsl", in);
        if (progressMeasurer.shouldStop()) {
            return;
        }
        textUpdater.setText("Creating PDF...");
        createPDF(in, outStream);
    }

    /**
     * Adapter presenting the printer as an editor contribution input. Only getObject and
     * getManager answer; the other four methods throw UnsupportedOperationException. Any widget
     * that asks for a font, background or permission check while the widget list or print strings
     * are built gets that exception.
     */
    private class PrinterAsClcObjectInfoEditorContributionInput implements ClcObjectInfoEditorContributionInput {
        @Override
        public ClcObject getObject() {
            return StructuralTextPrinter.this.getObject();
        }

        @Override
        public WorkbenchManager getManager() {
            // manager is inherited from the superclass.
            return StructuralTextPrinter.this.manager;
        }

        @Override
        public Font getWidgetFont() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Font is not available when printing");
        }

        @Override
        public Color getWidgetBackground() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Background color is not available when printing");
        }

        @Override
        public String checkPermissions() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Permissions check is not available when printing");
        }

        @Override
        public String checkPermissions(Permissions permissions) throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Permissions check is not available when printing");
        }
    }
}
