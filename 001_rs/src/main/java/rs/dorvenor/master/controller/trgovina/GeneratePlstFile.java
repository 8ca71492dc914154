package rs.dorvenor.master.controller.trgovina;

import java.util.Objects;

/**
 * One weighed product for the label scale files (plst.txt and plu.txt, written to the folder of
 * the setting "PlstPutanja"): the fields of a line, already in the scale's text form. Two entries
 * are the same when product and code match, so the newest price read first is the one kept.
 */
public class GeneratePlstFile {

	private Long idProduct;
	private String groupDetartment;
	private String codeProduct;
	private String typeProduct;
	private String numberCountPackage;
	private String price;
	private String expirationDate;
	private String barCode;
	private String nameProduct;

	public Long getIdProduct() { return idProduct; }
	public void setIdProduct(Long idProduct) { this.idProduct = idProduct; }
	public String getGroupDetartment() { return groupDetartment; }
	public void setGroupDetartment(String groupDetartment) { this.groupDetartment = groupDetartment; }
	public String getCodeProduct() { return codeProduct; }
	public void setCodeProduct(String codeProduct) { this.codeProduct = codeProduct; }
	public String getTypeProduct() { return typeProduct; }
	public void setTypeProduct(String typeProduct) { this.typeProduct = typeProduct; }
	public String getNumberCountPackage() { return numberCountPackage; }
	public void setNumberCountPackage(String numberCountPackage) { this.numberCountPackage = numberCountPackage; }
	public String getPrice() { return price; }
	public void setPrice(String price) { this.price = price; }
	public String getExpirationDate() { return expirationDate; }
	public void setExpirationDate(String expirationDate) { this.expirationDate = expirationDate; }
	public String getBarCode() { return barCode; }
	public void setBarCode(String barCode) { this.barCode = barCode; }
	public String getNameProduct() { return nameProduct; }
	public void setNameProduct(String nameProduct) { this.nameProduct = nameProduct; }

	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so equals(null) returns false.
		if (!(o instanceof GeneratePlstFile)) {
			return false;
		}
		GeneratePlstFile other = (GeneratePlstFile) o;
		// Only product id and code take part: two entries that differ in price, name or barcode
		// are equal, so a Set keeps whichever was added first.
		return Objects.equals(idProduct, other.idProduct) && Objects.equals(codeProduct, other.codeProduct);
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals; changing one without the other breaks HashSet
		// and HashMap look-ups.
		return Objects.hash(idProduct, codeProduct);
	}
}
