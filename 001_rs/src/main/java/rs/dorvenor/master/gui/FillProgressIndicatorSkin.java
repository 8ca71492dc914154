/*
 * Draws a progress control as a circle outline, a second circle on top clipped from below to the
 * progress share, and the percentage label centered over both. The constructor adds a progress
 * listener so each change runs update, which either plays the pulse or stops it and shows a fixed
 * percent text, then asks for layout. layoutChildren sizes both circles to the area and recomputes
 * the clip from the current progress.
 */
package rs.dorvenor.master.gui;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.control.Label;
import javafx.scene.control.SkinBase;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * Skin of FillProgressIndicator: a circle that fills from the bottom up to the progress level,
 * with the percentage on top; while indeterminate the whole circle pulses.
 */
public class FillProgressIndicatorSkin extends SkinBase<FillProgressIndicator> {

	private final Circle border = new Circle();
	private final Circle fill = new Circle();
	private final Rectangle fillClip = new Rectangle();
	private final Label percent = new Label();
	/**
	 * Fades the fill from full to 0.3 opacity over 0.8 s and back, without end; stopping leaves
	 * the opacity where it reached, which is why update sets it back to 1.
	 */
	private final FadeTransition pulse = new FadeTransition(Duration.seconds(0.8), fill);

	public FillProgressIndicatorSkin(FillProgressIndicator indicator) {
		super(indicator);
		border.getStyleClass().add("circleindicator-container");
		fill.getStyleClass().add("circleindicator-fill");
		percent.getStyleClass().add("circleindicator-label");
		fill.setClip(fillClip);
		pulse.setFromValue(1);
		pulse.setToValue(0.3);
		pulse.setAutoReverse(true);
		pulse.setCycleCount(Animation.INDEFINITE);
		getChildren().addAll(border, fill, percent);
		indicator.progressProperty().addListener(o -> update());
		update();
	}

	private void update() {
		FillProgressIndicator indicator = getSkinnable();
		if (indicator.isIndeterminate()) {
			percent.setText("");
			pulse.play();
		} else {
			pulse.stop();
			fill.setOpacity(1);
			percent.setText(indicator.getProgress() + "%");
		}
		getSkinnable().requestLayout();
	}

	@Override
	protected void layoutChildren(double x, double y, double w, double h) {
		double radius = Math.min(w, h) / 2;
		double cx = x + w / 2, cy = y + h / 2;
		for (Circle c : new Circle[] { border, fill }) {
			c.setCenterX(cx);
			c.setCenterY(cy);
			c.setRadius(radius);
		}
		// The clip shows the lower part of the fill circle, as high as the progress share.
		double level = getSkinnable().isIndeterminate() ? 1 : getSkinnable().getProgress() / 100.0;
		// Example: a 100 by 100 area gives radius 50; progress 40 gives level 0.4 and height 40,
		// so the clip starts 10 px below the center and shows only the bottom 40 px of the fill.
		double height = 2 * radius * level;
		fillClip.setX(cx - radius);
		fillClip.setY(cy + radius - height);
		fillClip.setWidth(2 * radius);
		fillClip.setHeight(height);
		layoutInArea(percent, x, y, w, h, 0, HPos.CENTER, VPos.CENTER);
	}

	@Override
	protected double computePrefWidth(double height, double top, double right, double bottom, double left) {
		// 100 px plus the left and right insets; the height below is likewise 100 px plus the top
		// and bottom insets.
		return 100 + left + right;
	}

	@Override
	protected double computePrefHeight(double width, double top, double right, double bottom, double left) {
		return 100 + top + bottom;
	}
}
