/*
 * Accepts a selection only when every class is the same tabular class, then writes each object in
 * turn as CSV into one output stream. Each object gets its own SeriesCsvWriter built with this
 * plugin.
 */
package com.zalvevio.plugins.exportplugins;

import com.zalvevio.SeriesCsvWriter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.util.tabular.TabularTools;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Map;

public class CsvExportPlugin extends com.zalvevio.baseimplementation.exportplugins.CsvExportPlugin
{
	/////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Methods
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
    @Override
    public boolean canExport(Class<?>[] classes)
    {
		if (classes==null || classes.length==0)
			return false;
		Class compType=null;
		
		// The first class must be tabular and fixes the type. Later classes are compared by
		// identity, so [A, A] passes while [A, B] fails even if B is tabular.
		for (Class c : classes)
		{
			if (compType==null)
			{
				if (!TabularTools.isTabular(c))
				{
					return false;
				} else
				{
					compType=c;
				}
			} else if (c!=compType)
			{
				return false;
			}
		}
		return true;
    }
    
    @Override
    public boolean doExport(ClcObject[] objects, BufferedOutputStream out, Map<String, Object> properties, Activity activity) throws IOException, PersistenceException
    {
		// Objects are appended to the same stream in array order, with no separator added here.
		for (ClcObject object:objects)
		{
			(new SeriesCsvWriter(this)).writeCsv(object, out, activity);
		}
		// The plugin closes the stream itself and returns true whenever no exception was thrown.
		out.close();
    	return true;
    }
}
