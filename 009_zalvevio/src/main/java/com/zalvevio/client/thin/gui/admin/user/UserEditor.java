/*
 * Builds an admin panel with two collapsible sections, one for user accounts and one for groups,
 * and keeps its widgets in step with an admin backend. Each button click reads the current
 * selection or text fields and makes one asynchronous service call, passing the session ID from
 * LoginManager. The reply's callback then reloads the affected list and re-runs the matching
 * refresh method. The refresh methods decide which buttons and inputs are enabled from the list
 * selections, the text in the boxes and the cached name sets. Those refresh methods run again
 * after every keystroke, list change, reply, section opening and call to populate.
 */
package com.zalvevio.client.thin.gui.admin.user;

import com.zalvevio.client.thin.gui.images.BusyImage;
import com.zalvevio.client.thin.gui.images.EnablealbleImage;
import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CaptionPanel;
import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DisclosureEvent;
import com.google.gwt.user.client.ui.DisclosureHandler;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.KeyboardListener;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.HashSet;
import java.util.List;

/**
 * Lays out a users section and a groups section vertically; every change goes through asynchronous
 * backend calls, so the widgets hold the only client-side copy of the lists.
 */
public class UserEditor extends VerticalPanel {
  // user attributes
  private ListBox usersList = new ListBox();
  /**
   * Holds the same names as usersList after each successful load, so refreshAddUserUI can reject a
   * new name that already exists without a backend call.
   */
  private HashSet<String> userSet = new HashSet<String>();
  private HorizontalPanel usersMainPanel = new HorizontalPanel();

  // group attributes
  private HorizontalPanel groupsMainPanel = new HorizontalPanel();

  // user widgets
  private Button newUserButton;
  private Button removeUserButton;
  private Button changePasswordButton;
  private TextBox newUserNameBox;
  private PasswordTextBox newUserPasswordBox;
  private PasswordTextBox newUserPasswordBox2;
  private PasswordTextBox changePasswordBox;
  private PasswordTextBox changePasswordBox2;

  // keyboard listeners
  private KeyboardListener newUserKeyboardistener;
  private KeyboardListener changePasswordKeyboardListener;
  private KeyboardListener newGroupKeyboardListener;

  // group widgets
  private ListBox groupsList = new ListBox();
  /**
   * Holds the group names from the last successful load, used by refreshAddGroupUI to reject
   * duplicate group names.
   */
  private HashSet<String> groupSet = new HashSet<String>();
  private ListBox groupMemberList = new ListBox();
  private ListBox groupAvailableUsersList = new ListBox();
  private TextBox newGroupNameBox;
  private Button newGroupButton;
  private Button removeGroupButton;
  private Button addMemberButton;
  private Button removeMemberButton;

  // callbacks
  private AsyncCallback<List<String>> getMemberCallback;
  private AsyncCallback<List<String>> getUsersCallback;
  private AsyncCallback<List<String>> getGroupsCallback;

  // images
  private String urlInactive = GWT.getModuleBaseURL() + strings[18];
  /**
   * These URLs give the three states of the password-match images: urlInactive while the first box
   * is empty, then urlYes or urlNo depending on whether both boxes agree.
   */
  private String urlYes = GWT.getModuleBaseURL() + strings[15];
  private String urlNo = GWT.getModuleBaseURL() + strings[17];
  private Image newUserPasswordImage = new Image(urlInactive);
  private Image changePasswordImage = new Image(urlInactive);

  /**
   * The status images are switched on by refreshAddUserUI and refreshAddGroupUI when the typed
   * name is rejected, and switched off when it passes.
   */
  EnablealbleImage userNameStatusImage = new EnablealbleImage(GWT.getModuleBaseURL() + strings[17], GWT.getModuleBaseURL() + strings[18]);
  EnablealbleImage groupNameStatusImage = new EnablealbleImage(GWT.getModuleBaseURL() + strings[17], GWT.getModuleBaseURL() + strings[18]);
  /**
   * The busy images follow the convention of the existing "idle gui" comments: setEnabled(true)
   * shows idle, and setEnabled(false) is set just before a backend call and cleared in its
   * callback.
   */
  EnablealbleImage addUserBusyImage = new BusyImage();
  EnablealbleImage removeUserBusyImage = new BusyImage();
  EnablealbleImage addGroupBusyImage = new BusyImage();
  EnablealbleImage removeGroupBusyImage = new BusyImage();
  EnablealbleImage memberBusyImage = new BusyImage();

  DisclosurePanel usersDisclosurePanel;
  DisclosurePanel groupsDisclosurePanel;

  /**
   * Labels, widths, patterns and image paths are all looked up here by index. Instance fields
   * above can read the table during construction because static fields are initialized when the
   * class loads, before any instance exists.
   */
  private static final String[] strings = {
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          ""
  };

