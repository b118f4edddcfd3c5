/*
 * A checked exception with the four standard Exception constructors and no fields or behavior of
 * its own.
 */
package evvirel.commons.telephony;

public class ReflectHiddenFuncException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReflectHiddenFuncException() {
		super();
	}

	public ReflectHiddenFuncException(String detailMessage) {
		super(detailMessage);
	}

	public ReflectHiddenFuncException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ReflectHiddenFuncException(Throwable throwable) {
		super(throwable);
	}

}
