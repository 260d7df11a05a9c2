/*
 * Modal dialog that lets the user either pick one of the model's predefined color gradients or
 * build a custom one from a start color, an end color and any number of threshold points in
 * between. Each point is a ColorGradientPointWidget row. Edits to a row's value or color go
 * through updateCustomGradientSetupAndPreview, which rebuilds a CustomColorGradientSetup from the
 * whole pointWidgets list and stores the result, or a parse error, in
 * currentGradientInterpretOutcome. The preview, copy and confirm all read that outcome.
 * updateWithCustomGradient replaces every row from a setup taken from the model, a predefined
 * gradient or the clipboard. The model's setters are called only from confirmPressed.
 */
package com.zalvevio.api.clc.editors.graphics.gradient;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.editors.clipboard.ClipboardTools;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientComponent;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.gradient.CustomColorGradientSetup.GradientType;
import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.clc.graphics.components.SmoothColorGradient;
import com.zalvevio.api.clc.gui.components.WarningLabel;
import com.zalvevio.api.clc.gui.components.number.InterpretedNumber;
import com.zalvevio.api.clc.gui.components.number.InterpretedNumber.InterpretedDecimal;
import com.zalvevio.api.clc.gui.components.number.InterpretedNumber.InterpretedInteger;
import com.zalvevio.api.clc.gui.components.number.InterpretedNumber.InterpretedPercentage;
import com.zalvevio.api.clc.gui.events.AnyChangeDocumentListener;
import com.zalvevio.api.clc.gui.wizard.CopyPasteStringKeyHelper;
import com.zalvevio.api.clc.util.NonNegativeCount;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.actions.framework.toolbar.ActionIconLabel;
import com.zalvevio.api.free.gui.components.ColorPickerLabel;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog whose OK button commits the choice to the ColorGradientModel through confirmPressed; no
 * other method here calls the model's setters, so Cancel leaves the model as it was.
 */
public class ColorGradientSetupDialog extends ClcDialog {

    /**
     * Placeholder shown in the preview whenever the custom rows cannot be interpreted; it is also
     * the preview's gradient until updateWithCustomGradient sets the real one.
     */
    private static final ColorGradient CUSTOM_GRADIENT_UNAVAILABLE = SmoothColorGradient.ofColors(Color.LIGHT_GRAY, Color.GRAY);

    private static final long serialVersionUID = 1L;

    /**
     * Result of interpreting the point rows. The parseError factory leaves the setup null and
     * forSetup leaves the error null; every reader treats a non-null error as the invalid case.
     */
    private static class CustomGradientInterpretOutcome {

        private final String parseError;
        private final CustomColorGradientSetup setup;

        public CustomGradientInterpretOutcome(String parseError, CustomColorGradientSetup setup) {
            this.parseError = parseError;
            this.setup = setup;
        }

        public String getParseError() {
            return parseError;
        }

        public CustomColorGradientSetup getSetup() {
            return setup;
        }

        public static CustomGradientInterpretOutcome parseError(String parseError) {
            return new CustomGradientInterpretOutcome(parseError, null);
        }

        public static CustomGradientInterpretOutcome forSetup(CustomColorGradientSetup setup) {
            return new CustomGradientInterpretOutcome(null, setup);
        }

    }
    /**
     * Supplies the predefined gradients, the stored custom setup, and the value type and endpoints
     * that drive validation; it is written only in confirmPressed.
     */
    private final ColorGradientModel model;
    /**
     * Used only to format the fixed values shown in the start and end rows.
     */
    private final GradientNumberFormat endpointNumberFormat;
    private final JRadioButton predefinedGradientsRadioButton;
    private final JComboBox<ColorGradient> predefinedGradientComboBox;
    private final CustomizePredefinedAction customizePredefinedAction;
    private final JRadioButton customGradientsRadioButton;

    /**
     * Shows the gradient instantiated from the current outcome, or the placeholder when the rows
     * contain a parse error.
     */
    private final ColorGradientComponent customGradientPreviewComponent;
    /**
     * Holds the current parse error as its tooltip message and is cleared once the rows interpret
     * again.
     */
    private final WarningLabel customGradientPreviewWarningLabel;
    // Non-zero while the widgets are being filled in, so their change events do not rebuild the setup
    private final NonNegativeCount customGradientUpdatingCount = new NonNegativeCount();

    /**
     * Chooses between SMOOTH and STEP; its item listener reapplies the end row's restrictions and
     * rebuilds the setup.
     */
    private final JComboBox<GradientType> customGradientTypeComboBox;
    /**
     * Rows in display order. Once filled, index 0 is the start row and the last index is the end
     * row, because those two cannot be deleted and every insert lands between them.
     */
    private final List<ColorGradientPointWidget> pointWidgets = new ArrayList<>();
    /**
     * Grid inside the scroll pane; rebuildCustomPointsPanel rebuilds it from pointWidgets after
     * every insert, delete or refill.
     */
    private final JPanel pointsContents;
    private final CopyCustomGradientAction copyCustomGradientAction;
    private final PasteCustomGradientAction pasteCustomGradientAction;

