/*
 * Wraps an Android Handler so that the message queue holds posted Runnables only through weak
 * references. Each post wraps the Runnable in a Node and links it after the head of a doubly
 * linked list. All nodes share one lock, and the Dispatcher owns the list. The list keeps the
 * Runnable alive strongly, while the queued RunnableTask reaches it weakly. When the task runs, it
 * unlinks its node and then runs the Runnable. Messages are forwarded to a Callback held weakly by
 * the handler.
 */
package com.jaltalor.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Handler的封装，{@link CallbackHandler}只通过弱引用持有post的Runnable和Callback。
 * Dispatcher被回收后，已经post到handler但还没处理的任务将被放弃。
 */
public class Dispatcher {
    private final Handler.Callback callback;
    private Lock lock = new ReentrantLock();
    /**
     * The head is a sentinel with no task. It is never removed and is the fixed point after which
     * every new node is inserted.
     */
    final Node head = new Node(lock, null);
    private final CallbackHandler handler;

    public Dispatcher() {
        this.callback = null;
        this.handler = new CallbackHandler();
    }

    public Dispatcher(Looper looper) {
        this.callback = null;
        this.handler = new CallbackHandler(looper);
    }

    public Dispatcher(Looper looper, Handler.Callback callback) {
        // This field holds the callback strongly for the Dispatcher's lifetime, while the handler
        // holds it only weakly.
        this.callback = callback;
        this.handler = new CallbackHandler(looper, new WeakReference<>(callback));
    }

    public final boolean post(Runnable r) {
        return this.handler.post(wrap(r));
    }

    public final boolean postDelayed(Runnable r, long delayMillis) {
        return this.handler.postDelayed(wrap(r), delayMillis);
    }

    public final boolean sendEmptyDelayed(int what, long delayMillis) {
        return this.handler.sendEmptyMessageDelayed(what, delayMillis);
    }

    public final boolean sendDelayed(Message msg, long delayMillis) {
        return this.handler.sendMessageDelayed(msg, delayMillis);
    }

    public final void removeMessages(int what) {
        this.handler.removeMessages(what);
    }

    private RunnableTask wrap(Runnable r) {
        Objects.requireNonNull(r, "Runnable can't be null");

        Node node = new Node(lock, r);
        // New nodes go directly after the head, newest first. The list order does not affect when
        // tasks run; only the handler queue decides that.
        this.head.insertAfter(node);
        return node.wrapper;
    }

    private static class CallbackHandler extends Handler {
        private final WeakReference<Callback> callback;

        CallbackHandler() {
            this.callback = null;
        }

        CallbackHandler(Looper looper) {
            super(looper);
            this.callback = null;
        }

        CallbackHandler(Looper looper, WeakReference<Callback> callback) {
            super(looper);
            this.callback = callback;
        }

        public void handleMessage(Message msg) {
            // Messages are dropped when there is no callback, as with the first two constructors,
            // or when the callback has been collected.
            if (this.callback == null) {
                return;
            }

            Handler.Callback hold = this.callback.get();
            if (hold == null) {
                return;
            }

            hold.handleMessage(msg);
        }
    }

    static class Node {
        Lock lock;
        final Runnable task;
        final RunnableTask wrapper;
        Node prev;
        Node next;

        public Node(Lock lock, Runnable r) {
            this.task = r;
            this.lock = lock;
            // The wrapper refers to its own node weakly, so the node stays alive only through its
            // links in the list.
            this.wrapper = new RunnableTask(new WeakReference<>(r), new WeakReference<>(this));
        }

        public RunnableTask remove() {
            this.lock.lock();

            try {
                // The neighbours are joined around this node and its own links are cleared, so
                // removing it a second time changes nothing.
                if (this.prev != null) {
                    this.prev.next = this.next;
                }

                if (this.next != null) {
                    this.next.prev = this.prev;
                }

                this.prev = null;
                this.next = null;
            } finally {
                this.lock.unlock();
            }

            return this.wrapper;
        }

        public void insertAfter(Node node) {
            this.lock.lock();

            try {
                if (this.next != null) {
                    this.next.prev = node;
                }

                // The node is spliced between this node and its old successor, with all four links
                // updated under the shared lock.
                node.next = this.next;
                this.next = node;
                node.prev = this;
            } finally {
                this.lock.unlock();
            }

        }
    }

    static class RunnableTask implements Runnable {
        private final WeakReference<Runnable> runnable;
        private final WeakReference<Node> owner;

        RunnableTask(WeakReference<Runnable> r, WeakReference<Node> n) {
            this.runnable = r;
            this.owner = n;
        }

        public void run() {
            Runnable r = this.runnable.get();
            Node n = this.owner.get();
            // The node is unlinked before the Runnable runs. If the Dispatcher and its list were
            // collected, both references may be null and the task is skipped.
            if (n != null) {
                n.remove();
            }

            if (r != null) {
                r.run();
            }
        }
    }
}