  /**
   * The order of steps matters. The panels must be built first, because the refresh methods
   * dereference widget fields that are null until then. The callbacks must exist before the first
   * refresh, because the refresh methods pass those fields to the service calls.
   */
  public UserEditor() {
    super();

    this.setWidth(strings[16]);

    usersDisclosurePanel = createUserDisclosurePanel();
    this.add(usersDisclosurePanel);

    groupsDisclosurePanel = createGroupDisclosurePanel();
    this.add(groupsDisclosurePanel);

    // These callback objects are reused for every list reload. Only the create, remove and change
    // operations build a fresh callback for each call.
    this.getUsersCallback = createGetUsersCallback();
    this.getGroupsCallback = createGetGroupsCallback();
    this.getMemberCallback = createGetMembersCallback();

    // refresh
    refreshUsersList();
    refreshGroupsList();
    refreshAddUserUI();
    refreshAddGroupUI();

    // Opening either section reloads both lists and re-validates both entry forms, so data changed
    // by another session shows up when the admin expands the panel.
    usersDisclosurePanel.addEventHandler(new DisclosureHandler() {

      @Override
      public void onOpen(DisclosureEvent event) {
        refreshUsersList();
        refreshGroupsList();
        refreshAddUserUI();
        refreshAddGroupUI();
      }

      @Override
      public void onClose(DisclosureEvent event) {
      }
    });

    groupsDisclosurePanel.addEventHandler(new DisclosureHandler() {

      @Override
      public void onOpen(DisclosureEvent event) {
        refreshUsersList();
        refreshGroupsList();
        refreshAddUserUI();
        refreshAddGroupUI();
      }

      @Override
      public void onClose(DisclosureEvent event) {
      }
    });

  }

  /**
   * Builds the users section, with the user list on the left and a column of three captioned forms
   * on the right: create user, change password and remove user.
   */
  private DisclosurePanel createUserDisclosurePanel() {
    DisclosurePanel uDP = new DisclosurePanel(strings[7]);
    uDP.add(usersMainPanel);

    usersList.setWidth(strings[6]);
    // This first item is only a placeholder; the first successful getUsers reply clears the list
    // and replaces it.
    usersList.addItem(strings[3]);
    usersList.setVisibleItemCount(20);
    usersList.addChangeListener(getUserListChangeListener());
    usersMainPanel.add(usersList);
    usersMainPanel.setSpacing(5);

    VerticalPanel uLeftVP = new VerticalPanel();

    // add user
    CaptionPanel createUserCaption = new CaptionPanel(strings[9]);
    FlexTable createUserTable = new FlexTable();
    // One listener instance is shared by all three create-user boxes, so typing in any of them
    // re-validates the whole form.
    newUserKeyboardistener = getAddUserKeyboardListener();
    changePasswordKeyboardListener = getChangePasswordKeyboardlistener();
    newUserNameBox = new TextBox();
    newUserNameBox.addKeyboardListener(newUserKeyboardistener);
    newUserPasswordBox = new PasswordTextBox();
    newUserPasswordBox.addKeyboardListener(newUserKeyboardistener);
    newUserPasswordBox2 = new PasswordTextBox();
    newUserPasswordBox2.addKeyboardListener(newUserKeyboardistener);
    newUserButton = new Button(strings[12]);
    newUserButton.addClickListener(getAddUserClickListener());
    addUserBusyImage = new BusyImage();
    addUserBusyImage.setEnabled(true);
    // Starts with the name status switched off so that no rejection is shown before anything is
    // typed.
    userNameStatusImage.setEnabled(false);

    // row ID
    int i = 0;

    // col ID
    int j = 0;
    // Row 0 holds the label, the name box and the status image in columns 0 to 2; the label
    // column's formatting sets the width for the rows below.
    createUserTable.setText(i, j, strings[10]);
    createUserTable.getFlexCellFormatter().setAlignment(i, j, HorizontalPanel.ALIGN_RIGHT, VerticalPanel.ALIGN_MIDDLE);
    createUserTable.getFlexCellFormatter().setWidth(i, j, strings[8]);
    j++;
    createUserTable.setWidget(i, j, newUserNameBox);
    j++;
    createUserTable.setWidget(i, j, userNameStatusImage);

    // row ID
    i = 1;
    // col ID
    j = 0;
    createUserTable.setText(i, j, strings[13]);
    createUserTable.getFlexCellFormatter().setAlignment(i, j, HorizontalPanel.ALIGN_RIGHT, VerticalPanel.ALIGN_MIDDLE);
    j++;
    createUserTable.setWidget(i, j, newUserPasswordBox);

    // row ID
    i = 2;
    // col ID
    j = 0;
    createUserTable.setText(i, j, strings[11]);
    createUserTable.getFlexCellFormatter().setAlignment(i, j, HorizontalPanel.ALIGN_RIGHT, VerticalPanel.ALIGN_MIDDLE);
    j++;
    createUserTable.setWidget(i, j, newUserPasswordBox2);
    j++;
    // The match image sits beside the confirmation box and is updated by refreshAddUserUI on every
    // key-up.
    createUserTable.setWidget(i, j, newUserPasswordImage);

    // row ID
    i = 3;
    // col ID
    j = 0;
    // Column 0 is skipped so that the button lines up under the input boxes in column 1.
    j++;
    HorizontalPanel busyPanel = new HorizontalPanel();
    busyPanel.add(newUserButton);
    busyPanel.add(addUserBusyImage);
    createUserTable.setWidget(i, j, busyPanel);

    // row ID
    i = 4;
    // col ID
    j = 0;

    createUserCaption.add(createUserTable);
    uLeftVP.add(createUserCaption);

    // change password
    CaptionPanel changePasswordCaption = new CaptionPanel(strings[5]);
    FlexTable changePasswordTable = new FlexTable();
    changePasswordBox = new PasswordTextBox();
    // The change-password inputs start disabled and are only enabled by refreshUserButtons once a
    // user is selected in usersList.
    changePasswordBox.setEnabled(false);
    changePasswordBox.addKeyboardListener(changePasswordKeyboardListener);
    changePasswordBox2 = new PasswordTextBox();
    changePasswordBox2.setEnabled(false);
    changePasswordBox2.addKeyboardListener(changePasswordKeyboardListener);
    changePasswordButton = new Button(strings[1]);
    changePasswordButton.setEnabled(false);
    changePasswordButton.addClickListener(getChangePasswordClickListener());

    // row ID
    i = 0;

    // col ID
    j = 0;
    changePasswordTable.setText(i, j, strings[13]);
    changePasswordTable.getFlexCellFormatter().setAlignment(i, j, HorizontalPanel.ALIGN_RIGHT, VerticalPanel.ALIGN_MIDDLE);
    changePasswordTable.getFlexCellFormatter().setWidth(i, j, strings[8]);
    j++;
    changePasswordTable.setWidget(i, j, changePasswordBox);

    // row ID
    i = 1;
    // col ID
    j = 0;
    changePasswordTable.setText(i, j, strings[11]);
    changePasswordTable.getFlexCellFormatter().setAlignment(i, j, HorizontalPanel.ALIGN_RIGHT, VerticalPanel.ALIGN_MIDDLE);
    j++;
    changePasswordTable.setWidget(i, j, changePasswordBox2);
    j++;
    changePasswordTable.setWidget(i, j, changePasswordImage);

    // row ID
    i = 2;
    // col ID
    j = 0;
    changePasswordTable.setText(i, j, "");
    changePasswordTable.getFlexCellFormatter().setAlignment(i, j, HorizontalPanel.ALIGN_RIGHT, VerticalPanel.ALIGN_MIDDLE);
    j++;
    changePasswordTable.setWidget(i, j, changePasswordButton);

    // row ID
    i = 3;
    // col ID
    j = 0;

    changePasswordCaption.add(changePasswordTable);
    uLeftVP.add(changePasswordCaption);

    // remove user
    CaptionPanel removeUserCaption = new CaptionPanel(strings[4]);
    HorizontalPanel hPIntRemoveUserButton = new HorizontalPanel();
    // This button starts disabled; refreshUserButtons enables it only while a user is selected,
    // which the click handler relies on when it reads the selected index.
    removeUserButton = new Button(strings[2]);
    removeUserButton.addClickListener(getRemoveUserClickListener());
    removeUserButton.setEnabled(false);
    hPIntRemoveUserButton.add(removeUserButton);
    removeUserBusyImage.setEnabled(true);
    hPIntRemoveUserButton.add(removeUserBusyImage);

    // adding widgets
    removeUserCaption.add(hPIntRemoveUserButton);
    uLeftVP.add(removeUserCaption);
    usersMainPanel.add(uLeftVP);

    return uDP;
  }

