/*
 * Measures this process's memory use through ActivityManager.
 */
package codes.grimoire.memorychecker;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.unity3d.player.UnityPlayer;

public class MemInfo {
    //このプロセスの使用メモリ(PSS合計, KB)を取得
    private static long getUsedMemorySize() {
        ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getApplication().getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);

        int[] pids = new int[1];
        pids[0] = android.os.Process.myPid();

        // The array holds only the current pid, so the loop sums a single entry; for example,
        // 51200 KB is 50 MB.
        Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(pids);
        long total = 0;
        for (Debug.MemoryInfo memInfo : memoryInfo) {
            total += memInfo.getTotalPss();
        }
        return total;
    }
}
