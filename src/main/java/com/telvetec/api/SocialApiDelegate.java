package com.telvetec.api;

/**
 * Delegate needed by the API to manipulate 
 * @{SocialApi} returned values.
 *
 */
public interface SocialApiDelegate {
	void requestFailed(String errorMsg, boolean indefinitely, SocialApiReturnType returnType);
	
	void requestSucceded(Object obj, SocialApiReturnType returnType);

	/**
	 * Passed back with each callback so one delegate can tell which request it answers.
	 */
	public static enum SocialApiReturnType {
		kFBAccess, kFBProfile, kFBFriends, kFBPostFriend,
		kTWAccess, kTWProfile, kTWTweet, kTWFriends,
		kTWFollowers, kTWUserProfile, kTWDirectMessage
	}
}