  /**
   * Builds the groups section: the group list on the left, and on the right the add-group form,
   * the remove-group button and the member editor, stacked in that order.
   */
  private DisclosurePanel createGroupDisclosurePanel() {
    // disclosure panel
    DisclosurePanel gDP = new DisclosurePanel(strings[25]);
    gDP.add(groupsMainPanel);

    // left ID
    groupsList.setWidth(strings[6]);
    // Placeholder entry, cleared by the first successful getAllGroups reply.
    groupsList.addItem(strings[24]);
    groupsList.setVisibleItemCount(21);
    groupsList.addChangeListener(getGroupListChangeListener());
    groupsMainPanel.add(groupsList);
    groupsMainPanel.setSpacing(5);

    // right ID
    VerticalPanel gRightMainVP = new VerticalPanel();
    groupsMainPanel.add(gRightMainVP);

    // add group
    CaptionPanel addGroupCaption = new CaptionPanel(strings[26]);
    FlexTable addGroupTable = new FlexTable();
    addGroupCaption.add(addGroupTable);
    gRightMainVP.add(addGroupCaption);
    newGroupKeyboardListener = getNewGroupKeyboardlistener();
    newGroupNameBox = new TextBox();
    newGroupButton = new Button(strings[20]);
    newGroupButton.addClickListener(getAddGroupClickListener());
    newGroupNameBox.addKeyboardListener(newGroupKeyboardListener);
    // This button starts disabled; refreshAddGroupUI enables it once the typed name passes
    // validation.
    newGroupButton.setEnabled(false);
    groupNameStatusImage.setEnabled(false);

    // row ID
    int i = 0;
    // col ID
    int j = 0;
    addGroupTable.setText(i, j, strings[19]);
    addGroupTable.getFlexCellFormatter().setAlignment(i, j, HorizontalPanel.ALIGN_RIGHT, VerticalPanel.ALIGN_MIDDLE);
    addGroupTable.getFlexCellFormatter().setWidth(i, j, strings[8]);
    j++;
    addGroupTable.setWidget(i, j, newGroupNameBox);
    j++;
    addGroupTable.setWidget(i, j, groupNameStatusImage);

    // row ID
    i = 1;
    // col ID
    j = 0;
    addGroupTable.setText(i, j, "");
    addGroupTable.getFlexCellFormatter().setAlignment(i, j, HorizontalPanel.ALIGN_RIGHT, VerticalPanel.ALIGN_MIDDLE);
    j++;
    addGroupTable.setWidget(i, j, newGroupButton);
    j++;
    addGroupBusyImage.setEnabled(true);
    addGroupTable.setWidget(i, j, addGroupBusyImage);

    // row ID
    i = 2;
    // col ID
    j = 0;

    // remove group
    CaptionPanel removeGroupCaption = new CaptionPanel(strings[29]);
    HorizontalPanel hPIntRemoveGroupButton = new HorizontalPanel();
    removeGroupButton = new Button(strings[27]);
    removeGroupButton.addClickListener(getRemoveGroupClickListener());
    removeGroupButton.setEnabled(false);
    hPIntRemoveGroupButton.add(removeGroupButton);
    removeGroupBusyImage.setEnabled(true);
    hPIntRemoveGroupButton.add(removeGroupBusyImage);

    // adding removeGroupButton
    removeGroupCaption.add(hPIntRemoveGroupButton);
    gRightMainVP.add(removeGroupCaption);

    // member management
    CaptionPanel memberManagementCaption = new CaptionPanel(strings[30]);
    FlexTable memberManagementTable = new FlexTable();
    // Both member lists share one change listener type, because choosing an entry in either one
    // only affects which of the add and remove buttons are enabled.
    groupMemberList.setVisibleItemCount(8);
    groupMemberList.setWidth(strings[22]);
    groupMemberList.addChangeListener(getMemberChangeListener());
    groupAvailableUsersList.setVisibleItemCount(8);
    groupAvailableUsersList.setWidth(strings[22]);
    groupAvailableUsersList.addChangeListener(getMemberChangeListener());


    addMemberButton = new Button(strings[28]);
    addMemberButton.addClickListener(getAddMemberClickListener());
    removeMemberButton = new Button(strings[23]);
    removeMemberButton.addClickListener(getRemoveMemberClickListener());
    VerticalPanel verticalPanel = new VerticalPanel();
    verticalPanel.setHorizontalAlignment(VerticalPanel.ALIGN_CENTER);
    verticalPanel.add(addMemberButton);
    verticalPanel.add(removeMemberButton);
    memberBusyImage.setEnabled(true);
    verticalPanel.add(memberBusyImage);

    // row ID
    i = 0;
    // col ID
    j = 0;
    // The headings go in columns 0 and 2 so that they sit above the available-users list and the
    // members list in row 1; column 1 is left for the buttons.
    memberManagementTable.setText(i, j, strings[21]);
    j++;
    j++;
    memberManagementTable.setText(i, j, strings[31]);

    // row ID
    i = 1;
    // col ID
    j = 0;
    // Row 1 reads left to right: users that can be added, then the add and remove buttons with the
    // busy image, then the current members of the selected group.
    memberManagementTable.setWidget(i, j, groupAvailableUsersList);
    j++;
    memberManagementTable.setWidget(i, j, verticalPanel);
    memberManagementTable.getFlexCellFormatter().setAlignment(j, i, VerticalPanel.ALIGN_CENTER, VerticalPanel.ALIGN_MIDDLE);
    j++;
    memberManagementTable.setWidget(i, j, groupMemberList);
    memberManagementCaption.add(memberManagementTable);
    gRightMainVP.add(memberManagementCaption);
    return gDP;
  }

