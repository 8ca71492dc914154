package rs.dorvenor.master.gui.trgovina;

import java.util.function.Function;

import javafx.scene.control.TableRow;
import javafx.scene.control.Tooltip;

/**
 * Table row whose tooltip is the text the function gives for the row's item.
 */
public class TooltipTableRow<T> extends TableRow<T> {

	private Function<T, String> toolTipStringFunction;

	public TooltipTableRow(Function<T, String> toolTipStringFunction) {
		this.toolTipStringFunction = toolTipStringFunction;
	}

	@Override
	protected void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		// Rows are reused for other items, so an empty row must drop any tooltip left from earlier
		// content.
		if (empty || item == null) {
			setTooltip(null);
		} else {
			String text = toolTipStringFunction.apply(item);
			// Null or empty text means no tooltip.
			setTooltip(text == null || text.isEmpty() ? null : new Tooltip(text));
		}
	}
}
