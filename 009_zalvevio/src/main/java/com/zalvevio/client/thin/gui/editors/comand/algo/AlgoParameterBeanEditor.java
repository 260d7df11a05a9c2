/*
 * Builds and maintains the editing UI for one algorithm parameter bean: a title, one input widget
 * per current value, and for ClcUrl-typed parameters a button that opens a selection dialog. The
 * widget kind is chosen from the bean's value type, and each widget is recorded in widgetMap
 * against the model object it shows. Edits flow back through blur, click or change handlers into
 * updateModelFrom, which rebuilds a typed object from the widget's text and swaps it into the
 * bean's value list. The selector dialog and a padlock toggle feed into the same validator and
 * into the enabled state of the widgets, and a selection rebuilds the whole panel through init.
 */
package com.zalvevio.client.thin.gui.editors.comand.algo;

import com.zalvevio.client.thin.gui.dialogs.PopUp;
import com.zalvevio.client.thin.gui.editors.FadeAnimation;
import com.zalvevio.client.thin.gui.editors.NumericalTextBox;
import com.zalvevio.client.thin.gui.editors.NumericalTextBoxFormatObserver;
import com.zalvevio.client.thin.gui.editors.PadlockImage;
import com.zalvevio.client.thin.gui.editors.listbox.ItemsListBox;
import com.zalvevio.client.thin.gui.editors.listbox.ListItemIdentifier;
import com.zalvevio.client.thin.gui.selectors.clcurl.ClcUrlSelectionListener;
import com.zalvevio.client.thin.gui.selectors.clcurl.ClcUrlSelector;
import com.zalvevio.client.thin.gui.selectors.clcurl.TreeSelectionAcceptor;
import com.zalvevio.client.thin.gui.selectors.clcurl.impl.ClcUrlSelectorImpl;
import com.zalvevio.client.thin.gui.selectors.clcurl.impl.ClcUrlSelectorImplObject;
import com.zalvevio.client.thin.gui.selectors.clcurl.impl.ClcUrlSelectorImplSafeFile;
import com.zalvevio.client.thin.gui.views.ClcUrlParameterHtml;
import com.zalvevio.client.thin.helper.ModelChangeHandler;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;
import com.zalvevio.client.thin.model.command.algo.parameter.type.EnumValue;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeBoolean;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeByte;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrl;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrlFile;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrlObject;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeDouble;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeEnum;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeInteger;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeLong;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypePassword;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeString;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * VisualEditor for an AlgoParameterBean.
 * <p>
 * This implementation is fairly straightforward. It has to support two
 * scenarios: single-value and multi-value parameter.
 * <p>
 * The single-value parameter has a label and exactly 1 input field. The
 * label comes from some property of the algo-parameter bean.
 * <p>
 * The multi-value parameter has a label and one or more input-fields that
 * have same configuration.
 */
public class AlgoParameterBeanEditor extends VerticalPanel implements Validated {

	/*
	 * UI strings, kept encoded and decoded once when the class is loaded.
	 */
	private static final String [] decodedStrings;

