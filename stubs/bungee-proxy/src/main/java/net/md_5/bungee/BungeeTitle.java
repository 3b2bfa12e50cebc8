/*
 * Stand-in for the proxy's own Title implementation, which lives in the BungeeCord proxy and not
 * in the served API. It holds the parts of a title and hands itself to the player on send.
 */
package net.md_5.bungee;

import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class BungeeTitle implements Title {
    private BaseComponent[] title = new BaseComponent[0];
    private BaseComponent[] subTitle = new BaseComponent[0];
    private int fadeIn;
    private int stay;
    private int fadeOut;

    @Override
    public Title title(BaseComponent text) {
        return title(new BaseComponent[]{text});
    }

    @Override
    public Title title(BaseComponent... text) {
        title = text;
        return this;
    }

    @Override
    public Title subTitle(BaseComponent text) {
        return subTitle(new BaseComponent[]{text});
    }

    @Override
    public Title subTitle(BaseComponent... text) {
        subTitle = text;
        return this;
    }

    @Override
    public Title fadeIn(int ticks) {
        fadeIn = ticks;
        return this;
    }

    @Override
    public Title stay(int ticks) {
        stay = ticks;
        return this;
    }

    @Override
    public Title fadeOut(int ticks) {
        fadeOut = ticks;
        return this;
    }

    @Override
    public Title clear() {
        return title(new BaseComponent[0]);
    }

    @Override
    public Title reset() {
        fadeIn = stay = fadeOut = 0;
        return clear().subTitle(new BaseComponent[0]);
    }

    /**
     * This hands the title to the player's sendTitle, whereas BungeeCord's own BungeeTitle writes
     * the title packets to the player's connection itself.
     */
    @Override
    public Title send(ProxiedPlayer player) {
        player.sendTitle(this);
        return this;
    }

    @Override
    public String toString() {
        return TextComponent.toPlainText(title) + " / " + TextComponent.toPlainText(subTitle)
                + " (" + fadeIn + "/" + stay + "/" + fadeOut + ")";
    }
}
