// Stand-in for the live-class SDK's download statuses, which no registry serves.
package com.gensee.download;

public enum VodDownLoadStatus {
    BEGIN(0), START(1), WAIT(2), FINISH(3), STOP(4), FAILED(5), DENY(6);

    private final int status;

    VodDownLoadStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
