/*
 * Tests the skill publishing flow on ProductAddActivity. setUp fixes a location through system
 * properties, signs in and grants image access. It also registers MediaRows as the MediaStore
 * provider, filled with three generated photos, so PhotoPickerActivity lists known files. Screens
 * started for a result are brought up with started and their results handed back with giveBack;
 * pick, chooseCover, chooseCategory and chooseAddress chain these two for each picker, and
 * ProductEditTest calls the static ones. The tests cover the validation toasts, the saved Backend
 * rows, the served cover, list order, the category picker's loading dialog across recreation, and
 * the publish tab's two choices.
 */
package com.dorneren.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorneren.app.MainActivity;
import com.dorneren.app.ProductListActivity;
import com.dorneren.app.R;
import com.dorneren.app.SelectAddressActivity;
import com.dorneren.app.SelectCategoryActivity;
import com.dorneren.photopicker.PhotoPickerActivity;
import com.dorneren.stub.server.Backend;
import com.dorneren.testing.AppTest;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Publishing a skill (ProductAddActivity) with the photo picker, the crop screen and the category picker. */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {
	private static final String MOBILE = "13900000702";

	/** The device's pictures: the rows MediaStore answers the picker with (file paths, newest last). */
	public static class MediaRows extends ContentProvider {
		/**
		 * Paths are kept in insertion order, and query walks them backwards, so the last insert is
		 * the first row.
		 */
		private final List<String> paths = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Only the DATA column is offered; the projection, selection and sort the caller
			// passes are ignored.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (int i = paths.size() - 1; i >= 0; i--) {
				cursor.addRow(new Object[] { paths.get(i) });
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			paths.add(values.getAsString(MediaStore.Images.Media.DATA));
			// The returned Uri ends in the 1-based count, for example /1 for the first photo;
			// query ignores the Uri, so nothing reads rows by it.
			return Uri.withAppendedPath(uri, String.valueOf(paths.size()));
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private Application app;
	private ProductAddActivity add;
	/**
	 * Paths in insertion order, so photos.get(2) is the newest file and the first picture in the
	 * picker.
	 */
	private final List<String> photos = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A place of its own, so the new skill is the nearest in the lists.
		System.setProperty("amap.lat", "39.9912");
		System.setProperty("amap.lng", "116.3055");
		AppTest.signIn(app, MOBILE, "pass702");
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		// Registered under MediaStore.AUTHORITY so that both the inserts below and the picker's
		// queries reach MediaRows.
		Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
		for (int i = 0; i < 3; i++) {
			// Widths of 400, 500 and 600 and different red values keep the three files distinct.
			String path = AppTest.photo("photo" + i + ".jpg", 400 + i * 100, 300, Color.rgb(60 * i, 120, 200));
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, path);
			app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			photos.add(path);
		}
		add = Robolectric.buildActivity(ProductAddActivity.class).setup().get();
		// Running the looper's pending work lets whatever the screen posted during setup finish
		// before a test starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		// Clearing the properties keeps the fixed location from reaching tests that run later in
		// the same JVM.
		System.clearProperty("amap.lat");
		System.clearProperty("amap.lng");
	}

	/** The screen the host started for a result, brought up with the intent it was given. */
	static <T extends Activity> T started(Activity host, Class<T> screen) {
		// peek leaves the intent queued, so giveBack can later take it and deliver the result to
		// the same request.
		return AppTest.open(shadowOf(host).peekNextStartedActivityForResult().intent, screen);
	}

	/** Hands the finished screen's result back to the host that started it. */
	static void giveBack(Activity host, Activity screen) {
		// A screen that has not finished has no result yet, so giveBack refuses it.
		assertTrue(screen.isFinishing());
		Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
		// Passing the original intent lets receiveResult match the request the host made, so the
		// host's onActivityResult sees the right request code.
		shadowOf(host).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// The host handles the result on the main looper, and idling makes its effects visible to
		// the next line.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Ticks the pictures (newest first, after the camera tile when there is one) in the picker and returns them. */
	private void pick(int... positions) throws Exception {
		PhotoPickerActivity picker = started(add, PhotoPickerActivity.class);
		final GridView grid = (GridView) picker.findViewById(R.id.photo_gridview);
		// With the camera tile shown, the grid has one more tile than there are photos: 3 + 1 = 4.
		final int tiles = photos.size() + (picker.getIntent().getBooleanExtra("is_show_camera", false) ? 1 : 0);
		AppTest.waitFor("pictures", () -> grid.getAdapter().getCount() == tiles);
		for (int position : positions) {
			grid.performItemClick(null, position, position);
		}
		// If the picker already finished on the tap, nothing is left to commit; otherwise the
		// commit button returns the ticks.
		if (!picker.isFinishing()) {
			picker.findViewById(R.id.commit_btn).performClick();
		}
		giveBack(add, picker);
	}

	/** Picks the cover in the picker and keeps the crop frame as it is. */
	private void chooseCover() throws Exception {
		add.findViewById(R.id.img_thumb).performClick();
		Intent intent = shadowOf(add).peekNextStartedActivityForResult().intent;
		assertTrue(intent.getBooleanExtra("is_show_camera", false));
		assertEquals(0, intent.getIntExtra("select_mode", -1));
		// Position 0 is the camera tile and position 1 is the first row, the newest photo
		// photos.get(2), which the crop screen must receive.
		pick(1);
		ProductThumbActivity crop = started(add, ProductThumbActivity.class);
		assertEquals(photos.get(2), crop.getIntent().getStringExtra("thumbpath"));
		crop.findViewById(R.id.btn_savethumb).performClick();
		giveBack(add, crop);
	}

	static TextView findText(View view, String text) {
		// Depth-first search over the view tree: the first match in child order wins, and null
		// means no view has the text.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Opens the host's category picker and taps a sub-category, or leaves with the back button when title is null. */
	static void chooseCategory(Activity host, String title) throws Exception {
		host.findViewById(R.id.btn_select_category).performClick();
		final SelectCategoryActivity picker = started(host, SelectCategoryActivity.class);
		// A top-level category name appearing means the category list has loaded.
		AppTest.waitFor("categories", () -> findText(picker.getWindow().getDecorView(), "法律咨询") != null);
		if (title == null) {
			// btn_history is the picker's back button; leaving through it must keep the host's
			// earlier choice.
			picker.findViewById(R.id.btn_history).performClick();
		} else {
			findText(picker.getWindow().getDecorView(), title).performClick();
		}
		giveBack(host, picker);
	}

	/** Opens the host's map picker and taps the first nearby place. */
	static void chooseAddress(Activity host) throws Exception {
		host.findViewById(R.id.btn_select_address).performClick();
		final SelectAddressActivity map = started(host, SelectAddressActivity.class);
		final ListView places = (ListView) map.findViewById(R.id.list_address);
		AppTest.waitFor("nearby places", () -> places.getChildCount() > 0);
		// Tapping a place sets the host's address and finishes the map screen, which the next wait
		// confirms.
		places.performItemClick(places.getChildAt(0), 0, 0);
		AppTest.waitFor("the address", () -> map.isFinishing());
		giveBack(host, map);
	}

	private String save() {
		add.findViewById(R.id.btn_product_save).performClick();
		// Returns the latest toast; if this save shows none, an earlier toast comes back instead.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void publishSkillThenItIsListed() throws Exception {
		assertEquals("东城区东长安街天安门广场", AppTest.text(add, R.id.text_select_address));
		chooseCover();
		AppTest.type(add, R.id.edit_title, "上门修电脑");
		AppTest.type(add, R.id.edit_price, "80");
		((Spinner) add.findViewById(R.id.edit_unit)).setSelection(1);
		add.findViewById(R.id.edit_start_time).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(10, 5);
		time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("10:05", AppTest.text(add, R.id.edit_start_time));
		// Counting before the picker opens lets the wait below detect the new page-view stat row
		// that the picker writes.
		int views = Backend.rows("stat", "viewpage", "SelectCategoryActivity").size();
		chooseCategory(add, "法律咨询");
		AppTest.waitFor("the picker's page view", () -> Backend.rows("stat", "viewpage", "SelectCategoryActivity").size() > views);
		assertEquals("法律咨询", AppTest.text(add, R.id.text_select_category));
		AppTest.type(add, R.id.edit_content, "上门检修台式机和笔记本");
		chooseAddress(add);
		assertEquals("东城区东长安街天安门广场 东长安街", AppTest.text(add, R.id.text_select_address));

		// Two gallery pictures from the album through the popup.
		GridView gallery = (GridView) add.findViewById(R.id.thumbgridview);
		gallery.performItemClick(null, 0, 0);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_popupwindows_photo).performClick();
		assertEquals(9, shadowOf(add).peekNextStartedActivityForResult().intent.getIntExtra("max_num", 0));
		pick(0, 2);
		assertEquals("two pictures and the add tile", 3, gallery.getAdapter().getCount());

		add.findViewById(R.id.btn_product_save).performClick();
		// While the upload runs (its reply not yet handled), the grid's list still holds both pictures and the add tile.
		for (int i = 0; i < 500 && Backend.rows("product", "title", "上门修电脑").isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertEquals(3, gallery.getAdapter().getCount());
		AppTest.waitFor("published", () -> add.isFinishing());
		List<Map<String, String>> mine = Backend.rows("product", "memberid", Backend.memberId(MOBILE), "title", "上门修电脑");
		assertEquals(1, mine.size());
		Map<String, String> product = mine.get(0);
		assertEquals("80", product.get("price"));
		// The spinner's entry at position 1 is stored as its label.
		assertEquals("小时", product.get("unit"));
		assertEquals("10:05", product.get("start_time"));
		// The end time was never set, so this is the form's default value.
		assertEquals("18:00", product.get("end_time"));
		// The category picked by name is stored as id 12, the nodeid used below to open its
		// results list.
		assertEquals("12", product.get("categoryid"));
		assertEquals("北京市东城区东长安街天安门广场 东长安街", product.get("address"));
		// xnum equals the amap.lat value set in setUp.
		assertEquals("39.9912", product.get("xnum"));
		// The cover served back is the square cut in the crop screen.
		InputStream cover = new URL(product.get("thumb")).openStream();
		Bitmap served = BitmapFactory.decodeStream(cover);
		cover.close();
		// Width equal to height shows that the crop screen's square cut was uploaded, not the
		// 600-wide original.
		assertEquals(served.getWidth(), served.getHeight());
		// One image row for each of the two gallery pictures.
		assertEquals(2, Backend.rows("image", "productid", product.get("id")).size());

		// The home list and the category's results list show it first.
		MainActivity.BOTTOM_INDEX = 0;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView home = (ListView) main.findViewById(R.id.list_product);
		// Checks that the adapter exists, has a row past the headers and that this row is
		// non-null, so the assertion below cannot fail on a half-loaded list.
		AppTest.waitFor("home list", () -> home.getAdapter() != null && home.getAdapter().getCount() > firstItem(home)
				&& item(home.getAdapter(), firstItem(home)) != null);
		assertEquals(product.get("id"), item(home.getAdapter(), firstItem(home)).get("id"));
		Intent results = new Intent(app, ProductListActivity.class);
		results.putExtra("nodeid", "12");
		// Not made visible: under Robolectric an ImageView cannot show a file Uri, and the rows' pictures are not checked.
		ProductListActivity list = Robolectric.buildActivity(ProductListActivity.class, results).create().start().resume().get();
		final ListView found = (ListView) list.findViewById(R.id.list_product);
		// Waits until the footer is gone and there is a row past the headers before the first row
		// is read.
		AppTest.waitFor("results list", () -> found.getFooterViewsCount() == 0 && found.getAdapter().getCount() > found.getHeaderViewsCount());
		assertEquals(product.get("id"), item(found.getAdapter(), firstItem(found)).get("id"));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> item(ListAdapter adapter, int position) {
		// The list adapters hold each row as a map; the cast is unchecked.
		return (Map<String, Object>) adapter.getItem(position);
	}

	private static int firstItem(ListView list) {
		// Header views come first in a ListView adapter, so the first data row sits at the header
		// count.
		return list.getHeaderViewsCount();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the crop screen decodes the picked file for real
	public void eachMissingFieldShowsItsMessage() throws Exception {
		// Nothing is filled in yet, so the cover message comes first: validation checks the cover
		// before any text field.
		assertEquals("请输入技能缩略图", save());
		// A picked file that is no picture: the crop screen closes and no cover is set.
		File broken = new File(app.getExternalCacheDir(), "broken.jpg");
		Files.write(broken.toPath(), "no picture".getBytes("UTF-8"));
		add.findViewById(R.id.img_thumb).performClick();
		AppTest.pick(add, broken.getPath());
		// The crop screen has already finished by itself on the undecodable file, and handing its
		// result back must leave the cover unset, as the next save shows.
		giveBack(add, started(add, ProductThumbActivity.class));
		assertEquals("请输入技能缩略图", save());
		chooseCover();
		assertEquals("请输入技能描述标题", save());
		AppTest.type(add, R.id.edit_title, "遛狗");
		AppTest.type(add, R.id.edit_price, "20元");
		// "20元" is not a plain number, so the price check rejects it.
		assertEquals("请输入技能服务价格", save());
		AppTest.type(add, R.id.edit_price, "20");
		assertEquals("请选择服务类别", save());
		chooseCategory(add, "法律咨询");
		// Leaving the picker with its back button keeps the category chosen before.
		chooseCategory(add, null);
		assertEquals("法律咨询", AppTest.text(add, R.id.text_select_category));
		assertEquals("请输入技能服务详情", save());
		// None of the rejected saves created a row.
		assertTrue(Backend.rows("product", "title", "遛狗").isEmpty());
	}

	@Test
	public void categoryPickerTurnedWhileLoadingClosesTheOldLoadingDialog() throws Exception {
		add.findViewById(R.id.btn_select_category).performClick();
		Intent intent = shadowOf(add).peekNextStartedActivityForResult().intent;
		ActivityController<SelectCategoryActivity> picker;
		// hold delays the categorys reply so the loading dialog stays up; release sits in finally
		// so that later requests are not held when an assertion fails.
		Backend.hold("", "categorys");
		try {
			picker = Robolectric.buildActivity(SelectCategoryActivity.class, intent).setup();
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			picker.recreate(); // the device is turned while the categories load
			assertFalse("the destroyed screen's loading dialog", loading.isShowing());
		} finally {
			Backend.release("", "categorys");
		}
		// The recreated screen loads the categories again, and the last check shows that its own
		// dialog has closed as well.
		final SelectCategoryActivity turned = picker.get();
		AppTest.waitFor("categories after the turn", () -> findText(turned.getWindow().getDecorView(), "法律咨询") != null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void publishTabOffersSkillAndNeed() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.bottom_btn_publish).performClick();
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.btn_publish_product).performClick();
		// getNextStartedActivity consumes the first intent, so the second check sees only the need
		// screen.
		assertEquals(ProductAddActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.bottom_btn_publish).performClick();
		popup.findViewById(R.id.btn_publish_need).performClick();
		assertEquals(NeedAddActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
