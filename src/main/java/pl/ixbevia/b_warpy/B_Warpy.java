/*
 * Runs a warp plugin: on enable it loads config.yml and messages.yml and opens an SQLite database
 * that holds a warps table, and onCommand serves four commands against that table. setwarp stores
 * the player's world name and coordinates as one comma-separated text keyed by warp name; warp
 * reads that text back, splits it and teleports; delwarp removes a row; warps lists every name.
 * The single Connection is opened in onEnable and closed in onDisable, so commands depend on
 * onEnable having succeeded. Player-facing text mostly comes from messages.yml, with %warp_name%
 * replaced by the typed name.
 */
package pl.ixbevia.b_warpy;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class B_Warpy extends JavaPlugin implements CommandExecutor {

    /**
     * Shared by every command; it stays null if getConnection threw in onEnable.
     */
    private Connection connection;
    private File messagesConfigFile;

    /**
     * Subtitle lookups call replace on the returned string, so the keys that onCommand reads must
     * exist in messages.yml.
     */
    private FileConfiguration messagesConfig;

    @Override
    public void onEnable() {
        saveDefaultConfig(); // Tworzenie domyślnej konfiguracji (config.yml)
        createMessagesConfig(); // Tworzenie konfiguracji wiadomości (messages.yml)

        // Nawiązanie połączenia z bazą danych SQLite
        try {
            // A relative SQLite path, so database.db is resolved against the server's working
            // directory rather than the plugin data folder, and it is created if missing.
            connection = DriverManager.getConnection("jdbc:sqlite:database.db");
            // name is the primary key, so a second setwarp with the same name fails with an
            // SQLException instead of overwriting the stored location.
            PreparedStatement statement = connection.prepareStatement("CREATE TABLE IF NOT EXISTS warps (name TEXT PRIMARY KEY, location TEXT)");
            statement.execute();
            statement.close();
            getLogger().info("Plugin wlaczony");
            getLogger().info("Plugin by ExampleAuthor");
        } catch (SQLException e) {
            getLogger().severe("Wystapil blad podczas nawiazywania polaczenia z baza danych: " + e.getMessage());
            // Disabling the plugin stops Bukkit from handing its commands to onCommand, which
            // would otherwise run without a connection.
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // Zamknięcie połączenia z bazą danych
        try {
            // The null check covers the case where opening the database failed during onEnable.
            if (connection != null && !connection.isClosed()) {
                connection.close();
                getLogger().info("Polaczenie z baza danych zakonczone");
            }
        } catch (SQLException e) {
            getLogger().severe("Nie mozna nawiazac polaczenia z baza danych: " + e.getMessage());
        }
    }

    public FileConfiguration getMessagesConfig() {
        return this.messagesConfig;
    }

    /**
     * Copies the bundled messages.yml into the data folder only when it is absent, so edits to the
     * copy survive restarts, and then parses the file.
     */
    private void createMessagesConfig() {
        messagesConfigFile = new File(getDataFolder(), "messages.yml");
        if (!messagesConfigFile.exists()) {
            messagesConfigFile.getParentFile().mkdirs();
            saveResource("messages.yml", false);
        }
        messagesConfig = new YamlConfiguration();
        try {
            messagesConfig.load(messagesConfigFile);
        } catch (InvalidConfigurationException | IOException e) {
            e.printStackTrace();
            // An unreadable or malformed messages.yml disables the plugin.
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Writes the in-memory messages back to the same file that createMessagesConfig loaded, and
     * only logs a failure.
     */
    public void saveMessagesConfig() {
        try {
            messagesConfig.save(messagesConfigFile);
        } catch (IOException e) {
            getLogger().warning("Nie mozna zapisac!");
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This is checked before the command name, so any of the four commands sent from the
        // console gets the console message.
        if (!(sender instanceof Player)) {
            sender.sendMessage(getMessagesConfig().getString("console"));
            return true;
        }

        Player player = (Player) sender;

        if (command.getName().equalsIgnoreCase("setwarp")) {
            // setwarp and delwarp require b.warp, while warp and warps have no permission check
            // here.
            if (!player.hasPermission("b.warp")) {
                player.sendMessage(messagesConfig.getString("no-perm"));
                return true;
            }
            if (args.length != 1) {
                player.sendMessage(messagesConfig.getString("usage-setwarp"));
                return true;
            }

            String warpName = args[0];
            Location warpLocation = player.getLocation();

            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO warps (name, location) VALUES (?, ?)")) {
                statement.setString(1, warpName);
                // Stored as world,x,y,z. For example, a player in world "world" at 10.5, 64.0,
                // -3.25 gives world,10.5,64.0,-3.25, and yaw and pitch are not kept.
                statement.setString(2, warpLocation.getWorld().getName() + "," + warpLocation.getX() + "," + warpLocation.getY() + "," + warpLocation.getZ());
                statement.execute();

                // Wyświetlenie wiadomości o utworzeniu warpu
                player.sendTitle(messagesConfig.getString("warp-title"), messagesConfig.getString("created-subtitle").replace("%warp_name%", warpName));
            } catch (SQLException e) {
                // This is also the path for a duplicate name, because the primary key rejects the
                // second insert.
                player.sendMessage("§7» Nie mozna ustawic warpu§5 " + warpName + "§7: " + e.getMessage());
            }

            return true;
        }else if (command.getName().equalsIgnoreCase("delwarp")) {
            if (!player.hasPermission("b.warp")) {
                player.sendMessage(messagesConfig.getString("no-perm"));
                return true;
            }
            if (args.length != 1) {
                player.sendMessage(messagesConfig.getString("usage-delwarp"));
                return true;
            }

            String warpName = args[0];

            // Usunięcie warpu z bazy danych
            try {
                PreparedStatement statement = connection.prepareStatement("DELETE FROM warps WHERE name = ?");
                statement.setString(1, warpName);
                // Because name is unique, the count is 0 or 1, and 0 means no warp had that name.
                int rowsAffected = statement.executeUpdate();
                statement.close();

                if (rowsAffected == 1) {
                    player.sendTitle(messagesConfig.getString("warp-title"), messagesConfig.getString("deleted-subtitle").replace("%warp_name%", warpName));
                } else {
                    player.sendTitle(messagesConfig.getString("warp-title"), messagesConfig.getString("warp-no-exist-subtitle").replace("%warp_name%", warpName));
                }
            } catch (SQLException e) {
                player.sendMessage("§7» Nie mozesz usunac warpu§5 "+ warpName + "§7: " + e.getMessage());
            }

            return true;

        }else if (command.getName().equalsIgnoreCase("warp")) {

            if (args.length != 1) {
                player.sendMessage(messagesConfig.getString("usage-warp"));
                return true;
            }

            String warpName = args[0];

            // Pobranie informacji o warpie z bazy danych
            try (PreparedStatement statement = connection.prepareStatement("SELECT location FROM warps WHERE name = ?")) {
                statement.setString(1, warpName);
                ResultSet resultSet = statement.executeQuery();

                // At most one row can match, because name is the primary key.
                if (resultSet.next()) {
                    String locationString = resultSet.getString("location");
                    String[] locationParts = locationString.split(",");

                    // Splitting the stored text must give exactly four parts, and a world name
                    // that contains a comma yields more parts and ends here.
                    if (locationParts.length != 4) {
                        player.sendMessage("§7» Bledna lokalizacja warpu: §5" + warpName);
                        return true;
                    }

                    // This returns null when no world with that name is currently loaded on the
                    // server.
                    World world = getServer().getWorld(locationParts[0]);
                    if (world == null) {
                        player.sendMessage("§7» Bledny swiat dla warpu: §5" + warpName);
                        return true;
                    }

                    double x, y, z;
                    try {
                        x = Double.parseDouble(locationParts[1]);
                        y = Double.parseDouble(locationParts[2]);
                        z = Double.parseDouble(locationParts[3]);
                    } catch (NumberFormatException e) {
                        player.sendMessage("§7» Bledna lokalizacja warpu: §5" + warpName);
                        return true;
                    }

                    // The Location is built without yaw and pitch, so both are zero and the player
                    // faces the default direction after teleporting.
                    Location warpLocation = new Location(world, x, y, z);
                    player.teleport(warpLocation);
                    player.sendTitle(messagesConfig.getString("warp-title"), messagesConfig.getString("warp-tp-subtitle").replace("%warp_name%", warpName));
                } else {
                    player.sendTitle(messagesConfig.getString("warp-title"), messagesConfig.getString("warp-no-exist-subtitle").replace("%warp_name%", warpName));
                }
            } catch (SQLException e) {
                player.sendMessage("§7» Wystapil blad podczas teleportacji na warp§5 " + warpName + "§7: " + e.getMessage());
            }
            return true;

        }else if (command.getName().equalsIgnoreCase("warps")){
            // Komenda do wyświetlenia wszystkich istniejących warpów
            try {
                PreparedStatement statement = connection.prepareStatement("SELECT name FROM warps");
                ResultSet resultSet = statement.executeQuery();

                // The header text from messages.yml is the prefix and names follow it. For rows
                // spawn and shop, the message is the header followed by "spawn, shop".
                StringBuilder warpsList = new StringBuilder(messagesConfig.getString("warps"));
                boolean hasWarps = false;
                while (resultSet.next()) {
                    // A separator goes before every name except the first.
                    if (hasWarps) {
                        warpsList.append(", ");
                    }
                    String warpName = resultSet.getString("name");
                    warpsList.append(warpName);
                    hasWarps = true;
                }

                // With no rows only the header remains, so the no-warps text is appended directly
                // after it.
                if (!hasWarps) {
                    warpsList.append(messagesConfig.getString("no-warps"));
                }

                player.sendMessage(warpsList.toString());
                statement.close();
            } catch (SQLException e) {
                player.sendMessage("§7» Wystapil blad podczas proby wyswietlenia listy warpow: " + e.getMessage());
            }
            return true;

        }
        // Returning false for an unhandled command name makes Bukkit send that command's usage
        // text from plugin.yml.
        return false;
    }

}
