/*
 * Bean for one row of the MATERIALS table of the material export call. Its type description,
 * filled in the static block, tells the Axis bean serializer to map each of the six String fields
 * to an unqualified, optional xsd:string element of the same name, in declared order.
 */
package functions.rfc.sap.document.sap_com.material;

import javax.xml.namespace.QName;

import org.apache.axis.description.ElementDesc;
import org.apache.axis.description.TypeDesc;

/**
 * One material row of the MATERIALS table from ZRETAIL_MATERIAL_EXPORT: material number (MATNR),
 * name (MAKTX), EAN (EAN11), base unit (MEINS), deletion flag (LVORM) and material group (MATKL).
 */
public class ZRETAIL_MAT_EXP_LINE implements java.io.Serializable {

	private String MATNR;
	private String MAKTX;
	private String EAN11;
	private String MEINS;
	private String LVORM;
	private String MATKL;

	public String getMATNR() { return MATNR; }
	public void setMATNR(String MATNR) { this.MATNR = MATNR; }
	public String getMAKTX() { return MAKTX; }
	public void setMAKTX(String MAKTX) { this.MAKTX = MAKTX; }
	public String getEAN11() { return EAN11; }
	public void setEAN11(String EAN11) { this.EAN11 = EAN11; }
	public String getMEINS() { return MEINS; }
	public void setMEINS(String MEINS) { this.MEINS = MEINS; }
	public String getLVORM() { return LVORM; }
	public void setLVORM(String LVORM) { this.LVORM = LVORM; }
	public String getMATKL() { return MATKL; }
	public void setMATKL(String MATKL) { this.MATKL = MATKL; }

	@Override
	public String toString() {
		return "ZRETAIL_MAT_EXP_LINE[MATNR=" + MATNR + ", MAKTX=" + MAKTX + ", EAN11=" + EAN11 + ", MEINS=" + MEINS + ", LVORM=" + LVORM + ", MATKL=" + MATKL + "]";
	}

	/**
	 * Built here directly rather than through ZRETAIL_SALE_LINE.typeDesc, so all six fields stay
	 * strings and none is typed as decimal.
	 */
	private static final TypeDesc typeDesc = new TypeDesc(ZRETAIL_MAT_EXP_LINE.class, true);

	// Unqualified optional string elements in this order, as in the SAP structure.
	static {
		typeDesc.setXmlType(new QName("urn:sap-com:document:sap:rfc:functions", "ZRETAIL_MAT_EXP_LINE"));
		// The element order of the XML follows this array, so a new field has to go where it
		// appears in the remote structure.
		for (String f : new String[] { "MATNR", "MAKTX", "EAN11", "MEINS", "LVORM", "MATKL" }) {
			ElementDesc e = new ElementDesc();
			e.setFieldName(f);
			e.setXmlName(new QName("", f));
			e.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "string"));
			// Optional: a row without, say, LVORM leaves that field null.
			e.setMinOccurs(0);
			e.setNillable(false);
			typeDesc.addFieldDesc(e);
		}
	}

	/**
	 * Axis finds this static method by its name when it serializes or deserializes the bean.
	 */
	public static TypeDesc getTypeDesc() {
		return typeDesc;
	}
}
