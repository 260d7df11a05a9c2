/*
 * Decides which ClcObject classes count as tables, whether each opens in the general table editor
 * or in a custom one, and builds a RepaintableTableModel for a given object. Two class lists and a
 * class-to-provider map form shared static registry state, and registerTabular and
 * registerHasCustomEditor add to it at runtime. getTableModel first asks any registered provider
 * and then walks a fixed chain of instanceof checks. Each check dispatches to a private overload
 * that either wraps the object's own model or builds a type-specific one. Anything left over falls
 * back to the Tabular interface or is rejected. JoinedTable models are built by recursing through
 * getTableModel for each child.
 */
package com.zalvevio.api.clc.util.tabular;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.JoinedTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation.AutoAnnoTableModelTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation.AutoAnnotationObject;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastMultiOutput;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutputList;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.table.BlastOutputListTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.table.BlastOutputTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.goanno.GoAnnoTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.mlst.IsolateClcObjectsList;
import com.zalvevio.api.clc.datatypes.bioinformatics.mlst.IsolateTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.mlst.MlstScheme;
import com.zalvevio.api.clc.datatypes.bioinformatics.mlst.table.SchemeProfilesTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.motif.MotifList;
import com.zalvevio.api.clc.datatypes.bioinformatics.patterns.PatternDiscoveryResult;
import com.zalvevio.api.clc.datatypes.bioinformatics.patterns.PatternDiscoveryTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.patterns.PatternSearchResult;
import com.zalvevio.api.clc.datatypes.bioinformatics.patterns.PatternSearchTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.primer.PrimerTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.primer.PrimerTupleList;
import com.zalvevio.api.clc.datatypes.bioinformatics.protcleavage.ProtCleavageResult;
import com.zalvevio.api.clc.datatypes.bioinformatics.protcleavage.ProtCleavageTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table.ClusterTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table.SequenceClusterListRepaintableTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionMap;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionMapTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionSearchResult;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterList;
import com.zalvevio.api.clc.datatypes.graph.AbstractPlot;
import com.zalvevio.api.clc.datatypes.graph.BoxPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.LineGraph;
import com.zalvevio.api.clc.datatypes.graph.composite.CompositePlot;
import com.zalvevio.api.clc.datatypes.hmm.HmmTableModel;
import com.zalvevio.api.clc.datatypes.hmm.PatternHmmObject;
import com.zalvevio.api.clc.math.basicstats.Histogram;
import com.zalvevio.api.clc.search.SearchObjectIF;
import com.zalvevio.api.clc.search.ncbi.NcbiSearchObject;
import com.zalvevio.api.clc.search.ncbi.NcbiSearchSummaryTableModel;
import com.zalvevio.api.clc.search.ncbi.NcbiStructureSearchObject;
import com.zalvevio.api.clc.search.ncbi.NcbiStructureSummaryTableModel;
import com.zalvevio.api.clc.search.swissprot.SwissProtSearchObject;
import com.zalvevio.api.clc.search.swissprot.SwissProtSearchSummaryTableModel;
import com.zalvevio.api.clc.util.tabular.custattr.CustomAttributesTableModel;
import com.zalvevio.api.clc.util.tabular.custattr.CustomAttributesUpdateListener;
import com.zalvevio.api.clc.util.tabular.sequencelist.SequenceListRepaintableTableModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.GeneralClcTableModel;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.batch.BatchLogEntry;
import com.zalvevio.api.free.datatypes.batch.BatchLogTable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterList;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.rnaseq.datatypes.pcadata.PrincipalComponent;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so the registry lists and the provider map are shared by all callers in
 * the process.
 */
public class TabularTools {

    /**
     * Callback that registerTabular stores for a class. getRegistered calls it with any object
     * that is an instance of that class, subclasses included.
     */
    @FunctionalInterface
    public interface RepaintableTableModelProvider<T extends ClcObject> {
        RepaintableTableModel getTableModel(T clcObject);
    }

