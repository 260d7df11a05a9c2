/*
 * When launching finishes, installs sample data into the default persistence model, then marks the
 * sample data dialog as not to be shown again.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.session.LaunchObserver;

class SampleDataLaunchObserver implements LaunchObserver
{
  final WorkbenchManagerImpl manager;
  SampleDataLaunchObserver(WorkbenchManagerImpl manager)
  {
    this.manager = manager;
  }

  public void launchingIsDone()
  {
    manager.installSampleData(PersistenceModelManager.getInstance().getDefaultPersistenceModel());
    // This runs only after installSampleData returns. If installation throws, the dialog setting
    // stays unchanged.
    manager.getUserSettingsManager().setDialogShouldShow("sample_data_dialog", false);
  }
}
