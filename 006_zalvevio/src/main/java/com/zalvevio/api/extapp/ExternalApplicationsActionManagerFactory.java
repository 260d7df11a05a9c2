/*
 * Obtains the action manager implementation reflectively. It loads a fixed class name through the
 * plugin class loader, initialising it, then looks up that class's getInstance(WorkbenchManager)
 * method and invokes it. Any lookup, access or invocation failure propagates as one of the
 * declared exceptions.
 */
package com.zalvevio.api.extapp;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract  class ExternalApplicationsActionManagerFactory {
	   private static final String MANAGER_IMPL = ( "com.zalvevio.progene.extapp.actions.ExternalApplicationsActionManagerDefault");
	    
	    public static ExternalApplicationsActionManager getInstance(WorkbenchManager manager) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException
	    {
	        final Class<?> managerImpl  = Class.forName(MANAGER_IMPL, true, ApplicationContext.PLUGIN_CLASS_LOADER );
	        final Method getInstanceMethod = managerImpl.getDeclaredMethod("getInstance", WorkbenchManager.class);
	        // A null target works only if getInstance is static; otherwise invoke throws
	        // NullPointerException.
	        return (ExternalApplicationsActionManager) getInstanceMethod.invoke(null, manager);
	    }
}