  /**
   * A new user selection enables or disables the remove and change-password controls.
   */
  private ChangeListener getUserListChangeListener() {
    return new ChangeListener() {

      public void onChange(Widget arg0) {
        refreshUserButtons();
      }
    };
  }

  /**
   * Selecting a group reloads its members first, then updates the group controls;
   * refreshMemberList clears the member list at once, so the remove-member button goes off until
   * the reply arrives.
   */
  private ChangeListener getGroupListChangeListener() {
    return new ChangeListener() {

      @Override
      public void onChange(Widget sender) {
        refreshMemberList();
        refreshGroupButtons();
      }

    };
  }

  /**
   * Only the add and remove buttons depend on the member selections, so nothing is reloaded here.
   */
  private ChangeListener getMemberChangeListener() {
    return new ChangeListener() {

      @Override
      public void onChange(Widget sender) {
        refreshMemberButtons();
      }

    };
  }

  /**
   * Validation runs on key-up, when the box text already includes the keystroke; the other two key
   * events are ignored.
   */
  private KeyboardListener getAddUserKeyboardListener() {
    return new KeyboardListener() {

      @Override
      public void onKeyDown(Widget arg0, char arg1, int arg2) {
      }

      @Override
      public void onKeyPress(Widget arg0, char arg1, int arg2) {
      }

      @Override
      public void onKeyUp(Widget arg0, char arg1, int arg2) {
        refreshAddUserUI();
      }
    };
  }

