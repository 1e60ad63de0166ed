/*
 * Runs MainActivity in native graphics mode on a fixed xhdpi screen, placed in 上海市 through AMap
 * system properties, and checks that the home tab lists the three seeded skills nearest first.
 * Along the way it prints every visible text and saves a PNG of the window. addSkill, titles and
 * collectTexts are shared: HomeTest seeds skills north of its own place through addSkill and reads
 * rows back through titles.
 */
package com.dorneren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorneren.stub.server.Backend;
import com.dorneren.testing.AppTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README: mvn -B test -Dtest=StartTest): the launcher under Robolectric against the stand-ins.
 * Prints every text on the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartTest {

	/** The device's place (AMap stand-in): its own city, so skills other tests store elsewhere stay out of the first page. */
	static final String[] PLACE = { "amap.lat", "31.2304", "amap.lng", "121.4737", "amap.province", "上海市", "amap.city", "上海市",
			"amap.district", "黄浦区", "amap.street", "南京东路", "amap.address", "上海市黄浦区南京东路" };

	@Before
	public void placeTheDevice() {
		for (int i = 0; i < PLACE.length; i += 2) {
			System.setProperty(PLACE[i], PLACE[i + 1]);
		}
	}

	@After
	public void defaultPlace() {
		for (int i = 0; i < PLACE.length; i += 2) {
			System.clearProperty(PLACE[i]);
		}
	}

	@Test
	public void startsOnTheHomeTabWithTheNearestSkillsFirst() throws Exception {
		Backend.start();
		String mobile = "13900000401";
		if (Backend.memberId(mobile) == null) {
			Backend.addMember(mobile, "start401");
			// Stored farthest first, so the order on screen is the distance's.
			addSkill(mobile, "上门电脑维修", "80", "次", "37", 0.0060);
			addSkill(mobile, "外滩陪跑步", "50", "小时", "30", 0.0030);
			addSkill(mobile, "代遛狗一小时", "30", "次", "28", 0.0010);
		}

		// Counts the home page views already logged, so the wait below needs one more from this
		// start.
		int views = Backend.rows("stat", "viewpage", "HomeFragment").size();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.list_product);
		AppTest.waitFor("the nearby list", () -> list.getAdapter() != null && titles(list).size() >= 3);
		AppTest.waitFor("the home tab's page view", () -> Backend.rows("stat", "viewpage", "HomeFragment").size() > views);

		View decor = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		collectTexts(decor, texts);
		for (String text : texts) {
			System.out.println(text);
		}
		// Drawing to a real bitmap depends on the NATIVE graphics mode set on the class.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Written under user.dir; mkdirs creates target when it is missing.
		File png = new File(System.getProperty("user.dir"), "target/screen.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png);

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof HomeFragment);
		assertEquals("上海市", AppTest.text(activity, R.id.text_city));
		assertEquals("代遛狗一小时", titles(list).get(0));
		assertEquals("外滩陪跑步", titles(list).get(1));
		assertEquals("上门电脑维修", titles(list).get(2));
		// 0.0010 degrees × 111.2 km ≈ 0.111 km shows as 0.11km, and 0.0030 degrees ≈ 0.334 km
		// shows as 0.33km.
		assertTrue(texts.contains("0.11km"));
		assertTrue(texts.contains("0.33km"));
	}

	/**
	 * Reads the place from the amap properties, so a place must be set first; with no amap.lat,
	 * parseDouble throws. Example: 31.2304 + 0.0010 is stored as "31.231400", and the longitude is
	 * kept.
	 */
	static void addSkill(String mobile, String title, String price, String unit, String categoryid, double north) {
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("title", title);
		fields.put("price", price);
		fields.put("unit", unit);
		fields.put("categoryid", categoryid);
		fields.put("province", System.getProperty("amap.province"));
		fields.put("city", System.getProperty("amap.city"));
		fields.put("district", System.getProperty("amap.district"));
		fields.put("address", System.getProperty("amap.address"));
		fields.put("xnum", String.format("%.6f", Double.parseDouble(System.getProperty("amap.lat")) + north));
		fields.put("ynum", System.getProperty("amap.lng"));
		Backend.addProduct(mobile, fields);
	}

	/** The titles of the skill rows on screen, top to bottom. */
	static List<String> titles(ListView list) {
		// Looks only at attached children, so rows scrolled off screen are left out; headers and
		// footers have no product_title and are skipped.
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.product_title);
			if (title != null) {
				titles.add(title.getText().toString());
			}
		}
		return titles;
	}

	static void collectTexts(View view, List<String> texts) {
		// A view that is not VISIBLE is skipped along with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out, so only text a reader could see is listed.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
