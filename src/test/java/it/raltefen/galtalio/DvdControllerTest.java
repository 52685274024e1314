package it.raltefen.galtalio;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

class DvdControllerTest extends ConStubTest {

    @BeforeEach
    void caricaLista() throws Exception {
        carica(FileControllerTest.XML.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void unNuovoFilmSalvatoCompareNellaListaEUnSecondoSalvataggioLoAggiorna() throws Exception {
        assertThat(pagina(get("/new_dvd"))).contains("name=\"nome\"", "action=\"/save_dvd\"");
        assertThat(pagina(post("/save_dvd").param("nome", "Heat").param("anno", "1995").param("supporto", "3")))
                .contains("Film salvato correttamente", "name=\"id\" value=\"2\"");
        assertThat(pagina(post("/save_dvd").param("nome", "Heat 2").param("id", "2")))
                .contains("Film salvato correttamente");
        assertThat(pagina(get("/"))).containsSubsequence("Alien", "Heat 2", "Zorro").doesNotContain("Heat<");
    }

    @Test
    void unTitoloVuotoNonVieneSalvato() throws Exception {
        assertThat(pagina(post("/save_dvd").param("nome", ""))).contains("Indicare il titolo del film");
        assertThat(pagina(get("/"))).contains("Totale: 2");
    }

    @Test
    void visualizzaUnFilmConLaLocandinaOppureLErrore() throws Exception {
        caricaLocandina();
        assertThat(pagina(get("/view_dvd/1"))).contains("value=\"Zorro\"", "value=\"1975\"", "data:image/jpeg;base64,/9j/");
        assertThat(pagina(get("/view_dvd/9"))).contains("Errore nel visualizzare il dvd").doesNotContain("<form");
    }

    @Test
    void cancellaUnFilm() throws Exception {
        mockMvc.perform(get("/delete_dvd/0"));
        assertThat(pagina(get("/"))).contains("Zorro", "Totale: 1").doesNotContain("Alien");
    }

    @Test
    void unFilmAggiuntoDopoUnaCancellazioneNonPrendeLIdDiUnAltro() throws Exception {
        mockMvc.perform(get("/delete_dvd/1"));
        assertThat(pagina(post("/save_dvd").param("nome", "Heat"))).contains("name=\"id\" value=\"2\"");
        pagina(post("/save_dvd").param("nome", "Heat 2").param("id", "2"));
        assertThat(pagina(get("/"))).contains("Alien", "Heat 2", "Totale: 2");
    }

    String caricaLocandina() throws Exception {
        BufferedImage immagine = new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(immagine, "png", png);
        String pagina = pagina(multipart("/locandina_upload").file(new MockMultipartFile("fileLocandina", "p.png", "image/png", png.toByteArray()))
                .param("nome", "Zorro").param("id", "0"));
        String posterString = pagina.replaceAll("(?s).*name=\"posterString\" value=\"([^\"]*)\".*", "$1");
        pagina(post("/save_dvd").param("nome", "Zorro").param("anno", "1975").param("id", "0").param("posterString", posterString));
        return pagina;
    }

    @Test
    void caricaUnaLocandinaOppureChiedeIlFile() throws Exception {
        assertThat(caricaLocandina()).contains("Locandina caricata correttamente", "name=\"posterString\" value=\"/9j/");
        assertThat(pagina(multipart("/locandina_upload").file(new MockMultipartFile("fileLocandina", new byte[0])).param("nome", "Zorro")))
                .contains("Seleziona un file da caricare");
    }

    @Test
    void laPaginaUtilitaSiApre() throws Exception {
        assertThat(pagina(get("/utilita_view"))).contains("utilita_download", "utilita\\/status", "/utilita_supporto_anno_dvd");
    }

    @Test
    void scaricaLeInformazioniDalDatabaseDiFilm() throws Exception {
        assertThat(pagina(post("/download_dvd").param("nome", "amelie"))).contains("value=\"2001\"", "value=\"Jean-Pierre Jeunet\"",
                "value=\"Commedia,Romance\"", "value=\"Audrey Tautou\"", "data:image/jpeg;base64,/9j/");
        assertThat(pagina(post("/download_dvd").param("nome", " "))).contains("Indicare il titolo del film");
        assertThat(pagina(post("/download_dvd").param("nome", "Film Inesistente"))).contains("Film non trovato");
    }

    @Test
    void scaricaLeInformazioniDiUnaRigaDellaLista() throws Exception {
        pagina(get("/download_dvd_tabella/0"));
        assertThat(pagina(get("/view_dvd/0"))).contains("value=\"Ridley Scott\"", "value=\"Sigourney Weaver\"", "data:image/jpeg;base64,/9j/");
    }
}
