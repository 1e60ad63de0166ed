package com.dorneren.stub.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Questions and answers. A question is open (status 90) until its asker accepts an answer (99);
 * the asker may append to it once while it is open.
 */
final class QuestionApi extends Api {

	private QuestionApi() {
	}

	static void register() {
		Server.route("question", "", QuestionApi::questions);
		Server.route("question", "add", QuestionApi::add);
		Server.route("question", "detail", QuestionApi::detail);
		Server.route("question", "addanswer", QuestionApi::addanswer);
		Server.route("question", "additional", QuestionApi::additional);
		Server.route("question", "good", QuestionApi::good);
		Server.route("question", "accept", QuestionApi::accept);
		Server.route("question", "user", QuestionApi::mine);
		Server.route("question", "answer", QuestionApi::myAnswers);
		Server.route("question", "del", QuestionApi::del);
	}

	/** "1" when the member has a product on sale (a shop page to open), else "0". */
	static String shop(String memberid) {
		return db().first("product", "memberid", memberid, "status", "99") != null ? "1" : "0";
	}

	static int answercount(String questionid) {
		return db().count("answer", "questionid", questionid);
	}

	/** A question as the lists show it. */
	static Map<String, Object> row(Map<String, String> question) {
		Map<String, String> asker = memberById(question.get("memberid"));
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("id", question.get("id"));
		row.put("memberid", question.get("memberid"));
		row.put("title", question.get("title"));
		row.put("user_nick", str(asker, "nick"));
		row.put("user_thumb", str(asker, "thumb"));
		row.put("addtime", datetime(question.get("addtime")));
		row.put("content", question.get("content"));
		row.put("clicknum", question.get("clicknum"));
		row.put("answercount", String.valueOf(answercount(question.get("id"))));
		row.put("status", question.get("status"));
		return row;
	}

