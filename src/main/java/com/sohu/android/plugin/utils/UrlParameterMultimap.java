package com.sohu.android.plugin.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * URL query parameters in their order; a name may have several values.
 */
public class UrlParameterMultimap extends LinkedHashMap<String, List<String>> {

	public static UrlParameterMultimap newMultimap() {
		return new UrlParameterMultimap();
	}

	public UrlParameterMultimap add(String name, String value) {
		List<String> values = get(name);
		if (values == null) {
			values = new ArrayList<String>();
			put(name, values);
		}
		values.add(value);
		return this;
	}
}
