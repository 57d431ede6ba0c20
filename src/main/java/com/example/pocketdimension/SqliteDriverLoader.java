package com.example.pocketdimension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Ensures the SQLite JDBC driver is available at runtime.
 *
 * <p>This loader will:
 *
 * <ol>
 *   <li>Try {@link DriverManager#getDriver(String)} for jdbc:sqlite:</li>
 *   <li>If not found, ensure {@code lib/sqlite-jdbc-VERSION.jar} exists in the plugin data folder
 *       (downloading it from Maven Central if missing)</li>
 *   <li>Load the driver class in a dedicated URLClassLoader, then register a forwarding shim
 *       with {@link DriverManager}</li>
 * </ol>
 */
final class SqliteDriverLoader {

    private static final Object LOCK = new Object();
    private static volatile boolean initialized = false;
    private static final String SQLITE_JDBC_VERSION = "3.46.0.1";
    private static final String SQLITE_JDBC_JAR_NAME = "sqlite-jdbc-" + SQLITE_JDBC_VERSION + ".jar";
    private static final String SQLITE_JDBC_DOWNLOAD_URL =
            "https://repo1.maven.org/maven2/org/xerial/sqlite-jdbc/"
                    + SQLITE_JDBC_VERSION
                    + "/"
                    + SQLITE_JDBC_JAR_NAME;

    private SqliteDriverLoader() {}

    static void ensureLoaded(JavaPlugin plugin) throws Exception {
        if (initialized) {
            return;
        }
        synchronized (LOCK) {
            if (initialized) {
                return;
            }

            // If a driver for jdbc:sqlite: is already available, nothing else to do.
            if (hasSqliteDriver()) {
                initialized = true;
                return;
            }

            // Otherwise, download the sqlite-jdbc jar into the plugin data folder.
            File libDir = new File(plugin.getDataFolder(), "lib");
            if (!libDir.exists() && !libDir.mkdirs()) {
                throw new IllegalStateException("Could not create lib directory: " + libDir.getAbsolutePath());
            }

            File jarFile = new File(libDir, SQLITE_JDBC_JAR_NAME);
            if (!jarFile.exists()) {
                plugin.getLogger().warning("SQLite JDBC driver not found; downloading " + SQLITE_JDBC_JAR_NAME + "...");
                downloadTo(SQLITE_JDBC_DOWNLOAD_URL, jarFile);
            }

            loadDriverFromJar(jarFile);

            if (!hasSqliteDriver()) {
                throw new IllegalStateException("SQLite JDBC driver could not be loaded");
            }
            initialized = true;
        }
    }

    private static boolean hasSqliteDriver() {
        try {
            // Standard probe: if a driver can "accept" jdbc:sqlite:, DriverManager will return it
            // (if already registered). If none are registered yet, it will throw.
            DriverManager.getDriver("jdbc:sqlite:");
            return true;
        } catch (SQLException e) {
            // Fall back to class probe (driver might be present but not registered yet)
            try {
                Class.forName("org.sqlite.JDBC");
                DriverManager.getDriver("jdbc:sqlite:");
                return true;
            } catch (Throwable ignored) {
            }
            return false;
        }
    }

    private static void downloadTo(String url, File dest) throws Exception {
        URL u = new URL(url);
        // Written beside the jar first and renamed once complete, so an interrupted download never
        // stands under the final name that later starts trust.
        File part = new File(dest.getPath() + ".part");
        try (InputStream in = u.openStream();
                FileOutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) != -1) {
                out.write(buf, 0, r);
            }
        }
        Files.move(part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void loadDriverFromJar(File jarFile) throws Exception {
        URL jarUrl = jarFile.toURI().toURL();

        // Load org.sqlite.JDBC from the jar in a dedicated classloader that is parented by this
        // class's classloader.
        URLClassLoader driverLoader =
                new URLClassLoader(new URL[] {jarUrl}, SqliteDriverLoader.class.getClassLoader());

        Class<?> jdbcClass = Class.forName("org.sqlite.JDBC", true, driverLoader);
        Object instance = jdbcClass.getDeclaredConstructor().newInstance();
        if (!(instance instanceof Driver driver)) {
            throw new IllegalStateException("org.sqlite.JDBC is not a java.sql.Driver");
        }

        // Register a forwarding shim instead of the real driver instance.
        DriverManager.registerDriver(new DriverShim(driver));

        // Size check on the jar; any failure here is ignored.
        try {
            if (jarFile.length() < 100_000L) {
                throw new IllegalStateException(
                        "Downloaded sqlite-jdbc jar looks too small: " + jarFile.length());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shim driver that forwards calls to the real driver instance; the real instance itself is
     * never registered with {@link DriverManager}.
     */
    private static final class DriverShim implements Driver {
        private final Driver delegate;

        private DriverShim(Driver delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean acceptsURL(String url) throws SQLException {
            return delegate.acceptsURL(url);
        }

        @Override
        public Connection connect(String url, Properties info) throws SQLException {
            return delegate.connect(url, info);
        }

        @Override
        public int getMajorVersion() {
            return delegate.getMajorVersion();
        }

        @Override
        public int getMinorVersion() {
            return delegate.getMinorVersion();
        }

        @Override
        public DriverPropertyInfo[] getPropertyInfo(String url,
                Properties info) throws SQLException {
            return delegate.getPropertyInfo(url, info);
        }

        @Override
        public boolean jdbcCompliant() {
            return delegate.jdbcCompliant();
        }

        // Invoked reflectively on the delegate.
        @Override
        public Logger getParentLogger() {
            try {
                return (Logger) Driver.class.getMethod("getParentLogger")
                        .invoke(delegate);
            } catch (Exception e) {
                throw new UnsupportedOperationException(e);
            }
        }
    }
}
