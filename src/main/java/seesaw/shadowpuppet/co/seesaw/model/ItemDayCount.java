package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * How many items a calendar day holds. The day comes as "yyyy-MM-dd" and is read as local
 * midnight, the form DateTimeUtils.trimDate gives, so calendar lookups by day match it.
 */
public class ItemDayCount extends APIObject {

    @SerializedName("date")
    public String date;

    @SerializedName("count")
    public int count;

    private transient Date mDate;

    /**
     * Null when the day is missing or not in the expected form.
     */
    public Date getDate() {
        if (mDate == null && date != null) {
            try {
                mDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
            } catch (ParseException e) {
                return null;
            }
        }
        return mDate;
    }

    @Override
    protected String id() {
        return date;
    }
}
