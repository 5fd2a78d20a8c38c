package io.github.cytavik.dknpcs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.craftbukkit.CraftServer;

/**
 * Starts the stand-in server in a folder with DKNPCs loaded from the classes folder, as a server
 * loads a plug-in.
 */
final class TestServer {
    static final String YAML_STORAGE = "database:\n  enabled: false\n";

    private TestServer() {
    }

    static CraftServer start(File folder) throws IOException {
        return start(folder, YAML_STORAGE);
    }

    /**
     * The config is written only when the folder has none yet, so a restart keeps the saved one.
     */
    static CraftServer start(File folder, String config) throws IOException {
        File configFile = new File(folder, "plugins/DKNPCs/config.yml");
        if (config != null && !configFile.exists()) {
            configFile.getParentFile().mkdirs();
            Files.writeString(configFile.toPath(), config);
        }
        return CraftServer.start(folder, new File("target/classes"));
    }

    /**
     * As start, with the test-only plug-in Rival (src/test/resources/rival) loaded before DKNPCs.
     */
    static CraftServer startWithRival(File folder) throws IOException {
        File configFile = new File(folder, "plugins/DKNPCs/config.yml");
        configFile.getParentFile().mkdirs();
        Files.writeString(configFile.toPath(), YAML_STORAGE);
        return CraftServer.start(folder, new File("target/test-classes/rival"), new File("target/classes"));
    }

    /**
     * The lines printed from mark on, joined by new lines.
     */
    static String since(CraftServer server, int mark) {
        List<String> output = server.output();
        return String.join("\n", output.subList(mark, output.size()));
    }
}
