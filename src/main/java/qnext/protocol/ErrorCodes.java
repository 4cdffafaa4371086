/*
 * Names the numeric result codes. The value 1 marks a completed operation and every other value is
 * a negative failure code. The thousands digit groups them: -1000s for system faults, -2000s for
 * business and account checks, and the -3000s to -5000s for client-side conditions. ErrorMessages
 * inherits these names and maps the same numbers to display text, so a renumbered constant must be
 * changed there too.
 */
package qnext.protocol;

/*
 * Error code mappings
 */
public class ErrorCodes {
/**
 * The only positive value here, so a sign check separates success from every failure code defined
 * below.
 */
public static final int OPERATION_COMPLETED = 1;
public static final int ERROR_FORMAT = -2;
/**
 * ErrorMessages.lookupMessage also returns this code's text for any number it has no entry for.
 */
public static final int UNSPECIFIED = -4;
public static final int INFRA = -100;
public static final int OPTIMISTIC_LOCK = -1001;
public static final int UNKNOWN_FORMAT = -1002;
public static final int PROTOCOL_ERROR = -1003;
public static final int UNKNOWN_MESSAGE = -1004;
/**
 * -1005 is not defined, so the system range skips from UNKNOWN_MESSAGE to COMM_GENERAL.
 */
public static final int COMM_GENERAL = -1006;
public static final int UNHANDLED_EXCEPTION = -1007;
public static final int UNKNOWN_OEM = -2000;
public static final int DATA_NOT_FOUND = -2001;
public static final int INVALID_USERNAME = -2002;
public static final int INVALID_PASSWORD = -2003;
public static final int USERNAME_PASSWORD_MATCH = -2004;
public static final int USERNAME_EXISTS_AT_IP = -2005;
public static final int MAX_USERS_AT_IP = -2006;
public static final int MAX_USER_CREATION_RATE = -2007;
/**
 * -2008 is skipped, so this code follows MAX_USER_CREATION_RATE directly.
 */
public static final int ACCOUNT_CREATION_DISABLED = -2009;
public static final int INVALID_SESSION_ID = -2010;
public static final int INVALID_PRIVATE_ID = -2011;
public static final int UNKNOWN_USER = -2012;
public static final int INVALID_FIRST_NAME = -2013;
public static final int INVALID_LAST_NAME = -2014;
public static final int INVALID_EMAIL = -2015;
public static final int INVALID_COUNTRY = -2016;
public static final int INVALID_CITY = -2017;
public static final int INVALID_PROVINCE = -2018;
public static final int INVALID_ADDRESS = -2019;
public static final int INVALID_POSTAL_CODE = -2020;
public static final int INVALID_HOME_PHONE = -2021;
public static final int INVALID_BUSINESS_PHONE = -2022;
public static final int INVALID_CELL_PHONE = -2023;
public static final int INVALID_FAX = -2024;
/**
 * The RESERVED_ codes have no entry in ErrorMessages, so lookupMessage answers them with the
 * unspecified text.
 */
public static final int RESERVED_2025 = -2025;
public static final int WEBMAIL_LOGIN_PARAM = -2026;
public static final int WEBMAIL_ACCESS_DENIED = -2027;
public static final int WEBMAIL_COMM_ERROR = -2028;
public static final int ALREADY_LOGGED_IN = -2029;
public static final int ACCOUNT_LOCKED = -2030;
public static final int ACCESS_DENIED = -2031;
public static final int INVALID_PARAMETER = -2032;
public static final int INVALID_WEB_SESSION = -2033;
/**
 * Same value as INVALID_WEB_SESSION, so the two names are interchangeable and cannot both appear
 * as case labels in one switch.
 */
public static final int INVALID_WEB_SESSION_ALT = -2033;
public static final int RESERVED_2034 = -2034;
public static final int WEBMAIL_PARSING = -2035;
public static final int INVALID_SEARCH_CRITERIA = -2036;
public static final int INVALID_BIRTHDATE = -2037;
/**
 * Out of sequence with the other INVALID_ name codes (-2013 to -2024); it takes the next number
 * after INVALID_BIRTHDATE.
 */
public static final int INVALID_MIDDLE_NAME = -2038;
public static final int LOGIN_DISABLED = -2039;
public static final int UNHANDLED_SERVICE = -2040;
/**
 * SHORT_ and LONG_ codes come in pairs on consecutive numbers, and in every pair the SHORT_ code
 * is the less negative one. For example, SHORT_USERNAME is -2041 and LONG_USERNAME is -2042.
 */
public static final int SHORT_USERNAME = -2041;
public static final int LONG_USERNAME = -2042;
public static final int EMPTY_USERNAME = -2043;
public static final int SHORT_PASSWORD = -2044;
public static final int LONG_PASSWORD = -2045;
public static final int SHORT_FIRSTNAME = -2046;
public static final int LONG_FIRSTNAME = -2047;
public static final int SHORT_LASTNAME = -2048;
public static final int LONG_LASTNAME = -2049;
public static final int SHORT_MIDDLENAME = -2050;
public static final int LONG_MIDDLENAME = -2051;
public static final int SHORT_EMAIL = -2052;
public static final int LONG_EMAIL = -2053;
public static final int MALFORMED_EMAIL = -2054;
public static final int SHORT_COUNTRY = -2055;
public static final int LONG_COUNTRY = -2056;
public static final int SHORT_CITY = -2057;
public static final int LONG_CITY = -2058;
public static final int SHORT_PROVINCE = -2059;
public static final int LONG_PROVINCE = -2060;
public static final int SHORT_ADDRESS = -2061;
public static final int LONG_ADDRESS = -2062;
public static final int SHORT_POSTALCODE = -2063;
public static final int LONG_POSTALCODE = -2064;
public static final int SHORT_HOMEPHONE = -2065;
public static final int LONG_HOMEPHONE = -2066;
public static final int SHORT_BUSINESSPHONE = -2067;
public static final int LONG_BUSINESSPHONE = -2068;
public static final int SHORT_CELLPHONE = -2069;
public static final int LONG_CELLPHONE = -2070;
public static final int SHORT_FAXNUMBER = -2071;
public static final int LONG_FAXNUMBER = -2072;
public static final int CONTACT_USERNAME = -2073;
public static final int CONTACT_GROUP = -2074;
public static final int CONTACT_ERROR = -2075;
public static final int CONTACT_EXISTS = -2076;
public static final int GROUP_EXISTS = -2077;
/**
 * Numbered among the business codes, but ErrorMessages files its text under the client keys.
 */
public static final int CLIENT_NOT_LOGGED_IN = -2078;
public static final int INVALID_UID = -2079;
public static final int SESSION_EXPIRED = -2080;
public static final int CALLBACK_CLOSED = -2081;
public static final int USER_VERSION = -2082;
public static final int INVALID_AVATAR = -2083;
public static final int RESERVED_2084 = -2084;
public static final int RESERVED_2085 = -2085;
public static final int RESERVED_2086 = -2086;
public static final int RESERVED_2087 = -2087;
public static final int CLIENT_GENERAL = -3001;
public static final int UPDATE_ABORTED = -3002;
public static final int RES_NOT_FOUND = -3003;
public static final int RES_ZONE_NOT_FOUND = -3004;
public static final int RES_GENERAL = -3005;
public static final int RESPONSE_NULL = -3006;
/**
 * -4001 to -4004 form a block separate from the -3000s, though ErrorMessages uses client keys for
 * both.
 */
public static final int INVALID_CLIENT = -4001;
public static final int NOT_REGISTERED = -4002;
public static final int MISSING_EMAIL = -4003;
public static final int PASSWORD_CHANGE = -4004;
public static final int EIM_REGISTERED = -5001;
public static final int EIM_NOT_REGISTERED = -5002;
public static final int RESERVED_5003 = -5003;
public static final int RESERVED_5004 = -5004;
public static final int RESERVED_5005 = -5005;
/**
 * Repeats -5005 like RESERVED_5005. Neither has a message, so both resolve to the unspecified
 * text.
 */
public static final int RESERVED_5005_ALT = -5005;
}
