package seesaw.shadowpuppet.co.seesaw.model.API;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * A reply that carries nothing but its success.
 */
public class EmptyResponse extends APIObject {

    @Override
    protected String id() {
        return null;
    }
}
