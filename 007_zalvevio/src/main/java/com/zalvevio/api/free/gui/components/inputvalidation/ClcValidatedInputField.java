package com.zalvevio.api.free.gui.components.inputvalidation;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.gui.dialog.ClcMessages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentListener;

/**
 * General class for input fields with validation support so that a GUI can
 * activate (enable) only if inputs are valid.
 */

public abstract class ClcValidatedInputField extends JPanel {
    
    /**
     * One event is reused for every change listener. Its source is this panel, not the inner text
     * field.
     */
    private final ChangeEvent changeEvent = new ChangeEvent(this);

    private static final long serialVersionUID = -239417253029583007L;
    private JTextField field;

    public ClcValidatedInputField() {
        super(new GridBagLayout());
        field = new JTextField();
        // Weights of 1 and BOTH fill make the text field take up the whole panel.
        add(field, new GridBagConstraints(0, 0, 1, 1, 1d, 1d,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public Dimension getMinimumSize() {
        // A minimum size equal to the preferred size stops layouts from shrinking the field below
        // it.
        return getPreferredSize();
    }

    /**
     * @return true if field is in a valid state
     */
    public abstract boolean canValidate();

    /**
     * shows the reason why the field cannot validate
     * 
     * @return message to show if illegal input
     */
    public abstract String getIllegalReason();

    /**
     * shows the dialog if {@link #canValidate} returns false
     * 
     * @param parent
     * @return true if validated, false if it showed an invalid dialog
     */
    public boolean doValidate(Component parent) {
        if (!canValidate()) {
            // The dialog is owned by the window that contains parent. Because the message asks the
            // user to check the locale, it names the default locale.
            ClcMessages.showError(SwingUtilities.windowForComponent(parent),
                    "Input Validation Error", "Some input is invalid. "
                            + getIllegalReason() + "."
                            + Platform.getLineSeparator()
                            + "Check that your locale preference is as intended."
                            + Platform.getLineSeparator()
                            + "Current value is "
                            + Locale.getDefault().getDisplayName());
            return false;
        } else {
            return true;
        }
    }

    /**
     * @param col
     *            background color for text field inside the component
     */
    public void setBackgroundColor(Color col) {
        // Only the inner text field is recoloured, not the panel.
        field.setBackground(col);
    }

    /**
     * @return value currently held (the representation is up to the Actor).
     *         Note that a return of null does not have to mean an error,
     *         although it often does. For some Actors, an empty entry is valid.
     */
    protected String getText() {
        return field.getText();
    }

    /**
     * @param text
     *            text to set. Do not feed this object with invalid data. Use
     *            {@link #doValidate} to check first.
     */
    protected void setText(String text) {
        field.setText(text);
    }

    /**
     * The component should rarely be used directly - there should be an
     * internal method defined to override functionality
     * 
     * @return The textfield component that holds the data for this Actor
     */
    public JTextField getTextFieldComponent() {
        return field;
    }

    /**
     * @param columns
     *            number of columns in the text field component
     */
    public void setColumns(int columns) {
        field.setColumns(columns);
    }

    /**
     * @param alignment
     *            text alignment
     */
    public void setHorizontalAlignment(int alignment) {
        field.setHorizontalAlignment(alignment);
    }

    /**
     * @param listener
     *            action listener to add to the inner text field
     */
    public void addActionListener(ActionListener listener) {
        field.addActionListener(listener);
    }

    /**
     * @param listener
     *            focus listener to add to the inner text field
     */
    @Override
    public void addFocusListener(FocusListener listener) {
        // Overridden listener methods can run from the JPanel constructor before field is
        // assigned. Such early calls are dropped and never reach the text field.
        if (field != null) {
            field.addFocusListener(listener);
        }
    }

    /**
     * @param listener
     *            key listener to add to the inner text field
     */
    @Override
    public void addKeyListener(KeyListener listener) {
        if (field != null) {
            field.addKeyListener(listener);
        }
    }

    /**
     * Set enabled
     * 
     * @param enabled
     *            true if field is to be enabled
     */
    @Override
    public void setEnabled(boolean enabled) {
        // The panel's own enabled state is not changed; only the text field and any associated
        // label are.
        field.setEnabled(enabled);
        JLabel label = getLabel();
        if (label != null) {
            label.setEnabled(enabled);
        }
    }

    /**
     * Shall this component be editable at all
     * 
     * @param value
     *            true if alteration is to be allowed
     */
    public void setEditable(boolean value) {
        field.setEditable(value);
    }

    /**
     * @param toolTipText
     *            tool tip text
     * 
     * @see java.awt.Component#setToolTipText(java.lang.String)
     */
    @Override
    public void setToolTipText(String toolTipText) {
        field.setToolTipText(toolTipText);
    }

    /**
     * @return The tooltip text
     * 
     * @see java.awt.Component#getToolTipText()
     */
    @Override
    public String getToolTipText() {
        return field.getToolTipText();
    }

    /**
     * @param listener
     *            document listener to add to the field's Document object
     */
    public void addDocumentListener(DocumentListener listener) {
        if (field != null) {
            field.getDocument().addDocumentListener(listener);
        }
    }

    /**
     * @return the associated label, if any
     */
    public JLabel getLabel() {
        // JLabel.setLabelFor stores the label under "labeledBy". Returns null if no label was
        // linked.
        return (JLabel) getClientProperty("labeledBy");
    }

    /**
     * add a listener that will listen to any modification in the field
     * 
     * @param changeListener
     */
    public void addChangeListener(final ChangeListener changeListener) {
        // Listeners hear about edits only on Enter or on focus loss, not on each keystroke.
        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                changeListener.stateChanged(changeEvent);
            }
        });
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                changeListener.stateChanged(changeEvent);
            }
        });
    }

}
