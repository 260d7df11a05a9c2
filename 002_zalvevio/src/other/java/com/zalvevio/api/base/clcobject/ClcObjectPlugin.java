/*
 * Registers a subclass's value-object type with the resolver from ResolverFactory when the plugin
 * is initialised, by wrapping the two abstract methods in an anonymous Resolvable that forwards
 * back to this plugin. The resolver asks for a Replaceable through that wrapper, and any Exception
 * during registration is caught and reported only by printing errorMessage.
 */
package com.zalvevio.api.base.clcobject;

import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.ResolverFactory;
import com.zalvevio.data.persistence.Resolvable;

/**
 * A plugin technology that registers a ClcObject.
 * 
 *
 *
 *
 */
public abstract class ClcObjectPlugin implements ClcPlugin {

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.framework.ClcPlugin#init(com.zalvevio.api.base.session.ApplicationContext)
     */
    public void init(ApplicationContext context) {

        try {
            ResolverFactory.getResolver().registerResolvable(
                    new Resolvable() {

                        public Class<?> getValueObjectClass() {
                            return ClcObjectPlugin.this.getValueObjectClass();
                        }

                        public Replaceable getReplaceable() {
                            // Delegates on every call instead of caching, so whether each request
                            // gets a fresh Replaceable is decided by createReplaceable.
                            return ClcObjectPlugin.this.createReplaceable();
                        }
                    });

        } catch (Exception exception) {
            // Only the message is printed; the exception and its stack trace are dropped and init
            // returns normally.
            System.err.println(errorMessage);
        }
    }

    public abstract Class<?> getValueObjectClass();

    public abstract Replaceable createReplaceable();

    // control-flow flag shared with other classes
    public static int counter;

    static private final String errorMessage;

    static {
        /*
         * decrypt
         */
        char[] string = "".toCharArray();
        // Each character is XORed with a mask chosen by its index modulo 5, so the five masks
        // repeat in order along the string.
        for (int i = 0; i < string.length; i++) {
            char mask;
            switch (i % 5) {
                case 0:  mask = 0x7d; break;
                case 1:  mask = 0x5c; break;
                case 2:  mask = 0x57; break;
                case 3:  mask = 0x27; break;
                default: mask = 0x05; break;
            }
            string[i] = (char) (string[i] ^ mask);
        }
        errorMessage = new String(string).intern();
    }

}
