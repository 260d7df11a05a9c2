package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.algorithm.selection.SelectionDoneConstraint;
import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.math.misc.Targets;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Accepts objects whose type is assignable to a configured class and whose subtype is allowed,
 * then applies the add and done constraints. The description changes to the first reported error
 * and goes back to the default on success.
 */
public class MultiSelectClassRestrictor extends DefaultMultiSelectRestrictor
{


  protected final List<SelectionAddConstraint> addConstraints;
  protected final List<SelectionDoneConstraint> doneConstraints;

  private WizardState wizardState = null;
  private String description;
  private final String defaultDescription;
  private final Map<Class<?>, Set<String>> typesAndSubTypes;
  
  /**
   * Creates a restrictor with an explicit collection of allowed type/subtypes.
   * If a type is not found in the map, but is assignable to another class
   * (parent class, interface) found in the map, this class is used
   * for the check. If no key is found that can be assigned to a candidate
   * class, the candidate is not allowed. If a key is mapped to an empty set of
   * subtypes, all subtypes are allowed.
   * 
   * @param typesAndSubTypes A map of allowed classes with the respective allowed subtypes
   * @param description The description to show the user as an explanation of the allowed types
   */
  public MultiSelectClassRestrictor(final Map<Class<?>, Set<String>> typesAndSubTypes,
                                    final String description)
  {
    // The map is stored as given, not copied; its iteration order is the order in which types are
    // matched.
    this.typesAndSubTypes = typesAndSubTypes;
    this.description = description;
    defaultDescription = description;
    addConstraints = new ArrayList<SelectionAddConstraint>();
    doneConstraints = new ArrayList<SelectionDoneConstraint>();
  }
  
  /**
   * Creates a restrictor that only takes into account the base class
   * 
   * @param types the classes that should be allowed for input
   * @param description A short restriction description that explains
   *                    to the user what kind of data can be selected
   */
  public MultiSelectClassRestrictor(final Class<?>[] types, final String description)
  {
    this(createTypesMap(types), description);
  }

  /**
   * A LinkedHashMap keeps the array order for matching; each empty set allows any subtype of that
   * class.
   */
  private static Map<Class<?>, Set<String>> createTypesMap(final Class<?>[] types)
  {
    final Map<Class<?>, Set<String>> result = new LinkedHashMap<Class<?>, Set<String>>(types.length);
    for(Class<?> type : types)
    {
      result.put(type, Collections.<String>emptySet());
    }
    return result;
  }
  
  /**
   * Gets the icon used to show the selectability of an object
   */
  @Override
  public ClcIcon getIcon()
  {
    return EmptyIcon.getInstance();
  }
  @Override
  public boolean persistenceStructureSelected(final PersistenceStructure persistenceStructure)
  {
    final Class<?> candidateType = persistenceStructure.getType();
    final Class<?> allowedType = getAllowedType(candidateType);
    if (allowedType == null)
    {
      return false;
    }
    if (persistenceStructure instanceof ClcObjectHolder)
    {
      final String candidateSubType = ((ClcObjectHolder)persistenceStructure).getSubType();
      // A null subtype, or a structure that is not a ClcObjectHolder, passes on the type check
      // alone.
      if (candidateSubType != null && !isSubtypeAllowed(allowedType, candidateSubType))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the first key assignable from the candidate, so a superclass listed before its
   * subclass wins and its subtype set is the one checked.
   */
  private Class<?> getAllowedType(final Class<?> candidateType)
  {
    for(Class<?> type : typesAndSubTypes.keySet())
    {
      if(type.isAssignableFrom(candidateType))
      {
        return type;
      }
    }
    return null;
  }
  
  private boolean isSubtypeAllowed(final Class<?> candidateType, final String candidateSubtype)
  {
    final Set<String> subTypes = typesAndSubTypes.get(candidateType);
    // An empty set allows every subtype.
    return subTypes.isEmpty() || subTypes.contains(candidateSubtype);
  }
  
  
  /**
   * Null when no wizard state was given or the step model does not know its selection; constraints
   * receive that null.
   */
  protected ClcObject[] getInputObjects()
  {
    if(wizardState != null)
    {
      final AlgoWizardStepModel stepModel = wizardState.getStepModel();
      final ClcObject[] inputObjects = stepModel.knowsSelectedObjects() ? stepModel.getSelectedObjects() : null;
      return inputObjects;
    }    
    return null;
  }
  
  /** 
   * Rejects recycled objects and objects that violate an add constraint;
   * the description is updated with the reason.
   */
  @Override
  public boolean canAddObject(final ClcObject[] currentSelectedObjects, final ClcObject candidateObject)
  {
    // Recycled objects are rejected before any constraint runs.
    if(PersistenceUtil.isRecycled(candidateObject))
    {
      description = "Elements from recycle bin cannot be selected";
      return false;
    }
    final ClcObject[] inputObjects = getInputObjects();
    for(SelectionAddConstraint constraint : addConstraints)
    {
      final ListTarget<String> errors = Targets.listTarget();
      constraint.check(inputObjects, currentSelectedObjects, candidateObject, errors);
      // Constraints run in the order added; only the first message of the first failing one
      // becomes the description.
      if(!errors.getList().isEmpty())
      {
        description = errors.getList().get(0);
        return false;
      }
    }
    this.description = defaultDescription;
    return true;
  }

  @Override
  public String getRestrictionDescription()
  {
    
    return description;
  }
  
  protected boolean isMandatory()
  {
    return true;
  }

  @Override
  public boolean verifySelection(final ClcObject[] objs)
  {
    // An empty mandatory selection fails without changing the description.
    if(isMandatory() && objs.length == 0)
    {
      return false;
    }
    final ClcObject[] inputObjects = getInputObjects();
    for(SelectionDoneConstraint constraint : doneConstraints)
    {
      final ListTarget<String> errors = Targets.listTarget();
      constraint.check(inputObjects, objs, errors);
      if(!errors.getList().isEmpty())
      {
        description = errors.getList().get(0);
        return false;
      }
    }
    this.description = defaultDescription;
    return true;
  }

  
  /**
   * Returns this so constraint registrations can be chained.
   */
  public MultiSelectClassRestrictor allowAddWhen(final SelectionAddConstraint constraint)
  {
    addConstraints.add(constraint);
    return this;
  }

  public MultiSelectClassRestrictor allowDoneWhen(final SelectionDoneConstraint constraint)
  {
    doneConstraints.add(constraint);
    return this;
  }

  public MultiSelectClassRestrictor getInputObjectsFrom(final WizardState state)
  {
    wizardState = state;
    return this;
  }

}
