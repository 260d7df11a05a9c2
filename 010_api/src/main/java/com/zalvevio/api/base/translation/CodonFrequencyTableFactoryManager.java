/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalvevio.api.base.translation;

public class CodonFrequencyTableFactoryManager
{
}
