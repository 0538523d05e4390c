// Stand-in for the Facebook SDK's com.facebook.GraphResponse (Facebook's Graph service can't be
// reached here): passed to Graph callbacks; no caller reads it.
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
