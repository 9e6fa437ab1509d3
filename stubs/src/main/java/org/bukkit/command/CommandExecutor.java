// Stand-in for the Bukkit API, written for this project: what answers a command.
package org.bukkit.command;

public interface CommandExecutor {

    // false makes the server show the command's usage.
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
