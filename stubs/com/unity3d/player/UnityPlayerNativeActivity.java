/*
 * Stand-in for the Unity engine's UnityPlayerNativeActivity, which is not here: the same as the
 * UnityPlayerActivity stand-in.
 */
package com.unity3d.player;

public class UnityPlayerNativeActivity extends UnityPlayerActivity {
}
