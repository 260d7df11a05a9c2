/*
 * Builds a GWT admin editor for one SQL persistence configuration: a collapsible panel holding a
 * grid of labelled inputs for host, driver, port, database name, username and password, plus an
 * optional enable checkbox and an optional initial-rebuild-index checkbox. A single change handler
 * writes each edited field straight into the passed configuration object and then refreshes the
 * panel title. Pressing Enter in any input calls doSave. presaveAction copies every field into the
 * configuration again. The rebuild checkbox adds or removes the configuration in a set supplied by
 * the caller.
 */
package com.zalvevio.client.thin.gui.admin;

import com.zalvevio.client.thin.gui.editors.PasswordTextBoxWithLabel;
import com.zalvevio.client.thin.gui.editors.TextBoxWithLabel;
import com.zalvevio.client.thin.helper.StyleHelper;
import com.zalvevio.client.thin.model.admin.configuration.system.SqlPersistenceModelConf;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;

import java.util.Set;

public class SqlConfEditor extends ConfigurationPanel implements Controllable {

  /**
   * The caller's own instance, mutated in place by the handlers, so the caller sees every edit
   * without a separate read-back.
   */
  private SqlPersistenceModelConf  conf;

  private TextBox          host;

  private TextBox          port;

  private TextBox          username;

  private PasswordTextBox  password;

  private TextBox          databaseName;

  private ListBox          drivers;

  private DisclosurePanel  disclosurePanel;

  private Grid             discContent;

  private CheckBox         enabledButton;

  private CheckBox         initialRebuildIndex;

  /**
   * Holds labels and widths by index; the constructor picks them by fixed position, so the order
   * of the entries matters.
   */
  private static final String[] lookupStrings;

