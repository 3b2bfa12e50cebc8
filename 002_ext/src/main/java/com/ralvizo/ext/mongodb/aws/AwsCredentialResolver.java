package com.ralvizo.ext.mongodb.aws;

import com.ralvizo.ext.config.ProMongoConnectionConfiguration;
import com.ralvizo.ext.config.ProMongoConnectionConfiguration.ConfigurationKeys;
import com.mongodb.AwsCredential;
import com.mongodb.MongoCredential;

import java.util.function.Supplier;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.utils.SdkAutoCloseable;

/**
 * Supplies MONGODB-AWS credentials from the AWS SDK: the default credential chain, or, when
 * liquibase.mongodb.aws.roleArn is set, a role assumed through STS (in aws.region, under
 * aws.sessionName) that refreshes itself before it expires. The driver asks for credentials each
 * time it authenticates; the last ones handed over are kept.
 */
public class AwsCredentialResolver implements AutoCloseable {

    private static final String DEFAULT_SESSION_NAME = "liquibase-mongodb";

    private final AwsCredentialsProvider credentialsProvider;
    private final StsClient stsClient;
    private volatile AwsCredential latestCredential;

    public AwsCredentialResolver() {
        String roleArn = ProMongoConnectionConfiguration.AWS_ROLE_ARN.getCurrentValue();
        if (roleArn == null || roleArn.isEmpty()) {
            stsClient = null;
            credentialsProvider = DefaultCredentialsProvider.builder().build();
            return;
        }
        String region = ProMongoConnectionConfiguration.AWS_REGION.getCurrentValue();
        if (region == null || region.isEmpty()) {
            throw new IllegalArgumentException(ConfigurationKeys.getFullKey(ConfigurationKeys.AWS_REGION)
                    + " is required when " + ConfigurationKeys.getFullKey(ConfigurationKeys.AWS_ROLE_ARN) + " is set");
        }
        String sessionName = ProMongoConnectionConfiguration.AWS_SESSION_NAME.getCurrentValue();
        stsClient = StsClient.builder().region(Region.of(region)).build();
        credentialsProvider = StsAssumeRoleCredentialsProvider.builder()
                .stsClient(stsClient)
                .refreshRequest(request -> request.roleArn(roleArn)
                        .roleSessionName(sessionName == null || sessionName.isEmpty() ? DEFAULT_SESSION_NAME : sessionName))
                .asyncCredentialUpdateEnabled(true)
                .build();
    }

    /** A MONGODB-AWS credential whose keys the driver fetches from this resolver when it authenticates. */
    public MongoCredential resolveCredential() {
        Supplier<AwsCredential> supplier = this::fetchCredential;
        return MongoCredential.createAwsCredential(null, null)
                .withMechanismProperty(MongoCredential.AWS_CREDENTIAL_PROVIDER_KEY, supplier);
    }

    private AwsCredential fetchCredential() {
        AwsCredentials credentials = credentialsProvider.resolveCredentials();
        String sessionToken = credentials instanceof AwsSessionCredentials
                ? ((AwsSessionCredentials) credentials).sessionToken() : null;
        latestCredential = new AwsCredential(credentials.accessKeyId(), credentials.secretAccessKey(), sessionToken);
        return latestCredential;
    }

    /** The credential last handed to the driver, or null before the first authentication. */
    public AwsCredential getLatestCredential() {
        return latestCredential;
    }

    @Override
    public void close() {
        if (credentialsProvider instanceof SdkAutoCloseable) {
            ((SdkAutoCloseable) credentialsProvider).close();
        }
        if (stsClient != null) {
            stsClient.close();
        }
    }

    /** What went wrong while getting AWS credentials, told so that the user knows what to set. */
    public static String summarizeSdkClientException(SdkClientException e) {
        return "MONGODB-AWS authentication failed: no AWS credentials could be obtained ("
                + e.getMessage()
                + "). Provide them through the AWS default credential chain (AWS_ACCESS_KEY_ID and "
                + "AWS_SECRET_ACCESS_KEY, a profile, or an instance, container or web identity role), or set "
                + ConfigurationKeys.getFullKey(ConfigurationKeys.AWS_ROLE_ARN) + " with "
                + ConfigurationKeys.getFullKey(ConfigurationKeys.AWS_REGION) + " to assume a role.";
    }
}
