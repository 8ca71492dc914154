/*
 * Mutable holder for an array of sale item lines; SaleClient passes one to the sale call and
 * returns its value afterward.
 */
package functions.rfc.sap.document.sap_com.holders;

import functions.rfc.sap.document.sap_com.ZRETAIL_SALE_ITEMS_LINE;

import javax.xml.rpc.holders.Holder;

public final class ZRETAIL_SALE_ITEMS_TTHolder implements Holder {

	public ZRETAIL_SALE_ITEMS_LINE[] value;

	public ZRETAIL_SALE_ITEMS_TTHolder() {
	}

	public ZRETAIL_SALE_ITEMS_TTHolder(ZRETAIL_SALE_ITEMS_LINE[] value) {
		this.value = value;
	}

}
