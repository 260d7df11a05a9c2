/*
 * Read-only text editor for a single StreamableObject. initEditorInstance checks the objects and
 * stores the one to show. createModelView later builds a monospaced, non-editable text area from
 * it, using asString() for ClcStringable objects and otherwise copying the object's reader
 * character by character. Printing and PDF export both render the text area's current contents
 * through TextPrinter, so the model view must already exist. Mouse and key releases in the area
 * turn copy on only while text is selected, and paste stays off.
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
 * Text based editor for streamable objects.
 * 
 */
public class StreamableObjectEditor extends AbstractEditor implements ClcPrintable, ClcExportableEditor {

    public static final String PLUGIN_GROUP = "genomics";
    public static final String NAME = "Streamable Object Editor";
    public static final String CLASS_KEY = "streamable_object_editor";
    public static final double VERSION = 0.1;
    /**
     * Upper bound checked against length(): 1024 * 1024 * 1024 = 1,073,741,824.
     */
    private static final int MAX_STRING_SIZE = 1024 * 1024 * 1024;
    private StreamableObject editingObject;
    private JTextArea textArea;

    @Override
    public boolean canEdit(Class<?>[] classes) {
        // Exactly one class is required; null or several classes are refused before classes[0] is
        // read.
        if (classes == null || classes.length != 1) {
            return false;
        }
        // isAssignableFrom accepts StreamableObject itself and any subtype of it.
        return StreamableObject.class.isAssignableFrom(classes[0]);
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

    @Override
    public void toPDF(File file, PrintSetting printSetting, TextObservable textObservable, Activity activity) throws IOException {
        // Takes the text already shown in textArea rather than re-reading the object, so
        // createModelView must have run first.
        TextPrinter printer = new TextPrinter(textArea.getText(), getManager());
        printer.toPdf(file, textObservable, activity);
    }

    @Override
    public void doPrint() {
        // The dialog builds a fresh TextPrinter on each confirm or preview, so it always prints
        // the text area as it is at that moment.
        PrintDialog dialog = new PrintDialog(getManager().getCurrentMainFrame(), new PrintSetting[]{PrintSetting.VIEW, PrintSetting.CANVAS}, getManager(), "Print", "PrintGraphics", 1) {
            private static final long serialVersionUID = 1L;

            private TextPrinter getPrinter() {
                return new TextPrinter(StreamableObjectEditor.this.textArea.getText(), StreamableObjectEditor.this.getManager());
            }

            @Override
            protected void confirmPressed() {
                // Runs the dialog's own confirm handling before printing starts.
                super.confirmPressed();
                getPrinter().print();
            }

            @Override
            public void previewPressed() {
                super.previewPressed();
                getPrinter().preview();
            }
        };
        dialog.setVisible(true);
    }

    protected JComponent createModelView() {
        textArea = createTextArea();
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        textArea.setBackground(Color.WHITE);
        // Display only, and setCopyPasteEnabledness never turns paste on.
        textArea.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(textArea);

        FocusAdapter focusAdapter = new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent eve) {
                // Delete is turned off each time the area gains focus, since the shown text cannot
                // be changed.
                getManager().getActionManager().getDeleteAction().setEnabled(false);
            }
        };
        textArea.addFocusListener(focusAdapter);
        textArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                super.mouseReleased(e);
                setCopyPasteEnabledness();
            }
        });
        textArea.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                super.keyReleased(e);
                setCopyPasteEnabledness();
            }
        });
        // Starts the view at the top of the text.
        textArea.setCaretPosition(0);
        return scrollPane;
    }

    private void setCopyPasteEnabledness() {
        // getSelectedText is null when nothing is selected, and the length check also treats an
        // empty selection as none. Selecting three characters enables copy, and clicking to clear
        // the selection disables it again.
        if (textArea.getSelectedText() != null && textArea.getSelectedText().length() > 0) {
            // some text is selected
            getManager().getActionManager().getCopyAction().setEnabled(true);
            getManager().getActionManager().getPasteAction().setEnabled(false);
        } else {
            getManager().getActionManager().getCopyAction().setEnabled(false);
            getManager().getActionManager().getPasteAction().setEnabled(false);
        }
    }

    protected JTextArea createTextArea() {
        // Objects that can give their text directly skip reading the stream.
        if (editingObject instanceof ClcStringable) {
            return new JTextAreaNotPasteable(((ClcStringable) editingObject).asString());
        }
        try {
            int c;
            try (StringWriter stringWriter = new StringWriter();
                    Reader reader = editingObject.openReader()) {
                // Copies one char at a time until read() returns -1 at end of stream.
                // Try-with-resources closes the reader and writer even when reading fails.
                while ((c = reader.read()) != -1) {
                    stringWriter.write(c);
                }
                String resultString = stringWriter.toString();
                return new JTextAreaNotPasteable(resultString);
            }
        } catch (IOException ex) {
            // On a read failure the exception message is shown in place of the content.
            return new JTextAreaNotPasteable(ex.getMessage());
        }
    }

    @Override
    public void initEditorInstance(WorkbenchManager manager, ClcObject[] objects, Workspace workspace) {
        super.initEditorInstance(manager, objects, workspace);
        // An empty array shows an error and leaves editingObject null.
        if (objects.length == 0) {
            setErrorView("Element not found!");
            return;
        }
        // With several objects an error view is set, and the first object is still examined below.
        if (objects.length > 1) {
            setErrorView("Cannot show more than one element");
        }
        ClcObject clcObject = objects[0];
        if (clcObject instanceof StreamableObject) {
            StreamableObject sObj = (StreamableObject) clcObject;
            // An object longer than MAX_STRING_SIZE gets an error view and is still stored as
            // editingObject.
            if (sObj.length() > MAX_STRING_SIZE) {
                setErrorView("Object is too big! Use exporter and open in normal text editor");
            }
            this.editingObject = sObj;
        } else {
            // Any other type gets an error and leaves editingObject unset.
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
