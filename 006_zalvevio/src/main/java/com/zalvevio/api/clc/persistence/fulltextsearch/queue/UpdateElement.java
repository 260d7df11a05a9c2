/*
 * Queue element wrapping a Lucene document through AddElement, inheriting its document field and
 * changing only the description.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch.queue;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

public class UpdateElement
extends AddElement {
    public UpdateElement(Document document) {
        super(document);
    }

    @Override
    public String getDescription() {
        StringBuilder stringBuilder = new StringBuilder().append("Update Id: ");
        // A missing field comes back null and prints as "null"; a present field prints in its
        // toString form.
        IndexableField indexableField = this.document.getField("id");
        StringBuilder stringBuilder2 = stringBuilder.append(indexableField).append("   Name: ");
        IndexableField indexableField2 = this.document.getField("name");
        return stringBuilder2.append(indexableField2).toString();
    }
}
