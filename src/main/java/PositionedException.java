/**
 * Checked exception whose message joins an optional text, "(position:…)" from the reader and
 * "caused by: …" with the cause; printStackTrace prints that message and then the cause's trace.
 */
public final class PositionedException extends Exception {
	public Throwable cause;
	
	public PositionedException(String message, XmlReader reader, Throwable cause) {
		super((message == null ? "" : message + " ") + (reader == null ? "" : "(position:" + reader.getPosition() + ") ") + (cause == null ? "" : "caused by: " + cause));
		this.cause = cause;
	}

	public final void printStackTrace() {
		if(this.cause == null) {
			super.printStackTrace();
		}
		else {
			synchronized(System.err) {
				System.err.println(super.getMessage() + "; nested exception is:");
				this.cause.printStackTrace();
			}
		}
	}
}