  private KeyboardListener getChangePasswordKeyboardlistener() {
    return new KeyboardListener() {

      @Override
      public void onKeyDown(Widget arg0, char arg1, int arg2) {
      }

      @Override
      public void onKeyPress(Widget arg0, char arg1, int arg2) {
      }

      @Override
      public void onKeyUp(Widget arg0, char arg1, int arg2) {
        refreshChangePasswordUI();

      }
    };
  }

  private KeyboardListener getNewGroupKeyboardlistener() {
    return new KeyboardListener() {

      @Override
      public void onKeyDown(Widget sender, char keyCode, int modifiers) {
      }

      @Override
      public void onKeyPress(Widget sender, char keyCode, int modifiers) {
      }

      @Override
      public void onKeyUp(Widget sender, char keyCode, int modifiers) {
        refreshAddGroupUI();

      }
    };
  }

  /**
   * Relies on removeGroupButton being enabled only while a group is selected; with no selection,
   * getSelectedIndex returns -1 and getItemText would be given that index.
   */
  private ClickListener getRemoveGroupClickListener() {
    return new ClickListener() {

      @Override
      public void onClick(Widget arg0) {

        // The button and busy image are switched before the call so that the click cannot be
        // repeated while a removal is pending; the callback restores both.
        removeGroupBusyImage.setEnabled(false);
        removeGroupButton.setEnabled(false);

        // get data that must be passed to backend
        String sessionID = LoginManager.getManager().getSessionID();
        String group2deleteID = groupsList.getItemText(groupsList.getSelectedIndex());

        // call backend
        ServiceLocator.getAdminService().removeGroup(group2deleteID, sessionID, createRemoveGroupCallback());

      }
    };
  }

  /**
   * Sends the typed name as-is; the button is enabled only after refreshAddGroupUI has accepted
   * that text.
   */
  private ClickListener getAddGroupClickListener() {

    return new ClickListener() {

      @Override
      public void onClick(Widget arg0) {

        addGroupBusyImage.setEnabled(false);
        newGroupButton.setEnabled(false);

        // get data that must be passed to backend
        String sessionID = LoginManager.getManager().getSessionID();
        String newGroupName = newGroupNameBox.getText();

        // call backend
        ServiceLocator.getAdminService().addGroup(newGroupName, sessionID, createAddGroupCallback());

      }
    };
  }

  /**
   * Checks a second time that the passwords match, then calls addUser and disables the button
   * until the callback re-validates the form.
   */
  private ClickListener getAddUserClickListener() {
    return new ClickListener() {

      private static final String message = "";

      public void onClick(Widget arg0) {
        String sessionID = LoginManager.getManager().getSessionID();
        String userID = newUserNameBox.getText();
        String password1 = newUserPasswordBox.getText();
        String password2 = newUserPasswordBox2.getText();

        // On a mismatch nothing is sent and the button stays enabled.
        if(password1.equals(password2)) {
          ServiceLocator.getAdminService().addUser(userID, password1, sessionID, createAddUserCallback());
          newUserButton.setEnabled(false);
          addUserBusyImage.setEnabled(false);
        } else {

          System.out.println(message);

        }
      }
    };
  }

  /**
   * Sets the password of the user currently selected in usersList; the button is enabled only
   * after refreshUserButtons and refreshChangePasswordUI confirm a selection and matching boxes.
   */
  private ClickListener getChangePasswordClickListener() {
    return new ClickListener() {

      private static final String message = "";

      public void onClick(Widget arg0) {
        String sessionID = LoginManager.getManager().getSessionID();

        int userIdx = usersList.getSelectedIndex();
        String userID = usersList.getItemText(userIdx);
        String password1 = changePasswordBox.getText();
        String password2 = changePasswordBox2.getText();

        if(password1.equals(password2)) {
          ServiceLocator.getAdminService().setPassword(userID, password1, sessionID, createChangePasswordCallback());
        } else {

          System.out.println(message);
        }

      }
    };
  }

  /**
   * Removes the user selected in usersList; the button is enabled only while that selection
   * exists.
   */
  private ClickListener getRemoveUserClickListener() {
    return new ClickListener() {

      public void onClick(Widget arg0) {

        removeUserButton.setEnabled(false);
        removeUserBusyImage.setEnabled(false);

        String sessionID = LoginManager.getManager().getSessionID();
        int userIdx = usersList.getSelectedIndex();
        String userID = usersList.getItemText(userIdx);
        ServiceLocator.getAdminService().removeUser(userID, sessionID, createRemoveUserCallback());
      }
    };

  }

