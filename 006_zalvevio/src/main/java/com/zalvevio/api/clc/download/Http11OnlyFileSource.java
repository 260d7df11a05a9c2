package com.zalvevio.api.clc.download;

/**
 * FileSources implementing interface {@code Http11OnlyFileSource} indicates that
 * the HTTP requests must be restricted to HTTP/1.1 for compatibility purpose. Normally
 * the {@code HTTP/2} protocol is initiated.
 * <p>
 * This interface is a marker interface, allowing new HTTP/1.1 FileSource implementations to be identified. 
 *
 */
public interface Http11OnlyFileSource {}
