/*
 * Shows the opt-in prompt and records the user's answer. onCreate first resolves the presentation
 * type, turning ServerControlled into FullScreen or Dialog from the client config's od type. It
 * sets the matching theme before super.onCreate and then builds a centred vertical layout in code,
 * holding the text and two buttons. Either button leads to onChoice, which marks the prompt as
 * shown, stores the answer in the client config, reports the click and finishes. It then hands
 * over to the runtime-permission step with the resolved type, so that step never receives
 * ServerControlled.
 */
package com.ralmera.permissions;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.intents.ConfigHolder;
import app.intents.Logger;

import com.ralmera.RalmeRa;
import com.ralmera.analytics.RalmeRaStatsReceiver;

/**
 * The opt-in screen: asks the user to let the SDK identify callers, as a dialog or full screen.
 */
public class OptInActivity extends Activity {

    private static final String logTag = OptInActivity.class.getSimpleName();
    private RalmeRa.OptInPresentationType presentationType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        presentationType = RalmeRaPermissionHandler.getOptInPresentationType(this);
        // Server controlled is resolved through the od type, as handleOptInAndPermissions2 does
        if (RalmeRa.OptInPresentationType.ServerControlled.equals(presentationType)) {
            // Example: od type 1 gives FullScreen. Any other value, 0 included, gives Dialog.
            presentationType = ConfigHolder.getInstance(this).getClientConfig().getOdType() == 1 ?
                    RalmeRa.OptInPresentationType.FullScreen : RalmeRa.OptInPresentationType.Dialog;
        }
        boolean fullScreen = RalmeRa.OptInPresentationType.FullScreen.equals(presentationType);
        // The theme is set before super.onCreate and before any view is built, so the window is
        // created with it. Set later, it would not apply.
        setTheme(fullScreen ? android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen :
                android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        super.onCreate(savedInstanceState);
        Logger.debug(logTag, "presentationType = " + presentationType);

        // 16 dp converted to pixels for this display. At density 2.0 this is 32 px, and the cast
        // drops any fraction.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);

        TextView text = new TextView(this);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        text.setText("Identify unknown callers? To show who is calling, this app looks up incoming and outgoing "
                + "numbers and uses your phone state, contacts and approximate location.");
        layout.addView(text);

        Button accept = new Button(this);
        accept.setText("Accept");
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChoice(true);
            }
        });
        layout.addView(accept);

        Button decline = new Button(this);
        decline.setText("Decline");
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChoice(false);
            }
        });
        layout.addView(decline);

        // Full screen fills the height. As a dialog, the layout wraps its content, so the dialog
        // is only as tall as the text and the buttons.
        setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Both buttons take this same path. The two choices differ only in the stored flag and in the
     * click name that is reported.
     */
    private void onChoice(boolean accepted) {
        Logger.debug(logTag, "opt in accepted = " + accepted);
        // commit writes synchronously, so the shown flag is saved before the activity finishes.
        getSharedPreferences("ralmera", MODE_PRIVATE).edit().putBoolean("optInHasBeenShown", true).commit();
        ConfigHolder.getInstance(this).getClientConfig().setOptInAccepted(accepted);
        RalmeRaStatsReceiver.sendOptinClick(this, accepted ? "optin_accepted" : "optin_declined");
        // This activity finishes before the hand-over. The permission step starts from the
        // activity that RalmeRaPermissionHandler holds, not from this one.
        finish();
        // hand on to the runtime permissions
        RalmeRaPermissionHandler.handlePermissions2(RalmeRaPermissionHandler.getActivity(),
                RalmeRaPermissionHandler.isPermissionCheckRequired(this),
                RalmeRaPermissionHandler.getPermissionList(this), presentationType, logTag);
    }
}