    /**
     * Latest interpretation of the custom rows; replaced by updateWithCustomGradient and
     * updateCustomGradientSetup, and read by the preview, confirmPressed, the copy action and
     * updateEnabled.
     */
    private CustomGradientInterpretOutcome currentGradientInterpretOutcome;

    /**
     * Builds a single-column form and fills the custom rows from the model's stored setup. Only
     * then does it select the radio button that matches the model, because that selection fires
     * updateEnabled, which needs the rows to exist.
     */
    public ColorGradientSetupDialog(JComponent owner, ColorGradientModel model, GradientNumberFormat numberFormat) {
        super(SwingUtilities.getWindowAncestor(owner), "OK", "Cancel", null);
        setTitle("Configure gradient");
        this.model = model;
        this.endpointNumberFormat = numberFormat;

        // Every component goes in column 0, and gridy is incremented after each add to stack the
        // rows. Fill BOTH with weightx 1 stretches each row to the dialog's width.
        JPanel component = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(0, 0, 5, 0);
        constraints.gridx = 0;
        constraints.gridy = 0;

        // defaultInsets keeps a 5-pixel gap below each row; indentInsets adds 20 pixels on the
        // left so the controls under a radio button appear nested. Reusing one constraints object
        // works because GridBagLayout copies the constraints on each add.
        Insets defaultInsets = constraints.insets;
        Insets indentInsets = new Insets(defaultInsets.top, defaultInsets.left + 20, defaultInsets.bottom, defaultInsets.right);

        predefinedGradientsRadioButton = new JRadioButton("Predefined gradient");
        // Both radio buttons re-run updateEnabled on any item change. Selecting one deselects the
        // other through the ButtonGroup, so both listeners fire and the active half of the dialog
        // is refreshed.
        predefinedGradientsRadioButton.addItemListener(e -> {
            updateEnabled();
        });
        component.add(predefinedGradientsRadioButton, constraints);
        constraints.gridy++;

        predefinedGradientComboBox = new JComboBox<>(model.getGradients());
        // Preselects the model's current choice; the Customize action and confirmPressed read the
        // selection back from this combo box.
        predefinedGradientComboBox.setSelectedIndex(model.getSelectedIndex());
        predefinedGradientComboBox.setRenderer(new GradientListCellRenderer(predefinedGradientComboBox));
        constraints.insets = indentInsets;
        component.add(predefinedGradientComboBox, constraints);
        constraints.gridy++;

        customizePredefinedAction = new CustomizePredefinedAction();
        JPanel predefinedButtonsPanel = createButtonPanelWith(customizePredefinedAction);
        // Right-aligns the button row, then restores WEST for the rows that follow.
        constraints.anchor = GridBagConstraints.EAST;
        component.add(predefinedButtonsPanel, constraints);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridy++;

        constraints.insets = defaultInsets;
        customGradientsRadioButton = new JRadioButton("Custom gradient");
        customGradientsRadioButton.addItemListener(e -> {
            updateEnabled();
        });
        component.add(customGradientsRadioButton, constraints);
        constraints.gridy++;

        constraints.insets = indentInsets;
        customGradientPreviewComponent = new ColorGradientComponent(CUSTOM_GRADIENT_UNAVAILABLE);
        customGradientPreviewWarningLabel = WarningLabel.begin().messageInTooltip().finish();

        // The preview stretches horizontally, while the warning label at weightx 0 keeps only its
        // preferred width at the right.
        JPanel customGradientPreviewPanel = new JPanel(new GridBagLayout());
        GridBagConstraints customGradientConstraints = new GridBagConstraints();
        customGradientConstraints.gridx = 0;
        customGradientConstraints.gridy = 0;
        customGradientConstraints.fill = GridBagConstraints.HORIZONTAL;
        customGradientConstraints.weightx = 1.0;
        customGradientPreviewPanel.add(customGradientPreviewComponent, customGradientConstraints);
        customGradientConstraints.gridx++;
        customGradientConstraints.weightx = 0.0;
        customGradientPreviewPanel.add(customGradientPreviewWarningLabel, customGradientConstraints);
        component.add(customGradientPreviewPanel, constraints);
        constraints.gridy++;

        customGradientTypeComboBox = new JComboBox<>(GradientType.values());
        customGradientTypeComboBox.setRenderer(new CustomGradientTypeRenderer());
        // updateByGradientType runs even while updateWithCustomGradient is filling the rows. The
        // setup rebuild is suppressed at that time by customGradientUpdatingCount.
        customGradientTypeComboBox.addItemListener(e -> {
            updateByGradientType();
            updateCustomGradientSetupAndPreview();
        });
        component.add(customGradientTypeComboBox, constraints);
        constraints.gridy++;

        pointsContents = new JPanel(new GridBagLayout());
        JScrollPane scrollPane = new JScrollPane(pointsContents);

        // Only the scroll pane gets vertical weight, so it absorbs extra height when the dialog is
        // resized. Resetting weighty keeps the later rows at their preferred height.
        constraints.weighty = 1.0;
        component.add(scrollPane, constraints);
        constraints.weighty = 0;
        constraints.gridy++;

        copyCustomGradientAction = new CopyCustomGradientAction();
        pasteCustomGradientAction = new PasteCustomGradientAction();
        JPanel customButtonsPanel = createButtonPanelWith(copyCustomGradientAction, pasteCustomGradientAction);
        constraints.anchor = GridBagConstraints.EAST;
        component.add(customButtonsPanel, constraints);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridy++;

        // Grouping makes the two options mutually exclusive.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(predefinedGradientsRadioButton);
        buttonGroup.add(customGradientsRadioButton);
        // Seeds the outcome from the model's stored setup; updateWithCustomGradient on the next
        // line sets the same outcome and fills the rows.
        currentGradientInterpretOutcome = CustomGradientInterpretOutcome.forSetup(model.getCustomGradient());

        updateWithCustomGradient(model.getCustomGradient());
        // Selecting a radio button after the rows exist fires its item listener, and therefore
        // updateEnabled, which enables or disables every row and the OK button.
        if (model.isUseCustomGradient()) {
            customGradientsRadioButton.setSelected(true);
        } else {
            predefinedGradientsRadioButton.setSelected(true);
        }
        setComponent(component);
        // DOCUMENT_MODAL blocks input to the other windows of the owner's document while the
        // dialog is open.
        setModalityType(ModalityType.DOCUMENT_MODAL);
        setSize(350, 450);
        // Centres the dialog on the owner, then moves it 50 pixels down.
        setLocationRelativeTo(owner);
        Point location = getLocation();
        location.y += 50;
        setLocation(location);

    }

