/*
 * Integration tests of the plugin's MySQL persistence against a local server. Each test gets a
 * database named from the process id and a counter, so no two tests share tables, and stopAndDrop
 * deletes that database afterwards. config builds the database section that points the plugin
 * there. rows queries the tables directly over JDBC to check what the plugin wrote, or to change
 * data between restarts. Edits are saved asynchronously after a debounce, so checks either stop
 * the server first or poll with assertSavedWithinASecond.
 */
package io.github.cytavik.dknpcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MySQL storage against the MariaDB on localhost:3306 (root, empty password), each test in its own
 * database.
 */
class MySqlStorageTest {
    /**
     * The URL names no database: it is used alone to drop the test database, and with the name
     * appended to query it.
     */
    private static final String MARIADB = "jdbc:mysql://localhost:3306/";
    /**
     * Points at port 1, where the tests expect no database, with a one-second connection timeout
     * so the failure comes quickly.
     */
    private static final String UNREACHABLE = "database:\n  jdbc-url: jdbc:mysql://127.0.0.1:1/dknpcs\n"
            + "  connection-timeout-millis: 1000\n";
    private static final AtomicInteger COUNT = new AtomicInteger();

    @TempDir
    File folder;
    /**
     * The pid keeps names apart across concurrent JVMs, and the counter keeps them apart between
     * tests in one JVM.
     */
    private final String database = "dknpcs_test_" + ProcessHandle.current().pid() + "_" + COUNT.incrementAndGet();
    private CraftServer server;

    @AfterEach
    void stopAndDrop() throws Exception {
        // A failed start can leave server null; the database is dropped either way.
        if (server != null) {
            server.stop();
        }
        try (Connection connection = DriverManager.getConnection(MARIADB, "root", "")) {
            connection.createStatement().executeUpdate("DROP DATABASE IF EXISTS " + database);
        }
    }

    /**
     * server-id scopes the rows, which is what lets two servers on one database keep separate
     * NPCs. createDatabaseIfNotExist lets the first start create the per-test database, and the
     * placeholder fallback is set to Steve for the skin test.
     */
    private String config(String serverId) {
        return "skins:\n  placeholder-fallback: Steve\ndatabase:\n  server-id: " + serverId + "\n  jdbc-url: "
                + MARIADB + database + "?createDatabaseIfNotExist=true\n  username: root\n  password: ''\n";
    }

    /**
     * Restarts pass null and still reach the same database, relying on the config.yml the first
     * start wrote into that folder.
     */
    private void start(File serverFolder, String config) throws Exception {
        server = TestServer.start(serverFolder, config);
    }

    /**
     * Bob at 0.5, 64, 0.5 in world, used by the migration and YAML fallback tests.
     */
    private void writeNpcsYmlWithBob() throws Exception {
        File npcs = new File(folder, "plugins/DKNPCs/npcs.yml");
        npcs.getParentFile().mkdirs();
        Files.writeString(npcs.toPath(), "npcs:\n  bob:\n    name: Bob\n    skin: Alex\n"
                + "    world: world\n    x: 0.5\n    y: 64.0\n    z: 0.5\n");
    }

