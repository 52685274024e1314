/*
 * Attribute names under which controllers put the film list, a single film and that film's index
 * into the Spring model.
 */
package it.raltefen.galtalio;

public class ModelMappings {

    private ModelMappings() {
    }

    public static final String LISTA_DVD = "listaDvd";
    public static final String LISTA_DVD_UTILITA = "listaDvdUtilita";

    public static final String DVD = "dvd";

    public static final String DVD_INDEX = "index";
}
