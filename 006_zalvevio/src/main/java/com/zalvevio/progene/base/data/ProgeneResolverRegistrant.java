/*
 * Registers the structure prediction result and match types with the persistence layer. Each of
 * the seven entries pairs a factory for a new Replaceable of one type with the value-object class
 * used for it. getResolvables hands them out through an array iterator in the listed order. No
 * replacers are registered, so getReplacers always yields nothing.
 */
package com.zalvevio.progene.base.data;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.baseimplementation.ResolverRegistrant;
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

public class ProgeneResolverRegistrant implements ResolverRegistrant {
    /**
     * Every call builds a fresh array and a fresh set of anonymous entries; they share no state
     * between calls.
     */
    public Iterator<Resolvable> getResolvables() {
        return IteratorTools.getArrayIterator(new Resolvable[]{
                new Resolvable() {
                    // Returns a new, empty instance on each call instead of a shared one.
                    public Replaceable getReplaceable() {
                        return new FindStructureResult();
                    }

                    // The value class paired with FindStructureResult; each later entry follows
                    // the same pairing for its own type.
                    public Class<?> getValueObjectClass() {
                        return FindStructureResultValue.class;
                    }
                },
                
                new Resolvable() {
                    public Replaceable getReplaceable() {
                        return new PdbMatch();
                    }
                    public Class<?> getValueObjectClass() {
                        return PdbMatchValue.class;
                    }
                },
                
                new Resolvable() {
                    public Replaceable getReplaceable() {
                        return new InteractingMoleculesPdbMatch();
                    }
                    public Class<?> getValueObjectClass() {
                        return InteractingMoleculesPdbMatchValue.class;
                    }
                },
                
                new Resolvable() {
                    public Replaceable getReplaceable() {
                        return new GeneInteractingMoleculesPdbMatch();
                    }
                    public Class<?> getValueObjectClass() {
                        return GeneInteractingMoleculesPdbMatchValue.class;
                    }
                },
                
                new Resolvable() {
                    public Replaceable getReplaceable() {
                        return new InteractingMoleculesResult();
                    }
                    public Class<?> getValueObjectClass() {
                        return InteractingMoleculesResultValue.class;
                    }
                },
                
                new Resolvable() {
                    public Replaceable getReplaceable() {
                        return new StructureBlastResult();
                    }
                    public Class<?> getValueObjectClass() {
                        return StructureBlastResultValue.class;
                    }
                },
                
                new Resolvable() {
                    public Replaceable getReplaceable() {
                        return new GenePdbMatch();
                    }
                    public Class<?> getValueObjectClass() {
                        return GenePdbMatchValue.class;
                    }
                }

        });
    }

    /**
     * This registrant contributes only resolvables.
     */
    public Iterator<Replacer<?>> getReplacers() {
        return IteratorTools.getEmptyIterator();
    }
}
