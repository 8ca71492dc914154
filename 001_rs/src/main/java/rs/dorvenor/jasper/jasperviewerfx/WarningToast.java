package rs.dorvenor.jasper.jasperviewerfx;

import javafx.concurrent.Task;

/**
 * Only the progress value of this task is used, to drive a fading warning.
 */
public class WarningToast extends Task<Void> {

    public WarningToast() {
        updateProgress(1, 1);
    }

    /**
     * Keeps the progress full for a moment, then counts it down to zero.
     */
    @Override
    protected Void call() throws Exception {
        updateProgress(1, 1);
        Thread.sleep(500);
        // Steps of 0.01 over roughly 100 updates, 20 ms apart, so the fade lasts about two seconds
        // after the half-second hold.
        for (double i = 1; i >= -0; i -= 0.01) {
            updateProgress(i, 1);
            Thread.sleep(20);
        }
        return null;
    }
}
