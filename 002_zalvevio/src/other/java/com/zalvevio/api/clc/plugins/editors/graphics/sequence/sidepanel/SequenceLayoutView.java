/*
 * Builds a side-panel form of Swing controls for a SequenceLayoutModel and keeps the form and the
 * model in step in both directions. createUI builds the controls once and wires each control's
 * listener to a model setter, then setPanel lays them out. updateUI copies model values back into
 * the controls, and a model listener re-enables or disables dependent controls after each model
 * change. Typed wrap lengths and tick starts reach the model only on Enter or after a 600 ms
 * pause, through one-shot timers that other controls can cancel.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.gui.dialog.ClcMessages;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.Timer;

public class SequenceLayoutView extends SidePanelView {

	private static final long serialVersionUID = 350041160112452855L;

	protected ParameterPanel panel = null;
	protected JComboBox<SpacingMode> spacingModeBox;
	protected javax.swing.JRadioButton noWrapButton;
	protected javax.swing.JRadioButton wrapButton;
	protected javax.swing.JRadioButton autoWrapButton;
	protected JTextField wrapField;
	protected JCheckBox isDoubleStrandedBox;
	protected JCheckBox isTickedBox;
	protected JCheckBox namesHideBox;
	protected JCheckBox namesLockBox;
	protected JCheckBox numbersLockBox;
	protected JComboBox<String> sequenceFormatterBox;
	protected JPanel wrapPanel;
	protected JLabel wrapLabel;
	protected JLabel wrapLabel2;
	protected ParameterPair tickPair;
	protected JTextField tickStartField;
	protected JCheckBox ticksOnPositiveStrandBox;
	protected JCheckBox showDotsBox;
	protected JCheckBox showMarksBox;
	
	/**
	 * Decides only whether setPanel adds the matching-residues-as-dots box; the box is created and
	 * updated in every case.
	 */
	protected boolean allowDots;
	
	/**
	 * createUI runs here so the controls exist before getComponent or updateUI is called; the
	 * model must be a SequenceLayoutModel, since createUI and the other methods cast it.
	 */
	public SequenceLayoutView(SequenceLayoutModel model, boolean allowDots) {
		super(model);
		this.allowDots = allowDots;
		createUI();
	}

	protected void createUI() {

		// Because panel is assigned only at the end by setPanel, this check lets getComponent and
		// updateUI call createUI repeatedly without rebuilding controls or adding listeners twice.
		if (panel == null) {

			// the model that this view shows
			final SequenceLayoutModel model = (SequenceLayoutModel) getModel();

			// spacing mode box and listener
			SpacingMode[] spacingModes = model.getSpacingModes().toArray(new SpacingMode[0]);
			// The combo lists the spacing modes in the order getSpacingModes returns them.
			spacingModeBox = new JComboBox<SpacingMode>(spacingModes);

			// change the spacing mode on the model if anything is chosen on the
			// combo box
			spacingModeBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent evt) {
					// A selection change also fires DESELECTED for the previous item, so only
					// SELECTED is forwarded; otherwise the old mode would briefly be sent to the
					// model.
					if (evt.getStateChange() == ItemEvent.SELECTED) {
						model.setSpacingMode((SpacingMode) evt.getItem());
					}
				}
			});

			// timer to protect against changing wrapping length while typing the
			// new number
			final Timer wrapTimer = new Timer(600, new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					setWrapLength();
				}
			});
			// One-shot, so setWrapLength runs once, 600 ms after the last start or restart; typing
			// 1, 2, 0 quickly sends only 120.
			wrapTimer.setRepeats(false);

			// wrapping radio buttons
			noWrapButton = new javax.swing.JRadioButton("No wrap");
			wrapButton = new javax.swing.JRadioButton("Fixed wrap:");
			autoWrapButton = new javax.swing.JRadioButton("Auto wrap");
			ButtonGroup bg = new ButtonGroup();
			bg.add(noWrapButton);
			bg.add(wrapButton);
			bg.add(autoWrapButton);
			// A radio click cancels any pending wrap-length update before setting the mode, so a
			// half-typed length is not applied after the mode has switched.
			ActionListener al = new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					wrapTimer.stop();
					// wrap modes: 1 = fixed, 2 = auto, 0 = none
					if (wrapButton.isSelected())
						model.setWrapMode(1);
					else if (autoWrapButton.isSelected())
						model.setWrapMode(2);
					else
						model.setWrapMode(0);
				}
			};

			// action listeners etc.
			noWrapButton.addActionListener(al);
			wrapButton.addActionListener(al);
			autoWrapButton.addActionListener(al);

			// wrap length field
			wrapField = new JTextField();
			wrapField.setColumns(7);
			wrapField.setHorizontalAlignment(JTextField.RIGHT);

			// Enter applies the length at once and stops the timer so the same text is not applied
			// a second time.
			wrapField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					wrapTimer.stop();
					setWrapLength();
				}
			});
			// Each typed key pushes the deadline back to 600 ms from now, so the length is applied
			// only once typing pauses.
			wrapField.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					if (wrapTimer.isRunning())
						wrapTimer.restart();
					else
						wrapTimer.start();
				}
			});

			// double stranded check box and listener
			if (model.isNucleotide()) {
				// Created only for nucleotide models and otherwise left null, which is why
				// setPanel and updateUI check isNucleotide before using it.
				isDoubleStrandedBox = new JCheckBox("Double stranded");
				isDoubleStrandedBox.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent evt) {
						model.setDoubleStranded(isDoubleStrandedBox.isSelected());
					}
				});
			}
			// numbers (ticks) check box and listener

			isTickedBox = new JCheckBox("Numbers on sequences");
			isTickedBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent evt) {
					model.setTicked(isTickedBox.isSelected());
				}
			});
			// Start tick number field and label
			// timer to protect against changing the start number while it is
			// being typed
			final Timer tickTimer = new Timer(600, new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					setTickStart();
				}
			});
			tickTimer.setRepeats(false);
			if (model.isNucleotide()) {
				ticksOnPositiveStrandBox = new JCheckBox("Numbers on plus strand");
				ticksOnPositiveStrandBox.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						// Stopping the timer here drops a pending tick-start update instead of
						// applying it.
						tickTimer.stop();
						model.setTicksOnPositiveStrand(ticksOnPositiveStrandBox.isSelected());
					}
				});
			}

			tickStartField = new JTextField();
			tickStartField.setColumns(8);
			tickStartField.setHorizontalAlignment(JTextField.RIGHT);
			tickStartField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					tickTimer.stop();
					setTickStart();
				}
			});
			tickStartField.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					if (tickTimer.isRunning())
						tickTimer.restart();
					else
						tickTimer.start();
				}
			});
			// The pair labels the start field, and its enabled state follows whether numbers are
			// shown.
			tickPair = new ParameterPair("Relative to", tickStartField);

			namesHideBox = new JCheckBox("Hide labels");
			namesHideBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent evt) {
					model.setHideNames(namesHideBox.isSelected());
				}
			});

			namesLockBox = new JCheckBox("Lock labels");
			namesLockBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent evt) {
					model.setLockNames(namesLockBox.isSelected());
				}
			});

			// numberLockBox may either "Lock numbers" or "Lock top sequence"
			// depending on the model
			numbersLockBox = model.isSequenceLocker() ? new JCheckBox("Lock top sequence") : new JCheckBox("Lock numbers");

			numbersLockBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent evt) {
					model.setLockNumbers(numbersLockBox.isSelected());
				}
			});
			// Same rule as in the model listener: numbers can be locked only when the view is not
			// wrapped and either numbers are shown or the model is a sequence locker.
			numbersLockBox.setEnabled(!model.isWrapped() && (model.isTicked() || model.isSequenceLocker()));
			if (ticksOnPositiveStrandBox != null)
				ticksOnPositiveStrandBox.setEnabled(model.isTicked());

			tickPair.setEnabled(model.isTicked());

			sequenceFormatterBox = new JComboBox<String>(model.getSequenceFormatterNames());
			// Only the width is fixed, at 150; the height keeps the combo's own preferred height.
			sequenceFormatterBox.setPreferredSize(new Dimension(150, sequenceFormatterBox.getPreferredSize().height));

			sequenceFormatterBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent evt) {
					model.setSequenceFormatter(sequenceFormatterBox.getSelectedIndex());
				}
			});

			// wrap length panel
			wrapPanel = new JPanel(new FlowLayout());
			wrapLabel = new JLabel("every");
			wrapPanel.add(wrapLabel);
			wrapPanel.add(wrapField);
			wrapLabel2 = new JLabel("residues");
			wrapPanel.add(wrapLabel2);
			
			// dots box
			showDotsBox = new JCheckBox("Matching residues as dots");
			showDotsBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent evt) {
					model.setShowAlignmentDots(showDotsBox.isSelected());
				}
			});

			// selection box marks
			showMarksBox = new JCheckBox("Show selection boxes");
			showMarksBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent evt) {
					model.setShowMark(showMarksBox.isSelected());
				}
			});

			// Runs after every model change, whatever its cause, and only recomputes enabled
			// states and the tooltip; selections are set by updateUI.
			model.addSidePanelListener(new SidePanelListener() {
				public void modelChanged(SidePanelModel cause, SidePanelEvent evt) {
		
					numbersLockBox.setEnabled(!model.isWrapped() && (model.isTicked() || model.isSequenceLocker()));
					if (ticksOnPositiveStrandBox != null)
						ticksOnPositiveStrandBox.setEnabled(model.isTicked()); 

					tickPair.setEnabled(model.isTicked());
					// The tooltip explains why the box is disabled and is removed once it is
					// enabled.
					if (numbersLockBox.isEnabled())
						numbersLockBox.setToolTipText(null);
					else
						numbersLockBox.setToolTipText("<html>You may lock the numbers if \"Numbers on sequences\"<br> are selected and the sequences are not wrapped.</html>");
					
					// the wrap length is only editable in fixed wrap mode
					wrapPanel.setEnabled(model.getWrapMode() == 1);
					wrapLabel.setEnabled(model.getWrapMode() == 1);
					wrapLabel2.setEnabled(model.getWrapMode() == 1);
					wrapField.setEnabled(model.getWrapMode() == 1);

				}
			}, true);

			// Called last so every control it adds already exists.
			setPanel();
		}
	}

	/**
	 * Lays the controls out in a fresh ParameterPanel in a fixed order and replaces panel.
	 * Optional rows are the nucleotide-only boxes, the marks box when the model isMarked, and the
	 * dots box when allowDots is set.
	 */
	protected void setPanel() {

		panel = new ParameterPanel();
		panel.addPair(new JLabel("Spacing"));
		panel.addPair(spacingModeBox);
		panel.addPair(noWrapButton);
		panel.addPair(autoWrapButton);
		panel.addPair(wrapButton);
		panel.addPair(wrapPanel);
		if (((SequenceLayoutModel) getModel()).isNucleotide())
			panel.addPair(isDoubleStrandedBox);
		panel.addPair(isTickedBox);
		panel.addPair(tickPair);
		if (((SequenceLayoutModel) getModel()).isNucleotide())
			panel.addPair(ticksOnPositiveStrandBox);
		panel.addPair(numbersLockBox);
		// Names
		panel.addPair(namesHideBox);
		panel.addPair(namesLockBox);
		// Formatting
		panel.addPair(new JLabel("Sequence label"));
		panel.addPair(sequenceFormatterBox);
		if (((SequenceLayoutModel) getModel()).isMarked())
			panel.addPair(showMarksBox);
		if (allowDots)
			panel.addPair(showDotsBox);
	}

	protected void setWrapLength() {
		// the model may adjust the requested wrap length; the field shows the
		// actual value and the user is told about any change
		int width = 0;
		// Empty or non-numeric text leaves width at 0, and negative numbers are clamped to 0
		// before going to the model.
		try {
			width = Integer.parseInt(wrapField.getText());
		} catch (NumberFormatException exc) {
			// invalid input falls back to 0
		}
		if (width < 0)
			width = 0;
		((SequenceLayoutModel)getModel()).setWrapLength(width);
		// Reading back gives the length the model kept. For example, if 50000 is requested and the
		// model keeps 10000, the field shows 10000 and the message names too long lines; if 0 is
		// requested and the model keeps 10, it names too many lines.
		int actual = ((SequenceLayoutModel) getModel()).getWrapLength();
		wrapField.setText(String.valueOf(actual));
		if (width != actual) {
			// show error message
			boolean tooLong = width > actual;
			String errorType = tooLong ? "too long lines" : "too many lines";
			NumberFormat nf = NumberFormat.getIntegerInstance();
			ClcMessages.showInformation(panel,
					"The view is wrapped every " + nf.format(actual) + " residues instead of " + nf.format(width) + " to avoid " + errorType + ".",
					"Sequence wrapping");
		}
	}

	/**
	 * Converts the 1-based number in the field to the model's 0-based start, so 1 becomes 0 and 5
	 * becomes 4. Zero and negative numbers pass unchanged, and unparseable text falls back to 1,
	 * which is stored as 0.
	 */
	protected void setTickStart() {
		int start = 1;

		try {
			start = Integer.parseInt(tickStartField.getText());
		} catch (NumberFormatException exc) {
			// invalid input keeps the default
		}
		if (start > 0)
			start--; // internal it starts at 0
		((SequenceLayoutModel) getModel()).setTickStart(start);
	}

	/**
	 * createUI does nothing after the first build, so every call returns the same panel.
	 */
	public JComponent getComponent() {
		createUI();
		return panel;
	}

	/**
	 * Copies model values into the controls. Setting a check box or combo to a different value
	 * fires its item listener, which writes the same value back to the model.
	 */
	public void updateUI(SidePanelModel cause) {
		createUI();
		spacingModeBox.setSelectedItem(((SequenceLayoutModel) getModel()).getSpacingMode());
		int wrapMode = ((SequenceLayoutModel) getModel()).getWrapMode();
		// Same mode numbers as the radio listener uses: 1 is fixed, 2 is auto, and anything else
		// is no wrap.
		if (wrapMode == 1)
			wrapButton.setSelected(true);
		else if (wrapMode == 2)
			autoWrapButton.setSelected(true);
		else
			noWrapButton.setSelected(true);
		wrapField.setText(Integer.toString(((SequenceLayoutModel) getModel()).getWrapLength()));
		// These boxes exist only for nucleotide models.
		if (((SequenceLayoutModel) getModel()).isNucleotide()) {
			isDoubleStrandedBox.setSelected(((SequenceLayoutModel) getModel()).isDoubleStranded());
			ticksOnPositiveStrandBox.setSelected(((SequenceLayoutModel) getModel()).isTicksOnPositiveStrand());
		}
		isTickedBox.setSelected(((SequenceLayoutModel) getModel()).isTicked());
		int tickStart = ((SequenceLayoutModel) getModel()).getTickStart();
		// Inverse of setTickStart, so a stored 0 shows as 1 and 4 as 5, while negative values show
		// unchanged.
		if (tickStart >= 0)
			tickStart++;
		tickStartField.setText(Integer.toString(tickStart));
		namesHideBox.setSelected(((SequenceLayoutModel) getModel()).isNamesHiddenSet());
		namesLockBox.setSelected(((SequenceLayoutModel) getModel()).isNamesLockedSet());
		// The lock box is disabled whenever labels are hidden.
		namesLockBox.setEnabled(!((SequenceLayoutModel) getModel()).isNamesHiddenSet());
		numbersLockBox.setSelected(((SequenceLayoutModel) getModel()).isNumbersLockedSet());
		sequenceFormatterBox.setSelectedIndex(((SequenceLayoutModel) getModel()).getSequenceFormatterIndex());
		showDotsBox.setSelected(((SequenceLayoutModel) getModel()).showAlignmentDots());
		showMarksBox.setSelected(((SequenceLayoutModel) getModel()).showMark());
	}

}
