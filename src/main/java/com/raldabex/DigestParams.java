package com.raldabex;

// state of an HTTP Digest authentication (RFC 2617), kept between requests
public class DigestParams
{
	public String authorization;
	String realm, nonce, opaque, qop, method, uri, user, password;
	int nc = 0;
}
