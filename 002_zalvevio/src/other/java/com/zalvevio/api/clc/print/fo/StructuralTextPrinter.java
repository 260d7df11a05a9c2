/*
 * Prints the fixed and attribute fields of the current object. createDOM builds an XML document
 * with a "Fixed Fields" section (name and description, plus extra fields for a Sequence) and, when
 * any exist, a "Local Attribute Fields" section. It then streams that document from a background
 * thread into a pipe. renderPreview and renderPDF hand the pipe to the inherited createFO with the
 * structuralText2FO stylesheet path, and pass the result to createPreview or createPDF.
 * getCustomAttributes must run before getAttributeInfo, because it fills the shared key set that
 * the latter uses to skip duplicates.
 */
package com.zalvevio.api.clc.print.fo;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.print.fo.viewer.PreviewDialog;
import com.zalvevio.api.free.datatypes.AttributeInfo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.gui.dialog.TextObservable;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
 * Printer for structural text.
 * 
 */
public class StructuralTextPrinter extends AbstractPrinterGraphical {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, StructuralTextPrinter.class.getSimpleName());

    /**
     * Create text printer.
     */
    public StructuralTextPrinter(WorkbenchManager workbenchManager) {
        super(workbenchManager);
    }

    /**
     * Appends one field element holding a name child and one value child per line of text. For
     * "A\nB" the values are "A" and "B". split drops trailing empty strings, so "A\n" gives only
     * "A", while "" gives one empty value. A null text leaves the field with its name and no
     * value, so a missing property still appears in the document.
     */
    private void addFieldElement(Document doc, Element fields, String name, String text) {
        Element field = doc.createElement("field");
        fields.appendChild(field);
        Element nameNode = doc.createElement("name");
        field.appendChild(nameNode);
        nameNode.appendChild(doc.createTextNode(name));
        if (text != null) {
            String[] columns = text.split("\n");
            for (int i = 0; i < columns.length; i++) {
                Element valueNode = doc.createElement("value");
                field.appendChild(valueNode);
                valueNode.appendChild(doc.createTextNode(columns[i]));
            }
        }
    }

    /**
     * Builds the whole document on the calling thread, then returns the read end of a pipe whose
     * write end is filled by a new thread. It returns null after logging if no DocumentBuilder can
     * be created or the pipe cannot be connected.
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
            // body title
            Element bodyHeaderElement = doc.createElement("bodyheader");
            bodyElement.appendChild(bodyHeaderElement);
            Element bodyHeaderText = doc.createElement("bodyheadertext");
            bodyHeaderElement.appendChild(bodyHeaderText);
            Text widgetCaption = doc.createTextNode("Fixed Fields");
            bodyHeaderText.appendChild(widgetCaption);
            // body fields
            Element fields = doc.createElement("fields");
            bodyElement.appendChild(fields);
            ClcObject clcObject = getObject();
            addFieldElement(doc, fields, "Name", clcObject.getName());
            addFieldElement(doc, fields, "Description", clcObject.getDescription());
            // Only Sequence objects get the extra fields. Each is added even when its getter
            // returns null, except keywords, whose container is checked first because getKeywords
            // is called on it.
            if (clcObject instanceof Sequence) {
                Sequence seq = (Sequence) clcObject;
                addFieldElement(doc, fields, "Comments", seq.getComments());
                Keywords keywords = seq.getKeywords();
                if (keywords != null) {
                    addFieldElement(doc, fields, "KeyWords", keywords.getKeywords());
                }
                addFieldElement(doc, fields, "Db Source", seq.getDbSource());
                addFieldElement(doc, fields, "Gb Division", seq.getGbDivision());
                addFieldElement(doc, fields, "Length", String.valueOf(seq.getLength()));
                addFieldElement(doc, fields, "Modification Date", seq.getModificationDate());
                addFieldElement(doc, fields, "Latin name", seq.getLatinName());
                addFieldElement(doc, fields, "Common name", seq.getCommonName());
                addFieldElement(doc, fields, "Taxonomy name", seq.getTaxonomy());
            }
            // Shared between the two lookups. getCustomAttributes adds the class key of every
            // custom attribute here, and getAttributeInfo then drops infos with those keys, so an
            // attribute is listed once, under its custom description. Swapping the two calls would
            // let duplicates through.
            Set<String> existingClassKeys = new HashSet<String>();
            CustomAttribute[] customAttributes = getCustomAttributes(clcObject, existingClassKeys);
            AttributeInfo[] attributeInfos = getAttributeInfo(clcObject, existingClassKeys);
            // The second section, heading included, is written only when at least one of the two
            // arrays is non-empty. With neither, the document holds just the fixed section.
            if (0 < customAttributes.length || 0 < attributeInfos.length) {
                // body title
                Element bodyHeaderElement2 = doc.createElement("bodyheader");
                bodyElement.appendChild(bodyHeaderElement2);
                Element bodyHeaderText2 = doc.createElement("bodyheadertext");
                bodyHeaderElement2.appendChild(bodyHeaderText2);
                Text widgetCaption2 = doc.createTextNode("Local Attribute Fields");
                bodyHeaderText2.appendChild(widgetCaption2);
                // body fields
                Element fields2 = doc.createElement("fields");
                bodyElement.appendChild(fields2);
                for (int i = 0; i < customAttributes.length; i++) {
                    CustomAttribute attribute = customAttributes[i];
                    // A custom attribute defined on the model but not set on the object is printed
                    // with an empty value, which yields one empty value element.
                    String value = "";
                    AttributeInfo info = clcObject.getAttributeInfo(attribute.getClassKey());
                    if (info != null) {
                        value = info.getValue().toString();
                    }
                    addFieldElement(doc, fields2, attribute.getDescription(), value);
                }
                // These are the object's attributes whose class keys no custom attribute claimed.
                // Their own description and value are used directly.
                for (int i = 0; i < attributeInfos.length; i++) {
                    AttributeInfo attr = attributeInfos[i];
                    addFieldElement(doc, fields2, attr.getDescription(), attr.getValue().toString());
                }
            }
            // The transform writes into the pipe on a separate thread because a PipedOutputStream
            // written on the same thread that reads its PipedInputStream can block once the pipe's
            // buffer is full. The document is fully built before the thread starts and is only
            // read by it afterwards.
            final PipedOutputStream out = new PipedOutputStream();
            PipedInputStream result = new PipedInputStream(out);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Transformer transformer = TransformerFactory.newInstance().newTransformer();
                        // The XML declaration is left out and the output is indented, so the
                        // reader receives only the element tree.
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

    /**
     * Adds the class keys of all custom attributes to existingClassKeys.
     * 
     * @return all custom attributes of the object's persistence model, or an empty array if there are none
     */
    private CustomAttribute[] getCustomAttributes(final ClcObject clcObject, Set<String> existingClassKeys) {
        // Without a persistence model, or when reading the attributes fails (which is logged), the
        // set is left untouched and an empty array comes back. getAttributeInfo then returns all
        // attribute infos unfiltered.
        PersistenceModel persistenceModel = clcObject.getPersistenceModel();
        if (persistenceModel != null) {
            try {
                CustomAttribute[] customAttributes = persistenceModel.getAllAttributes();
                for (CustomAttribute attr : customAttributes) {
                    existingClassKeys.add(attr.getClassKey());

                }
                return customAttributes;

            } catch (PersistenceException e) {
                LOGGER.error("", e);
            }
        }
        return new CustomAttribute[0];
    }

    /**
     * @return all attributes not in existingClassKeys
     */
    private AttributeInfo[] getAttributeInfo(final ClcObject clcObject, Set<String> existingClassKeys) {
        // When the set is empty, the object's own array is returned as is. Otherwise a new array
        // keeps only the infos whose class key is absent from the set, in their original order.
        // For keys {"a"} and infos keyed a, b, c, the result holds b and c.
        AttributeInfo[] attributeInfos = clcObject.getAttributeInfo();
        if (existingClassKeys.isEmpty()) {
            return attributeInfos;
        }
        List<AttributeInfo> result = new ArrayList<AttributeInfo>();
        for (AttributeInfo info : attributeInfos) {
            if (!existingClassKeys.contains(info.getClassKey())) {
                result.add(info);
            }
        }
        return result.toArray(new AttributeInfo[result.size()]);
    }

    @Override
    public PreviewDialog renderPreview() {
        // Preview skips the progress text and stop checks that renderPDF performs.
        String xsltPath = "print/structuralText2FO.xsl";
        return createPreview(createFO(xsltPath, createDOM()));
    }

    @Override
    public void renderPDF(OutputStream out, TextObservable textObservable, Activity activity) {
        // The activity is polled before each of the three stages (XML, formatting, PDF), so a stop
        // request takes effect between stages rather than inside one. The status text is set just
        // before each stage starts.
        if (activity.shouldStop()) {
            return;
        }
        String xsltPath = "print/structuralText2FO.xsl";
        textObservable.setText("Creating XML...");
        PipedInputStream inputStream = createDOM();
        if (activity.shouldStop()) {
            return;
        }
        textObservable.setText("Applying formatting...");
        // The stream returned by createFO replaces the pipe from createDOM as the input to
        // createPDF.
        inputStream = createFO(xsltPath, inputStream);
        if (activity.shouldStop()) {
            return;
        }
        textObservable.setText("Creating PDF...");
        createPDF(inputStream, out);
    }
}
