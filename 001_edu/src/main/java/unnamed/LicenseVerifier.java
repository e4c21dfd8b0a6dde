/*
 * Sends a license key to a remote HTTP endpoint as a form-encoded POST and turns the reply body
 * into an integer code. A status other than 200, or any exception on the way, yields -1.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class LicenseVerifier {
    public static int verifyLicense(String licenseKey) {
        try {
            URL url = new URL("https://license-server.example/upgrader/verify_license.php");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // URL-encoding stops characters such as & or = in the key from splitting the form body
            // into extra fields.
            String data = "license_key=" + URLEncoder.encode(licenseKey, "UTF-8");
            connection.setDoOutput(true);
            DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
            writer.writeBytes(data);
            writer.flush();
            writer.close();

            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    response.append(line.trim());
                }
                reader.close();

                // Trimmed lines are joined with no separator, so a body of " 42" plus a newline
                // parses as 42. An empty or non-numeric body throws NumberFormatException, which
                // the catch below turns into -1.
                return Integer.parseInt(response.toString());
            } else {
                // For error statuses the body is read from the error stream instead of the input
                // stream.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    response.append(line.trim());
                }
                reader.close();

                System.out.println("Error in verifying license: " + response);
                return -1;
            }
        } catch (Exception e) {
            System.err.println("Failed to verify license: " + e.getMessage());
            e.printStackTrace();
            return -1;
        }
    }
}
