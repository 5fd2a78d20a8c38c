/*
 * Stores NPC definitions in MySQL through a HikariCP pool, with every read, update and delete
 * filtered by the configured server id so rows of other server ids are never touched. The
 * constructor checks the config, opens the pool and creates or extends the schema. loadAll reads
 * the main NPC rows and then fills each NPC's actions, lines and equipment/pose properties from
 * three child tables over the same connection. Saving replaces all of this server's rows in one
 * transaction, either on the caller's thread or queued on a single worker thread through saveAll.
 * A meta table records whether this server id has been initialized, and close drains the worker
 * before closing the pool.
 */
package io.github.cytavik.dknpcs;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.ConfigurationSection;

final class DKNPCsDatabase implements AutoCloseable {
    /**
     * Table names are concatenated straight into the SQL text, so they must stay fixed
     * identifiers; each of the five tables has a server_id column used to partition rows.
     */
    private static final String NPC_TABLE = "dknpcs_npcs";
    private static final String ACTION_TABLE = "dknpcs_actions";
    private static final String LINE_TABLE = "dknpcs_lines";
    private static final String PROPERTY_TABLE = "dknpcs_properties";
    private static final String META_TABLE = "dknpcs_meta";

    private final HikariDataSource dataSource;
    /**
     * A single worker thread means saveAll jobs run one at a time in submission order, so two
     * saves never interleave their delete and insert transactions.
     */
    private final ExecutorService executor;
    /**
     * Trimmed, non-empty and at most 64 characters to fit the VARCHAR(64) server_id columns; it is
     * bound into every query and update below.
     */
    private final String serverId;

