/*
 * View names that controllers return for template resolution, plus one model attribute name.
 */
package it.raltefen.galtalio;

public class ViewMappings {

    private ViewMappings() {
    }

    public static final String SUPPORTO_ANNO = "supporto_anno";
    public static final String DOWNLOAD = "download";
    /**
     * This is an attribute name, not a view name, even though it sits with them.
     */
    public static final String FRAGMENT_TYPE_ATTR = "fragmentType";
    public static final String HOME = "home";
    public static final String INDEX = "index";
    public static final String UPLOAD_FILE = "uploadFile";
    public static final String VIEW_DVD = "viewDvd";
    public static final String UTILITA = "utilita";
    public static final String UTILITA_TABELLA_DVD = "utilita_tabella_dvd";
}
