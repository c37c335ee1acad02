/*
 * Unchecked exception that can be built bare or with a message and a cause.
 */
package es.zensavia.http;

public final class DocRepostCauseException
    extends RuntimeException {

    public DocRepostCauseException() {
        super();
    }

    public DocRepostCauseException(
            String message, Throwable cause) {

        super(message, cause);
    }
}
