/*
 * Imports a generic expression annotation file as AnnotationArray objects through the same parser
 * as the NetAffx importer. The stream is read through ExpressionAnnotationArrayReader.parse, the
 * resulting list becomes the returned ClcObject array, and any single parser warning is added to a
 * warnings list that getWarnings exposes. Only the filter, the name and the class key
 * expression_annotation set it apart.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.math.misc.SingleReference;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class AnnotationFileImportPlugin extends ImportPlugin implements WarningAble {
	
	public static final String PLUGIN_GROUP = "free";
	/**
	 * This list is shared by all imports on one instance and is never cleared here, so warnings
	 * from earlier files remain.
	 */
	public List<String> warnings = CreateList.of();


	protected ClcFileFilter createFileFilter() {
		return new AnnotationFileFilter();
	}

	@Override
	public ClcObject[] doImport(BufferedInputStream dis, String fileName, Activity progressMeasurer) throws IOException,
			ParseException, PersistenceException {
	    	

		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(dis));

		List<AnnotationArray> listOfAnnotationArrays = new ArrayList<AnnotationArray>();
		
		try {
        	
		    bufferedReader = new BufferedReader(new InputStreamReader(dis)); 
		    // The parser reports at most one warning through this holder. A value still null
		    // afterwards means there was no warning.
		    SingleReference<String> warning = new SingleReference<String>(null);

		    listOfAnnotationArrays = ExpressionAnnotationArrayReader.parse(
		    								bufferedReader, fileName,
		    								progressMeasurer, warning);
		    if (warning.r!=null) {
		    	warnings.add(warning.r);
		    }
        }
        finally {
            // The close runs in finally, so the caller's stream is closed after parsing whether
            // parse succeeds or throws.
            bufferedReader.close();
        }    
        
        // A null list from the parser is passed on as a null result.
        ClcObject[] result = listOfAnnotationArrays == null ? null : listOfAnnotationArrays.toArray(new ClcObject[0]); 

        return result;
	}

	public String getName() {
		return "Generic annotation file for expression data importer";
	}

	public double getVersion() {
		return 1.0;
	}
	
	public String getClassKey() {
		return "expression_annotation";
	}

	public List<String> getWarnings() {
		return warnings;
	}

}
