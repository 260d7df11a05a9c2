/*
 * Five kinds of ClcUrlParsed: files local, on server or cloud; objects local or on server.
 */
package com.zalvevio.client.thin.model;

public enum ClcUrlParsedType {
    FILE_LOCAL, FILE_SERVER, FILE_CLOUD, OBJECT_LOCAL, OBJECT_SERVER;
}
