/*
 * Wraps one update object: getUpdateId reads update_id, and getMessage wraps the message, giving
 * null when there is none.
 */
package drivers.telegram.types;

import org.json.JSONException;
import org.json.JSONObject;

public class Update extends Type {

	public Update(JSONObject obj) {
		super(obj);
	}

	public int getUpdateId() throws JSONException {
		return getInt("update_id");
	}

	// null when the update is not a message
	public Message getMessage() {
		JSONObject message = obj.optJSONObject("message");
		return message == null ? null : new Message(message);
	}
}
