/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.telrator.idspace.act.tools;

public class AdaptiveHeightViewPager {
}