    /**
     * Lays out a horizontal row of buttons; the leading glue takes the spare width, so the buttons
     * sit at the right edge.
     */
    private static JPanel createButtonPanelWith(ClcAction... actions) {
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
        buttonsPanel.add(Box.createHorizontalGlue());
        for (ClcAction action : actions) {
            buttonsPanel.add(new JButton(action));
        }
        return buttonsPanel;
    }

    @Override
    protected void confirmPressed() {
        model.setSelectedIndex(predefinedGradientComboBox.getSelectedIndex());
        CustomColorGradientSetup setup = currentGradientInterpretOutcome.getSetup();
        if (setup != null) {
            model.setCustomGradient(setup);
        } else {
            ClcMessages.showWarning(getRootPane(),
                    "The custom gradient setup was invalid and will not be updated (" + currentGradientInterpretOutcome.getParseError() + ")",
                    "Invalid custom gradient");
        }
        model.setUseCustomGradient(customGradientsRadioButton.isSelected());

        super.confirmPressed();
    }

    /**
     * Replaces every row from setup: a fixed start row, one editable row per intermediate point
     * and a fixed end row. The outcome and preview are set directly from setup first. The widget
     * changes below run while customGradientUpdatingCount is raised, so they do not rebuild the
     * setup themselves.
     */
    private void updateWithCustomGradient(CustomColorGradientSetup setup) {
        currentGradientInterpretOutcome = CustomGradientInterpretOutcome.forSetup(setup);
        updateCustomGradientPreview();

        // The count is raised around all the widget changes. The finally block lowers it even if
        // an unsupported point type throws, so later edits are not left suppressed.
        customGradientUpdatingCount.increment();
        try {
            // Fires the type combo box's listener while the old rows, or none on first use, are
            // still in place. That is why updateByGradientType is called again at the end.
            customGradientTypeComboBox.setSelectedItem(setup.getGradientType());
            pointWidgets.clear();

            StartPointColorGradientPointWidget startPointWidget = new StartPointColorGradientPointWidget();
            // The restrictions are set before the value, so the value listener's call to validate
            // returns early for this non-editable row.
            startPointWidget.setCanEditValue(false);
            startPointWidget.setCanDelete(false);
            // The start row shows the model's own start value, formatted by
            // ColorGradientEndpointFormatting. updateCustomGradientSetup never reads this text
            // back; it uses only the row's color.
            startPointWidget.setFormattedValue(ColorGradientEndpointFormatting.getFormattedStart(model, endpointNumberFormat));
            startPointWidget.setColor(setup.getStartColor());
            pointWidgets.add(startPointWidget);

            // Each point is written back as text in the notation it was stored with. For example,
            // a RelativePoint with fraction 0.25 is shown through formatPercentage(0.25), and an
            // IntegerPoint through formatInteger.
            List<? extends CustomColorGradientSetup.CustomColorGradientPoint> points = setup.getPoints();
            for (CustomColorGradientSetup.CustomColorGradientPoint point : points) {
                ColorGradientPointWidget widget = new ColorGradientPointWidget();
                if (point instanceof CustomColorGradientSetup.DecimalPoint) {
                    CustomColorGradientSetup.DecimalPoint decimalPoint = (CustomColorGradientSetup.DecimalPoint) point;
                    widget.setFormattedValue(InterpretedNumber.formatDecimal(decimalPoint.getValue()));
                } else if (point instanceof CustomColorGradientSetup.IntegerPoint) {
                    CustomColorGradientSetup.IntegerPoint integerPoint = (CustomColorGradientSetup.IntegerPoint) point;
                    widget.setFormattedValue(InterpretedNumber.formatInteger(integerPoint.getValue()));
                } else if (point instanceof CustomColorGradientSetup.RelativePoint) {
                    CustomColorGradientSetup.RelativePoint relativePoint = (CustomColorGradientSetup.RelativePoint) point;
                    widget.setFormattedValue(InterpretedNumber.formatPercentage(relativePoint.getFraction()));
                } else {
                    // Only the three point kinds above can be turned into text; any other kind
                    // aborts the fill.
                    throw new UnsupportedOperationException("Unexpected point " + point);
                }
                widget.setColor(point.getColor());
                pointWidgets.add(widget);
            }

            // The end row uses BEFORE mode, so its insert button adds a row above it and the end
            // row stays last.
            EndPointColorGradientPointWidget endPointWidget = new EndPointColorGradientPointWidget();
            endPointWidget.setCanEditValue(false);
            endPointWidget.setCanDelete(false);
            endPointWidget.setFormattedValue(ColorGradientEndpointFormatting.getFormattedEnd(model, endpointNumberFormat));
            endPointWidget.setColor(setup.getEndColor());
            pointWidgets.add(endPointWidget);
        } finally {
            customGradientUpdatingCount.decrement();
        }

        // Rebuilds the grid from the new list, then applies the STEP or SMOOTH restrictions to the
        // new end row.
        rebuildCustomPointsPanel();
        updateByGradientType();
    }

