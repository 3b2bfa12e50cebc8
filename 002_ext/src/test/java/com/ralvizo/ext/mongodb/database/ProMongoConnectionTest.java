/*
 * Tests ProMongoConnection's handling of its connection URL and settings. It checks that open is
 * refused with a message naming a feature, and how the authSource, authMechanism and tls query
 * parameters are added, kept or replaced. It also checks when MONGODB-AWS is chosen, how OIDC
 * parameters are validated and how authentication failures are described. Finally, it checks that
 * close releases the credential resolver once. Settings are given as system properties and cleared
 * after each test, and private members are reached by reflection.
 */
package com.ralvizo.ext.mongodb.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvizo.ext.mongodb.aws.AwsCredentialResolver;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoSecurityException;
import com.mongodb.ServerAddress;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import liquibase.exception.DatabaseException;
import org.bson.BsonDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import software.amazon.awssdk.core.exception.SdkClientException;

class ProMongoConnectionTest {

    /**
     * The URL has no query, so each expected value shows the query being started with '?'.
     */
    private static final String URL = "mongodb://localhost:27017/app";
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own connection.
     */
    private final ProMongoConnection connection = new ProMongoConnection();

    @AfterEach
    void clear() {
        List.of("authenticationMechanism", "authSource", "oidc.oidcApplicationIDURI", "oidc.environment")
                .forEach(key -> System.clearProperty("liquibase.mongodb." + key));
    }

    private String refusal(String url) {
        // Opens with a null user and empty properties, and returns the message of the
        // DatabaseException that must follow.
        return assertThrows(DatabaseException.class, () -> connection.open(url, null, new Properties())).getMessage();
    }

    @Test
    void everyPathIsRefusedByTheLicenceCheckNamingItsFeature() {
        assertTrue(refusal(URL).contains("MongoDB Commercial Extension"));
        assertTrue(refusal(URL + "?authMechanism=MONGODB-AWS").contains("MongoDB AWS Authentication"));
        System.setProperty("liquibase.mongodb.authenticationMechanism", "mongodb-aws");
        assertTrue(refusal(URL).contains("MongoDB AWS Authentication"));
        // The setting and the URL name different mechanisms here, and the message follows the
        // setting.
        System.setProperty("liquibase.mongodb.authenticationMechanism", "MONGODB-OIDC");
        assertTrue(refusal(URL + "?authMechanism=MONGODB-AWS").contains("MongoDB OIDC Authentication"));
    }

    @Test
    void configuredAuthSourceIsAddedKeptOrOverridden() {
        // With no authSource configured, the URL comes back unchanged.
        assertEquals(URL, connection.resolveAuthSource(URL));
        System.setProperty("liquibase.mongodb.authSource", "$external");
        // An empty query gets '?'. The '$' is percent-encoded as %24.
        assertEquals(URL + "?authSource=%24external", connection.resolveAuthSource(URL));
        assertEquals(URL + "?tls=true&authSource=%24external", connection.resolveAuthSource(URL + "?tls=true"));
        // An equal value already present is kept in place.
        assertEquals(URL + "?authSource=%24external&tls=true", connection.resolveAuthSource(URL + "?authSource=%24external&tls=true"));
        // A different value is replaced where it stands, so the order of the other parameters
        // holds.
        assertEquals(URL + "?authSource=%24external&tls=true", connection.resolveAuthSource(URL + "?authSource=admin&tls=true"));
    }

    @Test
    void configuredAuthMechanismIsAddedKeptOverriddenAndAnUnknownOneRefused() throws DatabaseException {
        assertEquals(URL, connection.resolveAuthMechanism(URL));
        System.setProperty("liquibase.mongodb.authenticationMechanism", "SCRAM-SHA-256");
        assertEquals(URL + "?authMechanism=SCRAM-SHA-256", connection.resolveAuthMechanism(URL));
        assertEquals(URL + "?authMechanism=SCRAM-SHA-256", connection.resolveAuthMechanism(URL + "?authMechanism=SCRAM-SHA-256"));
        // PLAIN is replaced in place and tls=true stays after it.
        assertEquals(URL + "?authMechanism=SCRAM-SHA-256&tls=true", connection.resolveAuthMechanism(URL + "?authMechanism=PLAIN&tls=true"));
        System.setProperty("liquibase.mongodb.authenticationMechanism", "NOT-A-MECHANISM");
        // A name that is not a driver mechanism is refused rather than passed to the driver.
        assertThrows(DatabaseException.class, () -> connection.resolveAuthMechanism(URL));
    }

