/*
 * Records analytics events as log lines. sendEvent turns an enum constant, plus the extra stored
 * on it, into one LogUtil debug line. The tests then find that line by its "track " prefix.
 */
package com.tapsdk.tapconnect.track;

import com.tapsdk.tapconnect.utils.LogUtil;

/**
 * The analytics service is outside this library: each event is written as one log line through
 * LogUtil, "track EVENT_NAME" followed by its extra when it has one.
 */
public class TapConnectTrack {

    public enum TrackEvent {
        ENTRY_EXPANDED,
        ENTRY_COLLAPSED,
        ENTRY_COLLAPSED_CLICK,
        ENTRY_EXPANDED_CLICK,
        PANEL_SHOW,
        PANEL_DISMISS,
        ENTRY_SHOW_DURATION;

        /**
         * There is one model per constant, shared by every sender and kept between calls. An
         * extra, once set, therefore goes out with every later send of that event until it is
         * replaced.
         */
        public final BehaviorModel behaviorModel = new BehaviorModel();
    }

    public static class BehaviorModel {
        private String eventExtra;

        public void setEventExtra(String eventExtra) {
            this.eventExtra = eventExtra;
        }
    }

    public static void sendEvent(TrackEvent event) {
        String extra = event.behaviorModel.eventExtra;
        // A null extra logs the name alone, e.g. "track PANEL_SHOW". An extra such as {"time":12}
        // gives "track ENTRY_SHOW_DURATION {"time":12}".
        LogUtil.logd("track " + event.name() + (extra == null ? "" : " " + extra));
    }
}
