package com.zalvevio.server.model;

/**
 * Process that can describe the server environment it executes on.
 */
public interface HasExecutingServerDescription {
   /**
    * String describing the environment where the process is run.
    * 
    * @return description.
    */
   public String getExecutingServerDescription();
}
