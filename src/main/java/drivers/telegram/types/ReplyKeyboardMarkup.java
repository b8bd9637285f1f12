/*
 * Builds the reply keyboard JSON: each string row becomes a JSON array under keyboard, and putOpt
 * leaves out each null flag.
 */
package drivers.telegram.types;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReplyKeyboardMarkup extends ReplyMarkup {

	public ReplyKeyboardMarkup(final String[][] keyboard, final Boolean resize, final Boolean oneTime, final Boolean selective) {
		super(new JSONObject());
		JSONArray rows = new JSONArray();
		for (String[] row : keyboard)
			rows.put(new JSONArray(row));
		obj.put("keyboard", rows);
		obj.putOpt("resize_keyboard", resize);
		obj.putOpt("one_time_keyboard", oneTime);
		obj.putOpt("selective", selective);
	}
}
