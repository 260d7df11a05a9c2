package com.zalvevio.api.free.workbench;

/**
 * 
 * When attached to the workbench manager, this interface can be
 * used to intercept exit requests.
 * 
 */

public interface ExitListener {

    /** This method is called when exiting the workbench is requested.
     * This method should throw a ExitVetoException if exiting the
     * workbench for some reason should not occur. 
     */
    public void prepareExit() throws ExitVetoException;
    
    
    /** This method is called when the workbench exits.
     * 
     * The purpose of this method is:
     * <ul>
     * <li>Remove listeners</li>
     * <li>Deallocate reserved resources</li>
     * </ul>
     */
    public void exit();
    

}
