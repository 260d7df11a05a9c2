/*
 * Shows a StreamableObject as read-only monospaced text and lets the user print, preview or export
 * that text as PDF. initEditorInstance checks the models and stores the streamable object in
 * editingObject. createModelView then builds the text area from it through createTextArea, so
 * editingObject must be set before the view is created. Printing and PDF export both build a
 * TextPrinter from the text area's current contents, so they need the view to exist. Mouse, key
 * and focus listeners keep the workbench's copy, paste and delete actions in step with the text
 * selection.
 */
package com.zalvevio.api.clc.plugins.editors.text;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.graphics.export.ClcExportableEditor;
import com.zalvevio.api.clc.print.ClcPrintable;
import com.zalvevio.api.clc.print.PrintDialog;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.clc.print.fo.TextPrinter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcStringable;
import com.zalvevio.api.free.datatypes.StreamableObject;
import com.zalvevio.api.free.editors.framework.AbstractEditor;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.components.JTextAreaNotPasteable;
import com.zalvevio.api.free.gui.dialog.TextObservable;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Editor implementation for the StreamableObject class. It displays the content as text but has a
 * size limit.
 * 
 *
 */
public class StreamableObjectEditor extends AbstractEditor implements ClcPrintable, ClcExportableEditor{

    /**
     * Plugin group that this class belongs to
     */
    public static final String PLUGIN_GROUP = "genomics";

    /**
     * Name of the class
     */
    public static final String NAME = "Streamable Object Editor";

    /**
     * Unique key for class
     */
    public static final String CLASS_KEY = "streamable_object_editor";

    /**
     * Version number of plugin
     */
    public static final double VERSION = 0.1;

    /**
     * Upper bound on the object's length, checked in initEditorInstance: 1024*1024*1024 =
     * 1,073,741,824, which still fits in an int.
     */
    private static final int MAX_STRING_SIZE = 1024*1024*1024;
    
    /**
     * The object currently being edited
     */
    private StreamableObject editingObject;
    private JTextArea textArea;

    /**
     * Accepts exactly one type, and only when it is StreamableObject or a subtype; a null or
     * multi-element array gives false.
     */
    @Override
    public boolean canEdit(Class<?>[] types) {
        return types != null && types.length == 1
                && StreamableObject.class.isAssignableFrom(types[0]);
    }


    @Override
    public String getName() {
        return NAME;
    }