	static {
		// Every entry is decoded once here, and the UI code then reads the shared array by index.
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		decodedStrings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decodedStrings[i] = decode(encoded[i]);
		}
	}

	/**
	 * Each character is XORed with a key picked by its position modulo 5, so the key pattern
	 * repeats every five characters; the result's length always equals the input's.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 40;
				break;
			case 1:
				key = 34;
				break;
			case 2:
				key = 89;
				break;
			case 3:
				key = 15;
				break;
			default:
				key = 62;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning returns the canonical pooled instance for equal decoded text.
		return new String(chars).intern();
	}

	/**
	 * Maps each editor widget to the model object it currently shows; the add button is stored
	 * with a null value so that updateEditorWidgetsEnabled also reaches it.
	 */
	private Map<Widget, Object> widgetMap;

	/**
	 * Cached from the bean in init and used to pick widget kinds and to parse text back into typed
	 * values.
	 */
	private AlgoParameterValueType valueType;
	private AlgoParameterBean pBean;
	private HorizontalPanel valuesAndButtonPanel;
	private ParameterRoleActor roleActor;
	private VerticalPanel valuesPanel;
	

	/**
	 * Derived from the role actor in init; it hides the add button, suppresses the mandatory
	 * marker and the auto-created empty value, and disables focusable widgets when they are
	 * created.
	 */
	private boolean readonly;
	private Validator validator;
	/**
	 * Shared by all numeric boxes and by setValidationError, so a newer message replaces the older
	 * one.
	 */
	private Label validationLabel;
	
	/**
	 * The constructor only stores its arguments; all widgets are built by init, which is also
	 * re-run whenever the value list changes.
	 */
	public AlgoParameterBeanEditor(AlgoParameterBean algoParameterBean, ParameterRoleActor roleActor, Validator validator) {
		this.pBean     = algoParameterBean;
		this.roleActor = roleActor;
		this.validator = validator;
		init();
	}
	
	/**
	 * Rebuilds the panel from scratch, so clear() must run first or the earlier widgets would stay
	 * next to the new ones; widgetMap is replaced for the same reason.
	 */
	private void init() {
		clear();
		valueType        = pBean.getValueType();
		widgetMap        = new HashMap<Widget, Object>();
		readonly         = !roleActor.isEditable();
		HorizontalPanel selfAndButtonP = new HorizontalPanel();
		selfAndButtonP.setTitle(pBean.getLongDescription());
		selfAndButtonP.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		
		String shortDesc   = pBean.getShortDescription();
		String longDesc    = pBean.getLongDescription();
		String definition  = pBean.getValueDefinition().getDefinition();
		
		// The mandatory marker is appended only for editable mandatory parameters.
		String descText    = shortDesc + (pBean.isMandatory() && !readonly ? decodedStrings[11] : "");
		// If the short description just repeats the definition, the long description is shown
		// instead; for example, short "count", definition "count" and long "number of items" give
		// "Number of items" inside the stored wrapper strings.
		String titleEnhancement   = (shortDesc.equals(definition)) ? decodedStrings[8]+capitalize(longDesc)+decodedStrings[7] : decodedStrings[10]+capitalize(definition)+decodedStrings[7];
		
		HTML titleHTML     = new HTML(descText+decodedStrings[6]+titleEnhancement);
		titleHTML.setWidth(decodedStrings[4]);

		valuesPanel = new VerticalPanel(); 
		valuesAndButtonPanel = new HorizontalPanel();
		
		valuesAndButtonPanel.setVerticalAlignment(HasAlignment.ALIGN_MIDDLE);
		valuesPanel         .setVerticalAlignment(HasAlignment.ALIGN_MIDDLE);
		setVerticalAlignment(HasAlignment.ALIGN_MIDDLE);
	
		valuesAndButtonPanel.add( valuesPanel );
		// Read-only editors get no add control at all, so no selector can be opened from them.
		if (!readonly){
			Widget addButton = createEditAddButton();
			valuesAndButtonPanel.add( addButton );
			widgetMap.put(addButton, null);
		}
		
		List<Object> values       = pBean.getValues();
		validationLabel = new Label("");
		// Each value gets its own widget followed by a styled spacer label, and the
		// widget-to-value link is kept for later model writes.
		for (Object value : values){
			Widget widget         = createEditorWidgetFrom(value);
			widgetMap.put(widget, value);
			valuesPanel.add(widget);
			/*
			 * add a spacer in the value column
			 */
			Label spacer = new Label("");
			spacer.setStyleName(decodedStrings[5]);
			valuesPanel.add(spacer);
			// Numeric boxes report format problems through an observer, which writes the message
			// into the shared validation label.
			if(widget instanceof NumericalTextBox){
				final FadeAnimation fadeAnimation = new FadeAnimation(validationLabel, true);
				((NumericalTextBox)widget).addInputValidationObserver(new NumericalTextBoxFormatObserver() {
					@Override
					public void update(NumericalTextBox.FORMAT_PROBLEM format_problem, String message) {
						// Cancelling first lets a rapid second message restart the fade instead of
						// continuing the earlier one.
						fadeAnimation.cancel();
						validationLabel.setText(message);
						FadeAnimation.removeOpacitySettings(validationLabel);
						fadeAnimation.run(1500, new Date().getTime() + 3000);
					}
				});
			}
		}
		validationLabel.setStyleName(decodedStrings[5]);
		valuesPanel.add(validationLabel);
		// A mandatory editable parameter with no values gets a placeholder: ClcUrl types only get
		// a width spacer because their values come from the selector, and every other type gets a
		// new empty value.
		if (values.size() == 0 && (pBean.isMandatory() && !readonly)){
			if (valueType instanceof ValueTypeClcUrl){
				Label clcUrlMandSpacer = new Label();
				clcUrlMandSpacer.setWidth(decodedStrings[4]);
				valuesPanel.add(clcUrlMandSpacer);
			}
			else
				addNewEmptyParameter(valuesPanel);
		}
		
		addStyleName(decodedStrings[9]);
		
		// The padlock appears only when the role actor is both enabled and visible.
		if(roleActor.isEnabled() && roleActor.isVisible()) {
			selfAndButtonP.add(createRoleLockCheckBox());
		}
		selfAndButtonP.add(titleHTML);		
		selfAndButtonP.add(valuesAndButtonPanel);
		add(selfAndButtonP);
		
		// Applied last, after all widgets are in widgetMap, so the lock state reaches every
		// focusable widget including the add button.
		updateEditorWidgetsEnabled();
	}
	
	/**
	 * Called from outside to show a validation message in the same label the numeric boxes use.
	 */
	@Override
	public void setValidationError(String message) {
		validationLabel.setText(message);
	}
	
	
	/**
	 * Builds the padlock widget, starting from the role actor's editable and locked flags.
	 */
	private Widget createRoleLockCheckBox() {
		PadlockImage padlock = new PadlockImage(new ModelChangeHandler<PadlockImage>() {
			@Override
			public void modelChanged(PadlockImage modelObject) {
				// The lock state is written to the role actor before validation and re-enabling,
				// so both see the new state.
				roleActor.setLocked(modelObject.isLocked());
				validator.validate();
				updateEditorWidgetsEnabled();
			}
		}, roleActor.isEditable(), roleActor.isLocked());
		padlock.setTitle(decodedStrings[0]);
		return padlock.getUi();
	}
	
	/**
	 * When the role actor is disabled this does nothing and the enabled flags set at creation
	 * stay; otherwise each focusable widget is enabled exactly when the actor is unlocked.
	 */
	private void updateEditorWidgetsEnabled() {
		if(!roleActor.isEnabled())
			return; 
		boolean enabled = !roleActor.isLocked();
		for(Widget w: widgetMap.keySet()) {
			if(w instanceof FocusWidget) {
				FocusWidget focusW = (FocusWidget)w;
				focusW.setEnabled(enabled);
			}
		}
	}

	/**
	 * Upper-cases only a leading letter: "abc" gives "Abc", while "" and "3d" come back unchanged.
	 */
	private String capitalize(String longDesc) {
		if (longDesc.length() < 1)
			return longDesc;
		char first = longDesc.charAt(0);
		if (!Character.isLetter(first))
			return longDesc;
		return Character.toUpperCase(first) + longDesc.substring(1);
	}
	
	/**
	 * Object-typed ClcUrl parameters and file-typed ones get a button with the short description
	 * in its caption; any other ClcUrl type gets a button with a fixed caption, and non-ClcUrl
	 * types get an empty label, which is not a FocusWidget and so is never enabled or disabled.
	 */
	private
	Widget createEditAddButton() {
		Widget w = null;
		if (valueType instanceof ValueTypeClcUrl){
			if (valueType instanceof ValueTypeClcUrlObject){
				w = createAdddObjectUrlButton(decodedStrings[2]+pBean.getShortDescription()+decodedStrings[1]);
				w.setTitle(pBean.getLongDescription());
			}
			else if (valueType instanceof ValueTypeClcUrlFile){
				w = createAdddServerFileUrlButton(decodedStrings[2]+pBean.getShortDescription()+decodedStrings[1]);
				w.setTitle(pBean.getLongDescription());
			}
			else {
				w = createAdddObjectUrlButton(decodedStrings[3]);
				w.setTitle(pBean.getLongDescription());
			}
		}
		else
			w = new Label();
			w.setTitle(pBean.getLongDescription());
		return w;
	}
	
	/**
	 * Opens a modal, auto-hiding dialog holding a ClcUrl selector preloaded with the current
	 * values.
	 */
	private void showSelector(){
		final DialogBox dialog  = new DialogBox(true, true);
		
		final AlgoParameterValueType vt = pBean.getValueType();

		final List<Object> values = pBean.getValues();

		ClcUrlSelectionListener l = new ClcUrlSelectionListener() {
			
			// A selection replaces the bean's whole value list, then validation runs and init
			// rebuilds the panel from the new list before the dialog closes.
			public void elementsSelected(List<ClcUrlParameter> params) {
				pBean.setValues(params);
				validator.validate();
				init();
				dialog.hide();
			}
			
			public void cancelSelected() {
				dialog.hide();
			}
		};
		
		ClcUrlSelector selector;
		// Object types pass their object-type constraints to the selector; every other ClcUrl
		// type, not only file types, gets the safe-file selector with no constraints.
		if (vt instanceof ValueTypeClcUrlObject){
			ValueTypeClcUrlObject valueTypeClcUrlObject = (ValueTypeClcUrlObject) vt;
			selector = new ClcUrlSelectorImplObject(l, TreeSelectionAcceptor.ONLY_LEAVES, values, valueTypeClcUrlObject.getClcObjectTypeConstraints(),0, false);
		}
		else{
			selector = new ClcUrlSelectorImplSafeFile(l, TreeSelectionAcceptor.ONLY_LEAVES, values, null,0, false);
		}
		
		// size the selector relative to the client window
		if (selector instanceof ClcUrlSelectorImpl){
			((ClcUrlSelectorImpl)selector).setHeight((int)(Window.getClientHeight() * .6));
			((ClcUrlSelectorImpl)selector).setWidth(750);
		}
		
		dialog.setWidget(selector.getUi());
		dialog.center();
		dialog.setHTML(decodedStrings[15]+pBean.getShortDescription());
		dialog.show();
	}
	
	/**
	 * Both add-button factories attach the same click handler, so they differ only in caption; a
	 * read-only editor gets a button that does nothing when clicked.
	 */
	private Widget createAdddObjectUrlButton(String string) {
		Button addButton = new Button(string);
		if (!readonly)
			addButton.addClickHandler(new ClickHandler() {
				public void onClick(ClickEvent event) {
					showSelector();
				}
			});
		return addButton;
	}
	private Widget createAdddServerFileUrlButton(String string) {
		Button addButton = new Button(string);
		if (!readonly)
			addButton.addClickHandler(new ClickHandler() {
				public void onClick(ClickEvent event) {
					showSelector();
				}
			});
		return addButton;
	}
	

	/**
	 * Picks the widget from valueType, not from the value, so the value must already be of the
	 * matching boxed type (Integer, Long, Double, String or ClcUrlParameter); any other type fails
	 * the cast, and a null value fails for every non-Boolean type.
	 */
	private Widget createEditorWidgetFrom(Object value) {
		/*
		 * One makes use of the valueType and then goes on to create an appropriate
		 * widget to wrap it.
		 */
		Widget w = null;
		if (valueType instanceof ValueTypeClcUrl){
			ClcUrlParameter clcUrlParam = (ClcUrlParameter) value;
			w = new ClcUrlParameterHtml( clcUrlParam );
		}
		else {
			if (valueType instanceof ValueTypeBoolean){
				w = new CheckBox();
				
				if (value instanceof Boolean){
					((CheckBox)w).setValue( (Boolean)value );
				}
			}
			else 
				if (valueType instanceof ValueTypeInteger){
					w = new NumericalTextBox(valueType);
					((NumericalTextBox)w).setValue(((Integer) value).toString());
				}
				else
					if (valueType instanceof ValueTypeLong){
						w = new NumericalTextBox(valueType);
						((NumericalTextBox)w).setValue(((Long) value).toString());
					}
					else
						if (valueType instanceof ValueTypeDouble){
							w = new NumericalTextBox(valueType);
							((NumericalTextBox)w).setValue(((Double) value).toString());
						}
						else
							if(valueType instanceof ValueTypePassword) {
								w = new PasswordTextBox();
								((PasswordTextBox)w).setText(value.toString());
								// A password value forces the role actor into the locked state,
								// which later disables the editor widgets through
								// updateEditorWidgetsEnabled.
								roleActor.setLocked(true);
							}
							else
								if(valueType instanceof ValueTypeEnum) {
									// Enum items are identified by their value and shown by their
									// name.
									ItemsListBox<EnumValue> listBox = new ItemsListBox<EnumValue>() {
										@Override
										protected ListItemIdentifier<EnumValue> getListItemIdentifier(
												EnumValue listItem) {
											return new ListItemIdentifier<EnumValue>() {
												@Override
												public String getId(EnumValue listItem) {
													return listItem.getValue();
												}

												@Override
												public String getDisplayValue(
														EnumValue listItem) {
													return listItem.getName();
												}
											};
										}
									
										@Override
										protected void fetchItems(
												AsyncCallback<List<EnumValue>> callback) {
											// Items come straight from the value type, so the
											// callback completes at once without a server call.
											callback.onSuccess(((ValueTypeEnum) valueType).getValues());
										}
									};
									listBox.addChangeHandler( createEnumChHandler(listBox) );
									// The stored value is a plain string; it is wrapped as an
									// EnumValue using the same string for all three fields before
									// being passed to populate.
									String s = (String)value;
									listBox.populate(new EnumValue(s, s, s), null);
									w = listBox;
									
								}
								else {
									w = new TextBox();
									((TextBox)w).setText(value.toString());
								}
			// ClcUrl widgets get no listeners because their values change only through the
			// selector; enum lists already have their change handler, which addListeners does not
			// add again.
			addListeners(w);
		}
			
		// Every editor gets the same stored width, and focusable ones start disabled when the
		// editor is read-only.
		w.setWidth(decodedStrings[4]);
		if(w instanceof FocusWidget)
			((FocusWidget)w).setEnabled(!readonly);
		return w;
	}

	/**
	 * Selecting an enum entry writes the chosen item's value back into the model at once.
	 */
	private ChangeHandler createEnumChHandler(
			final ItemsListBox<EnumValue> listBox) {
		return new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				updateModelFrom(listBox);
			}
		};
	}
	
	/**
	 * Text boxes, including the password and numeric boxes, write back on blur, and check boxes
	 * write back on click; other widget types get nothing here.
	 */
	protected void addListeners(Widget w){
		if (w instanceof TextBox){
			((TextBox)w).addBlurHandler(createBHandler( (TextBox)w ));
			// The early return keeps a widget from getting both handlers.
			return;
		}
		if (w instanceof CheckBox)
			((CheckBox)w).addClickHandler( createCheckboxHandler( (CheckBox)w ) );
	}

	private BlurHandler createBHandler(final TextBox textBox) {
		return new BlurHandler() {
			@Override
			public void onBlur(BlurEvent event) {
				updateModelFrom(textBox);
			}
		};
	}

	private ClickHandler createCheckboxHandler(final CheckBox checkBox) {
		return new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				updateModelFrom(checkBox);
			}
		};
	}

	/**
	 * Converts widget text into the model type; unparsable numbers become the type's MAX_VALUE, so
	 * the empty string used by addNewEmptyParameter gives Integer.MAX_VALUE, Long.MAX_VALUE or
	 * Double.MAX_VALUE, while for Boolean it gives false.
	 */
	private Object createFrom(AlgoParameterValueType valueType, String s){
		Object o = null;
		if (valueType instanceof ValueTypeBoolean){
			try{
				o = new Boolean(s);
			}catch(NumberFormatException e){
				o = new Boolean(true);
			}
		}
		else
			if (valueType instanceof ValueTypeByte){
				try{
					o = new Byte(s);
				}catch(NumberFormatException e){
					o = new Byte(Byte.MAX_VALUE);
				}
			}
		else
			if (valueType instanceof ValueTypeClcUrl){
				o = new ClcUrlParameter();
				((ClcUrlParameter)o).setClcUrl(s);
			}
			else
				if (valueType instanceof ValueTypeDouble){
					try{
						o = new Double(s);
					}catch(NumberFormatException e){
						o = new Double(Double.MAX_VALUE);
					}
				}
				else
					if(valueType instanceof ValueTypePassword) {
						o = new String(s);
					}
					else
						if (valueType instanceof ValueTypeInteger){
							try{
								o = new Integer(s);
							}catch(NumberFormatException e){
								o = new Integer(Integer.MAX_VALUE);
							}
						}
						else
							if (valueType instanceof ValueTypeLong){
								try{
									o = new Long(s);
								}catch(NumberFormatException e){
									o = new Long(Long.MAX_VALUE);
								}
							}
							else
								if (valueType instanceof ValueTypeString){
									o = new String(s);
								}
								else
									PopUp.showDialog(decodedStrings[16]+valueType);
		
		return o;
	}
	
	/**
	 * Removes the widget's previous value from the bean's list and appends the newly parsed one,
	 * so an edited value moves to the end of the list.
	 */
	private Object writeModel(Widget widget, Object value) {
		List<Object> values = pBean.getValues();
		// List.remove(Object) drops only the first equal element, so with duplicate values just
		// one copy is replaced.
		values.remove(value);
		
		Object o;
		if (widget instanceof TextBox){
			String s = ((TextBox)widget).getValue();
			o = createFrom(valueType, s);
		}
		else
			if (widget instanceof CheckBox){
				o = createFrom(valueType, (((CheckBox)widget).getValue()) ? decodedStrings[14] : decodedStrings[12]);
			}
			else
				if (widget instanceof ItemsListBox<?>) {
					ItemsListBox<EnumValue> listBox = (ItemsListBox<EnumValue>) widget;
					EnumValue sel = listBox.getSelectedItem();
					o = createFrom(valueType, sel.getValue());
				}
				else
					throw new IllegalArgumentException(widget.getClass().getName()+decodedStrings[13]);
		// A null from createFrom for an unsupported type is still added to the list.
		values.add(o);
		return o;
	}

	/**
	 * Runs validation before the model is rewritten, then re-links the widget to the new object so
	 * the next edit removes the right entry.
	 */
	private void updateModelFrom(Widget widget) {
		validator.validate();
		Object value = widgetMap.get(widget);
		Object o = writeModel(widget, value);
		widgetMap.put(widget, o);
	}
	
	/**
	 * Appends an empty value parsed from "" and rebuilds the editor; the list then holds one
	 * value, so the rebuilt init does not call this again.
	 */
	private void addNewEmptyParameter(VerticalPanel container){
		Object newEmptyParameter = createFrom(valueType, "");
		List<Object> values = pBean.getValues();
		values.add(newEmptyParameter);
		
		init();
	}

	/**
	 * Gives callers the role actor that drives this editor's editable, locked and visible state.
	 */
	@Override
	public ParameterRoleActor getParameterRoleActor() {
		return roleActor;
	}
	
	
	
	

}
