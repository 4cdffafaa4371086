/*
 * Runs SocksHandshaker through a SOCKS5 method reply and a connect reply whose bound address is a
 * domain name, then checks that the handshake succeeds and leaves the next stream byte unread.
 */
package com.zalrelix.comm.handler.proxy.negotiate;

import static org.junit.Assert.assertEquals;

import com.zalrelix.comm.PropertiesConnection;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class SocksHandshakerTest {

    @Test
    public void connectReplyWithDomainAddressLeavesTunnelDataIntact() throws Exception {
        SocksHandshaker handshaker = new SocksHandshaker(new PropertiesConnection("localhost", 80, 1000));
        handshaker.createRequest();
        // Two bytes of method reply, then the connect reply: version, status 0, reserved, address
        // type 3 with length 4, four name bytes, port bytes 0 and 80; the last byte is tunnel
        // data.
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[] {
                5, 0,                                        // method: no authentication
                5, 0, 0, 3, 4, 'p', 'r', 'o', 'x', 0, 80,    // succeeded, bound to domain "prox":80
                'D' });                                      // first tunneled byte
        // The first call reads the method reply, the second the connect reply.
        handshaker.readResponse(in);
        handshaker.readResponse(in);

        assertEquals(SocksHandshaker.SocksState.eNegotiateOk, handshaker.getState());
        // The handshaker must read exactly four name bytes plus two port bytes, so the tunnel's
        // first byte is still in the stream.
        assertEquals('D', in.read());
    }
}
