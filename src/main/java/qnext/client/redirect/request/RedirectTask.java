/*
 * Common contract for redirect jobs, each run through execute returning a ServerResponse.
 */
package qnext.client.redirect.request;

import qnext.client.internal.ServerResponse;

public interface RedirectTask {

    ServerResponse execute();
}