  /**
   * Adds the user selected in the available-users list to the selected group. All member controls
   * are disabled until the reply arrives, so a second membership change cannot overlap the first.
   */
  private ClickListener getAddMemberClickListener() {
    return new ClickListener() {

      @Override
      public void onClick(Widget sender) {

        memberBusyImage.setEnabled(false);
        addMemberButton.setEnabled(false);
        removeMemberButton.setEnabled(false);

        // get data that must be passed to backend
        String sessionID = LoginManager.getManager().getSessionID();
        String groupID = groupsList.getItemText(groupsList.getSelectedIndex());
        String userID = groupAvailableUsersList.getItemText(groupAvailableUsersList.getSelectedIndex());

        // call back end
        ServiceLocator.getAdminService().addUserToGroup(userID, groupID, sessionID, createAddMemberCallback());

      }
    };
  }

  /**
   * Uses the same callback as adding a member, because after either change the member list is
   * reloaded and the buttons are recomputed in the same way.
   */
  private ClickListener getRemoveMemberClickListener() {
    return new ClickListener() {

      @Override
      public void onClick(Widget sender) {

        memberBusyImage.setEnabled(false);
        addMemberButton.setEnabled(false);
        removeMemberButton.setEnabled(false);

        // get data that must be passed to backend
        String sessionID = LoginManager.getManager().getSessionID();
        String groupID = groupsList.getItemText(groupsList.getSelectedIndex());
        String userID = groupMemberList.getItemText(groupMemberList.getSelectedIndex());

        // call back end
        ServiceLocator.getAdminService().removeUserFromGroup(userID, groupID, sessionID, createAddMemberCallback());
      }
    };
  }

  // callbacks / backend
  private AsyncCallback<List<String>> createGetUsersCallback() {
    // Shared by every call to refreshUsersList; each reply rebuilds the user list, the
    // available-users list and userSet together so that the three stay identical.
    return new AsyncCallback<List<String>>() {

      public void onFailure(Throwable error) {
        error.printStackTrace();
        ExceptionHelper.dealWithThrowable(error);
      }

      // Clearing first means the previous selection is lost, so refreshUserButtons at the end
      // disables the controls that need a selected user.
      public void onSuccess(List<String> users) {
        // remove all
        usersList.clear();
        userSet.clear();
        groupAvailableUsersList.clear();


        // A list with repeated names adds repeated rows, while userSet keeps only one copy of each
        // name.
        for(String userID : users) {
          usersList.addItem(userID);
          groupAvailableUsersList.addItem(userID);
          userSet.add(userID);
        }

        refreshAddUserUI();
        refreshUserButtons();
      }
    };
  }

  /**
   * Rebuilds groupsList and groupSet from the reply. Clearing drops any selection, so
   * refreshGroupButtons then disables the member lists and the remove button.
   */
  private AsyncCallback<List<String>> createGetGroupsCallback() {
    return new AsyncCallback<List<String>>() {

      public void onFailure(Throwable error) {
        error.printStackTrace();
        ExceptionHelper.dealWithThrowable(error);
      }

      public void onSuccess(List<String> groups) {
        // remove all
        groupsList.clear();
        groupSet.clear();

        for(String groupID : groups) {
          groupsList.addItem(groupID);
          groupSet.add(groupID);
        }

        refreshGroupButtons();
      }
    };
  }

  /**
   * Callback for addUser. On either outcome it returns the busy image to idle and re-validates the
   * form, which re-enables the button when the inputs still pass.
   */
  private AsyncCallback createAddUserCallback() {
    return new AsyncCallback() {

      public void onFailure(Throwable error) {

        System.out.println(error);
        System.out.println(error.getMessage());

        //idle gui
        addUserBusyImage.setEnabled(true);

        // reset button status
        refreshAddUserUI();

      }

      // Clearing the boxes before refreshAddUserUI leaves the button disabled, because an empty
      // name fails validation; refreshUsersList then loads the new user into userSet.
      public void onSuccess(Object result) {

        // reset text fields
        newUserNameBox.setText("");
        newUserPasswordBox.setText("");
        newUserPasswordBox2.setText("");

        //idle gui
        addUserBusyImage.setEnabled(true);

        // reset button status
        refreshAddUserUI();

        // refresh user list
        refreshUsersList();

      }
    };
  }

  /**
   * Callback for removeUser. Both paths restore the busy image and recompute the user buttons,
   * which re-enables the remove button only when a selection still exists.
   */
  private AsyncCallback createRemoveUserCallback() {
    return new AsyncCallback() {

      public void onFailure(Throwable error) {
        error.printStackTrace();
        ExceptionHelper.dealWithThrowable(error);

        //idle gui
        removeUserBusyImage.setEnabled(true);

        // reset button status
        refreshUserButtons();

      }

      // The member list is reloaded as well, so a removed user does not stay listed in the open
      // group.
      public void onSuccess(Object arg0) {
        refreshUsersList();
        refreshMemberList();

        //idle gui
        removeUserBusyImage.setEnabled(true);

        refreshUserButtons();
      }
    };
  }

