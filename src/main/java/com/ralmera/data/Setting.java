/*
 * Holds ten on/off switches for the caller-ID screens and for location as an immutable value: the
 * constructor sets each final field once, and each getter returns one field unchanged.
 */
package com.ralmera.data;

/**
 * The caller-ID screens the user has switched on.
 */
public class Setting {

    /**
     * Each screen flag is paired with an InContacts flag. The code only stores both, so how a
     * caller combines a pair is up to that caller.
     */
    private final boolean wic;
    private final boolean wicInContacts;
    private final boolean redial;
    private final boolean redialInContacts;
    private final boolean missedCall;
    private final boolean missedCallInContacts;
    private final boolean completedCall;
    private final boolean completedCallInContacts;
    private final boolean unknownCaller;
    /**
     * Unlike the other nine, this flag is not a screen. It still takes the last constructor
     * position.
     */
    private final boolean locationEnabled;

    /**
     * All ten parameters are boolean and positional, so passing two of them in swapped order still
     * compiles. Callers must pass them in the order the fields are declared.
     */
    public Setting(boolean wic, boolean wicInContacts, boolean redial, boolean redialInContacts, boolean missedCall,
                   boolean missedCallInContacts, boolean completedCall, boolean completedCallInContacts,
                   boolean unknownCaller, boolean locationEnabled) {
        this.wic = wic;
        this.wicInContacts = wicInContacts;
        this.redial = redial;
        this.redialInContacts = redialInContacts;
        this.missedCall = missedCall;
        this.missedCallInContacts = missedCallInContacts;
        this.completedCall = completedCall;
        this.completedCallInContacts = completedCallInContacts;
        this.unknownCaller = unknownCaller;
        this.locationEnabled = locationEnabled;
    }

    public boolean isWic() {
        return wic;
    }

    public boolean isWicInContacts() {
        return wicInContacts;
    }

    public boolean isRedial() {
        return redial;
    }

    public boolean isRedialInContacts() {
        return redialInContacts;
    }

    public boolean isMissedCall() {
        return missedCall;
    }

    public boolean isMissedCallInContacts() {
        return missedCallInContacts;
    }

    public boolean isCompletedCall() {
        return completedCall;
    }

    public boolean isCompletedCallInContacts() {
        return completedCallInContacts;
    }

    public boolean isUnknownCaller() {
        return unknownCaller;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }
}
