/*
 * Drives the SDK's start-up sequence of opt-in presentation, Android runtime permission checks and
 * result callbacks, keeping all of its state in static fields shared between calls. initRalmeRa
 * stores the activity, settings and permission list in the client config and schedules a job. It
 * then broadcasts an init intent on first run, reruns the opt-in flow once the config expiry date
 * has passed, or otherwise resumes permission checks. The opt-in flow resolves the presentation
 * type and then either starts OptInActivity or moves on to handleAndroidPermissions. That method
 * builds the permission list, reconciles the stored "don't ask again" status, and either reports
 * results directly or starts PermissionCheckActivity. Results go out through sendCallbackResults,
 * which fires one registered callback and clears it, so setCallbacks has to be called again before
 * each flow whose result the caller wants.
 */
package com.ralmera.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import app.intents.ConfigHolder;
import core.CustomPermission;
import app.intents.Logger;
import core.PermissionChecker;
import app.intents.SdkStarter;
import core.TimeProvider;

import com.ralmera.RalmeRa;
import com.ralmera.RalmeRaEventsManager;
import com.ralmera.android.RalmeRaJobSchedulerService;
import com.ralmera.android.ClientConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The common class for handling all SDK actions that has to do with  opt in user
 * presentation and permissions
 */
public class RalmeRaPermissionHandler {
    /**
     * Set only in handleOptInAndPermissions2, to true; it is public so other classes can read it.
     */
    public static boolean handlingStarted = false;
    /**
     * The last activity passed to initRalmeRa, handlePermissions2 or showOptIn; while it is null,
     * handleOptInAndPermissions2 and resumePermissionCheck report an empty result instead of doing
     * any work.
     */
    private static Activity activity;
    /**
     * The caller's extra permissions; it is reloaded from the client config in several methods and
     * merged after the default permissions in handleAndroidPermissions.
     */
    private static ArrayList<String> permissionList;
    private static boolean optInFlag = false;
    private static String packageName = "";
    private static boolean optInShown = false;
    /**
     * When true, handleOptInAndPermissions2 goes straight to showOptIn, skipping the checks in
     * handlePermissions2, and then resets it to false.
     */
    private static boolean pendingPermissionCheck = false;
    /**
     * The four callbacks below are filled by setCallbacks; sendCallbackResults uses the first
     * non-null one, in declaration order, and nulls it after use.
     */
    private static RalmeRa.RalmeRaFullCallback fullCallback = null;
    private static RalmeRa.RalmeRaPermissionCallback permissionCallback = null;
    private static RalmeRa.RalmeRaBaseCallback baseCallback = null;
    private static RalmeRa.RalmeRaOptinCallback optinCallback = null;
    private static boolean optInSkipped = false;
    /**
     * When true, handlePermissions2 skips handleAndroidPermissions and reports an empty result.
     */
    private static boolean permissionCheckDone = false;
    /**
     * Lets startPermissionCheckActivity start the activity even when the shared preference says a
     * permission check is already running.
     */
    private static boolean forceStart = false;
    private static boolean skipPermissionChecks = false;
    /**
     * When false, handlePermissions2 and showOptIn return early unless the activity is the task
     * root; the value is also passed to PermissionCheckActivity and prevents the overlay entry
     * from being added.
     */
    private static boolean fromSearch = false;

