/*
 * Runs a stoppable background job that removes recycle bin entries older than a minimum age from
 * one persistence model. run looks the model up by id, opens a model session for its thread,
 * collects the bins that support restore (every per-user bin when the model has them, otherwise
 * its single bin), then empties each in turn. One progress measurer, split into a lookup share and
 * a cleaning share, records where the run is; getProgress and getStatusDescription read it for
 * callers. Failures are passed to the master proxy instead of being thrown, and doStop is called
 * whenever run exits.
 */
package com.zalvevio.server.bundle.command.master.automaticrecyclecleanup;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.HasUserRecycleBins;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.persistence.model.RecycleBinRestoreSupport;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.TimeTools;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.command.master.MasterProxy;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.ModelService;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Process undertaking the recycle bin cleanup.
 */
public class RecycleBinCleanupProcess extends ClcProcess
{

  /**
   * Receives every exception met during the run; the process reports errors here and never
   * rethrows them.
   */
  private MasterProxy proxy;

  private String persistenceModelId;
  /**
   * Passed unchanged to each bin's emptyStructuresOlderThan.
   */
  private long minimumAgeInMilliseconds;
  private String ageDescription = "Calculating"; // "Calculating" would get overwritten in constructor anyways

  /**
   * Root measurer; run splits it into two child activities, and the status and progress getters
   * read it directly.
   */
  private final Activity progress;
  private CLCServerApplicationSession session;

  /**
   * Create a new cleanup process to run.
   * 
   * @param name
   *          of the process.
   * @param persistenceModelId
   *          to perform the clean-up on
   * @param minimumAgeInMilliseconds
   *          of the elements that should be cleaned
   * @param proxy
   *          allowing us to add exceptions
   * @param session
   *          running the process
   */
  public RecycleBinCleanupProcess(ApplicationContext ac, String name, String persistenceModelId,
      long minimumAgeInMilliseconds,
      MasterProxy proxy,
      CLCServerApplicationSession session)
  {
    super(ac, name);
    this.persistenceModelId = persistenceModelId;
    this.minimumAgeInMilliseconds = minimumAgeInMilliseconds;
    this.proxy = proxy;
    this.session = session;
    ageDescription = TimeTools.getHumanReadableTime(minimumAgeInMilliseconds);
    // Created before the run starts, so a status query made before run is called returns "Waiting
    // to start".
    progress = new ProgressMeasurer();
    progress.setCurrentActivity("Waiting to start");
  }

  /**
   * Run the cleanup process. Recycle bins are fetched and then cleaned one by
   * one. A progress measurer splits the progress between getting the
   * RecycleBins and actually cleaning them.
   */
  @Override
  public void run()
  {
    try
    {
      super.run();
      progress.setCurrentActivity("Starting");

      List<RecycleBinRestoreSupport> recycleBins = new LinkedList<RecycleBinRestoreSupport>();

      // The weights 0.2 and 0.8 add up to 1.0, so the lookup and cleaning children together cover
      // the whole measurer.
      Activity getActivity = progress.getChildActivity(0.2);
      Activity cleanActivity = progress.getChildActivity(0.8);
      getActivity.setCurrentActivity("Looking up recycle bins");
      getActivity.setProgress(0.1);

      PersistenceModel pm = PersistenceModelManager.getInstance()
          .getPersistenceModel(persistenceModelId);
      // An unknown id throws before the model session begins, so the outer catch reports it and
      // sets the "Something went wrong" status with nothing to end.
      if (pm == null)
      {
        throw new PersistenceException("Unable to find persistence model with id: '"
            + persistenceModelId + "'");
      }

      /*
       * Start a model session on this thread.
       */
      ModelService.beginSessionOnThread(session);
      // Ends the model session on every exit once it has begun, including the early returns on
      // stop requests and on a failed bin listing.
      try
      {
        getActivity.setProgress(0.4);
        // Stop requests are checked here, after the lookup and after each bin; returning still
        // runs both finally blocks, so the session ends and doStop is called.
        if (isDone())
        {
          progress.setCurrentActivity("Execution stopped");
          return;
        }
        /*
         * Add all user specific restorable bins
         */
        if (pm instanceof HasUserRecycleBins)
        {
          // A failure while listing the per-user bins is reported and ends the run without
          // cleaning any bin, even those already collected.
          try
          {
            Iterator<RecycleBin> allBins = ((HasUserRecycleBins)pm).listRecycleBins();
            while (allBins.hasNext())
            {
              RecycleBin rb = allBins.next();
              // Bins without restore support are skipped, as only RecycleBinRestoreSupport offers
              // emptyStructuresOlderThan.
              if (rb instanceof RecycleBinRestoreSupport)
              {
                recycleBins.add((RecycleBinRestoreSupport)rb);
              }
            }
          }
          catch (PersistenceException e)
          {
            proxy.addException(new ServiceException(e));
            return;
          }
        }
        else
        {
          // Models without per-user bins contribute at most their one shared bin.
          RecycleBin rb = pm.getRecycleBin();
          if (rb instanceof RecycleBinRestoreSupport)
          {
            recycleBins.add((RecycleBinRestoreSupport)rb);
          }
        }
        getActivity.setProgress(1.0);
        if (isDone())
        {
          progress.setCurrentActivity("Execution stopped");
          return;
        }

        cleanActivity.setCurrentActivity("Removing old elements from recycle bin");
        for (int i = 0; i < recycleBins.size(); i++)
        {
          RecycleBinRestoreSupport rb = recycleBins.get(i);
          /*
           * Empty the elements older than the minimum age
           */
          try
          {
            rb.emptyStructuresOlderThan(minimumAgeInMilliseconds);
          }
          catch (PersistenceException e)
          {
            e.printStackTrace();
            proxy.addException(e);
          }
          // Fraction of bins handled so far: with 4 bins, after the second one the cleaning share
          // reads 2 / 4 = 0.5. With no bins the loop body never runs, so there is no division by
          // zero.
          cleanActivity.setProgress((double)(i + 1) / recycleBins.size());
          if (isDone())
          {
            progress.setCurrentActivity("Execution stopped");
            return;
          }
        }
        // Set on the root measurer so the reported progress reaches 100 whatever the child shares
        // reached.
        progress.setProgress(1.0);
        progress.setCurrentActivity("Done");
      }
      finally
      {
        ModelService.endSessionOnThread();
      }
    }
    catch (Exception e)
    {
      // Any other exception, including the unknown-model case, is wrapped in a ServiceException
      // for the proxy.
      ServiceException s = new ServiceException(e);
      proxy.addException(s);
      progress.setCurrentActivity("Something went wrong: " + e.getMessage());
    }
    finally
    {
      doStop();
    }
  }

  @Override
  public void cleanup()
  {
  }

  @Override
  public int getProgress()
  {
    // Scales the 0 to 1 fraction to a percentage; the cast truncates, so 0.457 gives 45.
    return (int)(progress.getProgress() * 100);
  }

  @Override
  public String getStatusDescription()
  {
    return progress.getCurrentActivity();
  }

  @Override
  public String getDescription()
  {
    return "Cleaning recycle bins";
  }

  public String getDescToolTip()
  {
    return "Cleaning recycle bins for elements older than " + ageDescription;
  }

  @Override
  public boolean isStoppable()
  {
    return true;
  }

  public boolean isSuspendable()
  {
    return false;
  }

}
