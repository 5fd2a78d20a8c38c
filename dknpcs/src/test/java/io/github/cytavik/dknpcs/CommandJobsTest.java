/*
 * Tests the /npc subcommands one by one against a server that loads two NPCs from a prewritten
 * npcs.yml: Bob, a player NPC with stored textures, and Zed, a zombie. Each command is run through
 * run, which returns only the output the commands produced. The tests check the output, the
 * packets Alice receives, entity positions, scoreboard teams and the language files. Most tests
 * start through start with YAML storage, then read state back with the public getters.
 */
package io.github.cytavik.dknpcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.scoreboard.NameTagVisibility;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandJobsTest {
    /**
     * Bob's skin-value and skin-signature are stored, so spawning him skips the skin lookup; Zed
     * is a zombie at 5.5, 64, 0.5.
     */
    private static final String NPCS = "npcs:\n"
            + "  bob:\n    name: Bob\n    skin: Steve\n    skin-value: dGV4dA==\n    skin-signature: c2ln\n"
            + "    world: world\n    x: 0.5\n    y: 64.0\n    z: 0.5\n"
            + "  zed:\n    name: Zed\n    skin: zed\n    entity-type: ZOMBIE\n    world: world\n    x: 5.5\n    y: 64.0\n    z: 0.5\n";

    @TempDir
    File folder;
    private CraftServer server;

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Bob, a player NPC with stored textures, and Zed, a zombie NPC, spawned; Alice online and op.
     */
    private void start(String config) throws Exception {
        File npcs = new File(folder, "plugins/DKNPCs/npcs.yml");
        npcs.getParentFile().mkdirs();
        Files.writeString(npcs.toPath(), NPCS);
        server = TestServer.start(folder, config);
        server.runLine("join Alice");
        server.runLine("op Alice");
        // The ticks after the join give the scheduled NPC spawns time to run before any command.
        server.tick(21);
    }

    private String run(String... lines) {
        int mark = server.output().size();
        for (String line : lines) {
            server.runLine(line);
        }
        return TestServer.since(server, mark);
    }

    /**
     * Zed is found as the world's only zombie; if there is none, the test fails.
     */
    private Entity zed() {
        for (Entity entity : server.getMainWorld().getEntities()) {
            if (entity.getType() == EntityType.ZOMBIE) {
                return entity;
            }
        }
        throw new AssertionError("no zombie");
    }

    @Test
    void skinRespawnsTheNpcWithoutItsOldTexturesAndTurnsAPlaceholderIntoTheFallback() throws Exception {
        start(TestServer.YAML_STORAGE + "skins:\n  placeholder-fallback: Herobrine\n");
        int mark = server.output().size();
        // Player_Name is taken as a placeholder and replaced by the configured fallback,
        // Herobrine. Bob is removed and rebuilt without his old textures (textures=false).
        server.runLine("npc skin bob Player_Name");
        server.tick(1);
        String said = TestServer.since(server, mark);
        assertTrue(said.contains("[packet to Alice] ClientboundRemoveEntitiesPacket"));
        assertTrue(said.contains("name=bob, uuid=") && said.contains("textures=false"));
        assertTrue(said.contains("[to console] Player NPC Bob created with skin Herobrine."));
        server.runLine("npc skin bob Notch");
        // A real skin name is stored at once, with no tick needed.
        assertEquals("Notch", DKNPCsPlugin.getInstance().getNPCSkin("bob"));
    }

    @Test
    void scaleTakesACommaResizesBothKindsOfNpcAndRefusesOtherValues() throws Exception {
        start(TestServer.YAML_STORAGE);
        // A decimal comma is accepted, so 1,5 sets a scale of 1.5; the same command also scales
        // the zombie through its attribute.
        String said = run("npc scale bob 1,5", "npc scale zed 2");
        assertTrue(said.contains("[to console] Scale of Bob set to 1.5."));
        assertTrue(said.contains("[packet to Alice] ClientboundUpdateAttributesPacket") && said.contains("[scale=1.5]"));
        assertEquals(2.0, ((LivingEntity) zed()).getAttribute(Attribute.SCALE).getValue());

        // An out-of-range number and a non-number both give the same message and leave the scale
        // at 1.5.
        assertEquals("[to console] The scale must be a number from 0.1 to 16.\n"
                + "[to console] The scale must be a number from 0.1 to 16.", run("npc scale bob 16.5", "npc scale bob big"));
        assertEquals(1.5, DKNPCsPlugin.getInstance().getNPCScale("bob"));
    }

    @Test
    void selectNamesTheNpcThePlayerLooksAtWithin30Blocks() throws Exception {
        start(TestServer.YAML_STORAGE);
        // From z 10, facing yaw 180, Alice looks back along z toward Bob at z 0.5, 9.5 blocks away
        // on the ground, and the reply gives 9.6.
        assertTrue(run("tp Alice 0.5 64 10 180 0", "as Alice /npc select")
                .contains("[to Alice] Selected Bob (id: bob, type: PLAYER, skin: Steve, 9.6 blocks away)"));
        assertTrue(run("tp Alice 5.5 64 20 180 0", "as Alice /npc select").contains("[to Alice] Selected Zed (id: zed"));
        // At z 40, Bob is 39.5 blocks away, beyond the 30-block limit.
        assertTrue(run("tp Alice 0.5 64 40 180 0", "as Alice /npc select")
                .contains("[to Alice] No NPC in sight within 30 blocks."));
    }

    @Test
    void gotoTakesThePlayerToTheNpc() throws Exception {
        start(TestServer.YAML_STORAGE);
        assertTrue(run("as Alice /npc goto zed").contains("[to Alice] Teleported to Zed."));
        Location at = server.getPlayer("Alice").getLocation();
        assertEquals(5.5, at.getX());
        assertEquals(0.5, at.getZ());
    }

    @Test
    void movetoBringsTheNpcToThePlayer() throws Exception {
        start(TestServer.YAML_STORAGE);
        String said = run("tp Alice 20 64 20 90 0", "as Alice /npc moveto bob");
        assertTrue(said.contains("[packet to Alice] ClientboundRemoveEntitiesPacket"));
        // Bob is respawned at Alice's position, 20, 64, 20, and takes her yaw of 90.
        assertTrue(said.contains("x=20.0, y=64.0, z=20.0, yRot=90.0"));
        assertTrue(said.contains("[to Alice] NPC moved."));
    }

    @Test
    void teleportTakesCoordinatesAndKeepsTheAnglesUnlessGiven() throws Exception {
        start(TestServer.YAML_STORAGE);
        String said = run("npc teleport bob 1 65 2 90 10", "npc teleport bob 3 66 4");
        assertTrue(said.contains("[to console] NPC teleported."));
        // The second teleport gives no angles, so Bob keeps the yaw of 90 and the pitch of 10 from
        // the first.
        assertTrue(said.contains("x=3.0, y=66.0, z=4.0, yRot=90.0, xRot=10.0"));
        assertEquals("[to console] Invalid coordinates.", run("npc teleport bob 3 up 4"));
        // The coordinates that failed to parse leave the x at 3.0.
        assertEquals(3.0, DKNPCsPlugin.getInstance().getNPCLocation("bob").getX());
    }

    @Test
    void actionAddsListsRemovesAndClearsByIndex() throws Exception {
        start(TestServer.YAML_STORAGE);
        String said = run("npc action bob add MESSAGE:Hello %player%", "npc action bob add CONSOLE:say hi",
                "npc action bob remove 0", "npc action bob list");
        // Indexes start at 0: after removing index 0, the CONSOLE action moves to index 0.
        assertTrue(said.endsWith("[to console] Action removed.\n[to console] Actions:\n[to console] 0: CONSOLE:say hi"));
        assertEquals("[to console] Give the index to remove.\n[to console] The index must be a number.",
                run("npc action bob remove", "npc action bob remove first", "npc action bob remove 1"));
        assertEquals("[to console] Actions cleared.\n[to console] The list is empty.",
                run("npc action bob clear", "npc action bob list"));
    }

    @Test
    void linesStand225AboveTheNpcAnd028Apart() throws Exception {
        start(TestServer.YAML_STORAGE);
        // The &a colour code is not part of the hologram's name.
        run("npc lines bob add &aHello there", "npc lines bob add Second");
        String shown = run("entities");
        // The first line stands 2.25 above Bob's y of 64, giving 66.25, and carries the
        // dknpc_protected tag.
        assertTrue(shown.contains("name=Hello there at 0.50 66.25 0.50 tags=[dknpc_protected]"));
        // Each further line is 0.28 higher: 66.25 + 0.28 = 66.53.
        assertTrue(shown.contains("name=Second at 0.50 66.53 0.50"));
        // When the first line is removed, the remaining one moves down to its place.
        assertTrue(run("npc lines bob remove 0", "entities").contains("name=Second at 0.50 66.25 0.50"));
        run("npc lines bob clear");
        assertFalse(run("entities").contains("ARMOR_STAND"));
    }

    @Test
    void lockedNpcsTurnToTheNearestPlayerWithin24Blocks() throws Exception {
        start(TestServer.YAML_STORAGE);
        // Carl is 10 blocks east of Bob and Alice is 20 blocks south, so Carl is the nearest
        // player for both Bob and Zed.
        run("join Carl", "tp Carl 10.5 64 0.5", "tp Alice 0.5 64 20.5");
        assertTrue(run("npc lock bob", "npc lock zed on").contains("[to console] Bob now looks at nearby players."));
        int mark = server.output().size();
        server.tick(5);
        String said = TestServer.since(server, mark);
        assertTrue(said.contains("[packet to Alice] ClientboundRotateHeadPacket"));
        // Facing Carl along +x means a yaw of -90, which becomes the byte angle -90*256/360 = -64.
        assertTrue(said.contains("[packet to Alice] ClientboundMoveEntityPacket.Rot") && said.contains("yRot=-64, xRot=0"));
        assertEquals(-90.0F, zed().getLocation().getYaw(), 0.01F);

        // Now the nearest player is 29.5 blocks from Bob, beyond the 24-block limit, so no
        // rotation packets follow.
        run("tp Alice 40 64 0.5", "tp Carl 0.5 64 30");
        mark = server.output().size();
        server.tick(10);
        assertFalse(TestServer.since(server, mark).contains("Rot"));
        assertTrue(run("npc lock bob off").contains("[to console] Bob no longer looks at nearby players."));
    }

    @Test
    void nameHidesAPlayerNpcThroughTheTeamAndAnEntityNpcsCustomName() throws Exception {
        start(TestServer.YAML_STORAGE);
        assertEquals("[to console] The name of Bob is now hidden.", run("npc name bob hide"));
        Team team = Bukkit.getScoreboardManager().getMainScoreboard().getTeam("dknpc_hidden");
        // The team entry is the NPC id bob, the scoreboard name that build also gives the player
        // NPC's profile.
        assertTrue(team.hasEntry("bob"));
        assertEquals(NameTagVisibility.NEVER, team.getNameTagVisibility());
        assertEquals("[to console] The name of Bob is now visible.", run("npc name bob"));
        assertFalse(team.hasEntry("bob"));

        // Zed, an entity NPC, hides its name through custom-name visibility rather than the team.
        assertTrue(zed().isCustomNameVisible());
        run("npc name zed hide");
        assertFalse(zed().isCustomNameVisible());
    }

    @Test
    void reloadSpeaksTheConfiguredLanguageAndRestoresMissingKeys() throws Exception {
        server = TestServer.start(folder);
        File data = new File(folder, "plugins/DKNPCs");
        File config = new File(data, "config.yml");
        // Switches config.yml to pt_BR and deletes the npc-not-found key from that language file
        // before the reload.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replaceAll("(?m)^language:.*\n", "")
                + "language: pt_BR\n");
        File portuguese = new File(data, "lang/pt_BR.yml");
        Files.writeString(portuguese.toPath(), Files.readString(portuguese.toPath()).replaceAll("(?m)^npc-not-found:.*\n", ""));

        String said = run("npc reload", "npc remove nobody");
        assertTrue(said.contains("[to console] Mensagens recarregadas (pt_BR)."));
        assertTrue(said.contains("[to console] NPC nao encontrado."));
        // After the reload, the missing key is answered in pt_BR and written back into the
        // language file.
        assertTrue(Files.readString(portuguese.toPath()).contains("npc-not-found:"));
    }

    @Test
    void tabCompletesWordsIdsPlayersModesPrefixesAndIndexesForAdminsOnly() throws Exception {
        start(TestServer.YAML_STORAGE);
        run("npc lines bob add Hi", "join Carl");
        assertEquals("[tab] skin, scale, select", run("tab console npc s"));
        assertEquals("[tab] bob, zed", run("tab console npc lock "));
        assertEquals("[tab] Alice, Carl", run("tab Alice /npc skin bob "));
        assertEquals("[tab] hide", run("tab console npc name bob h"));
        assertEquals("[tab] CONSOLE:, CMD:", run("tab console dknpc action bob add c"));
        assertEquals("[tab] 0", run("tab console npc lines bob remove "));
        // Carl is not op and gets no completions.
        assertEquals("[tab] ", run("tab Carl /npc "));
    }

    @Test
    void entryCommandsAnswerAMissingArgumentAWrongSenderOrAnUnknownNpcOnce() throws Exception {
        start(TestServer.YAML_STORAGE);
        // Each command gives exactly one line: a usage message for missing or bad arguments, a
        // players-only notice for console senders, and NPC not found for unknown NPCs.
        assertEquals(String.join("\n",
                "[to console] Usage: /npc skin <npc> <skin>",
                "[to console] Usage: /npc scale <npc> <0.1-16>",
                "[to console] Usage: /npc teleport <npc> <x> <y> <z> [yaw] [pitch]",
                "[to console] Usage: /npc action <npc> <add|remove|list|clear> [action|index]",
                "[to console] Usage: /npc lines <npc> add <text>",
                "[to console] Usage: /npc lock <npc> [on|off|toggle]",
                "[to console] Usage: /npc name <npc> [show|hide|toggle]",
                "[to Alice] Usage: /npc goto <npc>",
                "[to console] Only players can use this command.",
                "[to console] Only players can use this command.",
                "[to console] NPC not found.",
                "[to console] NPC not found."),
                run("npc skin bob", "npc scale bob", "npc teleport bob 1 2", "npc action bob", "npc lines bob add",
                        "npc lock", "npc name bob loud", "as Alice /npc goto", "npc moveto bob", "npc select",
                        "npc scale nobody 2", "npc skin nobody Notch"));
    }
}
