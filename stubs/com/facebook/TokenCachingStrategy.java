// Stand-in for the Facebook SDK (sign-in service): plain replacement written from the app's calls.
package com.facebook;

/**
 * Only named as the type of Session.restoreSession's caching parameter, which the app passes as
 * null: the stand-in Session keeps its token in its own preferences.
 */
public abstract class TokenCachingStrategy {
}
