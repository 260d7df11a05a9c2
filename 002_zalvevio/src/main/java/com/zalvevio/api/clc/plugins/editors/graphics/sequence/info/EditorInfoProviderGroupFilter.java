/*
 * Decides whether one info provider is excluded for a given editor, judging by the editor's
 * runtime class. When a prototype id is set, only the provider with that id is ever excluded;
 * every other provider passes untouched. Otherwise the disallowed classes are checked first, then
 * the allowed classes, and both checks use isAssignableFrom, so subclasses of a listed class match
 * too. The static factories wrap a single class in a one-element array and pass an empty array for
 * the other list.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;

import java.util.Arrays;

/**
 * Filter for Editor-aware constraint
 */
public final class EditorInfoProviderGroupFilter implements InfoProviderGroupFilter
{

	/** Id of the info provider this filter applies to, or null for all */
	private final String prototypeId;

	/** The require types of an editor */
	private final Class<?>[] allowedEditorClasses;
	/**
	 * A match here excludes the provider even if the same editor also matches an allowed class.
	 */
	private final Class<?>[] disallowedEditorClasses;

	/**
	 * @param prototypeId prototype id of the info provider that this filter is applicable for
	 * @param allowedEditorClasses allowed editors (overriden by disallowed editors)
	 * @param disallowedEditorClasses disallowed editors
	 */
	public EditorInfoProviderGroupFilter(final String prototypeId, final Class<?>[] allowedEditorClasses, final Class<?>[] disallowedEditorClasses)
	{
		this.prototypeId = prototypeId;
		this.allowedEditorClasses = allowedEditorClasses;
		this.disallowedEditorClasses = disallowedEditorClasses;
	}

	/**
	 * @see com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroupFilter#excludeInfoProvider(com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider,
	 *      com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor)
	 */
	public boolean excludeInfoProvider(InfoProvider provider, SequenceTypeEditor editor)
	{
		final String id = provider.getId();
		// Returning false means "not excluded": a filter bound to another id leaves this provider
		// alone.
		if (prototypeId != null && !id.equals(prototypeId))
			return false;

		final Class<?> editorClass = editor.getClass();
		// Both arrays are read without a null check, so callers pass empty arrays instead of null,
		// as every factory below does.
		for (int i = 0; i < disallowedEditorClasses.length; i++)
			if (disallowedEditorClasses[i].isAssignableFrom(editorClass))
				return true;

		// An empty allowed list puts no constraint on the editor, so anything not disallowed is
		// kept.
		if (allowedEditorClasses.length == 0)
			return false;

		for (int i = 0; i < allowedEditorClasses.length; i++)
			if (allowedEditorClasses[i].isAssignableFrom(editorClass))
				return false;

		// Reached only when allowed classes exist and none matches; for example, allowed {A} with
		// an editor of an unrelated class B excludes the provider.
		return true;
	}

	public String toString()
	{
		return "EditorInfoProviderGroupFilter["+prototypeId+", "+Arrays.asList(allowedEditorClasses)+", "+Arrays.asList(disallowedEditorClasses)+"]";
	}

	public static EditorInfoProviderGroupFilter createRequiredEditorInstance(Class<?> requiredEditorClass)
	{
		// A null prototype id makes this filter apply to every provider.
		return new EditorInfoProviderGroupFilter(null, new Class[]{requiredEditorClass}, new Class[]{});
	}

	public static EditorInfoProviderGroupFilter createRequiredEditorInstance(InfoProvider provider, Class<?> requiredEditorClass)
	{
		return new EditorInfoProviderGroupFilter(provider.getId(), new Class[]{requiredEditorClass}, new Class[]{});
	}

	public static EditorInfoProviderGroupFilter createAllowedEditorsInstance(InfoProvider provider, Class<?>[] allowedEditorClasses)
	{
		return new EditorInfoProviderGroupFilter(provider.getId(), allowedEditorClasses, new Class[]{});
	}

	public static EditorInfoProviderGroupFilter createDisallowedEditorInstance(Class<?> disallowedEditorClass)
	{
		return new EditorInfoProviderGroupFilter(null, new Class[]{}, new Class[]{disallowedEditorClass});
	}

	public static EditorInfoProviderGroupFilter createDisallowedEditorInstance(InfoProvider provider, Class<?> disallowedEditorClass)
	{
		return new EditorInfoProviderGroupFilter(provider.getId(), new Class[]{}, new Class[]{disallowedEditorClass});
	}
	
}
