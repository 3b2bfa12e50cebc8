/*
 * Checks the two ways AwsCredentialResolver can be built. With the default chain, the credential
 * is read only when the driver calls the supplier. With a role ARN but no region, the constructor
 * refuses to build the resolver.
 */
package com.ralvizo.ext.mongodb.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.AuthenticationMechanism;
import com.mongodb.AwsCredential;
import com.mongodb.MongoCredential;

import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AwsCredentialResolverTest {

    @AfterEach
    void clear() {
        // The aws.* properties are read by the AWS SDK's default chain, so leaving them set would
        // leak keys into other tests.
        List.of("aws.accessKeyId", "aws.secretAccessKey", "aws.sessionToken",
                "liquibase.mongodb.aws.roleArn", "liquibase.mongodb.aws.region").forEach(System::clearProperty);
    }

    @Test
    @SuppressWarnings("unchecked")
    void credentialComesFromTheDefaultChainWhenTheDriverAsksForIt() {
        System.setProperty("aws.accessKeyId", "AKIDEXAMPLE");
        System.setProperty("aws.secretAccessKey", "secret-example");
        // With a session token present, the SDK returns session credentials, so fetchCredential
        // passes the token on.
        System.setProperty("aws.sessionToken", "token-example");
        try (AwsCredentialResolver resolver = new AwsCredentialResolver()) {
            MongoCredential credential = resolver.resolveCredential();
            assertEquals(AuthenticationMechanism.MONGODB_AWS, credential.getAuthenticationMechanism());
            // Building the MongoCredential fetches nothing; latestCredential stays null until the
            // supplier runs.
            assertNull(resolver.getLatestCredential());

            // This fetches what the driver would fetch at authentication. The cast is needed
            // because mechanism properties are untyped.
            AwsCredential fetched = ((Supplier<AwsCredential>) credential.getMechanismProperty(
                    MongoCredential.AWS_CREDENTIAL_PROVIDER_KEY, null)).get();
            assertEquals("AKIDEXAMPLE", fetched.getAccessKeyId());
            assertEquals("secret-example", fetched.getSecretAccessKey());
            assertEquals("token-example", fetched.getSessionToken());
            // The supplier stores the same object it returns.
            assertEquals(fetched, resolver.getLatestCredential());
        }
    }

    @Test
    void anAssumedRoleNeedsARegion() {
        System.setProperty("liquibase.mongodb.aws.roleArn", "arn:aws:iam::123456789012:role/example");
        // The constructor fails before it builds an STS client, so nothing needs closing.
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, AwsCredentialResolver::new);
        // The message starts with the region's full key. The second argument shows the actual
        // message if the check fails.
        assertTrue(error.getMessage().startsWith("liquibase.mongodb.aws.region is required"), error.getMessage());
    }
}
