package drivers.telegram.requests;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

// a Bot API call: the method name and its parameters (and a file to upload, for the file requests)
public class Request {

	protected final String method;
	protected final Map<String, String> params = new LinkedHashMap<String, String>();
	protected Path file = null;
	protected String fileParam = null;

	public Request(final String method) {
		this.method = method;
	}

	// a null value leaves the parameter out
	protected void put(final String name, final Object value) {
		if (value != null)
			params.put(name, value.toString());
	}

	public String getMethod() {
		return method;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public Path getFile() {
		return file;
	}

	public String getFileParam() {
		return fileParam;
	}
}