    /**
     * The rows the query gives, columns joined by spaces and rows by "; ".
     */
    private String rows(String sql, Object... values) throws Exception {
        try (Connection connection = DriverManager.getConnection(MARIADB + database, "root", "");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            // execute returns false for updates and deletes, which then yield an empty string
            // instead of rows.
            if (!statement.execute()) {
                return "";
            }
            List<String> rows = new ArrayList<>();
            try (ResultSet result = statement.getResultSet()) {
                while (result.next()) {
                    List<String> columns = new ArrayList<>();
                    for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                        // Values are read as strings, so a scale appears as the database prints
                        // it, 2.0 in the first test.
                        columns.add(result.getString(i));
                    }
                    rows.add(String.join(" ", columns));
                }
            }
            return String.join("; ", rows);
        }
    }

    /**
     * Runs the debounced save's 5 ticks, then gives the asynchronous save up to a second.
     */
    private void assertSavedWithinASecond(String expected, String sql) throws Exception {
        server.tick(5);
        long end = System.currentTimeMillis() + 1000L;
        // Polls every 20 ms until the rows match or the deadline passes; the final assertion then
        // reports the actual rows.
        while (!expected.equals(rows(sql)) && System.currentTimeMillis() < end) {
            Thread.sleep(20L);
        }
        assertEquals(expected, rows(sql));
    }

    private boolean said(String line) {
        return server.output().contains(line);
    }

    @Test
    void consoleEditsReachTheTablesAndARestartLoadsThemFromMySql() throws Exception {
        start(folder, config("main"));
        assertTrue(said("[DKNPCs] INFO 0 NPCs carregados do MySQL."));
        server.runLine("npc create Ann Alex");
        server.runLine("npc action ann add MESSAGE:Hello %player%");
        server.runLine("npc lines ann add Welcome");
        server.runLine("npc scale ann 2");
        // The joins yield this single row only when npc, action and line rows for ann all exist
        // under server main.
        assertSavedWithinASecond("main ann Alex 2.0 MESSAGE:Hello %player% Welcome",
                "SELECT n.server_id, n.npc_id, n.skin, n.scale, a.action_value, l.line_value FROM dknpcs_npcs n"
                        + " JOIN dknpcs_actions a USING (server_id, npc_id) JOIN dknpcs_lines l USING (server_id, npc_id)");
        server.stop();

        // A null config keeps the existing setup, so the one NPC is loaded back from MySQL with
        // its scale.
        start(folder, null);
        assertTrue(said("[DKNPCs] INFO 1 NPCs carregados do MySQL."));
        assertEquals(2.0, DKNPCsPlugin.getInstance().getNPCScale("ann"));
        server.runLine("npc remove ann");
        // Removal must delete ann's rows from all three tables for the summed count to fall to 0.
        assertSavedWithinASecond("0", "SELECT (SELECT COUNT(*) FROM dknpcs_npcs) + (SELECT COUNT(*) FROM dknpcs_actions)"
                + " + (SELECT COUNT(*) FROM dknpcs_lines)");
    }

    @Test
    void theFirstStartCopiesNpcsYmlOnceAndNotAgainIntoEmptiedTables() throws Exception {
        writeNpcsYmlWithBob();
        start(folder, config("main"));
        assertTrue(said("[DKNPCs] INFO 1 NPCs migrados de npcs.yml para o MySQL."));
        assertEquals("main bob", rows("SELECT server_id, npc_id FROM dknpcs_npcs"));
        server.stop();
        // The table is emptied while npcs.yml still holds bob; the second start loads 0 NPCs, so
        // the copy from npcs.yml happens only once.
        rows("DELETE FROM dknpcs_npcs");

        start(folder, null);
        assertTrue(said("[DKNPCs] INFO 0 NPCs carregados do MySQL."));
        assertEquals(List.of(), DKNPCsPlugin.getInstance().getNPCNames());
        assertEquals("", rows("SELECT npc_id FROM dknpcs_npcs"));
    }

    @Test
    void twoServerIdsOnOneDatabaseKeepTheirOwnNpcs() throws Exception {
        // Folders a and b are separate servers, each with its own config and server-id, sharing
        // one database.
        start(new File(folder, "a"), config("main"));
        server.runLine("npc create Ann Alex");
        server.stop();

        start(new File(folder, "b"), config("lobby"));
        assertTrue(said("[DKNPCs] INFO 0 NPCs carregados do MySQL."));
        server.runLine("npc create Carl Steve");
        server.stop();
        assertEquals("lobby carl; main ann", rows("SELECT server_id, npc_id FROM dknpcs_npcs ORDER BY server_id"));

        start(new File(folder, "a"), null);
        // Server a sees only its own ann, not lobby's carl.
        assertEquals(List.of("ann"), DKNPCsPlugin.getInstance().getNPCNames());
    }

    @Test
    void anNpcOfAWorldNotLoadedStaysInTheTablesWhenOthersAreSaved() throws Exception {
        start(folder, config("main"));
        server.runLine("npc create Ann Alex");
        server.stop();
        // Moves every row to world_nether, a world the test server does not load.
        rows("UPDATE dknpcs_npcs SET world = ?", "world_nether");

        start(folder, null);
        server.runLine("npc create Carl Steve");
        // Saving carl must not delete ann's row even though ann's world is absent.
        assertSavedWithinASecond("ann world_nether; carl world", "SELECT npc_id, world FROM dknpcs_npcs ORDER BY npc_id");
    }

    @Test
    void aStoredPlaceholderSkinBecomesTheFallbackSkin() throws Exception {
        start(folder, config("main"));
        server.runLine("npc create Ann Alex");
        server.stop();
        // 'nome da skin' is the stored placeholder value the next start must replace.
        rows("UPDATE dknpcs_npcs SET skin = ?", "nome da skin");

        start(folder, null);
        assertTrue(said("[DKNPCs] WARNING 1 skin(s) placeholder substituida(s) por 'Steve' em MySQL."));
        assertEquals("Steve", DKNPCsPlugin.getInstance().getNPCSkin("ann"));
        // The replacement is written back to the table as well as applied in memory.
        assertEquals("Steve", rows("SELECT skin FROM dknpcs_npcs"));
    }

    @Test
    void anUnreachableDatabaseFallsBackToNpcsYml() throws Exception {
        writeNpcsYmlWithBob();
        start(folder, UNREACHABLE);
        assertTrue(server.output().stream().anyMatch(line -> line.startsWith("[DKNPCs] WARNING MySQL indisponivel (")
                && line.endsWith("O DKNPCs continuara usando npcs.yml nesta inicializacao.")));
        // The NPC from npcs.yml is loaded instead of any database rows.
        assertEquals(List.of("bob"), DKNPCsPlugin.getInstance().getNPCNames());
        server.runLine("npc create Ann Alex");
        // Later edits go to npcs.yml, and ann is already in the file right after the command.
        assertTrue(Files.readString(new File(folder, "plugins/DKNPCs/npcs.yml").toPath()).contains("ann:"));
    }

    @Test
    void anUnreachableDatabaseWithoutFallbackDisablesThePlugin() throws Exception {
        start(folder, UNREACHABLE + "  fallback-to-yaml: false\n");
        assertTrue(server.output().stream().anyMatch(line ->
                line.startsWith("[DKNPCs] SEVERE Nao foi possivel iniciar a persistencia dos NPCs: ")));
        // With fallback-to-yaml false, the failed connection disables the plugin instead.
        assertFalse(server.getPluginManager().isPluginEnabled("DKNPCs"));
    }
}
