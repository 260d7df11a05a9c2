/*
 * Runs a modal Swing dialog where the user manages AWS S3 connections and a set of public S3
 * bucket names. The constructor copies the storage manager's locations into a working list, reads
 * its public bucket names, and builds two sections. Each section is rebuilt in full by its update
 * method after every add, edit or remove. Nothing is saved until OK: confirmPressed hands the list
 * and the bucket names to the storage manager. Status widgets listen to their locations, so
 * cleanupLocationPanel must detach them on each rebuild and after show returns.
 */
package com.zalvevio.cloud.storage.configuration;

import com.amazonaws.regions.Regions;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.gui.GridBagConstraintsBuilder;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.cloud.storage.configuration.CloudDataLocationImpl;
import com.zalvevio.baseimplementation.cloud.storage.configuration.S3LocationImpl;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.help.HelpBroker;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

public class CloudDataStorageConfigurationDialog {

  /**
   * Shows one of two stacked labels, with the same text and either the on or the off icon,
   * depending on whether the location reports batch submission as enabled. It follows state
   * changes through a listener, and cleanup must be called to unregister it.
   */
  public static class BatchStateComponent extends JPanel implements Cleanupable {
    private static final long serialVersionUID = 1L;
    private static final String VALID_COMP = "VALID";
    private static final String INVALID_COMP = "INVALID";
    private CardLayout layout;
    private JLabel validLabel;
    private JLabel invalidLabel;
    private S3LocationImpl location;
    /**
     * Any state change of the location just re-evaluates which card is shown; the same listener
     * instance must be passed to removeStateListener in cleanup.
     */
    CloudDataLocationImpl.LocationStateChangeListener listener = l -> updateState();

    /**
     * The CardLayout is created here so the private constructor can both hand it to super and keep
     * a reference for the later show calls.
     */
    public BatchStateComponent(S3LocationImpl location) {
      this(new CardLayout(), location);
    }

    private BatchStateComponent(CardLayout layout, S3LocationImpl location) {
      super(layout);
      this.layout = layout;
      this.location = location;
      validLabel = new JLabel("CGC", ON_ICON, SwingConstants.LEADING);
      invalidLabel = new JLabel("CGC", OFF_ICON, SwingConstants.LEADING);
      validLabel.setToolTipText("Jobs can be submitted to CLC Genomics Cloud");
      invalidLabel.setToolTipText("No CLC Genomics Cloud queues detected");
      listener = l -> updateState();
      setOpaque(false);
      location.addStateListener(listener);
      add(validLabel, VALID_COMP);
      add(invalidLabel, INVALID_COMP);
      // Initial sync, done after both cards are added, because layout.show only switches to names
      // already added to the panel.
      updateState();
    }

    private void updateState() {
      if (location.isBatchEnabled()) {
        layout.show(this, VALID_COMP);
      } else {
        layout.show(this, INVALID_COMP);
      }
    }

    @Override
    public void cleanup() {
      location.removeStateListener(listener);
    }
  }

  /**
   * Same two-card pattern as BatchStateComponent, keyed on location validity instead of batch
   * state. For an invalid S3 location, the off label's tooltip carries the AWS error message, or a
   * generic text when that message is blank.
   */
  public static class StateComponent extends JPanel implements Cleanupable {
    private static final long serialVersionUID = 1L;
    private static final String VALID_COMP = "VALID";
    private static final String INVALID_COMP = "INVALID";
    private CardLayout layout;
    private JLabel validLabel;
    private JLabel invalidLabel;
    private CloudDataLocationImpl location;
    CloudDataLocationImpl.LocationStateChangeListener listener = l -> updateState();

    public StateComponent(CloudDataLocationImpl location) {
      this(new CardLayout(), location);
    }

