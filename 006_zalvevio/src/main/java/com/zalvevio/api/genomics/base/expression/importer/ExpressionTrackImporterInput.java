/*
 * Carries everything one import run needs as a single immutable value that is handed to
 * ExpressionTrackImporterFacade. The constructor is private, so instances come only from Builder:
 * start with begin() or new Builder(), set values in any order, then call finish. finish rejects a
 * missing parameters, result handler or application context. The message handler, feature-match
 * callback and activity default to no-op instances, while the CSV locale and the RPKM-to-count
 * strategy stay null unless set.
 */
package com.zalvevio.api.genomics.base.expression.importer;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.base.util.NullMessageHandler;
import com.zalvevio.api.genomics.base.expression.importer.count.RpkmToCountComputeStrategy;

import java.util.Locale;

public class ExpressionTrackImporterInput
{
    private final ExpressionTrackImporterParameters parameters;
    private final ExpressionTrackImporterResultHandler resultHandler;
    private final ApplicationContext applicationContext;
    private final MessageHandler messageHandler;
    private final ExpressionTrackImporterFeatureMatchCallback featureMatchCallback;
    private final Activity activity;
    /**
     * Null unless the builder sets it; readers of this value must handle null.
     */
    private final Locale csvLocale;
    /**
     * Null unless the builder sets it; no default strategy is supplied.
     */
    private final RpkmToCountComputeStrategy rpkmToCountComputeStrategy;

    /**
     * Takes the builder's values as given; all checks happen in Builder.finish before this is
     * called.
     */
    private ExpressionTrackImporterInput(ExpressionTrackImporterParameters parameters, ExpressionTrackImporterResultHandler resultHandler, ApplicationContext applicationContext, MessageHandler messageHandler, ExpressionTrackImporterFeatureMatchCallback featureMatchCallback, Activity activity, Locale csvLocale, RpkmToCountComputeStrategy rpkmToCountComputeStrategy)
    {
        this.parameters = parameters;
        this.resultHandler = resultHandler;
        this.applicationContext = applicationContext;
        this.messageHandler = messageHandler;
        this.featureMatchCallback = featureMatchCallback;
        this.activity = activity;
        this.csvLocale = csvLocale;
        this.rpkmToCountComputeStrategy = rpkmToCountComputeStrategy;
    }

    public ExpressionTrackImporterParameters getParameters()
    {
        return parameters;
    }

    public ExpressionTrackImporterResultHandler getResultHandler()
    {
        return resultHandler;
    }

    public ApplicationContext getApplicationContext()
    {
        return applicationContext;
    }

    public MessageHandler getMessageHandler()
    {
        return messageHandler;
    }

    public ExpressionTrackImporterFeatureMatchCallback getFeatureMatchCallback()
    {
        return featureMatchCallback;
    }

    public Activity getActivity()
    {
        return activity;
    }

    public Locale getCsvLocale()
    {
        return csvLocale;
    }

    public RpkmToCountComputeStrategy getRpkmToCountComputeStrategy()
    {
        return rpkmToCountComputeStrategy;
    }

    /**
     * Gives the same result as new Builder(); both start from the same defaults.
     */
    public static Builder begin()
    {
        return new Builder();
    }

    public static class Builder
    {
        private ExpressionTrackImporterParameters parameters;
        private ExpressionTrackImporterResultHandler resultHandler;
        private ApplicationContext applicationContext;
        private MessageHandler messageHandler;
        private ExpressionTrackImporterFeatureMatchCallback featureMatchCallback;
        private Activity activity;
        private Locale csvLocale;
        private RpkmToCountComputeStrategy rpkmToCountComputeStrategy;

        /**
         * Starts the optional collaborators as no-op instances, so a caller who never sets them
         * still gets usable objects. The three required values start as null, which finish checks.
         */
        public Builder()
        {
            messageHandler = NullMessageHandler.NULL_INSTANCE;
            featureMatchCallback = NullExpressionTrackImporterFeatureMatchCallback.NULL_INSTANCE;
            activity = NullActivity.INSTANCE;
            // Setting this to null explicitly makes plain that the CSV locale has no default.
            csvLocale = null;
        }

        public Builder parameters(ExpressionTrackImporterParameters parameters)
        {
            this.parameters = parameters;
            return this;
        }

        public Builder resultHandler(ExpressionTrackImporterResultHandler resultHandler)
        {
            this.resultHandler = resultHandler;
            return this;
        }

        public Builder applicationContext(ApplicationContext applicationContext)
        {
            this.applicationContext = applicationContext;
            return this;
        }

        /**
         * Passing null here replaces the no-op default with null, and finish does not check this
         * field; the same holds for featureMatchCallback and activity.
         */
        public Builder messageHandler(MessageHandler messageHandler)
        {
            this.messageHandler = messageHandler;
            return this;
        }

        public Builder featureMatchCallback(ExpressionTrackImporterFeatureMatchCallback featureMatchCallback)
        {
            this.featureMatchCallback = featureMatchCallback;
            return this;
        }

        public Builder activity(Activity activity)
        {
            this.activity = activity;
            return this;
        }

        public Builder csvLocale(Locale csvLocale)
        {
            this.csvLocale = csvLocale;
            return this;
        }

        public Builder rpkmToCountComputeStrategy(RpkmToCountComputeStrategy rpkmToCountComputeStrategy)
        {
            this.rpkmToCountComputeStrategy = rpkmToCountComputeStrategy;
            return this;
        }

        /**
         * The checks run in order, so when several required values are missing only the first one
         * is reported; for example, with neither parameters nor resultHandler set, the message
         * names the parameters. finish does not reset the builder, so calling it again returns
         * another input with the same references, and setters called later do not change inputs
         * already built.
         */
        public ExpressionTrackImporterInput finish() throws IllegalStateException
        {
            if(parameters == null)
            {
                throw new IllegalStateException("The parameters must be set");
            }
            else if(resultHandler == null)
            {
                throw new IllegalStateException("The result handler must be set");
            }
            else if(applicationContext == null)
            {
                throw new IllegalStateException("The application context must be set");
            }
            else
            {
                return new ExpressionTrackImporterInput(parameters, resultHandler, applicationContext, messageHandler, featureMatchCallback, activity, csvLocale, rpkmToCountComputeStrategy);
            }
        }
    }
}
