/*
 * Recycle-bin container of a server persistence model. Emptying, permanent removal and age-based
 * purging are forwarded to the server facade. A locally cached count is kept, and the icon is
 * chosen from it. The restore-metadata methods and the purge first check the supportsRestore flag
 * and throw RecycleBinRestoreSupportException when it is off; the metadata lookups are then
 * delegated to ServerPersistenceModelImpl. Removals either notify listeners at once or are
 * recorded on the supplied transaction.
 */
package com.zalvevio.api.server.persistence;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.PersistenceTransactionImpl;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.persistence.model.RecycleBinRestoreSupport;
import com.zalvevio.api.base.persistence.model.RecycleBinRestoreSupportException;
import com.zalvevio.api.base.persistence.model.VoidResultHandler;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.util.Date;

import javax.swing.Icon;

import org.slf4j.Logger;

class ServerRecycleBin extends AbstractServerPersistenceContainer implements RecycleBinRestoreSupport
{

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ServerRecycleBin");
	/**
	 * Holder class, so the trash icons load only when getIcon first runs.
	 */
	private static final class LazyInitialized
	{
		private static final Icon EMPTY_ICON = IconLoader.loadIcon("actions/trash_16_n_p.png");
		private static final Icon NON_EMPTY_ICON = IconLoader.loadIcon("actions/fulltrash_16_n_p.png");
	}
	private boolean supportsRestore;
	private String recycleBinUserId;
	
	public ServerRecycleBin(String id, String name, ServerPersistenceModelImpl pm, boolean readable, boolean writable, int count, boolean supportsRestore, String recycleBinUserId)
	{
		super(id,name,count);
		parent = pm;
		this.readable = readable;
		this.writeable = writable;
		this.supportsRestore = supportsRestore;
		this.recycleBinUserId = recycleBinUserId;
	}

	/**
	 * Package-private way to overwrite the cached count without a server call.
	 */
	void setCount(int count)
	{
		this.count = count;
	}
	
	public void empty()
	{
		try
		{
			getFacade().emptyRecycleBinById(getPersistenceModel().getId(), getId());
			// The count is reset only after the server call returns. This makes getIcon switch to
			// the empty icon before listeners hear of the content change.
			count = 0;
			notifyListenersContent();
		}
		catch (ServiceException e)
		{
			// A ServiceException is wrapped unchecked because empty declares no checked
			// exceptions.
			throw new PersistenceExceptionUnchecked(e);
		}
	}
	
	public long size()
	{
		return 0;
	}
	
	/**
	 * Callback form of remove. On success the handler receives null; on failure it receives the
	 * PersistenceException, and any other exception is wrapped in a new PersistenceException
	 * first.
	 */
	public void remove(VoidResultHandler handler, PersistenceStructure object, PersistenceTransaction t)
	{
		try
		{
			remove(object,t);
			handler.callHandler(null);
		}
		catch (Exception e)
		{
			if (e instanceof PersistenceException)
				handler.callHandler((PersistenceException)e);
			else
				handler.callHandler(new PersistenceException(e));
		}
	}
	
	@Override
	public void remove(PersistenceStructure object, PersistenceTransaction t) throws PersistenceException
	{
		// Only structures already in the recycle bin can be removed permanently; anything else
		// throws before any server call is made.
		if (!PersistenceUtil.isRecycled(object))
		{
			throw new PersistenceException("Cannot permanently remove " + object.getName() + ". It is not in the recycle bin.");
		}
		
		try
		{
			getFacade().removeFromRecycleBin(getPersistenceModel().getId(), object.getId(), getId());
			// The cached count is decremented locally instead of being re-read from the server.
			count--; //Safe estimate
			// Without a transaction, listeners are notified immediately. With one, the removal is
			// recorded on it, and the cast requires a PersistenceTransactionImpl.
			if (t == null) notifyListenersRemoved(new PersistenceStructure[] { object });
			else ((PersistenceTransactionImpl)t).removed(this, object);
		}
		catch (ServiceException e)
		{

			LOGGER.error("",e);
		}
	}
	
	@Override
	public Icon getIcon()
	{
		// The icon depends only on count(): 0 gives the empty trash, any other value gives the
		// full one.
		if (count() == 0)
			return LazyInitialized.EMPTY_ICON;
		else
			return LazyInitialized.NON_EMPTY_ICON;
	}
	
	@Override
	public Icon getOpenIcon()
	{
		return getIcon();
	}

	/**
	 * Every restore query passes testRestoreSupport before reaching the model.
	 */
	public PersistenceContainer getOriginalContainer(PersistenceStructure structure) throws RecycleBinRestoreSupportException, PersistenceException
	{
		testRestoreSupport();
		return ((ServerPersistenceModelImpl)getPersistenceModel()).recycleBinGetOriginalContainer(structure);
	}

	public Date getRemoveTime(PersistenceStructure structure) throws RecycleBinRestoreSupportException, PersistenceException
	{
		testRestoreSupport();
		return ((ServerPersistenceModelImpl)getPersistenceModel()).recycleBinGetRemoveTime(structure);
	}

	public String getUser(PersistenceStructure structure) throws RecycleBinRestoreSupportException, PersistenceException
	{
		testRestoreSupport();
		return ((ServerPersistenceModelImpl)getPersistenceModel()).recycleBinGetUser(structure);
	}
	
	public void emptyStructuresOlderThan(long milliseconds) throws RecycleBinRestoreSupportException, PersistenceException
	{
		testRestoreSupport();
		try
		{
			// Structures older than the given number of milliseconds are purged on the server. The
			// count is then re-read from the server, so the cached value matches whatever was
			// actually removed.
			getFacade().recycleBinEmptyStructuresOlderThan(getPersistenceModel().getId(), milliseconds, getId());
			count = getFacade().getCount(getPersistenceModel().getId(), getId(), PersistenceUtil.isRecycled(this));
		}
		catch (NotAuthorizedException e)
		{
			// Both authorization and general service failures surface as PersistenceException.
			throw new PersistenceException(e);
		}
		catch (ServiceException e)
		{
			throw new PersistenceException(e);
		}
	}
	
	public boolean isRecycleBinRestoreSupportEnabled()
	{
		return supportsRestore;
	}
	
	private void testRestoreSupport() throws RecycleBinRestoreSupportException 
	{
		// Throws whenever supportsRestore was passed as false to the constructor.
		if (!isRecycleBinRestoreSupportEnabled())
			throw new RecycleBinRestoreSupportException("The additional methods defined in RecycleBinRestoreSupport is not enabled. Use isRecycleBinRestoreSupportEnabled() to check this.");
	}
	
	public String getRecycleBinUserId()
	{
		return recycleBinUserId;
	}
}
