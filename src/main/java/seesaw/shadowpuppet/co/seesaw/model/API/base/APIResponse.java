/*
 * Generic Gson envelope: status string, optional APIError under error_dict, and a typed response
 * payload.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.base;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class APIResponse<T> implements Serializable {
    @SerializedName("status")
    public String status;
    @SerializedName("error_dict")
    public APIError error;
    @SerializedName("response")
    public T response;
}
