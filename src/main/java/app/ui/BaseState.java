package app.ui;

import java.io.UnsupportedEncodingException;

/** A byte buffer with a state code; subclasses fill it (encode) or clear it (reset). */
public abstract class BaseState {
    public int state;
    public byte[] bytes;
    public byte length;
    public byte[] data;
    public int size;

    public void encode() throws UnsupportedEncodingException {
    }

    public void reset() {
    }
}