    private StateComponent(CardLayout layout, CloudDataLocationImpl location) {
      super(layout);
      this.layout = layout;
      this.location = location;
      validLabel = new JLabel("S3", ON_ICON, SwingConstants.LEADING);
      invalidLabel = new JLabel("S3", OFF_ICON, SwingConstants.LEADING);
      listener = l -> updateState();
      validLabel.setToolTipText("S3 can be accessed");
      setOpaque(false);
      location.addStateListener(listener);
      add(validLabel, VALID_COMP);
      add(invalidLabel, INVALID_COMP);
      updateState();
    }

    private void updateState() {
      if (location.isValid()) {
        layout.show(this, VALID_COMP);
      } else {
        layout.show(this, INVALID_COMP);
        // Invalid locations that are not S3 leave the off label's tooltip as it was; the
        // constructor sets none for it.
        if (location instanceof S3LocationImpl) {
          S3LocationImpl s3Location = (S3LocationImpl) location;
          String errorMessage = s3Location.getAwsErrorMessage();
          if (StringUtils.isBlank(errorMessage)) {
            invalidLabel.setToolTipText("S3 is not accessible");
          } else {
            invalidLabel.setToolTipText(errorMessage);
          }
        }
      }
    }

    @Override
    public void cleanup() {
      location.removeStateListener(listener);
    }
  }

  private static final String HELP_REFERENCE = HelpFetcher.fetchHelpReference("WorkingWithDataInS3");

  /**
   * Maps each SDK region name to its human description, so a row can show the description in front
   * of the raw region name.
   */
  private static final Map<String, String> AWS_REGION_DESCRIPTION_MAP = Arrays.stream(Regions.values()).collect(Collectors.toMap(Regions::getName, Regions::getDescription));

  private static final int DIALOG_MIN_HEIGHT = 400;
  private static final int DIALOG_MIN_WIDTH = 700;
  private static final Icon ON_ICON = new DefaultClcIcon("server/greencircle");
  /**
   * The off icon is the same green circle drawn as a 16-pixel disabled variant.
   */
  private static final Icon OFF_ICON = new DefaultClcIcon("server/greencircle").deriveIconVariant(ClcIconSize.size16, ClcIconType.DISABLED);

  /**
   * Shared singleton that supplies the initial data and receives everything on OK.
   */
  private CloudDataStorageManagerImpl storageManager;
  private JPanel locationsPanel;
  private JPanel publicBucketsPanel;
  /**
   * Working copy edited by add, edit and remove; the manager's own list stays untouched until
   * save.
   */
  private List<CloudDataLocationImpl> locations;
  private ClcDialog dialog;
  /**
   * Status components of the current location rows, whose listeners must be removed before the
   * rows are discarded.
   */
  private List<Cleanupable> locationPanelCleanups = new ArrayList<>();
  private JPanel mainPanel = new JPanel(new BorderLayout());
  /**
   * Edited in place by add and remove, and passed back to the manager on OK.
   */
  private Set<String> configuredPublicBucketNames;
  /**
   * Compiled at the end of the constructor, before the dialog can be shown and the add button
   * pressed.
   */
  private Pattern validBucketNamePattern;

