/*
 * Converts '&'-prefixed color codes in config text into Bungee chat colors, for one string or a
 * whole list, and strips color codes from text.
 */
package ga.minedev.legacybungeeauth.util;

import java.util.List;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;

public final class ChatUtil {

  /**
   * Marks a color code in config text, so "&a" becomes the matching chat color.
   */
  private static final char COLOR_CHAR = '&';

  public static String colorize(final String message) {
    return ChatColor.translateAlternateColorCodes(COLOR_CHAR, message);
  }

  public static List<String> colorizeAll(final List<String> list) {
    return list.stream()
        .map(ChatUtil::colorize)
        .collect(Collectors.toList());
  }

  public static String stripColors(final String message) {
    return ChatColor.stripColor(message);
  }

  private ChatUtil() {
    // Throws so that even reflective construction of this static-only helper fails.
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
