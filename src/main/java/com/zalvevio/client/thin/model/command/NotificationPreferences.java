/*
 * Bundles who is told about a command's result, over which channels, with what result link, and
 * whether success, failure, or both trigger it.
 */
package com.zalvevio.client.thin.model.command;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.command.notification.ResultLinkTemplate;
import com.zalvevio.client.thin.model.notification.user.UserNotificationPreference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NotificationPreferences implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both lists start empty, not null; the setters replace them by reference without copying.
     */
    private List<String> recipientEmailAddresses = new ArrayList<>();
    private ResultLinkTemplate resultLinkTemplate;
    private List<UserNotificationPreference> selectedChannels = new ArrayList<>();
    /**
     * Both flags default to false, so by default neither outcome causes a notification.
     */
    private boolean notifyOnFailure;
    private boolean notifyOnSuccess;

    public NotificationPreferences() {
    }

    public List<String> getRecipientEmailAddresses() {
        return recipientEmailAddresses;
    }

    public ResultLinkTemplate getResultLinkTemplate() {
        return resultLinkTemplate;
    }

    public List<UserNotificationPreference> getSelectedChannels() {
        return selectedChannels;
    }

    public boolean isNotifyOnFailure() {
        return notifyOnFailure;
    }

    public boolean isNotifyOnSuccess() {
        return notifyOnSuccess;
    }

    /**
     * Takes a boxed Boolean but stores a primitive, so passing null throws NullPointerException on
     * unboxing.
     */
    public void setNotifyOnFailure(Boolean notifyOnFailure) {
        this.notifyOnFailure = notifyOnFailure;
    }

    /**
     * Same unboxing rule as setNotifyOnFailure: null is not accepted.
     */
    public void setNotifyOnSuccess(Boolean notifyOnSuccess) {
        this.notifyOnSuccess = notifyOnSuccess;
    }

    public void setRecipientEmailAddresses(List<String> recipientEmailAddresses) {
        this.recipientEmailAddresses = recipientEmailAddresses;
    }

    public void setResultLinkTemplate(ResultLinkTemplate resultLinkTemplate) {
        this.resultLinkTemplate = resultLinkTemplate;
    }

    public void setSelectedChannels(List<UserNotificationPreference> selectedChannels) {
        this.selectedChannels = selectedChannels;
    }
}
