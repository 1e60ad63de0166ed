/*
 * Drives the skill edit flow under Robolectric. A product row is seeded into Backend for a
 * signed-in member, my skills is opened, and the edit button's intent is captured and used to
 * start ProductEditActivity. The test checks that the form loads the stored values, then blanks
 * the title to get the validation toast. It then changes title, price, category and address
 * through PublishTest's picker helpers and saves. Finally it checks the Backend row and the
 * reloaded list. Sign-in has to come first, because the seeded row and both screens belong to
 * MOBILE.
 */
package com.dorneren.member;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.dorneren.testing.AppTest.text;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dorneren.app.R;
import com.dorneren.stub.server.Backend;
import com.dorneren.testing.AppTest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Editing a skill (ProductEditActivity), opened from its row in my skills, with the category and address pickers. */
@RunWith(RobolectricTestRunner.class)
public class ProductEditTest {
	/**
	 * The wait on my skills expects exactly one row, so this member must own only the skill seeded
	 * below.
	 */
	private static final String MOBILE = "13900000703";

	@Test
	public void editSkillFromMySkills() throws Exception {
		AppTest.signIn(RuntimeEnvironment.getApplication(), MOBILE, "pass703");
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("title", "家电维修");
		fields.put("price", "50");
		fields.put("categoryid", "37");
		fields.put("province", "北京市");
		fields.put("city", "北京市");
		fields.put("district", "海淀区");
		fields.put("address", "北京市海淀区中关村大街 科技大厦");
		fields.put("xnum", "39.98");
		fields.put("ynum", "116.31");
		fields.put("content", "修空调冰箱");
		// addProduct returns the new row's id, which is used after saving to read that same row
		// back.
		String id = Backend.addProduct(MOBILE, fields);

		ActivityController<MyPublishActivity> mine = Robolectric.buildActivity(MyPublishActivity.class).setup();
		final ListView list = (ListView) mine.get().findViewById(R.id.list_product);
		// The list fills asynchronously, and a count of exactly one also shows that no other skill
		// of this member got in.
		AppTest.waitFor("my skills", () -> list.getChildCount() == 1);
		list.getChildAt(0).findViewById(R.id.btn_product_edit).performClick();
		// getNextStartedActivity takes the intent the edit button fired, so the edit screen gets
		// the same extras a real launch would carry.
		Intent intent = shadowOf(mine.get()).getNextStartedActivity();
		final ProductEditActivity edit = Robolectric.buildActivity(ProductEditActivity.class, intent).setup().get();
		// Waiting on the title shows that the row has loaded; the other fields are then asserted
		// directly, on the basis that one load fills them all.
		AppTest.waitFor("the skill", () -> text(edit, R.id.edit_title).equals("家电维修"));
		assertEquals("50", text(edit, R.id.edit_price));
		// The form shows the category by its name, not by the stored id 37.
		assertEquals("电脑维修", text(edit, R.id.text_select_category));
		assertEquals("北京市海淀区中关村大街 科技大厦", text(edit, R.id.text_select_address));
		assertEquals("修空调冰箱", text(edit, R.id.edit_content));

		((TextView) edit.findViewById(R.id.edit_title)).setText("");
		// With an empty title, save must stop at validation and show a toast.
		edit.findViewById(R.id.btn_product_save).performClick();
		assertEquals("请输入技能描述标题", ShadowToast.getTextOfLatestToast());

		((TextView) edit.findViewById(R.id.edit_title)).setText("家电上门维修");
		((TextView) edit.findViewById(R.id.edit_price)).setText("60");
		PublishTest.chooseCategory(edit, "合同审查");
		// Leaving the picker with its back button keeps the category chosen before.
		PublishTest.chooseCategory(edit, null);
		assertEquals("合同审查", text(edit, R.id.text_select_category));
		PublishTest.chooseAddress(edit);
		assertEquals("东城区东长安街天安门广场 东长安街", text(edit, R.id.text_select_address));

		edit.findViewById(R.id.btn_product_save).performClick();
		// The screen finishes only after the save reply, so the Backend row is read only once it
		// has finished.
		AppTest.waitFor("saved", () -> edit.isFinishing());
		Map<String, String> product = Backend.row("product", id);
		assertEquals("家电上门维修", product.get("title"));
		assertEquals("60", product.get("price"));
		// The category picked by name is stored as its id, here 13.
		assertEquals("13", product.get("categoryid"));
		// The stored address has the province and city in front of the text the form showed.
		assertEquals("北京市东城区东长安街天安门广场 东长安街", product.get("address"));
		// xnum moves from the seeded 39.98 to the picked place's value, so picking an address also
		// rewrites the coordinate.
		assertEquals("39.9087", product.get("xnum"));
		// The content was left untouched in the form, so the seeded value survives the save.
		assertEquals("修空调冰箱", product.get("content"));

		// Back in my skills, the row shows the new title.
		mine.pause().resume();
		// The same ListView object is polled, because the paused and resumed MyPublishActivity
		// reloads into it.
		AppTest.waitFor("the new title", () -> list.getChildCount() == 1
				&& "家电上门维修".equals(text(list.getChildAt(0), R.id.product_title)));
	}
}
