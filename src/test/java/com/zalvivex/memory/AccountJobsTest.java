/*
 * Exercises the account features end to end. Each test launches MainActivity under Robolectric
 * with start(), drives its login, registration, recovery, nickname and deletion screens by their
 * visible texts and hints, and then checks two things: the app's state (app.session, the
 * "account_auth" preferences, local stores) and the server reached through StandIn. The fields
 * controller and app hold the one running activity. start() tears down any earlier one first, so a
 * test may call it again to relaunch the app on the same stored preferences and server. Server
 * state is read or changed directly where the UI cannot reach it: codes through latestCode,
 * accounts through account(), token maps and mailedAt through reflection, and temporary passwords
 * through an HTTP POST.
 */
package com.zalvivex.memory;

import static com.zalvivex.memory.MainActivityStartTest.find;
import static com.zalvivex.memory.MainActivityStartTest.root;
import static com.zalvivex.memory.MemberJobsTest.click;
import static com.zalvivex.memory.MemberJobsTest.input;
import static com.zalvivex.memory.ShopJobsTest.await;
import static com.zalvivex.memory.UpdateJobsTest.menu;
import static com.zalvivex.memory.UpdateJobsTest.shown;
import static com.zalvivex.memory.UpdateJobsTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.zalvivex.community.CommunityActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.ui.AccountApi;
import app.ui.ConfirmClickListener;
import app.ui.PetSnapshot;
import app.ui.SyncStore;
import standin.StandIn;
import standin.StandInServer;

