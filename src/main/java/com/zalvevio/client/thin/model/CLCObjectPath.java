package com.zalvevio.client.thin.model;

public interface CLCObjectPath {

    java.lang.Object getClcObjectId();

    com.zalvevio.client.thin.model.CLCObjectPath getFather();

    java.lang.Object getObjectName();

    java.lang.String getPersistenceModelId();
}
