/*
 * Fills a Dvd with data looked up on TMDB. scaricaInformazioniDvd searches by title in up to three
 * stages and scores multiple results by Levenshtein distance and popularity. It then fetches the
 * chosen film's details with credits and copies year, title, plot, poster, runtime, genres,
 * company, cast and director onto the same Dvd object. processMoviesAsync runs that lookup over a
 * list on a background thread, advancing a shared ProcessingStatus, and finally stores the entries
 * that have a poster string in the HTTP session.
 */
package it.raltefen.galtalio.service;

import galtalio.it.raltefen.galtalio.modello.Dvd;

import it.raltefen.galtalio.Costanti;
import it.raltefen.galtalio.ModelMappings;
import it.raltefen.galtalio.dto.ProcessingStatus;

import jakarta.servlet.http.HttpSession;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.apache.commons.text.similarity.LevenshteinDistance;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.ui.Model;

@Service
public class DvdInfoService {
    private static final Logger logger = LoggerFactory.getLogger(DvdInfoService.class);

    /**
     * Both URLs can be overridden by properties; the search and detail paths are appended to
     * baseUrl.
     */
    @Value("${moviedb.url:" + Costanti.BASE_URL + "}")
    private String baseUrl;

    @Value("${moviedb.poster.url:http://image.tmdb.org/t/p/w500/}")
    private String posterUrl;

    /**
     * Fills dvd from TMDB and returns it, or logs the error and returns null on failure; the error
     * message goes to the model when one is given. A blank title with a null model is still
     * searched.
     */
    public Dvd scaricaInformazioniDvd(Model model, Dvd dvd) {
        String nomeDvd = dvd.getNome();
        // A year of 0 becomes an empty string, and only a four-character year is ever sent as a
        // filter: 1999 adds year=1999 to the first search, while 0 skips it.
        String anno = dvd.getAnno() == 0 ? "" : String.valueOf(dvd.getAnno());


        if (StringUtils.isBlank(nomeDvd) && model != null) {
            model.addAttribute(Costanti.MESSAGE_ERROR, "Indicare il titolo del film");
            return null;
        }

        // The JVM language, such as it, is sent with every request, so titles and plots come back
        // in that language.
        String lingua = System.getProperty("user.language");

        // One client per call, shared by the search and detail requests and closed when the method
        // ends.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            // Ricerca del film
            JSONObject film = cercaFilm(httpClient, nomeDvd, anno, lingua);
            if (film == null) {
                if (model != null) {
                    model.addAttribute(Costanti.MESSAGE_ERROR, "Film non trovato");
                }
                return null;
            }

            // Aggiornamento dati film
            aggiornaDatiBaseDvd(dvd, film);

            // Recupero dettagli
            String idFilm = film.get("id").toString();
            JSONObject dettagli = scaricaDettagliFilm(httpClient, idFilm, lingua);
            aggiornaDettagliDvd(dvd, dettagli);

        } catch (JSONException je) {
            logger.error("Film non trovato: {}", nomeDvd, je);
            if (model != null) {
                model.addAttribute(Costanti.MESSAGE_ERROR, "Film non trovato");
            }
            return null;

        } catch (Exception e) {
            logger.error("Errore nel recuperare le informazioni del film: {}", nomeDvd, e);
            if (model != null) {
                model.addAttribute(Costanti.MESSAGE_ERROR, "Errore nel recuperare le informazioni del film");
            }
            return null;
        }