    public double getVersion() {
        return VERSION;
    }


    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }


    /**
     * Renders the text currently shown in the text area into the PDF file via TextPrinter, rather
     * than reading the object again.
     */
    @Override
    public void toPDF(File outputFile, PrintSetting exportSetting, TextObservable textObservable,
            Activity progressMeasurer) throws IOException {
        TextPrinter printer = new TextPrinter(
                this.textArea.getText(), getManager()
            );
            printer.toPdf(outputFile, textObservable, progressMeasurer);
    }


    /**
     * Opens a print dialog offering the VIEW and CANVAS settings; the anonymous subclass below
     * starts the actual printing or preview after the base class has handled the button.
     */
    @Override
    public void doPrint() {
        int options = 1;
        PrintDialog pDialog = new PrintDialog(
            getManager().getCurrentMainFrame(),
            new PrintSetting[]{PrintSetting.VIEW, PrintSetting.CANVAS},
            getManager(), "Print",
            "PrintGraphics", options
        ) {
            private static final long serialVersionUID = 1L;
            // Builds a new printer on each call, so the output reflects the text area's contents
            // at the moment the button is pressed.
            private TextPrinter getPrinter() {
                 return new TextPrinter(
                    StreamableObjectEditor.this.textArea.getText(),
                    StreamableObjectEditor.this.getManager()
                );
            }

            protected void confirmPressed() {
                // Base confirm handling runs first, then the text is sent to the printer.
                super.confirmPressed();
                getPrinter().print();
            }

            @Override
            public void previewPressed() {
                super.previewPressed();
                getPrinter().preview();
            }
        };
        pDialog.setVisible(true);
    }


    /**
     * Builds the read-only view; createTextArea reads the whole object into one string, so this
     * step takes time and memory in proportion to the object's length.
     */
    protected JComponent createModelView() {
        this.textArea = createTextArea();
        this.textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        this.textArea.setBackground(Color.WHITE);
        this.textArea.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(textArea);
        // While the text area has focus the workbench delete action is switched off, since nothing
        // in this read-only view can be deleted.
        FocusListener focusAdapter = new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                // disable the delete action
                getManager().getActionManager().getDeleteAction().setEnabled(false);
            }
        };
        this.textArea.addFocusListener(focusAdapter);
        // The selection can change by mouse drag or by keyboard, so both release events recompute
        // which clipboard actions apply.
        this.textArea.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				super.mouseReleased(e);
				setCopyPasteEnabledness();
			}
        });
        this.textArea.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                super.keyReleased(e);
                setCopyPasteEnabledness();
            }
        });
        // Places the caret at the start of the text so the scroll pane opens on the first line.
        this.textArea.setCaretPosition(0);
        return scrollPane;
    }

    /**
     * Copy is enabled only while some non-empty text is selected; paste is disabled in both
     * branches because the text area is not editable.
     */
    private void setCopyPasteEnabledness() {
        if ((this.textArea.getSelectedText() != null) && (this.textArea.getSelectedText().length() > 0)) {
            this.getManager().getActionManager().getCopyAction().setEnabled(true);
            this.getManager().getActionManager().getPasteAction().setEnabled(false);
        } else {
            this.getManager().getActionManager().getCopyAction().setEnabled(false);
            this.getManager().getActionManager().getPasteAction().setEnabled(false);
        }
    }    

    /**
     * Create a text area and set its content.
     * If the object is a ClcStringable then its string representation is used,
     * otherwise the reader gets the data from the source and builds the string
     * @return the text area
     */
    protected JTextArea createTextArea() {
        // ClcStringable objects supply their text directly, which skips the character-by-character
        // read below.
        if (this.editingObject instanceof ClcStringable) {
            return new JTextAreaNotPasteable(((ClcStringable) editingObject).asString());
        }
        else {
            try (StringWriter writer = new StringWriter()) {
                // Copies the reader one char at a time into the writer until read returns -1; the
                // inner try closes the reader before the string is taken.
                try (Reader reader = editingObject.openReader()) {
                    int input = -1;
                    while ((input = reader.read()) != -1) {
                        writer.write(input);
                    }
                }

                String string = writer.toString();
                return new JTextAreaNotPasteable(string);
            }
            catch (IOException e) {
                // A read failure does not abort the view: the exception message becomes the
                // displayed text.
                return new JTextAreaNotPasteable(e.getMessage());
            }
        }
    }


    /**
     * Checks the given models and keeps the streamable object to display,
     * setting an error view if the models cannot be shown
     */
    @Override
    public void initEditorInstance(WorkbenchManager manager, ClcObject[] models, Workspace ws) {
        // Base initialisation runs before any checks on the models.
        super.initEditorInstance(manager, models, ws);
        // An empty array sets the error view and returns at once, leaving editingObject unset.
        if (models.length == 0) {
            setErrorView("Element not found!");
            return;
        }
        // With more than one model the error view is set, and the first model is still examined
        // below.
        if (models.length > 1) {
            setErrorView("Cannot show more than one element");
        }
        ClcObject object = models[0];
        if (object instanceof StreamableObject) {
            StreamableObject so = (StreamableObject) object;
            // Objects longer than MAX_STRING_SIZE get the size error view, which points the user
            // to export instead.
            if(so.length() > MAX_STRING_SIZE){
                setErrorView("Object is too big! Use exporter and open in normal text editor");
            }
            this.editingObject = so;
        }
        else {
            setErrorView("Object is not an instance of StreamableObject.");
        }
    }


    @Override
    public boolean isDefaultEditor() {
        return true;
    }


    @Override
    public ClcIcon getMenuIcon() {
        return new DefaultClcIcon("editors/text_document");
    }

}
