package ir.fennonix.smartbuilding;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getcapacitor.BridgeActivity;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * Links the resolution dialog started in requestEnableLocation to the check in
     * onActivityResult.
     */
    private static final int LOCATION_RESOLUTION_REQUEST_CODE = 9001;

    // سقف حجم عکس اشتراک‌گذاری‌شده (بایت) — فراتر از آن قبول نمی‌کنیم
    private static final long MAX_SHARE_BYTES = 15L * 1024 * 1024;

    // ── اشتراک‌گذاری از بیرون برنامه (Share intent) ──
    // وقتی کاربر از گالری یا هر برنامه‌ای گزینهٔ «اشتراک‌گذاری» را می‌زند و برنامهٔ
    // ما را انتخاب می‌کند، MainActivity عکس یا متن را اینجا می‌گیرد، آن را به یک
    // آبجکت JSON تبدیل می‌کند و در یک صف موقت (هر بار یک مورد) نگه می‌دارد تا
    // فرانت‌اند آن را بخواند.
    private final Object shareLock = new Object();
    /**
     * Holds at most one JSON string. A newer share overwrites one the page has not read yet. It is
     * guarded by shareLock because a worker thread writes it and the JavaScript bridge thread
     * reads it.
     */
    private String pendingShare = null;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this share, not the launch
        // intent.
        setIntent(intent);
        handleShareIntent(intent);
    }

    // فقط اکشن ACTION_SEND (یک مورد ارسال‌شده) را پردازش می‌کنیم
    private void handleShareIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
        String type = intent.getType();
        if (type == null) return;

        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        // Built before branching, so an image share can carry the same caption as a text share.
        final String sharedText = joinText(subject, text);

        if (type.startsWith("image/")) {
            final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri == null) return;
            // خواندن عکس (base64) می‌تواند چند صد کیلوبایت طول بکشد — در ترد جدا
            new Thread(() -> {
                try {
                    try (InputStream in = getContentResolver().openInputStream(uri)) {
                        if (in == null) throw new IllegalStateException("no stream");
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[65536];
                        long total = 0;
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            total += n;
                            // The size is checked before writing, so the buffer never holds more
                            // than MAX_SHARE_BYTES. A file of exactly 15 MiB (15,728,640 bytes) is
                            // still accepted.
                            if (total > MAX_SHARE_BYTES) {
                                toast("حجم عکس بیش از حد مجاز است");
                                // Leaves any earlier pending share in place. try-with-resources
                                // still closes the stream.
                                return;
                            }
                            bos.write(buf, 0, n);
                        }
                        // MIME گزارش‌شده توسط Content provider را ترجیح بده، وگرنه نوع خود intent
                        String mime = type;
                        String resolved = getContentResolver().getType(uri);
                        if (resolved != null && resolved.startsWith("image/")) mime = resolved;
                        // NO_WRAP keeps the output on one line for the JSON value. Base64 grows
                        // the data by 4/3, so a 15 MiB image becomes 20,971,520 characters.
                        String base64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);

                        JSONObject obj = new JSONObject();
                        obj.put("type", "image");
                        obj.put("mime", mime);
                        obj.put("data", base64);
                        if (!sharedText.isEmpty()) obj.put("text", sharedText);
                        setPendingShare(obj.toString());
                    }
                } catch (Exception e) {
                    // A missing stream, a read error or a JSON error all end here, and no pending
                    // share is set.
                    toast("خواندن عکس اشتراک‌گذاری‌شده ناموفق بود");
                }
            }).start();
        } else if (type.startsWith("text/")) {
            if (sharedText.isEmpty()) return;
            try {
                JSONObject obj = new JSONObject();
                obj.put("type", "text");
                obj.put("text", sharedText);
                setPendingShare(obj.toString());
            } catch (Exception e) {
                // متن عادی، تقریباً غیرممکنه که اینجا استثنا بخوره
            }
        }
    }

    /**
     * Examples: "News" with "Read News here" gives only the text. "A" with an empty text gives
     * "A". "A" with "B" gives "A\nB". Both empty gives "".
     */
    private static String joinText(String subject, String text) {
        String a = subject == null ? "" : subject.trim();
        String b = text == null ? "" : text.trim();
        if (a.isEmpty() || b.contains(a)) return b;  // متن شامل عنوان باشد، تکرارش نکن
        if (b.isEmpty()) return a;
        return a + "\n" + b;
    }

    private void setPendingShare(String json) {
        synchronized (shareLock) {
            pendingShare = json;
        }
        // به فرانت‌اند خبر بده که مورد تازه‌ای برای خواندن آماده است
        runOnUiThread(() -> getBridge().getWebView()
                .evaluateJavascript("if (window.__appShareCallback) { window.__appShareCallback(); }", null));
    }

    private void toast(String msg) {
        runOnUiThread(() -> Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LOCATION_RESOLUTION_REQUEST_CODE) {
            notifyJs(resultCode == RESULT_OK ? "enabled" : "cancelled");
            return;
        }
        // Other request codes go to super so the bridge and its plugins still receive their
        // results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void notifyJs(final String result) {
        runOnUiThread(() -> getBridge().getWebView().evaluateJavascript(
            "if (window.__appLocationCallback) { window.__appLocationCallback('" + result + "'); }", null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = getBridge().getWebView();

        // WebView را از والدش جدا کن و داخل یک SwipeRefreshLayout در همان جایگاه قرار بده
        ViewGroup originalParent = (ViewGroup) webView.getParent();
        // The index and layout params are taken before removal so the swipe layout gets the
        // WebView's old slot and size.
        int index = originalParent.indexOfChild(webView);
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        originalParent.removeView(webView);

        SwipeRefreshLayout swipeLayout = new SwipeRefreshLayout(this);
        swipeLayout.setLayoutParams(params);
        swipeLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        swipeLayout.setOnRefreshListener(() -> {
            getBridge().getWebView().reload();
            // نشانگر را بعد از یک زمان ثابت کوتاه می‌بندیم، نه با دنبال کردن پایان واقعی ریلود
            swipeLayout.postDelayed(() -> swipeLayout.setRefreshing(false), 1200);
        });
        originalParent.addView(swipeLayout, index);

        // اگه برنامه مستقیم با یه ارسال (Share) باز شده باشه (نه از حالت ذخیره‌شده)
        // اونو پردازش کن؛ در حالت اجرای قبلی onNewIntent صدا زده میشه
        if (savedInstanceState == null) {
            handleShareIntent(getIntent());
        }

        // لینک‌های دانلود WebView را به یک برنامهٔ خارجی (مثلاً مرورگر) می‌سپاریم
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, "برنامه‌ای برای دانلود این فایل پیدا نشد", Toast.LENGTH_LONG).show();
            }
        });

        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void setPullToRefreshEnabled(boolean enabled) {
                // JavascriptInterface methods are not called on the UI thread, so view changes are
                // posted to it.
                runOnUiThread(() -> swipeLayout.setEnabled(enabled));
            }

            @JavascriptInterface
            public boolean isLocationEnabled() {
                // Starts as true, so an exception from the location manager reports location as
                // enabled. It returns false only when there is no manager or both providers are
                // off.
                boolean enabled = true;
                try {
                    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (lm == null) return false;
                    // کافی است یکی از ارائه‌دهنده‌های GPS یا شبکه روشن باشد
                    if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                            && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        enabled = false;
                    }
                } catch (Exception e) {
                }
                return enabled;
            }

            @JavascriptInterface
            public void openLocationSettings() {
                runOnUiThread(() -> {
                    try {
                        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "تنظیمات موقعیت مکانی باز نشد", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @JavascriptInterface
            public void requestEnableLocation() {
                runOnUiThread(() -> {
                    // Used only to check the device settings. The 10000 ms interval never starts
                    // location updates here.
                    LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 10000).build();
                    LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build();
                    SettingsClient client = LocationServices.getSettingsClient(MainActivity.this);
                    Task<LocationSettingsResponse> task = client.checkLocationSettings(settingsRequest);
                    task.addOnSuccessListener(MainActivity.this, response -> notifyJs("enabled"));
                    task.addOnFailureListener(MainActivity.this, exception -> {
                        // Shows the system dialog to turn location on. Its answer arrives in
                        // onActivityResult under LOCATION_RESOLUTION_REQUEST_CODE.
                        if (exception instanceof ResolvableApiException) {
                            try {
                                ((ResolvableApiException) exception).startResolutionForResult(MainActivity.this, LOCATION_RESOLUTION_REQUEST_CODE);
                            } catch (IntentSender.SendIntentException e) {
                                notifyJs("unavailable");
                            }
                        } else {
                            // خطای غیرقابل‌حل (مثلاً دستگاه اصلاً امکانش رو نداره) — گیر نکنیم
                            notifyJs("unavailable");
                        }
                    });
                });
            }

            // یک‌بار مصرف: مورد در انتظار را برمی‌گرداند و صف را خالی می‌کند
            @JavascriptInterface
            public String consumeSharedItem() {
                // Returns null when nothing is pending, so a second call after a successful read
                // also gets null.
                synchronized (shareLock) {
                    String v = pendingShare;
                    pendingShare = null;
                    return v;
                }
            }
        }, "AppNative");
    }
}
