/*
 * Two-method contract: display gets a name and a value string, and clear takes nothing.
 */
package com.zalvevio.api.structure.viewer.editors;

public interface PropertyDisplayer
{
   public abstract void display(String name, String value);

   public abstract void clear();
}