    /**
     * Only the end row depends on the gradient type. STEP disables and hides the end row's color
     * picker and insert button; SMOOTH restores both. The empty check covers the combo box
     * listener firing before any rows exist.
     */
    private void updateByGradientType() {
        if (pointWidgets.isEmpty()) {
            return;
        }
        ColorGradientPointWidget endPointWidget = pointWidgets.get(pointWidgets.size() - 1);
        GradientType gradientType = (GradientType) customGradientTypeComboBox.getSelectedItem();
        switch (gradientType) {
            case SMOOTH:
                endPointWidget.setCanEditColor(true);
                endPointWidget.setCanInsertNextTo(true);
                break;
            case STEP:
                CustomColorGradientSetup.assertEndColorInStepIgnored();
                endPointWidget.setCanEditColor(false);
                endPointWidget.setCanInsertNextTo(false);
                break;
            default:
                // Do nothing
                break;
        }
    }

    /**
     * Lays out each row in six columns: color picker, value field, warning label, a glue cell that
     * takes all spare width, the delete button and the insert button. A final glue cell spans the
     * six columns with weighty 1 and takes the leftover height, which keeps the rows packed at the
     * top of the scroll pane.
     */
    private void rebuildCustomPointsPanel() {
        pointsContents.removeAll();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.insets = new Insets(0, 5, 0, 0);
        for (int i = 0; i < pointWidgets.size(); i++) {
            ColorGradientPointWidget pointWidget = pointWidgets.get(i);
            pointsContents.add(pointWidget.getColorLabel(), constraints);
            constraints.gridx++;
            pointsContents.add(pointWidget.getValueField(), constraints);
            constraints.gridx++;
            pointsContents.add(pointWidget.getWarningLabel(), constraints);
            constraints.gridx++;
            constraints.weightx = 1.0;
            pointsContents.add(Box.createHorizontalGlue(), constraints);
            constraints.weightx = 0.0;
            constraints.gridx++;
            pointsContents.add(pointWidget.getDeleteButton(), constraints);
            constraints.gridx++;
            pointsContents.add(pointWidget.getInsertButton(), constraints);
            constraints.gridx++;
            constraints.gridx = 0;
            constraints.gridy++;
        }
        constraints.gridwidth = 6;
        constraints.weighty = 1.0;
        pointsContents.add(Box.createVerticalGlue(), constraints);
        // Components were removed and re-added after the panel was shown, so the layout must be
        // redone and the panel repainted for the change to appear.
        pointsContents.revalidate();
        pointsContents.repaint();
    }

    /**
     * Converts the selected predefined gradient into an editable custom setup, loads it into the
     * rows and switches to the custom option; the model is untouched until OK.
     */
    private class CustomizePredefinedAction extends DefaultClcAction {

        private static final long serialVersionUID = 1L;

        @Override
        public String getName() {
            return "Customize";
        }

        @Override
        protected void execute(ActionEvent e) {
            ColorGradient selectedGradient = (ColorGradient) predefinedGradientComboBox.getSelectedItem();
            CustomColorGradientSetup customSetup = CustomColorGradientSetup.createFrom(selectedGradient);
            updateWithCustomGradient(customSetup);
            customGradientsRadioButton.setSelected(true);
        }

    }

    /**
     * One row of the custom editor. It is not itself a component: it owns the row's controls,
     * which rebuildCustomPointsPanel places in the grid, and it edits the dialog's shared
     * pointWidgets list when rows are inserted or deleted.
     */
    private class ColorGradientPointWidget {

        private final ColorPickerLabel colorLabel = new GradientColorPicker();
        private final JTextField valueField = new JTextField(8);

        private final WarningLabel warningLabel = WarningLabel.begin().messageInTooltip().finish();
        /**
         * Both insert actions exist for every row, but insertButton wraps only the one chosen by
         * InsertMode.
         */
        private final ClcAction insertAfterAction = new InsertAfterAction();
        private final ClcAction insertBeforeAction = new InsertBeforeAction();
        private final ActionIconLabel insertButton;
        private final ClcAction deleteAction = new DeleteRowAction();
        private final ActionIconLabel deleteButton = new ActionIconLabel(deleteAction, ClcIconSize.size16);

