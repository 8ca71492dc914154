package rs.dorvenor.master.event;

import java.util.EventObject;

/**
 * Event that a selection was made; the source is the object that was selected from.
 */
public class SelectionEvent extends EventObject {

    /**
     * EventObject is Serializable, so a fixed version ID is declared.
     */
    private static final long serialVersionUID = 1L;

    public SelectionEvent(Object source) {
        super(source);
    }
}
