/*
 * Mutable holder for an array of price list lines, letting a JAX-RPC operation return the table
 * through a parameter.
 */
package functions.rfc.sap.document.sap_com.holders;

import functions.rfc.sap.document.sap_com.ZRETAIL_PRICE_LIST_LINE;

import javax.xml.rpc.holders.Holder;

public final class ZRETAIL_PRICE_LIST_TTHolder implements Holder {

	public ZRETAIL_PRICE_LIST_LINE[] value;

	public ZRETAIL_PRICE_LIST_TTHolder() {
	}

	public ZRETAIL_PRICE_LIST_TTHolder(ZRETAIL_PRICE_LIST_LINE[] value) {
		this.value = value;
	}

}