        /**
         * enabled follows the dialog's radio selection, while the can-flags are fixed per kind of
         * row; updateByEnabled combines them.
         */
        private boolean enabled = true;
        private boolean canEditColor = true;
        private boolean canEditValue = true;
        private boolean canDelete = true;
        private boolean canInsertNextTo = true;

        public enum InsertMode {

            BEFORE, AFTER
        }

        public ColorGradientPointWidget() {
            this(InsertMode.AFTER);
        }

        public ColorGradientPointWidget(InsertMode insertMode) {
            super();
            if (InsertMode.AFTER == insertMode) {
                insertButton = new ActionIconLabel(insertAfterAction, ClcIconSize.size16);
            } else {
                insertButton = new ActionIconLabel(insertBeforeAction, ClcIconSize.size16);
            }
            valueField.getDocument().addDocumentListener(new FieldListener());
        }

        public void setFormattedValue(String formattedValue) {
            valueField.setText(formattedValue);
        }

        public String getFormattedValue() {
            return valueField.getText();
        }

        /**
         * Trims surrounding whitespace before parsing, so a field holding only spaces is parsed
         * the same as an empty one.
         */
        public InterpretedNumber getValue() {
            return InterpretedNumber.parse(StringUtils.trimToEmpty(getFormattedValue()));
        }

        public WarningLabel getWarningLabel() {
            return warningLabel;
        }

        public void setColor(Color color) {
            colorLabel.setColor(color);
        }

        public Color getColor() {
            return colorLabel.getColor();
        }

        public void setCanEditValue(boolean canEdit) {
            this.canEditValue = canEdit;
            updateByEnabled();
        }

        /**
         * Set false to hide the color picker label; the point then keeps its current color.
         */
        public void setCanEditColor(boolean canEditColor) {
            this.canEditColor = canEditColor;
            updateByEnabled();
        }

        public void setCanDelete(boolean canDelete) {
            this.canDelete = canDelete;
            updateByEnabled();
        }

        public void setCanInsertNextTo(boolean canDuplicate) {
            this.canInsertNextTo = canDuplicate;
            updateByEnabled();
        }

        public JTextField getValueField() {
            return valueField;
        }

        public ColorPickerLabel getColorLabel() {
            return colorLabel;
        }

        public ActionIconLabel getInsertButton() {
            return insertButton;
        }

        public ActionIconLabel getDeleteButton() {
            return deleteButton;
        }

        public void setEnabled(boolean enabled) {
            // Acts only on a real change, which avoids redundant updates when updateEnabled runs
            // over every row.
            if (this.enabled != enabled) {
                this.enabled = enabled;
                updateByEnabled();
            }
        }

        /**
         * Each control is usable only when the row is enabled and its capability flag allows it,
         * but visibility depends on the flag alone. A disabled row keeps its buttons visible but
         * greyed, while a row that can never delete or insert hides them. The value field and
         * warning label are never hidden. For example, the start row shows a read-only value, its
         * color picker and only its insert button.
         */
        private void updateByEnabled() {
            colorLabel.setEnabled(enabled && canEditColor);
            valueField.setEnabled(enabled && canEditValue);
            insertAfterAction.setEnabled(enabled && canInsertNextTo);
            insertBeforeAction.setEnabled(enabled && canInsertNextTo);
            deleteAction.setEnabled(enabled && canDelete);

            colorLabel.setVisible(canEditColor);
            insertButton.setVisible(canInsertNextTo);
            deleteButton.setVisible(canDelete);
        }

        /**
         * Sets the row's warning label from its parsed value. These messages do not stop a
         * decimal, integer or percentage point from being passed to the setup. Fixed rows are
         * skipped.
         */
        public void validate() {
            if (!canEditValue) {
                return;
            }
            InterpretedNumber value = getValue();
            InterpretedNumber.Type type = value.getType();
            switch (type) {
                case BLANK:
                    warningLabel.setInfoMessage("Input a threshold");
                    break;
                case INVALID:
                    warningLabel.setMessage("Invalid threshold");
                    break;
                case DECIMAL:
                case INTEGER:
                    Number number = ((InterpretedNumber.InterpretedNumberHavingValue) value).getNumber();
                    // Absolute thresholds are checked against the range only when the model's
                    // value type is DECIMAL or INTEGER; for other types the row just gets a
                    // notice.
                    if (isFixedValuesSupportedByGradient()) {
                        double fixedStart = getFixedStart();
                        double fixedEnd = getFixedEnd();
                        // The endpoints may come in either order, so the range is taken as min to
                        // max inclusive. With start 10 and end 2 the range is 2 to 10: 7 passes,
                        // and 12 gets the outside-range notice unless its text equals an
                        // endpoint's text.
                        double min = Math.min(fixedStart, fixedEnd);
                        double max = Math.max(fixedStart, fixedEnd);
                        if ((number.doubleValue() < min || max < number.doubleValue()) && !isSameAsEndpoints()) {
                            setInfoOutsideRange();
                        } else {
                            warningLabel.clear();
                        }
                    } else {
                        warningLabel.setInfoMessage("The gradient only supports percentages. This point will be ignored.");
                    }
                    break;
                case PERCENTAGE:
                    // Percentages are held as fractions, so the allowed range is 0.0 to 1.0
                    // inclusive; a fraction of 1.5 falls outside it and gets the notice.
                    double fraction = ((InterpretedNumber.InterpretedPercentage) value).getValue();
                    if (fraction < 0.0 || 1.0 < fraction) {
                        setInfoOutsideRange();
                    } else {
                        warningLabel.clear();
                    }
                    break;
                default:
                    // Do nothing
                    break;
            }
        }

