/*
 * Shows the online reward screen; its claim button sends reward type 1 to the game, as
 * "VV_REWARD_1" through App, and then closes the screen.
 */
package com.jaltalor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import app.res.R;
import com.jaltalor.game.App;

/** 在线奖励：领取后发放奖励并关闭。 */
public class OnlineRewardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_reward);
        findViewById(R.id.button_claim).setOnClickListener(this::onClaimClick);
    }

    private void onClaimClick(View view) {
        App.getInstance().grantReward(1);
        finish();
    }
}
