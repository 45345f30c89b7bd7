/*
 * Drives the GoodLucky activity under Robolectric through Facebook sign-in, story sharing and
 * in-app purchase. Each test gets a fresh activity after start clears the static session account,
 * the game.account property and FacebookSignIn's static callback and helper, and unpay turns
 * purchases off again afterwards. Results that arrive through main-looper callbacks are read only
 * after idle runs them. A purchase result is read back from the javascript: URL sent to the game's
 * WebView.
 */
package com.mitanor.goodlucky;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.Dungeons;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoodLuckyTest {
    private GoodLucky activity;

    @Before
    public void start() {
        // These statics outlive the activity, so without this reset one test's account or
        // callbacks would carry into the next.
        Session.setAccount(null, null, null, null);
        System.clearProperty("game.account");
        FacebookSignIn.callback = null;
        FacebookSignIn.uiHelper = null;
        activity = Robolectric.buildActivity(GoodLucky.class).setup().get();
    }

    @After
    public void unpay() throws Exception {
        // Runs after every test, including those that set purchases to pay, so the next test meets
        // the unpaid default.
        setPaying(false);
    }

    /** The billing stand-in has no paid switch: only this test sets its private flag. */
    private static void setPaying(boolean pay) throws Exception {
        Field paying = Dungeons.class.getDeclaredField("paying");
        paying.setAccessible(true);
        paying.setBoolean(null, pay);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** doLogin, then the login screen's result comes back to the activity. */
    private Session login() {
        GameSocial.doLogin(0);
        // doLogin starts the login screen for a result, and the test answers it with RESULT_OK and
        // no data.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null);
        // Session callbacks queued on the main looper run here, before the active session is
        // returned.
        idle();
        return Session.getActiveSession();
    }

    @Test
    public void startAddsSignInFragmentThatGetsActivityResults() {
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof FacebookSignIn);
        assertNotNull(FacebookSignIn.callback);
        assertNotNull(FacebookSignIn.uiHelper);
        Session.setAccount("1001", "Ann Lee", null, "https://example.com/ann");
        GameSocial.doLogin(0);
        // The session opens only once the result comes back, not when doLogin starts the login
        // screen.
        assertFalse(Session.getActiveSession().isOpened());
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertTrue(Session.getActiveSession().isOpened());
    }

    @Test
    public void loginSendsTheAccountToTheEngine() {
        Session.setAccount("1001", "Ann Lee", "annlee", "https://example.com/ann");
        Session first = login();
        // The engine receives the account as key=value lines; userName appears twice, first with
        // the display name and then with the third account field.
        assertEquals("platformName=facebook\nuserName=Ann Lee\nusid=1001\nuserName=annlee\n"
                + "iconURL=https://example.com/ann\nresponseCode=200\n", System.getProperty("game.account"));
        Session second = login();
        assertNotSame(first, second);
        assertTrue(second.isOpened());
        ((FacebookSignIn) activity.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .makeMeFriendsRequest(second);
        // makeMeFriendsRequest only queues work on the main looper, and idle then runs it.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        idle();
    }

    @Test
    public void refusedLoginClosesTheSession() {
        // start cleared the account, so this login is refused: the session closes, a toast asks to
        // try again and no account reaches the engine.
        assertTrue(login().isClosed());
        assertEquals("Try login again", ShadowToast.getTextOfLatestToast());
        assertNull(System.getProperty("game.account"));
    }

    @Test
    public void shareUsesTheFacebookAppWhenInstalled() {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.facebook.katana";
        // Once the Facebook app's package is installed, sharing starts that app for a result, with
        // the link as an extra.
        shadowOf(activity.getPackageManager()).installPackage(app);
        FacebookSignIn.sendRequestDialog("Lucky day", "https://example.com/p.png", "https://example.com/");
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.katana", share.getPackage());
        assertEquals("https://example.com/", share.getStringExtra("link"));
    }

    @Test
    public void shareWithoutTheAppPostsOnlyForAnOpenSession() {
        FacebookSignIn.sendRequestDialog("Lucky day", "https://example.com/p.png", "https://example.com/");
        idle();
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        Session.setAccount("1001", "Ann Lee", null, "https://example.com/ann");
        login();
        FacebookSignIn.sendRequestDialog("Lucky day", "https://example.com/p.png", "https://example.com/");
        idle();
        // The post id is the account id, an underscore and a post count kept across tests, so only
        // its form is checked.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Posted story, id: 1001_\\d+"));
        Bundle story = WebDialog.FEED.get(WebDialog.FEED.size() - 1);
        assertEquals("https://example.com/", story.getString("link"));
        assertEquals("https://example.com/p.png", story.getString("picture"));
    }

    @Test
    public void buyAsksTheStoreWhichAnswersUnpaid() {
        WebView web = new WebView(activity);
        new GamePaymen().payItem(web, "gems_600_google", 0.99f, 7, "p-1");
        idle();
        // Buying opens the Dungeons activity; while unpaid no result reaches the page, so nothing
        // is loaded into the WebView.
        assertEquals(Dungeons.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(web).getLastLoadedUrl());
    }

    private static JSONArray paid(WebView web) throws Exception {
        idle();
        String url = shadowOf(web).getLastLoadedUrl();
        String call = "javascript:notifyPayResult(";
        assertTrue(url.startsWith(call));
        // The call's arguments are wrapped in brackets and parsed as a JSON array:
        // javascript:notifyPayResult("a",5,"{}") gives ["a",5,"{}"].
        return new JSONArray("[" + url.substring(call.length(), url.length() - 1) + "]");
    }

    @Test
    public void paidPurchaseIsSignedAndDeliveredToTheGamePage() throws Exception {
        setPaying(true);
        WebView web = new WebView(activity);
        new GamePaymen().payItem(web, "gems_600_google", 0.99f, 7, "p-1");
        // gems_600_google comes back as 600_gems with code 5 and a JSON receipt whose sign is
        // nativeSetVerification of the order id, item, user id and token.
        JSONArray result = paid(web);
        assertEquals("600_gems", result.getString(0));
        assertEquals(5, result.getInt(1));
        JSONObject json = new JSONObject(result.getString(2));
        assertEquals("7", json.getString("mUsedId"));
        assertEquals("600_gems", json.getString("itemId"));
        assertEquals("p-1", json.getString("developerPayload"));
        String order = json.getString("orderId");
        String token = json.getString("purchaseToken");
        assertEquals(GamePaymen.nativeSetVerification(order, "600_gems", "7", token), json.getString("sign"));
        assertTrue(json.getString("sign").matches("[0-9a-f]{16}"));

        new GamePaymen().payItem(web, "gems_5_google", 0.99f, 8, "p-2");
        // gems_5_google is answered with "invalid item" as the first argument.
        assertEquals("invalid item", paid(web).getString(0));
    }
}
