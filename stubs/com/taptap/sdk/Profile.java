/*
 * Plain stand-in for the sign-in SDK, which is not rebuilt. Nobody is signed in until the game
 * sets a profile with setCurrentProfile.
 */
package com.taptap.sdk;

public class Profile {
    private static Profile currentProfile;

    private final String avatar;

    public Profile(String avatar) {
        this.avatar = avatar;
    }

    /** The signed-in player's profile, or null when nobody is signed in. */
    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    /** Signs the player in, or out with null. */
    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public String getAvatar() {
        return avatar;
    }
}
