/*
 * Integration tests that start a TestServer over a JUnit temporary folder, seed plugin files,
 * drive it with console lines and ticks, then read back entities, log output and saved files. Each
 * test writes its YAML before TestServer.start, because npcs.yml, the world's entities.yml and the
 * imported saves.yml are all read during startup. Entities are found by custom name through named,
 * so each NPC's display name, and each hologram line's text, serves as its lookup key. Restarts
 * within a test reuse the same folder, which is how the tests check that data persists from one
 * run to the next.
 */
package io.github.cytavik.dknpcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.bukkit.attribute.Attribute;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

class EntityStorageTest {
    /**
     * Shared world and y lines, indented to sit under each NPC key, so each record only adds its
     * own x and z.
     */
    private static final String AT = "    world: world\n    y: 64.0\n";
    /**
     * Two entity NPCs. The zombie sits at 4.5, 4.5 and gives equipment both as a bare material
     * name and as a namespaced key, plus flags and scale 2.0. The armor stand sits at 20.5, 20.5
     * with gravity on and its poses as comma-separated x,y,z triples.
     */
    private static final String ENTITIES = "npcs:\n  zed:\n    name: Zed\n    skin: zombie\n    entity-type: ZOMBIE\n" + AT
            + "    x: 4.5\n    z: 4.5\n    equipment:\n      helmet: DIAMOND_HELMET\n      hand: minecraft:iron_sword\n"
            + "    baby: true\n    glowing: true\n    silent: true\n    scale: 2.0\n"
            + "  stand:\n    name: Stand\n    skin: armor_stand\n    entity-type: ARMOR_STAND\n" + AT
            + "    x: 20.5\n    z: 20.5\n    equipment:\n      hand: STICK\n    gravity: true\n"
            + "    poses:\n      head: 0.5,0,0\n      right_arm: 1,0.5,0.25\n";
    /**
     * Four records keyed by quoted ids. '0' is a player NPC with a colour-coded name, yaw, stored
     * textures, one hologram line and two commands, one marked player: true. '1' is a villager
     * whose equipment uses both type_key and type. '2' is an armor stand with a head pose. '3' has
     * no spawned entry in traitnames, so it is the one record the import ignores.
     */
    private static final String CITIZENS = "npc:\n"
            + "  '0':\n    name: '&aJo\u00c3\u00a3o'\n    traitnames: spawned,location\n    traits:\n"
            + "      location: {world: world, x: 10.5, y: 64.0, z: 10.5, yaw: 90.0}\n"
            + "      skintrait: {skinName: Notch, textureRaw: dGV4dHVyZXM=, signature: c2ln}\n"
            + "      hologramtrait:\n        lines:\n        - text: Welcome\n"
            + "      commandtrait:\n        commands:\n        - {command: 'npc list', player: true}\n        - command: op %player%\n"
            + "  '1':\n    name: Villy\n    traitnames: spawned\n    traits:\n      type: VILLAGER\n"
            + "      location: {world: world, x: 20.5, y: 64.0, z: 20.5}\n"
            + "      equipment:\n        hand: {type_key: 'minecraft:iron_sword'}\n        helmet: {type: DIAMOND_HELMET}\n"
            + "  '2':\n    name: Stand\n    traitnames: spawned\n    traits:\n      type: ARMOR_STAND\n"
            + "      location: {world: world, x: 30.5, y: 64.0, z: 30.5}\n"
            + "      armorstandtrait:\n        head: {x: 0.5, y: 0.0, z: 0.0}\n"
            + "  '3':\n    name: Ghost\n    traitnames: location\n    traits:\n"
            + "      location: {world: world, x: 40.5, y: 64.0, z: 40.5}\n";
    /**
     * JUnit creates and deletes this directory for each test; it is the server root, so plugin
     * data lands under plugins/DKNPCs inside it.
     */
    @TempDir
    File folder;
    private CraftServer server;

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Creates missing parent directories first, because fixtures go under plugins paths that do
     * not exist before any start; returns the file so a caller can hash it or print its path.
     */
    private File write(String path, String text) throws Exception {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    private String read(String path) throws Exception {
        return Files.readString(new File(folder, path).toPath());
    }

    /**
     * Linear scan of the main world's entities; returns the first whose custom name matches
     * exactly, or null when none matches.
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
    void entityNpcsSpawnThroughBukkitWithTheirSettingsInChunksKeptLoaded() throws Exception {
        write("plugins/DKNPCs/npcs.yml", ENTITIES);
        server = TestServer.start(folder);
        // Leaves twenty ticks for any spawning the plugin schedules before entities are looked up.
        server.tick(20);
        Ageable zed = (Ageable) named("Zed");
        // Type, both equipment slots and the scale attribute are joined into one string, so one
        // assertion shows every mismatch; minecraft:iron_sword and the bare DIAMOND_HELMET both
        // resolve to materials.
        assertEquals("ZOMBIE DIAMOND_HELMET IRON_SWORD 2.0", zed.getType() + " " + zed.getEquipment().getHelmet().getType()
                + " " + zed.getEquipment().getItemInHand().getType() + " " + zed.getAttribute(Attribute.SCALE).getValue());
        // baby: true comes out as not adult with the age locked. Gravity and AI are off, and the
        // entity is invulnerable and persistent, although the YAML sets none of these.
        assertTrue(zed.isCustomNameVisible() && !zed.isAdult() && zed.getAgeLock() && zed.isGlowing() && zed.isSilent()
                && !zed.hasGravity() && !zed.hasAI() && zed.isInvulnerable() && zed.isPersistent());

        ArmorStand stand = (ArmorStand) named("Stand");
        // EulerAngle prints as x,y,z, so the integer 1 in the YAML reads back as 1.0.
        assertEquals("0.5,0.0,0.0 1.0,0.5,0.25", stand.getHeadPose() + " " + stand.getRightArmPose());
        // hasArms is true without any arms key, and gravity: true overrides the no-gravity state
        // seen on the zombie.
        assertTrue(stand.hasArms() && stand.hasGravity() && !stand.isGlowing());
        DKNPCsPlugin plugin = DKNPCsPlugin.getInstance();
        // Zed at 4.5 lies in chunk 0,0 and the stand at 20.5 lies in chunk 1,1 (20.5 / 16 rounded
        // down is 1), so each NPC's chunk carries a ticket from the plugin.
        assertTrue(server.getMainWorld().getChunkAt(0, 0).getPluginChunkTickets().contains(plugin));
        assertTrue(server.getMainWorld().getChunkAt(1, 1).getPluginChunkTickets().contains(plugin));
        // Removing zed releases the ticket on chunk 0,0 and kills the entity.
        server.runLine("npc remove zed");
        assertFalse(server.getMainWorld().getChunkAt(0, 0).getPluginChunkTickets().contains(plugin));
        assertTrue(zed.isDead());
    }

    @Test
    void taggedEntitiesLeftFromAPreviousRunAreRemovedAtStart() throws Exception {
        write("plugins/DKNPCs/npcs.yml", ENTITIES);
        // The world's entity file holds a zombie tagged dknpc_protected at zed's spot and an
        // untagged cow. Only the tagged entity counts as a leftover, which is why the warning
        // reports 1.
        write("world/entities.yml", "entities:\n"
                + "- {type: ZOMBIE, uuid: 6a1c0b4e-0000-4000-8000-000000000001, location: [4.5, 64.0, 4.5, 0.0, 0.0],"
                + " name: Zed, tags: [dknpc_protected]}\n"
                + "- {type: COW, uuid: 6a1c0b4e-0000-4000-8000-000000000002, location: [5.0, 64.0, 5.0, 0.0, 0.0],"
                + " name: Daisy, tags: []}\n");
        server = TestServer.start(folder);
        assertTrue(server.output().contains(
                "[DKNPCs] WARNING 1 entidade(s) antiga(s) do DKNPCs removida(s) antes do spawn; duplicacao evitada."));
        server.tick(20);
        // After spawning, a single Zed sits beside the spawned Stand and the untouched Daisy; a
        // duplicated Zed would appear twice in this sorted list.
        assertEquals("[Daisy, Stand, Zed]", server.getMainWorld().getEntities().stream().map(Entity::getCustomName).sorted().toList().toString());
    }

    @Test
    void npcsYmlKeepsEverySettingAcrossRestarts() throws Exception {
        // The extra NPC is in world_nether, which the test server does not load, so the save must
        // keep a record it cannot spawn.
        write("plugins/DKNPCs/npcs.yml", ENTITIES + "  far:\n    name: Far\n    skin: Steve\n    world: world_nether\n");
        server = TestServer.start(folder);
        server.runLine("npc create Ann Alex");
        // The dotted name later appears in the list under the lower-cased key mr.x.
        server.runLine("npc create Mr.X Steve");
        server.runLine("npc action ann add MSG:Hi %player%");
        server.runLine("npc lines zed add Shop");
        // The arguments are x y z yaw pitch; the saved yaw 90.0 is checked now, and y 65 is
        // checked after the restart.
        server.runLine("npc teleport stand 7 65 8 90 10");
        // Stopping writes npcs.yml, which is read before the second start.
        server.stop();
        String saved = read("plugins/DKNPCs/npcs.yml");
        assertTrue(saved.contains("- MSG:Hi %player%") && saved.contains("- Shop") && saved.contains("yaw: 90.0"));
        assertTrue(saved.contains("world: world_nether"), "an NPC of a world not loaded is kept");

        server = TestServer.start(folder);
        server.runLine("npc list");
        assertTrue(server.output().contains("[to console] mr.x - Mr.X (skin: Steve, type: PLAYER)"));
        server.tick(20);
        // Glowing survives the round trip, and the added line Shop exists as an entity named by
        // its text.
        assertTrue(((Ageable) named("Zed")).isGlowing() && named("Shop") != null);
        assertEquals(65.0, named("Stand").getLocation().getY());
        server.stop();
        // Both saves are parsed as YAML, so formatting is ignored and a start and stop without
        // edits must write back the same data.
        assertEquals((Object) new Yaml().load(saved), new Yaml().load(read("plugins/DKNPCs/npcs.yml")));
    }

    @Test
    void loadingRepairsMisdecodedTextDropsExactCitizensDuplicatesAndReplacesPlaceholderSkins() throws Exception {
        // Three records share this exact body. citizens-2 is dropped as identical to citizens-1,
        // while bob, although equal in content, is kept, as the list output shows.
        String bob = "    skin: Steve\n" + AT + "    x: 2.0\n    z: 2.0\n";
        // ann's name and line store each accented letter as two characters, which loading turns
        // back into é and ã. The skin value 'nome da skin' counts as a placeholder and is replaced
        // by fallbackskin.
        write("plugins/DKNPCs/npcs.yml", "npcs:\n  ann:\n    name: Jos\u00c3\u00a9\n    skin: nome da skin\n" + AT
                + "    x: 1.0\n    z: 1.0\n    lines:\n    - S\u00c3\u00a3o Paulo\n"
                + "  citizens-1:\n    name: Bob\n" + bob + "  citizens-2:\n    name: Bob\n" + bob
                + "  bob:\n    name: Bob\n" + bob);
        server = TestServer.start(folder);
        server.runLine("npc list");
        String said = String.join("\n", server.output());
        assertTrue(said.contains("[DKNPCs] WARNING NPC duplicado 'citizens-2' ignorado; ele e identico a 'citizens-1'."));
        assertTrue(said.contains("[to console] ann - Jos\u00e9 (skin: fallbackskin, type: PLAYER)"));
        assertTrue(said.contains("[to console] bob - Bob"));
        // The file is read while the server still runs, so the repairs and the dropped duplicate
        // are already written during startup or the list command, with no stop needed.
        String saved = read("plugins/DKNPCs/npcs.yml");
        assertTrue(saved.contains("name: Jos\u00e9") && saved.contains("- S\u00e3o Paulo") && saved.contains("skin: fallbackskin"));
        assertFalse(saved.contains("citizens-2"));
    }

    @Test
    void citizensSavesAreImportedAtStartOnceWithSkinsLinesCommandsEquipmentAndPoses() throws Exception {
        File saves = write("plugins/Citizens/saves.yml", CITIZENS);
        server = TestServer.start(folder);
        // Record '3' lacks spawned, so it is the single ignored record, and '0', '1' and '2' count
        // as new.
        assertTrue(server.output().contains("[DKNPCs] WARNING Citizens 3: NPC nao estava spawnado no Citizens"));
        assertTrue(server.output().contains(
                "[DKNPCs] INFO Migracao Citizens concluida automaticamente: 3 novos, 0 atualizados e 1 ignorados."));
        // The SHA-256 of the saves file is formatted as 64 lower-case hex digits, with leading
        // zeros kept by %064x. Stored as last-sha256, it lets a later start with an unchanged file
        // skip the import.
        String hash = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(saves.toPath()))));
        assertTrue(read("plugins/DKNPCs/config.yml").contains("last-sha256: " + hash));
        // The player NPC's textures, position and yaw only show up as packets to a joined player,
        // so Alice joins first.
        server.runLine("join Alice");
        server.tick(20);
        String said = String.join("\n", server.output());
        // Record '0' gets the profile entry name citizens0, and its stored textures are sent.
        assertTrue(said.contains("entries=[{name=citizens0, uuid=") && said.contains("textures=true"));
        assertTrue(said.contains("type=player, x=10.5, y=64.0, z=10.5, yRot=90.0"));
        // The & colour code is stripped, and the two-character accent is repaired to ã.
        assertTrue(said.contains("[to console] Player NPC Jo\u00e3o created with skin Notch."));
        // The hologram line is an entity 2.25 above the NPC's y of 64.0.
        assertEquals(66.25, named("Welcome").getLocation().getY());
        Entity villy = named("Villy");
        assertEquals("VILLAGER DIAMOND_HELMET IRON_SWORD", villy.getType() + " " + ((Ageable) villy).getEquipment().getHelmet().getType()
                + " " + ((Ageable) villy).getEquipment().getItemInHand().getType());
        assertEquals("0.5,0.0,0.0", ((ArmorStand) named("Stand")).getHeadPose().toString());
        // Imported commands become actions: player: true maps to PLAYER, and a command without it
        // maps to CONSOLE.
        server.runLine("npc action citizens-0 list");
        assertTrue(server.output().contains("[to console] 0: PLAYER:npc list"));
        assertTrue(server.output().contains("[to console] 1: CONSOLE:op %player%"));

        // Removing an imported NPC before a restart shows that the automatic import does not run
        // again and bring it back, because the hash still matches.
        server.runLine("npc remove citizens-1");
        server.stop();
        server = TestServer.start(folder);
        assertTrue(server.output().contains("[DKNPCs] INFO Importacao Citizens ja aplicada para este saves.yml."));
        assertFalse(DKNPCsPlugin.getInstance().hasNPC("citizens-1"));
    }

    @Test
    void importCommandReportsMissingBrokenAndSkippedRecordsAndRemembersTheFile() throws Exception {
        server = TestServer.start(folder);
        // With no saves file present, the error names the default path plugins/Citizens/saves.yml.
        server.runLine("npc importcitizens");
        assertTrue(server.output().contains("[to console] Citizens file not found: "
                + new File(folder, "plugins/Citizens/saves.yml").getPath()));
        write("plugins/other.yml", "npcs: {}\n");
        // A relative argument resolves under plugins; this file has no npc section, so the import
        // fails with that reason.
        server.runLine("npc importcitizens other.yml");
        assertTrue(server.output().contains("[to console] Citizens import failed: O arquivo nao contem a secao 'npc' do Citizens"));

        String record = "    traitnames: spawned\n    traits:\n      location: {world: world, x: 1.0, y: 64.0, z: 1.0}\n";
        // '2' repeats '1' exactly, '3' names a world that is not loaded, and '4' has a type the
        // import rejects. That leaves 1 new and 3 skipped.
        File saves = write("plugins/Citizens/saves.yml", "npc:\n  '1':\n    name: Twin\n" + record + "  '2':\n    name: Twin\n" + record
                + "  '3':\n    name: Far\n    traitnames: spawned\n    traits:\n      location: {world: nether, x: 1.0, y: 64.0, z: 1.0}\n"
                + "  '4':\n    name: Odd\n" + record.replace("traits:\n", "traits:\n      type: DRAGONFLY\n"));
        server.runLine("npc importcitizens");
        // The default path and the explicit relative path name the same file. The second run
        // reports 1 updated rather than new, so imported records are matched by id, and only
        // citizens-1 remains.
        server.runLine("npc importcitizens Citizens/saves.yml");
        assertTrue(server.output().contains("[to console] Citizens import from " + saves.getPath() + ": 1 new, 0 updated, 3 skipped."));
        assertTrue(server.output().contains("[to console] Citizens import from " + saves.getPath() + ": 0 new, 1 updated, 3 skipped."));
        assertEquals("[citizens-1]", DKNPCsPlugin.getInstance().getNPCNames().toString());
        server.stop();
        // The command also records the file's hash, so the next start skips the automatic import.
        server = TestServer.start(folder);
        assertTrue(server.output().contains("[DKNPCs] INFO Importacao Citizens ja aplicada para este saves.yml."));
    }
}