    /**
     * Classes whose instances, subclasses included, count as tabular but must not open in the
     * general table editor. In shouldBeOpenedWithGeneralTableEditor a match here overrides a match
     * in generalTableTabulars or on Tabular. It is a mutable ArrayList because registration
     * appends to it. A class registered twice appears twice, which does not change any lookup
     * result.
     */
    private static List<Class<?>> tabularsWithCustomEditor = new ArrayList<>(
            Arrays.asList(
                SequenceList.class,
                SequenceCutterList.class,
                PrimerTupleList.class,
                IsolateClcObjectsList.class,
                BlastMultiOutput.class,
                AutoAnnotationObject.class,
                MotifList.class,
                MlstScheme.class,
                BlastOutputList.class,
                SequenceClusterList.class,
                VariantTrack.class,
                ExpressionTrack.class,
                PrincipalComponent.class,
                TrimAdapterList.class
            )
    );

    /**
     * Classes whose instances, subclasses included, open in the general table editor unless they
     * also match tabularsWithCustomEditor. The nested PrincipalComponent name is fully qualified
     * because the imported PrincipalComponent is a different class from another package.
     */
    private static List<Class<?>> generalTableTabulars = new ArrayList<>(
            Arrays.asList(
                BatchLogTable.class,
                GeneralClcTabular.class,
                GoAnnoTable.class,
                PatternDiscoveryResult.class,
                PatternHmmObject.class,
                PatternSearchResult.class,
                ProtCleavageResult.class,
                RestrictionMap.class,
                RestrictionSearchResult.class,
                AssemblySequenceCluster.class,
                BlastOutput.class,
                AlgoLog.class,
                AbstractPlot.class,
                com.zalvevio.api.clc.datatypes.graph.PrincipalComponent.class,
                JoinedTable.class,
                GraphletTrack.class
                )
    );

    /**
     * Maps a registered class to the provider that builds its table model. It is a HashMap, so the
     * order getRegistered iterates in is unspecified. If an object is an instance of two
     * registered classes, such as a class and its superclass, which provider answers is not
     * defined. Registering the same class again replaces its provider.
     */
    private static Map<Class<?>, RepaintableTableModelProvider<?>> providerMap = new HashMap<>();

    /**
     * Adds the class to exactly one of the two lists and stores its provider. Example:
     * registerTabular(X.class, true, p) makes isTabular(X.class) true. It makes
     * shouldBeOpenedWithGeneralTableEditor(X.class) true unless X or a supertype is in the custom
     * list. getTableModel on an X instance then returns p's model before any built-in branch is
     * tried.
     */
    public static synchronized <T extends ClcObject> void registerTabular(Class<T> clcObjectClass, boolean useDefaultTableEditor, RepaintableTableModelProvider<T> guiProvider) {
        if (useDefaultTableEditor) {
            generalTableTabulars.add(clcObjectClass);
        } else {
            tabularsWithCustomEditor.add(clcObjectClass);
        }
        providerMap.put(clcObjectClass, guiProvider);
    }

    /**
     * Marks a class as tabular with its own editor without storing a provider. getTableModel for
     * such objects therefore still goes through the built-in instanceof chain or the Tabular
     * fallback.
     */
    public static synchronized void registerHasCustomEditor(Class<? extends ClcObject> clcObjectClass) {
        tabularsWithCustomEditor.add(clcObjectClass);
    }

    /**
     * Returns the model from the first provider whose registered class the object is an instance
     * of, or null so that getTableModel goes on with its built-in branches. A provider that itself
     * returns null has the same effect. The unchecked cast holds because registerTabular only
     * pairs a Class<T> with a provider for T, and o has just been checked to be an instance of
     * that class.
     */
    private static <T extends ClcObject> RepaintableTableModel getRegistered(T o) {
        RepaintableTableModelProvider<? super T> provider = null;
        synchronized (providerMap) {
            for (Class<?> cls : providerMap.keySet()) {
                if (cls.isInstance(o)) {
                    @SuppressWarnings("unchecked")
                    RepaintableTableModelProvider<? super T> p = (RepaintableTableModelProvider<? super T>) providerMap.get(cls);
                    provider = p;
                    break;
                }
            }
        }
        // The provider is called after the synchronized block ends, so building the model does not
        // hold the map lock.
        if (provider != null) {
            return provider.getTableModel(o);
        }
        //no provider registered
        return null;
    }

    /**
     * True when c implements Tabular or is a listed class or a subtype of one. Example: a subclass
     * of BlastOutput is tabular because BlastOutput.class.isAssignableFrom(subclass) is true.
     */
    public static synchronized boolean isTabular(Class<?> c) {
        return
            Tabular.class.isAssignableFrom(c) ||
            isAssignableFrom(c, tabularsWithCustomEditor) ||
            isAssignableFrom(c, generalTableTabulars);
    }