    /**
     * SdkStarter.setup runs before the null check below, so it is called with whatever activity
     * was passed in. If either argument is null, the method logs and returns before any static
     * field or config value is changed.
     */
    public static void initRalmeRa(Activity activity, boolean skipChecks, final RalmeRa.OptInPresentationType optInType,
                         ArrayList<String> permissions) {
        Logger.debug("RalmeRaPermissionHandler", "initRalmeRa()..");
        SdkStarter.setup(activity);
        if (activity == null || optInType == null) {
            Log.e("RalmeRa", "Start ralmera called with illegal null parameters. RalmeRa not starting.");
            return;
        }
        RalmeRaPermissionHandler.skipPermissionChecks = skipChecks;
        RalmeRaPermissionHandler.permissionList = permissions;
        RalmeRaPermissionHandler.activity = activity;
        packageName = activity.getPackageName();
        Logger.debug("RalmeRaPermissionHandler", "getOptInType.toString() " + optInType.toString());
        // The type is stored as its toString text, and handleOptInAndPermissions2 parses it back
        // with valueOf, so that text has to match a constant name.
        ConfigHolder.getInstance(activity).getClientConfig().setOptInType(optInType.toString());
        ConfigHolder.getInstance(activity).getClientConfig().setSkipPermissionChecks(skipChecks);
        ConfigHolder.getInstance(activity).getClientConfig().setActivity(activity);
        ConfigHolder.getInstance(activity).getClientConfig().setPermissionList(permissionList);

        RalmeRaJobSchedulerService.scheduleJob(activity,1);

        // Mode 0 is Context.MODE_PRIVATE, so this reads the same "ralmera" preferences file that
        // the other methods read.
        SharedPreferences sp = activity.getSharedPreferences("ralmera", 0);
        boolean isSdkInitialized = sp.getBoolean("sdkIsInitialized", false);

        // The expiry date is copied into a new Date and counts as expired only when the current
        // time is strictly after it. For example, with an expiry of 10:00, a call at 10:01 reruns
        // the full opt-in flow, while a call at 09:59 only resumes permission checks.
        Date lastSdkCallDate = new Date(ConfigHolder.getInstance(activity.getApplicationContext()).getClientConfig().getExpiryDate().getTime());
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        Date currentDate = cal.getTime();
        boolean isExpired = currentDate.after(lastSdkCallDate);

        if (isSdkInitialized) {
            if (isExpired) {
                handleOptInAndPermissions2("RalmeRaPermissionHandler");
            } else {
                resumePermissionCheck();
            }
        } else {
            // On first run the INITSDK broadcast is limited to this app's package. If the opt-in
            // has never been shown, skipChecksOnInit is set in the config before the broadcast is
            // sent.
            Intent sdkInitIntent = new Intent();
            sdkInitIntent.setAction("com.ralmera.android.intent.INITSDK");
            sdkInitIntent.setPackage(packageName);
            sdkInitIntent.putExtra("EnableLogging", true);
            if (!activity.getSharedPreferences("ralmera", Context.MODE_PRIVATE).getBoolean("optInHasBeenShown", false)) {
                Logger.debug("RalmeRaPermissionHandler", "Opt In has not yet been shown. Initializing RalmeRa with skip checks boolean");
                ConfigHolder.getInstance(activity).getClientConfig().setSkipChecksOnInit(true);
            }
            activity.sendBroadcast(sdkInitIntent);
        }
    }

    /**
     * The from argument is used only in the log message.
     */
    public static void handleOptInAndPermissions2(String from) {
        Logger.debug("RalmeRaPermissionHandler", "handleOptInAndPermissions().." + from);
        handlingStarted = true;
        // With no activity there is nothing to show, but the registered callback still gets an
        // empty result so the caller sees the flow end.
        if (RalmeRaPermissionHandler.activity == null) {
            sendCallbackResults(new String[0], new int[0]);
            return;
        } else {
            permissionList = ConfigHolder.getInstance(activity).getClientConfig().getPermissionList();
            final ClientConfig clientConfig = ConfigHolder.getInstance(activity).getClientConfig();
            // valueOf throws IllegalArgumentException when the stored string is not an exact
            // constant name; for example, "Dialog" maps to Dialog.
            RalmeRa.OptInPresentationType optInType = RalmeRa.OptInPresentationType.valueOf(clientConfig.getOptInType());
            Logger.debug("RalmeRaPermissionHandler", "optInType " + optInType.toString());
            Logger.debug("RalmeRaPermissionHandler", "ServerControlled " + RalmeRa.OptInPresentationType.ServerControlled.toString());
            Logger.debug("RalmeRaPermissionHandler", "OD type " + clientConfig.getOdType());

            // Not applied unless opt in type is "Server Controlled"
            if (RalmeRa.OptInPresentationType.ServerControlled.equals(optInType)) {
                // The server-supplied OD type decides the concrete presentation: 0 gives Dialog, 1
                // gives FullScreen, and any other value, such as 5 or -1, falls back to Dialog.
                switch (clientConfig.getOdType()) {
                    case 0:
                        optInType = RalmeRa.OptInPresentationType.Dialog;
                        break;
                    case 1:
                        optInType = RalmeRa.OptInPresentationType.FullScreen;
                        break;
                    default:
                        optInType = RalmeRa.OptInPresentationType.Dialog;
                        break;
                }

            }

            if (!pendingPermissionCheck) {
                handlePermissions2(activity, skipPermissionChecks, permissionList, optInType, "RalmeRaPermissionHandler");
            } else {
                showOptIn(activity, skipPermissionChecks, permissionList, optInType);
                pendingPermissionCheck = false;
            }
        }

    }


