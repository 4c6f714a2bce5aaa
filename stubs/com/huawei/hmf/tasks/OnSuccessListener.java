// Stand-in for the sign-in service's SDK (task library): only what this app uses.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