  public CloudDataStorageConfigurationDialog(final WorkbenchManager manager) {
    dialog = new ClcDialog(manager.getCurrentMainFrame(), "Manage AWS", "OK", "Cancel", "Help", Dialog.ModalityType.DOCUMENT_MODAL) {
      private static final long serialVersionUID = 1L;

      @Override
      protected void confirmPressed() {
        // Counts any process that is not done as running.
        boolean runningProcesses = WorkbenchManager.getSharedInstance().getProcessManager().getProcesses().stream().anyMatch(p -> !p.isDone());
        // Builds the set of buckets from valid S3 locations on each side. The prompt appears only
        // when some saved bucket is absent from the edited list. For example, with saved {a, b}
        // and edited {a, c}, b is missing, so the user is asked; saved {a} and edited {a, c} pass
        // silently.
        if (runningProcesses && !getBuckets(locations).containsAll(getBuckets(storageManager.getLocations()))) {
          // There is at least one new bucket. If we change credentials while there is anything running, it may fail. Think twice!
          int response = JOptionPane.showConfirmDialog(dialog, "There are processes running. Are you sure you want to modify AWS credentials?\nIf any of the currently running processes use cloud resources, the process may fail.", "Warning", JOptionPane.YES_NO_OPTION);
          // Declining returns before super.confirmPressed, so the dialog stays open and nothing is
          // saved.
          if (response != JOptionPane.YES_OPTION) {
            return;
          }
        }
        // Both writes happen before super.confirmPressed closes the dialog.
        storageManager.setConfiguredPublicBucketNames(configuredPublicBucketNames);
        storageManager.save(locations);
        super.confirmPressed();
      }
    };
    storageManager = CloudDataStorageManagerImpl.getInstance();
    // Copied into a new ArrayList so that removals and replacements do not alter the manager's
    // list, which confirmPressed still compares against.
    locations = new ArrayList<>(storageManager.getLocations());
    storageManager.validateLocations();
    configuredPublicBucketNames = storageManager.getConfiguredPublicBucketNames();
    // Location connections sit at the top and public buckets at the bottom of the BorderLayout.
    mainPanel.add(createMainPanel(), BorderLayout.NORTH);
    mainPanel.add(createPublicBucketsPanel(), BorderLayout.SOUTH);
    dialog.setComponent(mainPanel);
    // Width is fixed at 700, and height is the preferred height but at least 400. That size also
    // becomes the minimum, so the user cannot shrink the dialog below its initial content.
    int height = Math.max(dialog.getPreferredSize().height, DIALOG_MIN_HEIGHT);
    dialog.setSize(DIALOG_MIN_WIDTH, height);
    dialog.setMinimumSize(dialog.getSize());
    dialog.setLocationRelativeTo(manager.getCurrentMainFrame());
    HelpBroker broker = manager.getHelpBroker();
    broker.enableHelpOnButton(dialog.getHelpButton(), HELP_REFERENCE, broker.getHelpSet());

    // 3-63 lowercase letters, digits or hyphens, no "xn--" prefix and no "-s3alias" suffix
    String awsValidBucketNameRegEx = "(?!(^xn--|.+-s3alias$))^[a-z0-9][a-z0-9-]{1,61}[a-z0-9]$";
    // The lookahead rejects reserved prefixes and suffixes, and the body requires 3 to 63
    // characters. For example, my-data-1 matches, while ab (too short), My_Bucket (uppercase and
    // underscore) and -data (leading hyphen) fail.
    validBucketNamePattern = Pattern.compile(awsValidBucketNameRegEx);
  }

  /**
   * Returns a set, so a bucket reachable through two locations counts once; invalid and non-S3
   * locations contribute nothing.
   */
  private static Collection<String> getBuckets(List<CloudDataLocationImpl> locations) {
    return locations.stream().filter(CloudDataLocationImpl::isValid).filter(S3LocationImpl.class::isInstance).map(S3LocationImpl.class::cast).flatMap(location -> location.getBuckets().stream()).collect(Collectors.toSet());
  }

  public void show() {
    // Queued before setVisible because a modal setVisible blocks. The queued resize then runs once
    // the dialog is showing, which updateDialogSize requires.
    SwingUtilities.invokeLater(() -> {
      updateDialogSize();
    });
    dialog.setVisible(true);
    // Runs after the modal dialog closes, detaching every status listener from the locations,
    // whether OK or Cancel was pressed.
    cleanupLocationPanel();
  }

