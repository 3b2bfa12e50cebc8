/*
 * Part of the stand-in for the host API of 002_ext (its maker's, not fetched): only the members
 * that 002_ext calls, doing the real work.
 */
package liquibase;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import liquibase.configuration.ConfigurationDefinition;

/** The host's own settings under "liquibase". */
public final class GlobalConfiguration {

    public static final ConfigurationDefinition<Charset> FILE_ENCODING = new ConfigurationDefinition.Builder("liquibase")
            .define("fileEncoding", Charset.class)
            .setDescription("Encoding of the files the host reads and writes")
            .setDefaultValue(StandardCharsets.UTF_8)
            .build();

    private GlobalConfiguration() {
    }
}
