/*
 * Each constant names a query and carries its SQL file name, which Queries prefixes with
 * "/query/".
 */
package rs.dorvenor.master.queries;

public enum QueryName {
    INSERT_IMAGES("images.sql"),
    DONOS("donos.sql")
    ;

    private String path;

    QueryName(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }
}
