package rs.dorvenor.master.tablemodels;

/**
 * Holds one row for a table of additional fields: a field and its chosen detail, each kept as both
 * a display name and an id.
 */
public class AditionalFieldTableModel 
{
	private String aditionalFieldName;
	private String aditionalFieldDetailName;
	/**
	 * Ids are primitive longs, so an unset id reads as 0 and cannot be null.
	 */
	private long aditionalFieldId;
	private long aditionalFieldDetailId;
	/**
	 * @return the aditionalFieldName
	 */
	public String getAditionalFieldName() {
		return aditionalFieldName;
	}
	/**
	 * @param aditionalFieldName the aditionalFieldName to set
	 */
	public void setAditionalFieldName(String aditionalFieldName) {
		this.aditionalFieldName = aditionalFieldName;
	}
	/**
	 * @return the aditionalFieldDetailName
	 */
	public String getAditionalFieldDetailName() {
		return aditionalFieldDetailName;
	}
	/**
	 * @param aditionalFieldDetailName the aditionalFieldDetailName to set
	 */
	public void setAditionalFieldDetailName(String aditionalFieldDetailName) {
		this.aditionalFieldDetailName = aditionalFieldDetailName;
	}
	/**
	 * @return the aditionalFieldId
	 */
	public long getAditionalFieldId() {
		return aditionalFieldId;
	}
	/**
	 * @param aditionalFieldId the aditionalFieldId to set
	 */
	public void setAditionalFieldId(long aditionalFieldId) {
		this.aditionalFieldId = aditionalFieldId;
	}
	/**
	 * @return the aditionalFieldDetailId
	 */
	public long getAditionalFieldDetailId() {
		return aditionalFieldDetailId;
	}
	/**
	 * @param aditionalFieldDetailId the aditionalFieldDetailId to set
	 */
	public void setAditionalFieldDetailId(long aditionalFieldDetailId) {
		this.aditionalFieldDetailId = aditionalFieldDetailId;
	}

}
