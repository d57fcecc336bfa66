/*
 * Keeps per-day item counts from the "counts" array and answers lookups by date. getCount builds a
 * date-to-count map on first use, and addMore rebuilds it after merging another page. getMinDate,
 * getMaxDate and addMore assume counts is in ascending date order, which sort establishes.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.ItemDayCount;
import seesaw.shadowpuppet.co.seesaw.utils.DateTimeUtils;

public class CalendarCountResponse extends APIObject {
    @SerializedName("counts")
    public APIObjectList<ItemDayCount> counts;

    /**
     * Transient, so Gson skips it; it goes stale if counts changes other than through addMore.
     */
    private transient Map<Date, ItemDayCount> mCountMap;// date -> itemCount

    /**
     * Needs counts to be non-null; if two entries share a date, the later one wins.
     */
    private void buildCountMap() {
        mCountMap = new HashMap<>();
        for (ItemDayCount countItem : counts.objects) {
            mCountMap.put(countItem.getDate(), countItem);
        }
    }

    public void addMore(APIObjectList<ItemDayCount> countList){
        if(countList == null || countList.isEmpty()) return;
        // Check if the date in the countList is before the earliest count
        // If so, we should also add all objects in counts to the list
        if(!counts.isEmpty() && countList.get(0).getDate().before(counts.get(0).getDate())) {
            countList.addObjects(counts.objects);
            this.counts = countList;
        } else {
            this.counts.addObjects(countList.objects);
        }
        buildCountMap();
    }

    public int getCount(Date date) {
        if (mCountMap == null) {
            buildCountMap();
        }
        Date trimmedDate = DateTimeUtils.trimDate(date);
        ItemDayCount countItem = mCountMap.get(trimmedDate);
        return countItem == null ? 0 : countItem.count;
    }

    /**
     * Returns -1 when nothing matches; dates are compared exactly, without the trimDate
     * normalization that getCount applies.
     */
    public int getIndex(final Date date) {
        return Iterables.indexOf(counts.objects, new Predicate<ItemDayCount>() {
            @Override
            public boolean apply(ItemDayCount input) {
                return input.getDate().equals(date);
            }
        });
    }

    public Date getMaxDate() {
        if (counts.size() == 0) return null;
        return counts.objects.get(counts.objects.size() - 1).getDate();
    }

    public Date getMinDate() {
        if (counts.size() == 0) return null;
        return counts.objects.get(0).getDate();
    }

    public void sort(){
        Collections.sort(counts.objects, (count1, count2) -> Long.compare(count1.getDate().getTime(), count2.getDate().getTime()));
    }

    @Override
    protected String id() {
        return null;
    }
}
