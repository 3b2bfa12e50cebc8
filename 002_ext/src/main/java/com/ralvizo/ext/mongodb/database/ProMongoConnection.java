/*
 * Opens Liquibase MongoDB connections with extra authentication paths, each gated by a license
 * check on a feature name chosen by the same test that picks the path. open reads the configured
 * mechanism. MONGODB-OIDC builds a driver client with an OIDC credential from configured values.
 * MONGODB-AWS, named in configuration or the URL, rewrites the URL to force that mechanism, the
 * $external auth source and TLS, then creates an AwsCredentialResolver and pings to prove the
 * credential. Any other case rewrites authSource and authMechanism from configuration and hands
 * off to the parent open. The resolver field is shared by the AWS path, getResolvedAwsCredentials
 * and close, which releases it.
 */
package com.ralvizo.ext.mongodb.database;

import com.ralvizo.ext.config.ProMongoConnectionConfiguration;
import com.ralvizo.ext.mongodb.aws.AwsCredentialResolver;
import com.mongodb.AuthenticationMechanism;
import com.mongodb.AwsCredential;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoCredential;
import com.mongodb.MongoSecurityException;
import com.mongodb.client.MongoClients;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.sql.Driver;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.exception.DatabaseException;
import liquibase.ext.mongodb.database.MongoConnection;
import liquibase.ext.mongodb.statement.BsonUtils;
import liquibase.license.LicenseServiceUtils;
import liquibase.logging.Logger;

import org.bson.Document;

import software.amazon.awssdk.core.exception.SdkClientException;

public class ProMongoConnection extends MongoConnection {

    /**
     * These three names are passed to the license check, one per connection path.
     */
    private static final String OIDC_FEATURE_NAME = "MongoDB OIDC Authentication";
    private static final String AWS_FEATURE_NAME = "MongoDB AWS Authentication";
    private static final String FEATURE_NAME = "MongoDB Commercial Extension";
    /**
     * Matches the parameter only as a complete value, ignoring case. For example,
     * ?authMechanism=mongodb-aws&tls=true matches, while authMechanism=MONGODB-AWS2 does not,
     * because the value must end at & or at the end of the string.
     */
    private static final Pattern AWS_AUTH_MECHANISM_PATTERN =
            Pattern.compile("[?&]authMechanism=MONGODB-AWS(&|$)", Pattern.CASE_INSENSITIVE);

    /**
     * Created when a MONGODB-AWS connection is opened; closed in {@link #close()}.
     */
    private AwsCredentialResolver awsCredentialResolver;

