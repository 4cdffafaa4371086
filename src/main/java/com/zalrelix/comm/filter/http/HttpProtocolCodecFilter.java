package com.zalrelix.comm.filter.http;

import org.apache.mina.common.IoFilter;

/**
 * A protocol codec filter that encodes HTTP requests and decodes HTTP responses.
 *
 */
public final class HttpProtocolCodecFilter extends org.apache.mina.filter.codec.ProtocolCodecFilter {

    /**
     * Creating this constructs a filter with the default factory when the class loads.
     */
    public static final java.lang.Class thisClass = new HttpProtocolCodecFilter().getClass();
    public static final String additionalFilterAttrName =
        "com.zalrelix.comm.filter.http.HttpProtocolCodecFilter.additional_filter_attr_name";

    /**
     * Creates a protocol codec filter.
     */
    public HttpProtocolCodecFilter() {
        this(new HttpCodecFactory2());
    }

    public HttpProtocolCodecFilter(HttpCodecFactory2 httpCodecFactory) {
        super(httpCodecFactory);
    }

    public HttpProtocolCodecFilter(HttpMessageEncoder encoder, HttpResponseDecoder decoder) {
        super(encoder, decoder);
    }

    /**
     * Called after this filter is added; appends the filter stored in the session
     * under the additional filter attribute, if there is one.
     */
    @Override
    public void onPostAdd(org.apache.mina.common.IoFilterChain target, String filterName, org.apache.mina.common.IoFilter.NextFilter type) throws Exception {
        // The key is the same string as additionalFilterAttrName. The filter found there is added
        // last in the chain under that same name; any other value is ignored.
        Object o = target.getSession().getAttribute("com.zalrelix.comm.filter.http.HttpProtocolCodecFilter.additional_filter_attr_name");
        if (o != null && o instanceof IoFilter) {
            target.addLast("com.zalrelix.comm.filter.http.HttpProtocolCodecFilter.additional_filter_attr_name",
                    (IoFilter)o);
        }
    }
}
