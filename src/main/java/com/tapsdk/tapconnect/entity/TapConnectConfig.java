/*
 * Plain mutable settings that are read when the ball shows. EntryStyleTest sets entryStyle before
 * calling show and resets it to null afterwards.
 */
package com.tapsdk.tapconnect.entity;

public class TapConnectConfig {
    // Null, or a style without a type, keeps the layout's own icon.
    public UIStyle entryStyle;

    public static class UIStyle {
        // "playerIcon" shows the signed-in player's avatar, "custom" the image at customUrl.
        public String type;
        public String customUrl;
    }
}
