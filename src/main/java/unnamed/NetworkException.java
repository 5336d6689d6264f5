/*
 * A checked exception offering the standard empty, message and message-with-cause constructors.
 */
package unnamed;

public class NetworkException extends Exception {

	public NetworkException() {
		super();
	}

	public NetworkException(String message) {
		super(message);
	}

	public NetworkException(String message, Throwable cause) {
		super(message, cause);
	}
}
