/*
 * Callbacks through which a card asks its owner to delete or repost a post by id.
 */
package com.evtenor.telvetec;

public interface CardDelegate {
	public void deletePost(String postId);
	public void repostPost(String postId);
}
