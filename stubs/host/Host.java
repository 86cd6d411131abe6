/* Stand-in for the host platform's API: the host's state for one run: the scenario's context, what it printed, the database. */
package host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class Host {
    /** Orgs the user holds permissions on; null means every stored org. */
    public static List<Long> permOrgs;
    /** Whether the user is a super user (the scenario context's "superUser"). */
    public static boolean superUser;
    /** Permission items the user lacks (the scenario context's "deniedPerms"); every other one is granted. */
    public static final List<String> deniedPerms = new ArrayList<>();
    /** The forms that exist (the scenario's "forms"); null means every form. */
    public static List<String> forms;
    /** Whether printed lines also go to the standard output (the runner's main). */
    public static boolean echo;
    private static final List<String> LINES = java.util.Collections.synchronizedList(new ArrayList<>());
    private static Connection connection;
    private static int run;

    private Host() {
    }

    public static void print(String line) {
        LINES.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    public static List<String> lines() {
        synchronized (LINES) {
            return new ArrayList<>(LINES);
        }
    }

    /** Starts a new run: empty store, empty database, nothing printed. */
    public static void reset() {
        LINES.clear();
        permOrgs = null;
        forms = null;
        superUser = false;
        deniedPerms.clear();
        Store.reset();
        Operations.PLUGINS.clear();
        Meta.reset();
        HostView.reset();
        kd.bos.cache.CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().clear();
        try {
            if (connection != null) {
                connection.close();
            }
            connection = DriverManager.getConnection("jdbc:h2:mem:host" + (run++) + ";MODE=MySQL;DB_CLOSE_DELAY=-1");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Connection connection() {
        if (connection == null) {
            reset();
        }
        return connection;
    }
}
