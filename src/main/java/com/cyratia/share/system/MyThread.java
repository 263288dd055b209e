package com.cyratia.share.system;

/**
 * The thread that background work (such as the update check) runs on: callers override run().
 */
public class MyThread extends Thread {
}