  /**
   * Lays out a vertical column: heading, the list container, and the add button. The button row
   * takes the extra vertical weight so the list stays at the top.
   */
  private JComponent createMainPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraintsBuilder gbcBuilder = new GridBagConstraintsBuilder(0, 0);
    panel.add(new JLabel("Active AWS connections"), gbcBuilder.insets(0, 0, 10, 0).anchorLineStart().build());
    locationsPanel = new JPanel(new BorderLayout());
    panel.add(locationsPanel, gbcBuilder.reuseIncrY().fillBoth().weights(1.0, 0.0).insets(0, 30, 10, 30).build());
    JPanel addNewPanel = new JPanel(new GridLayout(1, 0, 5, 5));
    JButton addAwsLocation = new JButton("Add AWS Connection");
    addAwsLocation.addActionListener(e -> addAwsConnection());
    addNewPanel.add(addAwsLocation);
    panel.add(addNewPanel, gbcBuilder.reuseIncrY().fillNone().anchorPageStart().weights(0, 1.0).build());
    // locationsPanel must be assigned above before this call, because the update method fills it.
    updateLocationsPanel(null);
    return panel;
  }

  /**
   * Same column structure as createMainPanel, for the public bucket names.
   */
  private JComponent createPublicBucketsPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraintsBuilder gbcBuilder = new GridBagConstraintsBuilder(0, 0);
    panel.add(new JLabel("Public S3 buckets"), gbcBuilder.insets(0, 0, 10, 0).anchorLineStart().build());
    publicBucketsPanel = new JPanel(new BorderLayout());
    panel.add(publicBucketsPanel, gbcBuilder.reuseIncrY().fillBoth().weights(1.0, 0.0).insets(0, 30, 10, 30).build());
    JPanel addNewPanel = new JPanel(new GridLayout(1, 0, 5, 5));
    JButton addAwsLocation = new JButton("Add Public S3 Bucket");
    addAwsLocation.addActionListener(e -> addPublicBucket());
    addNewPanel.add(addAwsLocation);
    panel.add(addNewPanel, gbcBuilder.reuseIncrY().fillNone().anchorPageStart().weights(0, 1.0).build());
    updatePublicBucketsPanel();
    return panel;
  }

  private void addPublicBucket() {
    String bucketName = ClcMessages.showInputDialog(mainPanel, "Name of public S3 bucket", "Add browsable public S3 bucket");
    if (bucketName != null) {
      bucketName = bucketName.replaceAll("s3://", "");
      bucketName = bucketName.replaceAll("/", "");
      bucketName = bucketName.trim();
      if (!bucketName.isBlank()) {
        if (validBucketNamePattern.matcher(bucketName).matches()) {
          configuredPublicBucketNames.add(bucketName);
          updatePublicBucketsPanel();
        } else {
          ClcMessages.showInformation(dialog, "This S3 bucket name contains too few, too many or unexpected characters.",
            "AWS S3 bucket name");
        }
      }
    }
  }

  private void deletePublicBucket(String publicBucketName) {
    // Check if user really wants to delete
    int response = ClcMessages.showConfirm(dialog, "Are you sure you want to remove the public bucket\n" + publicBucketName + " ?", "Remove AWS S3 public bucket", 0);
    // Only response code 3 proceeds to removal; any other answer leaves the set unchanged.
    if (response != 3) {
      return;
    }
    configuredPublicBucketNames.remove(publicBucketName);
    updatePublicBucketsPanel();
  }

  /**
   * Rebuilds the connection list from scratch. It first detaches the old status listeners, then
   * adds one row per S3 location in list order; other location types get no row. The row whose
   * location is identical to focusEditLocation gets keyboard focus on its Edit button.
   */
  private void updateLocationsPanel(CloudDataLocationImpl focusEditLocation) {
    cleanupLocationPanel();
    if (locations.isEmpty()) {
      // Empty, but users should know what they see
      String text = "<html><center>No AWS connections have been configured yet.</center></html>";
      JLabel emptyLabel = new JLabel(text, SwingConstants.CENTER);
      emptyLabel.setBackground(Color.WHITE);
      emptyLabel.setForeground(Color.LIGHT_GRAY);
      emptyLabel.setOpaque(true);
      emptyLabel.setPreferredSize(new Dimension(500, 50));
      emptyLabel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
      locationsPanel.add(emptyLabel, BorderLayout.CENTER);
    } else {
      // One column of rows with a 10-pixel vertical gap.
      JPanel locationsListPanel = new JPanel(new GridLayout(0, 1, 0, 10));
      for (CloudDataLocationImpl location : locations) {
        if (location instanceof S3LocationImpl) {
          S3LocationImpl s3Location = (S3LocationImpl) location;
          locationsListPanel.add(createS3Panel(s3Location, s3Location == focusEditLocation));
        }
      }
      locationsPanel.add(locationsListPanel);
    }
    locationsPanel.revalidate();
    updateDialogSize();
  }

  /**
   * Rebuilds the public bucket list; the rows hold no listeners, so removeAll alone is enough
   * here.
   */
  private void updatePublicBucketsPanel() {
    publicBucketsPanel.removeAll();
    if (configuredPublicBucketNames.isEmpty()) {
      // Empty, but users should know what they see
      String text = "<html><center>No public AWS S3 buckets have been configured yet.</center></html>";
      JLabel emptyLabel = new JLabel(text, SwingConstants.CENTER);
      emptyLabel.setBackground(Color.WHITE);
      emptyLabel.setForeground(Color.LIGHT_GRAY);
      emptyLabel.setOpaque(true);
      emptyLabel.setPreferredSize(new Dimension(500, 50));
      emptyLabel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
      publicBucketsPanel.add(emptyLabel, BorderLayout.CENTER);
    } else {
      JPanel locationsListPanel = new JPanel(new GridLayout(0, 1, 0, 10));
      // Sorting gives a stable alphabetical order regardless of the set's iteration order.
      List<String> sortedNames = configuredPublicBucketNames.stream().sorted().toList();
      for (String bucketName : sortedNames) {
        locationsListPanel.add(createPublicBucketPanel(bucketName));
      }
      publicBucketsPanel.add(locationsListPanel);
    }
    publicBucketsPanel.revalidate();
    updateDialogSize();
  }

  /**
   * Only grows the dialog, never shrinks it. For example, with preferred height 520 and current
   * height 400, the minimum and the height both become 520. With preferred height 350, the minimum
   * stays 400 and the size is unchanged.
   */
  private void updateDialogSize() {
    if (dialog.isShowing()) {
      int dialogMinHeight = Math.max(dialog.getPreferredSize().height, DIALOG_MIN_HEIGHT);
      dialog.setMinimumSize(new Dimension(DIALOG_MIN_WIDTH, dialogMinHeight));
      if (dialog.getSize().height < dialogMinHeight) {
        dialog.setSize(dialog.getSize().width, dialogMinHeight);
      }
    }
    dialog.repaint();
  }

  /**
   * Must run before the rows are discarded; otherwise the locations would keep notifying
   * components that are no longer displayed.
   */
  private void cleanupLocationPanel() {
    for (Cleanupable cleanupable : locationPanelCleanups) {
      cleanupable.cleanup();
    }
    locationPanelCleanups.clear();
    locationsPanel.removeAll();
  }

  /**
   * Builds one bordered row for a connection. The top line shows the type in bold, the name, and
   * the right-aligned description. The bottom line shows S3 status, batch status, region, and the
   * Remove and Edit buttons.
   */
  private JComponent createS3Panel(S3LocationImpl s3Location, boolean focusEdit) {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBackground(Color.WHITE);
    panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY), BorderFactory.createEmptyBorder(5, 5, 2, 5)));

    JPanel topPanel = new JPanel(new GridBagLayout());
    topPanel.setOpaque(false);
    GridBagConstraintsBuilder topBuilder = new GridBagConstraintsBuilder(0, 0);
    JLabel typeLabel = new JLabel(s3Location.getLocationTypeDescription());
    typeLabel.setFont(typeLabel.getFont().deriveFont(Font.BOLD));
    topPanel.add(typeLabel, topBuilder.build());
    topPanel.add(new JLabel(": " + s3Location.getName()), topBuilder.reuseIncrX().build());
    String description = s3Location.getDescription();
    JLabel descriptionLabel = new JLabel(description);
    topPanel.add(descriptionLabel, topBuilder.reuseIncrX().weightx(1).anchorLineEnd().insets(0, 10, 0, 0).build());
    if (!StringUtils.isBlank(description)) {
      descriptionLabel.setToolTipText(description);
    }

    JPanel bottomPanel = new JPanel(new GridBagLayout());
    bottomPanel.setOpaque(false);
    GridBagConstraintsBuilder bottomBuilder = new GridBagConstraintsBuilder(0, 0);
    StateComponent stateComponent = new StateComponent(s3Location);
    BatchStateComponent batchStateComponent = new BatchStateComponent(s3Location);
    bottomPanel.add(stateComponent, bottomBuilder.build());
    bottomPanel.add(batchStateComponent, bottomBuilder.reuseIncrX().insets(0, 10, 0, 10).build());
    // A region name missing from the SDK's list is shown without a description.
    String awsRegionDescription = AWS_REGION_DESCRIPTION_MAP.containsKey(s3Location.getAwsRegion()) ? AWS_REGION_DESCRIPTION_MAP.get(s3Location.getAwsRegion()) + " " : "";
    bottomPanel.add(new JLabel("Region: " + awsRegionDescription + s3Location.getAwsRegion()), bottomBuilder.reuseIncrX().insets(0, 10, 0, 10).build());
    JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 5, 0));
    buttonPanel.setOpaque(false);
    JButton deleteButton = new JButton("Remove");
    JButton editButton = new JButton("Edit");
    buttonPanel.add(deleteButton);
    buttonPanel.add(editButton);
    bottomPanel.add(buttonPanel, bottomBuilder.reuseIncrX().weightx(1).anchorLastLineEnd().insets(0).build());

    panel.add(topPanel, BorderLayout.NORTH);
    panel.add(Box.createVerticalStrut(2), BorderLayout.CENTER);
    panel.add(bottomPanel, BorderLayout.SOUTH);

    deleteButton.addActionListener(e -> deleteLocation(s3Location));
    editButton.addActionListener(e -> editS3Location(s3Location));
    if (focusEdit) {
      // Deferred so the focus request runs after the new row has been added to the window and laid
      // out.
      SwingUtilities.invokeLater(() -> {
        editButton.requestFocusInWindow();
      });
    }
    // Registered so the next rebuild or dialog close removes their location listeners.
    locationPanelCleanups.add(stateComponent);
    locationPanelCleanups.add(batchStateComponent);
    return panel;
  }

  /**
   * Builds a bordered row with the bucket name in bold and a Remove button aligned to the right.
   */
  private JComponent createPublicBucketPanel(String publicBucketName) {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBackground(Color.WHITE);
    panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY), BorderFactory.createEmptyBorder(5, 5, 2, 5)));

    JPanel bottomPanel = new JPanel(new GridBagLayout());
    bottomPanel.setOpaque(false);
    GridBagConstraintsBuilder bottomBuilder = new GridBagConstraintsBuilder(0, 0);
    JLabel bucketNameLabel = new JLabel(publicBucketName);
    bucketNameLabel.setFont(bucketNameLabel.getFont().deriveFont(Font.BOLD));
    bottomPanel.add(bucketNameLabel, bottomBuilder.reuseIncrX().insets(0, 10, 0, 10).build());
    JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 5, 0));
    buttonPanel.setOpaque(false);
    JButton deleteButton = new JButton("Remove");
    buttonPanel.add(deleteButton);
    bottomPanel.add(buttonPanel, bottomBuilder.reuseIncrX().weightx(1).anchorLastLineEnd().insets(0).build());

    panel.add(bottomPanel, BorderLayout.CENTER);

    deleteButton.addActionListener(e -> deletePublicBucket(publicBucketName));
    return panel;
  }

  private void addAwsConnection() {
    // Starts from an empty-named S3 location. The null original means the validator compares it
    // against every existing location.
    AwsConnectionConfigurationDialog addDialog = new AwsConnectionConfigurationDialog(dialog, "Add AWS Connection", new S3LocationImpl(""), getValidator(null));
    S3LocationImpl newLocation = addDialog.show();
    // A null result means the sub-dialog was cancelled, and the list is left as it was.
    if (newLocation != null) {
      // User has added a new location
      // Ad it to the list
      locations.add(newLocation);
      updateLocationsPanel(null);
    }
  }

  /**
   * The list changes only when the user confirms. The row is found through indexOfLocation, which
   * throws if the location is no longer in the list.
   */
  private void deleteLocation(CloudDataLocationImpl location) {
    // Check if user really wants to delete
    int response = JOptionPane.showConfirmDialog(dialog, "Are you sure you want to remove the AWS connection\n" + location.getName(), "Remove AWS connection", JOptionPane.YES_NO_OPTION);
    if (response != JOptionPane.YES_OPTION) {
      return;
    }
    // Remove from the list
    int index = indexOfLocation(location);
    locations.remove(index);
    updateLocationsPanel(null);
  }

  private void editS3Location(S3LocationImpl s3Location) {
    // The index is taken before the sub-dialog, so the updated location replaces the original in
    // place and the row order is kept.
    int index = indexOfLocation(s3Location);
    // Passing the original excludes it from the validator, so the location's own name and buckets
    // do not count as conflicts.
    AwsConnectionConfigurationDialog editDialog = new AwsConnectionConfigurationDialog(dialog, "Edit AWS connection", s3Location, getValidator(s3Location));
    S3LocationImpl updatedLocation = editDialog.show();
    // User has updated the location
    // Replace it in the list
    if (updatedLocation != null) {
      locations.set(index, updatedLocation);
      updateLocationsPanel(updatedLocation);
    }
  }

  /**
   * Returns a function that gives an error text for a candidate location, or null when it is
   * acceptable. Names must differ, exactly and case-sensitively, from every other S3 location,
   * valid or not. Buckets are compared only when both sides are valid.
   */
  private Function<S3LocationImpl, String> getValidator(S3LocationImpl orgLocation) {
    return (newLocation) -> {
      // Validate that the name is unique and that no bucket already belongs to another location.
      Map<String, CloudDataLocationImpl> existingBuckets = new HashMap<>();

      for (CloudDataLocationImpl existingLocation : locations) {
        // Identity comparison: only the very instance being edited is skipped.
        if (existingLocation instanceof S3LocationImpl && orgLocation != existingLocation) {
          if (existingLocation.isValid()) {
            for (String bucket : ((S3LocationImpl) existingLocation).getBuckets()) {
              existingBuckets.put(bucket, existingLocation);
            }
          }
          if (existingLocation.getName().equals(newLocation.getName())) {
            return "Name must be unique";
          }
        }
      }
      if (newLocation.isValid()) {
        for (String bucket : newLocation.getBuckets()) {
          if (existingBuckets.containsKey(bucket)) {
            S3LocationImpl conflicting = (S3LocationImpl) existingBuckets.get(bucket);
            // The same bucket in the same partition is treated as the same account. In another
            // partition it is reported as a bucket name clash.
            if (conflicting.getPartition().equals(newLocation.getPartition())) {
              return "AWS account already added (" + conflicting.getName() + ")";
            }
            return "AWS account can not be added, as it contains a bucket with the same name (" + bucket + ") as a bucket in \"" + conflicting.getName() + "\"";
          }
        }

      }

      return null;
    };
  }

  /**
   * Gets the index of a location
   *
   * @param location the location to get index for
   *
   * @return the index
   * @throws IllegalStateException if the location was not in the list of locations
   */
  private int indexOfLocation(CloudDataLocationImpl location) {
    // indexOf matches by equals, so the edit and delete handlers find the instance they were built
    // from as long as the list still holds it.
    int index = locations.indexOf(location);
    if (index < 0) {
      throw new IllegalStateException("Location not in list");
    }
    return index;
  }

}
