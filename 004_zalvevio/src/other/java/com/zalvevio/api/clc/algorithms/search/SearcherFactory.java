/*
 * A lazily created singleton: getInstance loads an implementation class by its fully qualified
 * name through reflection on the first call and caches the result in a static field. Later calls
 * return the cached object.
 */
package com.zalvevio.api.clc.algorithms.search;

public abstract class SearcherFactory {
    private static SearcherFactory instance = null;

    public static SearcherFactory getInstance() {
        try {
            if (instance == null) {
                try {
                    // Needs the named class on the classpath with a no-argument constructor; a
                    // missing class or constructor surfaces as a RuntimeException wrapping the
                    // reflective exception.
                    instance = (SearcherFactory) Class.forName("com.zalvevio.algorithms.search.SearcherFactoryImpl").getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException r) {
                    throw new RuntimeException(r);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        }
        return instance;
    }

    public abstract SequenceSearcher getSimpleSequenceSearcher();

    public abstract AlignmentSearcher getSimpleAlignmentSearcher();

    public abstract SequenceListSearcher getSimpleSequenceListSearcher();

    public abstract SequenceClusterSearcher getSimpleSequenceClusterSearcher();

}
