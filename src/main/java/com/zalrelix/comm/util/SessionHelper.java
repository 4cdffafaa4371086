/*
 * Turns on the NIO option for a session whose config is a NioSessionConfig and leaves any other
 * config alone; the private constructor blocks instantiation.
 */
package com.zalrelix.comm.util;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.IoSession;
import com.zalrelix.comm.socket.nio.NioSessionConfig;

public class SessionHelper {
    public static void applyNioOption(IoSession session) {
        IoSessionConfig aConfig = session.getConfig();

        if(aConfig instanceof NioSessionConfig) {
            NioSessionConfig aNioConfig = (NioSessionConfig) aConfig ;

            aNioConfig.setNioOption(true); 
        }

    }
	private SessionHelper() {
	}

}
