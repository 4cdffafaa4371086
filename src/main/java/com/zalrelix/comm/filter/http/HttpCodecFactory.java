/*
 * Builds one encoder and one HttpRequestDecoder at construction and returns those same two
 * instances on every call, so any state they hold is shared by all callers.
 */
package com.zalrelix.comm.filter.http;

import org.apache.mina.filter.codec.ProtocolDecoder;

public class HttpCodecFactory implements org.apache.mina.filter.codec.ProtocolCodecFactory {

    private final ProtocolEncoder encoder;
    private final ProtocolDecoder decoder;

    public HttpCodecFactory() {
        encoder = new ProtocolEncoder();
        decoder = new HttpRequestDecoder();
    }

    @Override
    public ProtocolEncoder getEncoder() throws Exception {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder() throws Exception {
        return decoder;
    }
}
