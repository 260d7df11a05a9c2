package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.clc.gui.wizard.WizardConstraint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/// Collects {@link WizardConstraint}s and iterates, in the order they
/// were added, over those whose parameter keys are not a strict subset
/// of the parameter keys of another constraint sharing a key with them.
class OrderedConstraints implements Iterable<WizardConstraint> {

   private final List<WizardConstraint> constraints;
   private List<WizardConstraint> sortedConstraints;

   OrderedConstraints() {
      constraints = new ArrayList<WizardConstraint>();
   }

   void add(WizardConstraint con) {
      constraints.add(con);
   }

   public Iterator<WizardConstraint> iterator() {
      sortConstraints();
      return sortedConstraints.iterator();
   }

   // Computed once: every constraint is kept unless another constraint
   // sharing one of its keys covers a strict superset of its keys.
   private void sortConstraints() {
      if (sortedConstraints != null)
         return;

      // Index the constraints by parameter key
      MapOfLists<String,WizardConstraint> orderings = MapOfLists.createEmpty();
      for (WizardConstraint constraint : constraints)
         for (String key : constraint.getParameterKeys()) {
            orderings.add(key, constraint);
         }

      List<WizardConstraint> list = new ArrayList<WizardConstraint>();

      candidates:
      for (WizardConstraint cons : constraints) {
         Set<String> keys = cons.getParameterKeys();
         for (String k : keys) {
            for (WizardConstraint con : orderings.get(k)) {
               if (con == cons)
                  continue;
               Set<String> otherKeys = con.getParameterKeys();
               if (keys.size() < otherKeys.size() && otherKeys.containsAll(keys))
                  continue candidates;
            }
         }
         list.add(cons);
      }

      // Mark our result immutable
      sortedConstraints = Collections.unmodifiableList(list);
   }
}
