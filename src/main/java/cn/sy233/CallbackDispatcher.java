/*
 * Routes named events to registered objects by reflection: register stores an object under a key,
 * and dispatch scans the stored objects, or only the one under a given key, for methods annotated
 * with CallbackMethad whose id matches the event, ignoring case. Each match becomes a
 * CallbackTask. When asked for the main thread, the task runs inline if already there and is
 * posted to mainHandler otherwise. Otherwise it goes to executor, a single worker that runs
 * background callbacks one at a time in submission order.
 */
package cn.sy233;

import android.os.Handler;
import android.os.Looper;

import cn.sy233.sdk.callback.CallbackMethad;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

public class CallbackDispatcher {

    private static final String TAG = CallbackDispatcher.class.getSimpleName();
    private static CallbackDispatcher instance;
    /**
     * Registering an existing key replaces the earlier object.
     */
    private ConcurrentHashMap<String, Object> callbacks = new ConcurrentHashMap<>();
    private Handler mainHandler;
    public ThreadPoolExecutor executor;
    public static boolean enabled = false;
    public static synchronized CallbackDispatcher getInstance() {
        if (instance == null) {
            instance = new CallbackDispatcher();
        }
        return instance;
    }


    private CallbackDispatcher() {
        mainHandler = new Handler(Looper.getMainLooper());
        executor = new ScheduledThreadPoolExecutor(1);
    }

    public synchronized void register(String key, Object target) {
        callbacks.put(key, target);
    }

    public synchronized void unregister(String key) {
        callbacks.remove(key);
    }

    public synchronized void postDelayed(Runnable runnable, long delay) {
        mainHandler.postDelayed(runnable, delay);
    }

    public synchronized void removeCallbacks(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }


    /**
     * mainThread is unboxed, so it must not be null. Example: with obj registered as "login" and a
     * method annotated with id "onLogin", dispatch("ONLOGIN", "login", true, u) from a worker
     * thread posts one task that calls that method with u on the main thread.
     */
    public synchronized void dispatch(String eventId, String target, Boolean mainThread, Object... args) {
        for (Map.Entry<String, Object> entry : callbacks.entrySet()) {
            Object instance = entry.getValue();

            if (target != null && !entry.getKey().equals(target)) {
                continue;
            }
            // Only the class and its direct superclass are searched, so annotated methods higher
            // up are never called. A method annotated in both is found twice, and the override
            // runs twice because reflective calls dispatch virtually.
            Method[] methods = instance.getClass().getDeclaredMethods();
            Method[] spMethods = instance.getClass().getSuperclass().getDeclaredMethods();

            Method[] allMethods = new Method[methods.length + spMethods.length];
            System.arraycopy(methods, 0, allMethods, 0, methods.length);
            System.arraycopy(spMethods, 0, allMethods, methods.length, spMethods.length);

            for (Method method : allMethods) {
                CallbackMethad msg = method.getAnnotation(CallbackMethad.class);
                if (msg != null && msg.id().equalsIgnoreCase(eventId)) {
                    // Lets private annotated methods be invoked.
                    method.setAccessible(true);
                    CallbackTask callbackTask = new CallbackTask(instance, method, args);
                    if (mainThread) {
                        // Inline runs finish before dispatch returns, still holding the dispatcher
                        // lock; posted tasks run later.
                        if (isMainThread()) {
                            callbackTask.run();
                        } else {
                            mainHandler.post(callbackTask);
                        }
                    } else {
                        executor.execute(callbackTask);
                    }
                }
            }
        }
    }

    class CallbackTask implements Runnable {
        Object target;
        Method method;
        Object[] args;

        public CallbackTask(Object target, Method method, Object[] args) {
            this.target = target;
            this.method = method;
            this.args = args;
        }


        @Override
        public void run() {
            try {
                method.invoke(target, args);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // Reached for other failures, such as an argument mismatch: the whole args array
                // is retried as one argument, which fits a method taking a single Object[]
                // parameter.
                try {
                    method.invoke(target, new Object[]{args});
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    public boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public synchronized void dispatchToAll(String name, Boolean mainThread, Object... args) {
        dispatch(name, null, mainThread, args);
    }

    public synchronized void dispatchTo(String eventId, String targetKey, Boolean mainThread) {
        dispatch(eventId, targetKey, mainThread);
    }

    public synchronized void dispatchAll(String eventId, Boolean mainThread) {
        dispatch(eventId, null, mainThread);
    }
}
