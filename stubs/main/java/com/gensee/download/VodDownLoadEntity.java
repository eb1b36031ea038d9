// Stand-in for the live-class SDK's entry of the download list, which no registry serves.
package com.gensee.download;

public class VodDownLoadEntity {
    final String downLoadId;
    volatile int nStatus = VodDownLoadStatus.WAIT.getStatus();
    volatile int nPercent;
    volatile long nLength;
    // Set by stop, delete or release while the entry downloads; the download ends at its next read.
    volatile String cancel;

    VodDownLoadEntity(String downLoadId) {
        this.downLoadId = downLoadId;
    }

    public String getDownLoadId() {
        return downLoadId;
    }

    public int getnStatus() {
        return nStatus;
    }

    public int getnPercent() {
        return nPercent;
    }

    public long getnLength() {
        return nLength;
    }

    public String getNickName() {
        return downLoadId;
    }

    public String getVodSubject() {
        return downLoadId;
    }
}
