/*
 * Ends a refresh on the event thread after a failed listing, so deferred row updates are replayed.
 */
package com.zalvevio.persistence.editors;

class RefreshDoneRunnable implements Runnable
{
    final RefreshResultHandler handler;

    RefreshDoneRunnable(final RefreshResultHandler handler)
    {
        super();
        this.handler = handler;
    }

    @Override
	public void run()
    {
        handler.model.setRefreshing(false);
    }
}
