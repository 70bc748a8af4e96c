package driver.sdklibrary.api;

import com.google.gson.Gson;

/**
 * Shared Gson instance that turns server answers into beans.
 */
public class JsonParser {

	private static final JsonParser instance = new JsonParser();

	/**
	 * Gson is thread-safe, so this one instance also serves parsing done on OkHttp's threads.
	 */
	private final Gson gson = new Gson();

	private JsonParser() {
	}

	public static JsonParser getInstance() {
		return instance;
	}

	public <T> T fromJson(String json, Class<T> type) {
		return gson.fromJson(json, type);
	}
}
