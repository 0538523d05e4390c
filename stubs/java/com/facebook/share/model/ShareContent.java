// Stand-in for the Facebook SDK's com.facebook.share.model.ShareContent (Facebook's share service
// can't be reached here): the type ShareDialog.show takes.
package com.facebook.share.model;

public abstract class ShareContent {
}
