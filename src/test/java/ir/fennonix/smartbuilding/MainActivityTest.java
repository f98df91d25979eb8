/*
 * Robolectric tests that start MainActivity and check, through the shadow of its WebView, what the
 * page sees: the loaded URL, the AppNative bridge, the scripts it evaluates, the activities it
 * starts and the toasts it shows. Each test first calls launch, which sets the controller and
 * webView fields that appNative, lastScript and the other helpers read, so those helpers only work
 * after it. Shares arrive as ACTION_SEND intents, either at launch or later through
 * controller.newIntent. Image shares are read off the main thread, so those tests poll with
 * waitFor.
 */
package ir.fennonix.smartbuilding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Holds the image files the share tests create; JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Both fields stay null until launch runs, and each launch replaces them.
     */
    private ActivityController<MainActivity> controller;
    private WebView webView;

    /**
     * Runs before every test, ahead of any launch, so the shadow reports an installed WebView
     * package to whatever asks for one during setup.
     */
    @Before
    public void giveTheDeviceAWebView() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    private MainActivity launch(Intent intent) {
        // setup() drives create, start, postCreate, resume and visible, so the bridge and its
        // WebView exist before getBridge is read.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        webView = controller.get().getBridge().getWebView();
        // Runs work posted to the main looper during startup, such as the share callback script,
        // before the test asserts anything.
        idle();
        return controller.get();
    }

    private static void idle() {
        // Runs only the tasks that are due now and does not move the clock; delayed work needs
        // idleFor, as the pull-to-refresh test shows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a method of AppNative as the page does: only those marked for JavaScript. */
    private Object appNative(String name, Object... args) throws Exception {
        // Returns the object the activity registered with addJavascriptInterface under the name
        // AppNative.
        Object appNative = shadowOf(webView).getJavascriptInterface("AppNative");
        for (Method m : appNative.getClass().getMethods()) {
            // The first public method with this name and the annotation is used, so overloads are
            // not told apart by their arguments; a method without the annotation is never called,
            // as it could not be called from the page either.
            if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                return m.invoke(appNative, args);
            }
        }
        // A method the page could not reach fails the test here.
        throw new NoSuchMethodException(name);
    }

    private static Intent share(String type, String subject, String text) {
        return new Intent(Intent.ACTION_SEND).setType(type)
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
    }

    /** Launches a share as Android routes it: through the manifest's share filter. */
    private void launchShare(Intent share) {
        // If the manifest's filter is missing or sends the share to another activity, this fails
        // before the activity is built; if nothing resolves, resolveActivity returns null and the
        // test throws.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(share, 0).activityInfo.name);
        launch(share);
    }

    /** The share's image is read on a worker thread, which posts its results to the main thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; each round idles the main looper so the
        // results posted by the worker can run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Fails the test if the condition never came true in time.
        assertTrue(done.getAsBoolean());
    }

    private String lastScript() {
        // Only the most recent script is kept, so each check sees whatever the last evaluation
        // was.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    // ── start ──
    @Test
    public void startsFromTheLauncher() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        launch(launcher);

        ViewGroup swipe = (ViewGroup) webView.getParent();
        assertTrue(swipe instanceof SwipeRefreshLayout);
        // The refresh layout must be the first child of its parent.
        assertEquals(0, ((ViewGroup) swipe.getParent()).indexOfChild(swipe));
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://localhost"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("AppNative"));
    }

    // ── pull to refresh ──
    @Test
    public void pullToRefreshReloadsAndCanBeTurnedOff() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) webView.getParent();
        // Robolectric runs no spinner animation, whose end would call the listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set first, as the spinner would do, so the timed stop below has something
        // to stop.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // The stop is posted 1200 ms after the refresh: at 1199 ms the spinner still runs, and one
        // more millisecond ends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1199));
        assertTrue(swipe.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(swipe.isRefreshing());

        appNative("setPullToRefreshEnabled", false);
        // Runs anything the bridge call posted to the main thread before isEnabled is read.
        idle();
        assertFalse(swipe.isEnabled());
        appNative("setPullToRefreshEnabled", true);
        idle();
        assertTrue(swipe.isEnabled());
    }

    // ── shared text ──
    @Test
    public void sharedTextIsHandedToThePageOnce() throws Exception {
        launchShare(share("text/plain", "A", "B"));
        assertTrue(lastScript().contains("window.__appShareCallback()"));
        // Subject and text are joined with a newline, so A and B give "A\nB".
        assertEquals("{\"type\":\"text\",\"text\":\"A\\nB\"}", appNative("consumeSharedItem"));
        // A read consumes the item, so a second read finds nothing.
        assertNull(appNative("consumeSharedItem"));
    }

    @Test
    public void newerShareReplacesAnUnreadOneAndEmptyTextIsIgnored() throws Exception {
        launch(share("text/plain", "A", "B"));
        controller.newIntent(share("text/plain", "News", "Read News here"));
        idle();
        // The expected text has no subject in front of it: unlike A and B above, News already
        // appears inside the text.
        assertEquals("Read News here", new JSONObject((String) appNative("consumeSharedItem")).getString("text"));

        controller.newIntent(share("text/plain", null, " "));
        idle();
        // The earlier item was consumed above, so null here shows that a null subject with
        // whitespace text was never stored.
        assertNull(appNative("consumeSharedItem"));
    }

    // ── shared image ──
    /** Serves one file, under the MIME type that a real provider would report. */
    public static class ImageProvider extends ContentProvider {
        /**
         * Static because Robolectric builds the provider itself; shareImage sets it before every
         * share, and it keeps its value across tests.
         */
        static File file;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A file that does not exist makes open throw FileNotFoundException, which the
            // missing-file case below relies on.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public Uri insert(Uri u, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri u, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private static Intent shareImage(File file) {
        // The authority registered here must match the one in the URI built below; the file is set
        // afterwards, which works because it is opened only when the share is read.
        Robolectric.setupContentProvider(ImageProvider.class, "test.images");
        ImageProvider.file = file;
        return share("image/*", null, "caption")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://test.images/" + file.getName()));
    }

    @Test
    public void sharedImageIsHandedToThePageAsBase64() throws Exception {
        byte[] bytes = new byte[5000];
        // Byte values follow i * 31 cut to eight bits, so the content is not uniform: i = 9 gives
        // 279, stored as 23.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
        File file = folder.newFile("shared.png");
        Files.write(file.toPath(), bytes);
        launchShare(shareImage(file));
        // The image is read on a worker thread, so the callback script appears only after some
        // polling.
        waitFor(() -> lastScript().contains("__appShareCallback"));

        JSONObject item = new JSONObject((String) appNative("consumeSharedItem"));
        assertEquals("image", item.getString("type"));
        assertEquals("image/png", item.getString("mime"));
        // NO_WRAP means the expected Base64 has no line breaks; 5000 bytes give 1667 groups of 4,
        // that is 6668 characters.
        assertEquals(Base64.encodeToString(bytes, Base64.NO_WRAP), item.getString("data"));
        assertEquals("caption", item.getString("text"));
    }

    @Test
    public void oversizedOrUnreadableImageShowsAToast() throws Exception {
        // An earlier text share is left unread to show that a failed image does not replace it.
        launch(share("text/plain", null, "earlier"));
        File big = folder.newFile("big.png");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // Makes the file 15 MiB plus one byte, 15728641 bytes, without writing any data.
            f.setLength(15L * 1024 * 1024 + 1);
        }
        controller.newIntent(shareImage(big));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("حجم عکس بیش از حد مجاز است", ShadowToast.getTextOfLatestToast());
        // The unread text item survived the rejected image.
        assertTrue(((String) appNative("consumeSharedItem")).contains("earlier"));

        // Cleared so the next waitFor waits for a new toast rather than seeing the size toast.
        ShadowToast.reset();
        // This file is never created, so opening it fails and the read-failure toast is expected.
        controller.newIntent(shareImage(new File(folder.getRoot(), "missing.png")));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("خواندن عکس اشتراک‌گذاری‌شده ناموفق بود", ShadowToast.getTextOfLatestToast());
    }

    // ── downloads ──
    @Test
    public void downloadsGoToAnotherApp() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // The arguments are URL, user agent, content disposition, MIME type and content length.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://example.org/a.pdf", "", "", "application/pdf", 1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a.pdf", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // From here on, starting an activity that nothing resolves throws, which sends the
        // activity down its toast path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(webView).getDownloadListener().onDownloadStart("https://example.org/a.pdf", "", "", "application/pdf", 1);
        assertEquals("برنامه‌ای برای دانلود این فایل پیدا نشد", ShadowToast.getTextOfLatestToast());
    }

    // ── location ──
    private LocationManager locationManager(boolean gps, boolean network) {
        // This is the same service object the activity reads, so the shadow settings below change
        // what it sees.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
        return lm;
    }

    @Test
    public void locationIsEnabledWhenEitherProviderIsOn() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        locationManager(false, true);
        // The network provider alone is enough.
        assertEquals(true, appNative("isLocationEnabled"));
        locationManager(false, false);
        assertEquals(false, appNative("isLocationEnabled"));
    }

    @Test
    public void opensLocationSettings() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        appNative("openLocationSettings");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        appNative("openLocationSettings");
        assertEquals("تنظیمات موقعیت مکانی باز نشد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestEnableLocationAnswersThePage() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // With GPS on, the settings check succeeds and the page is answered at once.
        LocationManager lm = locationManager(true, false);
        appNative("requestEnableLocation");
        idle();
        assertTrue(lastScript().contains("__appLocationCallback('enabled')"));

        locationManager(false, false);
        appNative("requestEnableLocation");
        idle();
        // With both providers off, the check fails with a resolution, which the activity starts
        // under request code 9001.
        assertEquals(9001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // The result is delivered by hand, as no settings screen runs here.
        activity.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(lastScript().contains("__appLocationCallback('cancelled')"));
        activity.onActivityResult(9001, Activity.RESULT_OK, null);
        idle();
        assertTrue(lastScript().contains("__appLocationCallback('enabled')"));

        // With neither provider present, the check fails without a resolution, which the page
        // hears as 'unavailable'.
        shadowOf(lm).removeProvider(LocationManager.GPS_PROVIDER);
        shadowOf(lm).removeProvider(LocationManager.NETWORK_PROVIDER);
        appNative("requestEnableLocation");
        idle();
        assertTrue(lastScript().contains("__appLocationCallback('unavailable')"));
    }
}
