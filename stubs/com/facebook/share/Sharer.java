/*
 * Stand-in for the Facebook SDK's Sharer, written for this project: holds Sharer.Result, what a
 * successful share reports (the id of the post the stand-in pretends to have made).
 */
package com.facebook.share;

public interface Sharer {

    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() { return postId; }

        @Override
        public String toString() { return "Sharer.Result{postId=" + postId + "}"; }
    }
}
