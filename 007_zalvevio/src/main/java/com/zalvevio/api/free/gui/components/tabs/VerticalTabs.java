/*
 * Lays out VerticalTab components in a column on the left and shows the selected tab's component
 * on the right, like a tabbed pane with vertical tabs. addTab puts each tab below the previous one
 * and registers a listener. When a tab reports selection, that listener marks it as the only
 * selected tab and swaps its component into the content panel. select and getSelectedIndex work
 * over the same ordered tab list, and the tab column stays hidden until a second tab is added.
 */
package com.zalvevio.api.free.gui.components.tabs;

import com.zalvevio.api.free.gui.ClcComponentRenderer;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *
 * A class similar to JTabbedPane but where the tabs are vertical
 *  
 *
 */
public class VerticalTabs extends JPanel {
	
	private static final long serialVersionUID = 2448916485340937203L;
	private JPanel tabPanel;
	private JPanel componentPanel;
	private List<VerticalTab> tabList;
	private JLabel filler = new JLabel();
	/**
	 * Every addTab call reuses these constraints, and gridy holds the next free row; GridBagLayout
	 * copies constraints on add, so changing them afterwards does not move tabs already placed.
	 */
	private GridBagConstraints gc = new GridBagConstraints(0,0,1,1,1.0,0.0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0);

    /**
     * The renderer painting the tab panel.
     */
    private ClcComponentRenderer renderer;
	
	public VerticalTabs() {
	    
		this.setLayout(new GridBagLayout());		
		tabPanel = new JPanel() {

			private static final long serialVersionUID = -5161637412167332818L;

            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                renderer.render(g);
            }
    
			
		};
		
		renderer = new ClcComponentRenderer(tabPanel, ClcComponentRenderer.VERTICAL, 10);
		
		
		GridBagLayout gb = new GridBagLayout();
		tabPanel.setLayout(gb);
		componentPanel = new JPanel();
		componentPanel.setLayout(new BorderLayout());
		tabList = new ArrayList<VerticalTab>(); 
		
		this.add(tabPanel, new GridBagConstraints(0,0,1,2,0.0,1.0,GridBagConstraints.WEST,GridBagConstraints.VERTICAL,new Insets(0,0,0,0),0,0));
		this.add(componentPanel, new GridBagConstraints(1,0,1,1,1.0,1.0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
		tabPanel.setVisible(false);
	}
	
	public final void addTab(final VerticalTab tab) {
		// gridy is 1 only on the second call, because the first call moves it from 0 to 1, so a
		// single tab never shows the column.
		if (gc.gridy==1) {
			tabPanel.setVisible(true);
		}
		tabList.add(tab);
		// The filler moves to the row below the new tab with weighty 1, so it takes all spare
		// height and keeps the tabs packed at the top; for example, the second tab goes to row 1
		// and the filler to row 2.
		tabPanel.remove(filler);
		tabPanel.add(tab, gc);
		gc.weighty = 1;
		gc.gridy++;
		tabPanel.add(filler,gc);
		gc.weighty = 0;
		tab.addTabListener(new VerticalTab.TabListener() {
			@Override
			public void tabSelected(VerticalTab source) {
				for (VerticalTab t : tabList) {
					t.setSelected(t==source);
				}
				componentPanel.removeAll();
				componentPanel.add(source.getComponent());
				VerticalTabs.this.revalidate();
				VerticalTabs.this.repaint();	
				VerticalTabs.this.tabChanged();
			}
		});
	}
	
	

	public final int getSelectedIndex() {
		int k = 0;
		for (VerticalTab tab : tabList) {
			if (tab.isSelected()) {
				return k;
			}
			k++;
		}
		// When no tab is selected, or there are no tabs, the result is also 0.
		return 0;
		
	}

	protected void tabChanged() {	
	}
	
	public final void select(int index){
		int k = 0;
		// An index past the end selects the first tab; the chosen tab is passed to notifyListeners
		// while every other tab is deselected.
		if  (index >= tabList.size())
            index = 0;
        for (VerticalTab tab : tabList) {
			tab.setSelected(k==index);
			if (k==index) {
				tab.notifyListeners(tab);			
			}
			k++;
		}
	}

}
