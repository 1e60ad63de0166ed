/*
 * Posts bookings through BookActivity for a member signed in through AppTest, then reads that
 * member's rows from the backend's "book" table. The photo test opens the grid's first tile, taps
 * the popup's photo button and supplies two generated pictures through AppTest.pick before saving
 * with text. The empty test taps save with no text and expects a message and no row.
 */
package com.dorneren.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.GridView;
import android.widget.TextView;

import com.dorneren.app.R;
import com.dorneren.stub.server.Backend;
import com.dorneren.testing.AppTest;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Posting a booking (BookActivity): text and photos from the album. */
@RunWith(RobolectricTestRunner.class)
public class BookTest {

	@Test
	public void bookingWithTwoPhotosIsPosted() throws Exception {
		String mobile = "13900001311";
		AppTest.signIn(RuntimeEnvironment.getApplication(), mobile, "pass13");
		BookActivity book = Robolectric.buildActivity(BookActivity.class).setup().get();
		GridView gallery = (GridView) book.findViewById(R.id.thumbgridview);
		// Clicking position 0, the add tile in an empty grid, opens the popup offering the album.
		gallery.performItemClick(null, 0, 0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_popupwindows_photo)
				.performClick();
		AppTest.pick(book, AppTest.photo("room.jpg", 320, 200, Color.YELLOW), AppTest.photo("desk.jpg", 320, 200, Color.GREEN));
		// The adapter counts the two pictures plus the trailing add tile.
		assertEquals("two pictures and the add tile", 3, gallery.getAdapter().getCount());

		((TextView) book.findViewById(R.id.edit_content)).setText("周六上午上门咨询房屋租赁合同");
		book.findViewById(R.id.btn_book_save).performClick();
		// While the upload runs (its reply not yet handled), the grid's list still holds both pictures and the add tile.
		for (int i = 0; i < 500 && Backend.rows("book", "memberid", Backend.memberId(mobile)).isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertEquals(3, gallery.getAdapter().getCount());
		AppTest.waitFor("posted", () -> book.isFinishing());
		List<Map<String, String>> booked = Backend.rows("book", "memberid", Backend.memberId(mobile));
		assertEquals(1, booked.size());
		assertEquals("周六上午上门咨询房屋租赁合同", booked.get(0).get("content"));
		// The images column holds the uploaded picture URLs joined by commas, one per photo.
		String[] images = booked.get(0).get("images").split(",");
		assertEquals(2, images.length);
		assertTrue(images[1].startsWith("http://"));
	}

	@Test
	public void emptyContentShowsTheMessage() throws Exception {
		String mobile = "13900001312";
		AppTest.signIn(RuntimeEnvironment.getApplication(), mobile, "pass13");
		BookActivity book = Robolectric.buildActivity(BookActivity.class).setup().get();
		book.findViewById(R.id.btn_book_save).performClick();
		// An empty text is rejected with this message before any upload, so the screen stays and
		// no row appears.
		assertEquals("请输入技能服务详情", ShadowToast.getTextOfLatestToast());
		assertFalse(book.isFinishing());
		assertEquals(0, Backend.rows("book", "memberid", Backend.memberId(mobile)).size());
	}
}
