/*
 * Drives a utility workflow for correcting DVD entries. A download request takes the list from
 * UtilitaService and keeps only entries without a poster string. It hands them to DvdInfoService
 * on a background thread, while the browser polls a per-session ProcessingStatus kept in a
 * concurrent map keyed by session id. The background task stores the surviving list as the
 * LISTA_DVD_UTILITA session attribute. The table, ignore and confirm handlers then read that list
 * and shrink it one entry at a time, and confirming copies an entry into the list returned by
 * FileService.
 */
package it.raltefen.galtalio.controller;

import galtalio.it.raltefen.galtalio.modello.Dvd;

import it.raltefen.galtalio.Costanti;
import it.raltefen.galtalio.ModelMappings;
import it.raltefen.galtalio.RequestMappings;
import it.raltefen.galtalio.ViewMappings;
import it.raltefen.galtalio.dto.ProcessingStatus;
import it.raltefen.galtalio.service.DvdInfoService;
import it.raltefen.galtalio.service.FileService;
import it.raltefen.galtalio.service.UtilitaService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.bind.support.SessionStatus;

@Controller
@SessionAttributes(ModelMappings.LISTA_DVD_UTILITA)
public class UtilitaController {
    private static final Logger logger = LoggerFactory.getLogger(UtilitaController.class);

    private final FileService fileService;
    private final DvdInfoService dvdInfoService;
    private final UtilitaService utilitaService;
    /**
     * Keyed by HTTP session id and read both by request threads and by the background task, hence
     * the concurrent map.
     */
    private final Map<String, ProcessingStatus> processingStatusMap = new ConcurrentHashMap<>();

    public UtilitaController(FileService fileService, DvdInfoService dvdInfoService, UtilitaService utilitaService) {
        this.fileService = fileService;
        this.dvdInfoService = dvdInfoService;
        this.utilitaService = utilitaService;
    }

    @RequestMapping(RequestMappings.UTILITA_DOWNLOAD)
    public ResponseEntity<Map<String, Object>> utilitaDownload(HttpServletRequest request, HttpSession session) {
        String sessionId = request.getSession().getId();

        // Entries that already carry a non-empty poster string are dropped, so only DVDs still
        // lacking one are sent to the lookup, and totalItems counts what remains.
        List<Dvd> utilitaLista = utilitaService.inizializzaListaUtilita();
        utilitaLista.removeIf(dvd -> (dvd.getPosterString() != null && !dvd.getPosterString().isEmpty()));

        ProcessingStatus status = new ProcessingStatus(utilitaLista.size());
        // The status must be in the map before the task starts, because processMoviesAsync fetches
        // it by session id as its first step and updates that object throughout.
        processingStatusMap.put(sessionId, status);

        // runAsync with no executor uses the common fork-join pool, so the request returns at
        // once; the lambda captures this same list instance, which the task edits and then stores
        // in the session.
        CompletableFuture.runAsync(() -> dvdInfoService.processMoviesAsync(sessionId, utilitaLista, session, processingStatusMap));

        Map<String, Object> response = new HashMap<>();
        response.put("status", "started");
        response.put("totalItems", utilitaLista.size());
        return ResponseEntity.ok(response);
    }

    @GetMapping(RequestMappings.UTILITA_SUPPORTO_ANNO_DVD)
    public String showSupportoAnnoPage(Model model) {
        // The list goes into the model under the name declared in @SessionAttributes, so Spring
        // also keeps it in the session and the ignore and confirm handlers of this view receive it
        // from there.
        List<Dvd> utilitaLista = utilitaService.inizializzaListaUtilita();
        model.addAttribute(ModelMappings.LISTA_DVD_UTILITA, utilitaLista);
        model.addAttribute(ViewMappings.FRAGMENT_TYPE_ATTR, ViewMappings.SUPPORTO_ANNO); // Specify fragment type

        return ViewMappings.UTILITA_TABELLA_DVD;
    }

