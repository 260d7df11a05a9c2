/*
 * Holds an ordered list of directory value objects and bases its hash, equality and text on that
 * list, with element comparisons delegated to BlastDbDirectoryVO. As in that class, hashCode and
 * equals branch on IllegalBlastDbLocation.skipChecks, and the notes below follow the false branch.
 */
package com.zalvevio.api.clc.commands.direct.model.blast;

import java.util.ArrayList;
import java.util.List;

public class BlastDbLocations {
    
    /**
     * The field starts as an empty ArrayList, so a new instance has a usable list. The setter
     * applies no check and can later replace it with null.
     */
    private List<BlastDbDirectoryVO> blastDbLocations = new ArrayList<BlastDbDirectoryVO>();
    private static final String toStringPrefix = "";

    public List<BlastDbDirectoryVO> getBlastDbLocations(){
    	// Returns the stored list itself, so a caller adding to it changes this object's equality
    	// and hash.
    	return this.blastDbLocations;
    }
    
    public void setBlastDbLocations(List<BlastDbDirectoryVO> blastDbLocations){
    	this.blastDbLocations = blastDbLocations;
    }
    
    @Override
    public int hashCode(){
    	// With the flag false this is 31 plus the list's hash, or 0 for null. Under the List
    	// contract an empty list hashes to 1, which gives 32.
    	return 31 * (1) + ((IllegalBlastDbLocation.skipChecks?blastDbLocations.hashCode():(this.blastDbLocations == null? 0 : this.blastDbLocations.hashCode())));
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
    	BlastDbLocations other = (BlastDbLocations)(IllegalBlastDbLocation.skipChecks?getClass():obj);
    	// List equality is ordered and element-wise through BlastDbDirectoryVO.equals, so the same
    	// directories in a different order do not match.
    	return (IllegalBlastDbLocation.skipChecks?this.blastDbLocations.equals(other.blastDbLocations):(this.blastDbLocations == null? other.blastDbLocations== null? 
	true:false : (IllegalBlastDbLocation.skipChecks?this.blastDbLocations.equals(other.blastDbLocations):this.blastDbLocations.equals(other.blastDbLocations))));
    }
    
    @Override
    public String toString(){
    	// Delegates to the list's toString, which renders each element through
    	// BlastDbDirectoryVO.toString.
    	return toStringPrefix + blastDbLocations + "";
    }


}
