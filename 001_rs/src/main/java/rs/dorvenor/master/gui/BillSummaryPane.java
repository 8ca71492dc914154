package rs.dorvenor.master.gui;

import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.Round;
import rs.dorvenor.master.dal.RoundItem;
import rs.dorvenor.master.dal.product.AditionalField;

/**
 * A till's view of the current bill: the column header on top, one round R per round of the
 * bill (its rows scroll) and the totals panel at the bottom. The controller hands it the bill
 * with setBill after every change and refreshes it; the selected row is found with
 * locateSelected and read through the selected round and item indexes. Each till's subclass
 * makes its own header, rounds and totals panel (kept in a static field its rows refresh).
 */
public abstract class BillSummaryPane<R extends BillSummaryRound<I>, I extends GridPane> extends BorderPane {

	private ArrayList<AditionalField> additionalColNames = new ArrayList<>();
	private ArrayList<R> roundList = new ArrayList<>();
	private VBox roundBox = new VBox();
	private ScrollPane scrollPane = new ScrollPane(roundBox);
	private Bill bill;
	private ScreensController controller;
	private int selectedRoundIndex = -1;
	private int selectedItemIndex = -1;

	/**
	 * Abstract methods run here before the subclass's own fields are set, which is why the totals
	 * panel lives in a static field.
	 */
	protected BillSummaryPane() {
		Region sum = newSum();
		getStyleClass().add("billSummaryPane");
		scrollPane.setFitToWidth(true);
		scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		scrollPane.setFocusTraversable(false);
		setTop(newHeader(additionalColNames));
		setCenter(scrollPane);
		setBottom(sum);
	}

	/** Makes the totals panel and keeps it as the one the rows refresh. */
	protected abstract Region newSum();
	/** The totals panel the rows refresh (the one of the pane last built). */
	protected abstract Region sum();
	protected abstract void refreshSum(Bill bill, ScreensController controller);
	protected abstract void refreshSum(Bill bill, RoundItem roundItem);
	protected abstract Region newHeader(ArrayList<AditionalField> additionalColNames);
	protected abstract R newRound(Round round, Bill bill, ArrayList<AditionalField> additionalColNames, ScreensController controller);

	/** Extra product fields shown as columns between the name and the quantity. */
	public void setAdditionalColNames(ArrayList<AditionalField> additionalColNames) {
		// A null list means no extra columns. Rows are rebuilt too, as their columns follow the
		// header.
		this.additionalColNames = additionalColNames == null ? new ArrayList<>() : additionalColNames;
		setTop(newHeader(this.additionalColNames));
		if (bill != null) {
			setBill(bill, controller);
		}
	}

	/** Rebuilds the rows from the bill's rounds and items and refreshes rows and totals. */
	public void setBill(Bill bill, ScreensController controller) {
		this.bill = bill;
		this.controller = controller;
		// Rows are rebuilt from scratch, dropping their selection and coloring; the stored indexes
		// are kept.
		roundList.clear();
		roundBox.getChildren().clear();
		// bill must not be null.
		for (Round round : bill.getRoundList()) {
			R r = newRound(round, bill, additionalColNames, controller);
			roundList.add(r);
			roundBox.getChildren().add(r);
		}
		refresh(controller);
		// New items are added at the end, so the end is kept in view.
		scrollPane.layout();
		scrollPane.setVvalue(scrollPane.getVmax());
	}

	public Bill getBill() {
		return bill;
	}

	/** Recomputes every row and the totals of the whole bill. */
	public void refresh(ScreensController controller) {
		this.controller = controller;
		// Before any setBill only the controller is stored.
		if (bill == null) {
			return;
		}
		for (R r : roundList) {
			r.refresh(controller);
		}
		refreshSum(bill, controller);
	}

	public ArrayList<R> getRoundList() {
		return roundList;
	}

	public int getSelectedItemIndex() {
		return selectedItemIndex;
	}

	/** Sets the index of the selected item; -1 also clears the selection shown. */
	public void setSelectedItemIndex(int selectedItemIndex) {
		this.selectedItemIndex = selectedItemIndex;
		if (selectedItemIndex == -1) {
			for (R r : roundList) {
				r.unselectAll();
			}
		}
	}

	public int getSelectedRoundIndex() {
		return selectedRoundIndex;
	}

	/**
	 * Shows the item at the selected item index as selected (in the selected round, or the first
	 * one) and the totals for that item, as a click on the row does.
	 */
	public void setSelectedItemSelected() {
		// No selected round means the first one.
		int roundIndex = selectedRoundIndex < 0 ? 0 : selectedRoundIndex;
		if (roundIndex >= roundList.size()) {
			return;
		}
		R round = roundList.get(roundIndex);
		I item = round.select(selectedItemIndex);
		if (item != null) {
			selectedRoundIndex = roundIndex;
			refreshSum(bill, round.getRoundItem(item));
			scrollTo(item);
		} else {
			// An index the round does not have clears the selection index.
			selectedItemIndex = -1;
		}
	}

	/** Finds the selected row and takes its round and item indexes (-1 and -1 when none is). */
	public void locateSelected() {
		selectedRoundIndex = -1;
		selectedItemIndex = -1;
		for (int i = 0; i < roundList.size(); i++) {
			int index = roundList.get(i).getSelectedItemIndex();
			if (index != -1) {
				selectedRoundIndex = i;
				selectedItemIndex = index;
				// The first round with a selected row wins.
				return;
			}
		}
	}

	public void unselectAll() {
		setSelectedItemIndex(-1);
	}

	public void uncolorAll() {
		for (R r : roundList) {
			r.uncolorAll();
		}
	}

	/** Colors the item at the index of the first round, the one whose quantity was just raised. */
	public void setColoredByIndex(int index) {
		if (!roundList.isEmpty()) {
			// Only the first round is colored.
			roundList.get(0).color(index);
			scrollTo(roundList.get(0).getRow(index));
		}
	}

	/** Colors the last item of the last round, the one just added. */
	public void setLastColored() {
		// Walks back past empty rounds to the last one that has items.
		for (int i = roundList.size() - 1; i >= 0; i--) {
			int last = roundList.get(i).getItemList().size() - 1;
			if (last >= 0) {
				roundList.get(i).color(last);
				scrollTo(roundList.get(i).getRow(last));
				return;
			}
		}
	}

	/** Fits the header, rows and totals to the pane's width. */
	public void setPaneWidth(double width) {
		((Region) getTop()).setPrefWidth(width);
		roundBox.setPrefWidth(width);
		sum().setPrefWidth(width);
	}

	private void scrollTo(Node row) {
		// Nothing to scroll while all rows fit in the viewport, which also keeps the divisor below
		// positive.
		if (row == null || roundBox.getHeight() <= scrollPane.getViewportBounds().getHeight()) {
			return;
		}
		// The row's top within roundBox: its top in its round plus the round's top, which assumes
		// the row's parent sits directly in roundBox.
		double y = row.getBoundsInParent().getMinY() + row.getParent().getBoundsInParent().getMinY();
		// Example: rows 1000 high, viewport 400, row at 300 gives 300 / 600 = half of Vmax.
		scrollPane.setVvalue(y / (roundBox.getHeight() - scrollPane.getViewportBounds().getHeight()) * scrollPane.getVmax());
	}
}
