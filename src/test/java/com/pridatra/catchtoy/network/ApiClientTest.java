/*
 * Exercises ApiClient's calls end to end against a local server that the tests start, stop and
 * configure through ServerCase. Each test checks both what comes back and the state left in
 * UserManager, AppConfigHelper and SharedPreferences. Most calls are asynchronous: a test hands
 * ApiClient an Answer, waits for it with await, then reads its success flag, message and data.
 * Almost every test calls login first, because the server refuses any token it did not issue.
 * Failure cases swap the server address with answering, or stop the server, so they come last in
 * their test.
 */
package com.pridatra.catchtoy.network;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.pridatra.catchtoy.AppContext;
import com.pridatra.catchtoy.AppException;
import com.pridatra.catchtoy.ServerCase;
import com.pridatra.catchtoy.activity.LoginActivity;
import com.pridatra.catchtoy.bean.PostToyInfo;
import com.pridatra.catchtoy.helper.AppConfigHelper;
import com.pridatra.catchtoy.update.CheckNewVersionService;
import com.pridatra.catchtoy.update.NewVersionInfo;
import com.pridatra.catchtoy.user.UserManager;
import com.pridatra.dmzwwj.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class ApiClientTest extends ServerCase {

    /**
     * Waits for the call and fails with the server's message unless success is exactly true, then
     * parses data as a JSON object. Replies whose data is an array, such as the goods and pay
     * lists, are read with JSONArray directly instead.
     */
    private static JSONObject data(Answer answer) throws Exception {
        await(answer);
        assertEquals(answer.msg, true, answer.success);
        return new JSONObject(answer.data);
    }

    @Test
    public void signInSavesTokenAndUser() throws Exception {
        // The token starts with "app" because the server issues app tokens as "app" plus a
        // counter.
        String token = login();
        assertTrue(UserManager.getInstance().isLoggedIn());
        assertTrue(token.startsWith("app"));
        // fetchUserInfo takes no Answer and stores the user itself. The id "u-openid-code1" is the
        // server's "u-" prefix on the openid, which is "openid-" plus the WeChat code "code1" that
        // login signs in with.
        ApiClient.fetchUserInfo();
        assertEquals("u-openid-code1", UserManager.getInstance().getUser().id);
        // A one-shot server answering code 1 stands in for a failed fetch, which must leave the
        // stored user unchanged.
        try (MockWebServer busy = answering("{\"code\":1,\"info\":\"busy\"}")) {
            ApiClient.fetchUserInfo();
        }
        assertEquals("u-openid-code1", UserManager.getInstance().getUser().id);
    }

    @Test
    public void unknownTokenLogsOutAndOpensLogin() throws Exception {
        login();
        // A token the server never issued gets a 403 reply. The saved id is what getToken returns,
        // as the lottery test shows by sending it as token, so finding it empty afterwards shows
        // that logging out clears it.
        UserManager.getInstance().saveAppToken("forged");
        AppConfigHelper.getInstance().saveId("7");
        Answer answer = new Answer();
        ApiClient.fetchGoodsList(answer);
        // The rejection is reported by a toast, not through the Answer, so the test idles until a
        // toast exists. success stays null because the Answer is never completed.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(answer.success);
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertEquals("", AppConfigHelper.getInstance().getToken());
        assertEquals(AppContext.getInstance().getString(R.string.login_expired), ShadowToast.getTextOfLatestToast());
        // Logging out must also start LoginActivity from the application context.
        Intent next = shadowOf(AppContext.getInstance()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void versionFallsBackOnSavedInfoWhenServerIsDown() throws Exception {
        Context context = AppContext.getInstance();
        // The server sets needDownload when its versionCode exceeds the code the app sends. False
        // at 1 and true at 5 therefore place the app's own version code between 1 and 4.
        server.versionCode = 1;
        assertFalse(ApiClient.fetchVersionInfo(context).getBoolean("needDownload"));
        server.stop();
        // With the server down the call returns null. The last reply needed no download, so no
        // update service starts.
        assertNull(ApiClient.fetchVersionInfo(context));
        assertNull(shadowOf(AppContext.getInstance()).getNextStartedService());

        startServer();
        server.versionCode = 5;
        assertTrue(ApiClient.fetchVersionInfo(context).getBoolean("needDownload"));
        server.stop();
        // The last successful reply (versionCode 5, needDownload true) is now the saved info, so
        // this failure starts CheckNewVersionService with it as the "info" extra. That info comes
        // from the fetch just before, so the order of these steps matters.
        assertNull(ApiClient.fetchVersionInfo(context));
        Intent service = shadowOf(AppContext.getInstance()).getNextStartedService();
        assertEquals(CheckNewVersionService.class.getName(), service.getComponent().getClassName());
        assertEquals(5, ((NewVersionInfo) service.getSerializableExtra("info")).mVersionCode);
    }

    @Test
    public void toysAndRooms() throws Exception {
        login();
        Answer goods = new Answer();
        ApiClient.fetchGoodsList(goods);
        // No paging is sent for goods, so the server's default page of 10 items comes back.
        assertEquals(10, new JSONArray(goods.data).length());
        Answer rooms = new Answer();
        ApiClient.loadRoomIndex("7", rooms);
        // The server echoes request parameters inside data, so these checks show that ApiClient
        // sends each id under the asserted name (goodsId, roomId, contestId and so on).
        assertEquals("7", data(rooms).getString("goodsId"));
        Answer machine = new Answer();
        ApiClient.fetchRoomMachine("3", machine);
        assertEquals("3", data(machine).getJSONObject("goodsArr").getString("goodsId"));
        Answer grabs = new Answer();
        ApiClient.fetchRoomGrabList("3", grabs);
        assertEquals("3", data(grabs).getString("roomId"));
        Answer banner = new Answer();
        ApiClient.fetchBanner(banner);
        data(banner);
        // The banner reply's data is also stored verbatim under "banner" in the app_config
        // preferences.
        assertEquals(banner.data, context().getSharedPreferences("app_config", 0).getString("banner", null));
        Answer popup = new Answer();
        ApiClient.fetchTaskPopup(popup);
        data(popup);
    }

    @Test
    public void queueCancelAndFastStart() throws Exception {
        login();
        ApiClient.fetchUserInfo();
        Answer queued = new Answer();
        ApiClient.queueGame("5", queued);
        // The position is 1 because room 5's queue was empty. Queueing the same user again would
        // not add a second entry.
        assertEquals(1, data(queued).getInt("position"));
        Answer users = new Answer();
        ApiClient.fetchRoomUsers("5", users);
        assertEquals("u-openid-code1", data(users).getJSONArray("list").getJSONObject(0).getString("id"));
        Answer fast = new Answer();
        ApiClient.fastStart(fast);
        // fastStart returns the lowest-numbered room whose queue is empty. Room 5 holds the user
        // but room 1 is empty, so the answer is "1".
        assertEquals("1", data(fast).getString("roomId"));
        Answer cancelled = new Answer();
        ApiClient.cancelGame("5", cancelled);
        data(cancelled);
        Answer after = new Answer();
        ApiClient.fetchRoomUsers("5", after);
        // cancelGame removed the user from room 5, so its user list is now empty.
        assertEquals(0, data(after).getJSONArray("list").length());
    }

    @Test
    public void coinsAndUnpaidOrders() throws Exception {
        login();
        Answer pays = new Answer();
        ApiClient.fetchPayList(pays);
        assertEquals(10, new JSONArray(pays.data).length());
        Answer options = new Answer();
        ApiClient.fetchPayOptions(options);
        data(options);
        Answer coins = new Answer();
        // Page 2 with 5 per page gives ids (2-1)*5+1 = 6 through 2*5 = 10, so the first item is 6
        // and the fifth is 10. This also shows the arguments reach the server as page and
        // per-page, in that order.
        ApiClient.fetchCoinList(2, 5, coins);
        JSONArray list = new JSONObject(coins.data).getJSONArray("list");
        assertEquals(6, list.getJSONObject(0).getInt("id"));
        assertEquals(10, list.getJSONObject(4).getInt("id"));
        Answer alipay = new Answer();
        // With type 1 the data is the order string, ending in "status=unpaid", rather than JSON.
        // With type 2 below it is a JSON object carrying the recharge id "6" and the unpaid
        // status.
        ApiClient.createRechargeOrder(1, "6", alipay);
        await(alipay);
        assertTrue(alipay.data, alipay.data.endsWith("status=unpaid"));
        Answer wechat = new Answer();
        ApiClient.createRechargeOrder(2, "6", wechat);
        JSONObject order = data(wechat);
        assertEquals("6", order.getString("recharge"));
        assertEquals("unpaid", order.getString("status"));
    }

    @Test
    public void contests() throws Exception {
        login();
        Answer list = new Answer();
        ApiClient.fetchContestList(1, 3, list);
        assertEquals(3, data(list).getJSONArray("list").length());
        Answer info = new Answer();
        ApiClient.fetchContestInfo("9", info);
        assertEquals("9", data(info).getString("contestId"));
        Answer tickets = new Answer();
        // The first argument picks the list: 1 gives ticket-list and 2 gives rank-list. Page 1
        // starts at item 1, hence the names.
        ApiClient.fetchContestTickets(1, "9", 1, 2, tickets);
        assertEquals("contest/ticket-list 1", data(tickets).getJSONArray("list").getJSONObject(0).getString("name"));
        Answer ranks = new Answer();
        ApiClient.fetchContestTickets(2, "9", 1, 2, ranks);
        assertEquals("contest/rank-list 1", data(ranks).getJSONArray("list").getJSONObject(0).getString("name"));
        Answer rooms = new Answer();
        ApiClient.fetchContestRooms("9", rooms);
        assertEquals("9", data(rooms).getString("contestId"));
        Answer room = new Answer();
        ApiClient.fetchContestRoomInfo("9", "4", room);
        assertEquals("4", data(room).getString("roomId"));
        Answer rank = new Answer();
        ApiClient.fetchContestUserRank("9", rank);
        assertEquals("9", data(rank).getString("contestId"));
        Answer ticket = new Answer();
        ApiClient.payContestTicket(2, "9", ticket);
        assertEquals("unpaid", data(ticket).getString("status"));
    }

    @Test
    public void prizesAndDelivery() throws Exception {
        login();
        Answer wawas = new Answer();
        ApiClient.fetchWawaList(1, 4, wawas);
        assertEquals(4, data(wawas).getJSONArray("list").length());
        Answer detail = new Answer();
        ApiClient.fetchWawaDetail("12", detail);
        assertEquals("12", data(detail).getString("grabId"));
        Answer grabs = new Answer();
        ApiClient.fetchGrabList(1, 2, grabs);
        assertEquals(2, data(grabs).getJSONArray("list").length());
        // The address is built from snake_case JSON, yet the contact comes back under
        // contactPerson. The server stores parameters as sent, so submitExpress must send the
        // field as contactPerson.
        PostToyInfo.ExpressArrBean address = new Gson().fromJson("{\"contact_person\":\"Li\",\"tel\":\"123\",\"province\":\"P\","
                + "\"city\":\"C\",\"area\":\"A\",\"address\":\"Road 1\"}", PostToyInfo.ExpressArrBean.class);
        Answer saved = new Answer();
        ApiClient.submitExpress("12", 10, address, saved);
        data(saved);
        Answer express = new Answer();
        ApiClient.fetchWawaExpress(express);
        JSONObject kept = data(express).getJSONObject("expressArr");
        assertEquals("Road 1", kept.getString("address"));
        assertEquals("Li", kept.getString("contactPerson"));
    }

    @Test
    public void invites() throws Exception {
        login();
        Answer poster = new Answer();
        ApiClient.fetchInvitePoster(poster);
        // Only success is checked for the poster; its data is not parsed.
        assertEquals(true, poster.success);
        Answer bind = new Answer();
        ApiClient.bindInvite("42", bind);
        assertEquals("42", data(bind).getString("inviteId"));
    }

    @Test
    public void lotterySendsSavedWinId() throws Exception {
        login();
        Answer none = new Answer();
        ApiClient.grabLottery(none);
        // With no win id saved, the request's token is missing or empty, which the server answers
        // with code 1, so success is false.
        assertEquals(false, await(none).success);
        AppConfigHelper.getInstance().saveId("77");
        Answer grab = new Answer();
        ApiClient.grabLottery(grab);
        // For lottery calls data holds the whole reply, so the echoed token sits under its inner
        // "data" key. This shows the saved id "77" is sent as token.
        assertEquals("77", new JSONObject(await(grab).data).getJSONObject("data").getString("token"));
        Answer report = new Answer();
        ApiClient.reportLottery(report);
        assertEquals("77", new JSONObject(await(report).data).getJSONObject("data").getString("token"));
        // An HTML error page must end as success false, not as an exception.
        try (MockWebServer errorPage = answering("<html>Bad gateway</html>")) {
            Answer page = new Answer();
            ApiClient.grabLottery(page);
            assertEquals(false, await(page).success);
        }
    }

    @Test
    public void badJsonIsAnAppException() {
        try {
            // parseResponse runs synchronously; text that is not JSON must throw an AppException
            // of TYPE_JSON.
            HttpHelper.parseResponse("<html>");
            fail();
        } catch (AppException e) {
            assertEquals(AppException.TYPE_JSON, e.getType());
        }
    }

    // Points the app at a server that sends this body once.
    private static MockWebServer answering(String body) throws Exception {
        MockWebServer other = new MockWebServer();
        // Only one response is queued, so a second request to this server would wait for another.
        other.enqueue(new MockResponse().setBody(body));
        other.start();
        // Nothing here restores the property, so callers use this only after their last request to
        // the main server.
        System.setProperty(HttpHelper.SERVER_PROPERTY, "http://" + other.getHostName() + ":" + other.getPort());
        return other;
    }

    private static Context context() {
        return AppContext.getInstance();
    }
}
