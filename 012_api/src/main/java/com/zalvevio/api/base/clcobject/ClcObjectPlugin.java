package com.zalvevio.api.base.clcobject;

import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.ResolverFactory;
import com.zalvevio.data.persistence.Resolvable;

import org.slf4j.Logger;

/**
 * Convenience class for making a plug-in that adds a new ClcObject instance
 * to the workbench.
 */
public abstract class ClcObjectPlugin implements ClcPlugin {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Plugin, ClcObjectPlugin.class);

    /**
     * Register a Resolvable with the ResolverFactory. Subclasses should still
     * implement the abstract methods {@link #getValueObjectClass()} and
     * {@link #createReplaceable()}.
     */
    public void init(ApplicationContext context) {
        // A registration failure is logged and swallowed, so init returns normally and this type
        // stays unregistered.
        try {
            ResolverFactory.getResolver().registerResolvable(
                    new Resolvable() {
                        @Override
                        public Class<?> getValueObjectClass() {
                            // Delegates on every call instead of capturing the class during init.
                            return ClcObjectPlugin.this.getValueObjectClass();
                        }

                        @SuppressWarnings("deprecation")
                        @Override
                        public Replaceable getReplaceable() {
                            // Every call goes to createReplaceable; nothing is cached here, so the
                            // subclass decides whether instances are shared.
                            return ClcObjectPlugin.this.createReplaceable();
                        }
                    }
            );
        } catch (Exception ex) {
            LOGGER.error("Plugin did not load due to incompability", ex);
        }
    }

    /**
     * Return the Class of the object that this plug-in adds to the workbench.
     */
    public abstract Class<?> getValueObjectClass();

    /**
     * Create a Replaceable object for resolving this type of object.
     */
    public abstract Replaceable createReplaceable();
} // ClcObjectPlugin
