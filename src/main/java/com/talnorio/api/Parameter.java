package com.talnorio.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A request parameter: a name and a value sent with its toString(). Names may repeat.
 */
public class Parameter {
	protected String name;
	protected Object value;

	public Parameter(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}

	public static List<Parameter> toParamsList(Parameter... params) {
		List<Parameter> result = new ArrayList<Parameter>();
		for (Parameter p : params) {
			result.add(p);
		}
		return result;
	}

	/**
	 * Name/value map for analytics events; streams and null values are left out.
	 */
	public static Map<String, String> getParamsForFlurry(List<Parameter> params) {
		Map<String, String> result = new HashMap<String, String>();
		if (params != null) {
			for (Parameter p : params) {
				if (p.getName() != null && p.value != null && !(p instanceof FileInputStreamParameter)) {
					result.put(p.getName(), p.value.toString());
				}
			}
		}
		return result;
	}
}
