/*
 * Declares a single no-argument, no-result dispose method for implementers.
 */
package com.sz.fspmobile;

public interface Disposable {
    void dispose();
}
