/*
 * Java bean for one price-list row returned by the price list call: the getters and setters carry
 * the five values, and the static type description tells the Axis bean serializer which XML
 * element each field maps to.
 */
package functions.rfc.sap.document.sap_com;

import java.math.BigDecimal;

import org.apache.axis.description.TypeDesc;

/**
 * One row of the PRICE_LIST table from ZRETAIL_PRICE_LIST: material number (MATNR), price
 * (KBETR), its unit (KMEIN), currency (KONWA) and price unit (KPEIN).
 */
public class ZRETAIL_PRICE_LIST_LINE implements java.io.Serializable {

	private String MATNR;
	/**
	 * Written as an xsd:decimal element because its name matches the pattern in
	 * ZRETAIL_SALE_LINE.typeDesc; KPEIN is treated the same way.
	 */
	private BigDecimal KBETR;
	private String KMEIN;
	private String KONWA;
	private BigDecimal KPEIN;

	public String getMATNR() { return MATNR; }
	public void setMATNR(String MATNR) { this.MATNR = MATNR; }
	public BigDecimal getKBETR() { return KBETR; }
	public void setKBETR(BigDecimal KBETR) { this.KBETR = KBETR; }
	public String getKMEIN() { return KMEIN; }
	public void setKMEIN(String KMEIN) { this.KMEIN = KMEIN; }
	public String getKONWA() { return KONWA; }
	public void setKONWA(String KONWA) { this.KONWA = KONWA; }
	public BigDecimal getKPEIN() { return KPEIN; }
	public void setKPEIN(BigDecimal KPEIN) { this.KPEIN = KPEIN; }

	@Override
	public String toString() {
		return "ZRETAIL_PRICE_LIST_LINE[MATNR=" + MATNR + ", KBETR=" + KBETR + ", KMEIN=" + KMEIN + ", KONWA=" + KONWA + ", KPEIN=" + KPEIN + "]";
	}

	/**
	 * Elements follow the order of the names given here, and each one may be absent, so a missing
	 * value leaves its field null.
	 */
	private static final TypeDesc typeDesc = ZRETAIL_SALE_LINE.typeDesc(ZRETAIL_PRICE_LIST_LINE.class, "ZRETAIL_PRICE_LIST_LINE", "MATNR", "KBETR", "KMEIN", "KONWA", "KPEIN");

	public static TypeDesc getTypeDesc() {
		return typeDesc;
	}
}
