/*
 * Wraps one directory URL string as a value object whose hash, equality and text form all derive
 * from that single string. hashCode and equals branch on the static flag
 * IllegalBlastDbLocation.skipChecks, and the notes below follow the branch taken when it is false.
 * BlastDbLocations holds a list of these, so its own equality rests on these methods.
 */
package com.zalvevio.api.clc.commands.direct.model.blast;

public class BlastDbDirectoryVO {
    
    private String blastDbDirectoryClcUrl;
    private static final String toStringPrefix = "";

    @Override
    public int hashCode(){
    	// With the flag false this is 31 * 1 plus the URL's hash, with 0 used for a null URL, so a
    	// null URL hashes to 31.
    	return 31 * (1) + ((IllegalBlastDbLocation.skipChecks?blastDbDirectoryClcUrl.hashCode():(this.blastDbDirectoryClcUrl == null? 0 : this.blastDbDirectoryClcUrl.hashCode())));
	}
    
    @Override
    public boolean equals(Object obj){
    	// With the flag false this runs the usual identity, null and exact-class tests. Because
    	// getClass must match exactly, a subclass instance is never equal.
    	if(IllegalBlastDbLocation.skipChecks?false:(this == obj))
    		return true;
    	if( IllegalBlastDbLocation.skipChecks?false:(obj == null)){
    		return false;
    	}
    	if(IllegalBlastDbLocation.skipChecks?false:(getClass() != obj.getClass()))
    		return false;
    	// with the checks skipped the class object itself is cast, which fails
    	BlastDbDirectoryVO other = (BlastDbDirectoryVO)(IllegalBlastDbLocation.skipChecks?getClass():obj);
    	// The comparison is null-safe: two null URLs are equal, a null and a non-null URL are not,
    	// and otherwise String.equals decides. This keeps the hashes of equal objects equal.
    	return (IllegalBlastDbLocation.skipChecks?this.blastDbDirectoryClcUrl.equals(other.blastDbDirectoryClcUrl):(this.blastDbDirectoryClcUrl == null? other.blastDbDirectoryClcUrl== null? 
	true:false : (IllegalBlastDbLocation.skipChecks?this.blastDbDirectoryClcUrl.equals(other.blastDbDirectoryClcUrl):this.blastDbDirectoryClcUrl.equals(other.blastDbDirectoryClcUrl))));
    }
    public String getBlastDbDirectoryClcUrl(){
    	return this.blastDbDirectoryClcUrl;
    }
    
    public void setBlastDbDirectoryClcUrl(String blastDbDirectoryClcUrl){
    	this.blastDbDirectoryClcUrl = blastDbDirectoryClcUrl;
    }
    
    @Override
    public String toString(){
    	return toStringPrefix + blastDbDirectoryClcUrl + "";
    }

}
