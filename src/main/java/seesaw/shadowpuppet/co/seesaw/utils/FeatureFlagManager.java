/*
 * Holds the feature-flag map from the server, persists it as JSON in shared preferences and
 * answers typed lookups with fallbacks. setup must run first, because it opens the preferences and
 * restores the saved flags. updateFeatureFlags compares a new map with the current one and posts
 * removed, added and changed events before storing the new map. A variation id, restored from
 * storage or generated at random, goes out as a varid request cookie and is replaced from
 * Set-Cookie response headers.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import com.google.common.eventbus.EventBus;
import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import retrofit.RequestInterceptor;
import retrofit.client.Header;

import seesaw.shadowpuppet.co.seesaw.SeesawApplication;

public class FeatureFlagManager {
    private static final String KEY_FEATURE_FLAGS = "KEY_FEATURE_FLAGS";

    private static final String KEY_VARIATION_ID = "KEY_VARIATION_ID";

    private static FeatureFlagManager ourInstance = new FeatureFlagManager();
    /**
     * Static, unlike the flags; setVarIdFromHeadersWithDecoding changes it without persisting the
     * new value.
     */
    private static String mVarId;

    public static FeatureFlagManager getInstance() {
        return ourInstance;
    }

    private Map<String, Object> mFeatureFlags;
    private SharedPreferences mSharedPreferences;

    private void setFeatureFlags(Map<String, Object> featureFlags) {
        mFeatureFlags = featureFlags;
        // A null map is written as JSON null, and setup reads that back as null.
        mSharedPreferences.edit().putString(KEY_FEATURE_FLAGS, new Gson().toJson(mFeatureFlags)).apply();
    }

    public boolean evaluateFlagForBooleanFeature(String featureName) {
        // A missing key, a null map and a non-Boolean value all give false.
        if (mFeatureFlags != null && mFeatureFlags.containsKey(featureName)) {
            Object flagValue = mFeatureFlags.get(featureName);
            if (isBoolean(flagValue)) {
                return (Boolean) flagValue;
            }
        }

        return false;
    }

    public String evaluateFlagForFeatureName(String featureName) {
        if (mFeatureFlags != null && mFeatureFlags.containsKey(featureName)) {
            Object flagValue = mFeatureFlags.get(featureName);
            if (isString(flagValue)) {
                return (String) flagValue;
            }
        }

        return null;
    }

    public Number evaluateFlagForIntegerFeature(String featureName) {
        if (mFeatureFlags != null && mFeatureFlags.containsKey(featureName)) {
            Object flagValue = mFeatureFlags.get(featureName);
            if (isNumber(flagValue)) {
                // Flags restored by setup come back from Gson as Double values, so intValue and
                // longValue truncate: 12.7 becomes 12.
                return (Number) flagValue;
            }
        }

        return null;
    }

    public Map<String, Object> getRawFeatureFlags() {
        // Returns the live map, which can be null.
        return mFeatureFlags;
    }

    public long evaluateMaxFileSizeInBytes() {
        Number featureFlagMaxFileSize = evaluateFlagForIntegerFeature(FeatureFlagConstants.MAX_UPLOADABLE_FILE_SIZE);
        if (featureFlagMaxFileSize == null) return 500;

        return featureFlagMaxFileSize.longValue();
    }

    public int evaluateMaxVideoRecordingDuration() {
        Number featureFlagMaxVideoRecordingDuration = evaluateFlagForIntegerFeature(FeatureFlagConstants.MAX_VIDEO_RECORDING_DURATION);
        if (featureFlagMaxVideoRecordingDuration == null) return 300;

        return featureFlagMaxVideoRecordingDuration.intValue();
    }

    public int evaluateCreativeToolsErrorLoggingLimit() {
        Number featureFlagErrorLoggingLimit = evaluateFlagForIntegerFeature(FeatureFlagConstants.CREATIVE_TOOLS_ERROR_LOGGING_LIMIT);
        if (featureFlagErrorLoggingLimit == null) return 0;

        return featureFlagErrorLoggingLimit.intValue();
    }

    public boolean hasFeatureFlags() {
        return mFeatureFlags != null && !mFeatureFlags.isEmpty();
    }

    public void clearFeatureFlags() {
        if (mFeatureFlags != null) {
            // Acts only when flags exist. The id removal uses apply(), which updates the in-memory
            // preferences at once, so assignUserRandomId finds no stored id and saves a new UUID.
            setFeatureFlags(null);
            mVarId = null;

            SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
            prefsEditor.remove(KEY_VARIATION_ID);
            prefsEditor.apply();

            // randomly reassign new varid back
            assignUserRandomId();
        }
    }

    /**
     * A non-static inner class, so it needs an enclosing manager instance; its old value is null.
     */
    public class FeatureFlagWasAddedEvent extends FeatureFlagDidChangeEvent {
        public FeatureFlagWasAddedEvent(String featureName, Object newValue) {
            super(featureName, null, newValue);
        }
    }

    public class FeatureFlagWasRemovedEvent extends FeatureFlagDidChangeEvent {
        public FeatureFlagWasRemovedEvent(String featureName, Object oldValue) {
            super(featureName, oldValue, null);
        }
    }

    /**
     * Added and removed events are subclasses with a null old or new value, so a subscriber to
     * this type receives all three kinds.
     */
    public static class FeatureFlagDidChangeEvent {
        private String mFlagName;
        private Object mOldValue;
        private Object mNewValue;

        public FeatureFlagDidChangeEvent(String name, Object oldValue, Object newValue) {
            mFlagName = name;
            mOldValue = oldValue;
            mNewValue = newValue;
        }

        public String getFeatureName() {
            return mFlagName;
        }

        public Object getNewValue() {
            return mNewValue;
        }

        public Object getOldValue() {
            return mOldValue;
        }
    }

    public void updateFeatureFlags(Map<String, Object> featureFlags) {

        if (mFeatureFlags == null) {
            // nothing to compare against, store the flags without firing update events
            setFeatureFlags(featureFlags);
            return;
        }

        // Values are compared with equals: old {a:true, b:1.0} and new {b:2.0, c:"x"} post a
        // removed event for a, an added event for c, then a changed event for b.
        MapDifference<String, Object> diff = Maps.difference(mFeatureFlags, featureFlags);
        EventBus eventBus = AppConfig.getInstance().getEventBus();

        Map<String, Object> removedFeatures = diff.entriesOnlyOnLeft();
        if (!removedFeatures.isEmpty()) {
            for (String flagName : removedFeatures.keySet()) {
                FeatureFlagWasRemovedEvent event = new FeatureFlagWasRemovedEvent(flagName, mFeatureFlags.get(flagName));
                eventBus.post(event);
            }
        }

        Map<String, Object> addedFeatures = diff.entriesOnlyOnRight();
        if (!addedFeatures.isEmpty()) {
            for (String flagName : addedFeatures.keySet()) {
                FeatureFlagWasAddedEvent event = new FeatureFlagWasAddedEvent(flagName, featureFlags.get(flagName));
                eventBus.post(event);
            }
        }

        Map<String, ?> changedFeatures = diff.entriesDiffering();
        if (!changedFeatures.isEmpty()) {
            for (String flagName : changedFeatures.keySet()) {
                FeatureFlagDidChangeEvent event = new FeatureFlagDidChangeEvent(flagName, mFeatureFlags.get(flagName), featureFlags.get(flagName));
                eventBus.post(event);
            }
        }

        // Stored last, so every event above reads its old values from the previous map.
        setFeatureFlags(featureFlags);
    }

    public void handleUserLogOut() {
        // Only teacher sessions clear their flags on logout.
        if (Session.getInstance().isTeacherSession()) {
            clearFeatureFlags();
        }
    }

    public void setup(SeesawApplication application) {
        mSharedPreferences = application.getSharedPreferences("SEESAW-PARENTS", Context.MODE_PRIVATE);
        Type type = new TypeToken<Map<String, Object>>(){}.getType();
        // With nothing saved, the empty-string default makes Gson return null, so there are no
        // flags until the first update.
        mFeatureFlags = (Map<String, Object>) new Gson().fromJson(mSharedPreferences.getString(KEY_FEATURE_FLAGS, ""), type);
    }

    public static boolean isBoolean(Object flagVal) {
        return flagVal instanceof Boolean;
    }

    public static boolean isString(Object flagVal) {
        return  flagVal instanceof String;
    }

    public static boolean isNumber(Object flagVal) {
        return flagVal instanceof Number;
    }

    public void addVarIdToRequestHeaderWithEncoding(RequestInterceptor.RequestFacade request) {
        try {
            if (mVarId != null) {
                // Id abc becomes the header varid=%22abc%22; no header is added while the id is
                // null.
                String quotedId = "\"" + mVarId + "\"";
                String encodedId = URLEncoder.encode(quotedId, "utf-8");
                String cookie = "varid=" + encodedId;

                request.addHeader("Cookie", cookie);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void setVarIdFromHeadersWithDecoding(List<Header> headers) {
        for (Header header : headers) {
            String name = header.getName();

            // The name match is exact and case-sensitive, and other cookies in the header are
            // skipped.
            if (name != null && name.equals("Set-Cookie")) {

                // find the cookie, e.g.:"varid=%22dbd974e1-223b-4d55-8c13-bad4b6261656%22; Expires=Fri, 28-Oct-2016 19:21:40 GMT; Path=/"
                String value = header.getValue();
                int tokenIdx = value.indexOf("varid=");
                if (tokenIdx < 0) {
                    // some other cookie
                    continue;
                }
                int varIdStart = tokenIdx + "varid=".length();
                String stringFromEndOfTokenToEndOfString = value.substring(varIdStart);
                // The value runs to the next ';' or to the end: for varid=%22abc%22; Path=/ the
                // slice is %22abc%22, which decodes to "abc" and is stored as abc.
                int endIdx = stringFromEndOfTokenToEndOfString.indexOf(";");
                if (endIdx < 0) {
                    endIdx = stringFromEndOfTokenToEndOfString.length();
                }

                // extract varid, e.g.: %22dbd974e1-223b-4d55-8c13-bad4b6261656%22
                String varId = value.substring(varIdStart, varIdStart + endIdx);

                try {
                    // strip string quotes %22
                    String unencodedVarId = URLDecoder.decode(varId, "utf-8");
                    // Shorter values are ignored and keep the previous id, while a later matching
                    // header overwrites an earlier one.
                    if (unencodedVarId.length() >= 2) {
                        mVarId = unencodedVarId.substring(1, unencodedVarId.length() - 1);
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void assignUserRandomId() {
        // A new UUID is generated and saved only when no id is stored.
        mVarId = getVarIdFromSharedPrefs();
        if (mVarId == null) {
            mVarId = UUID.randomUUID().toString();
            saveVarIdToSharedPrefs();
        }
    }

    private String getVarIdFromSharedPrefs() {
        return mSharedPreferences.getString(KEY_VARIATION_ID, null);
    }

    public void saveVarIdToSharedPrefs() {
        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putString(KEY_VARIATION_ID, mVarId);
        prefsEditor.apply();
    }
}
