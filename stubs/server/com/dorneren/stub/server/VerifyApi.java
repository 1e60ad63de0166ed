package com.dorneren.stub.server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Verifications: the certification types (Zhima credit, lawyer, law firm, enterprise) with
 * the member's state in each (1 pending, 2 failed, 99 passed, 0 not submitted), the ID-card
 * photo (member.idcard_status, same codes), and the Zhima credit authorisation that the server
 * signs. Reviews of submissions are done by staff: in tests, Backend.setVerify.
 */
final class VerifyApi extends Api {

	/** type, title, description, form labels: username, idcard, three photos. */
	static final String[][] TYPES = {
			{ "zmxy", "芝麻信用认证", "通过芝麻信用验证真实身份", "姓名", "身份证号码", "", "", "" },
			{ "lawyer", "律师认证", "认证执业律师身份，可以响应用户需求", "真实姓名", "执业证号", "律师执业证照片", "身份证正面照片", "身份证反面照片" },
			{ "lawcompany", "律所认证", "认证律师事务所，展示机构资质", "律所名称", "统一社会信用代码", "律师事务所执业许可证", "负责人身份证正面照片", "负责人身份证反面照片" },
			{ "enterprise", "企业认证", "认证企业身份，展示企业资质", "企业名称", "统一社会信用代码", "营业执照", "法人身份证正面照片", "法人身份证反面照片" } };

	/** The Zhima credit application id and the key the server signs its authorisation requests with. */
	static final String ZMXY_APPID = "1000001";
	static final String ZMXY_KEY = "dorneren-zmxy-key";

	private VerifyApi() {
	}

	static void register() {
		Server.route("member", "verify_list", VerifyApi::verifyList);
		Server.route("member", "verify_submit", VerifyApi::verifySubmit);
		Server.route("member", "idcard", VerifyApi::idcard);
		Server.route("zmxy", "", VerifyApi::zmxy);
		Server.route("zmxy", "score", VerifyApi::zmxyScore);
	}

	/** The member's latest submission of that type, or null. */
	static Map<String, String> latest(String memberid, String type) {
		List<Map<String, String>> rows = db().where("verify", "memberid", memberid, "type", type);
		return rows.isEmpty() ? null : rows.get(rows.size() - 1);
	}

	static String state(String memberid, String type) {
		Map<String, String> row = latest(memberid, type);
		return row == null ? "0" : row.get("status_code");
	}

	static boolean passed(String memberid, String type) {
		return state(memberid, type).equals("99");
	}

	/** A lawyer: a passed lawyer or law firm certification. */
	static boolean isLawyer(String memberid) {
		return passed(memberid, "lawyer") || passed(memberid, "lawcompany");
	}

	/** Adds seller_verify_zmxy/_lawyer/_lawcompany/_enterprise/_idcard for what the seller passed (the app tests their presence). */
	static void putFlags(Map<String, Object> target, Map<String, String> seller) {
		if (seller == null) {
			return;
		}
		for (String[] type : TYPES) {
			if (passed(seller.get("id"), type[0])) {
				target.put("seller_verify_" + type[0], "1");
			}
		}
		if (seller.get("idcard_status").equals("99")) {
			target.put("seller_verify_idcard", "1");
		}
	}

	static String statusTitle(String code) {
		if (code.equals("1")) {
			return "审核中";
		} else if (code.equals("2")) {
			return "未通过";
		} else if (code.equals("99")) {
			return "已认证";
		}
		return "未认证";
	}

	/** member/verify_list: each certification type with the member's state. */
	static Object verifyList(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		List<Object> rows = new ArrayList<Object>();
		for (String[] type : TYPES) {
			Map<String, String> submission = latest(member.get("id"), type[0]);
			String code = submission == null ? "0" : submission.get("status_code");
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("type", type[0]);
			row.put("title", type[1]);
			row.put("content", type[2]);
			row.put("status_code", code);
			row.put("status_title", statusTitle(code));
			row.put("reason", submission == null ? "" : submission.get("reason"));
			row.put("title_username", type[3]);
			row.put("title_idcard", type[4]);
			row.put("title_thumb_first", type[5]);
			row.put("title_thumb_second", type[6]);
			row.put("title_thumb_three", type[7]);
			rows.add(row);
		}
		return list(rows);
	}

