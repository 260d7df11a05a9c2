/*
 * Converts a parameter group between its linked form, where each group points to its parent, and a
 * flat bean holding an id and a list of titles. Going out, addTitles walks from the group up
 * through its parents, so titles run innermost first and top level last. Coming back, the list is
 * read from its end to rebuild the chain top down.
 */
package com.zalvevio.api.clientserver.transformation;

import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.client.thin.model.command.algo.parameter.ParameterGroupBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates {@link ParameterGroupBean} from {@link ParameterGroup} and back.
 * 
 */
public class AlgoParameterGroupBeanTransformer {

	/**
	 * Create a {@link ParameterGroupBean} from a {@link ParameterGroup}
	 * @param parameterGroup
	 */
	public static ParameterGroupBean createFrom(final ParameterGroup parameterGroup) {
		ParameterGroupBean bean = new ParameterGroupBean();
		// A null group and ParameterGroup.NULL both yield an empty bean with no id and no titles.
		if (parameterGroup != null && !ParameterGroup.NULL.equals(parameterGroup)) {
			bean.setId(parameterGroup.getId());
			addTitles(bean.getTitles(), parameterGroup);
		}
		return bean;
	}

	/**
	 * Recurses until getParent returns null. A group without a title adds nothing, so its level
	 * does not appear in the list.
	 */
	private static void addTitles(final List<String> titles, final ParameterGroup group) {
		if (group != null) {
			if (group.hasTitle()) {
				titles.add(group.getTitle());
			}
			addTitles(titles, group.getParent());
		}
	}

	/**
	 * Create a {@link ParameterGroup} from a {@link ParameterGroupBean}
	 * @param parameterGroupBean
	 */
	public static ParameterGroup createFrom(final ParameterGroupBean parameterGroupBean) {

		if (parameterGroupBean != null && parameterGroupBean.getId() != null && !parameterGroupBean.getId().isEmpty()
				&& parameterGroupBean.getTitles() != null && !parameterGroupBean.getTitles().isEmpty()) {
			// The bean's list is copied because the removals below would otherwise shrink it. For
			// titles [C, B, A], A becomes the top level, then B its child, then C.
			List<String> titles = new ArrayList<String>(parameterGroupBean.getTitles());
			ParameterGroup toplevelGroup = ParameterGroup.topLevel(parameterGroupBean.getId(), titles.remove(titles.size() - 1));
			return addChildGroups(toplevelGroup, titles);
		} else if (parameterGroupBean != null && parameterGroupBean.getId() != null
				&& ParameterGroup.HIDDEN.getId().equals(parameterGroupBean.getId())) {
			return ParameterGroup.HIDDEN;
		} else {
			return ParameterGroup.NULL;
		}
	}

	private static ParameterGroup addChildGroups(final ParameterGroup parameterGroup, final List<String> titles) {
		if (titles.isEmpty()) {
			return parameterGroup;
		} else {
			// Each call removes the last remaining title and nests it under the group built so
			// far, ending with the innermost group.
			return addChildGroups(ParameterGroup.childOf(parameterGroup, titles.remove(titles.size() - 1)), titles);
		}
	}

}
