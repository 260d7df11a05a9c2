package com.zalvevio.api.base.util;

/**
 * <p>
 * Helpful static methods for creating {@link AsyncResultHandler} based objects.
 * </p>
 * 
 *
 */
public final class AsyncResultHandlers 
{    
    
    /** Static instance for null handlers. */
    private static final AsyncResultHandler<?, ?> NULL_HANDLER = new AsyncResultHandler<Object, Object>() 
    {
        public void handle(AsyncResult<Object, Object> result) 
        {
        }
    };
    
    /** Private constructor of a helper class. */
    private AsyncResultHandlers() 
    {
        super();
    }

    /**
     * Returns a {@link AsyncResultHandler} object that ignores all provided information.
     * The same shared instance is returned on every call.
     */
    @SuppressWarnings("unchecked")
    public static <V, E> AsyncResultHandler<V, E> nullHandler() 
    {
        return (AsyncResultHandler<V, E>) NULL_HANDLER;
    }
    
    /**
     * Returns a new {@link CapturingAsyncResultHandler} instance.
     */
    public static <V, E> CapturingAsyncResultHandler<V, E> capturingHandler() 
    {
        return new CapturingAsyncResultHandler<V, E>();
    }
}
