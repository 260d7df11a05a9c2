/*
 * Supplies iterate controls for workflow connections from a precomputed list of
 * connection-to-grouping pairs. For a given connection, getInjectedControls looks for the first
 * pair whose bean has the same source and target element and channel identifiers. It converts that
 * pair's grouping into a PredeterminedIterateUnit and returns it wrapped as a single control; with
 * no match it returns an empty set. fromImportResult is the entry point: it builds this injector
 * only from an AutomaticImportPlan and falls back to the no-op injector for any other import
 * result.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.AutomaticImportResult;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;
import com.zalvevio.progene.base.workflow.control.NestedGrouping.GroupLevel;
import com.zalvevio.progene.base.workflow.control.NestedGrouping.JoinEntry;
import com.zalvevio.progene.base.workflow.control.iterateunit.AbstractGroupValue;
import com.zalvevio.progene.base.workflow.control.iterateunit.InputNameGroupValue;
import com.zalvevio.progene.base.workflow.control.iterateunit.OrderedAuxiliaryGroupings;
import com.zalvevio.progene.base.workflow.control.iterateunit.PredeterminedIterateUnit;
import com.zalvevio.progene.base.workflow.control.split.NoOpInjector;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GroupingConnectionInjector implements com.zalvevio.progene.base.workflow.control.split.ConnectionInjector {

    private final Collection<Pair<WorkflowConnectionBean, InputGrouping>> pairs;

    public GroupingConnectionInjector(Collection<Pair<WorkflowConnectionBean, InputGrouping>> pairs) {
        this.pairs = pairs;
    }

    @Override
    public Collection<InjectedBeginControlInfo> getInjectedControls(WorkflowConnection connection) {
        // Pairs are scanned in collection order and the first match wins, so a later pair for the
        // same connection is never used.
        for (Pair<WorkflowConnectionBean, InputGrouping> pair : pairs) {
            if (matches(pair.left(), connection)) {
                InputGrouping grouping = pair.right();
                PredeterminedIterateUnit iterateUnit = buildIterateUnit(grouping, connection);
                return Collections.singleton(PredeterminedIterateUnitInfo.of(iterateUnit));
            }
        }
        return Collections.emptySet();
    }

    /**
     * All four identifiers must be equal. The bean's element ids are compared with the
     * connection's unique element ids, and its channel ids with the connection's class keys; the
     * first mismatch returns false.
     */
    private static boolean matches(WorkflowConnectionBean source, WorkflowConnection target) {
        String sourceElement = source.getSource().getId();
        String targetElement = source.getTarget().getId();
        String actualSourceElement = target.getSource().getUniqueId();
        String actualTargetElement = target.getTarget().getUniqueId();

        if (!sourceElement.equals(actualSourceElement)) return false;
        if (!targetElement.equals(actualTargetElement)) return false;

        String sourceChannel = source.getInputChannelReference().getId();
        String targetChannel = source.getOutputChannelReference().getId();
        String actualSourceChannel = target.getInputReference().getClassKey();
        String actualTargetChannel = target.getOutputReference().getClassKey();

        if (!sourceChannel.equals(actualSourceChannel)) return false;
        if (!targetChannel.equals(actualTargetChannel)) return false;

        return true;
    }

    /**
     * Each supported grouping type maps to one unit shape: a round becomes a single unit whose
     * group value is the representative file name, and a nested grouping becomes a chain of units
     * with one unit per level.
     */
    private static PredeterminedIterateUnit buildIterateUnit(InputGrouping grouping, WorkflowConnection connection) {
        if (grouping instanceof SingleRoundGrouping) {
            SingleRoundGrouping round = (SingleRoundGrouping)grouping;
            InputNameGroupValue name = InputNameGroupValue.of(round.getFileName());
            return PredeterminedIterateUnit.builder().setGroupValue(name).build();
        }
        if (grouping instanceof SingleUnitMarker) {
            throw new UnsupportedOperationException("Did not expect no-input-grouping on iterate (at "+connection+")");
        }

        if (grouping instanceof NestedGrouping) {
            NestedGrouping nested = (NestedGrouping)grouping;
            List<GroupLevel> levels = nested.getLevels();
            // Built from the innermost level outwards, each level gets the previous one as parent
            PredeterminedIterateUnit linked = null;
            // For levels [A, B, C] this builds C with no parent, then B with C as parent, then A
            // with B as parent, and returns A. NestedGrouping refuses an empty level list, so
            // linked is never null when returned.
            for (int i=levels.size()-1;i>=0;i--) {
                GroupLevel level = levels.get(i);
                AbstractGroupValue value = level.getUnit();
                PredeterminedIterateUnit.Builder builder = PredeterminedIterateUnit.builder().setGroupValue(value);
                // Joins are copied with their recorded depth and unit. Auxiliary groupings are set
                // only when the level has parameters, so a level with neither gets a plain unit.
                Collection<JoinEntry> joins = level.getJoins();
                if (joins.size() > 0) {
                    for (JoinEntry join : joins) {
                        builder.addJoin(join.getDepth(), join.getUnit());
                    }
                }
                Map<String,String> params = level.getParams();
                if (params.size() > 0) {
                    OrderedAuxiliaryGroupings groupings = new OrderedAuxiliaryGroupings(params);
                    builder.setAuxiliaryGroupings(groupings);
                }

                if (linked != null) {
                    builder.setParent(linked);
                }
                linked = builder.build();
            }
            return linked;
        } else {
            throw new IllegalArgumentException("Unexpected input grouping "+grouping+" at "+connection);
        }
    }

    /**
     * Only an AutomaticImportPlan carries connection groupings; any other result yields
     * NoOpInjector.INSTANCE.
     */
    public static com.zalvevio.progene.base.workflow.control.split.ConnectionInjector fromImportResult(AutomaticImportResult result) {
        com.zalvevio.progene.base.workflow.control.split.ConnectionInjector injector;
        if (result instanceof AutomaticImportPlan) {
            AutomaticImportPlan plan = (AutomaticImportPlan)result;
            Collection<Pair<WorkflowConnectionBean, InputGrouping>> connections = plan.getConnections();
            injector = new GroupingConnectionInjector(connections);
        } else {
            injector = NoOpInjector.INSTANCE;
        }
        return injector;
    }
}
