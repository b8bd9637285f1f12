/*
 * Reads a Telegram user from its JSON: the id is required and getId throws when it is absent,
 * while each name getter returns null instead.
 */
package drivers.telegram.types;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends Type {

	public User(JSONObject obj) {
		super(obj);
	}

	public long getId() throws JSONException {
		// Goes through getLong, so the id may be any JSON number.
		return getLong("id");
	}

	public String getFirstName() {
		try {
			return getString("first_name");
		} catch (JSONException e) {
			return null;
		}
	}

	public String getLastName() {
		try {
			return getString("last_name");
		} catch (JSONException e) {
			return null;
		}
	}

	public String getUsername() {
		try {
			return getString("username");
		} catch (JSONException e) {
			return null;
		}
	}
	
}
