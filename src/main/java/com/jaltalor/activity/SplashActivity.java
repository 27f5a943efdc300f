/*
 * Shows a privacy agreement before the game starts. onCreate reads the "privacy_has_agreed" flag
 * from package-named SharedPreferences. If the flag is set, or App.PACK_TYPE is 0, it goes
 * straight to enterMain; otherwise it shows the agreement panel from its layout. Agreeing stores
 * the flag and continues. Disagreeing only shows a toast and leaves the panel up. enterMain
 * notifies MiCommplatform, initialises the app SDK, requests the ad config for pack type 2, then
 * launches MainActivity.
 */
package com.jaltalor.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.res.R;
import com.jaltalor.ad.AdManager;
import com.jaltalor.ad.AdManager2;
import com.jaltalor.common.AppContext;
import com.jaltalor.common.Logger;
import com.jaltalor.game.App;
import com.jaltalor.game.MainActivity;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

public class SplashActivity extends Activity {

    private static String TAG = "SplashActivity";
    protected View contentView;

    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        contentView = findViewById(R.id.showLayout);
        // This is the same file and key that onAgreeClick writes, so agreement carries over to
        // later launches.
        SharedPreferences store = AppContext.getApplication().getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
        boolean agreed = store.getBoolean("privacy_has_agreed", false);
        if (agreed || App.PACK_TYPE == 0)
            enterMain();
        else showPrivacyPolicy();
    }

    private void enterMain() {
        // The SDK is told of the agreement and initialised before the config request and before
        // MainActivity starts. finish() means back from the game does not return here.
        MiCommplatform.getInstance().onUserAgreed(this);
        AdManager2.getInstance().setActivity(this);
        App.getInstance().initSdk();
        if (App.PACK_TYPE == 2) {
            Logger.info("获取后台接口数据");
            AdManager.requestAdConfig();
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void showPrivacyPolicy() {

        TextView textV = contentView.findViewById(R.id.privacy_text);
        Button disagreeBtn = contentView.findViewById(R.id.button_disagree);
        Button agreeBtn = contentView.findViewById(R.id.button_agree);
        String str = getResources().getString(R.string.privacy);
        // The search uses the titles including their 《》 marks. Both titles must appear in the
        // privacy string, or indexOf gives -1 and setSpan rejects the range.
        int docsStart = str.indexOf("《用户协议》");
        int docsEnd = docsStart + "《用户协议》".length();
        int privStart = str.indexOf("《隐私政策》");
        int privEnd = privStart + "《隐私政策》".length();
        SpannableString ss = new SpannableString(getResources().getString(R.string.privacy));
        ForegroundColorSpan docsSpan = new ForegroundColorSpan(getResources().getColor(R.color.user_link_color));
        ss.setSpan(docsSpan, docsStart, docsEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(new WebLinkSpan(getResources().getString(R.string.userDocs)), docsStart, docsEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan privSpan = new ForegroundColorSpan(getResources().getColor(R.color.user_link_color));
        ss.setSpan(privSpan, privStart, privEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(new WebLinkSpan(getResources().getString(R.string.userPrivacyPolicy)), privStart, privEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        textV.setText(ss);
        textV.setMovementMethod(LinkMovementMethod.getInstance());
        agreeBtn.setOnClickListener(this::onAgreeClick);
        disagreeBtn.setOnClickListener(this::onDisagreeClick);
        contentView.setVisibility(View.VISIBLE);
        agreeBtn.requestFocus();
    }

    private void onAgreeClick(View view) {
        // 同意协议
        AppContext.getApplication().getSharedPreferences(AppContext.getApplication().getPackageName(), MODE_PRIVATE).edit().putBoolean("privacy_has_agreed", true).apply();
        contentView.setVisibility(View.GONE);
        enterMain();
    }

    private void onDisagreeClick(View view) {
        // 拒绝协议，提示
        Toast.makeText(getApplicationContext(), R.string.alert1, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens WebActivity with its url as the "url" extra. The empty updateDrawState drops the
     * default link colour and underline.
     */
    class WebLinkSpan extends ClickableSpan {
        String url;

        public WebLinkSpan(String u) {
            url = u;
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(SplashActivity.this, WebActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {

        }
    }
}
