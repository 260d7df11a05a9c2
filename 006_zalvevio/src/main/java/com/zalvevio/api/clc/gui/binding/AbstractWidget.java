package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.base.util.CreateMap;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractWidget implements Widget{
	
	protected final WidgetId wid;

	protected final Property<Boolean> enabledProperty;
	protected final Property<Boolean> visibleProperty;
	
	/**
	 * Keep track of all components associated with this widget and the enablement value
	 * which is to be considered the intrinsic enabled value of the component. 
	 */
	private Map<JComponent, Boolean> components;
	private PropertyChangeListener intrinsicEnablementListener;
	private boolean isUpdatingEnablement;

	protected AbstractWidget(WidgetId wid){
		this.wid = wid;
		this.enabledProperty = new DefaultProperty<Boolean>(wid.id+"Enabled", Boolean.class, Boolean.TRUE);
		this.visibleProperty = new DefaultProperty<Boolean>(wid.id+"Visible", Boolean.class, Boolean.TRUE);
	}
	
	@Override
	public final WidgetId getWidgetId(){
		return wid;
	}

	@Override
	public final String getId(){
		return wid.id;
	}
	
	@Override
	public final String getName(){
		return wid.name;
	}
	
	@Override
	public boolean componentIncludesName(){
		return false;
	}

	@Override
	public final String getDescription(){
		return wid.description;
	}
	
	@Override
	public List<Widget> getAtoms(){
		return Collections.singletonList((Widget) this);
	}

	@Override
	public final Property<Boolean> getEnabledProperty(){
		return enabledProperty;
	}

	@Override
	public final Property<Boolean> getVisibleProperty(){
		return visibleProperty;
	}

	/**
	 * To any component associated with a widget we register the component to get updates
	 * on the state of its intrinsic enablement value, i.e. the enablement value which it
	 * was initialized with.
	 * Components are then disabled when either the widget is disabled, or the components
	 * intrinsic value has changed to being disabled. 
	 */
	protected void registerComponent(JComponent component){
		// The listeners are created on the first registered component and shared by every later
		// one.
		if(components == null){
			intrinsicEnablementListener = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Enablement changes made by updateComponent itself are ignored, so only
					// outside changes count as the component's intrinsic value.
					if(isUpdatingEnablement) return;
					if("enabled".equals(evt.getPropertyName())){
						// This records the new intrinsic value, which updateComponent combines
						// with the widget's enabled property.
						components.put((JComponent) evt.getSource(), (Boolean) evt.getNewValue());
					}
				}
			};
			components = CreateMap.of(component, component.isEnabled());
			// Any change to the widget's enabled or visible property reapplies both of them to
			// every registered component.
			ChangeListener cl = new ChangeListener() {
				
				@Override
				public void stateChanged(ChangeEvent e) {
					isUpdatingEnablement = true;
					for (JComponent c : components.keySet()) {
						updateComponent(c);
					}
					isUpdatingEnablement = false;
				}
			};
			enabledProperty.addChangeListener(cl);
			visibleProperty.addChangeListener(cl);
		}else{
			components.put(component, component.isEnabled());
		}
		
		// The component is already in the map at this point. updateComponent unboxes its entry and
		// would fail on a missing one.
		component.addPropertyChangeListener(intrinsicEnablementListener);
		
		updateComponent(component);
	}

	private void updateComponent(JComponent component){
		component.setVisible(visibleProperty.getValue());
		// A component is enabled only when both its intrinsic value and the widget's enabled
		// property are true.
		component.setEnabled(components.get(component) && enabledProperty.getValue());
	}
}
