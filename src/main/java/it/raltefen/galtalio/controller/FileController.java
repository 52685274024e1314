/*
 * Moves the whole film list in and out as files. An upload replaces the list through FileService
 * and sorts it. Each export builds the full document in memory and streams it through
 * scriviOutputSuResponse, and poster uploads attach an image to a film bound from the form. After
 * writing a response a handler returns null so Spring renders no view. On failure it instead
 * returns the index view with the list and an error message, but only for the exception types it
 * catches.
 */
package it.raltefen.galtalio.controller;

import galtalio.it.raltefen.galtalio.modello.Dvd;

import it.raltefen.galtalio.Costanti;
import it.raltefen.galtalio.ModelMappings;
import it.raltefen.galtalio.RequestMappings;
import it.raltefen.galtalio.ViewMappings;
import it.raltefen.galtalio.service.FileService;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.bind.JAXBException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class FileController {

    private static final Logger logger = LoggerFactory.getLogger(FileController.class);

    private final FileService fileService;


    public FileController(FileService fileService) {
        this.fileService = fileService;
    }

    /**
     * An empty upload is rejected before FileService sees it. After a load the list is sorted by
     * title, so the index shows it in order.
     */
    @PostMapping(RequestMappings.FILE_UPLOAD)
    public String singleFileUpload(@RequestParam("file") MultipartFile file, Model model) {
        if (file.isEmpty()) {
            model.addAttribute(Costanti.MESSAGE_ERROR, "Seleziona un file da caricare");
            return ViewMappings.UPLOAD_FILE;
        }
        try {
            fileService.caricaFileSerialeOXml(file);
            fileService.getListaDvd().ordina();
            model.addAttribute(ModelMappings.LISTA_DVD, fileService.getListaDvd());
            model.addAttribute("message", "File caricato correttamente");
        } catch (Exception e) {
            logger.error("Errore nel caricamento del file", e);
            model.addAttribute(Costanti.MESSAGE_ERROR, "Errore nel caricamento del file");
        }
        return ViewMappings.INDEX;
    }

    /**
     * Sends the same XML that xmlSave produces, but as an attachment named listaDvd.dvd and with
     * no content type set.
     */
    @RequestMapping(RequestMappings.FILE_SAVE)
    public String fileSave(Model model, HttpServletResponse response) {
        try {
            ByteArrayOutputStream out = fileService.convertiListaDVDInXML();
            scriviOutputSuResponse(response, out, "attachment; filename=listaDvd.dvd", null);
        } catch (Exception e) {
            logger.error("Errore nel salvataggio del file", e);
            model.addAttribute(Costanti.MESSAGE_ERROR, "Errore nel salvataggio del file");
            model.addAttribute(ModelMappings.LISTA_DVD, fileService.getListaDvd());
            return ViewMappings.INDEX;
        }
        // The response has been written, so no view is rendered.
        return null;
    }

    /**
     * Sets only the spreadsheet content type and no Content-Disposition header. Only IOException
     * is caught, so other exceptions leave the handler.
     */
    @RequestMapping(RequestMappings.EXCEL_SAVE)
    public String excelSave(Model model, HttpServletResponse response) {
        try {
            ByteArrayOutputStream outputStream = fileService.esportaExcel(fileService.getListaDvd());
            scriviOutputSuResponse(response, outputStream, null, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        } catch (IOException e) {
            logger.error("Errore nel generare il file excel", e);
            model.addAttribute(Costanti.MESSAGE_ERROR, "Errore nel generare il file excel");
            model.addAttribute(ModelMappings.LISTA_DVD, fileService.getListaDvd());
            return ViewMappings.INDEX;
        }
        return null;
    }

    /**
     * Catches only JAXB and I/O failures, which are the two that the XML conversion and the
     * streaming can report here.
     */
    @RequestMapping(RequestMappings.XML_SAVE)
    public String xmlSave(Model model, HttpServletResponse response) {
        try {
            ByteArrayOutputStream out = fileService.convertiListaDVDInXML();
            scriviOutputSuResponse(response, out, "attachment; filename=\"Lista Film.xml\"", "text/xml");
        } catch (JAXBException | IOException e) {
            logger.error("Errore nel generare il file xml", e);
            model.addAttribute(Costanti.MESSAGE_ERROR, "Errore nel generare il file xml");
            model.addAttribute(ModelMappings.LISTA_DVD, fileService.getListaDvd());
            return ViewMappings.INDEX;
        }
        return null;
    }

    /**
     * The PDF is built from the current in-memory list, and any exception falls back to the index
     * view.
     */
    @RequestMapping(RequestMappings.PDF_SAVE)
    public String pdfSave(Model model, HttpServletResponse response) {
        try {
            ByteArrayOutputStream out = fileService.esportaPdf(fileService.getListaDvd());
            scriviOutputSuResponse(response, out, "attachment; filename=\"Lista Film.pdf\"", "application/pdf");
        } catch (Exception e) {
            logger.error("Errore nel salvataggio del file PDF", e);
            model.addAttribute(Costanti.MESSAGE_ERROR, "Errore nel salvataggio del file");
            model.addAttribute(ModelMappings.LISTA_DVD, fileService.getListaDvd());
            return ViewMappings.INDEX;
        }
        return null;
    }

    /**
     * The Dvd is bound from the form fields and is already in the model as "dvd" by Spring's
     * default naming. On an empty file or an error it goes back to the view unchanged.
     */
    @PostMapping(RequestMappings.LOCANDINA_UPLOAD)
    public String locandinaUpload(@RequestParam("fileLocandina") MultipartFile fileLocandina, Model model, Dvd dvd) {

        if (fileLocandina.isEmpty()) {
            model.addAttribute(Costanti.MESSAGE_ERROR, "Seleziona un file da caricare");
        } else {
            try {
                fileService.gestisciLocandina(fileLocandina, dvd);
                model.addAttribute(ModelMappings.DVD, dvd);
                model.addAttribute("message", "Locandina caricata correttamente");
            } catch (Exception e) {
                logger.error("Errore nel caricamento della locandina", e);
                model.addAttribute(Costanti.MESSAGE_ERROR, "Errore nel caricamento della locandina");
            }
        }
        return ViewMappings.VIEW_DVD;
    }

    /**
     * Headers are set before any body bytes, because writing the body can commit the response and
     * later header changes would be ignored. A null content type or disposition skips that header.
     */
    private void scriviOutputSuResponse(HttpServletResponse response, ByteArrayOutputStream out, String contentDisposition, String contentType) throws IOException {
        if (contentType != null) {
            response.setContentType(contentType);
        }
        if (contentDisposition != null) {
            response.addHeader("Content-Disposition", contentDisposition);
        }
        // Copies the whole buffered document to the servlet output, and flushBuffer commits it so
        // the client receives the complete file.
        try (InputStream input = new ByteArrayInputStream(out.toByteArray())) {
            IOUtils.copy(input, response.getOutputStream());
            response.flushBuffer();
            response.getOutputStream().flush();
        }
    }
}