    @Override
    @SuppressWarnings("java:S2093") // AwsCredentialResolver lifecycle is owned by this class via `awsCredentialResolver`; closed in close()
    public void open(String url, Driver driverObject, Properties driverProperties) throws DatabaseException {
        try {
            String authMechanism = ProMongoConnectionConfiguration.AUTHENTICATION_MECHANISM.getCurrentValue();
            String oidcApplicationIDURI = ProMongoConnectionConfiguration.OIDC_APPLICATION_ID_URI.getCurrentValue();
            String environment = ProMongoConnectionConfiguration.ENVIRONMENT.getCurrentValue();
            String oidcClientID = ProMongoConnectionConfiguration.OIDC_CLIENT_ID.getCurrentValue();
            // Properties.put replaces any appName entry already present. The new value comes from
            // getAppName, given the current properties and the license state.
            driverProperties.put("appName", getAppName(driverProperties, LicenseServiceUtils.isProLicenseValid()));

            // The feature name follows the same test order as the connection branches below. A
            // configured MONGODB-OIDC therefore wins even if the URL names MONGODB-AWS.
            String featureName;
            if (isOIDCAuthentication(authMechanism)) {
                featureName = OIDC_FEATURE_NAME;
            } else if (isMongoDBAwsAuthentication(authMechanism, url)) {
                featureName = AWS_FEATURE_NAME;
            } else {
                featureName = FEATURE_NAME;
            }

            // The license check runs before any URL parsing or client creation, so an unlicensed
            // open fails without touching the server.
            LicenseServiceUtils.checkProLicenseAndThrowException(featureName);

            if (isOIDCAuthentication(authMechanism)) {
                // OIDC settings are validated before the URL is parsed, so a missing application
                // ID URI is reported even when the URL is also bad.
                validateOIDCParameters(oidcApplicationIDURI, environment);

                // OIDC-specific connection logic
                setConnectionString(new ConnectionString(url));
                String databaseName = getConnectionString().getDatabase();
                if (databaseName == null) {
                    throw new IllegalArgumentException("Database not specified in URL");
                }

                // The client ID goes in as the credential's user name; ENVIRONMENT and
                // TOKEN_RESOURCE are the mechanism properties.
                MongoCredential credential = MongoCredential.createOidcCredential(oidcClientID)
                        .withMechanismProperty("ENVIRONMENT", environment)
                        .withMechanismProperty("TOKEN_RESOURCE", oidcApplicationIDURI);

                MongoClientSettings clientSettings = MongoClientSettings.builder()
                        .applyConnectionString(getConnectionString())
                        .credential(credential)
                        .build();
                setMongoClient(MongoClients.create(clientSettings));

                // Database handles get the UUID codec registry, as on the AWS path.
                setMongoDatabase(getMongoClient().getDatabase(databaseName)
                        .withCodecRegistry(BsonUtils.uuidCodecRegistry()));

                Scope.getCurrentScope().getLog(this.getClass()).info("Successfully established OIDC connection");
            } else if (isMongoDBAwsAuthentication(authMechanism, url)) {
                openMongoDBAwsConnection(url);
            } else {
                // authSource is resolved before authMechanism, and each step leaves the URL
                // unchanged when its setting is not configured.
                super.open(resolveAuthMechanism(resolveAuthSource(url)), driverObject, driverProperties);
            }
        } catch (DatabaseException e) {
            throw e;
        } catch (Exception e) {
            throw new DatabaseException("Failed to open connection: " + e.getMessage(), e);
        }
    }

    /**
     * Open a MongoDB Java Driver {@link com.mongodb.client.MongoClient} for AWS-IAM authentication. Connection-string
     * requirements (logged as warnings when overridden) are normalized before handoff:
     * {@code authMechanism=MONGODB-AWS}, {@code authSource=$external}, {@code tls=true}.
     *
     * <p>After opening, a {@code ping} is issued so any auth failure surfaces within this method. A
     * {@link com.mongodb.MongoSecurityException} from the ping is logged at DEBUG and rethrown as a
     * {@link DatabaseException} whose message comes from {@link #describeAuthFailure(MongoSecurityException)}.
     */
    private void openMongoDBAwsConnection(String url) throws DatabaseException {
        setConnectionString(new ConnectionString(ensureTls(ensureAwsAuthMechanism(ensureExternalAuthSource(url)))));
        String databaseName = getConnectionString().getDatabase();
        if (databaseName == null) {
            throw new IllegalArgumentException("Database not specified in URL");
        }
        // The resolver is kept for the connection's lifetime and closed from this class's close().
        awsCredentialResolver = new AwsCredentialResolver();
        // The field is set before resolveCredential runs, so a credential failure still leaves a
        // resolver that close() releases.
        MongoCredential credential = awsCredentialResolver.resolveCredential();
        MongoClientSettings clientSettings = MongoClientSettings.builder()
                .applyConnectionString(getConnectionString())
                .credential(credential)
                .build();
        setMongoClient(MongoClients.create(clientSettings));
        setMongoDatabase(getMongoClient().getDatabase(databaseName)
                .withCodecRegistry(BsonUtils.uuidCodecRegistry()));

        // Validate the credential by completing the authentication handshake now, inside this method.
        try {
            // ping on admin needs no access to the target database, yet it forces the
            // authentication handshake.
            getMongoClient().getDatabase("admin").runCommand(new Document("ping", 1));
        } catch (MongoSecurityException e) {
            // The full exception goes to DEBUG only; the thrown exception carries just the described failure.
            Scope.getCurrentScope().getLog(this.getClass()).debug(
                    "MongoDB-AWS auth handshake failed", e);
            // The DatabaseException is created without a cause, so callers see only the message
            // built by describeAuthFailure.
            throw new DatabaseException(describeAuthFailure(e));
        }

        Scope.getCurrentScope().getLog(this.getClass()).info("Successfully established MONGODB-AWS connection");
    }

