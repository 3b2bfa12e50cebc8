/*
 * Returns a random captcha string: captcha.type picks digits-only or alphanumeric generation, and
 * the captcha.salt value is passed to that generator, both read from the plugin config on each
 * call.
 */
package ga.minedev.legacybungeeauth.util;

import ga.minedev.legacybungeeauth.config.ConfigManager;
import ga.minedev.legacybungeeauth.LegacyBungeeAuth;
import ga.minedev.legacybungeeauth.utils.RandomStrings;

public class CaptchaFactory {
    public static String createCaptcha() {
        ConfigManager config = LegacyBungeeAuth.getInstance().getConfigHandler();
        // A null type makes this String switch throw NullPointerException, while any other unknown
        // value throws IllegalArgumentException.
        switch (config.getConfig().getString("captcha.type")) {
            case "NUMBERS":
                return RandomStrings.randomNumeric(config.getConfig().getInt("captcha.salt"));
            case "STRING":
                return RandomStrings.randomAlphanumeric(config.getConfig().getInt("captcha.salt"));
            default:
                throw new IllegalArgumentException("Could not find a captcha type");
        }
    }
}
