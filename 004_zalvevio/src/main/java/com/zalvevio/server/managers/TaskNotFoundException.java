/*
 * Checked exception whose message is the id of the task that was not found.
 */
package com.zalvevio.server.managers;

public class TaskNotFoundException extends Exception
{
   private static final long serialVersionUID = -1455007876679787249L;

public TaskNotFoundException(String taskId)
   {
      super(taskId);
   }
}
