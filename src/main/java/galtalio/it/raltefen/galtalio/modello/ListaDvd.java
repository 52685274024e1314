/*
 * Wraps the film collection as the JAXB root element, with each entry written as a "Dvd" element.
 * ordina sorts the list in place by Dvd.compareTo, which means by title.
 */
package galtalio.it.raltefen.galtalio.modello;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@XmlRootElement
public class ListaDvd implements Serializable {

    private static final long serialVersionUID = 6498543679418552332L;

    private List<Dvd> listaDvd = new ArrayList<>();

    public int getNumeroDvd() {
        return listaDvd.size();
    }

    @XmlElement(name = "Dvd")
    public List<Dvd> getListaDvd() {
        // Returns the live list itself, so any change a caller makes alters this collection.
        return listaDvd;
    }

    public void ordina() {
        Collections.sort(listaDvd);
    }

}