	/** member/verify_submit (multipart): typeid, username, idcard, content and thumb_first/second/three.jpg. */
	static Object verifySubmit(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		String type = r.s("typeid");
		if (type.equals("zmxy") || !isType(type)) {
			return error("认证类型不正确");
		}
		String state = state(member.get("id"), type);
		if (state.equals("1")) {
			return error("认证审核中，请耐心等待审核结果");
		}
		if (state.equals("99")) {
			return error("你已经通过审核了，请勿重复提交");
		}
		if (!r.has("username") || !r.has("idcard")) {
			return error("请填写完整的认证资料");
		}
		Upload first = r.files.get("thumb_first.jpg");
		Upload second = r.files.get("thumb_second.jpg");
		Upload three = r.files.get("thumb_three.jpg");
		if (first == null || second == null || three == null) {
			return error("请上传认证图片");
		}
		db().add("verify", "memberid", member.get("id"), "type", type, "username", r.s("username"), "idcard", r.s("idcard"),
				"content", r.s("content"), "thumb_first", db().addUpload(first), "thumb_second", db().addUpload(second),
				"thumb_three", db().addUpload(three), "status_code", "1");
		return ok("认证资料已提交，请等待审核");
	}

	static boolean isType(String type) {
		for (String[] t : TYPES) {
			if (t[0].equals(type)) {
				return true;
			}
		}
		return false;
	}

	/** member/idcard (multipart): the ID-card photo, the one file part; it then waits for review (1). */
	static Object idcard(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		if (member.get("idcard_status").equals("99")) {
			return error("身份认证已通过");
		}
		Upload upload = r.firstFile();
		if (upload == null) {
			return error("请上传身份证照片");
		}
		member.put("idcard_thumb", db().addUpload(upload));
		member.put("idcard_status", "1");
		return ok("身份证照片已提交，请等待审核");
	}

	/**
	 * c=zmxy: the signed Zhima authorisation request for a name and ID number. params is
	 * Base64 of name=..&certNo=..&memberid=..&time=..; sign is MD5(params + the server's key).
	 */
	static Object zmxy(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		if (!r.has("username")) {
			return error("请输入姓名");
		}
		if (!r.s("idcard").matches("\\d{17}[\\dXx]")) {
			return error("身份证号码格式不正确");
		}
		if (passed(member.get("id"), "zmxy")) {
			return error("你已经通过审核了，请勿重复提交");
		}
		String plain = "name=" + r.s("username") + "&certNo=" + r.s("idcard") + "&memberid=" + member.get("id") + "&time="
				+ Store.now();
		String params;
		try {
			params = Base64.getEncoder().encodeToString(plain.getBytes("UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		String sign = md5(params + ZMXY_KEY);
		db().add("zmxy", "memberid", member.get("id"), "username", r.s("username"), "idcard", r.s("idcard"), "params",
				params, "sign", sign);
		Map<String, Object> reply = ok("");
		reply.put("params", params);
		reply.put("appId", ZMXY_APPID);
		reply.put("sign", sign);
		return reply;
	}

	/**
	 * zmxy/score: the authorisation result (params and sign as the Zhima SDK hands them back).
	 * It is accepted when params belong to a pending request of this member and the sign is the
	 * one the server made for it; the Zhima certification then passes.
	 */
	static Object zmxyScore(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		Map<String, String> request = db().first("zmxy", "memberid", member.get("id"), "params", r.s("params"), "status", "1");
		if (request == null || !request.get("sign").equals(r.s("sign"))) {
			return error("授权验证失败");
		}
		request.put("status", "99");
		db().add("verify", "memberid", member.get("id"), "type", "zmxy", "username", request.get("username"), "idcard",
				request.get("idcard"), "status_code", "99");
		return ok("芝麻信用认证成功");
	}
}
