/*
 * Combines an array of component model descriptions that together describe one set of data. The
 * constructor checks that either every component is a NullModel or none is, and that each
 * component after the first is a ProbabilityProviderModelDescription unless all are NullModel.
 * getCompatibleCalculator wraps the result of getCompatibleProbabilityProvider in a
 * SimpleCalculator. That method asks each component for its own provider and bundles the providers
 * in a CompoundProbabilityProvider. For serialization, writeReplace copies the components, the
 * flag and the name into a CompoundModelValue, and restoreState reads them back in the same form.
 */
package com.zalvevio.api.clc.algorithms.newhmm.models;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.CompoundSequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.ProbabilityCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.SimpleCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.CompoundProbabilityProvider;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.ProbabilityProvider;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.probabilitymodels.CompoundModelValue;

import java.io.ObjectStreamException;

/**

A model that contains a series of other models that together model a set of data.

*/
public class CompoundModel extends AbstractModelDescription implements ProbabilityProviderModelDescription, Replaceable
{
	private static final long serialVersionUID = 6392258320550828043L;


	private ModelDescription[] models;
	/**
	 * True when the first component, and so every component, is a NullModel; it is set only by the
	 * constructor and by restoreState.
	 */
	private boolean allNull;

	public CompoundModel() { }
	public CompoundModel(ModelDescription[] models)
	{
		this.models = models;
		// The first element fixes the expected kind, so an empty array throws here because index
		// zero is read.
		this.allNull = models[0] instanceof NullModel;
		for(int i=1; i<models.length; i++)
		{
			// Rejects a mix: for [NullModel, X] where X is not a NullModel, false differs from
			// true and the constructor throws.
			if(models[i] instanceof NullModel != allNull)
			{
				throw new IllegalArgumentException(messages[1]);
			}
			// When every component is a NullModel, the provider-interface check is skipped.
			if(!(allNull || models[i] instanceof ProbabilityProviderModelDescription))
			{
				throw new IllegalArgumentException(messages[0]);
			}
		}
	}

	@Override
	public ProbabilityCalculator getCompatibleCalculator(SequentialDataObject dataObject)
	{
		// A null data object is passed on so that each component builds a provider with no data;
		// any other type is rejected.
		if(dataObject==null || dataObject instanceof CompoundSequentialDataObject)
		{
			return new SimpleCalculator(getCompatibleProbabilityProvider(dataObject));
		}
		throw new IllegalArgumentException(messages[3]);
	}

	public ProbabilityProvider getCompatibleProbabilityProvider(SequentialDataObject dataObject)
	{
		ProbabilityProvider[] probabilityProviders = new ProbabilityProvider[models.length];
		for(int i=0; i<models.length; i++)
		{
			// Component i receives part i of the compound data object, so that object must supply
			// a part for each model index.
			probabilityProviders[i] = ((ProbabilityProviderModelDescription)models[i]).getCompatibleProbabilityProvider(
					dataObject==null ? null : ((CompoundSequentialDataObject)dataObject).getDataObject(i));
		}
		return new CompoundProbabilityProvider(this, probabilityProviders);
	}

	@Override
	public String toString(int offset)
	{
		StringBuffer buffer = new StringBuffer();
		// Joins each component's text at the same offset, with no separator between them.
		for(int i=0; i<models.length; i++)
		{
			buffer.append(models[i].toString(offset));
		}
		return buffer.toString();
	}


	// Object persistence methods
	public Object writeReplace() throws ObjectStreamException
	{
		CompoundModelValue compound = new CompoundModelValue();
		compound.models = new Object[models.length];
		// Copies the array element by element; the same component objects are stored, not copies
		// of them.
		for(int i=0;i<models.length; i++) compound.models[i] = models[i];
		compound.allNull = this.allNull;
		compound.name = getName();
		return compound;
	}

	public void restoreState(Object object) throws ObjectStreamException
	{
		CompoundModelValue compound = (CompoundModelValue) object;
		// Rebuilds the array at the stored length; each stored element must be a ModelDescription,
		// or the cast throws.
		models = new ModelDescription[compound.models.length];
		for(int i=0; i<models.length; i++) models[i] = (ModelDescription) compound.models[i];
		allNull = compound.allNull;
		setName(compound.name);
	}

	// Accessor methods
	public ModelDescription[] getModels() { return models; }

	public String getClassKey()
	{
		return messages[2];
	}


	private static final String[] messages = { decode(""), decode(""), decode(""), decode("") };

	// Recovers a string stored with a repeating five-value XOR mask
	private static String decode(String masked)
	{
		char[] chars = masked.toCharArray();
		for(int i=0; i<chars.length; i++)
		{
			int mask;
			switch(i % 5)
			{
				case 0: mask = 13; break;
				case 1: mask = 77; break;
				case 2: mask = 35; break;
				case 3: mask = 100; break;
				default: mask = 15; break;
			}
			// Each character is XORed with the mask chosen by its position modulo 5, so applying
			// this twice gives back the input.
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
