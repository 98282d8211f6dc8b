/*
 * PianoException subtype for tracking failures, carrying a message and a numeric code.
 */
package eu.obrarix.exceptions;

public class PianoTrackingException extends PianoException {

    public PianoTrackingException(String message, int code) {
        super(message, code);
    }
}
