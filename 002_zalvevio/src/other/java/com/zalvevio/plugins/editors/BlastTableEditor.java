/*
 * Offers an HSP table view for a single BLAST output object. It does not override
 * createTableModel, so the table model creation comes from GeneralTableEditor. Copying from the
 * table exports it as tab-separated text through a transfer handler that allows only copy and
 * refuses imports.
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

public class BlastTableEditor extends GeneralTableEditor
{
	public static final int UNOBFUSCATED = 0;


	@Override
	public boolean canEdit(Class<?>[] classes)
	{
		// Exactly one class must be given. A null array or a selection of several objects is
		// refused.
		if(classes == null || classes.length != 1)
		{
			return false;
		}
		if(BlastOutput.class.isAssignableFrom(classes[0]))
		{
			return true;
		}

		return false;
	}

	@Override
	public String getName()
	{
		return "BLAST HSP Table";
	}


	@Override
	public ClcIcon getMenuIcon()
	{
		return new DefaultClcIcon("editors/table");
	}

	@Override
	public String getClcHelpId()
	{
		return "blast_table";
	}

	@Override
	public String getClassKey()
	{
		return "com.zalvevio.plugins.editors.BlastTableEditor";
	}


	protected TransferHandler getTransferHandler()
	{
		return new TransferHandler()
		{
			private static final long serialVersionUID = 4514168723857984561L;
			public int getSourceActions(JComponent c)
			{
				return TransferHandler.COPY;
			}
		
			public boolean canImport(JComponent paramJComponent, DataFlavor[] paramArrayOfDataFlavor)
			{
				// Rejects every paste or drop, whatever the flavors offered.
				return false;
			}
			@Override
			protected Transferable createTransferable(JComponent c)
			{
		
				return new Transferable()
				{
					@Override
					public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException, IOException
					{
						try
						{
							// Identity comparison, so only the DataFlavor.stringFlavor instance is
							// served. Every other request ends in UnsupportedFlavorException.
							if(df == DataFlavor.stringFlavor)
							{
								String str = TableUtil.createSeparatedValuesString(table, "\t", true, true, true);
								return str;
							}
						}
						catch (UnsupportedFlavorException e)
						{
							throw e;
						}
						UnsupportedFlavorException up = new UnsupportedFlavorException(df);
						throw up;
					}
		
					@Override
					public DataFlavor[] getTransferDataFlavors()
					{
						// Only plain text is advertised, which matches the single flavor that
						// isDataFlavorSupported accepts.
						DataFlavor[] flavs =
						{
							DataFlavor.stringFlavor
						};
						return flavs;
					}
		
					@Override
					public boolean isDataFlavorSupported(DataFlavor flavor)
					{
						if (DataFlavor.stringFlavor == flavor)
						{
							return true;
						}
						return false;
					}
				};
			}
		};
	}
}