    /**
     * Produces a user-facing message from a {@link MongoSecurityException}. The wrapped cause is unwrapped and
     * described by type:
     * <ul>
     *   <li>{@link MongoCommandException} — the server error message is returned with a list of common causes.</li>
     *   <li>{@link SdkClientException} — delegates to
     *       {@link AwsCredentialResolver#summarizeSdkClientException}.</li>
     *   <li>Anything else — a generic hint pointing at credentials and {@code $external} user registration, with the
     *       cause's message appended (not {@code toString}).</li>
     * </ul>
     */
    static String describeAuthFailure(MongoSecurityException e) {
        // When the security exception has no cause, root is the exception itself, and the generic
        // branch below uses its own message.
        Throwable root = unwrapMongoSecurityException(e);
        if (root instanceof MongoCommandException) {
            String errmsg = ((MongoCommandException) root).getErrorMessage();
            // A MongoCommandException with a null or empty error message skips this branch and
            // falls through to the generic hint.
            if (errmsg != null && !errmsg.isEmpty()) {
                return "MONGODB-AWS authentication failed: "
                        + errmsg
                        + ". Common causes: AWS credentials are expired or otherwise invalid; "
                        + "AWS_SESSION_TOKEN missing for temporary credentials; or the caller's role ARN "
                        + "is not registered as an $external user on the cluster.";
            }
        }
        if (root instanceof SdkClientException) {
            return AwsCredentialResolver.summarizeSdkClientException((SdkClientException) root);
        }
        // For example, a cause with message timeout yields "MONGODB-AWS authentication failed:
        // timeout. Check that ..."; a null or empty message drops the colon part.
        String inner = root.getMessage();
        return "MONGODB-AWS authentication failed"
                + (inner == null || inner.isEmpty() ? "" : ": " + inner)
                + ". Check that AWS credentials are valid and the role ARN is registered as an $external user.";
    }

    /**
     * Extracts the wrapped cause of a {@link MongoSecurityException}. Returns the
     * {@link MongoSecurityException} itself if no cause is set.
     *
     * @param e the security exception to unwrap; must not be null
     * @return the cause, or {@code e} if the cause is null
     */
    static Throwable unwrapMongoSecurityException(MongoSecurityException e) {
        Throwable cur = e.getCause();
        return cur != null ? cur : e;
    }

    /**
     * The existing value is URL-decoded before comparison, so both authSource=%24external and
     * authSource=$external are kept as is. Any other value, such as ?authSource=admin&w=1, becomes
     * ?authSource=%24external&w=1. The regex stops at the next & and restores it through $1. The
     * replacement uses %24 rather than a bare $, which replaceFirst would read as a group
     * reference.
     */
    protected String ensureExternalAuthSource(String url) {
        Matcher matcher = Pattern.compile("[?&]authSource=([^&]+)").matcher(url);
        if (matcher.find()) {
            String existing = decode(matcher.group(1));
            if (!"$external".equals(existing)) {
                Scope.getCurrentScope().getLog(this.getClass()).warning(
                        String.format("MONGODB-AWS requires authSource=$external; overriding existing '%s'", existing));
                return url.replaceFirst("\\bauthSource=.*?(&|$)", "authSource=%24external$1");
            }
            return url;
        }
        // With no authSource present, the parameter is appended, using ? when the URL has no query
        // yet and & otherwise.
        return url + (url.contains("?") ? "&" : "?") + "authSource=%24external";
    }

