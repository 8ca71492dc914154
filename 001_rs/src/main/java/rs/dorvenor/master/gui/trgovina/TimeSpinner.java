package rs.dorvenor.master.gui.trgovina;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.util.StringConverter;

/**
 * Time-of-day spinner in HH:mm:ss, starting at 00:00:00. The arrows step the hours, minutes or
 * seconds, whichever part the caret is in; text that is no time keeps the last value.
 */
public class TimeSpinner extends Spinner<LocalTime> {

	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

	public TimeSpinner() {
		this(LocalTime.MIDNIGHT);
	}

	public TimeSpinner(LocalTime time) {
		setEditable(true);
		StringConverter<LocalTime> converter = new StringConverter<LocalTime>() {
			@Override
			public String toString(LocalTime object) {
				return object == null ? "" : FORMAT.format(object);
			}

			@Override
			public LocalTime fromString(String string) {
				try {
					return LocalTime.parse(string.trim(), FORMAT);
				} catch (DateTimeParseException | NullPointerException e) {
					// Here getValue() is the spinner's current value, so a blank or malformed
					// entry such as "9:5" keeps the previous time without any message.
					return getValue();
				}
			}
		};
		SpinnerValueFactory<LocalTime> valueFactory = new SpinnerValueFactory<LocalTime>() {
			@Override
			public void decrement(int steps) {
				setValue(getValue().minus(steps, unit()));
			}

			@Override
			public void increment(int steps) {
				// LocalTime wraps at midnight: 23:30:00 plus two hours gives 01:30:00, and
				// 00:30:00 minus one hour gives 23:30:00.
				setValue(getValue().plus(steps, unit()));
			}
		};
		valueFactory.setConverter(converter);
		valueFactory.setValue(time);
		setValueFactory(valueFactory);
		// Text typed and left without Enter is taken over when the field loses focus.
		getEditor().focusedProperty().addListener((obs, oldValue, newValue) -> {
			if (!newValue) {
				valueFactory.setValue(converter.fromString(getEditor().getText()));
				// The field is rewritten in HH:mm:ss, so rejected text is replaced by the value
				// that was kept.
				getEditor().setText(converter.toString(valueFactory.getValue()));
			}
		});
	}

	/** Part of the time the caret is in: "HH:" hours, "mm:" minutes, the rest seconds. */
	private ChronoUnit unit() {
		int caret = getEditor().getCaretPosition();
		// Positions 0 to 2 cover "HH:" and 3 to 5 cover "mm:". A caret at the end (8) steps the
		// seconds.
		return caret < 3 ? ChronoUnit.HOURS : caret < 6 ? ChronoUnit.MINUTES : ChronoUnit.SECONDS;
	}
}
