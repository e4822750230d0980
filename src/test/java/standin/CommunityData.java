package standin;

import java.util.ArrayList;
import java.util.List;

/** Test data for the community tests: posts and notices put straight into the running stand-in server. */
public final class CommunityData {
    static StandInServer server() {
        try {
            StandIn.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return StandIn.server;
    }

    /** Adds count posts by authorId, older than the seed posts, and returns their ids (newest first). */
    public static List<String> addPosts(String authorId, int count) {
        StandInServer server = server();
        List<String> ids = new ArrayList<>();
        synchronized (server) {
            for (int i = 0; i < count; i++) {
                StandInServer.Post post = new StandInServer.Post();
                post.id = "t" + (++server.counter);
                post.authorId = authorId;
                post.content = "test post " + post.id;
                post.category = "\u6d41\u6d6a\u6551\u52a9";
                post.city = "\u5357\u4eac\u5e02";
                post.district = "\u7384\u6b66\u533a";
                post.createdAt = 1_700_000_000_000L - i;
                server.posts.put(post.id, post);
                ids.add(post.id);
            }
        }
        return ids;
    }

    public static void removePosts(List<String> ids) {
        StandInServer server = server();
        synchronized (server) {
            server.posts.keySet().removeAll(ids);
        }
    }

    public static boolean hasPost(String id) {
        StandInServer server = server();
        synchronized (server) {
            return server.posts.containsKey(id);
        }
    }

    /** A like (of postId) or follow notice from the account actorId to the account to. */
    public static void notice(String to, String kind, String actorId, String postId) {
        StandInServer server = server();
        synchronized (server) {
            server.notify(to, kind, server.accounts.get(actorId), postId == null ? null : server.posts.get(postId));
        }
    }
}
