package com.callhdssviacognito.helper;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidp.AWSCognitoIdentityProvider;
import com.amazonaws.services.cognitoidp.AWSCognitoIdentityProviderClientBuilder;
import com.amazonaws.services.cognitoidp.model.AuthFlowType;
import com.amazonaws.services.cognitoidp.model.InitiateAuthRequest;
import com.amazonaws.services.cognitoidp.model.InitiateAuthResult;
import com.amazonaws.services.cognitoidp.model.RespondToAuthChallengeRequest;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a user in to a Cognito user pool with the USER_SRP_AUTH flow (SRP-6a over SHA-256) and
 * returns the user's ID token.
 */
public class AuthenticationHelper {
    private static final BigInteger N = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
            + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
            + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
            + "15728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7"
            + "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200C"
            + "BBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF",
            16);
    private static final BigInteger g = BigInteger.valueOf(2);
    private static final BigInteger k = new BigInteger(1, hash(N.toByteArray(), g.toByteArray()));
    private static final String DERIVED_KEY_INFO = "Caldera Derived Key";

    private final String userPoolId;
    private final String clientId;
    private final String region;
    private final BigInteger a;
    private final BigInteger A;

    /**
     * The client secret is not used: the app clients this tool signs in with have none.
     */
    public AuthenticationHelper(String userPoolId, String clientId, String secretKey, String region) {
        this.userPoolId = userPoolId;
        this.clientId = clientId;
        this.region = region;
        SecureRandom random = new SecureRandom();
        BigInteger privateA;
        BigInteger publicA;
        do {
            privateA = new BigInteger(256, random);
            publicA = g.modPow(privateA, N);
        } while (publicA.signum() == 0);
        this.a = privateA;
        this.A = publicA;
    }

    /**
     * Answers the PASSWORD_VERIFIER challenge and returns the ID token. A wrong password is
     * thrown by the service as NotAuthorizedException.
     */
    public String PerformSRPAuthentication(String userName, String password) {
        AWSCognitoIdentityProvider provider = AWSCognitoIdentityProviderClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new AnonymousAWSCredentials()))
                .withRegion(Regions.fromName(region)).build();

        InitiateAuthResult initResult = provider.initiateAuth(new InitiateAuthRequest()
                .withAuthFlow(AuthFlowType.USER_SRP_AUTH)
                .withClientId(clientId)
                .withAuthParameters(Map.of("USERNAME", userName, "SRP_A", A.toString(16))));
        Map<String, String> challenge = initResult.getChallengeParameters();
        String userIdForSrp = challenge.get("USER_ID_FOR_SRP");
        String secretBlock = challenge.get("SECRET_BLOCK");
        String timestamp = timestamp();

        byte[] key = passwordAuthenticationKey(userIdForSrp, password,
                new BigInteger(challenge.get("SRP_B"), 16), new BigInteger(challenge.get("SALT"), 16));
        String signature = Base64.getEncoder().encodeToString(hmac(key,
                poolName().getBytes(StandardCharsets.UTF_8),
                userIdForSrp.getBytes(StandardCharsets.UTF_8),
                Base64.getDecoder().decode(secretBlock),
                timestamp.getBytes(StandardCharsets.UTF_8)));

        return provider.respondToAuthChallenge(new RespondToAuthChallengeRequest()
                .withChallengeName(initResult.getChallengeName())
                .withClientId(clientId)
                .withSession(initResult.getSession())
                .withChallengeResponses(Map.of(
                        "USERNAME", userIdForSrp,
                        "PASSWORD_CLAIM_SECRET_BLOCK", secretBlock,
                        "PASSWORD_CLAIM_SIGNATURE", signature,
                        "TIMESTAMP", timestamp)))
                .getAuthenticationResult().getIdToken();
    }

    /**
     * S = (B - k * g^x)^(a + u * x) mod N, then the first 16 bytes of HKDF(salt u, input S).
     */
    private byte[] passwordAuthenticationKey(String userIdForSrp, String password,
            BigInteger B, BigInteger salt) {
        BigInteger u = new BigInteger(1, hash(A.toByteArray(), B.toByteArray()));
        byte[] userHash = hash((poolName() + userIdForSrp + ":" + password)
                .getBytes(StandardCharsets.UTF_8));
        BigInteger x = new BigInteger(1, hash(salt.toByteArray(), userHash));
        BigInteger S = B.subtract(k.multiply(g.modPow(x, N))).mod(N)
                .modPow(a.add(u.multiply(x)), N);
        byte[] prk = hmac(u.toByteArray(), S.toByteArray());
        byte[] info = (DERIVED_KEY_INFO + "\u0001").getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(hmac(prk, info), 16);
    }

    private String poolName() {
        return userPoolId.substring(userPoolId.indexOf('_') + 1);
    }

    private static String timestamp() {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static byte[] hash(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] part : parts) {
                mac.update(part);
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
