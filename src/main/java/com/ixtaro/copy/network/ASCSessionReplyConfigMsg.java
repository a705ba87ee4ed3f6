package com.ixtaro.copy.network;

import java.io.Serializable;
import java.util.Arrays;
import java.util.UUID;

public class ASCSessionReplyConfigMsg implements Serializable {
    private static final long serialVersionUID = 391736564199111691L;
    
    public UUID[] finishedSessionIDs;
    
    public UUID[] resumableSessionIDs;
    public long[] skipBytes;
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n finishedSessionIDs[]: ").append(Arrays.toString(finishedSessionIDs));
        sb.append("\n resumableSessionIDs[]: ").append(Arrays.toString(resumableSessionIDs));
        sb.append("\n skipBytes[]: ").append(Arrays.toString(skipBytes));
        return sb.toString();
    }
}
