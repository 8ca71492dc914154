package rs.dorvenor.master.gui;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.Control;

/**
 * Round progress indicator: progress in whole percent 0 to 100; any negative value means
 * indeterminate (work of unknown length). The look comes from the subclass's skin.
 */
public abstract class ProgressCircleIndicator extends Control {

	private final IntegerProperty progress = new SimpleIntegerProperty(0);
	private final ReadOnlyBooleanWrapper indeterminate = new ReadOnlyBooleanWrapper(false);

	public ProgressCircleIndicator() {
		getStyleClass().add("progresscircle");
		// Indeterminate is derived from progress alone and cannot be set by itself.
		progress.addListener((obs, oldValue, newValue) -> indeterminate.set(newValue.intValue() < 0));
	}

	public int getProgress() {
		return progress.get();
	}

	/** Sets the progress, clamped to at most 100; negative makes the indicator indeterminate. */
	public void setProgress(int value) {
		// Only the top is clamped: 150 becomes 100, while -5 stays -5 and makes the indicator
		// indeterminate. Setting the value through progressProperty() skips the clamp.
		progress.set(Math.min(value, 100));
	}

	public IntegerProperty progressProperty() {
		return progress;
	}

	public void makeIndeterminate() {
		setProgress(-1);
	}

	public boolean isIndeterminate() {
		return indeterminate.get();
	}

	public ReadOnlyBooleanProperty indeterminateProperty() {
		return indeterminate.getReadOnlyProperty();
	}
}
