/*
 * Checked exception that getIdOfCommand throws for holders not running a PendingClcProcess.
 */
package com.zalvevio.server.tools;

public class WasNotPendingClcProcessException extends Exception {
    
    private static final long serialVersionUID = -1714845304643256189L;

    
    public WasNotPendingClcProcessException(final String message) {
        
        super(message);
        
    }
    
}
