/*
 * Gives BillSummaryRound its till rows: the base constructor calls newItem once per RoundItem and
 * fixes each row's height from height, and the base's refresh, selection and coloring loops act on
 * every BillSummaryItemTrgovina through these one-line hooks.
 */
package rs.dorvenor.master.gui.trgovina;

import java.util.ArrayList;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.Round;
import rs.dorvenor.master.dal.RoundItem;
import rs.dorvenor.master.dal.product.AditionalField;
import rs.dorvenor.master.gui.BillSummaryRound;

/** The rows of one round of a bill (see BillSummaryRound), one BillSummaryItemTrgovina per RoundItem. */
public class BillSummaryRoundTrgovina extends BillSummaryRound<BillSummaryItemTrgovina> {

	public BillSummaryRoundTrgovina(Round round, Bill bill, ArrayList<AditionalField> aditionalColNames, ScreensController controller) {
		super(round, bill, aditionalColNames, controller);
	}

	@Override protected BillSummaryItemTrgovina newItem(RoundItem ri, Bill b, ArrayList<AditionalField> cols, ScreensController c) { return new BillSummaryItemTrgovina(ri, b, cols, c); }
	/**
	 * The base class pins min, pref and max height to this value, so an item whose own height is
	 * 25 with summaryItemHeight 40 ends up exactly 40 high.
	 */
	@Override protected double height(BillSummaryItemTrgovina i) { return Math.max(i.getItemHeight(), BillSummaryItemTrgovina.summaryItemHeight); }
	@Override protected void refresh(BillSummaryItemTrgovina i, ScreensController c) { i.refresh(c); }
	@Override protected void unselect(BillSummaryItemTrgovina i) { i.unselectAll(); }
	@Override protected void uncolor(BillSummaryItemTrgovina i) { i.uncolorAll(); }
	@Override protected boolean isSelected(BillSummaryItemTrgovina i) { return i.hasSelectedItems(); }
	/**
	 * A row counts as colored when any of its items is colored, so the base's hasColoredItems is
	 * true once one row reports it.
	 */
	@Override protected boolean isColored(BillSummaryItemTrgovina i) { return i.hasColoredItems(); }
	@Override protected void select(BillSummaryItemTrgovina i) { i.setSelected(true); }
	@Override protected void color(BillSummaryItemTrgovina i) { i.setLastColored(true); }
	@Override protected RoundItem getRoundItem(BillSummaryItemTrgovina i) { return i.getRoundItem(); }
}
