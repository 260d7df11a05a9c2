package com.zalvevio.client.thin.model.notification.plugin;

import com.zalvevio.client.thin.model.notification.message.JobOwnerMetainformation;
import com.zalvevio.client.thin.model.notification.message.NotificationMessage;

import java.util.List;

public interface ICommandOutputDestiller {

    DestilledCommandOutput getDestilledOutput();

    boolean hasExceptions();

    /**
     * @return the exceptions of the process, recreated through the given class loader
     */
    List<Throwable> getExceptions(ClassLoader classLoader);

    /**
     * @return the message that tells the job owner how the process ended
     */
    NotificationMessage createDescriptionOf();

    JobOwnerMetainformation getJobOwnerMetainformation();
}
