/*
 * Keeps the running application as a process-wide singleton and relays state changes to the game.
 * Each setter builds a message from a fixed prefix plus its number, so setRewardIcon(3) sends
 * "VV_REWARD_ICON_3". sendToGame passes every message to one fixed game object and method through
 * UnityPlayer. getInstance returns null until onCreate has run. exitGame asks for confirmation
 * before it finishes the activity and ends the process.
 */
package com.jaltalor.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;

import app.res.R;
import com.jaltalor.ad.AdManager;
import com.jaltalor.common.AppContext;
import com.unity3d.player.UnityPlayer;

public class App extends Application {
    /** The build's flavour: 2 ads from the server config, 1 splash and float ball only, 0 neither. */
    public static int PACK_TYPE = 2;

    /** The game object and method that receive every message sent to the game. */
    private static final String GAME_OBJECT = "AndroidBridge";
    private static final String GAME_METHOD = "OnMessage";

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any activity reaches getInstance, for example the claim in
        // OnlineRewardActivity.
        instance = this;
        AppContext.setApplication(this);
    }

    public void initSdk() {
        AdManager.tag = AdManager.getUid();
    }

    /** 退出确认弹窗 */
    public void exitGame(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.exit_tip)
                .setPositiveButton(R.string.exit_ok, (dialog, which) -> {
                    activity.finish();
                    // Ending the process after finish leaves no activity or static state behind;
                    // the negative button only dismisses the dialog.
                    android.os.Process.killProcess(android.os.Process.myPid());
                })
                .setNegativeButton(R.string.exit_cancel, null)
                .show();
    }

    public void setCfgState(int state) {
        sendToGame("VV_CFG_STATE_" + state);
    }

    public void setRewardIcon(int state) {
        sendToGame("VV_REWARD_ICON_" + state);
    }

    public void grantReward(int type) {
        sendToGame("VV_REWARD_" + type);
    }

    public void reportEvent(int event) {
        sendToGame("VV_EVENT_" + event);
    }

    public static void sendToGame(String msg) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, GAME_METHOD, msg);
    }
}
