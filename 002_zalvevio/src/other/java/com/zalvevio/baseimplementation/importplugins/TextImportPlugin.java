/*
 * Imports a plain text file as one ClcString named after the file, with an import history entry
 * added inside a no-undo block.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcString;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

public class TextImportPlugin extends ImportPlugin {
	public ClcFileFilter createFileFilter() {
		return new ClcFileFilter( new String[] { "txt", "text" }, "Plain Text (.txt/.text)");
	}

	public ClcObject[] doImport(BufferedInputStream practicalStream, String practicalFileName, Activity activity) throws IOException, ParseException, PersistenceException {
		// The whole stream is read into memory at once.
		byte[] descrBytes = new byte[practicalStream.available()];
		practicalStream.read(descrBytes);
		// The stream is closed here, so callers must not read from it afterwards.
		practicalStream.close();
		// Bytes are decoded with the platform default charset.
		String stringRepresentation = new String(descrBytes);
		String name = practicalFileName;
		// The name is cut at the first dot: report.v2.txt gives report, and a name with no dot is
		// kept whole.
		if (name.indexOf('.')>=0)
			name = name.substring(0,name.indexOf('.'));
		HistoryEntry importhistoryentry = new HistoryEntry("Imported", getApplicationContext() );
		ClcString clcString = new ClcString(stringRepresentation, name);
		// now the history of the import operation is added
		clcString.startNoUndoBlock();
		// The history entry is added between startNoUndoBlock and endNoUndoBlock, and these two
		// calls must stay paired.
		clcString.addHistory(importhistoryentry);
		clcString.endNoUndoBlock();
		return new ClcObject[] { clcString };
	}


	@Override
	public String getClassKey() {
		return "text";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getName() {
		return "Plain Text Importer";
	}
}
