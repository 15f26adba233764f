/*
 * Static helper that delegates cookie formatting to the cookie's own format method.
 */
package app.cookie;

import app.http.Cookie;

public final class CookieFormatter
{
	public static final String formatCookie(Cookie cookie, boolean includeHost)
	{
		return cookie.format(includeHost);
	}
}
