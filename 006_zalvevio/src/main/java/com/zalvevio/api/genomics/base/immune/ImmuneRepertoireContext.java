/*
 * Bundles the application context, activity, message handler and temporary object manager that
 * ImmuneRepertoireComputer.compute receives.
 */
package com.zalvevio.api.genomics.base.immune;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.MessageHandler;

public interface ImmuneRepertoireContext {

    ApplicationContext getApplicationContext();

    Activity getActivity();

    MessageHandler getMessageHandler();

    TemporaryObjectManager getTemporaryObjectManager();
}
