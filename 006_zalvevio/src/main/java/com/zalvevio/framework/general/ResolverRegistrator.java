/*
 * Registers each persisted value-object class with the shared resolver from ResolverFactory,
 * paired with a factory for the Replaceable domain object that class maps to. registerObjectTypes
 * is the only entry point. It builds one anonymous Resolvable per mapping and passes each, in
 * source order, to registerObjectType. Every getReplaceable call constructs a new object. The
 * exception is the persistence-model search entry, which hands the same prebuilt SearchExpression
 * to every object it creates. Several report value classes map to the same SimpleReport type.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.clc.algorithms.newhmm.hmm.NewHmm;
import com.zalvevio.api.clc.algorithms.newhmm.models.CompoundModel;
import com.zalvevio.api.clc.algorithms.newhmm.models.NullModel;
import com.zalvevio.api.clc.algorithms.newhmm.models.SingleFrequencyModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation.AutoAnnotationObject;
import com.zalvevio.api.clc.datatypes.bioinformatics.goanno.GoAnnoTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.mlst.IsolateClcObjectsList;
import com.zalvevio.api.clc.datatypes.bioinformatics.protcleavage.ProtCleavageResult;
import com.zalvevio.api.clc.datatypes.bioinformatics.protcleavage.ProtCleavageTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionFragmentTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionMap;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionMapTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionSearchResult;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterList;
import com.zalvevio.api.clc.datatypes.hmm.EstHmmObject;
import com.zalvevio.api.clc.datatypes.hmm.PatternHmmObject;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureBlock;
import com.zalvevio.api.free.framework.searching.SearchDefinitions;
import com.zalvevio.api.free.framework.searching.SearchExpression;
import com.zalvevio.api.free.framework.searching.SearchExpressionBuilder;
import com.zalvevio.api.free.framework.searching.SearchType;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.ResolverFactory;
import com.zalvevio.data.bioinformatics.autoannotation.AutoAnnotationValue;
import com.zalvevio.data.bioinformatics.goanno.GoAnnoTableModelValue;
import com.zalvevio.data.bioinformatics.hmm.EstHmmValue;
import com.zalvevio.data.bioinformatics.hmm.PatternHmmValue;
import com.zalvevio.data.bioinformatics.mlst.IsolateClcObjectsListValue;
import com.zalvevio.data.bioinformatics.probabilitymodels.CompoundModelValue;
import com.zalvevio.data.bioinformatics.probabilitymodels.NewHmmValue;
import com.zalvevio.data.bioinformatics.probabilitymodels.NullModelValue;
import com.zalvevio.data.bioinformatics.probabilitymodels.SingleFrequencyModelValue;
import com.zalvevio.data.bioinformatics.report.DNAComparativeStatisticsValue;
import com.zalvevio.data.bioinformatics.report.DNAStatisticsValue;
import com.zalvevio.data.bioinformatics.report.ProteinComparativeStatisticsValue;
import com.zalvevio.data.bioinformatics.report.ProteinStatisticsValue;
import com.zalvevio.data.bioinformatics.report.SimpleDNAComparativeStatisticsValue;
import com.zalvevio.data.bioinformatics.report.SimpleDNAStatisticsValue;
import com.zalvevio.data.bioinformatics.report.SimpleProteinComparativeStatisticsValue;
import com.zalvevio.data.bioinformatics.report.SimpleProteinStatisticsValue;
import com.zalvevio.data.bioinformatics.sequences.feature.FeaturesBlockValue;
import com.zalvevio.data.bioinformatics.sequences.protcleavage.ProtCleavageResultValue;
import com.zalvevio.data.bioinformatics.sequences.protcleavage.ProtCleavageTableModelValue;
import com.zalvevio.data.bioinformatics.sequences.restriction.RestrictionFragmentTableModelValue;
import com.zalvevio.data.bioinformatics.sequences.restriction.RestrictionMapValue;
import com.zalvevio.data.bioinformatics.sequences.restriction.RestrictionSearchResultValue;
import com.zalvevio.data.bioinformatics.sequences.restriction.RestrictionTableModelValue;
import com.zalvevio.data.bioinformatics.sequences.restriction.SequenceCutterListValue;
import com.zalvevio.data.persistence.Resolvable;
import com.zalvevio.data.search.PersistenceModelSearchObjectValue;
import com.zalvevio.datatypes.search.PersistenceModelSearchObject;

/**
 * Package-private and final, and made only of static methods, so callers in this package use it
 * without creating an instance.
 */
final class ResolverRegistrator {

    /**
     * Fetches the resolver from ResolverFactory again on every registration rather than caching
     * it, so each registration reaches whatever resolver the factory returns at that moment.
     */
    private static void registerObjectType(final Resolvable resolvable) {
        ResolverFactory.getResolver().registerResolvable(resolvable);
    }

