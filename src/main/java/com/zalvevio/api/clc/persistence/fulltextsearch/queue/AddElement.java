/*
 * Queue element that carries one Lucene Document to be added to the full-text index; the document
 * is kept as given and returned by getDocument, and getDescription, which toString also returns,
 * shows its "id" and "name" fields.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch.queue;

import org.apache.lucene.document.Document;

/**
 * A queue element asking to add a document to the full-text index.
 */
public class AddElement
implements QueueElement {
    protected final Document document;

    public AddElement(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return this.document;
    }

    @Override
    public String toString() {
        return getDescription();
    }

    @Override
    public String getDescription() {
        return "Add Id: " + this.document.getField("id") + "   Name: " + this.document.getField("name");
    }
}
