/*
 * Gathers sequence data by name into one builder per name, keyed in a LinkedHashMap so names keep
 * their first-seen order. Repeated calls with the same name append to that name's builder.
 * finishBuilders then replaces each builder in the map with its finished, named Sequence. Because
 * of this, the map holds builders before that call and sequences after it, which is why values are
 * typed as Object. addData must not be called after finishBuilders, since its cast expects a
 * builder.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class is responsible for collecting all lines into seperate builders
 */
final class SequenceCollector {


    private final Map<String, Object> builders = new LinkedHashMap<String, Object>();
    private final Alphabet alphabet;

    public SequenceCollector(Alphabet alphabet) {
        this.alphabet = alphabet;
    }

    public void addData(String name, String data) {
        SequenceBuilder sb = (SequenceBuilder)builders.get(name);
        if (sb == null) {
            sb = FactoryManager.getInstance().getSequenceFactory().createBuilder();
            sb.setAlphabet(alphabet);
            builders.put(name, sb);
        }
        sb.addSequenceData(data);
        
    }

    public void finishBuilders() {
        Iterator it = builders.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();

            String name = (String)entry.getKey();
            SequenceBuilder builder = (SequenceBuilder)entry.getValue();
            Sequence sequence = builder.finish();
            sequence.setName(name);
            entry.setValue(sequence);
        }
    }

    public Map<String, Object> getBuilders() {
        return builders;
    }

    public String toString() {
        return builders.toString();
    }

}
