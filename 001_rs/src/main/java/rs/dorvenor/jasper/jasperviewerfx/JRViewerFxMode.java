package rs.dorvenor.jasper.jasperviewerfx;

/**
 * Selects how a report opens in the JavaFX viewer.
 */
public enum JRViewerFxMode {
    /**
     * Mode in which the report is opened in the print preview dialog ready to print
     */
    REPORT_PRINT,
    /**
     * Mode in which the report is shown in a window in the report viewer
     */
    REPORT_VIEW
}
