package drivers.texecom;

// an error answer of the panel
public class RespException extends Exception {

	private static final long serialVersionUID = 1L;

	public RespException(String message) {
		super(message);
	}
}
