/*
 * Shared strings: the model key for error messages, a save-error text, and the base URL and key
 * used for The Movie Database API.
 */
package it.raltefen.galtalio;

public class Costanti {

    private Costanti() {
    }

    public static final String MESSAGE_ERROR = "messageError";
    public static final String MESSAGE_ERROR_SAVE_FILE = "Errore nel salvataggio del file";

    public static final String API_KEY = "YOUR_TMDB_API_KEY";
    public static final String BASE_URL = "https://api.themoviedb.org/3";

    public static final String INFO_SERVICE_PARAMETER_TITLE = "title";

}
