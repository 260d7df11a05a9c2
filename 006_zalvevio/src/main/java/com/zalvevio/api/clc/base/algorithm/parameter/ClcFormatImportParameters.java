/*
 * Import parameters for CLC format files: a fixed class key, a file filter and two hidden boolean
 * keys on top of the selected-files key inherited from ImportParameters.
 */
package com.zalvevio.api.clc.base.algorithm.parameter;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.io.ClcFileFilter;

public class ClcFormatImportParameters extends ImportParameters {
    private static final String CLC_FORMAT_CLASS_KEY = "ClcFormatImportParameters";
    /**
     * Accepts plain .clc files, their gz and bz2 compressed forms, and zip archives.
     */
    public static final ClcFileFilter CLC_FORMAT_FILE_FILTER = new ClcFileFilter(new String[] { "clc", "clc.bz2", "clc.gz", "zip" }, "CLC (.clc)");
    
    /**
     * Hidden from the user and defaults to true, so objects are copied unless a caller turns this
     * off.
     */
    public final BooleanKey copyObjects = Keys.newBooleanKey(this, "copyObjects")		
			.withOptionKey("copy-objects")		
			.labelled("Copy objects")		
			.describedAs("Copy objects before inserting. This should be set to true if the input is used in input modifying tools. It should not be used when it is used for track lists.")		
			.mandatory()		
			.defaultsTo(true)		
			.inGroup(ParameterGroup.HIDDEN)		
			.done();
    
    /**
     * Only matters when copyObjects is false, and even then false is a hint, not a promise, that
     * the file may be moved.
     */
    public final BooleanKey keepFile = Keys.newBooleanKey(this, "keepFile")				
    		.withOptionKey("keep-file")				
    		.labelled("Keep file")				
    		.describedAs("Keep the file. This is only relevant if copyObjects is set to false. Setting this to false is a hint that the file may be moved as opposed to copied. "
    				+ "There is no guarantee that it will be and it may still be copied, e.g. if the file systems are different.")				
    		.mandatory()				
    		.defaultsTo(true)				
    		.inGroup(ParameterGroup.HIDDEN)				
    		.done();

    public ClcFormatImportParameters(AlgoParameters algoParameters) {
        super(algoParameters, CLC_FORMAT_CLASS_KEY, CLC_FORMAT_FILE_FILTER);
        // Adding the keys to the inherited container makes setToDefault, getKeys and getKeyObjects
        // cover them alongside the selected-files key.
        this.keys.addKeys(this.copyObjects, this.keepFile);
    }

    public static String getClcFormatFilesKey() {
        // The literal must match SELECTED_FILES_KEY in the parent, or the returned key would not
        // name the files key this class registers.
        return ImportParameters.getUniqueKey(CLC_FORMAT_CLASS_KEY, "selectedFiles");
    }
}
