// Stand-in for the host's kd.bos.db.DBRoute: named routes, all served by the one stand-in database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute permission = new DBRoute("sys");
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute basedata = new DBRoute("sys");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
