/*
 * Represents a Scheduler-type input that is stored as a comma-separated record and holds a boolean
 * value as text; in a popup it fills the editor's fields with its own id and name.
 */
package plugins.wiringeditor;

import java.util.Vector;

public class InputScheduler extends Input {
	private static final long serialVersionUID = 462479348729804190L;

	private String value;

	public InputScheduler(String dbString) {
		this(Database.split(dbString, ','));
	}

	private InputScheduler(Vector<String> l) {
		// Reads id, name and valueType in the order toDBString writes them; a non-numeric third
		// field makes parseInt throw.
		super(l.get(0), "Scheduler", l.get(1), Integer.parseInt(l.get(2)));
	}

	public InputScheduler(String id, String name) {
		super(id, "Scheduler", name, 0);
	}

	public void setName(String s) {
		name = s;
	}

	public void setValueType(int type) {
		valueType = type;
	}

	public void onRemove() {
	}

	public String select(String selectpage, boolean is_popup, boolean admin, String session) throws Exception {
		// Only the popup path is handled here; other cases fall back to the parent's page.
		if (is_popup) {
			WiringEditor.uiSet("input.id", "text", id, session);
			WiringEditor.uiSet("input.name", "text", name, session);
			WiringEditor.uiSet("input.scheduler", "list", id, session);
			return "page:scheduler.input.edit";
		} else
			return super.select(selectpage, is_popup, admin, session);
	}

	public String getValue() {
		return value;
	}

	public void setValue(boolean b) {
		// The value stays null until this is first called.
		value = b ? "1" : "0";
	}

	public String toDBString() {
		StringBuilder sb = new StringBuilder();
		// Each comma inside id and name is doubled, so id "a,b" becomes "a,,b".
		sb.append(id.replace(",", ",,")).append(",");
		sb.append(name.replace(",", ",,")).append(",");
		sb.append(valueType);
		return sb.toString();
	}
}
