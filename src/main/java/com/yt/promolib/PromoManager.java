/*
 * Runs a single promo manager per process, created by init with the host activity. Construction
 * starts a background identifier lookup and a refresh, which fetches a JSON index, filters it and
 * picks one random ad. It then downloads that ad's icon and media into the cache dir one after the
 * other. Network work runs on new threads, and results are posted back through mHandler, so the
 * callbacks that set mCurrItem and mCurrMediaFile run on the thread that called init. show only
 * launches PromoPlayerActivity once both are set. The notify methods send report requests, and a
 * click is stored in preferences so that app is skipped for 48 hours.
 */
package com.yt.promolib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromoManager {

    /**
     * Both endpoints can be overridden through system properties; report appends /type with query
     * parameters to the first, and refresh appends /index.json to the second.
     */
    private static final String ReportUrl = System.getProperty("promo.report_url", "http://203.0.113.10:8080");
    private static final String BaseUrl = System.getProperty("promo.base_url", "https://media-index.example");
    /**
     * Gates both log overloads; while true every message goes to the platform log under the
     * _promo_ tag.
     */
    public static final boolean Debug = true;

    private Activity mActivity;
    private SharedPreferences mPref;

    /**
     * Set only by init; getInstance returns null until then, and PromoPlayerActivity calls through
     * it without a null check.
     */
    private static PromoManager sInstance;

    /**
     * Created in the constructor, so it posts to the looper of the thread that called init; every
     * get and background download result is delivered there.
     */
    private Handler mHandler;
    /**
     * Set asynchronously by createUserId; null until that thread finishes or if it throws, and
     * empty when none of its listed packages is installed.
     */
    private String mDeviceId;

    /** current promo item */
    private PromoItem mCurrItem;
    /** current promo media file */
    private String mCurrMediaFile;

    /**
     * Returns null before the first init call.
     */
    public static PromoManager getInstance() {
        return sInstance;
    }

    /**
     * Only the first call makes the manager. Later calls, e.g. from a recreated activity, move it
     * to the given activity.
     */
    public static void init(Activity activity) {
        // A repeat call only swaps the activity; the handler, preferences and current item are
        // kept, and no new refresh starts.
        if (sInstance != null) {
            sInstance.mActivity = activity;
            return;
        }
        sInstance = new PromoManager(activity);
    }

    /**
     * Order matters: get posts its result through mHandler and the index callback reads click
     * times from mPref, so both must exist before refresh runs.
     */
    private PromoManager(Activity activity) {
        mActivity = activity;

        mHandler = new Handler();
        mPref = mActivity.getSharedPreferences("promo", Context.MODE_PRIVATE);
        createUserId();
        refresh();
    }

    public boolean show() {
        // refresh clears both, and a failed icon download clears mCurrItem, so this refuses until
        // a newly picked item has its media downloaded.
        if (mCurrItem == null || TextUtils.isEmpty(mCurrMediaFile)) {
            log("promo not ready");
            return false;
        }

        log("show promo");
        try {
            Intent playIntent = new Intent(mActivity, PromoPlayerActivity.class);
            // mCurrMediaFile is a plain absolute path, so the parsed Uri has no scheme; the player
            // reads it back with getDataString and passes it to setVideoPath.
            playIntent.setData(Uri.parse(mCurrMediaFile));
            playIntent.putExtra(PromoPlayerActivity.EXTRA_PKGNAME, mCurrItem.PkgName);
            playIntent.putExtra(PromoPlayerActivity.EXTRA_APPNAME, mCurrItem.AppName);
            playIntent.putExtra(PromoPlayerActivity.EXTRA_DESC, mCurrItem.Desc);
            playIntent.putExtra(PromoPlayerActivity.EXTRA_LAYOUT, mCurrItem.Layout);
            // Icon holds the local cached file path by now, since onIndexLoaded replaced the
            // remote URL before starting the media download.
            playIntent.putExtra(PromoPlayerActivity.EXTRA_ICON, mCurrItem.Icon);

            mActivity.startActivity(playIntent);
            return true;
        } catch (Exception ex) {
            log(ex);
            return false;
        }
    }

    /**
     * Reports an impression; the player calls it from its onPrepared listener.
     */
    public void notifyView() {
        report("imp");
    }


    /**
     * call this before navigating to the app store
     */
    public void notifyClick() {
        if (mCurrItem == null) {
            return;
        }

        // The report runs before the timestamp write, and both read mCurrItem, so the ad parameter
        // names the clicked package.
        report("click");
        // Stores the current time as this package's last click, which makes refresh skip it for
        // the next 48 hours.
        setLastClickedForAd(mCurrItem.PkgName);
    }

    /**
     * Reports a close; the ad parameter is empty if mCurrItem has already been cleared.
     */
    public void notifyClose() {
        report("close");
    }

    public void refresh() {
        // show() returns false until onIndexLoaded picks a new item and its media is downloaded.
        mCurrItem = null;
        mCurrMediaFile = null;

        log("get promo index");
        get(BaseUrl + "/index.json", new StringResponse() {
            @Override
            public void onResponse(String s) {
                log("promo index: " + s);
                if (TextUtils.isEmpty(s)) {
                    return;
                }

                List<PromoItem> items = new ArrayList<>();
                // Read once per refresh, so every entry is checked against the same snapshot of
                // launcher packages.
                Set<String> installedPkgs = getInstalledPackages();
                try {
                    JSONArray appList = new JSONArray(s);

                    for (int i = 0; i < appList.length(); ++i) {
                        JSONObject app = appList.getJSONObject(i);
                        String pkgName = app.getString("pkgName");
                        // The host app is never offered as a promo of itself.
                        if (getPackageName().equals(pkgName)) {
                            continue;
                        }

                        if (installedPkgs.contains(pkgName)) {
                            continue;
                        }

                        // skip apps whose ad was clicked in the last 48 hours
                        long lastClicked = getLastClickedForAd(pkgName);
                        // A never-clicked package reads as 0, so the difference is huge and it
                        // passes; 48 * 3600 * 1000 = 172,800,000 ms still fits in an int.
                        if (System.currentTimeMillis() - lastClicked < 48 * 3600 * 1000) {
                            continue;
                        }

                        // Both fields are required; getString throws when either is missing, which
                        // stops parsing at this entry.
                        String appName = app.getString("appName");
                        String desc = app.getString("desc");

                        JSONArray ads = app.getJSONArray("ads");
                        // Each fitting ad under an app becomes its own item sharing the app's name
                        // and description, so an app with several fitting ads is more likely to be
                        // picked.
                        for (int j = 0; j < ads.length(); ++j) {
                            JSONObject ad = ads.getJSONObject(j);
                            int layout = ad.getInt("layout");
                            // Only ads whose layout matches the host activity's current
                            // orientation are kept.
                            if (!isValidLayoutForOrientation(layout)) {
                                log("layout not fit for activity: " + layout);
                                continue;
                            }
                            PromoItem item = new PromoItem();
                            item.PkgName = pkgName;
                            item.AppName = appName;
                            item.Desc = desc;
                            item.Layout = layout;
                            item.Url = ad.getString("url");
                            item.Icon = ad.getString("icon");

                            items.add(item);
                        }
                    }
                } catch (Exception e) {
                }
                // Any parse error above is caught silently, so items collected before the bad
                // entry are still used; an unparseable array yields an empty list.
                onIndexLoaded(items);
            }
        });
    }

    /**
     * Preference keys are bare package names; 0 means never clicked.
     */
    private long getLastClickedForAd(String pkgName) {
        return mPref.getLong(pkgName, 0);
    }

    private void setLastClickedForAd(String pkgName) {
        // commit writes synchronously, so the timestamp is stored before onPlay starts the store
        // intent.
        mPref.edit().putLong(pkgName, System.currentTimeMillis()).commit();
    }

    /**
     * Layouts 0 to 2 are portrait and 3 and up landscape, the same split PromoPlayerActivity uses
     * for its requested orientation; any orientation other than landscape takes the portrait rule,
     * so layout 2 passes there.
     */
    private boolean isValidLayoutForOrientation(int layout) {
        int orientation = mActivity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            /* landscape needs layouts 3 and up */
            return layout >= 3;
        }

        return layout < 3;
    }

    /**
     * Collects packages that have a launcher activity; on failure it returns what was gathered so
     * far, possibly empty, and those apps are then not filtered out.
     */
    private Set<String> getInstalledPackages() {
        Set<String> pkgs = new HashSet<>();
        try {
            PackageManager pm = mActivity.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> appList = pm.queryIntentActivities(mainIntent, 0);
            for (ResolveInfo info : appList) {
                pkgs.add(info.activityInfo.packageName);
            }
        } catch (Exception ex) {
            log(ex);
        }

        return pkgs;
    }

    /**
     * Picks one item at random, then chains two downloads: the icon first and, only if that
     * succeeds, the media file. Each callback compares mCurrItem with the captured item, so a
     * result for a dropped selection is ignored.
     */
    private void onIndexLoaded(List<PromoItem> items) {
        log("onIndexLoaded: " + items.size());

        if (items.isEmpty()) {
            return;
        }

        // choose one random ad
        int index = (int)(Math.random() * items.size());
        mCurrItem = items.get(index);
        final PromoItem item = mCurrItem;

        // download icon
        download(mCurrItem.PkgName, mCurrItem.Icon, new StringResponse() {
            @Override
            public void onResponse(String s) {
                // A refresh since the download began has dropped this item.
                if (mCurrItem != item) {
                    return;
                }
                String iconPath = s.trim();

                // download passes an empty string for any failure, including a name rejected by
                // getMediaFileName.
                if (TextUtils.isEmpty(iconPath)) {
                    log("failed to download app icon");
                    // Clearing the item keeps show refusing until the next refresh.
                    mCurrItem = null;
                    return;
                }

                // From here Icon is a local path rather than a URL; show passes it to the player,
                // which decodes it as a file.
                mCurrItem.Icon = iconPath;

                // download media file
                download(mCurrItem.PkgName, mCurrItem.Url, new StringResponse() {
                    @Override
                    public void onResponse(String s) {
                        if (mCurrItem != item) {
                            return;
                        }
                        // A failed media download yields an empty string, so mCurrMediaFile stays
                        // empty and show still refuses while mCurrItem stays set.
                        mCurrMediaFile = s.trim();
                        log("downloaded: " + mCurrMediaFile);
                        File f = new File(mCurrMediaFile);
                        log("media downloaded: " + f.getAbsolutePath() + ", size: " + f.length());
                    }
                });
            }
        });
    }

    private String getPackageName() {
        return mActivity.getPackageName();
    }

    /**
     * Reads the whole response on a new thread, joining lines without their line breaks, and posts
     * the text to mHandler; on error the callback still runs with whatever was read, often an
     * empty string.
     */
    private void get(final String urlString, final StringResponse callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder result = new StringBuilder();
                try {
                    URL url = new URL(urlString);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("accept", "application/json");
                    InputStream is = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                    try {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            result.append(line);
                        }
                    } catch (Exception e) {
                        log(e);
                    }
                    reader.close();
                } catch (Exception ex) {
                    log(ex);
                }

                // The callback is posted whether or not the request succeeded.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(result.toString());
                    }
                });
            }
        }).start();
    }

    /**
     * Builds cacheDir/<pkgname>_<last URL segment>; e.g. package a.b and a URL ending in
     * /v/clip.mp4 give a.b_clip.mp4. Returns an empty string when the canonical path lies outside
     * the cache dir, as a '..' in pkgname could cause, or when resolving it fails.
     */
    private String getMediaFileName(String pkgname, final String urlString) {
        String localName = urlString.substring(urlString.lastIndexOf('/') + 1);

        File cacheDir = mActivity.getCacheDir();
        File file = new File(cacheDir, pkgname + "_" + localName);
        try {
            // The trailing separator keeps a sibling directory whose name merely starts with the
            // cache dir's name from passing the prefix check.
            String basePath = cacheDir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                log("media file outside cache dir: " + pkgname + "_" + localName);
                return "";
            }
        } catch (IOException ex) {
            log(ex);
            return "";
        }
        return file.getAbsolutePath();
    }

    /**
     * Names the local file from package and URL, so the same pair reuses an earlier download with
     * no network access. The callback gets the absolute path on success or an empty string on
     * failure; a cache hit or rejected name calls it directly, otherwise through mHandler.
     */
    private void download(String pkgname, final String urlString, final StringResponse callback) {
        log("download: " + urlString);
        final String localFileName = getMediaFileName(pkgname, urlString);
        if (localFileName.length() == 0) {
            callback.onResponse("");
            return;
        }
        final File downloadedFile = new File(localFileName);
        // The return above already ensures a non-empty name; any existing file is treated as a
        // complete download.
        if (downloadedFile.exists() && localFileName.length() > 0) {
            callback.onResponse(localFileName);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder result = new StringBuilder();
                try {
                    URL url = new URL(urlString);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    InputStream is = conn.getInputStream();

                    // try-with-resources closes the output even when a write fails; the explicit
                    // close inside only runs on success.
                    try (FileOutputStream output = new FileOutputStream(downloadedFile)) {
                        byte data[] = new byte[1024];
                        int count;
                        while ((count = is.read(data, 0, 1024)) != -1) {
                            output.write(data, 0, count);
                        }
                        output.close();

                        // The path is appended only after the copy loop finishes, so a read or
                        // write error leaves the result empty.
                        result.append(downloadedFile.getAbsolutePath());
                    } catch (Exception e) {
                        log(e);
                        // A partial file would be reused as a cached one.
                        downloadedFile.delete();
                    }

                    is.close();
                } catch (Exception ex) {
                    log(ex);
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(result.toString());
                    }
                });
            }
        }).start();
    }

    /**
     * Sends a GET to ReportUrl/type with caller and ad query parameters on its own thread; the
     * body is read and discarded, and failures are only logged.
     */
    private void report(String type) {
        // mCurrItem is read on the calling thread before the thread starts, so a later refresh
        // cannot change the ad parameter of this report.
        final String urlString = ReportUrl + "/" + type + "?caller=" + getPackageName() + "&ad=" + (mCurrItem == null ? "" : mCurrItem.PkgName);
        log(urlString);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(urlString);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("accept", "application/json");
                    InputStream is = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                    final StringBuilder result = new StringBuilder();

                    try {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            result.append(line);
                        }
                    } catch (Exception e) {
                        log(e);
                    }
                    reader.close();
                } catch (Exception ex) {
                    log(ex);
                }
            }
        }).start();
    }

    /**
     * Concatenates, in list order and with no separator, the first-install times of the listed
     * packages that are installed; absent ones add nothing. Runs on its own thread, so mDeviceId
     * is not yet set right after construction.
     */
    private void createUserId() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] pkgs = {
                            "com.facebook.katana",
                            "com.zhiliaoapp.musically",
                            "com.instagram.android",
                            "com.whatsapp",
                            "com.twitter.android",
                            "com.google.android.youtube",
                    };
                    StringBuilder builder = new StringBuilder();
                    PackageManager pm = mActivity.getPackageManager();
                    List<PackageInfo> infos = pm.getInstalledPackages(0);
                    for (String pkg : pkgs) {
                        for (PackageInfo info : infos) {
                            if (pkg.equals(info.packageName)) {
                                builder.append(info.firstInstallTime);
                                break;
                            }
                        }
                    }

                    mDeviceId = builder.toString();
                    log("device_id: " + mDeviceId);
                } catch (Exception ex) {
                    log(ex);
                }
            }
        }).start();
    }

    /**
     * Both log overloads do nothing when Debug is false.
     */
    private void log(String message) {
        if (!Debug) {
            return;
        }

        Log.i("_promo_", message);
    }

    /**
     * Logs only the exception's toString, without a stack trace.
     */
    private void log(Exception ex) {
        if (!Debug) {
            return;
        }

        Log.i("_promo_", ex.toString());
    }

    /**
     * Result callback for get and download; an empty string stands for failure.
     */
    private interface StringResponse {
        public void onResponse(String s);
    }


    /**
     * One entry per fitting ad; Icon starts as a remote URL and becomes a local file path after
     * onIndexLoaded's icon download.
     */
    private class PromoItem {
        public String PkgName;
        public String AppName;
        public String Desc;
        public int Layout;
        public String Url;
        public String Icon;
    }
}
