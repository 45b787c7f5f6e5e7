/* Stand-in for the WeChat open SDK (not served by any registry): what a WXMediaMessage carries. */
package com.tencent.mm.sdk.modelmsg;

public interface IMediaObject {
}
