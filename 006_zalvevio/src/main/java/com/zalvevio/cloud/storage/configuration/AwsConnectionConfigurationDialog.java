/*
 * Presents a modal dialog for editing an S3 connection and returns the edited location, or null if
 * the user cancels. Any edit to a field or dropdown runs fieldChanged, which builds a new location
 * only when the access key ID, secret key, region or partition differ and then refreshes the
 * status area. setCurrentLocation moves the state listener onto the new location and starts
 * validation for an UNKNOWN state, so later state changes call updateUI again. updateUI merges the
 * name check, the supplied validation function and the location state into the icon, status text
 * and whether OK is enabled.
 */
package com.zalvevio.cloud.storage.configuration;

import com.amazonaws.regions.Regions;
import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.clc.gui.GridBagConstraintsBuilder;
import com.zalvevio.api.clc.gui.events.AnyChangeDocumentListener;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.baseimplementation.cloud.storage.configuration.CloudDataLocationImpl;
import com.zalvevio.baseimplementation.cloud.storage.configuration.S3LocationImpl;
import com.zalvevio.baseimplementation.cloud.storage.configuration.S3LocationValidator;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.cloud.aws.AwsPartition;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang3.StringUtils;

class AwsConnectionConfigurationDialog {

    /**
     * ON_ICON marks a location in the VALID state; OFF_ICON is the disabled variant of the same
     * image and is used for every other outcome.
     */
    private static final Icon ON_ICON = new DefaultClcIcon("server/greencircle");
    private static final Icon OFF_ICON = new DefaultClcIcon("server/greencircle").deriveIconVariant(
            ClcIconSize.size16, ClcIconType.DISABLED);

    /**
     * Returns an error message for the candidate location, or null when it is acceptable; a
     * non-null result disables OK.
     */
    private Function<S3LocationImpl, String> validationFunction;

    /**
     * Routes every document edit in the four text fields to fieldChanged, so typing is handled the
     * same way as a dropdown selection.
     */
    private class TextFieldChangeListener extends AnyChangeDocumentListener {
        @Override
        protected void update() {
            fieldChanged();
        }
    }
    
    /**
     * Kept in a field so that setCurrentLocation can remove the very same instance from the old
     * location before adding it to the new one.
     */
    private final CloudDataLocationImpl.LocationStateChangeListener stateListener = l -> updateUI();

    /**
     * Holds the credentials, region and partition last submitted for validation; name and
     * description are only applied to it in getUpdatedLocation.
     */
    private S3LocationImpl currentLocation;

    private ClcDialog dialog;
    private JTextField nameField;
    private JTextField descriptionField;
    private JTextField awsAccessKeyIdField;
    private JPasswordField awsSecretKeyField;
    private JComboBox<Regions> awsRegionDropdown;
    private JComboBox<AwsPartition> awsPartitionDropdown;
    private JLabel awsStatusIconLabel;
    private JTextArea awsStatusText;
    private boolean showAwsSecretKey = false;
    private char defaultEchoChar;

    /**
     * Copied from the initial location and passed to each location that fieldChanged builds, so
     * editing never changes the endpoint.
     */
    private final Optional<String> endpoint;

    public AwsConnectionConfigurationDialog(Window parent, String dialogTitle, S3LocationImpl s3Location,
            Function<S3LocationImpl, String> validationFunction) {

        this.validationFunction = validationFunction;
        this.endpoint = s3Location.getEndpoint();
        // Runs while dialog and the fields are still null, which is why updateUI returns early
        // when dialog is null.
        setCurrentLocation(s3Location);
        this.dialog = new ClcDialog(parent, dialogTitle, "OK", "Cancel", null, Dialog.ModalityType.DOCUMENT_MODAL);
        this.dialog.setComponent(createContent(s3Location));
        // Runs once after the fields exist, so the initial values pass through the same comparison
        // and status refresh as later edits.
        fieldChanged();

    }