        return dvd;
    }

    /**
     * Each stage runs only when the previous one returned null, and each sends its own search
     * request, so a miss costs up to three calls.
     */
    private JSONObject cercaFilm(CloseableHttpClient httpClient, String nome, String anno, String lingua)
            throws IOException {

        // Prima ricerca: nome + anno (se anno presente)
        JSONObject result = cercaFilmConParametri(httpClient, nome, anno, lingua, true);
        if (result != null) {
            return result;
        }

        // Seconda ricerca: solo nome (senza anno)
        result = cercaFilmConParametri(httpClient, nome, anno, lingua, false);
        if (result != null) {
            return result;
        }

        // Terza ricerca: similarità massima
        result = cercaFilmSimilaritaMassima(httpClient, nome, lingua);
        return result;
    }

    private JSONObject cercaFilmConParametri(CloseableHttpClient httpClient, String nome, String anno,
                                             String lingua, boolean usaAnno) throws IOException {
        // URLEncoder form-encodes the title, so spaces become + and accented letters become UTF-8
        // percent escapes.
        String query = URLEncoder.encode(nome, StandardCharsets.UTF_8);
        String url = baseUrl + "/search/movie?api_key=" + Costanti.API_KEY + "&language=" +
                     lingua + "&query=" + query;

        if (usaAnno && anno.length() == 4) {
            url += "&year=" + anno;
        }

        JSONObject response = eseguiHttpRequest(httpClient, url);
        if (response == null) return null;

        JSONArray results = response.optJSONArray("results");
        if (results == null || results.length() == 0) {
            return null;
        }

        // A single result is taken as is, without any title or year check.
        if (results.length() == 1) {
            return results.getJSONObject(0);
        }

        // Seleziona il miglior risultato dai risultati ottenuti
        return usaAnno && anno.length() == 4
                ? trovaBestMatchConAnno(results, nome, anno)
                : trovaBestMatchSenzaAnno(results, nome);
    }

    private JSONObject cercaFilmSimilaritaMassima(CloseableHttpClient httpClient, String nome, String lingua)
            throws IOException {
        String query = URLEncoder.encode(nome, StandardCharsets.UTF_8);
        String url = baseUrl + "/search/movie?api_key=" + Costanti.API_KEY + "&language=" +
                     lingua + "&query=" + query;

        JSONObject response = eseguiHttpRequest(httpClient, url);
        if (response == null) return null;

        JSONArray results = response.optJSONArray("results");
        if (results == null || results.length() == 0) {
            return null;
        }

        return trovaBestMatchSenzaAnno(results, nome);
    }

    /**
     * Only results whose release_date starts with the year compete. The score is the smaller
     * Levenshtein distance to the lowercased title or original title, and ties go to the higher
     * popularity read with optInt. For example, two 1999 results at distance 2 with popularity 15
     * and 40 pick the second. If none has that year, the year-free rule decides.
     */
    private JSONObject trovaBestMatchConAnno(JSONArray results, String nome, String anno) {
        LevenshteinDistance distance = new LevenshteinDistance();
        String titoloCercato = nome.toLowerCase();

        JSONObject bestMatch = null;
        // Any first candidate beats these starting values.
        int bestScore = Integer.MAX_VALUE;
        int bestPopularity = -1;

        for (int i = 0; i < results.length(); i++) {
            JSONObject film = results.getJSONObject(i);
            String releaseDate = film.optString("release_date", "");

            if (releaseDate.startsWith(anno)) {
                int score = calcolaScore(distance, titoloCercato, film);
                int popularity = film.optInt("popularity", 0);

                if (isBetterMatch(score, popularity, bestScore, bestPopularity)) {
                    bestMatch = film;
                    bestScore = score;
                    bestPopularity = popularity;
                }
            }
        }

        // fallback: se nessun match con anno, prova senza anno
        if (bestMatch == null) {
            bestMatch = trovaBestMatchSenzaAnno(results, nome);
        }

        return bestMatch;
    }

    /**
     * Titles are compared after normalize, and the first result whose title or original title
     * contains the search string is returned at once, before the rest are scored. Otherwise the
     * score is the smaller distance minus a tenth of the popularity, and the lowest wins: distance
     * 3 with popularity 25 scores 0.5 and beats distance 1 with popularity 2, which scores 0.8.
     */
    private JSONObject trovaBestMatchSenzaAnno(JSONArray results, String nome) {
        LevenshteinDistance distance = new LevenshteinDistance();
        String titoloCercato = normalize(nome);

        JSONObject bestMatch = null;
        double bestScore = Double.MAX_VALUE;

        for (int i = 0; i < results.length(); i++) {
            JSONObject film = results.getJSONObject(i);
            String titolo = normalize(film.optString("title", ""));
            String titoloOriginale = normalize(film.optString("original_title", ""));

            // match diretto (substring)
            if (titolo.contains(titoloCercato) || titoloOriginale.contains(titoloCercato)) {
                return film;
            }

            // distanza di Levenshtein
            int score = Math.min(distance.apply(titoloCercato, titolo),
                    distance.apply(titoloCercato, titoloOriginale));

            // penalizza se ha poca popolarità (quindi è generico)
            double finalScore = score - (film.optDouble("popularity", 0) / 10.0);

            if (finalScore < bestScore) {
                bestScore = finalScore;
                bestMatch = film;
            }
        }

        return bestMatch;
    }

    /**
     * Lowercases and trims, splits accented letters and drops the marks, then strips everything
     * but a-z, digits and spaces: "Amélie (2001)" becomes "amelie 2001", and letters outside a-z
     * vanish entirely.
     */
    private String normalize(String s) {
        if (s == null) return "";
        String temp = s.toLowerCase().trim();
        temp = Normalizer.normalize(temp, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", ""); // toglie accenti
        temp = temp.replaceAll("[^a-z0-9 ]", ""); // toglie simboli/parentesi
        return temp;
    }


    /**
     * Only lowercases, without the accent and symbol stripping of normalize, so here amelie
     * against amélie costs one edit.
     */
    private int calcolaScore(LevenshteinDistance distance, String titoloCercato, JSONObject film) {
        String titolo = film.optString("title", "").toLowerCase();
        String titoloOriginale = film.optString("original_title", "").toLowerCase();

        return Math.min(
                distance.apply(titoloCercato, titolo),
                distance.apply(titoloCercato, titoloOriginale)
        );
    }

    private boolean isBetterMatch(int score, int popularity, int bestScore, int bestPopularity) {
        // Equal score and popularity keep the earlier result.
        return score < bestScore || (score == bestScore && popularity > bestPopularity);
    }

    private JSONObject scaricaDettagliFilm(CloseableHttpClient httpClient, String idFilm, String lingua)
            throws IOException {
        // append_to_response=credits puts cast and crew into the same response, which aggiornaCast
        // and aggiornaRegista read.
        String url = baseUrl + "/movie/" + idFilm +
                "?api_key=" + Costanti.API_KEY + "&append_to_response=credits&language=" + lingua;

        return eseguiHttpRequest(httpClient, url);
    }

    private JSONObject eseguiHttpRequest(CloseableHttpClient httpClient, String url) throws IOException {
        // The body is parsed as JSON whatever the status code, and a body that is not JSON throws
        // JSONException; the response is closed when the block ends.
        try (CloseableHttpResponse response = httpClient.execute(new HttpGet(url))) {
            HttpEntity entity = response.getEntity();
            if (entity == null) return null;

            String json = EntityUtils.toString(entity);
            return new JSONObject(json);
        }
    }

    private void aggiornaDatiBaseDvd(Dvd dvd, JSONObject film) throws IOException {
        String releaseDate = film.optString("release_date", "0000-00-00");
        // data di uscita vuota o incompleta: anno 0
        if (releaseDate.length() < 4) {
            releaseDate = "0000-00-00";
        }
        // The year is the first four characters of release_date, so 1999-10-15 gives 1999.
        dvd.setAnno(Integer.parseInt(releaseDate.substring(0, 4)));

        // Must run before setNome, because it keeps the title that was searched, not the TMDB
        // original_title.
        dvd.setNomeOriginale(dvd.getNome());
        dvd.setNome(WordUtils.capitalize(film.getString("title")));
        dvd.setTrama(film.optString("overview", ""));

        String posterPath = film.optString("poster_path", "");
        // Without a poster path the poster fields keep their previous values.
        if (!posterPath.isEmpty()) {
            Image poster = ImageIO.read(new URL(posterUrl + posterPath));
            poster = dvd.resizePoster(poster);
            dvd.setPoster(new ImageIcon(poster));
            dvd.convertiPoster();
        }
    }

    private void aggiornaDettagliDvd(Dvd dvd, JSONObject dettagli) {
        dvd.setMinuti(dettagli.optInt("runtime", 0));
        aggiornaGenere(dvd, dettagli);
        aggiornaCasaProduzione(dvd, dettagli);
        aggiornaCast(dvd, dettagli);
        aggiornaRegista(dvd, dettagli);
    }

    /**
     * Genre names are joined with a comma and no space, as in Drama,Crime; a missing or empty
     * array leaves the genre unchanged.
     */
    private void aggiornaGenere(Dvd dvd, JSONObject dettagli) {
        JSONArray genres = dettagli.optJSONArray("genres");
        if (genres != null && genres.length() > 0) {
            List<String> generi = new ArrayList<>();
            for (int i = 0; i < genres.length(); i++) {
                generi.add(genres.getJSONObject(i).getString("name"));
            }
            dvd.setGenere(String.join(",", generi));
        }
    }

    private void aggiornaCasaProduzione(Dvd dvd, JSONObject dettagli) {
        JSONArray companies = dettagli.optJSONArray("production_companies");
        if (companies != null && companies.length() > 0) {
            // Only the first production company is kept.
            dvd.setCasaProduzione(companies.getJSONObject(0).getString("name"));
        }
    }

    private void aggiornaCast(Dvd dvd, JSONObject dettagli) {
        JSONObject credits = dettagli.optJSONObject("credits");
        if (credits == null) return;

        JSONArray cast = credits.optJSONArray("cast");
        if (cast != null) {
            // The first three cast entries are used in the order given, and the third goes into
            // altriAttori on its own.
            if (cast.length() > 0) dvd.setAttorePri(cast.getJSONObject(0).getString("name"));
            if (cast.length() > 1) dvd.setAttoreSec(cast.getJSONObject(1).getString("name"));
            if (cast.length() > 2) dvd.setAltriAttori(cast.getJSONObject(2).getString("name"));
        }
    }

    private void aggiornaRegista(Dvd dvd, JSONObject dettagli) {
        JSONObject credits = dettagli.optJSONObject("credits");
        if (credits == null) return;

        JSONArray crew = credits.optJSONArray("crew");
        if (crew != null) {
            for (int i = 0; i < crew.length(); i++) {
                JSONObject person = crew.getJSONObject(i);
                // The first crew member whose job is Director is kept; getString throws if a crew
                // entry lacks job or name.
                if ("Director".equals(person.getString("job"))) {
                    dvd.setRegista(person.getString("name"));
                    break;
                }
            }
        }
    }

    /**
     * Requires the status for sessionId to be in the map already, since it is read once and used
     * throughout. Each DVD is looked up with a null model, so failures only log, and
     * processedItems grows for failures too, ending equal to the list size.
     */
    public void processMoviesAsync(String sessionId, List<Dvd> utilitaLista, HttpSession session,
                                   Map<String, ProcessingStatus> processingStatusMap) {
        ProcessingStatus status = processingStatusMap.get(sessionId);
        List<Dvd> processedList = new ArrayList<>();

        for (Dvd dvd : utilitaLista) {
            // Set before the lookup so a poll shows the title in progress.
            status.setCurrentMovie(dvd.getNome());

            try {
                logger.info("Scarico le informazioni del film: {}", dvd.getNome());
                Dvd dvdScaricato = this.scaricaInformazioniDvd(null, dvd);
                if (dvdScaricato != null) {
                    // scaricaInformazioniDvd returns the object it was given, so processedList and
                    // utilitaLista share these entries.
                    processedList.add(dvdScaricato);
                }
            } catch (Exception e) {
                logger.error("Errore nel scaricare le informazioni del film: {}", dvd.getNome(), e);
            }

            status.incrementProcessed();
        }

        // Remove movies without a poster
        utilitaLista.removeIf(dvd -> dvd.getPosterString() == null || dvd.getPosterString().isEmpty());
        // Stored directly under the @SessionAttributes name, so the controller's table handlers
        // can resolve it.
        session.setAttribute(ModelMappings.LISTA_DVD_UTILITA, utilitaLista);

        status.setCurrentMovie("Finalizzazione...");
        // processedMovies is set before completed, so a poll that sees completed also sees the list.
        status.setProcessedMovies(processedList);
        status.setCompleted(true);
    }
}
