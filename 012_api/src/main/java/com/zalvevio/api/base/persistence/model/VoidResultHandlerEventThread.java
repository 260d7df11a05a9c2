package com.zalvevio.api.base.persistence.model;

import com.zalvevio.api.base.persistence.PersistenceException;

import javax.swing.SwingUtilities;

/**
 *  A base class for handling callbacks, which receives callbacks in a swing event dispatching thread and contains 
 *  methods that this VoidResultHandler will call.
 *
 */
public abstract class VoidResultHandlerEventThread extends VoidResultHandler {
    
    @Override
    public void callHandler(Object result) {
        // A PersistenceException result goes to handleException. Any other result, including null,
        // goes to handleResult, which receives no value. Both run later on the Swing event thread,
        // so callHandler returns before either handler runs.
        if (result instanceof PersistenceException) {
            final PersistenceException e = (PersistenceException) result;
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    handleException(e);
                }
                
            });

        }
        else {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    handleResult();
                }
                
            });
        }
    }

    
}
