package com.zalvevio.client.thin.gui.editors;

import com.zalvevio.client.thin.gui.DisplaysClcObjectThinData;
import com.zalvevio.client.thin.gui.ModelTree;
import com.zalvevio.client.thin.gui.dialogs.ConfirmationDialog;
import com.zalvevio.client.thin.gui.dialogs.DialogCallBack;
import com.zalvevio.client.thin.gui.dialogs.PopUp;
import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.helper.StyleHelper;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.editor.elementinfo.CustomThinAttribute;
import com.zalvevio.client.thin.model.editor.elementinfo.EditableCLCObject;
import com.zalvevio.client.thin.model.editor.elementinfo.ElementInfoList;
import com.zalvevio.client.thin.model.legacy.CLCObjectReferences;
import com.zalvevio.client.thin.model.tree.CLCTreeItem;
import com.zalvevio.client.thin.model.viewer.ClcObjectThin;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CaptionPanel;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * Container for element info editing.
 *
 * This widget calls the service and enables or disables the editors depending on the object type.
 */
public class ElementInfoEditor extends VerticalPanel implements DisplaysClcObjectThinData {

    /**
     * busy/empty recycle bin panel components
     */
    private Image busyImage;
    private HTML busyClcHtml;
    private Grid busyPanel;

    private FixedElementEditor fixedElementEditor;
    private CustomElementEditor customElementEditor;

    private ElementInfoList currentElementInfo;
    private ClcUrlParameter currentObjectReference;
    private SubmitCallBack updateObjectCallBack;
    private EmptyRecycleCallBack emptyRecycleCallBack;
    private RecycleCallBack recycleObjectCallBack;

    private ModelTree modelTree;
    private Button submitObjectButton; // used to update metadata values
    private String butText = messages[22];
    private Button emptyRecycleButton; // used to empty the selected folder of the recycle bin
    private String emptyRecycleText = messages[24];
    private Button moveToRecycleButton; // used to move the selected item to the recycle bin
    private String moveToRecycleText = messages[21];

    private ClcObjectThin currentlyEditing; // item for which metadata is shown
    private CLCTreeItem currentlyDeleting; // folder to be removed from the recycle bin

    private Grid headerPanel; // panel holding the description, the submit and the move to recycle bin buttons

    private static final String[] messages;

    static {
        messages = decode(new String[]{
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        }, new int[]{121, 87, 73, 61, 98});
    }