/** The account jobs (register, login, passwords, session, nickname, deletion), run from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Menu entry that opens the account area: without a login it leads to the login screen, with
     * one it shows a dialog offering logout, nickname change and cloud account deletion.
     */
    static final String LOGIN_INFO = "◉  登录信息";
    /**
     * Null whenever no activity is running; close() uses that to skip the lifecycle teardown, and
     * start() relies on close() to replace any earlier launch.
     */
    ActivityController<MainActivity> controller;
    MainActivity app;

    @After
    public void close() throws Exception {
        // Dismissed before the activity goes down so no dialog from this test is left showing for
        // the next one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
        if (controller == null) return;
        controller.pause().stop().destroy();
        // Blocks up to 20 s for the background executor to finish; awaitTermination returns false
        // on timeout, and that result is not checked here.
        app.executor.awaitTermination(20, TimeUnit.SECONDS);
        UpdateJobsTest.settle(app);
        // Clearing the controller makes a second close() skip the lifecycle part.
        controller = null;
    }

    /** Starts the app against the stand-in, accepts the consent on first start and closes the update and announcement dialogs. */
    MainActivity start() throws Exception {
        // Closing first is what lets a test call start() twice: the second launch reads the
        // preferences the first left behind, which the session test uses to see a token refreshed
        // at startup.
        close();
        StandIn.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The activity is published to MainActivityStartTest.current as well as kept in the local
        // field.
        app = MainActivityStartTest.current = controller.get();
        // The consent dialog appears only while consent has not yet been given; shown returns null
        // otherwise, hence the check before clicking.
        Dialog consent = shown("同意并继续");
        if (consent != null) click(consent.getWindow().getDecorView(), "同意并继续");
        // Repeats until one pass finds nothing showing, because settling the work left after a
        // dismissal can open another dialog, such as an announcement after the update notice.
        for (boolean open = true; open; ) {
            settle();
            open = false;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) { dialog.dismiss(); open = true; }
        }
        return app;
    }

    /** Waits for the app's background work and applies what it posted. */
    void settle() throws Exception {
        // Two rounds, because work finished on the executor may post to the main looper, and what
        // runs there may queue more executor work.
        for (int i = 0; i < 2; i++) {
            UpdateJobsTest.settle(app);
            // An empty task waited on for at most 20 s. On an executor that runs tasks in
            // submission order it completes only after everything queued before it, and a timeout
            // throws and fails the test.
            app.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Only the latest toast is compared, so an identical text already shown would match at once;
     * tests that expect one text twice call ShadowToast.reset() in between.
     */
    static void toast(String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    View screen() {
        return root(app);
    }

    /** Registers through the menu's login screen, as a new user does. */
    void register(String account, String password) throws Exception {
        menu(app, LOGIN_INFO);
        click(screen(), "还没有账号？去注册");
        input(screen(), "最多 16 个字").setText("小" + account);
        input(screen(), "1 至 25 位数字或字母").setText(account);
        input(screen(), "8 至 72 位").setText(password);
        input(screen(), "用于找回密码").setText(account + "@mail.test");
        click(screen(), "注册并进入日记");
        // Waiting for the success toast before settling makes sure the registration reply has been
        // handled.
        toast("注册成功，欢迎来到猫狗盆日记");
        settle();
    }

    /** Logs in on the shown login screen. */
    void logIn(String account, String password) {
        input(screen(), "1 至 25 位数字或字母").setText(account);
        input(screen(), "请输入密码").setText(password);
        // Returns right after the tap without waiting; callers wait for the resulting toast or
        // dialog themselves.
        click(screen(), "登录");
    }

    static String temporaryPassword(String account) throws Exception {
        // Asks the server, over HTTP at the base URL that StandIn.start() returns, to issue a
        // temporary password for the account, and returns the reply's "temporaryPassword" field.
        // Tests also rely on its effect on the server, which ends every session of that account.
        // For an error status getInputStream throws an IOException, which fails the calling test.
        HttpURLConnection c = (HttpURLConnection) new URL(StandIn.start() + "/dev/accounts/" + account + "/temporary-password").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The body is an empty JSON object; writing it and then reading the input stream sends the
        // POST.
        c.getOutputStream().write("{}".getBytes());
        return new JSONObject(new String(c.getInputStream().readAllBytes())).getString("temporaryPassword");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> serverMap(String name) throws Exception {
        // Reads a field of StandIn.server by name through UpdateJobsTest.field and casts it
        // unchecked. Tests use "access" and "refresh", maps keyed by token string, to drop tokens
        // without the app knowing.
        return (Map<String, Object>) UpdateJobsTest.field(name).get(StandIn.server);
    }

    /** Lets the stand-in mail this account again at once, as if its 60 s had passed. */
    static void mailAgain(String account) throws Exception {
        // Looked up with getDeclaredField and made accessible so the test can write the long
        // directly on the account object returned by StandIn.server.account.
        java.lang.reflect.Field mailed = StandInServer.Account.class.getDeclaredField("mailedAt");
        mailed.setAccessible(true);
        mailed.setLong(StandIn.server.account(account), 0L);
    }

    @Test
    public void registerAndLogInShareOneLoginWithTheCommunity() throws Exception {
        start();
        register("ajreg", "secret123");
        assertTrue(app.session.isLoggedIn());
        assertNull(app.mainRoot);
        // The account and its recovery mail are kept readable under these keys, while the tokens
        // are stored encrypted, as the token test checks.
        SharedPreferences prefs = app.getSharedPreferences("account_auth", 0);
        assertEquals("ajreg", prefs.getString("remote_phone_v1", ""));
        assertEquals("ajreg@mail.test", prefs.getString("remote_email_v1", ""));

        menu(app, LOGIN_INFO);
        // Logging out through the account dialog returns to the login screen, where logIn can type
        // into the fields.
        click(shown("退出登录").getWindow().getDecorView(), "退出登录");
        logIn("ajreg", "secret123");
        toast("登录成功，欢迎回来");
        assertTrue(app.session.isLoggedIn());

        // The community screen, opened from the bottom bar, sends with the same stored login
        settle();
        click(screen(), "宠物社区");
        // Under Robolectric the bottom-bar tap only records the started intent; building
        // CommunityActivity with that same intent is what runs the community screen here.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<CommunityActivity> community = Robolectric.buildActivity(CommunityActivity.class, intent).setup();
        // A 200 from a call that needs a login shows the community store sends the login stored by
        // the main app; the nickname "小ajreg" comes from the register helper.
        assertEquals(200, community.get().communityStore.requestWithRefresh("GET", "/api/v1/community/me/stats", null).statusCode);
        assertEquals("小ajreg", community.get().getProfile().nickname);
        community.pause().stop().destroy();
    }

    @Test
    public void temporaryPasswordLoginSetsANewPassword() throws Exception {
        start();
        register("ajtemp", "secret123");
        String temporary = temporaryPassword("ajtemp");
        menu(app, LOGIN_INFO);
        click(shown("退出登录").getWindow().getDecorView(), "退出登录");
        logIn("ajtemp", temporary);
        // A temporary password does not log straight in: the app first shows the set-new-password
        // step, which this waits for.
        await(() -> !find(screen(), "保存新密码并进入").isEmpty());
        input(screen(), "请输入新密码（8 至 72 位）").setText("newpass123");
        input(screen(), "再次输入新密码").setText("newpass124");
        click(screen(), "保存新密码并进入");
        // Mismatched entries are rejected on the device with an error on the repeat field, and the
        // test goes on from the same screen.
        assertEquals("两次输入的新密码不一致", input(screen(), "再次输入新密码").getError().toString());
        input(screen(), "再次输入新密码").setText("newpass123");
        click(screen(), "保存新密码并进入");
        toast("新密码设置成功");
        assertTrue(app.session.isLoggedIn());
        assertNull(app.mainRoot);
        // The new password is proved by logging in with it directly through the session's postJson
        // and toAuthResult, without the UI.
        assertTrue(app.session.toAuthResult(app.session.postJson("/api/v1/auth/login",
                new JSONObject().put("phone", "ajtemp").put("password", "newpass123")), "").success);
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedCodeAndCanBeResent() throws Exception {
        start();
        register("ajforgot", "secret123");
        menu(app, LOGIN_INFO);
        click(shown("退出登录").getWindow().getDecorView(), "退出登录");
        click(screen(), "忘记密码");
        Dialog ask = shown("发送验证码");
        input(ask.getWindow().getDecorView(), "1 至 25 位数字或字母").setText("ajforgot");
        click(ask.getWindow().getDecorView(), "发送验证码");
        View codeStep = waitForDialog("验证并继续").getWindow().getDecorView();
        String first = StandIn.server.latestCode("ajforgot@mail.test");

        // Resend after the 60 s countdown
        assertFalse(find(codeStep, "60秒后可重新发送").get(0).isEnabled());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        TextView resend = find(codeStep, "重新发送验证码").get(0);
        assertTrue(resend.isEnabled());
        // The server's per-account mailing time is cleared so the resend is accepted and mails a
        // new code, which must differ from the first.
        mailAgain("ajforgot");
        resend.performClick();
        toast("验证码已重新发送");
        String code = StandIn.server.latestCode("ajforgot@mail.test");
        assertNotEquals(first, code);

        input(codeStep, "请输入6位验证码").setText(code);
        click(codeStep, "验证并继续");
        View passwordStep = waitForDialog("修改密码").getWindow().getDecorView();
        input(passwordStep, "请输入8至72位新密码").setText("recover123");
        input(passwordStep, "请再次输入新密码").setText("recover123");
        click(passwordStep, "修改密码");
        toast("密码修改成功，请使用新密码登录");
        logIn("ajforgot", "recover123");
        toast("登录成功，欢迎回来");
        assertTrue(app.session.isLoggedIn());
    }

    @Test
    public void sessionIsRefreshedAtStartAndARefusedRefreshLogsOut() throws Exception {
        start();
        register("ajsession", "secret123");
        String token = app.session.token;
        // The relaunch refreshes the session at startup: the access token changes and the
        // encrypted store holds the new one.
        start();
        assertTrue(app.session.isLoggedIn());
        assertNotEquals(token, app.session.token);
        assertEquals(app.session.token, new SyncStore(app.getSharedPreferences("account_auth", 0), 1).readSecret("remote_access_token_v1"));

        // Customer service resets the password: every session of the account ends
        temporaryPassword("ajsession");
        // After the temporary password the startup refresh is refused, so this launch reports the
        // expired login, clears the session and shows the login screen.
        start();
        toast("登录已失效，请重新登录");
        assertFalse(app.session.isLoggedIn());
        assertNotNull(app.mainRoot);
        assertEquals(1, find(screen(), "登录猫狗盆日记").size());
    }

    @Test
    public void nicknameChangeShowsInTheAccountDialogThenLogOut() throws Exception {
        start();
        register("ajnick", "secret123");
        menu(app, LOGIN_INFO);
        View account = shown("修改昵称").getWindow().getDecorView();
        assertEquals(1, find(account, "账号：ajnick\n昵称：小ajnick\n密保邮箱：ajnick@mail.test").size());
        click(account, "修改昵称");
        View nickname = shown("保存昵称").getWindow().getDecorView();
        // A nickname of only spaces counts as empty; settle runs any posted work before the
        // field's error is read.
        input(nickname, "最多 16 个字").setText("  ");
        click(nickname, "保存昵称");
        settle();
        assertEquals("请输入昵称", input(nickname, "最多 16 个字").getError().toString());
        input(nickname, "最多 16 个字").setText("团团妈");
        click(nickname, "保存昵称");
        toast("昵称已更新");
        // The new nickname reaches the server's account record and, below, the account dialog
        // text.
        assertEquals("团团妈", StandIn.server.account("ajnick").nickname);

        menu(app, LOGIN_INFO);
        account = shown("退出登录").getWindow().getDecorView();
        assertEquals(1, find(account, "账号：ajnick\n昵称：团团妈\n密保邮箱：ajnick@mail.test").size());
        // Kept so the server's refresh map can be checked after logout; the revocation runs in the
        // background, hence the settle before that check.
        String refresh = app.session.refreshToken;
        click(account, "退出登录");
        toast("已退出登录");
        assertFalse(app.session.isLoggedIn());
        assertEquals(1, find(screen(), "登录猫狗盆日记").size());
        settle();
        assertFalse(serverMap("refresh").containsKey(refresh));
    }

    @Test
    public void aSessionEndedWhileTheAppIsOpenLogsOut() throws Exception {
        start();
        register("ajended", "secret123");
        // Customer service issues a temporary password: the server ends every session of the account
        temporaryPassword("ajended");
        menu(app, LOGIN_INFO);
        click(shown("修改昵称").getWindow().getDecorView(), "修改昵称");
        View nickname = shown("保存昵称").getWindow().getDecorView();
        input(nickname, "最多 16 个字").setText("团团妈");
        click(nickname, "保存昵称");
        // The save is refused because the session has ended, and the app drops to the login
        // screen.
        settle();
        assertEquals(1, find(screen(), "登录猫狗盆日记").size());
        // Going back to the diary and reopening the menu still shows the login screen, and both
        // stored tokens now read as empty.
        click(screen(), "返回日记");
        menu(app, LOGIN_INFO);
        assertEquals(1, find(screen(), "登录猫狗盆日记").size());
        SyncStore stored = new SyncStore(app.getSharedPreferences("account_auth", 0), 1);
        assertEquals("", stored.readSecret("remote_access_token_v1"));
        assertEquals("", stored.readSecret("remote_refresh_token_v1"));
    }

    @Test
    public void deletingTheCloudAccountKeepsLocalMembersAndDiary() throws Exception {
        start();
        // Local data is created before registering, so the deletion must keep data that predates
        // the cloud account.
        PetSnapshot pet = MemberJobsTest.addMember(app, "团团", "猫");
        DiaryJobsTest.writeMemory(app, "2026-12-01", "初雪");
        register("ajdelete", "secret123");
        menu(app, LOGIN_INFO);
        click(shown("永久删除云端账号").getWindow().getDecorView(), "永久删除云端账号");
        View check = shown("发送邮箱验证码").getWindow().getDecorView();
        input(check, "请输入当前账号密码").setText("wrong1234");
        click(check, "发送邮箱验证码");
        // A wrong password is refused with a toast and the dialog stays open for another try.
        toast("密码错误");
        input(check, "请输入当前账号密码").setText("secret123");
        click(check, "发送邮箱验证码");
        View code = waitForDialog("验证邮箱").getWindow().getDecorView();
        input(code, "请输入6位验证码").setText(StandIn.server.latestCode("ajdelete@mail.test"));
        click(code, "验证邮箱");
        // The confirm button starts with a 10-second count in its label. A click during the count
        // leaves it disabled; after 10 s on the looper the plain label appears and a click
        // deletes.
        View confirm = waitForDialog("确认删除（10）").getWindow().getDecorView();
        TextView delete = find(confirm, "确认删除（10）").get(0);
        delete.performClick();
        assertFalse(delete.isEnabled());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("确认删除", delete.getText().toString());
        delete.performClick();
        toast("云端账号已永久删除，本地档案和纪念日志已保留");
        assertFalse(app.session.isLoggedIn());
        // The server no longer has the account, while the member and the memory are still in the
        // local stores.
        assertNull(StandIn.server.account("ajdelete"));
        assertNotNull(app.profileStore.findMember(pet.id));
        assertEquals(1, app.entryStore.loadEntries().size());
    }

    @Test
    public void harmlessMistakesShowTheirMessage() throws Exception {
        start();
        register("ajoops", "secret123");
        menu(app, LOGIN_INFO);
        click(shown("退出登录").getWindow().getDecorView(), "退出登录");
        // An empty account is refused by the app's own check.
        logIn("", "secret123");
        toast("账号需为 1 至 25 位数字或字母");
        logIn("ajoops", "");
        toast("请输入密码");
        // Each wrong password gives the same toast; the reset makes the next await wait for a
        // fresh toast rather than the one already shown.
        for (int i = 0; i < 2; i++) {
            logIn("ajoops", "wrong1234");
            toast("账号或密码错误");
            ShadowToast.reset();
        }
        // The third wrong password offers the recovery
        logIn("ajoops", "wrong1234");
        View warning = waitForDialog("登录安全提醒").getWindow().getDecorView();
        click(warning, "忘记密码");
        View ask = shown("发送验证码").getWindow().getDecorView();
        // The recovery dialog also refuses an empty account before asking for a code.
        click(ask, "发送验证码");
        toast("账号需为 1 至 25 位数字或字母");
        input(ask, "1 至 25 位数字或字母").setText("ajoops");
        click(ask, "发送验证码");
        View codeStep = waitForDialog("验证并继续").getWindow().getDecorView();
        // A three-digit code is refused for its length alone.
        input(codeStep, "请输入6位验证码").setText("123");
        click(codeStep, "验证并继续");
        toast("请输入6位邮箱验证码");
        String code = StandIn.server.latestCode("ajoops@mail.test");
        // Builds a six-digit code sure to differ from the mailed one: "000000", or "000001" when
        // the mailed code is itself "000000".
        input(codeStep, "请输入6位验证码").setText(code.equals("000000") ? "000001" : "000000");
        click(codeStep, "验证并继续");
        toast("验证码错误");
    }

    @Test
    public void registerFieldsAreCheckedBeforeAnyRequest() throws Exception {
        start();
        menu(app, LOGIN_INFO);
        click(screen(), "还没有账号？去注册");
        // Each row holds nickname, account, password, mail and the expected toast, with one bad
        // field per row: a 17-character nickname, a hyphen in the account, a 5-character password,
        // and the mail "a@b".
        String[][] cases = {
                {"", "ajfields", "secret123", "a@b.cd", "请输入昵称"},
                {"一二三四五六七八九十一二三四五六七", "ajfields", "secret123", "a@b.cd", "昵称最多 16 个字"},
                {"小", "aj-fields", "secret123", "a@b.cd", "账号需为 1 至 25 位数字或字母"},
                {"小", "ajfields", "short", "a@b.cd", "密码需为 8 至 72 位"},
                {"小", "ajfields", "secret123", "a@b", "请输入正确的密保邮箱"}};
        for (String[] c : cases) {
            input(screen(), "最多 16 个字").setText(c[0]);
            input(screen(), "1 至 25 位数字或字母").setText(c[1]);
            input(screen(), "8 至 72 位").setText(c[2]);
            input(screen(), "用于找回密码").setText(c[3]);
            click(screen(), "注册并进入日记");
            toast(c[4]);
            // Reset so the next row's await needs a new toast.
            ShadowToast.reset();
        }
        // No account exists and no one is logged in, so every row was rejected before any
        // registration went through.
        assertNull(StandIn.server.account("ajfields"));
        assertFalse(app.session.isLoggedIn());
    }

    @Test
    public void tokensAreStoredEncryptedAndA401IsRefreshedOnce() throws Exception {
        start();
        register("ajtokens", "secret123");
        AccountApi session = app.session;
        SharedPreferences prefs = app.getSharedPreferences("account_auth", 0);
        // The raw preference differs from the token while readSecret on SyncStore version 1 gives
        // it back, so tokens are stored encrypted.
        assertNotEquals(session.token, prefs.getString("remote_access_token_v1", ""));
        assertEquals(session.refreshToken, new SyncStore(prefs, 1).readSecret("remote_refresh_token_v1"));
        // A fresh AccountApi restores the token and user id from the preferences alone.
        AccountApi restored = new AccountApi(app);
        assertEquals(session.token, restored.token);
        assertEquals("ajtokens", restored.getUserId());

        // An access token the server no longer knows is renewed once and the call retried
        String token = session.token, refresh = session.refreshToken;
        // With its access token removed on the server, the call first gets a 401. The session
        // refreshes once, retries and gets 200, and both tokens are replaced and stored.
        serverMap("access").remove(token);
        assertEquals(200, session.request("POST", "/api/v1/account/nickname", new JSONObject().put("nickname", "新名"), token).statusCode);
        assertNotEquals(token, session.token);
        assertNotEquals(refresh, session.refreshToken);
        assertEquals(session.token, new SyncStore(prefs, 1).readSecret("remote_access_token_v1"));

        // Without a usable refresh token the 401 stands
        serverMap("access").remove(session.token);
        serverMap("refresh").clear();
        assertEquals(401, session.request("POST", "/api/v1/account/nickname", new JSONObject().put("nickname", "新名"), session.token).statusCode);

        // clearSession empties the stored secrets and removes the plain account key.
        session.clearSession();
        assertEquals("", new SyncStore(prefs, 1).readSecret("remote_access_token_v1"));
        assertFalse(prefs.contains("remote_phone_v1"));
    }

    @Test
    public void anExpiredRecoveryCodeIsRefused() throws Exception {
        start();
        menu(app, LOGIN_INFO);
        click(screen(), "忘记密码");
        View ask = shown("发送验证码").getWindow().getDecorView();
        input(ask, "1 至 25 位数字或字母").setText("ajnobody");
        click(ask, "发送验证码");
        View codeStep = waitForDialog("验证并继续").getWindow().getDecorView();
        TextView verify = find(codeStep, "验证并继续").get(0);
        // The next statement sets the first slot of the verify button listener's long[] extra to
        // one millisecond before now. The expected toast shows the app treats that slot as the
        // code's expiry, so the code is stale without any waiting.
        input(codeStep, "请输入6位验证码").setText("123456");
        ((long[]) ((ConfirmClickListener) shadowOf(verify).getOnClickListener()).extra)[0] = System.currentTimeMillis() - 1;
        click(codeStep, "验证并继续");
        toast("验证码已失效，请重新获取");
        // After the refusal the verify button is enabled again so a new code can be entered.
        assertTrue(verify.isEnabled());
    }
}
