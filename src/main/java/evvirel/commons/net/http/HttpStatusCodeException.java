/*
 * An IOException that also carries an HTTP status code. Each constructor passes its message and
 * cause to IOException and stores the code. The string forms add the code as a "[status code:N]"
 * suffix after the localized message.
 */
package evvirel.commons.net.http;

import java.io.IOException;

import evvirel.commons.util.StringUtilities;

public class HttpStatusCodeException extends IOException {

	private static final long serialVersionUID = 1L;
	private int statusCode;

	public HttpStatusCodeException(int statusCode) {
		super();
		this.statusCode = statusCode;
	}

	public HttpStatusCodeException(int statusCode, String detailMessage) {
		super(detailMessage);
		this.statusCode = statusCode;
	}

	public HttpStatusCodeException(int statusCode, Throwable throwable) {
		super(throwable);
		this.statusCode = statusCode;
	}

	public HttpStatusCodeException(int statusCode, String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
	
	public String getStatusCodeAndMessage() {
		return StringUtilities.toStringWhenNull(getLocalizedMessage(), "") + "[status code:" + statusCode + "]";
	}

	@Override
	public String toString() {
		String name = getClass().getName();
		// Starts with the class name, so the result reads like the usual Throwable text with the
		// status suffix added.
		return name + ": " + getStatusCodeAndMessage();
	}

}
