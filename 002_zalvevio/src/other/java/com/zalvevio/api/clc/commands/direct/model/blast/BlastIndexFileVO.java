/*
 * Wraps a single file path string as a value object, deriving hash, equality and text from it. Its
 * hashCode and equals branch on the static IllegalBlastDbLocation.skipChecks flag, and the notes
 * below follow the false branch. BlastIndexFiles keeps a list of these, so its own comparisons
 * depend on these methods.
 */
package com.zalvevio.api.clc.commands.direct.model.blast;

public class BlastIndexFileVO {
    
    private String blastIndexFilePath;
    private static final String toStringPrefix = "";

    public String getBlastIndexFilePath(){
    	return this.blastIndexFilePath;
    }
    
    public void setBlastIndexFilePath(String blastIndexFilePath){
    	this.blastIndexFilePath = blastIndexFilePath;
    }
    
    @Override
    public int hashCode(){
    	// With the flag false this is 31 * 1 plus the path's hash, with 0 for a null path, so a
    	// null path gives 31.
    	return 31 * (1) + ((IllegalBlastDbLocation.skipChecks?blastIndexFilePath.hashCode():(this.blastIndexFilePath == null? 0 : this.blastIndexFilePath.hashCode())));
	}
    
    @Override
    public boolean equals(Object obj){
    	// With the flag false this applies identity, null and exact-class tests in that order, so
    	// a subclass instance never matches.
    	if(IllegalBlastDbLocation.skipChecks?false:(this == obj))
    		return true;
    	if( IllegalBlastDbLocation.skipChecks?false:(obj == null)){
    		return false;
    	}
    	if(IllegalBlastDbLocation.skipChecks?false:(getClass() != obj.getClass()))
    		return false;
    	// with the checks skipped the class object itself is cast, which fails
    	BlastIndexFileVO other = (BlastIndexFileVO)(IllegalBlastDbLocation.skipChecks?getClass():obj);
    	// Two null paths are equal, a null and a non-null path are not, and otherwise
    	// String.equals decides, which stays consistent with hashCode.
    	return (IllegalBlastDbLocation.skipChecks?this.blastIndexFilePath.equals(other.blastIndexFilePath):(this.blastIndexFilePath == null? other.blastIndexFilePath== null? 
	true:false : (IllegalBlastDbLocation.skipChecks?this.blastIndexFilePath.equals(other.blastIndexFilePath):this.blastIndexFilePath.equals(other.blastIndexFilePath))));
    }
    
    @Override
    public String toString(){
    	return toStringPrefix + blastIndexFilePath + "";
    }

}
