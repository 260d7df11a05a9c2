/*
 * Forwards sub-task outcomes to the enclosing plugin process. A successful sub-task's two text
 * parts are joined with a fixed separator into that process's status message. A failed sub-task's
 * parts become a ServiceException added to the process holder. Each override runs the
 * ServerTaskMonitor behavior first and then records the result.
 */
package com.zalvevio.server.command.plugin;

import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.plugin.ServerTaskMonitor;

class PluginManagementCommand$1$1 extends ServerTaskMonitor {
    final PluginManagementCommand$1 this$1;

    PluginManagementCommand$1$1(final PluginManagementCommand$1 process) {
        super();
        this.this$1 = process;
    }

    @Override
    public void endSubTaskWithSuccess(final String string, final String s) {
        super.endSubTaskWithSuccess(string, s);

        // This overwrites the status message rather than appending, so only the latest successful
        // sub-task's text remains.
        this$1.statusMessage = string + strings + s;
    }

    @Override
    public void endSubTaskWithError(final String string, final String s) {
        super.endSubTaskWithError(string, s);

        // The error is recorded on the holder instead of being thrown from the monitor callback.
        this$1.val$serverProcessHolder.addException(new ServiceException(string + strings + s));
    }

    private static final String strings;

    static {
        // The separator is computed once at class load, before any callback can read it.
        strings = decrypt("");
    }

    /**
     * Restores an obfuscated string constant by XOR-ing each character with a repeating five-value key.
     */
    private static String decrypt(final String value) {
        final char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final int key;
            // The key repeats every five characters; for example, index 7 gives 7 % 5 = 2, so key
            // 71.
            switch (index % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 70;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // intern() makes equal decoded constants share one String instance.
        return new String(chars).intern();
    }
}
