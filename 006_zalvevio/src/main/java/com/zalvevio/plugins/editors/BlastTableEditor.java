/*
 * Offers an editor for a single BLAST output, titled as an HSP table, that uses the table model
 * GeneralTableEditor supplies, since createTableModel is not overridden here. Its transfer handler
 * allows only copying and renders the table to tab-separated text when a string is requested.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.plugins.editors.table.GeneralTableEditor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.TableUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class BlastTableEditor extends GeneralTableEditor{

	@Override
	public boolean canEdit(Class<?>[] classes) {
		// Null, empty or multiple classes, or anything not assignable to BlastOutput, are refused.
		if (classes != null && classes.length == 1){
			if(BlastOutput.class.isAssignableFrom( classes[0] ) ){
		    		return true;
		    }
		}
		return false;
	}

	@Override
	public String getName(){
		return "BLAST HSP Table";
	}

	@Override
	public ClcIcon getMenuIcon() {
		return new DefaultClcIcon("editors/table");
	}

	@Override
	public String getClcHelpId() {
		return "blast_table";
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.plugins.editors.BlastTableEditor";
	}

	@Override
	protected TransferHandler getTransferHandler()
	{
		return new TransferHandler()
		{
			private static final long serialVersionUID = 4514168723857984561L;
			public int getSourceActions( JComponent c )
			{
				return COPY;
			}
			public boolean canImport( JComponent comp,
					DataFlavor[] transferFlavors )
			{
				// Returning false for every flavor keeps paste and drop into the table disabled.
				return false;
			}
			protected Transferable createTransferable( JComponent c )
			{
				Transferable trans = new Transferable()
				{

					// The text is computed at request time from the current table; a non-string
					// flavor raises UnsupportedFlavorException.
					public Object getTransferData( DataFlavor flavor )
							throws UnsupportedFlavorException, IOException
					{
						if( flavor == DataFlavor.stringFlavor )
						{
							return TableUtil.createSeparatedValuesString( table , "\t", true, true, true );
						}
						throw new UnsupportedFlavorException( flavor );
					}

					public DataFlavor[] getTransferDataFlavors()
					{
						return new DataFlavor[] { DataFlavor.stringFlavor };
					}


					public boolean isDataFlavorSupported( DataFlavor flavor )
					{
						return DataFlavor.stringFlavor == flavor;
					}
				};
				return trans;
			}
		};
	}
}