  /**
   * Callback for setPassword. On success both boxes are cleared, and refreshChangePasswordUI then
   * shows the inactive image and disables the button.
   */
  private AsyncCallback createChangePasswordCallback() {
    return new AsyncCallback() {

      public void onFailure(Throwable error) {
        error.printStackTrace();
        ExceptionHelper.dealWithThrowable(error);
      }

      public void onSuccess(Object result) {
        changePasswordBox.setText("");
        changePasswordBox2.setText("");
        refreshChangePasswordUI();
      }
    };
  }

  /**
   * Callback for addGroup. On success the name box is cleared and the group list reloaded, so the
   * new name reaches groupSet and is rejected if typed again.
   */
  private AsyncCallback createAddGroupCallback() {
    return new AsyncCallback() {

      public void onFailure(Throwable error) {
        error.printStackTrace();
        ExceptionHelper.dealWithThrowable(error);

        //idle gui
        addGroupBusyImage.setEnabled(true);

        refreshAddGroupUI();
      }

      public void onSuccess(Object result) {
        newGroupNameBox.setText("");

        refreshGroupsList();

        //idle gui
        addGroupBusyImage.setEnabled(true);

        refreshAddGroupUI();
      }
    };
  }

  /**
   * Callback for removeGroup. On success the button state is not set here; refreshGroupsList
   * recomputes it, both straight away and again when the new list arrives.
   */
  private AsyncCallback createRemoveGroupCallback() {
    return new AsyncCallback() {

      public void onFailure(Throwable error) {
        error.printStackTrace();
        ExceptionHelper.dealWithThrowable(error);

        //idle gui
        removeGroupBusyImage.setEnabled(true);

        refreshGroupButtons();
      }

      public void onSuccess(Object result) {

        removeGroupBusyImage.setEnabled(true);

        refreshGroupsList();
      }
    };
  }

  /**
   * Fills groupMemberList from the reply. The list was already cleared by refreshMemberList when
   * the request went out.
   */
  private AsyncCallback<List<String>> createGetMembersCallback() {
    return new AsyncCallback<List<String>>() {

      @Override
      public void onFailure(Throwable error) {
        error.printStackTrace();
        ExceptionHelper.dealWithThrowable(error);
      }

      @Override
      public void onSuccess(List<String> users) {
        // remove all
        groupMemberList.clear();

        for(String userID : users) {
          groupMemberList.addItem(userID);
        }
      }
    };
  }

  /**
   * Callback for both membership changes. A reload of the member list on success, then
   * refreshMemberButtons, re-enables the two buttons according to the selections that remain.
   */
  private AsyncCallback createAddMemberCallback() {
    return new AsyncCallback() {

      @Override
      public void onFailure(Throwable error) {
        error.printStackTrace();
        ExceptionHelper.dealWithThrowable(error);

        //idle gui
        memberBusyImage.setEnabled(true);

        refreshMemberButtons();
      }

      @Override
      public void onSuccess(Object result) {

        refreshMemberList();

        //idle gui
        memberBusyImage.setEnabled(true);

        refreshMemberButtons();
      }
    };
  }


  /**
   * getSelectedIndex returns -1 when no row is selected. With a selection, the change-password
   * boxes are enabled and refreshChangePasswordUI decides the button from their content; without
   * one, all of them are disabled.
   */
  private void refreshUserButtons() {

    int userIx = usersList.getSelectedIndex();

    if(userIx > -1) {
      removeUserButton.setEnabled(true);
      changePasswordBox.setEnabled(true);
      changePasswordBox2.setEnabled(true);
      refreshChangePasswordUI();
    } else {
      removeUserButton.setEnabled(false);

      changePasswordButton.setEnabled(false);
      changePasswordBox.setEnabled(false);
      changePasswordBox2.setEnabled(false);
    }
  }

  /**
   * The member lists and the remove-group button follow whether a group is selected; the add and
   * remove member buttons are then decided by refreshMemberButtons.
   */
  private void refreshGroupButtons() {
    int groupIdx = groupsList.getSelectedIndex();

    if(groupIdx > -1) {
      groupAvailableUsersList.setEnabled(true);
      removeGroupButton.setEnabled(true);
      groupMemberList.setEnabled(true);
    } else {

      groupAvailableUsersList.setEnabled(false);
      removeGroupButton.setEnabled(false);
      groupMemberList.setEnabled(false);

    }
    refreshMemberButtons();
  }

  /**
   * Each button needs a selected group plus a selected row in its own list. For example, with
   * group index 0 and no available user selected (-1), add is disabled and remove depends only on
   * the member list.
   */
  private void refreshMemberButtons() {
    int groupIdx = groupsList.getSelectedIndex();
    int currentMemberListIdx = groupMemberList.getSelectedIndex();

    if(groupIdx > -1 && currentMemberListIdx > -1) {
      removeMemberButton.setEnabled(true);
    } else {
      removeMemberButton.setEnabled(false);
    }

    int availableUsersIdx = groupAvailableUsersList.getSelectedIndex();
    if(groupIdx > -1 && availableUsersIdx > -1) {
      addMemberButton.setEnabled(true);
    } else {
      addMemberButton.setEnabled(false);
    }
  }

