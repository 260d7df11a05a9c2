/*
 * Runnable that appends the captured message to the owning ImportTask's message log each time it
 * runs.
 */
package com.zalvevio.baseimplementation;

class ImportTask$0
        implements Runnable
{
    public void run()
    {
        outer.messageLog.addEntry(message);
    }

    final String message;
    final ImportTask outer;

    ImportTask$0(ImportTask importtask, String s)
    {
        outer = importtask;
        message = s;
    }
}
