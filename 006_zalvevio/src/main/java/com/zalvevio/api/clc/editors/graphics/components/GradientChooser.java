/*
 * Combines a DoubleSlider2 above a gradient strip with a row of endpoint labels, and keeps them in
 * step with a ColorGradientModel. Slider edits write both endpoints into the model. Model events
 * flow back through three inner listeners: one moves the gradient's range live, one resyncs the
 * slider and labels, and an optional one shows a single range label during a change. The
 * isChanging flag stops the slider from being rewritten while the user drags it. cleanup removes
 * the listeners the constructor added to the model.
 */
package com.zalvevio.api.clc.editors.graphics.components;

import com.zalvevio.api.clc.editors.graphics.gradient.ColorGradientEndpointFormatting;
import com.zalvevio.api.clc.editors.graphics.gradient.ColorGradientSetupDialog;
import com.zalvevio.api.clc.editors.graphics.gradient.ColorGradientValueType;
import com.zalvevio.api.clc.editors.graphics.gradient.GradientNumberFormat;
import com.zalvevio.api.clc.graphics.components.ColorGradient;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GradientChooser extends JPanel
{
  private static final long serialVersionUID = -3288820984434839160L;

  private final ColorGradientModel model;
  private final GradientNumberFormat numberFormat;

  private final NumberFormat percentFormat;

  private final JComponent stringsPanel;
  private final JLabel startLabel;
  private final JLabel endLabel;
  private final JLabel slidingLabel;

  private final DoubleSlider2 slider;
  private final ColorGradientComponent gradientComponent;

  private final JPanel sliderAndComponent;

  /**
   * changingListener follows every limit change on the gradient strip; doneChangingListener
   * handles slider resync, labels and gradient replacement.
   */
  private final ChangingListener changingListener = new ChangingListener();
  private final GradientModelListener doneChangingListener =
      new DoneChangingListener();

  private final GradientModelListener showSlidingLabelListener =
      new ShowSlidingLabelListener();
  /**
   * Records whether cleanup must also remove showSlidingLabelListener.
   */
  private boolean addedShowSlidingLabelListener;

  public GradientChooser(ColorGradientModel model)
  {
    // Uses the builder with only the model set, so every other input keeps its default.
    this(GradientChooserInput.begin().
        model(model).
        finish());
  }

  public GradientChooser(GradientChooserInput input)
  {
    super(new GridBagLayout());

    percentFormat = DecimalFormat.getPercentInstance();
    addedShowSlidingLabelListener = false;
    model = input.getModel();
    numberFormat = input.getNumberFormat();
    model.addListener(changingListener);
    model.addListener(doneChangingListener);

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1;
    gbc.gridx = 0;
    gbc.gridy = 0;
    slider = new DoubleSlider2();
    // Every slider change pushes both endpoints to the model, and the drag start and end are
    // forwarded as the model's change bracket.
    slider.addListener(new DoubleSliderListener()
    {
      public void limitChanged(float start)
      {
        model.setStart(slider.getStart());
        model.setEnd(slider.getEnd());
      }

      public void changeStarting()
      {
        model.changeStarting();
      }

      public void changeEnding()
      {
        model.changeEnding();
      }
    });
    // The initial values come from the model; these setters fire no slider events, so the model is
    // not written back to.
    slider.setStart(model.getStart());
    slider.setEnd(model.getEnd());

    ColorGradient currentGradient = model.getGradient();
    gradientComponent =
        new ColorGradientComponent(currentGradient, slider.getHalfWidth());
    gradientComponent.setStart(model.getStart());
    gradientComponent.setEnd(model.getEnd());
    gradientComponent.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        // MouseAdapter has no isEnabled, so this checks the GradientChooser's enabled state, which
        // setEnabled propagates.
        if (!isEnabled())
        {
          return;
        }

        GradientChooser.this.showGradientDialog();
      }
    });
    // A single-column grid stacks the slider directly above the gradient strip at equal heights.
    sliderAndComponent = new JPanel(new GridLayout(0, 1));
    sliderAndComponent.add(slider);
    sliderAndComponent.add(gradientComponent);
    add(sliderAndComponent, gbc);

    // Adding the strings panel
    gbc.gridy++;
    stringsPanel = new JPanel(new GridBagLayout());
    startLabel = new JLabel();
    endLabel = new JLabel();
    slidingLabel = new JLabel();
    slidingLabel.setVisible(false);

    GridBagConstraints stringsPanelGbc = new GridBagConstraints();
    stringsPanelGbc.anchor = GridBagConstraints.WEST;
    stringsPanelGbc.fill = GridBagConstraints.NONE;
    stringsPanelGbc.weightx = 1;
    stringsPanelGbc.gridx = 0;
    stringsPanelGbc.gridy = 0;
    stringsPanel.add(startLabel, stringsPanelGbc);
    stringsPanelGbc.gridx = 1;
    stringsPanelGbc.anchor = GridBagConstraints.CENTER;
    stringsPanel.add(slidingLabel, stringsPanelGbc);
    stringsPanelGbc.gridx = 2;
    stringsPanelGbc.anchor = GridBagConstraints.EAST;
    stringsPanel.add(endLabel, stringsPanelGbc);
    add(stringsPanel, gbc);

    if (input.isShowSlidingLabel())
    {
      model.addListener(showSlidingLabelListener);
      this.addedShowSlidingLabelListener = true;
    }

    // Passing true skips revalidate and repaint while the component is still being built.
    updateStringsPanel(true);
  }

  private void updateStringsPanel(boolean isCreating)
  {
    ColorGradientValueType valueType = model.getValueType();
    if (ColorGradientValueType.UNSET == valueType)
    {
      stringsPanel.setVisible(false);
    }
    else
    {
      stringsPanel.setVisible(true);

      String formattedStart =
          ColorGradientEndpointFormatting.getFormattedStart(model, numberFormat);
      startLabel.setText(formattedStart);

      String formattedEnd =
          ColorGradientEndpointFormatting.getFormattedEnd(model, numberFormat);
      endLabel.setText(formattedEnd);
    }

    // The labels row is pinned to the slider row's width, so the end label sits under the right
    // end.
    stringsPanel.setPreferredSize(new Dimension(sliderAndComponent.getPreferredSize().width, startLabel.
        getPreferredSize().height));

    if (!isCreating)
    {
      revalidate();
      repaint();
    }
  }

  /**
   * Turns a fraction into text in the model's value range. Example for INTEGER with start 10 and
   * end 50: ratio 0.25 gives round(10 + 0.25*40) = 20.
   */
  private String formatValue(float ratio)
  {
    ColorGradientValueType valueType = model.getValueType();
    switch (valueType)
    {
      case UNSET:
      case STRING:
      case PERCENTAGE:
        return percentFormat.format(ratio);
      case INTEGER:
      {
        long start = model.getStartInteger();
        long end = model.getEndInteger();
        long diff = Math.abs(end - start);

        long min = Math.min(start, end);
        long max = Math.max(start, end);
        long value = Math.round(min + ratio * diff);
        return numberFormat.formatInteger(value, min, max);
      }
      case DECIMAL:
      {
        double start = model.getStartDecimal();
        double end = model.getEndDecimal();
        double diff = Math.abs(end - start);

        double min = Math.min(start, end);
        double max = Math.max(start, end);
        double value = min + ratio * diff;
        return numberFormat.formatDecimal(value, min, max);
      }
    }

    // Reached only for a value type with no case above; a null type would already have thrown at
    // the switch.
    throw new IllegalArgumentException("Unexpected value-type " + valueType);
  }

  /**
   * Undoes each addListener made by the constructor, including the optional sliding-label
   * listener.
   */
  public void cleanup()
  {
    if (addedShowSlidingLabelListener)
    {
      model.removeListener(showSlidingLabelListener);
    }
    model.removeListener(doneChangingListener);
    model.removeListener(changingListener);
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    // Passed down so the slider's and the gradient strip's mouse handlers ignore input while the
    // chooser is disabled.
    super.setEnabled(enabled);
    slider.setEnabled(enabled);
    gradientComponent.setEnabled(enabled);
  }

  private void showGradientDialog()
  {
    ColorGradientSetupDialog dialog =
        new ColorGradientSetupDialog(this, model, numberFormat);
    dialog.setVisible(true);
  }

  private class ChangingListener extends GradientModelAdapter
  {
    @Override
    public void limitChanged()
    {
      gradientComponent.setStart(model.getStart());
      gradientComponent.setEnd(model.getEnd());
    }
  }

  private class DoneChangingListener extends GradientModelAdapter
  {
    /**
     * True from changeStarting until changeEnding, that is, during a drag or dialog edit.
     */
    private boolean isChanging = false;

    @Override
    public void endpointsChanged()
    {
      updateStringsPanel(false);
    }

    @Override
    public void changeStarting()
    {
      isChanging = true;
    }

    @Override
    public void limitChanged()
    {
      // During a change the slider already shows these values, so writing them back is skipped;
      // changeEnding resyncs it afterward.
      if (!isChanging)
      {
        updateSlider();
      }

      // The argument is inverted: during a change it passes false, which revalidates and repaints;
      // outside a change only the texts and size are updated.
      updateStringsPanel(!isChanging);
    }

    @Override
    public void gradientChanged()
    {
      updateGradient();
    }

    @Override
    public void changeEnding()
    {
      isChanging = false;
      updateSlider();
    }

    private void updateGradient()
    {
      gradientComponent.setGradient(model.getGradient());
    }

    private void updateSlider()
    {
      slider.setStart(model.getStart());
      slider.setEnd(model.getEnd());

      gradientComponent.setStart(model.getStart());
      gradientComponent.setEnd(model.getEnd());
    }
  }

  /**
   * During a change it hides the start and end labels and shows one centred label with the current
   * range.
   */
  private class ShowSlidingLabelListener extends GradientModelAdapter
  {
    private float oldStart;
    private float oldEnd;
    private String oldStartStr;
    private String oldEndStr;

    private ShowSlidingLabelListener()
    {
    }

    @Override
    public void changeStarting()
    {
      updateStart();
      updateEnd();
      startLabel.setVisible(false);
      endLabel.setVisible(false);
      slidingLabel.setVisible(true);
    }

    @Override
    public void changeEnding()
    {
      slidingLabel.setVisible(false);
      startLabel.setVisible(true);
      endLabel.setVisible(true);
    }

    private void updateStart()
    {
      float newStart = model.getStart();
      oldStart = newStart;

      oldStartStr = formatValue(model.getStart());
    }

    private void updateEnd()
    {
      float newEnd = model.getEnd();
      oldEnd = newEnd;
      oldEndStr = formatValue(model.getEnd());
    }

    @Override
    public void limitChanged()
    {
      float newStart = model.getStart();
      // Formatted strings are cached and rebuilt only when the fraction changed or has never been
      // formatted.
      if (oldStartStr == null || oldStart != newStart)
      {
        updateStart();
      }

      float newEnd = model.getEnd();
      if (oldEndStr == null || oldEnd != newEnd)
      {
        updateEnd();
      }

      // The lower fraction's text is always written first, whichever handle it belongs to.
      if (model.getStart() < model.getEnd())
      {
        slidingLabel.setText(String.format("%s - %s", oldStartStr, oldEndStr));
      }
      else
      {
        slidingLabel.setText(String.format("%s - %s", oldEndStr, oldStartStr));
      }
    }
  }
}
