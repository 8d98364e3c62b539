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
    public boolean equals(Object o) {
        return o instanceof DBRoute && ((DBRoute) o).routeKey.equals(routeKey);
    }

    @Override
    public int hashCode() {
        return routeKey.hashCode();
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
