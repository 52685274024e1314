/*
 * URL paths that the controllers map. ROOT_INDEX and HOME both render the index page through
 * HomeController, and the FILE, XML, EXCEL and PDF save paths each stream an export of the whole
 * list as a download.
 */
package it.raltefen.galtalio;

public class RequestMappings {

    private RequestMappings() {
    }

    public static final String ROOT_INDEX = "/";
    public static final String HOME = "/home";
    public static final String FILE_UPLOAD_VIEW = "/file_upload_view";

    /**
     * FILE_SAVE and XML_SAVE both send the list as XML. FileController gives them different
     * attachment names, and only XML_SAVE sets a content type.
     */
    public static final String FILE_SAVE = "/file_save";
    public static final String PDF_SAVE = "/pdf_save";
    public static final String XML_SAVE = "/xml_save";
    public static final String EXCEL_SAVE = "/excel_save";

    public static final String EXIT = "/exit";

    public static final String UTILITA_VIEW = "/utilita_view";

    /**
     * DvdController appends "/{index}" to DELETE_DVD, VIEW_DVD and DOWNLOAD_DVD_TABELLA, so these
     * paths always take a trailing index segment.
     */
    public static final String DELETE_DVD = "/delete_dvd";
    public static final String VIEW_DVD = "/view_dvd";
    public static final String NEW_DVD = "/new_dvd";

    public static final String DOWNLOAD_DVD = "/download_dvd";
    public static final String DOWNLOAD_DVD_TABELLA = "/download_dvd_tabella";
    public static final String SAVE_DVD = "/save_dvd";

    public static final String FILE_UPLOAD = "/file_upload";
    public static final String LOCANDINA_UPLOAD = "/locandina_upload";

    public static final String UTILITA_DOWNLOAD = "/utilita_download";
    public static final String UTILITA_TABELLA_DVD = "/utilita_tabella_dvd";
    /**
     * Unlike the other paths, this one has two segments.
     */
    public static final String UTILITA_STATUS = "/utilita/status";


    public static final String UTILITA_IGNORE_DVD = "/utilita_ignore_dvd";
    public static final String UTILITA_CONFERMA_DVD = "/utilita_conferma_dvd";

    public static final String UTILITA_SUPPORTO_ANNO_DVD = "/utilita_supporto_anno_dvd";
    public static final String UTILITA_IGNORE_SUPPORTO_ANNO_DVD = "/utilita_ignore_supporto_anno_dvd";
    public static final String UTILITA_CONFERMA_SUPPORTO_ANNO_DVD = "/utilita_conferma_supporto_anno_dvd";

}
