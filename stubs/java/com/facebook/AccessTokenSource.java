// Stand-in for the Facebook SDK's com.facebook.AccessTokenSource (Facebook's services can't be
// reached here): the stand-in's login gives its tokens WEB_VIEW.
package com.facebook;

public enum AccessTokenSource {
    WEB_VIEW
}
