package it.raltefen.galtalio;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * Il programma come lo unisce Spring, con il database di film e il sito delle versioni serviti dal
 * sostituto in stubs/, avviato una volta sola su una porta libera.
 */
@SpringBootTest
@AutoConfigureMockMvc
abstract class ConStubTest {

    static final String VERSIONE_STUB = "99.0";

    static String urlStub;

    @Autowired
    MockMvc mockMvc;

    MockHttpSession sessione = new MockHttpSession();

    @DynamicPropertySource
    static void puntaAlloStub(DynamicPropertyRegistry registry) throws Exception {
        if (urlStub == null) {
            int porta;
            try (ServerSocket socket = new ServerSocket(0)) {
                porta = socket.getLocalPort();
            }
            Process stub = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "stubs/MovieDbStub.java", String.valueOf(porta), VERSIONE_STUB).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
            new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8)).readLine();
            urlStub = "http://localhost:" + porta;
        }
        registry.add("moviedb.url", () -> urlStub);
        registry.add("moviedb.poster.url", () -> urlStub + "/t/p/w500/");
        registry.add("version.url", () -> urlStub);
    }

    String pagina(MockHttpServletRequestBuilder richiesta) throws Exception {
        return mockMvc.perform(richiesta.session(sessione)).andReturn().getResponse().getContentAsString();
    }

    String carica(byte[] contenuto) throws Exception {
        return pagina(MockMvcRequestBuilders.multipart("/file_upload").file(new MockMultipartFile("file", "lista.dvd", null, contenuto)));
    }
}
