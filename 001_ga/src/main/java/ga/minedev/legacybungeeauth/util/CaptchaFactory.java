package ga.minedev.legacybungeeauth.util;

import ga.minedev.legacybungeeauth.ConfigHandler;
import ga.minedev.legacybungeeauth.LegacyBungeeAuth;

public class CaptchaFactory {
    public static String createCaptcha() {
        ConfigHandler config = LegacyBungeeAuth.getInstance().getConfigHandler();
        switch (config.getConfig().getString("captcha.type")) {
            case "NUMBERS":
                return CaptchaGenerator.numericCaptcha(config.getConfig().getInt("captcha.salt"));
            case "STRING":
                return CaptchaGenerator.stringCaptcha(config.getConfig().getInt("captcha.salt"));
            default:
                throw new IllegalArgumentException("Could not find a captcha type");
        }
    }
}