    @GetMapping(RequestMappings.UTILITA_TABELLA_DVD)
    public String showUtilitaPage(@ModelAttribute(ModelMappings.LISTA_DVD_UTILITA) List<Dvd> utilitaLista, Model model) {
        model.addAttribute(ModelMappings.LISTA_DVD_UTILITA, utilitaLista);
        model.addAttribute(ViewMappings.FRAGMENT_TYPE_ATTR, ViewMappings.DOWNLOAD);

        return ViewMappings.UTILITA_TABELLA_DVD;
    }

    @GetMapping(RequestMappings.UTILITA_STATUS)
    @ResponseBody
    public ResponseEntity<Map<String, Object>> getProcessingStatus(HttpServletRequest request) {
        String sessionId = request.getSession().getId();
        ProcessingStatus status = processingStatusMap.get(sessionId);

        Map<String, Object> response = new HashMap<>();
        if (status != null) {
            response.put("totalItems", status.getTotalItems());
            response.put("processedItems", status.getProcessedItems());
            response.put("currentMovie", status.getCurrentMovie());
            response.put("completed", status.isCompleted());

            // The finished list is sent only once the run is completed, and the entry is then
            // dropped, so a further poll in the same session gets the error reply instead.
            if (status.isCompleted()) {
                response.put("processedMovies", status.getProcessedMovies());
                processingStatusMap.remove(sessionId); // Clean up
            }
        } else {
            response.put("error", "No processing status found");
        }

        return ResponseEntity.ok(response);
    }

    /**
     * ignoreDvd and ignoreSupportoAnnoDvd share ignore and differ only in the fragment type, which
     * selects the table the view renders.
     */
    @RequestMapping(RequestMappings.UTILITA_IGNORE_DVD + "/{index}")
    public String ignoreDvd(Model model, @PathVariable Long index, @ModelAttribute(ModelMappings.LISTA_DVD_UTILITA) List<Dvd> utilitaLista, SessionStatus status) {
        ignore(model, index, utilitaLista, status);
        model.addAttribute(ViewMappings.FRAGMENT_TYPE_ATTR, ViewMappings.DOWNLOAD);

        return ViewMappings.UTILITA_TABELLA_DVD;
    }

    @RequestMapping(RequestMappings.UTILITA_IGNORE_SUPPORTO_ANNO_DVD + "/{index}")
    public String ignoreSupportoAnnoDvd(Model model, @PathVariable Long index, @ModelAttribute(ModelMappings.LISTA_DVD_UTILITA) List<Dvd> utilitaLista, SessionStatus status) {
        ignore(model, index, utilitaLista, status);
        model.addAttribute(ViewMappings.FRAGMENT_TYPE_ATTR, ViewMappings.SUPPORTO_ANNO);

        return ViewMappings.UTILITA_TABELLA_DVD;
    }

    /**
     * Removes by position: the Long from the path is converted with intValue, so the int overload
     * of remove is used, not remove(Object). An index outside the list raises
     * IndexOutOfBoundsException, which the catch turns into the error message. When the list
     * becomes empty, setComplete lets Spring drop this controller's session attributes; the list
     * is still put in the model so the current page renders.
     */
    private void ignore(Model model, Long index, List<Dvd> utilitaLista, SessionStatus status) {
        try {
            if (!utilitaLista.isEmpty()) {
                // Read before the removal so the name is still available for the message.
                Dvd dvd = utilitaLista.get(index.intValue());
                utilitaLista.remove(index.intValue());
                model.addAttribute("message", dvd.getNome() + " ignorato");

            }
            if (utilitaLista.isEmpty()) {
                status.setComplete();
            }
        } catch (Exception e) {
            logger.error("Errore nell' ignorare il dvd", e);
            model.addAttribute(Costanti.MESSAGE_ERROR, "Errore nell' ignorare il dvd");
        }
        model.addAttribute(ModelMappings.LISTA_DVD_UTILITA, utilitaLista);
    }

