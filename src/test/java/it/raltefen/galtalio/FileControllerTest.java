package it.raltefen.galtalio;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import galtalio.it.raltefen.galtalio.modello.Dvd;
import galtalio.it.raltefen.galtalio.modello.ListaDvd;

import it.raltefen.galtalio.service.VersionService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.swing.ImageIcon;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.awaitility.Awaitility;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

class FileControllerTest extends ConStubTest {

    static final String XML = "<listaDvd><Dvd><nome>Zorro</nome><anno>1975</anno><id>0</id></Dvd>"
            + "<Dvd><nome>Alien</nome><anno>1979</anno><id>1</id></Dvd></listaDvd>";

    static byte[] serializza(String... titoli) throws Exception {
        ListaDvd lista = new ListaDvd();
        for (String titolo : titoli) {
            Dvd dvd = new Dvd();
            dvd.setNome(titolo);
            dvd.setPoster(new ImageIcon(new BufferedImage(4, 6, BufferedImage.TYPE_INT_RGB)));
            dvd.convertiPoster();
            lista.getListaDvd().add(dvd);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(lista);
        }
        return out.toByteArray();
    }

    @Test
    void laHomeElencaITitoliCaricatiDaXmlInOrdine() throws Exception {
        assertThat(carica(XML.getBytes(StandardCharsets.UTF_8))).contains("File caricato correttamente");
        assertThat(pagina(get("/"))).containsSubsequence("Alien", "1979", "/view_dvd/0", "Zorro", "1975", "/view_dvd/1");
    }

    @Test
    void caricaUnaListaSerializzata() throws Exception {
        assertThat(carica(serializza("Brazil", "Amadeus"))).containsSubsequence("File caricato correttamente", "Amadeus", "Brazil");
    }

    @Test
    void caricaUnaListaSerializzataConUnAltroSerialVersionUID() throws Exception {
        byte[] dati = serializza("Metropolis");
        byte[] nome = ListaDvd.class.getName().getBytes(StandardCharsets.UTF_8);
        int posizione = new String(dati, StandardCharsets.ISO_8859_1).indexOf(new String(nome, StandardCharsets.ISO_8859_1)) + nome.length;
        ByteBuffer.wrap(dati, posizione, 8).putLong(1L);
        assertThat(carica(dati)).containsSubsequence("File caricato correttamente", "Metropolis");
    }

    @Test
    void unCaricamentoVuotoChiedeUnFile() throws Exception {
        assertThat(carica(new byte[0])).contains("Seleziona un file da caricare");
    }

    @Test
    void salvataggioEdEsportazioneXmlRestituisconoITitoli() throws Exception {
        carica(XML.getBytes(StandardCharsets.UTF_8));
        for (String url : new String[] {"/file_save", "/xml_save"}) {
            assertThat(pagina(get(url))).containsSubsequence("<listaDvd>", "<nome>Alien</nome>", "<nome>Zorro</nome>");
        }
    }

    @Test
    void esportazioneExcelHaUnaRigaPerTitolo() throws Exception {
        carica(XML.getBytes(StandardCharsets.UTF_8));
        byte[] excel = mockMvc.perform(get("/excel_save")).andReturn().getResponse().getContentAsByteArray();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(excel))) {
            XSSFSheet foglio = workbook.getSheet("Dvd");
            assertThat(foglio.getLastRowNum()).isEqualTo(2);
            assertThat(foglio.getRow(1).getCell(1).getStringCellValue()).isEqualTo("Alien");
            assertThat(foglio.getRow(2).getCell(2).getStringCellValue()).isEqualTo("1975");
        }
    }

    @Test
    void esportazionePdfContieneITitoliEILocandine() throws Exception {
        carica(serializza("Brazil", "Amadeus"));
        byte[] pdf = mockMvc.perform(get("/pdf_save")).andReturn().getResponse().getContentAsByteArray();
        assertThat(PdfTextExtractor.getTextFromPage(new PdfReader(pdf), 1)).contains("Titolo: Amadeus", "Titolo: Brazil", "Totale: 2");
        assertThat(new String(pdf, StandardCharsets.ISO_8859_1)).contains("/Subtype/Image");
    }

    @Test
    void laHomeSegnalaSoloUnaVersionePiuNuova(@Autowired VersionService versionService) throws Exception {
        assertThat(pagina(get("/"))).contains(urlStub + "/download/galtalio-99.0.jar");
        Object versioneApplicazione = ReflectionTestUtils.getField(versionService, "versioneApplicazione");
        ReflectionTestUtils.setField(versionService, "versioneApplicazione", VERSIONE_STUB);
        try {
            assertThat(pagina(get("/"))).doesNotContain("/download/");
        } finally {
            ReflectionTestUtils.setField(versionService, "versioneApplicazione", versioneApplicazione);
        }
    }

    @Test
    void exitChiudeLApplicazione() throws Exception {
        ConfigurableApplicationContext applicazione = SpringApplication.run(GaltalioApplication.class, "--server.port=0");
        int porta = ((WebServerApplicationContext) applicazione).getWebServer().getPort();
        try {
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + porta + "/exit")).build(),
                    HttpResponse.BodyHandlers.discarding());
        } catch (IOException e) {
            // il server si chiude prima di rispondere
        }
        Awaitility.await().atMost(Duration.ofSeconds(10)).until(() -> !applicazione.isActive());
    }
}
