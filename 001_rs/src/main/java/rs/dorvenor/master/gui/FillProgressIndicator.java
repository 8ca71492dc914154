/*
 * Progress indicator that adds the fillprogress.css sheet and the fillindicator style class, and
 * draws itself through FillProgressIndicatorSkin rather than the parent class's skin.
 */
package rs.dorvenor.master.gui;

import javafx.scene.control.Skin;

public class FillProgressIndicator extends ProgressCircleIndicator {
    public FillProgressIndicator() {
        getStylesheets().add(RingProgressIndicator.class.getResource("/rs/dorvenor/master/css/trgovina/fillprogress.css").toExternalForm());
        getStyleClass().add("fillindicator");
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new FillProgressIndicatorSkin(this);
    }
}