    /**
     * Same rule as the Class overload but checked on an instance. A null object fails every
     * instanceof and isInstance test and so gives false.
     */
    public static synchronized boolean isTabular(ClcObject o) {
        return (
            (o instanceof Tabular) ||
            isInstanceOf(o, tabularsWithCustomEditor) ||
            isInstanceOf(o, generalTableTabulars)

            );
    }

    /**
     * The general editor is chosen only when the class is Tabular or in the general list, and is
     * in neither the custom list nor a subtype of one. Example: a SequenceList subclass that also
     * implements Tabular gives false, because the custom-list match wins.
     */
    public static synchronized boolean shouldBeOpenedWithGeneralTableEditor(Class<?> c) {
        boolean isTabular = Tabular.class.isAssignableFrom(c);
        boolean isGeneralTabular = isAssignableFrom(c, generalTableTabulars);
        boolean hasCustomEditor = isAssignableFrom(c, tabularsWithCustomEditor);
        return (isTabular || isGeneralTabular) && !hasCustomEditor;
    }

    /**
     * Instance form of the same rule. The custom-editor list is checked last and vetoes both other
     * matches.
     */
    public static synchronized boolean shouldBeOpenedWithGeneralTableEditor(ClcObject o) {
        return (
            (o instanceof Tabular) ||
            isInstanceOf(o, generalTableTabulars)) &&
            !isInstanceOf(o, tabularsWithCustomEditor
        );
    }

