package com.ralnenix;

import static com.ralnenix.AcJobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import com.ralnenix.Utils.Utils;
import com.ralnenix.main.Configs;
import com.ralnenix.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import standin.HostRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.Servers;

/** J27-J35: the user centre, its payment screens and their checks; billing refuses throughout. */
@RunWith(HostRunner.class)
@Config(shadows = Host.ImplicitServiceIntents.class)
public class UserCentreJobsTest {

	/** Logged in, agreement ticked: the payment choices. */
	static void payChoices() throws Exception {
		menuLogin("reader@example.com", "123456");
		Host.pick(null, 8);
		Host.tap("agreementReadCheckBox");
		Host.tap("agreementOK");
	}

	/** J27: logged out the centre asks for login first and then opens; OK needs the tick. */
	@Test
	public void agreementAfterLogin() throws Exception {
		start();
		Host.pick(null, 8);
		assertEquals("您还没有登录,请先登录..", dialog());
		Host.dialog("positive");
		login("reader@example.com", "123456");
		assertTrue(on("UserAgreementDC"));
		assertTrue(text("agreementText").startsWith("用户协议"));
		Host.tap("agreementOK");
		assertEquals(str(R.string.plsAgreement), answer());
		Host.tap("agreementReadCheckBox");
		Host.tap("agreementOK");
		assertTrue(on("UserSelectPayDC"));
		Host.tap("selectPayBack");
		Host.pick(null, 8);
		assertTrue(on("UserAgreementDC"));
	}

	/** J28, J30: unpaid check-in opens the probation screen and shows an empty period; a paid customer gets neither. */
	@Test
	public void accountStatusAndProbation() throws Exception {
		reset();
		Host.start();
		for (int i = 0; i < 50 && !on("UserProbationDC"); i++)
			Host.idle(0.1);
		assertTrue(Configs.isBill);
		Host.tap("probationOK"); // logged out: login first
		assertEquals("您还没有登录,请先登录..", dialog());
		Host.dialog("positive");
		login("reader@example.com", "123456");
		assertTrue(on("UserAgreementDC"));
		for (int i = 0; i < 3 && !on("MainDC"); i++)
			Host.back();
		Host.pick(null, 7);
		String today = text("time");
		assertTrue(today, today.matches(".*(\\d{4}-\\d\\d-\\d\\d).*\\1.*"));

		String id = "C" + Utils.getIMEI(RuntimeEnvironment.getApplication()).replaceAll("[^0-9A-Za-z]", "");
		Servers.paidCustomers.add(id);
		try {
			start();
		} finally {
			Servers.paidCustomers.remove(id);
		}
		assertFalse(Configs.isBill);
		assertTrue(on("MainDC"));
		menuLogin("reader@example.com", "123456");
		Host.pick(null, 7);
		assertFalse(text("time").matches(".*(\\d{4}-\\d\\d-\\d\\d).*\\1.*"));
	}

	/** J29: the records of one user; another has none and sees the server's text. */
	@Test
	public void queryRecords() throws Exception {
		start();
		payChoices();
		Host.tap("selectQueryRecord");
		Host.idle(1);
		assertEquals("服务有效期到未开通", text("time"));
		assertTrue(Host.screen().contains("#timerecord \"2024-03-01 10:12:30\""));
		assertTrue(Host.screen().contains("#moneyrecord \"200/分\""));
		Host.tap("back");
		Host.tap("selectPayBack");
		Host.pick(null, 6);
		Host.dialog("positive");
		menuLogin("listener@example.com", "abc123");
		Host.dialog("positive");
		Host.idle(1);
		Host.pick(null, 8);
		Host.tap("agreementOK"); // still ticked
		Host.tap("selectQueryRecord");
		Host.idle(1);
		assertEquals("暂无缴费记录", dialog());
	}

	/** J31: activation checks the phone number and code lengths; confirm sends, the server refuses. */
	@Test
	public void activation() throws Exception {
		start();
		payChoices();
		Host.tap("selectPayActive");
		Host.type("activeNumEditText", "1380000");
		Host.tap("activeBuy");
		assertEquals(str(R.string.userTip5), answer());
		Host.type("activeNumEditText", "13800000000");
		Host.type("activePinEditText", "7");
		Host.tap("activeBuy");
		assertEquals(str(R.string.userTip6), answer());
		Host.type("activePinEditText", "AB12CD34");
		Host.tap("activeBuy");
		assertEquals(str(R.string.sureactive), dialog());
		Host.dialog("positive");
		Host.idle(1);
		assertEquals("激活码无效", dialog());
	}

