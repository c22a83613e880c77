// Stand-in for the Adobe AIR runtime's FREInvalidObjectException (com.adobe.fre), a checked exception.
package com.adobe.fre;

public class FREInvalidObjectException extends Exception {
    public FREInvalidObjectException() {
        super();
    }

    public FREInvalidObjectException(String message) {
        super(message);
    }
}
