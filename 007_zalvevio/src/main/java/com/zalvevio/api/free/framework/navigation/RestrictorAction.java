/*
 * A menu-only action that applies one TypeRestrictor to a navigator by calling setTypeRestrictor
 * when executed. Its name, icon and menu position come from the restrictor and from the index
 * given at construction.
 */
package com.zalvevio.api.free.framework.navigation;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.components.TypeRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

public final class RestrictorAction extends ClcAction{

	
	private static final long serialVersionUID = -7641686189300392392L;
	private TypeRestrictor restrictor;
	private Navigator navigator;
	private int menuLocation;
	
	public RestrictorAction(Navigator nav, TypeRestrictor restrictor,int menuLocation){
		this.restrictor = restrictor;
		this.navigator = nav;
		this.menuLocation = menuLocation;
	}
	
	public void init(WorkbenchManager manager) {
		super.init(manager);
	}
	/**
	 * Applies regardless of the type list passed in.
	 */
	@Override
	public boolean appliesTo(Class<?>[] typeList) {
		return true;
	}
	
	public String getName() {
		// The check is by identity: only the TypeRestrictors.ALL instance gets the fixed label,
		// and any other restrictor shows its own description.
		if(restrictor != TypeRestrictors.ALL){
			return restrictor.getRestrictionDescription();
		}else{
			return "All Elements";
		}
	}
	
	@Override
	public ClcIcon createIcon() {
		return restrictor.getIcon();
	}

	@Override
	public int getPreferredMenuLocation() {
		// Navigator.getRestrictorGroup passes a running index, so menu entries follow the order of
		// TypeRestrictors.getRestrictors.
		return this.menuLocation;
	}

	@Override
	public boolean isInToolBar() {
		return false;
	}

	@Override
	public boolean isInMenu() {
		return true;
	}

	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "ljkhjh";
	}
	
	
	@Override
	protected void execute(ActionEvent e) {
		navigator.setTypeRestrictor(restrictor);
	}

}
