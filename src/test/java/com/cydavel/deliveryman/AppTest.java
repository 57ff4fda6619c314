/*
 * Robolectric tests that drive the app's screens against a MallServer started on a free local port
 * before each test. Each test also gets a temporary version file that it can rewrite to change the
 * update offer. Tests act through views and callbacks, then use await to wait for a started
 * activity, a toast or a dialog while HTTP answers arrive on background threads. Results are read
 * from the "info" preferences, the PushAgent instance and the push parameters the server recorded.
 */
package com.cydavel.deliveryman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import ccom.aglhz.mall.deliveryman.R;
import com.cydavel.deliveryman.event.UpdateUMengPushEvent;
import com.cydavel.deliveryman.utils.FileUtils;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import mallserver.MallServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences in which the app keeps token, account and device_token, as the assertions
     * below read them.
     */
    private final SharedPreferences info = app.getSharedPreferences("info", Context.MODE_PRIVATE);
    private final PushAgent agent = PushAgent.getInstance(app);
    private MallServer server;
    private File version;

    @Before
    public void startServer() throws Exception {
        version = File.createTempFile("version", ".properties");
        // versionCode 2 makes the app offer an update, which updateCheckOffersOnlyAHigherVersion
        // relies on; apk names the file served as the download.
        Files.writeString(version.toPath(), "versionCode=2\nversionName=1.1\napk=target/app.apk\n");
        // Port 0 lets the system pick a free port, and HEADAPI is pointed at it so the app's
        // requests reach this server.
        server = new MallServer(0, new File("stubs/mallserver/accounts.csv"), version);
        ServiceApi.HEADAPI = "http://127.0.0.1:" + server.port();
    }

    @After
    public void stopServer() {
        server.stop();
        version.delete();
    }

    /** Runs the main looper until done holds; requests answer on their own threads. */
    static void await(BooleanSupplier done) {
        // Polls every 10 ms for at most 10 s; a timeout fails the test through assertTrue.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            LockSupport.parkNanos(10_000_000);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void settle() {
        // Waits half a second for background work and then runs what it posted; used where a test
        // checks that nothing appears.
        LockSupport.parkNanos(500_000_000);
        ShadowLooper.idleMainLooper();
    }

    private Intent started() {
        Intent[] next = {null};
        // getNextStartedActivity consumes the intent, so each started activity is returned only
        // once.
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void toast(String text) {
        // Only a toast whose text matches exactly ends the wait, so an earlier, different toast
        // keeps it waiting.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static AlertDialog dialog() {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    private static MainActivity logIn(String account, String pwd) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((TextView) main.findViewById(R.id.et_username)).setText(account);
        ((TextView) main.findViewById(R.id.et_password)).setText(pwd);
        main.findViewById(R.id.bt_login).performClick();
        return main;
    }

    private void assertOpened(Class<?> activity, Intent intent) {
        assertEquals(activity.getName(), intent.getComponent().getClassName());
    }

    private WebActivity webHome() {
        // The password holds "&" and "+", which the server's params reads back intact only when
        // the body is URL-encoded.
        logIn("courier01", "pa&ss+1");
        return Robolectric.buildActivity(WebActivity.class, started()).setup().get();
    }

    private static ShadowWebView web(WebActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    public static class Events {
        UpdateUMengPushEvent posted;

        @Subscribe
        public void on(UpdateUMengPushEvent event) {
            posted = event;
        }
    }

    @Test
    public void startUpRegistersForPush() {
        Events events = new Events();
        EventBus.getDefault().register(events);
        // The push registration answers on the main looper, so subscribing before idling lets
        // events catch the token event that follows.
        ShadowLooper.idleMainLooper();
        EventBus.getDefault().unregister(events);
        assertNotNull(info.getString("device_token", null));
        assertEquals(info.getString("device_token", null), events.posted.getDeviceToken());
    }

    @Test
    public void splashRemovesTheAliasThenOpensLogIn() {
        info.edit().putString("account", "courier01").commit();
        // Sets an alias so the test can later tell whether the splash removed it.
        agent.addAlias("courier01", MyApplication.AliasType, (ok, message) -> { });
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertOpened(FristActivity.class, launch);
        long start = SystemClock.uptimeMillis();
        FristActivity splash = Robolectric.buildActivity(FristActivity.class, launch).setup().get();
        TextView name = (TextView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.app_name), name.getText().toString());

        // Idling to 3990 ms after start launches nothing, and 100 ms more launches the login
        // screen, so the splash waits between those times, e.g. four seconds.
        ShadowLooper.idleMainLooper(start + 3990 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertOpened(MainActivity.class, shadowOf(app).getNextStartedActivity());
        assertTrue(splash.isFinishing());
        boolean[] removed = {false};
        // removeAlias answers false once the alias is gone, so removed ends true only if the
        // splash already removed it.
        agent.removeAlias("courier01", MyApplication.AliasType, (ok, message) -> removed[0] = !ok);
        ShadowLooper.idleMainLooper();
        assertTrue(removed[0]);
    }

    @Test
    public void logInSavesTheTokenAndOpensWebHome() {
        // Each row gives account, password and the isAliasType extra WebActivity should receive:
        // false for courier01, true for courier02.
        for (String[] c : new String[][]{{"courier01", "pa&ss+1", "false"}, {"courier02", "secret2", "true"}}) {
            info.edit().clear().commit();
            MainActivity main = logIn(c[0], c[1]);
            Intent web = started();
            assertOpened(WebActivity.class, web);
            assertEquals(info.getString("token", null), web.getStringExtra("token"));
            assertEquals(c[0], info.getString("account", null));
            assertEquals(Boolean.parseBoolean(c[2]), web.getBooleanExtra("isAliasType", false));
            assertTrue(main.isFinishing());
        }
        logIn("courier01", "wrong");
        toast("账号或密码错误");
    }

    @Test
    public void logInWithoutAUsableAnswerAsksForTheNetwork() {
        String base = ServiceApi.HEADAPI;
        // a 404, an HTML page where JSON is due, and no server at all
        for (String api : new String[]{base + "/none", base + "/mall/m/deliver/home.html?x=", null}) {
            // The null entry stops the server and restores the base, so that round meets a refused
            // connection.
            if (api == null) {
                server.stop();
            }
            ServiceApi.HEADAPI = api == null ? base : api;
            // Reset so that toast() waits for this round's message and not the one left by the
            // previous round.
            ShadowToast.reset();
            logIn("courier01", "pa&ss+1");
            toast("请检查你的网络");
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void savedTokenStaysLoggedIn() {
        logIn("courier01", "pa&ss+1");
        String token = started().getStringExtra("token");
        // A fresh login screen with a saved token skips the form and opens the web home with that
        // same token.
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(token, started().getStringExtra("token"));

        // With the server stopped, the saved-token check gets no answer and the network toast
        // appears.
        server.stop();
        Robolectric.setupActivity(MainActivity.class);
        toast("请检查你的网络");
    }

    @Test
    public void webHomeLoadsThePageAndAsksForPermissions() throws Exception {
        Files.writeString(version.toPath(), "versionCode=1\nversionName=1.0\n"); // no update dialog here
        // With notifications off, the web home shows the dialog that is checked at the end.
        notifications().setNotificationsEnabled(false);
        WebActivity activity = webHome();
        ShadowWebView web = web(activity);
        String home = ServiceApi.HEADAPI + "/mall/m/deliver/home.html?appType=2&token=" + info.getString("token", null);
        assertEquals(home, web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("android") instanceof WebActivity.JavaScriptObject);
        // Returning true means the client handles the link itself, loading it into the same
        // WebView, as the next assertion checks.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(activity.findViewById(R.id.webview), home + "#next"));
        assertEquals(home + "#next", web.getLastLoadedUrl());
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // With no update offered, the latest dialog is the notification one; its positive button
        // opens the app's notification settings.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void webHomeSignsUpForPushOnce() {
        webHome();
        // The push parameters are sent on a background thread, so the test waits until the server
        // has recorded them.
        await(() -> server.pushOf("courier01") != null);
        String deviceToken = info.getString("device_token", null);
        assertEquals(deviceToken, server.pushOf("courier01").get("deviceToken"));
        assertEquals(MyApplication.AliasType, server.pushOf("courier01").get("aliasType"));

        UpdateUMengPushEvent again = new UpdateUMengPushEvent();
        again.setDeviceToken("another");
        // A second token event must not send the parameters again, so the server still holds the
        // first token.
        EventBus.getDefault().post(again);
        settle();
        assertEquals(deviceToken, server.pushOf("courier01").get("deviceToken"));
        boolean[] added = {false};
        // removeAlias succeeds only for an alias that was added, so a true result proves the web
        // home added courier01 with AliasType.
        agent.removeAlias("courier01", MyApplication.AliasType, (ok, message) -> added[0] = ok);
        ShadowLooper.idleMainLooper();
        assertTrue(added[0]);
    }

    @Test
    public void logOutFromThePage() {
        WebActivity activity = webHome();
        ((WebActivity.JavaScriptObject) web(activity).getJavascriptInterface("android")).getLogout();
        // Runs whatever the logout call posted to the main thread before the checks.
        ShadowLooper.idleMainLooper();
        assertNull(info.getString("token", null));
        assertOpened(MainActivity.class, shadowOf(app).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyGoesBackInThePageElseFinishes() {
        WebActivity activity = webHome();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // setCanGoBack fakes page history: with it the back key calls goBack once and keeps the
        // activity; without it the activity finishes.
        web(activity).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web(activity).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushMessageReloadsThePageAndShowsANotification() {
        // ShadowMediaPlayer needs media info for each source it is given; this gives any source a
        // 300 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        WebActivity activity = webHome();
        UMessage msg = new UMessage();
        msg.title = "新订单";
        // onMessageArrived passes the message to the handler the app set and posts the
        // notification that handler builds.
        agent.onMessageArrived(msg);
        assertEquals(1, web(activity).getReloadInvocations());
        assertEquals("新订单", notifications().getAllNotifications().get(0).extras.getString("android.title"));
    }

    @Test
    public void updateCheckOffersOnlyAHigherVersion() throws Exception {
        webHome();
        assertEquals("发现新版本是否下载更新？", shadowOf(dialog()).getTitle().toString());

        // Cleared so the no-dialog check below cannot see the first run's dialog.
        ShadowAlertDialog.reset();
        Files.writeString(version.toPath(), "versionCode=1\nversionName=1.0\n");
        webHome();
        // Nothing is awaited here, so settle gives the version answer time to arrive before
        // checking that no dialog exists.
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Without versionCode the reply lacks it, and the app reports that it could not get the
        // version.
        Files.writeString(version.toPath(), "versionName=1.0\n");
        webHome();
        toast("获取版本号失败");
    }

    @Test
    public void updateDownloadsWithProgressThenChecksTheSignature() throws Exception {
        webHome();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(app.getMainLooper()).runOneTask();
        assertEquals(R.layout.numberprogressbar, notifications().getAllNotifications().get(0).contentView.getLayoutId());
        // The downloaded file matches the served target/app.apk in length, yet the check after the
        // download fails with this toast and the progress notification is removed.
        toast("安装包校验失败");
        File apk = new File(FileUtils.getNatureAppSubDir("apkFile"), app.getString(R.string.app_name) + "1.1.apk");
        assertEquals(new File("target/app.apk").length(), apk.length());
        assertTrue(notifications().getAllNotifications().isEmpty());

        ShadowAlertDialog.reset();
        // A url that the server answers with 404 makes the download itself fail.
        Files.writeString(version.toPath(), "versionCode=2\nversionName=1.1\nurl=" + ServiceApi.HEADAPI + "/none.apk\n");
        webHome();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast("安装包下载失败");
    }
}
