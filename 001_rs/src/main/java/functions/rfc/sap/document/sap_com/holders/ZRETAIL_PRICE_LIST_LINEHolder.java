/*
 * Mutable holder for a single price list line, so a JAX-RPC operation can hand the line back
 * through a parameter.
 */
package functions.rfc.sap.document.sap_com.holders;

import functions.rfc.sap.document.sap_com.ZRETAIL_PRICE_LIST_LINE;

import javax.xml.rpc.holders.Holder;

public final class ZRETAIL_PRICE_LIST_LINEHolder implements Holder {

	public ZRETAIL_PRICE_LIST_LINE value;

	public ZRETAIL_PRICE_LIST_LINEHolder() {
	}

	public ZRETAIL_PRICE_LIST_LINEHolder(ZRETAIL_PRICE_LIST_LINE value) {
		this.value = value;
	}

}