    /**
     * Used when the SDK is already initialized and the expiry date has not passed. It skips the
     * opt-in entirely and calls handleAndroidPermissions with firstLaunch false, so the default
     * phone-state, contacts, location and overlay entries are not added. A null or empty
     * configured list yields an empty result.
     */
    public static void resumePermissionCheck() {
        if (RalmeRaPermissionHandler.activity == null) {
            sendCallbackResults(new String[0], new int[0]);
        } else {
            permissionList = ConfigHolder.getInstance(activity).getClientConfig().getPermissionList();
            if (permissionList != null && !permissionList.isEmpty()) {
                handleAndroidPermissions(activity, false);
            } else {
                sendCallbackResults(new String[0], new int[0]);
            }
        }
    }

    public static void handlePermissions2(Activity activity, boolean skipPermissionChecks, ArrayList<String> permissions,
                                          RalmeRa.OptInPresentationType optInTypeServer, final String from) {
        Logger.debug("RalmeRaPermissionHandler", "handlePermissions() -added permissions version2... called from: " + from);
        // A null activity returns at once, without any callback and without touching the static
        // fields.
        if (activity != null) {
            RalmeRaPermissionHandler.activity = activity;
        } else {
            return;
        }
        RalmeRaPermissionHandler.permissionList = permissions;
        // A non-root activity ends the flow here unless the flow came from a search; no callback
        // is sent in that case.
        if (activity != null && !activity.isTaskRoot() && !fromSearch) {
            Logger.error("RalmeRaPermissionHandler", "Returning because !mActivity.isTaskRoot() && !fromSearch 1");
            return;
        }

        boolean optInHasBeenShown = activity.getSharedPreferences("ralmera", Context.MODE_PRIVATE).getBoolean("optInHasBeenShown", false);
        boolean optInShouldShow = ConfigHolder.getInstance(activity).getClientConfig().shouldShowOptIn();
        Logger.debug("RalmeRaPermissionHandler", "handlePermissions()..optInHasBeenShown = " + optInHasBeenShown + ",      optInShouldShow = " + optInShouldShow);
        // When the server disables the opt-in, it is treated as already shown and marked as
        // skipped, so the flow goes straight to the permission checks.
        if (!optInShouldShow) {
            Logger.debug("RalmeRaPermissionHandler", "optIn set to not show from server");
            optInSkipped = true;
            optInHasBeenShown = true;
        }
        Logger.debug("RalmeRaPermissionHandler", "handling Optin");
        // The opt-in screen is shown only if it has not been shown yet and is enabled in the
        // config. Otherwise, on API 23 and above with checks not yet done, permissions are handled
        // as a first launch. The empty-result branch is also reached when permissionCheckDone is
        // true.
        if (!optInHasBeenShown && ConfigHolder.getInstance(activity).getClientConfig().isOptInEnabled()) {
            showOptIn(activity, skipPermissionChecks, RalmeRaPermissionHandler.permissionList, optInTypeServer);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionCheckDone) {
                handleAndroidPermissions(activity, true);
            } else {
                Logger.debug("RalmeRaPermissionHandler", "API < 23 so skipping permissions but sending feedback for optin and to show that we're done");
                sendCallbackResults(new String[0], new int[0]);
            }
        }
    }

    private static void handleAndroidPermissions(Activity activity, boolean firstLaunch) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This compares two different constants of the same enum, so it is false and the
            // permission activity is started with fullScreen set to false.
            boolean isFullScreenAndroidOptIn = OptInScreenMode.StockAndroid == OptInScreenMode.FullScreen;
            Logger.debug("RalmeRaPermissionHandler", "Handling permissions");
            // If the package lookup fails, targetSdk stays at -1, which is below M, so the method
            // just reports an empty result.
            int targetSdk = -1;
            try {
                PackageManager pm = activity.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(activity.getPackageName(), 0);
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                targetSdk = applicationInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.debug("RalmeRaPermissionHandler", "NameNotFoundException: " + e.getMessage());
            }

            // Apps that target below API 23 get their permissions at install time, so nothing is
            // requested at runtime.
            if (targetSdk < Build.VERSION_CODES.M) {
                sendCallbackResults(new String[0], new int[0]);
            } else {
                Logger.debug("RalmeRaPermissionHandler", "targetSDK >= 23 so requesting/checking for permissions");
                // The stored "don't ask again" status holds one character per permission index;
                // a '0' is appended for each permission added beyond its length.
                String allStatus = PreferenceManager.getDefaultSharedPreferences(activity).getString("permissionDeniedDoNotAskAgainStatus", "000");
                // This local list shadows the static field. The three defaults come first, but
                // only when the opt-in has been accepted and this is a first launch.
                ArrayList<String> permissionList = new ArrayList<>();
                if (ConfigHolder.getInstance(activity).getClientConfig().isOptInAccepted() && firstLaunch) {

                    /**
                     * Add phone state and write contacts
                     */
                    permissionList.add(Manifest.permission.READ_PHONE_STATE);
                    permissionList.add(Manifest.permission.WRITE_CONTACTS);
                    // Add the coarse location permission.
                    permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
                // Caller permissions are appended unless already present, and the status gets a
                // '0' when it is shorter than the list. For example, with status "000", the three
                // defaults and caller entries CAMERA and READ_PHONE_STATE, the duplicate is
                // skipped, CAMERA lands at index 3, and the status becomes "0000".
                if (RalmeRaPermissionHandler.permissionList != null) {
                    for (int i = 0; i < RalmeRaPermissionHandler.permissionList.size(); i++) {
                        if (!permissionList.contains(RalmeRaPermissionHandler.permissionList.get(i))) {
                            permissionList.add(RalmeRaPermissionHandler.permissionList.get(i));
                            if (allStatus.length() < permissionList.size()) {
                                allStatus += "0";
                            }
                        }
                    }
                }
                // The clone keeps the full list intact while entries that no longer need asking
                // are removed from this copy.
                ArrayList<String> askAgainPermissionList = (ArrayList<String>) permissionList.clone();

                //update status and list to remove permission that should not be asked again

                String newDoNotAskAgainStatus = "";

                // Each index is reconciled against the current grant state: '2' (never ask again)
                // stays '2' while denied and resets to '0' once granted, and it is never asked
                // again. '0' and '1' become '0' and drop out when granted, or become '1' and stay
                // in the ask list when denied. Any other character becomes '0' and stays in the
                // ask list. For example, "2100" with grants [no, yes, no, yes] gives "2010", and
                // only index 2 is asked.
                for (int i = 0; i < permissionList.size(); i++) {
                    if (allStatus.charAt(i) == '2') {                                 //Never Ask AGain selected
                        if (!CustomPermission.isGranted(activity.getApplicationContext(), permissionList.get(i))) {
                            newDoNotAskAgainStatus += "2";
                        }// Status changed to no Default value 0
                        else {
                            newDoNotAskAgainStatus += "0";
                        }
                        // remove by value drops the first matching entry from the ask list, while
                        // the full list keeps it.
                        askAgainPermissionList.remove(permissionList.get(i));
                    } else if (allStatus.charAt(i) == '0') {                    //Ask Again permission, default status
                        if (CustomPermission.isGranted(activity.getApplicationContext(), permissionList.get(i))) {
                            askAgainPermissionList.remove(permissionList.get(i));
                            newDoNotAskAgainStatus += "0";
                        } else {
                            newDoNotAskAgainStatus += "1";
                        }
                    } else if (allStatus.charAt(i) == '1') {                    //previously User denied permission
                        if (CustomPermission.isGranted(activity.getApplicationContext(), permissionList.get(i))) {
                            askAgainPermissionList.remove(permissionList.get(i));
                            newDoNotAskAgainStatus += "0";
                        } else {
                            newDoNotAskAgainStatus += "1";
                        }
                    } else {                                                        //default status permission
                        newDoNotAskAgainStatus += "0";
                    }
                }

                Logger.debug("RalmeRaPermissionHandler", "handlePermissons() permissionStatusHasChanged = false" + ", newDoNotAskAgainStatus = " + newDoNotAskAgainStatus + ", askAgainPermissionList=" + askAgainPermissionList.toString());


                // The overlay settings action is added as a pseudo-permission entry, and the
                // status is padded so that its indexes stay aligned with the list.
                if (ConfigHolder.getInstance(activity).getClientConfig().isOptInAccepted() && firstLaunch && !fromSearch) {
                    // add Overlay permission to list
                    permissionList.add(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    if (newDoNotAskAgainStatus.length() < permissionList.size()) {
                        newDoNotAskAgainStatus += "0";
                    }

                }

                // Check if we want to auto start (never show the permission activity)
                if (ConfigHolder.getInstance(activity).getClientConfig().isAutoStartEnabled()) {
                    String[] permissionNames = new String[permissionList.size()];
                    int[] permissionStatus = new int[permissionList.size()];
                    for (int i = 0; i < permissionList.size(); i++) {
                        permissionNames[i] = permissionList.get(i);
                        try {
                            permissionStatus[i] = Integer.parseInt(newDoNotAskAgainStatus.substring(i, i + 1));

                        } catch (NumberFormatException nf) {
                            permissionStatus[i] = -1;
                        } catch (StringIndexOutOfBoundsException siofe) {
                            // Expected when the status string is shorter than the permission list
                            permissionStatus[i] = -1;
                            break;
                        }
                    }
                    sendCallbackResults(permissionNames, permissionStatus);
                    return;

                } else if (askAgainPermissionList.isEmpty() &&
                        (ConfigHolder.getInstance(activity).getClientConfig().shouldSkipPermissionFeedback() ||
                                !PermissionChecker.hasPermission(activity, Manifest.permission.READ_PHONE_STATE) ||
                                Settings.canDrawOverlays(activity))) {
                    // Nothing left to ask for: report back without permission feedback
                    Logger.debug("RalmeRaPermissionHandler", "sending a callback with no feedback on permissions");
                    sendCallbackResults(new String[0], new int[0]);
                } else {
                    Logger.debug("RalmeRaPermissionHandler", "handlePermissions()  One or more permissions missing: " +
                            "permissionList.size() = " + permissionList.size() + ",      packageName = " + packageName + ",     askAgainPermissionList.size = " + askAgainPermissionList.size());
                    startPermissionCheckActivity(activity, null, permissionList, packageName, isFullScreenAndroidOptIn, askAgainPermissionList);
                }
                // The skip flag is cleared after both non-auto-start branches; the auto-start
                // branch has already returned, so it leaves the flag as it is.
                if (ConfigHolder.getInstance(activity).getClientConfig().getSkipPermissionChecks()) {
                    ConfigHolder.getInstance(activity).getClientConfig().clearSkipPermissionChecks();
                }
            }
        }
    }

    /**
     * All arguments travel to PermissionCheckActivity as intent extras; note that the fullScreen
     * flag goes under the key "requestPermissionActivity". The activity is started only when the
     * "isPermissionCheckRunning" preference is false or forceStart is set, and only then is
     * RalmeRaEventsManager.permissionHandled set to true.
     */
    public static void startPermissionCheckActivity(Activity caller, ArrayList<CustomPermission> customPermissionList,
                                                    ArrayList<String> ralmeRaStandardPermissionList,
                                                    String packageName, boolean fullScreen,
                                                    ArrayList<String> askAgainPermissionList) {
        Intent configureIntent = new Intent(caller, PermissionCheckActivity.class);
        configureIntent.putExtra("requestPermissionActivity", fullScreen);
        configureIntent.putExtra("callerPackageName", packageName);
        configureIntent.putExtra("ralmeraPermissions", ralmeRaStandardPermissionList);
        configureIntent.putExtra("customPermissions", customPermissionList);
        configureIntent.putExtra("askAgainPermissionList", askAgainPermissionList);
        configureIntent.putExtra("fromSearch", fromSearch);
        // guard against starting more than one PermissionCheckActivity,
        // unless the forceStart flag has been set
        SharedPreferences sp = caller.getSharedPreferences("ralmera", Context.MODE_PRIVATE);
        boolean currentlyRunning = sp.getBoolean("isPermissionCheckRunning", false);
        if (!currentlyRunning || forceStart) {
            caller.startActivity(configureIntent);
            RalmeRaEventsManager.permissionHandled = true;
        } else
            Logger.error("RalmeRaPermissionHandler", "Permission check already running and only one instance can be active at a time ");
    }


    /**
     * Keeps the callbacks that the next results go to.
     */
    public static void setCallbacks(RalmeRa.RalmeRaFullCallback full, RalmeRa.RalmeRaPermissionCallback permission,
                                    RalmeRa.RalmeRaBaseCallback base, RalmeRa.RalmeRaOptinCallback optin) {
        fullCallback = full;
        permissionCallback = permission;
        baseCallback = base;
        optinCallback = optin;
    }

    /**
     * Passes the permission results to the first callback that is set and clears it.
     */
    public static void sendCallbackResults(String[] permissionList, int[] retVal) {
        Logger.debug("RalmeRaPermissionHandler", "returning Callback data to local app.   permissionNames = "
                + Arrays.toString(permissionList) + ",      permissionStatus = " + Arrays.toString(retVal));
        // The opt-in accepted flag is read from the config and defaults to false; the full and
        // opt-in callbacks receive it as their boolean.
        boolean isPhoneContactsEnabled = false;
        if (ConfigHolder.getInstance(activity) != null) {
            isPhoneContactsEnabled = ConfigHolder.getInstance(activity).getClientConfig().isOptInAccepted();
        }

        // Exactly one callback fires per call and the others stay registered for later calls. The
        // full callback gets the flag and both arrays, the permission callback gets only the
        // arrays, the base callback only a completion signal, and the opt-in callback only the
        // flag.
        if (fullCallback != null) {
            fullCallback.onResult(isPhoneContactsEnabled, permissionList, retVal);
            fullCallback = null;
        } else if (permissionCallback != null) {
            permissionCallback.onPermissionsResult(permissionList, retVal);
            permissionCallback = null;
        } else if (baseCallback != null) {
            baseCallback.onCompleted();
            baseCallback = null;
        } else if (optinCallback != null) {
            optinCallback.onOptinResult(isPhoneContactsEnabled);
            optinCallback = null;
        } else {
            Logger.debug("RalmeRaPermissionHandler", "All callbacks are null. sending callback aborted");
        }
    }

    /**
     * The static activity is replaced before the task-root check, so it holds the new activity
     * even when this method returns early.
     */
    public static void showOptIn(Activity activity, boolean skipPermissionChecks, ArrayList<String> permissionList,
                                 RalmeRa.OptInPresentationType optInTypeServer) {
        ClientConfig clientConfig = ConfigHolder.getInstance(activity).getClientConfig();
        RalmeRaPermissionHandler.activity = activity;

        if (activity != null && !RalmeRaPermissionHandler.activity.isTaskRoot() && !fromSearch) {
            Logger.error("RalmeRaPermissionHandler", "Returning because !mActivity.isTaskRoot() && !fromSearch 2");
            return;
        }
        // optInShown becomes true before the timeout check, so it is true even when no activity is
        // started.
        optInShown = true;
        // An OD timeout of 0 turns the check off. Otherwise the opt-in is suppressed when the call
        // time is known (not -1) and the timeout is at least that time; for example, a timeout of
        // 5000 with a call time of 4000 returns here, while a call time of 6000 shows the opt-in.
        long lastOptInCallTime = clientConfig.getOdTimeout();
        Logger.info("RalmeRaPermissionHandler", "OD timeout=" + lastOptInCallTime);
        if (lastOptInCallTime != 0) {
            long serverTime = TimeProvider.getCallTime();
            Logger.info("RalmeRaPermissionHandler", "OD Call time=" + serverTime);
            if (TimeProvider.getCallTime() != -1 && lastOptInCallTime >= serverTime) {
                return;
            }
        }
        Intent optInHandlerIntent = new Intent(activity, OptInActivity.class);
        // The skip flag and permission list are stored in the static fields before OptInActivity
        // starts, so later steps of the flow find them.
        RalmeRaPermissionHandler.skipPermissionChecks = skipPermissionChecks;
        RalmeRaPermissionHandler.permissionList = permissionList;
        activity.startActivity(optInHandlerIntent);
    }

    protected static boolean getOptInFlag() {
        return optInFlag;
    }

    /**
     * Maps the stored type string onto a constant, and any unmatched text such as "Custom" yields
     * Dialog. Unlike handleOptInAndPermissions2, it returns ServerControlled unchanged rather than
     * resolving it through the OD type.
     */
    protected static RalmeRa.OptInPresentationType getOptInPresentationType(OptInActivity activity) {
        String dialogType = ConfigHolder.getInstance(activity).getClientConfig().getOptInType();
        Logger.debug("RalmeRaPermissionHandler", "dialogType " + dialogType);
        return
                dialogType.equals(RalmeRa.OptInPresentationType.FullScreen.toString()) ?
                        RalmeRa.OptInPresentationType.FullScreen :
                        dialogType.equals(RalmeRa.OptInPresentationType.Dialog.toString()) ?
                                RalmeRa.OptInPresentationType.Dialog :
                                dialogType.equals(RalmeRa.OptInPresentationType.ServerControlled.toString()) ?
                                        RalmeRa.OptInPresentationType.ServerControlled :
                                        RalmeRa.OptInPresentationType.Dialog;
    }

    /**
     * Returns the config's skip-permission-checks value and also caches it in the static field
     * that showOptIn and the permission flow read.
     */
    protected static boolean isPermissionCheckRequired(OptInActivity activity) {
        skipPermissionChecks = ConfigHolder.getInstance(activity).getClientConfig().getSkipPermissionChecks();
        return (skipPermissionChecks);
    }

    /**
     * Returns the raw list straight from the client config, not the static field.
     */
    protected static ArrayList getPermissionList(OptInActivity activity) {
        return ConfigHolder.getInstance(activity).getClientConfig().getPermissionList();
    }

    public static Activity getActivity() {
        return activity;
    }

    /**
     * handleAndroidPermissions compares these two constants to derive the fullScreen flag passed
     * to PermissionCheckActivity.
     */
    public static enum OptInScreenMode {
        FullScreen,
        StockAndroid

    }
}
