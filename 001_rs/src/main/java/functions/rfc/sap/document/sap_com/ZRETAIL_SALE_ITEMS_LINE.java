/*
 * Bean for one row of the SALE_ITEMS table in the sale response, filled by the bean deserializer
 * that the sale stub registers for it. Its fields and type description match the request line,
 * only under a different XML type name.
 */
package functions.rfc.sap.document.sap_com;

import java.math.BigDecimal;

import org.apache.axis.description.TypeDesc;

/**
 * One line of the SALE_ITEMS table ZRETAIL_SALE answers with: the booked item, EAN, batch,
 * quantity and unit.
 */
public class ZRETAIL_SALE_ITEMS_LINE implements java.io.Serializable {

	private String ITEM;
	private String EAN11;
	private String ZZLICHA;
	/**
	 * Mapped to an xsd:decimal element, since QUANTITY is one of the names the shared helper
	 * treats as decimal.
	 */
	private BigDecimal QUANTITY;
	private String UOM;

	public String getITEM() { return ITEM; }
	public void setITEM(String ITEM) { this.ITEM = ITEM; }
	public String getEAN11() { return EAN11; }
	public void setEAN11(String EAN11) { this.EAN11 = EAN11; }
	public String getZZLICHA() { return ZZLICHA; }
	public void setZZLICHA(String ZZLICHA) { this.ZZLICHA = ZZLICHA; }
	public BigDecimal getQUANTITY() { return QUANTITY; }
	public void setQUANTITY(BigDecimal QUANTITY) { this.QUANTITY = QUANTITY; }
	public String getUOM() { return UOM; }
	public void setUOM(String UOM) { this.UOM = UOM; }

	@Override
	public String toString() {
		return "ZRETAIL_SALE_ITEMS_LINE[ITEM=" + ITEM + ", EAN11=" + EAN11 + ", ZZLICHA=" + ZZLICHA + ", QUANTITY=" + QUANTITY + ", UOM=" + UOM + "]";
	}

	/**
	 * Every element is optional, so a row that lacks, say, ZZLICHA keeps that field null.
	 */
	private static final TypeDesc typeDesc = ZRETAIL_SALE_LINE.typeDesc(ZRETAIL_SALE_ITEMS_LINE.class, "ZRETAIL_SALE_ITEMS_LINE", "ITEM", "EAN11", "ZZLICHA", "QUANTITY", "UOM");

	public static TypeDesc getTypeDesc() {
		return typeDesc;
	}
}