    /**
     * XORs every character of the given strings with the repeating key.
     *
     * @param encoded the encoded strings
     * @param key     the repeating key
     * @return the decoded, interned strings
     */
    private static String[] decode(String[] encoded, int[] key) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ key[j % key.length]);
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Constructor
     */
    public ElementInfoEditor() {
        emptyRecycleButton = new Button(emptyRecycleText);
        emptyRecycleButton.addClickHandler(createEmptyRecycleHandler());
        emptyRecycleButton.setEnabled(false);

        moveToRecycleButton = new Button(moveToRecycleText);
        moveToRecycleButton.addClickHandler(createMoveToRecycleHandler());
        moveToRecycleButton.setEnabled(true);

        busyImage = new Image(StyleHelper.getBusyImageUrl());
        busyImage.setSize(messages[23], messages[23]);
        busyImage.setStyleName(StyleHelper.getName(this, busyImage));
        busyClcHtml = new HTML();

        busyPanel = new Grid(1, 3);
        busyPanel.setWidget(0, 0, busyImage);
        busyPanel.setWidget(0, 1, busyClcHtml);
        busyPanel.setWidget(0, 2, emptyRecycleButton);

        updateObjectCallBack = new SubmitCallBack();
        emptyRecycleCallBack = new EmptyRecycleCallBack();
        recycleObjectCallBack = new RecycleCallBack();

        submitObjectButton = new Button(butText);
        submitObjectButton.addClickHandler(createSubmitHandler());
        submitObjectButton.setEnabled(false);
    }

    /**
     * Create the {@link com.google.gwt.event.dom.client.ClickHandler} for the submit button press
     *
     * @return the {@link com.google.gwt.event.dom.client.ClickHandler} for the submit button press
     */
    private ClickHandler createSubmitHandler() {
        return new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                submitChanges(currentlyEditing);
            }
        };
    }

    /**
     * Create the {@link com.google.gwt.event.dom.client.ClickHandler} for the empty recycle button press
     *
     * @return the {@link com.google.gwt.event.dom.client.ClickHandler} for the empty recycle button press
     */
    private ClickHandler createEmptyRecycleHandler() {
        return new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                askToEmptyRecycle();
            }
        };
    }

    /**
     * Create the {@link com.google.gwt.event.dom.client.ClickHandler} for the move to recycle bin button press
     *
     * @return the {@link com.google.gwt.event.dom.client.ClickHandler} for the move to recycle bin button press
     */
    private ClickHandler createMoveToRecycleHandler() {
        return new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                askToRecycle();
            }
        };
    }

    /**
     * Callback taking care of the updateObject service call
     */
    private class SubmitCallBack implements AsyncCallback<EditableCLCObject> {
        private ClcObjectThin nextObjectAfterSuccessfulUpdate;
        private final String[] validationMessages = decode(new String[]{"", ""}, new int[]{96, 2, 74, 92, 14});

        /**
         * Error handling
         *
         * @param caught the original exception
         */
        @Override
        public void onFailure(Throwable caught) {
            ExceptionHelper.dealWithThrowable(caught);
        }

        /**
         * Reloads the {@link com.zalvevio.client.thin.gui.ModelTree} and updates this widget accordingly
         *
         * @param result the {@link EditableCLCObject} result
         */
        @Override
        public void onSuccess(EditableCLCObject result) {
            // true if there is no next object
            boolean tempClearEIEditor = nextObjectAfterSuccessfulUpdate == null;

            // or if the next object is a different one than the updated one
            tempClearEIEditor =
                tempClearEIEditor || !nextObjectAfterSuccessfulUpdate.getObjectReference().equals(result.getObjectReference());
            // check for errors
            if (hasValidationErrors(result)) {
                // stay on the updated object so the user can review the errors
                PopUp.showDialog(validationMessages[1] + butText + validationMessages[0]);
                if (tempClearEIEditor) {
                    modelTree.select(result.getObjectReference());
                }
                populate(result.getElementInfoList(), result.getObjectReference());
            } else {
                if (tempClearEIEditor && nextObjectAfterSuccessfulUpdate != null) {
                    // show the next selected object
                    enableInputFields(true);
                    populate(nextObjectAfterSuccessfulUpdate, null);
                } else {
                    currentlyEditing = null;
                }
                // reload the node so the tree shows the updated state
                modelTree.reload(result.getObjectReference(), false);
            }
        }

        /**
         * Set the {@link #nextObjectAfterSuccessfulUpdate}
         */
        public void setNextObjectAfterSuccessfulUpdate(ClcObjectThin nextObjectAfterSuccessfulUpdate) {
            this.nextObjectAfterSuccessfulUpdate = nextObjectAfterSuccessfulUpdate;
        }
    }

    /**
     * Callback taking care of the removeContainers service call
     */
    private class RecycleCallBack implements AsyncCallback<Void> {
        private ClcObjectThin deletedObject;

        public void setDeletedObject(ClcObjectThin deletedObject) {
            this.deletedObject = deletedObject;
        }

        /**
         * Error handling
         *
         * @param caught the original exception
         */
        @Override
        public void onFailure(Throwable caught) {
            ExceptionHelper.dealWithThrowable(caught);
        }

        /**
         * Reloads the {@link com.zalvevio.client.thin.gui.ModelTree}
         *
         * @param result unused
         */
        @Override
        public void onSuccess(Void result) {
            TreeItem item = modelTree.getLastSelectedItem();
            if (item != null) {
                modelTree.reload(item.getParentItem());
            } else {
                modelTree.reLoadLastSelectedSubTree();
            }
        }
    }

    /**
     * Callback taking care of the emptyRecycleBin service call
     */
    private class EmptyRecycleCallBack implements AsyncCallback<Void> {
        /**
         * Error handling
         *
         * @param caught the original exception
         */
        @Override
        public void onFailure(Throwable caught) {
            ExceptionHelper.dealWithThrowable(caught);
        }

        /**
         * Reloads the {@link com.zalvevio.client.thin.gui.ModelTree}
         *
         * @param result unused
         */
        @Override
        public void onSuccess(Void result) {
            TreeItem item = modelTree.getLastSelectedItem();
            if (item != null) {
                modelTree.reload(item.getParentItem());
            } else {
                modelTree.reLoadLastSelectedSubTree();
            }
        }
    }

    /**
     * Check to see if the updated {@link com.zalvevio.client.thin.model.editor.elementinfo.ElementInfoList} has any custom attribute with an edit
     * history.
     *
     * @param object The result of the updateObject service call.
     * @return True if any of the custom attributes in the {@link com.zalvevio.client.thin.model.editor.elementinfo.ElementInfoList} has an edit history.
     */
    private boolean hasValidationErrors(EditableCLCObject object) {
        boolean hasValidationErrors = false;
        for (CustomThinAttribute ca : object.getElementInfoList().getCustomAttributes()) {
            if (ca.getEditHistory() != null) {
                hasValidationErrors = true;
                break;
            }
        }
        return hasValidationErrors;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void populate(ClcObjectThin clcObjectThin, CLCTreeItem clcTreeItem) {

        if (submitObjectButton.isEnabled()) {
            askToSave(clcObjectThin, clcTreeItem);
        } else if (cantView(clcTreeItem)) {
            setCantViewThis(clcTreeItem);
        } else if (currentlyEditing == null || !clcObjectThin.getObjectReference().equals(currentlyEditing.getObjectReference())) {

            currentlyEditing = clcObjectThin;
            populate(currentlyEditing.getElementInfo(), currentlyEditing.getClcUrlParameter());

            if (viewOnly(clcObjectThin)) {
                enableInputFields(false);
            }

        }

    }

    /**
     * Check if this object is of a type we always want to view only
     *
     * @param object The {@link com.zalvevio.client.thin.model.viewer.ClcObjectThin} to check.
     * @return True if this object is of a view only type
     */
    private boolean viewOnly(ClcObjectThin object) {
        final boolean viewOnly = messages[20].equals(object.getObjectType()) || messages[18].equals(object.getObjectType()) ||
            messages[19].equals(object.getObjectType());
        return viewOnly;
    }

    /**
     * Check if it is possible to view this item based on recycle bin and unknown FileObjectType
     *
     * @param origin The {@link com.zalvevio.client.thin.model.tree.CLCTreeItem} to check
     * @return True if the {@link com.zalvevio.client.thin.model.tree.CLCTreeItem} is recycled and/or unknown
     */
    private boolean cantView(CLCTreeItem origin) {
        return origin != null && (origin.isRecycled() || origin.isUnknownClcFileObject());
    }

    /**
     * Dialog to ask to save changes before it is possible to switch
     *
     * @param nextObjectToEdit Next object to view or null
     * @param origin           Next {@link com.zalvevio.client.thin.model.tree.CLCTreeItem}
     */
    private void askToSave(final ClcObjectThin nextObjectToEdit, final CLCTreeItem origin) {
        final String message = messages[3] + currentlyEditing.getHtmlDescription() + messages[2];
        final ConfirmationDialog confirm = new ConfirmationDialog();
        confirm.showConfirmationDialog(new DialogCallBack() {
            @Override
            public void dialogConfirmed(boolean ok, String name) {
                if (ok) {
                    submitChanges(nextObjectToEdit);
                } else {
                    submitObjectButton.setEnabled(false);
                    moveToRecycleButton.setEnabled(true);
                    populate(nextObjectToEdit, origin);

                }
            }
        }, null, messages[4], message, messages[0], messages[1]);
    }

    /**
     * Dialog to ask to empty recycle bin completely
     */
    private void askToEmptyRecycle() {
        final String message = messages[17] + currentlyDeleting.getHtml() + messages[2];
        final ConfirmationDialog confirm = new ConfirmationDialog();
        confirm.showConfirmationDialog(new DialogCallBack() {
            @Override
            public void dialogConfirmed(boolean ok, String name) {
                if (ok) {
                    emptyRecycleBin(currentlyDeleting);
                }
            }
        }, null, messages[13], message, messages[14], messages[16]);
    }

    /**
     * Dialog to ask to store item in recycle bin
     */
    protected void askToRecycle() {
        final String message = messages[12] + modelTree.getSelectedItem().getHTML() + messages[11];
        final ConfirmationDialog confirm = new ConfirmationDialog();
        confirm.showConfirmationDialog(new DialogCallBack() {
            @Override
            public void dialogConfirmed(boolean ok, String name) {
                if (ok) {
                    moveToRecycleBin(currentlyEditing);
                }
            }
        }, null, messages[13], message, messages[14], messages[10]);
    }

    /**
     * Create/Recreate the interface for the {@link ElementInfoList}
     *
     * @param elementInfo The {@link ElementInfoList} to create the interface for
     * @param objectRef   The currently viewed {@link ClcUrlParameter}
     */
    private void populate(final ElementInfoList elementInfo, final ClcUrlParameter objectRef) {

        clear();
        submitObjectButton.setEnabled(false);
        if (modelTree.getSelectedItem() != null) {
            moveToRecycleButton.setEnabled(modelTree.getSelectedItem().getParentItem() != null);
        } else {
            moveToRecycleButton.setEnabled(true);
        }
        currentElementInfo = elementInfo;
        currentObjectReference = objectRef;
        fixedElementEditor = new FixedElementEditor(currentElementInfo.getFixedValues(), this);
        customElementEditor = new CustomElementEditor(currentElementInfo.getCustomAttributes(), this);

        fixedElementEditor.setStyleName(StyleHelper.getName(this, fixedElementEditor));
        customElementEditor.setStyleName(StyleHelper.getName(this, customElementEditor));

        headerPanel = new Grid(1, 3);
        headerPanel.setWidget(0, 0, new HTML(messages[7] + currentlyEditing.getHtmlDescription()));
        headerPanel.setWidget(0, 1, submitObjectButton);
        headerPanel.setWidget(0, 2, moveToRecycleButton);

        final CaptionPanel fixedElementEditorPanel = new CaptionPanel(messages[8]);
        fixedElementEditorPanel.setStyleName(StyleHelper.getName(this, fixedElementEditorPanel));
        fixedElementEditorPanel.setContentWidget(fixedElementEditor);

        final CaptionPanel customElementEditorPanel = new CaptionPanel(messages[6]);
        customElementEditorPanel.setStyleName(StyleHelper.getName(this, customElementEditorPanel));
        customElementEditorPanel.setContentWidget(customElementEditor);

        final HorizontalPanel horizontalPanel = new HorizontalPanel();
        horizontalPanel.add(fixedElementEditorPanel);
        horizontalPanel.add(customElementEditorPanel);

        add(headerPanel);
        add(horizontalPanel);
        add(createPathPanel());
    }

    /**
     * Create the {@link DisclosurePanel}
     *
     * @return The {@link DisclosurePanel}
     */
    private DisclosurePanel createPathPanel() {
        final DisclosurePanel disclosurePanel = new DisclosurePanel(messages[9]);
        disclosurePanel.setOpen(false);
        disclosurePanel.setAnimationEnabled(true);

        final Grid contentPanel = new Grid(2, 1);

        contentPanel.setWidget(0, 0, new Anchor(modelTree.getSelectedPath(), modelTree.getSelectedPath()));
        final String selectedShortUrl = modelTree.getSelectedShortUrl();
        if (selectedShortUrl != null) {
            contentPanel.setWidget(1, 0, new Label(selectedShortUrl));
        }

        disclosurePanel.setContent(contentPanel);

        return disclosurePanel;
    }

    /**
     * Clear the {@link ElementInfoEditor}, removing all widgets and forgetting the edited and the deleted item
     */
    @Override
    public void clearClcObjectData() {
        this.clear();
        currentlyEditing = null;
        currentlyDeleting = null;
    }

    /**
     * Changes to 'busy' widget
     */
    private void setIsWaitingForData() {
        this.clear();
        busyImage.setUrl(StyleHelper.getBusyImageUrl());
        emptyRecycleButton.setVisible(false);
        this.add(busyPanel);
    }

    /**
     * Shows a simple {@link HTML} with the reason the item can't be viewed; the {@link #emptyRecycleButton} is only enabled for recycled folders
     *
     * @param origin The {@link com.zalvevio.client.thin.model.tree.CLCTreeItem} to check
     */
    private void setCantViewThis(CLCTreeItem origin) {
        emptyRecycleButton.setEnabled(false);
        emptyRecycleButton.setVisible(false);
        String html;
        if (origin.isFolder()) {
            html = messages[25] + origin.getHtml();
        } else {
            html = origin.getHtml() + messages[27];
        }
        if (origin.isRecycled()) {
            if (origin.isFolder()) {
                currentlyDeleting = origin;
                emptyRecycleButton.setVisible(true);
                emptyRecycleButton.setEnabled(true);
            } else {
                html = messages[28] + origin.getHtml() + messages[26];
            }
        }
        busyClcHtml.setHTML(html);
        busyImage.setUrl(StyleHelper.getReadyImageUrl());

        this.clear();
        this.add(busyPanel);
    }

    /**
     * Shows the 'busy' widget for the new item, or the reason it can't be viewed
     *
     * @param clcTreeItem The new {@link com.zalvevio.client.thin.model.tree.CLCTreeItem}
     */
    @Override
    public void setIsWaitingForData(CLCTreeItem clcTreeItem) {

        if (currentlyEditing == null || !clcTreeItem.getObjectReference().equals(currentlyEditing.getObjectReference())) {
            if (cantView(clcTreeItem)) {

                if (submitObjectButton.isEnabled()) {
                    askToSave(null, clcTreeItem);
                } else {
                    currentlyEditing = null;
                }
                setCantViewThis(clcTreeItem);

            } else {

                busyClcHtml.setHTML(messages[5] + clcTreeItem.getHtml());
                setIsWaitingForData();

            }
        }
    }


    /**
     * Called by a child editor when one of its values has changed
     */
    public void ChildHasChanged() {
        headerPanel.setWidget(0, 0, new HTML(messages[15] + currentlyEditing.getHtmlDescription()));
        submitObjectButton.setEnabled(true);
        moveToRecycleButton.setEnabled(false);
    }

    /**
     * Call the webservice with the {@link #currentElementInfo}
     *
     * @param nextObjectToEdit If this is called after accepting move to a different node the next object to edit (update GUI after service call), it can be
     *                         null.
     */
    private void submitChanges(ClcObjectThin nextObjectToEdit) {
        submitObjectButton.setEnabled(false);
        moveToRecycleButton.setEnabled(true);

        updateObjectCallBack.setNextObjectAfterSuccessfulUpdate(nextObjectToEdit);

        final EditableCLCObject object = new EditableCLCObject();
        object.setElementInfoList(currentElementInfo);
        object.setObjectReference(currentObjectReference);
        enableInputFields(false);

        ServiceLocator.getClcService().updateObject(object, LoginManager.getManager().getSessionID(), updateObjectCallBack);
    }

    /**
     * Call the webservice to empty the recycle bin completely
     *
     * @param origin The recycled folder {@link com.zalvevio.client.thin.model.tree.CLCTreeItem}
     */
    private void emptyRecycleBin(CLCTreeItem origin) {
        ServiceLocator.getClcService().emptyRecycleBin(origin.getObjectReference().getPersistenceModelId(), LoginManager.getManager().getSessionID(),
            emptyRecycleCallBack);
    }

    /**
     * Call the webservice to recycle this object
     *
     * @param origin The {@link com.zalvevio.client.thin.model.viewer.ClcObjectThin} to move to the recycle bin
     */
    private void moveToRecycleBin(ClcObjectThin origin) {
        recycleObjectCallBack.setDeletedObject(origin);
        final CLCObjectReferences references = new CLCObjectReferences();
        references.getCLCObjectReferences().add(origin.getObjectReference());
        ServiceLocator.getClcService().removeContainers(references, LoginManager.getManager().getSessionID(), recycleObjectCallBack);
    }

    /**
     * Disable/Enable input fields
     *
     * @param enabled True|False
     */
    private void enableInputFields(boolean enabled) {
        fixedElementEditor.setEnabled(enabled);
        customElementEditor.setEnabled(enabled);
    }

    /**
     * Setter for {@link #modelTree}
     *
     * @param modelTree the containing {@link com.zalvevio.client.thin.gui.ModelTree}
     */
    public void setModelTree(ModelTree modelTree) {
        this.modelTree = modelTree;
    }


}
