/*
 * Sends a player a title and subtitle, turning legacy color codes into chat components and passing
 * the fade-in, stay and fade-out times to a BungeeTitle before sending it.
 */
package ga.minedev.legacybungeeauth.utils;

import ga.minedev.legacybungeeauth.util.ChatUtil;

import net.md_5.bungee.BungeeTitle;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class TitleSender {
    public static void sendTitle(ProxiedPlayer player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        BungeeTitle packet = new BungeeTitle();
        packet.title(TextComponent.fromLegacyText(ChatUtil.colorize(title)));
        packet.subTitle(TextComponent.fromLegacyText(ChatUtil.colorize(subtitle)));
        packet.fadeIn(fadeIn);
        packet.fadeOut(fadeOut);
        packet.stay(stay);
        packet.send(player);
    }
}