  /**
   * Only sends the request; all widget updates happen in getUsersCallback when the reply arrives.
   */
  private void refreshUsersList() {
    String sessionID = LoginManager.getManager().getSessionID();
    ServiceLocator.getClcService().getUsers(sessionID, getUsersCallback);
  }

  /**
   * refreshGroupButtons runs immediately against the current list, before the reply; the callback
   * runs it again on the new list.
   */
  private void refreshGroupsList() {
    String sessionID = LoginManager.getManager().getSessionID();
    ServiceLocator.getClcService().getAllGroups(sessionID, getGroupsCallback);
    refreshGroupButtons();
  }

  /**
   * Clears first, so a group with no selection ends with an empty member list and no request is
   * sent.
   */
  private void refreshMemberList() {

    groupMemberList.clear();

    int grpIdx = groupsList.getSelectedIndex();
    if(grpIdx > -1) {
      String groupID = groupsList.getItemText(grpIdx);
      String sessionID = LoginManager.getManager().getSessionID();
      ServiceLocator.getClcService().getUsersInGroup(groupID, sessionID, getMemberCallback);
    }

    refreshMemberButtons();

  }

  /**
   * Enables the create button only if every check passes. Later checks can only turn ok off, never
   * back on. For example, name "ann" not in userSet and matching the pattern, with passwords "x"
   * and "x", gives ok true and the yes image.
   */
  private void refreshAddUserUI() {

    // button
    boolean ok = true;

    // user name

    // user id text box
    if(newUserNameBox.getText().length() > 0) {
      ok = true;
    } else {
      ok = false;
    }

    // image validating user existence
    if(userSet.contains(newUserNameBox.getText())) {
      userNameStatusImage.setEnabled(true);
      ok = false;
    } else {

      userNameStatusImage.setEnabled(false);

    }

    // A name equal to strings[14] is rejected just like an existing user name.
    if(newUserNameBox.getText().equals(strings[14])) {
      userNameStatusImage.setEnabled(true);
      ok = false;
    }

    if(newUserNameBox.getText().length() > 0) {
      // String.matches must match the whole name against the pattern in strings[0]; a non-empty
      // name that fails is flagged and blocks the button.
      if(!newUserNameBox.getText().matches(strings[0])) {

        userNameStatusImage.setEnabled(true);

        ok = false;
      }
    }

    // user password

    if(newUserPasswordBox.getText().length() > 0) {
      // Only the first box's length is checked; if it is empty the image shows inactive and the
      // button stays off, whatever the second box holds.
      if(!newUserPasswordBox.getText().equals(newUserPasswordBox2.getText())) {
        // disable button
        ok = false;
        newUserPasswordImage.setUrl(urlNo);
      } else newUserPasswordImage.setUrl(urlYes);
    } else {
      newUserPasswordImage.setUrl(urlInactive);
      ok = false;
    }

    // set ok status on button
    newUserButton.setEnabled(ok);
  }

  /**
   * Same match rule as the create form: first box empty gives inactive and disabled, different
   * contents give the no image and disabled, equal non-empty contents give the yes image and
   * enabled.
   */
  private void refreshChangePasswordUI() {
    // user password
    boolean ok = true;
    if(changePasswordBox.getText().length() > 0) {
      if(!changePasswordBox.getText().equals(changePasswordBox2.getText())) {
        // disable button
        ok = false;
        changePasswordImage.setUrl(urlNo);
      } else {
        changePasswordImage.setUrl(urlYes);
        ok = true;
      }
    } else {
      changePasswordImage.setUrl(urlInactive);
      ok = false;
    }
    changePasswordButton.setEnabled(ok);
  }

  /**
   * Enables the add-group button for a non-empty name that is not in groupSet and matches the
   * strings[0] pattern. An empty name disables the button, and the last branch decides whether the
   * status image is shown.
   */
  private void refreshAddGroupUI() {
    // group id text box
    boolean ok = true;
    if(newGroupNameBox.getText().length() > 0) {
      ok = true;
    } else {
      ok = false;
    }

    // image validating group existence
    if(groupSet.contains(newGroupNameBox.getText())) {
      groupNameStatusImage.setEnabled(true);
      ok = false;
    }

    if(newGroupNameBox.getText().length() > 0 && !newGroupNameBox.getText().matches(strings[0])) {

      groupNameStatusImage.setEnabled(true);
      ok = false;
    } else {
      groupNameStatusImage.setEnabled(false);
    }

    // set ok status on button
    newGroupButton.setEnabled(ok);
  }

  /**
   * Public entry point that performs the same reload and re-validation as the constructor and the
   * section-open handlers.
   */
  public void populate() {
    refreshUsersList();
    refreshGroupsList();
    refreshAddUserUI();
    refreshAddGroupUI();
  }

}
