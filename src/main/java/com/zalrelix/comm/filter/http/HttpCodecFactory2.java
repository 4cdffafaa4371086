/*
 * Supplies a fixed HTTP codec pair: HttpMessageEncoder for outgoing HttpRequest objects and
 * HttpResponseDecoder for incoming bytes.
 */
package com.zalrelix.comm.filter.http;

import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;

final class HttpCodecFactory2 implements ProtocolCodecFactory {

    private final ProtocolEncoder encoder;

    private final ProtocolDecoder decoder;

    /**
     * Both objects are built once here, so each get call returns the same encoder and decoder
     * instances.
     */
    public HttpCodecFactory2() {
        encoder = new HttpMessageEncoder();
        decoder = new HttpResponseDecoder();
    }

    public ProtocolEncoder getEncoder() throws Exception {
        return encoder;
    }

    public ProtocolDecoder getDecoder() throws Exception {
        return decoder;
    }
}
