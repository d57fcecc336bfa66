package seesaw.shadowpuppet.co.seesaw.model.API.base;

import d.c.d.y.c_2;

import java.io.Serializable;

/**
 * Holds a status, an APIError and a payload of type T.
 */
public class APIResponse<T> implements Serializable {
    @c_2("status")
    public String status;
    @c_2("error_dict")
    public APIError error;
    @c_2("response")
    public T response;
}
