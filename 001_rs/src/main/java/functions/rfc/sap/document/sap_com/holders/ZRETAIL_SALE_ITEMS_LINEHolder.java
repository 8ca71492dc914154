/*
 * Mutable holder for one sale item line, allowing a JAX-RPC call to pass that line back through
 * its parameter.
 */
package functions.rfc.sap.document.sap_com.holders;

import functions.rfc.sap.document.sap_com.ZRETAIL_SALE_ITEMS_LINE;

import javax.xml.rpc.holders.Holder;

public final class ZRETAIL_SALE_ITEMS_LINEHolder implements Holder {

	public ZRETAIL_SALE_ITEMS_LINE value;

	public ZRETAIL_SALE_ITEMS_LINEHolder() {
	}

	public ZRETAIL_SALE_ITEMS_LINEHolder(ZRETAIL_SALE_ITEMS_LINE value) {
		this.value = value;
	}

}
