// Stand-in for the host platform's kd.bos.db.DBRoute; every route leads to the one stand-in database.
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
