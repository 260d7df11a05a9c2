/*
 * Supplies the persistence layer with this package's replacers and resolvers through the
 * ResolvableSource interface. getReplacers hands back the static REPLACER objects of eight
 * structure datatypes. getResolvables builds one resolver per persisted structure type. Each
 * resolver pairs a fresh empty Replaceable, which data is read into, with the value object class
 * it maps to. Every resolver is given this registrant as a back-reference.
 */
package com.zalvevio.structure.base.data;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.BiologicalUnitTransformation;
import com.zalvevio.api.structure.base.datatypes.ChainGroup;
import com.zalvevio.api.structure.base.datatypes.LigandOptimizerSourceType;
import com.zalvevio.api.structure.base.datatypes.Mol2SourceType;
import com.zalvevio.api.structure.base.datatypes.PdbSourceType;
import com.zalvevio.api.structure.base.datatypes.PredictionSourceType;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.baseimplementation.ResolvableSource;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.persistence.Resolvable;

import java.util.Iterator;

/**
 *
 * A Registrant for replacers and resolvers for objects in the base structure package.
 *
 */
public class StructureResolverRegistrant implements ResolvableSource {

    public static final int UNOBFUSCATED = 0;

    /**
     * Builds a new array on each call, so every caller gets its own iterator over the same eight
     * shared REPLACER instances.
     */
    @Override
    public Iterator<Replacer<?>> getReplacers() {
        // A new replacer must be listed here for this registrant to report it; its position in the
        // array is its place in the iteration.
        Replacer[] replacers =
                {BasicAtomType.REPLACER,
                PdbSourceType.REPLACER,
                Mol2SourceType.REPLACER,
                PredictionSourceType.REPLACER,
                LigandOptimizerSourceType.REPLACER,
                Project.REPLACER,
                BiologicalUnitTransformation.REPLACER,
                ChainGroup.REPLACER};
        return IteratorTools.getIterator(replacers);
    }

    //<editor-fold defaultstate="collapsed" desc="ResolvableProxys">
    @Override
    public Iterator<Resolvable> getResolvables() {
        // Creates 34 new resolver objects on every call, each holding this registrant. A resolver
        // is stateless apart from that reference, so repeated calls yield equivalent sets. To
        // register a new structure type, add its resolver to this array.
        Resolvable[] resolvers = {
            new IssueListResolver(this),
            new IssueResolver(this),
            new MoleculeIssueResolver(this),
            new SimpleMoleculeReferenceResolver(this),
            new SimpleAtomReferenceResolver(this),
            new TableAtomReferenceResolver(this),
            new TableMoleculeReferenceResolver(this),
            new AtomResolver(this),
            new AtomGroupResolver(this),
            new BondResolver(this),
            new BindingSiteSetupResolver(this),
            new MoleculeResolver(this),
            new LigandResolver(this),
            new TorsionTreeResolver(this),
            new TorsionNodeResolver(this),
            new WorkingVolumeResolver(this),
            new ChainResolver(this),
            new DataHeaderValueResolver(this),
            new ProteinResolver(this),
            new ResidueResolver(this),
            new RingResolver(this),
            new NucleicAcidResolver(this),
            new NucleicChainResolver(this),
            new NucleotideResolver(this),
            new SecondaryStructureItemResolver(this),
            new PoseResolver(this),
            new SimpleMoleculeTableResolver(this),
            new LargeMoleculeTableResolver(this),
            new MoleculeDataResolver(this),
            new DockingResultsTableResolver(this),
            new BindingPocketContainerResolver(this),
            new BindingPocketResolver(this),
            new DataHeaderResolver(this),
            new IntermolecularBondResolver(this)
        };
        // Iterates the resolvers in the order they are listed above.
        return IteratorTools.getArrayIterator(resolvers);
    }
}
//</editor-fold>
