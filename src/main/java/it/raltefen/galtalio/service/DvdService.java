/*
 * Exposes the DVD list from FileService by position, and saves a DVD either by giving it a new id
 * and appending it or by replacing the entry with the same id.
 */
package it.raltefen.galtalio.service;

import galtalio.it.raltefen.galtalio.modello.Dvd;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class DvdService {
    private final FileService fileService;

    public DvdService(FileService fileService) {
        this.fileService = fileService;
    }

    public List<Dvd> getListaDvd() {
        return fileService.getListaDvd().getListaDvd();
    }

    public Dvd getDvdByIndex(Long index) {
        // The index is converted with intValue; one outside the list throws
        // IndexOutOfBoundsException.
        return this.getListaDvd().get(index.intValue());
    }

    public void removeDvd(Long index) {
        this.getListaDvd().remove(index.intValue());
    }

    public int saveOrUpdateDvd(Dvd dvd) {
        List<Dvd> lista = this.getListaDvd();
        if (dvd.getId() == null) {
            // The new id is one past the highest id in use, so it stays unique after removals.
            dvd.setId(lista.stream().mapToLong(Dvd::getId).max().orElse(-1) + 1);
            lista.add(dvd);
            return lista.size() - 1;
        } else {
            for (int i = 0; i < lista.size(); i++) {
                if (lista.get(i).getId().equals(dvd.getId())) {
                    lista.set(i, dvd);
                    return i;
                }
            }
        }
        // Reached only when an id is given but no entry has it; nothing is added.
        return -1;
    }
}
