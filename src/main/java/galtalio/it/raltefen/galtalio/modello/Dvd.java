/*
 * Holds one film's catalogue entry as a serializable bean whose natural order is its title:
 * original title, loan holder, year, code, cast, award count, audio, genre, running time, plot,
 * format and poster. The poster is kept as a Swing Icon that JSON and JAXB skip, because its
 * getter carries @JsonIgnore and @XmlTransient. convertiPoster must be called to copy the poster
 * into posterString as Base64 JPEG text before any text form of it is needed. The format is an
 * Integer code taken from the constants below, which getSupportoDescrizione turns into a label,
 * and resizePoster scales any image to 200 by 300.
 */
package galtalio.it.raltefen.galtalio.modello;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.xml.bind.annotation.XmlTransient;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.tomcat.util.codec.binary.Base64;

public class Dvd implements Comparable, Serializable {

    /**
     * Format codes stored in supporto. getSupportoDescrizione has one label for each of the six
     * values, and any other value gets an empty label.
     */
    public final static int DVD = 1;
    public final static int BLU_RAY = 2;
    public final static int BLU_RAY_4K = 3;
    public final static int DIVX = 4;
    public final static int MKV = 5;
    public final static int VHS = 6;

    private String nome = "";
    private String nomeOriginale = "";
    /**
     * An empty string means the film is not on loan, which is how toSaveString tells the two cases
     * apart.
     */
    private String prestito = "";
    private int anno;
    private String codice;
    private String casaProduzione = "";
    private String regista = "";
    private String attorePri = "";
    private String attoreSec = "";
    private String altriAttori = "";
    private int oscar;
    private String audio = "";
    private String genere = "";
    private int minuti;
    private Icon poster;
    /**
     * Filled only by convertiPoster or by the setter, so it can lag behind poster until
     * convertiPoster runs again.
     */
    private String posterString;
    static final long serialVersionUID = 5374948137688007405L;
    private Long id;
    /**
     * Nullable. null or any code outside the constants yields an empty description.
     */
    private Integer supporto;

    private String trama = "";

    @Override
    public String toString() {
        return getNome();
    }

    /**
     * Joins the title and the loan holder with "_|_", writing the literal text null when prestito
     * is empty: title "Alien" with no loan gives "Alien_|_null", and with holder "X" gives
     * "Alien_|_X". prestito must not be null, because equals is called on it.
     */
    public String toSaveString() {
        String risultato;
        if (getPrestito().equals("")) {
            risultato = getNome() + "_|_null";
        } else {
            risultato = getNome() + "_|_" + getPrestito();
        }
        return risultato;
    }

    @Override
    public int compareTo(Object dvd) {
        return (getNome().compareTo(((Dvd) dvd).getNome()));
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    /**
     * The annotation on the getter keeps the original title out of JAXB XML output.
     */
    @XmlTransient
    public String getNomeOriginale() {
        return nomeOriginale;
    }

    public void setNomeOriginale(String nomeOriginale) {
        this.nomeOriginale = nomeOriginale;
    }

    public String getPrestito() {
        return prestito;
    }

    public void setPrestito(String prestito) {
        this.prestito = prestito;
    }

    public int getAnno() {
        return anno;
    }

    public void setAnno(int anno) {
        this.anno = anno;
    }

    public String getCasaProduzione() {
        return casaProduzione;
    }

    public void setCasaProduzione(String casaProduzione) {
        this.casaProduzione = casaProduzione;
    }

    public String getRegista() {
        return regista;
    }

    public void setRegista(String regista) {
        this.regista = regista;
    }

    public String getAttorePri() {
        return attorePri;
    }

    public void setAttorePri(String attorePri) {
        this.attorePri = attorePri;
    }

    public String getAttoreSec() {
        return attoreSec;
    }

    public void setAttoreSec(String attoreSec) {
        this.attoreSec = attoreSec;
    }

    public String getAltriAttori() {
        return altriAttori;
    }

    public void setAltriAttori(String altriAttori) {
        this.altriAttori = altriAttori;
    }

    public int getOscar() {
        return oscar;
    }

    public void setOscar(int oscar) {
        this.oscar = oscar;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getGenere() {
        return genere;
    }

    public void setGenere(String genere) {
        this.genere = genere;
    }

    public int getMinuti() {
        return minuti;
    }

    public void setMinuti(int minuti) {
        this.minuti = minuti;
    }

    /**
     * The Icon is excluded from XML and JSON, so posterString is the only form of the poster those
     * formats carry.
     */
    @XmlTransient
    @JsonIgnore
    public Icon getPoster() {
        return poster;
    }

    public void setPoster(Icon poster) {
        this.poster = poster;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCodice() {
        return codice;
    }

    public void setCodice(String codice) {
        this.codice = codice;
    }

    public String getPosterString() {
        return posterString;
    }

    public void setPosterString(String posterString) {
        this.posterString = posterString;
    }

    /**
     * Does nothing when there is no poster, leaving posterString as it was. The cast throws
     * ClassCastException if the Icon is not an ImageIcon.
     */
    public void convertiPoster() {
        if (getPoster() != null) {
            posterString = Base64.encodeBase64String(imageToByteArray((ImageIcon) getPoster()));
        }
    }

    /**
     * Paints the icon onto a buffer of the icon's own size and encodes that buffer as JPEG bytes.
     * A zero width or height makes the BufferedImage constructor throw IllegalArgumentException.
     * On IOException the message is printed and null is returned.
     */
    public static byte[] imageToByteArray(ImageIcon imageIn) {
        try {
            // An opaque RGB buffer is used, so any transparency in the icon is flattened away
            // before JPEG encoding.
            BufferedImage image = new BufferedImage(imageIn.getIconWidth(), imageIn.getIconHeight(), BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            Graphics g = image.createGraphics();
            imageIn.paintIcon(null, g, 0, 0);
            ImageIO.write(image, "jpg", b);
            g.dispose();
            return b.toByteArray();
        } catch (IOException ex) {
            System.out.println(ex.getLocalizedMessage());
            return null;
        }
    }

    public Integer getSupporto() {
        return supporto;
    }

    public void setSupporto(Integer supporto) {
        this.supporto = supporto;
    }

    /**
     * Compares the unboxed code against each constant in turn, for example 3 gives "Blu-ray 4k
     * Ultra HD". A null or unknown code falls through to the empty string.
     */
    public String getSupportoDescrizione() {
        if (supporto != null) {
            if (supporto == DVD) {
                return "Dvd";
            } else if (supporto == BLU_RAY) {
                return "Blu-ray";
            } else if (supporto == BLU_RAY_4K) {
                return "Blu-ray 4k Ultra HD";
            } else if (supporto == DIVX) {
                return "Divx";
            } else if (supporto == MKV) {
                return "Mkv";
            } else if (supporto == VHS) {
                return "VHS";
            }
        }
        return "";
    }

    /**
     * Draws the input stretched to a fixed 200 by 300 ARGB canvas with bilinear interpolation,
     * ignoring the original aspect ratio. It returns a new image and leaves the input untouched.
     */
    public Image resizePoster(Image immagine) {
        BufferedImage resizedImg = new BufferedImage(200, 300, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = resizedImg.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(immagine, 0, 0, 200, 300, null);
        g2.dispose();
        return resizedImg;
    }

    public String getTrama() {
        return trama;
    }

    public void setTrama(String trama) {
        this.trama = trama;
    }

}
