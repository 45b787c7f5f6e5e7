/* Stand-in for the WeChat open SDK, older generation (not served by any registry): what a WXMediaMessage carries. */
package com.tencent.mm.sdk.openapi;

public interface IMediaObject {
}
