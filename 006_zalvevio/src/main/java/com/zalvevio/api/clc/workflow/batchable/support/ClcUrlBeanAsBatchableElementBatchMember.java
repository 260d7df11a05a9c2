/*
 * Wraps a ClcUrlBean as a batch member named after the bean, and converts whole lists in both
 * directions. fromUrls wraps each bean in order. toUrls unwraps them and requires every member to
 * be this wrapper type, so lists produced by fromUrls round-trip.
 */
package com.zalvevio.api.clc.workflow.batchable.support;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.clc.workflow.batchable.BatchableElementBatchMember;

import java.util.ArrayList;
import java.util.List;

public class ClcUrlBeanAsBatchableElementBatchMember implements BatchableElementBatchMember {

    private final ClcUrlBean clcUrlBean;

    public ClcUrlBeanAsBatchableElementBatchMember(ClcUrlBean clcUrlBean) {
        this.clcUrlBean = clcUrlBean;
    }

    @Override
    public String getName() {
        return clcUrlBean.getName();
    }

    public ClcUrlBean getClcUrlBean() {
        return clcUrlBean;
    }


    /**
     * Creates one wrapper per bean, keeping the order; an empty list gives an empty list.
     */
    static public List<? extends ClcUrlBeanAsBatchableElementBatchMember> fromUrls(List<? extends ClcUrlBean> clrUrlBeans) {
        List<ClcUrlBeanAsBatchableElementBatchMember> result = new ArrayList<>(clrUrlBeans.size());
        for (ClcUrlBean clcUrlBean : clrUrlBeans) {
            result.add(new ClcUrlBeanAsBatchableElementBatchMember(clcUrlBean));
        }
        return result;
    }

    static public List<ClcUrlBean> toUrls(List<? extends BatchableElementBatchMember> members) {
        List<ClcUrlBean> result = new ArrayList<>(members.size());
        for (BatchableElementBatchMember member : members) {
            if (member instanceof ClcUrlBeanAsBatchableElementBatchMember) {
                ClcUrlBeanAsBatchableElementBatchMember clcUrlBeanMember = (ClcUrlBeanAsBatchableElementBatchMember) member;
                result.add(clcUrlBeanMember.getClcUrlBean());
            } else {
                // The whole conversion fails on the first member of another type, and no partial
                // list is returned.
                throw new IllegalArgumentException("Unexpected member: " + member);
            }
        }
        return result;
    }

}
