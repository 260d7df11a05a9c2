/*
 * Registers the structure data types with a resolver framework by implementing ResolverRegistrant.
 * It hands out two lists: the static REPLACER constants of eight types, and Resolvable entries
 * that each pair a factory for an empty Replaceable with the value-object class that goes with it.
 * Both methods build their arrays anew on every call and return them as iterators made by
 * IteratorTools. Nothing is stored in fields, so the class holds no state and its two methods can
 * be called in any order or repeatedly.
 */
package com.zalvevio.structure.base.data;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.AtomGroup;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.BindingPocket;
import com.zalvevio.api.structure.base.datatypes.BindingPocketContainer;
import com.zalvevio.api.structure.base.datatypes.BindingSiteSetup;
import com.zalvevio.api.structure.base.datatypes.BiologicalUnitTransformation;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.ChainGroup;
import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.DockingResultsTable;
import com.zalvevio.api.structure.base.datatypes.IntermolecularBond;
import com.zalvevio.api.structure.base.datatypes.Issue;
import com.zalvevio.api.structure.base.datatypes.IssueList;
import com.zalvevio.api.structure.base.datatypes.LargeMoleculeTable;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.LigandOptimizerSourceType;
import com.zalvevio.api.structure.base.datatypes.Mol2SourceType;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;
import com.zalvevio.api.structure.base.datatypes.MoleculeIssue;
import com.zalvevio.api.structure.base.datatypes.NucleicAcid;
import com.zalvevio.api.structure.base.datatypes.NucleicChain;
import com.zalvevio.api.structure.base.datatypes.Nucleotide;
import com.zalvevio.api.structure.base.datatypes.PdbSourceType;
import com.zalvevio.api.structure.base.datatypes.Pose;
import com.zalvevio.api.structure.base.datatypes.PredictionSourceType;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.Ring;
import com.zalvevio.api.structure.base.datatypes.SecondaryStructureItem;
import com.zalvevio.api.structure.base.datatypes.SimpleAtomReference;
import com.zalvevio.api.structure.base.datatypes.SimpleMoleculeReference;
import com.zalvevio.api.structure.base.datatypes.SimpleMoleculeTable;
import com.zalvevio.api.structure.base.datatypes.TorsionNode;
import com.zalvevio.api.structure.base.datatypes.TorsionTree;
import com.zalvevio.api.structure.base.datatypes.WorkingVolume;
import com.zalvevio.api.structure.base.datatypes.value.AtomValue;
import com.zalvevio.api.structure.base.datatypes.value.BondValue;
import com.zalvevio.api.structure.base.datatypes.value.CavityContainerValue;
import com.zalvevio.api.structure.base.datatypes.value.CavityValue;
import com.zalvevio.api.structure.base.datatypes.value.ChainValue;
import com.zalvevio.api.structure.base.datatypes.value.DataHeaderValue;
import com.zalvevio.api.structure.base.datatypes.value.DockingResultsTableValue;
import com.zalvevio.api.structure.base.datatypes.value.IntermolecularBondValue;
import com.zalvevio.api.structure.base.datatypes.value.IssueListValue;
import com.zalvevio.api.structure.base.datatypes.value.IssueValue;
import com.zalvevio.api.structure.base.datatypes.value.LargeMoleculeTableValue;
import com.zalvevio.api.structure.base.datatypes.value.LigandValue;
import com.zalvevio.api.structure.base.datatypes.value.MolecularDockingSetupValue;
import com.zalvevio.api.structure.base.datatypes.value.MoleculeDataValue;
import com.zalvevio.api.structure.base.datatypes.value.MoleculeIssueValue;
import com.zalvevio.api.structure.base.datatypes.value.MoleculeTableValue;
import com.zalvevio.api.structure.base.datatypes.value.MoleculeValue;
import com.zalvevio.api.structure.base.datatypes.value.NucleicAcidValue;
import com.zalvevio.api.structure.base.datatypes.value.NucleicChainValue;
import com.zalvevio.api.structure.base.datatypes.value.NucleotideValue;
import com.zalvevio.api.structure.base.datatypes.value.PoseValue;
import com.zalvevio.api.structure.base.datatypes.value.ProteinValue;
import com.zalvevio.api.structure.base.datatypes.value.ResidueValue;
import com.zalvevio.api.structure.base.datatypes.value.RingValue;
import com.zalvevio.api.structure.base.datatypes.value.SecondaryStructureItemValue;
import com.zalvevio.api.structure.base.datatypes.value.SelectionValue;
import com.zalvevio.api.structure.base.datatypes.value.SimpleAtomReferenceValue;
import com.zalvevio.api.structure.base.datatypes.value.SimpleMoleculeReferenceValue;
import com.zalvevio.api.structure.base.datatypes.value.TableAtomReferenceValue;
import com.zalvevio.api.structure.base.datatypes.value.TableMoleculeReferenceValue;
import com.zalvevio.api.structure.base.datatypes.value.TorsionNodeValue;
import com.zalvevio.api.structure.base.datatypes.value.TorsionTreeValue;
import com.zalvevio.api.structure.base.datatypes.value.WorkingVolumeValue;
import com.zalvevio.baseimplementation.ResolverRegistrant;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.persistence.Resolvable;

