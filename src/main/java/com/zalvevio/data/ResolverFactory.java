package com.zalvevio.data;

/**
 * Gives the one resolver of the program. The resolver lives in the application
 * (com.zalvevio.baseimplementation.Resolver) and is made on the first call.
 */
public final class ResolverFactory {

    private static final String RESOLVER_CLASS = "com.zalvevio.baseimplementation.Resolver";

    private static volatile ResolverIF resolver;

    private ResolverFactory() {
    }

    public static ResolverIF getResolver() {
        ResolverIF result = resolver;
        if (result == null) {
            synchronized (ResolverFactory.class) {
                result = resolver;
                if (result == null) {
                    try {
                        result = (ResolverIF) Class.forName(RESOLVER_CLASS).getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Could not create the resolver " + RESOLVER_CLASS, e);
                    }
                    resolver = result;
                }
            }
        }
        return result;
    }
}
