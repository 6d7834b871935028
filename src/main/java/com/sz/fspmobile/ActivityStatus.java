package com.sz.fspmobile;

/**
 * BaseActivity sets INVISIBLE in onCreate and onStop, and VISIBLE in onResume.
 */
public enum ActivityStatus {
    INVISIBLE, // 화면에 안보임
    VISIBLE // 화면에 보임
}
