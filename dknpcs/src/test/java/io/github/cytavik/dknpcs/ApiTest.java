/*
 * Tests the public methods of DKNPCsPlugin.getInstance() against a TestServer started in a fresh
 * temporary folder, checking return values, the lines in server.output() and the packets recorded
 * per player. One test takes a single NPC through create, skin, scale, move, actions, lines, a
 * click and removal. A second test checks that unknown NPCs, taken names and bad values are
 * refused, and a third checks that the command labels reach DKNPCs even with a rival plugin
 * registered first. Each test must assign server, because the @AfterEach method stops it.
 */
package io.github.cytavik.dknpcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;

import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiTest {
    /**
     * JUnit gives each test a new empty directory to use as the server folder.
     */
    @TempDir
    File folder;
    private CraftServer server;

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Returns the first main-world entity whose custom name matches, or null; this is how hologram
     * lines are found.
     */
    private Entity named(String name) {
        for (Entity entity : server.getMainWorld().getEntities()) {
            if (name.equals(entity.getCustomName())) {
                return entity;
            }
        }
        return null;
    }

    @Test
    void anotherPluginManagesNpcsThroughThePublicApi() throws Exception {
        server = TestServer.start(folder);
        server.runLine("join Alice");
        CraftPlayer alice = server.getPlayer("Alice");
        DKNPCsPlugin api = DKNPCsPlugin.getInstance();
        assertTrue(api.createNPC("Ann", "Alex", new Location(server.getMainWorld(), 3, 64, 3, 90, 0), alice));
        // The skin Alex has no stored textures, so the created message comes from build on a later
        // scheduled task; one tick lets that task run.
        server.tick(1);
        assertTrue(server.output().contains("[to Alice] Player NPC Ann created with skin Alex."));
        // NPC lookup ignores case: ANN finds ann, and getNPCNames lists the id in lower case.
        assertTrue(api.hasNPC("ANN"));
        assertEquals(List.of("ann"), api.getNPCNames());

        assertTrue(api.setNPCSkin("ann", "Steve", null));
        assertTrue(api.setNPCScale("ann", 2.0, null));
        server.tick(1);
        assertEquals("Steve 2.0", api.getNPCSkin("ann") + " " + api.getNPCScale("ann"));
        // The attribute packet is sent because the new scale, 2.0, is not the default 1.0.
        assertTrue(String.join("\n", server.output()).contains("[packet to Alice] ClientboundUpdateAttributesPacket"));
        assertTrue(api.moveNPC("ann", new Location(server.getMainWorld(), 5, 64, 5), null));
        assertTrue(api.teleportNPC("ann", new Location(server.getMainWorld(), 6, 65, 7, 45, 0), null));
        Location location = api.getNPCLocation("ann");
        // getNPCLocation must hand out a copy: the x is read from a fresh call (6.0), while y, z
        // and yaw come from the mutated copy, which add(100, 0, 0) leaves unchanged.
        location.add(100, 0, 0);
        assertEquals("6.0 65.0 7.0 45.0", api.getNPCLocation("ann").getX() + " " + location.getY() + " " + location.getZ()
                + " " + location.getYaw());
        assertTrue(server.output().contains("[to console] NPC moved.") && server.output().contains("[to console] NPC teleported."));

        assertTrue(api.addNPCAction("ann", "MESSAGE:Hi %player%", null));
        assertTrue(api.addNPCLine("ann", "Shop", null));
        // The hologram line stands 2.25 above the teleported y of 65, so 65 + 2.25 = 67.25.
        assertEquals(67.25, named("Shop").getLocation().getY());
        server.tick(1);
        // The id is the largest one in any ClientboundAddEntityPacket Alice received, taken as the
        // NPC shown most recently.
        int id = alice.getSentPackets().stream().filter(ClientboundAddEntityPacket.class::isInstance)
                .mapToInt(packet -> ((ClientboundAddEntityPacket) packet).id()).max().getAsInt();
        server.runLine("interact Alice " + id);
        assertTrue(server.output().contains("[to Alice] Hi Alice"));
        assertTrue(api.clearNPCActions("ann", null) && api.clearNPCLines("ann", null));
        // The tick separates the two clicks, so the once-per-tick click limit cannot be what stops
        // the second message; only the cleared actions can.
        server.tick(1);
        server.runLine("interact Alice " + id);
        assertEquals(1, server.output().stream().filter("[to Alice] Hi Alice"::equals).count());
        assertNull(named("Shop"));

        assertTrue(api.removeNPC("ann", null));
        assertFalse(api.hasNPC("ann"));
        assertTrue(server.output().contains("[to console] NPC removed."));
    }

    @Test
    void theApiRefusesUnknownNpcsTakenNamesAndBadValues() throws Exception {
        server = TestServer.start(folder);
        DKNPCsPlugin api = DKNPCsPlugin.getInstance();
        Location at = new Location(server.getMainWorld(), 3, 64, 3);
        // A location with a null world and a blank skin are both refused.
        assertFalse(api.createNPC("Ann", "Alex", new Location(null, 0, 0, 0), null));
        assertFalse(api.createNPC("Ann", " ", at, null));
        assertTrue(server.output().contains("[to console] Invalid location for NPC Ann."));
        assertTrue(api.createNPC("Ann", "Alex", at, null));
        // Name collisions ignore case, just like lookups.
        assertFalse(api.createNPC("ANN", "Alex", at, null));
        assertTrue(server.output().contains("[to console] An NPC with that name already exists."));

        // || stops at the first true, so an all-false result means all eight calls ran, and each
        // one printed NPC not found; hence the count of 8.
        assertFalse(api.removeNPC("bob", null) || api.setNPCSkin("bob", "Alex", null) || api.setNPCScale("bob", 2, null)
                || api.moveNPC("bob", at, null) || api.addNPCAction("bob", "x", null) || api.clearNPCActions("bob", null)
                || api.addNPCLine("bob", "x", null) || api.clearNPCLines("bob", null));
        assertEquals(8, server.output().stream().filter("[to console] NPC not found."::equals).count());
        // For an unknown NPC, the getters return null for skin and location and 1.0 for scale.
        assertEquals("null null 1.0", api.getNPCSkin("bob") + " " + api.getNPCLocation("bob") + " " + api.getNPCScale("bob"));

        // 16.5 is above the allowed maximum of 16, and NaN is refused as well.
        assertFalse(api.setNPCScale("ann", 16.5, null) || api.setNPCScale("ann", Double.NaN, null));
        assertFalse(api.setNPCSkin("ann", "", null) || api.addNPCAction("ann", " ", null) || api.addNPCLine("ann", null, null));
        assertFalse(api.teleportNPC("ann", null, null));
        String said = String.join("\n", server.output());
        assertTrue(said.contains("[to console] The scale must be a number from 0.1 to 16."));
        assertTrue(said.contains("[to console] Usage: /npc skin <npc> <skin>"));
        assertTrue(said.contains("[to console] Usage: /npc action <npc> add <action>"));
        assertTrue(said.contains("[to console] Usage: /npc lines <npc> add <text>"));
        // The skin, scale and position are checked again to show that none of the refused calls
        // changed anything.
        assertEquals("Alex 1.0 3.0", api.getNPCSkin("ann") + " " + api.getNPCScale("ann") + " " + api.getNPCLocation("ann").getX());
    }

    @Test
    void theNpcLabelsRunDknpcsEvenWhenAnotherPluginTookThemFirst() throws Exception {
        // The rival plugin registers the npc labels before DKNPCs.
        server = TestServer.startWithRival(folder);
        for (String label : new String[]{"npc", "dknpc", "dknpcs"}) {
            int mark = server.output().size();
            server.runLine(label + " list");
            // TestServer.since joins the output written after mark, so each label must produce
            // exactly the DKNPCs list reply.
            assertEquals("[to console] There are no NPCs.", TestServer.since(server, mark), label);
        }
        // The namespaced label still reaches the rival plugin's own command.
        server.runLine("rival:npc list");
        assertTrue(server.output().contains("[to console] Rival ran /rival:npc"));
    }
}
