/*
 * Loads a DVD list from an uploaded file into one shared listaDvd field, and exports lists as PDF,
 * XML or Excel bytes. Uploads go through caricaFileSerialeOXml, which tries Java deserialization
 * first and falls back to JAXB XML. Either path replaces the field as a whole. getListaDvd hands
 * out that same instance, so the XML export and other services see, and can change, the last
 * loaded list. The PDF and Excel exports take a list argument, build the whole file in memory and
 * return a ByteArrayOutputStream for the caller to read.
 */
package it.raltefen.galtalio.service;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import galtalio.it.raltefen.galtalio.modello.Dvd;
import galtalio.it.raltefen.galtalio.modello.ListaDvd;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class FileService {

	/**
	 * Allow-list for deserialization: classes in the model package and the listed JDK packages
	 * pass, as do ImageIcon and names starting with it. The trailing !* rejects every other class,
	 * so readObject fails on anything else.
	 */
	private static final ObjectInputFilter FILTRO_CLASSI_SERIAL = ObjectInputFilter.Config.createFilter(
			"galtalio.it.raltefen.galtalio.modello.*;java.lang.*;java.util.*;java.time.*;java.math.*;javax.swing.ImageIcon*;!*");

	/**
	 * Holds the most recently loaded list and starts as an empty ListaDvd before any upload. Each
	 * load replaces it rather than merging into it.
	 */
	private ListaDvd listaDvd = new ListaDvd();



    /**
     * The field is assigned only after unmarshal returns, so on any failure it keeps its previous
     * list. Unlike caricaSerial, this path keeps the ids exactly as they appear in the file.
     */
    public void caricaXml ( MultipartFile file ) throws IOException, JAXBException {
		JAXBContext jaxbContext = JAXBContext.newInstance(ListaDvd.class);
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		// Parser senza DTD né entità esterne
		XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
		// With external entities and DTD support turned off, the parser does not load DTDs or
		// resolve external entities named in the uploaded document.
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		try (InputStream input = file.getInputStream()) {
			XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(input);
			listaDvd = (ListaDvd) jaxbUnmarshaller.unmarshal(xmlStreamReader);
			// Closing the reader does not close the upload stream; the try-with-resources closes
			// that.
			xmlStreamReader.close();
		} catch ( XMLStreamException e ) {
			// Wrapping StAX errors as JAXBException lets callers handle every XML failure as one
			// exception type.
			throw new JAXBException(e);
		}
    }

    
    public void caricaSerial ( MultipartFile file ) throws IOException, ClassNotFoundException{
		try (InputStream input = file.getInputStream(); DecompressibleInputStream dis = new DecompressibleInputStream(input)) {
			// The filter has to be set before readObject, because ObjectInputStream refuses a new
			// filter once reading has begun.
			dis.setObjectInputFilter(FILTRO_CLASSI_SERIAL);
			// A filter rejection or a failed cast throws before the assignment, so the previous
			// list stays in place.
			listaDvd=(ListaDvd) dis.readObject();
		}
		// Ids are reset to list positions: three DVDs get ids 0, 1 and 2, whatever ids they were
		// saved with.
		for ( int i = 0; listaDvd.getListaDvd().size() > i ; i++ ) {
			Dvd dvd = listaDvd.getListaDvd().get(i);
			dvd.setId((long) i);
		}
    }

    
    /**
     * The returned stream holds a complete PDF only because the document is closed before the
     * return.
     */
    public ByteArrayOutputStream esportaPdf ( ListaDvd lista ) throws DocumentException, IOException {
        Document documentoPdf = new Document();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Binds the document to the in-memory stream; this must happen before open.
        PdfWriter.getInstance(documentoPdf, out);
        documentoPdf.open();

        Font titoloFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 18, BaseColor.BLUE);
        Font normaleFont = FontFactory.getFont(FontFactory.HELVETICA, 12, BaseColor.BLACK);

        Paragraph titolo = new Paragraph("Lista Film", titoloFont);
        titolo.setAlignment(Paragraph.ALIGN_CENTER);
        documentoPdf.add(titolo);
        documentoPdf.add(new Paragraph(" ")); // spazio vuoto

        for (Dvd dvd : lista.getListaDvd()) {
            PdfPTable table = new PdfPTable(2);
            table.setWidthPercentage(100);
            // With widths of 1:4, the poster column takes one fifth of the table width.
            table.setWidths(new float[]{1, 4});
            table.setSpacingBefore(5f); // Space before table
            table.setSpacingAfter(5f); // Space after table
            table.setKeepTogether(true);

            // Cella per l'immagine del poster
            PdfPCell posterCell;
            // The poster string is decoded as Base64 image bytes. Invalid Base64 or unreadable
            // image data makes this method throw.
            if (dvd.getPosterString() != null && !(dvd.getPosterString().isEmpty())) {
                byte[] imageBytes = Base64.getDecoder().decode(dvd.getPosterString());
                Image posterImage = Image.getInstance(imageBytes);
                posterImage.scaleToFit(80, 100); // Adjust size as needed
                // Passing false stops the cell from stretching the image; scaleToFit above has
                // already limited it to 80×100 points, keeping its aspect ratio.
                posterCell = new PdfPCell(posterImage, false);
            } else {
                posterCell = new PdfPCell(new Paragraph("N/A", normaleFont));
            }
            posterCell.setBorder(Rectangle.BOX); // Bordi su tutti i lati
            posterCell.setPadding(5f);
            posterCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            posterCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(posterCell);

            // Cella per i dettagli del DVD
            PdfPCell dettagliCell = new PdfPCell();
            dettagliCell.setBorder(Rectangle.BOX); // Bordi su tutti i lati
            dettagliCell.setPadding(5f);
            dettagliCell.addElement(new Paragraph("Titolo: " + dvd.getNome(), normaleFont));
            dettagliCell.addElement(new Paragraph("Anno: " + dvd.getAnno(), normaleFont));
            dettagliCell.addElement(new Paragraph("Regista: " + dvd.getRegista(), normaleFont));
            // String concatenation prints a null actor as "null".
            dettagliCell.addElement(new Paragraph("Attori: " + dvd.getAttorePri() + ", " + dvd.getAttoreSec(), normaleFont));
            dettagliCell.addElement(new Paragraph("Oscar: " + dvd.getOscar(), normaleFont));
            if (dvd.getTrama() != null && !dvd.getTrama().isEmpty()) {
                dettagliCell.addElement(new Paragraph("Trama: " + dvd.getTrama(), normaleFont));
            }
            table.addCell(dettagliCell);

            documentoPdf.add(table);
            documentoPdf.add(new Paragraph(" ")); // spazio tra i film
        }

        // The total comes from getNumeroDvd, not from a count of the tables written.
        Paragraph totale = new Paragraph("Totale: " + lista.getNumeroDvd(), titoloFont);
        documentoPdf.add(totale);

        documentoPdf.close();
        return out;
    }


    /**
     * Marshals the shared loaded list, not a parameter, as indented XML.
     */
    public ByteArrayOutputStream convertiListaDVDInXML( ) throws JAXBException{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ListaDvd lista = getListaDvd();
		// convertiPoster runs on the shared Dvd objects themselves, the same step
		// gestisciLocandina takes after setting a poster. Its effect stays on the loaded list
		// after the export.
		for ( Dvd dvd : lista.getListaDvd() ) {
			dvd.convertiPoster();
		}
        JAXBContext contextObj = JAXBContext.newInstance(ListaDvd.class);
        Marshaller marshallerObj = contextObj.createMarshaller();
        marshallerObj.setProperty( Marshaller.JAXB_FORMATTED_OUTPUT, true);
        marshallerObj.marshal(lista, out);
		return out;
    }


	/**
	 * workbook.write runs before the try block closes the stream. Closing a ByteArrayOutputStream
	 * has no effect, so the returned stream is still readable.
	 */
	public ByteArrayOutputStream esportaExcel( ListaDvd lista ) throws IOException {
		try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			XSSFSheet sheet = workbook.createSheet("Dvd");
			writeHeaderLine(sheet);
			writeDataLines(sheet, lista);
			workbook.write(outputStream);
			return outputStream;
		}
	}


	private void writeHeaderLine( XSSFSheet sheet ) {
		Row headerRow = sheet.createRow(0);
		// The fourteen headers match cell indices 0–13 in writeDataLines, so change both together.
		String[] headers = {"Supporto", "Titolo", "Anno di produzione", "Codice", "Durata", "Casa di produzione", "Regista", "Attore principale", "Attore secondario", "Altri attori", "Oscar ricevuti", "Lingue audio", "Dati prestito", "Trama" };
		for (int i = 0; i < headers.length; i++) {
			Cell headerCell = headerRow.createCell(i);
			headerCell.setCellValue(headers[i]);
		}
	}


	private void writeDataLines( XSSFSheet sheet, ListaDvd lista ) {
		// Starts at 1 because row 0 holds the headers.
		int rowCount = 1;
		for (Dvd dvd : lista.getListaDvd()) {
			Row row = sheet.createRow(rowCount++);
			row.createCell(0).setCellValue( dvd.getSupportoDescrizione() );
			row.createCell(1).setCellValue( dvd.getNome() );
			// Year, duration and Oscar count are written as text, so the spreadsheet stores them
			// as strings, not numbers.
			row.createCell(2).setCellValue("" + dvd.getAnno());
			// Only codice and trama map null to an empty string; the other columns pass the getter
			// value straight to setCellValue.
			row.createCell(3).setCellValue(dvd.getCodice() == null ? "" : dvd.getCodice());
			row.createCell(4).setCellValue("" + dvd.getMinuti());
			row.createCell(5).setCellValue(dvd.getCasaProduzione());
			row.createCell(6).setCellValue(dvd.getRegista());
			row.createCell(7).setCellValue(dvd.getAttorePri());
			row.createCell(8).setCellValue(dvd.getAttoreSec());
			row.createCell(9).setCellValue(dvd.getAltriAttori());
			row.createCell(10).setCellValue("" + dvd.getOscar());
			row.createCell(11).setCellValue(dvd.getAudio());
			row.createCell(12).setCellValue(dvd.getPrestito());
			row.createCell(13).setCellValue(dvd.getTrama() == null ? "" : dvd.getTrama());
		}
	}


	/**
	 * Any exception from the serialized attempt sends the same upload to the XML parser: I/O, an
	 * unknown class, a filter rejection or a wrong class. That parser opens the file again through
	 * getInputStream, and its errors propagate to the caller.
	 */
	public void caricaFileSerialeOXml ( MultipartFile file ) throws IOException, JAXBException {
		try   {
			caricaSerial(file);
		} catch ( Exception e ) {
			caricaXml(file);
		}
	}

	/**
	 * Reads the uploaded image and resizes it with Dvd.resizePoster. It then stores the image on
	 * the given Dvd as an ImageIcon and runs convertiPoster, as the XML export does.
	 */
	public void gestisciLocandina ( MultipartFile fileLocandina, Dvd dvd ) throws IOException  {
		try (InputStream input = fileLocandina.getInputStream()) {
			java.awt.Image poster = ImageIO.read( input );
			poster = dvd.resizePoster( poster );
			dvd.setPoster(new ImageIcon( poster ));
			dvd.convertiPoster();
		}

	}

	/**
	 * Returns the live field, not a copy, so callers that change it change the shared state.
	 */
	public ListaDvd getListaDvd() {
		return listaDvd;
	}

}
