/*
 * Callback with three outcome hooks: success, failure and filter.
 */
package com.pelleza.peyvand.app1;

public interface HttpCallback {
    public void onSuccess();
    public void onFail();
    public void onFilter();
}
