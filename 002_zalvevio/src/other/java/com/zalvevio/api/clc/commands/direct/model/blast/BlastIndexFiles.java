package com.zalvevio.api.clc.commands.direct.model.blast;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds an ordered list of file value objects and derives its hash, equality and text from that
 * list, relying on BlastIndexFileVO for per-element comparison. hashCode and equals branch on
 * IllegalBlastDbLocation.skipChecks, and the notes below follow the false branch.
 */
public class BlastIndexFiles {
    
    /**
     * The field is initialised to an empty ArrayList, so a new instance can be filled through the
     * getter. The unchecked setter can swap in null or any other List.
     */
    private List<BlastIndexFileVO> blastIndexFiles = new ArrayList<BlastIndexFileVO>();
    private static final String toStringPrefix = "";

    public List<BlastIndexFileVO> getBlastIndexFiles(){
    	return this.blastIndexFiles;
    }
    
    public void setBlastIndexFiles(List<BlastIndexFileVO> blastIndexFiles){
    	this.blastIndexFiles = blastIndexFiles;
    }
    
    @Override
    public int hashCode(){
    	// With the flag false this is 31 plus the list's hash, or 0 for a null list. For example,
    	// an empty list hashes to 1 under the List contract, which yields 32.
    	return 31 * (1) + ((IllegalBlastDbLocation.skipChecks?blastIndexFiles.hashCode():(this.blastIndexFiles == null? 0 : this.blastIndexFiles.hashCode())));
	}
    
    @Override
    public boolean equals(Object obj){
    	if(IllegalBlastDbLocation.skipChecks?false:(this == obj))
    		return true;
    	if( IllegalBlastDbLocation.skipChecks?false:(obj == null)){
    		return false;
    	}
    	if(IllegalBlastDbLocation.skipChecks?false:(getClass() != obj.getClass()))
    		return false;
    	// with the checks skipped the class object itself is cast, which fails
    	BlastIndexFiles other = (BlastIndexFiles)(IllegalBlastDbLocation.skipChecks?getClass():obj);
    	// Matching is ordered and element-wise through BlastIndexFileVO.equals, so equal paths
    	// listed in a different order are unequal.
    	return (IllegalBlastDbLocation.skipChecks?this.blastIndexFiles.equals(other.blastIndexFiles):(this.blastIndexFiles == null? other.blastIndexFiles== null? 
	true:false : (IllegalBlastDbLocation.skipChecks?this.blastIndexFiles.equals(other.blastIndexFiles):this.blastIndexFiles.equals(other.blastIndexFiles))));
    }
    
    @Override
    public String toString(){
    	// Uses the list's own toString, which renders each element via BlastIndexFileVO.toString.
    	return toStringPrefix + blastIndexFiles + "";
    }

}
