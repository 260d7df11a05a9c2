/*
 * Base panel for one page of the license wizard: a bold headline above an empty step panel that
 * subclasses fill through getStepPanel. The abstract methods form the contract that LicenseWizard
 * uses to enable buttons, run tasks and pick the next page.
 */
package com.zalvevio.framework.license.wizard;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

abstract class LicenseWizardStep extends JPanel {

  private static final long serialVersionUID = 3367482695026697937L;
  protected LicenseWizard wizard;
  protected Font baseFont;

  protected Font smallfont;
  protected Font boldFont;
  private Font headlineFont;
  private final JPanel stepPanel;
  private final JLabel headlineLabel;

  /**
   * Fonts come from a blank JLabel's default font: 11 point for small text, bold for labels, and
   * 16 point bold for the headline.
   */
  LicenseWizardStep(LicenseWizard wizard, String headline) {
    this.wizard = wizard;
    JLabel dummy = new JLabel("");
    this.baseFont = dummy.getFont();
    this.smallfont = baseFont.deriveFont(11.0f);
    this.boldFont = baseFont.deriveFont(Font.BOLD);
    this.headlineFont = dummy.getFont();
    headlineFont = headlineFont.deriveFont(16f);
    headlineFont = headlineFont.deriveFont(Font.BOLD);

    setBorder(new EmptyBorder(10, 20, 0, 20));
    setOpaque(false);
    this.headlineLabel = new JLabel(headline);
    headlineLabel.setOpaque(false);
    headlineLabel.setFont(headlineFont);
    this.stepPanel = new JPanel();
    stepPanel.setOpaque(false);
    setLayout(new BorderLayout());

    add(headlineLabel, BorderLayout.NORTH);
    add(stepPanel, BorderLayout.CENTER);
  }

  public JPanel getStepPanel() {
    return stepPanel;
  }

  /**
   * Returning false keeps the wizard on this step.
   */
  public abstract boolean performTaskBeforeNext();

  public abstract LicenseWizardStep getNextStep();

  public abstract boolean canGoToNext();

  public abstract boolean canGoToPrevious();

  public abstract boolean isLastStep();

  /**
   * Called on a background thread after the step is shown, so any Swing work inside it must go
   * back to the event thread.
   */
  public void performTaskOnShow() {
    // do nothing
  }
}
