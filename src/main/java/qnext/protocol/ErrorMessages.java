/*
 * Turns a numeric result code into display text. The table is built lazily: the first
 * lookupMessage call finds it null and runs initMessages, and after that every call is a single
 * Hashtable lookup. Each text is fetched through Qnext.getString once, when the table is filled,
 * so the stored strings hold whatever that call returned at that moment. Codes without an entry
 * fall back to the unspecified message rather than null.
 */
package qnext.protocol;

import java.util.Hashtable;

import qnext.client.Qnext;

/**
 * Extending ErrorCodes lets callers reach the code names through this class as well, for example
 * ErrorMessages.ACCESS_DENIED.
 */
public class ErrorMessages
extends ErrorCodes {
	/**
	 * Stays null until the first lookup. initMessages assigns a whole new table rather than adding
	 * to an existing one.
	 */
	private static Hashtable<Integer, String> messages = null;

	/**
	 * Keys are written as literal numbers rather than the ErrorCodes names, so a renumbered
	 * constant needs its matching line here changed too. Hashtable matches keys with equals, so
	 * the separate Integer objects built here and in lookupMessage still find each other.
	 */
	private static void initMessages() {
		// A raw Hashtable assigned to the typed field; the lines below put only Integer keys and
		// String values into it.
		messages = new Hashtable();
		// Keys prefixed error.root cover the general codes 1, -2 and -4.
		messages.put(new Integer(1), Qnext.getString("error.root.operation.completed"));
		messages.put(new Integer(-2), Qnext.getString("error.root.error.format"));
		messages.put(new Integer(-4), Qnext.getString("error.root.unspecified"));
		messages.put(new Integer(-100), Qnext.getString("error.infra"));
		// Keys prefixed error.system cover -1001 to -1007.
		messages.put(new Integer(-1001), Qnext.getString("error.system.optimistic.lock"));
		messages.put(new Integer(-1002), Qnext.getString("error.system.unknown.format"));
		messages.put(new Integer(-1003), Qnext.getString("error.system.protocol.error"));
		messages.put(new Integer(-1004), Qnext.getString("error.system.unknown.message"));
		messages.put(new Integer(-1006), Qnext.getString("error.system.comm.general"));
		messages.put(new Integer(-1007), Qnext.getString("error.system.unhandled.exception"));
		// Keys prefixed error.business cover the -2000s, apart from -2078, which is put further
		// down with a client key.
		messages.put(new Integer(-2000), Qnext.getString("error.business.unknown.oem"));
		messages.put(new Integer(-2001), Qnext.getString("error.business.data.not.found"));
		messages.put(new Integer(-2002), Qnext.getString("error.business.invalid.username"));
		messages.put(new Integer(-2003), Qnext.getString("error.business.invalid.password"));
		messages.put(new Integer(-2004), Qnext.getString("error.business.username.password.match"));
		messages.put(new Integer(-2005), Qnext.getString("error.business.username.exists.at.ip"));
		messages.put(new Integer(-2006), Qnext.getString("error.business.max.users.at.ip"));
		messages.put(new Integer(-2007), Qnext.getString("error.business.max.user.creation.rate"));
		messages.put(new Integer(-2009), Qnext.getString("error.business.account.creation.disabled"));
		messages.put(new Integer(-2010), Qnext.getString("error.business.invalid.session.id"));
		messages.put(new Integer(-2011), Qnext.getString("error.business.invalid.private.id"));
		messages.put(new Integer(-2012), Qnext.getString("error.business.unknown.user"));
		messages.put(new Integer(-2013), Qnext.getString("error.business.invalid.first.name"));
		messages.put(new Integer(-2014), Qnext.getString("error.business.invalid.last.name"));
		// This entry does not survive: Hashtable.put replaces the value for an existing key, so
		// the later -2038 put with error.business.invalid.middlename is what lookupMessage
		// returns.
		messages.put(new Integer(-2038), Qnext.getString("error.business.invalid.middle.name"));
		messages.put(new Integer(-2015), Qnext.getString("error.business.invalid.email"));
		messages.put(new Integer(-2016), Qnext.getString("error.business.invalid.country"));
		messages.put(new Integer(-2017), Qnext.getString("error.business.invalid.city"));
		messages.put(new Integer(-2018), Qnext.getString("error.business.invalid.province"));
		messages.put(new Integer(-2019), Qnext.getString("error.business.invalid.address"));
		messages.put(new Integer(-2020), Qnext.getString("error.business.invalid.postal.code"));
		messages.put(new Integer(-2021), Qnext.getString("error.business.invalid.home.phone"));
		messages.put(new Integer(-2022), Qnext.getString("error.business.invalid.business.phone"));
		messages.put(new Integer(-2023), Qnext.getString("error.business.invalid.cell.phone"));
		messages.put(new Integer(-2024), Qnext.getString("error.business.invalid.fax"));
		// -2025 is never put, so RESERVED_2025 falls through to the unspecified text.
		messages.put(new Integer(-2026), Qnext.getString("error.business.webmail.login.param"));
		messages.put(new Integer(-2027), Qnext.getString("error.business.webmail.access.denied"));
		messages.put(new Integer(-2028), Qnext.getString("error.business.webmail.comm.error"));
		messages.put(new Integer(-2029), Qnext.getString("error.business.already.logged.in"));
		messages.put(new Integer(-2030), Qnext.getString("error.business.account.locked"));
		messages.put(new Integer(-2031), Qnext.getString("error.business.access.denied"));
		messages.put(new Integer(-2032), Qnext.getString("error.business.invalid.parameter"));
		messages.put(new Integer(-2033), Qnext.getString("error.business.invalid.web.session"));
		// -2034 is likewise absent.
		messages.put(new Integer(-2035), Qnext.getString("error.business.webmail.parsing"));
		messages.put(new Integer(-2036), Qnext.getString("error.business.invalid.search.criteria"));
		messages.put(new Integer(-2037), Qnext.getString("error.business.invalid.birthdate"));
		// Second put for -2038; being later, its text is the one kept.
		messages.put(new Integer(-2038), Qnext.getString("error.business.invalid.middlename"));
		messages.put(new Integer(-2039), Qnext.getString("error.business.login.disabled"));
		messages.put(new Integer(-2040), Qnext.getString("error.business.unhandled.service"));
		messages.put(new Integer(-2041), Qnext.getString("error.business.short.username"));
		messages.put(new Integer(-2042), Qnext.getString("error.business.long.username"));
		messages.put(new Integer(-2043), Qnext.getString("error.business.empty.username"));
		messages.put(new Integer(-2044), Qnext.getString("error.business.short.password"));
		messages.put(new Integer(-2045), Qnext.getString("error.business.long.password"));
		messages.put(new Integer(-2046), Qnext.getString("error.business.short.firstname"));
		messages.put(new Integer(-2047), Qnext.getString("error.business.long.firstname"));
		messages.put(new Integer(-2048), Qnext.getString("error.business.short.lastname"));
		messages.put(new Integer(-2049), Qnext.getString("error.business.long.lastname"));
		messages.put(new Integer(-2050), Qnext.getString("error.business.short.middlename"));
		messages.put(new Integer(-2051), Qnext.getString("error.business.long.middlename"));
		messages.put(new Integer(-2052), Qnext.getString("error.business.short.email"));
		messages.put(new Integer(-2053), Qnext.getString("error.business.long.email"));
		messages.put(new Integer(-2054), Qnext.getString("error.business.malformed.email"));
		messages.put(new Integer(-2055), Qnext.getString("error.business.short.country"));
		messages.put(new Integer(-2056), Qnext.getString("error.business.long.country"));
		messages.put(new Integer(-2057), Qnext.getString("error.business.short.city"));
		messages.put(new Integer(-2058), Qnext.getString("error.business.long.city"));
		messages.put(new Integer(-2059), Qnext.getString("error.business.short.province"));
		messages.put(new Integer(-2060), Qnext.getString("error.business.long.province"));
		messages.put(new Integer(-2061), Qnext.getString("error.business.short.address"));
		messages.put(new Integer(-2062), Qnext.getString("error.business.long.address"));
		messages.put(new Integer(-2063), Qnext.getString("error.business.short.postalcode"));
		messages.put(new Integer(-2064), Qnext.getString("error.business.long.postalcode"));
		messages.put(new Integer(-2065), Qnext.getString("error.business.short.homephone"));
		messages.put(new Integer(-2066), Qnext.getString("error.business.long.homephone"));
		messages.put(new Integer(-2067), Qnext.getString("error.business.short.businessphone"));
		messages.put(new Integer(-2068), Qnext.getString("error.business.long.businessphone"));
		messages.put(new Integer(-2069), Qnext.getString("error.business.short.cellphone"));
		messages.put(new Integer(-2070), Qnext.getString("error.business.long.cellphone"));
		messages.put(new Integer(-2071), Qnext.getString("error.business.short.faxnumber"));
		messages.put(new Integer(-2072), Qnext.getString("error.business.long.faxnumber"));
		messages.put(new Integer(-2073), Qnext.getString("error.business.contact.username"));
		messages.put(new Integer(-2074), Qnext.getString("error.business.contact.group"));
		messages.put(new Integer(-2075), Qnext.getString("error.business.contact.error"));
		messages.put(new Integer(-2076), Qnext.getString("error.business.contact.exists"));
		messages.put(new Integer(-2077), Qnext.getString("error.business.group.exists"));
		messages.put(new Integer(-2079), Qnext.getString("error.business.invalid.uid"));
		messages.put(new Integer(-2080), Qnext.getString("error.business.session.expired"));
		messages.put(new Integer(-2081), Qnext.getString("error.business.callback.closed"));
		messages.put(new Integer(-2082), Qnext.getString("error.business.user.version"));
		messages.put(new Integer(-2083), Qnext.getString("error.business.invalid.avatar"));
		// Out of numeric order and under a client key, though the number sits in the business
		// range.
		messages.put(new Integer(-2078), Qnext.getString("error.client.not.logged.in"));
		// From here on, all keys use error.client. The reserved codes -2084 to -2087 and -5003 to
		// -5005 have no lines, so they get the fallback text.
		messages.put(new Integer(-3001), Qnext.getString("error.client.general"));
		messages.put(new Integer(-3002), Qnext.getString("error.client.update.aborted"));
		messages.put(new Integer(-3003), Qnext.getString("error.client.res.not.found"));
		messages.put(new Integer(-3004), Qnext.getString("error.client.res.zone.not.found"));
		messages.put(new Integer(-3005), Qnext.getString("error.client.res.general"));
		messages.put(new Integer(-3006), Qnext.getString("error.client.response.null"));
		messages.put(new Integer(-4001), Qnext.getString("error.client.invalid.client"));
		messages.put(new Integer(-4002), Qnext.getString("error.client.not.registered"));
		messages.put(new Integer(-4003), Qnext.getString("error.client.missing.email"));
		messages.put(new Integer(-4004), Qnext.getString("error.client.password.change"));
		messages.put(new Integer(-5001), Qnext.getString("error.client.eim.registered"));
		messages.put(new Integer(-5002), Qnext.getString("error.client.eim.not.registered"));
	}

	/**
	 * For example, lookupMessage(-2031) returns the error.business.access.denied text.
	 * lookupMessage(0) or lookupMessage(-2084) finds no entry and returns the
	 * error.root.unspecified text, which is the same key stored for code -4.
	 */
	public static String lookupMessage(int errorCode) {
		// This null check is the only trigger for initialisation, so the table is built on the
		// first call and reused afterwards.
		if (messages == null) {
			ErrorMessages.initMessages();
		}
		// Boxing the code only serves the lookup; what matters is that the int value is equal.
		String message = messages.get(new Integer(errorCode));
		if (message != null) {
			return message;
		}
		// Fetched afresh from Qnext.getString on each miss rather than read from the table entry
		// for -4.
		return Qnext.getString("error.root.unspecified");
	}
}
