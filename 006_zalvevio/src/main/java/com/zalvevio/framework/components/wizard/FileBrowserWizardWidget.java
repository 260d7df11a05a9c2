/*
 * Wizard widget that edits a file key through a file browser and decides which locations the
 * browser may offer: local, remote or cloud. The static getBrowserCapabilities computes the
 * allowed locations from the wizard state, the key and, when the state provides one, the algorithm
 * execution environment. updateBrowserCapabilities applies those locations and loads the key's
 * stored URLs into the browser. It runs at construction and again on each updateWidget.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.clc.base.transfer.cloud.RemoteFileAccountRestrictor;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.free.algorithm.AlgoExecutionEnvironment;
import com.zalvevio.api.free.algorithm.AlgoExecutionEnvironmentProvider;
import com.zalvevio.api.free.gui.components.FileBrowser;

import java.util.List;
import java.util.Objects;

public final class FileBrowserWizardWidget extends AbstractFileKeyWizardWidget<FileKey> {

  FileBrowserWizardWidget(final WizardState state, final FileKey key) {
    super(state, key);
    // Applies the location rules and the key's stored URLs as soon as the browser exists.
    updateBrowserCapabilities();
  }

  @Override
  protected FileBrowser createBrowser(final FileKey key) {
    return new FileBrowser(getSelectionMode(key), key.getFilter());
  }

  private static FileBrowser.SelectionMode getSelectionMode(final FileKey key) {
    // The all-files-and-directories filter takes precedence over directoriesOnly; without either,
    // only files can be selected.
    if (key.getFilter() == ClcFileFilter.ALL_FILES_AND_DIRECTORIES) {
      return FileBrowser.SelectionMode.FILES_AND_DIRECTORIES;
    }
    if (key.directoriesOnly()) {
      return FileBrowser.SelectionMode.DIRECTORIES_ONLY;
    }
    return FileBrowser.SelectionMode.FILES_ONLY;
  }

  @Override
  public void updateWidget() {
    // Capabilities are refreshed first, which also reloads the key's URLs into the browser; the
    // browser's selection is then written back to the key.
    updateBrowserCapabilities();
    key.putAll(fileBrowser.getSelectedUrls());
    fileBrowser.setEnabled(state.isEnabled());
  }

  public static BrowserCapabilities getBrowserCapabilities(final WizardState state, final FileKey key) {

    // Remote access comes from the state and local access starts undecided. An execution
    // environment, when present, overrides the remote flag and also supplies the account
    // restrictor and the cloud-execution flag.
    Boolean allowSelectionRemote = state.isRemote();
    Boolean allowSelectionCloud = key.allowCloudUrls();
    Boolean allowSelectionLocal = null;
    boolean isExecutingInCloud = false;
    RemoteFileAccountRestrictor remoteAccountRestrictor = new RemoteFileAccountRestrictor();

    if (state instanceof AlgoExecutionEnvironmentProvider) {
      final AlgoExecutionEnvironmentProvider aeep = (AlgoExecutionEnvironmentProvider) state;
      final AlgoExecutionEnvironment env = aeep.getAlgoExecutionEnvironment();
      if (env != null) {
        allowSelectionRemote = env.canUseServerResources();
        remoteAccountRestrictor = env.getRemoteFileAccountRestrictor();
        isExecutingInCloud = env.isExecutingInCloud();
      }
    }

    // With no remote information, both local and remote are allowed. Otherwise local is the
    // opposite of remote, e.g. remote true gives local false. For an export-destination key in a
    // remote state, local is off, and remote is also off when executing in the cloud.
    if (allowSelectionRemote == null) {
      allowSelectionRemote = true;
      allowSelectionLocal = true;
    } else {
      // An export destination is recognised by the key's unique-key prefix together with
      // directoriesOnly.
      final boolean isExportOutputDestination =
          key.getUniqueKey().startsWith("com.zalvevio.api.base.io.ExportAlgoParameters") &&
              key.directoriesOnly();
      final boolean serverExport = isExportOutputDestination && Boolean.TRUE.equals(state.isRemote());
      if (!serverExport) {
        allowSelectionLocal = !allowSelectionRemote;
      } else {
        allowSelectionLocal = false;
        if (isExecutingInCloud) {
          allowSelectionRemote = false;
        }
      }
    }

    return new BrowserCapabilities(allowSelectionLocal, allowSelectionRemote, allowSelectionCloud, remoteAccountRestrictor);
  }

  private void updateBrowserCapabilities() {
    // The key's URLs are read first and set on the browser after the new locations, so the browser
    // shows the stored selection under the updated rules.
    final List<ClcUrlBean> selectedUrls = key.getAll();
    final BrowserCapabilities capabilities = getBrowserCapabilities(state, key);
    fileBrowser.setEnabledLocations(capabilities.localSelection, capabilities.remoteSelection, capabilities.cloudSelection, capabilities.remoteAccountRestrictor);
    fileBrowser.setSelectedUrls(selectedUrls);
  }

  FileBrowser getBrowser() {
    return fileBrowser;
  }

  /**
   * Immutable result holding the allowed locations and the account restrictor; equals and hashCode
   * compare all four fields.
   */
  public static final class BrowserCapabilities {

    public final boolean localSelection;

    public final boolean remoteSelection;

    public final boolean cloudSelection;

    public final RemoteFileAccountRestrictor remoteAccountRestrictor;

    public BrowserCapabilities(final boolean local, final boolean remote, final boolean cloud, final RemoteFileAccountRestrictor remoteAccountRestrictor) {
      this.localSelection = local;
      this.remoteSelection = remote;
      this.cloudSelection = cloud;
      this.remoteAccountRestrictor = remoteAccountRestrictor;
    }

    @Override
    public int hashCode() {
      return Objects.hash(cloudSelection, localSelection, remoteAccountRestrictor, remoteSelection);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (!(obj instanceof BrowserCapabilities))
        return false;
      BrowserCapabilities other = (BrowserCapabilities) obj;
      return cloudSelection == other.cloudSelection && localSelection == other.localSelection && Objects.equals(remoteAccountRestrictor, other.remoteAccountRestrictor) && remoteSelection == other.remoteSelection;
    }

  }

}
