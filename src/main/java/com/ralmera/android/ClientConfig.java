/*
 * Typed getters and setters over the private "ralmera" SharedPreferences file, each key with its
 * own default when unset. Writes use apply, so the new value is visible at once and reaches disk
 * later. clid and pid are generated on first read. The client registry, the lists and the setting
 * flags are encoded into strings. RalmeRaCommunicationService writes server settings into the same
 * file under the same keys, which is how values such as featureList or odType, which have no
 * setters here, get set.
 */
package com.ralmera.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.intents.ClientRegistry;

import com.ralmera.data.Search;
import com.ralmera.data.Setting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

/**
 * The SDK's configuration, kept in the "ralmera" shared preferences. The hosting activity and the
 * last search are kept in memory only.
 */
public class ClientConfig {

    /**
     * Where the SDK's server and the stats server are reached unless a setting says otherwise: the
     * stand-in server of stubs/ on this machine.
     */
    public static final String DEFAULT_SERVER = "http://localhost:8765";

    /**
     * Kept only to supply this app's package name as a default in getPriorityPackageName.
     */
    private final Context context;
    private final SharedPreferences preferences;
    /**
     * activity and search live only in this instance, so they are lost when the process ends.
     */
    private Activity activity;
    private Search search;

    public ClientConfig(Context context) {
        this.context = context;
        // Every reader of the "ralmera" file in this process, including the communication service
        // and XMLAttributes, sees the same data, so their writes show up here.
        preferences = context.getSharedPreferences("ralmera", Context.MODE_PRIVATE);
    }

    public String getServerUrl() {
        // Requests go to this base plus "/" and the request type, e.g. ".../sdk/handshake" with
        // the default.
        return preferences.getString("serverUrl", DEFAULT_SERVER + "/sdk");
    }

    public String getStatsServerUrl() {
        return preferences.getString("statsServerUrl", DEFAULT_SERVER + "/stats");
    }

    public boolean isStatsEnabled() {
        // Stats stay on unless a server answer stores statsEnabled as false.
        return preferences.getBoolean("statsEnabled", true);
    }

    public ArrayList<String> getFeatureList() {
        // Stored comma-joined; split turns an empty string into an empty list rather than one
        // empty element.
        return split(preferences.getString("featureList", ""));
    }

    public String getAccountId() {
        return preferences.getString("accountId", null);
    }

    public void setAccountId(String accountId) {
        preferences.edit().putString("accountId", accountId).apply();
    }

    public String getAppId() {
        return preferences.getString("appId", null);
    }

    public void setAppId(String appId) {
        preferences.edit().putString("appId", appId).apply();
    }

    public String getPackageName() {
        return preferences.getString("packageName", null);
    }

    public void setPackageName(String packageName) {
        preferences.edit().putString("packageName", packageName).apply();
    }

    /**
     * The client id, made on first use and kept.
     */
    public String getClid() {
        return getKeptId("clid");
    }

    public String getPid() {
        return getKeptId("pid");
    }

    public void setPid(String pid) {
        preferences.edit().putString("pid", pid).apply();
    }

