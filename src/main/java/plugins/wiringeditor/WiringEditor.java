/*
 * Passes a UI attribute change to userBase, with the session moved first.
 */
package plugins.wiringeditor;

import com.raldabex.userBase;

public class WiringEditor {
	public static void uiSet(String id, String attr, String value, String session) {
		userBase.uiSet(session, id, attr, value);
	}
}
