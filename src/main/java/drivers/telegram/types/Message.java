package drivers.telegram.types;

import org.json.JSONException;
import org.json.JSONObject;

public class Message extends Type {

	public Message(JSONObject obj) {
		super(obj);
	}

	// null when the message has no text
	public String getText() {
		// Unlike optString's usual default of "", this gives null for a missing text.
		return obj.optString("text", null);
	}

	public User getFrom() throws JSONException {
		return new User(getJsonObject("from"));
	}
}
