/*
 * Declares the factory contract for building wizard widgets and constraints tied to parameter
 * keys. Each top-level method takes a WizardState and returns the builders for one widget family,
 * so a caller first picks a family for a state and then calls a builder with a key. Most builders
 * return a WizardWidget; radio buttons can instead return one widget per enum constant or token,
 * and constraints return WizardConstraint objects. The widget(state, key) method comes from the
 * inherited WizardWidgetFactory.
 */
package com.zalvevio.api.clc.gui.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ByteKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.GeneticCodeKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.LongKey;
import com.zalvevio.api.base.algorithm.parameter.keys.PasswordKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.TokenKey;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface WizardContentsFactory extends WizardWidgetFactory {

    CheckBoxes checkBoxes(WizardState state);

    Labels labels(WizardState state);

    ComboBoxes comboBoxes(WizardState state);

    RadioButtons radioButtons(WizardState state);

    Fields fields(WizardState state);

    Browsers browsers(WizardState state);

    Spinners spinners(WizardState state);

    Constraints constraints(WizardState state);

    public static interface CheckBoxes {

        WizardWidget forKey(BooleanKey key);

        <T> WizardWidget chooser(Key<T> key, T trueValue, T falseValue);

        <T> WizardWidget list(Key<T> key, List<T> values, Mapper<T, String> names, int rows);
    }

    public static interface Labels {

        WizardWidget fixed(String text);

        /**
         * The first key is a separate parameter ahead of the varargs, so at least one key must
         * always be given.
         */
        WizardWidget formatted(String format, Key<?> key, Key<?>... keys);

        <T> WizardWidget dynamic(Mapper<T, String> mapper, Key<T> key);

        /**
         * Same at-least-one-key signature as formatted, but the text comes from the Source instead
         * of a format string.
         */
        WizardWidget dynamic(Source<String> mapper, Key<?> key, Key<?>... keys);

    }    

    public static interface ComboBoxes {

        WizardWidget forKey(EnumKey<?> key);

        WizardWidget forKey(TokenKey key);

        <T> WizardWidget forNamedValues(Key<T> key, List<T> values, Mapper<T, String> names);

        <T> WizardWidget dynamicNamedValues(Key<T> key, Source<List<T>> values, Mapper<T, String> names);

        WizardWidget forKey(GeneticCodeKey key);
    }

    public static interface RadioButtons {

        <E extends Enum<E>> Map<E, WizardWidget> forKey(EnumKey<E> key);

        /**
         * Returns a separate widget for each token in a map keyed by token, so the caller can
         * place each button on its own instead of as one widget.
         */
        Map<String, WizardWidget> forKey(TokenKey key);

        <E extends Enum<E>> ValueWizardWidgetFactory<E> createGroupedRadioButtonsFactory(EnumKey<E> key);

        /**
         * Grouped variant: instead of building every button at once, returns a factory that makes
         * one button for each value it is asked for.
         */
        ValueWizardWidgetFactory<String> createGroupedRadioButtonsFactory(TokenKey key);
    }

    /**
     * Builds one widget per value; the second overload first passes the state through stateMapper,
     * for example a mapper from WizardStates.enabledWhen, so that single widget can get its own
     * enabling condition.
     */
    public interface ValueWizardWidgetFactory<E> {

        WizardWidget widget(E value);

        WizardWidget widget(Mapper<WizardState, WizardState> stateMapper, E value);
    }

    public static interface Fields {

        WizardWidget forKey(ByteKey key);

        WizardWidget forKey(IntegerKey key);

        WizardWidget forKey(DoubleKey key);

        WizardWidget forKey(StringKey key);

        WizardWidget forKey(PasswordKey key);

        WizardWidget forKey(LongKey key);
    }

    public static interface Browsers {

        WizardWidget forKey(FileKey key);

        WizardWidget forKey(ClcObjectKey key);

        WizardWidget restricted(ClcObjectKey key, MultiSelectRestrictor restrictor);

        <T> WizardWidget pickList(Key<T> key, Source<Collection<T>> items, Mapper<T, String> names);
    }

    public static interface Spinners {

        WizardWidget forKey(IntegerKey key);

        WizardWidget forKey(LongKey key);
    }

    public static interface Constraints {

        /**
         * Unlike the other constraints, this one takes the checker together with the whole
         * collection of keys it applies to.
         */
        WizardConstraint asSpecified(KeyChecker checker, Collection<? extends Key<?>> keys);

        WizardConstraint lowerMultiplicityAsSpecified(Key<?> key);

        WizardConstraint mandatory(Key<?> key);

        /**
         * Varargs, so any number of boolean keys, including none, can be passed.
         */
        WizardConstraint atLeastOneSelected(BooleanKey... keys);

        WizardConstraint odd(IntegerKey key);

        WizardConstraint lessThanOrEqual(IntegerKey lower, IntegerKey upper);
    }
}
