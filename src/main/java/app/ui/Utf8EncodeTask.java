/*
 * BaseState whose encode sets state to 1 and stores the UTF-8 bytes of text and their count.
 */
package app.ui;

import java.io.UnsupportedEncodingException;

public final class Utf8EncodeTask extends BaseState {
  public final String text;

  public Utf8EncodeTask(String text) {
    this.text = text;
  }

  @Override
  public final void encode() throws UnsupportedEncodingException {
    state = 1;
    bytes = text.getBytes("UTF-8");
    // The byte cast wraps counts above 127: a 200-byte encoding stores -56.
    length = (byte) bytes.length;
  }
}
