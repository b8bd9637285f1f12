package drivers.telegram.types;

import org.json.JSONObject;

// reply markup of a message; its toString is its JSON
public abstract class ReplyMarkup extends Type {

	/**
	 * Holds the JSON given; the subclasses supply its content.
	 */
	public ReplyMarkup(final JSONObject obj) {
		super(obj);
	}
}
