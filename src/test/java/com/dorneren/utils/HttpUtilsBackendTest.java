package com.dorneren.utils;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.dorneren.stub.server.Backend;
import com.dorneren.testing.AppTest;

/**
 * HttpUtils.post reaches the backend stand-in by the host names the code uses, over https.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // plain application: no push timer or SDK start-up
public class HttpUtilsBackendTest {

	@Test
	public void postReachesTheBackendOverHttps() throws Exception {
		String mobile = "13900000001";
		AppTest.member(mobile, "secret1");
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", mobile);
		params.put("userpwd", Utils.getMD5("secret1"));

		JSONObject login = HttpUtils.post("https://app.shop.example/index.php?c=member&a=login", params);
		assertEquals("success", login.getString("type"));
		assertEquals(mobile, login.getJSONObject("user").getString("mobile"));

		JSONObject detail = HttpUtils.post("https://app.skillmarket.example/index.php?c=member&a=detail", params);
		assertEquals("success", detail.getString("type"));
		assertEquals(Backend.memberId(mobile), detail.getJSONObject("user").getString("id"));
	}
}
