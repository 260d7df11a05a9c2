package com.zalvevio.server.command.direct.installation;

import com.zalvevio.client.thin.model.exceptions.DirectCommandInstallationException;
import com.zalvevio.server.model.command.direct.DirectAnnotationTypeIndividualResource;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks whether individual resource annotations are used correctly
 */
public class DirectCommandAnnotationHelper
{
	/**
	 * Checks all fields of the given type for individual resource annotations, and check that such fields are not declared as static
	 */
	public static void checkIndividualResourceModifiers (Class<?> type) throws DirectCommandInstallationException
	{
		// getFields returns only public fields, inherited ones included, so a non-public static
		// field is never checked here.
		for (Field field : type.getFields())
		{
			int modifiers = field.getModifiers ();
			Annotation[] annotations = field.getAnnotations ();
			// The static test runs first, so the annotation walk only happens for static fields.
			// Each field starts with a fresh visited set.
			if (Modifier.isStatic (modifiers) && hasIndividualResourceAnnotation (annotations, new HashSet<Annotation> ()))
			{
				throw new DirectCommandInstallationException ("The Direct Command implementation '" + type + "' has an Individual Resource Field '" + field.getName () + "' of modifier type static. This has to be an instance field.");
			}
		}
	}

	/**
	 * Returns true if there is at least one annotation from an individual resource in the given list of annotations
	 *
	 * It is checked recursively through all declared annotations
	 */
	private static boolean hasIndividualResourceAnnotation (final Annotation[] annotations, final Set<Annotation> checkedAnnotations)
	{
		boolean hasResourceAnnotation = false;
		for (Annotation annotation : annotations)
		{
			// The visited set is what ends the recursion: meta-annotations such as @Documented are
			// annotated with themselves, so without it the walk would loop forever.
			if (!checkedAnnotations.contains (annotation))
			{
				checkedAnnotations.add (annotation);
				Class<? extends Annotation> annotationType = annotation.annotationType ();
				if (annotationType.isAssignableFrom (DirectAnnotationTypeIndividualResource.class))
				{
					hasResourceAnnotation = true;
					break;
				} else
				{
					// An annotation that is itself marked, directly or further up, with the
					// individual resource annotation counts as a match too.
					Annotation[] declaredAnnotations = annotationType.getAnnotations ();
					if (hasIndividualResourceAnnotation (declaredAnnotations, checkedAnnotations))
					{
						hasResourceAnnotation = true;
						break;
					}
				}
			}
		}

		return hasResourceAnnotation;
	}
}
