/*
 * Tests how NPCs respond when clicked, hit, targeted, killed, discarded or when their spawn is
 * cancelled. The tests use a TestServer, started with or without RivalPlugin, which records each
 * DKNPCClickEvent in CLICKS and can cancel clicks or spawns through static flags. Entity NPCs come
 * from an npcs.yml written before the server starts. Player NPCs are created by command and
 * addressed by the entity id in the last ClientboundAddEntityPacket Alice received. Respawn tests
 * tick the server and also sleep in real time, because the retry delays are waited out with
 * Thread.sleep.
 */
package io.github.cytavik.dknpcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClickProtectionTest {
    /**
     * One zombie NPC at 4.5, 64, 4.5 with a message action and one hologram line, Shop.
     */
    private static final String ZED = "npcs:\n  zed:\n    name: Zed\n    skin: zombie\n    entity-type: ZOMBIE\n    world: world\n"
            + "    x: 4.5\n    y: 64.0\n    z: 4.5\n    actions:\n    - MESSAGE:Hi %player%\n    lines:\n    - Shop\n";
    @TempDir
    File folder;
    private CraftServer server;

    @AfterEach
    void stop() {
        server.stop();
    }

    private void startWithZed(boolean rival) throws Exception {
        // The file must exist before the server starts, so the plugin loads Zed at startup.
        File npcs = new File(folder, "plugins/DKNPCs/npcs.yml");
        npcs.getParentFile().mkdirs();
        Files.writeString(npcs.toPath(), ZED);
        server = rival ? TestServer.startWithRival(folder) : TestServer.start(folder);
    }

    private Entity named(String name) {
        for (Entity entity : server.getMainWorld().getEntities()) {
            if (name.equals(entity.getCustomName())) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Summons a zombie and returns its id.
     */
    private int summonZombie() {
        server.runLine("summon zombie 6 64 6");
        List<String> output = server.output();
        // The id is every digit left in the last output line once non-digits are removed, so that
        // line must hold no other digits.
        return Integer.parseInt(output.get(output.size() - 1).replaceAll("\\D+", ""));
    }

    /**
     * Creates a player NPC and returns the entity id Alice was sent.
     */
    private int create(String name) {
        server.runLine("npc create " + name + " Steve");
        // The tick lets the build scheduled after the skin lookup run, so the NPC has been shown
        // to Alice before its id is read.
        server.tick(1);
        return lastShownId();
    }

    private int lastShownId() {
        return server.getPlayer("Alice").getSentPackets().stream().filter(ClientboundAddEntityPacket.class::isInstance)
                .mapToInt(packet -> ((ClientboundAddEntityPacket) packet).id()).max().getAsInt();
    }

    @Test
    void clickingAPlayerNpcFiresTheEventThenRunsEachKindOfAction() throws Exception {
        server = TestServer.startWithRival(folder);
        server.runLine("join Alice");
        int bob = create("Bob");
        // One action of each prefix, with the last one having no prefix at all.
        for (String action : new String[]{"MESSAGE:Hello %player%", "MSG:Hi", "PLAYER:/kill @e", "CONSOLE:op %player%",
                "PLAYERCMD:/npc list", "CMD:tp %player% 1 64 1", "tp %player% 2 64 2"}) {
            server.runLine("npc action bob add " + action);
        }
        int mark = server.output().size();
        server.runLine("interact Alice " + bob);
        // Expected order: the PLAYER action fails for Alice, who is not op. The CONSOLE action
        // then makes her op, so the later commands she runs succeed, and the unprefixed action
        // runs as the console.
        assertEquals("[to Alice] Hello Alice\n[to Alice] Hi\n[to Alice] You do not have permission to use this command.\n"
                + "[to console] Made Alice a server operator\n[to Alice] Active NPCs:\n"
                + "[to Alice] bob - Bob (skin: Steve, type: PLAYER)\n[to Alice] Teleported Alice to 1, 64, 1\n"
                + "[to console] Teleported Alice to 2, 64, 2", TestServer.since(server, mark));
        DKNPCClickEvent click = RivalPlugin.CLICKS.get(0);
        // The click event carries the clicker, the NPC's name, skin and location, and the click
        // type.
        assertEquals("Alice Bob Steve interact 0.5", click.getPlayer().getName() + " " + click.getNPCName() + " "
                + click.getNPCSkin() + " " + click.getClickType() + " " + click.getNPCLocation().getX());
    }

    @Test
    void theSameClickRunsOncePerTickPerPlayerNpcAndClickType() throws Exception {
        server = TestServer.start(folder);
        server.runLine("join Alice");
        server.runLine("join Carl");
        int bob = create("Bob");
        int ann = create("Ann");
        server.runLine("npc action bob add MESSAGE:Hi %player%");
        server.runLine("npc action ann add MESSAGE:Hi %player%");
        server.runLine("interact Alice " + bob);
        server.runLine("interact Alice " + ann);
        server.runLine("interact Alice " + bob);
        server.runLine("interact Carl " + bob);
        // The first attack counts, because attack is a different click type from interact; the
        // second attack in the same tick is dropped.
        server.runLine("attack Alice " + bob);
        server.runLine("attack Alice " + bob);
        server.tick(1);
        server.runLine("interact Alice " + bob);
        // Alice: bob interact, ann interact, bob attack, then bob interact after the tick gives 4;
        // the repeated interact and attack in the first tick are dropped. Carl's click is counted
        // apart, giving 1.
        assertEquals(4, server.output().stream().filter("[to Alice] Hi Alice"::equals).count());
        assertEquals(1, server.output().stream().filter("[to Carl] Hi Carl"::equals).count());
    }

    @Test
    void anEntityNpcClickedOrHitRunsItsActionsUnlessAnotherPluginCancelsTheEvent() throws Exception {
        startWithZed(true);
        server.runLine("join Alice");
        server.tick(20);
        int zed = named("Zed").getEntityId();
        server.runLine("interact Alice " + zed);
        server.runLine("attack Alice " + zed);
        // Both the interact and the attack run the message action, while the attack deals no
        // damage.
        assertEquals(2, server.output().stream().filter("[to Alice] Hi Alice"::equals).count());
        assertTrue(server.output().contains("[server] no damage to entity " + zed));

        RivalPlugin.cancelClicks = true;
        // The tick keeps the per-tick limit from being the reason the next clicks run nothing.
        server.tick(1);
        server.runLine("interact Alice " + zed);
        server.runLine("attack Alice " + zed);
        assertEquals(2, server.output().stream().filter("[to Alice] Hi Alice"::equals).count());
        // Cancelled clicks still fire events, so all four appear in CLICKS even though no new
        // message was sent.
        assertEquals("[interact, attack, interact, attack]",
                RivalPlugin.CLICKS.stream().map(DKNPCClickEvent::getClickType).toList().toString());
    }

    @Test
    void npcsAndHologramsTakeNoDamageNorTargetAndOutliveKillAllWhileASummonedZombieDies() throws Exception {
        startWithZed(false);
        server.runLine("join Alice");
        server.runLine("op Alice");
        server.tick(20);
        Entity zed = named("Zed");
        Entity shop = named("Shop");
        int zombie = summonZombie();
        server.runLine("damage " + zombie + " " + zed.getEntityId());
        server.runLine("damage " + zombie + " " + shop.getEntityId());
        server.runLine("target " + zombie + " " + zed.getEntityId());
        String said = String.join("\n", server.output());
        assertTrue(said.contains("[server] no damage to entity " + zed.getEntityId()));
        assertTrue(said.contains("[server] no damage to entity " + shop.getEntityId()));
        assertTrue(said.contains("[server] entity " + zombie + " does not target " + zed.getEntityId()));

        // Zed is also a zombie, yet only the summoned zombie is killed.
        server.runLine("kill @e[type=zombie]");
        assertTrue(server.output().contains("[to console] Killed 1 entities"));
        assertNull(server.getMainWorld().getEntity(zombie));
        zombie = summonZombie();
        server.runLine("as Alice /kill @e");
        assertTrue(server.output().contains("[to Alice] Killed 1 entities"));
        assertNull(server.getMainWorld().getEntity(zombie));
        // Both /kill runs report 1 entity, and the NPC and its hologram are still alive
        // afterwards.
        assertFalse(zed.isDead() || shop.isDead());
    }

    @Test
    void aKilledEntityNpcComesBackAfterASecondThenLaterAndIsPausedAfterFiveQuickDeaths() throws Exception {
        startWithZed(false);
        server.tick(20);
        server.runLine("kill " + named("Zed").getEntityId());
        server.tick(20);
        // After the first death the retry is set one second ahead and the attempt is counted as 1
        // of 5.
        assertTrue(server.output().contains("[DKNPCs] WARNING NPC 'Zed' foi removido; nova tentativa em 1s (1/5)."));
        server.tick(20);
        // The retry has not come yet, so Zed is still absent until the real-time sleep passes.
        assertNull(named("Zed"));
        Thread.sleep(1000L);
        server.tick(20);
        assertTrue(named("Zed") != null && named("Shop") != null);

        // A move spawns it at once, so the next deaths come quickly without waiting.
        for (String next : new String[]{"2s (2/5)", "4s (3/5)", "8s (4/5)"}) {
            server.runLine("kill " + named("Zed").getEntityId());
            server.tick(20);
            assertTrue(server.output().contains("[DKNPCs] WARNING NPC 'Zed' foi removido; nova tentativa em " + next + "."));
            // The teleport spawns Zed at once, so the next kill counts as another quick death,
            // with the delay doubling to 2, 4 and 8 seconds.
            server.runLine("npc teleport zed 4.5 64 4.5");
        }
        server.runLine("kill " + named("Zed").getEntityId());
        server.tick(20);
        // The fifth quick death pauses the automatic retries, and Zed stays gone afterwards.
        assertTrue(String.join("\n", server.output()).contains("As tentativas automaticas foram pausadas"));
        server.tick(40);
        assertNull(named("Zed"));
    }

    @Test
    void aDeadPlayerNpcComesBackAfterASecondAndItsQuickDeathsCount() throws Exception {
        server = TestServer.start(folder);
        server.runLine("join Alice");
        server.tick(20);
        int first = create("Bob");
        // findNPC is private, so reflection is used to reach the NPCEntry and its ServerPlayer.
        Method findNpc = DKNPCsPlugin.class.getDeclaredMethod("findNPC", String.class);
        findNpc.setAccessible(true);
        ((ServerPlayer) ((NPCEntry) findNpc.invoke(DKNPCsPlugin.getInstance(), "bob")).nativePlayer).discard();
        server.tick(20);
        assertTrue(server.output().contains("[DKNPCs] WARNING NPC 'Bob' foi removido; nova tentativa em 1s (1/5)."));
        Thread.sleep(1000L);
        server.tick(20);
        // A respawned player NPC gets a new entity id, larger than the first one.
        assertTrue(lastShownId() > first);
        ((ServerPlayer) ((NPCEntry) findNpc.invoke(DKNPCsPlugin.getInstance(), "bob")).nativePlayer).discard();
        server.tick(20);
        assertTrue(server.output().contains("[DKNPCs] WARNING NPC 'Bob' foi removido; nova tentativa em 2s (2/5)."));
    }

    @Test
    void anNpcSpawnCancelledByAnotherPluginIsRestored() throws Exception {
        startWithZed(true);
        // The flag is set before the first ticks spawn Zed, so the spawn is cancelled and then
        // restored.
        RivalPlugin.cancelSpawns = true;
        server.tick(20);
        assertTrue(named("Zed") != null && !named("Zed").isDead());
        assertTrue(server.output().contains("[DKNPCs] WARNING O spawn do NPC 'Zed' (ZOMBIE) foi cancelado por outro plugin"
                + " e foi restaurado pelo DKNPCs."));
        server.runLine("summon zombie 6 64 6");
        // The rival plugin still cancels other spawns, so the restore applies only to the NPC.
        assertTrue(server.output().contains("[to console] Unable to summon entity"));
    }
}
