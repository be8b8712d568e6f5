/*
 * Signs a user in to the chosen stage's Cognito user pool, exchanges the resulting token for
 * temporary session credentials, and uses them to ask that stage's API for a pre-signed URL, to
 * which the local file's bytes are then PUT. main runs the steps in a fixed order: parse options,
 * read the file, authenticate, call the API, parse the JSON reply, upload. authenticate and its
 * helpers share the cached token, identity ID and credentials kept in instance fields. Within each
 * refresh, cacheJWTAndIdentityId must run before the credentials request because it fills those
 * fields.
 */
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentity;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClientBuilder;
import com.amazonaws.services.cognitoidentity.model.GetCredentialsForIdentityRequest;
import com.amazonaws.services.cognitoidentity.model.GetCredentialsForIdentityResult;
import com.amazonaws.services.cognitoidentity.model.GetIdRequest;
import com.amazonaws.services.cognitoidentity.model.GetIdResult;
import com.amazonaws.services.cognitoidp.model.NotAuthorizedException;
import com.amazonaws.util.ImmutableMapParameter;
import com.amazonaws.util.StringUtils;
import com.callhdssviacognito.helper.AuthenticationHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Command-line tool that signs in to a Cognito user pool, exchanges the token for temporary
 * credentials, asks the stage's API for an upload URL and PUTs a local file to it. Exit codes are
 * 1 for bad arguments, 2 for an unreadable file, 3 for a failed call, 4 for a response without a URL
 * and 5 for a rejected upload.
 */
public class RetrieveUrlAndUploadDoc {
    protected static final String HRPSL_BETA_PREFIX =
            "https://api-beta.example/Beta/";
    protected static final String HRPSL_DEVO_PREFIX =
            "https://api-devo.example/Development/";
    protected static final String HRPSL_PROD_PREFIX =
            "https://api-prod.example/Prod/";

    protected static final String HRPSL_METHOD_NAME =
            "requestCarrierAttachmentUrl";

    protected static final String DEVO_STAGE = "devo";
    protected static final String BETA_STAGE = "beta";
    protected static final String PROD_STAGE = "prod";
    protected static final String METHOD_NAME = "requestCarrierAttachmentUrl";

    /**
     * Each stage key maps to its user pool, identity pool, app client and region; the keys must
     * match those of stageToUrlPrefixMap, since main looks up both maps with the same normalized
     * stage.
     */
    private static Map<String, PoolDetails> stageToPoolMap =
            ImmutableMapParameter.of(
                    DEVO_STAGE,
                    new PoolDetails("DEVO_USER_POOL_ID",
                            "DEVO_IDENTITY_POOL_ID",
                            "DEVO_CLIENT_ID", "us-west-2"),
                    BETA_STAGE,
                    new PoolDetails("BETA_USER_POOL_ID",
                            "BETA_IDENTITY_POOL_ID",
                            "BETA_CLIENT_ID", "us-west-2"),
                    PROD_STAGE,
                    new PoolDetails("PROD_USER_POOL_ID",
                            "PROD_IDENTITY_POOL_ID",
                            "PROD_CLIENT_ID", "us-east-1"));

    /**
     * Gives the API base URL for each stage, passed to CallHDSS.post together with METHOD_NAME.
     */
    private static Map<String, String> stageToUrlPrefixMap =
            ImmutableMapParameter.of(DEVO_STAGE, HRPSL_DEVO_PREFIX, BETA_STAGE,
                    HRPSL_BETA_PREFIX, PROD_STAGE, HRPSL_PROD_PREFIX);

    private static final String FIXED_PAYLOAD =
            "{\n" + "    \"trackingNumber\": \"TestPro5\",\n" +
            "    \"returnId\": \"TestReturnId\",\n" +
            "    \"shipmentRequestId\": \"Shipment-Request-Id\",\n" +
            "    \"filename\": \"dummy-big-doc.pdf\",\n" +
            "    \"type\": \"POD\",\n" +
            "    \"description\": \"Dummy PDF attachment description\",\n" +
            "    \"mimeType\": \"application/pdf\",\n" +
            "    \"carrierName\": \"TestCarrierName\",\n" +
            "    \"carrierReferenceNumber\": \"Carrier-Reference-#\",\n" +
            "    \"locationId\": \"US\",\n" + "    \"userId\": \"TestUser\",\n"
            + "    \"tenantId\": \"ARPOD\"\n" + "}";

