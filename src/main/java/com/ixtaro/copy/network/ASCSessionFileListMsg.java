package com.ixtaro.copy.network;

import java.io.Serializable;
import java.util.ArrayList;

public class ASCSessionFileListMsg implements Serializable {

    private static final long serialVersionUID = -7644191670312712061L;

    public ArrayList uris;

    /** Indication if set recursive */
    public boolean recursive;

    /** Indication to if ownership was set, will have indication on each entry */
    public boolean ownership;
    /** Indication to if POSIX file permissions was set */
    public boolean permissions;

    /** Total number of file listed */
    public int count;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n recursive: ").append(recursive);
        sb.append("\n o: ").append(ownership);
        sb.append("\n p: ").append(permissions);
        sb.append("\n uris(" + uris.size() + "): ");
        for (ASCSessionFileListMsg$ASCSessionFileListMsgDirectoryEntry dir : (ArrayList<ASCSessionFileListMsg$ASCSessionFileListMsgDirectoryEntry>) uris) {
            sb.append(dir.toString(0));
        }
        sb.append("\n count: ").append(count);
        return sb.toString();
    }
}
