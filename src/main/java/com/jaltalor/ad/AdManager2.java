/*
 * Keeps a registry of ad objects keyed by ad id and a table that maps each placement name to
 * groups of primary and backup ids, and turns a placement name into a chain of load-and-show
 * attempts. init binds the container views from the root view and fills both maps, so it must run
 * before any show, hide or preload call can find an ad. A show request takes group 1 of the
 * placement, rotates its primary ids by a stored show counter, appends the backups, and passes the
 * comma-joined list to loadAndShowAd. On an error, loadAndShowAd either walks the list or falls
 * back to any ad that is already loaded. The public scenario methods hide competing placements,
 * check flags in AdManager.adResponse and set the shared currentContainers/interstitialContainer
 * state before requesting, while pendingAd holds one deferred placement that showNextAd dispatches
 * and clears.
 */
package com.jaltalor.ad;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import app.res.R;

import com.petterp.floatingx.assist.FxGravity;
import com.jaltalor.common.AppContext;
import com.jaltalor.common.Dispatcher;
import com.jaltalor.common.Logger;
import com.jaltalor.game.App;
import com.jaltalor.game.JniBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AdManager2 {
    /**
     * Created lazily in getInstance, which also creates mainHandler at the same moment, so
     * mainHandler stays null until getInstance has run once.
     */
    private static AdManager2 instance;

    private static Dispatcher mainHandler; // 使用主线程Handler

    private View rootView;
    private FrameLayout hfxbContainer;
    private FrameLayout jlContainer;
    private FrameLayout hfysContainer;
    private FrameLayout cpContainer;
    private FrameLayout bannerSmallFrame;
    private FrameLayout bannerBigFrame;
    private FrameLayout fullScreenFrame;
    private FrameLayout xftbContainer;
    private FrameLayout cpInterstitialFrame;
    private FrameLayout interstitialContainer;
    private Activity activity;
    /**
     * One deferred placement name, set by setPendingAd; showNextAd matches it by substring and
     * then clears it, and some failure paths in loadAndShowAd clear it as well.
     */
    private String pendingAd;
    /**
     * Counts showInterstitial calls that passed the server check; showMore reads it to decide when
     * to insert an extra CP request and resets it to 0 when it does.
     */
    private int cpShowCount;

    // 广告位名称 -> 广告id配置
    private Map<String, String[][][]> adIdConfigs = new HashMap<>();
    // 广告id -> 广告对象
    private Map<String, BaseAd> adItems = new HashMap<>();
    /**
     * Container map for the current scenario, keyed by ad id and read by getContainer;
     * showInterstitial and the native methods replace it by reference with cpContainers,
     * nativeContainers1 or nativeContainers2, so it stays empty and returns null until one of them
     * runs.
     */
    private Map<String, FrameLayout> currentContainers = new HashMap<>();
    private Map<String, FrameLayout> cpContainers = new HashMap<>();
    private Map<String, FrameLayout> nativeContainers1 = new HashMap<>();
    private Map<String, FrameLayout> nativeContainers2 = new HashMap<>();
    /**
     * Replaced by reference with topBannerContainers or bottomBannerContainers in the big banner
     * methods; the maps are shared, not copied.
     */
    private Map<String, FrameLayout> bannerContainers = new HashMap<>();
    private Map<String, FrameLayout> topBannerContainers = new HashMap<>();
    private Map<String, FrameLayout> bottomBannerContainers = new HashMap<>();
    /**
     * showMore overwrites this with c09 + 1 before each use, so the starting value holds only
     * until the first showMore call.
     */
    private int moreInterval = 3;

    // 每组配置: [组][0] 为主用id，[组][1] 为替补id
    private String[][][] emptyAdIds = {{new String[0], new String[0]}, {new String[0], new String[0]}};
    /**
     * Group 0 here is empty and group 1 holds the two icon ids; showAd always passes index 1, so
     * the show path uses group 1, while preloadAd reads group 0 and finds nothing to update.
     */
    private String[][][] xftbAdIds = {{new String[0], new String[0]},
            {{"99b8a76d9db21b0c03999e35d57b8914", "6c4214e18b60c13b38316919d80a1fb2"}, new String[0]}};
    /**
     * JL group 1 lists the two reward ids as primaries and the two QP interstitial ids as backups,
     * so a reward chain that fails on both videos carries on with the objects registered under QP;
     * isRewardVideoReady reads group 0, which has the same primaries and no backups.
     */
    private String[][][] rewardAdIds = {{{"e7803b2ce576d069d5bbb94dc88da36e", "96ad7f5465122a23820dc574ecc953eb"}, new String[0]},
            {{"e7803b2ce576d069d5bbb94dc88da36e", "96ad7f5465122a23820dc574ecc953eb"},
            {"8825e359f6795b3419773f375ca4cadd", "dfdab05248652d481b17b240f1a2c8ae"}}};
    private String[][][] quanPingAdIds = {{{"8825e359f6795b3419773f375ca4cadd", "dfdab05248652d481b17b240f1a2c8ae"}, new String[0]},
            {{"8825e359f6795b3419773f375ca4cadd", "dfdab05248652d481b17b240f1a2c8ae"}, new String[0]}};
    private String[][][] hfysAdIds = {{new String[0], new String[0]},
            {{"b10358450b1e87d4f3f9debe486306bf", "d60368fd2ecba0c9443c186a596a40e4"}, new String[0]}};
    private String[][][] hfxbAdIds = {{new String[0], new String[0]},
            {{"324c9f7b5c3932cabed3ab19e679e692", "8fef1ff8cde0cc493f9ba00ff08c0635"}, new String[0]}};
    private String[][][] hfdbAdIds = {{new String[0], new String[0]}, {new String[0], new String[0]}};
    /**
     * CP group 1 has three template ids as primaries and a single backup id, which init registers
     * as an InterstitialAd with false as its last argument.
     */
    private String[][][] cpAdIds = {{new String[0], new String[0]},
            {{"5d7ec56c1cb99b46fd40ff478c053e4f", "0fcb32ca2d70da589df33434d14a6fe3",
            "6b0708caa5ecb215a6abf4a2b46e5bb7"}, {"586f2c7a66ccf555a516c3ce447cb03b"}}};
    /**
     * YS1 reuses the CP template ids: group 0 holds the first two, which showColdStartAd preloads,
     * and group 1 holds all three.
     */
    private String[][][] ys1AdIds = {{{"5d7ec56c1cb99b46fd40ff478c053e4f", "0fcb32ca2d70da589df33434d14a6fe3"}, new String[0]},
            {{"5d7ec56c1cb99b46fd40ff478c053e4f", "0fcb32ca2d70da589df33434d14a6fe3",
            "6b0708caa5ecb215a6abf4a2b46e5bb7"}, new String[0]}};
    /**
     * Spacing for the full-screen placement; showFullScreen uses quanPingInterval + 1 as its
     * modulus, so 0 shows on every counted request and -1 turns the placement off.
     */
    private int quanPingInterval = 0;

    // 悬浮球相关配置
    private int rightOffsetX = 0;
    /**
     * Right-side float settings exposed through getFloatGravity and getFloatMargin; margins are
     * kept in dp and converted to pixels on read.
     */
    private int rightOffsetY = 210;
    private FxGravity rightGravity = FxGravity.RIGHT_OR_TOP;
    private int rightMarginDefault = 90;
    private int rightMargin1 = 0;
    private int rightMargin2 = 0;
    private int rightMargin3 = 0;
    /**
     * Left-side settings read through getXftbGravity and getXftbMargin, with the same dp-to-pixel
     * conversion.
     */
    private int leftOffsetX = 0;
    private int leftOffsetY = 200;
    private FxGravity leftGravity = FxGravity.LEFT_OR_TOP;
    private int leftMarginDefault = 160;
    private int leftMargin1 = 0;
    private int leftMargin2 = 0;
    private int leftMargin3 = 0;

    /**
     * Double-checked creation under the class lock; the inner null check stops two threads that
     * both saw null from each building an instance.
     */
    public static AdManager2 getInstance() {
        if (instance == null) {
            synchronized (AdManager2.class) {
                if (instance == null) {
                    instance = new AdManager2();
                    mainHandler = new Dispatcher(Looper.getMainLooper());  // 初始化主线程Handler
                }
            }
        }

        return instance;
    }

    /**
     * Replaces the shared BaseAd.runner with a new main-looper dispatcher, as init does, and swaps
     * the activity without touching the views or the ad registry.
     */
    public void bindActivity(Activity act){
        // 不同广告的使用 runner 对象
        BaseAd.runner = new Dispatcher(Looper.getMainLooper());
        activity=act;
    }

    // 悬浮球相关配置 -------------Start
    public FxGravity getFloatGravity() {
        return rightGravity;
    }

    /**
     * Index 0 maps to the default margin and 1 to 3 to the numbered margins, each converted from
     * dp to pixels; any other index yields the pixel value of 0 dp. With the defaults, index 0
     * converts 90 dp and indexes 1 to 3 convert 0 dp.
     */
    public int getFloatMargin(int index) {
        switch (index) {
            case 0:
                return AppContext.dpToPx(App.getInstance(), rightMarginDefault);
            case 1:
                return AppContext.dpToPx(App.getInstance(), rightMargin1);
            case 2:
                return AppContext.dpToPx(App.getInstance(), rightMargin2);
            case 3:
                return AppContext.dpToPx(App.getInstance(), rightMargin3);
            default:
                return AppContext.dpToPx(App.getInstance(), 0.0F);
        }
    }

    public FxGravity getXftbGravity() {
        return leftGravity;
    }

    /**
     * Same index rules as getFloatMargin.
     */
    public int getXftbMargin(int index) {
        // Index 0 converts leftMarginDefault, 160 dp by default, and indexes 1 to 3 convert the
        // numbered left margins, 0 dp by default.
        switch (index) {
            case 0:
                return AppContext.dpToPx(App.getInstance(), leftMarginDefault);
            case 1:
                return AppContext.dpToPx(App.getInstance(), leftMargin1);
            case 2:
                return AppContext.dpToPx(App.getInstance(), leftMargin2);
            case 3:
                return AppContext.dpToPx(App.getInstance(), leftMargin3);
            default:
                return AppContext.dpToPx(App.getInstance(), 0.0F);
        }
    }


    // 悬浮球相关配置 -------------End
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Must run before any show, hide or preload, because until then adItems and adIdConfigs are
     * empty and every lookup fails. findViewById returns null for an id missing from rootView,
     * which leaves that container field null.
     */
    public void init(Activity activity, View rootView) {
        // 不同广告的使用 runner 对象
        BaseAd.runner = new Dispatcher(Looper.getMainLooper());

        this.activity = activity;
        this.rootView = rootView;
        hfxbContainer = rootView.findViewById(R.id.hfxb_container);
        xftbContainer = rootView.findViewById(R.id.xftb_container);
        jlContainer = rootView.findViewById(R.id.rwd_container);
        hfysContainer = rootView.findViewById(R.id.hfys_container);
        cpContainer = rootView.findViewById(R.id.cp_container);
        bannerSmallFrame = rootView.findViewById(R.id.ad_native_frame_small_banner);
        bannerBigFrame = rootView.findViewById(R.id.ad_native_frame_big_banner);
        fullScreenFrame = rootView.findViewById(R.id.full_screen_frame);
        cpInterstitialFrame = rootView.findViewById(R.id.cp_int_frame);

        // 清理数据
        adIdConfigs.clear();
        // Both maps are cleared so that a repeated init rebuilds them. The per-id container maps
        // are not cleared, but the same keys are put again, so their entries end up pointing at
        // the new views.
        adItems.clear();

        // KP...KP...KP...KP...KP...KP...KP...KP...KP...KP...KP.........KP...KP...KP...KP...KP...KP...KP...KP...KP...KP...KP...KP...KP...KP...KP...KP...KP...KP...KP...KP...KP...KP...KP...KP...KP...KP...KP...KP...

        adIdConfigs.put("KP", emptyAdIds);

        // XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...XFTB...

        adIdConfigs.put("XFTB", xftbAdIds);

        // Each ad object is registered under its own id, which must match an id in the placement's
        // config; when a chain reaches a config id with no object registered here, loadAndShowAd
        // returns false.
        IconAd ad_xftb2 = new IconAd("XFTB", "99b8a76d9db21b0c03999e35d57b8914", 600000L, xftbContainer);
        adItems.put("99b8a76d9db21b0c03999e35d57b8914", ad_xftb2);

        IconAd ad_xftb3 = new IconAd("XFTB", "6c4214e18b60c13b38316919d80a1fb2", 600000L, xftbContainer);
        adItems.put("6c4214e18b60c13b38316919d80a1fb2", ad_xftb3);

        // HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB...HFXB

        adIdConfigs.put("HFXB", hfxbAdIds);
        // Both HFXB banners draw into the same hfxbContainer and take a smaller numeric argument
        // than the other ad objects.
        BannerAd ad_hfxb = new BannerAd("HFXB", "324c9f7b5c3932cabed3ab19e679e692", 300000L, hfxbContainer);
        adItems.put("324c9f7b5c3932cabed3ab19e679e692", ad_hfxb);

        BannerAd ad_hfxb2 = new BannerAd("HFXB", "8fef1ff8cde0cc493f9ba00ff08c0635", 300000L, hfxbContainer);
        adItems.put("8fef1ff8cde0cc493f9ba00ff08c0635", ad_hfxb2);


        // HFDB...

        adIdConfigs.put("HFDB", hfdbAdIds);

        // JL...JL...JL...JL...JL...JL...JL...JL...JL...JL...JL...JL...JL...JL...JL...JL...JL...JL...JL...JL...JL...JL...JL...JL...JL...JL...JL...JL...JL...JL...JL...JL...JL...JL...
        adIdConfigs.put("JL", rewardAdIds);
        // Reward videos take no container, unlike the banner and template ads.
        RewardVideo ad_jl = new RewardVideo("JL", "e7803b2ce576d069d5bbb94dc88da36e", 600000L);
        adItems.put("e7803b2ce576d069d5bbb94dc88da36e", ad_jl);

        RewardVideo ad_jl1 = new RewardVideo("JL", "96ad7f5465122a23820dc574ecc953eb", 600000L);
        adItems.put("96ad7f5465122a23820dc574ecc953eb", ad_jl1);

        // CP...CP...CP...CP...CP...CP...CP...CP...CP...CP......

        adIdConfigs.put("YS1", ys1AdIds);
        adIdConfigs.put("CP", cpAdIds);
        // The three template ads get both cpContainer and cpInterstitialFrame and appear in the CP
        // and YS1 configs alike, so showing either placement draws on the same objects.
        NativeTemplateAd ad_int = new NativeTemplateAd("CP", "5d7ec56c1cb99b46fd40ff478c053e4f", 600000L, cpContainer, cpInterstitialFrame);
        adItems.put("5d7ec56c1cb99b46fd40ff478c053e4f", ad_int);

        NativeTemplateAd ad_int1 = new NativeTemplateAd("CP", "0fcb32ca2d70da589df33434d14a6fe3", 600000L, cpContainer, cpInterstitialFrame);
        adItems.put("0fcb32ca2d70da589df33434d14a6fe3", ad_int1);

        NativeTemplateAd ad_int2 = new NativeTemplateAd("CP", "6b0708caa5ecb215a6abf4a2b46e5bb7", 600000L, cpContainer, cpInterstitialFrame);
        adItems.put("6b0708caa5ecb215a6abf4a2b46e5bb7", ad_int2);

        // Seeds the shared CPYS_SHOW counter with the current time modulo 100 (0 to 99), so the
        // CP/YS rotation starts at a varying offset. For example, a seed of 41 with three
        // primaries starts at 41 % 3 = 2, the third id.
        AdManager.setCount("CPYS_SHOW", (int) (System.currentTimeMillis() % 100));

        // These three maps let getContainer give a different frame for the same ad id per
        // scenario: cpContainer while the interstitial is active, the small banner frame for
        // native 1 and the big banner frame for native 2.
        cpContainers.put("5d7ec56c1cb99b46fd40ff478c053e4f", cpContainer);
        cpContainers.put("0fcb32ca2d70da589df33434d14a6fe3", cpContainer);
        cpContainers.put("6b0708caa5ecb215a6abf4a2b46e5bb7", cpContainer);

        nativeContainers1.put("5d7ec56c1cb99b46fd40ff478c053e4f", bannerSmallFrame);
        nativeContainers1.put("0fcb32ca2d70da589df33434d14a6fe3", bannerSmallFrame);
        nativeContainers1.put("6b0708caa5ecb215a6abf4a2b46e5bb7", bannerSmallFrame);

        nativeContainers2.put("5d7ec56c1cb99b46fd40ff478c053e4f", bannerBigFrame);
        nativeContainers2.put("0fcb32ca2d70da589df33434d14a6fe3", bannerBigFrame);
        nativeContainers2.put("6b0708caa5ecb215a6abf4a2b46e5bb7", bannerBigFrame);
        // HFYS...HFYS...HFYS...HFYS...HFYS...HFYS...HFYS...HFYS...HFYS...HFYS...HFYS...HFYS...HFYS...HFYS...HFYS...HFYS...HFYS...HFYS...HFYS
        adIdConfigs.put("HFYS", hfysAdIds);
        NativeBannerAd ad_hfys = new NativeBannerAd("HFYS", "b10358450b1e87d4f3f9debe486306bf", 600000L, hfysContainer);
        adItems.put("b10358450b1e87d4f3f9debe486306bf", ad_hfys);

        NativeBannerAd ad_hfys2 = new NativeBannerAd("HFYS", "d60368fd2ecba0c9443c186a596a40e4", 600000L, hfysContainer);
        adItems.put("d60368fd2ecba0c9443c186a596a40e4", ad_hfys2);

        // Same time-based seeding for the HFYS rotation counter.
        AdManager.setCount("HFYS_SHOW", (int) (System.currentTimeMillis() % 100));

        // QP...QP...QP...QP...QP...QP...QP...QP...QP...QP...QP...QP...QP...QP...QP...QP...QP...QP...QP...QP...QP...QP...QP...QP...QP...QP...QP...

        adIdConfigs.put("QP", quanPingAdIds);
        // The two QP objects are built with true and the CP backup below with false; both QP ids
        // also act as JL backups.
        InterstitialAd ad_qp = new InterstitialAd("QP", "8825e359f6795b3419773f375ca4cadd", 600000L, true);
        adItems.put("8825e359f6795b3419773f375ca4cadd", ad_qp);

        InterstitialAd ad_qp2 = new InterstitialAd("QP", "dfdab05248652d481b17b240f1a2c8ae", 600000L, true);
        adItems.put("dfdab05248652d481b17b240f1a2c8ae", ad_qp2);

        InterstitialAd ad_cp = new InterstitialAd("CP", "586f2c7a66ccf555a516c3ce447cb03b", 600000L,false);
        adItems.put("586f2c7a66ccf555a516c3ce447cb03b", ad_cp); // 用来加载cp插屏广告的，加载成功之后才行


    }

    /**
     * Resets every registered ad whose isShown is true, whatever its placement; pendingAd and the
     * container state are left as they are.
     */
    public void hideAllAds() {
        Logger.d("hideAllAd");
        for (String posId:adItems.keySet()) {
            BaseAd ad = adItems.get(posId);
            if (ad!=null && ad.isShown()) {
                Logger.d("hideAllAd "+ad.placementId);
                ad.reset();
            }
        }
    }


    /**
     * 根据adName来隐藏广告
     * */
    public void hideAd(String adName) {
        Logger.d(String.format(Locale.getDefault(),"hideAd %s", adName));
        if (TextUtils.isEmpty(adName)) return;
        for (String posId : adItems.keySet()) {
            BaseAd ad = adItems.get(posId);
            boolean sameOne= false;

            // CP, YS1 and YS2 count as one placement here, so hiding any of them resets every
            // shown ad whose effective id is one of the three; hideAd("CP") also resets a shown
            // YS1 ad.
            if(isInterstitialType(adName) && isInterstitialType(ad.getEffectiveId()) ){
                // 如果都是插屏类型，也认为是同一个广告位
                sameOne = true;
            }

            // Other ads match only on an exact effective id, and only ads that are currently shown
            // are reset.
            if (ad != null&&ad.getEffectiveId()!=null && (ad.getEffectiveId().equals(adName)||sameOne) ) {
                Logger.d("posId:"+posId+", adPosName:"+ad.getEffectiveId());
                if (ad.isShown()) ad.reset();
            }
        }
    }

    /**
     * Matches effective ids formed by the name followed by the index, so "HFXB" with 2 matches
     * only "HFXB2"; the interstitial grouping of hideAd does not apply.
     */
    public void hideAdAt(String adName, int index) {
        Logger.d(String.format(Locale.getDefault(),"hideAd %s --> %d", adName, index));
        if (TextUtils.isEmpty(adName)) return;
        for (String posId : adItems.keySet()) {
            BaseAd ad = adItems.get(posId);
            if (ad.getEffectiveId().equals(adName+index)) {
                if (ad.isShown()) ad.reset();
            }
        }
    }

    /**
     * Always asks for group 1 of the placement's config and passes no listener, so failures are
     * only logged and reported.
     */
    public boolean showAd(String adName) {
        Logger.d(String.format(Locale.getDefault(),"showAd %s", adName));
        return showAdInternal(adName, 1, null);
    }

    /**
     * These names share the CPYS show counter and are treated by hideAd as one placement.
     */
    private boolean isInterstitialType(String adName){
        if (TextUtils.isEmpty(adName)) return false;
        return adName.equals("CP") || adName.equals("YS1") || adName.equals("YS2") ;
    }

    /**
     * 核心函数-广告显示逻辑
     *
     * @param adName 广告位名称
     * @param index  请求单元索引
     * @param listener 广告监听器
     */
    public boolean showAdInternal(String adName, int index,final AdListener listener) {
        // Because CP, YS1 and YS2 share one counter, CPYS_SHOW, a show of any of them advances the
        // rotation offset for all three.
        String tag=adName;
        if(isInterstitialType(adName)){
            // 如果都是插屏类型，也认为是同一个广告位
            tag="CPYS";
        }

        Logger.d(String.format(Locale.getDefault(),"showAd %s --> %d", adName, index));
        // Read before the increment below, so this call rotates by the old value and the next call
        // sees one more.
        final int showCount = AdManager.getCount(tag+"_SHOW");
        if (!adIdConfigs.containsKey(adName)) {
            Logger.d(String.format(Locale.getDefault(),"showAd 没有这个类型:%s", adName));
            return false;
        }

        String[][][] adIds = adIdConfigs.get(adName);// 三维数组：[index][0] 主用posId，[index][1] 备用组

        if (adIds == null || adIds.length == 0) {
            Logger.d("showAd adIds is empty");
            return false;
        }

        // Every config holds two groups, so index 0 and 1 pass this check and anything larger
        // returns false.
        if (index >= adIds.length) {
            Logger.d(String.format(Locale.getDefault(),"showAd adIds len:%d <= index:%d", adIds.length, index));
            return false;
        }

        List<String> adIdsLocal = new ArrayList<>();

        // Rotation example: three CP primaries with showCount 5 start at 5 % 3 = 2, giving the
        // order third, first, second.
        String[] primaryIds = rotateAdIds(adIds[index][0],showCount); // adIds[index][0]主要广告，所有id的数组

        Collections.addAll(adIdsLocal,primaryIds);
        Logger.d("showAd zhuli list len:"+adIdsLocal.size());

        // Backups are appended after the rotated primaries in fixed order and are never rotated,
        // so they always come last in the list.
        if (adIds[index].length > 1 && adIds[index][1].length > 0) { // 备用数组，备用ud
            String[] backupIds = adIds[index][1];

            if (backupIds.length > 0) {
                for (String s : backupIds) {
                    adIdsLocal.add(s);
                }

                Logger.d("showAd zhuli+tibu len:"+adIdsLocal.size());

                String storePlacementId = "";

                // The placementId of the first rotated primary is copied into overrideId on each
                // registered backup; when there are no primaries or the first one is unregistered,
                // it stays empty and overrideId is left unchanged.
                if (primaryIds.length>0&&adItems.containsKey(primaryIds[0])){
                    BaseAd ad = adItems.get(primaryIds[0]);
                    storePlacementId = ad.placementId;
                }


                for (String id : backupIds) {
                    if(adItems.containsKey(id)){
                        BaseAd ad = adItems.get(id);
                        // 重置备用广告

                        if (ad!=null) {
                            // A backup that is still shown from an earlier chain is reset before
                            // it is reused.
                            if (ad.isShown()) ad.reset();
                        }

                        if (ad!=null&&storePlacementId!=null&&storePlacementId.length() > 0) {
                            ad.overrideId=storePlacementId; // 固化使用zhuli的posid
                        }
                    }

                }

            }
        }

        // Incremented even if the load below fails, so a failed request still moves the next
        // rotation on by one.
        AdManager.incrementCount(tag+"_SHOW");


        Logger.d("showAd tag:"+tag);

        // 如果有预加载的，则过滤掉预加载的广告id
        if(isInterstitialType(adName)||"HFYS".equals(adName)){
            String preloadedId="";
            for (String s : adIdsLocal) {
                if (adItems.containsKey(s)) {
                    BaseAd ad = adItems.get(s);
                    if(ad!=null&&ad.isReady()){
                        Logger.d("showAd hasPreload:"+ad.adUnitId);
                        preloadedId=ad.adUnitId;
                    }
                }
            }

            List<String> adIdsLoads = new ArrayList<>(adIdsLocal); // 插屏和横幅的待请求列表

            if(TextUtils.isEmpty(preloadedId)){
                adIdsLoads.remove(adIdsLocal.get(0));
            }else{
                adIdsLoads.remove(preloadedId);
            }
        }
        // 横幅和 插屏广告，失败一次，就不会再请求了
        boolean retry = true;
        // CP, YS1, YS2 and HFYS run without retry: on an error the list is not walked; instead the
        // first ready ad found is shown, as onError below does.
        if(isInterstitialType(adName)||"HFYS".equals(adName)){
            retry = false;
        }

        // The chain always starts at position 0, which is the first rotated primary, or the first
        // backup when there are no primaries.
        return loadAndShowAd(0, joinIds(",",adIdsLocal), listener, retry);
    }

    /**
     * Joins with the separator, falling back to a comma when the separator is empty; a null or
     * empty list gives an empty string, and [a, b] with "," gives "a,b".
     */
    private String joinIds(String separator,List<String> arr){
        if (arr == null || arr.size() == 0) return "";
        if(TextUtils.isEmpty(separator)){
            separator=",";
        }

        int len = arr.size();

        StringBuilder stringBuilder = new StringBuilder();
        for (int i=0;i<len;i++){
            stringBuilder.append(arr.get(i));
            if(i<len-1){
                stringBuilder.append(separator);
            }
        }

        return stringBuilder.toString();
    }

    // ######################## 播放激励视频 ########################
    public boolean isRewardVideoReady() {
        // Reads the group 0 primaries and returns true if any of them is ready; every ad that is
        // not ready is asked to update, so a call also starts loading even when another ad is
        // already ready.
        String[] adIds = rewardAdIds[0][0];

        boolean result=false;
        for (String id : adIds) {
            if(adItems.containsKey(id)){
                BaseAd ad = adItems.get(id);

                if(ad != null) {
                    if(ad.isReady()){
                        result=true;
                    }else{
                        ad.update();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Goes through showAd, so it uses JL group 1 with the QP backups and no listener.
     */
    public void showRewardVideo() {
        Logger.d("showRewardVideoAd");
        showAd("JL");
    }

    /**
     * 预加载指定广告位
     */
    public boolean preloadAd(String adName, int index) {
        Logger.d(String.format(Locale.getDefault(),"preloadAd %s --> %d", adName, index));
        AdManager.getCount(adName+"_SHOW");

        if (!adIdConfigs.containsKey(adName)) {
            Logger.d(String.format(Locale.getDefault(),"showAd 没有这个类型广告:%s ", adName));
            return false;
        }

        String[][][] adIds = adIdConfigs.get(adName);

        if (adIds == null || adIds.length == 0) {
            Logger.d("preloadAd adIds is empty");
            return false;
        }

        // Always uses group 0 of the config. Here index picks between that group's primary list
        // (0) and backup list (1), unlike showAdInternal, where index picks the group;
        // preloadAd("YS1", 0) updates the first two template ids that are not ready.
        String[][] preloadIdsArr = adIds[0]; // 第一维数组

        if (preloadIdsArr.length == 0) {
            Logger.d("preloadAd preloadIds is empty");
            return false;
        }

        if (index >= preloadIdsArr.length) {
            Logger.d(String.format(Locale.getDefault(),"preloadAd preloadIds len:%d <= index:%d", adIds.length, index));
            return false;
        }

        String[] preloadIds = preloadIdsArr[index];

        for (String id : preloadIds) {
            if(adItems.containsKey(id)){
                BaseAd ad = adItems.get(id);
                if(ad != null) {
                    if(!ad.isReady()) ad.update();
                }
            }
        }

        // Returns true once the index is valid, even when no id was registered or every ad was
        // already ready.
        return true;
    }

    /**
     * 广告请求相关函数
     */
    private boolean loadAndShowAd(int index, String posIds,  AdListener listener, boolean retry) {

        Logger.d("loadAndShowAd:"+index+","+posIds);
        if(posIds == null
                ||posIds.length()==0
        ) {
            Logger.d("loadAndShowAd posIds==null||posIds.length()==0");
            return false;
        }


        // The id list is parsed again from the string on each step; index is the position to try
        // now, and each retry calls back with index + 1.
        List<String> ids = Arrays.asList(posIds.split(","));
        // 先检查索引是否越界，避免不必要的切换 
        if (index >= ids.size()) return false;


        String adPosId = ids.get(index); // 通过索引来取广告位Id

        // 广告位ID为null时直接返回
        if (adPosId == null) {
            Logger.d("loadAndShowAd posId is null");
            return false;
        }
        // An id with no registered object ends the chain here with false, without trying the later
        // ids.
        BaseAd ad = adItems.get(adPosId);

        if (ad == null) {
            Logger.d("loadAndShowAd ad is null");
            return false;
        }

        // Returns true as soon as show has been called, before any outcome; success or failure
        // reaches the caller only through the listener.
        ad.show(new AdListener() {

            @Override
            public void onLoaded() {
                Logger.d("onReqSucceed:"+ad.getEffectiveId()+","+ad.adUnitId);

                if (listener != null) {
                    listener.onLoaded();
                }
            }

            @Override
            public void onError(int code, String message) {
                Logger.d("onReqFailed:"+ad.getEffectiveId()+","+ad.adUnitId+","+code+","+message);
                // In retry mode the next id is tried 100 ms later on BaseAd.runner. After the last
                // id fails, the failure time goes into BaseAd.lastShowTimes, the error is reported
                // with state 2, and the caller's listener, if present, gets onError.
                if (retry) {
                    if(index + 1 < ids.size()){
                        // 延迟后请求下一个广告位
                        BaseAd.runner.postDelayed(() -> retryLoad(index,posIds,listener, retry), 100L);
                    }else{
                        BaseAd.lastShowTimes.put(ad.getEffectiveId(), System.currentTimeMillis());
                        AdManager.reportPosStateIgnoringError(ad.getEffectiveId(), 2,code+":"+ message);
                        // pendingAd is cleared only when a listener is present; with none, as in
                        // calls from showAd, the pending placement survives the failure.
                        if (listener!=null) {
                            // 重置待显示广告
                            clearPendingAd();
                            listener.onError(code, message);
                        }
                    }
                }else{
                    // 非重试模式，直接去看有没有可以展示的，如果有，则展示
                    for (String id : ids) {
                        // In no-retry mode the first ready ad in list order is shown with the
                        // caller's listener directly, so its later callbacks skip this wrapper's
                        // logging and reporting; if none is ready, pendingAd is cleared and no
                        // error reaches the listener.
                        if(adItems.containsKey(id)){
                            BaseAd ad = adItems.get(id);
                            if(ad!=null && ad.isReady()){
                                ad.show(listener);
                                return;
                            }
                        }
                    }
                    clearPendingAd();
                }
            }

            // Moves one step further down the same id string, keeping the same listener and mode.
            private void retryLoad(int index, String posIds, AdListener listener, boolean retry) {
                loadAndShowAd(index + 1, posIds, listener, retry);
            }

            @Override
            public void onShow() {
                Logger.d("onShowSucceed:"+ad.getEffectiveId()+","+ad.adUnitId+","+ad.tipText);
                // XFTB shows are not reported; every other placement reports state 1 together with
                // the ad's tip text.
                if (!"XFTB".equals(ad.getEffectiveId())) {
                    // 上传 广告有展示返回
                    AdManager.reportPosState(ad.getEffectiveId(), 1, "", ad.tipText);
                }
                if (listener!=null) listener.onShow();
            }

            @Override
            public void onClick() {
                Logger.d("onClicked:"+ad.getEffectiveId()+","+ad.adUnitId);

                // Clicks report code 4 and closes report code 3, both before forwarding to the
                // caller's listener.
                AdManager.reportPosSimple(ad.getEffectiveId(),4);

                if (listener!=null) listener.onClick();
            }

            @Override
            public void onClose() {

                Logger.d("onClosed:"+ad.getEffectiveId()+","+ad.adUnitId);


                AdManager.reportPosSimple(ad.getEffectiveId(),3);

                if (listener!=null) listener.onClose();
            }
        });

        return true;
    }

    /**
     * Returns a new array rotated left by index modulo length, where element i is adIds[(i +
     * index) % len]; for [a, b, c] and index 4 the start is 4 % 3 = 1, giving [b, c, a]. A
     * negative index or an empty array returns the input array itself.
     */
    private String[] rotateAdIds(String[] adIds, int index) {
        Logger.d("getAdIds index:" + index);
        Logger.d("getAdIds:" + String.join("--", adIds));

        if (index < 0 || adIds == null || adIds.length == 0) return adIds;
        int len = adIds.length;
        String[] newArr = new String[len];
        for (int i = 0; i < len; i++) {
            newArr[i] = adIds[(i+index) % len];
        }

        Logger.d("getAdIds:" + String.join("==", newArr));

        return newArr;
    }

    public void setPendingAd(String ad) {
        this.pendingAd = ad;
    }

    /**
     * Looks up the frame for an ad id in whichever map the last scenario method selected; returns
     * null before any of them runs or for an unknown id.
     */
    public FrameLayout getContainer(String placementId) {
       return currentContainers.get(placementId);
    }

    /**
     * showInterstitial sets this to cpInterstitialFrame, and the native methods set it to null.
     */
    public FrameLayout getInterstitialContainer() {
        return interstitialContainer;
    }

    public void hideInterstitialContainer() {
        if (interstitialContainer != null) interstitialContainer.setVisibility(View.GONE);
    }

    /**
     * 公共函数-品类1广告接口
     */
    public void showNativeBannerAds() {
        // When the response is valid and c05 is 0, the native banner is switched off; without a
        // valid response the check is skipped and the banner is requested.
        if(AdManager.isAdValid()&&AdManager.adResponse.data.c05==0){
            Logger.i("后台：【横幅原生】广告关闭");
            return;
        }

        Logger.i("显示【横幅原生】广告");
        // Competing banners are hidden first, and HFYS itself too, so a shown HFYS ad is reset
        // before the new request.
        hideAd("HFXB");
        hideAd("HFDB");
        hideAd("HFYS");
        showAd("HFYS");
    }

    /**
     * 公共函数-品类1广告接口
     */
    public void showSmallBanner() {
        // No server flag is checked for the small banner, unlike the other banner methods.
        Logger.i("显示【横幅小banner】广告");
        hideAd("HFYS");
        hideAd("HFDB");
        showAd("HFXB");
    }

    public void showBigBanner() {
        if (AdManager.isAdValid()&&AdManager.adResponse.data.c05==0){
            Logger.i("后台：【横幅大banner】广告关闭");
            return;
        }

        Logger.i("显示【横幅大banner】广告");
        hideAd("HFYS");
        hideAd("HFXB");
        showAd("HFDB");
    }

    public void showBigBannerTop() {
        if (AdManager.isAdValid()&&AdManager.adResponse.data.c05==0){
            Logger.i("后台：【横幅大banner】广告关闭");
            return;
        }

        // Points bannerContainers at the top map before the request; showBigBannerBottom does the
        // same with the bottom map.
        bannerContainers = topBannerContainers;

        Logger.i("显示【横幅大banner-上】广告");
        hideAd("HFYS");
        hideAd("HFXB");
        showAd("HFDB");
    }

    public void showBigBannerBottom() {
        if (AdManager.isAdValid()&&AdManager.adResponse.data.c05==0){
            Logger.i("后台：【横幅大banner】广告关闭");
            return;
        }

        bannerContainers = bottomBannerContainers;

        Logger.i("显示【横幅大banner-下】广告");
        hideAd("HFYS");
        hideAd("HFXB");
        showAd("HFDB");
    }

    public void showInterstitial() {
        // c03 switches the interstitial; with a valid response and c03 at 0 the method returns
        // early and cpShowCount is left unchanged.
        if (AdManager.isAdValid()&&AdManager.adResponse.data.c03==0){
            Logger.i("后台：【插屏】广告关闭");
            return;
        }

        // The container state is set before the request, so from this point getContainer and
        // getInterstitialContainer return the CP frames.
        currentContainers = cpContainers;

        interstitialContainer = cpInterstitialFrame;

        Logger.i("显示【插屏】广告");
        hideAd("YS1");
        hideAd("CP");
        hideAd("HFDB");

        showCpAd();

        // Counted even when the request fails, because showCpAd's result is not checked.
        cpShowCount++;
    }

    public void showNativeAd1() {
        // c04 gates both native placements.
        if(AdManager.isAdValid()&&AdManager.adResponse.data.c04==0){
            Logger.i("后台：【原生1】广告关闭");
            return;
        }

        // Native 1 puts the template ads in the small banner frame and clears
        // interstitialContainer; showXftbAd and showAfterHotStart compare currentContainers with
        // nativeContainers1 to skip the small banner while this layout is active.
        currentContainers = nativeContainers1;
        interstitialContainer = null;

        Logger.i("显示【原生1】广告");
        hideAd("HFXB");
        hideAd("CP");
        hideAd("HFYS");
        hideAd("HFDB");
        showAd("YS1");
    }

    public void showNativeAd2() {
        if(AdManager.isAdValid()&&AdManager.adResponse.data.c04==0){
            Logger.i("后台：【原生2】广告关闭");
            return;
        }

        // Native 2 picks the big banner frame for the same template ids and, unlike native 1,
        // leaves a shown HFXB banner in place.
        currentContainers = nativeContainers2;
        interstitialContainer = null;

        Logger.i("显示【原生2】广告");
        hideAd("CP");
        hideAd("HFYS");
        hideAd("HFDB");
        showAd("YS2");
    }

    /**
     * 显示其他广告-插屏
     */
    public void showMore() {
        Logger.d("showMore");
        // Example with c09 = 2: moreInterval becomes 3, and the extra CP request fires once
        // cpShowCount reaches 3, after which the count resets to 0. With c09 = 0 the product is 0
        // and showNextAd always runs.
        moreInterval = AdManager.adResponse.data.c09 + 1;
        if (AdManager.adResponse.data.c09 * cpShowCount > 0 && (cpShowCount % moreInterval == 0)) {
            Logger.d("showMore cpAdCount");
            cpShowCount = 0;
            pendingAd = "";
            // The CP request runs 500 ms later on the main dispatcher, and pendingAd is cleared,
            // so the deferred placement is dropped on this path.
            mainHandler.postDelayed(this::showCpAd, 500);
        } else {
            Logger.d("showMore showNextAd");
            showNextAd();
        }
    }

    /**
     * 显示CP广告
     */
    private void showCpAd() {
        // Shows through the CP config, so the ids rotate on the shared CPYS counter.
        showAd("CP");
    }

    public void showNextAd() {
        Logger.d("showNextAd nextAd="+pendingAd);
        // Substring tests run in this order and only the first match fires, so a value holding
        // several names triggers only the earliest branch; "HFYS_CP", for example, shows only the
        // native banner.
        if (!TextUtils.isEmpty(pendingAd)) {
            if (pendingAd.contains("HFYS")) {
                showNativeBannerAds();
            } else if (pendingAd.contains("HFXB")) {
                showSmallBanner();
            } else if (pendingAd.contains("HFDB")) {
                showBigBanner();
            } else if (pendingAd.contains("CP")) {
                showInterstitial();
            } else if(pendingAd.contains("YS1")){
                showNativeAd1();
            } else if(pendingAd.contains("YS2")){
                showNativeAd2();
            } else if(pendingAd.contains("ZXJL") && activity instanceof JniBridge){
                ((JniBridge) activity).sendMsg("VV_SHOW_ZXJL");
            }

            // Cleared even when no branch matched.
            pendingAd = "";
        }
    }

    public void clearPendingAd() {
        pendingAd = "";
    }

    /**
     * 退出游戏，判断是否有插屏广告要弹出
     */
    public boolean exitGame() {
        // Incremented before reading, so the first exit sees 1. With c12 non-zero, the
        // interstitial shows on exits 1, 3, 5 and so on. App.getInstance().exitGame(activity)
        // runs on every path.
        AdManager.incrementCount("exitGame");
        int exitCount = AdManager.getCount("exitGame");

        // 是否开启了窗口广告
        if(AdManager.adResponse.data.c12 != 0){
            if(exitCount % 2 == 1){
                // 展示窗口广告
                showInterstitial();

                App.getInstance().exitGame(activity);

                return true;
            } else {
                App.getInstance().exitGame(activity);
                return false;
            }
        } else {
            App.getInstance().exitGame(activity);
            return false;
        }

    }


    /**
     * 显示冷启动广告
     */
    public boolean showColdStartAd() {
        // Requests the interstitial now and preloads the YS1 group 0 primaries. After 10 s it
        // shows the floating icon ad and, unless native 1 is the active layout, the small banner;
        // the method always returns true.
        Logger.i("显示冷启动广告");

        showInterstitial();

        preloadAd("YS1", 0);

        mainHandler.postDelayed(this::showXftbAd, 10 * 1000); // 10秒

        return true;
    }

    private void showXftbAd(){
        showAd("XFTB");

        // The reference comparison tells which scenario method last set currentContainers, since
        // each one assigns a distinct map.
        if (currentContainers!=nativeContainers1) {
            showSmallBanner();
        }
    }


    /**
     * 显示热启动广告
     */
    public boolean showHotStartAd() {
        // Hides every shown ad now and requests the follow-up ads 1 s later on mainHandler, which
        // exists because getInstance created it; always returns true.
        Logger.i("显示热启动广告");

        hideAllAds();

        mainHandler.postDelayed(this::showAfterHotStart, 1000);

        return true;
    }

    /**
     * Same tail as showXftbAd, preceded by an interstitial request.
     */
    private void showAfterHotStart(){
        showInterstitial();

        showAd("XFTB");

        if (currentContainers!=nativeContainers1) {
            showSmallBanner();
        }

    }

    /**
     * 显示全屏幕广告（间隔全屏幕）
     */
    public boolean showFullScreen(boolean preCheck) {
        // A real request (preCheck false) counts itself in QP_REQ first, while a pre-check only
        // predicts the next count.
        if(!preCheck) AdManager.incrementCount("QP_REQ");

        if(AdManager.isAdValid()) {
            int num = quanPingInterval+1; // 设置0，即为开了，所以要＋1,得到真实的数值
            if (num==0) {
                Logger.i("后台：【全屏】广告关闭");
                return false;
            }

            int reqCount = AdManager.getCount("QP_REQ");

            // 增加预检，让这一次必然可以成功预检
            if(preCheck) reqCount++;

            // Shows when the request count is a positive multiple of num; with quanPingInterval 2,
            // num is 3 and requests 3, 6 and 9 pass. A pre-check adds 1 to the stored count to
            // predict the next real request, and on a miss it increments QP_REQ itself, so a
            // missed pre-check counts as a request.
            if (reqCount * num <= 0 || reqCount % num != 0) {
                Logger.i("后台：【全屏】 广告间隔不显示，间隔" + reqCount + "%" + num + "=" + (reqCount % num));

                if(preCheck) AdManager.incrementCount("QP_REQ");

                return false;
            }
            Logger.d("num="+reqCount+",vx="+num+" 显示广告");
        }

        // Without a valid response the spacing check is skipped entirely: a pre-check returns true
        // and a real call shows QP.
        if (preCheck) return true;

        Logger.i("显示【全屏】广告");
        showAd("QP");

        return true;
    }


}
