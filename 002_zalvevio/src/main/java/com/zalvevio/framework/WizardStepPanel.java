package com.zalvevio.framework;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Abstract superclass for wizard pages.
 */
abstract class WizardStepPanel extends JPanel {
    /**
     * Base for license wizard pages. The title sits at the top, and subclasses put their controls
     * into getContentPanel().
     */
    private static final long serialVersionUID = 3367482695026697937L;
    protected LicenseWizard wizard;
    protected Font defaultFont;
    protected Font smallFont;
    protected Font boldFont;
    private Font titleFont;
    private final JPanel contentPanel;
    private final JLabel titleLabel;

    /**
     * Creates a WizardStepPanel.
     *
     * @param title the step title
     */
    WizardStepPanel(LicenseWizard parent, String title) {
        wizard = parent;

        // create various fonts
        JLabel label = new JLabel("");
        // All fonts derive from a new JLabel's font, so they follow the look and feel's default
        // label font.
        defaultFont = label.getFont();

        // Small text is 11 pt and the title is 16 pt bold, both in the default family.
        smallFont = defaultFont.deriveFont(11f);

        boldFont = defaultFont.deriveFont(Font.BOLD);

        titleFont = label.getFont();
        titleFont = titleFont.deriveFont(16f);
        titleFont = titleFont.deriveFont(Font.BOLD);

        setBorder(new EmptyBorder(10, 40, 0, 40));
        setOpaque(false);

        titleLabel = new JLabel(title);
        titleLabel.setOpaque(false);
        titleLabel.setFont(titleFont);

        contentPanel = new JPanel();
        contentPanel.setOpaque(false);

        setLayout(new BorderLayout());
        add(titleLabel, BorderLayout.NORTH);
        add(contentPanel, BorderLayout.CENTER);
    }

    public JPanel getContentPanel() {
        // The panel starts with JPanel's default FlowLayout, and subclasses set their own layout.
        return contentPanel;
    }

    /**
     * Called when this WizardStepPanel is showed. Use this hook to update its state.
     */
    public void onShow() {
        // empty
    }

    /**
     * Called to see if it is OK to move to the next page.
     * 
     * @return true if it is OK to move to the next page
     */
    public abstract boolean validateStep();

    /**
     * Gets the next WizardStepPanel.
     *
     * @return the next step in the wizard, or null if this is the last page
     */
    public abstract WizardStepPanel getNextStep();

    public abstract boolean isAccepted();

    public abstract boolean canGoBack();

    public abstract boolean canGoNext();
}
