package com.meldelix;

import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.util.SocialUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.GameServer;

/**
 * Starts the stand-in game server in-process on a free port, with the shipped WORLD file, and
 * points the meldelix.server setting at it.
 */
public final class TestServer {
    private TestServer() {
    }

    public static GameServer start(String folder) throws Exception {
        GameServer server = GameServer.start(0, "stubs/server/world.json", folder);
        System.setProperty(ConnectionManager.SERVER_PROPERTY, "http://127.0.0.1:" + server.port());
        return server;
    }

    /** Waits for a latch that a callback counts down; fails the test after ten seconds. */
    public static void await(CountDownLatch latch) throws InterruptedException {
        if (!latch.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("no callback within ten seconds");
        }
    }

    /** A listener that keeps what it was called with; get() waits for the call. */
    public static class Result<T> implements SocialUtil.SocialResponseListener<T> {
        private final CountDownLatch mDone = new CountDownLatch(1);
        public T value;
        public int errorCode;
        public String errorMessage;

        @Override
        public void onRequestComplete(T response) {
            value = response;
            mDone.countDown();
        }

        @Override
        public void onError(int code, String message) {
            errorCode = code;
            errorMessage = message;
            mDone.countDown();
        }

        public Result<T> get() throws InterruptedException {
            await(mDone);
            return this;
        }
    }
}
