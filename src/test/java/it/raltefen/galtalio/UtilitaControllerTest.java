package it.raltefen.galtalio;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest
@AutoConfigureMockMvc
class UtilitaControllerTest {

    @Autowired
    MockMvc mockMvc;

    MockHttpSession sessione = new MockHttpSession();

    @BeforeEach
    void caricaLista() throws Exception {
        FileControllerTest.carica(mockMvc, FileControllerTest.XML.getBytes(StandardCharsets.UTF_8));
    }

    String pagina(MockHttpServletRequestBuilder richiesta) throws Exception {
        return mockMvc.perform(richiesta.session(sessione)).andReturn().getResponse().getContentAsString();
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
}
