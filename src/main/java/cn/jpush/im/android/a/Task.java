package cn.jpush.im.android.a;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The result of some work that completes now or later; continuations run once it has completed.
 * The short names are the library's own second names: {@code a} for forResult, {@code c()} for getResult,
 * {@code c(..)} for continueWith and {@code d(..)} for a continuation that runs only when this task did not fail.
 */
public class Task<TResult> {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();
    private static final Executor IMMEDIATE = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    private final Object lock = new Object();
    private boolean complete;
    private TResult result;
    private Exception error;
    private List<Runnable> continuations = new ArrayList<Runnable>();

    public static <T> Task<T> forResult(T value) {
        Task<T> task = new Task<T>();
        task.finish(value, null);
        return task;
    }

    public static <T> Task<T> fromResult(T value) {
        return forResult(value);
    }

    public static <T> Task<T> a(T value) {
        return forResult(value);
    }

    public static <T> Task<T> call(final Callable<T> callable, Executor executor) {
        final Task<T> task = new Task<T>();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.finish(callable.call(), null);
                } catch (Exception e) {
                    task.finish(null, e);
                }
            }
        });
        return task;
    }

    public static Task<Void> call(Runnable runnable) {
        return call(Executors.<Void>callable(runnable, null), BACKGROUND);
    }

    /** Runs the work on a background thread. */
    public static void execute(Runnable runnable) {
        BACKGROUND.execute(runnable);
    }

    public final TResult getResult() {
        synchronized (lock) {
            return result;
        }
    }

    public final TResult c() {
        return getResult();
    }

    public final <R> Task<R> continueWith(Continuation<TResult, R> continuation) {
        return continueWith(continuation, IMMEDIATE);
    }

    public final <R> Task<R> c(Continuation<TResult, R> continuation) {
        return continueWith(continuation, IMMEDIATE);
    }

    public final <R> Task<R> continueWith(final Continuation<TResult, R> continuation, final Executor executor) {
        final Task<R> next = new Task<R>();
        whenDone(new Runnable() {
            @Override
            public void run() {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            next.finish(continuation.then(Task.this), null);
                        } catch (Exception e) {
                            next.finish(null, e);
                        }
                    }
                });
            }
        });
        return next;
    }

    public final <R> Task<R> continueWithTask(final Continuation<TResult, Task<R>> continuation) {
        final Task<R> next = new Task<R>();
        whenDone(new Runnable() {
            @Override
            public void run() {
                try {
                    final Task<R> inner = continuation.then(Task.this);
                    inner.whenDone(new Runnable() {
                        @Override
                        public void run() {
                            next.finish(inner.result, inner.error);
                        }
                    });
                } catch (Exception e) {
                    next.finish(null, e);
                }
            }
        });
        return next;
    }

    public final <R> Task<R> d(final Continuation<TResult, R> continuation) {
        return continueWithTask(new Continuation<TResult, Task<R>>() {
            @Override
            public Task<R> then(Task<TResult> task) throws Exception {
                Task<R> next = new Task<R>();
                if (task.error != null) {
                    next.finish(null, task.error);
                } else {
                    next.finish(continuation.then(task), null);
                }
                return next;
            }
        });
    }

    private void whenDone(Runnable continuation) {
        synchronized (lock) {
            if (!complete) {
                continuations.add(continuation);
                return;
            }
        }
        continuation.run();
    }

    private void finish(TResult value, Exception e) {
        List<Runnable> waiting;
        synchronized (lock) {
            complete = true;
            result = value;
            error = e;
            waiting = continuations;
            continuations = new ArrayList<Runnable>();
        }
        for (Runnable continuation : waiting) {
            continuation.run();
        }
    }
}
