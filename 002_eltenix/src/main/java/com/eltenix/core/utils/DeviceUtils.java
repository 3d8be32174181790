/*
 * Gathers device identifiers and hardware facts for the SDK. getDeviceIDs reads stored advertising
 * and device ids from UsersStorages, each stored as one string of up to two parts joined by
 * ID_DIVIDER. It then asks fetchAdvertisingId for the current advertising id on an AsyncTask, and
 * inside the callback it reconciles current and stored values, writes any new pair back and
 * reports a primary and secondary id. The advertising id and its limit-ad-tracking flag are cached
 * in static fields shared by all callers. The remaining methods are stateless helpers for screen
 * size, time, time zone and build values.
 */
package com.eltenix.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.UsersStorages;
import com.eltenix.core.utils.log.CoreLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Date;
import java.util.TimeZone;

import deviceid.DeviceIdentifier;

public class DeviceUtils {
    public final static String TAG = "DeviceUtils";
    /**
     * Last advertising id read from AdvertisingIdClient; null until a fetch succeeds, and later
     * fetches that carry a callback reuse it instead of querying again.
     */
    public static String CurrentAdId;
    /**
     * Limit-ad-tracking flag from the same fetch that set CurrentAdId; stays false until a fetch
     * succeeds.
     */
    private static boolean limitAdTracking = false;

    /**
     * The callback may run on the AsyncTask worker thread, or synchronously when the Play Services
     * class is absent, and in some merge cases not at all (see mergeAdvertisingIds). A null
     * callback returns at once without reading or fetching anything.
     */
    public static void getDeviceIDs(final Context context, IdsCallback callback) {
        if (callback == null)
            return;

        final UsersStorages usersStorages = SDKClient.getInstance().getUsersStorages();
        String advIdSaved = null;
        String advId2Saved = null;
        String udidSaved = null;
        String udid2Saved = null;
        // Read before the async fetch so the anonymous callback below can capture it as the
        // fallback id.
        final String udid = DeviceIdentifier.getDeviceId(context);

        // Without storage every saved value stays null, so the branches below fall through to the
        // current advertising id or the device id.
        if (usersStorages != null) {
            String[] adIds = getSavedAdvertisingIds(usersStorages);
            advIdSaved = adIds[0];
            advId2Saved = adIds[1];

            String[] udidIds = getSavedUdidParts(usersStorages);
            udidSaved = udidIds[0];
            udid2Saved = udidIds[1];
        }

        final String finaladvIdSaved = advIdSaved;
        final String finaladvId2Saved = advId2Saved;
        final String finaludidSaved = udidSaved;
        final String finaludid2Saved = udid2Saved;

        // Branch order decides the reported pair: a saved advertising id comes first, then a fresh
        // advertising id with limit-ad-tracking off, then a saved device id, and only last the
        // bare current device id.
        getAdvertiserID(context, new AdvertisingIdCallback() {
            @Override
            public void onAdvertisingId(String advId, boolean isEnabled) {
                if (finaladvIdSaved != null) {
                    mergeAdvertisingIds(advId, finaladvIdSaved, finaladvId2Saved, callback, true, isEnabled);
                } else if (advId != null && !isEnabled) {
                    // Reached only when no advertising id was saved; the id is stored alone and
                    // paired with the device id.
                    if (usersStorages != null)
                        usersStorages.setSavedAdvertisingId(advId);
                    callback.onIds(advId, udid);
                } else if (finaludidSaved != null) {
                    mergeAdvertisingIds(udid, finaludidSaved, finaludid2Saved, callback, false, isEnabled);
                } else {
                    // No usable advertising id and nothing saved: the device id becomes the
                    // primary and no secondary is reported.
                    if (usersStorages != null)
                        usersStorages.setSavedUdids(udid);
                    callback.onIds(udid, null);
                }
            }

            // Compares the current id with the first saved part. For example, in advertising mode
            // with tracking allowed, saved "A:B" and current "C" give primary C and secondary A;
            // it stores "C:A" and reports (C, A). The next run with "C" matches and reports (C, A)
            // without writing. With limit-ad-tracking on, the saved "A" is kept and (A, B) is
            // reported.
            private void mergeAdvertisingIds(String primaryCurrent, String primarySaved, String secondarySaved, IdsCallback callback, boolean isAdvId, boolean isAdvIdEnabled) {
                // Returns without invoking the callback, so a caller waiting on onIds gets no
                // answer in this case.
                if (primaryCurrent == null && primarySaved == null && secondarySaved == null)
                    return;

                // Takes the first saved part, falling back to the second only when the first is
                // null.
                String secondaryCurrent = (primarySaved == null && secondarySaved != null) ? secondarySaved : primarySaved;
                // A missing current id, or an advertising id whose limit-ad-tracking flag is set,
                // is replaced by the saved one so the stored id stays in use.
                primaryCurrent = (primaryCurrent == null || (isAdvId && isAdvIdEnabled)) ? secondaryCurrent : primaryCurrent;

                if (primaryCurrent != null && primaryCurrent.equals(secondaryCurrent)) {
                    // On a match the stored second part is reported unchanged; in advertising mode
                    // with none stored, the device id fills that slot.
                    String secondaryFinal = (secondarySaved != null) ? secondarySaved : (isAdvId ? udid : null);
                    callback.onIds(primaryCurrent, secondaryFinal);
                } else {
                    // The new value goes first so the next run reads it as the saved primary; the
                    // older one is kept as the second part.
                    String mergedIds = primaryCurrent + ID_DIVIDER + secondaryCurrent;
                    if (usersStorages != null) {
                        if (isAdvId) {
                            usersStorages.setSavedAdvertisingId(mergedIds);
                        } else {
                            usersStorages.setSavedUdids(mergedIds);
                        }
                    }
                    callback.onIds(primaryCurrent, secondaryCurrent);
                }
            }
        });
    }

