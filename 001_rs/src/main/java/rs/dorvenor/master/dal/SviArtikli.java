package rs.dorvenor.master.dal;

/**
 * Choice of a yes/no product filter: id "-1" all products, "0" no, "1" yes; the id is passed on as
 * the filter value. toString returns the name.
 */
public class SviArtikli {
	/**
	 * The id stays a string because it is passed on unchanged as the filter value ("-1", "0" or
	 * "1").
	 */
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns null until setName is called.
	 */
	@Override
	public String toString() {
		return name;
	}
}
