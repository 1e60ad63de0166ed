package com.dorneren.stub.server;

import java.util.LinkedHashMap;
import java.util.Map;

/** One call of index.php: c and a, the parameters (query string and body together) and the uploaded files. */
final class Req {

	final String c;
	final String a;
	/** Query and body parameters; a body value replaces a query value of the same name. */
	final Map<String, String> params;
	/** File parts by part name, in the order they were sent. */
	final Map<String, Upload> files;

	Req(Map<String, String> params, Map<String, Upload> files) {
		this.params = params;
		this.files = files == null ? new LinkedHashMap<String, Upload>() : files;
		this.c = s("c");
		this.a = s("a");
	}

	/** The parameter, trimmed; "" when it is absent. */
	String s(String name) {
		String value = params.get(name);
		return value == null ? "" : value.trim();
	}

	boolean has(String name) {
		return !s(name).isEmpty();
	}

	/** The "page" parameter, 1 when absent or not a positive number. */
	int page() {
		try {
			int page = Integer.parseInt(s("page"));
			return page < 1 ? 1 : page;
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	/** The first uploaded file, or null. */
	Upload firstFile() {
		return files.isEmpty() ? null : files.values().iterator().next();
	}
}
