// Stand-in for PolyScope: the data model a node keeps its settings in.
package polyscope;

import com.ur.urcap.api.domain.data.DataModel;

import java.util.HashMap;
import java.util.Map;

public class Model implements DataModel {

	/**
	 * Settings live only in this map and are lost on exit; PolyScope saves them with the program.
	 */
	private final Map<String, Object> values = new HashMap<String, Object>();

	private <T> T get(String key, T defaultValue, Class<T> type) {
		Object value = values.get(key);
		return type.isInstance(value) ? type.cast(value) : defaultValue;
	}

	@Override
	public boolean get(String key, boolean defaultValue) {
		return get(key, defaultValue, Boolean.class);
	}

	@Override
	public int get(String key, int defaultValue) {
		return get(key, defaultValue, Integer.class);
	}

	@Override
	public String get(String key, String defaultValue) {
		return get(key, defaultValue, String.class);
	}

	@Override
	public void set(String key, boolean value) {
		values.put(key, value);
	}

	@Override
	public void set(String key, int value) {
		values.put(key, value);
	}

	@Override
	public void set(String key, String value) {
		values.put(key, value);
	}
}
