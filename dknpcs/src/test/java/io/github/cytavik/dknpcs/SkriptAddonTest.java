/*
 * Tests the DKNPCs Skript syntax end to end. Each test starts a server in a fresh JUnit temporary
 * folder through TestServer, runs console lines against it and compares the printed output. The
 * skript helper notes the output size before a statement, so it returns only what that statement
 * printed. The AfterEach hook stops the server that each test assigns. A script has to be written
 * into plugins/Skript/scripts before the server starts, because Skript reads its scripts a tick
 * after it is enabled.
 */
package io.github.cytavik.dknpcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkriptAddonTest {
    /**
     * JUnit gives each test its own empty folder, so plugin data and scripts never carry over from
     * one test to the next.
     */
    @TempDir
    File folder;
    private CraftServer server;

    @AfterEach
    void stop() {
        server.stop();
    }

    private String skript(String statement) {
        // Everything printed before this index belongs to earlier steps, and since() drops it.
        int mark = server.output().size();
        server.runLine("skript " + statement);
        return TestServer.since(server, mark);
    }

    @Test
    void anInteractTriggerReadsTheClickAndAnAttackTriggerWaitsForAnAttack() throws Exception {
        File scripts = new File(folder, "plugins/Skript/scripts");
        scripts.mkdirs();
        // The file holds a comment line, an interact trigger with four broadcasts and an attack
        // trigger with one.
        Files.writeString(new File(scripts, "npc.sk").toPath(), "# clicks\non dknpc interact:\n"
                + "    broadcast event-player\n    broadcast event-dknpc\n    broadcast the dknpc skin\n"
                + "    broadcast the dknpc click type\n\non dknpc attack:\n    broadcast \"attacked\"\n");
        server = TestServer.start(folder);
        server.runLine("join Bob");
        server.runLine("npc create Ann Steve");
        // Ticks are run before the output is searched for the add-entity packet that carries the
        // NPC's entity id.
        server.tick(2);
        // The first captured group is the numeric entity id, which the interact and attack lines
        // below need.
        Matcher id = Pattern.compile("ClientboundAddEntityPacket\\{id=(\\d+)").matcher(String.join("\n", server.output()));
        assertTrue(id.find());

        int mark = server.output().size();
        server.runLine("interact Bob " + id.group(1));
        // Each broadcast goes to the joined player and to the console, so every value appears
        // twice. The values come in script order: player, NPC name, skin, click type.
        assertEquals("[to Bob] Bob\n[to console] Bob\n[to Bob] Ann\n[to console] Ann\n[to Bob] Steve\n[to console] Steve\n"
                + "[to Bob] interact\n[to console] interact", TestServer.since(server, mark));
        server.runLine("attack Bob " + id.group(1));
        // The mark is not reset, so the output still holds the interact lines, and only its last
        // two lines are checked for the attack trigger.
        assertTrue(TestServer.since(server, mark).endsWith("[to Bob] attacked\n[to console] attacked"));
    }

    @Test
    void theConditionTellsWhetherTheNpcExists() throws Exception {
        server = TestServer.start(folder);
        server.runLine("npc create Ann Steve");
        // The lookup ignores case: the NPC was created as Ann, yet "ann" finds it. The negated
        // forms below invert the answer.
        assertEquals("[Skript] INFO true", skript("dknpc \"ann\" exists"));
        assertEquals("[Skript] INFO true", skript("dknpc \"nobody\" doesn't exist"));
        assertEquals("[Skript] INFO false", skript("dknpc \"nobody\" exists"));
        assertEquals("[Skript] INFO false", skript("\"Ann\" isn't a dknpc"));
    }

    @Test
    void theEffectsChangeTheNpcAsTheCommandsDo() throws Exception {
        server = TestServer.start(folder);
        DKNPCsPlugin plugin = DKNPCsPlugin.getInstance();
        server.runLine("npc create Ann Steve");
        server.runLine("npc teleport Ann 10 70 10");
        skript("create dknpc \"Guide\" with skin \"Steve\" at location of dknpc \"Ann\"");
        // Both locations are compared as text; the guide was created at Ann's teleported position,
        // 10 70 10.
        assertEquals(plugin.getNPCLocation("ann").toString(), plugin.getNPCLocation("guide").toString());
        skript("set skin of dknpc \"guide\" to \"Alex\"");
        assertEquals("Alex", plugin.getNPCSkin("guide"));

        skript("add action \"MESSAGE:hi %player%\" to dknpc \"guide\"");
        skript("add line \"Welcome\" to dknpc \"guide\"");
        server.runLine("npc action guide list");
        server.runLine("npc lines guide list");
        // Both lists are numbered from 0, so the single action and the single line each print as
        // entry 0.
        assertTrue(server.output().contains("[to console] 0: MESSAGE:hi %player%"));
        assertTrue(server.output().contains("[to console] 0: Welcome"));
        skript("clear actions of dknpc \"guide\"");
        skript("clear lines of dknpc \"guide\"");
        int mark = server.output().size();
        server.runLine("npc action guide list");
        server.runLine("npc lines guide list");
        assertEquals("[to console] The list is empty.\n[to console] The list is empty.", TestServer.since(server, mark));

        // The guide is first moved away, so the move effect below has to change its location for
        // the assertion to pass.
        server.runLine("npc teleport guide 0 64 0");
        skript("move dknpc \"guide\" to location of dknpc \"Ann\"");
        assertEquals(plugin.getNPCLocation("ann").toString(), plugin.getNPCLocation("guide").toString());
        skript("remove dknpc \"guide\"");
        assertFalse(plugin.hasNPC("guide"));
    }

    @Test
    void theExpressionsGiveTheSkinLocationAndNames() throws Exception {
        server = TestServer.start(folder);
        server.runLine("npc create Bob Alex");
        server.runLine("npc create Ann Steve");
        assertEquals("[Skript] INFO Steve", skript("skin of dknpc \"ann\""));
        assertEquals("[Skript] INFO " + DKNPCsPlugin.getInstance().getNPCLocation("ann"), skript("the location of dknpc \"Ann\""));
        // The names come back in lower case with ann before bob, even though bob was created
        // first.
        assertEquals("[Skript] INFO ann, bob", skript("all dknpcs names"));
    }
}
