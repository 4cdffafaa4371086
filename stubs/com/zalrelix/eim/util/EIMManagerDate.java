/*
 * Stand-in for the outside com.zalrelix.eim library (see com.zalrelix.eim.IClient).
 */
package com.zalrelix.eim.util;

import java.util.Date;

public class EIMManagerDate {
	private static EIMManagerDate instance = new EIMManagerDate();

	public static EIMManagerDate getInstance() {
		return instance;
	}

	public Date getNow() {
		return new Date();
	}
}
