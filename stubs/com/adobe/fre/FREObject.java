// Stand-in for the Adobe AIR runtime's FREObject (com.adobe.fre): a value passed between AS3 and Java.
package com.adobe.fre;

public class FREObject {
    /** The held value: String, Integer, Boolean, Double, or null. */
    protected Object value;

    protected FREObject(Object value) {
        this.value = value;
    }

    /**
     * The AIR runtime throws FREWrongThreadException when this is called off its thread; this stub
     * never checks the thread.
     */
    public static FREObject newObject(String value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(int value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(boolean value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(double value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        throw new FRETypeMismatchException("not a String: " + value);
    }

    public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        throw new FRETypeMismatchException("not an int: " + value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
