/*
 * Holds one shared logger for the module named "Comm", built once at class initialization from
 * that module name and the location names below. Callers get it through getLogger and pass one of
 * the Loc constants to tag each message with where it came from. The constructor is private and
 * every member is static, so the class is never instantiated.
 */
package com.zalrelix.comm.util;

import com.zalrelix.commonutil.dev.ILogger;
import com.zalrelix.commonutil.dev.LoggerEx;

public final class CommLogger {
	private static final String moduleName = "Comm";

	/**
	 * Lists all 23 constants declared in Loc, though not in declaration order, and a new Loc
	 * constant reaches the logger only if it is added here too. This array must stay declared
	 * above logger, because static fields initialize in textual order.
	 */
	private static final String[] locationNames = new String[]{
		Loc.NIO,
		Loc.IOPROCESSOR,
		Loc.TEST,
		Loc.HTTPENCODER,
		Loc.HTTPDECODER,
		Loc.HTTPPROXY,
		Loc.LOGFILER,
		Loc.HTTP,
		Loc.HTTPEXECUTE,
		Loc.HTTPFILESERVER,
		Loc.AUTH,
		Loc.FACTORYSOCKET,
		Loc.SSL,
		Loc.HTTPRAWRESP,
		Loc.WEBSERVER,
		Loc.NIOEXECUTOR,
		Loc.BLACKLISTFILTER,
		Loc.LOGSESSIONLOC,
		Loc.CONNECTOR,
		Loc.TCPSERVER,
		Loc.JSON,
		Loc.STATISTIC,
		Loc.IOFUTURE,
	};	

/**
 * So the definition of locations is very simple: they are constants of Strings
 * */
	public static final class Loc {
		public static final String NIO				     = "Core";
		public static final String IOPROCESSOR           = "IoProcessor";
		public static final String TEST                  = "Test";
		public static final String HTTPENCODER           = "HttpEnc";
		public static final String HTTPDECODER           = "HttpDec";
		public static final String HTTPPROXY             = "HttpProxyHandler";
		public static final String LOGFILER              = "LogFilter";
		public static final String HTTP                  = "HTTPCln";
		public static final String HTTPEXECUTE           = "HttpExecute";
		public static final String HTTPFILESERVER        = "FileServer";
		public static final String WEBSERVER             = "WebHttpServer";
		public static final String AUTH                  = "Auth";
		public static final String FACTORYSOCKET			 = "FactSoc";
		public static final String SSL					 = "SSL";
		public static final String HTTPRAWRESP			 = "HTTPRawResp";
		public static final String NIOEXECUTOR			 = "Executor";
		public static final String BLACKLISTFILTER       = "BlackList";
		public static final String LOGSESSIONLOC		 = "Session";
		public static final String CONNECTOR			 = "Connector";
		public static final String TCPSERVER			 = "TCPSer";
		public static final String JSON				 = "Json";
		public static final String STATISTIC			 = "Statistic";
		public static final String IOFUTURE				 = "IOFuture";
	}

	private final static ILogger logger = new LoggerEx(moduleName, locationNames);

	private CommLogger(){}

	public final static ILogger getLogger(){
		return logger;
	}
}
