package it.raltefen.galtalio;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UtilitaControllerTest extends ConStubTest {

    @BeforeEach
    void caricaLista() throws Exception {
        carica(FileControllerTest.XML.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void supportoEAnnoSiConfermanoOSiIgnoranoPerRiga() throws Exception {
        assertThat(pagina(get("/utilita_supporto_anno_dvd")))
                .containsSubsequence("Alien", "name=\"id\" value=\"1\"", "Zorro", "/utilita_ignore_supporto_anno_dvd/1");
        assertThat(pagina(post("/utilita_conferma_supporto_anno_dvd").param("id", "1").param("supporto", "6").param("anno", "1980")))
                .contains("Alien aggiornato", "Zorro").doesNotContain("<td>Alien");
        assertThat(pagina(get("/"))).containsSubsequence("Alien", "1980", "VHS");
        assertThat(pagina(get("/utilita_ignore_supporto_anno_dvd/0"))).contains("Zorro ignorato").doesNotContain("<td>Zorro");
    }

    @Test
    void loScaricamentoInBloccoProponeIFilmConLocandinaDaConfermareOIgnorare() throws Exception {
        carica(("<listaDvd><Dvd><nome>alien</nome><id>0</id></Dvd><Dvd><nome>solaris</nome><anno>2002</anno><id>1</id></Dvd>"
                + "<Dvd><nome>Film Inesistente</nome><id>2</id></Dvd></listaDvd>").getBytes(StandardCharsets.UTF_8));
        assertThat(pagina(get("/utilita_download"))).contains("\"totalItems\":3");
        Awaitility.await().atMost(Duration.ofSeconds(30)).until(() -> pagina(get("/utilita/status")).contains("\"completed\":true"));
        assertThat(pagina(get("/utilita_tabella_dvd")))
                .containsSubsequence("Alien", "Ridley Scott", "/utilita_conferma_dvd/0", "Solaris", "Steven Soderbergh", "/utilita_ignore_dvd/1")
                .doesNotContain("Inesistente");
        assertThat(pagina(get("/utilita_conferma_dvd/0"))).contains("Alien aggiornato").doesNotContain("Ridley Scott");
        assertThat(pagina(get("/view_dvd/2"))).contains("value=\"Ridley Scott\"", "value=\"1979\"");
        assertThat(pagina(get("/utilita_ignore_dvd/0"))).contains("Solaris ignorato");
        assertThat(pagina(get("/"))).contains("solaris", "Totale: 3");
    }
}
