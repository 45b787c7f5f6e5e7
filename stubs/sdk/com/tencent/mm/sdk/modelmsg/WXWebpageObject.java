/* Stand-in for the WeChat open SDK (not served by any registry): a link to share. */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements IMediaObject {

	public String webpageUrl;
}
