/*
 * Shows a modal dialog that lists the given filter criteria and the match-any or match-all mode,
 * and asks for a name to save them under. The name field's document filter caps the text at
 * MAX_LENGTH_FILTER_NAME characters and shows a red warning when input is cut. OK stays disabled
 * while the name is blank. Pressing it stores the trimmed name and a TableFilter built from
 * matchAny and filterSet in the TableFilterManager, then defers to the base confirm handling.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.free.editors.framework.TableFilterManager;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.MainFrame;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

public class SaveFilterSetDialog extends ClcDialog {

    private static final long serialVersionUID = 1L;

    /**
     * The left inset of 15 indents the criteria rows and the name field under the header labels.
     */
    private static final Insets INDENT = new Insets(0, 15, 5, 5);
    private static final Insets HEADER = new Insets(5, 0, 5, 0);
    private static final Icon WARNING_ICON = new DefaultClcIcon("messages/alert_or_warning_1");

    /**
     * Enforced by TruncatingDocumentFilter. The warning label hard-codes the same number, so both
     * must change together.
     */
    public static final int MAX_LENGTH_FILTER_NAME = 80;

    private final TableFilterManager tableFilterManager;
    private final boolean matchAny;
    private final List<TableFilterManager.TableFilterCriterion> filterSet;
    private final JTextField nameField;
    private final JLabel nameWarningLabel;

    /**
     * The criterion list is stored as given and handed to the new TableFilter on confirm.
     */
    SaveFilterSetDialog(MainFrame owner, TableFilterManager tableFilterManager, boolean matchAny, List<TableFilterManager.TableFilterCriterion> filterSet) {
        super(owner, "OK", "Cancel", "Help");
        this.tableFilterManager = tableFilterManager;
        this.matchAny = matchAny;
        this.filterSet = filterSet;

        setTitle("Save Filter Set");

        JPanel rootPanel = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.LINE_START;
        c.fill = GridBagConstraints.NONE;
        c.gridx = 0;
        c.gridy = 0;

        c.insets = HEADER;
        rootPanel.add(new JLabel("Filter settings"), c);

        c.gridy++;
        c.insets = INDENT;
        rootPanel.add(new JLabel(matchAny ? "Match any" : "Match all"), c);

        c.gridy++;

        // Each criterion fills one grid row with three cells: column name, operator label and
        // search string. getOperand must return the name of a SearchCriteria.Operator constant, or
        // valueOf throws IllegalArgumentException.
        for (TableFilterManager.TableFilterCriterion filter : filterSet) {

            c.gridx = 0;
            rootPanel.add(new JLabel(filter.getColumnName()), c);

            c.gridx++;
            rootPanel.add(new JLabel(SearchTableModel.SearchCriteria.Operator.valueOf(filter.getOperand()).toString()), c);

            c.gridx++;
            rootPanel.add(new JLabel(filter.getSearchString()), c);

            c.gridy++;
        }

        // The loop leaves gridx at 2 when there is at least one criterion, so it is reset before
        // the next rows.
        c.gridx = 0;
        c.insets = HEADER;
        rootPanel.add(new JLabel("Filter set name"), c);

        c.gridy++;
        nameField = new JTextField(35);
        PlainDocument document = new PlainDocument();
        document.setDocumentFilter(new TruncatingDocumentFilter());
        nameField.setDocument(document);
        // Spans the three criterion columns. The gridwidth and HORIZONTAL fill stay set for the
        // warning row below.
        c.gridwidth = 3;
        c.insets = INDENT;
        c.fill = GridBagConstraints.HORIZONTAL;
        rootPanel.add(nameField, c);

        c.gridy++;
        Box box = Box.createHorizontalBox();
        box.add(new JLabel(EmptyIcon.getInstance()));
        nameWarningLabel = new JLabel("Filter set names cannot be longer than 80 characters", WARNING_ICON, JLabel.LEADING);
        nameWarningLabel.setForeground(Color.RED);
        // Hidden until the document filter cuts input.
        nameWarningLabel.setVisible(false);
        box.add(nameWarningLabel);
        box.add(Box.createHorizontalGlue());
        c.insets = HEADER;

        rootPanel.add(box, c);

        setComponent(rootPanel);

        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        pack();
        setLocationRelativeTo(owner.getRootPane());
        nameField.requestFocusInWindow();

        // Starts disabled because the new document is empty. The listener re-enables it once the
        // text holds a non-whitespace character, so a name of two spaces keeps it off.
        getConfirmButton().setEnabled(false);
        nameField.getDocument().addDocumentListener(new AnyChangeDocumentListener(() -> {
            getConfirmButton().setEnabled(!nameField.getText().isBlank());
        }));

        ManageFilterSetsDialog.HELP_BROKER.enableHelpOnButton(getHelpButton(), ManageFilterSetsDialog.HELP_REFERENCE, ManageFilterSetsDialog.HELP_BROKER.getHelpSet());

    }

    @Override
    protected void confirmPressed() {
        // Trimming keeps leading and trailing spaces out of the saved name. The confirm button
        // state ensures the trimmed name is non-empty.
        tableFilterManager.addFilterSet(nameField.getText().trim(), new TableFilterManager.TableFilter(matchAny, filterSet));

        super.confirmPressed();
    }

    /**
     * Sends insert, remove and attribute-change events to one Runnable.
     */
    private final class AnyChangeDocumentListener implements DocumentListener {

        private final Runnable updateListener;

        AnyChangeDocumentListener(Runnable updateListener) {
            this.updateListener = updateListener;
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            updateListener.run();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            updateListener.run();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            updateListener.run();
        }
    }

    /**
     * Changes visibility only when it differs from the requested state.
     */
    private void showWarning(boolean show) {
        if (show && !nameWarningLabel.isVisible()) {
            nameWarningLabel.setVisible(true);
        } else if (!show && nameWarningLabel.isVisible()) {
            nameWarningLabel.setVisible(false);
        }
    }

    /**
     * Keeps the name at MAX_LENGTH_FILTER_NAME characters or fewer by dropping the part of new
     * text that would exceed it. It shows the warning on a cut and hides it otherwise.
     */
    private class TruncatingDocumentFilter extends DocumentFilter {

        @Override
        public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {

            Document doc = fb.getDocument();
            int docLength = doc.getLength();

            // Example with 78 characters present: pasting abcd at the end fails the check, so only
            // ab, the first 2 characters, is inserted. The whole text is then replaced with the
            // 80-character result.
            if (docLength + text.length() <= MAX_LENGTH_FILTER_NAME) {
                super.insertString(fb, offset, text, attr);
                showWarning(false);
            } else {
                StringBuilder sb = new StringBuilder(doc.getText(0, docLength));
                sb.insert(offset, text.substring(0, MAX_LENGTH_FILTER_NAME - doc.getLength()));
                super.replace(fb, 0, docLength, sb.toString(), attr);
                showWarning(true);
            }

        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attr) throws BadLocationException {

            Document doc = fb.getDocument();
            int docLength = doc.getLength();

            // length is the span being replaced, so it is subtracted. Replacing 5 of 80 characters
            // with 5 new ones stays at 80 and passes.
            if (docLength + text.length() - length <= MAX_LENGTH_FILTER_NAME) {
                doc.remove(offset, length);
                doc.insertString(offset, text, attr);
                showWarning(false);
            } else {
                StringBuilder sb = new StringBuilder(doc.getText(0, docLength));
                // Keeps only as much of text as fits once the replaced span is freed. With 80
                // characters and length 5, the first 5 characters of text are kept.
                sb.replace(offset, offset + length, text.substring(0, MAX_LENGTH_FILTER_NAME - doc.getLength() + length));
                doc.remove(0, docLength);
                doc.insertString(0, sb.toString(), attr);
                showWarning(true);
            }

        }

        /**
         * Removal can only shorten the text, so the warning is cleared every time.
         */
        @Override
        public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
            super.remove(fb, offset, length);
            showWarning(false);
        }
    }

}