    /**
     * On the first read with nothing stored, a random UUID is made and saved, so later reads
     * return the same id; for pid, setPid can replace it afterwards.
     */
    private String getKeptId(String key) {
        String id = preferences.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(key, id).apply();
        }
        return id;
    }

    public String getGoogleSyncId() {
        // "0" until a handshake or sync answer stores a googleSyncId.
        return preferences.getString("googleSyncId", "0");
    }

    public boolean isHandshakeDone() {
        return preferences.getBoolean("handshakeDone", false);
    }

    public void setHandshakeDone(boolean handshakeDone) {
        preferences.edit().putBoolean("handshakeDone", handshakeDone).apply();
    }

    public void setLoading(boolean loading) {
        preferences.edit().putBoolean("loading", loading).apply();
    }

    public int getPriority() {
        return preferences.getInt("priority", 0);
    }

    public void setPriority(int priority) {
        preferences.edit().putInt("priority", priority).apply();
    }

    public String getPriorityPackageName() {
        // Falls back to this app's own package name when the server has sent none.
        return preferences.getString("priorityPackageName", context.getPackageName());
    }

    public void setBannerState(boolean bannerState) {
        preferences.edit().putBoolean("bannerState", bannerState).apply();
    }

    public int getAdSourceType() {
        return preferences.getInt("adSourceType", 0);
    }

    /**
     * The registry holds this app's own client id until other clients are stored.
     */
    public ClientRegistry getClientRegistry() {
        // The default uses getClid, which may create and store the clid as a side effect, e.g.
        // "abc:0" gives one record with timestamp 0. Each call parses a new registry, so changes
        // to it take effect only after setClientRegistry.
        return new ClientRegistry(preferences.getString("clientRegistry", getClid() + ":0"));
    }

    public void setClientRegistry(ClientRegistry registry) {
        // Written with ClientRegistry.toString, the same "clid:timestamp" form that its
        // constructor parses.
        preferences.edit().putString("clientRegistry", registry.toString()).apply();
    }

    /**
     * The ten flags of the setting, one '1' or '0' each in the order of its constructor.
     */
    public Setting getSetting() {
        // All ten flags are on by default. Each character becomes one flag, '1' true and anything
        // else false, e.g. "1011111111" turns off index 2, which setSetting writes from isRedial.
        String flags = preferences.getString("setting", "1111111111");
        boolean[] on = new boolean[flags.length()];
        for (int i = 0; i < on.length; i++) {
            on[i] = flags.charAt(i) == '1';
        }
        return new Setting(on[0], on[1], on[2], on[3], on[4], on[5], on[6], on[7], on[8], on[9]);
    }

    public void setSetting(Setting setting) {
        // This order fixes each flag's position in the stored string and has to match the indexes
        // getSetting passes to the Setting constructor.
        boolean[] on = {setting.isWic(), setting.isWicInContacts(), setting.isRedial(), setting.isRedialInContacts(),
                setting.isMissedCall(), setting.isMissedCallInContacts(), setting.isCompletedCall(),
                setting.isCompletedCallInContacts(), setting.isUnknownCaller(), setting.isLocationEnabled()};
        StringBuilder flags = new StringBuilder();
        for (boolean flag : on) {
            flags.append(flag ? '1' : '0');
        }
        preferences.edit().putString("setting", flags.toString()).apply();
    }

    public void setSearch(Search search) {
        this.search = search;
    }

    public Date getActivationDate() {
        // Both dates are read as longs, the type the service stores them in; unset gives new
        // Date(0), the epoch start, never null.
        return new Date(preferences.getLong("activationDate", 0));
    }

    public Date getExpiryDate() {
        return new Date(preferences.getLong("expiryDate", 0));
    }

    public String getOptInType() {
        return preferences.getString("optInType", null);
    }

    public void setOptInType(String optInType) {
        preferences.edit().putString("optInType", optInType).apply();
    }

    public boolean getSkipPermissionChecks() {
        return preferences.getBoolean("skipPermissionChecks", false);
    }

    public void setSkipPermissionChecks(boolean skipPermissionChecks) {
        preferences.edit().putBoolean("skipPermissionChecks", skipPermissionChecks).apply();
    }

    public void clearSkipPermissionChecks() {
        // Removing the key lets the getter fall back to its default, which is false, so reads
        // match those after setting false.
        preferences.edit().remove("skipPermissionChecks").apply();
    }

    public void setSkipChecksOnInit(boolean skipChecksOnInit) {
        preferences.edit().putBoolean("skipChecksOnInit", skipChecksOnInit).apply();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public ArrayList<String> getPermissionList() {
        return split(preferences.getString("permissionList", ""));
    }

    public void setPermissionList(ArrayList<String> permissionList) {
        // Joined with commas and split on commas on read, so a name containing a comma would come
        // back as two entries.
        preferences.edit().putString("permissionList", TextUtils.join(",", permissionList)).apply();
    }

    /**
     * odType and odTimeout are stored by the service as int and long; reading a key with a
     * different type than it was stored with throws ClassCastException.
     */
    public int getOdType() {
        return preferences.getInt("odType", 0);
    }

    public long getOdTimeout() {
        return preferences.getLong("odTimeout", 0);
    }

    public boolean shouldShowOptIn() {
        // Defaults to true: the opt-in is shown and enabled until the server says otherwise.
        return preferences.getBoolean("showOptIn", true);
    }

    public boolean isOptInEnabled() {
        return preferences.getBoolean("optInEnabled", true);
    }

    public boolean isOptInAccepted() {
        return preferences.getBoolean("optInAccepted", false);
    }

    public void setOptInAccepted(boolean optInAccepted) {
        preferences.edit().putBoolean("optInAccepted", optInAccepted).apply();
    }

    public boolean isAutoStartEnabled() {
        return preferences.getBoolean("autoStart", false);
    }

    public boolean shouldSkipPermissionFeedback() {
        return preferences.getBoolean("skipPermissionFeedback", false);
    }

    private static ArrayList<String> split(String joined) {
        // Arrays.asList is fixed-size, so it is copied into an ArrayList that callers can add to.
        return joined.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(joined.split(",")));
    }
}