    /**
     * Stops at the first class the object is an instance of. An empty collection gives false.
     */
    private static boolean isInstanceOf(ClcObject o, Collection<Class<?>> classes) {
        for (Class<?> gc : classes) {
            if (gc.isInstance(o)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The direction is gc.isAssignableFrom(c), so it matches when c is a listed class or any
     * subtype of one, never a supertype.
     */
    private static boolean isAssignableFrom(Class<?> c, Collection<Class<?>> classes) {
        for (Class<?> gc : classes) {
            if (gc.isAssignableFrom(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Built-in branches are tried in order and the first match wins, so a type that satisfies two
     * checks gets the model of the earlier one. If nothing matches, IllegalArgumentException is
     * thrown. A null argument passes every check and ends in a NullPointerException from
     * tabular.getClass().
     */
    public static RepaintableTableModel getTableModel(ClcObject tabular) {
        // Registered providers are consulted before every built-in branch, so a provider
        // registered for a built-in type replaces that type's model.
        RepaintableTableModel rtm = getRegistered(tabular);
        if (rtm != null) {
            return rtm;
        }
        if (tabular instanceof SequenceList) {
            return getTableModel((SequenceList)tabular);
        }
        if (tabular instanceof BlastOutput) {
            return getTableModel((BlastOutput)tabular);
        }
        if (tabular instanceof AssemblySequenceCluster) {
            return getTableModel((AssemblySequenceCluster)tabular);
        }
        if (tabular instanceof SequenceCutterList) {
            return getTableModel((SequenceCutterList)tabular);
        }
        if (tabular instanceof RestrictionSearchResult) {
            return getTableModel((RestrictionSearchResult)tabular);
        }
        if (tabular instanceof RestrictionMap) {
            return getTableModel((RestrictionMap)tabular);
        }
        if (tabular instanceof ProtCleavageResult) {
            return getTableModel((ProtCleavageResult)tabular);
        }
        if (tabular instanceof PrimerTupleList) {
            return getTableModel((PrimerTupleList)tabular);
        }
        if (tabular instanceof PatternSearchResult) {
            return getTableModel((PatternSearchResult)tabular);
        }
        if (tabular instanceof PatternHmmObject) {
            return getTableModel((PatternHmmObject)tabular);
        }
        if (tabular instanceof PatternDiscoveryResult) {
            return getTableModel((PatternDiscoveryResult)tabular);
        }
        if (tabular instanceof IsolateClcObjectsList) {
            return getTableModel((IsolateClcObjectsList)tabular);
        }
        if (tabular instanceof GoAnnoTable) {
            return getTableModel((GoAnnoTable)tabular);
        }
        if (tabular instanceof GeneralClcTabular) {
            return getTableModel((GeneralClcTabular)tabular);
        }
        if (tabular instanceof BlastMultiOutput)  {
            return getTableModel((BlastMultiOutput)tabular);
        }
        if (tabular instanceof BlastOutputList) {
            return getTableModel((BlastOutputList)tabular);
        }
        if (tabular instanceof BatchLogTable) {
            return getTableModel((BatchLogTable)tabular);
        }
        if (tabular instanceof AutoAnnotationObject) {
            return getTableModel((AutoAnnotationObject)tabular);

        }
        if (tabular instanceof SequenceClusterList) {
            return getTableModel((SequenceClusterList)tabular);
        }
        if (tabular instanceof MotifList) {
            return getTableModel((MotifList)tabular);
        }

        if (tabular instanceof MlstScheme) {
            return getTableModel((MlstScheme)tabular);
        }

        if (tabular instanceof AlgoLog) {
            return getTableModel((AlgoLog)tabular);
        }

        if (tabular instanceof com.zalvevio.api.clc.datatypes.graph.PrincipalComponent) {
            return getTableModel((com.zalvevio.api.clc.datatypes.graph.PrincipalComponent) tabular);
        }

        if (tabular instanceof BoxPlot) {
            return getTableModel((BoxPlot) tabular);
        }

        if (tabular instanceof Histogram) {
            return getTableModel((Histogram) tabular);
        }

        // A LineGraph instance is excluded here and from the AbstractPlot branch below, so it can
        // only reach the Tabular fallback or the exception.
        if (tabular instanceof FunctionPlot && !(tabular instanceof LineGraph)) {
            return getTableModel((FunctionPlot) tabular);
        }

        // CompositePlot instances are excluded as well, so they also reach only the Tabular
        // fallback or the exception.
        if (tabular instanceof AbstractPlot && !(tabular instanceof LineGraph) &&  !(tabular instanceof CompositePlot)) {
            return getTableModel((AbstractPlot) tabular);
        }

        if (tabular instanceof JoinedTable) {
            return getTableModel((JoinedTable) tabular);
        }

        // The SearchObjectIF overload returns null for search types it does not know, so this
        // branch can hand null back to the caller instead of throwing.
        if (tabular instanceof SearchObjectIF) {
            return getTableModel((SearchObjectIF) tabular);
        }

        if (tabular instanceof VariantTrack) {
            return getTableModel((VariantTrack) tabular);
        }

        if (tabular instanceof ExpressionTrack) {
            return getTableModel((ExpressionTrack) tabular);
        }

        if (tabular instanceof GraphletTrack) {
            return getTableModel((GraphletTrack)tabular);
        }

        // Last resort for any Tabular: its own model is reused if it is already repaintable,
        // otherwise it is wrapped in a DelegatingRepaintableTableModel built from the object.
        if (tabular instanceof Tabular) {
            ClcTableModel tableModel = ((Tabular)tabular).getTableModel();
            if (tableModel instanceof RepaintableTableModel) {
                return (RepaintableTableModel) tableModel;
            } else {
                return new DelegatingRepaintableTableModel((Tabular) tabular);
            }
        }

        throw new IllegalArgumentException(tabular.getClass().toString() + " is not a tabular");
    }

    /**
     * The cast assumes the result's model is a ProtCleavageTableModel; any other model type throws
     * ClassCastException. The adapter forwards each call to that model, including rowsSelected, so
     * row selection reaches it. The model reference is captured once at creation.
     */
    private static RepaintableTableModel getTableModel(ProtCleavageResult protCleavageResult) {
        final ProtCleavageTableModel model = (ProtCleavageTableModel)protCleavageResult.getTableModel();
        return new RepaintableTableModel() {
            private static final long serialVersionUID = 1L;

            @Override
            public String getToolTip(int columnIndex) {
                return model.getToolTip(columnIndex);
            }

            @Override
            public int getColumnCount() {
                return model.getColumnCount();
            }

            @Override
            public int getRowCount() {
                return model.getRowCount();
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                return model.getValueAt(rowIndex, columnIndex);
            }

            @Override
            public void rowsSelected(int[] rows) {
                model.rowsSelected(rows);
            }

            @Override
            public String getColumnName(int column) {
                return model.getColumnName(column);
            }

            @Override
            public String getHeaderText() {
                return model.getHeaderText();
            }
        };
    }

    private static RepaintableTableModel getTableModel(PatternSearchResult patternSearchResult) {
        // Uses getTableModel_2 rather than getTableModel, and casts its result to
        // PatternSearchTableModel.
        final PatternSearchTableModel model = (PatternSearchTableModel)patternSearchResult.getTableModel_2();
        return new RepaintableTableModel() {
            private static final long serialVersionUID = 1L;

            @Override
            public int getColumnCount() {
                return model.getColumnCount();
            }

            @Override
            public int getRowCount() {
                return model.getRowCount();
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                return model.getValueAt(rowIndex, columnIndex);
            }

            @Override
            public String getColumnName(int column) {
                return model.getColumnName(column);
            }

            // Cell descriptions are taken from the wrapped model's per-cell tooltip.
            @Override
            public String getDescription(int row, int col) {
                return model.getToolTip(row, col);
            }

            @Override
            public String getHeaderText() {
                return model.getHeaderText();
            }
        };
    }

    private static RepaintableTableModel getTableModel(RestrictionSearchResult restrictionSearchResult) {
        // The cast assumes a RestrictionMapTableModel. Unlike the two adapters above, this one
        // also forwards column sizes and column classes.
        final RestrictionMapTableModel model = (RestrictionMapTableModel)restrictionSearchResult.getTableModel();
        return new RepaintableTableModel() {
            private static final long serialVersionUID = 1L;

            @Override
            public int getColumnCount() {
                return model.getColumnCount();
            }

            @Override
            public int getRowCount() {
                return model.getRowCount();
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                return model.getValueAt(rowIndex, columnIndex);
            }

            @Override
            public String getColumnName(int column) {
                return model.getColumnName(column);
            }

            @Override
            public String getDescription(int row, int col) {
                return model.getDescription(row, col);
            }

            @Override
            public String getHeaderText() {
                return model.getHeaderText();
            }

            @Override
            public int[] getColumnSizes() {
                return model.getColumnSizes();
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return model.getColumnClass(columnIndex);
            }
        };
    }

    private static RepaintableTableModel getTableModel(PatternDiscoveryResult patternDiscoveryResult) {
        // Uses getTableModel_2, cast to PatternDiscoveryTableModel. Cell descriptions below come
        // from the per-cell tooltip, as for pattern search results.
        final PatternDiscoveryTableModel model = (PatternDiscoveryTableModel)patternDiscoveryResult.getTableModel_2();
        return new RepaintableTableModel() {
            private static final long serialVersionUID = 1L;

            @Override
            public int getColumnCount() {
                return model.getColumnCount();
            }

            @Override
            public int getRowCount() {
                return model.getRowCount();
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                return model.getValueAt(rowIndex, columnIndex);
            }

            @Override
            public String getColumnName(int col) {
                return model.getColumnName(col);
            }

            @Override
            public String getHeaderText() {
                return model.getHeaderText();
            }

            @Override
            public String getDescription(int row, int col) {
                return model.getToolTip(row, col);
            }
        };
    }

    private static RepaintableTableModel getTableModel(PrimerTupleList primerTupleList) {
        return new PrimerTableModel(primerTupleList);
    }

    private static RepaintableTableModel getTableModel(MotifList motifList) {
        return new MotifListTableModel(motifList);
    }

    private static RepaintableTableModel getTableModel(MlstScheme mlstScheme) {
        // The profile table is sized by the scheme's gene count, taken from the length of
        // getGenes().
        return new SchemeProfilesTableModel(mlstScheme.getProfile(), mlstScheme.getGenes().length);
    }

    private static RepaintableTableModel getTableModel(SequenceList sequenceList) {
        return new SequenceListRepaintableTableModel(sequenceList);
    }

    private static RepaintableTableModel getTableModel(AlgoLog simpleLog) {
        return new SimpleLogTableModel(simpleLog);
    }

    private static RepaintableTableModel getTableModel(SequenceCutterList sequenceCutterList) {
        // No wrapper is built here: the object's second table model must already be a
        // RepaintableTableModel, or the cast throws ClassCastException.
        return (RepaintableTableModel)sequenceCutterList.getTableModel_2();
    }

    private static RepaintableTableModel getTableModel(AssemblySequenceCluster assembly) {
        return new ClusterTableModel(assembly);
    }


    private static RepaintableTableModel getTableModel(PatternHmmObject patternHmmObject) {
        return new HmmTableModel(patternHmmObject);
    }

    private static RepaintableTableModel getTableModel(IsolateClcObjectsList isolateClcObjectsList) {
        return new IsolateTableModel(isolateClcObjectsList);
    }

    private static RepaintableTableModel getTableModel(GeneralClcTabular generalClcTabular) {
        return new GeneralClcTableModel(generalClcTabular);
    }

    private static RepaintableTableModel getTableModel(BlastOutput blastOutput) {
        return new BlastOutputTableModel(blastOutput);
    }

    private static RepaintableTableModel getTableModel(BlastMultiOutput blastMultiOutput) {
        // The multi-output is turned into a list with asList, so it shares
        // BlastOutputListTableModel with BlastOutputList.
        return new BlastOutputListTableModel(blastMultiOutput.asList());
    }

    private static RepaintableTableModel getTableModel(BlastOutputList blastOutputList) {
        return new BlastOutputListTableModel(blastOutputList);
    }

    private static RepaintableTableModel getTableModel(SequenceClusterList list) {
        return new SequenceClusterListRepaintableTableModel(list);
    }

    private static RepaintableTableModel getTableModel(RestrictionMap restrictionMap) {
        // Same direct cast as for SequenceCutterList, but here on getTableModel.
        return (RepaintableTableModel)restrictionMap.getTableModel();
    }

    private static RepaintableTableModel getTableModel(GoAnnoTable goAnnoTable) {
        // Direct cast on getTableModel_2, so the GO annotation model must already be repaintable.
        return (RepaintableTableModel)goAnnoTable.getTableModel_2();
    }

    private static RepaintableTableModel getTableModel(VariantTrack variantTrack) {
        return new VariantRepaintableTableModel(variantTrack);
    }

    private static RepaintableTableModel getTableModel(ExpressionTrack expressionTrack) {
        return new ExpressionTrackRepaintableTableModel(expressionTrack);
    }

    private static RepaintableTableModel getTableModel(GraphletTrack graphletTrack) {
        return new GraphletRepaintableTableModel(graphletTrack);
    }

    /**
     * Builds a three-column model over the live log. Row count and cell values are read from
     * getLog() on every call, not copied, so new entries appear once the listener below fires. The
     * sizes array {1, 1, 3} pairs one value with each of the three column names.
     */
    private static RepaintableTableModel getTableModel(final BatchLogTable batchLogTable) {
        final int[] columnSizes = new int[] {1, 1, 3};
        final RepaintableTableModel repaintableTableModel = new RepaintableTableModel() {
            private static final long serialVersionUID = 1L;

            String[] columnNames = {"Time", "Name", "Description"};

            @Override
            public String getHeaderText() {
                return batchLogTable.getName();
            }

            @Override
            public int[] getColumnSizes() {
                return columnSizes;
            }

            @Override
            public String getColumnName(int column) {
                // Indexes columnNames directly, so a column index outside 0 to 2 throws
                // ArrayIndexOutOfBoundsException.
                return columnNames[column];
            }

            @Override
            public int getColumnCount() {
                return columnNames.length;
            }

            @Override
            public int getRowCount() {
                return batchLogTable.getLog().size();
            }

            // Every cell gets the same description, the table's name.
            @Override
            public String getDescription(int row, int col) {
                return batchLogTable.getName();
            }

            @Override
            public void cellClicked(int row, int col, int[] selectedRows, MouseEvent event) {
                // The base handler runs for every click. The contents dialog opens only when the
                // click count is above one, such as a double-click.
                super.cellClicked(row, col, selectedRows, event);
                if (event.getClickCount()>1) {
                    // The dialog is parented to the workbench's current main frame and shows the
                    // cell value as text.
                    ClcMessages.showInformation(getManager().getCurrentMainFrame(), getValueAt(row,col).toString(), "Cell contents");
                }
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                // Looks up the log entry on each call, so the cell always reflects the current
                // list at rowIndex.
                BatchLogEntry entry = batchLogTable.getLog().get(rowIndex);
                switch (columnIndex) {
                    case 0: return entry.getTimeStamp();
                    // A null entry name is shown as an empty string rather than null.
                    case 1: if (entry.getName()!=null) return entry.getName(); else return "";
                    case 2: return entry.getDescription();
                    case 3: return entry.getType();
                    default: return null;
                }
            }

        };
        // Every change the table reports fires a full data-changed event, so views redraw all
        // rows.
        batchLogTable.addListener(() -> repaintableTableModel.fireTableDataChanged());
        return repaintableTableModel;
    }

    private static RepaintableTableModel getTableModel(
        AutoAnnotationObject autoAnnotationObject) {
        // One of four models is chosen by getTableToShow, compared case-insensitively against
        // three constants. Any other value, including one matching none of them, gives the
        // result-sequence table.
        AutoAnnoTableModelTools tableModelTools = new AutoAnnoTableModelTools(autoAnnotationObject);
        if (autoAnnotationObject.getTableToShow().equalsIgnoreCase(AutoAnnotationObject.SHOW_HITSEQS))
        {
            return tableModelTools.createHitSeqTableModel();
        }
        else if (autoAnnotationObject.getTableToShow().equalsIgnoreCase(AutoAnnotationObject.SHOW_SUBSEQBOS))
        {
            return tableModelTools.createSubSeqBosTabelModel();
        }
        else if (autoAnnotationObject.getTableToShow().equalsIgnoreCase(AutoAnnotationObject.SHOW_ORFBOS))
        {
            return tableModelTools.createOrfBosTableModel();
        }
        else
        {
            return tableModelTools.createResultSeqTabelModel();
        }
    }

    /**
     * The shared workbench instance supplies the main frame that the batch log's cell dialog uses
     * as its parent.
     */
    private static WorkbenchManager getManager() {
        return WorkbenchManager.getSharedInstance();
    }

    /**
     * Adapter over an AlgoLog's own table model that refreshes whenever the log reports a
     * LogChangedEvent. The log holds a reference to this model through the listener until cleanup
     * is called, so cleanup must run when the model is discarded.
     */
    private static final class SimpleLogTableModel extends RepaintableTableModel implements Cleanupable {

        private static final long serialVersionUID = 1L;
        private final AlgoLog log;
        private final ClcTableModel tabular;
        private final ObjectListener listener;

        private SimpleLogTableModel(final AlgoLog log) {
            this.log = log;
            // The log's table model is fetched once here, and every later call forwards to that
            // same instance.
            this.tabular = log.getTableModel();
            // Events other than LogChangedEvent are ignored, so only log changes trigger a
            // refresh.
            this.listener = (ObjectEvent event) -> {
                if (event instanceof AlgoLog.LogChangedEvent) {
                    fireTableDataChanged();
                }
            };
            log.addListener(listener);
        }

        @Override
        public String getColumnName(int column) {
            return this.tabular.getColumnName(column);
        }

        @Override
        public int getColumnCount() {
            return this.tabular.getColumnCount();
        }

        /**
         * Both the default-column flags and the column sizes are fixed at three entries, matching
         * a three-column log table.
         */
        @Override
        public boolean[] getDefaultColumns() {
            return new boolean[]{true, true, true};
        }

        @Override
        public String getHeaderText() {
            return this.tabular.getHeaderText();
        }

        @Override
        public int[] getColumnSizes() {
            return new int[] {1,1,3};
        }

        @Override
        public int getRowCount() {
            return this.tabular.getRowCount();
        }

        @Override
        public Object getValueAt(int row, int column) {
            return this.tabular.getValueAt(row, column);
        }

        @Override
        public void cleanup() {
            // Removes the same listener instance that the constructor added, which is why it is
            // kept in a field.
            log.removeListener(listener);
        }
    }

    /**
     * Base for the plot adapters below. It forwards values, counts and names to a captured model,
     * so subclasses only need to supply column classes.
     */
    private abstract static class AbstractRepaintableTableModel extends RepaintableTableModel {

        private static final long serialVersionUID = -7177276343601265963L;
        private final ClcTableModel baseModel;

        public AbstractRepaintableTableModel(ClcTableModel baseModel) {
            this.baseModel = baseModel;
        }

        @Override
        public Object getValueAt(int row, int column) {
            return baseModel.getValueAt(row, column);
        }

        @Override
        public int getRowCount() {
            return baseModel.getRowCount();
        }

        @Override
        public int getColumnCount() {
            return baseModel.getColumnCount();
        }

        @Override
        public String getColumnName(int column) {
            return baseModel.getColumnName(column);
        }

    }

    /**
     * The first column is reported as String and every other column as Double. Example: for
     * columnIndex 2 the class is Double.
     */
    private static RepaintableTableModel getTableModel(FunctionPlot plot) {
        return new AbstractRepaintableTableModel(plot.getTableModel()) {

            private static final long serialVersionUID = 1L;

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return columnIndex == 0 ? String.class : Double.class;
            }
        };
    }

    /**
     * Every column, the first included, is reported as Double.
     */
    private static RepaintableTableModel getTableModel(AbstractPlot plot) {
        return new AbstractRepaintableTableModel(plot.getTableModel()) {

            private static final long serialVersionUID = 1L;

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return Double.class;
            }
        };
    }

    /**
     * The first column is String and the rest are Double, the same rule as for box plots.
     */
    private static RepaintableTableModel getTableModel(com.zalvevio.api.clc.datatypes.graph.PrincipalComponent pca) {
        return new AbstractRepaintableTableModel(pca.getTableModel()) {

            private static final long serialVersionUID = 1L;

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                if (columnIndex == 0) {
                    return String.class;
                }
                return Double.class;
            }
        };
    }

    private static RepaintableTableModel getTableModel(BoxPlot plot) {
        return new AbstractRepaintableTableModel(plot.getTableModel()) {

            private static final long serialVersionUID = 1L;

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                if (columnIndex == 0) {
                    return String.class;
                }
                return Double.class;
            }
        };
    }

    /**
     * Unlike the other plots, columns after the first are reported as Integer.
     */
    private static RepaintableTableModel getTableModel(Histogram plot) {
        return new AbstractRepaintableTableModel(plot.getTableModel()) {

            private static final long serialVersionUID = 1L;

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                if (columnIndex == 0) {
                    return String.class;
                }
                return Integer.class;
            }
        };
    }

    /**
     * Builds each child's model recursively through the public getTableModel, so nested joined
     * tables and registered providers also apply. Children and names are read as parallel lists
     * matched by position. If names is shorter than children, names.get throws
     * IndexOutOfBoundsException.
     */
    private static RepaintableTableModel getTableModel(JoinedTable joinedTable) {
        final JoinedTableModel joinedTableModel = new JoinedTableModel();
        final List<ClcObject> children = joinedTable.getChildren();
        final List<String> names = joinedTable.getNames();
        int i = 0;
        for (final ClcObject clcObject : children) {
            joinedTableModel.join(names.get(i++), TabularTools.getTableModel(clcObject));
        }
        // Keeps the model in step with later joins. A TableJoinedEvent appends the new child's
        // model under its name, and every other event is ignored.
        joinedTable.addListener(new ObjectListener() {

            @Override
            public void eventOccurred(ObjectEvent event) {
                if (event instanceof JoinedTable.TableJoinedEvent) {
                    // Join table
                    JoinedTable.TableJoinedEvent e = (JoinedTable.TableJoinedEvent)event;
                    joinedTableModel.join(e.getName(), TabularTools.getTableModel(e.getClcObject()));
                }

            }
        });
        return joinedTableModel;
    }

    /**
     * Each summary model starts from an empty list built with CreateList.of(). For NCBI searches
     * the database URL is passed as a bound method reference, so getDatabaseUrl runs each time the
     * model calls it. Any other SearchObjectIF implementation gives null.
     */
    private static RepaintableTableModel getTableModel(SearchObjectIF searchObject) {
        if (searchObject instanceof NcbiSearchObject) {
            NcbiSearchObject ncbiSearchObject = (NcbiSearchObject)searchObject;
            return new NcbiSearchSummaryTableModel(CreateList.of(), ncbiSearchObject::getDatabaseUrl);
        } else if (searchObject instanceof NcbiStructureSearchObject) {
            return new NcbiStructureSummaryTableModel(CreateList.of());
        } else if (searchObject instanceof SwissProtSearchObject) {
            return new SwissProtSearchSummaryTableModel(CreateList.of());
        }
        return null;
    }

    /**
     * Factory that passes all four arguments unchanged to the CustomAttributesTableModel
     * constructor.
     */
    public static RepaintableTableModel getCustomAttributesTableModel(CustomAttribute[] customAttributes, List<? extends PersistenceStructure> persistenceStructures, ClcObject extraUndoObject, CustomAttributesUpdateListener updatedValueListener) {
        return new CustomAttributesTableModel(customAttributes, persistenceStructures, extraUndoObject, updatedValueListener);
    }

}
