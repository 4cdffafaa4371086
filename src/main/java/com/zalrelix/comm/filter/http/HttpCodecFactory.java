package com.zalrelix.comm.filter.http;

import com.zalrelix.comm.filter.codec.DecoderProtocol;
import com.zalrelix.comm.filter.codec.EncoderProtocol;

public class HttpCodecFactory implements com.zalrelix.comm.filter.codec.CodecFactory {

    private final EncoderProtocol encoder;
    private final DecoderProtocol decoder;

    /**
     * One encoder and one decoder are built per factory, and every getEncoder and getDecoder call
     * returns those same instances.
     */
    public HttpCodecFactory() {
        encoder = new ProtocolEncoder();
        decoder = new HttpRequestDecoder();
    }

    @Override
    public EncoderProtocol getEncoder() throws Exception {
        return encoder;
    }

    @Override
    public DecoderProtocol getDecoder() throws Exception {
        return decoder;
    }
}