    /**
     * Separator for the two stored parts; an id containing it would split into more parts, and
     * only the first two are read.
     */
    private static final String ID_DIVIDER = ":";

    /**
     * Stored "A:B" gives {A, B}, stored "A" gives {A, null}, and nothing stored gives {null,
     * null}; the array always has two slots.
     */
    public static String[] getSavedAdvertisingIds(UsersStorages usersStorages) {
        String savedIds = usersStorages.getSavedAdvertisingId();
        if (savedIds != null) {
            String[] parts = savedIds.split(ID_DIVIDER);
            String id1 = parts.length > 0 ? parts[0] : null;
            String id2 = parts.length > 1 ? parts[1] : null;
            return new String[]{id1, id2};
        }
        return new String[]{null, null};
    }

    private static String[] getSavedUdidParts(UsersStorages usersStorages) {
        String savedIds = usersStorages.getSavedUdids();
        String id1 = null;
        String id2 = null;
        if (savedIds != null) {
            String[] parts = savedIds.split(ID_DIVIDER);
            id1 = parts.length > 0 ? parts[0] : null;
            id2 = parts.length > 1 ? parts[1] : null;
        }
        return new String[]{id1, id2};
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void getAdvertiserID(Context context, AdvertisingIdCallback callback) {
        fetchAdvertisingId(context, callback);
    }

    public static String getAdvertiserID() {
        return CurrentAdId;
    }

    /**
     * Callbacks made inside doInBackground run on the AsyncTask worker thread, not the caller's.
     */
    private static void fetchAdvertisingId(Context context, AdvertisingIdCallback callback) {
        try {
            // Probes for the Play Services class first, so its absence lands in the
            // ClassNotFoundException branch instead of failing inside the task.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            new AsyncTask<Void, Void, String>() {
                @Override
                public String doInBackground(Void... params) {
                    // Queries Play Services when nothing is cached or when no callback is given,
                    // so a null callback refreshes the cache. A callback with a cached id is
                    // served from the static fields.
                    if (CurrentAdId == null || callback == null) {
                        String advertiserId = null;
                        try {
                            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                            boolean isEnabled = adInfo.isLimitAdTrackingEnabled();
                            CurrentAdId = adInfo.getId();
                            advertiserId = CurrentAdId;
                            setLimitAdTracking(isEnabled);
                            if (callback != null) {
                                callback.onAdvertisingId(advertiserId, isEnabled);
                            }
                        } catch (Exception e) {
                            // On any Exception or Error the cache is left as it was and the
                            // callback gets (null, false).
                            CoreLog.e(CoreLog.TAG, "Error while get AdvertiserID : " + e.getMessage());
                            if (callback != null) {
                                callback.onAdvertisingId(null, false);
                            }
                        } catch (Error e) {
                            CoreLog.e(CoreLog.TAG, "Error while get AdvertiserID");
                            if (callback != null) {
                                callback.onAdvertisingId(null, false);
                            }
                        }
                        return advertiserId;
                    } else {
                        // Here callback is known to be non-null because the first condition was
                        // false.
                        callback.onAdvertisingId(CurrentAdId, getLimitAdTracking());
                        return null;
                    }
                }
            }.execute();
        } catch (ClassNotFoundException e2) {
            // Reported synchronously on the calling thread, before getAdvertiserID returns.
            CoreLog.e(CoreLog.TAG, "AdvertisingIdClient class not found. Please connect Google Play Services to your project.");
            if (callback != null) {
                callback.onAdvertisingId(null, false);
            }
        }
    }

