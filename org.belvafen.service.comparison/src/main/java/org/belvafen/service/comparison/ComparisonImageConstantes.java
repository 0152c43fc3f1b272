package org.belvafen.service.comparison;

/**
 * Implemented by the classes that show the comparison icons (icons/ of this plug-in).
 */
public interface ComparisonImageConstantes
{
}
