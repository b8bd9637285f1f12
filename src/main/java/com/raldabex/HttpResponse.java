/*
 * Status code and body of an HTTP request, as util.httpGet returns them.
 */
package com.raldabex;

public class HttpResponse
{
	public int code;
	public String content;
}
