/*
 * Holds the issues reported for an owner and limits how many issues of one category are kept,
 * logging and adding one summary issue when the limit is passed. Each accepted issue has its
 * references rewritten by the owner's reference updater, and the owner fires a clear event
 * followed by a change event. For serialization the list is swapped for an IssueListValue carrying
 * the issues, and the category counts are rebuilt from those issues on restore. A separate check
 * reports whether every molecule issue points at molecules and atoms that exist in a given
 * project.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.structure.base.datatypes.value.IssueListValue;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.data.Replaceable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <b>Provides a container of issues (warnings or errors) associated with some object.</b>
 * 
 */
public class IssueList implements Replaceable {
    /**
     * Up to this many issues per category are stored; the next one is replaced by a summary issue.
     */
    private static final int MAX_ISSUES_IN_EACH_CATEGORY = 3000;
    /**
     * Issues seen per category, including rejected ones; not serialized and rebuilt by
     * buildCategoryCount().
     */
    private Map<String, Integer> categoryCount = new HashMap<String, Integer>();
    private List<Issue> issues = new ArrayList<Issue>();
    private IssueProvider owner;
    private boolean disableMaxIssuesCheck = false;

    public IssueList() {
    }

    /**
     * Checks if this IssueList is compatible with the project, i.e. if the
     * issues in the list references molecules or atoms which are not part of
     * the project's molecules.
     *
     * @param project The project to check against.
     * @return True if the issue list is consistent with the given project,
     * false otherwise.
     */
    public boolean isConsistent(Project project) {
        // Copied into a HashSet so each lookup is constant time rather than a list scan.
        Set<Molecule> molecules = new HashSet<Molecule>(project.getMolecules());
        // Only MoleculeIssue entries are checked; an empty list is consistent.
        for (Issue issue : issues) {
            if (issue instanceof MoleculeIssue) {
                MoleculeIssue moleculeIssue = (MoleculeIssue) issue;

                if (moleculeIssue.getMolecule() == null) {
                    Logger.clcWarn("MoleculeWarning with 'null' molecule:" + issue);
                    return false;
                }

                if (!molecules.contains(moleculeIssue.getMolecule())) {
                    Logger.clcWarn("Project did not contain molecule: " + moleculeIssue.getMolecule() + " " + issue);
                    return false;
                }
                for (Atom atom : moleculeIssue.getAtoms()) {
                    if (!moleculeIssue.getMolecule().getAtoms().contains(atom)) {
                        Logger.clcWarn("Molecule did not contain atom: " + moleculeIssue.getMolecule() + " -> " + atom + " " + issue);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Round-trips this list through Java serialization, which goes through writeReplace() and
     * therefore copies only what is placed on the IssueListValue.
     */
    public IssueList createDeepCopy() {
        try {
            ByteArrayOutputStream bOs = new ByteArrayOutputStream();
            ObjectOutputStream outputStream = new ObjectOutputStream(bOs);

            outputStream.writeObject(this);

            ByteArrayInputStream bIs = new ByteArrayInputStream(bOs.toByteArray());
            ObjectInputStream inputStream = new ObjectInputStream(bIs);

            return (IssueList) inputStream.readObject();
        } catch (IOException e) {
            throw new IllegalStateException("Could not create deep copy of IssueList.", e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Could not create deep copy of IssueList.", e);
        }
    }

    public void setDisableMaxIssuesCheck(boolean disableMaxIssuesCheck) {
        this.disableMaxIssuesCheck = disableMaxIssuesCheck;
    }

    public void add(Issue issue) {
        this.add(issue, disableMaxIssuesCheck);
    }

    public boolean add(Issue issue, boolean disableMaxIssuesCheck) {

        // The first issue of a category skips the limit check entirely.
        if (!categoryCount.containsKey(issue.getCategory())) {
            // OK
            categoryCount.put(issue.getCategory(), 1);
        } else {
            int i = categoryCount.get(issue.getCategory());

            // Example with the check on: issues 1 to 3000 are stored. The 3001st finds i=3000,
            // raises the count to 3001, adds the summary and is itself dropped. From the 3002nd
            // on, i>3000 and the method returns at once.
            if (i > MAX_ISSUES_IN_EACH_CATEGORY && !disableMaxIssuesCheck) {
                // We don't want to add more warnings of the same type.
                // Let's conclude that too many warnings where provided (but silently).
                return false;
            }
            categoryCount.put(issue.getCategory(), i + 1);

            if (i == MAX_ISSUES_IN_EACH_CATEGORY && !disableMaxIssuesCheck) {
                // Finally, provide the information about too many warnings.
                String message = String.format("More than %s warnings found. No more are displayed.", MAX_ISSUES_IN_EACH_CATEGORY);
                Logger.clcWarn(issue.getCategory() + ": " + message);
                // The summary issue is not counted in categoryCount here and fires no events.
                issues.add(new Issue(issue.getCategory(), message));
                return false;
            }
        }

        if (owner != null) {

            // Done before storing, so the stored issue already uses the owner's references.
            issue.substituteReferences(owner.getReferenceUpdater());
        }

        // Let's assert, that the issue is properly built.
        assert issue.compatibleWith(owner);

        issues.add(issue);
        // After the add, size-1 is the count before it.
        fireListChanged(issues.size() - 1);
        return true;
    }

    /**
     * Nothing is fired without an owner. The clear event always precedes the change event.
     */
    public void fireListChanged(int numberOfIssuesBefore) {
        if (owner != null) {
            owner.fireEvent(new IssueListClear(owner));
            owner.fireEvent(new IssueListChanged(owner, numberOfIssuesBefore));
        }
    }

    public void setOwner(IssueProvider owner) {
        this.owner = owner;
    }

    /**
     * Counts every stored issue, so a restored category containing the summary counts 3001 and
     * rejects further issues.
     */
    private void buildCategoryCount() {
        categoryCount = new HashMap<String, Integer>();
        for (Issue i : issues) {
            String category = i.getCategory();
            if (!categoryCount.containsKey(category)) {
                categoryCount.put(category, 1);
            } else {
                categoryCount.put(category, categoryCount.get(category) + 1);
            }
        }
    }

    /**
     * Returns the live list; adding through it bypasses the category limit and fires no events.
     */
    public List<Issue> getIssues() {
        return issues;
    }

    public ClcObject getOwner() {
        return owner;
    }

    public boolean hasWarnings() {
        return getIssues().size() > 0;
    }

    public static class IssueListClear implements ObjectEvent {
        private ClcObject owner;

        public IssueListClear(ClcObject owner) {
            this.owner = owner;
        }

        public IssueListClear() {
        }

        public ClcObject getObject() {
            return owner;
        }

        /**
         * Joins with any other event of this class, whatever its owner.
         */
        public boolean join(ObjectEvent event) {
            return event instanceof IssueListClear;
        }
    }

    public static class IssueListChanged implements ObjectEvent {
        private ClcObject owner;
        private int numberOfIssuesBefore;

        public IssueListChanged(ClcObject owner, int numberOfIssuesBefore) {
            this.owner = owner;
            this.numberOfIssuesBefore = numberOfIssuesBefore;
        }

        public ClcObject getObject() {
            return owner;
        }

        /**
         * Joins with any other event of this class, whatever its owner or count.
         */
        public boolean join(ObjectEvent event) {
            return event instanceof IssueListChanged;
        }

        public int getNumberOfIssuesBefore() {
            return numberOfIssuesBefore;
        }
    }

    ///////////////////////////// REPLACEABLE ///////////////////////////////////////////
    public void restoreState(Object replacement) throws ObjectStreamException {
        IssueListValue list = (IssueListValue) replacement;
        // Counts are not serialized, so they are rebuilt from the restored issues.
        issues = (List<Issue>) list.issues;
        this.buildCategoryCount();
    }

    ///////////////////////////// REPLACEABLE ///////////////////////////////////////////
    public Object writeReplace() throws ObjectStreamException {
        IssueListValue issueListValue = new IssueListValue();
        // Only the issue list is set on the replacement; the owner and the check flag are not.
        issueListValue.issues = issues;
        return issueListValue;
    }
}
