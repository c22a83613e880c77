// Stand-in for the Adobe AIR runtime's FREWrongThreadException (com.adobe.fre), a checked exception.
package com.adobe.fre;

public class FREWrongThreadException extends Exception {
    public FREWrongThreadException() {
        super();
    }

    public FREWrongThreadException(String message) {
        super(message);
    }
}
