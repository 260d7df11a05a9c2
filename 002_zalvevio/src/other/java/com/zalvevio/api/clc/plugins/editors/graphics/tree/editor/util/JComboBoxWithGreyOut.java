/*
 * Combo box whose items can be greyed out and made unselectable. A shared set of disabled items is
 * consulted by a wrapping model, which ignores selection of a disabled item, and by a wrapping
 * renderer, which paints such items light grey. setEnabled updates the set and moves the selection
 * off an item that has just been disabled.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.util;

import java.awt.Color;
import java.awt.Component;
import java.util.HashSet;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListDataListener;

public class JComboBoxWithGreyOut extends JComboBox<Object> {

	private static final long serialVersionUID = 1L;

	private HashSet<Object> disabled = new HashSet<Object>();
	/**
	 * These initializers run after the superclass constructor, so getModel and getRenderer return
	 * the model built from the array and the default renderer, which the wrappers then delegate
	 * to.
	 */
	private ComboBoxModelWithGreyOut model = new ComboBoxModelWithGreyOut(getModel());
	private ListCellRendererWithGreyOut renderer = new ListCellRendererWithGreyOut(getRenderer());


	public JComboBoxWithGreyOut(Object[] obj) {
		super(obj);
		setRenderer(this.renderer);
		setModel(this.model);
	}

	public void setEnabled(Object obj, boolean enable) {
		if(enable) {
			disabled.remove(obj);
		} else {
			disabled.add(obj);
			Object selected = getSelectedItem();
			if(selected != null && selected.equals(obj)) {
				boolean found = false;
				// The selection moves to the first non-null enabled element in list order, or to
				// null if none is left; null passes the model's check unless null itself was
				// disabled.
				for(int i = 0; i < model.getSize(); i++) {
					Object newSel = model.getElementAt(i);
					if (newSel != null) {
						if (!disabled.contains(newSel)) {
							setSelectedItem(newSel);
							found = true;
							break;
						} 
					}
				}
				if(!found) {
					setSelectedItem(null);
				}
			}
		}
	}

	private class ComboBoxModelWithGreyOut implements ComboBoxModel<Object> {

		private ComboBoxModel<Object> model;

		public ComboBoxModelWithGreyOut(ComboBoxModel<Object> model) {
			this.model = model;
		}

		@Override
		public void setSelectedItem(Object o) {
			// Silently drops selection of a disabled item, so clicking a grey entry leaves the
			// previous selection in place.
			if(disabled.contains(o)) {
				return;
			}
			model.setSelectedItem(o);
		}

		@Override
		public void addListDataListener(ListDataListener l) {
			model.addListDataListener(l);

		}


		@Override
		public Object getElementAt(int index) {
			return model.getElementAt(index);
		}

		@Override
		public int getSize() {
			return model.getSize();
		}

		@Override
		public void removeListDataListener(ListDataListener l) {
			model.removeListDataListener(l);
		}

		@Override
		public Object getSelectedItem() {
			return model.getSelectedItem();
		}


	}

	private class ListCellRendererWithGreyOut implements ListCellRenderer<Object> {
		private ListCellRenderer<? super Object> renderer;
		public ListCellRendererWithGreyOut(ListCellRenderer<? super Object> renderer) {
			this.renderer = renderer;
		}

		@Override
		public Component getListCellRendererComponent(
				JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Component comp = renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if(disabled.contains(value)) {
				comp.setForeground(Color.LIGHT_GRAY);
			}
			return comp;
		}

	}

}
