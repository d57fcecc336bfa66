package seesaw.shadowpuppet.co.seesaw.utils;

public class EventBusUtils {

    public static void pushRefreshDataRequest(int requestReason) {
        AppConfig.getInstance().getEventBus().post(new DataRefreshRequest(requestReason));
    }

    /**
     * Asks the screens subscribed on the app's event bus to reload their data; the reason tells
     * them what changed (1: the family dashboard was refreshed).
     */
    public static class DataRefreshRequest {
        private final int mRequestReason;

        public DataRefreshRequest(int requestReason) {
            mRequestReason = requestReason;
        }

        public int getRequestReason() {
            return mRequestReason;
        }
    }
}
