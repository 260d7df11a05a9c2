/*
 * Table editor for BLAST results. It accepts exactly one BlastOutput-typed input and takes its
 * name, help ID, class key and menu icon from a static string table. Users can copy the table as
 * tab-separated text but cannot paste or drop anything into it.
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

public class BlastTableEditor extends GeneralTableEditor {
public static int UNOBFUSCATED;

/**
 * Filled once by the static initializer: index 0 is the class key, 1 the display name, 2 the help
 * ID and 3 the icon name.
 */
private static final String[] strings;

	@Override
public boolean canEdit(Class<?>[] arrayOfClasses) {
    // Only a single class that is BlastOutput or a subtype qualifies. Null, empty or multi-element
    // arrays return false, so {BlastOutput.class, BlastOutput.class} is rejected.
    if (arrayOfClasses != null) {
        if (arrayOfClasses.length == 1) {
            if (BlastOutput.class.isAssignableFrom(arrayOfClasses[0])) {
                return true;
            }
        }
    }
    return false;
}

	
	@Override
	public String getName() {
	    return strings[1];
	}
	
	@Override
	public ClcIcon getMenuIcon() {
	    return new DefaultClcIcon(strings[3]);
	}
	
	@Override
	public String getClcHelpId() {
	    return strings[2];
	}

	@Override
	public String getClassKey() {
	    return strings[0];
	}
		
	/**
	 * Copies the table contents as tab-separated text.
	 */
	@Override
	protected TransferHandler getTransferHandler() {
		return new TransferHandler() {
			private static final long serialVersionUID = 4514168723857984561L;
			
			@Override
			public int getSourceActions(JComponent arg0) {
				return TransferHandler.COPY;	
			}
			
			@Override
			public boolean canImport(JComponent arg0, DataFlavor[] arg1) {
				// Refusing every import makes the table copy-only for both drag and paste.
				return false;
			}
			
			@Override
			protected Transferable createTransferable(JComponent arg0) {	
				return new Transferable() {
					@Override
					public boolean isDataFlavorSupported(DataFlavor arg0) {
						// Matching is by reference, so only the DataFlavor.stringFlavor constant
						// itself is accepted, not an equal but separate flavor instance.
						return DataFlavor.stringFlavor == arg0;
					}
					@Override
					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[] {DataFlavor.stringFlavor};
					}
					@Override
					public Object getTransferData(DataFlavor arg0) throws UnsupportedFlavorException, IOException {
						if (arg0 == DataFlavor.stringFlavor) {
							// The table field is read when the data is requested, so the text
							// reflects the table's contents at paste time, not when the copy
							// began.
							return TableUtil.createSeparatedValuesString(table, "\t", true, true, true);
						} else {
							throw new UnsupportedFlavorException(arg0);
						}
					}
				};
			}
		};
	}

/**
 * Decodes an embedded string by XOR-ing each character with a repeating five-value key.
 */
private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
        int key;
        // The key depends only on the position modulo five, so characters 0, 5 and 10 share one
        // key.
        switch (i % 5) {
            case 0:
                key = 2;
                break;
            case 1:
                key = 5;
                break;
            case 2:
                key = 72;
                break;
            case 3:
                key = 123;
                break;
            default:
                key = 101;
                break;
        }
        chars[i] = (char) (chars[i] ^ key);
    }
    // Interning returns the pooled instance, so equal decoded strings share one object.
    return new String(chars).intern();
}

static {
    // Runs once when the class initializes, before any instance method reads the table.
    String[] classKey = new String[4];
    
    classKey[0] = decode("");
    classKey[1] = decode("");
    classKey[2] = decode("");
    classKey[3] = decode("");
    
    strings = classKey;
}
}
