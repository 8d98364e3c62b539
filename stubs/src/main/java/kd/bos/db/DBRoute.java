// Stand-in for the Kingdee Cosmic platform (kd.bos): names the database a statement runs on (one H2 database per route key).
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        if (routeKey == null || routeKey.trim().isEmpty()) {
            throw new IllegalArgumentException("route key is empty");
        }
        this.routeKey = routeKey.trim();
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
