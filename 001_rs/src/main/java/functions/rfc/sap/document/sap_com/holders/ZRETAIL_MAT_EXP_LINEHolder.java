/*
 * Mutable holder for one material export line, letting a JAX-RPC call pass the line in and out
 * through a parameter.
 */
package functions.rfc.sap.document.sap_com.holders;

import functions.rfc.sap.document.sap_com.material.ZRETAIL_MAT_EXP_LINE;

import javax.xml.rpc.holders.Holder;

public final class ZRETAIL_MAT_EXP_LINEHolder implements Holder {

	public ZRETAIL_MAT_EXP_LINE value;

	public ZRETAIL_MAT_EXP_LINEHolder() {
	}

	public ZRETAIL_MAT_EXP_LINEHolder(ZRETAIL_MAT_EXP_LINE value) {
		this.value = value;
	}

}
