/*
 * Loads the Cloud file transfer helper implementation by class name through reflection and caches
 * it in a static field. The first call to getInstance looks up the class, invokes its static
 * no-argument getInstance method and casts the result; later calls return the cached object.
 * Reflection failures surface as RuntimeException.
 */
package com.zalvevio.api.free.transfer;

import com.zalvevio.api.base.logging.ClcLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;

/**
 * Facade class for obtaining the concrete {@link CloudFileTransferWorkbenchHelper} through reflection.
 */
public class CloudFileTransferWorkbenchHelperFacade {
    
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, CloudFileTransferWorkbenchHelperFacade.class);
    
    
    /**
     * Stays null until the first successful lookup, so a failed lookup is retried on the next
     * call.
     */
    private static CloudFileTransferWorkbenchHelper instance;
    
    public static CloudFileTransferWorkbenchHelper getInstance() {
        if (instance == null) {
            try {
                String className = "com.zalvevio.api.clc.base.transfer.CloudFileTransferWorkbenchHelperImpl";
                LOGGER.debug("Creating instance of "+className+" using reflection.");
                Class<?> clazz = Class.forName(className);
                Method method = clazz.getDeclaredMethod("getInstance");
                // The null target works because the invoked getInstance is static.
                instance = (CloudFileTransferWorkbenchHelper) method.invoke(null);
            } catch (InvocationTargetException e) {
                // Unwraps the failure thrown inside the invoked method: runtime exceptions are
                // rethrown unchanged, and anything else is wrapped.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException)cause;
                }
                throw new RuntimeException(cause);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);   
            }
        }
        return instance;
    }
}
