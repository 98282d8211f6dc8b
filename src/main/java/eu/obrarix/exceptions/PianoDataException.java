/*
 * Exception for response data errors, carrying a message and a numeric code.
 */
package eu.obrarix.exceptions;

public class PianoDataException extends PianoException {

    public PianoDataException(String message, int code) {
        super(message, code);
    }
}
