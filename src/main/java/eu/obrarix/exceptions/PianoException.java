/*
 * Checked base exception for the library that adds an integer code. Only the message-and-code
 * constructor sets the code, so the other constructors leave it at 0.
 */
package eu.obrarix.exceptions;

public class PianoException extends Exception {
    private int code;


    public int getCode() {
        return code;
    }

    public PianoException() {
        super();
    }

    public PianoException(String message, int code) {
        super(message);
        this.code = code;
    }

    public PianoException(Throwable cause) {
        super(cause);
    }

    public PianoException(String message, Throwable cause) {
        super(message, cause);
    }

}
