package seesaw.shadowpuppet.co.seesaw.model;

import seesaw.shadowpuppet.co.seesaw.model.API.PromptCollection;

/**
 * A prompt-library collection in a checkbox list, checked when it holds the prompt.
 */
public class PromptCollectionCheckableObject extends CheckableRowObject {

    private final PromptCollection mCollection;

    public PromptCollectionCheckableObject(PromptCollection collection, boolean selected) {
        super(selected);
        mCollection = collection;
    }

    public PromptCollection getCollection() {
        return mCollection;
    }

    @Override
    public String getDisplayString() {
        return mCollection.name;
    }
}
