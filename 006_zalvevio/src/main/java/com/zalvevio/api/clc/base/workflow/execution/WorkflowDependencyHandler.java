package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Utility class that can transfer a set of WorkflowJob instances coming from a workflow into a dependency structure.
 */
public final class WorkflowDependencyHandler {
    private final Map<WorkflowJob, List<WorkflowJob>> predecessors = CreateMap.of();
    private final Map<WorkflowJob, List<WorkflowJob>> descendants = CreateMap.of();

    /**
     * Initializes a new dependency-handler, using the passed set of workflow-jobs generated from a workflow.
     *
     * @param workflowJobs workflow jobs
     */
    public WorkflowDependencyHandler(Collection<WorkflowJob> workflowJobs) {
        initDependencies(workflowJobs);
    }

    /**
     * Each job's predecessors are all jobs it dependsOn, and each predecessor gets the job as a
     * descendant. Every job gets a predecessor entry, even an empty one, so getStartingJobs can
     * find it. This costs n² dependsOn calls.
     */
    private void initDependencies(Collection<WorkflowJob> workflowJobs) {
        for (WorkflowJob job : workflowJobs) {
            List<WorkflowJob> deps = filterDependencies(workflowJobs, job);
            addToMap(predecessors, job, deps);

            // The one-element list is shared across calls; addToMap copies its element into each
            // target list with addAll.
            List<WorkflowJob> asList = CreateList.of(job);
            for (WorkflowJob workflowJob : deps) {
                addToMap(descendants, workflowJob, asList);
            }
        }
    }

    /**
     * Finds the job that replaces passed target.
     *
     * @param target a workflow element
     * @param <T>    job-class of target
     * @return the job whose class key matches that of target
     */
    public <T extends WorkflowJob> T findJobFor(final WorkflowElement target) {
        // Matches by class key, not identity, over every job passed in plus those added by
        // addToDependencies.
        return (T) IterableTools.filter(this.predecessors.keySet(), new Filter<WorkflowJob>() {
            @Override
            public boolean doesInclude(WorkflowJob object) {
                return object.getClassKey().equals(target.getClassKey());
            }
        });
    }

    private void addToMap(Map<WorkflowJob, List<WorkflowJob>> map, WorkflowJob job, List<? extends WorkflowJob> deps) {
        List<WorkflowJob> list = map.get(job);

        if (list == null) {
            list = CreateList.of();
        }

        list.addAll(deps);
        map.put(job, list);
    }

    /**
     * @return an unmodifiable view of the generated dependency-graph, job-to-predecessor type
     */
    public Map<WorkflowJob, List<WorkflowJob>> getDependencyGraph() {
        return Collections.unmodifiableMap(predecessors);
    }

    private List<WorkflowJob> filterDependencies(final Collection<WorkflowJob> allJobs, final WorkflowJob workflowElementJob) {
        return IterableTools.getFilteredList(allJobs, new Filter<WorkflowJob>() {
            @Override
            public boolean doesInclude(WorkflowJob object) {
                // Null entries in the collection are never treated as dependencies.
                return object != null && workflowElementJob.dependsOn(object);
            }
        });
    }

    /**
     * @return jobs without predecessors
     */
    Collection<WorkflowJob> getStartingJobs() {
        Collection<WorkflowJob> withNoDependencies = CreateList.of();

        for (Map.Entry<WorkflowJob, List<WorkflowJob>> entry : predecessors.entrySet()) {
            // A starting job is one whose predecessor list is empty.
            if (entry.getValue().isEmpty()) {
                withNoDependencies.add(entry.getKey());
            }
        }

        return withNoDependencies;
    }

    /**
     * @return all predecessor jobs to passed job, or empty list, never {@code null}
     */
    public Collection<WorkflowJob> getPredecessorJobs(WorkflowJob job) {
        // Returns the stored list itself, so addToDependencies changes are visible through it.
        return predecessors.containsKey(job) ? predecessors.get(job) : CreateList.<WorkflowJob>of();
    }

    /**
     * @return all descendant jobs to passed job, or empty list, never {@code null}
     */
    public Collection<WorkflowJob> getDescendantJobs(WorkflowJob job) {
        return descendants.containsKey(job) ? descendants.get(job) : CreateList.<WorkflowJob>of();
    }

    /**
     * Inserts newJob after dependency. For example, if B depends on A, then addToDependencies(A,
     * N) gives B the predecessors [A, N], gives N the predecessors [A], and adds N to A's
     * descendants.
     */
    public void addToDependencies(WorkflowElementJob dependency, WorkflowElementJob newJob) {
        for (Map.Entry<WorkflowJob, List<WorkflowJob>> each : predecessors.entrySet()) {
            List<WorkflowJob> list = each.getValue();

            if (list.contains(dependency)) {
                list.add(newJob);
            }
        }

        // This must come after the loop: otherwise newJob's own list would contain dependency and
        // newJob would be added as its own predecessor.
        addToMap(predecessors, newJob, CreateList.of(dependency));

        addToMap(descendants, dependency, CreateList.of(newJob));
    }
}
