/*
 * Empty interface with no methods; it only serves as a type to implement.
 */
package com.zalvevio.client.thin.model.notification.service;

public interface NotificationManager {
}