    DKNPCsDatabase(ConfigurationSection section) throws SQLException {
        // A missing section is raised as SQLException, so callers get one checked exception type
        // for both configuration errors and connection failures.
        if (section == null) {
            throw new SQLException("Secao database ausente no config.yml");
        }
        String jdbcUrl = required(section, "jdbc-url");
        String username = required(section, "username");
        // The password is optional and defaults to an empty string; unlike the required keys it is
        // not trimmed.
        String password = section.getString("password", "");
        serverId = required(section, "server-id");
        if (serverId.length() > 64) {
            throw new SQLException("database.server-id deve ter no maximo 64 caracteres");
        }

        // Floors guard against bad config: a pool size of 0 or less becomes 1, and a timeout of
        // 300 ms becomes 1000 ms.
        int maximumPoolSize = Math.max(1, section.getInt("maximum-pool-size", 5));
        long connectionTimeout = Math.max(1000L, section.getLong("connection-timeout-millis", 10000L));

        HikariConfig config = new HikariConfig();
        config.setPoolName("DKNPCs-MySQL");
        config.setJdbcUrl(jdbcUrl);
        config.setUsername(username);
        config.setPassword(password);
        config.setMaximumPoolSize(maximumPoolSize);
        config.setMinimumIdle(1);
        config.setConnectionTimeout(connectionTimeout);
        // Capped at 5000 ms and never above the connection timeout: the default 10000 gives 5000,
        // while a configured 2000 gives 2000.
        config.setValidationTimeout(Math.min(5000L, connectionTimeout));
        // A negative value makes HikariCP start without an initial connection attempt, so an
        // unreachable database surfaces as the SQLException from createSchema below instead of
        // inside the pool constructor.
        config.setInitializationFailTimeout(-1L);
        // MySQL driver properties for the client-side prepared-statement cache; each method here
        // prepares the same SQL text on every call.
        config.addDataSourceProperty("cachePrepStmts", "true");
        config.addDataSourceProperty("prepStmtCacheSize", "250");
        config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        config.addDataSourceProperty("tcpKeepAlive", "true");

        // As a daemon, the worker does not keep the JVM alive on its own; close still waits for
        // queued saves before the pool goes away.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "DKNPCs-MySQL-Worker");
            thread.setDaemon(true);
            return thread;
        });
        // Kept in a local because the final field may be unassigned inside the catch block; the
        // pool is closed there only if its constructor returned.
        HikariDataSource openedDataSource = null;
        try {
            openedDataSource = new HikariDataSource(config);
            this.dataSource = openedDataSource;
            createSchema();
        } catch (RuntimeException | SQLException exception) {
            if (openedDataSource != null) {
                openedDataSource.close();
            }
            // The worker was created before the pool, so it is shut down on failure too and
            // nothing is left running when the constructor throws.
            executor.shutdownNow();
            throw exception;
        }
    }

    /**
     * Returns NPCs in npc_id order, since the LinkedHashMap keeps the ORDER BY order. Fresh
     * mutable lists and maps are passed in so the child loaders can append to them, and an NPC
     * with no child rows keeps them empty.
     */
    List<NPCData> loadAll() throws SQLException {
        Map<String, NPCData> byId = new LinkedHashMap<>();
        String sql = "SELECT npc_id, name, skin, skin_value, skin_signature, entity_type, world, x, y, z, yaw, pitch, look_at_player, name_visible, name_hologram, glowing, gravity, baby, silent, scale FROM " + NPC_TABLE
                + " WHERE server_id = ? ORDER BY npc_id";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, serverId);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    NPCData data = new NPCData(
                            result.getString("npc_id"),
                            result.getString("name"),
                            result.getString("skin"),
                            result.getString("skin_value"),
                            result.getString("skin_signature"),
                            result.getString("entity_type"),
                            result.getString("world"),
                            result.getDouble("x"),
                            result.getDouble("y"),
                            result.getDouble("z"),
                            result.getFloat("yaw"),
                            result.getFloat("pitch"),
                            new ArrayList<>(),
                            new ArrayList<>(),
                            new LinkedHashMap<>(),
                            new LinkedHashMap<>(),
                            result.getBoolean("look_at_player"),
                            result.getBoolean("name_visible"),
                            result.getBoolean("name_hologram"),
                            result.getBoolean("glowing"),
                            result.getBoolean("gravity"),
                            result.getBoolean("baby"),
                            result.getBoolean("silent"),
                            result.getDouble("scale")
                    );
                    // Since (server_id, npc_id) is the primary key, each id appears once and put
                    // never overwrites an earlier entry.
                    byId.put(data.id, data);
                }
            }
            // Child rows are matched by id into byId, so they are read only after every main row
            // is in the map; a child row whose npc_id has no main row is skipped.
            loadActions(connection, byId);
            loadLines(connection, byId);
            loadProperties(connection, byId);
        }
        return new ArrayList<>(byId.values());
    }

    /**
     * True when a meta row exists for this server id, which is the case once markInitialized has
     * succeeded against this database.
     */
    boolean isInitialized() throws SQLException {
        String sql = "SELECT 1 FROM " + META_TABLE + " WHERE server_id = ?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, serverId);
            try (ResultSet result = statement.executeQuery()) {
                return result.next();
            }
        }
    }

    void markInitialized() throws SQLException {
        // ON DUPLICATE KEY makes repeated calls harmless: the row is rewritten with the same
        // server_id, and initialized_at keeps its first value because it has no ON UPDATE clause.
        String sql = "INSERT INTO " + META_TABLE + " (server_id) VALUES (?) ON DUPLICATE KEY UPDATE server_id = VALUES(server_id)";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, serverId);
            statement.executeUpdate();
        }
    }

    /**
     * Runs the full replace on the caller's thread; saveAll uses it from the worker. replaceAll
     * puts back the connection's auto-commit mode before it is returned to the pool.
     */
    void replaceAllNow(Collection<NPCData> npcs) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            replaceAll(connection, npcs);
        }
    }

    /**
     * Returns the update count for this server's matching rows. For example, a skin stored as '
     * Player_Name ' is trimmed, loses the underscore, is lowercased to 'playername' and so is
     * replaced, while 'Steve' is left as it is.
     */
    int replacePlaceholderSkins(String replacement) throws SQLException {
        // Skin name lowercased and stripped of spaces, '_', '-', '<' and '>' before matching the placeholders
        String normalizedSkin = "LOWER(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(skin), ' ', ''), '_', ''), '-', ''), '<', ''), '>', ''))";
        // The whole normalized value must equal one of the four tokens; a skin that only contains
        // one of them does not match.
        String sql = "UPDATE " + NPC_TABLE + " SET skin = ? WHERE server_id = ? AND " + normalizedSkin
                + " IN ('nomedaskin', 'nomedojogador', 'nomedoplayer', 'playername')";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, replacement);
            statement.setString(2, serverId);
            return statement.executeUpdate();
        }
    }

    CompletableFuture<Void> saveAll(Collection<NPCData> npcs) {
        // Copies the element references now, so later adds or removes by the caller do not change
        // what is saved; the NPCData objects themselves are shared with the worker thread.
        List<NPCData> snapshot = new ArrayList<>(npcs);
        // On failure the returned future completes exceptionally, carrying a DatabaseException
        // whose cause is the original SQLException.
        return CompletableFuture.runAsync(() -> {
            try {
                replaceAllNow(snapshot);
            } catch (SQLException exception) {
                throw new DatabaseException("Falha ao salvar NPCs no MySQL", exception);
            }
        }, executor);
    }

    /**
     * Rows arrive sorted by npc_id and then sort_order, so each NPC's actions are appended in the
     * index order insertActions wrote.
     */
    private void loadActions(Connection connection, Map<String, NPCData> byId) throws SQLException {
        String sql = "SELECT npc_id, action_value FROM " + ACTION_TABLE + " WHERE server_id = ? ORDER BY npc_id, sort_order";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, serverId);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    NPCData data = byId.get(result.getString("npc_id"));
                    if (data != null) {
                        data.actions.add(result.getString("action_value"));
                    }
                }
            }
        }
    }

    /**
     * Same pattern as loadActions for the lines table, keeping the index order insertLines wrote.
     */
    private void loadLines(Connection connection, Map<String, NPCData> byId) throws SQLException {
        String sql = "SELECT npc_id, line_value FROM " + LINE_TABLE + " WHERE server_id = ? ORDER BY npc_id, sort_order";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, serverId);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    NPCData data = byId.get(result.getString("npc_id"));
                    if (data != null) {
                        data.lines.add(result.getString("line_value"));
                    }
                }
            }
        }
    }

    /**
     * Only keys with the 'equipment.' or 'pose.' prefix are kept, and the prefix is stripped:
     * 'equipment.a' puts key 'a' into equipment, 'pose.a' puts 'a' into poses, and any other key
     * is ignored.
     */
    private void loadProperties(Connection connection, Map<String, NPCData> byId) throws SQLException {
        String sql = "SELECT npc_id, property_key, property_value FROM " + PROPERTY_TABLE
                + " WHERE server_id = ? ORDER BY npc_id, property_key";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, serverId);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    NPCData data = byId.get(result.getString("npc_id"));
                    if (data == null) {
                        continue;
                    }
                    String key = result.getString("property_key");
                    String value = result.getString("property_value");
                    if (key.startsWith("equipment.")) {
                        data.equipment.put(key.substring("equipment.".length()), value);
                    } else if (key.startsWith("pose.")) {
                        data.poses.put(key.substring("pose.".length()), value);
                    }
                }
            }
        }
    }

    /**
     * The deletes and inserts share one transaction, so the old rows remain unless every statement
     * succeeds. Child tables are cleared before the NPC table, and NPC rows are inserted before
     * their children.
     */
    private void replaceAll(Connection connection, Collection<NPCData> npcs) throws SQLException {
        // Saved so the finally block can hand the pooled connection back in the auto-commit mode
        // it was lent in.
        boolean previousAutoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            deleteServerRows(connection, ACTION_TABLE);
            deleteServerRows(connection, LINE_TABLE);
            deleteServerRows(connection, PROPERTY_TABLE);
            deleteServerRows(connection, NPC_TABLE);

            insertNpcs(connection, npcs);
            insertActions(connection, npcs);
            insertLines(connection, npcs);
            insertProperties(connection, npcs);
            connection.commit();
        } catch (SQLException exception) {
            // Any failed statement undoes the deletes as well. For example, two NPCs with the same
            // id break the (server_id, npc_id) primary key and leave the stored data as before.
            connection.rollback();
            throw exception;
        } finally {
            connection.setAutoCommit(previousAutoCommit);
        }
    }

    /**
     * Only this server's rows are removed; the table name always comes from one of the class
     * constants.
     */
    private void deleteServerRows(Connection connection, String table) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM " + table + " WHERE server_id = ?")) {
            statement.setString(1, serverId);
            statement.executeUpdate();
        }
    }

    /**
     * One batched statement covers all NPCs. The column order here must match loadAll's SELECT and
     * the schema, and the parameter indexes must match the column list.
     */
    private void insertNpcs(Connection connection, Collection<NPCData> npcs) throws SQLException {
        String sql = "INSERT INTO " + NPC_TABLE + " (server_id, npc_id, name, skin, skin_value, skin_signature, entity_type, world, x, y, z, yaw, pitch, look_at_player, name_visible, name_hologram, glowing, gravity, baby, silent, scale) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (NPCData npc : npcs) {
                statement.setString(1, serverId);
                statement.setString(2, npc.id);
                statement.setString(3, npc.name);
                statement.setString(4, npc.skin);
                statement.setString(5, npc.skinValue);
                statement.setString(6, npc.skinSignature);
                statement.setString(7, npc.entityType);
                statement.setString(8, npc.world);
                statement.setDouble(9, npc.x);
                statement.setDouble(10, npc.y);
                statement.setDouble(11, npc.z);
                statement.setFloat(12, npc.yaw);
                statement.setFloat(13, npc.pitch);
                statement.setBoolean(14, npc.lookAtPlayer);
                statement.setBoolean(15, npc.nameVisible);
                statement.setBoolean(16, npc.nameHologram);
                statement.setBoolean(17, npc.glowing);
                statement.setBoolean(18, npc.gravity);
                statement.setBoolean(19, npc.baby);
                statement.setBoolean(20, npc.silent);
                statement.setDouble(21, npc.scale);
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * sort_order is the list index starting at 0, so actions [a, b] become rows (0, a) and (1, b),
     * unique under the (server_id, npc_id, sort_order) key and read back in that order.
     */
    private void insertActions(Connection connection, Collection<NPCData> npcs) throws SQLException {
        String sql = "INSERT INTO " + ACTION_TABLE + " (server_id, npc_id, sort_order, action_value) VALUES (?, ?, ?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (NPCData npc : npcs) {
                for (int index = 0; index < npc.actions.size(); index++) {
                    statement.setString(1, serverId);
                    statement.setString(2, npc.id);
                    statement.setInt(3, index);
                    statement.setString(4, npc.actions.get(index));
                    statement.addBatch();
                }
            }
            statement.executeBatch();
        }
    }

    /**
     * Stores lines the same way as actions, with the list index as sort_order.
     */
    private void insertLines(Connection connection, Collection<NPCData> npcs) throws SQLException {
        String sql = "INSERT INTO " + LINE_TABLE + " (server_id, npc_id, sort_order, line_value) VALUES (?, ?, ?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (NPCData npc : npcs) {
                for (int index = 0; index < npc.lines.size(); index++) {
                    statement.setString(1, serverId);
                    statement.setString(2, npc.id);
                    statement.setInt(3, index);
                    statement.setString(4, npc.lines.get(index));
                    statement.addBatch();
                }
            }
            statement.executeBatch();
        }
    }

    /**
     * Flattens both maps into one key/value table by prefixing each key, the reverse of
     * loadProperties: equipment key 'a' becomes 'equipment.a'. Because of the prefix, an equipment
     * key and a pose key with the same name stay separate rows.
     */
    private void insertProperties(Connection connection, Collection<NPCData> npcs) throws SQLException {
        String sql = "INSERT INTO " + PROPERTY_TABLE + " (server_id, npc_id, property_key, property_value) VALUES (?, ?, ?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (NPCData npc : npcs) {
                for (Map.Entry<String, String> entry : npc.equipment.entrySet()) {
                    addProperty(statement, npc.id, "equipment." + entry.getKey(), entry.getValue());
                }
                for (Map.Entry<String, String> entry : npc.poses.entrySet()) {
                    addProperty(statement, npc.id, "pose." + entry.getKey(), entry.getValue());
                }
            }
            statement.executeBatch();
        }
    }

    /**
     * Binds and batches one property row; both loops share it so the parameter order is written in
     * one place.
     */
    private void addProperty(PreparedStatement statement, String npcId, String key, String value) throws SQLException {
        statement.setString(1, serverId);
        statement.setString(2, npcId);
        statement.setString(3, key);
        statement.setString(4, value);
        statement.addBatch();
    }

    /**
     * Creates the five tables if they are absent. All use InnoDB, which supports the transaction
     * and rollback that replaceAll depends on.
     */
    private void createSchema() throws SQLException {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + NPC_TABLE + " ("
                    + "server_id VARCHAR(64) NOT NULL, "
                    + "npc_id VARCHAR(128) NOT NULL, "
                    + "name VARCHAR(255) NOT NULL, "
                    + "skin TEXT NOT NULL, "
                    + "skin_value LONGTEXT NULL, "
                    + "skin_signature TEXT NULL, "
                    + "entity_type VARCHAR(64) NOT NULL DEFAULT 'PLAYER', "
                    + "world VARCHAR(255) NOT NULL, "
                    + "x DOUBLE NOT NULL, "
                    + "y DOUBLE NOT NULL, "
                    + "z DOUBLE NOT NULL, "
                    + "yaw FLOAT NOT NULL, "
                    + "pitch FLOAT NOT NULL, "
                    + "look_at_player BOOLEAN NOT NULL DEFAULT FALSE, "
                    + "name_visible BOOLEAN NOT NULL DEFAULT TRUE, "
                    + "name_hologram BOOLEAN NOT NULL DEFAULT FALSE, "
                    + "glowing BOOLEAN NOT NULL DEFAULT FALSE, "
                    + "gravity BOOLEAN NOT NULL DEFAULT FALSE, "
                    + "baby BOOLEAN NOT NULL DEFAULT FALSE, "
                    + "silent BOOLEAN NOT NULL DEFAULT FALSE, "
                    + "scale DOUBLE NOT NULL DEFAULT 1.0, "
                    + "updated_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP, "
                    + "PRIMARY KEY (server_id, npc_id)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + ACTION_TABLE + " ("
                    + "server_id VARCHAR(64) NOT NULL, "
                    + "npc_id VARCHAR(128) NOT NULL, "
                    + "sort_order INT NOT NULL, "
                    + "action_value TEXT NOT NULL, "
                    + "PRIMARY KEY (server_id, npc_id, sort_order)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + LINE_TABLE + " ("
                    + "server_id VARCHAR(64) NOT NULL, "
                    + "npc_id VARCHAR(128) NOT NULL, "
                    + "sort_order INT NOT NULL, "
                    + "line_value TEXT NOT NULL, "
                    + "PRIMARY KEY (server_id, npc_id, sort_order)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + PROPERTY_TABLE + " ("
                    + "server_id VARCHAR(64) NOT NULL, "
                    + "npc_id VARCHAR(128) NOT NULL, "
                    + "property_key VARCHAR(128) NOT NULL, "
                    + "property_value TEXT NOT NULL, "
                    + "PRIMARY KEY (server_id, npc_id, property_key)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");
            // One row per server id; isInitialized checks for it and markInitialized writes it.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + META_TABLE + " ("
                    + "server_id VARCHAR(64) NOT NULL PRIMARY KEY, "
                    + "initialized_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");
            // CREATE TABLE IF NOT EXISTS leaves an existing table unchanged, so these calls add
            // any listed column that an existing NPC table lacks. The NOT NULL columns carry
            // defaults, so existing rows are filled in.
            ensureColumn(connection, statement, NPC_TABLE, "skin_value", "LONGTEXT NULL");
            ensureColumn(connection, statement, NPC_TABLE, "skin_signature", "TEXT NULL");
            ensureColumn(connection, statement, NPC_TABLE, "entity_type", "VARCHAR(64) NOT NULL DEFAULT 'PLAYER'");
            ensureColumn(connection, statement, NPC_TABLE, "name_hologram", "BOOLEAN NOT NULL DEFAULT FALSE");
            ensureColumn(connection, statement, NPC_TABLE, "glowing", "BOOLEAN NOT NULL DEFAULT FALSE");
            ensureColumn(connection, statement, NPC_TABLE, "gravity", "BOOLEAN NOT NULL DEFAULT FALSE");
            ensureColumn(connection, statement, NPC_TABLE, "baby", "BOOLEAN NOT NULL DEFAULT FALSE");
            ensureColumn(connection, statement, NPC_TABLE, "silent", "BOOLEAN NOT NULL DEFAULT FALSE");
        }
    }

    /**
     * Looks the column up through JDBC metadata in the connection's current catalog and runs ALTER
     * TABLE only when no row comes back, so repeated startups do nothing further.
     */
    private void ensureColumn(Connection connection, Statement statement, String table, String column, String definition) throws SQLException {
        DatabaseMetaData metadata = connection.getMetaData();
        try (ResultSet result = metadata.getColumns(connection.getCatalog(), null, table, column)) {
            if (result.next()) {
                return;
            }
        }
        statement.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
    }

    /**
     * Returns the trimmed value; a null, empty or whitespace-only value throws with the config key
     * in the message.
     */
    private static String required(ConfigurationSection section, String key) throws SQLException {
        String value = section.getString(key);
        if (value == null || value.trim().isEmpty()) {
            throw new SQLException("database." + key + " nao pode ficar vazio");
        }
        return value.trim();
    }

    /**
     * Refuses new saves, then waits up to 10 seconds for queued ones before interrupting the
     * worker. The pool is closed in finally so it closes even if the wait is interrupted, and the
     * interrupt flag is set again for the caller.
     */
    @Override
    public void close() {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        } finally {
            dataSource.close();
        }
    }

    /**
     * Unchecked wrapper that lets a SQLException leave the Runnable passed to runAsync.
     */
    private static final class DatabaseException extends RuntimeException {
        private DatabaseException(String message, SQLException exception) {
            super(message, exception);
        }
    }
}
