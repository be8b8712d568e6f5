/*
 * Stand-in, not AWS, for the user pool, identity pool, stage API and uploads that RetrieveUrlAndUploadDoc
 * calls, on 127.0.0.1:443. Start it from the project's root: java stubs/AwsStandIn.java
 */
import com.sun.net.httpserver.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.regex.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import static java.nio.charset.StandardCharsets.UTF_8;

public class AwsStandIn {
    static final String KEYSTORE = "stubs/stand-in.p12";
    static final String PASSWORD = "changeit";
    static final BigInteger G = BigInteger.TWO;
    static final Pattern API = Pattern.compile("/(Development|Beta|Prod)/requestCarrierAttachmentUrl");
    static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/]+)/\\d{8}/[\\w-]+/execute-api/");
    static final SecureRandom RANDOM = new SecureRandom();
    static BigInteger N, k;

    record SignIn(String pool, String user, BigInteger v, BigInteger b, BigInteger B, BigInteger A) {}

    static final Map<String, String[]> users = new HashMap<>(); // "host clientId user": {pool, password}
    static final Map<String, SignIn> signIns = new HashMap<>(); // by secret block
    static final Map<String, String> idTokens = new HashMap<>(); // to the provider
    static final Map<String, String> sessionTokens = new HashMap<>(); // by access key
    static final Set<String> uploadUrls = new HashSet<>();
    static Path uploadFolder;

    public static void main(String[] args) throws Exception {
        N = new BigInteger(Files.readString(Path.of("src/main/resources/srp-group-3072.hex")).trim(), 16);
        k = new BigInteger(1, hash(N.toByteArray(), G.toByteArray()));
        for (String line : Files.readAllLines(Path.of("stubs/users.txt"))) {
            String[] f = line.split(" "); // client id, user pool id, region, user name, password
            users.put("cognito-idp." + f[2] + ".amazonaws.com " + f[0] + " " + f[3], new String[] {f[1], f[4]});
        }
        if (!Files.exists(Path.of(KEYSTORE))) {
            String names = Files.readAllLines(Path.of("stubs/hosts")).get(0).replaceFirst("^\\S+ ", "");
            new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-keystore", KEYSTORE, "-storepass", PASSWORD, "-alias", "stand-in", "-keyalg", "RSA",
                    "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:" + names.replace(" ", ",dns:"))
                    .inheritIO().start().waitFor();
        }
        System.setProperty("javax.net.ssl.keyStore", KEYSTORE);
        System.setProperty("javax.net.ssl.keyStorePassword", PASSWORD);
        uploadFolder = Files.createTempDirectory("uploads");
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", AwsStandIn::handle);
        server.start();
        System.out.println("Uploads are stored in " + uploadFolder);
    }

    static void handle(HttpExchange exchange) {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String json = new String(body, UTF_8);
            Headers headers = exchange.getRequestHeaders();
            String target = headers.getFirst("X-Amz-Target");
            String path = exchange.getRequestURI().getPath();
            Matcher api = API.matcher(path);
            Matcher credential = CREDENTIAL.matcher(String.valueOf(headers.getFirst("Authorization")));
            if (target != null) {
                try {
                    String host = headers.getFirst("Host").replace(":443", "");
                    reply(exchange, 200, call(target.replaceFirst(".*\\.", ""), host, json));
                } catch (IllegalArgumentException e) {
                    reply(exchange, 400, json("{'__type':'NotAuthorizedException','message':'%s'}", e.getMessage()));
                }
            } else if (exchange.getRequestMethod().equals("PUT")) {
                boolean handedOut = uploadUrls.contains(path + "?" + exchange.getRequestURI().getQuery());
                if (handedOut) {
                    Path file = uploadFolder.resolve(path.substring(1));
                    Files.createDirectories(file.getParent());
                    Files.write(file, body);
                }
                reply(exchange, handedOut ? 200 : 403, handedOut ? "" : json("{'message':'Access denied'}"));
            } else if (!api.matches() || !credential.find() || !String.valueOf(sessionTokens.get(credential.group(1)))
                    .equals(headers.getFirst("X-Amz-Security-Token"))) {
                reply(exchange, 403, json("{'message':'The security token included in the request is invalid.'}"));
            } else if (field(json, "filename") == null) {
                reply(exchange, 400, json("{'message':'The metadata has no filename.'}"));
            } else {
                String url = "/" + api.group(1) + "/" + field(json, "filename") + "?token=" + token();
                uploadUrls.add(url);
                reply(exchange, 200, json("{'url':'https://uploads.example%s'}", url));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The pools' operations; an IllegalArgumentException is answered as NotAuthorizedException. */
    static String call(String operation, String host, String json) throws Exception {
        String denied = "Incorrect username or password.";
        if (operation.equals("InitiateAuth")) {
            String user = field(json, "USERNAME");
            String[] account = users.get(host + " " + field(json, "ClientId") + " " + user);
            if (account == null || !"USER_SRP_AUTH".equals(field(json, "AuthFlow"))) {
                throw new IllegalArgumentException(denied);
            }
            BigInteger salt = new BigInteger(128, RANDOM);
            BigInteger x = new BigInteger(1, hash(salt.toByteArray(),
                    hash((poolName(account[0]) + user + ":" + account[1]).getBytes(UTF_8))));
            BigInteger v = G.modPow(x, N);
            BigInteger b = new BigInteger(256, RANDOM);
            BigInteger B = k.multiply(v).add(G.modPow(b, N)).mod(N);
            String secretBlock = Base64.getEncoder().encodeToString(token().getBytes(UTF_8));
            signIns.put(secretBlock, new SignIn(account[0], user, v, b, B, new BigInteger(field(json, "SRP_A"), 16)));
            return json("{'ChallengeName':'PASSWORD_VERIFIER','ChallengeParameters':{'SALT':'%x','SECRET_BLOCK':'%s',"
                    + "'SRP_B':'%x','USER_ID_FOR_SRP':'%s'}}", salt, secretBlock, B, user);
        } else if (operation.equals("RespondToAuthChallenge")) {
            String secretBlock = field(json, "PASSWORD_CLAIM_SECRET_BLOCK");
            SignIn signIn = signIns.remove(secretBlock);
            if (signIn == null) {
                throw new IllegalArgumentException(denied);
            }
            BigInteger u = new BigInteger(1, hash(signIn.A.toByteArray(), signIn.B.toByteArray()));
            BigInteger S = signIn.A.multiply(signIn.v.modPow(u, N)).modPow(signIn.b, N);
            byte[] key = Arrays.copyOf(hmac(hmac(u.toByteArray(), S.toByteArray()),
                    "Caldera Derived Key\u0001".getBytes(UTF_8)), 16);
            byte[] signature = hmac(key, (poolName(signIn.pool) + signIn.user).getBytes(UTF_8),
                    Base64.getDecoder().decode(secretBlock), field(json, "TIMESTAMP").getBytes(UTF_8));
            if (!Base64.getEncoder().encodeToString(signature).equals(field(json, "PASSWORD_CLAIM_SIGNATURE"))) {
                throw new IllegalArgumentException(denied);
            }
            String idToken = token();
            idTokens.put(idToken, host + "/" + signIn.pool);
            return json("{'AuthenticationResult':{'IdToken':'%s'}}", idToken);
        } else if (operation.equals("GetId")) {
            return json("{'IdentityId':'%s'}", identityId(json));
        } else if (operation.equals("GetCredentialsForIdentity")
                && identityId(json).equals(field(json, "IdentityId"))) {
            String accessKey = "ASIA" + token().toUpperCase();
            sessionTokens.put(accessKey, token());
            return json("{'Credentials':{'AccessKeyId':'%s','SecretKey':'%s','SessionToken':'%s','Expiration':%d}}",
                    accessKey, token(), sessionTokens.get(accessKey), System.currentTimeMillis() / 1000 + 3600);
        }
        throw new IllegalArgumentException("Not authorized for " + operation + ".");
    }

    /** The identity of the one login in Logins, whose token this pool must have issued. */
    static String identityId(String json) {
        Matcher login = Pattern.compile("\"Logins\":\\{\"([^\"]+)\":\"([^\"]+)\"}").matcher(json);
        if (!login.find() || !login.group(1).equals(idTokens.get(login.group(2)))) {
            throw new IllegalArgumentException("Invalid login token.");
        }
        return login.group(1).split("\\.")[1] + ":" + UUID.nameUUIDFromBytes(login.group().getBytes(UTF_8));
    }

    static void reply(HttpExchange exchange, int status, String json) throws Exception {
        byte[] bytes = json.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** JSON from a template written with single quotes, whose values hold none. */
    static String json(String template, Object... values) {
        return String.format(template.replace('\'', '"'), values);
    }

    /** A string field of a JSON body, at any depth; null when absent. */
    static String field(String json, String name) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return value.find() ? value.group(1) : null;
    }

    static String poolName(String userPoolId) {
        return userPoolId.substring(userPoolId.indexOf('_') + 1);
    }

    static String token() {
        return new BigInteger(128, RANDOM).toString(36);
    }

    static byte[] hash(byte[]... parts) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        Arrays.stream(parts).forEach(digest::update);
        return digest.digest();
    }

    static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        Arrays.stream(parts).forEach(mac::update);
        return mac.doFinal();
    }
}
