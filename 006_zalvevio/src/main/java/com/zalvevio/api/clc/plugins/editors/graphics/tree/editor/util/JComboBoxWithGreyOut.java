package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.util;

import java.awt.Color;
import java.awt.Component;
import java.util.HashSet;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListDataListener;

/**
 * A combo box whose items can be greyed out. The constructor wraps the renderer and model that
 * JComboBox built: the renderer paints items in the disabled set light grey, and the model ignores
 * attempts to select them. setEnabled edits that set, and when it disables the current selection
 * it moves the selection to the first enabled item.
 */
public class JComboBoxWithGreyOut extends JComboBox<Object> {
	private static final long serialVersionUID = 1L;

	private class ListCellRendererWithGreyOut implements ListCellRenderer<Object> {
		private ListCellRenderer<? super Object> renderer;
		
		public ListCellRendererWithGreyOut(ListCellRenderer<? super Object> delegate) {
			this.renderer = delegate;			
		}
		
		public Component getListCellRendererComponent(JList<?> list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			Component res = renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (disabled.contains(value)) {
				res.setForeground(Color.LIGHT_GRAY);
			}
			return res;
		}

	}

	private class ComboBoxModelWithGreyOut implements ComboBoxModel<Object> {
		private ComboBoxModel<Object> model;
		
		public ComboBoxModelWithGreyOut(ComboBoxModel<Object> delegate) {
			this.model = delegate;
		}
		
		public void setSelectedItem(Object anItem) {
			// Returning here leaves the previous selection in place.
			if (disabled.contains(anItem)) {
				return;
			}
			model.setSelectedItem(anItem);
		}
		
		public void addListDataListener(ListDataListener l) {
			model.addListDataListener(l);
		}
		public Object getElementAt(int index) {
			return model.getElementAt(index);
		}
		public int getSize() {
			return model.getSize();
		}
		public void removeListDataListener(ListDataListener l) {
			model.removeListDataListener(l);
		}
		
		public Object getSelectedItem() {
			return model.getSelectedItem();
		}
	}
	
	
	private HashSet<Object> disabled = new HashSet<Object>();
	/**
	 * Field initializers run after super(data), so getRenderer() and getModel() return the
	 * defaults the wrappers delegate to; the constructor then installs the wrappers.
	 */
	private ListCellRendererWithGreyOut renderer = new ListCellRendererWithGreyOut(getRenderer());
	private ComboBoxModelWithGreyOut model = new ComboBoxModelWithGreyOut(getModel());
	
	public JComboBoxWithGreyOut(Object[] data) {
		super(data);
		setRenderer(renderer);
		setModel(model);
	}
	
	public void setEnabled(Object value, boolean enabled) {
		if (enabled) {
			disabled.remove(value);
		} else {
			disabled.add(value);
			Object sel = getSelectedItem();
			if (sel != null && sel.equals(value)) {
				//revert selection to first non-disabled
				boolean foundObj = false;
				// Scans in model order, skipping null and disabled items; e.g. with items A,B,C
				// where A and B are disabled and A was selected, C becomes selected, and with none
				// left the selection becomes null.
				for (int i=0; i < model.getSize(); i++) {
					Object o = model.getElementAt(i);
					if (o != null && !disabled.contains(o)) {
						this.setSelectedItem(o);
						foundObj = true;
						break;
					}
				}
				if (!foundObj) {
					this.setSelectedItem(null);
				}
			}
		}
	}
}
