/*
 * Declares a fluent builder for a new custom reference data set: every configuring method returns
 * a populator so calls can be chained, and show takes no arguments and returns nothing. The URLs
 * for each role are supplied through setForRole, and restrictToRoles takes a collection of role
 * names.
 */
package com.zalvevio.api.clc.referencedata;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Window;
import java.util.Collection;
import java.util.List;

/**
 * An interface for populating a new custom reference data set.
 */
public interface CustomReferenceDataSetPopulator {

    CustomReferenceDataSetPopulator baseOnReferenceDataSet(ReferenceDataSet referenceDataSet);

    CustomReferenceDataSetPopulator restrictToRoles(Collection<? extends String> roles);

    CustomReferenceDataSetPopulator setName(String name);

    CustomReferenceDataSetPopulator setDescription(String description);

    CustomReferenceDataSetPopulator setForRole(String role, List<? extends ClcUrlBean> urls);

    CustomReferenceDataSetPopulator manager(WorkbenchManager manager);

    CustomReferenceDataSetPopulator owner(Window owner);

    void show();

}
