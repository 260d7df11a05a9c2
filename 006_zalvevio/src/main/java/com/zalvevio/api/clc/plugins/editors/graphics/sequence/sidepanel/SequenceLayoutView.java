/*
 * Builds a Swing side panel that edits a SequenceLayoutModel: spacing mode, wrapping, double
 * strand, position numbers, label options, selection boxes and matching-residue dots. createUI
 * builds every widget once and wires each one so that user input writes straight to the model. It
 * also registers a model listener that recomputes which dependent widgets are enabled, and then
 * setPanel lays the widgets out through overridable add methods. updateUI copies model state back
 * into the widgets. The wrap length and number start fields are debounced by one-shot timers, so
 * typing reaches the model only after 600 ms without keystrokes, or at once on Enter.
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
import javax.swing.SwingConstants;
import javax.swing.Timer;

public class SequenceLayoutView extends SidePanelView {
	private static final long serialVersionUID = 350041160112452855L;

	/**
	 * Serves as the "already built" flag: createUI does nothing once this is non-null, so
	 * getComponent and updateUI can call it as often as they like.
	 */
	protected ParameterPanel panel = null;
	
	protected JComboBox<SpacingMode> spacingModeBox;
	protected JRadioButton noWrapButton;
	protected JRadioButton wrapButton;
	protected JRadioButton autoWrapButton;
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
	 * Read by setPanel to decide whether the dots checkbox is laid out; the box is created and
	 * kept in sync either way.
	 */
	protected boolean allowDots;
	
	public SequenceLayoutView(SequenceLayoutModel model, boolean allowDots) {
		super(model);
		
		// Must be set before createUI, because setPanel reads it at the end of the build.
		this.allowDots = allowDots;
		createUI();
	}
	
	protected void createUI() {
		if(panel == null) {
			final SequenceLayoutModel model = (SequenceLayoutModel)getModel();
			
			// The combo box gets a snapshot of the model's spacing modes taken at build time.
			SpacingMode[] spacingModes = model.getSpacingModes().toArray(new SpacingMode[0]);
			spacingModeBox = new JComboBox<SpacingMode>(spacingModes);
			spacingModeBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent event) {
					// Item listeners fire for both the deselected and the selected item, so
					// filtering on SELECTED writes the new mode to the model only once per change.
					if(event.getStateChange() == ItemEvent.SELECTED) {
						model.setSpacingMode((SpacingMode)event.getItem());
					}
				}
			});
			
			// One-shot timer that debounces the wrap field: each keystroke restarts the 600 ms
			// countdown, and only a pause that long applies the text through setWrapLength.
			final Timer wrapTimer = new Timer(600, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setWrapLength();
				}
			});
			wrapTimer.setRepeats(false);
			
			noWrapButton = new JRadioButton("No wrap");
			wrapButton = new JRadioButton("Fixed wrap:");
			autoWrapButton = new JRadioButton("Auto wrap");
			ButtonGroup bg = new ButtonGroup();
			bg.add(noWrapButton);
			bg.add(wrapButton);
			bg.add(autoWrapButton);
			
			// wrap modes: 0 = no wrap, 1 = fixed wrap, 2 = auto wrap
			ActionListener wrapListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Stopping the timer keeps a pending debounced wrap length from firing after
					// the user has switched mode.
					wrapTimer.stop();
					// Mode codes 1 for fixed, 2 for auto and 0 otherwise are the same ones the
					// model listener and updateUI read back.
					if (wrapButton.isSelected()) {
						model.setWrapMode(1);
					}
					else if (autoWrapButton.isSelected()) {
						model.setWrapMode(2);
					}
					else {
						model.setWrapMode(0);
					}
				}
			};
			noWrapButton.addActionListener(wrapListener);
			wrapButton.addActionListener(wrapListener);
			autoWrapButton.addActionListener(wrapListener);
			wrapField = new JTextField();
			wrapField.setColumns(7);
			wrapField.setHorizontalAlignment(SwingConstants.RIGHT);
			wrapField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// Enter applies the length at once; stopping the timer first prevents the same
					// text from being applied a second time when it expires.
					wrapTimer.stop();
					setWrapLength();
				}
			});
			wrapField.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					// keyTyped fires before the character is in the field, so the field is not
					// read here; the delayed setWrapLength sees the finished text.
					if(wrapTimer.isRunning()) {
						wrapTimer.restart();
					}
					else {
						wrapTimer.start();
					}
				}
			});
			
			// Created only for double-strandable models and left null otherwise, so setPanel and
			// updateUI guard its use with the same test.
			if(model.isDoubleStrandable()) {
				isDoubleStrandedBox = new JCheckBox("Double stranded");
				isDoubleStrandedBox.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent event) {
						model.setDoubleStranded(isDoubleStrandedBox.isSelected());
					}
				});
			}
			
			isTickedBox = new JCheckBox("Numbers on sequences");
			isTickedBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent event) {
					model.setTicked(isTickedBox.isSelected());
				}
			});
			
			// Same one-shot debounce as the wrap field, applied to the number start field through
			// setTickStart.
			final Timer tickTimer = new Timer(600, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setTickStart();
				}
			});
			tickTimer.setRepeats(false);
			
			if(model.isDoubleStrandable()) {
				// Like the double stranded box, this stays null for models that are not
				// double-strandable.
				ticksOnPositiveStrandBox = new JCheckBox("Numbers on plus strand");
				ticksOnPositiveStrandBox.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent event) {
						tickTimer.stop();
						model.setTicksOnPositiveStrand(ticksOnPositiveStrandBox.isSelected());
					}
				});
			}
			tickStartField = new JTextField();
			tickStartField.setColumns(8);
			tickStartField.setHorizontalAlignment(SwingConstants.RIGHT);
			tickStartField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					tickTimer.stop();
					setTickStart();
				}
			});
			tickStartField.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					if(tickTimer.isRunning()) {
						tickTimer.restart();
					}
					else {
						tickTimer.start();
					}
				}
			});
			// Pairing the label with the field lets a single setEnabled call grey out both.
			tickPair = new ParameterPair("Relative to", tickStartField);
			
			namesHideBox = new JCheckBox("Hide labels");
			namesHideBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent event) {
					model.setHideNames(namesHideBox.isSelected());
				}
			});
			
			namesLockBox = new JCheckBox("Lock labels");
			namesLockBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent event) {
					model.setLockNames(namesLockBox.isSelected());
				}
			});
			
			// Both branches create the same box with the same model setter; only the caption
			// differs for sequence-locker models.
			if(model.isSequenceLocker()) {
				numbersLockBox = new JCheckBox("Lock top sequence");
			}
			else {
				numbersLockBox = new JCheckBox("Lock numbers");
			}
			numbersLockBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent event) {
					model.setLockNumbers(numbersLockBox.isSelected());
				}
			});
			
			// Initial enabled states use the same rule as the model listener: numbers can be
			// locked only when not wrapped and either ticked or a sequence locker. For example, a
			// wrapped view leaves the box disabled even when ticked.
			numbersLockBox.setEnabled(!model.isWrapped() && (model.isTicked() || model.isSequenceLocker()));
			if(ticksOnPositiveStrandBox != null) {
				ticksOnPositiveStrandBox.setEnabled(model.isTicked());			
			}
			tickPair.setEnabled(model.isTicked());

			sequenceFormatterBox = new JComboBox<String>(model.getSequenceFormatterNames());
			// The width is fixed at 150 pixels so long formatter names don't widen the panel,
			// while the box keeps its own preferred height.
			sequenceFormatterBox.setPreferredSize(new Dimension(150, sequenceFormatterBox.getPreferredSize().height));
			sequenceFormatterBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent event) {
					// The model receives a position, which matches the order of the names returned
					// by getSequenceFormatterNames.
					model.setSequenceFormatter(sequenceFormatterBox.getSelectedIndex());
				}		
			});
			
			wrapPanel = new JPanel(new FlowLayout());
			wrapLabel = new JLabel("every");
			wrapPanel.add(wrapLabel);
			wrapPanel.add(wrapField);
			wrapLabel2 = new JLabel("residues");
			wrapPanel.add(wrapLabel2);
			
			showDotsBox = new JCheckBox("Matching residues as dots");
			showDotsBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					model.setShowAlignmentDots(showDotsBox.isSelected());
				}
			});

			showMarksBox = new JCheckBox("Show selection boxes");
			showMarksBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					model.setShowMark(showMarksBox.isSelected());
				}
			});
						
			// Recomputes enabled states on every model change, whatever its source, including
			// changes made through updateUI. The tooltip explains why the lock box is greyed out.
			model.addSidePanelListener(new SidePanelListener() {
				public void modelChanged(SidePanelModel sidePanelModel, SidePanelEvent event) {
					numbersLockBox.setEnabled(!model.isWrapped() && (model.isTicked() || model.isSequenceLocker()));
					if(ticksOnPositiveStrandBox != null) {
						ticksOnPositiveStrandBox.setEnabled(model.isTicked());			
					}
					tickPair.setEnabled(model.isTicked());
					if(numbersLockBox.isEnabled()) {
						numbersLockBox.setToolTipText(null);
					}
					else {
						numbersLockBox.setToolTipText("<html>You may lock the numbers if \"Numbers on sequences\"<br> are selected and the sequences are not wrapped.</html>");
					}
					// The wrap length field and its two labels are usable only in fixed wrap mode
					// (1).
					wrapPanel.setEnabled(model.getWrapMode() == 1);	
					wrapLabel.setEnabled(model.getWrapMode() == 1);	
					wrapLabel2.setEnabled(model.getWrapMode() == 1);	
					wrapField.setEnabled(model.getWrapMode() == 1);	

				}
			}, true);
			// Runs last, because the add methods reference widgets created above.
			setPanel();
		}
	}
	
	/**
	 * Each add method places one group of widgets, so a subclass can override one to drop, replace
	 * or extend that group.
	 */
	protected void addSpacingMode(ParameterPanel panel) {
		panel.addPair(new JLabel("Spacing"));
		panel.addPair(spacingModeBox);
	}
	
	protected void addWrapMode(ParameterPanel panel) {
		panel.addPair(noWrapButton);
		panel.addPair(autoWrapButton);
		panel.addPair(wrapButton);
		panel.addPair(wrapPanel);		
	}
	
	protected void addDoubleStrandedBox(ParameterPanel panel) {
		panel.addPair(isDoubleStrandedBox);
	}
	
	protected void addTicksWidgets(ParameterPanel panel) {
		panel.addPair(isTickedBox);
		panel.addPair(tickPair);
		
		// Same test as in createUI; the box is null when the model is not double-strandable.
		if(((SequenceLayoutModel)getModel()).isDoubleStrandable()) {
			panel.addPair(ticksOnPositiveStrandBox);
		}
	}
	
	protected void addNumbersLockBox(ParameterPanel panel) {
		panel.addPair(numbersLockBox);
	}
	
	protected void addNamesWidgets(ParameterPanel panel) {
		addNameToggleWidgets(panel);
		addNameSelectWidgets(panel);
	}
	
	protected void addNameToggleWidgets(ParameterPanel panel) {
		panel.addPair(namesHideBox);
		panel.addPair(namesLockBox);
	}
	
	protected void addNameSelectWidgets(ParameterPanel panel) {
		panel.addPair(new JLabel("Sequence label"));
		panel.addPair(sequenceFormatterBox);
	}
	
	protected void addShowMarksBox(ParameterPanel panel) {
		panel.addPair(showMarksBox);
	}
	
	protected void addShowDotsBox(ParameterPanel panel) {
		panel.addPair(showDotsBox);
	}
			
	/**
	 * Builds a new ParameterPanel in a fixed order: spacing, wrap, double strand (strandable
	 * models only), numbers, numbers lock, labels, selection boxes (markable models only), and
	 * dots (only when allowDots).
	 */
	protected void setPanel() {
		panel = new ParameterPanel();
		addSpacingMode(panel);
		addWrapMode(panel);
		if(((SequenceLayoutModel)getModel()).isDoubleStrandable()) {
			addDoubleStrandedBox(panel);			
		}
		addTicksWidgets(panel);
		addNumbersLockBox(panel);
		addNamesWidgets(panel);
		if(((SequenceLayoutModel)getModel()).isMarkable()) {
			addShowMarksBox(panel);
		}
		if(allowDots) {
			addShowDotsBox(panel);
		}
	}
	
	/**
	 * Invalid text becomes 0 and negatives are raised to 0. The model may adjust the value, so it
	 * is read back and the field shows what was accepted. For example, typing 100000 when the
	 * model keeps 5000 gives num > newNum and the reason "too long lines"; typing 5 when it keeps
	 * 20 gives "too many lines".
	 */
	protected void setWrapLength() {
		int num = 0;
		try {
			num = Integer.parseInt(wrapField.getText());
		} 
		catch (NumberFormatException e) {
			// invalid input falls back to 0
		}
		if(num < 0) {
			num = 0;
		}
		((SequenceLayoutModel)getModel()).setWrapLength(num);
		int newNum = ((SequenceLayoutModel)getModel()).getWrapLength();
		wrapField.setText(String.valueOf(newNum));
		if(num != newNum) {
			String reason = null;
			if (num > newNum) {
				reason = "too long lines";
			}
			else {
				reason = "too many lines";
			}
			// An integer NumberFormat groups digits by the default locale, so 100000 may show as
			// "100,000".
			NumberFormat nf = NumberFormat.getIntegerInstance();
			ClcMessages.showInformation(panel, "The view is wrapped every "
					+ nf.format(newNum) + " residues instead of "
					+ nf.format(num) + " to avoid " + reason + ".",
					"Sequence wrapping");
			
		}
	}
	
	/**
	 * The field is 1-based and the model 0-based: typing 1 stores 0 and typing 10 stores 9. Zero
	 * and negative values are stored unchanged, and unparsable text falls back to 1, so it stores
	 * 0.
	 */
	protected void setTickStart() {
		int num = 1;
		try {
			num = Integer.parseInt(tickStartField.getText());
		} 
		catch (NumberFormatException e) {
			// invalid input falls back to 1
		}
		if(num > 0) {
			num--;
		}
		((SequenceLayoutModel)getModel()).setTickStart(num);
	}
	
	@Override
	public JComponent getComponent() {
		// Builds the widgets if needed and returns the shared panel.
		createUI();
		return panel;
	}
	
	/**
	 * Setting a widget's selection fires its listener only if the state changes, and that listener
	 * writes back the value the model already holds.
	 */
	public void updateUI(SidePanelModel sidePanelModel) {
		createUI();
		spacingModeBox.setSelectedItem(((SequenceLayoutModel)getModel()).getSpacingMode());
		int wrapMode =((SequenceLayoutModel)getModel()).getWrapMode();
		if (wrapMode == 1) {
			wrapButton.setSelected(true);
		}
		else if (wrapMode == 2) {
			autoWrapButton.setSelected(true);
		}
		else {
			noWrapButton.setSelected(true);
		}
		wrapField.setText(Integer.toString(((SequenceLayoutModel)getModel()).getWrapLength()));
		// Both strand-related boxes exist only for double-strandable models.
		if(((SequenceLayoutModel)getModel()).isDoubleStrandable()) {
			isDoubleStrandedBox.setSelected(((SequenceLayoutModel)getModel()).isDoubleStranded());
			ticksOnPositiveStrandBox.setSelected(((SequenceLayoutModel)getModel()).isTicksOnPositiveStrand());
		}
		isTickedBox.setSelected(((SequenceLayoutModel)getModel()).isTicked());
		// Inverse of setTickStart: a stored 0 shows as 1 and a stored 9 as 10, while negative
		// values are shown as they are.
		int ts = ((SequenceLayoutModel)getModel()).getTickStart();
		if(ts >= 0) {
			ts += 1;
		}
		tickStartField.setText(Integer.toString(ts));
		namesHideBox.setSelected(((SequenceLayoutModel)getModel()).isNamesHiddenSet());
		namesLockBox.setSelected(((SequenceLayoutModel)getModel()).isNamesLockedSet());
		// Lock labels cannot be changed while the labels are hidden.
		namesLockBox.setEnabled(!((SequenceLayoutModel)getModel()).isNamesHiddenSet());
		numbersLockBox.setSelected(((SequenceLayoutModel)getModel()).isNumbersLockedSet());
		sequenceFormatterBox.setSelectedIndex(((SequenceLayoutModel)getModel()).getSequenceFormatterIndex());
		showDotsBox.setSelected(((SequenceLayoutModel)getModel()).showAlignmentDots());
		showMarksBox.setSelected(((SequenceLayoutModel)getModel()).showMark());
	
	}

}
