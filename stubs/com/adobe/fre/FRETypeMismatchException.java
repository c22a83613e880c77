// Stand-in for the Adobe AIR runtime's FRETypeMismatchException (com.adobe.fre), a checked exception.
package com.adobe.fre;

public class FRETypeMismatchException extends Exception {
    public FRETypeMismatchException() {
        super();
    }

    public FRETypeMismatchException(String message) {
        super(message);
    }
}
