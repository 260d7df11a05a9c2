/*
 * Runs a wrapped task through a memory handler. The handler is created from the folder-contents
 * action's manager and given the message "Too many elements".
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.free.util.MemoryUtil;

class MemoryLimitRunnable implements Runnable {

    final Runnable inside;
    final AddFolderContentsAction action;

    MemoryLimitRunnable(final AddFolderContentsAction a, final Runnable r) {
        this.action = a;
        this.inside = r;
    }

    public void run() {

        MemoryUtil.createMemoryHandler(action.getManager(), "Too many elements").handle(inside);

    }
}
