/*
 * Static helpers that keep two properties of the same type in step, each connection returned as a
 * `Binding` that can be detached with `unbind`. Each binding first copies the second property's
 * value into the first, then listens for changes and copies values across when a
 * `BindingConditional` allows it. Every binding is handed to a `BindingManager`, with
 * `BindingManager.NULL` used when none is given.
 */
package com.zalvevio.api.clc.gui.binding;

import javax.swing.event.ChangeEvent;

public class Binder {

	private Binder(){}
	
	public static <T> Binding bind(Property<T> first, Property<T> second){
		return bind(first, second, BindingManager.NULL);
	}
	
	public static <T> Binding bind(Property<T> first, Property<T> second, BindingManager manager) {
		return bind(first, second, BindingConditionals.<T>always(), manager);
	}
	
	public static <T> Binding bind(final Property<T> first, final Property<T> second, final BindingConditional<T> conditional, BindingManager manager){
		// Both sides must be writable, because a two-way binding may write to either one.
		if(first.isReadOnly() || second.isReadOnly()) throw new IllegalArgumentException("Cannot bind read-only properties");
		Binding result = new Binding() {
			private boolean suppress = false;
			@Override
			public void stateChanged(ChangeEvent e) {
				// Writing one side fires that side's listeners, and this binding is among them.
				// The flag makes that echoed call return at once instead of copying back and
				// forth.
				if(suppress) return; //to ensure we dont screw up any change notifier loop
				suppress = true;//ensures binders ignore change events, while casting.
				// When the change comes from `first` but the conditional refuses, control falls to
				// the else branch. There `second` may be copied into `first` if the reverse check
				// passes.
				if(e.getSource() == first && conditional.proceed(first, second)){
					second.setValue(first.getValue());
				}
				else if(conditional.proceed(second, first)){
					first.setValue(second.getValue());
				}
				suppress = false;
			}
			@Override
			public void unbind() {
				first.removeChangeListener(this);
				second.removeChangeListener(this);
			}
		};
		
		// Initial sync always runs from `second` to `first`, before any listener is attached, so
		// it triggers no callback here.
		if(conditional.proceed(second, first)){
			first.setValue(second.getValue());//conditional check for setting up might differ from that of updating...
		}
		first.addChangeListener(result);
		second.addChangeListener(result);
		manager.add(result);
		return result;
	}
	
	public static <T> Binding bindOneWay(Property<T> first, Property<T> second){
		return bindOneWay(first, second, BindingManager.NULL);
	}
	
	public static <T> Binding bindOneWay(Property<T> first, Property<T> second, BindingManager manager) {
		return bindOneWay(first, second, BindingConditionals.<T>always(), manager);
	}
	
	public static <T> Binding bindOneWay(final Property<T> first, final Property<T> second, final BindingConditional<T> conditional, BindingManager manager){
		// Only `first` is written, so only it must be writable; `second` acts purely as the
		// source.
		if(first.isReadOnly()) throw new IllegalArgumentException("Cannot bind read-only properties");
		Binding result = new Binding() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				if(conditional.proceed(second, first)){
					first.setValue(second.getValue());
				}
			}
			
			@Override
			public void unbind() {
				second.removeChangeListener(this);
			}
		};
		
		if(conditional.proceed(second, first)){
			first.setValue(second.getValue());//conditional check for setting up might differ from that of updating...
		}
		// The listener goes on the source alone, so changes to `first` never flow back.
		second.addChangeListener(result);
		manager.add(result);
		return result;
	}
	
	public static <T> Binding bind(final Properties firstProperties, String firstName, final Properties secondProperties, String secondName, Class<T> type){
		return bind(firstProperties.<T>getProperty(firstName, type), secondProperties.<T>getProperty(secondName, type), BindingManager.NULL);
	}
	
}
