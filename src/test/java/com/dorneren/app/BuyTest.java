/*
 * Robolectric tests of buying through the stub Backend. tapBuy opens a product's page and returns
 * the intent its buy button starts, and each test builds the order form from that intent. The
 * signed-in test fills and submits the form, then checks the stored order row and the buyer's
 * waiting list. The signed-out test checks that the form hands off to login and stores nothing.
 */
package com.dorneren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.dorneren.member.BuyOrderActivity;
import com.dorneren.member.LoginActivity;
import com.dorneren.member.OrderFragment;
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

/**
 * Buying a skill: the skill page's buy button, the order form, the unpaid order it leaves and the orders tab it goes on to.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyTest {

	/**
	 * Separate seller and buyer mobiles let the order rows be looked up by the buyer's id alone.
	 */
	private static final String SELLER = "13900000621";
	private static final String BUYER = "13900000622";

	/** Taps buy on the skill's page and returns the order screen it asks for. */
	private static Intent tapBuy(String id) throws Exception {
		Intent intent = new Intent().setClassName("com.dorneren.app", ProductViewActivity.class.getName());
		ProductViewActivity page = Robolectric.buildActivity(ProductViewActivity.class, intent.putExtra("infoid", id))
				.setup().get();
		page.findViewById(R.id.btn_product_buy).performClick();
		// The intent must name the order screen and carry the same infoid, so that the form loads
		// the tapped product.
		Intent order = shadowOf(page).getNextStartedActivity();
		assertEquals(ProductOrderActivity.class.getName(), order.getComponent().getClassName());
		assertEquals(id, order.getStringExtra("infoid"));
		return order;
	}

	@Test
	public void buyingStoresAnUnpaidOrder() throws Exception {
		String id = BrowseTest.product(SELLER, "BT6买卖课", "20", "北京", "39.91", "116.40");
		// Signing in before the form is built matters because the form checks for a member as it
		// starts, as the signed-out test shows.
		AppTest.signIn(RuntimeEnvironment.getApplication(), BUYER, "secret6");
		final ProductOrderActivity form = Robolectric.buildActivity(ProductOrderActivity.class, tapBuy(id)).setup().get();
		AppTest.waitFor("skill on the order form",
				() -> AppTest.text(form, R.id.text_product_title).equals("BT6买卖课"));
		// One tap on plus raises the quantity from 1 to 2, so at the seeded price of 50 the total
		// reads 100.
		form.findViewById(R.id.btn_numadd).performClick();
		assertEquals("2", ((EditText) form.findViewById(R.id.edit_num)).getText().toString());
		assertEquals("合计：￥100", AppTest.text(form, R.id.text_product_total));
		((EditText) form.findViewById(R.id.edit_address)).setText("北京市东城区某小区1号");
		((EditText) form.findViewById(R.id.text_remark)).setText("下午来");
		form.findViewById(R.id.btn_order_submit).performClick();
		// The form finishes only after the backend replies, so the test polls instead of checking
		// once.
		AppTest.waitFor("order placed", form::isFinishing);
		assertEquals("下单成功，请等待付款", ShadowToast.getTextOfLatestToast());
		// The next intent opens the main screen showing the orders tab.
		MainActivity main = AppTest.open(shadowOf(form).getNextStartedActivity(), MainActivity.class);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof OrderFragment);

		List<Map<String, String>> orders = Backend.rows("order", "buyerid", Backend.memberId(BUYER));
		assertEquals(1, orders.size());
		Map<String, String> order = orders.get(0);
		assertEquals(id, order.get("productid"));
		assertEquals("2", order.get("buynum"));
		// payment is stored with two decimals: 2 x 50 = 100.00.
		assertEquals("100.00", order.get("payment"));
		assertEquals("北京市东城区某小区1号", order.get("serviceaddress"));
		assertEquals("下午来", order.get("remark"));
		assertEquals("1", order.get("status"));

		// The buyer's orders waiting for payment (list status 5) hold it.
		Intent waiting = new Intent().setClassName("com.dorneren.app", BuyOrderActivity.class.getName());
		final BuyOrderActivity list = Robolectric.buildActivity(BuyOrderActivity.class, waiting.putExtra("status", "5"))
				.setup().get();
		// The count label ends in (1) once the single unpaid order is counted.
		AppTest.waitFor("orders waiting for payment",
				() -> AppTest.text(list, R.id.text_order_wait).endsWith("(1)"));
	}

	@Test
	public void buyingWhileSignedOutAsksForALogin() throws Exception {
		String id = BrowseTest.product(SELLER, "BT6未登录课", "20", "北京", "39.91", "116.40");
		ProductOrderActivity form = Robolectric.buildActivity(ProductOrderActivity.class, tapBuy(id)).setup().get();
		// With no member saved, the form finishes during setup and starts the login screen
		// instead.
		assertTrue(form.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		// No order row may exist for the product after the refused purchase.
		assertTrue(Backend.rows("order", "productid", id).isEmpty());
	}
}