    @RequestMapping(RequestMappings.UTILITA_CONFERMA_DVD + "/{index}")
    public String confermaDvd(Model model, @PathVariable Long index, @ModelAttribute(ModelMappings.LISTA_DVD_UTILITA) List<Dvd> utilitaLista, SessionStatus status) {
        // Changes happen in the list returned by FileService: the entry with the same id is
        // removed and the edited one appended, so a confirmed DVD ends up at the end of that list
        // rather than in its old place.
        List<Dvd> listaFileService = fileService.getListaDvd().getListaDvd();
        try {
            if (!utilitaLista.isEmpty()) {
                Dvd dvd = utilitaLista.get(index.intValue());
                for (int i = 0; i < listaFileService.size(); i++) {
                    Dvd dvdFileService = listaFileService.get(i);
                    if (dvdFileService.getId().equals(dvd.getId())) {
                        // The loop breaks right after changing the list it is indexing, so it
                        // never walks over shifted positions.
                        listaFileService.remove(dvdFileService);
                        listaFileService.add(dvd);
                        // Removal here is by object equality, not by the path index.
                        utilitaLista.remove(dvd);
                        break;
                    }
                }
                model.addAttribute("message", dvd.getNome() + " aggiornato");
                if (utilitaLista.isEmpty()) {
                    status.setComplete();
                }
            }
        } catch (Exception e) {
            logger.error("Errore nel confermare il dvd ", e);
            model.addAttribute(Costanti.MESSAGE_ERROR, "Errore nel confermare il dvd");
        }
        model.addAttribute(ModelMappings.LISTA_DVD, listaFileService);
        model.addAttribute(ModelMappings.LISTA_DVD_UTILITA, utilitaLista);
        model.addAttribute(ViewMappings.FRAGMENT_TYPE_ATTR, ViewMappings.DOWNLOAD);

        return ViewMappings.UTILITA_TABELLA_DVD;
    }

    /**
     * Unlike confermaDvd, the entry matched by id in the FileService list is changed in place and
     * only supporto and anno are written. For example id 7, supporto 2, anno 1999 sets those two
     * values on the entry with id 7 and removes every utility entry with id 7.
     */
    @RequestMapping(RequestMappings.UTILITA_CONFERMA_SUPPORTO_ANNO_DVD)
    public String confermaDvdSupportoAnno(Model model, @ModelAttribute(ModelMappings.LISTA_DVD_UTILITA) List<Dvd> utilitaLista, @RequestParam int supporto, @RequestParam int anno, @RequestParam Long id) {
        List<Dvd> listaFileService = fileService.getListaDvd().getListaDvd();
        try {
            if (!listaFileService.isEmpty()) {
                Dvd dvdDaSalvare = listaFileService.stream()
                        .filter(dvd -> dvd.getId().equals(id))
                        .findFirst()
                        .orElse(null);
                if (dvdDaSalvare != null) {
                    dvdDaSalvare.setSupporto(supporto);
                    dvdDaSalvare.setAnno(anno);
                    utilitaLista.removeIf(dvd -> dvd.getId().equals(id));
                    model.addAttribute("message", dvdDaSalvare.getNome() + " aggiornato");
                }
            }
        } catch (Exception e) {
            logger.error("Errore nel confermare il dvd ", e);
            model.addAttribute(Costanti.MESSAGE_ERROR, "Errore nel confermare il dvd");
        }
        model.addAttribute(ModelMappings.LISTA_DVD, listaFileService);
        model.addAttribute(ModelMappings.LISTA_DVD_UTILITA, utilitaLista);
        model.addAttribute(ViewMappings.FRAGMENT_TYPE_ATTR, ViewMappings.SUPPORTO_ANNO);

        return ViewMappings.UTILITA_TABELLA_DVD;
    }

}
