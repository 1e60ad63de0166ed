/*
 * Tests MyPublishActivity, the signed-in member's list of skills, against the stub Backend. setUp
 * deletes the member's products and adds two, so every test starts from the same two rows, the
 * newer at index 0 and the older at index 1. A row's hidden buttons are reached by swiping it open
 * with AppTest.swipe, and each action is checked both in the row and in Backend's product table.
 */
package com.dorneren.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dorneren.testing.AppTest.text;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorneren.app.R;
import com.dorneren.glide.GlideListItem;
import com.dorneren.stub.server.Backend;
import com.dorneren.testing.AppTest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My skills (MyPublishActivity): the list, swiping a row open, shelf up and down, delete. */
@RunWith(RobolectricTestRunner.class)
public class MyPublishTest {
	/**
	 * Every product the tests create, change or delete belongs to this member.
	 */
	private static final String MOBILE = "13900000701";

	private MyPublishActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppTest.signIn(app, MOBILE, "pass701");
		// Products left by earlier tests would add rows and shift the indexes, so they are removed
		// before the two fixture products are added.
		for (Map<String, String> product : Backend.rows("product", "memberid", Backend.memberId(MOBILE))) {
			Backend.delete("product", product.get("id"));
		}
		addProduct("上门理发", "30");
		addProduct("代写文书", "200");
		// The activity is built only after both inserts, so its first load returns both rows; the
		// wait ends once both are laid out.
		activity = Robolectric.buildActivity(MyPublishActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.list_product);
		AppTest.waitFor("my skills", () -> list.getChildCount() == 2);
	}

	/**
	 * Static and package-private; fills every field the row displays and returns the id Backend
	 * gives the new product.
	 */
	static String addProduct(String title, String price) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("title", title);
		fields.put("price", price);
		fields.put("categoryid", "16");
		fields.put("province", "北京市");
		fields.put("city", "北京市");
		fields.put("district", "东城区");
		fields.put("address", "北京市东城区东长安街 天安门");
		fields.put("start_time", "8:00");
		fields.put("end_time", "20:30");
		return Backend.addProduct(MOBILE, fields);
	}

	/**
	 * Index among the list's laid-out children; both rows are laid out once setUp's wait passes.
	 */
	private View row(int index) {
		return list.getChildAt(index);
	}

	@Test
	public void listShowsMySkillsAndOneRowOpensAtATime() throws Exception {
		// Newest first, with price, service time and the address without province and city.
		assertEquals("代写文书", text(row(0), R.id.product_title));
		assertEquals("￥200", text(row(0), R.id.product_money));
		assertEquals("服务时间：8:00 - 20:30", text(row(0), R.id.product_servicetime));
		assertEquals("东城区东长安街 天安门", text(row(0), R.id.product_serviceaddress));
		assertEquals("上门理发", text(row(1), R.id.product_title));

		// Rows are GlideListItem views whose horizontal scroll offset tells the state: above 0 the
		// buttons behind the row show, 0 means closed.
		GlideListItem first = (GlideListItem) row(0);
		GlideListItem second = (GlideListItem) row(1);
		AppTest.swipe(list, row(0));
		assertTrue("first row open", first.getScrollX() > 0);
		// Swiping a second row open closes the first, so at most one row is open at a time.
		AppTest.swipe(list, row(1));
		assertTrue("second row open", second.getScrollX() > 0);
		assertEquals("first row closed", 0, first.getScrollX());
	}

	@Test
	public void shelfDownThenUpShowsTheStateInTheRow() throws Exception {
		final String id = Backend.rows("product", "title", "代写文书").get(0).get("id");
		AppTest.swipe(list, row(0));
		// The up/down button takes the newer skill off the shelf: after the toast, Backend holds
		// status "90", the title gains the off-shelf suffix, the icon becomes the up icon and the
		// row scrolls shut.
		row(0).findViewById(R.id.btn_product_updown).performClick();
		AppTest.waitFor("taken off the shelf", () -> "技能已下架".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals("90", Backend.row("product", id).get("status"));
		assertEquals("代写文书（已下架）", text(row(0), R.id.product_title));
		assertEquals(R.drawable.icon_btn_up, shadowOf(((ImageView) row(0).findViewById(R.id.img_product_updown)).getDrawable()).getCreatedFromResId());
		assertEquals("the row closes", 0, row(0).getScrollX());

		// Tapped again on the same row, the skill returns to status "99" and the title and icon
		// return to their on-shelf form.
		row(0).findViewById(R.id.btn_product_updown).performClick();
		AppTest.waitFor("back on the shelf", () -> "技能已上架".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals("99", Backend.row("product", id).get("status"));
		assertEquals("代写文书", text(row(0), R.id.product_title));
		assertEquals(R.drawable.icon_btn_down, shadowOf(((ImageView) row(0).findViewById(R.id.img_product_updown)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void deleteAsksThenRemovesTheSkill() throws Exception {
		String id = Backend.rows("product", "title", "上门理发").get(0).get("id");
		// Deletes the older skill at index 1; nothing is removed until the dialog's positive
		// button is tapped.
		row(1).findViewById(R.id.btn_product_del).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.member_mypublish_tips_del), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTest.waitFor("deleted", () -> "技能已删除".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertNull(Backend.row("product", id));
		// The adapter drops to one item and the row left at index 0 is the newer skill.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("代写文书", text(row(0), R.id.product_title));
	}
}
