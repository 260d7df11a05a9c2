/*
 * Shows one sequence as read-only GenBank-style text and keeps it current. initEditorInstance
 * stores the sequence and registers a listener. Every event except a selection event makes update
 * post a text rebuild to the Swing event thread. cleanupInner removes that same listener. When
 * formatting fails, the text area shows an error description from the registered exception handler
 * instead of sequence text.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.graphics.export.ClcExportableEditor;
import com.zalvevio.api.clc.print.ClcPrintable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.datatypes.framework.listener.SelectionEvent;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.components.JTextAreaNotPasteable;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.importplugins.parsers.SeqInputOutputTools;

import java.io.Serializable;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 * Displays a Sequence Text Editor which displays the genbank representation of
 * the given sequence.
 */
public class SequenceTextEditor extends ClcTextEditor implements ClcPrintable,
                                                                 ClcExportableEditor {

    private static final Logger LOGGER = ClcLogger.getLogger(
                                                     ClcLogger.Core,
                                                     "SequenceTextEditor");

    /**
     * Held in a field so cleanupInner can remove the same listener instance it added.
     */
    private ObjectListener sequenceListener;

    private Sequence seq;

    @Override
    public boolean canEdit(final Class<?>[] types) {
        if (types == null || types.length != 1) {
            return false;
        }
        // Accepts Sequence and any subclass, but only when exactly one type is given.
        if (!(Sequence.class.isAssignableFrom(types[0]))) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isDefaultEditor() {
        return false;
    }

    @Override
    protected JTextArea createTextArea() {
        // The initial text is produced the same way as later refreshes.
        return new JTextAreaNotPasteable(getGBString());
    }

    @Override
    public String getName() {
        return "Text View";
    }

    @Override
    public ClcIcon getMenuIcon() {
        return new DefaultClcIcon("editors/text_document");
    }

    private void update() {
        // Posting to the event dispatch thread keeps text area changes on the Swing thread,
        // whatever thread fired the sequence event.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                textArea.setText(getGBString());
                // Moves the caret to the start after each refresh, so the view returns to the top
                // of the text.
                textArea.setCaretPosition(0);
            }
        });

    }

    private String getGBString() {
        String gbString = null;
        try {
            gbString = SeqInputOutputTools.getGBString(seq);
        } catch (final Exception e) {
            // On failure, the error is logged and the handler registered for the exception's class
            // supplies a readable description, which is shown in place of the sequence text.
            LOGGER.error("", e);
            gbString = ((GuiExceptionHandler) manager.getExceptionHandlerRegister().getHandler(
                    e.getClass())).getDescription(e, "Could not read sequence.");
        }
        return gbString;
    }

    @Override
    public void initEditorInstance(final WorkbenchManager manager,
                                   final ClcObject[] models,
                                   final Workspace ws) {
        super.initEditorInstance(manager, models, ws);
        seq = (Sequence) models[0];
        sequenceListener = new ObjectListener() {

            public void eventOccurred(final ObjectEvent e) {
                // Selection changes do not alter the text, so they skip the rebuild.
                if (e instanceof SelectionEvent) {
                    return;
                }
                update();
            }
        };
        // Registered here and removed only in cleanupInner.
        seq.addListener(sequenceListener);
    }

    /**
     * Returns the class key.
     */
    @Override
    public Serializable getUserStateKey() {
        return getClassKey();
    }

    @Override
    protected void cleanupInner() {
        super.cleanupInner();
        // The guard covers cleanup when initEditorInstance never set the sequence.
        if (seq != null) {
            seq.removeListener(sequenceListener);
        }
    }

    public JTextArea getTextArea() {
        return textArea;
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.plugins.editors.SequenceTextEditor";
    }

    public String getClcHelpId() {
        return "sequence_text_editor";
    }

    @Override
    public int getPreferredLocation() {
        return 31;
    }

}
