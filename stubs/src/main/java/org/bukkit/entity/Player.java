// Stand-in for the Bukkit API, written for this project: a player online.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

    Location getLocation();

    boolean teleport(Location location);

    void sendTitle(String title, String subtitle);
}
