package functions.rfc.sap.document.sap_com;

import java.math.BigDecimal;

import javax.xml.namespace.QName;

import org.apache.axis.description.ElementDesc;
import org.apache.axis.description.TypeDesc;

/**
 * One sold line sent to ZRETAIL_SALE: item number, EAN, batch (ZZLICHA), quantity and unit. The
 * type description gives Axis the unqualified element names of the SAP structure.
 */
public class ZRETAIL_SALE_LINE implements java.io.Serializable {

	private String ITEM;
	private String EAN11;
	private String ZZLICHA;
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
		return "ZRETAIL_SALE_LINE[ITEM=" + ITEM + ", EAN11=" + EAN11 + ", ZZLICHA=" + ZZLICHA + ", QUANTITY=" + QUANTITY + ", UOM=" + UOM + "]";
	}

	private static final TypeDesc typeDesc = typeDesc(ZRETAIL_SALE_LINE.class, "ZRETAIL_SALE_LINE", "ITEM", "EAN11", "ZZLICHA", "QUANTITY", "UOM");

	public static TypeDesc getTypeDesc() {
		return typeDesc;
	}

	/**
	 * Builds the Axis type description of an SAP structure: fields in the given order, as
	 * unqualified optional elements; QUANTITY, KBETR and KPEIN are decimals, the rest strings.
	 */
	static TypeDesc typeDesc(Class<?> cls, String type, String... fields) {
		TypeDesc td = new TypeDesc(cls, true);
		td.setXmlType(new QName("urn:sap-com:document:sap:rfc:functions", type));
		for (String f : fields) {
			ElementDesc e = new ElementDesc();
			e.setFieldName(f);
			// An empty namespace makes the element names unqualified, as the SAP structure
			// expects.
			e.setXmlName(new QName("", f));
			// Only these three names become xsd:decimal; any other field is sent as a string.
			// String.matches needs the whole name to match, so KBETR2 would stay a string.
			e.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", f.matches("QUANTITY|KBETR|KPEIN") ? "decimal" : "string"));
			// minOccurs 0 and not nillable: the element may be absent from the XML, but it is
			// never written as xsi:nil.
			e.setMinOccurs(0);
			e.setNillable(false);
			td.addFieldDesc(e);
		}
		return td;
	}
}
