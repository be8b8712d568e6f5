import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.http.HttpMethodName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Calls a method of the stage's API with a JSON body, signed with AWS Signature Version 4 for
 * the execute-api service.
 */
public class CallHDSS {
    private static final String SERVICE_NAME = "execute-api";

    /**
     * POSTs the payload to urlPrefix + methodName and returns the response body. An error
     * response's body is returned as well, so the caller decides what a missing field means.
     */
    public String post(String urlPrefix, String methodName, String payload,
            String accessKeyId, String secretKey, String sessionToken) throws IOException {
        URL url = new URL(urlPrefix + methodName);
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);

        DefaultRequest<Void> request = new DefaultRequest<>(SERVICE_NAME);
        request.setHttpMethod(HttpMethodName.POST);
        request.setEndpoint(URI.create(url.getProtocol() + "://" + url.getAuthority()));
        request.setResourcePath(url.getPath());
        request.addHeader("Content-Type", "application/json");
        request.setContent(new ByteArrayInputStream(body));
        // The region is not set, so the signer takes it from the API's host name.
        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName(SERVICE_NAME);
        signer.sign(request, new BasicSessionCredentials(accessKeyId, secretKey, sessionToken));

        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }

        InputStream in = connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST
                ? connection.getInputStream() : connection.getErrorStream();
        try (InputStream response = in) {
            return new String(response.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