	/**
	 * c=question: typeid 0 all, 1 answered, 2 unsolved, 3 hot (most viewed first), 4 solved
	 * (an answer accepted); keyword searches title and text; newest first, 10 a page.
	 */
	static Object questions(Req r) {
		String typeid = r.s("typeid");
		String keyword = r.s("keyword");
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> question : ProductApi.newestFirst(db().where("question"))) {
			if (!keyword.isEmpty() && !question.get("title").contains(keyword) && !question.get("content").contains(keyword)) {
				continue;
			}
			if (typeid.equals("1") && answercount(question.get("id")) == 0) {
				continue;
			}
			if (typeid.equals("2") && !question.get("status").equals("90")) {
				continue;
			}
			if (typeid.equals("4") && !question.get("status").equals("99")) {
				continue;
			}
			found.add(question);
		}
		if (typeid.equals("3")) {
			Collections.sort(found, new Comparator<Map<String, String>>() {
				public int compare(Map<String, String> x, Map<String, String> y) {
					return Integer.compare(integer(y.get("clicknum")), integer(x.get("clicknum")));
				}
			});
		}
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, String> question : page(found, r.page(), 10)) {
			rows.add(row(question));
		}
		return list(rows);
	}

	static Object add(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		if (!r.has("title")) {
			return error("请输入问题标题");
		}
		if (!r.has("content")) {
			return error("请输入问题描述");
		}
		if (length(r.s("title")) > 100) {
			return error("问题标题不能超过100个字符");
		}
		db().add("question", "memberid", member.get("id"), "title", r.s("title"), "content", r.s("content"));
		return ok("问题发布成功");
	}

	/** A title's length as the app counts it (Utils.getLength): half for an ASCII character, one for others. */
	static double length(String text) {
		double length = 0;
		for (int i = 0; i < text.length(); i++) {
			length += text.charAt(i) < 128 ? 0.5 : 1;
		}
		return length;
	}

	/** question/detail: the question (its view count goes up) and its answers, accepted one first. */
	static Object detail(Req r) {
		Map<String, String> question = db().get("question", r.s("questionid"));
		if (question == null) {
			return error("问题不存在");
		}
		Map<String, String> viewer = member(r);
		question.put("clicknum", String.valueOf(integer(question.get("clicknum")) + 1));
		Map<String, Object> info = row(question);
		info.put("shop", integer(shop(question.get("memberid"))));
		info.put("use", viewer != null && viewer.get("id").equals(question.get("memberid")) ? "1" : "0");
		info.put("additional", question.get("additional"));
		List<Map<String, String>> answers = new ArrayList<Map<String, String>>(db().where("answer", "questionid", question.get("id")));
		Collections.sort(answers, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> x, Map<String, String> y) {
				return y.get("accept").compareTo(x.get("accept"));
			}
		});
		List<Object> answerlist = new ArrayList<Object>();
		for (Map<String, String> answer : answers) {
			Map<String, String> author = memberById(answer.get("memberid"));
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("id", answer.get("id"));
			item.put("memberid", answer.get("memberid"));
			item.put("shop", shop(answer.get("memberid")));
			item.put("user_thumb", str(author, "thumb"));
			item.put("user_nick", str(author, "nick"));
			item.put("content", answer.get("content"));
			item.put("addtime", datetime(answer.get("addtime")));
			item.put("goodnum", answer.get("goodnum"));
			item.put("badnum", answer.get("badnum"));
			item.put("accept", answer.get("accept"));
			answerlist.add(item);
		}
		Map<String, Object> reply = ok("");
		reply.put("info", info);
		reply.put("answerlist", answerlist);
		return reply;
	}

	static Object addanswer(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		Map<String, String> question = db().get("question", r.s("questionid"));
		if (question == null) {
			return error("问题不存在");
		}
		if (question.get("memberid").equals(member.get("id"))) {
			return error("不能回答自己的问题");
		}
		if (!r.has("content")) {
			return error("请输入回答内容");
		}
		db().add("answer", "questionid", question.get("id"), "memberid", member.get("id"), "content", r.s("content"));
		notice(question.get("memberid"), "message", null, "您的问题有新的回答", question.get("title"));
		return ok("回答成功");
	}

	/** withOwn on the caller's own question, the one questionid names. */
	private static Object withOwnQuestion(Req r, OwnAction action) {
		return withOwn(r, "question", "questionid", "问题不存在", action);
	}

	static Object additional(Req r) {
		return withOwnQuestion(r, (member, question) -> {
			if (!question.get("status").equals("90")) {
				return error("问题已解决，无法追加");
			}
			if (!question.get("additional").isEmpty()) {
				return error("您已经追加过问题了");
			}
			if (!r.has("content")) {
				return error("请输入追加内容");
			}
			question.put("additional", r.s("content"));
			return ok("追加成功");
		});
	}

	/** question/good: a like, once per device (dirverid) or member. */
	static Object good(Req r) {
		Map<String, String> answer = db().get("answer", r.s("answerid"));
		if (answer == null) {
			return error("回答不存在");
		}
		Map<String, String> member = member(r);
		String memberid = member == null ? "0" : member.get("id");
		if ((r.has("dirverid") && db().first("good", "answerid", answer.get("id"), "dirverid", r.s("dirverid")) != null)
				|| (member != null && db().first("good", "answerid", answer.get("id"), "memberid", memberid) != null)) {
			return error("您已经赞过了");
		}
		db().add("good", "answerid", answer.get("id"), "memberid", memberid, "dirverid", r.s("dirverid"), "jpushid",
				r.s("jpushid"));
		answer.put("goodnum", String.valueOf(integer(answer.get("goodnum")) + 1));
		return ok("点赞成功");
	}

	/** question/accept: the asker accepts an answer, which solves the question. */
	static Object accept(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		Map<String, String> answer = db().get("answer", r.s("answerid"));
		Map<String, String> question = answer == null ? null : db().get("question", answer.get("questionid"));
		if (question == null || !question.get("memberid").equals(member.get("id"))) {
			return error("回答不存在");
		}
		if (!question.get("status").equals("90")) {
			return error("该问题已经采纳过回答了");
		}
		answer.put("accept", "1");
		question.put("status", "99");
		notice(answer.get("memberid"), "message", null, "您的回答被采纳了", question.get("title"));
		return ok("采纳成功");
	}

	/** question/user: the member's own questions, newest first (20 a page). */
	static Object mine(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, String> question : page(ProductApi.newestFirst(db().where("question", "memberid", member.get("id"))),
				r.page(), 20)) {
			rows.add(row(question));
		}
		return list(rows);
	}

	/** question/answer: the questions the member answered (the question's fields plus accept), newest answer first, 10 a page. */
	static Object myAnswers(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, String> answer : page(ProductApi.newestFirst(db().where("answer", "memberid", member.get("id"))),
				r.page(), 10)) {
			Map<String, String> question = db().get("question", answer.get("questionid"));
			if (question != null) {
				Map<String, Object> row = row(question);
				row.put("answerid", answer.get("id"));
				row.put("accept", answer.get("accept"));
				rows.add(row);
			}
		}
		return list(rows);
	}

	static Object del(Req r) {
		return withOwnQuestion(r, (member, question) -> {
			db().delete("question", question.get("id"));
			for (Map<String, String> answer : db().where("answer", "questionid", question.get("id"))) {
				db().deleteWhere("good", "answerid", answer.get("id"));
			}
			db().deleteWhere("answer", "questionid", question.get("id"));
			return ok("问题已删除");
		});
	}
}
