/*
 * A named, typed value that can be watched for changes. The base class notifies registered
 * listeners, saves and loads its value through a `State`, and is read-only unless a subclass
 * overrides `isReadOnly` and `setValue`. `getValue` is left to subclasses.
 */
package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.base.util.State;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractProperty<T> implements Property<T>{

	/**
	 * Created once with this property as its source and reused for every notification, so
	 * listeners cannot tell successive changes apart by the event object.
	 */
	private final ChangeEvent event = new ChangeEvent(this);
	/**
	 * Copy-on-write lets a listener add or remove listeners while `fireChangeEvent` is iterating;
	 * that loop walks the snapshot taken when it started.
	 */
	private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();
	
	private final String name;
	private final Class<T> type;
	
	public AbstractProperty(String name, Class<T> type){
		if(name == null) throw new IllegalArgumentException("null name");
		if(type == null) throw new IllegalArgumentException("null type");
		this.name = name;
		this.type = type;
	}
	
	@Override
	public final String getName(){
		return name;
	}
	
	@Override
	public final Class<T> getType(){
		return type;
	}
	
	@Override
	public final int hashCode(){
		// Only the name feeds the hash, so two properties with equal names hash alike whatever
		// their type or value.
		return name.hashCode();
	}
	
	@Override
	public boolean isReadOnly(){
		return true;
	}
	
	@Override
	public void setValue(T value){
		throw new UnsupportedOperationException("This property is read-only");
	}
	
	@Override
	public final void addChangeListener(ChangeListener cl){
		listeners.add(cl);
	}
	
	@Override
	public final void removeChangeListener(ChangeListener cl){
		listeners.remove(cl);
	}
	
	protected final void fireChangeEvent(){
		for (ChangeListener listener : listeners) listener.stateChanged(event);
	}

	@Override
	public State save(){
		State result = new State();
		result.put("value", getValue());
		return result;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void load(State state){
		// Nothing happens when the key is absent. On a property that is still read-only, a state
		// containing "value" makes `setValue` throw `UnsupportedOperationException`.
		if(state.containsKey("value")) setValue((T) state.get("value", type));
	}
	
}
