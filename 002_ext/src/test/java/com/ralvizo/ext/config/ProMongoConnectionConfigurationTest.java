/*
 * Checks the connection settings from two sides: that each setting has its expected key and a
 * description, and that a JVM system property becomes its current value; and that the host's
 * ServiceLoader finds the configuration class and the ProMongoConnection class. DEFINITIONS is
 * shared by the key check and by the cleanup after each test.
 */
package com.ralvizo.ext.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.database.DatabaseConnection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProMongoConnectionConfigurationTest {

    /**
     * The order of this list must match the expected key list below, because the two are compared
     * as lists.
     */
    private static final List<ConfigurationDefinition<String>> DEFINITIONS = List.of(
            ProMongoConnectionConfiguration.AUTHENTICATION_MECHANISM, ProMongoConnectionConfiguration.AUTH_SOURCE,
            ProMongoConnectionConfiguration.OIDC_APPLICATION_ID_URI, ProMongoConnectionConfiguration.ENVIRONMENT,
            ProMongoConnectionConfiguration.OIDC_CLIENT_ID, ProMongoConnectionConfiguration.AWS_REGION,
            ProMongoConnectionConfiguration.AWS_ROLE_ARN, ProMongoConnectionConfiguration.AWS_SESSION_NAME);

    @AfterEach
    void clear() {
        // A system property set in one test would otherwise still be there in the next, and the
        // null and not-found checks on AUTH_SOURCE would fail.
        DEFINITIONS.forEach(definition -> System.clearProperty(definition.getKey()));
    }

    @Test
    void settingsLiveUnderTheMongodbPrefixAreDescribedAndReadTheirValues() {
        assertEquals(List.of("liquibase.mongodb.authenticationMechanism", "liquibase.mongodb.authSource",
                        "liquibase.mongodb.oidc.oidcApplicationIDURI", "liquibase.mongodb.oidc.environment",
                        "liquibase.mongodb.oidc.oidcClientID", "liquibase.mongodb.aws.region",
                        "liquibase.mongodb.aws.roleArn", "liquibase.mongodb.aws.sessionName"),
                DEFINITIONS.stream().map(ConfigurationDefinition::getKey).collect(Collectors.toList()));
        DEFINITIONS.forEach(definition -> assertFalse(definition.getDescription().isBlank()));
        // The region's description has to name the role ARN key, because the region is required
        // only once a role ARN is set.
        assertTrue(ProMongoConnectionConfiguration.AWS_REGION.getDescription().contains("liquibase.mongodb.aws.roleArn"));

        // With no property set, the value is null and the lookup reports that nothing was found.
        assertNull(ProMongoConnectionConfiguration.AUTH_SOURCE.getCurrentValue());
        assertFalse(ProMongoConnectionConfiguration.AUTH_SOURCE.getCurrentConfiguredValue().found());
        System.setProperty("liquibase.mongodb.authSource", "admin");
        assertEquals("admin", ProMongoConnectionConfiguration.AUTH_SOURCE.getCurrentValue());
        assertTrue(ProMongoConnectionConfiguration.AUTH_SOURCE.getCurrentConfiguredValue().found());
    }

    @Test
    void theHostFindsTheSettingsAndTheConnectionThroughTheirServiceEntries() {
        // Provider.type() gives the class named in the service entry without creating an instance.
        assertTrue(ServiceLoader.load(AutoloadedConfigurations.class).stream()
                .anyMatch(provider -> provider.type() == ProMongoConnectionConfiguration.class));
        // Matched by simple name, so this test does not need that class to be visible from this
        // package.
        assertTrue(ServiceLoader.load(DatabaseConnection.class).stream()
                .anyMatch(provider -> provider.type().getSimpleName().equals("ProMongoConnection")));
    }
}
