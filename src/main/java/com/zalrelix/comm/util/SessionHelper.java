package com.zalrelix.comm.util;

import com.zalrelix.comm.common.IConfigSession;
import com.zalrelix.comm.common.ISession;
import com.zalrelix.comm.socket.nio.NioSessionConfig;

public class SessionHelper {
    /**
     * Turns on the NIO option only when the config is a NioSessionConfig; other configs are left
     * unchanged.
     */
    public static void applyNioOption(ISession session) {
        IConfigSession aConfig = session.getConfig();

        if(aConfig instanceof NioSessionConfig) {
            NioSessionConfig aNioConfig = (NioSessionConfig) aConfig ;

            aNioConfig.setNioOption(true); 
        }

    }
	private SessionHelper() {
	}

}
