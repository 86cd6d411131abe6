/* Stand-in for the host platform's API: a database route; every route leads to the host's one H2 database. */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute basedata = new DBRoute("basedata");
    private final String name;

    public DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    public String getRouteKey() {
        return name;
    }
}
