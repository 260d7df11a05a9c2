/*
 * Registers a table editor for a single BLAST output that shows it through the hit table model,
 * and lets users copy the table as tab-separated text. canEdit decides which objects reach
 * createTableModel, which wraps the inherited clcTabular object. The transfer handler supports
 * copying out but refuses any import.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.table.BlastOutputHitTableModel;
import com.zalvevio.api.clc.plugins.editors.table.GeneralTableEditor;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.TableUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class BlastHitTableEditor extends GeneralTableEditor{

	@Override
	public boolean canEdit(Class<?>[] classes) {
		// Accepts exactly one class, and only BlastOutput or a subtype; null, empty or
		// multi-object selections are refused.
		if (classes != null && classes.length == 1){
			if(BlastOutput.class.isAssignableFrom( classes[0] ) ){
		    		return true;
		    }
		}
		return false;
	}

	@Override
	public String getName(){
		return "BLAST Hit Table";
	}

	@Override
	public ClcIcon getMenuIcon() {
		return new DefaultClcIcon("editors/hit_table");
	}



	@Override
	public String getClcHelpId() {
		return "blast_hit_table";
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.plugins.editors.BlastHitTableEditor";
	}

	@Override
	protected RepaintableTableModel createTableModel() {
		// The cast relies on canEdit having admitted only BlastOutput; the table displays the
		// proxy model, not the hit model itself.
		BlastOutputHitTableModel tableModel = new BlastOutputHitTableModel((BlastOutput)clcTabular );
		return tableModel.getProxyModel();
	}
	@Override
	protected TransferHandler getTransferHandler() {
		return new TransferHandler()
		{
			private static final long serialVersionUID = 5383339292324070620L;
			public int getSourceActions( JComponent c )
			{
				return COPY;
			}
			public boolean canImport( JComponent comp,
					DataFlavor[] transferFlavors )
			{
				return false;
			}
			// The text is built inside getTransferData, so it reflects the table as it is when the
			// data is requested, not when the transferable is created.
			protected Transferable createTransferable( JComponent c )
			{
				Transferable trans = new Transferable()
				{

					public Object getTransferData( DataFlavor flavor )
							throws UnsupportedFlavorException, IOException
					{
						// Only the shared stringFlavor instance matches, compared by identity; any
						// other flavor throws UnsupportedFlavorException.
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
