/*
 * Handles the single-film pages: delete, new, view, save, and filling a film from downloaded
 * information. DvdService finds, stores and lists films by index. DvdInfoService receives the
 * model and the film so it can add what it fetches, and FileService supplies the list in the
 * table-download path. Most handlers log failures and turn them into a messageError attribute
 * instead of letting them escape; downloadDvdTabella and downloadDvd have no such handling.
 */
package it.raltefen.galtalio.controller;

import galtalio.it.raltefen.galtalio.modello.Dvd;

import it.raltefen.galtalio.Costanti;
import it.raltefen.galtalio.ModelMappings;
import it.raltefen.galtalio.RequestMappings;
import it.raltefen.galtalio.ViewMappings;
import it.raltefen.galtalio.service.DvdInfoService;
import it.raltefen.galtalio.service.DvdService;
import it.raltefen.galtalio.service.FileService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class DvdController {

    private static final Logger logger = LoggerFactory.getLogger(DvdController.class);

    private final DvdInfoService dvdInfoService;
    private final DvdService dvdService;
    private final FileService fileService;


    public DvdController(DvdInfoService dvdInfoService, DvdService dvdService, FileService fileService) {
        this.dvdInfoService = dvdInfoService;
        this.dvdService = dvdService;
        this.fileService = fileService;
    }

    /**
     * The film is fetched before removal so its name can go into the message. Flash attributes
     * survive the redirect to the root page, where HomeController rebuilds the list.
     */
    @RequestMapping(RequestMappings.DELETE_DVD + "/{index}")
    public String deleteDvd(Model model, @PathVariable Long index, RedirectAttributes redirectAttributes) {
        try {
            Dvd dvd = dvdService.getDvdByIndex(index);
            dvdService.removeDvd(index);
            redirectAttributes.addFlashAttribute("message", dvd.getNome() + " rimosso");
        } catch (Exception e) {
            logger.error("Errore nel cancellare il dvd", e);
            redirectAttributes.addFlashAttribute(Costanti.MESSAGE_ERROR, "Errore nel cancellare il dvd");
        }
        model.addAttribute(ModelMappings.LISTA_DVD, dvdService.getListaDvd());
        return "redirect:/";
    }

    /**
     * Gives the form an empty film and no index attribute, so the view has no position to update.
     */
    @RequestMapping(RequestMappings.NEW_DVD)
    public String newDvd(Model model) {
        try {
            Dvd dvd = new Dvd();
            model.addAttribute(ModelMappings.DVD, dvd);
        } catch (Exception e) {
            logger.error("Errore nel creare il dvd", e);
        }
        return ViewMappings.VIEW_DVD;
    }

    /**
     * convertiPoster runs first, so the view gets the Base64 text of the stored Icon poster. A
     * failed lookup leaves only an error message in the model.
     */
    @RequestMapping(RequestMappings.VIEW_DVD + "/{index}")
    public String viewDvd(Model model, @PathVariable Long index) {
        try {
            Dvd dvd = dvdService.getDvdByIndex(index);
            dvd.convertiPoster();
            model.addAttribute(ModelMappings.DVD, dvd);
            model.addAttribute(ModelMappings.DVD_INDEX, index);
        } catch (Exception e) {
            logger.error("Errore nel visualizzare il dvd", e);
            model.addAttribute(Costanti.MESSAGE_ERROR, "Errore nel visualizzare il dvd");
        }
        return ViewMappings.VIEW_DVD;
    }

    /**
     * Has no try/catch, so an exception from the lookup or the download leaves the handler. The
     * list shown comes from FileService.
     */
    @RequestMapping(RequestMappings.DOWNLOAD_DVD_TABELLA + "/{index}")
    public String downloadDvdTabella(Model model, @PathVariable Long index) {
        Dvd dvd = dvdService.getDvdByIndex(index);
        dvdInfoService.scaricaInformazioniDvd(model, dvd);
        model.addAttribute(ModelMappings.LISTA_DVD, fileService.getListaDvd());
        return ViewMappings.INDEX;
    }

    /**
     * The Dvd is bound from the submitted form fields. Spring already exposes it under "dvd" by
     * default naming, so the explicit add uses that same key.
     */
    @PostMapping(RequestMappings.DOWNLOAD_DVD)
    public String downloadDvd(Model model, Dvd dvd) {
        dvdInfoService.scaricaInformazioniDvd(model, dvd);
        model.addAttribute(ModelMappings.DVD, dvd);
        return ViewMappings.VIEW_DVD;
    }

    /**
     * Saves only when a title is present. index stays null when the title is missing or the save
     * throws, so the view then has no stored position.
     */
    @PostMapping(RequestMappings.SAVE_DVD)
    public String saveDvd(Model model, Dvd dvd) {
        Integer index = null;
        try {
            // A null or empty title is rejected before reaching the service.
            if (dvd.getNome() != null && !dvd.getNome().isEmpty()) {
                index = dvdService.saveOrUpdateDvd(dvd);
                model.addAttribute("message", "Film salvato correttamente");
            } else {
                model.addAttribute(Costanti.MESSAGE_ERROR, "Indicare il titolo del film");
                model.addAttribute(ModelMappings.DVD, dvd);
            }
        } catch (Exception e) {
            logger.error("Errore nel salvare il dvd", e);
            model.addAttribute(Costanti.MESSAGE_ERROR, "Errore nel salvare il film");
        }
        // Runs on every path, so the form is always redisplayed with the submitted data alongside
        // the current list.
        model.addAttribute(ModelMappings.DVD, dvd);
        model.addAttribute(ModelMappings.LISTA_DVD, dvdService.getListaDvd());
        model.addAttribute(ModelMappings.DVD_INDEX, index);
        return ViewMappings.VIEW_DVD;
    }


}
