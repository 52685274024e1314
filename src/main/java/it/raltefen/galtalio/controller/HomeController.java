/*
 * Serves the index page at both "/" and "/home" with the sorted film list and, when VersionService
 * returns a link, a new-version link. It also serves the upload and utility pages and closes the
 * application on request.
 */
package it.raltefen.galtalio.controller;

import it.raltefen.galtalio.ModelMappings;
import it.raltefen.galtalio.RequestMappings;
import it.raltefen.galtalio.ViewMappings;
import it.raltefen.galtalio.service.FileService;
import it.raltefen.galtalio.service.VersionService;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class HomeController {

    private final ApplicationContext appContext;
    private final FileService fileService;
    private final VersionService versionService;

    public HomeController(ApplicationContext appContext, FileService fileService, VersionService versionService) {
        this.appContext = appContext;
        this.fileService = fileService;
        this.versionService = versionService;
    }

    @GetMapping(RequestMappings.HOME)
    public String home(Model model) {
        prepareHomeIndex(model);
        return ViewMappings.INDEX;
    }

    @GetMapping(RequestMappings.ROOT_INDEX)
    public String index(Model model) {
        prepareHomeIndex(model);
        return ViewMappings.INDEX;
    }

    /**
     * Sorts the shared list in place on every call, so other users of FileService's list see the
     * same order. The version link is added only when it is non-null.
     */
    private void prepareHomeIndex(Model model) {
        fileService.getListaDvd().ordina();
        model.addAttribute(ModelMappings.LISTA_DVD, fileService.getListaDvd());
        String linkNuovaVersione = versionService.controlloNuovaVersione();
        if (linkNuovaVersione != null) {
            model.addAttribute("linkNewVersion", linkNuovaVersione);
        }
    }

    @GetMapping(RequestMappings.FILE_UPLOAD_VIEW)
    public String fileUploadView() {
        return ViewMappings.UPLOAD_FILE;
    }

    /**
     * Closes the application context and discards the exit code that SpringApplication.exit
     * returns, without passing it to System.exit.
     */
    @GetMapping(RequestMappings.EXIT)
    public void exit() {
        SpringApplication.exit(appContext);
    }

    @GetMapping(RequestMappings.UTILITA_VIEW)
    public String utilitaView() {
        return ViewMappings.UTILITA;
    }
}
