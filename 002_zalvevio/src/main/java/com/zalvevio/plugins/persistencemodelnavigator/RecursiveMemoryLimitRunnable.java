/*
 * Runs a wrapped task through a memory handler. The handler is built from the recursive folder
 * action's manager and given the message "Too many elements".
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.free.util.MemoryUtil;

class RecursiveMemoryLimitRunnable implements Runnable {

    final Runnable inside;
    final AddFolderRecursivelyAction action;

    RecursiveMemoryLimitRunnable(final AddFolderRecursivelyAction a, final Runnable r) {
        this.action = a;
        this.inside = r;
    }

    public void run() {

        MemoryUtil.createMemoryHandler(action.getManager(), "Too many elements").handle(inside);

    }
}
