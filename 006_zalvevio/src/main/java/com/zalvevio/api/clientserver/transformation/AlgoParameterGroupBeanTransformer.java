/*
 * Converts parameter groups to beans and back. A group becomes a bean holding its id plus its own
 * title and its ancestors' titles, innermost first. A bean is rebuilt by making the last title the
 * top-level group, then adding one child for each remaining title, moving from the end backward.
 */
package com.zalvevio.api.clientserver.transformation;

import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.client.thin.model.command.algo.parameter.ParameterGroupBean;

import java.util.ArrayList;
import java.util.List;

public class AlgoParameterGroupBeanTransformer {

    public static ParameterGroupBean createFrom(ParameterGroup pg) {
        ParameterGroupBean parameterGroupBean = new ParameterGroupBean();
        // A null or NULL group yields an empty bean with no id and no titles.
        if (pg == null || ParameterGroup.NULL.equals(pg)) {
            return parameterGroupBean;
        }
        parameterGroupBean.setId(pg.getId());
        addTitles(parameterGroupBean.getTitles(), pg);
        return parameterGroupBean;
    }

    /**
     * Recurses up the parent chain and skips untitled groups, so child B of top-level A gives [B,
     * A].
     */
    private static void addTitles(List<String> titles, ParameterGroup pg) {
        if (pg != null) {
            if (pg.hasTitle()) {
                titles.add(pg.getTitle());
            }
            addTitles(titles, pg.getParent());
        }
    }

    public static ParameterGroup createFrom(ParameterGroupBean bean) {
        if (bean == null || bean.getId() == null || bean.getId().isEmpty() || bean.getTitles() == null || bean.getTitles().isEmpty()) {
            // HIDDEN is still recognised by its id so that it survives the round trip. Every other
            // incomplete bean becomes NULL.
            if (bean != null && bean.getId() != null && ParameterGroup.HIDDEN.getId().equals(bean.getId())) {
                return ParameterGroup.HIDDEN;
            }
            return ParameterGroup.NULL;
        }
        // The titles are copied because they are consumed from the end. For [C, B, A], A becomes
        // the top level, then B, then C, and C is returned.
        List<String> titleStack = new ArrayList<>(bean.getTitles());
        ParameterGroup topLevelGroup = ParameterGroup.topLevel(bean.getId(), titleStack.remove((titleStack.size() - 1)));
        return addChildGroups(topLevelGroup, titleStack);
    }

    private static ParameterGroup addChildGroups(ParameterGroup parentGroup, List<String> titleStack) {
        if (titleStack.isEmpty()) {
            return parentGroup;
        }
        ParameterGroup child = ParameterGroup.childOf(parentGroup, titleStack.remove(titleStack.size() - 1));
        return addChildGroups(child, titleStack);
    }
}
