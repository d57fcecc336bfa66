/*
 * Holds a page of API results: the objects list plus the last_key token. Single adds reject nulls
 * and duplicates, bulk adds append without checks, and the id-based lookups and removals only
 * match elements that are APIObject instances with non-null ids. The list may be null, so mutators
 * create a LinkedList first and readers treat null as empty.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.base;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;

public class APIObjectList<T> implements Serializable {
    @SerializedName("objects")
    public List<T> objects = new ArrayList<T>();

    @SerializedName("last_key")
    public String nextToken;

    /**
     * A duplicate is found through equals, which for APIObject elements compares ids, so an
     * element whose id() is null is never detected as a duplicate.
     */
    public boolean addObject(T object) {
        if (object == null) {
            return false;
        }
        if (objects == null) {
            objects = new LinkedList<T>();
        }
        // Do not allow duplicates
        if (objects.contains(object)) {
            return false;
        }

        objects.add(object);
        return true;
    }

    /**
     * Same rules as addObject(T); index must lie in 0..size or List.add throws
     * IndexOutOfBoundsException.
     */
    public boolean addObject(int index, T object) {
        if (object == null) {
            return false;
        }

        if (objects == null) {
            objects = new LinkedList<T>();
        }

        // Do not allow duplicates
        if (objects.contains(object)) {
            return false;
        }

        objects.add(index, object);
        return true;
    }

    /**
     * Appends everything with no duplicate check and reports true even for an empty list; only
     * null input gives false.
     */
    public boolean addObjects(List<T> objects) {
        if (objects == null) {
            return false;
        }

        if (this.objects == null) {
            this.objects = new LinkedList<T>();
        }

        this.objects.addAll(objects);
        return true;
    }

    public boolean addObjects(int index, List<T> objects) {
        if (objects == null) {
            return false;
        }

        if (this.objects == null) {
            this.objects = new LinkedList<T>();
        }

        // Returns addAll's result, so an empty list gives false; an index outside 0..size throws.
        return this.objects.addAll(index, objects);
    }

    public T get(int index) {
        return objects.get(index);
    }

    /**
     * Sorts a copy so the stored order stays unchanged; a null comparator falls back to natural
     * ordering.
     */
    public List<T> sortedObjects(Comparator<T> comp) {
        List<T> results = new LinkedList<T>();

        if (objects != null) {
            results.addAll(objects);
        }

        Collections.sort(results, comp);
        return results;
    }

    /**
     * Removes only the first element equal to object.
     */
    public boolean removeObject(T object) {
        if (object != null && objects != null) {
            return objects.remove(object);
        } else {
            return false;
        }
    }

    public int size() {
        return objects == null ? 0 : objects.size();
    }

    /**
     * Pagination check: true whenever last_key was non-null.
     */
    public boolean hasMore() {
        return nextToken != null;
    }

    public boolean isEmpty() {
        return (objects == null || objects.size() == 0);
    }

    /**
     * Unlike removeObject, removes every element whose id matches, not just the first, and keeps
     * any element that is not an APIObject.
     */
    public boolean removeObjectById(final String id) {
        if (id != null && objects != null) {
            return Iterables.removeIf(objects, new Predicate<T>() {
                @Override
                public boolean apply(T input) {
                    if (input instanceof APIObject) {
                        APIObject object = (APIObject) input;
                        return (object.id() != null && object.id().equals(id));
                    }
                    return false;
                }
            });

        } else {
            return false;
        }
    }

    /**
     * Returns the first element with a matching id; an id that StringUtils.isEmpty flags returns
     * null at once.
     */
    public T findObjectById(String id) {
        if (StringUtils.isEmpty(id) || objects == null) {
            return null;
        }

        for (T obj : objects) {
            if (obj instanceof APIObject) {
                APIObject o = (APIObject) obj;
                String curId = o.id();
                if (curId != null  && curId.equals(id)) {
                    return obj;
                }
            }
        }

        return null;
    }

    /**
     * Index of the first element whose id equals object.id(), or -1; a null id on either side
     * never matches.
     */
    public int findIndex(APIObject object ) {
        if(objects != null && object != null) {
            for (int index = 0;  index < objects.size(); ++index) {
                T curObject = objects.get(index);
                if (curObject instanceof APIObject) {
                    APIObject apiObj = (APIObject) curObject;
                    String id = apiObj.id();
                    if (id != null && id.equals(object.id())) {
                        return index;
                    }
                }
            }
        }

        return -1;
    }


    public static boolean CompareList(APIObjectList lhs, APIObjectList rhs) {
        if (lhs == null && rhs == null) {
            return true;
        } else if (lhs != null && rhs == null) {
            return false;
        } else if (lhs == null && rhs != null) {
            return false;
        } else if (lhs.isEmpty() || rhs.isEmpty()) {
            return false;
        } else {
            // Element-wise List.equals, so order matters and APIObject elements are compared pair
            // by pair by id.
            boolean result = lhs.objects.equals(rhs.objects);
            return result;
        }
    }
}
