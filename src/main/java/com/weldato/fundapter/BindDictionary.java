package com.weldato.fundapter;

import com.weldato.fundapter.extractors.StringExtractor;

import java.util.LinkedHashMap;
import java.util.Map;

/** The text views of a row layout, by id, with the extractor that fills each one. */
public class BindDictionary<T> {
    final Map<Integer, StringExtractor<T>> stringFields = new LinkedHashMap<>();

    public void addStringField(int viewId, StringExtractor<T> extractor) {
        stringFields.put(viewId, extractor);
    }
}
