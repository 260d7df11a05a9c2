package com.zalvevio.api.clc.report.builder;

import com.zalvevio.api.base.logging.ClcLogger;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Helper class that tracks builders that are currently in use. All registered builders MUST be de-registered before
 * the builder can be finished. This insures that all builder contexts are properly closed.
 * 
 * @param <B>
 *            Type of the builders.
 */
class BuilderRegistry<B> {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, BuilderRegistry.class);
    /**
     * Insertion order is kept so the log and the exception list open builders in the order they
     * were begun.
     */
    private final Map<B, BuilderEntry> openBuilders = new LinkedHashMap<B, BuilderEntry>();

    /**
     * Register a builder as active
     * 
     * @param builder
     */
    public void register(final B builder) {
        if (openBuilders.containsKey(builder)) {
            // Builders register themselves in their constructor, so this only fires if the same
            // builder is registered twice.
            throw new ReportBuilderException("Duplicate registration of builder " + builder);
        }
        openBuilders.put(builder, new BuilderEntry());
    }

    /**
     * Deregister a builder as active
     * @param builder
     */
    public void deregister(final B builder) {
        if (!openBuilders.containsKey(builder)) {
            // Finishing or discarding a builder twice ends up here.
            throw new ReportBuilderException("No registration of builder " + builder);
        }
        openBuilders.remove(builder);
    }

    /**
     * Throw an exception if there are currently active builders
     */
    public void checkNoPendingBuilders() {
        if (openBuilders.size() > 0) {
            for (Map.Entry<B, BuilderEntry> entry : openBuilders.entrySet()) {
                B builder = entry.getKey();
                BuilderEntry builderEntry = entry.getValue();
                // Logs where each still-open builder was created, to locate the missing finish or
                // discard call.
                LOGGER.info("Builder " + builder + ":" + builderEntry.getStackTrace());
            }
            throw new ReportBuilderException("Unfinished builders: " + openBuilders.keySet());
        }
    }

    private static class BuilderEntry {
        /**
         * Created but never thrown. It captures the stack at registration, which is where the
         * builder was begun.
         */
        private final Exception exception = new Exception("Stack trace");

        public BuilderEntry() {
        }
        
        public String getStackTrace() {
            // Closing a StringWriter declares IOException, hence the catch. It is not expected to
            // happen.
            try (StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw)) {
                this.exception.printStackTrace(pw);
                return sw.toString();
            } catch (IOException e) {
                throw new RuntimeException("Unexpected exception getting stacktrace");
            }
        }
    }
}
