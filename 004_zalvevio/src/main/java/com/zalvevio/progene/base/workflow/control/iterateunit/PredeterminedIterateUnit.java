/*
 * Describes a predetermined iterate unit by its own group value, its channel joins ordered by
 * index, its auxiliary groupings and an optional parent unit, which together form a chain of
 * levels. Builder collects these parts, and build requires a group value. fromList and of build a
 * whole chain from a sorted list of values. The copies made by withAuxiliaryColumns and withParent
 * share the joins list of the unit they come from.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.AuxiliaryGroupings;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.GroupValue;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines an iterate unit by its group value, joins, auxiliary groupings and parent.
 */
public class PredeterminedIterateUnit implements PredeterminedIterateUnitDefinition {

  private final AbstractGroupValue groupValue;
  private final List<ChannelJoin> joins;
  private final AuxiliaryGroupings auxiliaryGroupings;
  private final PredeterminedIterateUnit parent;

  /**
   * Cache filled on first use by getGroupValues.
   */
  private List<GroupValue> groupValues;

  private PredeterminedIterateUnit(AbstractGroupValue groupValue,
                                   List<ChannelJoin> joins, AuxiliaryGroupings auxiliaryGroupings, PredeterminedIterateUnit parent) {
    this.groupValue = groupValue;
    this.joins = joins;
    this.auxiliaryGroupings = auxiliaryGroupings;
    this.parent = parent;
  }

  public AbstractGroupValue getGroupValue() {
    return groupValue;
  }

  public String getGroupValueText() {
    return groupValue.getValue();
  }

  /**
   * On the first call, this unit's value is placed in front of the parent's cached list. For
   * fromList(x, y, z) the returned unit gives [x, y, z].
   */
  public List<GroupValue> getGroupValues() {
    if (null == groupValues) {
      if (null != parent) {
        final List<GroupValue> parentValues = parent.getGroupValues();
        final List<GroupValue> values = new ArrayList<GroupValue>(1+parentValues.size());
        values.add(groupValue);
        values.addAll(parentValues);
        groupValues = values;
      } else
        groupValues = Collections.<GroupValue>singletonList(groupValue);
    }
    return groupValues;
  }

  public List<String> getGroupValueTexts() {
    final List<GroupValue> values = getGroupValues();
    final List<String> texts = new ArrayList<String>(values.size());
    for (GroupValue value : values)
      texts.add(value.getValue());
    return texts;
  }

  public List<ChannelJoin> getJoins() {
    return joins;
  }

  /**
   * Scans the joins in order and returns the first one on the given channel, or null when none
   * matches.
   */
  public ChannelJoin getJoin(int channel) {
    for (ChannelJoin join : joins)
      if (channel == join.getChannelIndex())
        return join;
    return null;
  }

  public boolean hasJoins() {
    return joins.size() > 0;
  }

  public AuxiliaryGroupings getAuxiliaryGroupings() {
    return auxiliaryGroupings;
  }

  public boolean hasAuxiliaryGroupings() {
    return !auxiliaryGroupings.isEmpty();
  }

  public PredeterminedIterateUnit getParent() {
    // Runs the control-workflow assertion before returning the parent; hasParent does not run it.
    ControlWorkflowAsserts.assertConnectionBasedNestedAreExploded();
    return parent;
  }

  public boolean hasParent() {
    return null != parent;
  }

  /**
   * GroupingUtils filters the groupings down to the given columns. The group value, joins and
   * parent are reused as they are.
   */
  public PredeterminedIterateUnit withAuxiliaryColumns(Collection<String> columns) {
    final AuxiliaryGroupings auxiliaries = GroupingUtils.filterGroupings(auxiliaryGroupings, columns);
    return new PredeterminedIterateUnit(groupValue, joins, auxiliaries, parent);
  }

  public PredeterminedIterateUnit withParent(PredeterminedIterateUnit newParent) {
    return new PredeterminedIterateUnit(groupValue, joins, auxiliaryGroupings, newParent);
  }

  @Override
  public String toString() {
    final StringBuilder buff = new StringBuilder();
    buff.append(groupValue);
    if (joins.size() > 0)
      buff.append(" (join ").append(joins).append(")");
    if (!auxiliaryGroupings.isEmpty())
      buff.append(" (").append(auxiliaryGroupings).append(")");
    return buff.toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builds from the last value to the first, so each new unit becomes the parent of the next. For
   * [x, y, z], z is built first with no parent, then y over z, then x over y, and x is returned.
   * An empty list returns null.
   */
  public static PredeterminedIterateUnit fromList(List<? extends AbstractGroupValue> sortedValues) {
    PredeterminedIterateUnit parent = null;
    for (int index = sortedValues.size()-1; index >= 0; index--) {
      final AbstractGroupValue value = sortedValues.get(index);
      final Builder builder = builder().setGroupValue(value);
      if (null != parent)
        builder.setParent(parent);
      parent = builder.build();
    }
    return parent;
  }

  public static PredeterminedIterateUnit of(AbstractGroupValue... values) {
    return fromList(Arrays.asList(values));
  }


  /**
   * Defaults to no joins, DefaultAuxiliaryGroupings.INSTANCE and no parent. build passes the
   * builder's own joins list to the unit, so calling addJoin again on the same builder also
   * changes units it has already built.
   */
  public static class Builder {
    private AbstractGroupValue groupValue = null;
    private final List<ChannelJoin> joins = new ArrayList<ChannelJoin>();
    private AuxiliaryGroupings auxiliaryGroupings = DefaultAuxiliaryGroupings.INSTANCE;
    private Map<String,String> auxiliaryMap;
    private PredeterminedIterateUnit parent = null;

    public Builder setGroupValue(AbstractGroupValue value) {
      this.groupValue = value;
      return this;
    }

    /**
     * Channel indexes must not decrease: any earlier join with a larger index rejects the call.
     * For example, after joins on 0 and 2, adding 1 throws while adding 2 again succeeds.
     */
    public Builder addJoin(int channelIndex, AbstractGroupValue joinValue) {
      if (null == joinValue)
        throw new IllegalArgumentException("The join group value cannot be null");
      for (ChannelJoin join : joins) {
        final int index = join.getChannelIndex();
        if (channelIndex < index)
          throw new IllegalArgumentException("Got join-columns out of order wrt index: "
              + index + " and then " + channelIndex);
      }
      joins.add(new ChannelJoin(channelIndex, joinValue));
      return this;
    }

    public Builder setAuxiliaryGroupings(AuxiliaryGroupings auxiliaryGroupings) {
      this.auxiliaryGroupings = auxiliaryGroupings;
      return this;
    }

    public Builder addAuxiliaryColumn(String column, String value) {
      if (null == column)
        throw new IllegalArgumentException("The auxiliary columns cannot be null");
      if (null == value)
        throw new IllegalArgumentException("The value for auxiliary column " + column + " cannot be null");
      // The first auxiliary column replaces any groupings set earlier with an ordered wrapper
      // around a new map. The wrapper keeps that map without copying, so later puts appear in it.
      if (null == auxiliaryMap) {
        auxiliaryMap = new LinkedHashMap<String, String>();
        auxiliaryGroupings = new OrderedAuxiliaryGroupings(auxiliaryMap);
      }
      auxiliaryMap.put(column, value);
      return this;
    }

    public Builder setParent(PredeterminedIterateUnit parent) {
      this.parent = parent;
      return this;
    }

    public PredeterminedIterateUnit build() {
      if (null == groupValue)
        throw new IllegalStateException("No group value has been set");
      return new PredeterminedIterateUnit(groupValue, joins, auxiliaryGroupings, parent);
    }
  }
}
