package com.calvodex.opmanager.server.advancedreports;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class AdvancedReportsUtil {

	/**
	 * Returns the names whose display name matches the filter: for "equals", "contains",
	 * "startsWith" and "endsWith" any of the values, for "notEquals" and "notContains" none of them.
	 * Matching ignores case. An unknown operator matches nothing.
	 */
	public static List<String> getMatchedValues(JSONArray values, String operator, Map<String, String> nameVsDisplayName) {
		List<String> matched = new ArrayList<>();
		boolean negated = operator.startsWith("not");
		for (Map.Entry<String, String> entry : nameVsDisplayName.entrySet()) {
			String display = entry.getValue().toLowerCase();
			boolean any = false;
			for (int i = 0; i < values.length(); i++) {
				String value = values.get(i).toString().toLowerCase();
				switch (operator) {
					case "equals":
					case "notEquals":
						any |= display.equals(value);
						break;
					case "contains":
					case "notContains":
						any |= display.contains(value);
						break;
					case "startsWith":
						any |= display.startsWith(value);
						break;
					case "endsWith":
						any |= display.endsWith(value);
						break;
					default:
						return new ArrayList<>();
				}
			}
			if (any != negated) {
				matched.add(entry.getKey());
			}
		}
		return matched;
	}
}