    public static void main(String[] args) {
        Options options = createOptions();
        CommandLine commandLine = null;
        String stage = null;
        String username = null;
        String passwd = null;
        String payload = null;
        String filepath = null;

        try {
            commandLine = new DefaultParser().parse(options, args);
            stage = commandLine.getOptionValue("s");
            // Only null, empty or "prod" (any case) selects prod, and only "devo" selects devo;
            // every other value, "beta" or not, falls through to beta, so a mistyped stage goes to
            // beta rather than being rejected.
            if ((StringUtils.isNullOrEmpty(stage)) || stage.equalsIgnoreCase(PROD_STAGE)) {
                stage = PROD_STAGE;
            } else if ((StringUtils.isNullOrEmpty(stage)) || stage.equalsIgnoreCase(DEVO_STAGE)) {
                stage = DEVO_STAGE;
            } else {
                stage = BETA_STAGE;
            }
            username = commandLine.getOptionValue("u");
            passwd = commandLine.getOptionValue("p");
            payload = commandLine.getOptionValue("m");
            filepath = commandLine.getOptionValue("f");
        } catch (ParseException e) {
            // A missing required option also lands here; this is the only path that leaves
            // commandLine null, and it exits before commandLine is used.
            printoutUsage(options);
            System.exit(1);
        }
        byte[] allBytes = null;
        try {
            // The file is read before any network call, so a bad path ends the run with code 2
            // before anyone is signed in.
            allBytes = Files.readAllBytes(Paths.get(filepath));
        } catch (Exception e) {
            System.out.println("Invalid file: " + filepath);
            System.exit(2);
        }
        boolean traceIsOn = commandLine.hasOption("t");
        if (traceIsOn) {
            System.out.println("Payload = " + payload);
            System.out.println("Filepath = " + filepath);
        }
        RetrieveUrlAndUploadDoc testCognito =
                new RetrieveUrlAndUploadDoc(traceIsOn);
        try {
            // A newly built instance has no cached credentials, so this call always performs the
            // full sign-in and exchange.
            AWSSessionCredentials credentials =
                    testCognito.authenticate(stageToPoolMap.get(stage),
                            username, passwd);

            if (traceIsOn) {
                // secret key and session token are masked
                System.out.println("SessionCredentials=(" +
                        credentials.getAWSAccessKeyId() + ", " +
                        "****" + "," +
                        "****" + ")");
            }
            CallHDSS callHdss = new CallHDSS();
            // The stage prefix and METHOD_NAME select the endpoint, the -m option's JSON is the
            // request body, and the access key, secret key and session token are passed as
            // separate arguments.
            String response = callHdss.post(stageToUrlPrefixMap.get(stage),
                    METHOD_NAME, payload, credentials.getAWSAccessKeyId(),
                    credentials.getAWSSecretKey(), credentials.getSessionToken());

            ObjectMapper mapper = new ObjectMapper();

            // parse JSON response and read the pre-signed URL
            JsonNode responseNode = mapper.readTree(response);
            JsonNode urlNode = responseNode.get("url");
            // get returns null when the reply has no url field, and textValue returns null when
            // that field is not a JSON string, so both cases end with exit code 4.
            if (urlNode == null || StringUtils.isNullOrEmpty(urlNode.textValue())) {
                System.out.println("Failed to get preSigned URL");
                System.exit(4);
            }
            if (traceIsOn) { System.out.println("URL=" + urlNode.textValue()); }

            int status = uploadFileToPreSignedUrl(urlNode.textValue(), allBytes);
            // Integer division keeps only the status class: 200 and 204 give 2 and pass, while 403
            // gives 4 and 500 gives 5, and both of those end with exit code 5.
            if (status / 100 != 2) {
                System.out.println("Failed to upload: " + status);
                System.exit(5);
            }
        } catch (NotAuthorizedException nae) {
            System.out.println("Exception =" + nae.getMessage());
            nae.printStackTrace();
            System.exit(3);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(3);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(3);
        }
    }

    private static Options createOptions() {
        Options options = new Options();
        // Every option except t is required, so DefaultParser throws a ParseException when any of
        // them is absent. The stage code also accepts devo, although this help text names only
        // beta and prod.
        options.addRequiredOption("s", "stage", true, "stage: beta or prod");
        options.addRequiredOption("u", "user", true, "user name");
        options.addRequiredOption("p", "pass", true, "password");
        options.addRequiredOption("m", "metadata", true, "metadata in Json");
        options.addRequiredOption("f", "file", true, "file path");
        options.addOption("t", "trace", false, "print out trace information");

        return options;
    }

    private static void printoutUsage(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("RetrieveUrlAndUploadDoc", options);
    }

    public static int uploadFileToPreSignedUrl(String preSignedUrl, byte[] allBytes)
            throws IOException {
        URL url = new URL(preSignedUrl);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        // Asks S3 to store the object with server-side AES256 encryption.
        connection.setRequestProperty("x-amz-server-side-encryption", "AES256");
        connection.setRequestMethod("PUT");

        // getResponseCode completes the request and returns the status even for 4xx and 5xx
        // replies without throwing, which is why main checks the status class itself.
        connection.getOutputStream().write(allBytes);
        int status = connection.getResponseCode();
        connection.disconnect();

        return status;
    }

