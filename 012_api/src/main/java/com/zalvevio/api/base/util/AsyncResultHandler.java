package com.zalvevio.api.base.util;

/**
 * <p>
 * An object that is to handle the result of an asynchronous computation.
 * </p>
 * 
 * @see AsyncResult
 * 
 */
public interface AsyncResultHandler<V,E> 
{
    /** 
       <p>
       Present the result of an asynchronous computation to this handler.
       </p>
     */
    void handle(AsyncResult<V,E> result);
}
