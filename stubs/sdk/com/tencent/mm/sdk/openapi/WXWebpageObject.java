/* Stand-in for the WeChat open SDK, older generation (not served by any registry): a link to share. */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements IMediaObject {

	public String webpageUrl;
}