        /**
         * Compares raw text, not numbers, with the text shown in the first and last rows. For
         * example, "10" matches a start row showing "10" but not one showing "10.0".
         */
        private boolean isSameAsEndpoints() {
            String formattedValue = getFormattedValue();
            ColorGradientPointWidget firstPoint = pointWidgets.get(0);
            if (formattedValue.equals(firstPoint.getFormattedValue())) {
                return true;
            }
            ColorGradientPointWidget lastPoint = pointWidgets.get(pointWidgets.size() - 1);
            if (formattedValue.equals(lastPoint.getFormattedValue())) {
                return true;
            }
            return false;
        }

        private void setInfoOutsideRange() {
            warningLabel.setInfoMessage("The point is outside the range of the gradient and will be ignored.");
        }

        /**
         * Override me to adjust value for the widget which is being inserted.
         */
        protected String getValueForCopyWidget() {
            return getFormattedValue();
        }
        
        /**
         * A new row is always a plain editable row in AFTER mode, even when copied from the start
         * or end row. It takes this row's color and the value from getValueForCopyWidget.
         */
        private ColorGradientPointWidget copyWidget() {
            ColorGradientPointWidget newWidget = new ColorGradientPointWidget();
            
            newWidget.setFormattedValue(getValueForCopyWidget());
            newWidget.setColor(getColor());
            
            return newWidget;
        }

        /**
         * After the base class handles the new color, the setup and preview are rebuilt so the
         * change shows at once.
         */
        private class GradientColorPicker extends ColorPickerLabel {

            private static final long serialVersionUID = 1L;

            @Override
            protected void colorChosen(Color newColor) {
                super.colorChosen(newColor);
                updateCustomGradientSetupAndPreview();
            }

        }

        /**
         * Reacts to every document change but acts only when the parsed value differs from the
         * last value it acted on. lastValue starts as null, so the first change always acts. It
         * validates even while customGradientUpdatingCount is raised; only the setup rebuild is
         * suppressed then.
         */
        private class FieldListener extends AnyChangeDocumentListener {

            private InterpretedNumber lastValue;

            @Override
            protected void update() {
                InterpretedNumber value = getValue();
                if (lastValue == null || lastValue.isSameAs(value) == false) {
                    validate();
                    updateCustomGradientSetupAndPreview();
                    lastValue = value;
                }
            }
        }

        private class InsertAfterAction extends DefaultClcAction {

            private static final long serialVersionUID = 1L;

            @Override
            public String getName() {
                return "Insert below";
            }

            @Override
            public ClcIcon createIcon() {
                return new DefaultClcIcon("actions/insert_row_after");
            }

            /**
             * Places the copy directly below this row at index + 1, redraws the grid and rebuilds
             * the setup; for the start row at index 0 the copy becomes index 1.
             */
            @Override
            protected void execute(ActionEvent e) {
                ColorGradientPointWidget newWidget = copyWidget();
                int indexOfThis = pointWidgets.indexOf(ColorGradientPointWidget.this);
                pointWidgets.add(indexOfThis + 1, newWidget);
                rebuildCustomPointsPanel();
                updateCustomGradientSetupAndPreview();
            }
        }

        private class InsertBeforeAction extends DefaultClcAction {

            private static final long serialVersionUID = 1L;

            @Override
            public String getName() {
                return "Insert above";
            }

            @Override
            public ClcIcon createIcon() {
                return new DefaultClcIcon("actions/insert_row_before");
            }

            /**
             * Places the copy at this row's index and pushes this row down; for the end row the
             * copy lands just before it, so the end row stays last.
             */
            @Override
            protected void execute(ActionEvent e) {
                ColorGradientPointWidget newWidget = copyWidget();
                int indexOfThis = pointWidgets.indexOf(ColorGradientPointWidget.this);
                pointWidgets.add(indexOfThis, newWidget);
                rebuildCustomPointsPanel();
                updateCustomGradientSetupAndPreview();
            }
        }

        private class DeleteRowAction extends DefaultClcAction {

            private static final long serialVersionUID = 1L;

            @Override
            public String getName() {
                return "Delete";
            }

            @Override
            public ClcIcon createIcon() {
                return new DefaultClcIcon("actions/delete_row");
            }

            /**
             * Removes this row by identity, since these row classes do not override equals. The
             * fixed rows hide and disable this action, so only editable rows reach it.
             */
            @Override
            protected void execute(ActionEvent e) {
                pointWidgets.remove(ColorGradientPointWidget.this);
                rebuildCustomPointsPanel();
                updateCustomGradientSetupAndPreview();
            }
        }

    }
    
    /**
     * Start row. A row inserted below it copies its value for DECIMAL and INTEGER types and starts
     * at 0% for the other types, the start of the relative range.
     */
    private class StartPointColorGradientPointWidget extends ColorGradientPointWidget {
        
