/*
 * Turns one list item and its row position into the text that a bound view shows.
 */
package com.weldato.fundapter.extractors;

public interface StringExtractor<T> {
    String getStringValue(T item, int position);
}