    /**
     * Must run only after the persistence model manager and the search definitions are ready. The
     * search-object entry below builds its SearchExpression in a field initializer, which runs
     * here when that anonymous instance is created, not later at resolve time.
     */
    static void registerObjectTypes() {


        // Each entry pairs the class returned by getValueObjectClass with a new instance from
        // getReplaceable. Adding a type means adding another block of the same shape.
        registerObjectType(new Resolvable() {

            // Returns a Class literal, so the value class is loaded when this method is called,
            // not when the entry is registered.
            @Override
            public Class<?> getValueObjectClass() {
                return RestrictionTableModelValue.class;
            }

            // Builds a new RestrictionMapTableModel with its no-argument constructor on every
            // call, so no instance is shared between resolutions.
            @Override
            public Replaceable getReplaceable() {
                return new RestrictionMapTableModel();
            }
        });


        // RestrictionMapValue maps to RestrictionMap, the map object itself, while the entry above
        // maps to the table model over restriction maps.
        registerObjectType(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return RestrictionMapValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new RestrictionMap();
            }
        });


        // The restriction-fragment table model has its own value class and does not share one with
        // the restriction-map table model.
        registerObjectType(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return RestrictionFragmentTableModelValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new RestrictionFragmentTableModel();
            }
        });


        // Protein cleavage uses two entries: this one for the result object, and the next one for
        // its table model.
        registerObjectType(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return ProtCleavageResultValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new ProtCleavageResult();
            }
        });


        registerObjectType(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return ProtCleavageTableModelValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new ProtCleavageTableModel();
            }
        });


        // The value class name uses the plural FeaturesBlock while the domain type is
        // FeatureBlock. Both are referred to exactly as imported.
        registerObjectType(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return FeaturesBlockValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new FeatureBlock();
            }
        });

        // RestrictionSearchResultValue maps to a new RestrictionSearchResult built with its
        // no-argument constructor.
        registerObjectType(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return RestrictionSearchResultValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new RestrictionSearchResult();
            }
        });

        registerObjectType(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return RestrictionTableModelValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new RestrictionMapTableModel();
            }
        });

        // SequenceCutterListValue maps to a new SequenceCutterList built with its no-argument
        // constructor.
        registerObjectType(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return SequenceCutterListValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new SequenceCutterList();
            }
        });


        // The four probability-model entries start here: compound, null, single-frequency and
        // NewHmm. Each maps its value class to the matching model type from the newhmm package.
        registerObjectType(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return CompoundModelValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new CompoundModel();
            }
        });

        registerObjectType(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return NullModelValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new NullModel();
            }
        });

        registerObjectType(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return SingleFrequencyModelValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new SingleFrequencyModel();
            }
        });

        // NewHmm comes from the hmm subpackage, not from the models package used by the three
        // entries above.
        registerObjectType(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return NewHmmValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new NewHmm();
            }
        });


        // The two HMM object types below come from the datatypes.hmm package and are separate from
        // the NewHmm entry above.
        registerObjectType(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return EstHmmValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new EstHmmObject();
            }
        });

        registerObjectType(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return PatternHmmValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new PatternHmmObject();
            }
        });


        // This is the first of eight report value classes. Protein and DNA, each in plain,
        // comparative, simple and simple-comparative form, all map to a new SimpleReport. The
        // value class is the only thing that tells these eight entries apart.
        registerObjectType(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return ProteinStatisticsValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new SimpleReport();
            }
        });


        registerObjectType(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return ProteinComparativeStatisticsValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new SimpleReport();
            }
        });

        // The Simple variants get entries of their own even though their replaceable type matches
        // the non-simple ones.
        registerObjectType(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return SimpleProteinStatisticsValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new SimpleReport();
            }
        });


        registerObjectType(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return SimpleProteinComparativeStatisticsValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new SimpleReport();
            }
        });

        // The DNA report entries follow the same pattern as the protein ones above, and each
        // returns a new SimpleReport.
        registerObjectType(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return DNAStatisticsValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new SimpleReport();
            }
        });

        registerObjectType(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return SimpleDNAStatisticsValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new SimpleReport();
            }
        });


        registerObjectType(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return DNAComparativeStatisticsValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new SimpleReport();
            }
        });

        registerObjectType(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return SimpleDNAComparativeStatisticsValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new SimpleReport();
            }
        });

        // IsolateClcObjectsListValue maps to a new IsolateClcObjectsList built with its
        // no-argument constructor.
        registerObjectType(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return IsolateClcObjectsListValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new IsolateClcObjectsList();
            }
        });


        // AutoAnnotationValue maps to a new AutoAnnotationObject built with its no-argument
        // constructor.
        registerObjectType(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return AutoAnnotationValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new AutoAnnotationObject();
            }
        });


        // This is the only entry whose replaceable needs a constructor argument, so the argument
        // is prepared once per registration and kept in a field.
        registerObjectType(new Resolvable() {

            // Runs once, when this anonymous instance is created inside registerObjectTypes. It
            // takes the first entry of the search types, cast to SearchType, together with the
            // default persistence model. If either is unavailable at that point, registration
            // itself fails.
            SearchExpression exp = SearchExpressionBuilder.createBuilder((SearchType) SearchDefinitions.getSearchTypes().get(0),
                    PersistenceModelManager.getInstance().getDefaultPersistenceModel()).getSearchExpression();

            @Override
            public Class<?> getValueObjectClass() {
                return PersistenceModelSearchObjectValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                // Every PersistenceModelSearchObject built here receives the same SearchExpression
                // instance held in exp, not a fresh one.
                return new PersistenceModelSearchObject(exp);
            }
        });

        // GoAnnoTableModelValue maps to a new GoAnnoTableModel built with its no-argument
        // constructor.
        registerObjectType(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return GoAnnoTableModelValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new GoAnnoTableModel();
            }
        });

    }

}