        public StartPointColorGradientPointWidget() {
            super();
        }

        @Override
        protected String getValueForCopyWidget() {
            ColorGradientValueType valueType = model.getValueType();
            switch (valueType) {
                case DECIMAL:
                case INTEGER:
                    return super.getValueForCopyWidget();
                case PERCENTAGE:
                case STRING:
                case UNSET:
                    return InterpretedNumber.formatPercentage(0.0);
                default:
                    throw new IllegalArgumentException("Unexpected value-type");
            }
        }
               
    }    

    /**
     * End row in BEFORE mode. A row inserted above it copies its value for DECIMAL and INTEGER
     * types and starts at 100% for the other types, the end of the relative range.
     */
    private class EndPointColorGradientPointWidget extends ColorGradientPointWidget {
        
        public EndPointColorGradientPointWidget() {
            super(ColorGradientPointWidget.InsertMode.BEFORE);
        }

        @Override
        protected String getValueForCopyWidget() {
            ColorGradientValueType valueType = model.getValueType();
            switch (valueType) {
                case DECIMAL:
                case INTEGER:
                    return super.getValueForCopyWidget();
                case PERCENTAGE:
                case STRING:
                case UNSET:
                    return InterpretedNumber.formatPercentage(1.0);
                default:
                    throw new IllegalArgumentException("Unexpected value-type");
            }
        }
               
    }    
    
