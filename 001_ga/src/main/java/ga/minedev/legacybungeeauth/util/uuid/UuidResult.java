package ga.minedev.legacybungeeauth.util.uuid;

import java.util.UUID;

/**
 * The outcome of a profile look-up: the UUID found for a name, and whether it is a premium one.
 */
public final class UuidResult {
    private final UUID uuid;
    private final String name;
    private final boolean premium;

    public UuidResult(UUID uuid, String name, boolean premium) {
        this.uuid = uuid;
        this.name = name;
        this.premium = premium;
    }

    public boolean isPremium() {
        return premium;
    }
}
