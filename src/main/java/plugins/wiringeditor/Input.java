package plugins.wiringeditor;

import java.io.Serializable;

// an input of the wiring editor
public abstract class Input implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String id;
	protected String type;
	protected String name;
	protected int valueType;

	public Input(String id, String type, String name, int valueType) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.valueType = valueType;
	}

	// an input without a page of its own shows nothing
	public String select(String selectpage, boolean is_popup, boolean admin, String session) throws Exception {
		return null;
	}
}