    private boolean traceIsOn = false;
    /**
     * These fields cache one sign-in per instance: the start time of the last refresh, the
     * user-pool token, the identity ID and the session credentials built from them.
     */
    private long lastCachedTimestamp;
    private String cachedJWT;
    private String cachedIdentityId;
    private AWSSessionCredentials cachedSessionCredentials;

    public RetrieveUrlAndUploadDoc(boolean traceIsOn) {
        this.traceIsOn = traceIsOn;
    }

    public AWSSessionCredentials authenticate(PoolDetails poolDetails, String userName, String password) {

        // A refresh happens when nothing is cached or more than one hour has passed since the last
        // refresh began. For example, a second call 30 minutes later returns the cached
        // credentials, while a call 61 minutes later signs in again.
        if (cachedSessionCredentials == null
                || System.currentTimeMillis() - lastCachedTimestamp > TimeUnit.HOURS.toMillis(1)) {
            // The timestamp is taken before the network calls, so the hour counts from the start
            // of the refresh. If a refresh throws after an earlier success, the old credentials
            // stay cached and are returned again until another hour passes.
            lastCachedTimestamp = System.currentTimeMillis();
            // Get id and JWT
            cacheJWTAndIdentityId(poolDetails, userName, password);

            String idpUrl = getIdpUrl(poolDetails);

            GetCredentialsForIdentityRequest request =
                    new GetCredentialsForIdentityRequest();
            request.setIdentityId(cachedIdentityId);
            // The Logins key must be the user pool's provider name from getIdpUrl, the same key
            // used in GetId, with the token from the user-pool sign-in as its value.
            request.addLoginsEntry(idpUrl, cachedJWT);

            AmazonCognitoIdentity provider =
                    createCognitoIdentity(poolDetails);

            GetCredentialsForIdentityResult result =
                    provider.getCredentialsForIdentity(request);
            // Only the three credential strings are kept; the expiry in the result is not stored,
            // and the one-hour rule alone decides when to refresh.
            cachedSessionCredentials =
                    new BasicSessionCredentials(
                            result.getCredentials().getAccessKeyId(),
                            result.getCredentials().getSecretKey(),
                            result.getCredentials().getSessionToken());
        }

        return cachedSessionCredentials;
    }

    private void cacheJWTAndIdentityId(PoolDetails poolDetails,
            String userName, String password) {
        AuthenticationHelper helper = new AuthenticationHelper
                (poolDetails.userPoolId, poolDetails.clientId, null, poolDetails.region);
        // The SRP sign-in against the user pool returns the token that serves as the login for
        // both Cognito Identity calls.
        String jwt = helper.PerformSRPAuthentication
                (userName, password);

        AmazonCognitoIdentity provider =
                createCognitoIdentity(poolDetails);
        String idpUrl = getIdpUrl(poolDetails);

        GetIdRequest idRequest = new GetIdRequest();
        idRequest.setIdentityPoolId(poolDetails.identityPoolId);
        idRequest.addLoginsEntry(idpUrl, jwt);

        // GetId resolves the login to an identity ID in the stage's identity pool;
        // GetCredentialsForIdentity later needs that ID together with the same login.
        GetIdResult idResult = provider.getId(idRequest);

        // Both fields are assigned only after the sign-in and GetId succeed, so a failure leaves
        // the previous values in place.
        cachedJWT = jwt;
        cachedIdentityId = idResult.getIdentityId();
    }

    private String getIdpUrl(PoolDetails poolDetails) {
        // For the devo entry this gives "cognito-idp.us-west-2.amazonaws.com/DEVO_USER_POOL_ID".
        return String.format("cognito-idp.%s.amazonaws.com/%s",
                poolDetails.region, poolDetails.userPoolId);
    }

    private AmazonCognitoIdentity createCognitoIdentity(
            PoolDetails poolDetails) {
        // The client signs with anonymous credentials; in both Cognito Identity calls made with
        // it, access rests on the token in the Logins map.
        AnonymousAWSCredentials awsCreds = new AnonymousAWSCredentials();

        // Regions.fromName throws IllegalArgumentException for a region name it does not know.
        // Each call builds a new client, so every refresh creates two clients.
        return AmazonCognitoIdentityClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                .withRegion(Regions.fromName(poolDetails.region)).build();
    }

    static class PoolDetails {
        private String userPoolId;
        private String clientId;
        private String identityPoolId;
        private String region;

        /**
         * The argument order (user pool, identity pool, client, region) differs from the field
         * order, and the entries in stageToPoolMap follow this constructor order.
         */
        public PoolDetails(String userPoolId, String idPoolId, String clientId,
                String region) {
            this.userPoolId = userPoolId;
            this.identityPoolId = idPoolId;
            this.clientId = clientId;
            this.region = region;
        }
    }
}
