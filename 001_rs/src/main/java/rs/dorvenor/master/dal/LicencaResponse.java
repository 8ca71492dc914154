/*
 * Holds a licence check reply: boxed licence and vatType flags, which may be null, and a message,
 * set through the constructor or one field at a time through setters.
 */
package rs.dorvenor.master.dal;

public class LicencaResponse {
	private Boolean licence;
	private Boolean vatType;
	private String message;
	
	public LicencaResponse() {
	}
	public LicencaResponse(Boolean licence, Boolean vatType, String message) {
		super();
		this.licence = licence;
		this.vatType = vatType;
		this.message = message;
	}
	public Boolean getLicence() {
		return licence;
	}
	public void setLicence(Boolean licence) {
		this.licence = licence;
	}
	public Boolean getVatType() {
		return vatType;
	}
	public void setVatType(Boolean vatType) {
		this.vatType = vatType;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}	
	
	
}
