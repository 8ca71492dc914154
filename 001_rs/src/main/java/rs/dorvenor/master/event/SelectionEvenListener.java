/*
 * Callback interface through which listeners receive a SelectionEvent.
 */
package rs.dorvenor.master.event;

import java.util.EventListener;

public interface SelectionEvenListener extends EventListener {
	
	void selection(SelectionEvent event);
	
}
