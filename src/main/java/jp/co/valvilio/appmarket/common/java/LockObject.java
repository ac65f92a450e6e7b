package jp.co.valvilio.appmarket.common.java;

/**
 * Natural object class for case of the process is to block only one.<br />
 * This similar to Semaphore in Javas, but not thread.<br />
 * Use this, For example, Async file downloading.
 */
public class LockObject {

    private boolean mIsLocked = false;

    /**
     * Get current lock status.
     * @return true:locked by someone, false:not locked yet.
     */
    public boolean isLocked() {
        synchronized (this) {
            return mIsLocked;
        }
    }

    /**
     * If not locked yet, lock it. This is available only once until call unlock() method.
     * @return true:lock succeeded, false:already locked
     */
    public boolean lock() {
        // The check and the set share one monitor, so only one of several concurrent callers gets
        // true. The lock is not reentrant: the same caller locking twice gets false.
        synchronized (this) {
            if (mIsLocked) {
                return false;
            }
            mIsLocked = true;
            return true;
        }
    }

    /**
     * If locked, unlock it.
     */
    public void unlock() {
        // Any caller can unlock, not only the one that locked. Unlocking an unlocked object has no
        // effect.
        synchronized (this) {
            mIsLocked = false;
        }
    }
}
