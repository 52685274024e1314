/*
 * Asks a remote endpoint for the latest release and returns a download URL only when that release
 * is newer than the configured application version. controlloNuovaVersione makes the HTTP GET and
 * parses the JSON. isNewerVersion and parseVersionComponent compare dotted versions numerically.
 * Every failure (a non-200 status, a missing field, an I/O error, an interruption or malformed
 * JSON) is logged and returns null. Null therefore means there is no update to offer.
 */
package it.raltefen.galtalio.service;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class VersionService {

    private static final Logger logger = LoggerFactory.getLogger(VersionService.class);
    private static final String VERSION_ENDPOINT = "/api/software/galtalio/latest";

    /**
     * The connect timeout here and the request timeout below each limit their phase of the check
     * to 5 seconds.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    @Value("${application.version}")
    private String versioneApplicazione;

    /**
     * Base address of the version service, also used to resolve the download path.
     */
    @Value("${version.url:http://www.dvdsoftware.example}")
    private String sitoVersione;

    public String controlloNuovaVersione() {
        HttpRequest request = HttpRequest.newBuilder()
                .GET()
                .uri(URI.create(sitoVersione + VERSION_ENDPOINT))
                .timeout(Duration.ofSeconds(5))
                .build();

        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() != 200) {
                logger.warn("Controllo versione fallito: status {}", response.statusCode());
                return null;
            }
            JSONObject payload = new JSONObject(response.body());
            // optString returns an empty string when the key is missing, which the isBlank check
            // catches.
            String versioneOnline = payload.optString("version");
            if (versioneOnline.isBlank()) {
                logger.warn("Risposta controllo versione senza campo 'version': {}", response.body());
                return null;
            }

            logger.info("Versione applicazione: {}", versioneApplicazione);
            logger.info("Nuova versione online: {}", versioneOnline);

            if (!isNewerVersion(versioneApplicazione, versioneOnline)) {
                return null;
            }

            String downloadPath = payload.optString("url");
            if (downloadPath.isBlank()) {
                logger.warn("Versione {} disponibile ma campo 'url' mancante nella risposta", versioneOnline);
                return null;
            }

            String downloadUrl = URI.create(sitoVersione).resolve(downloadPath).toString();
            logger.info("URL download nuova versione: {}", downloadUrl);
            return downloadUrl;
        } catch (IOException e) {
            logger.error("Errore nel controllo versione", e);
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up can still see the interruption.
            Thread.currentThread().interrupt();
            logger.error("Controllo versione interrotto", e);
            return null;
        } catch (JSONException e) {
            logger.error("Risposta controllo versione non valida", e);
            return null;
        }
    }

    /**
     * Compares the versions component by component, counting a missing trailing component as 0.
     * "1.2" against "1.10" compares 2 with 10 and returns true; "1.2" against "1.2.0" is equal and
     * returns false. A blank local version counts as older than any online one.
     */
    private boolean isNewerVersion(String versioneLocal, String versioneOnline) {
        if (versioneOnline == null || versioneOnline.isBlank()) {
            return false;
        }
        if (versioneLocal == null || versioneLocal.isBlank()) {
            return true;
        }

        String[] currentParts = versioneLocal.split("\\.");
        String[] onlineParts = versioneOnline.split("\\.");
        int length = Math.max(currentParts.length, onlineParts.length);

        for (int i = 0; i < length; i++) {
            int current = parseVersionComponent(currentParts, i);
            int online = parseVersionComponent(onlineParts, i);
            if (online > current) {
                return true;
            }
            if (online < current) {
                return false;
            }
        }
        return false;
    }

    /**
     * Uses only the leading digits of a component: "3-beta" gives 3 and "rc1" gives 0. A digit run
     * too large for an int also gives 0, after a warning.
     */
    private int parseVersionComponent(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String part = parts[index];
        StringBuilder digits = new StringBuilder();
        for (char c : part.toCharArray()) {
            if (!Character.isDigit(c)) {
                break;
            }
            digits.append(c);
        }
        if (digits.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(digits.toString());
        } catch (NumberFormatException e) {
            logger.warn("Impossibile analizzare la componente di versione '{}'", part, e);
            return 0;
        }
    }
}
