import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.http.HttpMethodName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Calls a method of the stage's API, signed with AWS Signature Version 4 for execute-api.
 */
public class CallHDSS {
    private static final String SERVICE_NAME = "execute-api";

    /**
     * POSTs the JSON payload to urlPrefix + methodName and returns the response body, an
     * error's body too.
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
        request.getHeaders().forEach(connection::setRequestProperty);
        connection.getOutputStream().write(body);

        InputStream response = connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST
                ? connection.getInputStream() : connection.getErrorStream();
        String answer = new String(response.readAllBytes(), StandardCharsets.UTF_8);
        connection.disconnect();
        return answer;
    }
}
