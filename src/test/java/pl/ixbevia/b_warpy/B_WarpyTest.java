/*
 * Tests the warp plug-in end to end by starting the stub Server, which loads the plug-in named in
 * plugin.yml and enables it. Each test types lines into the server and checks the text that the
 * console, Steve and the plug-in's log print into one shared buffer. Before each test, database.db
 * and the plugins folder are removed, so enabling copies fresh settings and makes an empty warps
 * table. A few tests reach the SQLite file directly through sql, either to plant rows or to check
 * the table.
 */
package pl.ixbevia.b_warpy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Comparator;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Lines with "/" are typed by Steve, an operator in "world" at 0 64 0; the others at the console.
class B_WarpyTest {

    /**
     * JUnit makes a new instance for each test, so this buffer starts empty every time; a test
     * that starts two servers reads both outputs, in order, from it.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    // database.db and plugins/ are written to the working folder.
    @BeforeEach
    void cleanWorkingFolder() throws Exception {
        for (String name : new String[] {"database.db", "plugins"}) {
            if (new File(name).exists()) {
                // Reverse order puts each child before its parent, so every folder is already
                // empty when it is deleted; File.delete fails on a folder that is not empty.
                Files.walk(Path.of(name)).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    private Server start() throws Exception {
        // The constructor already enables the plug-in, so the enable log is in the buffer before
        // any line is typed.
        return new Server(new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    // Types the lines and stops, as the server's main does with its input.
    private String run(String... lines) throws Exception {
        // With no lines the reader is empty at once, so run() only enables and then disables the
        // plug-in.
        start().run(new BufferedReader(new StringReader(String.join("\n", lines))));
        return output.toString(StandardCharsets.UTF_8);
    }

    private static void sql(String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:database.db")) {
            connection.createStatement().execute(sql);
        }
    }

    @Test
    void enablingCopiesTheSettingsAndMakesTheTable() throws Exception {
        assertTrue(run().startsWith("[INFO] Plugin wlaczony"));
        assertTrue(new File("plugins/B_Warpy/config.yml").exists());
        assertTrue(new File("plugins/B_Warpy/messages.yml").exists());
        // The query throws if the warps table or either column is missing, which fails the test;
        // the rows are not read.
        sql("SELECT name, location FROM warps");
    }

    @Test
    void warpTakesThePlayerBackToWhereItWasSet() throws Exception {
        // Steve starts in world at 0 64 0 and is moved to 10.5 64 -3.5 before setwarp and then to
        // the nether, so the teleport line shows that the stored world and coordinates came back,
        // printed as doubles such as 64.0.
        String out = run("tp 10.5 64 -3.5", "/setwarp dom", "tp 1 2 3 world_nether", "/warp dom");
        assertTrue(out.contains("[Steve] tytul: §5Warpy | §7Utworzono warp §5dom"));
        assertTrue(out.contains("world 10.5 64.0 -3.5\n[Steve] tytul: §5Warpy | §7Teleportowano na warp §5dom"));
    }

    @Test
    void delwarpRemovesTheWarp() throws Exception {
        String out = run("/setwarp dom", "/delwarp dom", "/warp dom");
        assertTrue(out.contains("§7Usunieto warp §5dom\n[Steve] tytul: §5Warpy | §7Warp §5dom §7nie istnieje"));
    }

    @Test
    void warpsListsTheNames() throws Exception {
        String out = run("/warps", "/setwarp a", "/setwarp b", "/warps");
        // Even an empty list prints its colour code before the word for none, and the names come
        // back joined by a comma and a space.
        assertTrue(out.contains("[Steve] §7» Warpy: §5§7brak\n"));
        assertTrue(out.contains("[Steve] §7» Warpy: §5a, b\n"));
    }

    @Test
    void theConsoleGetsTheConsoleText() throws Exception {
        // Without a slash the line is the console's, and setwarp is still passed to the plug-in
        // with the console as sender.
        assertTrue(run("setwarp dom").contains("[CONSOLE] §7» Ta komenda jest tylko dla graczy!"));
    }

    @Test
    void disablingClosesTheDatabase() throws Exception {
        Server server = start();
        // The field is private, so reflection reads it after disabling to check that the
        // connection was closed.
        Field connection = B_Warpy.class.getDeclaredField("connection");
        connection.setAccessible(true);
        server.disablePlugin(server.plugin);
        assertTrue(((Connection) connection.get(server.plugin)).isClosed());
        assertTrue(output.toString(StandardCharsets.UTF_8).endsWith("[INFO] Polaczenie z baza danych zakonczone\n"));
    }

    @Test
    void saveMessagesConfigWritesTheTextsBack() throws Exception {
        Server server = start();
        File file = new File("plugins/B_Warpy/messages.yml");
        // Deleting the copy made at enable ensures that the load below reads what
        // saveMessagesConfig wrote.
        file.delete();
        ((B_Warpy) server.plugin).saveMessagesConfig();
        YamlConfiguration saved = new YamlConfiguration();
        saved.load(file);
        assertEquals("§7Warp §5%warp_name% §7nie istnieje", saved.getString("warp-no-exist-subtitle"));
        // start() alone leaves the plug-in enabled, so it is disabled here.
        server.disablePlugin(server.plugin);
    }

    @Test
    void setwarpAndDelwarpNeedThePermission() throws Exception {
        // After deop, every permission check on Steve is false, so both commands are refused,
        // while dom, set as op, stays and /warps still lists it.
        String out = run("/setwarp dom", "deop", "/setwarp inny", "/delwarp dom", "/warps");
        assertTrue(out.contains("[Steve] §7» Nie masz uprawnien do tej komendy!\n".repeat(2) + "[Steve] §7» Warpy: §5dom\n"));
    }

    @Test
    void aWrongNumberOfArgumentsGivesTheUsage() throws Exception {
        // Zero, two and zero arguments each miss the single name, so each command gives its usage
        // in turn.
        String out = run("/setwarp", "/delwarp a b", "/warp");
        assertTrue(out.contains("§5/setwarp <nazwa>\n[Steve] §7» Uzycie: §5/delwarp <nazwa>\n[Steve] §7» Uzycie: §5/warp <nazwa>\n"));
    }

    @Test
    void aTakenNameKeepsTheFirstWarp() throws Exception {
        // The second setwarp at 5 5 5 fails on the taken name, and the warp still leads to 0 64 0.
        String out = run("/setwarp dom", "tp 5 5 5", "/setwarp dom", "/warp dom");
        assertTrue(out.contains("[Steve] §7» Nie mozna ustawic warpu§5 dom§7: "));
        assertTrue(out.contains("[Steve] teleport: world 0.0 64.0 0.0\n"));
    }

    @Test
    void aBrokenLocationGivesItsErrorAndNoTeleport() throws Exception {
        // A first run creates the database and its table and then disables, so rows can be added
        // before the next server starts.
        run();
        // The rows hold a world the stub does not load, three parts instead of four, and a
        // coordinate that is not a number.
        sql("INSERT INTO warps VALUES ('a', 'world_the_end,1,2,3'), ('b', 'world,1,2'), ('c', 'world,x,2,3')");
        String out = run("/warp a", "/warp b", "/warp c");
        assertTrue(out.contains("swiat dla warpu: §5a\n[Steve] §7» Bledna lokalizacja warpu: §5b\n[Steve] §7» Bledna lokalizacja warpu: §5c\n"));
        assertFalse(out.contains("teleport"));
    }

    @Test
    void aDatabaseThatCannotBeOpenedLeavesThePluginDisabled() throws Exception {
        // A folder with the database's name makes opening it fail; the server then answers /warps
        // itself because the plug-in is disabled.
        new File("database.db").mkdir();
        String out = run("/warps");
        assertTrue(out.startsWith("[SEVERE] Wystapil blad podczas nawiazywania polaczenia z baza danych: "));
        assertTrue(out.endsWith("[Steve] Plugin jest wylaczony\n"));
    }
}
