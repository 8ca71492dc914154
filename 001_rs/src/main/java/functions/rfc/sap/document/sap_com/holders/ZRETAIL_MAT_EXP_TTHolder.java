/*
 * Mutable holder for an array of material export lines, used as the in-out parameter of the
 * material export call.
 */
package functions.rfc.sap.document.sap_com.holders;

import functions.rfc.sap.document.sap_com.material.ZRETAIL_MAT_EXP_LINE;

import javax.xml.rpc.holders.Holder;

public final class ZRETAIL_MAT_EXP_TTHolder implements Holder {

	public ZRETAIL_MAT_EXP_LINE[] value;

	public ZRETAIL_MAT_EXP_TTHolder() {
	}

	public ZRETAIL_MAT_EXP_TTHolder(ZRETAIL_MAT_EXP_LINE[] value) {
		this.value = value;
	}

}
