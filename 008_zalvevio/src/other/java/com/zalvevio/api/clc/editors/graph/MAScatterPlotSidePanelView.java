package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

public class MAScatterPlotSidePanelView extends ScatterPlotSidePanelView {
	private static final long serialVersionUID = -4480485688721397987L;
	
	private final JCheckBox drawYEqualZeroAxisBox;

	private static final String drawYEqualZeroAxisLabel;

	// Decodes the obfuscated check box label
	static {
		String unmasked = "";
		char[] masked = unmasked.toCharArray();
		for (int i = 0; i < masked.length; i++) {
			switch(i%5) {
				case 0:
					masked[i] = (char) (masked[i] ^  '#');
					break;
				case 1:
					masked[i] = (char) (masked[i] ^  '\u001d');
					break;
				case 2:
					masked[i] = (char) (masked[i] ^  '\u0002');
					break;
				case 3:
					masked[i] = (char) (masked[i] ^  'D');
					break;
				default:
					masked[i] = (char) (masked[i] ^  '\u0018');
					break;
			}
		}
		drawYEqualZeroAxisLabel = new String(masked).intern();
		
	}
	

	public MAScatterPlotSidePanelView(final MAScatterPlotSidePanelModel model) {
		this(model, new JCheckBox(drawYEqualZeroAxisLabel));
	}
	
	private MAScatterPlotSidePanelView(final MAScatterPlotSidePanelModel model, JCheckBox drawYEqualsZeroAxisBox) {
		super(model, drawYEqualsZeroAxisBox);
		this.drawYEqualZeroAxisBox = drawYEqualsZeroAxisBox;
		drawYEqualsZeroAxisBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				model.setDrawYEqualZeroAxis(drawYEqualZeroAxisBox.isSelected());
			}
		});
	}
	
	@Override
	protected void updateViewInternal(SidePanelModel sidePanelModel) {
		super.updateViewInternal(sidePanelModel);
		MAScatterPlotSidePanelModel model = (MAScatterPlotSidePanelModel) sidePanelModel;
		drawYEqualZeroAxisBox.setSelected(model.isDrawYEqualsZeroLine());
	}

	
}
