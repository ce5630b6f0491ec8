/*
 * Connects a Unity game to the ws SDK's ads and in-app billing through static methods and shared
 * static flags. init() starts the SDK and registers one ad listener and one billing listener,
 * whose results are forwarded to Unity through UnityPlayerActivity callbacks. Show methods either
 * show a ready ad or set a pending flag and start a load, which onAdLoaded acts on later.
 * setActivity must run before any ad method that posts to the UI thread, and purchase calls are
 * refused until the billing listener reports initialization.
 */
package com.sdk;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;
import com.bribetec.wssdk.ads.AdsListener;
import com.bribetec.wssdk.purchase.IapListener;
import com.bribetec.wssdk.ws;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSSdkManager {

    private static final String TAG = "WSSdkManager unity";
    /**
     * The listener callbacks compare their string argument against these ids; any id other than
     * the interstitial and banner ones is handled as a rewarded video.
     */
    private static final String rewardVideoTUid = "tu_game_r"; //激励视频tuId
    private static final String interstitialTUid = "tu_game_i"; //插屏广告tuId
    private static final String bannerTUid = "tu_game_b"; //横幅广告tuId

    /**
     * Becomes true on the first onAdInitialized, after the preloads start; while it is false,
     * lookAd, showInterstitial and showBanner answer InitAdCallback with the ad kind instead of
     * showing anything.
     */
    private static boolean _bInitAd; //是否初始化完毕
    private static boolean _bInitPay; //是否初始化完毕
    /**
     * Set by lookAd when the requested ad is not ready; onAdLoaded then shows a ready rewarded ad
     * as soon as it arrives.
     */
    private static boolean _bShowAd; //是否手动拉取显示
    /**
     * Set by showInterstitial on a miss; onAdLoaded sends InterstitialAdReady only while it is
     * true, so the preload from onAdInitialized stays silent.
     */
    private static boolean _bShowInterstitialAd; //是否展示插屏广告
    /**
     * Set by showBanner on a miss; while it is false, a loaded banner gets its auto refresh
     * stopped instead of being signaled to Unity.
     */
    private static boolean _bShowBannerAd; //是否展示横幅广告
    /**
     * Cleared in onAdShown and set in onUserRewarded for rewarded ids, then read in onAdClosed:
     * shown, rewarded, closed sends "1"; shown then closed without a reward sends "0".
     */
    private static boolean _bReward; //是否激励视频奖励
    private static boolean _bInit; //是否调用过初始化
    /**
     * Every ad method posts its SDK work onto this activity's UI thread, and the banner methods
     * read its screen metrics, so it must be set before they run.
     */
    private static Activity _activity;

    public static void setActivity(Activity act) {
        _activity = act;
    }

    /**
     * Starts the SDK and marks _bInit so logEvent forwards events, then installs the listeners
     * that the rest of the class depends on; the once-only guards in onAdInitialized and
     * onInitialized stop preloads and InitPaySuccess from repeating if the SDK reports
     * initialization again.
     */
    public static void init() {

        ws.INSTANCE.init();
        _bInit = true;

        ws.INSTANCE.setAdsListener(new AdsListener() {
            @Override
            public void onAdInitialized() {

                Log.d(TAG, "onAdInitialized");

                if (_bInitAd) {
                    return;
                }

                // Each pending flag is cleared before its preload so that the preload's onAdLoaded
                // neither shows the rewarded ad nor signals Unity.
                _bShowAd = false;
                ws.INSTANCE.loadAd(ws.ADType.RewardVideo.toString(), rewardVideoTUid);
                _bShowInterstitialAd = false;
                ws.INSTANCE.loadAd(ws.ADType.Interstitial.toString(), interstitialTUid);
                _bShowBannerAd = false;
                ws.INSTANCE.loadAd(ws.ADType.Banner.toString(), bannerTUid);

                _bInitAd = true;
            }

            @Override
            public void onUserRewarded(String s) {

                Log.d(TAG, "onUserRewarded: " + s);

                // Rewards from the interstitial and banner ids are ignored; any other id,
                // including one passed to lookAd, counts as a rewarded video.
                if (interstitialTUid.equals(s) || bannerTUid.equals(s)) {
                    return;
                }

                _bReward = true;
            }

            @Override
            public void onAdShown(String s) {

                Log.d(TAG, "onAdShown: " + s);

                if (interstitialTUid.equals(s) || bannerTUid.equals(s)) {
                    return;
                }

                // Clearing at show time drops a reward left over from an earlier ad, so the next
                // close reports only what this showing earned.
                _bReward = false;
            }

            @Override
            public void onAdShowFailed(String s) {
                Log.e(TAG, "onAdShowFailed: " + s);
            }

            @Override
            public void onAdLoaded(String s) {

                Log.d(TAG, "onAdLoaded: " + s);

                // Interstitial and banner loads are only signaled to Unity here and are shown by
                // their readyShow methods; a rewarded load is shown directly when lookAd is
                // waiting on it.
                if (interstitialTUid.equals(s)) {
                    if (_bShowInterstitialAd && ws.INSTANCE.isAdReady(s)) {
                        UnityPlayerActivity.callbackUnity("InterstitialAdReady", "");
                    }
                }
                else if (bannerTUid.equals(s)) {
                    if (_bShowBannerAd && ws.INSTANCE.isAdReady(s)) {
                        UnityPlayerActivity.callbackUnity("BannerAdReady", "");
                    } else {
                        // A banner nobody asked to show, such as the init preload, has its auto
                        // refresh stopped until showBanner or readyShowBanner starts it.
                        ws.INSTANCE.stopAdViewAutoRefresh(bannerTUid);
                    }
                }
                else {
                    if (_bShowAd && ws.INSTANCE.isAdReady(s)) {
                        ws.INSTANCE.showAd(s);
                    }
                }
            }

            @Override
            public void onAdLoadFailed(String s) {
                Log.e(TAG, "onAdLoadFailed: " + s);
            }

            @Override
            public void onAdClosed(String s) {

                Log.d(TAG, "onAdClosed: " + s);

                // An interstitial close is reported with an empty payload, a banner close sends
                // nothing, and every other id reports the reward flag as "1" or "0".
                if (interstitialTUid.equals(s)) {
                    UnityPlayerActivity.callbackUnity("InterstitialAdCallback", "");
                }
                else if (bannerTUid.equals(s)) {
                    // 不处理
                }
                else {
                    UnityPlayerActivity.callbackUnity("LookAdCallback", _bReward ? "1" : "0");
                }
            }

            @Override
            public void onAdClicked(String s) {
                Log.d(TAG, "onAdClicked: " + s);
            }
        });

        ws.INSTANCE.setIapListener(new IapListener() {
            @Override
            public void onSubsStatus(int code, String result) {

                Log.d(TAG, "onSubsStatus: " + code + " " + result);

                try {

                    // A nonzero code keeps the four pipe-separated fields with productId and
                    // orderId left empty, e.g. code 3 gives "ERROR|||3".
                    if (code != 0) { // 失败
                        UnityPlayerActivity.sendToUnity("SubsCallback", "ERROR|||" + code);
                        return;
                    }

                    // Only the first purchase in the array is reported; an empty array sends
                    // nothing, and a missing key throws JSONException, which is printed and also
                    // sends nothing.
                    JSONArray jsonArray = new JSONArray(result);
                    if (jsonArray.length() == 0) {
                        return;
                    }

                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    int state = jsonObject.getInt("state");
                    String productId = jsonObject.getString("productId");
                    String orderId = jsonObject.getString("orderId");

                    // Pending and purchasing states send nothing; because nonzero codes returned
                    // above, code is 0 here, so the CANCEL and ERROR strings end in "|0", e.g.
                    // "CANCEL|<productId>|<orderId>|0".
                    if (state == ws.PurchaseState.Companion.getPENDING()) { // 暂挂购买状态
                        // 可提示玩家等待
                    }
                    else if (state == ws.PurchaseState.Companion.getPURCHASING()) { // 购买中，一般不会出现
                        // 可提示玩家等待
                    }
                    else if (state == ws.PurchaseState.Companion.getPURCHASED()) { // 已购买，等待验证结果

                        int verifyState = jsonObject.getInt("verifyState"); // 购买验证的状态
                        // Unverified or expired subscriptions send nothing; a verified, unexpired
                        // one sends SUCCESS|productId|orderId|expiredTime.
                        if (verifyState == ws.PurchaseVerifyState.Companion.getVERIFIED()) {
                            boolean isExpired = jsonObject.getBoolean("isExpired"); // 订阅是否过期

                            if (!isExpired) {
                                long expiredTime = jsonObject.getLong("expiredTime"); // 订单过期时间
                                // 代表购买成功，逻辑自行处理
                                UnityPlayerActivity.sendToUnity("SubsCallback", "SUCCESS|" + productId + "|" + orderId + "|" + expiredTime);
                            }
                        }
                    }
                    else if (state == ws.PurchaseState.Companion.getFAILED()) { // 购买失败(一般是取消，也有可能是遇到错误)
                        // 注意这里失败有可能是用户操作取消购买，也有可能是遇到其他错误(例如：购买token失败等)
                        UnityPlayerActivity.sendToUnity("SubsCallback", "CANCEL|" + productId + "|" + orderId + "|" + code);
                    }
                    else {
                        // 错误处理
                        UnityPlayerActivity.sendToUnity("SubsCallback", "ERROR|" + productId + "|" + orderId + "|" + code);
                    }
                }
                catch(JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onQueryGoods(int code, String result) {

                Log.d(TAG, "onQueryGoods: " + code + " " + result);

                if (code != 0) {
                    return;
                }

                UnityPlayerActivity.sendToUnity("QueryGoodsCallback", result);
            }

            @Override
            public void onPurchase(int code, String result) {

                Log.d(TAG, "onPurchase: " + code + " " + result);

                try {

                    // Same shape as onSubsStatus: a nonzero code sends "ERROR|||code", and past
                    // this point code is 0, so the CANCEL and ERROR branches below end in "|0".
                    if (code != 0) { // 失败
                        UnityPlayerActivity.sendToUnity("PayCallback", "ERROR|||" + code);
                        return;
                    }

                    // Only the first entry of the array is handled; an empty array or a missing
                    // key sends nothing to Unity.
                    JSONArray jsonArray = new JSONArray(result);
                    if (jsonArray.length() == 0) {
                        return;
                    }

                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    int state = jsonObject.getInt("state");
                    String productId = jsonObject.getString("productId");
                    String orderId = jsonObject.getString("orderId");

                    if (state == ws.PurchaseState.Companion.getPENDING()) { // 暂挂购买状态
                        // 可提示玩家等待
                    }
                    else if (state == ws.PurchaseState.Companion.getPURCHASING()) { // 购买中，一般不会出现
                        // 可提示玩家等待
                    }
                    else if (state == ws.PurchaseState.Companion.getPURCHASED()) { // 已购买，等待验证结果

                        int verifyState = jsonObject.getInt("verifyState"); // 购买验证的状态
                        // An unverified purchase sends nothing, the same as the pending and
                        // purchasing states.
                        if (verifyState == ws.PurchaseVerifyState.Companion.getVERIFIED()) {

                            boolean isAutoRenewed = jsonObject.getBoolean("isAutoRenewed"); // 是否为订阅
                            // Auto-renewing purchases add expiredTime as a fourth field, while
                            // one-time purchases send only SUCCESS|productId|orderId, so the field
                            // count tells the two apart.
                            if (isAutoRenewed) {
                                long expiredTime = jsonObject.getLong("expiredTime"); // 订单过期时间
                                UnityPlayerActivity.sendToUnity("PayCallback", "SUCCESS|" + productId + "|" + orderId + "|" + expiredTime);
                            }
                            else {
                                UnityPlayerActivity.sendToUnity("PayCallback", "SUCCESS|" + productId + "|" + orderId);
                            }
                        }
                    }
                    else if (state == ws.PurchaseState.Companion.getFAILED()) { // 购买失败(一般是取消，也有可能是遇到错误)
                        // 注意这里失败有可能是用户操作取消购买，也有可能是遇到其他错误(例如：购买token失败等)
                        UnityPlayerActivity.sendToUnity("PayCallback", "CANCEL|" + productId + "|" + orderId + "|" + code);
                    }
                    else {
                        // 错误处理
                        UnityPlayerActivity.sendToUnity("PayCallback", "ERROR|" + productId + "|" + orderId + "|" + code);
                    }
                }
                catch(JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onInitialized() {
                Log.d(TAG, "onInitialized");

                // The guard keeps InitPaySuccess to a single send; setting _bInitPay also unlocks
                // startPurchase, startSubsPurchase and restorePurchase.
                if (_bInitPay) {
                    return;
                }

                _bInitPay = true;

                UnityPlayerActivity.callbackUnity("InitPaySuccess", "");
            }
        });
    }

    /**
     * Events logged before init() are dropped rather than queued.
     */
    public static void logEvent(String eventName, String jsonString) {
        if (!_bInit) {
            return;
        }
        ws.INSTANCE.logEvent(eventName, jsonString);
    }

    /**
     * Only this method takes its id from the caller; the load uses the RewardVideo type, and
     * because the id is neither interstitial nor banner, its callbacks follow the reward path.
     */
    public static void lookAd(String tuId) {

        if (!_bInitAd) {
            UnityPlayerActivity.callbackUnity("InitAdCallback", "rewardVideo");
            return;
        }

        // logAdShouldShow is called before the readiness check, so it runs on both a hit and a
        // miss.
        _activity.runOnUiThread(() -> {
            ws.INSTANCE.logAdShouldShow(tuId);
            if (ws.INSTANCE.isAdReady(tuId)) {
                ws.INSTANCE.showAd(tuId);
            }
            else {
                _bShowAd = true;
                ws.INSTANCE.loadAd(ws.ADType.RewardVideo.toString(), tuId);
            }
        });
    }

    /**
     * On a miss the ad is loaded and the method returns; Unity later gets InterstitialAdReady
     * rather than an automatic show.
     */
    public static void showInterstitial() {

        if (!_bInitAd) {
            UnityPlayerActivity.callbackUnity("InitAdCallback", "interstitial");
            return;
        }

        _activity.runOnUiThread(() -> {
            ws.INSTANCE.logAdShouldShow(interstitialTUid);
            if (ws.INSTANCE.isAdReady(interstitialTUid)) {
                ws.INSTANCE.showAd(interstitialTUid);
            } else {
                _bShowInterstitialAd = true;
                ws.INSTANCE.loadAd(ws.ADType.Interstitial.toString(), interstitialTUid);
            }
        });
    }

    /**
     * Shows the interstitial only if it is already loaded and otherwise does nothing; it skips
     * both the init check and logAdShouldShow.
     */
    public static void readyShowInterstitial() {
        _activity.runOnUiThread(() -> {
            if (ws.INSTANCE.isAdReady(interstitialTUid)) {
                ws.INSTANCE.showAd(interstitialTUid);
            }
        });
    }

    public static void showBanner() {

        if (!_bInitAd) {
            UnityPlayerActivity.callbackUnity("InitAdCallback", "banner");
            return;
        }

        _activity.runOnUiThread(() -> {

            ws.INSTANCE.logAdShouldShow(bannerTUid);

            if (ws.INSTANCE.isAdReady(bannerTUid)) {

                DisplayMetrics displayMetrics = _activity.getResources().getDisplayMetrics();
                ws.ADPosition position = new ws.ADPosition();
                // The banner width is the screen width in dp, e.g. 1080 px at density 2.75 gives
                // 392.7, which the cast truncates to 392.
                position.setDpWidth((int)(displayMetrics.widthPixels / displayMetrics.density));
                ws.INSTANCE.setAdViewPosition(bannerTUid, position);
                // The position and auto refresh are set before showAd; this restarts the refresh
                // that onAdLoaded stops for banners nobody asked to show.
                ws.INSTANCE.startAdViewAutoRefresh(bannerTUid);
                ws.INSTANCE.showAd(bannerTUid);
            }
            else {
                _bShowBannerAd = true;
                ws.INSTANCE.loadAd(ws.ADType.Banner.toString(), bannerTUid);
            }
        });
    }

    /**
     * Same show steps as the ready branch of showBanner, without the init check or
     * logAdShouldShow, and with no load when the banner is not ready.
     */
    public static void readyShowBanner() {
        _activity.runOnUiThread(() -> {

            if (ws.INSTANCE.isAdReady(bannerTUid)) {

                DisplayMetrics displayMetrics = _activity.getResources().getDisplayMetrics();
                ws.ADPosition position = new ws.ADPosition();
                position.setDpWidth((int)(displayMetrics.widthPixels / displayMetrics.density));
                ws.INSTANCE.setAdViewPosition(bannerTUid, position);
                ws.INSTANCE.startAdViewAutoRefresh(bannerTUid);
                ws.INSTANCE.showAd(bannerTUid);
            }
        });
    }

    /**
     * Refresh is stopped before hiding; destroyBanner below stops it the same way but destroys the
     * view instead of hiding it.
     */
    public static void hideBanner() {
        _activity.runOnUiThread(() -> {
            ws.INSTANCE.stopAdViewAutoRefresh(bannerTUid);
            ws.INSTANCE.hideAdView(bannerTUid);
        });
    }

    public static void destroyBanner() {
        _activity.runOnUiThread(() -> {
            ws.INSTANCE.stopAdViewAutoRefresh(bannerTUid);
            ws.INSTANCE.destroyAdView(bannerTUid);
        });
    }

    /**
     * Each id array becomes JSON array text, e.g. {"a","b"} becomes ["a","b"]; onQueryGoods
     * forwards the raw result only for code 0, and a JSONException here is printed and nothing is
     * queried.
     */
    public static void queryGoods(String[] inAppIdArray, String[] subsIdArray) {
        try {
            JSONArray inAppJsonArray = new JSONArray(inAppIdArray);
            JSONArray subsJsonArray = new JSONArray(subsIdArray);
            String inAppJson = inAppJsonArray.toString();
            String subsJson = subsJsonArray.toString();
            ws.INSTANCE.queryGoods(inAppJson, subsJson);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * In-app purchases are refused with InitPayCallback "inapp" until onInitialized has run; the
     * outcome comes back through onPurchase.
     */
    public static void startPurchase(String productId) {

        if (!_bInitPay) {
            UnityPlayerActivity.callbackUnity("InitPayCallback", "inapp");
            return;
        }

        ws.INSTANCE.startPurchase(productId, ws.ProductType.Companion.getINAPP(), "");
    }

    /**
     * In-app purchases are finished with CONSUME and subscriptions, in finishSubsPurchase, with
     * ACK; neither method checks _bInitPay.
     */
    public static void finishPurchase(String token) {
        ws.INSTANCE.finishPurchase(token, ws.PurchaseResponseAction.CONSUME.getNumber());
    }

    public static void startSubsPurchase(String productId) {

        if (!_bInitPay) {
            UnityPlayerActivity.callbackUnity("InitPayCallback", "subs");
            return;
        }

        ws.INSTANCE.startPurchase(productId, ws.ProductType.Companion.getSUBS(), "");
    }

    public static void finishSubsPurchase(String token) {
        ws.INSTANCE.finishPurchase(token, ws.PurchaseResponseAction.ACK.getNumber());
    }

    public static void restorePurchase() {

        if (!_bInitPay) {
            UnityPlayerActivity.callbackUnity("InitPayCallback", "restore");
            return;
        }

        ws.INSTANCE.restorePurchase();
    }
}
