package rs.dorvenor.master.gui.pekara;

import java.util.ArrayList;

import javafx.scene.layout.Region;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.Round;
import rs.dorvenor.master.dal.RoundItem;
import rs.dorvenor.master.dal.product.AditionalField;
import rs.dorvenor.master.gui.BillSummaryPane;

/**
 * The bakery till's view of the current bill (see BillSummaryPane) with BillSummaryHeaderPekara,
 * BillSummaryRoundPekara and BillSummarySumPekara.
 */
public class BillSummaryPanePekara extends BillSummaryPane<BillSummaryRoundPekara, BillSummaryItemPekara> {

	/** Totals panel of the pane last built; the rows refresh it when they are clicked. */
	private static BillSummarySumPekara bss;

	public static BillSummarySumPekara getBss() {
		// Before any pane is built, a standalone panel is made; newSum later replaces it, so a
		// reference taken earlier can point to a panel that is not shown.
		if (bss == null) {
			bss = new BillSummarySumPekara();
		}
		return bss;
	}

	/**
	 * Each new pane replaces the static panel; sum and both refreshSum methods always use the one
	 * built last.
	 */
	@Override protected Region newSum() { return bss = new BillSummarySumPekara(); }
	@Override protected Region sum() { return bss; }
	@Override protected void refreshSum(Bill b, ScreensController c) { bss.refresh(b, c); }
	@Override protected void refreshSum(Bill b, RoundItem ri) { bss.refresh(b, ri); }
	@Override protected Region newHeader(ArrayList<AditionalField> cols) { return new BillSummaryHeaderPekara(cols); }
	@Override protected BillSummaryRoundPekara newRound(Round r, Bill b, ArrayList<AditionalField> cols, ScreensController c) { return new BillSummaryRoundPekara(r, b, cols, c); }
}
