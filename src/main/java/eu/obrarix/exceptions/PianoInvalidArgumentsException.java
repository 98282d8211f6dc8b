/*
 * PianoException subtype for invalid arguments, carrying a message and a numeric code.
 */
package eu.obrarix.exceptions;

public class PianoInvalidArgumentsException extends PianoException {

    public PianoInvalidArgumentsException(String message, int code) {
        super(message, code);
    }
}
