/*
 * Wraps one parsed JSON object and reads its fields through typed getters that cast the raw value.
 * A missing field raises JSONException, and a field of the wrong JSON type raises
 * ClassCastException.
 */
package drivers.telegram.types;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Type {

	protected final JSONObject obj;

	public Type(final JSONObject obj) {
		this.obj = obj;
	}

	public Object get(final String field) throws JSONException {
		return obj.get(field);
	}

	public int getInt(final String field) throws JSONException {
		// Unlike getLong, which widens any Number, this casts straight to Integer, so only values
		// that org.json parsed as Integer pass.
		return (Integer) get(field);
	}

	public long getLong(final String field) throws JSONException {
		return ((Number) get(field)).longValue();
	}

	public String getString(final String field) throws JSONException {
		return (String) get(field);
	}

	public Boolean getBoolean(final String field) throws JSONException {
		return (Boolean) get(field);
	}

	public JSONObject getJsonObject(final String field) throws JSONException {
		return (JSONObject) get(field);
	}

	/**
	 * Hands back the wrapped object itself, so changes the caller makes show up in this instance.
	 */
	public JSONObject toJson() {
		return obj;
	}

	@Override
	public String toString() {
		return obj.toString();
	}

}
