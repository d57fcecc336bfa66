/*
 * Gson-mapped status of one assignee on an activity: the person, their response stage and the
 * items they posted. The two getters give safe defaults when fields are missing. id() borrows the
 * person's id, so rows are identified by assignee.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Person;

/**
 * Where one assignee of an activity stands, with the responses they posted.
 */
public class PromptAssigneeStatusResponse extends APIObject {

    /**
     * Each constant matches the JSON string in its annotation. Gson leaves the field null for an
     * unrecognised string, which getResponseStatus then treats as NO_RESPONSE.
     */
    public enum ResponseStatus {
        @SerializedName("no_response")
        NO_RESPONSE,
        @SerializedName("drafted")
        DRAFTED,
        @SerializedName("awaiting_approval")
        AWAITING_APPROVAL,
        @SerializedName("approved")
        APPROVED
    }

    @SerializedName("person")
    public Person person;

    @SerializedName("status")
    public ResponseStatus responseStatus;

    @SerializedName("items")
    public APIObjectList<Item> items;

    /**
     * A missing status counts as no response.
     */
    public ResponseStatus getResponseStatus() {
        return responseStatus == null ? ResponseStatus.NO_RESPONSE : responseStatus;
    }

    /**
     * The response created last; null when there is none.
     */
    public Item getMostRecentItem() {
        // Linear scan that keeps the item with the largest createDate. For dates 100, 300 and 200
        // the result is the item at 300.
        Item mostRecent = null;
        if (items != null) {
            for (Item item : items.objects) {
                // The strict comparison keeps the earlier item on a tie. An items list with no
                // objects returns null.
                if (mostRecent == null || item.createDate > mostRecent.createDate) {
                    mostRecent = item;
                }
            }
        }
        return mostRecent;
    }

    @Override
    protected String id() {
        // Null when no person was sent.
        return person != null ? person.id() : null;
    }
}