    /**
     * Any value other than true, ignoring case, is replaced. For example, tls=TRUE is kept and
     * ?tls=false&w=1 becomes ?tls=true&w=1. A missing parameter is appended.
     */
    protected String ensureTls(String url) {
        Matcher matcher = Pattern.compile("[?&]tls=([^&]+)").matcher(url);
        if (matcher.find()) {
            String existing = matcher.group(1);
            if (!"true".equalsIgnoreCase(existing)) {
                Scope.getCurrentScope().getLog(this.getClass()).warning(
                        String.format("MONGODB-AWS requires tls=true; overriding existing 'tls=%s'", existing));
                return url.replaceFirst("\\btls=.*?(&|$)", "tls=true$1");
            }
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + "tls=true";
    }

    /**
     * The existing value is compared raw and ignoring case, so authMechanism=mongodb-aws is kept,
     * while authMechanism=PLAIN is rewritten to MONGODB-AWS with the following & preserved.
     */
    protected String ensureAwsAuthMechanism(String url) {
        String awsMechanism = AuthenticationMechanism.MONGODB_AWS.getMechanismName();
        Matcher matcher = Pattern.compile("[?&]authMechanism=([^&]+)").matcher(url);
        if (matcher.find()) {
            String existing = matcher.group(1);
            if (!awsMechanism.equalsIgnoreCase(existing)) {
                Scope.getCurrentScope().getLog(this.getClass()).warning(
                        String.format("AWS auth selected; overriding URL authMechanism '%s' with %s",
                                existing, awsMechanism));
                return url.replaceFirst("\\bauthMechanism=.*?(&|$)", "authMechanism=" + awsMechanism + "$1");
            }
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + "authMechanism=" + awsMechanism;
    }

    /**
     * Latest AWS credential resolved for this connection, or {@code null} if this connection didn't use MONGODB-AWS.
     */
    public AwsCredential getResolvedAwsCredentials() {
        // Returns null before an AWS open, after close, and on the OIDC and default paths, since
        // only openMongoDBAwsConnection sets the resolver.
        return awsCredentialResolver != null ? awsCredentialResolver.getLatestCredential() : null;
    }

    @Override
    public void close() throws DatabaseException {
        // The finally block releases the resolver even when the parent close throws. Nulling the
        // field makes a second close skip it and makes getResolvedAwsCredentials return null.
        try {
            super.close();
        } finally {
            if (awsCredentialResolver != null) {
                awsCredentialResolver.close();
                awsCredentialResolver = null;
            }
        }
    }

    private boolean isOIDCAuthentication(String authMechanism) {
        // equalsIgnoreCase returns false for a null argument, so an unset mechanism never selects
        // OIDC.
        return AuthenticationMechanism.MONGODB_OIDC.getMechanismName().equalsIgnoreCase(authMechanism);
    }

    /**
     * The configured mechanism is checked first. The URL is scanned only as a fallback, and a null
     * URL yields false.
     */
    boolean isMongoDBAwsAuthentication(String authMechanism, String url) {
        if (AuthenticationMechanism.MONGODB_AWS.getMechanismName().equalsIgnoreCase(authMechanism)) {
            return true;
        }
        return url != null && AWS_AUTH_MECHANISM_PATTERN.matcher(url).find();
    }

    /**
     * A null or empty application ID URI fails. The environment must equal azure, ignoring case,
     * so null and every other provider name are rejected.
     */
    private void validateOIDCParameters(String oidcApplicationIDURI, String environment) throws DatabaseException {
        if (oidcApplicationIDURI == null || oidcApplicationIDURI.isEmpty()) {
            throw new DatabaseException("OIDC Application ID URI is required when using MONGODB-OIDC authentication");
        }
        if (!"azure".equalsIgnoreCase(environment)) {
            throw new DatabaseException("Environment must be 'azure' when using MONGODB-OIDC authentication");
        }
    }

    /**
     * found() separates an unset setting from a set one, and an unset setting returns the URL
     * untouched. The configured value is URL-encoded with the file encoding, so $external becomes
     * %24external. A URL value is compared after decoding, so %24external counts as already equal
     * and is only logged. Any other value is replaced up to the next &, and a missing parameter is
     * appended.
     */
    protected String resolveAuthSource(String url) {
        Logger log = Scope.getCurrentScope().getLog(this.getClass());
        if (!ProMongoConnectionConfiguration.AUTH_SOURCE.getCurrentConfiguredValue().found()) {
            return url;
        }

        String authSourceConfigValue = String.valueOf(ProMongoConnectionConfiguration.AUTH_SOURCE.getCurrentValue());
        String encodedAuthSource = URLEncoder.encode(
                authSourceConfigValue,
                GlobalConfiguration.FILE_ENCODING.getCurrentValue()
        );
        Matcher matcher = Pattern.compile("[?&]authSource=([^&]+)").matcher(url);
        if (matcher.find()) {
            String authSourceFromUrl = matcher.group(1);
            if (decode(authSourceFromUrl).equals(authSourceConfigValue)) {
                log.info(String.format(
                        "authSource query param is already set to '%s', no need to override it",
                        authSourceConfigValue));
            } else {
                log.warning(String.format(
                        "overriding authSource query param value from '%s' to '%s'",
                        authSourceFromUrl,
                        authSourceConfigValue));
                String replacement = "authSource=" + encodedAuthSource + "$1";
                // The encoded value contains no bare $, so replaceFirst does not mistake it for a
                // group reference. The trailing $1 puts back the & or end that the regex consumed.
                url = url.replaceFirst("\\bauthSource=.*?(&|$)", replacement);
            }
        } else {
            log.info(String.format("Adding authSource=%s to the URL", authSourceConfigValue));
            url += (url.contains("?") ? "&" : "?") + "authSource=" + encodedAuthSource;
        }

        return url;
    }

    /**
     * A configured mechanism is checked with AuthenticationMechanism.fromMechanismName; an unknown
     * name becomes a DatabaseException before the URL is touched. Unlike authSource, the URL value
     * is compared exactly and without decoding. For example, config SCRAM-SHA-256 with
     * ?authMechanism=PLAIN&w=1 gives ?authMechanism=SCRAM-SHA-256&w=1, while an identical value is
     * left alone and only logged.
     */
    protected String resolveAuthMechanism(String url) throws DatabaseException {
        Logger log = Scope.getCurrentScope().getLog(this.getClass());
        if (!ProMongoConnectionConfiguration.AUTHENTICATION_MECHANISM.getCurrentConfiguredValue().found()) {
            return url;
        }

        String authMechanismConfigValue = String.valueOf(ProMongoConnectionConfiguration.AUTHENTICATION_MECHANISM.getCurrentValue());
        try {
            AuthenticationMechanism.fromMechanismName(authMechanismConfigValue);
        } catch (IllegalArgumentException e) {
            throw new DatabaseException(e);
        }
        String encodedAuthMechanism = URLEncoder.encode(
                authMechanismConfigValue,
                GlobalConfiguration.FILE_ENCODING.getCurrentValue()
        );
        Pattern pattern = Pattern.compile("[?&]authMechanism=([^&]+)");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            String authMechanismFromUrl = matcher.group(1);
            if (authMechanismFromUrl.equals(authMechanismConfigValue)) {
                log.info(String.format(
                        "authMechanism query param is already set to %s, no need to override it",
                        authMechanismConfigValue));
            } else {
                log.warning(String.format(
                        "overriding authMechanism query param value from %s to '%s'",
                        authMechanismFromUrl,
                        authMechanismConfigValue));

                url = url.replaceFirst("\\bauthMechanism=.*?(&|$)", "authMechanism=" + encodedAuthMechanism + "$1");
            }
        } else {
            log.info(String.format("Adding authMechanism=%s to the URL", authMechanismConfigValue));
            // With no authMechanism parameter present, it is appended with ? or &, depending on
            // whether the URL already has a query.
            url += (url.contains("?") ? "&" : "?") + "authMechanism=" + encodedAuthMechanism;
        }

        return url;
    }

    private static String decode(String s) {
        // Decodes with the configured file encoding, the same charset used for encoding above.
        // URLDecoder also turns + into a space.
        return URLDecoder.decode(s, GlobalConfiguration.FILE_ENCODING.getCurrentValue());
    }
}
