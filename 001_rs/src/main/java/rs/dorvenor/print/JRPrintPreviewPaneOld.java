package rs.dorvenor.print;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * The older form of the print preview: the same tool bar, with all the report's pages shown one
 * below the other in one scrolling column instead of page by page.
 */
public class JRPrintPreviewPaneOld extends JRPrintPreviewPane {

	public JRPrintPreviewPaneOld(JasperPrint jasperPrint) {
		// Passes true, so the paging buttons are hidden and every page is drawn.
		super(jasperPrint, true);
	}
}