	/** J32: no SIM, no Alipay; with one, an amount is needed, then the refusal is shown. */
	@Test
	public void alipay() throws Exception {
		start();
		payChoices();
		Host.tap("selectPayAlipay");
		assertEquals(str(R.string.userTipNotAlipay), answer());
		Host.sim();
		Host.tap("selectPayAlipay");
		Host.tap("alipayBuy");
		assertEquals(str(R.string.userTip3), answer());
		Host.tap("alipayMoney2");
		Host.tap("alipayBuy");
		assertEquals(str(R.string.surebuy), dialog());
		Host.dialog("positive");
		Host.idle(1);
		assertEquals("支付宝支付未成功", dialog());
	}

	/** J33: no SIM refused; a province must be picked; the SMS of that province goes to the shadow, never out. */
	@Test
	public void smsPay() throws Exception {
		start();
		payChoices();
		Host.tap("selectPaySMS");
		assertEquals(str(R.string.simnotexist), answer());
		Host.sim();
		Host.tap("selectPaySMS");
		assertTrue(on("UserSMSDC"));
		Host.tap("phonepaybutton");
		assertEquals(str(R.string.selectpayprovince), ShadowToast.getTextOfLatestToast());
		Host.tap("selprovincespinner");
		assertTrue(Host.screen().contains("天津(暂不支持)"));
		Host.pick(null, 2); // 上海
		Host.tap("phonepaybutton");
		assertEquals(str(R.string.surepay), dialog());
		Host.dialog("positive");
		Host.idle(2);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertEquals("10660002", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("TS2", sms.getLastSentTextMessageParams().getText());
		assertEquals("短信已发送，扣费成功后即可收听", dialog());
	}

	static void card(String prefix, int money, String type) throws Exception {
		Host.tap(prefix + "Buy");
		assertEquals(str(R.string.userTip1), answer());
		Host.type(prefix + "CardNumEditText", "   ");
		Host.tap(prefix + "Buy");
		assertEquals(str(R.string.userTip1), answer());
		Host.type(prefix + "CardNumEditText", "1234567890");
		Host.tap(prefix + "Buy");
		assertEquals(str(R.string.userTip2), answer());
		Host.type(prefix + "CardPinEditText", "   ");
		Host.tap(prefix + "Buy");
		assertEquals(str(R.string.userTip2), answer());
		Host.type(prefix + "CardPinEditText", "999");
		Host.tap(prefix + "Buy");
		assertEquals(str(R.string.userTip3), answer());
		Host.tap(prefix + "CardMoneySpinner");
		Host.pick(null, money);
		Host.tap(prefix + "Buy");
		assertEquals(str(R.string.userTip4), answer());
		Host.tap(type);
		if (Host.dialog() != null) Host.pick(null, 1);
		Host.tap(prefix + "Buy");
		assertEquals(str(R.string.surebuy), dialog());
		Host.dialog("positive");
		Host.idle(1);
		assertEquals("充值卡支付失败，卡号或密码无效", dialog());
	}

	/** J34: Yee card: card, password, amount and type are checked in turn; the server refuses. */
	@Test
	public void yeeCard() throws Exception {
		start();
		payChoices();
		Host.tap("selectYeepay");
		card("yee", 2, "yeeCardTypeSpinner");
	}

	/** J35: SZF card: the same checks with the operator radio; the server refuses. */
	@Test
	public void szfCard() throws Exception {
		start();
		payChoices();
		Host.tap("selectPaySZF");
		card("szf", 3, "szfChinaUnicom");
		answer();
		Host.tap("szfBack"); // the form again: its operator is asked anew
		Host.tap("selectPaySZF");
		Host.type("szfCardNumEditText", "1234567890");
		Host.type("szfCardPinEditText", "999");
		Host.tap("szfCardMoneySpinner");
		Host.pick(null, 3);
		Host.tap("szfBuy");
		assertEquals(str(R.string.userTip4), answer());
	}
}