import java.util.Iterator;

/**
 * Only a table of registrations. It does no resolving itself, so supporting a new structure type
 * means adding its REPLACER or a Resolvable entry in one of the two arrays below.
 */
public class StructureResolverRegistrant implements ResolverRegistrant {
    /**
     * Builds its result from the public static REPLACER field of each listed type, read at call
     * time. It does not construct new Replacer objects here.
     */
    public Iterator<Replacer<?>> getReplacers() {
        // The array is created with the raw Replacer type and passed to getIterator, whereas
        // getResolvables below uses getArrayIterator. Keep each new REPLACER constant inside this
        // initializer so it reaches callers.
        return IteratorTools.getIterator(new Replacer[]{
            BasicAtomType.REPLACER,
            PdbSourceType.REPLACER,
            Mol2SourceType.REPLACER,
            PredictionSourceType.REPLACER,
            LigandOptimizerSourceType.REPLACER,
            Project.REPLACER,
            BiologicalUnitTransformation.REPLACER,
            ChainGroup.REPLACER
		   });
    }
    
    /**
     * Each element is an anonymous Resolvable with exactly two methods. One supplies a blank
     * domain object and the other names its value-object class. Both entries in a pair must be
     * changed together when a type or its value class is renamed.
     */
    public Iterator<Resolvable> getResolvables() {
		// A fresh array and fresh anonymous instances are allocated on every call. Callers that
		// cache the returned Resolvables keep these objects, while later calls get new ones.
		return IteratorTools.getArrayIterator(new Resolvable[]{
			new Resolvable() {
				// Uses new, so each call returns a separate empty IssueList rather than one shared
				// instance. Every entry that calls a constructor behaves the same way, so one
				// caller's changes to the returned object do not leak to another.
				public Replaceable getReplaceable() {
					return new IssueList();
				}
				// Returns a Class literal, not an instance. This class is what ties the IssueList
				// created above to IssueListValue for whoever consumes this Resolvable.
				public Class<?> getValueObjectClass() {
					return IssueListValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					return new Issue();
				}
				public Class<?> getValueObjectClass() {
					return IssueValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					return new MoleculeIssue();
				}
				public Class<?> getValueObjectClass() {
					return MoleculeIssueValue.class;
				}
			},
			
			new Resolvable() {
				public Replaceable getReplaceable() {
					return new SimpleMoleculeReference();
				}
				public Class<?> getValueObjectClass() {
					return SimpleMoleculeReferenceValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					return new SimpleAtomReference();
				}
				public Class<?> getValueObjectClass() {
					return SimpleAtomReferenceValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					// TableAtomReference and TableMoleculeReference are nested classes of
					// LargeMoleculeTable. They are registered as separate entries with their own
					// value classes, apart from the LargeMoleculeTable entry further down.
					return new LargeMoleculeTable.TableAtomReference();
				}
				public Class<?> getValueObjectClass() {
					return TableAtomReferenceValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					return new LargeMoleculeTable.TableMoleculeReference();
				}
				public Class<?> getValueObjectClass() {
					return TableMoleculeReferenceValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					return new Atom();
				}
				public Class<?> getValueObjectClass() {
					return AtomValue.class;
				}
			},
			new Resolvable() {
				// The names do not line up: AtomGroup is paired with SelectionValue. The link
				// comes only from this entry, so it cannot be derived from the class name.
				public Replaceable getReplaceable() {
					return new AtomGroup();
				}
				public Class<?> getValueObjectClass() {
					return SelectionValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					return new Bond();
				}
				public Class<?> getValueObjectClass() {
					return BondValue.class;
				}
			},
			new Resolvable() {
				// BindingSiteSetup is paired with MolecularDockingSetupValue. The domain and value
				// names differ here too, and this entry alone links them.
				public Replaceable getReplaceable() {
					return new BindingSiteSetup();
				}
				public Class<?> getValueObjectClass() {
					return MolecularDockingSetupValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					return new Molecule();
				}
				public Class<?> getValueObjectClass() {
					return MoleculeValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					return new Ligand();
				}
				public Class<?> getValueObjectClass() {
					return LigandValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					return new TorsionTree();
				}
				public Class<?> getValueObjectClass() {
					return TorsionTreeValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					return new TorsionNode();
				}
				public Class<?> getValueObjectClass() {
					return TorsionNodeValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					return new WorkingVolume();
				}
				public Class<?> getValueObjectClass() {
					return WorkingVolumeValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					return new Chain();
				}
				public Class<?> getValueObjectClass() {
					return ChainValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					return new DataHeader();
				}
				public Class<?> getValueObjectClass() {
					return DataHeaderValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					return new Protein();
				}
				public Class<?> getValueObjectClass() {
					return ProteinValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					return new Residue();
				}
				public Class<?> getValueObjectClass() {
					return ResidueValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					return new Ring();
				}
				public Class<?> getValueObjectClass() {
					return RingValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					return new NucleicAcid();
				}
				public Class<?> getValueObjectClass() {
					return NucleicAcidValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					return new NucleicChain();
				}
				public Class<?> getValueObjectClass() {
					return NucleicChainValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					return new Nucleotide();
				}
				public Class<?> getValueObjectClass() {
					return NucleotideValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					return new SecondaryStructureItem();
				}
				public Class<?> getValueObjectClass() {
					return SecondaryStructureItemValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					return new Pose();
				}
				public Class<?> getValueObjectClass() {
					return PoseValue.class;
				}
			},
			new Resolvable() {
				// SimpleMoleculeTable maps to MoleculeTableValue, while the large table below maps
				// to LargeMoleculeTableValue. The two table kinds therefore resolve through
				// different value classes.
				public Replaceable getReplaceable() {
					return new SimpleMoleculeTable();
				}
				public Class<?> getValueObjectClass() {
					return MoleculeTableValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					// Uses the createForDeserialization factory instead of a constructor. Whether
					// each call yields a distinct object depends on that method, not on this
					// entry.
					return LargeMoleculeTable.createForDeserialization();
				}
				public Class<?> getValueObjectClass() {
					return LargeMoleculeTableValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					return new MoleculeData();
				}
				public Class<?> getValueObjectClass() {
					return MoleculeDataValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					// As with LargeMoleculeTable, the instance comes from createForDeserialization
					// rather than new. The earlier rule of one new object per call is not
					// guaranteed for this entry.
					return DockingResultsTable.createForDeserialization();
				}
				public Class<?> getValueObjectClass() {
					return DockingResultsTableValue.class;
				}
			},
			new Resolvable() {
				// BindingPocketContainer is paired with CavityContainerValue, so the value-object
				// side uses cavity naming for the pocket container.
				public Replaceable getReplaceable() {
					return new BindingPocketContainer();
				}
				public Class<?> getValueObjectClass() {
					return CavityContainerValue.class;
				}
			},
			new Resolvable() {
				// BindingPocket is paired with CavityValue, which follows the same cavity naming
				// as the container entry above.
				public Replaceable getReplaceable() {
					return new BindingPocket();
				}
				public Class<?> getValueObjectClass() {
					return CavityValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					return new DataHeader();
				}
				public Class<?> getValueObjectClass() {
					return DataHeaderValue.class;
				}
			},
			new Resolvable() {
				public Replaceable getReplaceable() {
					// This is the last element of the array initializer. When appending a new
					// Resolvable after it, add a comma after this entry's closing brace.
					return new IntermolecularBond();
				}
				public Class<?> getValueObjectClass() {
					return IntermolecularBondValue.class;
				}
			}
		   });
	}
}
