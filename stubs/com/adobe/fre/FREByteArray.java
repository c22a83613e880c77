// Stand-in for the Adobe AIR runtime's FREByteArray (com.adobe.fre): an AS3 ByteArray seen from Java.
package com.adobe.fre;

import java.nio.ByteBuffer;

public class FREByteArray extends FREObject {
    private boolean acquired;

    protected FREByteArray(byte[] bytes) {
        super(bytes == null ? new byte[0] : bytes.clone());
    }

    /** Makes a byte array holding a copy of the given bytes, as the AS3 side would hand one in. */
    public static FREByteArray newByteArray(byte[] bytes) {
        return new FREByteArray(bytes);
    }

    public void acquire() throws FREInvalidObjectException, FREWrongThreadException {
        acquired = true;
    }

    public long getLength() throws FREInvalidObjectException, FREWrongThreadException {
        return ((byte[]) value).length;
    }

    public ByteBuffer getBytes() throws FREInvalidObjectException, FREWrongThreadException {
        if (!acquired) {
            throw new FREInvalidObjectException("getBytes before acquire");
        }
        return ByteBuffer.wrap((byte[]) value);
    }

    public void release() throws FREInvalidObjectException, FREWrongThreadException {
        acquired = false;
    }
}
