/*
 * Supplies the mappings for the structure-prediction result and match types. getResolvables
 * returns seven anonymous Resolvable objects, each pairing a factory for a fresh Replaceable of
 * one type with the value-object class that type corresponds to. getReplacers contributes nothing.
 * The entries share no state, so each can be edited on its own.
 */
package com.zalvevio.progene.base.data;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.baseimplementation.Registrant;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.persistence.Resolvable;
import com.zalvevio.progene.base.algo.structureprediction.FindStructureResult;
import com.zalvevio.progene.base.algo.structureprediction.FindStructureResultValue;
import com.zalvevio.progene.base.algo.structureprediction.GeneInteractingMoleculesPdbMatch;
import com.zalvevio.progene.base.algo.structureprediction.GeneInteractingMoleculesPdbMatchValue;
import com.zalvevio.progene.base.algo.structureprediction.GenePdbMatch;
import com.zalvevio.progene.base.algo.structureprediction.GenePdbMatchValue;
import com.zalvevio.progene.base.algo.structureprediction.InteractingMoleculesPdbMatch;
import com.zalvevio.progene.base.algo.structureprediction.InteractingMoleculesPdbMatchValue;
import com.zalvevio.progene.base.algo.structureprediction.InteractingMoleculesResult;
import com.zalvevio.progene.base.algo.structureprediction.InteractingMoleculesResultValue;
import com.zalvevio.progene.base.algo.structureprediction.PdbMatch;
import com.zalvevio.progene.base.algo.structureprediction.PdbMatchValue;
import com.zalvevio.progene.base.algo.structureprediction.StructureBlastResult;
import com.zalvevio.progene.base.algo.structureprediction.StructureBlastResultValue;

import java.util.Iterator;

public class ProgeneResolverRegistrant implements Registrant {
    public static final int UNOBFUSCATED = 0;

    @Override
    public Iterator<Resolvable> getResolvables() {
        // Each element is a separate anonymous class; the trailing comma after the last one is
        // legal Java and adds no extra or null entry.
        Resolvable[] resolvables = new Resolvable[]{
                new Resolvable() {
                    // getReplaceable builds a new instance on every call, so no single object is
                    // shared between callers.
                    @Override
                    public Replaceable getReplaceable() {
                        return new FindStructureResult();
                    }

                    // The class returned here is the value-object counterpart of the type created
                    // just above (for example FindStructureResult with FindStructureResultValue);
                    // keep the two in step when editing or adding an entry.
                    @Override
                    public Class<?> getValueObjectClass() {
                        return FindStructureResultValue.class;
                    }
                },
                new Resolvable() {
                    @Override
                    public Replaceable getReplaceable() {
                        // PdbMatch is the same type whose getChain value
                        // StructureModelingTools.findChains compares, after trimming, against each
                        // protein chain identifier.
                        return new PdbMatch();
                    }

                    @Override
                    public Class<?> getValueObjectClass() {
                        return PdbMatchValue.class;
                    }
                },
                new Resolvable() {
                    @Override
                    public Replaceable getReplaceable() {
                        return new InteractingMoleculesPdbMatch();
                    }

                    @Override
                    public Class<?> getValueObjectClass() {
                        return InteractingMoleculesPdbMatchValue.class;
                    }
                },
                new Resolvable() {
                    @Override
                    public Replaceable getReplaceable() {
                        return new GeneInteractingMoleculesPdbMatch();
                    }

                    @Override
                    public Class<?> getValueObjectClass() {
                        return GeneInteractingMoleculesPdbMatchValue.class;
                    }
                },
                new Resolvable() {
                    @Override
                    public Replaceable getReplaceable() {
                        return new InteractingMoleculesResult();
                    }

                    @Override
                    public Class<?> getValueObjectClass() {
                        return InteractingMoleculesResultValue.class;
                    }
                },
                new Resolvable() {
                    @Override
                    public Replaceable getReplaceable() {
                        return new StructureBlastResult();
                    }

                    @Override
                    public Class<?> getValueObjectClass() {
                        return StructureBlastResultValue.class;
                    }
                },
                new Resolvable() {
                    @Override
                    public Replaceable getReplaceable() {
                        return new GenePdbMatch();
                    }

                    @Override
                    public Class<?> getValueObjectClass() {
                        return GenePdbMatchValue.class;
                    }
                },
        };
        // The array is rebuilt on every call, so each call yields new Resolvable objects rather
        // than a shared set.
        return IteratorTools.getArrayIterator(resolvables);
    }

    @Override
    public Iterator<Replacer<?>> getReplacers() {
        // No Replacers are registered; an empty iterator is returned instead of null, so callers
        // can loop over it without a null check.
        return IteratorTools.getEmptyIterator();
    }
}
