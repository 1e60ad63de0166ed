package com.dorneren.stub.server;

/**
 * The backend's reference data, the only rows that exist before anyone uses it: the category
 * tree (top categories 1-11, which CategoryActivity gives icons, and the children the home
 * shortcuts open: 9, 23, 15, 28, 17, 20, 30) and the search chips (the categories with chip > 0,
 * in chip order, each with its text colour).
 */
final class Seed {

	private Seed() {
	}

	private static final String[][] TOP = {
			{ "1", "法律服务" }, { "2", "生活服务" }, { "3", "休闲娱乐" }, { "4", "跑腿代办" }, { "5", "运动健身" },
			{ "6", "宠物服务" }, { "7", "教育培训" }, { "8", "摄影摄像" }, { "9", "电话服务" }, { "10", "技术服务" },
			{ "11", "其他服务" } };

	/** id, parent id, title, chip order ("0" = no chip), chip text colour */
	private static final String[][] CHILDREN = {
			{ "12", "1", "法律咨询", "1", "#ff5700" }, { "13", "1", "合同审查", "0", "" },
			{ "14", "1", "诉讼代理", "0", "" }, { "15", "2", "陪逛街", "6", "#e4007f" },
			{ "16", "2", "家政保洁", "0", "" }, { "17", "3", "酒吧陪聊", "5", "#8957a1" },
			{ "18", "3", "KTV陪唱", "0", "" }, { "19", "3", "游戏陪玩", "0", "" },
			{ "20", "4", "跑腿", "2", "#00a0e9" }, { "21", "4", "代排队", "0", "" },
			{ "22", "4", "代购", "0", "" }, { "23", "5", "健身教练", "3", "#22ac38" },
			{ "24", "5", "瑜伽", "0", "" }, { "25", "5", "游泳教学", "0", "" },
			{ "26", "6", "宠物美容", "0", "" }, { "27", "6", "宠物寄养", "0", "" },
			{ "28", "6", "遛狗", "4", "#f39800" }, { "29", "7", "家教", "0", "" },
			{ "30", "5", "运动陪练", "7", "#009e96" }, { "31", "7", "乐器教学", "0", "" },
			{ "32", "7", "语言培训", "0", "" }, { "33", "8", "婚礼跟拍", "0", "" },
			{ "34", "8", "写真摄影", "0", "" }, { "35", "9", "叫醒服务", "0", "" },
			{ "36", "9", "电话陪聊", "0", "" }, { "37", "10", "电脑维修", "0", "" },
			{ "38", "10", "网站开发", "0", "" }, { "39", "10", "设计制作", "0", "" },
			{ "40", "11", "其他技能", "0", "" } };

	static void load(Store store) {
		for (String[] top : TOP) {
			store.add("category", "id", top[0], "parentid", "0", "title", top[1], "sort", top[0]);
		}
		for (String[] child : CHILDREN) {
			store.add("category", "id", child[0], "parentid", child[1], "title", child[2], "chip", child[3],
					"textcolor", child[4], "sort", child[0]);
		}
	}
}
