/*
 * Renders nodes of a codon table tree. The default renderer first sets text, selection colours and
 * an icon; folder nodes then set folder icons, and codon table nodes get a fixed feature icon. The
 * same renderer instance is returned for every cell.
 */
package com.zalvevio.algorithms;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.translation.CodonFrequencyTableDB;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

class CodonTableTreeCellRenderer extends DefaultTreeCellRenderer
{
	private static final long serialVersionUID = -2426431066420183145L;

	private static final Icon openFolderIcon = new DefaultClcIcon("navigator/folder_open_flat");
	
	private static final Icon closedFolderIcon = new DefaultClcIcon("navigator/folder_closed_flat");

	private static final Icon featureIcon = IconLoader.loadIcon("clcobjects/feature_16_n_p.png");

	public CodonTableTreeCellRenderer() {}
	
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
        super.getTreeCellRendererComponent(
        		tree, value, sel,
        		expanded, leaf, row,
        		hasFocus);
        
        // The cast assumes every tree value is a DefaultMutableTreeNode; any other value type
        // throws ClassCastException.
        DefaultMutableTreeNode mutTreeNode = (DefaultMutableTreeNode) value;
        
        if(mutTreeNode instanceof CodonTableFolderNode){
    		// Super reads the open and closed icons when it picks an icon, so values set here
    		// apply from the next rendered cell on and stay set on this shared instance.
    		this.setOpenIcon(openFolderIcon);
    		this.setClosedIcon(closedFolderIcon);
        }
	    
        // Runs after super has chosen the icon, so for table nodes it replaces the default leaf or
        // folder icon.
        if(mutTreeNode instanceof CodonFrequencyTableDB.CodonFrequencyTableNode){
        	this.setIcon(featureIcon);
        }

        return this;
	}
	
	
}
