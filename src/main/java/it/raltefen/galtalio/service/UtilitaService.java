/*
 * Gives callers a detached copy of the DVDs loaded in FileService, so editing the copies leaves
 * the shared list untouched.
 */
package it.raltefen.galtalio.service;

import galtalio.it.raltefen.galtalio.modello.Dvd;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class UtilitaService {

    private static final Logger logger = LoggerFactory.getLogger(UtilitaService.class);

    private final FileService fileService;
    
    public UtilitaService(FileService fileService ) {
        this.fileService = fileService;
    }

    /**
     * Each Dvd is copied property by property into a new instance, in list order. Referenced
     * objects, such as a poster, are shared rather than duplicated.
     */
    public List<Dvd> inizializzaListaUtilita(){
        List<Dvd> utilitaLista = new ArrayList<>();
		List<Dvd> lista = new ArrayList<>(fileService.getListaDvd().getListaDvd()); // Copia della lista
        for ( Dvd dvd : lista ) {
			Dvd dvdUtilita = new Dvd();
			BeanUtils.copyProperties(dvd, dvdUtilita);
			utilitaLista.add(dvdUtilita);
		}
        return utilitaLista;
    }
}
