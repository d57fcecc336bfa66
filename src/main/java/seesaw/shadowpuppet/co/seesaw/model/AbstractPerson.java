package seesaw.shadowpuppet.co.seesaw.model;

/**
 * A person that feed filters can point at: named, with an id and a picture.
 */
public interface AbstractPerson extends AbstractPersonSummary {
    String ap_getId();

    String ap_getImageUrl();
}
