/*
 * Keeps running totals of purchase, sell and difference values, plus a fixed total label. Each
 * setter adds its argument to the current total instead of replacing it, so totals grow with every
 * call; roundOnTwo then rounds all three to two decimals.
 */
package rs.dorvenor.master.dal.summary;

import rs.dorvenor.master.dal.Settings;

public class RazlikaUCenuSummary {
	
	
	
	private final String total = "Ukupno";
	private double purchaceValueTotal;
	private double sellValueTotal;
	private double differeneceValueTotal;
	
	public double getPurchaceValueTotal() {
		return purchaceValueTotal;
	}
	
	/**
	 * Adds rather than assigns: calls with 10.5 and then 4.25 leave the total at 14.75.
	 */
	public void setPurchaceValueTotal(double purchaceValueTotal ) {
		this.purchaceValueTotal += purchaceValueTotal;
	}
	
	public double getSellValueTotal() {
		return sellValueTotal;
	}
	
	public void setSellValueTotal( double sellValueTotal) {
		this.sellValueTotal += sellValueTotal;
	}
	
	public double getDiffereneceValueTotal() {
		return differeneceValueTotal;
	}
	
	public void setDiffereneceValueTotal(double differeneceValueTotal) {
		this.differeneceValueTotal += differeneceValueTotal;
	}
	
	public void roundOnTwo(){
		this.purchaceValueTotal = Settings.round(purchaceValueTotal, 2);
		this.sellValueTotal = Settings.round(sellValueTotal, 2);
		this.differeneceValueTotal = Settings.round(differeneceValueTotal, 2);
		
	}

	
	public String getTotal() {
		return total;
	}
}
