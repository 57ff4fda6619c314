/*
 * Walks through the app's start as a Robolectric test that prints instead of asserting. It
 * launches the launcher activity, lets the splash delay pass and lists the login form's texts or
 * hints. Only when -Daccount is given does it log in with -Dpwd, then print either the resulting
 * toast or the URL the web home loaded.
 */
package com.cydavel.deliveryman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import ccom.aglhz.mall.deliveryman.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The start of the app under Robolectric, its host here: see README. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // The API base comes from -Dmall.api, otherwise port 8080 on this machine.
        ServiceApi.HEADAPI = System.getProperty("mall.api", "http://127.0.0.1:8080");
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(FristActivity.class, launch).setup();
        // Four seconds of looper time cover the splash delay, after which the splash has started
        // the login screen built on the next line.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        MainActivity login = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ViewGroup form = (ViewGroup) login.findViewById(R.id.bt_login).getParent();
        // Each child of the login button's parent is cast to TextView, so any other kind of view
        // there would throw ClassCastException.
        for (int i = 0; i < form.getChildCount(); i++) {
            TextView view = (TextView) form.getChildAt(i);
            System.out.println("login screen: " + view.getClass().getSimpleName() + " " + (view.getText().length() > 0 ? view.getText() : view.getHint()));
        }
        if (System.getProperty("account") == null) {
            return;
        }
        ((TextView) login.findViewById(R.id.et_username)).setText(System.getProperty("account"));
        ((TextView) login.findViewById(R.id.et_password)).setText(System.getProperty("pwd"));
        login.findViewById(R.id.bt_login).performClick();
        Intent[] next = {null};
        // An activity start marks a successful login and a toast a failed one; await fails the
        // test after ten seconds.
        AppTest.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null || ShadowToast.getTextOfLatestToast() != null);
        if (next[0] == null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        WebActivity web = Robolectric.buildActivity(WebActivity.class, next[0]).setup().get();
        System.out.println("web home: " + shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
