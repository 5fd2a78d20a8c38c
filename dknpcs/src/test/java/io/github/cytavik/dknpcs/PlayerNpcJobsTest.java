/*
 * Tests of player-type NPCs on a TestServer: startup files and command labels, the admin
 * permission, create, list and remove, and the view range. Player NPCs are checked through the
 * packets the test server logs as '[packet to <name>]' lines. Assertions therefore search the
 * output, often only the part after a mark taken with TestServer.since, so that earlier lines
 * cannot satisfy them.
 */
package io.github.cytavik.dknpcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerNpcJobsTest {
    @TempDir
    File folder;
    private CraftServer server;

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void startWritesItsFilesBindsTheLabelsAndSpawnsSavedNpcsAfterARestart() throws Exception {
        server = TestServer.start(folder);
        File data = new File(folder, "plugins/DKNPCs");
        // The first start writes both language files and a config.yml with server-id main.
        assertTrue(new File(data, "lang/en_US.yml").isFile() && new File(data, "lang/pt_BR.yml").isFile());
        assertTrue(Files.readString(new File(data, "config.yml").toPath()).contains("server-id: main"));
        for (String label : new String[]{"npc", "dknpc", "dknpcs"}) {
            // Taking the mark before each label keeps one label's help output from passing the
            // check for the next.
            int mark = server.output().size();
            server.runLine(label + " help");
            assertTrue(TestServer.since(server, mark).contains("DKNPCs - commands"), label);
        }
        server.runLine("npc create Ann Alex");
        server.stop();
        assertTrue(Files.readString(new File(data, "npcs.yml").toPath()).contains("skin: Alex"));

        server = TestServer.start(folder);
        server.runLine("join Alice");
        // No add-entity packet by tick 19 but one by tick 22, so a joining player receives saved
        // NPCs only after a delay of about a second.
        server.tick(19);
        assertFalse(String.join("\n", server.output()).contains("[packet to Alice] ClientboundAddEntityPacket"));
        server.tick(3);
        assertTrue(String.join("\n", server.output()).contains("[packet to Alice] ClientboundAddEntityPacket"));
        int mark = server.output().size();
        server.stop();
        // Stopping removes the NPC from Alice's client.
        assertTrue(TestServer.since(server, mark).contains("[packet to Alice] ClientboundRemoveEntitiesPacket"));
    }

    @Test
    void helpNeedsTheAdminPermission() throws Exception {
        server = TestServer.start(folder);
        server.runLine("join Alice");
        // Without op, Alice only gets the permission message; after op, /npc alone, help and an
        // unknown subcommand all print the help.
        server.runLine("as Alice /npc help");
        assertTrue(server.output().contains("[to Alice] You do not have permission to use this command."));
        server.runLine("op Alice");
        for (String command : new String[]{"/npc", "/npc help", "/npc nonsense"}) {
            int mark = server.output().size();
            server.runLine("as Alice " + command);
            String said = TestServer.since(server, mark);
            assertTrue(said.contains("[to Alice] DKNPCs - commands")
                    && said.contains("[to Alice] /npc reload - reload the messages"), command);
        }
    }

    @Test
    void createSendsThePlayerNpcToAliceAndRefusesATakenName() throws Exception {
        server = TestServer.start(folder);
        server.runLine("join Alice");
        server.runLine("op Alice");
        // Alice's position 10 64 10 becomes the NPC's position, and with the player keyword the
        // skin follows it.
        server.runLine("tp Alice 10 64 10");
        server.runLine("as Alice /npc create Bob player Steve");
        server.tick(2);
        String said = String.join("\n", server.output());
        assertTrue(said.contains("[to Alice] Player NPC Bob created with skin Steve."));
        assertTrue(said.contains("[packet to Alice] ClientboundPlayerInfoUpdatePacket"));
        assertTrue(said.contains("[packet to Alice] ClientboundAddEntityPacket"));
        assertTrue(said.contains("x=10.0, y=64.0, z=10.0"));
        assertTrue(said.contains("[packet to Alice] ClientboundRotateHeadPacket"));

        server.runLine("npc create Ann Alex");
        // Created from the console, which has no position, the NPC lands at x 0.5 and y 64.0.
        assertEquals(0.5, DKNPCsPlugin.getInstance().getNPCLocation("ann").getX());
        assertEquals(64.0, DKNPCsPlugin.getInstance().getNPCLocation("ann").getY());
        // Names are compared case-insensitively, so bob clashes with Bob, and create without a
        // skin prints the usage line.
        server.runLine("npc create bob Alex");
        server.runLine("npc create Carl");
        assertTrue(server.output().contains("[to console] An NPC with that name already exists."));
        assertTrue(server.output().contains("[to console] Usage: /npc create <name> [player] <skin>"));
    }

    @Test
    void listShowsEveryNpcAndRemoveHidesThem() throws Exception {
        server = TestServer.start(folder);
        server.runLine("npc list");
        assertTrue(server.output().contains("[to console] There are no NPCs."));
        server.runLine("join Alice");
        server.runLine("npc create Bob Steve");
        server.runLine("npc create Ann Alex");
        server.tick(2);
        server.runLine("npc list");
        assertTrue(server.output().contains("[to console] bob - Bob (skin: Steve, type: PLAYER)"));
        assertTrue(server.output().contains("[to console] ann - Ann (skin: Alex, type: PLAYER)"));

        int mark = server.output().size();
        // remove accepts BOB for key bob and sends packets removing both the entity and its
        // player-info entry.
        server.runLine("npc remove BOB");
        String said = TestServer.since(server, mark);
        assertTrue(said.contains("[packet to Alice] ClientboundRemoveEntitiesPacket"));
        assertTrue(said.contains("[packet to Alice] ClientboundPlayerInfoRemovePacket"));
        assertTrue(said.contains("[to console] NPC removed."));
        server.runLine("npc remove bob");
        assertTrue(server.output().contains("[to console] NPC not found."));
        // Only ann is left, so removeall reports 1.
        server.runLine("npc removeall");
        assertTrue(server.output().contains("[to console] 1 NPC(s) removed."));
        assertEquals(0, DKNPCsPlugin.getInstance().getNPCNames().size());
    }

    @Test
    void aPlayerSeesTheNpcOnlyWithin96BlocksWithItsStoredTextures() throws Exception {
        File npcs = new File(folder, "plugins/DKNPCs/npcs.yml");
        npcs.getParentFile().mkdirs();
        // skin-value and skin-signature are stored textures, which later show up as textures=true
        // in the info packet.
        Files.writeString(npcs.toPath(), "npcs:\n  ann:\n    name: Ann\n    skin: Alex\n    skin-value: dGV4dHVyZXM=\n"
                + "    skin-signature: c2ln\n    world: world\n    x: 0.5\n    y: 64.0\n    z: 0.5\n");
        server = TestServer.start(folder);
        server.runLine("join Alice");
        // At x 200 Alice is 199.5 blocks from the NPC at 0.5, beyond the 96-block range, so no
        // packet arrives in 60 ticks.
        server.runLine("tp Alice 200 64 0");
        server.tick(60);
        assertFalse(String.join("\n", server.output()).contains("[packet to Alice]"));

        // At x 90 she is 89.5 blocks away, inside the range, and receives the NPC with its
        // textures.
        server.runLine("tp Alice 90 64 0");
        server.tick(20);
        String said = String.join("\n", server.output());
        assertTrue(said.contains("[packet to Alice] ClientboundPlayerInfoUpdatePacket"));
        assertTrue(said.contains("textures=true"));
        int mark = server.output().size();
        // At x 100 she is 99.5 blocks away, outside the range again, so the NPC is removed from
        // her client.
        server.runLine("tp Alice 100 64 0");
        server.tick(20);
        assertTrue(TestServer.since(server, mark).contains("[packet to Alice] ClientboundRemoveEntitiesPacket"));
    }
}
