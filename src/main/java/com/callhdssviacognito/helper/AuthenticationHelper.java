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
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import javax.crypto.Mac;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * Signs a user in to a Cognito user pool with the USER_SRP_AUTH flow (SRP-6a over SHA-256) and
 * returns the user's ID token.
 */
public class AuthenticationHelper {
    /** The 3072-bit prime of RFC 5054 (RFC 3526 group 15), in hex. */
    private static final BigInteger N = new BigInteger(new Scanner(
            AuthenticationHelper.class.getResourceAsStream("/srp-group-3072.hex")).next(), 16);
    private static final BigInteger g = BigInteger.valueOf(2);
    private static final BigInteger k = new BigInteger(1, hash(N.toByteArray(), g.toByteArray()));

    private final String userPoolId;
    private final String clientId;
    private final String region;
    private BigInteger a;
    private BigInteger A;

    /** The client secret is not used: the app clients this tool signs in with have none. */
    public AuthenticationHelper(String userPoolId, String clientId, String secretKey, String region) {
        this.userPoolId = userPoolId;
        this.clientId = clientId;
        this.region = region;
        a = new BigInteger(256, new SecureRandom());
        A = g.modPow(a, N);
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
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timestamp = format.format(new Date());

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

    /** S = (B - k * g^x)^(a + u * x) mod N, then the first 16 bytes of HKDF(salt u, input S). */
    private byte[] passwordAuthenticationKey(String userIdForSrp, String password,
            BigInteger B, BigInteger salt) {
        BigInteger u = new BigInteger(1, hash(A.toByteArray(), B.toByteArray()));
        byte[] userHash = hash((poolName() + userIdForSrp + ":" + password)
                .getBytes(StandardCharsets.UTF_8));
        BigInteger x = new BigInteger(1, hash(salt.toByteArray(), userHash));
        BigInteger S = B.subtract(k.multiply(g.modPow(x, N))).mod(N)
                .modPow(a.add(u.multiply(x)), N);
        byte[] prk = hmac(u.toByteArray(), S.toByteArray());
        byte[] info = "Caldera Derived Key\u0001".getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(hmac(prk, info), 16);
    }

    private String poolName() {
        return userPoolId.substring(userPoolId.indexOf('_') + 1);
    }

    private static byte[] hash(byte[]... parts) {
        MessageDigest digest = DigestUtils.getSha256Digest();
        Arrays.stream(parts).forEach(digest::update);
        return digest.digest();
    }

    private static byte[] hmac(byte[] key, byte[]... parts) {
        Mac mac = HmacUtils.getInitializedMac(HmacAlgorithms.HMAC_SHA_256, key);
        Arrays.stream(parts).forEach(mac::update);
        return mac.doFinal();
    }
}
