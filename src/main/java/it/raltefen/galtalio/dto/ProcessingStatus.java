/*
 * Holds the progress of one background lookup run, read by polling requests while the task updates
 * it: total and processed counts, the title being worked on, a completion flag and the finished
 * results.
 */
package it.raltefen.galtalio.dto;

import galtalio.it.raltefen.galtalio.modello.Dvd;

import java.util.List;

/**
 * Progress state for one background run. The request thread reads it while the task thread writes
 * it, so the fields are volatile.
 */
public class ProcessingStatus {
    private volatile int totalItems;
    private volatile int processedItems;
    private volatile String currentMovie;
    private volatile boolean completed;
    /**
     * Stays null until the run ends; processMoviesAsync sets it just before the completed flag.
     */
    private volatile List<Dvd> processedMovies;

    /**
     * Leaves totalItems at 0 and currentMovie null.
     */
    public ProcessingStatus() {
    }

    public ProcessingStatus(int totalItems) {
        this.totalItems = totalItems;
        this.processedItems = 0;
        this.currentMovie = "Inizializzazione...";
        this.completed = false;
    }

    // Getters and Setters
    public int getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }

    public int getProcessedItems() {
        return processedItems;
    }

    public void setProcessedItems(int processedItems) {
        this.processedItems = processedItems;
    }

    public String getCurrentMovie() {
        return currentMovie;
    }

    public void setCurrentMovie(String currentMovie) {
        this.currentMovie = currentMovie;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public List<Dvd> getProcessedMovies() {
        return processedMovies;
    }

    public void setProcessedMovies(List<Dvd> processedMovies) {
        this.processedMovies = processedMovies;
    }

    // Helper methods
    public double getProgressPercentage() {
        // Guarded so a run with no items reports 0 rather than dividing by zero; otherwise 3 of 8
        // processed gives 37.5.
        if (totalItems == 0) return 0.0;
        return (double) processedItems / totalItems * 100.0;
    }

    public int getRemainingItems() {
        // Clamped at zero in case processedItems has been set past totalItems.
        return Math.max(0, totalItems - processedItems);
    }

    /**
     * Keeps an exact count only with one writer at a time, since ++ on a volatile field is a read
     * followed by a write; processMoviesAsync calls it from its single task thread.
     */
    public void incrementProcessed() {
        this.processedItems++;
    }

    public void incrementProcessed(String nextMovie) {
        this.processedItems++;
        this.currentMovie = nextMovie;
    }

    @Override
    public String toString() {
        // String.format uses the default locale, so the percentage may print with a comma, for
        // example 37,5%.
        return "ProcessingStatus{" +
                "totalItems=" + totalItems +
                ", processedItems=" + processedItems +
                ", currentMovie='" + currentMovie + '\'' +
                ", completed=" + completed +
                ", progressPercentage=" + String.format("%.1f", getProgressPercentage()) + "%" +
                '}';
    }
}