    public static long getCurrentUnixTime() {
        // Integer division truncates, for example 12999 ms gives 12 s.
        return System.currentTimeMillis() / 1000L;
    }

    public static long getCurrentUnixTimeInMillis() {
        return System.currentTimeMillis();
    }


    public static int getScreenDpi(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Converts the density scale back to dots per inch against the 160 dpi baseline; density
        // 2.75 gives 440, and fractional results are truncated.
        return (int)(density * 160f);
    }

    public static Point getScreenResolutionSorted(Context context)
    {
        final Point resolution = getRealScreenSize(context);
        // Orders the sides as (longer, shorter) whatever the orientation, so a 1080x2400 portrait
        // screen gives (2400, 1080).
        final Point point = new Point(Math.max(resolution.x, resolution.y), Math.min(resolution.x, resolution.y));

        return point;
    }

    private static Point getRealScreenSize(Context context) {
        final Point point = new Point();
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        // From API 17 getRealSize reports the full panel including system bars; older versions
        // fall back to the metrics size, which may exclude them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point);
        } else {
            return getDisplaySize(context);
        }

        return point;
    }

    private static Point getDisplaySize(Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        return new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    public static double getScreenInches(Context context) {
        Point resolution = getRealScreenSize(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Pixels divided by physical pixels per inch give each side in inches; xdpi and ydpi of
        // 420 on 1080x2400 give about 2.571 and 5.714.
        double x = resolution.x / (double) metrics.xdpi;
        double y = resolution.y / (double) metrics.ydpi;

        double horizontal = Math.pow(x, 2.0);
        double vertical = Math.pow(y, 2.0);

        // Pythagoras on the two sides gives the diagonal: sqrt(6.612 + 32.653) ≈ 6.266, which is
        // then passed to MathUtils.round with 2.
        double inches = Math.sqrt(horizontal + vertical);

        return MathUtils.round(inches, 2);
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    @SuppressLint("HardwareIds")
    public static String getSerialId() {
        return Build.SERIAL;
    }

    public static String getDeviceId(Context context) {
        return DeviceIdentifier.getDeviceId(context);
    }

    public static int getTimeZoneOffset() {
        TimeZone timeZone = TimeZone.getDefault();
        // Offset of the default zone at this instant, daylight saving included, converted from
        // milliseconds to seconds; UTC+5:30 gives 19800.
        return timeZone.getOffset(new Date().getTime()) / 1000;
    }
    public static boolean getLimitAdTracking() {
        return limitAdTracking;
    }
    /**
     * Stores the value in the shared flag read by getLimitAdTracking and returns the same value.
     */
    public static boolean setLimitAdTracking(boolean limitAdTracking) {
        DeviceUtils.limitAdTracking = limitAdTracking;
        return limitAdTracking;
    }
}
