/*
 * Supplies the user name and current time used by the predefined contributors. getNow defaults to
 * a new Date on every call. byApplicationContext adapts an ApplicationContext, reading the user
 * name from its user context each time it is requested.
 */
package com.zalvevio.api.clc.workflow.outputname;

import com.zalvevio.api.base.session.ApplicationContext;

import java.util.Date;

public interface PredefinedOutputNameFormatContributorsContext {
    public String getUsername();

    /**
     * Implementations can override this to supply a fixed instant instead of the current time.
     */
    default Date getNow() {
        return new Date();
    }

    public static PredefinedOutputNameFormatContributorsContext byApplicationContext(ApplicationContext applicationContext) {
        return new ApplicationContextAsPredefinedOutputNameFormatContributorsContext(applicationContext);
    }

    static class ApplicationContextAsPredefinedOutputNameFormatContributorsContext implements PredefinedOutputNameFormatContributorsContext {
        private final ApplicationContext applicationContext;

        public ApplicationContextAsPredefinedOutputNameFormatContributorsContext(ApplicationContext applicationContext) {
            this.applicationContext = applicationContext;
        }

        @Override
        public String getUsername() {
            return applicationContext.getUserContext().getUsername();
        }
    }
}
