/*
 * Checks a sequence of objects for consistency before they are analysed together: whether their
 * tag names match a reference object position by position, and whether their names are all
 * distinct. Each check reads its iterator once, stops at the first mismatch, and returns false.
 * When a target is given, it also receives one message describing that first problem.
 */
package com.zalvevio.plugins.rnaseq.algo;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProviderObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class CompatibilityChecks
{
    public static final String NAME = "Name";
    public static final String CHROMOSOME = "Chromosome";
    public static final String REGION = "Region";

    /**
     * Checks that all objects have the same tag names, in the same order, as the first object. When
     * maxNumberOfTagsToCheck is positive, at most that many tags of the first object are compared.
     */
    public static final boolean areTagsCompatible(Target<String> target, Iterator<? extends TagProviderObject> iter, int maxNumberOfTagsToCheck)
    {
        //get first object
        //set it as reference
        //compare all other with reference
        TagProvider first = iter.next().asTagProvider();

        // The first object was taken with an unconditional next(), so the iterator must yield at
        // least one object; that object is the reference all others are compared against.
        List<String> firstNames = null;
        // With a positive cap, at most cap names are read from the reference; e.g. cap 2 over tags
        // A,B,C gives [A,B], and cap 5 over tags A,B gives [A,B].
        if (maxNumberOfTagsToCheck > 0)
        {
            //get first objects names
            Iterator<Tag> tagIter = first.getTagIterator();

            firstNames = new ArrayList<String>(maxNumberOfTagsToCheck);

            for (int j = 0; j < maxNumberOfTagsToCheck; ++j)
            {
                if (tagIter.hasNext())
                {
                    firstNames.add(tagIter.next().getName());
                }
                else
                {
                    break;
                }
            }
        }
        else
        {
            // A zero or negative cap means every name of the reference is compared.
            firstNames = first.getNames();
        }
        //compare to all other
        while (iter.hasNext())
        {
            TagProvider other = iter.next().asTagProvider();

            Iterator<Tag> otherIter = other.getTagIterator();
            // Names are matched by position against a fresh iterator of the other object, so a
            // missing, renamed or reordered tag fails; e.g. reference [A,B] against other [B,A]
            // fails at the first name.
            for (String firstname : firstNames)
            {
                if (otherIter.hasNext())
                {
                    Tag otherTag = otherIter.next();
                    if (otherTag.getName().equals(firstname))
                    {
                        continue;
                    }
                }
                //tag is missing or has a different name
                if (target != null)
                {
                    // Returning right after means only the first incompatible object is ever
                    // reported.
                    target.put(other.getObject().getName() + " is not compatible with " + first.getObject().getName());
                }
                return false;
            }
            // Extra tags in the other object are only checked when the cap exceeded the
            // reference's tag count, i.e. all reference tags were read; e.g. cap 10, reference
            // A,B,C, other A,B,C,D fails, but cap 3 leaves D unexamined.
            if (maxNumberOfTagsToCheck > firstNames.size())
            {
                if (otherIter.hasNext())
                {
                    //other has more tags than the first object
                    if (target != null)
                    {
                        target.put(other.getObject().getName() + " is not compatible with " + first.getObject().getName());
                    }
                    return false;
                }
            }
        }
        // Also reached when the iterator held only the reference object.
        return true;
    }

    public static final boolean checkUniqueNames(Target<String> target, Iterator<? extends ClcObject> argObjects)
    {
        // This variant requires a target for the duplicate message; the overload below passes null
        // and only returns the result.
        Null.check(target);
        return hasUniqueNames(target, argObjects);
    }

    public static final boolean checkUniqueNames(Iterator<? extends ClcObject> argObjects)
    {
        return hasUniqueNames(null, argObjects);
    }

    private static final boolean hasUniqueNames(Target<String> target, Iterator<? extends ClcObject> argObjects)
    {
        Set<String> names = CreateSet.of();
        while (argObjects.hasNext())
        {
            ClcObject obj = argObjects.next();
            // Set.add returns false for a name already seen, so the scan stops at the first
            // repeat; e.g. names X,Y,X fail on the second X and later duplicates go unreported.
            if (!names.add(obj.getName()))
            {
                if (target != null)
                {
                    target.put("Duplicate name " + obj.getName() + " not allowed");
                }
                return false;
            }
        }
        return true;
    }
}