    /**
     * Renders each GradientType with a caption instead of the enum name, handing the caption to
     * the default renderer: SMOOTH shows as "Continuous" and STEP as "Discrete". Any other type
     * throws.
     */
    private static class CustomGradientTypeRenderer extends DefaultListCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            GradientType gradientType = (GradientType) value;
            String caption = getCaption(gradientType);
            return super.getListCellRendererComponent(list, caption, index, isSelected, cellHasFocus);
        }

        private static String getCaption(GradientType gradientType) {
            switch (gradientType) {
                case SMOOTH:
                    return "Continuous";
                case STEP:
                    return "Discrete";
                default:
                    throw new IllegalArgumentException("Unexpected gradient type " + gradientType);
            }
        }

    }

    /**
     * Entry point for every row, color and type edit. It does nothing while
     * updateWithCustomGradient is filling the rows, because the rows are then incomplete and the
     * outcome has already been set from the setup.
     */
    private void updateCustomGradientSetupAndPreview() {
        if (customGradientUpdatingCount.isNotZero()) {
            return;
        }

        updateCustomGradientSetup();
        updateCustomGradientPreview();
    }

    /**
     * Rebuilds the setup from scratch from the current rows. Only the colors of the first and last
     * rows are used. Each row in between adds a point of its parsed kind, blank rows are skipped,
     * and any unparseable text makes the whole outcome a parse error. For example, rows start,
     * "25%", "abc", end give one invalid value, so the outcome becomes an error listing "abc".
     */
    private void updateCustomGradientSetup() {
        CustomColorGradientSetup.Builder builder = CustomColorGradientSetup.begin();
        builder.gradientType((GradientType) customGradientTypeComboBox.getSelectedItem());

        ColorGradientPointWidget startPoint = pointWidgets.get(0);
        builder.startColor(startPoint.getColor());

        Collection<String> invalidValues = new ArrayList<>();
        // Indices 1 to size-2 are the editable rows; with only the start and end rows the loop
        // does not run and the setup has no points.
        for (int i = 1; i < pointWidgets.size() - 1; i++) {
            ColorGradientPointWidget pointWidget = pointWidgets.get(i);
            InterpretedNumber value = pointWidget.getValue();
            Color color = pointWidget.getColor();
            switch (value.getType()) {
                case INVALID:
                    invalidValues.add(pointWidget.getFormattedValue());
                    break;
                case DECIMAL:
                    builder.addPoint().color(color).decimal(((InterpretedDecimal) value).getValue()).finishPoint();
                    break;
                case INTEGER:
                    builder.addPoint().color(color).integer(((InterpretedInteger) value).getValue()).finishPoint();
                    break;
                case PERCENTAGE:
                    builder.addPoint().color(color).fraction(((InterpretedPercentage) value).getValue()).finishPoint();
                    break;
                default:
                    // Do nothing
                    break;
            }

        }
        ColorGradientPointWidget endPoint = pointWidgets.get(pointWidgets.size() - 1);
        builder.endColor(endPoint.getColor());

        // The builder is finished only when every row parsed, and the result is marked as created
        // by the user; otherwise the builder is discarded.
        if (invalidValues.size() > 0) {
            String parseError = "There were invalid points: " + StringTools.enumerateExamples(invalidValues);
            currentGradientInterpretOutcome = CustomGradientInterpretOutcome.parseError(parseError);
        } else {
            builder.creator(CustomColorGradientSetup.Creator.USER);
            CustomColorGradientSetup newSetup = builder.finish();
            currentGradientInterpretOutcome = CustomGradientInterpretOutcome.forSetup(newSetup);
        }
    }

    /**
     * Shows either the placeholder with the error in the warning tooltip, or the gradient the
     * model instantiates from the setup with the warning cleared.
     */
    private void updateCustomGradientPreview() {
        String parseError = currentGradientInterpretOutcome.getParseError();
        if (parseError != null) {
            customGradientPreviewComponent.setGradient(CUSTOM_GRADIENT_UNAVAILABLE);
            customGradientPreviewWarningLabel.setMessage(parseError);
            return;
        }
        CustomColorGradientSetup setup = currentGradientInterpretOutcome.getSetup();
        ColorGradient gradient = model.instantiateCustomGradient(setup);
        customGradientPreviewWarningLabel.clear();
        customGradientPreviewComponent.setGradient(gradient);
    }

    /**
     * Copies the current setup's string form to the clipboard as a single entry; while there is a
     * parse error nothing is copied and the user is told why.
     */
    private class CopyCustomGradientAction extends DefaultClcAction {

        private static final long serialVersionUID = 1L;

        @Override
        public String getName() {
            return "Copy All";
        }

        @Override
        protected void execute(ActionEvent e) {
            String parseError = currentGradientInterpretOutcome.getParseError();
            if (parseError != null) {
                String msg = "There are validation errors (" + parseError + "). The custom gradient cannot be copied to the clipboard.";
                ClcMessages.showInformation(getRootPane(), msg, "Cannot copy");
            } else {
                CustomColorGradientSetup setup = currentGradientInterpretOutcome.getSetup();
                String string = setup.getAsString();
                ClipboardTools.copyToClipboard(Collections.singleton(string));
            }
        }

    }

    private class PasteCustomGradientAction extends DefaultClcAction {

        private static final long serialVersionUID = 1L;

        @Override
        public String getName() {
            return "Paste";
        }

        /**
         * Reads a string from the clipboard and, if CustomColorGradientSetup parses it, replaces
         * all rows through updateWithCustomGradient. Any exception thrown while parsing or
         * applying it is shown as a warning. If no string is available, the user gets an
         * information message instead.
         */
        @Override
        protected void execute(ActionEvent e) throws UnsupportedFlavorException, IOException {
            String s = CopyPasteStringKeyHelper.tryGetStringFromClipboard();
            if (s != null) {

                try {
                    CustomColorGradientSetup incomingSetup = CustomColorGradientSetup.getFromString(s);
                    updateWithCustomGradient(incomingSetup);
                } catch (Exception ex) {
                    String message = CopyPasteStringKeyHelper.getParsePastedFailedMessage(ex);
                    ClcMessages.showWarning(getRootPane(), message, "Could not paste");
                }
            } else {
                ClcMessages.showInformation(getRootPane(), "The contents of clipboard cannot be pasted here.", "Could not paste");
            }
        }

    }    

    /**
     * Enables either the predefined or the custom controls, following the selected radio button.
     * OK is enabled only while the current custom outcome has no parse error. It is called from
     * the radio buttons' listeners.
     */
    private void updateEnabled() {
        boolean predefinedSelected = predefinedGradientsRadioButton.isSelected();
        predefinedGradientComboBox.setEnabled(predefinedSelected);
        customizePredefinedAction.setEnabled(predefinedSelected);

        boolean customSelected = customGradientsRadioButton.isSelected();
        customGradientPreviewComponent.setEnabled(customSelected);

        customGradientTypeComboBox.setEnabled(customSelected);
        for (ColorGradientPointWidget widget : pointWidgets) {
            widget.setEnabled(customSelected);
        }
        copyCustomGradientAction.setEnabled(customSelected);
        pasteCustomGradientAction.setEnabled(customSelected);

        boolean confirmEnabled = currentGradientInterpretOutcome.getParseError() == null;
        getConfirmButton().setEnabled(confirmEnabled);
    }

    /**
     * True only for the DECIMAL and INTEGER value types. validate checks this before calling
     * getFixedStart or getFixedEnd, which throw for the other types.
     */
    private boolean isFixedValuesSupportedByGradient() {
        ColorGradientValueType valueType = model.getValueType();
        switch (valueType) {
            case DECIMAL:
            case INTEGER:
                return true;
            case PERCENTAGE:
            case STRING:
            case UNSET:
                return false;
            default:
                throw new IllegalArgumentException("Unexpected value-type");
        }
    }

    /**
     * Returns the model's start as a double; an integer start is widened, so 5 becomes 5.0.
     */
    private double getFixedStart() {
        ColorGradientValueType valueType = model.getValueType();
        switch (valueType) {
            case DECIMAL:
                return model.getStartDecimal();
            case INTEGER:
                return model.getStartInteger();
            case PERCENTAGE:
            case STRING:
            case UNSET:
                throw new IllegalStateException("Gradient does not have fixed values");
            default:
                throw new IllegalArgumentException("Unexpected value-type");
        }
    }

    /**
     * Returns the model's end as a double on the same rules as getFixedStart, throwing
     * IllegalStateException for types without fixed values.
     */
    private double getFixedEnd() {
        ColorGradientValueType valueType = model.getValueType();
        switch (valueType) {
            case DECIMAL:
                return model.getEndDecimal();
            case INTEGER:
                return model.getEndInteger();
            case PERCENTAGE:
            case STRING:
            case UNSET:
                throw new IllegalStateException("Gradient does not have fixed values");
            default:
                throw new IllegalArgumentException("Unexpected value-type");
        }
    }
}
