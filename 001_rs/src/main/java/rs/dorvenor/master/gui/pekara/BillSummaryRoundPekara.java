/*
 * Supplies BillSummaryRound with bakery rows: the base constructor calls newItem for each
 * RoundItem and pins each row's height from height, and the base's refresh, select and color loops
 * reach every BillSummaryItemPekara through these one-line hooks.
 */
package rs.dorvenor.master.gui.pekara;

import java.util.ArrayList;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.Round;
import rs.dorvenor.master.dal.RoundItem;
import rs.dorvenor.master.dal.product.AditionalField;
import rs.dorvenor.master.gui.BillSummaryRound;

/** The rows of one round of a bill (see BillSummaryRound), one BillSummaryItemPekara per RoundItem. */
public class BillSummaryRoundPekara extends BillSummaryRound<BillSummaryItemPekara> {

	public BillSummaryRoundPekara(Round round, Bill bill, ArrayList<AditionalField> aditionalColNames, ScreensController controller) {
		super(round, bill, aditionalColNames, controller);
	}

	@Override protected BillSummaryItemPekara newItem(RoundItem ri, Bill b, ArrayList<AditionalField> cols, ScreensController c) { return new BillSummaryItemPekara(ri, b, cols, c); }
	/**
	 * The base class sets min, pref and max height to this value, so an item whose own height is
	 * 30 with summaryItemHeight 40 gets exactly 40.
	 */
	@Override protected double height(BillSummaryItemPekara i) { return Math.max(i.getItemHeight(), BillSummaryItemPekara.summaryItemHeight); }
	@Override protected void refresh(BillSummaryItemPekara i, ScreensController c) { i.refresh(c); }
	@Override protected void unselect(BillSummaryItemPekara i) { i.unselectAll(); }
	@Override protected void uncolor(BillSummaryItemPekara i) { i.uncolorAll(); }
	/**
	 * A row counts as selected when it has any selected items, so the base's getSelectedItemIndex
	 * returns the first such row.
	 */
	@Override protected boolean isSelected(BillSummaryItemPekara i) { return i.hasSelectedItems(); }
	@Override protected boolean isColored(BillSummaryItemPekara i) { return i.hasColoredItems(); }
	@Override protected void select(BillSummaryItemPekara i) { i.setSelected(true); }
	@Override protected void color(BillSummaryItemPekara i) { i.setLastColored(true); }
	@Override protected RoundItem getRoundItem(BillSummaryItemPekara i) { return i.getRoundItem(); }
}
