package rs.dorvenor.master.dal.product;

import rs.dorvenor.master.ScreensController;

/**
 * Free text attached to one bill line, such as the series (lot) read from a KWS code at the
 * till. It lives with the line; nothing is stored for it on its own.
 */
public class Description {

    private String text;

    /** The controller is the session the line belongs to; the text is kept trimmed. */
    public Description(String text, ScreensController controller) {
        // Null becomes an empty string. setText stores its argument as given, untrimmed, and may
        // store null.
        this.text = text == null ? "" : text.trim();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
