/*
 * Round progress control that keeps a ring width and builds its own skin: a circle track, an open
 * arc starting at the top, and a centered percent label. Progress changes run update, which sets
 * the arc's length and text or starts the spin. Ring width changes only ask for layout, since
 * layoutChildren reads the width to size both shapes.
 */
package rs.dorvenor.master.gui;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.control.Label;
import javafx.scene.control.Skin;
import javafx.scene.control.SkinBase;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

/**
 * Progress shown as a ring that closes clockwise with the percentage in its middle; while
 * indeterminate a quarter ring turns round.
 */
public class RingProgressIndicator extends ProgressCircleIndicator {

	/**
	 * Stroke width in px of both track and arc; 10 unless set.
	 */
	private final DoubleProperty ringWidth = new SimpleDoubleProperty(10);

	public RingProgressIndicator() {
		getStyleClass().add("ringindicator");
	}

	public double getRingWidth() {
		return ringWidth.get();
	}

	public void setRingWidth(double value) {
		ringWidth.set(value);
	}

	public DoubleProperty ringWidthProperty() {
		return ringWidth;
	}

	@Override
	protected Skin<?> createDefaultSkin() {
		return new SkinBase<RingProgressIndicator>(this) {
			private final Circle track = new Circle();
			private final Arc arc = new Arc();
			private final Label percent = new Label();
			private final RotateTransition spin = new RotateTransition(Duration.seconds(1.5), arc);

			{
				track.getStyleClass().add("ring-track");
				track.setFill(null);
				arc.getStyleClass().add("ring-fill");
				arc.setType(ArcType.OPEN);
				arc.setFill(null);
				// 90 degrees is the top of the circle; JavaFX counts angles counterclockwise, so
				// the negative lengths set in update draw clockwise from there.
				arc.setStartAngle(90);
				percent.getStyleClass().add("ring-percent");
				// Turns the arc by 360 degrees every 1.5 s at even speed, repeating until update
				// stops it.
				spin.setByAngle(360);
				spin.setCycleCount(Animation.INDEFINITE);
				spin.setInterpolator(Interpolator.LINEAR);
				getChildren().addAll(track, arc, percent);
				getSkinnable().progressProperty().addListener(o -> update());
				getSkinnable().ringWidthProperty().addListener(o -> getSkinnable().requestLayout());
				update();
			}

			private void update() {
				RingProgressIndicator control = getSkinnable();
				if (control.isIndeterminate()) {
					arc.setLength(-90);
					percent.setText("");
					spin.play();
				} else {
					spin.stop();
					// A stopped RotateTransition leaves the arc at whatever angle it reached, so
					// the rotation is reset before a fixed length is shown.
					arc.setRotate(0);
					// 3.6 degrees per percent: progress 25 gives -90, a quarter ring from the top
					// to the right side, and 100 gives the full circle.
					arc.setLength(-3.6 * control.getProgress());
					percent.setText(control.getProgress() + "%");
				}
			}

			@Override
			protected void layoutChildren(double x, double y, double w, double h) {
				double width = getSkinnable().getRingWidth();
				// The stroke is centered on the outline, so half the width is taken off to keep it
				// inside the area: 100 by 100 with width 10 gives radius 45; the max keeps the
				// radius at zero when the width exceeds the area.
				double radius = Math.max(0, Math.min(w, h) / 2 - width / 2);
				double cx = x + w / 2, cy = y + h / 2;
				track.setCenterX(cx);
				track.setCenterY(cy);
				track.setRadius(radius);
				track.setStrokeWidth(width);
				arc.setCenterX(cx);
				arc.setCenterY(cy);
				arc.setRadiusX(radius);
				arc.setRadiusY(radius);
				arc.setStrokeWidth(width);
				layoutInArea(percent, x, y, w, h, 0, javafx.geometry.HPos.CENTER, javafx.geometry.VPos.CENTER);
			}

			@Override
			protected double computePrefWidth(double height, double top, double right, double bottom, double left) {
				return 100 + left + right;
			}

			@Override
			protected double computePrefHeight(double width, double top, double right, double bottom, double left) {
				return 100 + top + bottom;
			}
		};
	}
}
