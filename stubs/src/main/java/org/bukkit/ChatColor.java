// Stand-in for the Bukkit 1.21 API (not the real server): the § colour and format codes the plugin names.
package org.bukkit;

public enum ChatColor {
    AQUA('b'), DARK_GRAY('8'), DARK_PURPLE('5'), GOLD('6'), GRAY('7'), GREEN('a'), LIGHT_PURPLE('d'), WHITE('f'),
    BOLD('l'), ITALIC('o'), RESET('r');

    private final String text;

    ChatColor(char code) { this.text = "\u00A7" + code; }

    @Override
    public String toString() { return text; }
}
