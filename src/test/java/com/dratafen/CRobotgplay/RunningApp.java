package com.dratafen.CRobotgplay;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * What the tests that run the app against its stand-ins share: what is printed (the stand-ins' lines, the calls that
 * reach Unity or AIR) kept for the checks, letting the app's threads and the main looper run, and stand-ins started
 * on ports that another test run on this machine may still hold.
 */
public abstract class RunningApp {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void keepPrinted() {
        stdout = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (printed) {
                    printed.write(b);
                }
                stdout.write(b);
            }
        }, true));
    }

    @After
    public void restoreOut() {
        System.setOut(stdout);
    }

    public String printed() {
        synchronized (printed) {
            return printed.toString();
        }
    }

    /** Lets the app's threads and the main looper run for ms of real time. */
    public static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        } while (System.currentTimeMillis() < end);
    }

    /** Lets the app's threads and the main looper run until condition holds, at most timeoutMs. */
    public static boolean waitUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(20);
        }
        return true;
    }

    /** Starts a stand-in, waiting (up to a minute) while another test run on this machine holds its ports. */
    public static <T> T whenFree(Callable<T> start) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                return start.call();
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(200);
            }
        }
    }
}
