// Stand-in for PolyScope's URCap API: only what this plug-in calls.
package com.ur.urcap.api.domain.data;

public interface DataModel {
	boolean get(String key, boolean defaultValue);

	int get(String key, int defaultValue);

	String get(String key, String defaultValue);

	void set(String key, boolean value);

	void set(String key, int value);

	void set(String key, String value);
}
