package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.gui.StandardLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class TableSidePanelView extends SidePanelView {

	private static final long serialVersionUID = -1185110720119691601L;

	private final TableSidePanelModel model;

	private final ActionListener checkBoxActionListener;
	private final StandardLayout panel;
	private final StandardLayout checkBoxPanel;
	/**
	 * Check box i controls column i, so the list order matches the model's column indexes.
	 */
	private final List<NumberCheckBox> boxList = new ArrayList<NumberCheckBox>();

	public TableSidePanelView(SidePanelModel model) {
		super(model);
		this.model = (TableSidePanelModel) model;

		panel = new StandardLayout();
		// action performed when clicking a check box
		checkBoxActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				NumberCheckBox source = (NumberCheckBox) event.getSource();
				// Each click fires a model change through setColumnUsed.
				TableSidePanelView.this.model.setColumnUsed(source.number, source.isSelected());
			}
		};
		checkBoxPanel = new StandardLayout();
		repopulateCheckBoxPanel();
		panel.addComp(checkBoxPanel);
		// select/deselect all buttons
		JButton deselectAllBut = new JButton("Deselect All");
		deselectAllBut.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				TableSidePanelView.this.model.setColumnUsedAll(false);
			}
		});
		JButton selectAllBut = new JButton("Select All");
		selectAllBut.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				TableSidePanelView.this.model.setColumnUsedAll(true);
			}
		});
		panel.addComp(selectAllBut);
		panel.addComp(deselectAllBut);
	}

	@Override
	public JComponent getComponent() {
		return panel;
	}

	public void updateUI(SidePanelModel model) {
		/* Expects the set of columns to be most of the time mostly-constant, to the point of only updating existing buttons */
		int columnCount = this.model.getColumnCount();
		// A different column count means the boxes are rebuilt. Otherwise the existing boxes and
		// listeners are reused and only text, selection and tooltip are reread by index, which
		// also covers a same-sized table with other columns.
		if (columnCount != boxList.size()) {
			repopulateCheckBoxPanel();
		} else {
			for (int i = 0; i < columnCount; i++) {
				updateCheckBox(boxList.get(i), i);
			}
		}
	}

	private void repopulateCheckBoxPanel() {
		/* Different tables can contain a different number of columns, so all check boxes are (re-)created */
		checkBoxPanel.removeAll();
		boxList.clear();
		int count = model.getColumnCount();
		for (int i = 0; i < count; i++) {
			NumberCheckBox checkBox = createCheckBox(i, checkBoxActionListener);
			boxList.add(checkBox);
			checkBoxPanel.addComp(checkBox);
		}
	}

	private NumberCheckBox createCheckBox(int i, ActionListener actionListener) {
		NumberCheckBox box = new NumberCheckBox(i);
		box.addActionListener(actionListener);
		updateCheckBox(box, i);
		return box;
	}

	private void updateCheckBox(NumberCheckBox box, int i) {
		// Labels are cut to 40 characters by StringTools.truncate.
		box.setText(StringTools.truncate(model.getColumnName(i), 40));
		box.setSelected(model.isColumUsed(i));
		/* tooltip */
		String tip = model.getToolTip(i);
		// A null tooltip leaves the box's current tip unchanged.
		if (tip != null) {
			box.setToolTipText(tip);
		}
	}

	/**
	 * A NumberCheckBox is a JCheckBox with a field holding the number of the column it is controlling.
	 *
	 */
	private static final class NumberCheckBox extends JCheckBox {

		private static final long serialVersionUID = 1136055748921762323L;

		/** The number of the appointed column. */
		public final int number;

		/**
		 * Creates a checkbox that controls the column at the given index.
		 * @param number the index of the column that this checkbox wants to control
		 */
		public NumberCheckBox(int number) {
			this.number = number;
		}
	}

}