    @Test
    void awsUrlGetsExternalAuthSourceAwsMechanismAndTls() {
        // Each call appends what is missing, so the query follows the call order: authSource, then
        // mechanism, then tls.
        String normalised = connection.ensureTls(connection.ensureAwsAuthMechanism(connection.ensureExternalAuthSource(URL)));
        assertEquals(URL + "?authSource=%24external&authMechanism=MONGODB-AWS&tls=true", normalised);
        String given = URL + "?authSource=admin&authMechanism=PLAIN&tls=false&w=1";
        // Existing values are rewritten in place, tls=false becomes true, and the unrelated w=1
        // stays last.
        assertEquals(URL + "?authSource=%24external&authMechanism=MONGODB-AWS&tls=true&w=1",
                connection.ensureTls(connection.ensureAwsAuthMechanism(connection.ensureExternalAuthSource(given))));
        String kept = URL + "?authSource=$external&authMechanism=mongodb-aws&tls=TRUE";
        // Values that already match in another spelling (an unencoded '$', lowercase mechanism,
        // uppercase TRUE) are left exactly as written.
        assertEquals(kept, connection.ensureTls(connection.ensureAwsAuthMechanism(connection.ensureExternalAuthSource(kept))));
    }

    @Test
    void awsIsChosenByTheSettingOrByTheWholeUrlValue() {
        assertTrue(connection.isMongoDBAwsAuthentication("mongodb-aws", URL));
        // The URL parameter counts wherever it sits in the query, and its case does not matter.
        assertTrue(connection.isMongoDBAwsAuthentication(null, URL + "?tls=true&authMechanism=mongodb-aws"));
        // The whole value must match, so a longer value that starts with MONGODB-AWS does not
        // count.
        assertFalse(connection.isMongoDBAwsAuthentication(null, URL + "?authMechanism=MONGODB-AWS2"));
        assertFalse(connection.isMongoDBAwsAuthentication("PLAIN", URL));
    }

    @Test
    void oidcNeedsAnApplicationIdUriAndTheAzureEnvironment() throws Exception {
        // The method is private, so it is reached by reflection. A thrown exception comes back
        // wrapped in InvocationTargetException, and getCause unwraps it.
        Method validate = ProMongoConnection.class.getDeclaredMethod("validateOIDCParameters", String.class, String.class);
        validate.setAccessible(true);
        assertEquals("OIDC Application ID URI is required when using MONGODB-OIDC authentication",
                assertThrows(InvocationTargetException.class, () -> validate.invoke(connection, "", "azure")).getCause().getMessage());
        assertEquals("Environment must be 'azure' when using MONGODB-OIDC authentication",
                assertThrows(InvocationTargetException.class, () -> validate.invoke(connection, "api://app", "gcp")).getCause().getMessage());
        // "AZURE" passes, so the environment check ignores case; returning without an exception is
        // the pass.
        validate.invoke(connection, "api://app", "AZURE");
    }

    @Test
    void authFailureIsDescribedByItsCause() {
        MongoCommandException withMessage = new MongoCommandException(
                BsonDocument.parse("{ok: 0, code: 18, errmsg: 'Authentication failed.'}"), new ServerAddress());
        // The server's errmsg is inserted before the advice. The doubled period comes from errmsg
        // already ending in '.'.
        assertTrue(ProMongoConnection.describeAuthFailure(failure(withMessage))
                .startsWith("MONGODB-AWS authentication failed: Authentication failed.. Common causes"));
        MongoCommandException withoutMessage = new MongoCommandException(BsonDocument.parse("{ok: 0, code: 18}"), new ServerAddress());
        assertTrue(ProMongoConnection.describeAuthFailure(failure(withoutMessage)).contains("Check that AWS credentials are valid"));
        // An SDK cause gets AwsCredentialResolver's summary, which carries the SDK message in
        // parentheses.
        assertTrue(ProMongoConnection.describeAuthFailure(failure(SdkClientException.create("no keys")))
                .contains("no AWS credentials could be obtained (no keys)"));
        assertEquals("MONGODB-AWS authentication failed: boom. Check that AWS credentials are valid and the role ARN is registered as an $external user.",
                ProMongoConnection.describeAuthFailure(failure(new IllegalStateException("boom"))));
        // With no cause, the security exception's own message is used.
        assertTrue(ProMongoConnection.describeAuthFailure(failure(null)).startsWith("MONGODB-AWS authentication failed: denied."));
    }

    private static MongoSecurityException failure(Throwable cause) {
        // The two-argument constructor is used when there is no cause. The credential is null
        // because the description does not read it.
        return cause == null ? new MongoSecurityException(null, "denied") : new MongoSecurityException(null, "denied", cause);
    }

    @Test
    void closeReleasesTheResolverOnce() throws Exception {
        AtomicInteger closed = new AtomicInteger();
        System.setProperty("aws.accessKeyId", "AKIDEXAMPLE");
        System.setProperty("aws.secretAccessKey", "secret-example");
        // The private field is replaced with a subclass that counts its close calls.
        Field field = ProMongoConnection.class.getDeclaredField("awsCredentialResolver");
        field.setAccessible(true);
        field.set(connection, new AwsCredentialResolver() {
            @Override
            public void close() {
                closed.incrementAndGet();
                // super.close still releases the SDK provider.
                super.close();
            }
        });
        connection.close();
        // The second close must not reach the resolver again.
        connection.close();
        assertEquals(1, closed.get());
        // After close, no resolved AWS credentials are reported.
        assertEquals(null, connection.getResolvedAwsCredentials());
        System.clearProperty("aws.accessKeyId");
        System.clearProperty("aws.secretAccessKey");
    }
}
