/*
 * Base for plugins that add an object type. On init it registers a Resolvable with the shared
 * resolver, linking the subclass's value object class to the Replaceable it creates.
 */
package com.zalvevio.api.base.clcobject;

import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.ResolverFactory;
import com.zalvevio.data.persistence.Resolvable;

public abstract class ClcObjectPlugin implements ClcPlugin {

    public void init(ApplicationContext context) {
        try {
            ResolverFactory.getResolver().registerResolvable(

                    new Resolvable() {
                        public Class<?> getValueObjectClass() {
                            return ClcObjectPlugin.this.getValueObjectClass();
                        }

                        public Replaceable getReplaceable() {
                            return ClcObjectPlugin.this.createReplaceable();
                        }
                    }
            );
        } catch (Exception e) {
            // Any registration failure is reported on standard error and swallowed, and init does
            // not rethrow it.
            System.err.println(errorMessage);
        }
    }

    private static final String errorMessage = "".intern();

    public abstract Class<?> getValueObjectClass();

    public abstract Replaceable createReplaceable();
    static public int counter = 0;
}
