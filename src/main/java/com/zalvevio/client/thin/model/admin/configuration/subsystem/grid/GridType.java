package com.zalvevio.client.thin.model.admin.configuration.subsystem.grid;

public enum GridType {
    DRMAA, OGE, PBSPRO;
}
