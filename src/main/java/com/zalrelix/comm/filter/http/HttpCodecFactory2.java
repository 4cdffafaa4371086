package com.zalrelix.comm.filter.http;

import com.zalrelix.comm.filter.codec.DecoderProtocol;
import com.zalrelix.comm.filter.codec.EncoderProtocol;
import com.zalrelix.comm.filter.codec.ProtocolCodecFactory;

final class HttpCodecFactory2 implements ProtocolCodecFactory {

    private final EncoderProtocol encoder;

    private final DecoderProtocol decoder;

    public HttpCodecFactory2() {
        encoder = new HttpMessageEncoder();
        decoder = new HttpResponseDecoder();
    }

    public EncoderProtocol getEncoder() throws Exception {
        return encoder;
    }

    public DecoderProtocol getDecoder() throws Exception {
        return decoder;
    }
}
