// Stand-in for the Bukkit API, written for this project: settings kept in a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;

public abstract class FileConfiguration {

    protected Map<String, Object> values = new LinkedHashMap<>();

    public abstract void load(File file) throws IOException, InvalidConfigurationException;

    public abstract void save(File file) throws IOException;

    // The value under path as text, or null when there is none.
    public String getString(String path) {
        Object value = values.get(path);
        return value == null ? null : value.toString();
    }
}
