package com.ralvizo.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.ConfigurationValueObfuscator;

public class ProMongoConnectionConfiguration implements AutoloadedConfigurations {

    /**
     * Key names here are relative. The builder below is created with BASE, and getFullKey joins
     * BASE and a name the same way, so descriptions that cite another setting can name its full
     * key.
     */
    public static class ConfigurationKeys {
        public static final String BASE = "liquibase.mongodb";
        public static final String OIDC_APPLICATION_ID_URI = "oidc.oidcApplicationIDURI";
        public static final String AUTHENTICATION_MECHANISM = "authenticationMechanism";
        public static final String AUTH_SOURCE = "authSource";
        public static final String ENVIRONMENT = "oidc.environment";
        public static final String OIDC_CLIENT_ID = "oidc.oidcClientID";
        public static final String AWS_REGION = "aws.region";
        public static final String AWS_ROLE_ARN = "aws.roleArn";
        public static final String AWS_SESSION_NAME = "aws.sessionName";

        /**
         * Joins with a single dot: AWS_ROLE_ARN gives liquibase.mongodb.aws.roleArn. Nothing
         * checks that the name is one of the constants above.
         */
        public static String getFullKey(String keyName) {
            return BASE + "." + keyName;
        }
    }

    /**
     * Each field is assigned exactly once in the static block below. None is given a default here,
     * so connection code calls getCurrentConfiguredValue().found() wherever it must tell an unset
     * value from a set one.
     */
    public static final ConfigurationDefinition<String> OIDC_APPLICATION_ID_URI;
    public static final ConfigurationDefinition<String> AUTHENTICATION_MECHANISM;
    public static final ConfigurationDefinition<String> AUTH_SOURCE;
    public static final ConfigurationDefinition<String> ENVIRONMENT;
    public static final ConfigurationDefinition<String> OIDC_CLIENT_ID;
    public static final ConfigurationDefinition<String> AWS_REGION;
    public static final ConfigurationDefinition<String> AWS_ROLE_ARN;
    public static final ConfigurationDefinition<String> AWS_SESSION_NAME;

    static {
        // One builder serves every definition, so all eight share the liquibase.mongodb prefix.
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder(ConfigurationKeys.BASE);

        OIDC_APPLICATION_ID_URI = builder
                .define(ConfigurationKeys.OIDC_APPLICATION_ID_URI, String.class)
                .setDescription("Application ID URI used for OIDC authentication in cloud providers (Azure, GCP, etc). Example: 'api://00000000-0000-0000-0000-000000000000' for Azure")
                .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
                .build();

        // Read on every open to pick the OIDC, AWS or default path; on the default path it is also
        // validated and written into the URL.
        AUTHENTICATION_MECHANISM = builder
                .define(ConfigurationKeys.AUTHENTICATION_MECHANISM, String.class)
                .setDescription("Authentication mechanism for MongoDB (e.g. PLAIN, MONGODB-OIDC). See available options at: https://www.mongodb.com/docs/manual/reference/connection-string-options/#mongodb-urioption-urioption.authMechanism")
                .build();

        AUTH_SOURCE = builder.define(ConfigurationKeys.AUTH_SOURCE, String.class)
                .setDescription("Auth source for MongoDB (e.g. 'admin', '<your-custom-db>', '$external' - for LDAP, x.509, Kerberos, AWS, OIDC)." +
                        "See available options at: https://www.mongodb.com/docs/manual/reference/connection-string-options/#authentication-options")
                .build();

        // When the mechanism is MONGODB-OIDC, ProMongoConnection rejects any value here other than
        // azure, ignoring case.
        ENVIRONMENT = builder
                .define(ConfigurationKeys.ENVIRONMENT, String.class)
                .setDescription("Cloud provider environment for OIDC authentication (e.g., azure, gcp)")
                .build();

        OIDC_CLIENT_ID = builder
                .define(ConfigurationKeys.OIDC_CLIENT_ID, String.class)
                .setDescription("Client ID of the User Assigned Identity for OIDC authentication")
                .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
                .build();

        // The description is built by concatenation so it names the role ARN setting by its full
        // key rather than the relative one.
        AWS_REGION = builder
                .define(ConfigurationKeys.AWS_REGION, String.class)
                .setDescription("AWS region for STS calls when authenticating with MONGODB-AWS against Amazon DocumentDB 5.0+ or MongoDB Atlas on AWS. Required when "
                        + ConfigurationKeys.getFullKey(ConfigurationKeys.AWS_ROLE_ARN)
                        + " is set (STS client needs an explicit region); optional otherwise \u2014 the AWS SDK credential chain (env vars, instance metadata, EKS web identity, etc.) is used.")
                .build();

        AWS_ROLE_ARN = builder
                .define(ConfigurationKeys.AWS_ROLE_ARN, String.class)
                .setDescription("IAM role ARN to assume via STS before authenticating with MONGODB-AWS. When set, the connection uses StsAssumeRoleCredentialsProvider with auto-refresh; when null, the AWS SDK credential chain is used directly.")
                .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
                .build();

        AWS_SESSION_NAME = builder
                .define(ConfigurationKeys.AWS_SESSION_NAME, String.class)
                .setDescription("Optional STS session name used for the assumed role. Surfaces in CloudTrail and is helpful for audit. Has no effect unless "
                        + ConfigurationKeys.getFullKey(ConfigurationKeys.AWS_ROLE_ARN) + " is also set.")
                .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
                .build();
    }
}
