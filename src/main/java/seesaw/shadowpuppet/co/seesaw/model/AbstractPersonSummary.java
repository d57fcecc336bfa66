package seesaw.shadowpuppet.co.seesaw.model;

/**
 * What a screen needs to name a person, whether it holds the whole person or only a summary.
 */
public interface AbstractPersonSummary {
    String ap_getName();
}