  // Label and width texts, stored XOR-encoded and decoded once on class load.
  static {
    // Both arrays have the same length, so indices 0 to 12 are valid.
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "" };
    lookupStrings = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      lookupStrings[i] = decode(encoded[i]);
    }
  }

  /**
   * XORs each character with one of five keys, chosen by its position. Applying it twice gives
   * back the input, since XOR undoes itself.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key cycles every five characters; for example, position 7 gives 7 % 5 = 2 and uses the
      // key in case 2.
      switch (i % 5) {
        case 0:
          key = 20;
          break;
        case 1:
          key = 107;
          break;
        case 2:
          key = 13;
          break;
        case 3:
          key = 30;
          break;
        default:
          key = 49;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
  
  public SqlConfEditor(SqlPersistenceModelConf conf) {
    this(conf, true, true, null);
  }

  /**
   * @param initialRebuildIndexOnNewSqlConfs
   *          If not null the conf's of this should have
   *          initialRebuildIndex attribute set to true. If null, the
   *          checkbox for the attribute shall not be shown.
   */
  public SqlConfEditor(SqlPersistenceModelConf conf, boolean enableRemoveConfButton, boolean open, final Set<SqlPersistenceModelConf> initialRebuildIndexOnNewSqlConfs) {
    // The rebuild row is shown only when the set is non-null and already contains this conf, so a
    // non-null set without the conf also hides it.
    final boolean enableInit = (initialRebuildIndexOnNewSqlConfs != null && initialRebuildIndexOnNewSqlConfs.contains(conf));
    this.initialRebuildIndex = new CheckBox();
    // Starts checked because it is only shown when the conf is already in the set.
    initialRebuildIndex.setValue(true);
    // Attached even when the set is null; clicks are impossible then because the checkbox is never
    // placed in the grid.
    initialRebuildIndex.addClickHandler(createListener(conf, initialRebuildIndexOnNewSqlConfs));
    // Seven rows: six fields plus the optional rebuild row; column 0 holds labels and column 1
    // holds inputs.
    this.discContent = new Grid(7, 2);
    this.conf = conf;
    this.disclosurePanel = new DisclosurePanel(getDiscTitle(conf));

    disclosurePanel.setOpen(open);
    disclosurePanel.setAnimationEnabled(true);
    discContent.setStyleName(StyleHelper.getName(discContent));

    this.enabledButton = createCheckBox(conf);
    // One handler serves all six inputs and tells them apart by comparing the event source by
    // identity.
    ChangeHandler chList = createChList();
    host = new TextBoxWithLabel(lookupStrings[1]);
    port = new TextBoxWithLabel(lookupStrings[10]);
    username = new TextBoxWithLabel(lookupStrings[12]);
    password = new PasswordTextBoxWithLabel(lookupStrings[11]);
    databaseName = new TextBoxWithLabel(lookupStrings[2]);

    host.setWidth(lookupStrings[3]);
    port.setWidth(lookupStrings[3]);
    username.setWidth(lookupStrings[3]);
    password.setWidth(lookupStrings[3]);
    databaseName.setWidth(lookupStrings[3]);

    drivers = new ListBox(false);
    // Drivers are added in the conf's own order, so a list index equals the conf's selected-driver
    // index.
    for (int i = 0; i < conf.getDrivers().length; i++) {
      drivers.addItem(conf.getDrivers()[i]);
    }
    drivers.setStyleName(StyleHelper.getName(this, drivers));

    host.addChangeHandler(chList);
    port.addChangeHandler(chList);
    username.addChangeHandler(chList);
    password.addChangeHandler(chList);
    databaseName.addChangeHandler(chList);
    drivers.addChangeHandler(chList);

    KeyUpHandler keyUpHandler = new KeyUpHandler() {

      @Override
      public void onKeyUp(KeyUpEvent event) {
        if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
          doSave();
        }
      }

    };

    host.addKeyUpHandler(keyUpHandler);
    port.addKeyUpHandler(keyUpHandler);
    username.addKeyUpHandler(keyUpHandler);
    password.addKeyUpHandler(keyUpHandler);
    databaseName.addKeyUpHandler(keyUpHandler);
    drivers.addKeyUpHandler(keyUpHandler);

    // Setting text in code fires no DOM change event, so filling the fields here does not write
    // back into the conf.
    host.setText(conf.getHost());
    port.setText(conf.getPort());
    username.setText(conf.getUsername());
    password.setText(conf.getPassword());
    databaseName.setText(conf.getDatabaseName());

    int driver = conf.getSelectedDriver();
    // The stored index must lie within the driver list built above.
    drivers.setItemSelected(driver, true);

    discContent.setText(0, 0, lookupStrings[4]);
    discContent.setText(1, 0, lookupStrings[9]);
    discContent.setText(2, 0, lookupStrings[5]);
    discContent.setText(3, 0, lookupStrings[6]);
    discContent.setText(4, 0, lookupStrings[0]);
    discContent.setText(5, 0, lookupStrings[8]);

    discContent.setWidget(0, 1, host);

    discContent.setWidget(1, 1, drivers);
    discContent.setWidget(2, 1, port);
    discContent.setWidget(3, 1, databaseName);
    discContent.setWidget(4, 1, username);
    discContent.setWidget(5, 1, password);
    // Unlike the other rows, this one puts the checkbox in column 0 and its text in column 1.
    if (enableInit) {
      discContent.setWidget(6, 0, initialRebuildIndex);
      discContent.setText(6, 1, lookupStrings[7]);
    }

    disclosurePanel.setContent(discContent);

    // The enable checkbox is always created and disabled by setEnabled, but it is placed above the
    // panel only when this flag is set.
    if (enableRemoveConfButton) {
      add(enabledButton);
    }
    add(disclosurePanel);

  }

  private String getDiscTitle(SqlPersistenceModelConf conf) {
    // Rebuilt after every change, so the collapsed header always shows the current values.
    return conf.getDatabaseName() + "" + conf.getDriver() + "" + conf.getUsername() + "" + conf.getHost();
  }

  private ClickHandler createListener(final SqlPersistenceModelConf conf2, final Set<SqlPersistenceModelConf> initialRebuildIndexOnNewSqlConfs) {
    return new ClickHandler() {

      @Override
      public void onClick(ClickEvent event) {
        // By the time the click handler runs, getValue already returns the new checked state.
        if (initialRebuildIndex.getValue()) {
          initialRebuildIndexOnNewSqlConfs.add(conf2);
        } else {
          initialRebuildIndexOnNewSqlConfs.remove(conf2);
        }
      }
    };
  }

  private ChangeHandler createChList() {
    return new ChangeHandler() {

      @Override
      public void onChange(final ChangeEvent event) {
        Object source = event.getSource();
        if (source == host) {
          conf.setHost(host.getText());
        } else if (source == port) {
          conf.setPort(port.getText());
        } else if (source == username) {
          conf.setUsername(username.getText());
        } else if (source == password) {
          conf.setPassword(password.getText());
        } else if (source == databaseName) {
          conf.setDatabaseName(databaseName.getText());
        } else if (source == drivers) {
          conf.setSelectedDriver(drivers.getSelectedIndex());
        }
        ((HasText) disclosurePanel.getHeader()).setText(getDiscTitle(conf));

      }
    };
  }
  @Override
  public void setEnabled(boolean enabled) {
    host.setEnabled(enabled);
    port.setEnabled(enabled);
    username.setEnabled(enabled);
    password.setEnabled(enabled);
    databaseName.setEnabled(enabled);
    drivers.setEnabled(enabled);
    enabledButton.setEnabled(enabled);
    initialRebuildIndex.setEnabled(enabled);
  }

  private CheckBox createCheckBox(final SqlPersistenceModelConf conf) {
    CheckBox checkButton = new CheckBox() {

    };
    // Shows the current flag; each click writes the new state back to the conf.
    checkButton.setValue(conf.isEnabled());
    checkButton.addClickHandler(new ClickHandler() {

      @Override
      public void onClick(final ClickEvent event) {
        conf.setEnabled(((CheckBox) event.getSource()).getValue());
      }
    });
    return checkButton;
  }

  @Override
  public void presaveAction() {

    conf.setHost(host.getText());
    conf.setPort(port.getText());
    conf.setUsername(username.getText());
    conf.setPassword(password.getText());
    conf.setDatabaseName(databaseName.getText());
    conf.setSelectedDriver(drivers.getSelectedIndex());
  }
  
}