    /**
     * Blocks until the modal dialog closes, then returns a copy of the current location carrying
     * the typed name and description, or null for any response other than confirmation.
     */
    public S3LocationImpl show() {

        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getParent());
        dialog.setVisible(true);

        if (dialog.getLastUserResponse() == ClcDialog.UserResponse.USER_CONFIRMED) {
            return getUpdatedLocation();
        }
        return null;
    }

    
    /**
     * Builds a new object from currentLocation plus the name and description fields, so edits to
     * those two never replace currentLocation.
     */
    private S3LocationImpl getUpdatedLocation() {
        S3LocationImpl updatedLocation = new S3LocationImpl(currentLocation, nameField.getText(), descriptionField.getText());
        return updatedLocation;
    }


    /**
     * Lays out one label/field pair per row by moving both builders down one row each time. It
     * fills the region and partition dropdowns from the location, then adds the status panel and
     * the listeners, and calls updateUI last, once every field exists.
     */
    private JComponent createContent(S3LocationImpl s3Location) {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraintsBuilder labelGbcBuilder = new GridBagConstraintsBuilder(0, 0).insets(0, 0, 5, 5).anchorLineStart();
        GridBagConstraintsBuilder fieldGbcBuilder = new GridBagConstraintsBuilder(1, 0).insets(0,0,5,0).weightx(1).fillHorizontal();

        
        
        // This strut shares the first field cell, so the field column keeps a minimum width of 300
        // pixels.
        panel.add(Box.createHorizontalStrut(300), new GridBagConstraintsBuilder(1, 0).build());
        
        panel.add(new JLabel("Connection name"), labelGbcBuilder.build());
        nameField = new JTextField(s3Location.getName());
        panel.add(nameField, fieldGbcBuilder.build());

        panel.add(new JLabel("Description"), labelGbcBuilder.reuseIncrY().build());
        descriptionField = new JTextField(s3Location.getDescription());
        panel.add(descriptionField, fieldGbcBuilder.reuseIncrY().build());
        
            panel.add(new JLabel("AWS access key ID"), labelGbcBuilder.reuseIncrY().build());
            awsAccessKeyIdField = new JTextField(s3Location.getAwsAccessKeyId());
            panel.add(awsAccessKeyIdField, fieldGbcBuilder.reuseIncrY().build());

            panel.add(new JLabel("AWS secret access key"), labelGbcBuilder.reuseIncrY().build());
            // A fixed preferred width of 300 keeps the secret-key field from growing or shrinking
            // with its contents.
            awsSecretKeyField = new JPasswordField(s3Location.getAwsSecretKey()) {
                private static final long serialVersionUID = 1L;

                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(300, super.getPreferredSize().height);
                }

                @Override
                public Dimension getMinimumSize() {
                    return getPreferredSize();
                }

            };
            // Saved so that hiding the key again can restore the look-and-feel's mask character.
            defaultEchoChar = awsSecretKeyField.getEchoChar();
            
            JToggleButton showSecretKeyButton = new JToggleButton("Show") {
                private static final long serialVersionUID = 1L;

                @Override
                public Dimension getPreferredSize() {
                    Dimension preferredSize = super.getPreferredSize();
                    if (isPreferredSizeSet()) {
                        return preferredSize;
                    } else {
                        return new Dimension(preferredSize.width + 1, preferredSize.height);
                    }
                }
                
                @Override
                public Dimension getMinimumSize() {
                    return getPreferredSize();
                }
            };

            showSecretKeyButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    showAwsSecretKey = !showAwsSecretKey;
                    if (showAwsSecretKey) {
                        // The size is fixed while the label still reads "Show", so changing the
                        // text to "Hide" does not resize the button or the row.
                        Dimension preferredSize = showSecretKeyButton.getPreferredSize();
                        showSecretKeyButton.setPreferredSize(preferredSize);
                        // An echo character of 0 makes the password field display the key as plain
                        // text.
                        awsSecretKeyField.setEchoChar((char)0);
                        showSecretKeyButton.setText("Hide");
                    } else {
                        awsSecretKeyField.setEchoChar(defaultEchoChar);
                        showSecretKeyButton.setText("Show");
                    }
                }

            });
            JPanel awsSecretKeyPanel = new JPanel(new GridBagLayout());
            awsSecretKeyPanel.add(awsSecretKeyField, new GridBagConstraintsBuilder(0, 0).anchorLineStart().fillHorizontal().weightx(1).build());
            awsSecretKeyPanel.add(showSecretKeyButton, new GridBagConstraintsBuilder(1, 0).build());
            panel.add(awsSecretKeyPanel, fieldGbcBuilder.reuseIncrY().build());
    
            
            panel.add(new JLabel("AWS region"), labelGbcBuilder.reuseIncrY().build());
            awsRegionDropdown = new JComboBox<>(Regions.values());
            awsRegionDropdown.setRenderer(new RegionComboBoxRenderer());
            
            panel.add(awsRegionDropdown, fieldGbcBuilder.reuseIncrY().build());
            // Regions.fromName throws IllegalArgumentException for a name it does not know, for
            // example a misspelled region; such a value falls back to US_EAST_1.
            try {
                awsRegionDropdown.setSelectedItem(Regions.fromName(s3Location.getAwsRegion()));
            } catch (IllegalArgumentException e) {
                awsRegionDropdown.setSelectedItem(Regions.US_EAST_1);
            }
        
            panel.add(new JLabel("AWS partition"), labelGbcBuilder.reuseIncrY().build());
            awsPartitionDropdown = new JComboBox<>(AwsPartition.values());
            panel.add(awsPartitionDropdown, fieldGbcBuilder.reuseIncrY().build());
            awsPartitionDropdown.setSelectedItem(s3Location.getPartition());


        TitledBorder statusBorder = BorderFactory.createTitledBorder("");
        JPanel awsStatusPanel = new JPanel(new BorderLayout());
        awsStatusPanel.setBorder(statusBorder);
        awsStatusIconLabel = new JLabel(OFF_ICON, SwingConstants.LEFT);
        awsStatusText = createStatusTextArea(3);
        awsStatusPanel.add(awsStatusIconLabel, BorderLayout.NORTH);
        awsStatusPanel.add(awsStatusText, BorderLayout.CENTER);
        panel.add(awsStatusPanel, labelGbcBuilder.reuseIncrY().width(0).fillBoth().weighty(1).insets(0).build());

        panel.setPreferredSize(new Dimension(450, panel.getPreferredSize().height));
        panel.setMinimumSize(panel.getPreferredSize());

        
        DocumentListener textFieldChangeListener = new TextFieldChangeListener();
        nameField.getDocument().addDocumentListener(textFieldChangeListener);
        descriptionField.getDocument().addDocumentListener(textFieldChangeListener);
        awsAccessKeyIdField.getDocument().addDocumentListener(textFieldChangeListener);
        awsSecretKeyField.getDocument().addDocumentListener(textFieldChangeListener);

        // Only SELECTED events count, because changing a selection also fires a DESELECTED event
        // for the old item, and fieldChanged would otherwise run twice.
        awsPartitionDropdown.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
                if (event.getStateChange() == ItemEvent.SELECTED) {
                    fieldChanged();
                }
            }
        });
        
        awsRegionDropdown.addItemListener( (e) -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                fieldChanged();
            }
        });

        
        updateUI();

        return panel;
    }

    
    private JTextArea createStatusTextArea(int rows) {
        JTextArea statusText = new JTextArea();
        statusText.setRows(rows);
        statusText.setBorder(new EmptyBorder(0, 4, 0, 4));
        statusText.setEditable(false);
        statusText.setBackground(null);
        statusText.setLineWrap(true);
        statusText.setWrapStyleWord(true);
        statusText.setFont(new JLabel().getFont());
        return statusText;
    }

    
    /**
     * Must run on the event dispatch thread, so location state notifications have to arrive there
     * too. The branches are checked in this order: validation error (OK disabled), UNKNOWN
     * ("Validating...", OK disabled), VALID (OK enabled), and any other state (OK enabled, with
     * the AWS error message shown).
     */
    private void updateUI() {
        Edt.assertOn();
        if (dialog != null) {
            String validationError = validateCurrentLocation();
            
            boolean okEnabled;
            Icon icon;
            String statusMessage;
            String errorMessage;
            
            if (validationError != null) {
                okEnabled = false;
                icon = OFF_ICON;
                statusMessage = null;
                errorMessage = validationError;
            } else if (currentLocation.getState() == CloudDataLocationImpl.LocationState.UNKNOWN) {
                okEnabled = false;
                icon = OFF_ICON;
                statusMessage = "Validating...";
                errorMessage = null;
            } else if (currentLocation.getState() == CloudDataLocationImpl.LocationState.VALID) {
                okEnabled = true;
                icon = ON_ICON;
                statusMessage = "Valid";
                errorMessage = null;
            } else {
                okEnabled = true; // allow the user to keep an invalid configuration
                icon = OFF_ICON;
                statusMessage = null;
                errorMessage = currentLocation.getAwsErrorMessage();
            }
            
            awsStatusIconLabel.setIcon(icon);
            awsStatusIconLabel.setText(statusMessage);
            awsStatusText.setText(errorMessage);
            dialog.getConfirmButton().setEnabled(okEnabled);

            
        }
    }

    /**
     * The blank-name check comes first, so the validation function only ever sees a location with
     * a non-blank name.
     */
    private String validateCurrentLocation() {
        if (StringUtils.isBlank(nameField.getText())) {
                return "Missing name";
        }
        return validationFunction.apply(getUpdatedLocation());
    }

    /**
     * The name is kept as typed, but the description, key ID and secret are trimmed before
     * comparing. For example, switching the region from us-east-1 to eu-west-1 changes awsRegion,
     * so a new location is built and validated. Editing only the description skips that step and
     * just reruns updateUI.
     */
    private void fieldChanged() {
        String name = nameField.getText();
        String description = descriptionField.getText().trim();
        String awsAccessKeyId = awsAccessKeyIdField.getText().trim();

        String awsSecretKey = String.valueOf(awsSecretKeyField.getPassword()).trim();
        AwsPartition partition = (AwsPartition)awsPartitionDropdown.getSelectedItem();
        String awsRegion = ((Regions)awsRegionDropdown.getSelectedItem()).getName();
        
        if (!awsAccessKeyId.equals(currentLocation.getAwsAccessKeyId()) 
                || !awsSecretKey.equals(currentLocation.getAwsSecretKey())
                || !partition.equals(currentLocation.getPartition())
                || !awsRegion.equals(currentLocation.getAwsRegion())) {
        
            setCurrentLocation(new S3LocationImpl(name, description, awsAccessKeyId, awsSecretKey, awsRegion, partition, false, endpoint));
            
        } // otherwise only the name/description fields have changed, and we don't need to trigger a (potentially costly) re-validation.
        updateUI();
    }
    
    /**
     * Detaching the listener from the old location stops its later state changes from reaching
     * this dialog. Only a location in the UNKNOWN state starts validation, so one that already has
     * a result is not checked again.
     */
    private void setCurrentLocation(S3LocationImpl newLocation) {
        if (currentLocation != null) {
            currentLocation.removeStateListener(stateListener);
        }
        currentLocation = newLocation;
        currentLocation.addStateListener(stateListener);
        if (currentLocation.getState() == CloudDataLocationImpl.LocationState.UNKNOWN) {
            S3LocationValidator.validate(currentLocation);
        }
        updateUI();
    }
    

    private static class RegionComboBoxRenderer extends JLabel implements ListCellRenderer<Regions> {
        private static final long serialVersionUID = 1L;

        public Component getListCellRendererComponent(JList<? extends Regions> list, Regions value, int index,
                boolean isSelected, boolean cellHasFocus) {
            // Shows each region as its description followed by its code name.
            setText(String.format("%s %s", value.getDescription(), value.getName()));
            return this;
        }

    }

}
